/*
 * Translates a raw key code into a game action or key value. The configurable byte fields are
 * checked first, in declaration order, and only then the fixed keypad table below, so a configured
 * byte equal to a digit code overrides that digit's fixed mapping. The fields hold 0 until
 * assigned, so while they are unset a key code of 0 matches keyOne and yields UP.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMap
{
    public static byte keyOne;
    public static byte keySix;
    public static byte keyTwo;
    public static byte keyFive;
    public static byte keyEight;
    public static byte keyStar;
    public static byte keyPound;

    /**
     * The int key is compared with sign-extended bytes, so negative key codes can be configured,
     * e.g. keyOne = -1 matches key -1.
     */
    public static int toGameAction(final int key) {
        if (key == keyOne) {
            return Canvas.UP;
        }
        if (key == keySix) {
            return Canvas.DOWN;
        }
        if (key == keyTwo) {
            return Canvas.LEFT;
        }
        if (key == keyFive) {
            return Canvas.RIGHT;
        }
        if (key == keyEight) {
            return Canvas.FIRE;
        }
        // Star and pound return the stored byte itself rather than a Canvas action constant.
        if (key == keyStar) {
            return keyStar;
        }
        if (key == keyPound) {
            return keyPound;
        }
        // The digit keys 2, 4, 6 and 8 map to up, left, right and down, and 5 to fire; other
        // digits return their own code, and unknown keys give 0.
        switch (key) {
            case Canvas.KEY_NUM0: {
                return Canvas.KEY_NUM0;
            }
            case Canvas.KEY_NUM1: {
                return Canvas.KEY_NUM1;
            }
            case Canvas.KEY_NUM2: {
                return Canvas.UP;
            }
            case Canvas.KEY_NUM3: {
                return Canvas.KEY_NUM3;
            }
            case Canvas.KEY_NUM4: {
                return Canvas.LEFT;
            }
            case Canvas.KEY_NUM5: {
                return Canvas.FIRE;
            }
            case Canvas.KEY_NUM6: {
                return Canvas.RIGHT;
            }
            case Canvas.KEY_NUM7: {
                return Canvas.KEY_NUM7;
            }
            case Canvas.KEY_NUM8: {
                return Canvas.DOWN;
            }
            case Canvas.KEY_NUM9: {
                return Canvas.KEY_NUM9;
            }
            // '*' and '#' return the configured star and pound values, not their own codes.
            case Canvas.KEY_STAR: {
                return keyStar;
            }
            case Canvas.KEY_POUND: {
                return keyPound;
            }
            default: {
                return 0;
            }
        }
    }
}
