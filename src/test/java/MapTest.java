/*
 * Walks the party across the maps of a new game and checks positions, map switches and mode
 * changes after stepping the canvas frame by frame. walk holds a key for a number of update()
 * calls and then releases it. Unblocked, it covers frames times the leader's speed in pixels, for
 * example 5 frames at speed 2 for 10 pixels. placeParty sets up each case next to the pond, the
 * gate, an exit or the cave. Two tests instead check image cutting and tile drawing against
 * painted pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Walking the maps: collisions, followers, people, the gate, exits, encounters, the cave and the
 * mount.
 */
public class MapTest {
    private GameContext canvas;
    private Role leader;

    @Before
    public void setUp() throws Exception {
        canvas = Emu.newGame();
        leader = GameData.roles[0];
    }

    private void walk(int keyCode, int frames) {
        canvas.keyPressed(keyCode);
        for (int i = 0; i < frames; i++) {
            canvas.update();
        }
        canvas.keyReleased(keyCode);
    }

    private void fire() {
        canvas.keyPressed(-5);
    }

    /**
     * Compares by identity; a null list contains nothing.
     */
    private static boolean contains(Sprite2[] list, Sprite2 sprite) {
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] == sprite) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aWallStopsTheLeaderAndACornerIsSlidPast() {
        // left of the pond (224..272, 176..224), facing right
        canvas.map.placeParty(200, 200);
        walk(-4, 20);
        // The leader stops within one step of 224 - 7 - speed, with its row unchanged.
        assertEquals(224 - 7 - leader.speed, leader.posX, leader.speed);
        assertEquals(200, leader.posY);
        // level with the pond's top edge, the leader slides up past its corner
        canvas.map.placeParty(200, 176);
        walk(-4, 30);
        // Ending past the pond's right edge and above its top means the leader went round the
        // corner.
        assertTrue(leader.posX > 224);
        assertTrue(leader.posY < 176);
        Emu.paint(canvas);
    }

    @Test
    public void followersWalkTheLeadersTrail() {
        walk(-4, 20);
        // The followers stay on the leader's row, behind it in order and facing its way.
        assertEquals(leader.posY, GameData.roles[1].posY);
        assertTrue(GameData.roles[1].posX < leader.posX);
        assertTrue(GameData.roles[2].posX < GameData.roles[1].posX);
        assertEquals(3, GameData.roles[1].direction);
    }

    @Test
    public void aWandererWalksTowardItsPathTarget() {
        Role walker = null;
        // The last object of kind "walker" is used.
        for (int i = 0; i < canvas.map.objects.length; i++) {
            if (canvas.map.kinds[i].equals("walker")) {
                walker = (Role) canvas.map.objects[i];
            }
        }
        assertNotNull(walker.path);
        // release stops the path's thread, so the target set next is not replaced during the test.
        walker.path.release();
        walker.path.target = new Point2(walker.posX + 30, walker.posY);
        int before = walker.posX;
        for (int i = 0; i < 10; i++) {
            canvas.update();
        }
        // Ten frames of one pixel each, facing direction 3.
        assertEquals(before + 10, walker.posX);
        assertEquals(3, walker.direction);
        // half past the view's top edge, the walker is still steered
        walker.moving = false;
        canvas.map.viewY = (short) (walker.posY - walker.frameHeight / 2);
        walker.followPath();
        assertTrue(walker.moving);
    }

    @Test
    public void preCutSheetsWiderThan127AreHalved() {
        // With cutImg on, a 200-wide sheet is split into halves 100 wide by each of the three
        // classes.
        GameMIDlet.self.cutImg = true;
        Image sheet = Image.createImage(200, 140);
        assertEquals(100, new Sprite(sheet, 100, 140).halves[1].getWidth());
        assertEquals(100, new Sprite3(sheet).halves[1].getWidth());
        assertEquals(100, new ToggleIcon(sheet).frames[1].getWidth());
    }

    /**
     * Paints the layer into a new 176 by 220 image and reads back one row.
     */
    private static int[] paintedRow(TileLayer tiles, int y) {
        Image image = Image.createImage(176, 220);
        tiles.paint(image.getGraphics());
        int[] row = new int[176];
        image.getRGB(row, 0, 176, 0, y, 176, 1);
        return row;
    }

    @Test
    public void aTileLayerDrawsItsTilesAtItsPosition() {
        TileLayer tiles = canvas.map.tileMap.blocks[0];
        for (int pass = 0; pass < 2; pass++) {
            // first from the sheets, then from the cut tiles
            tiles.x = 0;
            int[] plain = paintedRow(tiles, 40);
            // Moved 16 right, each of the first 160 columns reappears 16 columns on, and 160 + 16
            // fills the row.
            tiles.x = 16;
            int[] moved = paintedRow(tiles, 40);
            for (int i = 0; i < 160; i++) {
                assertEquals(plain[i], moved[i + 16]);
            }
            // The second pass repeats the check after loadImages has filled tileImages.
            tiles.loadImages();
        }
        assertNotNull(tiles.tileImages);
    }

    @Test
    public void theGateBlocksOnlyWhileClosedAndTheLeverSwitchesIt() {
        // Object 5 of the starting map is the gate, and object 6 is the lever.
        Sprite3 gate = (Sprite3) canvas.map.objects[5];
        canvas.map.placeParty(256, 110);
        walk(-1, 20);
        int blockedAt = leader.posY;
        // Walking toward smaller y stops below the gate while it is closed.
        assertTrue(blockedAt > 80);
        fire();
        // Fire opens the gate (frame 1), and the same walk now passes well beyond the old stop.
        assertEquals(1, gate.frame);
        walk(-1, 20);
        assertTrue(leader.posY < blockedAt - 20);
        // the lever, left of the gate, switches it too
        canvas.map.placeParty(254, 88);
        // Facing the lever, fire toggles both its icon and the gate; a second fire closes the gate
        // again.
        leader.setDirection(2);
        fire();
        assertEquals(1, ((ToggleIcon) canvas.map.objects[6]).frameIndex);
        assertEquals(1, gate.frame);
        fire();
        assertEquals(0, gate.frame);
        Emu.paint(canvas);
    }

    @Test
    public void theExitLeadsToTheFieldWhereThePartyWalksIn() {
        canvas.map.placeParty(296, 130);
        // Five frames on from beside the exit load map 2, and busy holds while the party walks in.
        walk(-4, 5);
        assertEquals(2, canvas.map.number);
        assertTrue(canvas.map.busy);
        canvas.keyPressed(-1);
        for (int i = 0; i < 40 && canvas.map.busy; i++) {
            canvas.update();
        }
        assertFalse(canvas.map.busy);
        // The party ends within one step of map 2's start point, and map 2 has rain.
        assertEquals(canvas.map.startX, leader.posX, leader.speed);
        assertEquals(canvas.map.startY, leader.posY, leader.speed);
        assertNotNull(canvas.map.rain);
        Emu.paint(canvas);
    }

    @Test
    public void aFightIsMetOnTheFieldWhenTheStepsRunOut() {
        canvas.map.load(2);
        canvas.enterMap();
        // With moveCooldown at 3, three frames stay on the map and the fourth starts a battle.
        leader.moveCooldown = 3;
        walk(-4, 3);
        assertEquals(GameContext.MAP, canvas.mode);
        walk(-4, 1);
        assertEquals(GameContext.BATTLE, canvas.mode);
        assertEquals(4, canvas.battle.mode);
        assertTrue(canvas.battle.fight.slotCount >= 1);
        // back on the map, the party stands where it was
        short x = leader.posX;
        // Clearing and reloading the battle returns to the map with the party where it stood.
        canvas.battle.clearBattle();
        canvas.battle.loadBattle();
        assertEquals(GameContext.MAP, canvas.mode);
        assertEquals(x, leader.posX);
    }

    @Test
    public void theTownMeetsNoFights() {
        // Even with no steps left, the starting map meets no fight.
        leader.moveCooldown = 0;
        walk(-4, 2);
        assertEquals(GameContext.MAP, canvas.mode);
    }

    @Test
    public void theCaveEntrancePlaysOnceThenItsFirstSceneIsFought() {
        canvas.map.load(2);
        // At the cave mouth, walking up and firing starts its opening. Within 40 frames the first
        // scene of level 1 begins, with two enemies and no boss.
        canvas.map.placeParty(400, 130);
        walk(-1, 10);
        fire();
        assertNotNull(canvas.map.opening);
        for (int i = 0; i < 40 && canvas.mode == GameContext.MAP; i++) {
            canvas.update();
        }
        assertEquals(GameContext.BATTLE, canvas.mode);
        assertEquals(1, GameData.level.id);
        assertEquals(1, GameData.nextMap);
        assertFalse(canvas.battle.fight.isBoss);
        assertEquals(2, canvas.battle.fight.slotCount);
    }

    @Test
    public void theMountIsRefusedUnpaidAndWithAPurchaseSwitchesSpriteAndSpeed() {
        AniPlayer player = (AniPlayer) leader;
        PackedSprite walking = player.sprite;
        // Allowed but unpaid, so fire leaves the leader on foot with the same sprite.
        GameData.buyFlyAllowed = true;
        fire();
        assertFalse(leader.autoBattle);
        assertSame(walking, player.sprite);

        // the test's own purchase; nothing in the game sets it
        GameData.buyFlyDone = true;
        try {
            // Paid, fire mounts: the sprite comes from flyPos, speed becomes 2, follower 1 is
            // hidden and the leader joins the layer's children.
            fire();
            assertTrue(leader.autoBattle);
            assertSame(SpLibCache.getSpLib(GameData.flyPos[0], GameData.flyPos[1]), player.sprite);
            assertEquals(2, leader.speed);
            assertFalse(GameData.roles[1].shown);
            assertTrue(contains(canvas.map.layer.children, leader));
            walk(-4, 5);
            assertEquals(canvas.map.startX + 10, leader.posX);
            Emu.paint(canvas);
            // A second fire dismounts to the townPos sprite at speed 1, and the leader is back in
            // the colliding sprite list.
            fire();
            assertFalse(leader.autoBattle);
            assertSame(SpLibCache.getSpLib(GameData.townPos[0], GameData.townPos[1]), player.sprite);
            assertEquals(1, leader.speed);
            assertTrue(contains(canvas.map.sprites.items, leader));
        } finally {
            GameData.buyFlyDone = false;
        }
    }
}
