/*
 * Caches one shared provider: a BluetoothGpsReader for the given address when Bluetooth is
 * available, otherwise NullGpsListener. resetProvider closes and drops it, so the next request
 * builds a new one.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class LocationProviders {
	private static LocationProvider2 provider;

	/** 
	 * Returns location provider - bluetooth streamer
	 */
	public static LocationProvider2 getProvider(String addr, Display display) {
		if (provider == null) {
			if (Resources.isBluetoothAvailable()) {
				try {
					provider = new BluetoothGpsReader(addr, display);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				provider = new NullGpsListener();
			}
		}
		return provider;
	}

	/** 
	 * Returns name of current location provider
	 */
	public static String getProviderName() {
		if (provider != null) {
			return provider.getName();
		} else {
			return null;
		}
	}

	/**
	 * Release provider
	 */
	public static void resetProvider() {
		if (provider != null) {
			provider.close();
			provider = null;
		}
	}
}
