/*
 * Draws a two-state icon from one image holding both states side by side, with frameIndex 0
 * choosing the left half and 1 the right. When cutImg is set, the constructor splits the source
 * into two images; otherwise paintIcon draws a 16×16 region of the source. Both paths anchor at
 * the bottom centre.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ToggleIcon extends Sprite2 {
    public Image[] frames;
    public short timer;
    public byte frameIndex;
    public short phase;
    private byte iconWidth;
    private byte iconHeight;
    public static byte offValue;
    public static byte onValue;
    private Image image;

    static {
        ToggleIcon.offValue = 0;
        ToggleIcon.onValue = 1;
    }

    public ToggleIcon(final Image source) {
        this.iconWidth = 32;
        this.iconHeight = 16;
        this.image = source;
        if (GameMIDlet.self.cutImg) {
            final int w = source.getWidth();
            final int h = source.getHeight();
            this.frames = new Image[2];
            // Each half is w/2 wide, so an odd width drops the last column, e.g. w = 33 gives
            // columns 0–15 and 16–31.
            this.frames[0] = Image.createImage(source, 0, 0, w / 2, h, 0);
            this.frames[1] = Image.createImage(source, w / 2, 0, w / 2, h, 0);
        }
    }

    public final Rect getBounds() {
        // With the 32×16 size this is a 16×16 box around the bottom-centre anchor, e.g. x=100,
        // y=50 gives Rect(92, 34, 16, 16).
        return new Rect(this.x - this.iconWidth / 4, this.y - this.iconHeight, this.iconWidth / 2, this.iconHeight);
    }

    public final void paintIcon(final Graphics g) {
        if (this.visible) {
            if (GameMIDlet.self.cutImg) {
                // x,y is the bottom middle of the icon.
                g.drawImage(this.frames[this.frameIndex], this.x, this.y, Graphics.BOTTOM | Graphics.HCENTER);
            }
            else if (this.image != null) {
                // The source x is frameIndex*16, so 0 reads the left half and 1 the right.
                g.drawRegion(this.image, this.frameIndex * (this.iconWidth / 2), 0, this.iconWidth / 2, this.iconHeight, 0, this.x, this.y, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }
}
