import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of tiles. Cells hold tile identifiers, stored either as a full
 * column/row matrix or as a queue of (column, row, id) records, whichever
 * needs less memory.
 */
public final class TileLayer extends Sprite2 {

	/** Number of tile columns */
	private byte cols;

	/** Number of tile rows */
	private byte rows;

	/** Tile width in pixels */
	public byte tileWidth;

	/** Tile height in pixels */
	public byte tileHeight;

	/** Block cells of data */
	private byte[][] cells;

	/** Tile definitions */
	private LayerInfo[] tileInfos;

	/**
	 * Tile images
	 */
	public Image[] tileImages;

	/**
	 * Maps a tile id (minus one) to its index in tileImages
	 */
	public short[] tileImageIndex;

	/**
	 * Maps a tile id (minus one) to its index in tileInfos
	 */
	public short[] tileInfoIndex;

	/**
	 * True if images loaded
	 */
	private boolean loaded;

	/**
	 * Record queue depth
	 */
	private short queueSize;

	/**
	 * Used with record queues
	 */
	public int queueCount;

	/**
	 * Storage mode
	 */
	private byte storageMode = MODE_MATRIX;

	/**
	 * Matrix
	 */
	private static final byte MODE_MATRIX = 0;

	/**
	 * Buffer
	 */
	private static final byte MODE_QUEUE = 1;

	/**
	 * Tiles drawn in the last paint
	 */
	public int drawnCount = 0;
	
	/**
	 * Tile sheet information
	 */
	public SheetInfo[] imageData;

	/**
	 * Maps a sheet id (minus one) to its index in imageData
	 */
	public short[] imageDataIndex;

	public TileLayer(LayerInfo[] tileInfo, SheetInfo[] imageData,
			int cols, int rows, int tileWidth, int tileHeight, int maxCells) {
		queueCount = 0;
		
		// Dimensions and contents
		this.cols = (byte) cols;
		this.rows = (byte) rows;
		this.width = (short) (cols * tileWidth);
		this.height = (short) (rows * tileHeight);
		this.tileInfos = tileInfo;
		this.imageData = imageData;
		this.tileWidth = (byte) tileWidth;
		this.tileHeight = (byte) tileHeight;

		// Tile storage
		this.queueSize = (short) maxCells;
		allocateCells();

		// Image states
		loaded = false;
		queueCount = 0;
	}

	/**
	 * Allocate space for image data IDs
	 */
	private void allocateCells() {
		// Matrix storage is chosen when three bytes per queued record would cost at least as much
		// as one byte per cell. Example: a 20x15 grid has 300 cells, so 100 or more records pick
		// the matrix.
		if (queueSize*3 >= cols*rows) {
			// Allocate the array using the area as size
			cells = new byte[cols][rows];
			storageMode = MODE_MATRIX;
			System.out.println("MATRIX数组，使用" + cols + "*" + rows + "=" + cols*rows);
		}
		else {
			// Allocate using the supplied queue count
			cells = new byte[queueSize][3];
			storageMode = MODE_QUEUE;
			System.out.println("QUEUE数组，使用" + queueSize + "*" + 3 + "=" + queueSize*3);
		}
	}

	/**
	 * Load all of the tile definitions and instantiate tile images from the tile
	 * sheets.
	 */
	public final void loadImages() {
		// Only build the tile images once
		if (tileImages == null) {
			// Let the collector run before allocating
			System.gc();
			try {
				Thread.sleep(400);
			} catch (InterruptedException err) {
				err.printStackTrace();
			}
			
			try {
				// Create a new tile images array
				tileImages = new Image[tileInfos.length];
				// Sized by the id of the last definition, so definitions must be sorted by id and
				// every id must be at least 1.
				tileImageIndex = new short[tileInfos[tileInfos.length - 1].id];
			
				// Layout
				SheetInfo sheet = null;
				short cutX, cutY, cutWidth, cutHeight;
				byte transform;
				for (int i = 0; tileInfos != null && i < tileInfos.length; i++) {
					// Extract attributes for the tiles
					cutX = tileInfos[i].left;
					cutY = tileInfos[i].top;
					cutWidth = tileInfos[i].width;
					cutHeight = tileInfos[i].height;
					transform = ImageLoader.transformOf(tileInfos[i].flipH,
							tileInfos[i].flipV);

					// Perform a cut on the source to add a tile
					sheet = getImageData(tileInfos[i].sheetIndex);
					tileImages[i] = Image.createImage(sheet.image,
							cutX,
							cutY,
							cutWidth,
							cutHeight,
							transform);	
					// Ids are one-based, so id 1 lands at slot 0.
					tileImageIndex[tileInfos[i].id-1] = (short)i;
				}
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				// On any failure loaded stays false, imageData is kept and the partly cut images are
				// dropped, so paint keeps cutting tiles from the sheets.
				tileImages = null;
				return;
			}
		}

		// Graphics loaded
		loaded = true;
		
		// Release back store
		imageData = null;
		System.gc();
	}

	/**
	 * Find the image index attributed to the tile ID
	 */
	private short imageIndexOf(int id) {
		// Id 0 means an empty cell and gives -1.
		return (id > 0) ? tileImageIndex[id - 1] : -1;
	}

	/**
	 * Add a cell into the layer.
	 * 
	 * @param column grid column
	 * @param row grid row
	 * @param id tile identifier
	 */
	public final void setCell(byte column, byte row, short id) {
		if (storageMode == MODE_MATRIX) {
			// The id is narrowed to a byte; ids above 127 come back negative and paintCell masks
			// them back.
			cells[column][row] = (byte) id;
		} else if (storageMode == MODE_QUEUE) {
			// No bounds check: more than queueSize calls overflow the record array.
			cells[queueCount][0] = column;
			cells[queueCount][1] = row;
			cells[queueCount][2] = (byte) id;
			queueCount++;
		}
	}

	/**
	 * Paint the layer
	 */
	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}

		// Drawn so far this turn
		drawnCount = 0;
		short clipX = (short) g.getClipX();
		short clipY = (short) g.getClipY();
		short clipWidth = (short) g.getClipWidth();
		short clipHeight = (short) g.getClipHeight();
		
		// First and last cells inside the clip
		short startCol = 0;
		short startRow = 0;
		short endCol = cols;
		short endRow = rows;
		
		// Layer starts left of or above the clip
		if (x < clipX) {
			// Dividing the pixel distance into the clip by the tile size gives the first visible
			// column. Example: clip at 50, layer at 10, 16-pixel tiles give column 2.
			startCol = (short) ((clipX - x) / tileWidth);
		}
		if (y < clipY) {
			startRow = (short) ((clipY - y) / tileHeight);
		}
		
		// Layer reaches past the right or bottom of the clip
		if ((x + width) > (clipX + clipWidth)) {
			// The extra one keeps a partly visible last column.
			endCol = (short) (((clipX + clipWidth) - x) / tileWidth + 1);
		}
		if ((y + height) > (clipY + clipHeight)) {
			endRow = (short) (((clipY + clipHeight) - y) / tileHeight + 1);
		}

		// Draw grid cells
		if (storageMode == MODE_MATRIX) {
			for (short i = 0; i < cols; i++) {
				for (short j = 0; j < rows; j++) {
					paintCell(g, clipX, clipY, clipWidth, clipHeight,
							startCol, endCol, startRow, endRow, i, j,
							cells[i][j]);
				}
			}
		} else if (storageMode == MODE_QUEUE) {
			// Every record slot is painted, including slots never filled by setCell; those hold id
			// 0 and are skipped.
			for (int i = 0; cells != null && i < cells.length; i++) {
				paintCell(g, clipX, clipY, clipWidth,
						clipHeight, startCol, endCol, startRow, endRow,
						cells[i][0], cells[i][1],
						cells[i][2]);
			}
		}
	}
	
	private void paintCell(Graphics g, short clipX, short clipY, short clipWidth, short clipHeight,
			short startCol, short endCol, short startRow, short endRow, short col, short row,
			short id) {
		// Don't bother drawing empty areas of map.
		if (0 == id) {
			return;
		}
		else {
			// Cell bytes are stored signed; read the id as unsigned.
			int type = 0;
			short number;
			if (id < 0) {
				// Restores the unsigned value of a byte stored as a negative number, e.g. -56
				// becomes 200.
				number = (short) (id & 0xff);
			}
			else {
				number = id;
			}
			
			if (0 != number) {				
				if (loaded) {
					// Tile attributes
					LayerInfo info = getTileInfo(number);
					short width = info.width;
					short height = info.height;
					
					// Oversized tile drawn as a block
					if (width > tileWidth || height > tileHeight) {
						// Clipping
						if(!ImageLoader.overlaps((short)(x+col*tileWidth), (short)(y+row*tileHeight),
								info.width, info.height, clipX, clipY, clipWidth, clipHeight)) {
							return;
						}
						
						// Draw
						short imageIdx = -1;
						if ((imageIdx = imageIndexOf(number)) >= 0) {
							// Images may be missing if loading failed
							if(tileImages == null) {
								return;
							}
							
							// Drawn at the layer's position plus the cell offset, as in the clip
							// test above.
							g.drawImage(tileImages[imageIdx], x + col * tileWidth,
									y + row * tileHeight, Graphics.TOP
											| Graphics.LEFT);
							drawnCount++;

						} else {
							System.out.println("图块" + number + "未找到");
						}
					} else {
						if (col < startCol || col >= endCol || row < startRow
								|| row >= endRow) {
							return;
						}
						
						short imageIdx = -1;
						if ((imageIdx = imageIndexOf(number)) >= 0) {
							if (tileImages != null) {
								g.drawImage(tileImages[imageIdx], x + col
										* tileWidth, y + row * tileHeight,
										Graphics.TOP | Graphics.LEFT);
								drawnCount++;
							}
						} else {
							System.out.println("图块" + number + "未找到");
						}
					}
				}
				// From the tile descriptions directly
				else {
					// No tile images yet; draw from the sheets
					LayerInfo info = getTileInfo(number);
					
					short cutX = info.left;
					short cutY = info.top;
					short cutWidth = info.width;
					short cutHeight = info.height;
					byte flipH = info.flipH;
					byte flipV = info.flipV;
					
					// Oversized tiles
					if (cutWidth > tileWidth || cutHeight > tileHeight) {
						// Adjust position
						short targetX = (short)(x + col * tileWidth);
						short targetY = (short)(y + row * tileHeight);
						
						if (ImageLoader.overlaps(
								targetX, targetY,
								cutWidth, cutHeight,
								clipX, clipY, clipWidth, clipHeight)) {
							// Translate rotation into drawRegion transform constant
							byte transform = ImageLoader.transformOf(flipH,
									flipV);
							
							SheetInfo sheet = getImageData(info.sheetIndex);
							if (sheet != null && sheet.image != null) {
								// Reference the library
								g.drawRegion(sheet.image,
										cutX, cutY, cutWidth, cutHeight,
										transform, targetX,
										targetY, Graphics.TOP | Graphics.LEFT);
								drawnCount++;
							}
						}
					}
					// Normal tiles
					else {
						if (col < startCol || col >= endCol || row < startRow
								|| row >= endRow) {
							return;
						}
						
						// Translate rotation into drawRegion transform
						// constant
						byte transform = ImageLoader.transformOf(flipH, flipV);
						
						// Assumes the sheet exists; a missing sheet throws here.
						g.drawRegion(
								getImageData(info.sheetIndex).image,
								cutX,
								cutY,
								cutWidth,
								cutHeight,
								transform,
								x + col * tileWidth,
								y + row * tileHeight,
								Graphics.TOP | Graphics.LEFT);
						drawnCount++;
					}
				}
			}
		}		
	}

	/**
	 * Return the tile definition relative to its identifer
	 */
	private LayerInfo getTileInfo(int id) {
		if (id <= 0) {
			return null;
		} else {
			// Build the index on first use
			if (tileInfoIndex == null) {
				// Built lazily with the same sorted-by-id assumption as tileImageIndex.
				tileInfoIndex = new short[tileInfos[tileInfos.length - 1].id];
				for (int i = 0; tileInfos != null && i < tileInfos.length; i++) {
					tileInfoIndex[tileInfos[i].id - 1] = (short) i;
				}

				return tileInfos[tileInfoIndex[id - 1]];
			} else {
				return tileInfos[tileInfoIndex[id - 1]];
			}
		}
	}

	/**
	 * Return the image data relative to its identifer
	 */
	private SheetInfo getImageData(int id) {
		if (id <= 0) {
			return null;
		} else {
			// Build the index on first use
			if (imageDataIndex == null) {
				// Requires imageData, which loadImages releases on success.
				imageDataIndex = new short[imageData[imageData.length - 1].id];
				for (int i = 0; tileInfos != null && i < imageData.length; i++) {
					imageDataIndex[imageData[i].id - 1] = (short) i;
				}
				
				return imageData[imageDataIndex[id - 1]];
			} else {
				return imageData[imageDataIndex[id - 1]];
			}
		}
	}

	/**
	 * A tile layer has no bounds.
	 */
	public final Rect getBounds() {
		return null;
	}
}
