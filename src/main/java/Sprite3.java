/*
 * Draws a sprite whose sheet holds two frames side by side, with frame choosing the left (0) or
 * right (1) half. When the cutImg flag is on at construction, the halves are cut once into
 * separate images; otherwise draw picks the half with drawRegion. draw reads halves whenever the
 * flag is on, so the flag must not switch on after construction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite3 extends Sprite2 {

    public short slot;
    private Image image;
    public byte frame;
    public static byte FACE_LEFT = 0;
    public static byte FACE_RIGHT = 1;
    private byte width = 34;
    private byte height = 42;
    public Image halves[];

    public Sprite3(Image sheet) {
        image = sheet;
        width = (byte) image.getWidth();
        height = (byte) image.getHeight();
        // The anchor is at bottom centre, matching the BOTTOM | HCENTER anchor used in draw.
        anchorX = (short) (width / 2);
        anchorY = (short) height;
        if (!GameMIDlet.self.cutImg) {
            return;
        }
        int sheetWidth = sheet.getWidth();
        int sheetHeight = sheet.getHeight();
        halves = new Image[2];
        halves[0] = Image.createImage(sheet, 0, 0, sheetWidth / 2, sheetHeight, 0);
        halves[1] = Image.createImage(sheet, sheetWidth / 2, 0, sheetWidth / 2, sheetHeight, 0);
    }

    public final Rect getRect() {
        // A box half as wide as the sheet, centred on posX and standing on posY; width 34 and
        // height 42 give (posX - 8, posY - 42, 17, 42).
        return new Rect(posX - width / 4, posY - height, width / 2, height);
    }

    public final void draw(Graphics g) {
        if (visible) {
            if(GameMIDlet.self.cutImg){
                g.drawImage(halves[frame], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
            }else{
               if (image != null) {
                g.drawRegion(image, (frame * width) / 2, 0, width / 2, height, 0, posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
               } 
            }
            
        }
    }
}
