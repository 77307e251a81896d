package unnamed;

/**
 * Plain data holder with dimensions, a timestamp and its samples.
 */
public final class SampleBlock {
	public int width;
	public int height;
	public int depth;
	public long timestamp;
	public Sample[] samples;
}
