/*
 * Drives a fresh game from Emu.newGame through keyPressed and pointerPressed to check the scene
 * music and the corner touch button, repainting after each input. The MidiPlayer's player field is
 * read by reflection, so a test can see whether a device Player is held at all. The two scene
 * tests set GameMIDlet.self.playMusic to true before entering the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * The music of the scene in front, and the touch buttons in the corner.
 */
public class MusicTouchTest {
    private GameContext canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Emu.newGame();
    }

    /**
     * Each key press is followed by a paint of the canvas; the touch helper keeps the same order.
     */
    private void key(int code) {
        canvas.keyPressed(code);
        Emu.paint(canvas);
    }

    private void touchCorner() {
        // Presses five pixels in from the bottom-right corner, which stays on screen whatever the
        // screen size.
        canvas.pointerPressed(GameData.width - 5, GameData.height - 5);
        Emu.paint(canvas);
    }

    /**
     * Reads the player field of canvas.music by reflection, with setAccessible so its access level
     * does not matter; null means no Player is held.
     */
    private Object player() throws Exception {
        Field field = MidiPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return field.get(canvas.music);
    }

    @Test
    public void theSystemPagesMusicEntryStopsAndStartsThePlayer() throws Exception {
        GameMIDlet.self.playMusic = true;
        canvas.enterMap();
        assertNotNull(player());
        assertEquals("/music/town.mid", canvas.music.resourcePath);
        // The sequence -6, four -4, -5, -2, -5 reaches the music entry of the system pages and
        // turns music off; one more -5 turns it back on.
        key(-6);
        for (int i = 1; i < 6; i++) {
            key(-4);
        }
        key(-5);
        key(-2);
        key(-5);
        assertFalse(GameMIDlet.self.playMusic);
        // Turning music off drops the player to null, and turning it on reloads the same town
        // track.
        assertNull(player());
        key(-5);
        assertTrue(GameMIDlet.self.playMusic);
        assertNotNull(player());
        assertEquals("/music/town.mid", canvas.music.resourcePath);
    }

    @Test
    public void musicLoadedAfterAReleaseWhilePlayingStarts() throws Exception {
        // Release happens while the first track is playing, yet the next load and play must still
        // leave the new Player STARTED.
        canvas.music.load("/music/town.mid");
        canvas.music.play();
        canvas.music.release();
        canvas.music.load("/music/field.mid");
        canvas.music.play();
        assertEquals(Player.STARTED, ((Player) player()).getState());
        // Released at the end so the player does not carry into other tests.
        canvas.music.release();
    }

    @Test
    public void eachSceneLoadsItsOwnMusic() {
        GameMIDlet.self.playMusic = true;
        canvas.enterMap();
        // Loading map 2 and entering again replaces town.mid with field.mid, and triggerBattle
        // replaces it with battle.mid.
        canvas.map.load(2);
        canvas.enterMap();
        assertEquals("/music/field.mid", canvas.music.resourcePath);
        canvas.map.triggerBattle();
        assertEquals("/music/battle.mid", canvas.music.resourcePath);
    }

    @Test
    public void theCornerButtonActsAsFireBackAndClose() {
        assertEquals(1, TouchButtons.state);
        // Puts the party at 88,138 facing direction 1, which is talkTo's spot for the keeper at
        // 88,120 in ShopTest (120 + 18), so the tap acts as fire and opens screen 10.
        canvas.map.placeParty(88, 138);
        GameData.roles[0].setDirection(1);
        touchCorner();
        assertEquals(10, canvas.game.menu.screenState);
        key(-7);
        key(-6);
        assertEquals(1, canvas.game.menu.screenState);
        key(-5);
        assertEquals(2, canvas.game.menu.screenState);
        assertEquals(3, TouchButtons.state);
        // With button state 3 the tap goes back from screen 2 to 1 and sets state 2; with state 2
        // the next tap closes to the map.
        touchCorner();
        assertEquals(1, canvas.game.menu.screenState);
        assertEquals(2, TouchButtons.state);
        touchCorner();
        assertEquals(GameContext.MAP, canvas.mode);
    }
}
