/*
 * GPS data source that listeners attach to; close releases it.
 */
package unnamed;

public interface LocationProvider2 {
	public void addListener(LocationListener2 loco);
	public void removeListener(LocationListener2 loco);
	
	public String getName();
    
    public void close();
}
