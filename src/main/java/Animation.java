import javax.microedition.lcdui.Graphics;

/**
 * A role's battle animation: sequence 0 of a packed sprite, looped.
 */
public final class Animation {
    public PackedSprite sprite;
    public int frame;

    public Animation(PackedSprite sprite) {
        this.sprite = sprite;
    }

    /**
     * Draws the frame with its origin at x, y and steps on every fourth game frame.
     */
    public void draw(Graphics g, int x, int y) {
        int next = sprite.drawSequence(g, 0, frame, x, y);
        // A negative return restarts the loop at frame 0; each frame is held for four ticks.
        if (GameContext.current.tick % 4 == 0) {
            frame = next < 0 ? 0 : next;
        }
    }
}
