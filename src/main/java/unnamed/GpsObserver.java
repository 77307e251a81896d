/*
 * An interface for registering and removing location listeners and for closing the source.
 */
package unnamed;

public interface GpsObserver {

	public void addObserver(LocationListener2 listener);

	public void removeObserver(LocationListener2 listener);

	public void close();

}
