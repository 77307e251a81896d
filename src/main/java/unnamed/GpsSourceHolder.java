/*
 * Lazily builds and caches one shared GPS source, a GpsReceiver or NullGpsSource depending on
 * location support; resetSource closes and clears it.
 */
package unnamed;

public final class GpsSourceHolder {
	private static GpsObserver source;

	public static GpsObserver getSource() {
		if (source == null) {
			if (Resources.isLocationAvailable()) {
				source = new GpsReceiver();
			} else {
				source = new NullGpsSource();
			}
		}
		return source;
	}

	public static void resetSource() {
		if (source != null) {
			source.close();
			source = null;
		}
	}
}
