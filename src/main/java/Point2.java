/**
 * A small integer pair: a unit step or a point to walk to.
 */
public final class Point2 {
    public short x;
    public short y;

    public Point2(int x, int y) {
        // Values outside the short range wrap: 40000 becomes -25536.
        this.x = (short) x;
        this.y = (short) y;
    }
}
