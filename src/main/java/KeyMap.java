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
     * Configurable keys are checked before the fixed codes, so a configured key shadows the
     * default mapping of the same code.
     */
    public static int toGameAction(final int key) {
        if (key == keyOne) {
            return 1;
        }
        if (key == keySix) {
            return 6;
        }
        if (key == keyTwo) {
            return 2;
        }
        if (key == keyFive) {
            return 5;
        }
        if (key == keyEight) {
            return 8;
        }
        if (key == keyStar) {
            return keyStar;
        }
        if (key == keyPound) {
            return keyPound;
        }
        // ASCII digit codes: '2','4','6','8' map to 1,2,5,6 and '5' to 8; other digits return
        // their own code, and unknown keys give 0.
        switch (key) {
            case 48: {
                return 48;
            }
            case 49: {
                return 49;
            }
            case 50: {
                return 1;
            }
            case 51: {
                return 51;
            }
            case 52: {
                return 2;
            }
            case 53: {
                return 8;
            }
            case 54: {
                return 5;
            }
            case 55: {
                return 55;
            }
            case 56: {
                return 6;
            }
            case 57: {
                return 57;
            }
            // '*' (42) and '#' (35) return the configured star and pound values, not their own
            // codes.
            case 42: {
                return keyStar;
            }
            case 35: {
                return keyPound;
            }
            default: {
                return 0;
            }
        }
    }
}
