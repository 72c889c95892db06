/**
 * Pairs a byte kind with a rectangle held in bounds.
 */
public final class TouchArea {
    public byte kind;
    public Rect bounds;
}
