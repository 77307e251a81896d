/*
 * DeviceControl2 whose activate and deactivate do nothing.
 */
package unnamed;

public final class NoOpBacklight implements DeviceControl2 {
	public final void activate() {}
	public final void deactivate() {}
}
