import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Off-screen buffered layer. Draws its child sprites into an internal
 * offscreen image buffer.
 */
public final class BufferedLayer {

	/**
	 * Draw offset
	 */
	public short offsetX, offsetY;

	/**
	 * Buffer width and height
	 */
	public short width, height;

	/**
	 * Image buffer to draw to
	 */
	public Image buffer;
	private Graphics bufferGraphics;

	/**
	 * Sprites drawn into the buffer
	 */
	public Sprite2[] children;

	/**
	 * Constructor -- indicate width and height
	 */
	public BufferedLayer(int width, int height) {
		this.width = (short) width;
		this.height = (short) height;
	}

	/**
	 * Set internal viewport location
	 */
	public short viewX, viewY;

	/**
	 * Set the viewport value
	 * 
	 * @param x
	 *            x
	 * @param y
	 *            y
	 */
	public final void setViewport(int x, int y) {
		viewX = (short) x;
		viewY = (short) y;
	}

	/**
	 * Set internal offset
	 */
	public final void setOffset(int px, int py) {
		this.offsetX = (short) px;
		this.offsetY = (short) py;
	}

	/**
	 * Add sprite
	 */
	public final void addChild(Sprite2 spt) {
		if (children == null) {
			children = new Sprite2[1];
		} else {
			Sprite2[] t = new Sprite2[children.length + 1];
			System.arraycopy(children, 0, t, 0, children.length);
			children = null;
			children = t;
		}

		children[children.length - 1] = spt;
	}

	/**
	 * Remove sprite
	 */
	public final void removeChild(Sprite2 spt) {
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i] == spt) {
				Sprite2[] t = null;
				if (children.length > 1) {
					t = new Sprite2[children.length - 1];
					System.arraycopy(children, 0, t, 0, i);
					System.arraycopy(children, i + 1, t, i, children.length - i - 1);
				}
				children = t;
				return;
			}
		}
	}

	/**
	 * Redraw the buffer
	 */
	public final void refresh() {
		redraw();
	}

	/**
	 * Redraw image buffer
	 */
	private void redraw() {
		// Create if null
		if (buffer == null) {
			// The buffer is made once at the size set in the constructor; changing width or height
			// later does not resize it.
			buffer = Image.createImage(width, height);
			bufferGraphics = null;
			bufferGraphics = buffer.getGraphics();
		}

		// Clear the buffer
		if (GameMIDlet.self.debug) {
			System.out.println("重绘");
		}
		// The clip is reset before clearing because children may leave it changed.
		bufferGraphics.setClip(0, 0, width, height);
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, width, height);

		for (int i = 0; children != null && i < children.length; i++) {
			// Each child paints at its own position: translate by the offset, then undo it so the
			// next child starts from zero.
			bufferGraphics.translate(-offsetX, -offsetY);
			children[i].paint(bufferGraphics);
			bufferGraphics.translate(offsetX, offsetY);
		}
	}

	/**
	 * Draw the buffer to a graphics context
	 * 
	 * @param g
	 *            Graphics context to draw to
	 * @param px
	 *            horizontal position
	 * @param py
	 *            vertical position
	 */
	public final void draw(Graphics g, int px, int py) {
		// Nothing is drawn until refresh has created the buffer.
		if (buffer != null) {
			// The viewport shifts the whole buffer; the translate is undone so the caller's origin
			// is kept.
			g.translate(-viewX, -viewY);
			g.drawImage(buffer, offsetX + px, offsetY + py, Graphics.TOP
					| Graphics.LEFT);
			g.translate(viewX, viewY);
		}
	}
}
