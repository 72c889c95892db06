import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite that draws a single image anchored at its bottom center
 */
public final class ImageSprite extends Sprite2 {
	/**
	 * Image to draw, drawn on .paint
	 */
	private Image image;

	/**
	 * Identifier
	 */
	public short id;

	/**
	 * Shape to assume
	 */
	public byte shape;

	/**
	 * Construct
	 * 
	 * @param image
	 *            image to wrap
	 */
	public ImageSprite(Image image) {
		this.image = image;
	}

	/**
	 * Return the bounding rectangle
	 * 
	 * @return 16x16 above the anchor for shape 2, else 16x32
	 */
	public final Rect getBounds() {
		Rect r = null;
		
		if (shape == 2) {
			// Shape 2 is a half-height box; both are 16 pixels wide, centred on x and ending at y,
			// matching the bottom-centre paint anchor.
			r = new Rect(x-8, y-16, 16, 16);
		}
		else {
			r = new Rect(x-8, y-32, 16, 32);
		}
		
		return r;
	}

	/**
	 * Paint the image
	 */
	public final void paint(Graphics g) {
		if (visible && image != null) {
			g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
}
