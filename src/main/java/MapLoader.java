import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a map file into arrays. The file is made of sections, each starting
 * after a 0xFF byte followed by a section marker byte.
 */
public final class MapLoader {
	/**
	 * File contents
	 */
	private byte[] data;

	/**
	 * Resource path of the map file
	 */
	private String path;
	
	/**
	 * SheetInfo array
	 */
	public SheetInfo[] imageEntries;

	/**
	 * LayerInfo definitions
	 */
	public LayerInfo[] tileEntries;

	/**
	 * Map information
	 */
	public short mapWidth;
	public short mapHeight;
	public byte tileWidth;
	public byte tileHeight;
	/**
	 * Entries of section 12
	 */
	public byte[] palette;

	/**
	 * Frame groups
	 */
	public CellRef[][] frameGroups;

	/**
	 * Collision data
	 */
	public TileInfo[][] collisionBoxes;

	/**
	 * Set the map path and drop any cached contents
	 * 
	 * @param pathname
	 *            Path to map in the executable's Jar file
	 */
	public final void setPath(String pathname) {
		this.path = pathname;
		this.data = null;
	}

	/**
	 * Read a resource into a byte array
	 */
	private byte[] readResource(String resource) {
		byte[] temp = null;

		try {
			// Read the whole resource
			InputStream is = this.getClass().getResourceAsStream(resource);
			// available() is only an estimate for resource streams (0, or a part of a compressed
			// entry), so the stream is read in 256-byte chunks until end.
			ByteArrayOutputStream out = new ByteArrayOutputStream(256);
			byte[] buffer = new byte[256];

			int count = 0;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}

			temp = out.toByteArray();

			is.close();
		} catch (IOException ex1) {
			ex1.printStackTrace();
		}

		return temp;
	}

	/**
	 * Find a section marker
	 * 
	 * @param marker
	 *            Marker to find
	 * @return Offset of the marker byte, or -1
	 */
	private int findSection(int marker) {
		// The found offset points at the marker byte; section data starts right after it.
		int result = -1;
		byte[] buffer = new byte[2];

		int state = 0;
		for (int i = 0; data != null && i < data.length; i++) {
			// Read only last two bytes, including marker
			if (state <= 1) {
				buffer[state] = data[i];
				state++;
			} else {
				buffer[0] = buffer[1];
				buffer[1] = data[i];
			}

			// A byte of 0xFF reads as -1 in Java. The first match wins, so a 0xFF followed by the
			// marker value inside earlier data is taken as the section.
			if (buffer[0] == -1 && buffer[1] == marker) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Load the map header and palette sections
	 */
	public final boolean loadHeader() {
		// No path set
		if (this.path == null) {
			return false;
		}

		try {
			if (data == null) {
				data = readResource(path);
			}

			// Scan for the map header
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			int offset = findSection(0x01);
			int paletteOffset = findSection(0x0c);

			// Construct and load if present
			if (offset > -1) {
				bais = new ByteArrayInputStream(data, offset + 1, data.length
						- offset - 1);
				dis = new DataInputStream(bais);

				// Get attributes
				this.mapWidth = dis.readShort();
				this.mapHeight = dis.readShort();
				this.tileWidth = dis.readByte();
				this.tileHeight = dis.readByte();

				dis.close();
				bais.close();
			}
			
			// load palette
			if (paletteOffset > -1) {
				bais = new ByteArrayInputStream(data, paletteOffset + 1,
						data.length - paletteOffset - 1);
				dis = new DataInputStream(bais);

				// The count is read as unsigned, so up to 255 entries.
				int count = dis.readByte() & 0xff;
				if (count > 0) {
					palette = new byte[count];
					for (int i = 0; i < count; i++) {
						palette[i] = dis.readByte();
					}
				}

				dis.close();
				bais.close();
			}
			
			return true;
		} catch (IOException ex1) {
			ex1.printStackTrace();
			return false;
		}
	}

	/**
	 * Load the image table
	 */
	public final boolean loadImageTable() {
		// No path set
		if (this.path == null) {
			return false;
		}

		try {
			if (data == null) {
				data = readResource(path);
			}

			// Scan for the image table header
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			int offset = findSection(0x02);

			// Construct and load if present
			if (offset > -1) {
				bais = new ByteArrayInputStream(data, offset + 1, data.length
						- offset - 1);
				dis = new DataInputStream(bais);

				// Number of records
				int count = dis.readByte() & 0xFF;
				// With a zero count imageEntries stays at its previous value, possibly null.
				if (count > 0) {
					imageEntries = new SheetInfo[count];
				}

				// Read them off
				for (int i = 0; i < count; i++) {
					imageEntries[i] = new SheetInfo();
					imageEntries[i].id = dis.readByte();
					imageEntries[i].name = dis.readUTF();
				}

				// Close
				dis.close();
				bais.close();
			}
			
			return true;
		} catch (IOException ex1) {
			ex1.printStackTrace();
			return false;
		}
	}

	/**
	 * Load the tile table
	 */
	public final boolean loadTileTable() {
		// No path set
		if (path == null) {
			return false;
		}

		try {
			if (data == null) {
				data = readResource(path);
			}

			// Scan for the tile table
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			int offset = findSection(0x03);

			// Construct and load if present
			if (offset > -1) {
				bais = new ByteArrayInputStream(data, offset + 1, data.length
						- offset - 1);
				dis = new DataInputStream(bais);

				int count = dis.readByte() & 0xFF;
				if (count > 0) {
					tileEntries = new LayerInfo[count];
				}

				for (int i = 0; i < count; i++) {
					tileEntries[i] = new LayerInfo();
					// Ids are read as unsigned, 0 to 255.
					tileEntries[i].id = (short) (dis.readByte() & 0xff);

					tileEntries[i].sheetIndex = dis.readByte();
					tileEntries[i].left = dis.readShort();
					tileEntries[i].top = dis.readShort();
					tileEntries[i].width = dis.readShort();
					tileEntries[i].height = dis.readShort();
					tileEntries[i].flipH = dis.readByte();
					tileEntries[i].flipV = dis.readByte();
				}

				// Close
				dis.close();
				bais.close();
			}
			
			return true;
		} catch (IOException ex1) {
			ex1.printStackTrace();
			return false;
		}
	}

	/**
	 * Load the frame table
	 */
	public final boolean loadFrameTable() {
		// No path set
		if (path == null) {
			return false;
		}

		try {
			// Read data if missing
			if (data == null) {
				data = readResource(path);
			}

			// Search
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			int offset = findSection(0x07);

			// Construct and load if present
			if (offset > -1) {
				bais = new ByteArrayInputStream(data, offset + 1, data.length
						- offset - 1);
				dis = new DataInputStream(bais);

				// Frame groups
				int count = dis.readByte() & 0xFF;
				// Always allocated, so a zero count yields an empty array.
				frameGroups = new CellRef[count][];

				// Frame lists
				for (int j = 0; j < count; j++) {
					// Record lengths are signed shorts; a value above 32767 reads negative and
					// throws.
					short length = dis.readShort();
					frameGroups[j] = new CellRef[length];

					// Frame cells
					for (int k = 0; k < length; k++) {
						frameGroups[j][k] = new CellRef();
						frameGroups[j][k].tileX = dis.readByte();
						frameGroups[j][k].tileY = dis.readByte();
						frameGroups[j][k].clipIndex = dis.readByte();
					}
				}

				// Close
				dis.close();
				bais.close();
			}
			
			return true;
		} catch (IOException ex1) {
			ex1.printStackTrace();
			return false;
		}
	}

	/**
	 * Construct the collision blocks
	 */
	private boolean loadCollisionTable() {
		// No path set
		if (path == null) {
			return false;
		}

		try {
			if (data == null) {
				data = readResource(path);
			}

			// Scan for the collision table
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			int offset = findSection(0x0b);
			
			// Construct and load if present
			if (offset > -1) {
				bais = new ByteArrayInputStream(data, offset + 1, data.length
						- offset - 1);
				dis = new DataInputStream(bais);

				int count = dis.readByte() & 0xFF;
				collisionBoxes = new TileInfo[count][];

				// Collision groups
				for (int j = 0; j < count; j++) {
					short length = dis.readShort();
					collisionBoxes[j] = new TileInfo[length];

					// Boxes
					for (int k = 0; k < length; k++) {
						collisionBoxes[j][k] = new TileInfo();
						collisionBoxes[j][k].left = dis.readShort();
						collisionBoxes[j][k].top = dis.readShort();
						collisionBoxes[j][k].right = dis.readShort();
						collisionBoxes[j][k].bottom = dis.readShort();
						// Trailing byte is skipped
						dis.readByte();
					}
				}
				
				// Close
				dis.close();
				bais.close();
			}

			return true;
		} catch (IOException ex1) {
			ex1.printStackTrace();
			return false;
		}
	}

	/**
	 * Load entire file contents
	 */
	public final boolean loadAll() {
		// Individual results are ignored; this always reports success.
		loadHeader();
		loadImageTable();
		loadTileTable();
		loadFrameTable();
		loadCollisionTable();
		
		return true;
	}
}
