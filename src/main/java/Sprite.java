/*
 * Draws one frame of a sheet image, anchored at the sprite's bottom center. When the global cutImg
 * flag is set, the constructor splits the sheet into left and right halves and frame picks one of
 * them; otherwise frame and row select a frameWidth by frameHeight region of the sheet. getBounds
 * reports the same bottom-centered box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends Sprite2 {
    private Image image;
    public Image[] halves;
    /**
     * A sheet column normally, but with cutImg set it indexes halves and must be 0 or 1.
     */
    public byte frame;
    /**
     * Only the region path reads it, and this class only ever sets it to 0.
     */
    private byte row;
    public short anchorX;
    public short anchorY;
    public byte[] dataA;
    public byte[] dataB;
    public byte flag;

    public Sprite(final Image image, final int frameWidth, final int frameHeight) {
        this.image = image;
        this.frameWidth = (short)frameWidth;
        this.frameHeight = (short)frameHeight;
        if (GameMIDlet.self.cutImg) {
            // Pre-cut the sheet into its left and right halves
            final int width = image.getWidth();
            final int height = image.getHeight();
            this.halves = new Image[2];
            // Integer halving drops an odd last column: width 33 gives two halves 16 wide,
            // covering columns 0 to 31.
            this.halves[0] = Image.createImage(image, 0, 0, width / 2, height, 0);
            this.halves[1] = Image.createImage(image, width / 2, 0, width / 2, height, 0);
        }
    }

    /**
     * With no image, only the halves path can draw, and only if halves is set elsewhere.
     */
    public Sprite(final int frameWidth, final int frameHeight) {
        this.frameWidth = (short)frameWidth;
        this.frameHeight = (short)frameHeight;
    }

    public final void setFrame(final int frame) {
        this.frame = (byte)frame;
    }

    public final void resetRow() {
        this.row = 0;
    }

    public final Rect getBounds() {
        // With x 50, y 80 and a 16 by 24 frame, the box starts at 42, 56, matching the
        // bottom-center anchor used by draw.
        return new Rect(this.x - this.frameWidth / 2, this.y - this.frameHeight, this.frameWidth, this.frameHeight);
    }

    public final void draw(final Graphics g) {
        if (this.visible) {
            if (GameMIDlet.self.cutImg) {
                g.drawImage(this.halves[this.frame], this.x, this.y, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                // The source x is frame times frameWidth and the source y is row times
                // frameHeight, without a transform.
                g.drawRegion(this.image, this.frame * this.frameWidth, this.row * this.frameHeight, this.frameWidth, this.frameHeight, 0, this.x, this.y, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }
}
