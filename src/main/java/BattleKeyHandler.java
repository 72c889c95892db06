/*
 * Routes key and touch input for the battle screen into the shared fight state at
 * GameContext.session.battle.fight. Both entry points act only when the battle mode is 4 and the
 * fight is active. handleKeyAction branches on fight.state, and for state 1, command input, on
 * fight.subState, which moves from the command menu (0) into target, skill and item screens (1, 2,
 * 21, 3, 31) and back. Confirming in a target screen stores a command on the current unit, and the
 * turn then moves along fight.order, with endFight called after the last living unit.
 * handleTouchAction only performs the back step, like the pound key.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Keeps no state of its own: every effect lands in the shared session, TouchButtons or
 * SceneHolder, and only the state 5 branch synchronizes on the session.
 */
public final class BattleKeyHandler {
    /**
     * Handles one key press. Arrow checks compare the mapped action with Canvas constants, while
     * confirm (keyStar or FIRE) and back (keyPound) compare it with KeyMap values. A press changes
     * at most one step of state; nothing repeats or queues.
     */
    public static void handleKeyAction(final int key) {
        // Both the arrow checks and the star/pound checks use this mapped value, never the raw key
        // code.
        final int action = KeyMap.toGameAction(key);
        // Models are matched by string equality; any other model keeps KeyMap's assignment.
        final boolean isModelE2 = GameMIDlet.self.phonemodel.equals("E2");
        final boolean isModelV8 = GameMIDlet.self.phonemodel.equals("V8");
        // Local copies, so the swap below affects only this call and leaves KeyMap unchanged.
        byte keyStar = KeyMap.keyStar;
        byte keyPound = KeyMap.keyPound;
        // These models have the soft keys the other way round
        if (isModelE2 || isModelV8) {
            keyStar = KeyMap.keyPound;
            keyPound = KeyMap.keyStar;
        }
        // Every input is ignored unless the battle is in mode 4 with an active fight; the swap
        // above still runs but then has no effect.
        if (GameContext.session.battle.mode != 4 || GameContext.session.battle.fight.active != 1) {
            return;
        }
        // State 1 is command input and is handled at the end, by subState; states 2 to 6 are
        // handled in this branch.
        if (GameContext.session.battle.fight.state != 1) {
            if (GameContext.session.battle.fight.state != 2 && GameContext.session.battle.fight.state != 3) {
                // State 4 pages through fight.rewards one entry per confirm, with rewardPos as the
                // shown entry. With rewards null, or rewardPos already on the last index, the
                // battle is closed instead. Example: three rewards, rewardPos goes 0 to 1 to 2,
                // and the third confirm closes.
                if (GameContext.session.battle.fight.state == 4) {
                    if (action == keyStar || action == Canvas.FIRE) {
                        // nextScene is set to 2 on every confirm here, including those that only
                        // advance rewardPos.
                        GameContext.session.battle.nextScene = 2;
                        if (GameContext.session.battle.fight.rewards == null || GameContext.session.battle.fight.rewardPos >= GameContext.session.battle.fight.rewards.length - 1) {
                            // Closing order: clear the battle, then unload or reload its resources
                            // depending on unloadBeforeBattle, then reset the phase to 0. Boss
                            // fights in state 5 close the same way, and a successful escape does
                            // too, except that it skips setPhase.
                            GameContext.session.battle.clearBattle();
                            if (GameMIDlet.self.unloadBeforeBattle) {
                                GameContext.session.battle.unloadBattle();
                            }
                            else {
                                GameContext.session.battle.loadBattle();
                            }
                            GameContext.session.battle.setPhase(0);
                        }
                        else {
                            ++GameContext.session.battle.fight.rewardPos;
                        }
                    }
                }
                else if (GameContext.session.battle.fight.state == 5) {
                    // State 5 pages through dropList the same way, but under a lock on the session
                    // object, so these field changes do not interleave with other code that
                    // synchronizes on it.
                    if (action == keyStar || action == Canvas.FIRE) {
                        synchronized (GameContext.session) {
                            // nextScene is 0 here, unlike the 2 used in state 4.
                            GameContext.session.battle.nextScene = 0;
                            // dropIndex stops at the last index; a null list goes straight to
                            // closing.
                            if (GameContext.session.battle.fight.dropList != null && GameContext.session.battle.fight.dropIndex < GameContext.session.battle.fight.dropList.length - 1) {
                                ++GameContext.session.battle.fight.dropIndex;
                            }
                            else {
                                // A non-boss fight chains straight into the next battle:
                                // prepareNext runs first, and only then are GameData.nextMap and
                                // GameData.mapData read for sceneIndex and startBattle. A boss
                                // fight closes as in state 4 instead.
                                if (!GameContext.session.battle.fight.isBoss) {
                                    GameContext.session.battle.clearBattle();
                                    GameData.prepareNext();
                                    SceneHolder.sceneIndex = GameData.nextMap;
                                    GameContext.session.battle.startBattle(GameData.mapData);
                                }
                                else {
                                    GameContext.session.battle.clearBattle();
                                    if (GameMIDlet.self.unloadBeforeBattle) {
                                        GameContext.session.battle.unloadBattle();
                                    }
                                    else {
                                        GameContext.session.battle.loadBattle();
                                    }
                                }
                                // Runs for both branches, after the new battle has started or the
                                // old one has been released.
                                GameContext.session.battle.setPhase(0);
                            }
                        }
                    }
                }
                else if (GameContext.session.battle.fight.state == 6) {
                    // State 6 is a two-way choice: LEFT and RIGHT set scroll to 0 or 1, and
                    // confirm passes the choice to fight.confirm(); other keys do nothing.
                    if (action == Canvas.LEFT) {
                        GameContext.session.battle.fight.scroll = 0;
                    }
                    else if (action == Canvas.RIGHT) {
                        GameContext.session.battle.fight.scroll = 1;
                    }
                    else if (action == keyStar || action == Canvas.FIRE) {
                        GameContext.session.battle.fight.confirm();
                    }
                }
            }
            else {
                // States 2 and 3: any key at all, not only confirm, clears waiting and puts the
                // command cursor back on entry 1.
                GameContext.session.battle.fight.waiting = false;
                GameContext.session.battle.fight.menuIndex = 1;
            }
        }
        else if (GameContext.session.battle.fight.subState == 0) {
            // subState 0 is the command menu for the unit at order[turnIndex]. The arrow switches
            // below treat menuIndex as a cross: 1 in the centre, 0 left, 2 right, 3 above, 4
            // below. Entries 0, 1 and 2 open the skill list, the enemy target cursor and the item
            // list. The unit is looked up through order, so turnIndex counts positions in the turn
            // order, not unit indices.
            final Role role = GameContext.session.battle.fight.units[GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex]];
            if (action == keyStar || action == Canvas.FIRE) {
                if (GameContext.session.battle.fight.menuIndex == 1) {
                    // A missing table, or one built for a multi-target action, is replaced by a
                    // single target so that targets[0] works as the cursor below.
                    if (role.targets == null || role.targets.length > 1) {
                        role.targets = new byte[] { 10 };
                    }
                    // Enemy targets are stored as 10 plus the enemy slot, so a value below 10, a
                    // party unit left from an earlier command, is moved to the first enemy slot.
                    if (role.targets[0] < 10) {
                        role.targets[0] = 10;
                        // Walks forward past slots whose enemyStats[slot][0] is zero or less,
                        // stopping at the last slot even if that slot is one of them. Example:
                        // slotCount 3, slot 0 at 0 and slot 1 at 25 gives targets[0] = 11.
                        while (GameContext.session.battle.fight.enemyStats[role.targets[0] - 10][0] <= 0 && role.targets[0] - 10 < GameContext.session.battle.fight.slotCount - 1) {
                            ++role.targets[0];
                        }
                    }
                    // TouchButtons state 3 is set on each entry into a sub-screen from this menu;
                    // the back paths reset it to 0 only when turnIndex is 0.
                    GameContext.session.battle.fight.subState = 1;
                    TouchButtons.setState(3);
                }
                else if (GameContext.session.battle.fight.menuIndex == 0) {
                    // The skill cursor always starts on the first skill when the list is opened
                    // from the menu.
                    GameContext.session.battle.fight.subCursor = 0;
                    GameContext.session.battle.fight.subState = 2;
                    TouchButtons.setState(3);
                }
                else if (GameContext.session.battle.fight.menuIndex == 2) {
                    // Unlike the skill list, itemCursor is not reset here, so the item list
                    // reopens at its last position.
                    GameContext.session.battle.fight.subState = 3;
                    TouchButtons.setState(3);
                }
                else if (GameContext.session.battle.fight.menuIndex == 4) {
                    // Entry 4 tries to escape. Boss fights never allow it; otherwise the chance is
                    // 66 or 33 percent, as chosen below.
                    boolean escaped = false;
                    String resultText = null;
                    if (!GameContext.session.battle.fight.isBoss) {
                        System.out.println("非BOSS战可以逃跑");
                        System.out.println("根据概率逃跑");
                        // Party side is the integer mean of getCritRate over every unit in units,
                        // with no check on baseStats[3]. Enemy side is column 6 of each enemyStats
                        // row, summed and then divided by the row count in the comparison.
                        int partyCritSum = 0;
                        int enemyCritSum = 0;
                        int escapeChance = 0;
                        for (int i = 0; i < GameContext.session.battle.fight.units.length; ++i) {
                            partyCritSum += GameContext.session.battle.fight.units[i].getCritRate();
                        }
                        final int partyCritAverage = partyCritSum / GameContext.session.battle.fight.units.length;
                        for (int j = 0; GameContext.session.battle.fight.enemyStats != null && j < GameContext.session.battle.fight.enemyStats.length; ++j) {
                            enemyCritSum += GameContext.session.battle.fight.enemyStats[j][6];
                        }
                        // Escape chance in percent, better when the party's average beats the enemies'
                        if (partyCritAverage >= enemyCritSum / GameContext.session.battle.fight.enemyStats.length) {
                            escapeChance = 66;
                        }
                        else {
                            escapeChance = 33;
                        }
                        // A new generator is made and seeded from the clock on each attempt.
                        final Random random = new Random();
                        random.setSeed(System.currentTimeMillis());
                        // Dividing a non-negative int by 21474836 gives 0 to 100, and the roll
                        // succeeds when that result is at most escapeChance. Example: nextInt
                        // 1,000,000,000 gives 46, so it escapes at 66 and fails at 33. The isBoss
                        // test repeats the check made above.
                        if (Math.abs(random.nextInt()) / 21474836 <= escapeChance && !GameContext.session.battle.fight.isBoss) {
                            escaped = true;
                        }
                        else {
                            resultText = "逃跑失败";
                        }
                    }
                    else {
                        System.out.println("逃跑无效");
                        escaped = false;
                        resultText = "逃跑无效";
                    }
                    // On failure every unit is set to command 3 and the message shows for
                    // 50 delay ticks before endFight runs.
                    if (!escaped) {
                        System.out.println("逃跑失败");
                        for (int k = 0; k < GameContext.session.battle.fight.units.length; ++k) {
                            GameContext.session.battle.fight.units[k].command = 3;
                        }
                        GameContext.session.battle.fight.resultText = resultText;
                        GameContext.session.battle.fight.resultDelay = 50;
                        // resultText, resultDelay and battleOver are all set before endFight is
                        // called.
                        GameContext.session.battle.fight.battleOver = true;
                        GameContext.session.battle.fight.endFight();
                        return;
                    }
                    System.out.println("逃跑成功");
                    // A successful escape sets nextScene 1 and closes the battle like a finished
                    // fight, but does not call setPhase(0).
                    GameContext.session.battle.nextScene = 1;
                    GameContext.session.battle.clearBattle();
                    if (GameMIDlet.self.unloadBeforeBattle) {
                        GameContext.session.battle.unloadBattle();
                    }
                    else {
                        GameContext.session.battle.loadBattle();
                    }
                }
                else if (GameContext.session.battle.fight.menuIndex == 3) {
                    // Entry 3 ends command input for everyone: all units get command 0 and
                    // the fight resolves.
                    GameContext.session.battle.fight.waiting = true;
                    GameContext.session.battle.fight.finished = true;
                    for (int l = 0; l < GameContext.session.battle.fight.units.length; ++l) {
                        GameContext.session.battle.fight.units[l].command = 0;
                    }
                    // turnIndex is not advanced, so the remaining units' turns are skipped.
                    GameContext.session.battle.fight.endFight();
                }
            }
            else if (action == Canvas.UP) {
                // UP from any entry in the middle row goes to 3; from 4 it returns to the centre;
                // from 3 it stays.
                switch (GameContext.session.battle.fight.menuIndex) {
                    case 0:
                    case 1:
                    case 2: {
                        GameContext.session.battle.fight.menuIndex = 3;
                        break;
                    }
                    case 4: {
                        GameContext.session.battle.fight.menuIndex = 1;
                        break;
                    }
                }
            }
            else if (action == Canvas.DOWN) {
                // DOWN from the middle row goes to 4; from 3 it returns to the centre; from 4 it
                // stays.
                switch (GameContext.session.battle.fight.menuIndex) {
                    case 0:
                    case 1:
                    case 2: {
                        GameContext.session.battle.fight.menuIndex = 4;
                        break;
                    }
                    case 3: {
                        GameContext.session.battle.fight.menuIndex = 1;
                        break;
                    }
                }
            }
            else if (action == Canvas.LEFT) {
                // LEFT from 1, 3 or 4 lands on 0 and from 2 on the centre; 0 stays.
                switch (GameContext.session.battle.fight.menuIndex) {
                    case 1:
                    case 3: {
                        GameContext.session.battle.fight.menuIndex = 0;
                        break;
                    }
                    case 2: {
                        GameContext.session.battle.fight.menuIndex = 1;
                        break;
                    }
                    case 4: {
                        GameContext.session.battle.fight.menuIndex = 0;
                        break;
                    }
                }
            }
            else if (action == Canvas.RIGHT) {
                // RIGHT from 0 lands on the centre and from 1, 3 or 4 on 2; 2 stays.
                switch (GameContext.session.battle.fight.menuIndex) {
                    case 0: {
                        GameContext.session.battle.fight.menuIndex = 1;
                        break;
                    }
                    case 1:
                    case 3:
                    case 4: {
                        GameContext.session.battle.fight.menuIndex = 2;
                        break;
                    }
                }
            }
            else if (action == keyPound) {
                // Pound steps back to the previous position in the order and reopens its menu on
                // entry 1. Dead units are not skipped when going back, and the command that unit
                // already stored stays until it confirms again.
                if (GameContext.session.battle.fight.turnIndex > 0) {
                    --GameContext.session.battle.fight.turnIndex;
                    // activeUnit is kept equal to order[turnIndex]; every path that moves
                    // turnIndex sets both.
                    GameContext.session.battle.fight.activeUnit = GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex];
                    GameContext.session.battle.fight.menuIndex = 1;
                    if (GameContext.session.battle.fight.turnIndex == 0) {
                        TouchButtons.setState(0);
                    }
                }
                else {
                    // At the first unit there is no previous turn, so only the touch state is
                    // reset.
                    TouchButtons.setState(0);
                }
                // dragX and dragY are cleared on every pound, whether or not the turn moved.
                GameContext.session.battle.fight.dragX = 0;
                GameContext.session.battle.fight.dragY = 0;
            }
        }
        else if (GameContext.session.battle.fight.subState == 1) {
            // subState 1 is the enemy target cursor opened from menu entry 1; targets[0] holds 10
            // plus the slot.
            final Role role = GameContext.session.battle.fight.units[GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex]];
            if (action == keyStar || action == Canvas.FIRE) {
                // Command 0 is stored for this unit, and then the turn advances.
                role.command = 0;
                // Turn advance: endFight runs at the last position. Otherwise turnIndex moves on,
                // and if that unit's baseStats[3] is zero or less, the scan looks further along
                // for one above zero. Example: order {0,1,2}, turnIndex 0, unit 1 at 0 and unit 2
                // at 12 gives turnIndex 2. If no such unit remains, endFight runs.
                if (GameContext.session.battle.fight.turnIndex >= GameContext.session.battle.fight.order.length - 1) {
                    GameContext.session.battle.fight.endFight();
                }
                else {
                    ++GameContext.session.battle.fight.turnIndex;
                    GameContext.session.battle.fight.activeUnit = GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex];
                    if (GameContext.session.battle.fight.units[GameContext.session.battle.fight.activeUnit].baseStats[3] <= 0) {
                        boolean foundAlive = false;
                        for (int next = GameContext.session.battle.fight.turnIndex + 1; next < GameContext.session.battle.fight.order.length; ++next) {
                            if (GameContext.session.battle.fight.units[GameContext.session.battle.fight.order[next]].baseStats[3] > 0) {
                                GameContext.session.battle.fight.turnIndex = (byte)next;
                                GameContext.session.battle.fight.activeUnit = GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex];
                                foundAlive = true;
                                break;
                            }
                        }
                        if (foundAlive) {
                            // Back to the menu for the new unit, with the cursor on entry 1.
                            GameContext.session.battle.fight.subState = 0;
                            GameContext.session.battle.fight.menuIndex = 1;
                        }
                        else {
                            GameContext.session.battle.fight.endFight();
                        }
                    }
                    else {
                        GameContext.session.battle.fight.subState = 0;
                        GameContext.session.battle.fight.menuIndex = 1;
                    }
                }
            }
            else if (action == Canvas.UP) {
                // UP moves to the previous slot and keeps going past slots at zero or less,
                // stopping at slot 0 even if that slot is one of them, so the cursor can rest on
                // such a slot only at either end.
                if (role.targets[0] > 10) {
                    --role.targets[0];
                    while (GameContext.session.battle.fight.enemyStats[role.targets[0] - 10][0] <= 0 && role.targets[0] - 10 > 0) {
                        --role.targets[0];
                    }
                }
            }
            else if (action == Canvas.DOWN) {
                // DOWN mirrors UP and is bounded by slotCount - 1.
                if (role.targets[0] - 10 < GameContext.session.battle.fight.slotCount - 1) {
                    ++role.targets[0];
                    while (GameContext.session.battle.fight.enemyStats[role.targets[0] - 10][0] <= 0 && role.targets[0] - 10 < GameContext.session.battle.fight.slotCount - 1) {
                        ++role.targets[0];
                    }
                }
            }
            else if (action == keyPound) {
                // Back to the command menu; the chosen target stays in targets for the next visit.
                GameContext.session.battle.fight.subState = 0;
                GameContext.session.battle.fight.dragX = 0;
                GameContext.session.battle.fight.dragY = 0;
            }
        }
        else if (GameContext.session.battle.fight.subState == 2) {
            // confirmed is cleared on every key in the skill list, the back key included.
            GameContext.session.battle.fight.confirmed = false;
            final Role role = GameContext.session.battle.fight.units[GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex]];
            // With no skills, only the back key below has any effect.
            if (role.skillIds != null) {
                if (action == keyStar || action == Canvas.FIRE) {
                    boolean affordable = false;
                    final byte skillId = role.skillIds[GameContext.session.battle.fight.subCursor];
                    // Skill id 9 is paid from baseStats[3] and needs strictly more than the cost.
                    // Every other id is paid from baseStats[5], which must be at least the cost
                    // and above zero, so a zero-cost skill still needs some. Example: baseStats[5]
                    // 8 passes with cost 8 and fails with cost 9.
                    if (skillId == 9) {
                        affordable = (role.baseStats[3] > GameUtil.calcHpCost(role, GameContext.session.battle.fight.costTable, role.skillIds[GameContext.session.battle.fight.subCursor]));
                    }
                    else {
                        affordable = (role.baseStats[5] >= GameUtil.calcMpCost(role, GameContext.session.battle.fight.costTable, role.skillIds[GameContext.session.battle.fight.subCursor]) && role.baseStats[5] > 0);
                    }
                    // An unaffordable skill leaves the screen unchanged, with no message.
                    if (affordable) {
                        // Skills blocked by an active status leave the menu untouched
                        if (role.skill4Wait > 0 && skillId == 4) {
                            return;
                        }
                        if (role.skill10Wait > 0 && skillId == 10) {
                            return;
                        }
                        if (role.skill11Wait > 0 && skillId == 11) {
                            return;
                        }
                        if (role.skill12Wait > 0 && skillId == 12) {
                            return;
                        }
                        // skillIndex records the chosen slot. kindTable and targetTable are
                        // indexed by skill id minus 1, so ids start at 1.
                        role.skillIndex = GameContext.session.battle.fight.subCursor;
                        // Kind 2 aims at enemies. A single-target skill (targetTable 1) gets the
                        // enemy cursor on the first slot above zero. The exception is id 1 when
                        // its equipment entry reports ready, which, like an area skill, gets
                        // buildTargets() instead.
                        if (GameContext.session.battle.fight.kindTable[role.skillIds[role.skillIndex] - 1] == 2) {
                            if (GameContext.session.battle.fight.targetTable[role.skillIds[role.skillIndex] - 1] == 1 && (role.skillIds[role.skillIndex] != 1 || !role.equipment[role.skillIndex].isReady())) {
                                role.targets = new byte[] { 10 };
                                while (GameContext.session.battle.fight.enemyStats[role.targets[0] - 10][0] <= 0 && role.targets[0] - 10 < GameContext.session.battle.fight.slotCount - 1) {
                                    ++role.targets[0];
                                }
                            }
                            else {
                                role.targets = GameContext.session.battle.fight.buildTargets();
                            }
                            GameContext.session.battle.fight.subState = 21;
                        }
                        else if (GameContext.session.battle.fight.kindTable[role.skillIds[role.skillIndex] - 1] == 1) {
                            // Kind 1 aims at the party. A single-target skill aims at the acting
                            // unit, unless it is id 2, 3 or 4 with ready equipment, which then
                            // covers every unit; any other target value also covers every unit.
                            if (GameContext.session.battle.fight.targetTable[role.skillIds[role.skillIndex] - 1] == 1) {
                                final boolean readySkill2 = role.skillIds[role.skillIndex] == 2 && role.equipment[role.skillIndex].isReady();
                                final boolean readySkill3 = role.skillIds[role.skillIndex] == 3 && role.equipment[role.skillIndex].isReady();
                                final boolean readySkill4 = role.skillIds[role.skillIndex] == 4 && role.equipment[role.skillIndex].isReady();
                                if (!readySkill2 && !readySkill3 && !readySkill4) {
                                    role.targets = new byte[1];
                                    // The index comes from order, so the self target is an index
                                    // into units[], not a turn position.
                                    role.targets[0] = GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex];
                                }
                                else {
                                    role.targets = new byte[GameContext.session.battle.fight.units.length];
                                    for (int target = 0; target < GameContext.session.battle.fight.units.length; ++target) {
                                        role.targets[target] = (byte)target;
                                    }
                                }
                            }
                            else {
                                role.targets = new byte[GameContext.session.battle.fight.units.length];
                                for (int target = 0; target < GameContext.session.battle.fight.units.length; ++target) {
                                    role.targets[target] = (byte)target;
                                }
                            }
                            // A kind other than 1 or 2 sets nothing and stays in the skill list.
                            GameContext.session.battle.fight.subState = 21;
                        }
                    }
                }
                else if (action == Canvas.UP) {
                    // UP and DOWN jump by cursorStep and clamp at the ends; LEFT and RIGHT move by
                    // one and wrap. Example: 5 skills, cursorStep 2, subCursor 3, DOWN: 5 is past
                    // index 4, so it clamps to 4.
                    if (GameContext.session.battle.fight.subCursor - GameContext.session.battle.fight.cursorStep >= 0) {
                        GameContext.session.battle.fight.subCursor -= GameContext.session.battle.fight.cursorStep;
                    }
                    else {
                        GameContext.session.battle.fight.subCursor = 0;
                    }
                    // skillIndex follows the cursor on every move, not only on confirm.
                    role.skillIndex = GameContext.session.battle.fight.subCursor;
                }
                else if (action == Canvas.DOWN) {
                    if (GameContext.session.battle.fight.subCursor + GameContext.session.battle.fight.cursorStep <= role.skillIds.length - 1) {
                        GameContext.session.battle.fight.subCursor += GameContext.session.battle.fight.cursorStep;
                    }
                    else {
                        GameContext.session.battle.fight.subCursor = (byte)(role.skillIds.length - 1);
                    }
                    role.skillIndex = GameContext.session.battle.fight.subCursor;
                }
                else if (action == Canvas.LEFT) {
                    if (GameContext.session.battle.fight.subCursor <= 0) {
                        GameContext.session.battle.fight.subCursor = (byte)(role.skillIds.length - 1);
                    }
                    else {
                        --GameContext.session.battle.fight.subCursor;
                    }
                    role.skillIndex = GameContext.session.battle.fight.subCursor;
                }
                else if (action == Canvas.RIGHT) {
                    if (GameContext.session.battle.fight.subCursor >= role.skillIds.length - 1) {
                        GameContext.session.battle.fight.subCursor = 0;
                    }
                    else {
                        ++GameContext.session.battle.fight.subCursor;
                    }
                    role.skillIndex = GameContext.session.battle.fight.subCursor;
                }
            }
            // Back to the menu with the skill cursor reset; this runs even when skillIds is null.
            if (action == keyPound) {
                GameContext.session.battle.fight.subState = 0;
                GameContext.session.battle.fight.subCursor = 0;
            }
            // Drag offsets are cleared on every key in the skill list.
            GameContext.session.battle.fight.dragX = 0;
            GameContext.session.battle.fight.dragY = 0;
        }
        else if (GameContext.session.battle.fight.subState == 21) {
            // subState 21 confirms or adjusts the targets built in the skill list.
            final Role role = GameContext.session.battle.fight.units[GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex]];
            if (role.skillIds != null) {
                if (action == keyStar || action == Canvas.FIRE) {
                    // Command 1 is stored and the turn advances as in subState 1.
                    role.command = 1;
                    if (GameContext.session.battle.fight.turnIndex >= GameContext.session.battle.fight.order.length - 1) {
                        GameContext.session.battle.fight.endFight();
                    }
                    else {
                        ++GameContext.session.battle.fight.turnIndex;
                        GameContext.session.battle.fight.activeUnit = GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex];
                        if (GameContext.session.battle.fight.units[GameContext.session.battle.fight.activeUnit].baseStats[3] <= 0) {
                            boolean foundAlive = false;
                            for (int next = GameContext.session.battle.fight.turnIndex + 1; next < GameContext.session.battle.fight.order.length; ++next) {
                                if (GameContext.session.battle.fight.units[GameContext.session.battle.fight.order[next]].baseStats[3] > 0) {
                                    GameContext.session.battle.fight.turnIndex = (byte)next;
                                    GameContext.session.battle.fight.activeUnit = GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex];
                                    foundAlive = true;
                                    break;
                                }
                            }
                            if (foundAlive) {
                                GameContext.session.battle.fight.subState = 0;
                                GameContext.session.battle.fight.menuIndex = 1;
                            }
                            else {
                                GameContext.session.battle.fight.endFight();
                            }
                        }
                        else {
                            GameContext.session.battle.fight.subState = 0;
                            GameContext.session.battle.fight.menuIndex = 1;
                        }
                    }
                }
                else if (action == Canvas.UP) {
                    // The cursor moves only for single-target skills; area selections are fixed.
                    // The kind is read at subCursor, which the confirm above copied into
                    // skillIndex.
                    if (GameContext.session.battle.fight.targetTable[role.skillIds[role.skillIndex] - 1] == 1) {
                        // Enemy targets skip slots at zero or less, as in subState 1.
                        if (GameContext.session.battle.fight.kindTable[role.skillIds[GameContext.session.battle.fight.subCursor] - 1] == 2) {
                            if (role.targets[0] > 10) {
                                --role.targets[0];
                                while (GameContext.session.battle.fight.enemyStats[role.targets[0] - 10][0] <= 0 && role.targets[0] - 10 > 0) {
                                    --role.targets[0];
                                }
                            }
                        }
                        else if (GameContext.session.battle.fight.kindTable[role.skillIds[GameContext.session.battle.fight.subCursor] - 1] == 1 && role.targets[0] > 0) {
                            // Party targets move one unit index at a time, down to 0, without
                            // skipping units at zero or less.
                            --role.targets[0];
                        }
                    }
                }
                else if (action == Canvas.DOWN && GameContext.session.battle.fight.targetTable[role.skillIds[role.skillIndex] - 1] == 1) {
                    if (GameContext.session.battle.fight.kindTable[role.skillIds[GameContext.session.battle.fight.subCursor] - 1] == 2) {
                        if (role.targets[0] - 10 < GameContext.session.battle.fight.slotCount - 1) {
                            ++role.targets[0];
                            while (GameContext.session.battle.fight.enemyStats[role.targets[0] - 10][0] <= 0 && role.targets[0] - 10 < GameContext.session.battle.fight.slotCount - 1) {
                                ++role.targets[0];
                            }
                        }
                    }
                    else if (GameContext.session.battle.fight.kindTable[role.skillIds[GameContext.session.battle.fight.subCursor] - 1] == 1 && role.targets[0] < GameContext.session.battle.fight.units.length - 1) {
                        // The upper bound for party targets is units.length - 1.
                        ++role.targets[0];
                    }
                }
            }
            // Back returns to the skill list with subCursor kept, so the same skill is still
            // highlighted; targets is rebuilt on the next confirm there.
            if (action == keyPound) {
                GameContext.session.battle.fight.subState = 2;
            }
        }
        else if (GameContext.session.battle.fight.subState == 3) {
            final Role role = GameContext.session.battle.fight.units[GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex]];
            // subState 3 is the item list. Column 0 of each itemList row is a 1-based id into
            // GameData.itemType and itemTarget, and column 1 must be above zero for the row to be
            // picked.
            if (GameContext.session.battle.fight.itemList != null) {
                if (action == keyStar || action == Canvas.FIRE) {
                    if (GameContext.session.battle.fight.itemList[GameContext.session.battle.fight.itemCursor][1] > 0) {
                        // itemIndex records the row, as skillIndex does for skills.
                        role.itemIndex = GameContext.session.battle.fight.itemCursor;
                        // Type 1 items aim at the party and type 2 at enemies. Target 1 means a
                        // single target; any other value means all targets.
                        if (GameData.itemType[GameContext.session.battle.fight.itemList[GameContext.session.battle.fight.itemCursor][0] - 1] == 1) {
                            // A single-target party item aims at the acting unit; any other target
                            // value covers every unit.
                            if (GameData.itemTarget[GameContext.session.battle.fight.itemList[GameContext.session.battle.fight.itemCursor][0] - 1] == 1) {
                                role.targets = new byte[1];
                                role.targets[0] = GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex];
                            }
                            else {
                                role.targets = new byte[GameContext.session.battle.fight.units.length];
                                for (int target = 0; target < GameContext.session.battle.fight.units.length; ++target) {
                                    role.targets[target] = (byte)target;
                                }
                            }
                        }
                        if (GameData.itemType[GameContext.session.battle.fight.itemList[GameContext.session.battle.fight.itemCursor][0] - 1] == 2) {
                            // A single-target enemy item starts on the first enemy slot above
                            // zero, as in subState 1; an area enemy item uses buildTargets().
                            if (GameData.itemTarget[GameContext.session.battle.fight.itemList[GameContext.session.battle.fight.itemCursor][0] - 1] == 1) {
                                role.targets = new byte[] { 10 };
                                while (GameContext.session.battle.fight.enemyStats[role.targets[0] - 10][0] <= 0 && role.targets[0] - 10 < GameContext.session.battle.fight.slotCount - 1) {
                                    ++role.targets[0];
                                }
                            }
                            else {
                                role.targets = GameContext.session.battle.fight.buildTargets();
                            }
                        }
                        // subState 31 is entered even when the type is neither 1 nor 2, and then
                        // targets keeps whatever it held before.
                        GameContext.session.battle.fight.subState = 31;
                    }
                }
                else if (action == Canvas.UP) {
                    // Movement follows the skill list rules: itemStep for UP and DOWN with
                    // clamping, one step with wrapping for LEFT and RIGHT.
                    if (GameContext.session.battle.fight.itemCursor - GameContext.session.battle.fight.itemStep >= 0) {
                        GameContext.session.battle.fight.itemCursor -= GameContext.session.battle.fight.itemStep;
                    }
                    else {
                        GameContext.session.battle.fight.itemCursor = 0;
                    }
                }
                else if (action == Canvas.DOWN) {
                    if (GameContext.session.battle.fight.itemCursor + GameContext.session.battle.fight.itemStep <= GameContext.session.battle.fight.itemList.length - 1) {
                        GameContext.session.battle.fight.itemCursor += GameContext.session.battle.fight.itemStep;
                    }
                    else {
                        GameContext.session.battle.fight.itemCursor = (byte)(GameContext.session.battle.fight.itemList.length - 1);
                    }
                }
                else if (action == Canvas.LEFT) {
                    if (GameContext.session.battle.fight.itemCursor <= 0) {
                        GameContext.session.battle.fight.itemCursor = (byte)(GameContext.session.battle.fight.itemList.length - 1);
                    }
                    else {
                        --GameContext.session.battle.fight.itemCursor;
                    }
                }
                else if (action == Canvas.RIGHT) {
                    if (GameContext.session.battle.fight.itemCursor >= GameContext.session.battle.fight.itemList.length - 1) {
                        GameContext.session.battle.fight.itemCursor = 0;
                    }
                    else {
                        ++GameContext.session.battle.fight.itemCursor;
                    }
                }
            }
            // Back to the menu; itemCursor is kept, unlike the skill cursor.
            if (action == keyPound) {
                GameContext.session.battle.fight.subState = 0;
            }
            // Drag offsets are cleared on every key in the item list.
            GameContext.session.battle.fight.dragX = 0;
            GameContext.session.battle.fight.dragY = 0;
        }
        else if (GameContext.session.battle.fight.subState == 31) {
            final Role role = GameContext.session.battle.fight.units[GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex]];
            // subState 31 confirms or adjusts item targets; nothing here runs while itemList is
            // null, including the back key.
            if (GameContext.session.battle.fight.itemList != null) {
                if (action == keyStar || action == Canvas.FIRE) {
                    // Command 2 is stored and the turn advances as in subState 1.
                    role.command = 2;
                    if (GameContext.session.battle.fight.turnIndex >= GameContext.session.battle.fight.order.length - 1) {
                        GameContext.session.battle.fight.endFight();
                    }
                    else {
                        ++GameContext.session.battle.fight.turnIndex;
                        GameContext.session.battle.fight.activeUnit = GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex];
                        if (GameContext.session.battle.fight.units[GameContext.session.battle.fight.activeUnit].baseStats[3] <= 0) {
                            boolean foundAlive = false;
                            for (int next = GameContext.session.battle.fight.turnIndex + 1; next < GameContext.session.battle.fight.order.length; ++next) {
                                if (GameContext.session.battle.fight.units[GameContext.session.battle.fight.order[next]].baseStats[3] > 0) {
                                    GameContext.session.battle.fight.turnIndex = (byte)next;
                                    GameContext.session.battle.fight.activeUnit = GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex];
                                    foundAlive = true;
                                    break;
                                }
                            }
                            if (foundAlive) {
                                GameContext.session.battle.fight.subState = 0;
                                GameContext.session.battle.fight.menuIndex = 1;
                            }
                            else {
                                GameContext.session.battle.fight.endFight();
                            }
                        }
                        else {
                            GameContext.session.battle.fight.subState = 0;
                            GameContext.session.battle.fight.menuIndex = 1;
                        }
                    }
                }
                else if (action == Canvas.UP) {
                    // Only single-target items move the cursor. Party items step through unit
                    // indices and stop at 0; enemy items skip slots at zero or less, as in
                    // subState 1.
                    if (GameData.itemTarget[GameContext.session.battle.fight.itemList[GameContext.session.battle.fight.itemCursor][0] - 1] == 1) {
                        if (GameData.itemType[GameContext.session.battle.fight.itemList[GameContext.session.battle.fight.itemCursor][0] - 1] == 1) {
                            if (role.targets[0] > 0) {
                                --role.targets[0];
                            }
                            else {
                                role.targets[0] = 0;
                            }
                        }
                        else if (GameData.itemType[GameContext.session.battle.fight.itemList[GameContext.session.battle.fight.itemCursor][0] - 1] == 2 && role.targets[0] > 10) {
                            --role.targets[0];
                            while (GameContext.session.battle.fight.enemyStats[role.targets[0] - 10][0] <= 0 && role.targets[0] - 10 > 0) {
                                --role.targets[0];
                            }
                        }
                    }
                }
                else if (action == Canvas.DOWN) {
                    // DOWN stops party items at units.length - 1.
                    if (GameData.itemTarget[GameContext.session.battle.fight.itemList[GameContext.session.battle.fight.itemCursor][0] - 1] == 1) {
                        if (GameData.itemType[GameContext.session.battle.fight.itemList[GameContext.session.battle.fight.itemCursor][0] - 1] == 1) {
                            if (role.targets[0] < GameContext.session.battle.fight.units.length - 1) {
                                ++role.targets[0];
                            }
                            else {
                                role.targets[0] = (byte)(GameContext.session.battle.fight.units.length - 1);
                            }
                        }
                        else if (GameData.itemType[GameContext.session.battle.fight.itemList[GameContext.session.battle.fight.itemCursor][0] - 1] == 2 && role.targets[0] - 10 < GameContext.session.battle.fight.slotCount - 1) {
                            ++role.targets[0];
                            while (GameContext.session.battle.fight.enemyStats[role.targets[0] - 10][0] <= 0 && role.targets[0] - 10 < GameContext.session.battle.fight.slotCount - 1) {
                                ++role.targets[0];
                            }
                        }
                    }
                }
                else if (action == keyPound) {
                    // Back to the item list, with itemCursor kept on the same row.
                    GameContext.session.battle.fight.subState = 3;
                }
            }
        }
    }
    
    /**
     * Handles a touch at x, y. Only a button of kind 2 during command input (state 1) does
     * anything, and it performs the back step of the current subState, as the pound key does. It
     * differs in that it leaves dragX and dragY alone and also resets the touch state when the
     * menu is for the first unit.
     */
    public static void handleTouchAction(final int x, final int y) {
        if (GameContext.session.battle.mode != 4 || GameContext.session.battle.fight.active != 1) {
            return;
        }
        final TouchArea buttonAt = TouchButtons.findButtonAt(x, y);
        if (buttonAt == null) {
            return;
        }
        // Buttons of any other kind are ignored here.
        if (buttonAt.kind != 2) {
            return;
        }
        if (GameContext.session.battle.fight.state != 1) {
            return;
        }
        if (GameContext.session.battle.fight.subState == 0) {
            // At the first unit there is nowhere to go back to; the touch state is reset and
            // nothing else changes.
            if (GameContext.session.battle.fight.turnIndex <= 0) {
                TouchButtons.setState(0);
                return;
            }
            // Same step back as the pound key in subState 0: the previous unit in order, with the
            // menu on entry 1.
            --GameContext.session.battle.fight.turnIndex;
            GameContext.session.battle.fight.activeUnit = GameContext.session.battle.fight.order[GameContext.session.battle.fight.turnIndex];
            GameContext.session.battle.fight.menuIndex = 1;
            if (GameContext.session.battle.fight.turnIndex == 0) {
                TouchButtons.setState(0);
            }
        }
        else if (GameContext.session.battle.fight.subState == 1) {
            GameContext.session.battle.fight.subState = 0;
            // The key path for this subState leaves TouchButtons alone; here the touch state
            // returns to 0 when the menu is for the first unit.
            if (GameContext.session.battle.fight.turnIndex == 0) {
                TouchButtons.setState(0);
            }
        }
        else if (GameContext.session.battle.fight.subState == 2) {
            GameContext.session.battle.fight.subState = 0;
            // Resets subCursor, as the key path does.
            GameContext.session.battle.fight.subCursor = 0;
            if (GameContext.session.battle.fight.turnIndex == 0) {
                TouchButtons.setState(0);
            }
        }
        else if (GameContext.session.battle.fight.subState == 21) {
            // Back from skill targets to the skill list, keeping subCursor.
            GameContext.session.battle.fight.subState = 2;
        }
        else if (GameContext.session.battle.fight.subState == 3) {
            // itemCursor is kept, as in the key path.
            GameContext.session.battle.fight.subState = 0;
            if (GameContext.session.battle.fight.turnIndex == 0) {
                TouchButtons.setState(0);
            }
        }
        else if (GameContext.session.battle.fight.subState == 31) {
            // Back from item targets to the item list.
            GameContext.session.battle.fight.subState = 3;
        }
    }
}
