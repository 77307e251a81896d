package unnamed;

/**
 * Orders two objects for QuickSort: negative, zero or positive.
 */
public interface Comparator2 {
	/**
	 * Negative puts a before b, positive after it; zero means equal.
	 */
	public int compare(Object a, Object b);
}
