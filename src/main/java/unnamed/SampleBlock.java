package unnamed;

/**
 * The report points of one map tile: its x, y and zoom, the time it expires and its samples.
 */
public final class SampleBlock {
	public int x;
	public int y;
	public int zoom;
	public long expires;
	public Sample[] samples;
}
