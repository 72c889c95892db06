/*
 * Walks the town's shop keepers and smith benches by keyPressed on a fresh game from Emu.newGame,
 * checking money, bag contents and GameScreen fields after each step. talkTo opens a person's
 * screen by standing the party below them and pressing fire. GameData.random is swapped for a
 * Random whose nextInt always returns one value, so an upgrade roll passes or fails on demand.
 * tearDown puts back an ordinary Random because the field is static and would otherwise stay fixed
 * for later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The shop keepers and the smith, met on the town map.
 */
public class ShopTest {
    private GameContext canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Emu.newGame();
    }

    @After
    public void tearDown() {
        GameData.random = new Random();
    }

    private void key(int code) {
        canvas.keyPressed(code);
        Emu.paint(canvas);
    }

    // Stands below a person, faces it and presses fire.
    private void talkTo(int x, int y) {
        // Standing 18 pixels below the person, e.g. 120 + 18 = 138 for the keeper at 88,120.
        canvas.map.placeParty(x, y + 18);
        GameData.roles[0].setDirection(1);
        key(-5);
    }

    private GameScreen menu() {
        return canvas.game.menu;
    }

    @Test
    public void buyingTwoPaysForTwoAndTooLittleMoneyChangesNothing() {
        // The keeper at 88,120 opens buy screen 10 for shop kind 1, and the -4, -4 before fire
        // sets up a purchase of two.
        talkTo(88, 120);
        assertEquals(10, menu().screenState);
        assertEquals(1, menu().shopKind);
        key(-4);
        key(-4);
        key(-5);
        assertEquals(1, menu().confirmActive);
        // Item 1 costs 20, so two cost 40 and money falls to 260, which means the game starts with
        // 300; the count rising to 5 means 3 were owned before.
        key(-5);
        assertEquals(260, GameData.money);
        assertEquals(5, GameData.itemCount(1));
        assertEquals(5, menu().shopOwnedCounts[0]);

        // With only 10 left the same purchase is refused, and money and count stay as they were.
        GameData.money = 10;
        key(-4);
        key(-5);
        key(-5);
        assertEquals(10, GameData.money);
        assertEquals(5, GameData.itemCount(1));

        // the last row costs nothing: it is not for sale
        for (int i = 0; i < 4; i++) {
            key(-2);
        }
        key(-5);
        // Confirmation never opens for that row, and -7 then returns to the map.
        assertEquals(0, menu().confirmActive);
        key(-7);
        assertEquals(GameContext.MAP, canvas.mode);
    }

    @Test
    public void equipmentBoughtGoesToItsBagSlot() {
        // The keeper at 120,120 sells equipment (kind 3); the buy again ends at 260 money.
        talkTo(120, 120);
        assertEquals(3, menu().shopKind);
        key(-4);
        key(-5);
        key(-5);
        assertEquals(260, GameData.money);
        // The bought piece becomes the second entry of bag slot 0 at level 1, and equipIndexInBag
        // holds its id at the same index.
        assertEquals(2, GameData.equipsInBag[0].length);
        assertEquals(1, GameData.equipsInBag[0][1].level);
        assertEquals(GameData.equipsInBag[0][1].id, GameData.equipIndexInBag[0][1]);
    }

    @Test
    public void theKeeperBuysAGoodAtItsSellPrice() {
        talkTo(88, 120);
        // -6 switches to selling screen 6 with highlightMode 0.
        key(-6);
        assertEquals(6, menu().screenState);
        assertEquals(0, GameScreen.highlightMode);
        key(-5);
        assertEquals(1, menu().confirmActive);
        // Selling one item 1 takes money from 300 to 310 and the count from 3 to 2, so the keeper
        // pays 10 against a buy price of 20.
        key(-5);
        assertEquals(310, GameData.money);
        assertEquals(2, GameData.itemCount(1));
        // a task item is not sold
        for (int i = 0; i < 4; i++) {
            key(-4);
        }
        key(-5);
        // Fire on that row sets taskDropFlag, and the money stays at 310.
        assertTrue(GameScreen.taskDropFlag);
        assertEquals(310, GameData.money);
        key(-5);
        key(-7);
        // Back on buy screen 10, the owned count shows the 2 left after the sale.
        assertEquals(10, menu().screenState);
        assertEquals(2, menu().shopOwnedCounts[0]);
    }

    /**
     * nextInt ignores its bound and returns the given value; as the asserts show, 0 makes an
     * upgrade succeed and 99 makes it fail.
     */
    private static Random rolling(final int value) {
        return new Random() {
            public int nextInt(int bound) {
                return value;
            }
        };
    }

    @Test
    public void theSmithUpgradesWithMaterialsAndSaysHowItWent() {
        // The smith at 200,96 opens bench 13 with the staff, id 9, first in bagEquips.
        talkTo(200, 96);
        assertEquals(13, menu().screenState);
        Entity staff = GameScreen.bagEquips[0];
        assertEquals(9, staff.id);
        // nothing chosen
        key(-7);
        // -7 with nothing chosen gives upgradeResult -1 and benchStage 1, and fire returns to
        // stage 0.
        assertEquals(-1, GameScreen.upgradeResult[0]);
        assertEquals(1, menu().benchStage);
        key(-5);
        assertEquals(0, menu().benchStage);

        key(-2);
        key(-5);
        assertEquals(25, GameScreen.chosenMaterials[0]);
        assertEquals(1, GameData.materialsInBag[2].length);
        // Material 25 is chosen from bag slot 2, leaving one entry there; with the roll at 0 the
        // upgrade gives result 1, level 2, a larger attack bonus, and clears the chosen slot to 0.
        GameData.random = rolling(0);
        int attack = staff.attackBonus();
        key(-7);
        assertEquals(1, GameScreen.upgradeResult[0]);
        assertEquals(2, staff.level);
        assertTrue(staff.attackBonus() > attack);
        assertEquals(0, GameScreen.chosenMaterials[0]);

        key(-5);
        key(-5);
        assertEquals(27, GameScreen.chosenMaterials[0]);
        // Choosing material 27 empties bag slot 2 to null; with the roll at 99 the result is 0,
        // the level stays 2 and the material is still used up.
        assertNull(GameData.materialsInBag[2]);
        GameData.random = rolling(99);
        key(-7);
        assertEquals(0, GameScreen.upgradeResult[0]);
        assertEquals(2, staff.level);
        assertEquals(0, GameScreen.chosenMaterials[0]);

        // at its limit the equipment stays and the material is kept
        staff.setLevel(5);
        GameData.addMaterial(21, 1);
        key(-5);
        key(-5);
        key(-7);
        assertEquals(-2, GameScreen.upgradeResult[0]);
        assertEquals(21, GameScreen.chosenMaterials[0]);
        key(-5);
        // a chosen material is put back
        key(-2);
        key(-5);
        assertEquals(0, GameScreen.chosenMaterials[0]);
        assertEquals(1, GameData.materialsInBag[2].length);
        // -6 leaves the bench and returns to the map.
        key(-6);
        assertEquals(GameContext.MAP, canvas.mode);
    }

    @Test
    public void theArmourAndAccessoryBenchesTakeTheirKindsAndATapLeavesWithNothingSpent() {
        // Bench 14 at 168,96 starts with equipment id 1 and takes material 1.
        talkTo(168, 96);
        assertEquals(14, menu().screenState);
        assertEquals(1, GameScreen.bagEquips[0].id);
        key(-2);
        key(-5);
        assertEquals(1, GameScreen.chosenMaterials[0]);
        // A corner tap leaves straight to the map, clears the chosen slot to 0, leaves
        // materialsInBag[0][0][1] at 2 and the level at 1.
        canvas.pointerPressed(GameData.width - 5, GameData.height - 5);
        assertEquals(GameContext.MAP, canvas.mode);
        assertEquals(0, GameScreen.chosenMaterials[0]);
        assertEquals(2, GameData.materialsInBag[0][0][1]);
        assertEquals(1, GameScreen.bagEquips[0].level);

        // Bench 15 at 136,96 holds the ring, id 4, and takes material 12; with the roll at 0 it
        // reaches level 2.
        talkTo(136, 96);
        assertEquals(15, menu().screenState);
        Entity ring = GameScreen.bagEquips[0];
        assertEquals(4, ring.id);
        key(-2);
        key(-5);
        assertEquals(12, GameScreen.chosenMaterials[0]);
        GameData.random = rolling(0);
        key(-7);
        assertEquals(2, ring.level);
    }
}
