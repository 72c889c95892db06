import javax.microedition.lcdui.Image;

/**
 * One tile sheet of a map file: its 1-based id, its file name under /map/ and its image.
 */
public final class SheetInfo {
    /**
     * A byte, so ids run no higher than 127.
     */
    public byte id;
    public String name;
    public Image image;
}
