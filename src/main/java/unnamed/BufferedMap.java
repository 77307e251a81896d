/*
 * Keeps a screen-sized map image built from 256-pixel tiles and draws points of interest over it,
 * while one background thread fetches whatever the drawing code found missing. Drawing runs on the
 * caller's thread: render and drawPoints look tiles and point blocks up in two small caches kept
 * newest first, and a miss can add an empty entry at the front. The worker, started by create,
 * picks the first empty entry, downloads its data over HTTP and fills the entry in place. Tiles
 * are also saved in the record store, one store per tile, so getTile can rebuild them without the
 * network, and purgeOldRecords trims those stores by last use. The view position is held in
 * zoom-18 pixel units, and the offsets for each zoom are derived from it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import midlet.InfoDrogowe;

/**
 * Extends Thread, so the single instance is itself the fetching worker and owns both caches and
 * the off-screen buffer.
 */
public final class BufferedMap extends Thread {
    
    /////////////////////////////////////////////////////////////////////////
    // Singleton pattern
        
    private static BufferedMap instance = null;

    /**
     * Returns the existing instance when there is one, so the size arguments only take effect on
     * the first call after start-up or after shutdown; only that first call starts the worker
     * thread.
     */
    public static BufferedMap create(int sWidth, int sHeight) {
        if( ( instance == null ) ) {
            instance = new BufferedMap(sWidth, sHeight);
            instance.start();
        }
        return instance;
    }
        
    public static BufferedMap getInstance() {
        return instance;
    }

    /**
     * True from create until shutdown.
     */
    public static boolean isActive() {
        if( instance != null ) return true;
        return false;
    }
    
    /**
     * Only raises the flag and drops the static reference; the worker notices the flag at its next
     * loop check, possibly after a download in progress has finished, and then empties and
     * releases both caches. A later create builds a fresh instance even while the old thread is
     * still winding down.
     */
    public final void shutdown() {
        stopped = true;
        instance = null;
    }
    
    /////////////////////////////////////////////////////////////////////////
    // Konstruktor i deklaracje zmiennych
        
    private BufferedMap(int width, int height) {
        // Example with a 240 x 320 view: columnCount = 240 / 256 + 2 = 2 and rowCount = 320 / 256
        // + 2 = 3, so each cache gets 2 * 3 + 4 = 10 slots.
        int columnCount, rowCount;
        
        tileHeight = 256;
        tileWidth = 256;
        viewHeight = height;
        viewWidth = width;
        
        // The starting zoom 8 is also the lowest value zoomOut allows.
        zoom = 8;

        columnCount = viewWidth / tileWidth + 1 + 1;
        rowCount = viewHeight / tileHeight + 1 + 1;
        // The caches hold four entries more than the grid of tiles one screen can touch, so tiles
        // just scrolled out of view can still be found.
        tileCount = columnCount * rowCount + 4;
        poiCount = columnCount * rowCount + 4;
        
        tiles = new Sprite[tileCount];
        poiCache = new SampleBlock[poiCount];
        // Created once at view size; every render call paints over this same image.
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        
        // Inicjalizacja czasu ostatniego ruchu
        lastMoveTime = System.currentTimeMillis();
    }

    /**
     * Read by the worker and written by the constructor, zoomIn and zoomOut; downloads start only
     * once a second has passed since it was last set.
     */
    private long lastMoveTime;

    // Synchronizacja cache'u POI, tak aby odczyt i modyfikacja bufora cyklicznego
    // byly wykonywane w sposob atomowy
    private Byte poiLock = new Byte((byte)0);
    
    // Synchronizacja cache'u kafli, tak analogicznie jak w POI
    private Byte tileLock = new Byte((byte)0);
    
    // Licznik wysokosci i szerokosci pojedynczego kafla (w pikselach)
    private int tileHeight;
    private int tileWidth;
    
    // Bufor na dane pobieranego kafla
    private byte[] downloadBuffer;
    
    // Rozmiar bufora kafli i sam bufor
    private int tileCount;
    /**
     * Index 0 holds the newest entry. A Sprite whose image is null is a pending download request,
     * and inserting at the front pushes the entry in the last slot out.
     */
    private Sprite[] tiles;
        
    // Rozmiar bufora POI (punkty zainteresowania) i sam bufor
    private int poiCount;
    /**
     * Kept in the same newest-first order as tiles; a SampleBlock whose samples is null waits for
     * the worker, and blocks expire 15 minutes after they are created.
     */
    private SampleBlock[] poiCache;
    /**
     * Used only inside lookupPoints, under poiLock, to hold the block pushed out of the last slot.
     */
    private SampleBlock evictedPoi;
    
    // Obrazek, ktory zawiera skladanke map (osm)
    private Image buffer;
    /**
     * Scratch field for the block being drawn in drawPoints; each block lookup overwrites it.
     */
    private Sample[] currentPoints;
    
    /**
     * Every drawPoints call resets and returns this same object, so a caller that keeps it sees it
     * change on the next call.
     */
    private Reading hitResult = new Reading();
    
    private Graphics bufferGraphics = null;
    private boolean stopped = false;
    /**
     * Set by pause and resume; while it is set, the worker sleeps 500 ms per pass and fetches
     * nothing.
     */
    public boolean paused = false;
    
    /**
     * Centre of the view in pixel units of zoom 18; a zoom's own pixel position is this value
     * divided by Resources.power(2, 18 - zoom). The fields are public, but only setOrigin keeps
     * offsetX and offsetY in step with them.
     */
    public int worldX,  worldY;
    /**
     * Top-left corner of the view in pixels of the current zoom; tile indexes and screen positions
     * are all taken from these.
     */
    private int offsetX,  offsetY;
    /**
     * Read by the worker without a lock; zoomIn and zoomOut keep it between 8 and 16, while
     * setZoom accepts any value.
     */
    public byte zoom;
    private int viewHeight, viewWidth;
    /**
     * Heading in degrees: 0 points up and 90 points right on screen, as traced in rotateX.
     */
    public int rotation;
    /**
     * Only lengthens the heading arrow drawn in drawOverlay.
     */
    public int speed;
    
    /**
     * Position set by setCenter, in the same zoom-18 units as worldX; moveToTarget copies it into
     * the view.
     */
    private int targetWorldX,  targetWorldY;
    /**
     * The target in current-zoom pixels; setZoom recomputes it.
     */
    private int targetX,  targetY;

    /**
     * Each pass handles at most one tile and one point block, newest first, with a 50 ms sleep
     * between passes, so requests are served one at a time.
     */
    public final void run() {
        System.out.println("BufferedMap start");
        try
        {
            // Declared outside the loop but set back to null after each download, so a pass that
            // finds no pending tile downloads nothing.
            Sprite job = null;
        
            while(!stopped){
                try {sleep(50);} catch (InterruptedException ex) {}
                
                // Poczekaj sekunde od ostatniego ruchu
                while(System.currentTimeMillis() - lastMoveTime < 1000)
                    try {sleep(50);} catch (InterruptedException ex) {}

                // Checked after the move wait, so resume takes effect within about half a second.
                if(paused) {try{sleep(500);}catch (InterruptedException ex) {} continue;}

                // Poszukaj pierwszego nie wczytanego kafla do
                // wczytania z Internetu
                for(int i = 0; i < tileCount; i++)
                    if(tiles[i] != null)
                        if(tiles[i].image == null)
                            if(tiles[i].zoom == zoom)
                                {job = tiles[i]; break;}

                // Jezeli znalazles kafel to pobierz go z Internetu
                if(job != null)
                    if(job.image == null){
                        // The download runs outside tileLock, so drawing is never held up by the
                        // network. Meanwhile the Sprite may be shifted or evicted, and getTile
                        // does not reuse an evicted entry that still lacks an image. Only entries
                        // at the current zoom are picked. A failed download returns null, which
                        // leaves the entry pending, so a later pass tries it again.
                        job.image = downloadTile(job.originX, job.originY, job.zoom);
                        job = null;
                    }

                // Poszukaj najnowszego pustego bufora POI do pobrania
                SampleBlock poijob = null;
                // Unlike tiles, a pending block qualifies whatever its zoom, because drawPoints
                // asks for zoom-13 blocks whenever the view zoom is 14 or more.
                for(int i = 0; i < poiCount; i++)
                    if(poiCache[i] != null)
                        if(poiCache[i].samples == null)
                            {poijob = poiCache[i]; break;}

                // Jezeli znalazles bufor POI do wczytania to pobierz do niego POI
                if(poijob != null)
                    if(poijob.samples == null)
                    {
                        // The block's own x, y and zoom go into the query. A null result from an
                        // I/O or number-format failure leaves samples null, so the block is
                        // requested again on the next pass; an empty array counts as loaded until
                        // the block expires.
                        poijob.samples = fetchPoints("http://traffic-map.example/a/i.php?x=" +
                            Integer.toString(poijob.x) + "&y=" + Integer.toString(poijob.y) +
                            "&z=" + Integer.toString(poijob.zoom) + "&v=1");
                    }
            }

            // Wyczysc bufory po zakonczeniu pracy watku
            clearTileCache();
            // Reached only after stopped is set: the caches are emptied and then both arrays are
            // released under their locks, after which getTile and lookupPoints return null.
            clearPoiCache();
            
            // Zwolnij zasoby
            synchronized(poiLock){
                poiCache = null;
            }
            synchronized(tileLock){
                tiles = null;
            }
            
        } catch (Exception e) {
            // An exception that reaches this handler ends the loop, so this instance fetches no
            // more tiles or points.
            System.out.println("Coś dziwnego!");
            e.printStackTrace();
        }
        System.out.println("Koniec BufferedMap!!!");
    }
    
    /**
     * Expects a line whose space-separated fields are P, column, row and a code; the code chooses
     * kind, and a code not listed gives kind 4. For example "P 120 340 KREK" gives column 120, row
     * 340 and kind 5. An empty line or one with another first field yields null, which fetchPoints
     * skips. A non-numeric column or row throws NumberFormatException, an
     * IllegalArgumentException, which makes fetchPoints return null for the whole response.
     */
    private static Sample parsePoint(String data)
    {
        if(data.compareTo("") != 0){
            String s[];
            Sample newSample;
            s = Resources.splitString(data, ' ');
            if(s[0].compareTo("P") == 0){
                newSample = new Sample();
                newSample.column = Integer.parseInt(s[1]);
                newSample.row = Integer.parseInt(s[2]);
                if (s[3].compareTo("FRAD") == 0)
                    newSample.kind = 3;
                else if(s[3].compareTo("ARAD") == 0)
                    newSample.kind = 1;
                else if(s[3].compareTo("CPNT") == 0)
                    newSample.kind = 2;
                else if(s[3].compareTo("KREK") == 0)
                    newSample.kind = 5;
                else if(s[3].compareTo("PKON") == 0)
                    newSample.kind = 7;
                else if(s[3].compareTo("PCKN") == 0)
                    newSample.kind = 6;
                else if(s[3].compareTo("RDRG") == 0)
                    newSample.kind = 10;
                else if(s[3].compareTo("WPDK") == 0)
                    newSample.kind = 9;
                else{
                    newSample.kind = 4;
                }
                return newSample;
            }
        }
        return null;
    }
    
    /**
     * Reads the response one character at a time through the platform's default encoding and
     * splits it at CR or LF; a CRLF pair only adds an empty line, which parsePoint ignores.
     * Returns the points in response order, an empty array when none parse, or null when opening
     * or reading fails. The reader, stream and connection are closed in every case.
     */
    private Sample[] fetchPoints(String url)
    {
        HttpConnection d = null;
        DataInputStream result = null;
        Vector vect = new Vector();
        InputStreamReader reader=null;

        try{
            
            d = (HttpConnection) Connector.open(url);
            // A fixed 450 is counted as sent for each request, whatever the request's real size.
            InfoDrogowe.getInstance().increaseUploadedBytes(450);
            int bytes=0;
            result = d.openDataInputStream();
            reader = new InputStreamReader(result);
            int ch;
            String s = "";

            while((ch = reader.read()) != -1){
                // Counts characters returned by the reader; the total is reported only after the
                // whole response has been read.
                bytes++;
                if(ch != 13 && ch != 10)
                    s = s+((char)ch);
                else{
                    Sample newSample = parsePoint(s);
                    if(newSample != null) vect.addElement(newSample);
                    s = "";
                }
            }

            String[] l;
            // A last line with no line break after it is still parsed here.
            if(s.compareTo("")!= 0){
                Sample st;
                l = Resources.splitString(s, ' ');
                if(l[0].compareTo("P") == 0){
                    st = parsePoint(s);
                    if(st != null) vect.addElement(st);
                }
            }

            // Copies the Vector into an array of exactly its size.
            Sample[] sArray = new Sample[vect.size()];
            for(int i=0;i<sArray.length;i++){
                   sArray[i] = (Sample)vect.elementAt(i);
            }
            InfoDrogowe.getInstance().increaseDownloadedBytes(bytes);
            return sArray;
        }catch(IllegalArgumentException ex) {ex.printStackTrace();}
        catch(IOException ex) {ex.printStackTrace();}

        finally {
            if (reader!=null)
            {
                try {reader.close();} catch (Exception e) {}
            }
            if (result!=null)
            {
                try {result.close();} catch (Exception e) {}
            }
            if (d != null)
            {
                try {d.close();} catch (Exception e) {}
            }
        }
        // Reached only after one of the caught exceptions.
        return null;
    }
    
    /* Wyszukiwanie punktow POI w cache'u po identyfikatorze (x, y, z).
     * Zwracany jest blok, ktory jeszcze nie wygasl (moze byc bez danych).
     * Gdy takiego brak, na poczatek bufora cyklicznego trafia nowy pusty
     * blok do pobrania przez watek, najstarszy blok jest zwalniany,
     * a zwrocony zostaje NULL.
     */
    private Sample[] lookupPoints(int x, int y, int tileZoom){
        // A matching block that is still pending returns its null samples, so drawing the same
        // area again waits for the worker and queues no duplicate. An expired block no longer
        // matches, so a fresh block is queued at the front while the old one moves toward the end
        // and is dropped.
        synchronized(poiLock) {
            if(poiCache == null) return null;
            for(int i = 0; i < poiCount; i++)
            {
                if(poiCache[i] != null)
                    if(poiCache[i].x == x)
                        if(poiCache[i].y == y)
                            if(poiCache[i].zoom == tileZoom)
                                if(poiCache[i].expires > System.currentTimeMillis())
                                    return poiCache[i].samples;
            }
            // The dropped block's samples are cleared. If the worker is fetching that block at
            // this moment, its result is still written into the detached block and is never drawn.
            evictedPoi = poiCache[poiCount-1];
            for(int i = poiCount - 1; i>0; i--){
                 poiCache[i] = poiCache[i - 1];
            }

            poiCache[0] = new SampleBlock();
            poiCache[0].x = x;
            poiCache[0].y = y;
            poiCache[0].zoom = tileZoom;
            // 1000 * 60 * 15 = 900000 ms, which is 15 minutes from now.
            poiCache[0].expires = System.currentTimeMillis() + 1000 * 60 * 15;
            poiCache[0].samples = null;

            if(evictedPoi != null)
                evictedPoi.samples = null;

            evictedPoi = null;
            return null;
        }
    }
    
    /**
     * Empties every slot but keeps the array, so the next lookups queue their blocks afresh.
     */
    public final void clearPoiCache()
    {
        synchronized(poiLock) {
            for(int i=poiCount-1;i>=0;i--)
            {
                poiCache[i] = null;
            }
        }
    }
    
    // Kafel z cache'u albo z pamieci trwalej; gdy go brak i doloadtiles jest ustawione,
    // dodawany jest pusty wpis do pobrania przez watek
    private Image getTile(int x, int y, int depth, boolean doloadtiles)
    {
        // A hit returns the entry's image even while it is still null, so a pending tile is
        // neither reloaded from storage nor queued twice. On a miss, a stored copy is decoded
        // first and cached as a complete entry. Without one, an empty entry is queued only when
        // doloadtiles is true; otherwise nothing changes and null is returned.
        synchronized(tileLock) {
            if(tiles == null) return null;
            for(int i = 0; i < tileCount; i++)
            {
                if(tiles[i] != null){
                    if(tiles[i].originX == x)
                        if(tiles[i].originY == y)
                            if(tiles[i].zoom == depth)
                                return tiles[i].image;
                }
            }
            Image tileImage = null;
            byte[] data;
            // Reading the store also refreshes the tile's timestamp, which purgeOldRecords uses as
            // its age.
            if((data = loadTile(x, y, depth)) != null){
                
                    // If the stored bytes do not decode, createImage throws
                    // IllegalArgumentException, which leaves getTile before the cache is touched.
                    tileImage = Image.createImage(data,0,data.length);

            }
            if(tileImage != null || doloadtiles){
                // The evicted Sprite object is reused for the new entry in slot 0, so no new
                // object is allocated once the cache is full; one still waiting for its image may
                // be the worker's job, so it is left to the worker and a new one is made.
                Sprite evictedTile = tiles[tileCount - 1];
                // Shifting toward the end keeps the array newest first; with tileCount 10, the
                // entry in slot 9 leaves and slots 0 to 8 each move up by one.
                for(int i = tileCount -1; i>0; i--)
                    tiles[i] = tiles[i - 1];
                if(evictedTile != null && evictedTile.image != null)
                    tiles[0] = evictedTile;
                else
                    tiles[0] = new Sprite();
                tiles[0].originX = x;
                tiles[0].originY = y;
                tiles[0].zoom = depth;
                // A null image here makes the entry a pending request for the worker.
                tiles[0].image = tileImage;
            }
            return tileImage;
        }
    }
    
    /**
     * Empties every slot but keeps the array; tiles still in the record store are decoded from
     * there again on the next lookup.
     */
    public final void clearTileCache()
    {
        synchronized(tileLock) {
            for(int i=tileCount-1;i>=0;i--)
            {
                tiles[i] = null;
            }
        }
    }
    /*
     * Zwalnianie miejsca poprzez kasowanie zapisanych kafli map,
     * gdy magazynow rekordow jest wiecej niz limit
     */
    public static void purgeOldRecords(int limit)
    {
        // listRecordStores returns null when no stores exist. Every record store, not only tile
        // stores, counts against limit, and nothing is deleted while that count stays within it.
        String[] ls = RecordStore.listRecordStores();
        if(ls == null) return;
        // age is the number of milliseconds since the time text in record 1, which saveTile writes
        // and loadTile refreshes.
        final class StoredTile{
            public String name = "";
            public long age;
        };
        StoredTile[] filelist = new StoredTile[ls.length];
        long now = System.currentTimeMillis();
        if(ls.length <= limit) return;
        for(int i = 0; i < ls.length; i++){
            // Stores without the IMG_ prefix stay null and are therefore never deleted.
            if(ls[i].startsWith("IMG_")){
				try{
                    RecordStore rs = RecordStore.openRecordStore(ls[i], false);
                    filelist[i] = new StoredTile();
                    filelist[i].name = ls[i];
                    // Record 1 holds the time as decimal text. If the store fails to open, the
                    // entry stays null; if a later read fails, the entry keeps age 0 and sorts as
                    // the newest.
                    byte[] b = rs.getRecord(1);
                    String str = new String(b);
                    filelist[i].age = now - Long.parseLong(str);
                    rs.closeRecordStore();
                }
                catch(RecordStoreException ex) {ex.printStackTrace();}
            }else{
                filelist[i] = null;
            }
        }
        // Null entries sort to the front and tiles sort by ascending age, so the oldest tiles end
        // up last.
        QuickSort.sort(filelist, new Comparator2(){
            // Equal ages compare as 0, so their order is left to QuickSort.
            public final int compare(Object a, Object b){
                if(a == null)
                {
                    if(b == null)
                        return 0;
                    else
                        return -1;
                }
                else
                    if(b != null)
                        return ((StoredTile)a).age < ((StoredTile)b).age ? -1 : (((StoredTile)a).age > ((StoredTile)b).age ? 1 : 0);
                    else
                        return 1;
            }
        });
        // Example: with 12 stores and limit 10, two non-tile nulls take indexes 0 and 1 and ten
        // tiles take 2 to 11, so indexes 10 and 11, the two oldest tiles, are deleted. The 30 days
        // are 2592000000 ms; the L keeps that product from overflowing int.
        for(int i = 0; i < filelist.length; i++){
            // Deletes the length - limit oldest entries, those from index limit on, and any entry
            // older than 30 days, regardless of its position.
            if(filelist[i] != null && (i >= limit || filelist[i].age > 1000L * 60 * 60 * 24 * 30))
                try{
                    RecordStore.deleteRecordStore(filelist[i].name);
                }catch(RecordStoreException ex) {ex.printStackTrace();}
		}
    }
    
    /**
     * Also empties both caches, so after resume every visible tile is looked up again from storage
     * or queued anew.
     */
    public final void pause()
    {
        paused = true;
        clearTileCache();
        clearPoiCache();
    }
    public final void resume()
    {
        paused = false;
    }
    /**
     * Creates or opens the store IMG_<depth>_<x>_<y>, for example IMG_12_2200_1350, then adds the
     * current time as text and the first length bytes of data; in a new store these become records
     * 1 and 2, the layout that loadTile and purgeOldRecords read.
     */
    private static void saveTile(int x, int y, int depth, byte[] data, int length)
    {
        byte[] tm = String.valueOf(System.currentTimeMillis()).getBytes();
        String recordstoreName = null;
        RecordStore rs = null;

		try {
            recordstoreName =
                new StringBuffer().append("IMG_").append(String.valueOf(depth)).append("_")
                          .append(String.valueOf(x)).append("_")
                          .append(String.valueOf(y)).toString();
            rs = RecordStore.openRecordStore(recordstoreName, true);
            rs.addRecord(tm, 0, tm.length);
            rs.addRecord(data, 0, length);
            rs.closeRecordStore();
		} catch (Exception ex) {
            ex.printStackTrace();
            // A half-written store would break later loads, so it is closed and deleted.
            if(rs != null)
                try {rs.closeRecordStore(); RecordStore.deleteRecordStore(recordstoreName);} catch (Exception e) {}
        }
    }
    /**
     * Opens without creating, so a tile never saved throws RecordStoreNotFoundException while rs
     * is still null, and null is returned with nothing deleted. On success record 1 is overwritten
     * with the current time, so the age seen by purgeOldRecords counts from the last use, not from
     * the download.
     */
    private static byte[] loadTile(int x, int y, int depth)
    {
        byte[] tm = String.valueOf(System.currentTimeMillis()).getBytes();
        String recordstoreName = null;
        RecordStore rs = null;

		try {
            recordstoreName =
                new StringBuffer().append("IMG_").append(String.valueOf(depth)).append("_")
                          .append(String.valueOf(x)).append("_")
                          .append(String.valueOf(y)).toString();
            rs = RecordStore.openRecordStore(recordstoreName, false);
            rs.setRecord(1, tm, 0, tm.length);
            byte[] data = rs.getRecord(2);
            rs.closeRecordStore();
            return data;
		} catch (RecordStoreException ex) {
            // A store without its image is closed and deleted, so the tile is downloaded into a
            // new one.
            if(rs != null)
                try {rs.closeRecordStore(); RecordStore.deleteRecordStore(recordstoreName);} catch (RecordStoreException e) {}
        }
        return null;
    }
    /**
     * Fetches the PNG for depth, originX and originY from the OpenStreetMap tile server. Only a
     * response with a positive content length is read, and exactly that many bytes go into
     * downloadBuffer, which grows as needed and is kept for later tiles. The decoded image is
     * saved and returned; when the length is unknown or any exception occurs, null is returned and
     * the finally block closes what is still open.
     */
    private Image downloadTile(int originX, int originY, int depth)
    {
        DataInputStream result = null;
        HttpConnection d = null;
        try {
            d = (HttpConnection) Connector.open("http://tile.openstreetmap.org/" +
                                                depth + "/" + originX + "/" + originY + ".png");
            // Counts the same fixed 450 bytes as sent as fetchPoints does.
            InfoDrogowe.getInstance().increaseUploadedBytes(450);
            int ln;
            if((ln = (int)d.getLength()) > 0)
            {
                result = d.openDataInputStream();
                // The full length is counted as downloaded before reading starts, so a read that
                // fails midway is still counted in full.
                InfoDrogowe.getInstance().increaseDownloadedBytes(ln);
                int total = 0;
                while(total < ln)
                {
                    // Growth example for ln 10000: with no buffer, size is 0, then raised to
                    // min(10000, 4096) = 4096; at total 4096, 5904 > 4096 gives 8192 and the first
                    // 4096 bytes are copied across; at total 8192, 1808 is not above 8192, so the
                    // size becomes ln, 10000.
                    if((downloadBuffer == null) || (downloadBuffer.length <= total))
                    {
                        int size = (ln - total > total) ? total * 2 : ln;
                        if(size < 4096)
                            size = Math.min(ln, 4096);
                        byte[] grown = new byte[size];
                        if(downloadBuffer != null && total > 0)
                            System.arraycopy(downloadBuffer, 0, grown, 0, total);
                        downloadBuffer = grown;
                    }
                    // Reads no further than ln or the end of the buffer, whichever is smaller, so
                    // a larger buffer left from an earlier tile is filled only up to ln.
                    int n = result.read(downloadBuffer, total, Math.min(downloadBuffer.length, ln) - total);
                    // A stream that ends before ln bytes counts as an error, so no partial image
                    // is decoded or saved.
                    if(n < 0)
                        throw new EOFException();
                    total += n;
                }
                // Only data that decodes is saved, and only its ln bytes, not what an earlier,
                // larger tile left in the buffer.
                Image image = Image.createImage(downloadBuffer,0,ln);
                saveTile(originX, originY, depth, downloadBuffer, ln);
                result.close();
                result = null;
                d.close();
                d = null;
                return image;
            }
            result.close();
            result = null;
            d.close();
            d = null;
        } catch (IllegalArgumentException ex) {ex.printStackTrace();}
          catch (IOException ex) {ex.printStackTrace();}
          catch (Exception ex) {ex.printStackTrace();}
        finally {
            if (result!=null)
            {
                try {result.close();} catch (Exception e) {}
            }
            if (d != null)
            {
                try {d.close();} catch (Exception e) {}
            }
        }
        return null;
    }
    /**
     * Great-circle distance in metres from inputs in degrees, using an Earth radius of 6378000 m;
     * Math.min keeps the value passed to Trig.asin no greater than 1.
     */
    public static double haversine(double latitude1, double longitude1, double latitude2, double longitude2)
    {
        double meanrad = 6378000;
        double dlong =  longitude2 * Math.PI / 180 - longitude1 * Math.PI / 180;
        double dlati =  latitude2 * Math.PI / 180 - latitude1 * Math.PI / 180;
        double a =  Math.sin( dlati/2 ) * Math.sin( dlati/2 )  +  Math.cos( latitude1 * Math.PI / 180 ) * Math.cos( latitude2 * Math.PI / 180 ) *  Math.sin( dlong/2 ) * Math.sin( dlong/2 );
        double c =  2 * Trig.asin( Math.min(1, Math.sqrt( a ) ) );
        return meanrad * c;
    }
    /**
     * Only unwraps the degrees held in each Coordinate.
     */
    public static double distance(Coordinate latitude1, Coordinate longitude1, Coordinate latitude2, Coordinate longitude2)
    {
        return haversine(latitude1.degrees, longitude1.degrees, latitude2.degrees, longitude2.degrees);
    }
    /**
     * The Mercator formula, scaled so that y runs from 0 at the top of the world to 256 * 1024 =
     * 262144 at the bottom and grows southward; at latitude 0, tan 0 + 1 / cos 0 = 1 and the
     * result is half the range, 131072.
     */
    private static double latToY(Coordinate mercator)
    {
        return (1 - Resources.naturalLog(Math.tan(mercator.degrees * Math.PI / 180) + 1 /
                                         Math.cos(mercator.degrees * Math.PI / 180)) / Math.PI) / 2 *
               (256 * 1024);
    }
    /**
     * Longitude -180 gives 0, 0 gives 131072 and 180 gives 262144, so one world width is 262144
     * units before setCenter multiplies it by the tile width.
     */
    private static double lonToX(Coordinate mercator)
    {
        return 256 * 1024 *
               ((180 + mercator.degrees) / 360);
    }
    /**
     * Converts to zoom-18 pixels, so longitude 0 gives 131072 * 256 = 33554432 for targetWorldX;
     * targetX and targetY hold the same point in current-zoom pixels. The view itself does not
     * move until moveToTarget.
     */
    public final void setCenter(Coordinate latitude, Coordinate longitude)
    {
        targetWorldX = (int)(this.lonToX(longitude) * tileWidth);
        targetWorldY = (int)(this.latToY(latitude) * tileHeight);
        targetX = (int)(targetWorldX / Resources.power(2, 18 - zoom));
        targetY = (int)(targetWorldY / Resources.power(2, 18 - zoom));
    }
    /**
     * Centres the view on the last setCenter position; setOrigin skips the update when the view is
     * already there.
     */
    public final void moveToTarget()
    {
        setOrigin(targetWorldX, targetWorldY);
    }
    /**
     * Adds two column indexes and wraps the sum into 0..m, where m is Resources.power(2, zoom) -
     * 1, so the map repeats east to west; with m at 255, 255 + 1 gives 0 and 0 + -1 gives 255.
     * Rows go through add instead and are not wrapped.
     */
    private int wrapTile(int left, int right)
    {
        int result;
        result = left + right;
        int m = (int)Resources.power(2, zoom) - 1;
        while(result > m)
        {
            result -= m + 1;
        }
        while(result < 0)
        {
            result += m + 1;
        }
        return result;
    }

    /**
     * A plain sum, kept so row indexes pass through unwrapped.
     */
    private static int add(int arg1, int arg2)
    {
           return (arg1 + arg2);
    }
    /**
     * x and y are zoom-18 pixels of the view centre; the offsets are recomputed only when either
     * value differs.
     */
    public final void setOrigin(int x, int y)
    {
        if(x != worldX || y != worldY)
        {
            this.setOriginX(x);
            this.setOriginY(y);
        }
    }
    /**
     * offsetX is the centre in current-zoom pixels minus half the view width, so the centre lands
     * at viewWidth / 2 on screen.
     */
    private void setOriginX(int value)
    {
        worldX = value;
        offsetX = (int)(this.worldX / Resources.power(2, 18 - zoom) - viewWidth / 2);
    }
    private void setOriginY(int value)
    {
        worldY = value;
        offsetY = (int)(this.worldY / Resources.power(2, 18 - zoom) - viewHeight / 2);
    }
    /**
     * Leaves worldX and worldY alone, so the centre stays put while the offsets and the target's
     * pixel position are rescaled to the new zoom. Cached tiles of the old zoom stay in the ring
     * but no longer match, and the worker skips their pending entries.
     */
    public final void setZoom(byte value)
    {
        zoom = value;
        offsetX = (int)(this.worldX / Resources.power(2, 18 - value) - viewWidth / 2);
        offsetY = (int)(this.worldY / Resources.power(2, 18 - value) - viewHeight / 2);
        targetX = (int)(targetWorldX / Resources.power(2, 18 - value));
        targetY = (int)(targetWorldY / Resources.power(2, 18 - value));
    }
    /**
     * Caps zoom at 16. A real change stamps lastMoveTime, so the worker holds off downloads until
     * zooming has paused for a second; a refused change leaves the stamp alone.
     */
    public final void zoomIn()
    {
        if(zoom < 16)
            setZoom((byte)(zoom + 1));
        else return;
        lastMoveTime = System.currentTimeMillis();
    }
    /**
     * Stops at zoom 8 and stamps lastMoveTime in the same way as zoomIn.
     */
    public final void zoomOut()
    {
        if(zoom > 8)
            setZoom((byte)(zoom - 1));
        else return;
        lastMoveTime = System.currentTimeMillis();
    }
    /**
     * Rotates the source point about the origin by rotation degrees; because screen y points down,
     * a positive angle turns clockwise. For the tip (x, y - size) at 90 degrees, rotateX gives x +
     * size and rotateY gives y.
     */
    private static int rotateX(int sourceX, int sourceY, int originX, int originY, int rotation)
    {
        return (int)(originX + (sourceX - originX) * Math.cos(rotation * Math.PI / 180) -
                                           (sourceY - originY) * Math.sin(rotation * Math.PI / 180));
    }
    private static int rotateY(int sourceX, int sourceY, int originX, int originY, int rotation)
    {
        return (int)(originY + (sourceX - originX) * Math.sin(rotation * Math.PI / 180) +
                                           (sourceY - originY) * Math.cos(rotation * Math.PI / 180));
    }
    /**
     * The same rotation with the sine and cosine passed in, so callers compute them only once.
     */
    private static int projectX(int sourceX, int sourceY, int originX, int originY, double sin, double cos)
    {
        return (int)(originX + (sourceX - originX) * cos - (sourceY - originY) * sin);
    }
    private static int projectY(int sourceX, int sourceY, int originX, int originY, double s, double c)
    {
        return (int)(originY + (sourceX - originX) * s + (sourceY - originY) * c);
    }
    /**
     * Draws a four-triangle arrow centred on (x, y) with its tip size pixels ahead along rotation:
     * two lighter triangles make the halves of the tip and two smaller ones the notched tail,
     * reaching 10 px back and to each side. The caller's colour is restored at the end.
     */
    private void drawArrow(Graphics g, int x, int y, int size, int rotation)
    {
        int currentColor = g.getColor();
        g.setGrayScale(185);
        g.fillTriangle(x, y,
                       rotateX(x, y - size, x, y, rotation),
                       rotateY(x, y - size, x, y, rotation),
                       rotateX(x - 10, y + 10, x, y, rotation),
                       rotateY(x - 10, y + 10, x, y, rotation)
        );
        g.setGrayScale(150);
        g.fillTriangle(x, y,
                       rotateX(x, y - size, x, y, rotation),
                       rotateY(x, y - size, x, y, rotation),
                       rotateX(x + 10, y + 10, x, y, rotation),
                       rotateY(x + 10, y + 10, x, y, rotation)
        );
        g.fillTriangle(x, y,
                       rotateX(x, y + 5, x, y, rotation),
                       rotateY(x, y + 5, x, y, rotation),
                       rotateX(x - 10, y + 10, x, y, rotation),
                       rotateY(x - 10, y + 10, x, y, rotation)
        );
        g.setGrayScale(75);
        g.fillTriangle(x, y,
                       rotateX(x, y + 5, x, y, rotation),
                       rotateY(x, y + 5, x, y, rotation),
                       rotateX(x + 10, y + 10, x, y, rotation),
                       rotateY(x + 10, y + 10, x, y, rotation)
        );
        g.setColor(currentColor);
    }
    /**
     * The same arrow as drawArrow, turned by a given sine s and cosine c instead of an angle.
     */
    private void drawArrowRotated(Graphics g, int x, int y, int size,  double s, double c)
    {
        int currentColor = g.getColor();
        g.setGrayScale(185);
        g.fillTriangle(x, y,
                       projectX(x, y - size, x, y, s, c),
                       projectY(x, y - size, x, y, s, c),
                       projectX(x - 10, y + 10, x, y, s, c),
                       projectY(x - 10, y + 10, x, y, s, c)
        );
        g.setGrayScale(150);
        g.fillTriangle(x, y,
                       projectX(x, y - size, x, y, s, c),
                       projectY(x, y - size, x, y, s, c),
                       projectX(x + 10, y + 10, x, y, s, c),
                       projectY(x + 10, y + 10, x, y, s, c)
        );
        g.fillTriangle(x, y,
                       projectX(x, y + 5, x, y, s, c),
                       projectY(x, y + 5, x, y, s, c),
                       projectX(x - 10, y + 10, x, y, s, c),
                       projectY(x - 10, y + 10, x, y, s, c)
        );
        g.setGrayScale(75);
        g.fillTriangle(x, y,
                       projectX(x, y + 5, x, y, s, c),
                       projectY(x, y + 5, x, y, s, c),
                       projectX(x + 10, y + 10, x, y, s, c),
                       projectY(x + 10, y + 10, x, y, s, c)
        );
        g.setColor(currentColor);
    }
    /**
     * Walks the point blocks around the view and, when g is not null, draws each point's icon or
     * an edge marker; it also finds the nearest point ahead along the heading. With g null it only
     * computes that hit, but still queues missing blocks through lookupPoints. The returned
     * Reading is hitResult, with source null when no point qualified.
     */
    public final Reading drawPoints(Graphics g, int x, int y)
    {
        int r, s, ir, is,
            spi = zoom;
        double dist, approxdist;

        hitResult.source = null;
        hitResult.distance = Integer.MAX_VALUE;

        // The heading as a unit vector with y pointing up: rotation 0 gives (ss, c) = (0, 1),
        // straight up. cmp is the tolerance allowed on each component for a point to count as
        // ahead.
        double c = Math.cos(rotation * Math.PI / 180);
        double ss = Math.sin(rotation * Math.PI / 180);
        double cmp = 0.3;
        
        // Przy zoomie ponizej 14 punkty sa brane dla kafli widocznych na ekranie.
        // Przy wiekszym zoomie punkty sa brane z kafli poziomu 13 wokol srodka:
        //      1 albo 2 kafle w kazdym kierunku, zaleznie od tego,
        //      czy srodek lezy blizej niz 63 px od krawedzi kafla

        if (zoom < 14)
        {
            // Example: offsetX 300 and viewWidth 240 give r = 1 and ir = 540 / 256 + 1 - 1 = 2, so
            // columns 1 and 2 cover pixels 300 to 540.
            r = offsetX / tileWidth;
            s = offsetY / tileHeight;
            ir = ((offsetX + viewWidth) / tileWidth) + 1 - r;
            is = ((offsetY + viewHeight) / tileHeight) + 1 - s;
        }
        else
        {
            // spi 13 makes r and s pixel positions at zoom 13. The tile holding the centre is
            // used, plus its neighbour when the centre lies within 63 px of that side: xr 40
            // starts one tile to the left, xr 220 adds the tile to the right, and xr 100 uses one
            // tile.
            spi = 13;
            r = (int)(worldX / Resources.power(2,18 - spi));
            s = (int)(worldY / Resources.power(2,18 - spi));

            // For non-negative r this is r modulo the tile width, the centre's position inside its
            // tile.
            int xr = r - r / tileWidth * tileWidth;
            int xs = s - s / tileHeight * tileHeight;

            if(xr < 63)
            {
                r = r / tileWidth - 1;
                ir = 2;
            }
            else
            {
                if(xr > tileWidth - 63)
                {
                   r = r / tileWidth;
                   ir = 2;
                }
                else
                   {
                    r = r / tileWidth;
                    ir = 1;
                   }

            }

            if(xs < 63)
            {
               s = s / tileHeight - 1;
               is = 2;
            }
            else
            {
               if(xs > tileHeight - 63)
               {
                  s = s / tileWidth;
                  is = 2;
               }
               else
                  {
                   s = s / tileWidth;
                   is = 1;
                  }
            }
        }
        // Teraz narysowanie punktow z uzyskanych kafli:
        for(int m=0;m<is;m++)
            for(int n=0;n<ir;n++)
            {

                // Blocks are keyed by tile column, row and zoom spi; a missing block is queued,
                // and nothing is drawn for it on this pass.
                currentPoints = this.lookupPoints(wrapTile(r,n), add(s,m), spi);

                if(currentPoints != null)
                    for(int i=0;i<currentPoints.length;i++){

                        // Pozycja punktu wzgledem ekranu
                        int lx =  (int)(currentPoints[i].column * Resources.power(2, zoom - spi)) - offsetX;
                        // column and row are pixels at zoom spi; scaling them by
                        // Resources.power(2, zoom - spi) moves them to the current zoom before the
                        // view offset is subtracted.
                        int ly =  (int)(currentPoints[i].row * Resources.power(2, zoom - spi)) - offsetY;

                        // Offset of the point from the screen centre, with y pointing down.
                        int ux = lx - viewWidth / 2,
                            uy = ly - viewHeight / 2;
                                
                        dist = Math.sqrt(ux * ux + uy * uy);
                        // Screen distance times 156.25 / Resources.power(2, zoom) * 100,
                        // truncated; divided by 100 it is shown with km. The limits 120, 200 and
                        // 250 below use the same units, so as that power grows, each limit covers
                        // more pixels.
                        approxdist = (int)(156.25 / Resources.power(2, zoom) * 100 * dist);

                        // Unit vector toward the point with y flipped to point up, matching c and
                        // ss. A point exactly at the centre has dist 0, making both NaN, so every
                        // comparison below is false and it never becomes the hit.
                        double uc = ux / dist,
                               us = -uy / dist;

                        // Najblizszy punkt w kierunku ruchu, gdy cel jest na srodku ekranu
                        if((approxdist <= 120 &&
                            Math.abs(c - us) < cmp) &&
                            Math.abs(ss - uc) < cmp)
                            if(approxdist < hitResult.distance)
                                if((targetX - offsetX) == (viewWidth / 2))
                                    if((targetY - offsetY) == (viewHeight / 2))
                                    {
                                        // Reached only for a point within 120 units whose
                                        // direction differs from the heading by less than 0.3 in
                                        // each component, that is nearer than any earlier hit, and
                                        // only while the target sits exactly at the screen centre,
                                        // as after moveToTarget. Example: rotation 0 and a point
                                        // straight above the centre give uc 0 and us 1, matching
                                        // ss 0 and c 1. The hit stores screen coordinates.
                                        hitResult.distance = (int)approxdist;
                                        hitResult.source = new Sample();
                                        hitResult.source.column = lx;
                                        hitResult.source.row = ly;
                                        hitResult.source.kind = currentPoints[i].kind;
                                    }
                        if(g != null)
                        {
                            g.setGrayScale(0);
                            // Points strictly inside the view get their kind's icon, with the
                            // distance written below it when under 250 units.
                            if(lx > 0 && lx < viewWidth && ly > 0 && ly < viewHeight)
                                switch(currentPoints[i].kind)
                                {
                                    case 1:
                                    case 3:
                                            g.drawImage(Resources.getSpeedCameraIcon(), lx+x, ly+y, Graphics.HCENTER | Graphics.VCENTER);
                                            if(approxdist < 250)
                                                 g.drawString(String.valueOf(approxdist / 100)+" km",
                                                              lx+x,
                                                              ly+y+Resources.getSpeedCameraIcon().getHeight() / 2 + 1,
                                                              Graphics.HCENTER | Graphics.TOP);
                                            break;
                                    case 7:
                                            g.drawImage(Resources.getRoadCheckIcon(), lx+x, ly+y, Graphics.HCENTER | Graphics.VCENTER);
                                            if(approxdist < 250)
                                            g.drawString(String.valueOf(approxdist / 100)+" km",
                                                         lx+x,
                                                         ly+y+Resources.getSpeedCameraIcon().getHeight() / 2 + 1,
                                                         Graphics.HCENTER | Graphics.TOP);
                                            break;
                                    case 2:
                                            g.drawImage(Resources.getMenuCheckpoint(), lx+x, ly+y, Graphics.HCENTER | Graphics.VCENTER);
                                            if(approxdist < 250)
                                            g.drawString(String.valueOf(approxdist / 100)+" km",
                                                         lx+x,
                                                         ly+y+Resources.getSpeedCameraIcon().getHeight() / 2 + 1,
                                                         Graphics.HCENTER | Graphics.TOP);
                                            break;
                                    case 10:
                                            g.drawImage(Resources.getMenuRoad(), lx+x, ly+y, Graphics.HCENTER | Graphics.VCENTER);
                                            if(approxdist < 250)
                                            g.drawString(String.valueOf(approxdist / 100)+" km",
                                                         lx+x,
                                                         ly+y+Resources.getMenuRoad().getHeight() / 2 + 1,
                                                         Graphics.HCENTER | Graphics.TOP);
                                            break;
                                    case 5:
                                            g.drawImage(Resources.getJamIcon(), lx+x, ly+y, Graphics.HCENTER | Graphics.VCENTER);
                                            if(approxdist < 250)
                                            g.drawString(String.valueOf(approxdist / 100)+" km",
                                                         lx+x,
                                                         ly+y+Resources.getSpeedCameraIcon().getHeight() / 2 + 1,
                                                         Graphics.HCENTER | Graphics.TOP);
                                            break;
                                    case 9:
                                            g.drawImage(Resources.getMenuEntry(), lx+x, ly+y, Graphics.HCENTER | Graphics.VCENTER);
                                            if(approxdist < 250)
                                            g.drawString(String.valueOf(approxdist / 100)+" km",
                                                         lx+x,
                                                         ly+y+Resources.getMenuEntry().getHeight() / 2 + 1,
                                                         Graphics.HCENTER | Graphics.TOP);
                                            break;
                                    case 6:
                                            g.drawImage(Resources.getMenuPickup(), lx+x, ly+y, Graphics.HCENTER | Graphics.VCENTER);
                                            if(approxdist < 250)
                                            g.drawString(String.valueOf(approxdist / 100)+" km",
                                                         lx+x,
                                                         ly+y+Resources.getSpeedCameraIcon().getHeight() / 2 + 1,
                                                         Graphics.HCENTER | Graphics.TOP);
                                            break;
                                    default:
                                            g.drawImage(Resources.getOtherDangerIcon(), lx+x, ly+y, Graphics.HCENTER | Graphics.VCENTER);
                                            if(approxdist < 250)
                                            g.drawString(String.valueOf(approxdist / 100)+" km",
                                                         lx+x,
                                                         ly+y+Resources.getSpeedCameraIcon().getHeight() / 2 + 1,
                                                         Graphics.HCENTER | Graphics.TOP);
                                }
                            else
                            if(zoom >= 14)
                                if(approxdist < 200){

                                    // Punkt poza ekranem: strzalka, odleglosc i ikona
                                    // przy krawedzi ekranu w kierunku punktu
                                    int nugLx, nugLy, labelOffset;
                                    // Off-screen points at zoom 14 and above, within 200 units,
                                    // get a marker 15 px inside the edge that the ray from the
                                    // centre crosses: when abs(ux) / abs(uy) is below the view's
                                    // width-to-height ratio the ray leaves through the top or
                                    // bottom, otherwise through a side. Example with a 240 x 320
                                    // view, ux 60 and uy -400: 0.15 < 0.75 picks the top edge,
                                    // nugLx = 60 / -400 * -145 = 21 and nugLy = -145.
                                    if((Math.abs((ux + 0.0)) / Math.abs(uy) > -Math.abs((viewWidth+0.0) / viewHeight)) && (Math.abs((ux + 0.0)) / Math.abs(uy) < Math.abs((viewWidth+0.0) / viewHeight)))
                                    {
                                        if(uy < 0)
                                        {
                                            nugLx = (int)((ux + 0.0) / uy * (-viewHeight / 2 + 15));
                                            nugLy = -viewHeight / 2 + 15;
                                            labelOffset = 15;
                                        }
                                        else
                                        {
                                            nugLx = (int)((ux + 0.0) / uy * (viewHeight / 2 - 15));
                                            nugLy = viewHeight / 2 - 15;
                                            // labelOffset shifts the label and icon 15 px on both
                                            // axes: inward from the chosen edge (down at the top,
                                            // up at the bottom, left at the right edge, right at
                                            // the left edge) and by the same amount along that
                                            // edge.
                                            labelOffset = -15;

                                        }
                                    }
                                    else
                                    {
                                        if(ux > 0)
                                        {
                                            nugLx = viewWidth / 2 - 15;
                                            nugLy = (int)((uy + 0.0) / ux * (viewWidth / 2 - 15));
                                            labelOffset = -15;
                                        }
                                        else
                                        {
                                            nugLx = -viewWidth / 2 + 15;
                                            nugLy = (int)((uy + 0.0) / ux * (-viewWidth / 2 + 15));
                                            labelOffset = 15;
                                        }

                                    }
                                    // Back to view coordinates: in the example, 21 + 120 = 141 and
                                    // -145 + 160 = 15.
                                    int shiftR = nugLx + viewWidth / 2,
                                        shiftS = nugLy + viewHeight / 2;
                                    // Passing uc as the sine and us as the cosine turns the tip
                                    // (x, y - 15) to (x + 15 * ux / dist, y + 15 * uy / dist), so
                                    // the arrow points at the off-screen point.
                                    drawArrowRotated(g, shiftR + x, shiftS + y,
                                        15, uc, us

                                    );
                                    g.setGrayScale(0);
                                    g.drawString(String.valueOf(approxdist / 100)+" km",
                                                 shiftR + x + labelOffset,
                                                 y + shiftS + labelOffset,
                                                 Graphics.BOTTOM | Graphics.HCENTER);
                                    switch(currentPoints[i].kind)
                                    {
                                        case 1:
                                        case 3:
                                                g.drawImage(Resources.getSpeedCameraIcon(), shiftR + x + labelOffset, y + shiftS + labelOffset, Graphics.HCENTER | Graphics.VCENTER);
                                                break;
                                        case 7:
                                                g.drawImage(Resources.getRoadCheckIcon(), shiftR + x + labelOffset, y + shiftS + labelOffset, Graphics.HCENTER | Graphics.VCENTER);
                                                break;
                                        case 2:
                                                g.drawImage(Resources.getMenuCheckpoint(), shiftR + x + labelOffset, y + shiftS + labelOffset, Graphics.HCENTER | Graphics.VCENTER);
                                                break;
                                        case 5:
                                                g.drawImage(Resources.getJamIcon(), shiftR + x + labelOffset, y + shiftS + labelOffset, Graphics.HCENTER | Graphics.VCENTER);
                                                break;
                                        case 6:
                                                g.drawImage(Resources.getMenuPickup(), shiftR + x + labelOffset, y + shiftS + labelOffset, Graphics.HCENTER | Graphics.VCENTER);
                                                break;
                                        default:
                                                g.drawImage(Resources.getOtherDangerIcon(), shiftR + x + labelOffset, y + shiftS + labelOffset, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                  }
                        }
                    }
        } // for m,n
        // The same shared object on every call.
        return hitResult;
    }
    
    /**
     * Shows the image from the last render call unchanged, so render must run first to bring it up
     * to date. The copy icon is anchored by its top-right corner, 2 px in from the right edge and
     * 5 px down.
     */
    public final void paint(Graphics g, int x, int y)
    {
        g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Resources.getCopyIcon(), x + viewWidth - 2, y + 5, Graphics.TOP | Graphics.RIGHT);
    }
    /**
     * Draws in black a centre crosshair, the heading arrow at the target's screen position and a
     * scale bar in the bottom-left corner, then restores the caller's colour.
     */
    public final void drawOverlay(Graphics g, int x, int y, boolean arrow)
    {
        int currentColor = g.getColor();
        g.setGrayScale(0);
        // The target's position in the view. The arrow is drawn only when arrow is set and this
        // position is inside the view; its length is viewWidth / 10 + 20 * speed / 100.0, so a 240
        // px view at speed 50 gives 24 + 10 = 34 px.
        int t = targetX - offsetX;
        int d = targetY - offsetY;
        // Nie pokazuj celownika jezeli jestesmy nad celem
        if((!arrow) || (t!=viewWidth / 2 || d!=viewHeight / 2))
            {
                // The 20 px cross is skipped only when an arrow is requested and the target sits
                // exactly at the centre, where the arrow is drawn instead.
                g.drawLine(-10 + viewWidth / 2 + x, viewHeight / 2 + y,
                           10 + viewWidth / 2 + x, viewHeight / 2 + y
                );
                g.drawLine(viewWidth / 2 + x, -10 + viewHeight / 2 + y,
                           viewWidth / 2 + x, 10 + viewHeight / 2 + y
                );
            }
        // Pokaz strzalke kierunku ruchu tylko gdy jest taka flaga i cel jest na ekranie
        if((arrow) && t>=0 && t<=viewWidth && d>=0 && d<=viewHeight)
                drawArrow(g, t + x,
                             d + y,
                             (int)(viewWidth / 10 + 20 * speed / 100.0),
                             rotation);
        // s is the label and m the bar length in pixels for each zoom; a zoom outside 0 to 18
        // leaves an empty label and a bar of zero length.
        String s = ""; int m = 0;
        switch(zoom){
            case 0:
                    s = "10000 km";
                    m = 64;
                    break;
            case 1:
                    s = "5000 km";
                    m = 64;
                    break;
            case 2:
                    s = "2000 km";
                    m = 52;
                    break;
            case 3:
                    s = "1000 km";
                    m = 52;
                    break;
            case 4:
                    s = "500 km";
                    m = 52;
                    break;
            case 5:
                    s = "200 km";
                    m = 42;
                    break;
            case 6:
                    s = "100 km";
                    m = 42;
                    break;
            case 7:
                    s = "50 km";
                    m = 42;
                    break;
            case 8:
                    s = "20 km";
                    m = 34;
                    break;
            case 9:
                    s = "20 km";
                    m = 64;
                    break;
            case 10:
                    s = "10 km";
                    m = 64;
                    break;
            case 11:
                    s = "5 km";
                    m = 64;
                    break;
            case 12:
                    s = "2 km";
                    m = 52;
                    break;
            case 13:
                    s = "1000 m";
                    m = 52;
                    break;
            case 14:
                    s = "500 m";
                    m = 52;
                    break;
            case 15:
                    s = "200 m";
                    m = 42;
                    break;
            case 16:
                    s = "100 m";
                    m = 42;
                    break;
            case 17:
                    s = "50 m";
                    m = 42;
                    break;
            case 18:
                    s = "20 m";
                    m = 34;
                    break;

            default:
        }
        // The bar starts 5 px from the left and bottom edges, has 2 px end ticks pointing down and
        // its label centred above its middle; at zoom 12 it runs from x 5 to 57.
        g.drawLine(5+x,viewHeight - 5 + y,m + 5+x,viewHeight - 5 + y);
        g.drawLine(5+x,viewHeight - 5 + y,5+x,viewHeight - 3 + y);
        g.drawLine(5+m+x,viewHeight - 5 + y,m + 5+x,viewHeight - 3 + y);
        g.drawString(s, 5+m/2+x, viewHeight - 5 + y, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(currentColor);
    }
    /**
     * Redraws the whole buffer: a white fill, the background image centred, then every tile
     * overlapping the view, placed so that the view's top-left corner falls at offsetX, offsetY.
     * firstRow and rows run along x from offsetX, while firstColumn and cols run along y. Tiles
     * not yet available are left out, so the background shows through; with loadtiles false,
     * missing tiles are not queued.
     */
    public final Image render(boolean loadtiles)
    {
        int firstRow = offsetX / tileWidth,
            firstColumn = offsetY / tileHeight,
            rows = (offsetX + viewWidth) / tileWidth + 1 - firstRow,
            cols = (offsetY + viewHeight) / tileHeight + 1 - firstColumn,
            dx = offsetX - firstRow * tileWidth,
            dy = offsetY - firstColumn * tileHeight;

        // Example for the placement below: offsetX 300 gives firstRow 1 and dx 44, so the first
        // tile is drawn at x -44.
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);
        bufferGraphics.drawImage(Resources.getBackground(viewWidth, viewHeight), viewWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        for(int m=0;m<cols;m++)
            for(int n=0;n<rows;n++)
            {
                Image bma;
                    // Columns wrap around the world through wrapTile, while rows pass through add
                    // unwrapped.
                    if((bma = getTile(wrapTile(firstRow,n), add(firstColumn,m), zoom,loadtiles)) != null){
                        bufferGraphics.drawImage(bma, n * tileWidth - dx,
                                             m * tileHeight - dy,
                                             Graphics.TOP | Graphics.LEFT);
                    }
            }
        // Returns the same shared Image every time; it changes on the next render.
        return buffer;
    }

}
