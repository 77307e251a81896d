/*
 * An interface for a device feature switched on by activate and off by deactivate.
 */
package unnamed;

public interface DeviceControl2 {
	
	public void activate();
	public void deactivate();

}
