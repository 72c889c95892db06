/*
 * Holds a tile map's size and tables, copied from a MapLoader, and turns each cell list into a
 * TileLayer. load must run first, because splitIntoBlocks and loadSheetImages read the fields it
 * fills. splitIntoBlocks builds one layer per cell list, sized in whole tiles, and places each
 * CellRef into it. When cutMapImg is set, the first layer cuts its tile images and the later
 * layers are given those same arrays. loadSheetImages fills each sheet's image from a path built
 * from its name.
 */
import javax.microedition.lcdui.Image;

public final class TileMap {
    public short width;
    public short height;
    public byte tileWidth;
    public byte tileHeight;
    public SheetInfo[] sheets;
    public CellRef[][] cells;
    public LayerInfo[] layers;
    public TileInfo[][] tileGrids;
    public byte[] flags;
    /**
     * One TileLayer per cell list, built by splitIntoBlocks.
     */
    public TileLayer[] blocks;

    public final void load(final String mapName) {
        this.parse(mapName);
    }

    /**
     * Always returns true, and load ignores the result.
     */
    private boolean parse(final String mapName) {
        final MapLoader map = new MapLoader();
        map.setPath(mapName);
        map.loadAll();
        this.width = map.mapWidth;
        this.height = map.mapHeight;
        this.tileWidth = map.tileWidth;
        this.tileHeight = map.tileHeight;
        this.sheets = map.imageEntries;
        this.layers = map.tileEntries;
        // One array of CellRef per layer, each becoming one TileLayer.
        this.cells = map.frameGroups;
        this.tileGrids = map.collisionBoxes;
        this.flags = map.palette;
        return true;
    }

    public final void splitIntoBlocks() {
        if (this.cells != null && this.cells.length > 0) {
            Image[] sameTile = null;
            short[] sameTileIndex = null;
            this.blocks = new TileLayer[this.cells.length];
            int i;
            for (i = 0; this.cells != null && i < this.cells.length; ++i) {
                // Tile counts, rounded up for partial tiles
                int w = this.width % this.tileWidth;
                int h;
                int wCount;
                if (w > 0) {
                    wCount = this.width / this.tileWidth + 1;
                } else {
                    wCount = this.width / this.tileWidth;
                }
                h = this.height % this.tileHeight;
                int hCount;
                if (h > 0) {
                    hCount = this.height / this.tileHeight + 1;
                } else {
                    hCount = this.height / this.tileHeight;
                }
                // The last argument is this layer's cell count, so each layer is sized to its own
                // list.
                this.blocks[i] = new TileLayer(this.layers, this.sheets, wCount, hCount, this.tileWidth, this.tileHeight, this.cells[i].length);
                 int j;
                for (j = 0; this.cells[i] != null && j < this.cells[i].length; ++j) {
                    // Each cell places its clip index at its tile column and row.
                    this.blocks[i].setCell(this.cells[i][j].tileX, this.cells[i][j].tileY, this.cells[i][j].clipIndex);
                }
                if (GameMIDlet.self.cutMapImg) {
                    // The first layer cuts the tile images; later layers reuse them
                    if (sameTile == null) {
                        this.blocks[i].loadImages();
                        sameTile = this.blocks[i].tileImages;
                        sameTileIndex = this.blocks[i].tileImageIndex;
                        System.out.println(new StringBuffer().append("\u7b2c\u4e00\u6b21\u5207\u5272,\u53d6\u5f97\u5207\u5272\u56fe").append(sameTile).toString());
                    } else {
                        // The shared arrays are assigned before loadImages, so that call sees the
                        // first layer's images.
                        this.blocks[i].tileImages = sameTile;
                        this.blocks[i].tileImageIndex = sameTileIndex;
                        this.blocks[i].loadImages();
                        System.out.println(new StringBuffer().append("\u6cbf\u7528\u7b2c\u4e00\u6b21\u5207\u5272\u7684\u56fe").append(sameTile).toString());
                    }
                }
            }
        }
    }

     public final void loadSheetImages() {
        for (int i = 0; this.sheets != null && i < this.sheets.length; ++i) {
            // Sheet images load from the /map/ directory joined with each sheet's name.
            this.sheets[i].image = ImageLoader.loadImage(new StringBuffer().append("/map/").append(this.sheets[i].name).toString());
        }
    }
}
