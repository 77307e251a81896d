/*
 * A LocationProvider2 that keeps no listeners, has an empty name and does nothing on close.
 */
package unnamed;

public final class NullGpsListener implements LocationProvider2 {

    public final void addListener(LocationListener2 listener) {};

    public final void removeListener(LocationListener2 listener) {};

    public final String getName() {
        return "";
    }

    public final void close() {
    }
}
