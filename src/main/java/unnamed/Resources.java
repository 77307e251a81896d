/*
 * Static helpers shared across the app: lazily loaded fonts, images and an alarm player, probes
 * for optional platform APIs, HTTP text download and stats upload, a string splitter, and log and
 * power math. Each image and bitmap font getter loads on first call and caches the result in a
 * static field; an IOException prints its trace, leaves the field null and returns null, so the
 * next call tries again. The HTTP methods add their traffic to the midlet's byte counters and
 * close their streams and connection in finally blocks.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import midlet.InfoDrogowe;

public abstract class Resources {
	private static BitmapFont hugeFont;
	private static Font plainFont;
	private static Font boldFont;
	private static BitmapFont bigFont;
	private static Player alarmPlayer;
	private static Image moreIcon;
	private static Image mapRequestIcon;
	private static Image copyIcon;
	private static Image mapOverlayIcon;
	private static Image blueLogoLarge;
	private static Image gpsIcon;
	private static Image blueLogoSmall;
	private static Image gpsMiniIcon;
	private static Image okIcon;
	private static Image errorIcon;
	private static Image waitIcon;
	/**
	 * The only cached image that can be reset, through clearBackground, so a later getBackground
	 * can choose again for a new screen size.
	 */
	private static Image background;

	private static Image otherDangerIcon;
	private static Image jamIcon;
	private static Image menuEntry;
	private static Image roadCheckIcon;
	private static Image menuRoad;
	private static Image menuCheckpoint;
	private static Image mapKeysIcon;
	private static Image menuPickup;
	private static Image noDangerIcon;
	private static Image speedCameraIcon;

	public static Font getPlainFont(){
		if (plainFont == null){
			plainFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		}
		return plainFont;
	}

	public static Font getBoldFont(){
		if (boldFont == null){
			boldFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
		}
		return boldFont;
	}

	public static BitmapFont getHugeFont(){
		if (hugeFont == null){
			try {
				hugeFont = new BitmapFont(Image.createImage("/img/fontHuge.png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return hugeFont;
	}

	public static BitmapFont getBigFont(){
		if (bigFont == null){
			try {
				bigFont = new BitmapFont(Image.createImage("/img/fontBig.png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return bigFont;
	}

	/**
	 * The midlet only supplies a class through which the bundled WAV resource is found. The player
	 * is realized here, ahead of the moment the alarm must sound, and the volume is set to 40 on
	 * the 0 to 100 scale when the device offers a volume control.
	 */
	public static Player getAlarmPlayer(MIDlet midlet){
		if (alarmPlayer == null){
			InputStream is=midlet.getClass().getResourceAsStream("/sound/alarm.wav");
			try{
				alarmPlayer=Manager.createPlayer(is,"audio/x-wav");
				alarmPlayer.realize();
				VolumeControl vc=(VolumeControl) alarmPlayer.getControl("VolumeControl");
				if(vc!=null)
					vc.setLevel(40);
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
		}
		return alarmPlayer;
	}

	public static Image getCopyIcon(){
		if (copyIcon == null){
			try {
				copyIcon = Image.createImage("/img/copy.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return copyIcon;
	}

	public static Image getMapOverlayIcon(){
		if (mapOverlayIcon == null){
			try {
				mapOverlayIcon = Image.createImage("/img/map_ol.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return mapOverlayIcon;
	}

	public static Image getMapRequestIcon(){
		if (mapRequestIcon == null){
			try {
				mapRequestIcon = Image.createImage("/img/map_req.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return mapRequestIcon;
	}

	public static Image getBlueLogoLarge(){
		if (blueLogoLarge == null){
			try {
				blueLogoLarge = Image.createImage("/img/logo_niebieskie_male.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return blueLogoLarge;
	}

	public static Image getGpsIcon(){
		if (gpsIcon == null){
			try {
				gpsIcon = Image.createImage("/img/gps.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return gpsIcon;
	}

	public static Image getBlueLogoSmall(){
		if (blueLogoSmall == null){
			try {
				blueLogoSmall = Image.createImage("/img/logo_niebieskie_mini.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return blueLogoSmall;
	}

	/**
	 * This icon and the ok, wait and error icons below load from the resource root; the others
	 * load from /img.
	 */
	public static Image getGpsMiniIcon(){
		if(gpsMiniIcon == null){
			try {
				gpsMiniIcon = Image.createImage("/gps_mini.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return gpsMiniIcon;
	}

	public static Image getOkIcon(){
		if (okIcon == null){
			try {
				okIcon = Image.createImage("/ok.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return okIcon;
	}

	public static Image getWaitIcon(){
		if (waitIcon == null){
			try {
				waitIcon = Image.createImage("/czekaj.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return waitIcon;
	}

	public static Image getErrorIcon(){
		if (errorIcon == null){
			try {
				errorIcon = Image.createImage("/blad.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return errorIcon;
	}
	
	public static Image getSpeedCameraIcon(){
		if (speedCameraIcon==null){
			try {
				speedCameraIcon=Image.createImage("/img/mfrad.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return speedCameraIcon;
	}
	
	public static Image getOtherDangerIcon(){
		if (otherDangerIcon==null){
			try {
				otherDangerIcon=Image.createImage("/img/minbp.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return otherDangerIcon;
	}
	
	public static Image getMenuCheckpoint(){
		if (menuCheckpoint==null){
			try {
				menuCheckpoint=Image.createImage("/img/mcpnt.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return menuCheckpoint;
	}
	
	public static Image getJamIcon(){
		if (jamIcon==null){
			try {
				jamIcon=Image.createImage("/img/mkrek.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return jamIcon;
	}
	
	public static Image getMenuEntry(){
		if (menuEntry==null){
			try {
				menuEntry=Image.createImage("/img/mwpdk.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return menuEntry;
	}
	
	public static Image getMenuRoad(){
		if (menuRoad==null){
			try {
				menuRoad=Image.createImage("/img/mrdrg.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return menuRoad;
	}
	
	public static Image getMapKeysIcon(){
		if (mapKeysIcon==null){
			try {
				mapKeysIcon=Image.createImage("/img/map_keys.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return mapKeysIcon;
	}
	
	public static Image getMenuPickup(){
		if (menuPickup==null){
			try {
				menuPickup=Image.createImage("/img/mpckn.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return menuPickup;
	}
	
	public static Image getRoadCheckIcon(){
		if (roadCheckIcon==null){
			try {
				roadCheckIcon=Image.createImage("/img/mpkon.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return roadCheckIcon;
	}
	
	public static Image getNoDangerIcon(){
		if (noDangerIcon==null){
			try {
				noDangerIcon=Image.createImage("/img/mbnbp.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return noDangerIcon;
	}

	public static Image getMoreIcon(){
		if (moreIcon==null){
			try {
				moreIcon=Image.createImage("/img/wiecej.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return moreIcon;
	}

	public static void clearBackground(){
		background=null;
	}

	/**
	 * The size test runs only when nothing is cached; later calls return the cached image whatever
	 * sizes they pass. Screens at least 180 wide and 210 high get background.png; 176 by 220, for
	 * example, fails the width test and gets the other file.
	 */
	public static Image getBackground(int screenWidth,int screenHeight){
		if (background == null){
			try {
				if (screenWidth>=180 && screenHeight>=210){
					background = Image.createImage("/img/background.png");
				}else{
					background = Image.createImage("/img/backgroundm.png");
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return background;
	}

	/**
	 * Looks for one class of the optional JSR-82 Bluetooth API; the two probes below do the same
	 * for JSR-179 location and JSR-120 messaging, and a missing class means the API is absent.
	 */
	public static boolean isBluetoothAvailable(){
		try{
			Class.forName("javax.bluetooth.DiscoveryAgent");
			return true;
		} catch(ClassNotFoundException e){
			return false;
		}
	}

	public static boolean isLocationAvailable(){
		try{
			Class.forName("javax.microedition.location.Location");
			return true;
		} catch(ClassNotFoundException e){
			return false;
		}
	}

	public static boolean isSmsAvailable(){
		try{
			Class.forName("javax.wireless.messaging.TextMessage");
			return true;
		} catch(ClassNotFoundException e){
			return false;
		}
	}

	/**
	 * Without a form the request goes out with the connection's default method, GET.
	 */
	public static String[] fetchLines(final String url){
		return fetchLines(url,null);
	}

	/**
	 * As fetchLines(url); a non-null form ("p=...") is sent as the body of a POST, so that a
	 * password stays out of the URL.
	 */
	public static String[] fetchLines(final String url,final String form){
		int b;
		Vector lines=new Vector();
		HttpConnection connection=null;
		InputStreamReader is=null;

		try {
			connection = (HttpConnection) Connector.open(url);
			int uploaded,downloaded=0;
			uploaded=450; //mniej wiecej tyle daje nam zapytanie do serwera
			// The fixed request estimate is booked as soon as the connection opens, whether or not
			// the request then succeeds.
			InfoDrogowe.getInstance().increaseUploadedBytes(uploaded);
			if(connection == null){
				return null;
			}
			// The body has to be written and closed before openInputStream, which sends the
			// request and moves the connection on to its response.
			if(form!=null){
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os=connection.openOutputStream();
				os.write(form.getBytes());
				os.close();
			}
			is = new InputStreamReader(connection.openInputStream());
			String line="";
			while((b=is.read())!=-1){
				downloaded++;
				// CR and LF each end a line, so a CRLF pair also yields an empty line: "a\r\nb"
				// gives "a", "", "b".
				if (b==0xd || b==0xa){
					lines.addElement(line);
					line="";
				}else{
					line+=(char)b;
				}
			}
			// Text after the last line break is kept as a final line; an empty remainder is not.
			if(line.compareTo("")!=0){
				lines.addElement(line);
			}
			InfoDrogowe.getInstance().increaseDownloadedBytes(downloaded);
			is.close();
			connection.close();
			String[] returnLines=new String[lines.size()];
			int rl=0;
			Enumeration e=lines.elements();
			while(e.hasMoreElements()){
				returnLines[rl++]=(String)e.nextElement();
			}
			return returnLines;
		} catch (IllegalArgumentException ex) {
			return null;
		}catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}catch (SecurityException ex) {
			return null;
		}finally{
			// A read that fails part way still releases the reader and the connection.
			try {
				if (is!=null)
					is.close();
				if (connection!=null)
					connection.close();
			} catch (IOException ex) {
			}
		}
	}
	
	/**
	 * Sends stats[offset..length] as one multipart file field named stats. Returns the last
	 * non-empty line of the reply, the line text read before a failure, or an empty string when
	 * nothing was read.
	 */
	public static String postStats(final String url,byte[] stats,int offset,int length){
		InputStream is=null;
		InputStreamReader isr=null;
		OutputStream os=null;
		HttpConnection connection=null;
		String response="";
		try {
			String boundary="****cjh89rf****";
			connection = (HttpConnection) Connector.open(url);
			int uploaded=450;
			InfoDrogowe.getInstance().increaseUploadedBytes(uploaded);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "multipart/form-data, boundary="+boundary);
			String body="--"+boundary+"\r\n";
			body+="Content-Disposition: form-data; name=\"stats\";filename=\"stats.dat\"\r\n";
			body+="\r\n";
			// length is an inclusive end index, not a count: offset 2 and length 5 copy four
			// bytes, stats[2] to stats[5].
			byte[] statsBlock=new byte[length-offset+1];
			for(int i=offset;i<=length;i++){
				statsBlock[i-offset]=stats[i];
			}
			body+=new String(statsBlock,"ISO-8859-1");
			body+="\r\n";
			body+="--"+boundary+"--\r\n";
			// ISO-8859-1 maps each byte to one char and back, so the stats bytes go out unchanged.
			connection.setRequestProperty("Content-Length", String.valueOf(body.getBytes("ISO-8859-1").length));
			os = connection.openOutputStream();
			os.write(body.getBytes("ISO-8859-1"));
			// The real body size is added on top of the fixed 450 booked when the connection
			// opened.
			InfoDrogowe.getInstance().increaseUploadedBytes(body.getBytes("ISO-8859-1").length);
			
			is=connection.openInputStream();
			isr=new InputStreamReader(is);
			int r;
			int downloaded=0;
			// A reply "OK\r\n" leaves "OK", and "a\nb\n" leaves "b".
			boolean lineEnded=false;
			while ((r = isr.read()) != -1) {
				downloaded++;
				// A line break ends the line; the text is reset only when another line begins, so
				// the last line of the reply survives a trailing line break.
				if (r==0xd || r==0xa)
					lineEnded=true;
				else {
					if (lineEnded)
						response="";
					lineEnded=false;
					response+=(char)r;
				}
			}
			InfoDrogowe.getInstance().increaseDownloadedBytes(downloaded);
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Throwable ex) {
		}finally{
			if (isr!=null){
				try {
					isr.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (is!=null){
				try {
					is.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (connection!=null){
				try {
					connection.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (os!=null){
				try {
					os.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return response;
	}

	/**
	 * Splits on every delimiter, keeping empty fields and trimming each one, so n delimiters give
	 * n+1 tokens: "a, b,,c," with ',' gives "a", "b", "", "c", "". Null or empty text gives an
	 * empty array, not one empty token.
	 */
	public static String[] splitString(String text,char delimiter) {
		if (text==null || text.compareTo("")==0)
			return new String[0];

		int tokenCount=0;
		int index=-1;
		int newIndex;
		// First pass: count delimiters to size the array.
		while((newIndex=text.indexOf(delimiter,index+1))!=-1){
			index=newIndex;
			tokenCount++;
		}
		tokenCount++;

		String[] tokens=new String[tokenCount];
		index=0;
		int nextIndex;
		int currentToken=0;

		// Second pass: cut between delimiters; the last token runs to the end of the text.
		while(currentToken<tokenCount){
			nextIndex=text.indexOf(delimiter,index);
			if(nextIndex==-1)
				nextIndex=text.length();
			tokens[currentToken++]=text.substring(index,nextIndex).trim();
			index=nextIndex+1;
		}
		return tokens;
	}

	/**
	 * Natural log for 0 < x ≤ 1, the only range naturalLog passes in; a value not above 0, NaN
	 * included, gives NaN.
	 */
	private static double lnSeries(double x){
		if(!(x>0)){
			return Double.NaN;
		}

		double result=0;
		int factor=0;

		// Doubling until x passes 1 and then halving once leaves x in (0.5, 1], with factor
		// counting the net doublings; e.g. 0.25 doubles to 0.5, 1 and 2, then halves back to 1
		// with factor 2.
		while(x>0 && x<=1){
			x=x*2;
			factor++;
		}

		x=x/2;
		factor--;

		// Uses ln x = 2·atanh z with z = (x−1)/(x+1); on (0.5, 1] z lies in (−1/3, 0], so the 25
		// odd terms z, z³/3, … z⁴⁹/49 converge fast.
		double z = (x-1)/(x+1);
		double currentTerm = z;

		double zSq = z*z;

		for(long i=1; i<25*2; i+=2){
			result = result + (currentTerm/i);
			currentTerm = currentTerm*zSq;
		}

		result = result*2;

		// subtract ln(2) once for every doubling done above
		for(int i=0; i<factor; i++){
			result = result + -0.6931471805599453;
		}

		// For 0.25 the scaled x is 1, so z and the sum are 0 and the result is just the ln 2
		// corrections: −2 × 0.6931 ≈ −1.386.
		return result;
	}

	/**
	 * Zero, negatives and NaN give NaN, and 1 gives exactly 0. Values above 1 use ln a = −ln(1/a),
	 * so ln 4 is worked out as −ln 0.25 ≈ 1.386.
	 */
	public static double naturalLog(double arg){
		if(!(arg>0)){
			return Double.NaN;
		}
		if(arg==1){
			return 0;
		}
		if(arg>1){
			arg = 1/arg;
			return -lnSeries(arg);
		}
		return lnSeries(arg);
	}

	/**
	 * Integer power by b−1 repeated multiplications. A b of 0 gives 1 even when a is 0, and a
	 * negative b gives the reciprocal, e.g. power(3,−2) = 1/9.
	 */
	public static double power(double a, int b){
		if(b<0){
			return 1/power(a,-b);
		}
		else if(b==0){
			return 1;
		}
		else if(a==2 && b>0){
			return 1L<<b;
		}
		double result=a;
		for(int i=1; i<b; i++){
			result *= a;
		}
		return result;
	}
}
