/*
 * Runs the MIDlet's lifecycle. The first startApp hands start to a new thread. Later startApp
 * calls after a pause only resume the map buffer and restart the GPS source. start builds the
 * splash, settings, GPS manager and map canvas, and it stops early if the server check fails.
 * stopAll tears down the animation, map buffer, GPS manager and device control; both destroyApp
 * and restart go through it. GPS fixes and the byte counters are written from other threads, so
 * each is guarded by its own lock.
 */
package midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AnimationThread;
import unnamed.BufferedMap;
import unnamed.DeviceControlHolder;
import unnamed.GpsData;
import unnamed.GpsManager;
import unnamed.GpsSettings;
import unnamed.LocationListener2;
import unnamed.MapCanvas;
import unnamed.RadarSettings;
import unnamed.WarningCanvas;

/**
 * The MIDlet: shows the splash while it checks the server, gets a token and the GPS settings, then
 * starts the GPS source and the map screen. Fixes from GpsManager are copied into gpsData.
 */
public final class InfoDrogowe extends MIDlet implements LocationListener2 {
	/**
	 * Set by the constructor, so getInstance returns null until the platform has built the MIDlet.
	 */
	private static InfoDrogowe instance;

	/**
	 * GPSDataChanged copies each fix into this object while holding its monitor, so readers that
	 * need several fields from one fix should lock it too.
	 */
	public GpsData gpsData = new GpsData();
	public GpsSettings gpsSettings;
	public RadarSettings midletSettings;

	private MapCanvas mainCanvas;
	/**
	 * Guards against launching start twice; restart calls start directly and does not reset it.
	 */
	private boolean started = false;
	/**
	 * Tells a resume after pauseApp apart from the first startApp, so a resume does not run start
	 * again.
	 */
	private boolean paused = false;
	private int uploadedBytes = 0;
	private int downloadedBytes = 0;

	public InfoDrogowe() {
		instance = this;
	}

	public static InfoDrogowe getInstance() {
		return instance;
	}

	/** Tears the program down and runs the start again. */
	public static void restart() {
		// start runs here on the caller's thread, not on a new one, so restart returns only when
		// start has finished or returned early.
		instance.stopAll();
		instance.start();
	}

	protected void startApp() {
		if (paused) {
			paused = false;
			if (BufferedMap.isActive())
				BufferedMap.getInstance().resume();
			if (GpsManager.getInstance() != null)
				GpsManager.getInstance().restartSource();
		} else if (!started) {
			started = true;
			// The start waits on alerts and forms, so it leaves the event thread free.
			new Thread(new Runnable() {
				public final void run() {
					start();
				}
			}).start();
		}
	}

	private void start() {
		Display display = Display.getDisplay(this);
		WarningCanvas splash = new WarningCanvas();
		splash.addCommand(new Command("Wyjście", Command.EXIT, 1));
		splash.setCommandListener(splash);
		display.setCurrent(splash);
		AnimationThread.getInstance();

		splash.setStatus("Sprawdzanie serwera...");
		midletSettings = new RadarSettings();
		// When the server check fails, start returns and leaves the splash as the current screen;
		// the check gets the display so that it can show its own screens.
		if (!midletSettings.checkServer(display))
			return;
		// Without a stored token, one is requested and saved, so the next start skips
		// registration.
		if (midletSettings.token == null) {
			splash.setStatus("Rejestracja...");
			midletSettings.requestToken();
			midletSettings.saveSettings();
		}

		splash.setStatus("Ustawienia GPS...");
		gpsSettings = new GpsSettings();
		gpsSettings.load();
		// gpsMode -1 means no source has been chosen yet, so the settings form is shown before the
		// receiver starts.
		if (gpsSettings.gpsMode == -1)
			gpsSettings.showSettings(display);
		splash.setStatus("Uruchamianie GPS...");
		startGpsReceiver();

		splash.setStatus("Wczytywanie mapy...");
		// Sized from the splash, which is the current full screen at this point.
		mainCanvas = new MapCanvas(splash.getWidth(), splash.getHeight(), midletSettings.rotateScreen, midletSettings.keepBacklight);
		mainCanvas.setDisplayMode(midletSettings.mapMode);
		display.setCurrent(mainCanvas);
	}

	public void pauseApp() {
		paused = true;
		if (BufferedMap.isActive())
			BufferedMap.getInstance().pause();
		if (GpsManager.getInstance() != null)
			GpsManager.getInstance().stopSource();
	}

	public void destroyApp(boolean unconditional) {
		stopAll();
	}

	/**
	 * Each part is stopped only if it is running, so calling this twice is harmless; mainCanvas is
	 * cleared, so getMainCanvas returns null after teardown.
	 */
	private void stopAll() {
		if (AnimationThread.isRunning())
			AnimationThread.getInstance().requestStop();
		if (BufferedMap.isActive())
			BufferedMap.getInstance().shutdown();
		stopGpsReceiver();
		DeviceControlHolder.releaseControl();
		mainCanvas = null;
	}

	public void exitApp() {
		// notifyDestroyed does not make the platform call destroyApp, so the cleanup is run here
		// first.
		destroyApp(true);
		notifyDestroyed();
	}

	public boolean isPaused() {
		return paused;
	}

	public MapCanvas getMainCanvas() {
		return mainCanvas;
	}

	public void stopGpsReceiver() {
		GpsManager.release();
	}

	public void startGpsReceiver() {
		// init returns the manager, and registering this MIDlet as its listener routes every fix
		// into GPSDataChanged.
		GpsManager.init(gpsSettings, Display.getDisplay(this)).addListener(this);
	}

	public void GPSDataChanged(GpsData data) {
		synchronized (gpsData) {
			gpsData.copyFrom(data);
		}
	}

	/**
	 * Synchronized so that increments made from different threads are not lost.
	 */
	public synchronized void increaseUploadedBytes(int bytes) {
		uploadedBytes += bytes;
	}

	public synchronized void increaseDownloadedBytes(int bytes) {
		downloadedBytes += bytes;
	}

	public synchronized int getUploadedBytes() {
		return uploadedBytes;
	}

	public synchronized int getDownloadedBytes() {
		return downloadedBytes;
	}
}
