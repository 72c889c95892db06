import javax.microedition.lcdui.Graphics;

/**
 * Base of every map and screen sprite. Two position pairs are kept: a BufferedLayer's children
 * draw at their x/y, while Role and Sprite3 draw at posX/posY, which move and setPos change.
 */
public class Sprite2 {
    public short x;
    public short y;
    public short posX;
    public short posY;
    public short width;
    public short height;
    public short frameWidth;
    public short frameHeight;
    public short anchorX;
    public short anchorY;
    public boolean visible = true;
    public boolean shown = true;
    // 1 role, 2 and 3 solid objects, 5 a gate that blocks while closed
    public byte type;
    public byte trailLength;

    public void move(int dx, int dy) {
        // Positions are shorts and wrap past 32767.
        posX = (short) (posX + dx);
        posY = (short) (posY + dy);
    }

    public void setPos(int px, int py) {
        posX = (short) px;
        posY = (short) py;
    }

    /**
     * These bodies are empty; subclasses override only what they use.
     */
    public void setFrame(int frame) {
    }

    public void nextFrame() {
    }

    public void draw(Graphics g) {
    }

    /**
     * Classes that only draw through draw() are painted by it.
     */
    public void paint(Graphics g) {
        draw(g);
    }

    /**
     * Sprites without a box of their own answer null.
     */
    public Rect getBounds() {
        return null;
    }

    /**
     * The collision box of this sprite, or null when it has none.
     */
    public Rect getBox() {
        // Role and Sprite3 are tested before getBounds, so their own boxes win; getBounds is only
        // the fallback.
        if (this instanceof Role) {
            return ((Role) this).getHitBox();
        }
        if (this instanceof Sprite3) {
            return ((Sprite3) this).getRect();
        }
        return getBounds();
    }
}
