/*
 * The tests are ordered by name because each one builds on state left by the ones before it. b
 * sets zoom 12, which e's pan arithmetic assumes. c's first '0' press arms the map, which f relies
 * on. The server stub is shared, and reportsOf counts its reports by code. The built-in source is
 * chosen through the first-run form, and setup waits for a moving fix so that speed, course and
 * warnings have motion to work from.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import midlet.InfoDrogowe;
import stubs.RoadServer;

/**
 * The map screen with positions from the built-in GPS (the location API stand-in replays the
 * track east at 70 km/h towards the seed speed camera): tiles, the warning, reports, browsing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapScreenTest {
	static MapCanvas map;
	static InfoDrogowe midlet;

	@BeforeClass
	public static void start() throws Exception {
		map = startToMap("wbudowany");
		midlet = InfoDrogowe.getInstance();
		waitUntil("a moving fix", new Callable<Boolean>() {
			public Boolean call() {
				// Above 45 means the replay is moving, so the later speed and course checks see a
				// real value.
				return midlet.gpsData.status == 'A' && midlet.gpsData.speed > 45;
			}
		});
	}

	/**
	 * Counts every report the server holds with this code, including seeded ones.
	 */
	static int reportsOf(String code) {
		int n = 0;
		for (RoadServer.Report r : server.reports())
			if (r.code.equals(code))
				n++;
		return n;
	}

	@Test
	public void a_builtInGpsGivesSpeedAndCourseFromFixes() {
		// Both speed and course are allowed a tolerance of 1.
		assertEquals(70, midlet.gpsData.speed, 1);
		assertEquals(90, midlet.gpsData.course, 1);
	}

	@Test
	public void b_reportAheadIsFoundAndTheSoundStarted() throws Exception {
		final boolean[] played = new boolean[1];
		// The listener is attached before zooming, and |= keeps the flag true once END_OF_MEDIA
		// has been seen.
		Resources.getAlarmPlayer(midlet).addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player player, String event, Object data) {
				played[0] |= PlayerListener.END_OF_MEDIA.equals(event);
			}
		});
		for (int i = 0; i < 7; i++) // zoom 5 to 12
			key('#');
		assertEquals(12, BufferedMap.getInstance().zoom);
		waitUntil("the speed camera ahead", new Callable<Boolean>() {
			public Boolean call() {
				// Called with a null Graphics only for the nearest point it returns; kind 3 is the
				// code that parsePoint gives FRAD.
				Reading r = BufferedMap.getInstance().drawPoints(null, 1, 19);
				return r.source != null && r.source.kind == 3 && r.distance <= 120;
			}
		});
		waitUntil("the alarm", new Callable<Boolean>() {
			public Boolean call() {
				return played[0];
			}
		});
	}

	@Test
	public void c_tileIsDownloadedStoredInRmsAndReadBack() throws Exception {
		key('0'); // on demand: the first press asks for the map
		paint(map);
		waitUntil("the tiles on screen", new Callable<Boolean>() {
			int asked = -1;

			public Boolean call() throws Exception {
				// Polls every 1.5 s and counts as settled when the request count is non-zero and
				// unchanged since the last poll; starting at -1 prevents settling on the first
				// call.
				Thread.sleep(1500);
				boolean settled = asked == server.tileRequests().size() && asked > 0;
				asked = server.tileRequests().size();
				return settled;
			}
		});
		String tile = server.tileRequests().get(0);
		// The store name is the tile path with slashes turned to underscores, for example
		// "12/2290/1340" gives "IMG_12_2290_1340".
		assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("IMG_" + tile.replace('/', '_')));
		assertTrue(midlet.getDownloadedBytes() > 0 && midlet.getUploadedBytes() > 0);
		int asked = server.tileRequests().size();
		// With the in-memory cache empty, the repaint must take the tiles from RMS, so an
		// unchanged request count proves that no network fetch happened.
		BufferedMap.getInstance().clearTileCache();
		paint(map);
		Thread.sleep(2000);
		assertEquals("read back from RMS, not fetched again", asked, server.tileRequests().size());
	}

	@Test
	public void d_keyReportsReachTheServer() throws Exception {
		Thread.sleep(5000); // one report each 5 s
		key('1');
		waitUntil("FRAD", () -> reportsOf("FRAD") == 2); // the seed and this one
		Thread.sleep(5100);
		key('7'); // remembers the position; a report within 10 s uses it
		key('3');
		// INBP is sent from the position that '7' remembered, since '3' follows within 10 s.
		waitUntil("INBP", () -> reportsOf("INBP") == 1);
		Thread.sleep(5100);
		key('9');
		waitUntil("BZAG", () -> reportsOf("BZAG") == 1);
	}

	@Test
	public void e_browsingPansAndZooms() throws Exception {
		key('5');
		int x = BufferedMap.getInstance().worldX;
		key('6');
		// A shift binds more loosely than a minus, so 1 << 18 - 12 is 1 << 6 = 64; one press moves
		// 2 steps, which is 128 world units.
		assertEquals(x + 2 * (1 << 18 - 12), BufferedMap.getInstance().worldX);
		display().keyRepeated('6');
		Thread.sleep(200);
		// A key repeat moves 20 steps, so x ends 22 * 64 = 1408 units from the start.
		assertEquals(x + 22 * (1 << 18 - 12), BufferedMap.getInstance().worldX);
		Thread.sleep(1500);
		assertEquals("browsing does not follow the position", x + 22 * (1 << 18 - 12), BufferedMap.getInstance().worldX);
		for (int i = 0; i < 6; i++)
			key('#');
		// Six presses from 12 end at 16 and ten presses back end at 8, so the zoom stops at those
		// bounds.
		assertEquals(16, BufferedMap.getInstance().zoom);
		for (int i = 0; i < 10; i++)
			key('*');
		assertEquals(8, BufferedMap.getInstance().zoom);
		// A second '5' leaves browsing, so after 1.5 s the view has moved away from the panned x.
		key('5');
		Thread.sleep(1500);
		assertFalse("following again", x + 22 * (1 << 18 - 12) == BufferedMap.getInstance().worldX);
	}

	@Test
	public void f_zeroCyclesTheMapModes() throws Exception {
		// displayMode is private, so it is read through reflection.
		java.lang.reflect.Field mode = MapCanvas.class.getDeclaredField("displayMode");
		mode.setAccessible(true);
		key('0'); // arms the map, or cycles once
		int first = mode.getInt(map);
		key('0');
		// Each press steps the mode modulo 3, for example 2 goes to 0.
		assertEquals((first + 1) % 3, mode.getInt(map));
		key('0');
		assertEquals((first + 2) % 3, mode.getInt(map));
	}

	@Test
	public void g_lineSplittingOfServerAnswers() throws Exception {
		// Port 0 lets the system pick a free port for this local server.
		com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// The bodies mix \n and \r\n, end without a line end, and include a Q line and an
			// unknown code.
			byte[] body = exchange.getRequestURI().getPath().equals("/points")
					? "P 1 2 FRAD\nQ 3 4 FRAD\r\nP 5 6 XXXX\nP 7 8 KREK".getBytes() : "a\r\nb\nc".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort();
			// "a\r\nb\nc" gives an empty string between "a" and "b", so \r and \n each end a line
			// of their own.
			assertArrayEquals(new String[] { "a", "", "b", "c" }, Resources.fetchLines(url + "/lines"));
			java.lang.reflect.Method fetch = BufferedMap.class.getDeclaredMethod("fetchPoints", String.class);
			fetch.setAccessible(true);
			Sample[] points = (Sample[]) fetch.invoke(BufferedMap.getInstance(), url + "/points");
			// The Q line is dropped, leaving three points from four lines.
			assertEquals(3, points.length);
			assertEquals(3, points[0].kind);
			// XXXX falls back to kind 4, while KREK gets its own kind 5.
			assertEquals("unknown code", 4, points[1].kind);
			assertEquals("last line, no line end", 7, points[2].column);
			assertEquals(5, points[2].kind);
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void h_purgeOverTheLimitDropsTheOldestStoredTilesOnly() throws Exception {
		long[] daysOld = { 0, 10, 40 };
		for (int i = 0; i < 3; i++) {
			RecordStore rs = RecordStore.openRecordStore("IMG_1_0_" + i, true);
			// daysOld is long, so 40 * 24 * 3600 * 1000 = 3,456,000,000 is computed without int
			// overflow; record 1 holds the time as decimal text and record 2 the data.
			byte[] time = String.valueOf(System.currentTimeMillis() - daysOld[i] * 24 * 3600 * 1000).getBytes();
			rs.addRecord(time, 0, time.length);
			rs.addRecord(new byte[] { 1 }, 0, 1);
			rs.closeRecordStore();
		}
		int stores = RecordStore.listRecordStores().length;
		// With a limit equal to the store count nothing is removed; a limit two lower removes the
		// 10- and 40-day tiles but keeps the settings store.
		BufferedMap.purgeOldRecords(stores);
		assertEquals("within the limit", stores, RecordStore.listRecordStores().length);
		BufferedMap.purgeOldRecords(stores - 2);
		java.util.List<String> left = java.util.Arrays.asList(RecordStore.listRecordStores());
		assertTrue("the newest tile stays", left.contains("IMG_1_0_0"));
		assertFalse("the two oldest go", left.contains("IMG_1_0_1") || left.contains("IMG_1_0_2"));
		assertTrue(left.contains(RadarSettings.storeName));
	}

	@Test
	public void i_hintTextStandsBesideItsKey() throws Exception {
		final java.util.List<Integer> xs = new java.util.ArrayList<Integer>();
		// Records the x of every drawString and ignores the other drawing calls.
		Graphics g = new Graphics() {
			public void setGrayScale(int value) {
			}

			public void setFont(Font font) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}

			public void drawRect(int x, int y, int width, int height) {
			}

			public void drawString(String text, int x, int y, int anchor) {
				xs.add(x);
			}
		};
		java.lang.reflect.Method draw = MapCanvas.class.getDeclaredMethod("drawMessage", Graphics.class, String.class, String.class, Image.class);
		draw.setAccessible(true);
		draw.invoke(map, g, "1", "Fotoradar", null);
		// The hint text starts where the bold key label ends.
		assertEquals(xs.get(0) + Resources.getBoldFont().stringWidth("1"), (int) xs.get(1));
	}
}
