/*
 * Mutable data holder for a timestamp, a validity flag and two counts.
 */
package unnamed;

public final class GpsFix {
	public long timestamp;
	public boolean valid;
	public int quality;
	public int satellites;
}
