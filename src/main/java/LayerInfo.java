/**
 * One tile definition of a map file: the region of a sheet it is cut from and its mirroring.
 */
public final class LayerInfo {
    public short id;
    public byte sheetIndex;
    public short left;
    public short top;
    public short width;
    public short height;
    /**
     * ImageLoader.transformOf turns these two flags into a drawRegion transform.
     */
    public byte flipH;
    public byte flipV;
}
