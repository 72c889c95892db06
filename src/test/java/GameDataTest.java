/*
 * Checks GameData's bookkeeping through its static methods and arrays, without keys, on the state
 * of a new game. Items are kept in stacks that leave the bag when emptied. Equipment is listed per
 * slot with a parallel id array that must stay in step. Materials are kept per kind, with running
 * indexes mapped back to kind and position. Stats are recomputed by updateRoleStats and experience
 * applied by updateRoles. Saves go to the in-memory record stores that Emu sets up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The party, the bag, the stats and the save slots.
 */
public class GameDataTest {

    @Before
    public void setUp() throws Exception {
        Emu.newGame();
    }

    @Test
    public void itemsStackAndAnEmptiedStackLeavesTheBag() {
        int stacks = GameData.itemsInBag.length;
        // Adding to an existing id grows its stack (3 + 2 = 5) rather than adding a stack.
        GameData.addItem(1, 2);
        assertEquals(stacks, GameData.itemsInBag.length);
        assertEquals(5, GameData.itemCount(1));
        // Removing item 4 empties its stack, and the empty stack leaves the bag.
        GameData.removeItem(4);
        assertEquals(stacks - 1, GameData.itemsInBag.length);
        assertEquals(0, GameData.itemCount(4));
    }

    @Test
    public void equipmentIdsStayInStepWithTheirEntities() {
        // New equipment is appended to its slot's list, here slot 6, and keeps its level.
        GameData.addEquip(7, 2);
        Entity[] weapons = GameData.equipsInBag[6];
        assertEquals(weapons.length, GameData.equipIndexInBag[6].length);
        assertEquals(7, weapons[weapons.length - 1].id);
        assertEquals(2, weapons[weapons.length - 1].level);
        // After a removal, each position's entity id must still match the id array.
        GameData.removeEquip(6, 0);
        for (int i = 0; i < GameData.equipsInBag[6].length; i++) {
            assertEquals(GameData.equipsInBag[6][i].id, GameData.equipIndexInBag[6][i]);
        }
    }

    @Test
    public void theGoodsIndexFindsKindAndSlotAcrossEmptyKinds() {
        // equipment sits in slots 0, 3 and 6 (two); materials in kinds 0 (two), 1, 2 (two)
        assertArrayEquals(new int[] { 0, 0 }, GameData.locateEquip(0));
        // A running index skips the empty slots. Index 1 passes slots 1 and 2 to reach {3, 0},
        // index 3 is the second entry of slot 6, and index 4 is past the end and answers null.
        assertArrayEquals(new int[] { 3, 0 }, GameData.locateEquip(1));
        assertArrayEquals(new int[] { 6, 1 }, GameData.locateEquip(3));
        assertNull(GameData.locateEquip(4));
        // Material index 2 is the first of kind 1, after kind 0's two.
        assertArrayEquals(new int[] { 1, 0 }, GameData.locateMaterial(2));
        // Two removals empty kind 1, which becomes null, so index 2 falls to kind 2's first entry.
        GameData.removeMaterial(1, 0);
        GameData.removeMaterial(1, 0);
        assertNull(GameData.materialsInBag[1]);
        assertArrayEquals(new int[] { 2, 0 }, GameData.locateMaterial(2));
    }

    @Test
    public void statsFollowCommittedPointsAndEquipment() {
        Role role = GameData.roles[0];
        int attack = role.baseStats[31];
        int maxHp = role.baseStats[33];
        // As asserted, each point in baseStats[23] adds one attack and each in [25] adds five max
        // HP.
        role.baseStats[23] += 2;
        role.baseStats[25] += 1;
        GameData.updateRoleStats(role);
        assertEquals(attack + 2, role.baseStats[31]);
        assertEquals(maxHp + 5, role.baseStats[33]);

        Entity ring = GameData.equipsInBag[3][0];
        int defense = role.baseStats[32];
        int maxMp = role.baseStats[34];
        // The ring counts only once updateRoleStats runs again.
        role.slots[3] = ring;
        GameData.updateRoleStats(role);
        assertEquals(defense + ring.defenseBonus(), role.baseStats[32]);
        assertEquals(maxMp + ring.mpBonus(), role.baseStats[34]);
        // the equipment page's getters agree with the status page
        assertEquals(role.baseStats[33], role.getMaxHp());
        assertEquals(role.baseStats[34], role.getMaxMp());
        assertEquals(role.baseStats[31], role.getAttack());
        assertEquals(role.baseStats[32], role.getDefense());
    }

    @Test
    public void experienceRaisesALevelWithPointsToSpend() {
        Role role = GameData.roles[1];
        // 120 experience gives level 2, 20 in baseStats[1], 8 stat points and full HP.
        GameData.updateRoles(GameData.roles, 120);
        assertEquals(2, role.baseStats[0]);
        assertEquals(20, role.baseStats[1]);
        assertEquals(8, role.growth.statPoints);
        assertEquals(role.baseStats[33], role.baseStats[3]);
        // At 0 HP, 500 more experience raises no level.
        role.baseStats[3] = 0;
        GameData.updateRoles(GameData.roles, 500);
        assertEquals(2, role.baseStats[0]);
    }

    @Test
    public void followersStandStepsPerTileApartOnTheLeadersTrail() {
        Role leader = GameData.roles[0];
        // Direction 3 moves toward larger x, as MapTest's walker shows.
        leader.setDirection(3);
        leader.moving = true;
        for (int i = 0; i < 20; i++) {
            leader.moveStep();
        }
        short[][] trail = leader.trail;
        // Follower 1 stands at trail entry stepsPerTile and follower 2 at the last entry, 2 *
        // stepsPerTile.
        assertEquals(2 * GameData.stepsPerTile + 1, trail.length);
        assertEquals(trail[GameData.stepsPerTile][0], GameData.roles[1].posX);
        assertEquals(trail[2 * GameData.stepsPerTile][0], GameData.roles[2].posX);
        // the trail starts at the step before the leader's latest one
        assertEquals(leader.posX - (GameData.stepsPerTile + 1) * leader.speed, GameData.roles[1].posX);
    }

    @Test
    public void tablesLoadFromTheShippedFiles() {
        // From the shipped files: 12 equipment entries covering kinds 1 and 2 and both grades.
        // Each entity slot from 1 to 8 is used at least once.
        Equipment.loadData();
        assertEquals(12, Equipment.names.length);
        boolean[] kinds = new boolean[3];
        boolean[] grades = new boolean[2];
        for (int i = 0; i < 12; i++) {
            kinds[Equipment.kinds[i]] = true;
            grades[Equipment.grades[i]] = true;
        }
        assertTrue(kinds[1] && kinds[2] && grades[0] && grades[1]);
        Entity.loadData();
        boolean[] slots = new boolean[9];
        for (int i = 0; i < Entity.equipSlots.length; i++) {
            slots[Entity.equipSlots[i]] = true;
        }
        for (int slot = 1; slot <= 8; slot++) {
            assertTrue(slots[slot]);
        }
        GameData.loadItemText();
        GameData.loadMaterialData();
        assertEquals(3, GameData.materialNames.length);
        assertEquals(6, GameData.itemNames.length);
        assertEquals(2, GameData.itemUse[5]);
        // The same array object, so a change through either name shows in the other.
        assertSame(GameScreen.roles, GameData.roles);
    }

    @Test
    public void aSavedSlotIsShownAfterARestart() {
        // Clearing saveInfoLoaded and saveNames makes loadSaveInfo read the stores again, as after
        // a restart.
        GameData.save(1);
        GameData.saveInfoLoaded = false;
        GameData.saveNames = null;
        GameData.loadSaveInfo();
        assertTrue(GameData.saveInfoLoaded);
        // Slot 1 records the leader's title and level 1, and slot 2 stays empty.
        assertEquals(1, GameData.saveExists[1]);
        assertEquals(GameData.roles[0].title, GameData.saveNames[1]);
        assertEquals(1, GameData.saveLevels[1]);
        assertTrue(GameData.saveYears[1] >= 2024);
        assertEquals(0, GameData.saveExists[2]);
    }
}
