/*
 * Runs the in-game menu. Opening the menu, a shop or a smith's bench goes through show, which
 * creates the GameScreen on first use, sets its page and level, switches the touch buttons and
 * puts the game context into menu mode; closeMenu undoes this and returns to the map. keyPressed
 * sends each key to a handler chosen by the current page (screenState), and most handlers then
 * branch on a sub-state (stateSub, subScreen, confirmActive, taskMode, benchStage) that they and
 * GameScreen share. Bag changes from selling, dropping, using or smithing go through GameData,
 * then afterBagChange recounts the goods grid. A timed message is set by showMessage, counted down
 * by update and drawn by paintMessage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The menu side of the game: opens the menu, the shops and the smith's bench (all drawn by
 * GameScreen), turns keys into the moves their pages show, and shows timed messages.
 */
public final class Game {
    /**
     * Built lazily by show, openShop or openSmith; keyPressed and closeMenu read it without a null
     * check, so one of the open methods must run before any key reaches them.
     */
    public GameScreen menu;
    // level of equipment bought in a shop
    public byte equipLevel = 1;
    /**
     * Text of the current timed message; paintMessage draws nothing while it is null.
     */
    public String message;
    /**
     * Frames left to show the message; update takes one off per call and paintMessage stops at
     * zero.
     */
    public short messageTime;

    /**
     * Starts a new message at once, replacing any one still showing; a time of zero or less hides
     * it.
     */
    public void showMessage(String text, short time) {
        message = text;
        messageTime = time;
    }

    /**
     * Called once per frame, so a message set with time 30 shows for 30 calls, then the countdown
     * stays at zero.
     */
    public void update() {
        if (messageTime > 0) {
            messageTime--;
        }
    }

    /**
     * Draws a black box with a white border across the screen with 4 pixels of margin on each
     * side, two text lines tall and centred vertically, with the text centred in its upper half.
     */
    public void paintMessage(Graphics g) {
        if (messageTime <= 0 || message == null) {
            return;
        }
        int w = GameData.screenWidth;
        int boxY = GameData.screenHeight / 2 - ImageLoader.lineHeight;
        // The clip is reset to the whole screen first, so a clip left over from earlier drawing
        // cannot cut the box.
        g.setClip(0, 0, w, GameData.screenHeight);
        g.setColor(0);
        g.fillRect(4, boxY, w - 8, ImageLoader.lineHeight * 2);
        g.setColor(16777215);
        g.drawRect(4, boxY, w - 8, ImageLoader.lineHeight * 2);
        g.drawString(message, w / 2, boxY + ImageLoader.lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Shared entry to every page: screen 1 (the tab bar) gets level 1 and touch state 2, and any
     * other page gets level 2 and touch state 3. goodsCounted is cleared so the goods page counts
     * again, enterScreen prepares the page, and the game context switches to menu mode so later
     * keys come here.
     */
    private void show(int screen) {
        if (menu == null) {
            menu = new GameScreen();
        }
        menu.screenState = (byte) screen;
        menu.screenLevel = (byte) (screen == 1 ? 1 : 2);
        menu.screenActive = true;
        menu.goodsCounted = false;
        menu.enterScreen();
        TouchButtons.setState(screen == 1 ? 2 : 3);
        GameContext.instance.mode = GameContext.MENU;
    }

    /**
     * The menu opens on its tab bar.
     */
    public void openMenu() {
        GameScreen.highlightMode = 1;
        show(1);
    }

    /**
     * Loads the shop's stock for this kind and level, clears the buy count and any open confirm
     * box, then opens page 10.
     */
    public void openShop(int kind, int level) {
        if (menu == null) {
            menu = new GameScreen();
        }
        menu.shopKind = (byte) kind;
        menu.shopLevel = (byte) level;
        menu.loadShopData();
        menu.buyCount = 0;
        menu.confirmActive = 0;
        GameScreen.highlightMode = 1;
        show(10);
    }

    /**
     * Bench 1 upgrades weapons, 2 armour and 3 accessories (screens 13, 14, 15).
     */
    public void openSmith(int bench) {
        if (menu == null) {
            menu = new GameScreen();
        }
        // The bench number also selects the page: show(12 + bench) gives 13, 14 or 15. Scroll
        // offsets and cursors restart at zero, and an upgrade result of -3 stands for no result
        // yet.
        GameScreen.benchKind = (byte) bench;
        GameScreen.equipScroll = 0;
        GameScreen.materialScroll = 0;
        GameScreen.equipCursor = 0;
        GameScreen.materialCursor = 0;
        GameScreen.chosenCursor = 0;
        GameScreen.upgradeResult[0] = -3;
        menu.materialIcon = null;
        show(12 + bench);
    }

    /**
     * Materials placed on the bench go back to the bag before the menu hides, so leaving never
     * loses them; the map then takes over input and touch state 1.
     */
    public void closeMenu() {
        giveBackMaterials();
        menu.screenActive = false;
        GameContext.instance.mode = GameContext.MAP;
        TouchButtons.setState(1);
    }

    /**
     * Materials chosen on the bench but not used go back into the bag.
     */
    private void giveBackMaterials() {
        // Checks all three bench slots; zero marks an empty slot, and each filled one returns one
        // material with that id and is cleared.
        for (int i = 0; i < 3; i++) {
            if (GameScreen.chosenMaterials[i] != 0) {
                GameData.addMaterial(GameScreen.chosenMaterials[i], 1);
                GameScreen.chosenMaterials[i] = 0;
            }
        }
    }

    /**
     * Each page's keys go to its handler; pages 5, 11 and 12 are not listed and ignore keys here.
     * Pages 3 and 4 share skillKey, and the three smith benches share smithKey.
     */
    public void keyPressed(int action) {
        switch (menu.screenState) {
            case 1:
                tabKey(action);
                break;
            case 2:
                statusKey(action);
                break;
            case 3:
            case 4:
                skillKey(action);
                break;
            case 6:
                goodsKey(action);
                break;
            case 7:
                targetKey(action);
                break;
            case 8:
                equipKey(action);
                break;
            case 9:
                systemKey(action);
                break;
            case 10:
                shopKey(action);
                break;
            case 13:
            case 14:
            case 15:
                smithKey(action);
                break;
            case 16:
                taskKey(action);
                break;
            default:
                break;
        }
        // Runs after every key on any page, so scrolling text starts again from the beginning
        // whenever the player acts.
        GameScreen.resetScrollText();
    }

    /**
     * The star key also counts as fire on most pages. shopKey and smithKey compare with
     * Canvas.FIRE directly, because star has its own meaning on those pages.
     */
    private static boolean isFire(int action) {
        return action == Canvas.FIRE || action == KeyMap.keyStar;
    }

    /**
     * The tab bar: left and right move between tabs, fire opens the selected page, back leaves the
     * menu.
     */
    private void tabKey(int action) {
        if (action == Canvas.LEFT) {
            menu.moveLeft();
        } else if (action == Canvas.RIGHT) {
            menu.moveRight();
        } else if (isFire(action)) {
            menu.openSelectedPage();
        } else if (action == KeyCodes.back) {
            closeMenu();
        }
    }

    /**
     * Up and down pick the stat row; left and right take and give points, fire keeps them and
     * back gives them back.
     */
    private void statusKey(int action) {
        // Sub-state 1 browses the status page like the tabs; fire starts editing at the first of
        // the four stat rows.
        if (menu.stateSub == 1) {
            if (action == Canvas.LEFT) {
                menu.moveLeft();
            } else if (action == Canvas.RIGHT) {
                menu.moveRight();
            } else if (isFire(action)) {
                menu.stateSub = 2;
                menu.statIndex = 0;
            } else if (action == KeyCodes.back) {
                menu.backTransition();
            }
        } else if (menu.stateSub == 2) {
            // statIndex stays in 0..3, so up on the first row and down on the last do nothing.
            if (action == Canvas.UP && menu.statIndex > 0) {
                menu.statIndex--;
            } else if (action == Canvas.DOWN && menu.statIndex < 3) {
                menu.statIndex++;
            } else if (action == Canvas.LEFT) {
                menu.moveLeft();
            } else if (action == Canvas.RIGHT) {
                menu.moveRight();
            } else if (isFire(action)) {
                // Fire keeps the points handed out while editing and back refunds them; both
                // return to browsing.
                GameScreen.commitPoints(GameScreen.roles);
                menu.stateSub = 1;
            } else if (action == KeyCodes.back) {
                GameScreen.refundPoints(GameScreen.roles);
                menu.stateSub = 1;
            }
        }
    }

    /**
     * Page 3 is the skill page's top level; sub-states 3 and 4 are the skill grid and its raise
     * prompt.
     */
    private void skillKey(int action) {
        if (menu.screenState == 3) {
            if (action == Canvas.LEFT) {
                menu.moveLeft();
            } else if (action == Canvas.RIGHT) {
                menu.moveRight();
            } else if (isFire(action)) {
                // Entering the grid always starts on the left list with both cursors and the
                // scroll at zero.
                GameScreen.skillSide = 1;
                menu.leftSkillIndex = 0;
                menu.rightSkillIndex = 0;
                menu.skillScroll = 0;
                menu.confirmTransition();
            } else if (action == KeyCodes.back) {
                menu.backTransition();
            }
        } else if (menu.stateSub == 3) {
            if (action == Canvas.LEFT) {
                menu.moveLeft();
            } else if (action == Canvas.RIGHT) {
                menu.moveRight();
            } else if (action == Canvas.UP || action == Canvas.DOWN) {
                // Up and down move by two because the grid is two cells wide, so the cursor stays
                // in its column.
                moveSkillRow(action == Canvas.UP ? -2 : 2);
            } else if (isFire(action)) {
                menu.stateSub = 4;
            } else if (action == KeyCodes.back) {
                menu.backTransition();
            }
        } else if (menu.stateSub == 4) {
            if (isFire(action)) {
                // skillSide picks the list: 1 is the left list with its own cursor and any other
                // value the right list.
                Equipment skill = GameScreen.skillSide == 1 ? menu.skillLists[0][menu.leftSkillIndex] : menu.skillLists[1][menu.rightSkillIndex];
                Role role = GameScreen.roles[GameScreen.roleIndex];
                // Raising a skill costs its level plus one in skill points.
                if (role.growth.skillPoints >= skill.level + 1) {
                    // With 3 points, a level-2 skill costs 3 and is raised to level 3 with 0
                    // points left; with 2 points nothing changes. Either way the grid shows again.
                    role.growth.skillPoints -= skill.level + 1;
                    skill.level++;
                }
                menu.stateSub = 3;
            } else if (action == KeyCodes.back) {
                menu.stateSub = 3;
            }
        }
    }

    // Up and down move by one row of the two-wide grid; the grid scrolls to keep the cursor shown.
    private void moveSkillRow(int step) {
        // skillSide (1 or 2) selects list 0 or 1. A step that would leave the list, or an empty
        // list, changes nothing.
        Equipment[] list = menu.skillLists[GameScreen.skillSide - 1];
        int cursor = (GameScreen.skillSide == 1 ? menu.leftSkillIndex : menu.rightSkillIndex) + step;
        if (list == null || cursor < 0 || cursor >= list.length) {
            return;
        }
        if (GameScreen.skillSide == 1) {
            menu.leftSkillIndex = (byte) cursor;
        } else {
            menu.rightSkillIndex = (byte) cursor;
        }
        // The window shows rowCount rows of two cells. With rowCount 3 it covers skillScroll to
        // skillScroll + 5, so moving down from 4 to 6 with scroll 0 raises the scroll to 2.
        if (cursor < menu.skillScroll) {
            menu.skillScroll -= 2;
        } else if (cursor >= menu.skillScroll + GameScreen.rowCount * 2) {
            menu.skillScroll += 2;
        }
        // The description of the old selection is out of date, so it is marked for rebuilding.
        menu.descCached = false;
    }

    /**
     * The goods page lists items, then equipment, then materials; this counts them as its grid
     * does.
     */
    private int countGoods() {
        // Each inner array of itemsInBag is one item entry; equipment and materials are kept in
        // one array per kind, and kinds with no array add nothing.
        GameScreen.itemCount = (short) (GameData.itemsInBag == null ? 0 : GameData.itemsInBag.length);
        GameScreen.equipCount = 0;
        for (int kind = 0; kind < GameData.equipIndexInBag.length; kind++) {
            if (GameData.equipIndexInBag[kind] != null) {
                GameScreen.equipCount += GameData.equipIndexInBag[kind].length;
            }
        }
        GameScreen.materialCount = 0;
        for (int kind = 0; kind < GameData.materialsInBag.length; kind++) {
            if (GameData.materialsInBag[kind] != null) {
                GameScreen.materialCount += GameData.materialsInBag[kind].length;
            }
        }
        menu.goodsCounted = true;
        // The total is the number of cells in the grid; indexes below itemCount are items, the
        // next equipCount are equipment, and the rest are materials.
        return GameScreen.itemCount + GameScreen.equipCount + GameScreen.materialCount;
    }

    private void goodsKey(int action) {
        // The goods are counted again on every key, so the limits below match the bag as it is
        // now.
        int total = countGoods();
        // Sub-state 7 shows a message; any key clears all the message flags and returns to the
        // grid.
        if (menu.stateSub == 7) {
            GameScreen.cantUseFlag = false;
            GameScreen.taskUseFlag = false;
            GameScreen.taskDropFlag = false;
            GameScreen.advDropFlag = false;
            GameScreen.learnedSkillFlag = false;
            menu.stateSub = 5;
        } else if (menu.stateSub == 6) {
            // Items offer two options (use, drop); equipment and materials offer only drop. So
            // fire on option 0 uses only when there are two options, and every other choice drops.
            int options = GameScreen.goodsIndex < GameScreen.itemCount ? 2 : 1;
            if (action == Canvas.UP && menu.optionCursor > 0) {
                menu.optionCursor--;
            } else if (action == Canvas.DOWN && menu.optionCursor < options - 1) {
                menu.optionCursor++;
            } else if (isFire(action)) {
                if (options == 2 && menu.optionCursor == 0) {
                    useGood();
                } else {
                    dropGood();
                }
            } else if (action == KeyCodes.back) {
                menu.stateSub = 5;
            }
        } else if (menu.confirmActive == 1) {
            if (action == Canvas.LEFT) {
                menu.confirmChoice = 1;
            } else if (action == Canvas.RIGHT) {
                menu.confirmChoice = 0;
            } else if (isFire(action)) {
                if (menu.confirmChoice == 1) {
                    sellGood();
                }
                menu.confirmActive = 0;
            } else if (action == KeyCodes.back) {
                menu.confirmActive = 0;
            }
        } else if (action == Canvas.LEFT) {
            menu.moveLeft();
        } else if (action == Canvas.RIGHT) {
            menu.moveRight();
        } else if (action == Canvas.UP && GameScreen.goodsIndex - GameScreen.goodsPerRow >= 0) {
            GameScreen.goodsIndex -= GameScreen.goodsPerRow;
            if (GameScreen.goodsIndex < GameScreen.goodsScroll) {
                GameScreen.goodsScroll -= GameScreen.goodsPerRow;
            }
            menu.descCached = false;
        } else if (action == Canvas.DOWN && GameScreen.goodsIndex + GameScreen.goodsPerRow < total) {
            GameScreen.goodsIndex += GameScreen.goodsPerRow;
            if (GameScreen.goodsIndex > GameScreen.goodsScroll + 23) {
                GameScreen.goodsScroll += GameScreen.goodsPerRow;
            }
            menu.descCached = false;
        } else if (isFire(action) && total > 0) {
            // highlightMode 0 means the page was opened from a shop with the star key, so fire
            // offers to sell. Task items cannot be sold and show a message instead.
            if (GameScreen.highlightMode == 0) {
                if (isTaskItem()) {
                    GameScreen.taskDropFlag = true;
                    menu.stateSub = 7;
                } else {
                    menu.confirmActive = 1;
                    menu.confirmChoice = 1;
                }
            } else {
                menu.stateSub = 6;
                menu.optionCursor = 0;
            }
        } else if (action == KeyCodes.back) {
            // In shop mode, back returns to the shop page and resets highlightMode so the next
            // goods visit uses the normal options.
            if (GameScreen.highlightMode == 0) {
                GameScreen.highlightMode = 1;
                show(10);
            } else {
                menu.backTransition();
            }
        }
    }

    /**
     * Item ids start at 1, so id - 1 indexes the item tables; use code 1 marks a task item. The
     * goodsIndex check comes first so equipment and material cells never index itemsInBag.
     */
    private boolean isTaskItem() {
        return GameScreen.goodsIndex < GameScreen.itemCount
            && GameData.itemUse[GameData.itemsInBag[GameScreen.goodsIndex][0] - 1] == 1;
    }

    /**
     * A task item cannot be used, the book teaches the mount, an item for the party asks whom it
     * is for, and one for the enemies cannot be used here.
     */
    private void useGood() {
        // Only reached for items, since other cells have only the drop option.
        int id = GameData.itemsInBag[GameScreen.goodsIndex][0];
        if (GameData.itemUse[id - 1] == 1) {
            GameScreen.taskUseFlag = true;
            menu.stateSub = 7;
        } else if (GameData.itemUse[id - 1] == 2) {
            // Using the book sets the allow-flag, removes one copy and recounts the grid, then
            // shows the learned-skill message.
            GameData.buyFlyAllowed = true;
            GameScreen.learnedSkillFlag = true;
            GameData.removeItem(id);
            afterBagChange();
            menu.stateSub = 7;
        } else if (GameData.itemType[id - 1] == 1) {
            // Target 1 gives a one-slot choice starting on role 0, which targetKey lets the player
            // move. Otherwise every role is listed and the item acts on all of them.
            if (GameData.itemTarget[id - 1] == 1) {
                menu.choiceIndexes = new byte[] { 0 };
            } else {
                menu.choiceIndexes = new byte[GameScreen.roles.length];
                for (int i = 0; i < GameScreen.roles.length; i++) {
                    menu.choiceIndexes[i] = (byte) i;
                }
            }
            menu.confirmTransition();
        } else {
            GameScreen.cantUseFlag = true;
            menu.stateSub = 7;
        }
    }

    /**
     * Drops one of the good; task items and upgraded equipment stay.
     */
    private void dropGood() {
        // The cell's index range decides the kind of good: items first, then equipment, then
        // materials.
        if (GameScreen.goodsIndex < GameScreen.itemCount) {
            if (isTaskItem()) {
                GameScreen.taskDropFlag = true;
                menu.stateSub = 7;
                return;
            }
            GameData.removeItem(GameData.itemsInBag[GameScreen.goodsIndex][0]);
        } else if (GameScreen.goodsIndex < GameScreen.itemCount + GameScreen.equipCount) {
            // The grid index minus itemCount is a place in the equipment run; locateEquip turns it
            // into {kind, slot} in equipsInBag.
            int[] place = GameData.locateEquip(GameScreen.goodsIndex - GameScreen.itemCount);
            // Equipment above level 1 has been upgraded and is refused with a message; the bag
            // stays unchanged.
            if (GameData.equipsInBag[place[0]][place[1]].level > 1) {
                GameScreen.advDropFlag = true;
                menu.stateSub = 7;
                return;
            }
            GameData.removeEquip(place[0], place[1]);
        } else {
            int[] place = GameData.locateMaterial(GameScreen.goodsIndex - GameScreen.itemCount - GameScreen.equipCount);
            GameData.removeMaterial(place[0], place[1]);
        }
        afterBagChange();
        // A drop that went through returns to the grid; a refused one has already switched to the
        // message sub-state and returned.
        menu.stateSub = 5;
    }

    /**
     * The shop keeper buys one of the good at its sell price.
     */
    private void sellGood() {
        // Each kind has its own price table: items by id - 1, equipment by its entity id - 1, and
        // materials by kind place[0], not by the single material.
        if (GameScreen.goodsIndex < GameScreen.itemCount) {
            int id = GameData.itemsInBag[GameScreen.goodsIndex][0];
            GameData.money += GameData.itemSellPrices[id - 1];
            GameData.removeItem(id);
        } else if (GameScreen.goodsIndex < GameScreen.itemCount + GameScreen.equipCount) {
            int[] place = GameData.locateEquip(GameScreen.goodsIndex - GameScreen.itemCount);
            GameData.money += Entity.sellPrices[GameData.equipsInBag[place[0]][place[1]].id - 1];
            GameData.removeEquip(place[0], place[1]);
        } else {
            int[] place = GameData.locateMaterial(GameScreen.goodsIndex - GameScreen.itemCount - GameScreen.equipCount);
            GameData.money += GameData.materialPrices[place[0]];
            GameData.removeMaterial(place[0], place[1]);
        }
        // The good is gone from the bag, so the cursor and scroll are checked against the new
        // total.
        afterBagChange();
    }

    // The grid counts again, and the cursor stays on a good.
    private void afterBagChange() {
        // If the last of 5 goods (index 4) is sold, the total becomes 4 and the cursor moves to 3.
        // An empty bag leaves it at 0.
        int total = countGoods();
        if (GameScreen.goodsIndex >= total) {
            GameScreen.goodsIndex = (byte) Math.max(0, total - 1);
        }
        // The window then scrolls back a row at a time until the cursor is inside it, stopping at
        // zero.
        while (GameScreen.goodsScroll > 0 && GameScreen.goodsIndex < GameScreen.goodsScroll) {
            GameScreen.goodsScroll -= GameScreen.goodsPerRow;
        }
        menu.descCached = false;
    }

    /**
     * Whom an item is for: up and down move a one-target choice; fire uses it on the chosen.
     */
    private void targetKey(int action) {
        // choiceIndexes holds role indexes: one for a single target, or every role from useGood.
        byte[] chosen = menu.choiceIndexes;
        // Only a single choice moves, and it stays between the first and the last role.
        if (chosen.length == 1 && action == Canvas.UP && chosen[0] > 0) {
            chosen[0]--;
        } else if (chosen.length == 1 && action == Canvas.DOWN && chosen[0] < GameScreen.roles.length - 1) {
            chosen[0]++;
        } else if (isFire(action)) {
            int id = GameData.itemsInBag[GameScreen.goodsIndex][0];
            for (int i = 0; i < chosen.length; i++) {
                // Only roles whose fourth base stat is above zero gain the item's power on that
                // stat; roles at zero or less are passed over.
                int[] stats = GameScreen.roles[chosen[i]].baseStats;
                if (stats[3] > 0) {
                    stats[3] += GameData.itemPower[id - 1];
                }
            }
            // Derived stats are worked out again from the changed base stats before one copy is
            // removed and the grid recounted.
            GameData.refreshRoles(GameScreen.roles);
            GameData.removeItem(id);
            afterBagChange();
            menu.confirmTransition();
        } else if (action == KeyCodes.back) {
            menu.backTransition();
        }
    }

    // The slots stand in a U: 0 to 2 down the left, 3 and 4 along the bottom, 5 to 7 up the
    // right. Up and down move along its sides; left and right cross it as moveLeft and moveRight
    // do.
    private static final byte[] SLOT_ABOVE = { 0, 0, 1, 3, 4, 6, 7, 7 };
    /**
     * SLOT_BELOW is indexed like SLOT_ABOVE. For example, down from slot 0 goes to 1, from 2 it
     * stays at 2, and slots 3 and 4 keep their place both ways.
     */
    private static final byte[] SLOT_BELOW = { 1, 2, 2, 3, 4, 5, 5, 6 };

    private void equipKey(int action) {
        // Up and down while choosing a slot are checked before the left and right tests, so they
        // never reach the other branches.
        if (menu.stateSub == 9 && (action == Canvas.UP || action == Canvas.DOWN)) {
            menu.cursorSlot = (action == Canvas.UP ? SLOT_ABOVE : SLOT_BELOW)[menu.cursorSlot];
        } else if (action == Canvas.LEFT) {
            menu.moveLeft();
        } else if (action == Canvas.RIGHT) {
            menu.moveRight();
        } else if (menu.stateSub == 8) {
            if (isFire(action)) {
                // Sub-state 8 browses the page, 9 chooses a slot, and 10 chooses what to put in
                // it; each back steps out one level.
                menu.stateSub = 9;
            } else if (action == KeyCodes.back) {
                menu.backTransition();
            }
        } else if (menu.stateSub == 9) {
            if (isFire(action)) {
                menu.stateSub = 10;
                // The replacement list opens with no scroll and no choice, which -1 marks.
                GameScreen.replaceScroll = -1;
                GameScreen.replaceIndex = -1;
            } else if (action == KeyCodes.back) {
                menu.stateSub = 8;
            }
        } else if (menu.stateSub == 10) {
            if (isFire(action)) {
                menu.applyEquipChange();
                menu.stateSub = 9;
            } else if (action == KeyCodes.back) {
                menu.stateSub = 9;
            }
        }
        // The description is rebuilt after every key, because any of them may have moved the slot
        // or changed the gear.
        menu.descCached = false;
    }

    private void taskKey(int action) {
        // taskMode 1 shows the selected task on its own, and fire or back returns to the list.
        if (GameScreen.taskMode == 1) {
            if (isFire(action) || action == KeyCodes.back) {
                GameScreen.taskMode = 0;
            }
        } else if (action == Canvas.UP && GameScreen.taskCursor > 0) {
            GameScreen.taskCursor--;
            // The list window shows visibleRows lines from taskScroll, and moving past either end
            // scrolls it by one line.
            if (GameScreen.taskCursor < GameScreen.taskScroll) {
                GameScreen.taskScroll--;
            }
        } else if (action == Canvas.DOWN && menu.taskLines != null && GameScreen.taskCursor < menu.taskLines.length - 1) {
            GameScreen.taskCursor++;
            if (GameScreen.taskCursor >= GameScreen.taskScroll + GameScreen.visibleRows) {
                GameScreen.taskScroll++;
            }
        } else if (isFire(action) && menu.taskLines != null) {
            GameScreen.taskMode = 1;
        } else if (action == KeyCodes.back) {
            menu.backTransition();
        }
    }

    /**
     * The system page: save, music (when it may play), staff, version and leave.
     */
    private void systemKey(int action) {
        // subScreen 0 is the list of entries, 3 the save slots, and 1 and 2 the staff and version
        // pages.
        if (menu.subScreen == 0) {
            if (action == Canvas.UP && menu.menuCursor > 0) {
                menu.menuCursor--;
            } else if (action == Canvas.DOWN && menu.menuCursor < menu.menuItemNames.length - 1) {
                menu.menuCursor++;
            } else if (isFire(action)) {
                int entry = menu.menuCursor;
                // When music may not play, its entry is missing from the list, so every entry from
                // position 1 on moves up by one. For example, cursor 1 then means entry 2 and
                // opens the staff page.
                if (!GameMIDlet.self.allowMusic && entry >= 1) {
                    entry++;
                }
                if (entry == 0) {
                    GameData.loadSaveInfo();
                    menu.saveCursor = 0;
                    menu.subScreen = 3;
                } else if (entry == 1) {
                    // Toggling the music keeps the list open, so it can be toggled again.
                    GameContext.instance.toggleMusic();
                } else if (entry == 2) {
                    menu.subScreen = 1;
                } else if (entry == 3) {
                    menu.subScreen = 2;
                } else {
                    // Every entry past 3 leaves the game.
                    GameMIDlet.self.quit();
                }
            } else if (action == KeyCodes.back) {
                menu.backTransition();
            }
        } else if (menu.subScreen == 3) {
            if (action == Canvas.UP && menu.saveCursor > 0) {
                menu.saveCursor--;
            } else if (action == Canvas.DOWN && menu.saveCursor < 2) {
                menu.saveCursor++;
            } else if (isFire(action)) {
                // Saves at once in the chosen slot and starts a flash counter of 30 that
                // GameScreen reads.
                GameData.save(menu.saveCursor);
                menu.saveFlashing = true;
                menu.saveFlashTimer = 30;
            } else if (action == KeyCodes.back) {
                menu.subScreen = 0;
            }
        } else if (action == KeyCodes.back || isFire(action)) {
            menu.subScreen = 0;
        }
    }

    /**
     * Up and down move over the list, left and right set how many, fire asks and buys; the left
     * soft key opens the goods page, where the keeper buys.
     */
    private void shopKey(int action) {
        // An empty stock gives length 0, so down and fire do nothing.
        int length = menu.shopItems == null ? 0 : menu.shopItems.length;
        if (menu.confirmActive == 1) {
            if (action == Canvas.LEFT) {
                menu.confirmChoice = 1;
            } else if (action == Canvas.RIGHT) {
                menu.confirmChoice = 0;
            } else if (action == Canvas.FIRE) {
                if (menu.confirmChoice == 1) {
                    menu.buyItem();
                }
                menu.confirmActive = 0;
            } else if (action == KeyCodes.back) {
                menu.confirmActive = 0;
            }
        } else if (action == Canvas.UP) {
            // The item index is listTop + listCursor. Up moves the cursor inside the window and
            // scrolls only when it is already at the top row.
            if (GameScreen.listCursor > 0) {
                GameScreen.listCursor--;
            } else if (GameScreen.listTop > 0) {
                GameScreen.listTop--;
            }
        } else if (action == Canvas.DOWN && GameScreen.listTop + GameScreen.listCursor < length - 1) {
            if (GameScreen.listCursor < GameScreen.visibleItems - 1) {
                GameScreen.listCursor++;
            } else {
                GameScreen.listTop++;
            }
        } else if (action == Canvas.LEFT && menu.buyCount > 0) {
            menu.buyCount--;
        } else if (action == Canvas.RIGHT && menu.buyCount < 99) {
            menu.buyCount++;
        } else if (action == Canvas.FIRE && length > 0) {
            // a price of 0 or less is not for sale
            if (menu.buyCount > 0 && menu.shopItems[GameScreen.listTop + GameScreen.listCursor][1] > 0) {
                menu.confirmActive = 1;
                menu.confirmChoice = 1;
            }
        } else if (action == KeyMap.keyStar) {
            // highlightMode 0 makes the goods page act as the keeper's buying list.
            GameScreen.highlightMode = 0;
            show(6);
        } else if (action == KeyCodes.back) {
            closeMenu();
        }
    }

    /**
     * Up and down pick the row (equipment, materials, chosen materials), left and right move in
     * it, fire chooses a material or puts a chosen one back. The soft keys do what the bench shows
     * above them: the left one leaves, the right one upgrades.
     */
    private void smithKey(int action) {
        // Bench pages 13, 14 and 15 take material kinds 2, 0 and 1 in that order; the kind indexes
        // materialsInBag and is passed to removeMaterial.
        int slotType = menu.screenState == 13 ? 2 : menu.screenState == 14 ? 0 : 1;
        byte[][] materials = GameData.materialsInBag[slotType];
        // The bench panel works only while there is equipment and either materials of this kind or
        // some already chosen; otherwise only back and star work, and both close the bench.
        boolean panel = GameScreen.bagEquips != null && (materials != null || GameScreen.chosenMaterials[0] != 0
            || GameScreen.chosenMaterials[1] != 0 || GameScreen.chosenMaterials[2] != 0);
        // Star also closes the bench when no result is showing (stage 0), so leaving takes
        // priority over the other keys.
        if (!panel || menu.benchStage == 0 && action == KeyMap.keyStar) {
            if (action == KeyCodes.back || action == KeyMap.keyStar) {
                closeMenu();
            }
            return;
        }
        // Stage 1 shows an upgrade result; any key dismisses it and is used for nothing else.
        if (menu.benchStage == 1) {
            menu.benchStage = 0;
            return;
        }
        if (action == Canvas.UP && menu.benchRow > 0) {
            menu.benchRow--;
        } else if (action == Canvas.DOWN && menu.benchRow < 2) {
            menu.benchRow++;
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            int step = action == Canvas.RIGHT ? 1 : -1;
            if (menu.benchRow == 0) {
                int[] place = moveInRow(GameScreen.equipScroll, GameScreen.equipCursor, step, GameScreen.bagEquips.length);
                GameScreen.equipScroll = (byte) place[0];
                GameScreen.equipCursor = (byte) place[1];
            } else if (menu.benchRow == 1) {
                int[] place = moveInRow(GameScreen.materialScroll, GameScreen.materialCursor, step, materials == null ? 0 : materials.length);
                GameScreen.materialScroll = (byte) place[0];
                GameScreen.materialCursor = (byte) place[1];
            } else {
                // The chosen row has exactly three cells, so its cursor is kept between 0 and 2
                // without scrolling.
                GameScreen.chosenCursor = (byte) Math.max(0, Math.min(2, GameScreen.chosenCursor + step));
            }
        } else if (action == Canvas.FIRE && menu.benchRow == 1 && materials != null) {
            // The first empty slot of the three takes the material's id and one is removed from
            // the bag. When all three are full, nothing happens.
            for (int i = 0; i < 3; i++) {
                if (GameScreen.chosenMaterials[i] == 0) {
                    GameScreen.chosenMaterials[i] = materials[GameScreen.materialScroll + GameScreen.materialCursor][0];
                    GameData.removeMaterial(slotType, GameScreen.materialScroll + GameScreen.materialCursor);
                    int length = GameData.materialsInBag[slotType] == null ? 0 : GameData.materialsInBag[slotType].length;
                    // Removing may leave the cursor past the end of the row, so it steps left
                    // until it is on a material or at index 0. A step left never reads the length,
                    // so the passed length + 1 has no effect.
                    while (GameScreen.materialScroll + GameScreen.materialCursor >= length && GameScreen.materialScroll + GameScreen.materialCursor > 0) {
                        int[] place = moveInRow(GameScreen.materialScroll, GameScreen.materialCursor, -1, length + 1);
                        GameScreen.materialScroll = (byte) place[0];
                        GameScreen.materialCursor = (byte) place[1];
                    }
                    break;
                }
            }
        } else if (action == Canvas.FIRE && menu.benchRow == 2 && GameScreen.chosenMaterials[GameScreen.chosenCursor] != 0) {
            // Fire on a filled chosen slot returns that material to the bag and empties the slot.
            GameData.addMaterial(GameScreen.chosenMaterials[GameScreen.chosenCursor], 1);
            GameScreen.chosenMaterials[GameScreen.chosenCursor] = 0;
        } else if (action == KeyCodes.back) {
            // Back runs the upgrade, matching the right soft key label.
            upgrade();
        }
        menu.descCached = false;
    }

    // A row shows three cells from its scroll offset; returns {offset, cell} after one step.
    private static int[] moveInRow(int offset, int cell, int step, int length) {
        // A step right needs a cell after the current one. The cursor moves through cells 0 to 2,
        // then the offset grows. For example, offset 0, cell 2 and length 5 give {1, 2}, and at
        // offset 2, cell 2 nothing changes because index 4 is the last.
        if (step > 0 && offset + cell < length - 1) {
            if (cell < 2) {
                cell++;
            } else {
                offset++;
            }
        } else if (step < 0) {
            // A step left moves the cursor first, then the offset, and stops at {0, 0}.
            if (cell > 0) {
                cell--;
            } else if (offset > 0) {
                offset--;
            }
        }
        return new int[] { offset, cell };
    }

    /**
     * Upgrades the equipment under the cursor with the chosen materials: -1 without either, -2
     * at its upgrade limit, else the materials are used and it succeeds (1) or fails (0) by a
     * chance that rises with their quality.
     */
    public void upgrade() {
        // The cursor cell is found by adding the scroll offset to the cell in the row.
        Entity equip = GameScreen.bagEquips[GameScreen.equipScroll + GameScreen.equipCursor];
        int quality = 0;
        int chosen = 0;
        for (int i = 0; i < 3; i++) {
            if (GameScreen.chosenMaterials[i] != 0) {
                // A material's quality is the last decimal digit of its id, so ids 23 and 15 add 3
                // + 5 = 8.
                quality += GameScreen.chosenMaterials[i] % 10;
                chosen++;
            }
        }
        // On -1 or -2 the chosen materials stay on the bench, so they can be used again or are
        // returned when the bench closes.
        if (equip == null || chosen == 0) {
            GameScreen.upgradeResult[0] = -1;
        } else if (equip.level >= Entity.upgradeLimits[equip.id - 1]) {
            GameScreen.upgradeResult[0] = -2;
        } else {
            for (int i = 0; i < 3; i++) {
                // The materials are used up whatever the roll.
                GameScreen.chosenMaterials[i] = 0;
            }
            // The chance is 20 plus 10 per quality point, capped at 95. Quality 1 gives 30, so 30
            // of the 100 values from nextInt(100) succeed; quality 8 would give 100 and is capped
            // at 95.
            if (GameData.random.nextInt(100) < Math.min(95, 20 + quality * 10)) {
                equip.setLevel(equip.level + 1);
                GameScreen.upgradeResult[0] = 1;
            } else {
                GameScreen.upgradeResult[0] = 0;
            }
        }
        // Every outcome sets stage 1, so the next key on the bench only dismisses the result.
        menu.benchStage = 1;
    }
}
