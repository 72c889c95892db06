import javax.microedition.lcdui.Graphics;

/**
 * A role drawn from a packed sprite: one sequence per facing (0 down, 1 up, 2 left, 3 right)
 * when walking, or the single sequence of a splash animation.
 */
public class AniPlayer extends Role {
    public PackedSprite sprite;
    // 1 while mounted: the sequence keeps playing when the role stands
    public byte playMode;
    public int currentFrame;
    public int action;
    public boolean playing;

    public AniPlayer() {
        resetState();
    }

    public void setAction(int sequence) {
        action = sequence;
        currentFrame = 0;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setPosition(int x, int y) {
        setPos(x, y);
    }

    public int getFrameCount(int sequence) {
        return sprite.seqLength[sequence];
    }

    /**
     * Steps one frame and wraps at the action's sequence length; with 4 frames it runs 0, 1, 2, 3,
     * 0.
     */
    public void advance() {
        currentFrame++;
        if (currentFrame >= getFrameCount(action)) {
            currentFrame = 0;
        }
    }

    /**
     * Ignored while playMode is 1, so a mounted role's sequence keeps running instead of being
     * pinned to one frame.
     */
    public void setFrame(int frame) {
        if (playMode != 1) {
            currentFrame = frame;
        }
    }

    public void nextFrame() {
        if (playing) {
            advance();
        }
    }

    public void setDirection(int d) {
        super.setDirection(d);
        // The sequence is switched only on a real change, so repeating the same facing does not
        // restart at frame 0. A facing past the last sequence keeps the current one.
        if (action != d && d < sprite.seqStart.length) {
            setAction(d);
        }
    }

    public void draw(Graphics g) {
        if (shown && sprite != null) {
            sprite.drawSequence(g, action, currentFrame, posX, posY);
        }
    }
}
