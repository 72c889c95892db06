/**
 * An axis-aligned box; x and y are its top-left corner.
 */
public final class Rect {
    public short x;
    public short y;
    public short width;
    public short height;

    /**
     * Leaves all four fields at 0.
     */
    public Rect() {
    }

    /**
     * Arguments are cut to shorts, so values past 32767 wrap.
     */
    public Rect(int x, int y, int width, int height) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }
}
