/*
 * Lazily creates one shared GpsDriver. release stops it and clears the reference, so the next
 * getInstance builds a new one.
 */
package unnamed;

public final class ServiceHolder {

    static private GpsDriver instance = null;

    static public final GpsDriver getInstance() {
        if (instance == null)
            instance = new GpsDriver();

        return instance;
    }

    static public final void release() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

}
