/*
 * A plain data record holding a column, a row and a kind byte.
 */
package unnamed;

public final class Sample {
	public int column;
	public int row;
	public byte kind;
}
