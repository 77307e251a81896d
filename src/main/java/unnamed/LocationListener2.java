/*
 * Callback through which GPS sources pass each new GpsData.
 */
package unnamed;

public interface LocationListener2 {
	public void GPSDataChanged(GpsData data);
}
