/**
 * A point with 16-bit coordinates.
 *
 */
public final class Point {
	
	/**
	 * Location x
	 */
	public short x;
	
	/**
	 * Location y
	 */
	public short y;
}
