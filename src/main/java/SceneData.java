/**
 * Holds one scene's header (version starting at 1, kind, width, height, variant) with its per-cell
 * ids, collision and attribute bytes, tiles and sprites.
 */
public final class SceneData {
    public byte version;
    public byte kind;
    public short width;
    public short height;
    public byte variant;
    public Point info;
    public int[] cellIds;
    public byte[] collision;
    public byte[] attributes;
    public Equipment[] tiles;
    public Entity[] sprites;
    
    public SceneData() {
        this.version = 1;
    }
}
