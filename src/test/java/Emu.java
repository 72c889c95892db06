import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/**
 * Sets MicroEmulator's default device up in the test JVM as org.microemu.app.Headless does, with
 * memory record stores and the suite's attributes from its manifest, and starts a new game canvas.
 */
public final class Emu {
    private static Common common;

    public static synchronized void setUp() throws Exception {
        // The emulator is set up once per JVM; later calls only make the launcher current again.
        if (common == null) {
            // Headless registers its Common with MIDletBridge, which the cast below relies on.
            new Headless();
            Common c = (Common) MIDletBridge.getMicroEmulator();
            // Memory record stores keep saved data from carrying over between runs.
            c.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            MIDletBridge.getRecordStoreManager().init(c);
            // The jad field is reached by reflection; reading the manifest into it gives the
            // MIDlet the suite's attributes.
            Field jad = Common.class.getDeclaredField("jad");
            jad.setAccessible(true);
            // the built manifest; on the class path the test runner's own comes first
            InputStream in = new FileInputStream("target/classes/META-INF/MANIFEST.MF");
            ((JadProperties) jad.get(c)).read(in);
            in.close();
            // Set only after every step above succeeds; a failure leaves common null, and the next
            // call tries again.
            common = c;
        }
        MIDletBridge.setCurrentMIDlet(common.getLauncher());
    }

    /**
     * A MIDlet with its settings read and a canvas whose loop thread is not started; tests step
     * it with update().
     */
    public static GameContext newCanvas() throws Exception {
        setUp();
        GameMIDlet midlet = new GameMIDlet();
        // Settings are read before playMusic is forced off, so the stored setting cannot turn the
        // music back on.
        midlet.readSettings();
        // No sound device here; a test that needs the music turns it on.
        midlet.playMusic = false;
        midlet.canvas = new GameContext();
        // Set again after the MIDlet and canvas are built, so the launcher is current for the
        // test.
        MIDletBridge.setCurrentMIDlet(common.getLauncher());
        return midlet.canvas;
    }

    /**
     * Paints the scene in front into an image of the screen's size.
     */
    public static void paint(GameContext canvas) {
        // A new image on each call; nothing painted is kept.
        canvas.paint(javax.microedition.lcdui.Image.createImage(canvas.screenWidth, canvas.screenHeight).getGraphics());
    }

    /**
     * A new game on the first map, as fire on the cover starts it.
     */
    public static GameContext newGame() throws Exception {
        GameContext canvas = newCanvas();
        canvas.showCover();
        canvas.handleAction(8);
        return canvas;
    }
}
