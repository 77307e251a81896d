package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Singleton that forwards updates from the source chosen by gpsMode.
 */
public final class GpsManager implements LocationListener2 {
	public GpsSettings settings;

	// "built-in GPS" mode
	public GpsObserver source;

	// "bluetooth GPS" mode
	public LocationProvider2 provider;

	// "symulator" mode
	public GpsDriver simulator;
	public GpsData lastData = new GpsData();
	private Vector listeners = new Vector();

	private static GpsManager instance;

	private GpsManager(final GpsSettings settings, final Display display) {
		this.settings = settings;
		// Modes 0 and 3, and any other value, attach no source.
		switch (settings.gpsMode) {
		// built-in GPS mode
		case 1:
			source = GpsSourceHolder.getSource();
			source.addObserver(this);
			break;
		// bluetooth GPS mode
		case 2:
			provider = LocationProviders.getProvider(settings.btAddress, display);
			provider.addListener(this);
			break;
		// symulator
		case 4:
			// In mode 4 the source comes from ServiceHolder.
			simulator = ServiceHolder.getInstance();
			simulator.addListener(this);
			break;
		}

	}

	private void shutdown() {
		switch (settings.gpsMode) {
		// built-in GPS mode
		case 1:
			if (source != null) {
				source.removeObserver(this);
				GpsSourceHolder.resetSource();
				source = null;
			}
			break;
		// bluetooth GPS mode
		case 2:
			if (provider != null) {
				provider.removeListener(this);
				LocationProviders.resetProvider();
				provider = null;
			}
			break;
		// symulator
		case 4:
			if (simulator != null) {
				simulator.removeListener(this);
				ServiceHolder.release();
				simulator = null;
			}
			break;
		}
		// 'V' marks the data invalid so listeners learn the source has stopped.
		lastData.status = 'V';
		notifyListeners();
	}

	public static GpsManager getInstance() {
		return instance;
	}

	/**
	 * Initialize the GpsManager.
	 * 
	 * @return the single instance of GpsManager
	 */
	public static GpsManager init(GpsSettings settings, final Display display) {
		// Later calls ignore their arguments and return the first instance.
		if (instance == null) {
			instance = new GpsManager(settings, display);
		}
		return instance;
	}

	/**
	 * Housecleaning - stop GPS receiver (if started), and destroy reciever reference
	 */
	public static void release() {
		if (instance != null) {
			instance.shutdown();
			instance = null;
		}
	}

	/**
	 * Callback from the GPS source: stores the new data in lastData and notifies listeners
	 */
	public final void GPSDataChanged(GpsData data) {
		// At zero course and under 1 speed the previous heading is kept, so a stopped vehicle
		// keeps its direction.
		if (data.course == 0 && data.speed < 1) 
			data.course = lastData.course;
		// Data is copied into one shared object; listeners get the same instance each time.
		lastData.copyFrom(data);
		notifyListeners();
	}

	public final void addListener(LocationListener2 listener) {
		// Removing first keeps each listener registered once.
		listeners.removeElement(listener);
		listeners.addElement(listener);
	}

	private void notifyListeners() {
		for (Enumeration i = listeners.elements(); i.hasMoreElements();) {
			((LocationListener2) i.nextElement()).GPSDataChanged(lastData);
		}
	}

	/**
	 * The built-in source stays attached; only modes 2 and 4 detach.
	 */
	public final void stopSource() {
		switch (settings.gpsMode) {
		// built-in GPS mode
		case 1:
			break;
		// bluetooth GPS mode
		case 2:
			if (provider != null) {
				provider.removeListener(this);
				LocationProviders.resetProvider();
				provider = null;
			}
			break;
		// symulator
		case 4:
			if (simulator != null) {
				simulator.removeListener(this);
				ServiceHolder.release();
				simulator = null;
			}
			break;
		}
	}

	public final void restartSource() {
		switch (settings.gpsMode) {
		// built-in GPS mode
		case 1:
			break;
		// bluetooth GPS mode
		case 2:
			// A null display is passed; only used if the provider must be recreated.
			provider = LocationProviders.getProvider(settings.btAddress, null);
			provider.addListener(this);
			break;
		// symulator
		case 4:
			simulator = ServiceHolder.getInstance();
			simulator.addListener(this);
			break;
		}
	}
}
