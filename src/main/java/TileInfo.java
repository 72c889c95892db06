/**
 * One collision box of a map file, by its edges in pixels.
 */
public final class TileInfo {
    /**
     * These are edges, not a size: the width is right - left.
     */
    public short left;
    public short top;
    public short right;
    public short bottom;
}
