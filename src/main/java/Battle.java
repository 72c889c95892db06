/*
 * Runs the battle scene around one Fight. startBattle unloads the map when the MIDlet's flag asks
 * for it, sets the fight up with the enemy ids, loads images and switches the session into battle
 * mode with battle music. Each frame, update advances the phase counter and the fight, and paint
 * draws enemies in slots across the top, party members in a row below, and a bottom panel whose
 * content follows fight.state and subState. Images are cached by enemy id and by party member
 * across fights: unloadBattle drops them and reloads the map, while loadBattle keeps them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle scene: starts and ends fights, and draws the fight in front. BattleKeyHandler
 * drives its input.
 */
public final class Battle {
    // 4 while a fight takes input
    public byte mode;
    public Fight fight = new Fight();
    // where the last fight left for: 0 a level's next scene (the map after its boss), 1 the map
    // after an escape, 2 the map after a win
    public byte nextScene;
    // frames since the scene began; its title shows for the first 20
    public int phase;
    // images by enemy id, and by party member for those without a battle animation
    public Image[] enemyImages;
    public Image[] roleImages;

    /**
     * A fight against the given enemy ids takes the screen; with unloadBeforeBattle set, the map
     * lets go of its tiles first.
     */
    public void startBattle(short[] enemies) {
        // The map is unloaded only under this flag; unloadBattle reloads it afterwards, while
        // loadBattle expects it to still be loaded.
        if (GameMIDlet.self.unloadBeforeBattle) {
            GameContext.world.map.unload();
        }
        // begin has to run before loadImages, because loadImages reads fight.enemyIds, which begin
        // sets.
        fight.begin(enemies);
        loadImages();
        mode = 4;
        GameContext.session.mode = GameContext.BATTLE;
        GameContext.session.playMusic("/music/battle.mid");
    }

    /**
     * Ends the fight; the map comes back in front unless another fight starts.
     */
    public void clearBattle() {
        // With active at 0, Fight.update returns at once, so the fight stops advancing even if its
        // state is left as it was.
        fight.active = 0;
        mode = 0;
        GameContext.session.mode = GameContext.MAP;
    }

    /**
     * Lets go of the battle's images and loads the map again, which was let go before the fight.
     */
    public void unloadBattle() {
        enemyImages = null;
        roleImages = null;
        // Clearing the libraries along with the image caches means the next fight loads both again
        // from scratch.
        LibraryRegistry.libraries = null;
        GameContext.world.map.reload();
        GameContext.session.enterMap();
    }

    /**
     * Keeps the battle's images for the next fight; the map, still loaded, comes back.
     */
    public void loadBattle() {
        loadImages();
        GameContext.session.enterMap();
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    private void loadImages() {
        Fight.loadEnemies();
        // The cache arrays are created once and then kept, so images loaded for earlier fights are
        // reused.
        if (enemyImages == null) {
            enemyImages = new Image[Fight.enemyImages.length];
        }
        for (int i = 0; fight.enemyIds != null && i < fight.enemyIds.length; i++) {
            // Enemy ids are 1-based, so id 3 uses enemyImages[2]. Each image is loaded at most
            // once until unloadBattle nulls the array.
            int id = fight.enemyIds[i] - 1;
            if (enemyImages[id] == null) {
                enemyImages[id] = ImageLoader.loadImage(Fight.enemyImages[id]);
            }
        }
        if (roleImages == null) {
            roleImages = new Image[GameData.roles.length];
        }
        for (int i = 0; i < roleImages.length; i++) {
            // Members with a battle animation get no still image, because paint draws their
            // animation instead.
            if (roleImages[i] == null && GameData.roles[i].animation == null) {
                roleImages[i] = ImageLoader.loadImage(GameData.roles[i].imagePath);
            }
        }
    }

    public void update() {
        phase++;
        fight.update();
    }

    private static final String[] COMMANDS = { "技能", "攻击", "物品", "自动", "逃跑" };
    // where each command sits around the centre: 3 above, 0 1 2 across, 4 below
    private static final int[][] COMMAND_PLACES = { { -1, 0 }, { 0, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };

    public void paint(Graphics g) {
        int w = GameData.screenWidth;
        int h = GameData.screenHeight;
        int line = ImageLoader.lineHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0x203040);
        g.fillRect(0, 0, w, h);
        Fight f = fight;
        // The unit whose turn it is, found through order; its targets decide which slots get a red
        // frame while aiming.
        Role unit = f.units[f.order[f.turnIndex]];
        // These sub-states are the ones where targets are being chosen; the panel branches below
        // show that 21 belongs with the skill list and 31 with the item list.
        boolean aiming = f.state == 1 && (f.subState == 1 || f.subState == 21 || f.subState == 31);
        for (int i = 0; i < f.slotCount; i++) {
            // Slots are spaced evenly. For example, three enemies on a 240-pixel screen sit at x =
            // 60, 120 and 180.
            int x = (i + 1) * w / (f.slotCount + 1);
            // Column 7 holds the 1-based enemy id. A dead enemy loses its image but keeps its name
            // and its HP of 0.
            Image image = enemyImages[f.enemyStats[i][7] - 1];
            if (f.enemyStats[i][0] > 0 && image != null) {
                g.drawImage(image, x, 52, Graphics.HCENTER | Graphics.BOTTOM);
            }
            g.setColor(0xffffff);
            g.drawString(Fight.enemyNames[f.enemyStats[i][7] - 1], x, 53, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xff8080);
            g.drawString(String.valueOf(f.enemyStats[i][0]), x, 53 + line, Graphics.HCENTER | Graphics.TOP);
            // Enemy targets are stored as slot + 10 and party targets as the member index, so slot
            // 0 matches the value 10.
            if (aiming && ImageLoader.contains(unit.targets, (byte) (i + 10))) {
                g.setColor(0xff0000);
                g.drawRect(x - 20, 2, 40, 52 + 2 * line);
            }
        }
        for (int i = 0; i < f.units.length; i++) {
            Role role = f.units[i];
            // Member columns: on a 240-pixel screen with four members, x is 10, 65, 120 and 175.
            int x = 10 + i * (w - 20) / f.units.length;
            int y = 118;
            if (role.animation != null) {
                role.animation.draw(g, x + 12, y);
            } else if (roleImages[i] != null) {
                g.drawImage(roleImages[i], x + 12, y, Graphics.HCENTER | Graphics.BOTTOM);
            }
            // Yellow marks the member choosing commands; it is used only while the fight is in
            // command input (state 1).
            g.setColor(i == f.activeUnit && f.state == 1 ? 0xffff00 : 0xffffff);
            g.drawString(role.title, x, y, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xff8080);
            // Shown as current over maximum: HP is stat 3 over 33, and MP is stat 5 over 34.
            g.drawString(role.baseStats[3] + "/" + role.baseStats[33], x, y + line, Graphics.LEFT | Graphics.TOP);
            g.setColor(0x80c0ff);
            g.drawString(role.baseStats[5] + "/" + role.baseStats[34], x, y + 2 * line, Graphics.LEFT | Graphics.TOP);
            if (aiming && ImageLoader.contains(unit.targets, (byte) i)) {
                g.setColor(0xff0000);
                g.drawRect(x - 2, y - 34, (w - 20) / f.units.length, 34 + 3 * line);
            }
        }
        // The panel holds three text lines plus a 4-pixel margin.
        int panelY = h - 3 * line - 4;
        g.setColor(0x405060);
        g.fillRect(0, panelY, w, h - panelY);
        g.setColor(0xffffff);
        if (f.state == 1 && f.subState == 0) {
            for (int i = 0; i < COMMANDS.length; i++) {
                // Each command is offset by 44 pixels per column and one line per row from the
                // centre. newRound sets menuIndex to 1, so the cursor starts on the middle entry.
                int x = w / 2 + COMMAND_PLACES[i][0] * 44;
                int y = panelY + line + 3 + COMMAND_PLACES[i][1] * line;
                if (i == f.menuIndex) {
                    ImageLoader.drawOutlinedString(g, COMMANDS[i], x, y, 14902310, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.setColor(0xc0c0c0);
                    g.drawString(COMMANDS[i], x, y, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else if (f.state == 1 && (f.subState == 2 || f.subState == 21)) {
            for (int i = 0; unit.skillIds != null && i < unit.skillIds.length; i++) {
                int id = unit.skillIds[i];
                // Each skill's level comes from unit.equipment at the same index as its id in
                // skillIds, so both arrays must line up.
                paintCell(g, Equipment.names[id - 1] + unit.equipment[i].level, i, f.cursorStep, i == f.subCursor, panelY);
            }
        } else if (f.state == 1 && (f.subState == 3 || f.subState == 31)) {
            for (int i = 0; f.itemList != null && i < f.itemList.length; i++) {
                // Each item shows its name and its count as it was when the round began.
                paintCell(g, GameData.itemNames[f.itemList[i][0] - 1] + "x" + f.itemList[i][1], i, f.itemStep, i == f.itemCursor, panelY);
            }
        } else if (f.state == 2 || f.state == 3) {
            paintLines(g, f.resultText, panelY);
        } else if (f.state == 4) {
            // Rewards are shown one per page: rewardPos 0 shows the experience in rewards[0], and
            // any other value shows the money in rewards[1].
            paintLines(g, (f.rewardPos == 0 ? "获得经验 " : "获得金钱 ") + f.rewards[f.rewardPos], panelY);
        } else if (f.state == 5) {
            // An empty drop list shows a single "no drops" page; otherwise dropIndex picks the
            // item for the current page.
            paintLines(g, f.dropList.length == 0 ? "没有掉落" : "获得 " + GameData.itemNames[f.dropList[f.dropIndex] - 1], panelY);
        } else if (f.state == 6) {
            g.drawString("全军覆没", w / 2, panelY + 3, Graphics.HCENTER | Graphics.TOP);
            String[] choices = { "再战", "返回标题" };
            for (int i = 0; i < 2; i++) {
                // The two choices sit at a quarter and three quarters of the width. fight.scroll
                // marks the selected one, and Fight.confirm acts on it.
                int x = w / 4 + i * w / 2;
                if (i == f.scroll) {
                    ImageLoader.drawOutlinedString(g, choices[i], x, panelY + 2 * line, 14902310, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.setColor(0xc0c0c0);
                    g.drawString(choices[i], x, panelY + 2 * line, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        // phase counts up from its last setPhase value, so the title stays up for 20 calls of
        // update. The title reads "encounter" outside a level, or the level title with the nextMap
        // scene number.
        if (phase < 20) {
            String title = GameData.level == null ? "遭遇敌人" : GameData.level.title + " 第" + GameData.nextMap + "场";
            ImageLoader.drawOutlinedString(g, title, w / 2, h / 3, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void paintCell(Graphics g, String text, int index, int columns, boolean selected, int panelY) {
        // The grid fills row by row. With 2 columns, index 3 lands in column 1 of row 1, at x = 8
        // + (w - 16) / 2.
        int x = 8 + (index % columns) * (GameData.screenWidth - 16) / columns;
        int y = panelY + 3 + (index / columns) * ImageLoader.lineHeight;
        if (selected) {
            ImageLoader.drawOutlinedString(g, text, x, y, 14902310, 16777215, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(0xffffff);
            g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void paintLines(Graphics g, String text, int panelY) {
        // Any lines past the third that the panel cannot hold are not drawn.
        String[] lines = ImageLoader.wrapText(text, GameData.screenWidth - 8);
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length && i < 3; i++) {
            g.drawString(lines[i], 4, panelY + 3 + i * ImageLoader.lineHeight, Graphics.LEFT | Graphics.TOP);
        }
    }
}
