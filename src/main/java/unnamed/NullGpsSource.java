/*
 * GpsObserver that ignores observers, so none ever gets an update.
 */
package unnamed;

public final class NullGpsSource implements GpsObserver {
	public final void close() {}

	public final void addObserver(LocationListener2 obs) {}

	public final void removeObserver(LocationListener2 obs) {}
}
