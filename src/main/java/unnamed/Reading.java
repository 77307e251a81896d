package unnamed;

/**
 * Count paired with a sample.
 */
public final class Reading {
	public Sample source;
	public int count;
}
