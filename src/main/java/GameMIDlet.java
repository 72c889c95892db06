/*
 * Sets the static self that other classes reach the settings through, builds the canvas once on
 * the first startApp after readSettings, and on later starts only resumes the music that pauseApp
 * stopped; quit stops the canvas loop and its music before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the settings from the suite's attributes and runs the one game canvas.
 */
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet self;

    public String phonemodel;
    public boolean cutImg;
    public boolean cutSpLibImg;
    public boolean cutMapImg;
    public boolean allowMusic;
    public boolean playMusic;
    public boolean notUseMusicClose;
    public boolean collisionBetweenRoles;
    public boolean unloadBeforeBattle;
    public boolean touchScreen;
    // Would skip the purchase check in Role.mountFly; no setting turns it on.
    public boolean debug;
    public GameContext canvas;

    public GameMIDlet() {
        // The canvas constructor writes touchScreen through self, so self must be set before
        // startApp builds the canvas.
        self = this;
    }

    private String setting(String name, String value) {
        String read = getAppProperty(name);
        // An attribute that is present is trimmed and used; only an absent one falls back to the
        // default.
        return read == null ? value : read.trim();
    }

    private boolean flag(String name, boolean value) {
        // Only the exact text true turns a flag on; TRUE or yes read as off.
        return setting(name, value ? "true" : "false").equals("true");
    }

    private byte key(String name, int code) {
        // The byte cast wraps values outside -128..127, e.g. 200 becomes -56; a non-number throws
        // out of readSettings.
        return (byte) Integer.parseInt(setting(name, String.valueOf(code)));
    }

    /**
     * Each setting has a default: the device's own key codes, no image cutting, music on.
     */
    public void readSettings() {
        phonemodel = setting("phonemodel", "default");
        cutImg = flag("cutImg", false);
        cutSpLibImg = flag("cutSpLibImg", false);
        cutMapImg = flag("cutMapImg", false);
        allowMusic = flag("allowMusic", true);
        playMusic = flag("playMusic", true);
        notUseMusicClose = flag("notUseMusicClose", false);
        collisionBetweenRoles = flag("collisionBetweenRoles", true);
        unloadBeforeBattle = flag("unloadBeforeBattle", false);
        KeyMap.keyOne = key("keyOne", -1);
        KeyMap.keySix = key("keySix", -2);
        KeyMap.keyTwo = key("keyTwo", -3);
        KeyMap.keyFive = key("keyFive", -4);
        KeyMap.keyEight = key("keyEight", -5);
        KeyMap.keyStar = key("keyStar", -6);
        KeyMap.keyPound = key("keyPound", -7);
        KeyCodes.back = key("keyBack", -7);
    }

    protected void startApp() {
        if (canvas == null) {
            readSettings();
            canvas = new GameContext();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            // The canvas already exists, so a restart keeps the game and only replays music when
            // it is allowed and on.
            canvas.resumeMusic();
        }
    }

    protected void pauseApp() {
        canvas.pauseMusic();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    public void showCover() {
        canvas.showCover();
    }

    /**
     * Leaves the game, as the system page's last entry does.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
