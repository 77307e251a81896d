/*
 * Runs on a thread that the constructor starts at once, so replay begins before any listener is
 * added. Every sentence is parsed into the same GpsData object, and that object is passed to every
 * listener, so a listener that keeps a fix must copy it. stop only sets a flag, which the loop
 * checks between sentences.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Simulated NMEA source: replays the $GPRMC track shipped in the JAR, one sentence a second,
 * starting over at the end, until stop.
 */
public final class GpsDriver implements Runnable {
	private boolean stopped = false;
	private GpsData gpsData = new GpsData();
	private Vector listeners = new Vector();

	public GpsDriver() {
		new Thread(this).start();
	}

	public final void addListener(LocationListener2 listener) {
		// Removing first means a listener added twice is kept once and moved to the end.
		listeners.removeElement(listener);
		listeners.addElement(listener);
	}

	public final void removeListener(LocationListener2 listener) {
		listeners.removeElement(listener);
	}

	public final void stop() {
		stopped = true;
	}

	public final void run() {
		String[] track = Resources.splitString(readTrack(), '\n');
		while (!stopped) {
			for (int i = 0; i < track.length && !stopped; i++) {
				// Skips blank lines, such as the one a trailing newline leaves.
				if (track[i].length() == 0)
					continue;
				try {
					gpsData.parseSentence(track[i]);
				} catch (SettingsException e) {
					e.printStackTrace();
				}
				for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
					((LocationListener2) e.nextElement()).GPSDataChanged(gpsData);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private String readTrack() {
		StringBuffer text = new StringBuffer();
		InputStream is = getClass().getResourceAsStream("/gps/track.nmea");
		try {
			int b;
			// Each byte becomes one char, which is correct only for ASCII text.
			while ((b = is.read()) != -1)
				text.append((char) b);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return text.toString();
	}
}
