package unnamed;

/**
 * The nearest report ahead and its distance, in tens of metres.
 */
public final class Reading {
	public Sample source;
	public int distance;
}
