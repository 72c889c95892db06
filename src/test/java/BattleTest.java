/*
 * Drives fights end to end through the canvas's key and pointer handlers, starting from a new game
 * with map 2 loaded and entered. Each test starts a battle with startBattle and sets stats
 * directly to force an outcome. It then feeds key codes and touches, and checks the fight's state,
 * the units' stats, the bag, the rewards and the canvas mode. Every key is followed by a paint, so
 * each screen a key leads to is drawn at least once. runUntilState steps update() through the
 * timed phases between turns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Fights through BattleKeyHandler, as the canvas hands it keys and touches.
 */
public class BattleTest {
    private GameContext canvas;
    private Fight fight;

    @Before
    public void setUp() throws Exception {
        canvas = Emu.newGame();
        canvas.map.load(2);
        canvas.enterMap();
        // Read once before any battle, so every later check goes through this same object.
        fight = canvas.battle.fight;
    }

    /**
     * Clearing GameData.level keeps the encounter apart from any level's scenes. It then starts a
     * fight with one enemy of the given id and sets the battle to phase 0.
     */
    private void meet(int enemy) {
        GameData.level = null;
        canvas.battle.startBattle(new short[] { (short) enemy });
        canvas.battle.setPhase(0);
    }

    private void key(int code) {
        canvas.keyPressed(code);
        Emu.paint(canvas);
    }

    /**
     * Stops at the first frame where the state matches. The 200-frame bound ends a fight that
     * never gets there, and the assert then fails instead of hanging.
     */
    private void runUntilState(int state) {
        for (int i = 0; i < 200 && fight.state != state; i++) {
            canvas.update();
        }
        Emu.paint(canvas);
        assertEquals(state, fight.state);
    }

    private Role unit(int index) {
        return fight.units[index];
    }

    @Test
    public void anAttackThatKillsEndsInRewardsThenTheMap() {
        meet(2);
        // One HP left, so any hit on this enemy kills it.
        fight.enemyStats[0][0] = 1;
        int money = GameData.money;
        // One pair per party member; the touch test shows a pair moving turnIndex on by one.
        for (int i = 0; i < 3; i++) {
            key(-5);
            key(-5);
        }
        assertEquals(2, fight.state);
        assertEquals(0, fight.enemyStats[0][0]);
        runUntilState(4);
        // Enemy 2 gives 18 experience and 12 money. The money is added at once, and unit 0's
        // baseStats[1] reads 18.
        assertArrayEquals(new short[] { 18, 12 }, fight.rewards);
        assertEquals(money + 12, GameData.money);
        assertEquals(18, unit(0).baseStats[1]);
        // The first press turns to the second reward page. The second returns to the map with
        // nextScene 2 and the fight inactive.
        key(-5);
        assertEquals(1, fight.rewardPos);
        key(-5);
        assertEquals(GameContext.MAP, canvas.mode);
        assertEquals(2, canvas.battle.nextScene);
        assertEquals(0, fight.active);
    }

    @Test
    public void withUnloadBeforeBattleTheMapLoadsAgainAfterTheFight() {
        // A global switch, reset in finally so other tests keep their map during battles.
        GameMIDlet.self.unloadBeforeBattle = true;
        try {
            short x = GameData.roles[0].posX;
            meet(2);
            // With the switch on, the tile map is dropped as soon as the battle starts.
            assertNull(canvas.map.tileMap);
            fight.enemyStats[0][0] = 1;
            key(-1);
            key(-5);
            runUntilState(4);
            key(-5);
            key(-5);
            assertEquals(GameContext.MAP, canvas.mode);
            assertNotNull(canvas.map.tileMap);
            assertNull(canvas.battle.enemyImages);
            // After the fight the map is loaded again with the party where it stood, and the enemy
            // images are released.
            assertEquals(x, GameData.roles[0].posX);
        } finally {
            GameMIDlet.self.unloadBeforeBattle = false;
        }
    }

    @Test
    public void aSkillIsRefusedWithTooLittleMpAndPaysItsMpWhenTaken() {
        meet(4);
        // With 0 in baseStats[5] the skill is refused and subState stays 2. With 30, the same
        // press reaches the target choice (21).
        unit(0).baseStats[5] = 0;
        key(-3);
        assertEquals(0, fight.menuIndex);
        key(-5);
        assertEquals(2, fight.subState);
        key(-5);
        assertEquals(2, fight.subState);
        unit(0).baseStats[5] = 30;
        key(-5);
        assertEquals(21, fight.subState);
        key(-5);
        assertEquals(1, fight.turnIndex);
        for (int i = 0; i < 2; i++) {
            key(-5);
            key(-5);
        }
        assertEquals(2, fight.state);
        // skill 1 at level 1 costs 4 + 1 MP
        assertEquals(25, unit(0).baseStats[5]);
        // Enemy 4 starts at 200 HP here. Ending below 200 minus unit 1's attack shows the skill
        // hit as well.
        assertTrue(fight.enemyStats[0][0] < 200 - unit(1).baseStats[31]);
    }

    @Test
    public void skillNineIsPaidWithHpAndAStatusSkillWaitsItsRounds() {
        meet(4);
        // 2000 HP keeps the enemy alive, so the fight returns to taking orders.
        fight.enemyStats[0][0] = 2000;
        int hp = unit(0).baseStats[3];
        key(-3);
        key(-5);
        key(-4);
        key(-5);
        assertEquals(21, fight.subState);
        key(-5);
        for (int i = 0; i < 2; i++) {
            key(-5);
            key(-5);
        }
        // 10% of the maximum HP (getMagicDefense) and 1% a level
        assertEquals(hp - unit(0).getMagicDefense() * 11 / 100, unit(0).baseStats[3]);
        runUntilState(1);

        // skill 10 makes its user wait two rounds: refused in the next one
        key(-3);
        key(-5);
        key(-2);
        key(-5);
        key(-5);
        assertEquals(1, fight.turnIndex);
        for (int i = 0; i < 2; i++) {
            key(-5);
            key(-5);
        }
        runUntilState(1);
        // One round has passed since the status skill, so one round of waiting is left.
        assertEquals(1, unit(0).skill10Wait);
        key(-3);
        key(-5);
        key(-2);
        key(-5);
        // Still waiting, the choice is refused and subState stays 2; the next key backs out to 0.
        assertEquals(2, fight.subState);
        key(-7);
        assertEquals(0, fight.subState);
        key(-4);
        for (int i = 0; i < 3; i++) {
            key(-5);
            key(-5);
        }
        runUntilState(1);
        // After the second round the wait is 0, and the skill reaches target choice again.
        assertEquals(0, unit(0).skill10Wait);
        key(-3);
        key(-5);
        key(-2);
        key(-5);
        assertEquals(21, fight.subState);
    }

    @Test
    public void anItemHealsItsTargetAndLeavesTheBag() {
        meet(4);
        // From 10 HP the item brings unit 0 to 60.
        unit(0).baseStats[3] = 10;
        key(-4);
        assertEquals(2, fight.menuIndex);
        key(-5);
        assertEquals(3, fight.subState);
        assertEquals(1, fight.itemList[0][0]);
        key(-5);
        assertEquals(31, fight.subState);
        key(-5);
        for (int i = 0; i < 2; i++) {
            key(-5);
            key(-5);
        }
        assertEquals(2, fight.state);
        assertEquals(60, unit(0).baseStats[3]);
        // The bag starts with three of item 1 (GameDataTest reaches 5 after adding two), so one
        // use leaves 2.
        assertEquals(2, GameData.itemCount(1));
    }

    @Test
    public void noEscapeFromABoss() {
        meet(4);
        // Set after startBattle, so this encounter is treated as a boss fight.
        fight.isBoss = true;
        key(-2);
        assertEquals(4, fight.menuIndex);
        key(-5);
        assertEquals(2, fight.state);
        // The escape still uses up the round. The first five characters of resultText carry the
        // refusal, and the canvas stays in battle until orders are taken again.
        assertEquals("逃跑无效 ", fight.resultText.substring(0, 5));
        assertEquals(4, canvas.battle.mode);
        assertEquals(GameContext.BATTLE, canvas.mode);
        runUntilState(1);
    }

    @Test
    public void thePartysFallOffersToFightAgainOrGoBackToTheCover() {
        // Every member at 1 HP, so the enemies' round ends the party.
        for (int i = 0; i < 3; i++) {
            GameData.roles[i].baseStats[3] = 1;
        }
        GameData.level = null;
        canvas.battle.startBattle(new short[] { 3, 3, 3 });
        key(-1);
        assertEquals(3, fight.menuIndex);
        key(-5);
        // State 6 offers two choices. Scroll goes down to 1 and back up to 0.
        runUntilState(6);
        key(-4);
        assertEquals(1, fight.scroll);
        key(-3);
        assertEquals(0, fight.scroll);
        // The first choice restarts the fight with the party's HP as it was (still 1) and the
        // enemy back at 60.
        key(-5);
        assertEquals(1, fight.state);
        assertEquals(1, unit(2).baseStats[3]);
        assertEquals(60, fight.enemyStats[0][0]);

        key(-1);
        key(-5);
        runUntilState(6);
        key(-4);
        // The second choice leaves for the cover.
        key(-5);
        assertEquals(GameContext.COVER, canvas.mode);
    }

    @Test
    public void aLevelGoesFromSceneToSceneToItsBoss() {
        GameData.startLevel(1, null);
        GameData.prepareNext();
        canvas.battle.startBattle(GameData.mapData);
        // Expected drops per scene: one, then two, then two for the boss.
        int[] drops = { 1, 2, 2 };
        for (int scene = 1; scene <= 3; scene++) {
            assertEquals(GameContext.BATTLE, canvas.mode);
            assertEquals(scene, GameData.nextMap);
            assertEquals(scene == 3, fight.isBoss);
            // Every filled slot at 1 HP, so one round clears the scene.
            for (int i = 0; i < fight.slotCount; i++) {
                fight.enemyStats[i][0] = 1;
            }
            key(-1);
            key(-5);
            // State 5 shows the drops, one press each. After the last one the next scene's battle
            // begins, or after the boss the map.
            runUntilState(5);
            assertEquals(drops[scene - 1], fight.dropList.length);
            for (int i = 0; i < drops[scene - 1]; i++) {
                key(-5);
            }
        }
        // The boss marks the level done, no scene is queued, and two of item 6 are in the bag.
        assertEquals(GameContext.MAP, canvas.mode);
        assertTrue(GameData.level.done);
        assertEquals(0, canvas.battle.nextScene);
        assertEquals(2, GameData.itemCount(6));
    }

    @Test
    public void theTouchReturnButtonStepsBackATurn() {
        // Two presses order unit 0 and move to unit 1, which shows the return button
        // (TouchButtons.state 3).
        meet(2);
        key(-5);
        key(-5);
        assertEquals(1, fight.turnIndex);
        assertEquals(3, TouchButtons.state);
        // A press 5 pixels in from the bottom-right corner hits that button. The turn steps back
        // to unit 0 and the button set goes to 0.
        canvas.pointerPressed(GameData.width - 5, GameData.height - 5);
        assertEquals(0, fight.turnIndex);
        assertEquals(0, fight.activeUnit);
        assertEquals(0, TouchButtons.state);
        // At the first unit a second press steps back no further, and orders are still being
        // taken.
        canvas.pointerPressed(GameData.width - 5, GameData.height - 5);
        assertEquals(0, fight.turnIndex);
        assertFalse(fight.state != 1);
    }

    @Test
    public void theTouchTickGoesThroughTheRewardPages() {
        meet(2);
        fight.enemyStats[0][0] = 1;
        key(-1);
        key(-5);
        runUntilState(4);
        // On the reward pages the same corner holds button set 1. The first press turns the page
        // and the second returns to the map.
        assertEquals(1, TouchButtons.state);
        canvas.pointerPressed(GameData.width - 5, GameData.height - 5);
        assertEquals(1, fight.rewardPos);
        canvas.pointerPressed(GameData.width - 5, GameData.height - 5);
        assertEquals(GameContext.MAP, canvas.mode);
    }
}
