/**
 * One fight: the party's units, the enemies' stats, the commands chosen through
 * BattleKeyHandler and the rounds they lead to. States: 1 commands, 2 the party's results, 3 the
 * enemies' results, 4 reward pages, 5 drop pages, 6 the choice after the party falls.
 */
public final class Fight {
    /**
     * 1 while the fight runs; update does nothing at any other value. Battle.clearBattle and
     * confirm's return-to-cover choice set it to 0.
     */
    public byte active;
    public byte state;
    public byte subState;
    public byte menuIndex;
    /**
     * An index into order, which maps each turn to a unit index; begin fills order as 0, 1, 2 and
     * so on.
     */
    public byte turnIndex;
    public byte activeUnit;
    public byte subCursor;
    // row length of the skill and item lists
    public byte cursorStep = 2;
    public byte itemCursor;
    public byte itemStep = 2;
    public byte slotCount;
    public byte scroll;
    public byte rewardPos;
    public byte dropIndex;
    // {experience, money}
    public short[] rewards;
    // item ids
    public short[] dropList;
    public boolean isBoss;
    public boolean waiting;
    /**
     * When this is set as endFight starts, the previous resultText is put in front of the new
     * results. begin and endFight both clear it.
     */
    public boolean battleOver;
    public boolean finished;
    public boolean confirmed;
    public Role[] units;
    public byte[] order;
    // per enemy slot: hp, max hp, attack, defense, experience, money, crit, id
    public short[][] enemyStats;
    public short[][] costTable;
    public byte[] kindTable;
    public byte[] targetTable;
    // {item id, count} of the bag's items that work in a fight
    public short[][] itemList;
    public String resultText;
    public short resultDelay;
    public short dragX;
    public short dragY;
    public short[] enemyIds;
    // each unit's HP and MP when the fight began, for fighting again
    private int[][] startPoints;

    public static String[] enemyNames;
    public static String[] enemyImages;
    public static short[][] enemyTable;

    /**
     * enemyNames is assigned only after every section has been parsed. Its null check therefore
     * skips loading only after a complete load.
     */
    public static void loadEnemies() {
        if (enemyNames != null) {
            return;
        }
        String text = ImageLoader.readText("/txt/enemies.txt");
        int count = ImageLoader.countSections(text, "enemy");
        String[] names = new String[count];
        enemyImages = new String[count];
        enemyTable = new short[count][];
        for (int i = 0; i < count; i++) {
            String section = ImageLoader.extractSection(text, "enemy" + (i + 1) + ":", "end");
            names[i] = ImageLoader.readValue(section, "name");
            enemyImages[i] = ImageLoader.readValue(section, "image");
            enemyTable[i] = ImageLoader.parseList(ImageLoader.readValue(section, "stats"));
        }
        enemyNames = names;
    }

    /**
     * Sets the fight up: the party against the given enemies, the party's first living member to
     * choose first.
     */
    public void begin(short[] enemies) {
        loadEnemies();
        Equipment.loadData();
        GameData.loadItemText();
        enemyIds = enemies;
        // units is the party array itself, so the HP and MP changes made during the fight go
        // straight to the party.
        units = GameData.roles;
        order = new byte[units.length];
        startPoints = new int[units.length][];
        for (int i = 0; i < units.length; i++) {
            order[i] = (byte) i;
            // Each member's HP (stat 3) and MP (stat 5) are saved here so confirm can restore them
            // for a rematch.
            startPoints[i] = new int[] { units[i].baseStats[3], units[i].baseStats[5] };
            units[i].targets = null;
            units[i].command = 0;
            units[i].skillIndex = 0;
            units[i].itemIndex = 0;
            units[i].skill4Wait = 0;
            units[i].skill10Wait = 0;
            units[i].skill11Wait = 0;
            units[i].skill12Wait = 0;
            units[i].loadAnimation();
        }
        slotCount = (byte) enemies.length;
        enemyStats = new short[slotCount][];
        for (int i = 0; i < slotCount; i++) {
            short[] row = enemyTable[enemies[i] - 1];
            // A table row begins with HP, which is copied twice as current and maximum, followed
            // by attack, defense, experience, money and crit; the enemy id goes last.
            enemyStats[i] = new short[] { row[0], row[0], row[1], row[2], row[3], row[4], row[5], enemies[i] };
        }
        kindTable = Equipment.kinds;
        targetTable = Equipment.targets;
        costTable = Equipment.costs;
        // Only a fight inside a level can be a boss fight, and only in the level's last scene.
        isBoss = GameData.level != null && GameData.isLastScene();
        rewards = null;
        dropList = null;
        rewardPos = 0;
        dropIndex = 0;
        scroll = 0;
        resultText = null;
        battleOver = false;
        active = 1;
        newRound();
    }

    /**
     * Command input again, the turn on the first living member; status counters go down by one.
     */
    private void newRound() {
        state = 1;
        subState = 0;
        menuIndex = 1;
        subCursor = 0;
        itemCursor = 0;
        waiting = false;
        finished = false;
        turnIndex = 0;
        // Dead members are skipped. The loop stops at the last index even if that member is dead,
        // so turnIndex never runs past order.
        while (units[order[turnIndex]].baseStats[3] <= 0 && turnIndex < order.length - 1) {
            turnIndex++;
        }
        activeUnit = order[turnIndex];
        for (int i = 0; i < units.length; i++) {
            Role unit = units[i];
            // Every wait counter drops by one each round but never below zero. A wait of 2 set in
            // one round reaches 0 two rounds later.
            unit.skill4Wait = (byte) Math.max(0, unit.skill4Wait - 1);
            unit.skill10Wait = (byte) Math.max(0, unit.skill10Wait - 1);
            unit.skill11Wait = (byte) Math.max(0, unit.skill11Wait - 1);
            unit.skill12Wait = (byte) Math.max(0, unit.skill12Wait - 1);
        }
        itemList = null;
        // itemList is rebuilt from the bag each round, keeping items whose itemType is not 0, one
        // row at a time. It stays null when there are none, and its counts are a copy taken at the
        // start of the round.
        for (int i = 0; GameData.itemsInBag != null && i < GameData.itemsInBag.length; i++) {
            short[] stack = GameData.itemsInBag[i];
            if (GameData.itemType[stack[0] - 1] != 0) {
                short[][] grown = new short[itemList == null ? 1 : itemList.length + 1][];
                if (itemList != null) {
                    System.arraycopy(itemList, 0, grown, 0, itemList.length);
                }
                grown[grown.length - 1] = new short[] { stack[0], stack[1] };
                itemList = grown;
            }
        }
        TouchButtons.setState(0);
    }

    /**
     * The slot of every living enemy, as target values (slot + 10).
     */
    public byte[] buildTargets() {
        byte[] targets = new byte[0];
        for (int i = 0; i < slotCount; i++) {
            if (enemyStats[i][0] > 0) {
                // For example, with living enemies in slots 0 and 2, the result is {10, 12}.
                targets = ImageLoader.appendByte(targets, (byte) (i + 10));
            }
        }
        return targets;
    }

    private int firstLivingEnemy() {
        for (int i = 0; i < slotCount; i++) {
            if (enemyStats[i][0] > 0) {
                return i;
            }
        }
        return -1;
    }

    private boolean partyDown() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].baseStats[3] > 0) {
                return false;
            }
        }
        return true;
    }

    private void hitEnemy(int slot, int damage, Role unit, StringBuffer text) {
        // A missing slot (-1) or a dead enemy is ignored. Damage is at least 1, and HP stops at 0.
        if (slot < 0 || enemyStats[slot][0] <= 0) {
            return;
        }
        damage = Math.max(1, damage);
        enemyStats[slot][0] = (short) Math.max(0, enemyStats[slot][0] - damage);
        text.append(unit.title + "→" + enemyNames[enemyStats[slot][7] - 1] + " -" + damage + " ");
    }

    private void healUnit(int index, int amount, StringBuffer text) {
        int[] stats = units[index].baseStats;
        // Dead members are not healed, and healing stops at maximum HP (stat 33). The text shows
        // the amount asked for, not the HP actually gained.
        if (stats[3] <= 0) {
            return;
        }
        stats[3] = Math.min(stats[33], stats[3] + Math.max(0, amount));
        text.append(units[index].title + " +" + amount + " ");
    }

    /**
     * Resolves the commands: each living member attacks, uses its skill at its level or an item,
     * or does nothing after a failed escape. The results then show for resultDelay frames.
     */
    public void endFight() {
        StringBuffer text = new StringBuffer();
        if (battleOver && resultText != null) {
            text.append(resultText + " ");
        }
        battleOver = false;
        finished = true;
        waiting = true;
        // Members act in order, and anyone who died earlier is skipped.
        for (int t = 0; t < order.length; t++) {
            Role unit = units[order[t]];
            if (unit.baseStats[3] <= 0) {
                continue;
            }
            byte[] targets = unit.targets;
            if (unit.command == 0) {
                // An attack uses the first target if it is an enemy value; otherwise, or if that
                // enemy is dead, it falls back to the first living enemy. Damage is attack (stat
                // 31) minus half the enemy's defense: 40 against 30 gives 25, and 10 against 30 is
                // raised to 1 by hitEnemy.
                int slot = targets != null && targets[0] >= 10 ? targets[0] - 10 : -1;
                if (slot < 0 || enemyStats[slot][0] <= 0) {
                    slot = firstLivingEnemy();
                }
                if (slot >= 0) {
                    hitEnemy(slot, unit.baseStats[31] - enemyStats[slot][3] / 2, unit, text);
                }
            } else if (unit.command == 1) {
                useSkill(unit, targets, text);
            } else if (unit.command == 2) {
                useItem(unit, targets, text);
            }
        }
        resultText = text.toString();
        // The results stay on screen for 50 calls of update before update moves on.
        resultDelay = 50;
        state = 2;
    }

    private void useSkill(Role unit, byte[] targets, StringBuffer text) {
        int id = unit.skillIds[unit.skillIndex];
        // Skill 9 costs HP and every other skill costs MP; GameUtil works out the amount from
        // costTable.
        if (id == 9) {
            unit.baseStats[3] -= GameUtil.calcHpCost(unit, costTable, id);
        } else {
            unit.baseStats[5] -= GameUtil.calcMpCost(unit, costTable, id);
        }
        text.append(Equipment.names[id - 1] + ":");
        for (int i = 0; targets != null && i < targets.length; i++) {
            // Kind 2 skills damage enemies, with targets given as slot + 10. Other kinds heal,
            // with targets given as member indices.
            if (kindTable[id - 1] == 2) {
                hitEnemy(targets[i] - 10, GameUtil.calcDamageWithBuffs(unit, Equipment.powers, id), unit, text);
            } else {
                healUnit(targets[i], GameUtil.calcScaledDamage(unit, Equipment.powers, id, 100), text);
            }
        }
        // Only skills 4, 10, 11 and 12 start a wait; the counter then goes down once per round in
        // newRound.
        byte rounds = Equipment.waitRounds[id - 1];
        if (id == 4) {
            unit.skill4Wait = rounds;
        } else if (id == 10) {
            unit.skill10Wait = rounds;
        } else if (id == 11) {
            unit.skill11Wait = rounds;
        } else if (id == 12) {
            unit.skill12Wait = rounds;
        }
    }

    private void useItem(Role unit, byte[] targets, StringBuffer text) {
        // itemIndex points into the itemList built at the start of the round. The bag count is
        // checked again because an earlier member may already have used the last one.
        int id = itemList[unit.itemIndex][0];
        if (GameData.itemCount(id) <= 0) {
            return;
        }
        GameData.removeItem(id);
        text.append(GameData.itemNames[id - 1] + ":");
        for (int i = 0; targets != null && i < targets.length; i++) {
            // Items of type 2 deal their power as damage; all other types heal by that amount.
            if (GameData.itemType[id - 1] == 2) {
                hitEnemy(targets[i] - 10, GameData.itemPower[id - 1], unit, text);
            } else {
                healUnit(targets[i], GameData.itemPower[id - 1], text);
            }
        }
    }

    /**
     * Each living enemy strikes a living member chosen at random.
     */
    private void enemyTurn() {
        StringBuffer text = new StringBuffer();
        // The loop stops once the whole party is down, so the target search below always finds a
        // living member.
        for (int i = 0; i < slotCount && !partyDown(); i++) {
            short[] enemy = enemyStats[i];
            if (enemy[0] <= 0) {
                continue;
            }
            // The search starts at a random member and steps forward, wrapping around. With three
            // members, a roll of 2 when member 2 is dead picks member 0.
            int target = GameData.random.nextInt(units.length);
            while (units[target].baseStats[3] <= 0) {
                target = (target + 1) % units.length;
            }
            // Damage is enemy attack minus half the target's defense (stat 32), at least 1. HP can
            // go below zero here.
            int damage = Math.max(1, enemy[2] - units[target].baseStats[32] / 2);
            units[target].baseStats[3] -= damage;
            text.append(enemyNames[enemy[7] - 1] + "→" + units[target].title + " -" + damage + " ");
        }
        GameData.refreshRoles(units);
        resultText = text.toString();
        resultDelay = 50;
        waiting = true;
        state = 3;
    }

    /**
     * After an encounter the party gains the enemies' experience and money (state 4); after a
     * level's scene the scene's drops go into the bag (state 5).
     */
    private void win() {
        // Outside a level, the rewards add up over every slot. For example, enemies worth 5 and 7
        // experience give 12, which is stored as a short for the reward pages.
        if (GameData.level == null) {
            int experience = 0;
            int money = 0;
            for (int i = 0; i < slotCount; i++) {
                experience += enemyStats[i][4];
                money += enemyStats[i][5];
            }
            rewards = new short[] { (short) experience, (short) money };
            GameScreen.updateRoles(units, experience);
            GameData.money += money;
            state = 4;
        } else {
            // Drops come from the level text under "drop" plus nextMap, and each listed item goes
            // into the bag once.
            dropList = ImageLoader.parseList(ImageLoader.readValue(GameData.levelText, "drop" + GameData.nextMap));
            for (int i = 0; i < dropList.length; i++) {
                GameData.addItem(dropList[i], 1);
            }
            if (isBoss) {
                GameData.level.done = true;
            }
            state = 5;
        }
        // The touch buttons switch to their second layout for the reward and drop pages; newRound
        // switches them back.
        TouchButtons.setState(1);
    }

    /**
     * One frame: results stay until their delay runs out or a key skips them, then the enemies
     * act, and then the next round, the rewards or the choice follow.
     */
    public void update() {
        // Only the result states, 2 and 3, advance over time; every other state waits for input.
        if (active != 1 || (state != 2 && state != 3)) {
            return;
        }
        if (resultDelay > 0) {
            resultDelay--;
        }
        if (waiting && resultDelay > 0) {
            return;
        }
        // After the party's results, the fight is won if no enemy lives, otherwise the enemies
        // act. After the enemies' results, the fight goes to the fall choice (state 6) if the
        // party is down, otherwise to a new round.
        if (state == 2) {
            if (firstLivingEnemy() < 0) {
                win();
            } else {
                enemyTurn();
            }
        } else if (partyDown()) {
            state = 6;
            scroll = 0;
            TouchButtons.setState(1);
        } else {
            newRound();
        }
    }

    /**
     * The choice after the party falls: 0 fights the same enemies again from the fight's start,
     * 1 goes back to the cover.
     */
    public void confirm() {
        // A rematch restores HP and MP from the start of the fight, then begin resets everything
        // else with the same enemy ids.
        if (scroll == 0) {
            for (int i = 0; i < units.length; i++) {
                units[i].baseStats[3] = startPoints[i][0];
                units[i].baseStats[5] = startPoints[i][1];
            }
            GameData.refreshRoles(units);
            begin(enemyIds);
        } else {
            // Going back to the cover ends the fight and battle mode and unloads the map before
            // the cover shows.
            active = 0;
            GameContext.session.battle.mode = 0;
            GameContext.world.map.unload();
            GameMIDlet.self.showCover();
        }
    }
}
