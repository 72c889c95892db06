/*
 * Opens the menu from a new game and works each of its six pages by key presses. After each action
 * it checks the menu's state fields and the game data the action changed. setUp leaves the canvas
 * in MENU mode. openPage moves the page cursor page - 1 times and confirms. Every key is followed
 * by a paint, so each screen is drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu's six pages, driven by keys as a player presses them.
 */
public class MenuTest {
    private GameContext canvas;
    private Role role;

    @Before
    public void setUp() throws Exception {
        canvas = Emu.newGame();
        role = GameData.roles[0];
        key(-6);
        assertEquals(GameContext.MENU, canvas.mode);
    }

    private void key(int code) {
        canvas.keyPressed(code);
        Emu.paint(canvas);
    }

    /**
     * Page 1 needs no step, and page 6 takes five.
     */
    private void openPage(int page) {
        for (int i = 1; i < page; i++) {
            key(-4);
        }
        key(-5);
    }

    private GameScreen menu() {
        return canvas.game.menu;
    }

    @Test
    public void aCommittedPointRaisesItsStatAndBackGivesPointsBack() {
        openPage(1);
        assertEquals(2, menu().screenState);
        int attack = role.baseStats[31];
        key(-5);
        assertEquals(2, menu().stateSub);
        // One point placed: pending strength is 1 and the pool drops from 4 to 3. Confirming adds
        // it to attack and clears the pending count.
        key(-4);
        assertEquals(1, role.addedStrength);
        assertEquals(3, role.growth.statPoints);
        key(-5);
        assertEquals(1, menu().stateSub);
        assertEquals(attack + 1, role.baseStats[31]);
        assertEquals(0, role.addedStrength);

        int defense = role.baseStats[32];
        key(-5);
        // A point placed on the second stat and then backed out returns to the pool (2 back to 3),
        // and defense is unchanged.
        key(-2);
        assertEquals(1, menu().statIndex);
        key(-4);
        assertEquals(2, role.growth.statPoints);
        key(-7);
        assertEquals(3, role.growth.statPoints);
        assertEquals(0, role.addedAgility);
        assertEquals(defense, role.baseStats[32]);
        // Two more backs leave the page, then the menu.
        key(-7);
        assertEquals(1, menu().screenState);
        key(-7);
        assertEquals(GameContext.MAP, canvas.mode);
    }

    @Test
    public void aRaisedSkillPaysItsPointsAndShortPointsAreRefused() {
        openPage(2);
        assertEquals(3, menu().screenState);
        key(-5);
        assertEquals(4, menu().screenState);
        assertEquals(3, menu().stateSub);
        // The list's first skill is the role's first equipment entry, the same object.
        Equipment skill = menu().skillLists[0][0];
        assertSame(role.equipment[0], skill);
        key(-5);
        assertEquals(4, menu().stateSub);
        // Raising it spends the last skill point (level 2, pool 0). The next try is refused and
        // the cursor returns to the list.
        key(-5);
        assertEquals(2, skill.level);
        assertEquals(0, role.growth.skillPoints);
        key(-5);
        key(-5);
        assertEquals(2, skill.level);
        assertEquals(3, menu().stateSub);
        // right crosses from the first column to the second list
        key(-4);
        key(-4);
        assertEquals(2, GameScreen.skillSide);
        assertEquals(0, menu().rightSkillIndex);
        key(-7);
        assertEquals(3, menu().screenState);
    }

    @Test
    public void anItemUsedHealsAndLeavesTheBag() {
        // From 10 HP the item gives 60, and the stack drops from 3 to 2.
        role.baseStats[3] = 10;
        openPage(3);
        assertEquals(6, menu().screenState);
        key(-5);
        assertEquals(6, menu().stateSub);
        key(-5);
        assertEquals(7, menu().screenState);
        key(-5);
        assertEquals(60, role.baseStats[3]);
        assertEquals(2, GameData.itemCount(1));
        assertEquals(1, menu().screenState);
    }

    @Test
    public void aTaskItemCanBeNeitherUsedNorDroppedAndTheBookTeachesTheMount() {
        openPage(3);
        // Four steps right reach the stack holding item 5, a task item.
        for (int i = 0; i < 4; i++) {
            key(-4);
        }
        assertEquals(5, GameData.itemsInBag[GameScreen.goodsIndex][0]);
        key(-5);
        key(-5);
        assertEquals(7, menu().stateSub);
        // Using a task item only raises taskUseFlag, and the next key clears it.
        assertTrue(GameScreen.taskUseFlag);
        key(-5);
        assertFalse(GameScreen.taskUseFlag);
        key(-5);
        key(-2);
        key(-5);
        // Dropping it is refused as well, so the count stays 1.
        assertTrue(GameScreen.taskDropFlag);
        assertEquals(1, GameData.itemCount(5));
        key(-5);

        // The next stack, item 6, is a book: using it allows the mount, sets learnedSkillFlag and
        // leaves the bag.
        key(-4);
        key(-5);
        key(-5);
        assertTrue(GameData.buyFlyAllowed);
        assertTrue(GameScreen.learnedSkillFlag);
        assertEquals(0, GameData.itemCount(6));
        key(-5);
        assertEquals(5, menu().stateSub);

        // a dropped item leaves one fewer
        GameScreen.goodsIndex = 2;
        key(-5);
        key(-2);
        key(-5);
        assertEquals(1, GameData.itemCount(3));
    }

    @Test
    public void equippingSwapsTheChosenBagItemWithTheSlot() {
        openPage(4);
        assertEquals(8, menu().screenState);
        key(-5);
        assertEquals(9, menu().stateSub);
        key(-4);
        key(-2);
        // Slot 6 is the weapon slot, the list GameDataTest calls weapons.
        assertEquals(6, menu().cursorSlot);
        key(-5);
        assertEquals(10, menu().stateSub);
        Entity worn = role.slots[6];
        // the bag's weapons are a staff and a sword; this role's list shows only the sword
        Entity staff = GameData.equipsInBag[6][0];
        Entity sword = GameData.equipsInBag[6][1];
        // Of the two bag weapons only the sword is offered to this role.
        assertEquals(1, menu().equipReplaceLists[6].length);
        key(-4);
        key(-5);
        // The swap puts the sword in the slot and the worn weapon in the sword's bag place. The
        // staff is untouched and the id array stays in step.
        assertSame(sword, role.slots[6]);
        assertEquals(7, role.equipIds[6]);
        assertSame(staff, GameData.equipsInBag[6][0]);
        assertSame(worn, GameData.equipsInBag[6][1]);
        assertEquals(GameData.equipsInBag[6].length, GameData.equipIndexInBag[6].length);

        // Choosing the slot again and confirming takes the weapon off: the slot is null and the
        // bag holds three weapons.
        key(-5);
        key(-5);
        assertNull(role.slots[6]);
        assertEquals(3, GameData.equipsInBag[6].length);
    }

    @Test
    public void aTaskOpensWhole() {
        openPage(5);
        assertEquals(16, menu().screenState);
        // Choosing the second task opens it whole (taskMode 1), and back closes it.
        key(-2);
        assertEquals(1, GameScreen.taskCursor);
        key(-5);
        assertEquals(1, GameScreen.taskMode);
        key(-7);
        assertEquals(0, GameScreen.taskMode);
        key(-7);
        assertEquals(1, menu().screenState);
    }

    @Test
    public void aSaveIsShownInItsSlotAndTheTextsOfAboutShow() {
        openPage(6);
        assertEquals(9, menu().screenState);
        // The first confirm opens the save list (subScreen 3). One step down and a confirm save to
        // slot 1, which then flashes.
        key(-5);
        assertEquals(3, menu().subScreen);
        key(-2);
        key(-5);
        assertEquals(1, GameData.saveExists[1]);
        assertTrue(menu().saveFlashing);
        key(-7);
        assertEquals(0, menu().subScreen);
        // Back on the page's list, each further step down opens the next text screen, subScreens 1
        // and then 2.
        key(-2);
        key(-2);
        key(-5);
        assertEquals(1, menu().subScreen);
        key(-7);
        key(-2);
        key(-5);
        assertEquals(2, menu().subScreen);
    }
}
