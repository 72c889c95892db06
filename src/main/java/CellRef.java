/**
 * One placed tile: its column, its row and the clip it shows, each held as a signed byte.
 */
public final class CellRef {
    public byte tileX;
    public byte tileY;
    public byte clipIndex;
}
