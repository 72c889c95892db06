/*
 * Draws and drives a layered in-game menu: a top row of six page buttons and, under it, panels for
 * role details, skills, goods, equipment, the system menu, shops, the bench screens and tasks.
 * Navigation sets screenState through openSelectedPage or the transitionTable lookups in
 * confirmTransition and backTransition, and each of these calls enterScreen to load that state's
 * images and text before it sets ready. paintScreen draws the background and page buttons on every
 * frame, but draws the state's panel only while ready is true, reading the cursor fields that
 * moveLeft, moveRight and outside input code change. Many cursors, the party in roles and the
 * scroll-text counters are static, while the bag, money and role stats live in GameData, so
 * applyEquipChange, buyItem and the point methods change shared game data directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds the per-screen layout and image fields. The party, most list cursors and the
 * scroll-text state are static, so they keep their values across instances and can be read by
 * static helpers such as drawScrollText and buildBagEquipList.
 */
public final class GameScreen {

    /**
     * Digit strip of 11 glyphs, each 6 by 7 px. When cutImg is set the strip is cut into
     * whiteNumberFrames and this field is set to null, so every draw call has to choose between
     * the frames and the strip with the same cutImg test.
     */
    private Image whiteNumberSheet;
    /**
     * Filled only when cutImg is set. Otherwise it stays null and the strip is drawn with
     * drawRegion instead.
     */
    private Image[] whiteNumberFrames;
    private Image redNumberSheet;
    /**
     * Red digits. drawRoleEquipSlots uses them for the stat changes that a candidate item would
     * make.
     */
    private Image[] redNumberFrames;
    private Image blueNumberSheet;
    private Image[] blueNumberFrames;
    /**
     * Six page labels, 23 by 12 px each, laid side by side. drawNavButtons draws label n from x 23
     * * n of the strip.
     */
    private Image commandMenuSheet;
    private Image[] commandMenuFrames;
    /**
     * Highlighted forms of the same six labels, drawn over the plain label of selectedPage.
     */
    private Image commandSelectSheet;
    private Image[] commandSelectFrames;
    private Image levelIcon;
    private Image expIcon;
    private Image infoParamsImage;
    private Image unequipIcon;
    /**
     * Two 11 by 7 arrows side by side. Frames 0 and 1 are those arrows as drawn, and frames 2 and
     * 3 are the first arrow turned 90 and 270 degrees for the sideways arrows.
     */
    private Image arrowSheet;
    private Image[] arrowFrames;
    private Image cloudCursor;
    /**
     * Mirror image of cloudCursor, made once so the cut-image path can draw it with drawImage. The
     * other path mirrors the cursor at draw time with drawRegion.
     */
    private Image cloudCursorFlipped;
    /**
     * Three 7 by 7 icons. Only the first is drawn, as the sign placed left of a positive number.
     */
    private Image addDelSheet;
    private Image[] addDelFrames;

    /**
     * Loaded on the first paint and kept. drawBackgroundArt draws it four times around the screen
     * centre.
     */
    public Image backImage;
    public Image borderBeautyImage;
    public Image borderThImage;
    public Image borderLbcImage;
    public Image borderLvImage;
    /**
     * True once loadBorderImages has loaded the image for a border type, which makes it skip the
     * type switch. openSelectedPage clears it, so the next border loads its type's image again.
     */
    public boolean borderLoaded = false;

    /**
     * Eight frame pieces. By their use in drawSplitFrame, 0 is the top corner, 1 the bottom
     * corner, 2 and 3 the bottom and top centre marks, 4 the side edge, 5 the centre divider, 6
     * the top edge and 7 the bottom edge.
     */
    public Image[] frameImages;
    /**
     * Length of frameImages, and the number of UiResources.framePaths entries that are read.
     */
    public byte frameImageCount = 8;

    public Image ellImage;
    public Image elbImage;
    public Image rectLtcImage;
    public Image rectLeftImage;
    public Image rectTopImage;
    public Image weaponWordsSheet;
    public Image[] weaponWordFrames;

    /**
     * Backdrop for the bench screens, drawn once as it is and once mirrored.
     */
    public Image weaponBackImage;
    public Image triangleImage;
    public Image moneyImage;
    /**
     * Corner piece of the goods grid, drawn in four orientations.
     */
    public Image gridBgImage;

    /**
     * Copy of selectedPage that openSelectedPage takes to pick the next screenState.
     */
    private byte lastState;

    /**
     * Page highlighted in the top row, from 1 to 6.
     */
    private byte selectedPage;

    /**
     * Narrow screens show four of the six pages. This is how many pages are hidden on the left,
     * from 0 to 2.
     */
    public byte pageOffset = 0;

    /**
     * Position of the highlight among the four visible pages, from 1 to 4, so selectedPage equals
     * pageOffset + pageCursor.
     */
    public byte pageCursor = 1;

    /**
     * 1 while the top page row has focus and 2 inside a page. drawNavButtons draws the page
     * highlight only at level 1.
     */
    public byte screenLevel;

    /**
     * Which panel paintScreen draws: 1 is the page row, 2 role details, 3 and 4 the skill panel, 6
     * goods, 7 the role list for using an item, 8 equipment, 9 the system menu, 10 a shop, 13 to
     * 15 the bench screens and 16 tasks.
     */
    public byte screenState;

    /**
     * Used while screenState is 9. 0 draws the menu, 1 the staff text, 2 the version text and 3
     * the save slots.
     */
    public byte subScreen;

    /**
     * 1 is the item shop and 3 the equipment shop. loadShopData and enterScreen load nothing for
     * other values.
     */
    public byte shopKind;

    /**
     * In the goods panel any nonzero value replaces the description, and the value 1 draws the
     * sell prompt. In the shop, 0 shows the description and 1 the buy prompt.
     */
    public byte confirmActive;

    /**
     * 1 outlines the first of the two choices and puts the cursor beside it. Any other value marks
     * the second choice.
     */
    public byte confirmChoice;

    /**
     * 0 shows details for the active bench row and both key labels. 1 shows the message picked by
     * upgradeResult[0] and only the back label.
     */
    public byte benchStage;

    /**
     * Static. At 1 the selected page button is highlighted. At 0 the goods panel is drawn 7 px
     * higher and shows the unit price line.
     */
    public static byte highlightMode;

    /**
     * 0 lists the tasks in framed rows. 1 shows the whole text of the task at taskCursor.
     */
    public static byte taskMode;

    /**
     * Rows of current state, key and next state, searched by confirmTransition and backTransition.
     */
    public byte[][] transitionTable = null;

    /**
     * paintScreen draws nothing at all while this is false.
     */
    public boolean screenActive;

    /**
     * Cleared at the start of enterScreen and set at its end, so paintScreen never draws a panel
     * whose resources are still loading.
     */
    private boolean ready;

    /**
     * Either 0 or 3. It is added to cursor and arrow positions so they jump 3 px back and forth.
     */
    public byte blinkOffset;

    /**
     * Sub-mode within the current screen: 1 and 2 for role details, 3 and 4 for skills, 5 to 7 for
     * goods, and 8 to 10 for equipment.
     */
    public byte stateSub;

    /**
     * Index into skillLists[0]. In the two-column grid an even value is the left column and an odd
     * value the right column.
     */
    public byte leftSkillIndex;

    /**
     * Index into skillLists[1], with the same column rule as leftSkillIndex.
     */
    public byte rightSkillIndex;

    /**
     * Two lists made by GameUtil.splitSkillsByGrade from the current role's skills, drawn side by
     * side as two grids.
     */
    public Equipment[][] skillLists;

    /**
     * Equipment slot under the cursor, 0 to 7, in the order of role.slots.
     */
    public byte cursorSlot;

    /**
     * Set by applyEquipChange to replaceIndex + 1, so 0 means take off and n means the nth
     * candidate. It is back at 0 before applyEquipChange returns.
     */
    public byte cursorSlot2;

    /**
     * For each bag slot, the ids of the bag items that the current role may wear.
     * refreshEquipLists rebuilds it when the role or the bag changes.
     */
    public byte[][] equipIdLists;
    /**
     * Parallel to equipIdLists: entry [s][k] is the item object whose id is equipIdLists[s][k].
     */
    public Entity[][] equipReplaceLists;

    /**
     * Built once on entering the system menu. With allowMusic it has five entries and the second
     * is the music switch.
     */
    public String[] menuItemNames;

    public byte menuCursor;

    /**
     * Three save slot names, built once.
     */
    public String[] progressNames;

    /**
     * Save slot under the outline, 0 to 2.
     */
    public byte saveCursor;

    /**
     * Appended to the section name read from shop.txt, so level 2 reads the section that starts
     * with itemShop2: or equipShop2:.
     */
    public byte shopLevel;

    /**
     * One row per shop entry: [0] is the 1-based id and [1] is the unit price copied from the
     * price table.
     */
    public short[][] shopItems;

    /**
     * Quantity chosen for the current shop row. buyItem charges price * buyCount and then sets it
     * back to 0.
     */
    public byte buyCount;

    /**
     * Parallel to shopItems. It holds how many of each entry the bag has, shown in brackets after
     * the description.
     */
    public short[] shopOwnedCounts;

    /**
     * The party, shared by all screens. Every role cursor indexes this array.
     */
    public static Role[] roles;

    /**
     * Role shown or edited on the role, skill and equipment screens.
     */
    public static byte roleIndex;

    /**
     * Role rows that get a cursor on screen 7.
     */
    public byte[] choiceIndexes;

    /**
     * Top of the info panel on the equipment screen, set by enterScreen together with panelHeight.
     */
    private short panelY;
    private short panelHeight;

    /**
     * While true, drawSaveFlash shows the saved image and counts saveFlashTimer down.
     */
    public boolean saveFlashing;

    /**
     * Paints left before the saved image is hidden.
     */
    public byte saveFlashTimer;
    public Image saveOkImage;

    /**
     * Staff lines from about.txt, wrapped to screenWidth - 10. Null until the system menu is first
     * entered.
     */
    private String[] aboutStaffLines;
    private String[] aboutVersionLines;

    /**
     * Vertical distance between role rows, in pixels.
     */
    private byte roleRowHeight = 54;
    /**
     * Computed by enterScreen as 15 plus four character widths plus 10. rightPanelX adds 35
     * instead of 10.
     */
    private short leftPanelX = 0;
    private short rightPanelX = 0;
    /**
     * Color for plain text, passed straight to setColor.
     */
    public int textColor = 0;
    /**
     * Static cursor over the goods grid. Cells run items first, then equipment, then materials, so
     * an index below itemCount is an item.
     */
    public static byte goodsIndex;

    /**
     * Stat row under the cursor on the role detail screen, 0 to 3.
     */
    public byte statIndex;

    /**
     * Highlighted action in the goods action list, 0 or 1.
     */
    public byte optionCursor;

    /**
     * How many actions the goods panel listed on its last paint.
     */
    public byte optionCount;

    /**
     * One text per active task, read from task.txt, or null when there are none.
     */
    public String[] taskLines;

    /**
     * Task under the outline. taskScroll is the first task shown.
     */
    public static byte taskCursor = 0;
    public static byte taskScroll = 0;
    /**
     * Grid columns. drawGoodsPanel sets 8 on 240-wide screens.
     */
    public static byte goodsPerRow = 6;
    /**
     * Index of the top-left visible goods cell. It always moves by goodsPerRow.
     */
    public static byte goodsScroll = 0;
    /**
     * Set when the grid has scrolled to show the last row, and cleared when it scrolls back.
     */
    public static boolean goodsAtEnd = false;

    /**
     * False until drawGoodsPanel has counted the bag. While it is true the counts are reused.
     */
    public boolean goodsCounted = false;
    /**
     * Counts from the last bag count. The goods grid puts itemCount items first, then equipCount
     * pieces, then materialCount materials.
     */
    public static short equipCount;
    public static short itemCount;
    public static short materialCount;
    /**
     * Role whose skills are in skillLists. Screen 3 loads the skills again when roleIndex moves
     * away from it.
     */
    public byte lastRole;
    /**
     * First bag equipment shown in the three bench cells. materialScroll does the same for
     * materials.
     */
    public static byte equipScroll = 0;
    public static byte materialScroll = 0;
    /**
     * Active bench row: 0 equipment, 1 material, 2 chosen materials.
     */
    public byte benchRow = 0;

    /**
     * Cursor within each bench row's cells.
     */
    public static byte equipCursor = 0;
    public static byte materialCursor = 0;
    public static byte chosenCursor = 0;

    /**
     * Three chosen material codes, where 0 marks an empty cell. The tens of a code give the
     * material type and the units its quality, as code / 10 and code % 10 show.
     */
    public static byte[] chosenMaterials = new byte[3];

    public static Entity selectedEquip;
    /**
     * upgradeResult[0] picks the bench message. -2, -1, 0 and 1 each have a text, and the initial
     * -3 has none.
     */
    public static short[] upgradeResult = { -3, 0, 0, 0 };
    /**
     * Bag equipment for the current bench, built by buildBagEquipList. It is null when the bag has
     * nothing in the matching slots.
     */
    public static Entity[] bagEquips;
    /**
     * Which bag slots buildBagEquipList collects: 1, 2 or 3.
     */
    public static byte benchKind = 1;

    /**
     * Layout shifts for the role detail screen, set on every paint to 0 or to the 240-wide values.
     */
    public short offsetX = 0;
    public short offsetY = 0;
    public short detailGridX = 0;
    public short detailGridY = 0;
    /**
     * Price of one unit of the selected goods. It is set while the price line is drawn and reused
     * in the sell prompt.
     */
    public static short unitPrice = 0;

    /**
     * Message flags for goods sub-mode 7. A use flag and a drop flag may both be set, and their
     * texts are then joined.
     */
    public static boolean cantUseFlag = false;

    public static boolean taskUseFlag = false;

    public static boolean taskDropFlag = false;

    public static boolean advDropFlag = false;

    public static boolean learnedSkillFlag = false;

    /**
     * Layout shifts for the goods panel, set on every paint.
     */
    public short goodsMoneyX = 0;
    public short goodsMoneyY = 0;
    public short goodsGridX = 0;
    public short goodsGridY = 0;
    public short goodsInfoX = 0;
    public short goodsInfoY = 0;
    /**
     * First skill index shown in each grid. The cursor cell is found relative to it.
     */
    public byte skillScroll = 0;
    /**
     * Rows in each skill grid. drawSkillPanel sets 5 on 240-wide screens.
     */
    public static byte rowCount = 3;
    public static byte colCount = 6;
    /**
     * 1 while the cursor is in the first skill list and 2 in the second.
     */
    public static byte skillSide = 1;
    /**
     * Layout shifts for the skill panel, set on every paint.
     */
    public short statOffsetX = 0;
    public short statOffsetY = 0;
    public short cardOffsetX = 0;
    public short cardOffsetY = 0;
    public short gridOffsetX = 0;
    public short gridOffsetY = 0;
    /**
     * Start of the three-cell window of candidates. At -1 the first cell is the take-off icon.
     */
    public static byte replaceScroll = -1;
    /**
     * Candidate under the cursor. -1 means take off; any other value is an index into
     * equipIdLists[cursorSlot].
     */
    public static byte replaceIndex = -1;
    /**
     * Eight 25 by 13 stat labels.
     */
    public Image menuWordsSheet;
    public Image[] menuWordFrames;
    public byte menuWordCount = 8;
    /**
     * Two 37 by 13 point labels. Frame 0 is used on the skill panel and frame 1 on the role detail
     * screen.
     */
    public Image pointWordsSheet;
    public Image[] pointWordFrames;
    public Image selectBoxImage;

    /**
     * Two description parts from Entity.describe, shown one after the other.
     */
    public String[] descCache = new String[2];

    /**
     * True while descCache matches the item under the cursor. moveLeft and moveRight clear it.
     */
    public boolean descCached = false;

    /**
     * Gap between equipment boxes: 5 px, or 10 px on 240-wide screens.
     */
    public short slotGap = 0;

    /**
     * Layout values for the equipment screen, set on every paint.
     */
    public short slotTop = 0;

    public short slotLeft = 0;

    public short slotRowY = 0;

    public short slotColX = 0;

    public short slotColY = 0;

    public short panelOffsetX = 0;

    public short panelOffsetY = 0;

    /**
     * Task rows shown at once: 3 on 176-wide screens and 5 on 240-wide ones. Other widths leave it
     * as it was.
     */
    public static byte visibleRows = 3;

    /**
     * Icon drawn in every material cell and chosen cell on the bench.
     */
    public Image materialIcon;

    /**
     * Layout shifts for the three bench rows and the info box, set on every paint.
     */
    public short equipRowX = 0;

    public short equipRowY = 0;

    public short materialRowX = 0;

    public short materialRowY = 0;

    public short chosenRowX = 0;

    public short chosenRowY = 0;

    public short enhanceInfoX = 0;

    public short enhanceInfoY = 0;

    /**
     * Rows shown in the shop list. It is 9 on 240-wide screens, lowered for two phone models.
     */
    public static byte visibleItems = 5;

    /**
     * Shop row at the top of the list. listCursor is relative to it, so the selected row is
     * listTop + listCursor.
     */
    public static byte listTop = 0;

    public static byte listCursor = 0;

    /**
     * Origin of the shop list. textX is the icon column and textY the top of the frame.
     */
    public static byte textX = 16;

    public static byte textY = 30;

    /**
     * Layout shifts for the shop screen, set on every paint.
     */
    public short shopOffsetX = 0;

    public short shopOffsetY = 0;

    public short shopX = 0;

    public short shopY = 0;

    public short shopDetailX = 0;

    public short shopDetailY = 0;

    /**
     * Frame height of the shop list, recomputed on each paint from visibleItems.
     */
    public short shopListHeight = 122;

    /**
     * Static scroll state shared by every drawScrollText call. scrollLine is the top line,
     * scrollPos is its pixel shift, scrollTick counts paints and scrollMoving says whether the
     * text is sliding.
     */
    public static byte scrollLine = 0;

    /**
     * Static holder for wrapped lines. Each caller fills it just before drawScrollText and sets it
     * back to null afterwards.
     */
    public static String[] wrapLines;

    public static int scrollTick = 0;

    public static byte scrollPos = 0;

    public static boolean scrollMoving = false;

    // each row: current screen, key, next screen
    private void initTransitionTable() {
        // Fourteen rows. For example, state 4 with FIRE goes to 5 and with back goes to 3, while
        // most other states go back to the page row, state 1. The callers act only on a positive
        // result.
        transitionTable = new byte[14][];
        transitionTable[0] = new byte[] { 2, KeyCodes.back, 1 };
        transitionTable[1] = new byte[] { 3, Canvas.FIRE, 4 };
        transitionTable[2] = new byte[] { 4, Canvas.FIRE, 5 };
        transitionTable[3] = new byte[] { 5, Canvas.FIRE, 1 };
        transitionTable[4] = new byte[] { 5, KeyCodes.back, 4 };
        transitionTable[5] = new byte[] { 4, KeyCodes.back, 3 };
        transitionTable[6] = new byte[] { 3, KeyCodes.back, 1 };
        transitionTable[7] = new byte[] { 6, Canvas.FIRE, 7 };
        transitionTable[8] = new byte[] { 7, Canvas.FIRE, 1 };
        transitionTable[9] = new byte[] { 7, KeyCodes.back, 6 };
        transitionTable[10] = new byte[] { 6, KeyCodes.back, 1 };
        transitionTable[11] = new byte[] { 8, KeyCodes.back, 1 };
        transitionTable[12] = new byte[] { 9, KeyCodes.back, 1 };
        transitionTable[13] = new byte[] { 16, KeyCodes.back, 1 };
    }

    /**
     * Starts on the page row with the first page selected: pageOffset 0 and pageCursor 1 give
     * selectedPage 1. ready stays false, so no panel is drawn until enterScreen runs.
     */
    public GameScreen() {
        SceneHolder.active = false;
        screenLevel = 1;
        pageOffset = 0;
        pageCursor = 1;
        selectedPage = (byte) (pageOffset + pageCursor);
        screenState = 1;
        ready = false;
        initTransitionTable();
        // Touch state 2 belongs to the page row. confirmTransition and backTransition pick 2 for
        // state 1 and 3 for any other state.
        TouchButtons.setState(2);
        // Digit strips, labels and cursors are loaded here because most panels use them.
        loadNumberImages();
    }

    /**
     * Reads about.txt once, guarded by aboutStaffLines. The text between staff: and staffEnd, and
     * between ver: and verEnd, is split at CRLF and wrapped to screenWidth - 10.
     */
    private void loadAboutText() {
        if (aboutStaffLines == null) {
            String aboutText = ImageLoader.readText("/txt/about.txt");
            aboutStaffLines = ImageLoader.splitLines(ImageLoader.extractSection(aboutText,
                "staff:", "staffEnd"), "\r\n", GameData.screenWidth - 10);
            aboutVersionLines = ImageLoader.splitLines(ImageLoader.extractSection(aboutText,
                "ver:", "verEnd"), "\r\n", GameData.screenWidth - 10);
        }
    }

    /**
     * Rebuilds equipIdLists and equipReplaceLists from the bag for roles[roleIndex]. Both outer
     * arrays have one entry per bag slot, so equipIdLists[cursorSlot] lists the candidates for the
     * slot under the cursor, and the k-th id and the k-th object always describe the same bag
     * item.
     */
    private void refreshEquipLists() {
        System.out.println("-----------------------------");
        System.out.println("\u89d2\u8272" + roles[roleIndex].title + "\u7684\u53ef\u88c5\u5907\u7269\u54c1");
        int i;
        int j;
        // A role with null wearableKinds can equip anything, so every bag entry is copied. Otherwise
        // the copy keeps only entries whose equip kind is in wearableKinds.
        if (roles[roleIndex].wearableKinds == null) {
            System.out.println("\u53ef\u88c5\u5907\u5168\u90e8");
            equipIdLists = new byte[GameData.equipIndexInBag.length][];
            equipReplaceLists = new Entity[GameData.equipIndexInBag.length][];
            for (i = 0; i < equipIdLists.length; i++) {
                ObjectList valueList = new ObjectList();
                ObjectList objectList = new ObjectList();
                // A null bag slot adds nothing, so that slot's list holds no candidates.
                for (j = 0; GameData.equipIndexInBag[i] != null && j < GameData.equipIndexInBag[i].length; j++) {
                    valueList.addValue(GameData.equipIndexInBag[i][j]);
                    objectList.addObject(GameData.equipsInBag[i][j]);
                }
                equipIdLists[i] = valueList.toByteArray();
                equipReplaceLists[i] = objectList.toObjectArray();
            }
            // Return here so the filtered pass below does not run.
            return;
        }
        System.out.println("\u53ef\u88c5\u5907" + ImageLoader.join(roles[roleIndex].wearableKinds));
        equipIdLists = new byte[GameData.equipIndexInBag.length][];
        equipReplaceLists = new Entity[GameData.equipIndexInBag.length][];
        for (i = 0; i < equipIdLists.length; i++) {
            ObjectList valueList = new ObjectList();
            ObjectList objectList = new ObjectList();
            for (j = 0; GameData.equipIndexInBag[i] != null && j < GameData.equipIndexInBag[i].length; j++) {
                System.out.println("GameData.equipIndexInBag[i][j]-1=" + (GameData.equipIndexInBag[i][j] - 1));
                // Bag ids are 1-based, so id - 1 indexes Entity.equipKinds.
                byte equipKind = Entity.equipKinds[GameData.equipIndexInBag[i][j] - 1];
                // Only kinds named in wearableKinds pass, so list positions no longer match bag
                // positions. applyEquipChange finds the bag position again by identity.
                if (ImageLoader.contains(roles[roleIndex].wearableKinds, equipKind)) {
                    valueList.addValue(GameData.equipIndexInBag[i][j]);
                    objectList.addObject(GameData.equipsInBag[i][j]);
                }
            }
            equipIdLists[i] = valueList.toByteArray();
            equipReplaceLists[i] = objectList.toObjectArray();
        }
    }

    /**
     * Fills shopItems from shop.txt for the current shopKind and shopLevel, then counts what the
     * bag already holds. For shopKind 1 the section is itemShop<level>:, and for 3 it is
     * equipShop<level>:. Each id gets its price from the matching 1-based price table.
     */
    public final void loadShopData() {
        if (GameMIDlet.self.debug) {
            System.out.println("\u8bfb\u53d6\u5546\u5e97\u6570\u636e");
        }
        int index;
        if (shopKind == 1) {
            short[] shopRows;
            // The section start, the end marker and the separator are passed to parseShorts. A
            // null result leaves shopItems unchanged, and owned counts are then taken for the old
            // rows.
            if ((shopRows = ImageLoader.parseShorts(ImageLoader.readText("/txt/shop.txt"),
                "itemShop" + shopLevel + ":", "end", "=")) != null) {
                // Two columns per row, the id and then the price. For example, id 4 takes
                // itemPrices[3].
                shopItems = new short[shopRows.length][2];
                for (index = 0; index < shopRows.length; index++) {
                    shopItems[index][0] = shopRows[index];
                    shopItems[index][1] = GameData.itemPrices[shopItems[index][0] - 1];
                }
            }
            // The shop list needs item names and descriptions, so they are loaded after the ids.
            GameData.loadItemText();
        } else if (shopKind == 3) {
            short[] shopRows;
            if ((shopRows = ImageLoader.parseShorts(ImageLoader.readText("/txt/shop.txt"),
                "equipShop" + shopLevel + ":", "end", "=")) != null) {
                shopItems = new short[shopRows.length][2];
                for (index = 0; index < shopRows.length; index++) {
                    shopItems[index][0] = shopRows[index];
                    shopItems[index][1] = Entity.equipPrices[shopItems[index][0] - 1];
                }
            }
            Entity.loadData();
        }
        // Runs for every shopKind. computeOwnedCounts returns at once when shopItems is null.
        computeOwnedCounts(shopItems);
        if (GameMIDlet.self.debug) {
            System.out.println("\u8bfb\u53d6\u5546\u5e97\u6570\u636e\u5b8c\u6bd5");
        }
    }

    /**
     * Sets shopOwnedCounts to one count per shop row. For items the bag holds [id, amount] rows,
     * so the amount is copied. For equipment each piece is its own entry, so matching ids are
     * counted in the bag slot that the id belongs to. Rows with no match stay 0, as does every row
     * for other shop kinds.
     */
    private void computeOwnedCounts(short[][] items) {
        if (items == null) {
            return;
        }
        shopOwnedCounts = new short[items.length];
        short ownedCount;
        int index;
        if (shopKind == 1) {
            for (index = 0; index < items.length; index++) {
                for (int index2 = 0; GameData.itemsInBag != null && index2 < GameData.itemsInBag.length; index2++) {
                    // If the same id appears in two bag rows, the later row's amount wins.
                    if (GameData.itemsInBag[index2][0] == items[index][0]) {
                        shopOwnedCounts[index] = GameData.itemsInBag[index2][1];
                    }
                }
            }
            return;
        }
        if (shopKind == 3) {
            shopOwnedCounts = new short[items.length];
            for (index = 0; index < items.length; index++) {
                ownedCount = 0;
                // Entity.equipSlots holds 1-based slots. For example, if equipSlots[4] is 7, shop
                // id 5 is searched in bag slot 6.
                for (int index2 = 0; GameData.equipIndexInBag != null && GameData.equipIndexInBag[Entity.equipSlots[items[index][0] - 1] - 1] != null &&
                    index2 < GameData.equipIndexInBag[Entity.equipSlots[items[index][0] - 1] - 1].length; index2++) {
                    if (GameData.equipIndexInBag[Entity.equipSlots[items[index][0] - 1] - 1][index2] == items[index][0]) {
                        ownedCount++;
                    }
                }
                shopOwnedCounts[index] = ownedCount;
            }
        }
    }

    /**
     * Loads digit strips, command labels, arrows, sign icons and cursors. Each strip is cut into
     * frames only when cutImg is set, and the strip field is then dropped. Without cutImg the
     * frame arrays stay null and drawing uses drawRegion on the strip, so code must not expect
     * both fields to be present.
     */
    private void loadNumberImages() {
        whiteNumberSheet = ImageLoader.loadImage("/sys/white_number_s.ps");
        if (GameMIDlet.self.cutImg) {
            whiteNumberFrames = new Image[11];
            for (int i = 0; i < 11; i++) {
                // Glyph i starts at x 6 * i, so the eleventh glyph, index 10, starts at 60.
                whiteNumberFrames[i] = Image.createImage(whiteNumberSheet, 6 * i, 0, 6, 7, 0);
            }
            whiteNumberSheet = null;
        }
        redNumberSheet = ImageLoader.loadImage("/sys/red_number_s.ps");
        if (GameMIDlet.self.cutImg) {
            redNumberFrames = new Image[11];
            for (int i = 0; i < 11; i++) {
                redNumberFrames[i] = Image.createImage(redNumberSheet, 6 * i, 0, 6, 7, 0);
            }
            redNumberSheet = null;
        }
        blueNumberSheet = ImageLoader.loadImage("/sys/blue_number_s.ps");
        if (GameMIDlet.self.cutImg) {
            blueNumberFrames = new Image[11];
            for (int i = 0; i < 11; i++) {
                blueNumberFrames[i] = Image.createImage(blueNumberSheet, 6 * i, 0, 6, 7, 0);
            }
            blueNumberSheet = null;
        }
        if (cloudCursor == null) {
            cloudCursor = ImageLoader.loadImage("/sys/cloudCursor.ps");
            // Transform 2 is Sprite.TRANS_MIRROR, a left-right flip.
            cloudCursorFlipped = Image.createImage(cloudCursor, 0, 0, cloudCursor.getWidth(), cloudCursor.getHeight(), 2);
        }
        commandMenuSheet = ImageLoader.loadImage("/sys/info_command_menu.ps");
        if (GameMIDlet.self.cutImg) {
            commandMenuFrames = new Image[6];
            for (int i = 0; i < 6; i++) {
                // Label i is 23 px wide and starts at x 23 * i.
                commandMenuFrames[i] = Image.createImage(commandMenuSheet, 23 * i, 0, 23, 12, 0);
            }
            commandMenuSheet = null;
        }
        commandSelectSheet = ImageLoader.loadImage("/sys/info_command_select.ps");
        if (GameMIDlet.self.cutImg) {
            this.commandSelectFrames = new Image[6];
            for (int i = 0; i < 6; i++) {
                this.commandSelectFrames[i] = Image.createImage(commandSelectSheet, 23 * i, 0, 23, 12, 0);
            }
            commandSelectSheet = null;
        }
        levelIcon = ImageLoader.loadImage("/sys/lv.ps");
        expIcon = ImageLoader.loadImage("/sys/exp.ps");
        Entity.loadIcons();
        unequipIcon = ImageLoader.loadImage("/equipIcon/xiezai.png");
        arrowSheet = ImageLoader.loadImage("/sys/arrow.ps");
        if (GameMIDlet.self.cutImg) {
            arrowFrames = new Image[4];
            for (int i = 0; i < 2; i++) {
                arrowFrames[i] = Image.createImage(arrowSheet, 11 * i, 0, 11, 7, 0);
            }
            // Transforms 5 and 6 are TRANS_ROT90 and TRANS_ROT270, applied to the first arrow.
            arrowFrames[2] = Image.createImage(arrowSheet, 0, 0, 11, 7, 5);
            arrowFrames[3] = Image.createImage(arrowSheet, 0, 0, 11, 7, 6);
            arrowSheet = null;
        }
        addDelSheet = ImageLoader.loadImage("/sys/adddel.ps");
        if (GameMIDlet.self.cutImg) {
            addDelFrames = new Image[3];
            for (int i = 0; i < 3; i++) {
                // Icon i starts at x 7 * i.
                addDelFrames[i] = Image.createImage(addDelSheet, 7 * i, 0, 7, 7, 0);
            }
            addDelSheet = null;
        }
        // The triangle marker may already have been loaded by enterScreen or by the bench screen.
        if (triangleImage == null) {
            triangleImage = ImageLoader.loadImage("/sys/new/lTriangle.png");
        }
    }

    /**
     * While borderLoaded is false, picks the image for borderType 0 or 1. Any other type is logged
     * and keeps the current image. Each edge piece is loaded once whatever the type.
     */
    private void loadBorderImages(int borderType) {
        switch (borderType) {
            case 0:
                if (!borderLoaded) {
                    borderBeautyImage = ImageLoader.loadImage("/sys/new/sysBorder/beauty.png");
                    borderLoaded = true;
                }
                break;
            case 1:
                if (!borderLoaded) {
                    borderBeautyImage = ImageLoader.loadImage("/sys/new/sysBorder/simple.png");
                    borderLoaded = true;
                }
                break;
            default:
                System.out.println("drawBorder \u4f20\u5165\u53c2\u6570\u9519\u8bef");
        }
        if (borderThImage == null) {
            borderThImage = ImageLoader.loadImage("/sys/new/sysBorder/th.png");
        }
        if (borderLbcImage == null) {
            borderLbcImage = ImageLoader.loadImage("/sys/new/sysBorder/lbc.png");
        }
        if (borderLvImage == null) {
            borderLvImage = ImageLoader.loadImage("/sys/new/sysBorder/lv.png");
        }
    }

    /**
     * UiResources.framePaths needs at least frameImageCount entries, because each index up to
     * frameImageCount - 1 is loaded.
     */
    private void loadFrameImages() {
        // Built once, and later calls reuse the array.
        if (frameImages == null) {
            frameImages = new Image[frameImageCount];
            for (int i = 0; i < frameImageCount; i++) {
                frameImages[i] = ImageLoader.loadImage(UiResources.framePaths[i]);
            }
        }
    }

    /**
     * Loads the cap and edge pieces for drawEllipseBar, once each.
     */
    private void loadEllipseImages() {
        if (ellImage == null) {
            ellImage = ImageLoader.loadImage("/sys/new/ell.png");
        }
        if (elbImage == null) {
            elbImage = ImageLoader.loadImage("/sys/new/elb.png");
        }
    }

    /**
     * Loads the corner, top edge and side edge pieces for drawRectFrame, once each.
     */
    private void loadRectImages() {
        if (rectLtcImage == null) {
            rectLtcImage = ImageLoader.loadImage("/sys/new/RectBG/Rectltc.png");
        }
        if (rectTopImage == null) {
            rectTopImage = ImageLoader.loadImage("/sys/new/RectBG/Rectt.png");
        }
        if (rectLeftImage == null) {
            rectLeftImage = ImageLoader.loadImage("/sys/new/RectBG/Rectl.png");
        }
    }

    /**
     * Loads the three word strips once, but makes new frame arrays on every call and cuts them
     * again when cutImg is set. Without cutImg the arrays stay full of nulls and callers draw
     * regions of the strips. drawEnhancePanel calls this on every paint.
     */
    private void loadMenuWords() {
        int index;
        if (menuWordsSheet == null) {
            menuWordsSheet = ImageLoader.loadImage("/sys/new/nemuWords.png");
        }
        menuWordFrames = new Image[menuWordCount];
        if (GameMIDlet.self.cutImg) {
            for (index = 0; index < menuWordCount; index++) {
                // Label i of the stat strip is the 25 by 13 region at x 25 * i, so index 7 starts
                // at 175.
                menuWordFrames[index] = Image.createImage(menuWordsSheet, 25 * index, 0, 25, 13, 0);
            }
        }
        if (pointWordsSheet == null) {
            pointWordsSheet = ImageLoader.loadImage("/sys/new/nemuWords_1.png");
        }
        pointWordFrames = new Image[2];
        if (GameMIDlet.self.cutImg) {
            for (index = 0; index < 2; index++) {
                // Point labels are 37 px wide, so frame 1 starts at x 37.
                pointWordFrames[index] = Image.createImage(pointWordsSheet, 37 * index, 0, 37, 13, 0);
            }
        }
        if (weaponWordsSheet == null) {
            weaponWordsSheet = ImageLoader.loadImage("/sys/new/weaponWords.png");
        }
        weaponWordFrames = new Image[3];
        if (GameMIDlet.self.cutImg) {
            for (index = 0; index < 3; index++) {
                // Weapon labels share the 25 by 13 size, so frame 2 starts at x 50.
                weaponWordFrames[index] = Image.createImage(weaponWordsSheet, 25 * index, 0, 25, 13, 0);
            }
        }
    }

    /**
     * Loads each role's icon at most once. The path is read from iconPath.
     */
    private static void refreshRoleIcons() {
        for (int i = 0; roles != null && i < roles.length; i++) {
            if (roles[i].iconImage == null) {
                roles[i].iconImage = ImageLoader.loadImage(roles[i].iconPath);
            }
        }
    }

    /**
     * Prepares the current screenState: it loads what the panel draws, resets that panel's cursors
     * and sub-mode, and then sets ready. Callers set screenState first, as openSelectedPage,
     * confirmTransition and backTransition all do.
     */
    public final void enterScreen() {
        // Collecting both before and after loading lets the previous panel's images be freed
        // before new ones arrive.
        System.gc();
        ready = false;
        // Both panel positions are measured in characters of the current font: four characters
        // wide plus a margin.
        leftPanelX = (short) (15 +
            ImageLoader.font.stringWidth("\u5b57") * 4 + 10);
        rightPanelX = (short) (15 +
            ImageLoader.font.stringWidth("\u5b57") * 4 + 35);
        switch (screenState) {
            case 1:
                // The page row shows role cards, which need each role's icon.
                refreshRoleIcons();
                break;
            case 2:
                Entity.loadData();
                loadMenuWords();
                if (infoParamsImage == null) {
                    infoParamsImage = ImageLoader.loadImage("/sys/info_params.ps");
                }
                // Role details start in sub-mode 1, picking a role, on the first role.
                stateSub = 1;
                // The skill cursor is reset on the menu object reached through GameContext.
                GameContext.instance.game.menu.leftSkillIndex = 0;
                roleIndex = 0;
                break;
            case 3:
                refreshRoleIcons();
                // roleIndex is reset before splitSkillsByGrade so that the lists belong to role 0.
                roleIndex = 0;
                GameContext.instance.game.menu.leftSkillIndex = 0;
                loadMenuWords();
                Equipment.loadData();
                // The skill table is loaded, split for the role and then finished with finishLoad,
                // in the same order in both skill states.
                skillLists = GameUtil.splitSkillsByGrade(roles[roleIndex].equipment);
                Equipment.finishLoad();
                break;
            case 4:
                refreshRoleIcons();
                Equipment.loadData();
                skillLists = GameUtil.splitSkillsByGrade(roles[roleIndex].equipment);
                loadMenuWords();
                // State 4 keeps the role chosen on state 3 and starts in sub-mode 3, where
                // drawSkillPanel shows the description of the skill under the cursor.
                stateSub = 3;
                Equipment.finishLoad();
                break;
            case 6:
                GameData.loadItemText();
                GameData.loadMaterialData();
                Entity.loadData();
                Entity.loadIcons();
                GameData.loadMaterialIcons();
                GameData.loadItemIcons();
                // Goods start in sub-mode 5 on the first cell, with no scroll.
                stateSub = 5;
                goodsIndex = 0;
                goodsScroll = 0;
                goodsAtEnd = false;
                if (selectBoxImage == null) {
                    selectBoxImage = ImageLoader.loadImage("/sys/new/selectBox.png");
                }
                break;
            case 7:
                refreshRoleIcons();
                break;
            case 8:
                refreshRoleIcons();
                Entity.loadData();
                loadMenuWords();
                Entity.loadIcons();
                if (triangleImage == null) {
                    triangleImage = ImageLoader.loadImage("/sys/new/lTriangle.png");
                }
                if (selectBoxImage == null) {
                    selectBoxImage = ImageLoader.loadImage("/sys/new/selectBox.png");
                }
                roleIndex = 0;
                // Equipment starts on role 0 and slot 0. refreshEquipLists then lists that role's
                // candidates.
                GameContext.instance.game.menu.cursorSlot = 0;
                refreshEquipLists();
                stateSub = 8;
                // The info panel is three lines plus 6 px tall. It sits at y 112 unless it would
                // reach into the font height + 4 kept at the bottom. For example, lineHeight 16
                // gives height 54; on a 160-tall screen with a 12 px font the limit is 144, and
                // 112 + 54 = 166 passes it, so the panel moves to 18.
                panelHeight = (short) (ImageLoader.lineHeight * 3 + 6);
                panelY = 112;
                if (panelY + panelHeight > GameData.screenHeight - (ImageLoader.font
                    .getHeight() + 4)) {
                    panelY = 18;
                }
                break;
            case 9:
                loadAboutText();
                // With music allowed the list gets a switch entry as its second item, and
                // paintScreen draws the on or off word beside it.
                if (GameMIDlet.self.allowMusic) {
                    if (menuItemNames == null) {
                        menuItemNames = new String[] { "\u50a8\u5b58\u8fdb\u5ea6", "\u97f3\u4e50\u5f00\u5173",
                            "\u5236\u4f5c\u4eba\u5458", "\u7248\u672c\u8bf4\u660e", "\u79bb\u5f00\u6e38\u620f" };
                    }
                } else if (menuItemNames == null) {
                    menuItemNames = new String[] { "\u50a8\u5b58\u8fdb\u5ea6", "\u5236\u4f5c\u4eba\u5458",
                        "\u7248\u672c\u8bf4\u660e", "\u79bb\u5f00\u6e38\u620f" };
                }
                if (progressNames == null) {
                    progressNames = new String[] { "\u8fdb\u5ea6\u4e00", "\u8fdb\u5ea6\u4e8c", "\u8fdb\u5ea6\u4e09" };
                }
                break;
            case 10:
                // Shop data for the kind is loaded again, and owned counts are taken from the bag
                // as it is now.
                if (shopKind == 1) {
                    GameData.loadItemText();
                    GameData.loadItemIcons();
                } else if (shopKind == 3) {
                    Entity.loadData();
                }
                computeOwnedCounts(shopItems);
                // The list starts at its first row with the origin reset, because drawShopList
                // reads textX and textY.
                listTop = 0;
                listCursor = 0;
                textX = 16;
                textY = 30;
                break;
            case 13:
                Entity.loadData();
                Entity.loadIcons();
                // Each bench screen rebuilds bagEquips from benchKind and starts on the equipment
                // row in stage 0.
                buildBagEquipList();
                benchStage = 0;
                benchRow = 0;
                break;
            case 14:
                Entity.loadData();
                Entity.loadIcons();
                buildBagEquipList();
                benchStage = 0;
                benchRow = 0;
                break;
            case 15:
                Entity.loadData();
                Entity.loadIcons();
                buildBagEquipList();
                benchStage = 0;
                benchRow = 0;
                break;
            case 16:
                taskCursor = 0;
                taskScroll = 0;
                taskMode = 0;
                // One text per active task, found under the key task<id> in task.txt. With no
                // tasks taskLines is null and the task screen draws empty frames.
                if (GameData.activeTasks != null) {
                    byte taskCount = (byte) GameData.activeTasks.length;
                    taskLines = new String[taskCount];
                    String taskText = ImageLoader.readText("/txt/task.txt");
                    for (int index = 0; index < taskCount; index++) {
                        taskLines[index] = ImageLoader.readValue(taskText,
                            "task" + GameData.activeTasks[index]);
                    }
                } else {
                    taskLines = null;
                }
                break;
            default:
                break;
        }
        System.gc();
        // Set last, so a paint during loading skips the panel.
        ready = true;
    }

    /**
     * Draws one frame: the background and page buttons always, then the panel for screenState once
     * enterScreen has set ready. Most panels add the decorative border on screens at least 176 px
     * wide. A case that translates the graphics context undoes it before the next step.
     */
    public final void paintScreen(Graphics graphics) {
        if (!screenActive) {
            return;
        }
        // Every fourth tick flips blinkOffset, so cursors move 3 px and back over eight ticks.
        if (GameContext.instance.tick % 4 == 0) {
            toggleBlink();
        }
        drawBackground(graphics);
        // Screens 176 and 240 wide use the six-button layout. Other widths pass 128 and get the
        // four-button layout with arrows.
        if (GameData.screenWidth == 176 || GameData.screenWidth == 240) {
            drawNavButtons(graphics, 176);
        } else {
            drawNavButtons(graphics, 128);
        }
        if (ready) {
            switch (screenState) {
                case 1: {
                    int phoneShift = 0;
                    // A phone model check lifts the role rows by 6 px, and the translate is undone
                    // right after.
                    if (GameMIDlet.self.phonemodel.equals("KG77")) {
                        phoneShift = -6;
                    }
                    graphics.translate(0, phoneShift);
                    for (int index = 0; roles != null && index < roles.length; index++) {
                        // Row i starts at y 37 + 54 * i, which is 37, 91 and 145 for three roles.
                        drawRoleCard(graphics, roles[index], 25, 37 + index * roleRowHeight);
                    }
                    graphics.translate(0, -phoneShift);
                    // The page row's border starts at y 21, under the buttons, and ends at
                    // screenHeight - 1. It uses border type 0, while the other panels use 1.
                    if (GameData.screenWidth >= 176) {
                        drawBorder(graphics, 21, GameData.screenHeight - 22, 0);
                    }
                    break;
                }
                case 2: {
                    int rowX;
                    int rowY;
                    // Wide screens leave room for the button row; narrow ones start near the top.
                    if (GameData.screenWidth >= 176) {
                        rowX = 16;
                        rowY = 35;
                    } else {
                        rowX = 10;
                        rowY = 5;
                    }
                    drawRoleDetail(graphics, roles[roleIndex], rowX, rowY);
                    break;
                }
                case 3:
                    // When the role has changed since the last paint, the skill table is loaded
                    // and split again for the new role.
                    if (lastRole != roleIndex) {
                        lastRole = roleIndex;
                        Equipment.loadData();
                        skillLists = GameUtil.splitSkillsByGrade(roles[roleIndex].equipment);
                    }
                    drawSkillPanel(graphics, roles[roleIndex]);
                    if (GameData.screenWidth >= 176) {
                        drawBorder(graphics, 0, GameData.screenHeight, 1);
                    }
                    break;
                case 4:
                    drawSkillPanel(graphics, roles[roleIndex]);
                    if (GameData.screenWidth >= 176) {
                        drawBorder(graphics, 0, GameData.screenHeight, 1);
                    }
                    break;
                case 6:
                    drawGoodsPanel(graphics);
                    if (GameData.screenWidth >= 176) {
                        drawBorder(graphics, 0, GameData.screenHeight, 1);
                    }
                    break;
                case 7: {
                    drawTitleBarWidth(graphics, 15, 10, GameData.screenWidth - 30);
                    graphics.setColor(textColor);
                    // The string is centred at half the screen width.
                    graphics.drawString(GameData.itemNames[GameData.itemsInBag[goodsIndex][0] - 1] + "\u5bf9\u8c01\u4f7f\u7528\uff1f", GameData.screenWidth >> 1, 14, Graphics.TOP | Graphics.HCENTER);
                    // Role rows start below the title bar: font height, plus the bar's 8 px
                    // padding, plus 20.
                    int listY = ImageLoader.font.getHeight() + 8 + 20;
                    for (int index = 0; roles != null && index < roles.length; index++) {
                        drawRoleCard(graphics, roles[index], 15, listY + index * roleRowHeight);
                    }
                    if (GameMIDlet.self.cutImg) {
                        for (int index = 0; choiceIndexes != null && index < choiceIndexes.length; index++) {
                            // The cursor sits 42 px in and 6 px below the top of each chosen row,
                            // and moves with blinkOffset.
                            graphics.drawImage(cloudCursorFlipped, 42 + blinkOffset, listY + 6 + choiceIndexes[index] * roleRowHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        for (int index = 0; choiceIndexes != null && index < choiceIndexes.length; index++) {
                            graphics.drawRegion(cloudCursor, 0, 0, cloudCursor.getWidth(), cloudCursor.getHeight(), 2, 42 + blinkOffset, listY + 6 + choiceIndexes[index] * roleRowHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (GameData.screenWidth >= 176) {
                        drawBorder(graphics, 0, GameData.screenHeight, 1);
                    }
                    break;
                }
                case 8:
                    drawRoleEquipSlots(graphics, roles[roleIndex]);
                    if (GameData.screenWidth >= 176) {
                        drawBorder(graphics, 0, GameData.screenHeight, 1);
                    }
                    break;
                case 9:
                    if (subScreen == 0) {
                        // Centres the menu in the space below the top 20 px. For example,
                        // screenHeight 208 with five entries and font height 16 gives (208 - 20 -
                        // 80) / 2 + 20 = 74.
                        short menuY = (short) ((GameData.screenHeight - 20 - menuItemNames.length * ImageLoader.font.getHeight()) / 2 + 20);
                        for (int index = 0; menuItemNames != null && index < menuItemNames.length; index++) {
                            // The entry at menuCursor is drawn outlined and the others are drawn
                            // plain.
                            if (index == menuCursor) {
                                ImageLoader.drawOutlinedString(graphics, menuItemNames[index], GameData.screenWidth / 2, menuY + index * ImageLoader.font.getHeight(), 14902310, 16777215, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                graphics.setColor(16777215);
                                graphics.drawString(menuItemNames[index], GameData.screenWidth / 2, menuY + index * ImageLoader.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
                            }
                            // The music word goes beside row 1, the second entry, which is the
                            // switch entry when music is allowed.
                            if (GameMIDlet.self.allowMusic) {
                                graphics.setColor(16777215);
                                graphics.drawString(GameMIDlet.self.playMusic ? "\u5f00" : "\u5173", GameData.screenWidth / 2 + ImageLoader.font.stringWidth("\u58f0\u97f3\u5f00"), menuY + 1 * ImageLoader.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        if (cloudCursor != null) {
                            // The cursor is right-anchored two characters left of the centre and
                            // moves with blinkOffset.
                            graphics.drawImage(cloudCursor, GameData.screenWidth / 2 - ImageLoader.font.stringWidth("\u50a8\u5b58") + blinkOffset, menuY + menuCursor * ImageLoader.font.getHeight() + 3, Graphics.TOP | Graphics.RIGHT);
                        }
                    } else if (subScreen == 3) {
                        int saveShiftY = 0;
                        // On 240-wide screens the save slots are moved 60 px down.
                        if (GameData.screenWidth == 240) {
                            saveShiftY = 60;
                        }
                        graphics.translate(0, saveShiftY);
                        graphics.setColor(0);
                        graphics.drawString("\u9009\u62e9\u5b58\u6863", GameData.screenWidth >> 1, 32, Graphics.BOTTOM | Graphics.HCENTER);
                        int saveWidth = GameData.screenWidth - 30;
                        // There are three save slots, 52 px apart, starting at y 40. saveCursor
                        // picks the slot that gets the highlight outline.
                        for (int slot = 0; slot < 3; slot++) {
                            // Each slot box is two lines plus 6 px tall, and slot tops are 52 px
                            // apart from y 40.
                            fillFrame(graphics, 15, 40 + slot * 52, saveWidth, 2 * ImageLoader.lineHeight + 6);
                            graphics.setColor(0);
                            // Until save details are loaded, and for an empty slot, only a slot
                            // label with its number is shown.
                            if (GameData.saveInfoLoaded) {
                                if (GameData.saveExists[slot] == 1) {
                                    String saveLine1 = GameData.saveNames[slot] + " \u7b49\u7ea7 " + GameData.saveLevels[slot];
                                    // Date and time fields are joined as stored, with no zero
                                    // padding.
                                    String saveLine2 = GameData.saveYears[slot] + "/" + GameData.saveMonths[slot] + "/" + GameData.saveDays[slot] + " " + GameData.saveHours[slot] + ":" + GameData.saveMinutes[slot] + ":" + GameData.saveSeconds[slot];
                                    graphics.drawString(saveLine1, GameData.screenWidth >> 1, 40 + slot * 52 + 3, Graphics.TOP | Graphics.HCENTER);
                                    graphics.drawString(saveLine2, GameData.screenWidth >> 1, 40 + slot * 52 + 3 + ImageLoader.lineHeight, Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    graphics.drawString("\u5b58\u6863" + (slot + 1) + ":", GameData.screenWidth >> 1, 40 + slot * 52 + 3, Graphics.TOP | Graphics.HCENTER);
                                    graphics.drawString("", GameData.screenWidth >> 1, 40 + slot * 52 + 3 + ImageLoader.lineHeight, Graphics.TOP | Graphics.HCENTER);
                                }
                            } else {
                                graphics.drawString("\u5b58\u6863" + (slot + 1) + ":", GameData.screenWidth >> 1, 40 + slot * 52 + 3, Graphics.TOP | Graphics.HCENTER);
                                graphics.drawString("", 16, 40 + slot * 52 + 3 + ImageLoader.lineHeight, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        graphics.setColor(16776960);
                        // The outline is drawn after all three boxes so that their fills do not
                        // cover it.
                        graphics.drawRect(15, 40 + saveCursor * 52, saveWidth, 2 * ImageLoader.lineHeight + 6);
                        // The flash image is drawn after the shift is undone, so it stays centred
                        // on the screen.
                        graphics.translate(0, -saveShiftY);
                        drawSaveFlash(graphics);
                    } else if (subScreen == 1) {
                        // Staff lines are centred as a block below the top 20 px. Even lines are
                        // drawn outlined and odd lines plain.
                        short menuY = (short) ((GameData.screenHeight - 20 - aboutStaffLines.length * ImageLoader.lineHeight) / 2 + 20);
                        for (int index = 0; index < aboutStaffLines.length; index++) {
                            if (index % 2 == 0) {
                                ImageLoader.drawOutlinedString(graphics, aboutStaffLines[index], GameData.screenWidth / 2, menuY + ImageLoader.lineHeight * index, 14902310, 16777215, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                graphics.setColor(textColor);
                                graphics.drawString(aboutStaffLines[index], GameData.screenWidth / 2, menuY + ImageLoader.lineHeight * index, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    } else if (subScreen == 2) {
                        for (int index = 0; index < aboutVersionLines.length; index++) {
                            // Version lines are bottom-anchored from the vertical centre downward,
                            // one font height apart.
                            ImageLoader.drawOutlinedString(graphics, aboutVersionLines[index], GameData.screenWidth / 2, GameData.screenHeight / 2 + ImageLoader.font.getHeight() * index, 14902310, 16777215, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                    if (GameData.screenWidth >= 176) {
                        drawBorder(graphics, 0, GameData.screenHeight, 1);
                    }
                    break;
                case 10:
                    drawShopList(graphics);
                    if (GameData.screenWidth >= 176) {
                        drawBorder(graphics, 0, GameData.screenHeight, 1);
                    }
                    break;
                case 13:
                    // The argument picks the material bag slot and the text for missing equipment:
                    // 2 for state 13, 0 for 14 and 1 for 15.
                    drawEnhancePanel(graphics, 2);
                    break;
                case 14:
                    drawEnhancePanel(graphics, 0);
                    break;
                case 15:
                    drawEnhancePanel(graphics, 1);
                    break;
                case 16:
                    graphics.setColor(0);
                    // The title is bottom-anchored at y 32, just above the first task frame at y
                    // 40.
                    graphics.drawString("\u6b63\u5728\u8fdb\u884c\u7684\u4efb\u52a1", GameData.screenWidth >> 1, 32, Graphics.BOTTOM | Graphics.HCENTER);
                    drawTaskScreen(graphics);
                    if (GameData.screenWidth >= 176) {
                        drawBorder(graphics, 0, GameData.screenHeight, 1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void buildBagEquipList() {
        // Collects the bag equipment that matches benchKind. Mode 1 uses bag slot 6, mode 2 uses
        // slots 0 to 2, and mode 3 uses slots 3, 4, 5 and 7. If no slot has entries, bagEquips
        // stays null.
        bagEquips = null;
        int index;
        switch (benchKind) {
            case 1:
                if (GameData.equipsInBag[6] != null) {
                    for (index = 0; index < GameData.equipsInBag[6].length; index++) {
                        bagEquips = ImageLoader.appendEntity(bagEquips, GameData.equipsInBag[6][index]);
                    }
                    return;
                }
                break;
            case 2:
                if (GameData.equipsInBag[0] != null) {
                    for (index = 0; index < GameData.equipsInBag[0].length; index++) {
                        bagEquips = ImageLoader.appendEntity(bagEquips, GameData.equipsInBag[0][index]);
                    }
                }
                if (GameData.equipsInBag[1] != null) {
                    for (index = 0; index < GameData.equipsInBag[1].length; index++) {
                        bagEquips = ImageLoader.appendEntity(bagEquips, GameData.equipsInBag[1][index]);
                    }
                }
                if (GameData.equipsInBag[2] != null) {
                    for (index = 0; index < GameData.equipsInBag[2].length; index++) {
                        bagEquips = ImageLoader.appendEntity(bagEquips, GameData.equipsInBag[2][index]);
                    }
                    return;
                }
                break;
            case 3:
                if (GameData.equipsInBag[3] != null) {
                    for (index = 0; index < GameData.equipsInBag[3].length; index++) {
                        bagEquips = ImageLoader.appendEntity(bagEquips, GameData.equipsInBag[3][index]);
                    }
                }
                if (GameData.equipsInBag[4] != null) {
                    for (index = 0; index < GameData.equipsInBag[4].length; index++) {
                        bagEquips = ImageLoader.appendEntity(bagEquips, GameData.equipsInBag[4][index]);
                    }
                }
                if (GameData.equipsInBag[5] != null) {
                    for (index = 0; index < GameData.equipsInBag[5].length; index++) {
                        bagEquips = ImageLoader.appendEntity(bagEquips, GameData.equipsInBag[5][index]);
                    }
                }
                if (GameData.equipsInBag[7] != null) {
                    for (index = 0; index < GameData.equipsInBag[7].length; index++) {
                        bagEquips = ImageLoader.appendEntity(bagEquips, GameData.equipsInBag[7][index]);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Flips between 0 and 3. paintScreen calls it every fourth tick.
     */
    private void toggleBlink() {
        if (blinkOffset == 0) {
            blinkOffset = 3;
        } else {
            blinkOffset = 0;
        }
    }

    /**
     * Shows the saved image while saveFlashing is set. The image is loaded on the first paint and
     * released when saveFlashTimer reaches 0, so a timer of 20 shows it for 20 paints. A timer
     * already at 0 or below still shows it once.
     */
    private void drawSaveFlash(Graphics graphics) {
        if (saveFlashing) {
            if (saveOkImage == null) {
                saveOkImage = ImageLoader.loadImage("/sys/savebar_ok.ps");
            }
            if (saveOkImage != null) {
                graphics.drawImage(saveOkImage, GameData.screenWidth / 2, GameData.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            saveFlashTimer--;
            if (saveFlashTimer <= 0) {
                saveFlashing = false;
                saveOkImage = null;
            }
        }
    }

    private void drawBackground(Graphics graphics) {
        // The whole screen is filled before the art, so any gaps around the art get this color.
        graphics.setColor(12760193);
        graphics.drawRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        drawBackgroundArt(graphics);
        // On the page row a 21 px tall outline marks the button strip. The color is then set back
        // to the fill color.
        if (screenState == 1) {
            graphics.setColor(14734248);
            graphics.drawRect(0, 0, GameData.screenWidth, 21);
            graphics.setColor(12760193);
        }
    }

    /**
     * Tiles backImage in four copies that meet at the screen centre: mirrored at top left
     * (transform 2), unchanged at top right, turned 90 degrees at bottom right (5) and turned 180
     * degrees at bottom left (3).
     */
    private void drawBackgroundArt(Graphics graphics) {
        if (backImage == null) {
            backImage = ImageLoader.loadImage("/sys/new/back.png");
        }
        graphics.drawRegion(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 2, GameData.screenWidth >> 1, GameData.screenHeight >> 1, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(backImage, GameData.screenWidth >> 1, GameData.screenHeight >> 1, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawRegion(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 5, GameData.screenWidth >> 1, GameData.screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 3, GameData.screenWidth >> 1, GameData.screenHeight >> 1, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Rounded bar across the screen width, font height + 8 tall, filled and then outlined.
     */
    public static void drawTitleBar(Graphics graphics, int x, int y) {
        graphics.setColor(13225382);
        graphics.fillRoundRect(x, y, GameData.screenWidth, ImageLoader.font.getHeight() + 8, 4, 4);
        graphics.setColor(0);
        graphics.drawRoundRect(x, y, GameData.screenWidth, ImageLoader.font.getHeight() + 8, 4, 4);
    }

    /**
     * The same rounded bar, with a given width.
     */
    private static void drawTitleBarWidth(Graphics graphics, int x, int y, int width) {
        graphics.setColor(13225382);
        graphics.fillRoundRect(x, y, width, ImageLoader.font.getHeight() + 8, 4, 4);
        graphics.setColor(0);
        graphics.drawRoundRect(x, y, width, ImageLoader.font.getHeight() + 8, 4, 4);
    }

    /**
     * Draws a role's icon and name, its HP and MP bars, and its level and experience figures. It
     * does nothing on screens narrower than 176. The bars start 35 px right of x and are
     * screenWidth - 122 wide, which is 54 px on a 176-wide screen.
     */
    private void drawRoleCard(Graphics graphics, Role role, int x, int y) {
        if (GameData.screenWidth < 176) {
            return;
        }
        if (GameData.screenWidth >= 176) {
            if (role.iconImage != null) {
                graphics.drawImage(role.iconImage, x, y + 3, Graphics.TOP | Graphics.LEFT);
                // The name is centred under the icon.
                ImageLoader.drawOutlinedString(graphics, role.title, x + role.iconImage.getWidth() / 2, y + 3 + role.iconImage.getHeight(), 14902310, 16777215, Graphics.TOP | Graphics.HCENTER);
            } else {
                ImageLoader.drawOutlinedString(graphics, role.title, x, y, 14902310, 16777215, Graphics.TOP | Graphics.LEFT);
            }
            if (GameMIDlet.self.cutImg) {
                drawMemberBarCut(graphics, role, whiteNumberFrames, GameData.screenWidth - 122, x + 35, y + 20);
            } else {
                drawMemberBar(graphics, role, whiteNumberSheet, GameData.screenWidth - 122, x + 35, y + 20);
            }
            drawLevelExp(graphics, role, GameData.screenWidth - 60, y + 3);
        }
    }

    /**
     * Role detail screen: icon, bars and level box shifted by offsetX and offsetY, then a stat
     * table whose rows are rowGap apart below y 105. On 240-wide screens the top part moves 20 px
     * down and the table moves 10 px right and 30 px down. The marker and the table read
     * roles[roleIndex], so the role passed in should be that role.
     */
    private void drawRoleDetail(Graphics graphics, Role role, int x, int y) {
        if (GameData.screenWidth < 176) {
            return;
        }
        if (GameData.screenWidth >= 176) {
            if (GameData.screenWidth == 240) {
                offsetX = 0;
                offsetY = 20;
                detailGridX = 10;
                detailGridY = 30;
            } else {
                offsetX = 0;
                offsetY = 0;
                detailGridX = 0;
                detailGridY = 0;
            }
            if (role.iconImage != null) {
                byte iconHeight = (byte) role.iconImage.getHeight();
                graphics.drawImage(role.iconImage, x + offsetX, y + 3 + offsetY, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawOutlinedString(graphics, role.title, x + 16 + offsetX, y + 3 + iconHeight + offsetY, 14902310, 16777215, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.setColor(textColor);
                ImageLoader.drawOutlinedString(graphics, role.title, x + 16 + offsetX, y + 29 + offsetY, 14902310, 16777215, Graphics.TOP | Graphics.HCENTER);
            }
            if (GameMIDlet.self.cutImg) {
                drawMemberBarCut(graphics, role, whiteNumberFrames, GameData.screenWidth - 122, x + 35 + offsetX, y + 20 + offsetY);
            } else {
                drawMemberBar(graphics, role, whiteNumberSheet, GameData.screenWidth - 122, x + 35 + offsetX, y + 20 + offsetY);
            }
            drawLevelExp(graphics, role, GameData.screenWidth - 60 + offsetX, y + 3 + offsetY);
            if (GameContext.instance.game.menu.stateSub == 1) {
                // In sub-mode 1 the marker beside the icon shows that left and right change the
                // role.
                graphics.drawImage(triangleImage, 3 + x + roles[roleIndex].iconImage.getWidth() + offsetX + blinkOffset, y + 3 + offsetY, Graphics.TOP | Graphics.LEFT);
            }
            // Half the width is kept in a byte. 240 gives 120, which is inside the byte range up
            // to 127.
            byte halfWidth = (byte) (GameData.screenWidth >> 1);
            byte rowGap = (byte) ImageLoader.lineHeight;
            if (GameContext.instance.game.menu.stateSub == 2) {
                // In sub-mode 2 a bar across the width marks stat row statIndex, 3 px above its
                // labels, at y 102 + rowGap * (statIndex + 1).
                graphics.setColor(178351225);
                switch (statIndex) {
                    case 0:
                        graphics.fillRect(0, detailGridY + 105 - 3 + rowGap, GameData.screenWidth, rowGap);
                        break;
                    case 1:
                        graphics.fillRect(0, detailGridY + 105 - 3 + rowGap * 2, GameData.screenWidth, rowGap);
                        break;
                    case 2:
                        graphics.fillRect(0, detailGridY + 105 - 3 + rowGap * 3, GameData.screenWidth, rowGap);
                        break;
                    case 3:
                        graphics.fillRect(0, detailGridY + 105 - 3 + rowGap * 4, GameData.screenWidth, rowGap);
                        break;
                    default:
                        break;
                }
            }
            if (GameMIDlet.self.cutImg) {
                // The stat point label and the number of points left to spend.
                graphics.drawImage(pointWordFrames[1], detailGridX + 16, detailGridY + 105 - 5, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumber(graphics, roles[roleIndex].growth.statPoints, detailGridX + 16 + 52, detailGridY + 105 - 5 + 5, whiteNumberFrames, 6, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawRegion(pointWordsSheet, 37, 0, 37, 13, 0, detailGridX + 16, detailGridY + 105 - 5, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].growth.statPoints, detailGridX + 16 + 52, detailGridY + 105 - 5 + 5, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.LEFT);
            }
            if (GameMIDlet.self.cutImg) {
                // The left column holds labels 0 to 3 with baseStats 27 to 30, and the right
                // column holds labels 4 to 7 with baseStats 31 to 34. Each value is drawn 30 px
                // right of its label.
                graphics.drawImage(menuWordFrames[0], detailGridX + 16, detailGridY + 105 + rowGap, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(menuWordFrames[1], detailGridX + 16, detailGridY + 105 + rowGap * 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(menuWordFrames[2], detailGridX + 16, detailGridY + 105 + rowGap * 3, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(menuWordFrames[3], detailGridX + 16, detailGridY + 105 + rowGap * 4, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(menuWordFrames[4], detailGridX + halfWidth + 6, detailGridY + 105 + rowGap, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(menuWordFrames[5], detailGridX + halfWidth + 6, detailGridY + 105 + rowGap * 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(menuWordFrames[6], detailGridX + halfWidth + 6, detailGridY + 105 + rowGap * 3, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(menuWordFrames[7], detailGridX + halfWidth + 6, detailGridY + 105 + rowGap * 4, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumber(graphics, roles[roleIndex].baseStats[27], detailGridX + 16 + 30, detailGridY + 105 + rowGap + 5, whiteNumberFrames, 6, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumber(graphics, roles[roleIndex].baseStats[28], detailGridX + 16 + 30, detailGridY + 105 + rowGap * 2 + 5, whiteNumberFrames, 6, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumber(graphics, roles[roleIndex].baseStats[29], detailGridX + 16 + 30, detailGridY + 105 + rowGap * 3 + 5, whiteNumberFrames, 6, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumber(graphics, roles[roleIndex].baseStats[30], detailGridX + 16 + 30, detailGridY + 105 + rowGap * 4 + 5, whiteNumberFrames, 6, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumber(graphics, roles[roleIndex].baseStats[31], detailGridX + halfWidth + 6 + 30, detailGridY + 105 + rowGap + 5, whiteNumberFrames, 6, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumber(graphics, roles[roleIndex].baseStats[32], detailGridX + halfWidth + 6 + 30, detailGridY + 105 + rowGap * 2 + 5, whiteNumberFrames, 6, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumber(graphics, roles[roleIndex].baseStats[33], detailGridX + halfWidth + 6 + 30, detailGridY + 105 + rowGap * 3 + 5, whiteNumberFrames, 6, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumber(graphics, roles[roleIndex].baseStats[34], detailGridX + halfWidth + 6 + 30, detailGridY + 105 + rowGap * 4 + 5, whiteNumberFrames, 6, Graphics.TOP | Graphics.LEFT);
                // Points added on this visit, and their bonuses, are shown only when positive.
                // They are right-aligned at label + 60, with the sign icon digitCount * 7 px
                // further left. For example, 12 has two digits, so the sign sits 14 px left of the
                // number's right edge.
                if (roles[roleIndex].addedStrength > 0) {
                    graphics.drawImage(addDelFrames[0], detailGridX + 16 + 60 - ImageLoader.digitCount(roles[roleIndex].addedStrength) * 7, detailGridY + 105 + rowGap - 3, Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumber(graphics, roles[roleIndex].addedStrength, detailGridX + 16 + 60, detailGridY + 105 + rowGap - 3, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                }
                if (roles[roleIndex].addedAgility > 0) {
                    graphics.drawImage(addDelFrames[0], detailGridX + 16 + 60 - ImageLoader.digitCount(roles[roleIndex].addedAgility) * 7, detailGridY + 105 + rowGap * 2 - 3, Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumber(graphics, roles[roleIndex].addedAgility, detailGridX + 16 + 60, detailGridY + 105 + rowGap * 2 - 3, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                }
                if (roles[roleIndex].addedVitality > 0) {
                    graphics.drawImage(addDelFrames[0], detailGridX + 16 + 60 - ImageLoader.digitCount(roles[roleIndex].addedVitality) * 7, detailGridY + 105 + rowGap * 3 - 3, Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumber(graphics, roles[roleIndex].addedVitality, detailGridX + 16 + 60, detailGridY + 105 + rowGap * 3 - 3, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                }
                if (roles[roleIndex].addedSpirit > 0) {
                    graphics.drawImage(addDelFrames[0], detailGridX + 16 + 60 - ImageLoader.digitCount(roles[roleIndex].addedSpirit) * 7, detailGridY + 105 + rowGap * 4 - 3, Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumber(graphics, roles[roleIndex].addedSpirit, detailGridX + 16 + 60, detailGridY + 105 + rowGap * 4 - 3, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                }
                if (roles[roleIndex].strengthBonus > 0) {
                    graphics.drawImage(addDelFrames[0], detailGridX + halfWidth + 6 + 60 - ImageLoader.digitCount(roles[roleIndex].strengthBonus) * 7, detailGridY + 105 + rowGap - 3, Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumber(graphics, roles[roleIndex].strengthBonus, detailGridX + halfWidth + 6 + 60, detailGridY + 105 + rowGap - 3, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                }
                if (roles[roleIndex].agilityBonus > 0) {
                    graphics.drawImage(addDelFrames[0], detailGridX + halfWidth + 6 + 60 - ImageLoader.digitCount(roles[roleIndex].agilityBonus) * 7, detailGridY + 105 + rowGap * 2 - 3, Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumber(graphics, roles[roleIndex].agilityBonus, detailGridX + halfWidth + 6 + 60, detailGridY + 105 + rowGap * 2 - 3, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                }
                if (roles[roleIndex].vitalityBonus > 0) {
                    graphics.drawImage(addDelFrames[0], detailGridX + halfWidth + 6 + 60 - ImageLoader.digitCount(roles[roleIndex].vitalityBonus) * 7, detailGridY + 105 + rowGap * 3 - 3, Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumber(graphics, roles[roleIndex].vitalityBonus, detailGridX + halfWidth + 6 + 60, detailGridY + 105 + rowGap * 3 - 3, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                }
                if (roles[roleIndex].spiritBonus > 0) {
                    graphics.drawImage(addDelFrames[0], detailGridX + halfWidth + 6 + 60 - ImageLoader.digitCount(roles[roleIndex].spiritBonus) * 7, detailGridY + 105 + rowGap * 4 - 3, Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumber(graphics, roles[roleIndex].spiritBonus, detailGridX + halfWidth + 6 + 60, detailGridY + 105 + rowGap * 4 - 3, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                }
            } else {
                // The same table drawn from regions of the strips: label n is the region at x 25 *
                // n.
                graphics.drawRegion(menuWordsSheet, 0, 0, 25, 13, 0, detailGridX + 16, detailGridY + 105 + rowGap, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(menuWordsSheet, 25, 0, 25, 13, 0, detailGridX + 16, detailGridY + 105 + rowGap * 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(menuWordsSheet, 50, 0, 25, 13, 0, detailGridX + 16, detailGridY + 105 + rowGap * 3, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(menuWordsSheet, 75, 0, 25, 13, 0, detailGridX + 16, detailGridY + 105 + rowGap * 4, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(menuWordsSheet, 100, 0, 25, 13, 0, detailGridX + halfWidth + 6, detailGridY + 105 + rowGap, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(menuWordsSheet, 125, 0, 25, 13, 0, detailGridX + halfWidth + 6, detailGridY + 105 + rowGap * 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(menuWordsSheet, 150, 0, 25, 13, 0, detailGridX + halfWidth + 6, detailGridY + 105 + rowGap * 3, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(menuWordsSheet, 175, 0, 25, 13, 0, detailGridX + halfWidth + 6, detailGridY + 105 + rowGap * 4, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].baseStats[27], detailGridX + 16 + 30, detailGridY + 105 + rowGap + 5, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].baseStats[28], detailGridX + 16 + 30, detailGridY + 105 + rowGap * 2 + 5, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].baseStats[29], detailGridX + 16 + 30, detailGridY + 105 + rowGap * 3 + 5, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].baseStats[30], detailGridX + 16 + 30, detailGridY + 105 + rowGap * 4 + 5, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].baseStats[31], detailGridX + halfWidth + 6 + 30, detailGridY + 105 + rowGap + 5, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].baseStats[32], detailGridX + halfWidth + 6 + 30, detailGridY + 105 + rowGap * 2 + 5, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].baseStats[33], detailGridX + halfWidth + 6 + 30, detailGridY + 105 + rowGap * 3 + 5, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].baseStats[34], detailGridX + halfWidth + 6 + 30, detailGridY + 105 + rowGap * 4 + 5, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.LEFT);
                if (roles[roleIndex].addedStrength > 0) {
                    graphics.drawRegion(addDelSheet, 0, 0, 7, 7, 0, detailGridX + 16 + 60 - ImageLoader.digitCount(roles[roleIndex].addedStrength) * 7, detailGridY + 105 + rowGap - 3,
                        Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].addedStrength, detailGridX + 16 + 60, detailGridY + 105 + rowGap - 3, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                }
                if (roles[roleIndex].addedAgility > 0) {
                    graphics.drawRegion(addDelSheet, 0, 0, 7, 7, 0, detailGridX + 16 + 60 - ImageLoader.digitCount(roles[roleIndex].addedAgility) * 7,
                        detailGridY + 105 + rowGap * 2 - 3, Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].addedAgility, detailGridX + 16 + 60, detailGridY + 105 + rowGap * 2 - 3, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                }
                if (roles[roleIndex].addedVitality > 0) {
                    graphics.drawRegion(addDelSheet, 0, 0, 7, 7, 0, detailGridX + 16 + 60 - ImageLoader.digitCount(roles[roleIndex].addedVitality) * 7,
                        detailGridY + 105 + rowGap * 3 - 3, Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].addedVitality, detailGridX + 16 + 60, detailGridY + 105 + rowGap * 3 - 3, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                }
                if (roles[roleIndex].addedSpirit > 0) {
                    graphics.drawRegion(addDelSheet, 0, 0, 7, 7, 0, detailGridX + 16 + 60 - ImageLoader.digitCount(roles[roleIndex].addedSpirit) * 7,
                        detailGridY + 105 + rowGap * 4 - 3, Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].addedSpirit, detailGridX + 16 + 60, detailGridY + 105 + rowGap * 4 - 3, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                }
                if (roles[roleIndex].strengthBonus > 0) {
                    graphics.drawRegion(addDelSheet, 0, 0, 7, 7, 0, detailGridX + halfWidth + 6 + 60 - ImageLoader.digitCount(roles[roleIndex].strengthBonus) * 7, detailGridY + 105 + rowGap - 3,
                        Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].strengthBonus, detailGridX + halfWidth + 6 + 60, detailGridY + 105 + rowGap - 3, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                }
                if (roles[roleIndex].agilityBonus > 0) {
                    graphics.drawRegion(addDelSheet, 0, 0, 7, 7, 0, detailGridX + halfWidth + 6 + 60 - ImageLoader.digitCount(roles[roleIndex].agilityBonus) * 7,
                        detailGridY + 105 + rowGap * 2 - 3, Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].agilityBonus, detailGridX + halfWidth + 6 + 60, detailGridY + 105 + rowGap * 2 - 3, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                }
                if (roles[roleIndex].vitalityBonus > 0) {
                    graphics.drawRegion(addDelSheet, 0, 0, 7, 7, 0, detailGridX + halfWidth + 6 + 60 - ImageLoader.digitCount(roles[roleIndex].vitalityBonus) * 7,
                        detailGridY + 105 + rowGap * 3 - 3, Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].vitalityBonus, detailGridX + halfWidth + 6 + 60, detailGridY + 105 + rowGap * 3 - 3, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                }
                if (roles[roleIndex].spiritBonus > 0) {
                    graphics.drawRegion(addDelSheet, 0, 0, 7, 7, 0, detailGridX + halfWidth + 6 + 60 - ImageLoader.digitCount(roles[roleIndex].spiritBonus) * 7,
                        detailGridY + 105 + rowGap * 4 - 3, Graphics.TOP | Graphics.RIGHT);
                    ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].spiritBonus, detailGridX + halfWidth + 6 + 60, detailGridY + 105 + rowGap * 4 - 3, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                }
            }
            if (GameData.screenWidth >= 176) {
                drawBorder(graphics, 0, GameData.screenHeight, 1);
            }
        }
    }

    /**
     * Goods screen: money line, a grid of bag contents, an optional unit price line, and an info
     * box whose text depends on stateSub. The whole panel is drawn 13 px higher, and 7 px more
     * when highlightMode is 0. Those shifts are undone before the price line and at the end, and
     * no path returns in between.
     */
    private void drawGoodsPanel(Graphics graphics) {
        if (GameData.screenWidth < 176) {
            return;
        }
        if (GameData.screenWidth >= 176) {
            short panelW = 150;
            int choiceShiftX = 0;
            int priceShiftX = 0;
            int priceShiftY = 0;
            if (GameData.screenWidth == 240) {
                goodsMoneyX = 19;
                goodsMoneyY = 20;
                goodsGridX = 9;
                goodsGridY = 30;
                goodsInfoX = 9;
                goodsInfoY = 40;
                goodsPerRow = 8;
                choiceShiftX = -25;
                priceShiftX = 40;
                priceShiftY = 6;
            } else {
                goodsMoneyX = 0;
                goodsMoneyY = 0;
                goodsGridX = 0;
                goodsGridY = 0;
                goodsInfoX = 0;
                goodsInfoY = 0;
                if (GameMIDlet.self.phonemodel.equals("KG77")) {
                    priceShiftY = -5;
                }
            }
            if (moneyImage == null) {
                moneyImage = ImageLoader.loadImage("/sys/new/money.png");
            }
            if (gridBgImage == null) {
                gridBgImage = ImageLoader.loadImage("/sys/new/gbc.png");
            }
            graphics.translate(0, -13);
            // highlightMode 0 lifts the panel 7 px more, to make room for the price line under the
            // grid.
            if (highlightMode == 0) {
                graphics.translate(0, -7);
            }
            graphics.drawImage(moneyImage, goodsMoneyX + 50, goodsMoneyY + 35, Graphics.TOP | Graphics.LEFT);
            if (GameMIDlet.self.cutImg) {
                ImageLoader.drawNumber(graphics, GameData.money, goodsMoneyX + 55 + moneyImage.getWidth(), goodsMoneyY + 35 + 5, whiteNumberFrames, 6, Graphics.TOP | Graphics.LEFT);
            } else {
                ImageLoader.drawNumberFromSheet(graphics, GameData.money, goodsMoneyX + 55 + moneyImage.getWidth(), goodsMoneyY + 35 + 5, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(7631446);
            if (GameData.screenWidth == 240) {
                // On 240-wide screens the grid fills the width less a margin of goodsGridX + 13 on
                // each side: 240 - 2 * 22 = 196.
                panelW = (short) (GameData.screenWidth - (goodsGridX + 13) * 2);
            }
            graphics.fillRect(goodsGridX + 13, goodsGridY + 55, panelW, 103);
            graphics.drawImage(gridBgImage, goodsGridX + 13, goodsGridY + 55 + 103, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawRegion(gridBgImage, 0, 0, gridBgImage.getWidth(), gridBgImage.getHeight(), 2, goodsGridX + 13 + panelW, goodsGridY + 55 + 103, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawRegion(gridBgImage, 0, 0, gridBgImage.getWidth(), gridBgImage.getHeight(), 1, goodsGridX + 13, goodsGridY + 55, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(gridBgImage, 0, 0, gridBgImage.getWidth(), gridBgImage.getHeight(), 4, goodsGridX + 13 + panelW, goodsGridY + 55, Graphics.TOP | Graphics.RIGHT);
            // Border bands along the four inner edges of the grid.
            graphics.setColor(10128995);
            graphics.fillRect(goodsGridX + 13 + 5, goodsGridY + 55, panelW - 10, 9);
            graphics.fillRect(goodsGridX + 13, goodsGridY + 55 + 5, 7, 93);
            graphics.fillRect(goodsGridX + 13 + 5, goodsGridY + 55 + 95, panelW - 10, 8);
            graphics.fillRect(goodsGridX + 13 + panelW - 8, goodsGridY + 55 + 5, 8, 93);
            // goodsPerRow - 1 column separators 23 px apart and three row separators 22 px apart
            // give four rows of goodsPerRow cells.
            for (int col = 0; col < goodsPerRow - 1; col++) {
                graphics.fillRect(goodsGridX + 40 + col * 23, goodsGridY + 55 + 9, 3, 86);
            }
            for (int row = 0; row < 3; row++) {
                graphics.fillRect(goodsGridX + 13 + 7, goodsGridY + 84 + row * 22, panelW - 15, 2);
            }
            // Counts are taken once and cached through goodsCounted. Whatever changes the bag must
            // clear goodsCounted, or the grid keeps the old counts.
            if (!goodsCounted) {
                itemCount = 0;
                if (GameData.itemsInBag != null) {
                    itemCount = (short) GameData.itemsInBag.length;
                } else {
                    itemCount = 0;
                }
                equipCount = 0;
                if (GameData.equipIndexInBag != null) {
                    // Equipment and materials are grouped by kind, so each count adds the lengths
                    // of all non-null groups.
                    for (int kind = 0; kind < GameData.equipIndexInBag.length; kind++) {
                        if (GameData.equipIndexInBag[kind] != null) {
                            equipCount += GameData.equipIndexInBag[kind].length;
                        }
                    }
                } else {
                    equipCount = 0;
                }
                materialCount = 0;
                if (GameData.materialsInBag != null) {
                    for (int kind = 0; kind < GameData.materialsInBag.length; kind++) {
                        if (GameData.materialsInBag[kind] != null) {
                            materialCount += GameData.materialsInBag[kind].length;
                        }
                    }
                } else {
                    materialCount = 0;
                }
                goodsCounted = true;
            }
            // The select box is hidden while the learned-skill message is up, and when the bag is
            // empty.
            if (!learnedSkillFlag && equipCount + itemCount + materialCount > 0) {
                // The box goes on the cursor cell, found relative to goodsScroll. For example, 6
                // columns, scroll 6 and goodsIndex 14 give offset 8, which is row 1, column 2.
                byte row = (byte) ((goodsIndex - goodsScroll) / goodsPerRow);
                byte col = (byte) ((goodsIndex - goodsScroll) % goodsPerRow);
                graphics.drawImage(selectBoxImage, goodsGridX + 20 + 23 * col - 4, goodsGridY + 64 + 22 * row - 2, Graphics.TOP | Graphics.LEFT);
            }
            if (equipCount + itemCount + materialCount > 0) {
                // Four rows are drawn, and moveRight scrolls when the cursor passes the last of
                // them.
                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < goodsPerRow; col++) {
                        // Cell n maps to the item at n when n is below itemCount, then to the
                        // equipment located from n - itemCount, then to the material located from
                        // n - itemCount - equipCount.
                        if (goodsScroll + row * goodsPerRow + col < itemCount) {
                            byte itemId = (byte) GameData.itemsInBag[goodsScroll + row * goodsPerRow + col][0];
                            byte amount = (byte) GameData.itemsInBag[goodsScroll + row * goodsPerRow + col][1];
                            // Item ids are 1-based. The icon is centred in the cell and the amount
                            // is right-aligned at its lower right.
                            graphics.drawImage(GameData.itemIcons[itemId - 1], goodsGridX + 10 + 20 + col * 23, goodsGridY + 10 + 64 + row * 22, Graphics.VCENTER | Graphics.HCENTER);
                            if (GameMIDlet.self.cutImg) {
                                ImageLoader.drawNumber(graphics, amount, goodsGridX + 1 + 16 + 20 + col * 23, goodsGridY + 1 + 9 + 64 + row * 22, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                            } else {
                                ImageLoader.drawNumberFromSheet(graphics, amount, goodsGridX + 1 + 16 + 20 + col * 23, goodsGridY + 1 + 9 + 64 + row * 22, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                            }
                        } else if (goodsScroll + row * goodsPerRow + col < equipCount + itemCount) {
                            // The location is used as [kind, slot] into equipIndexInBag.
                            int[] location = GameData.locateEquip(goodsScroll + row * goodsPerRow + col - itemCount);
                            byte kind = (byte) location[0];
                            byte slot = (byte) location[1];
                            byte equipId = GameData.equipIndexInBag[kind][slot];
                            graphics.drawImage(Entity.icons[equipId - 1], goodsGridX + 10 + 20 + col * 23, goodsGridY + 10 + 64 + row * 22, Graphics.VCENTER | Graphics.HCENTER);
                        } else if (goodsScroll + row * goodsPerRow + col < equipCount + itemCount + materialCount) {
                            int[] location = GameData.locateMaterial(goodsScroll + row * goodsPerRow + col - (itemCount + equipCount));
                            byte kind = (byte) location[0];
                            byte slot = (byte) location[1];
                            // The tens of a material code pick its icon; the units are its
                            // quality.
                            byte materialType = (byte) (GameData.materialsInBag[kind][slot][0] / 10);
                            if (GameData.materialIcons[materialType] != null) {
                                graphics.drawImage(GameData.materialIcons[materialType], goodsGridX + 10 + 20 + col * 23, goodsGridY + 10 + 64 + row * 22, Graphics.VCENTER | Graphics.HCENTER);
                            }
                            if (GameMIDlet.self.cutImg) {
                                ImageLoader.drawNumber(graphics, GameData.materialsInBag[kind][slot][1], goodsGridX + 1 + 16 + 20 + col * 23, goodsGridY + 1 + 9 + 64 + row * 22,
                                    whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                            } else {
                                ImageLoader.drawNumberFromSheet(graphics, GameData.materialsInBag[kind][slot][1], goodsGridX + 1 + 16 + 20 + col * 23, goodsGridY + 1 + 9 + 64 + row * 22,
                                    whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                            }
                        }
                    }
                }
            }
            if (highlightMode == 0) {
                // The extra 7 px is undone before the price line, which is drawn only in this
                // mode.
                graphics.translate(0, 7);
                if (itemCount + equipCount + materialCount > 0) {
                    if (goodsIndex < itemCount) {
                        unitPrice = GameData.itemSellPrices[GameData.itemsInBag[goodsIndex][0] - 1];
                    } else if (goodsIndex < itemCount + equipCount) {
                        int[] location = GameData.locateEquip(goodsIndex - itemCount);
                        byte kind = (byte) location[0];
                        byte slot = (byte) location[1];
                        unitPrice = Entity.sellPrices[GameData.equipsInBag[kind][slot].id - 1];
                    } else if (goodsIndex < itemCount + equipCount + materialCount) {
                        int[] location = GameData.locateMaterial(goodsIndex - itemCount - equipCount);
                        byte kind = (byte) location[0];
                        // Materials are priced by bag kind, location[0], not by their code.
                        unitPrice = GameData.materialPrices[kind];
                    }
                    graphics.setColor(0);
                    // The price is anchored at the bottom right near the grid's lower corner. The
                    // shifts move it on 240-wide screens or for one phone model.
                    graphics.drawString("\u5355\u4ef7:" + unitPrice,
                        goodsGridX + 163 + priceShiftX, goodsGridY + 156 + 13 + priceShiftY, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            // Info box, two lines plus 6 px tall, below the grid.
            fillFrame(graphics, goodsInfoX + 13, goodsInfoY + 158 + 10, panelW, 2 * ImageLoader.lineHeight + 6);
            graphics.setColor(16777215);
            short infoY = (short) (goodsInfoY + 158 + 10 + ImageLoader.lineHeight);
            if (stateSub == 5) {
                // Sub-mode 5 shows the sell prompt when a confirm is active and highlightMode is
                // not 1. Otherwise it shows the description of the cell under the cursor.
                if (highlightMode != 1 && confirmActive != 0) {
                    if (confirmActive == 1) {
                        graphics.setColor(textColor);
                        // The prompt quotes unitPrice from the price line above.
                        graphics.drawString("\u5355\u4e2a" + unitPrice + "\u5143,\u662f\u5426\u51fa\u552e\uff1f", goodsInfoX + 16, infoY, Graphics.BOTTOM | Graphics.LEFT);
                        if (confirmChoice == 1) {
                            // The chosen word is drawn outlined, with the cursor 15 px left of it.
                            ImageLoader.drawOutlinedString(graphics, "\u662f", goodsInfoX + GameData.screenWidth - 35 + choiceShiftX, infoY + ImageLoader.lineHeight, 14902310, 16777215, Graphics.BOTTOM | Graphics.RIGHT);
                            graphics.setColor(textColor);
                            graphics.drawString("\u5426", goodsInfoX + GameData.screenWidth - 15 + choiceShiftX, infoY + ImageLoader.lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
                            graphics.drawImage(cloudCursor, goodsInfoX + GameData.screenWidth - 35 - 15 + choiceShiftX + blinkOffset, infoY + ImageLoader.lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
                        } else {
                            graphics.setColor(textColor);
                            graphics.drawString("\u662f", goodsInfoX + GameData.screenWidth - 35 + choiceShiftX, infoY + ImageLoader.lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
                            ImageLoader.drawOutlinedString(graphics, "\u5426", goodsInfoX + GameData.screenWidth - 15 + choiceShiftX, infoY + ImageLoader.lineHeight, 14902310, 16777215, Graphics.BOTTOM | Graphics.RIGHT);
                            graphics.drawImage(cloudCursor, goodsInfoX + GameData.screenWidth - 15 - 15 + choiceShiftX + blinkOffset, infoY + ImageLoader.lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                    }
                } else {
                    StringBuffer buffer = new StringBuffer();
                    int color = 16777215;
                    // The text follows the same category order as the grid.
                    if (goodsIndex < itemCount) {
                        buffer.append(GameData.itemNames[GameData.itemsInBag[goodsIndex][0] - 1]);
                        buffer.append("," + GameData.itemDescriptions[GameData.itemsInBag[goodsIndex][0] - 1]);
                        color = 16777215;
                    } else if (goodsIndex < itemCount + equipCount) {
                        int[] location = GameData.locateEquip(goodsIndex - itemCount);
                        byte kind = (byte) location[0];
                        byte slot = (byte) location[1];
                        Entity equip;
                        if ((equip = GameData.equipsInBag[kind][slot]) != null) {
                            // descCached set to true means descCache already holds the text for the
                            // current selection. moveLeft and moveRight clear it, so the
                            // description is only built again after the cursor moves.
                            if (!descCached) {
                                descCache = Entity.describe(equip);
                                descCached = true;
                            }
                            buffer.append(descCache[0]);
                            buffer.append(descCache[1]);
                            color = equip.color;
                        }
                    } else if (goodsIndex < itemCount + equipCount + materialCount) {
                        if (GameData.materialNames == null) {
                            // Material names are loaded the first time they are needed.
                            GameData.loadMaterialData();
                        }
                        int[] location = GameData.locateMaterial(goodsIndex - itemCount - equipCount);
                        byte kind = (byte) location[0];
                        byte slot = (byte) location[1];
                        byte materialType = (byte) (GameData.materialsInBag[kind][slot][0] / 10);
                        buffer.append(GameData.materialNames[materialType]);
                        // The quality digit is code % 10, so code 23 is type 2 with quality 3.
                        buffer.append("\uff0c\u54c1\u8d28" + GameData.materialsInBag[kind][slot][0] % 10);
                        color = 16777215;
                    }
                    // wrapLines is static. It is filled just for this call and set to null after
                    // it.
                    wrapLines = ImageLoader.wrapText(buffer.toString(), panelW - 4);
                    drawScrollText(graphics, wrapLines, goodsInfoX + 16, goodsInfoY + 158 + 10, panelW - 4, 10, 2, color);
                    wrapLines = null;
                }
            } else if (stateSub == 6) {
                // Items offer use and drop. Equipment and materials offer only drop. optionCount
                // lets the input code limit optionCursor.
                if (goodsIndex < itemCount) {
                    optionCount = 2;
                    graphics.drawString("\u4f7f\u7528", goodsInfoX + 16, infoY, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString("\u4e22\u5f03", goodsInfoX + 16, infoY + ImageLoader.lineHeight, Graphics.BOTTOM | Graphics.LEFT);
                } else if (goodsIndex < itemCount + equipCount) {
                    optionCount = 1;
                    graphics.drawString("\u4e22\u5f03", goodsInfoX + 16, infoY, Graphics.BOTTOM | Graphics.LEFT);
                } else if (goodsIndex < itemCount + equipCount + materialCount) {
                    optionCount = 1;
                    graphics.drawString("\u4e22\u5f03", goodsInfoX + 16, infoY, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (itemCount + equipCount + materialCount > 0) {
                    // The action under optionCursor is drawn a second time in another color over
                    // the first.
                    graphics.setColor(16711680);
                    if (goodsIndex < itemCount) {
                        switch (optionCursor) {
                            case 0:
                                graphics.drawString("\u4f7f\u7528", goodsInfoX + 16, infoY, Graphics.BOTTOM | Graphics.LEFT);
                                break;
                            case 1:
                                graphics.drawString("\u4e22\u5f03", goodsInfoX + 16, infoY + ImageLoader.lineHeight, Graphics.BOTTOM | Graphics.LEFT);
                                break;
                            default:
                                break;
                        }
                    } else if (goodsIndex < itemCount + equipCount) {
                        graphics.drawString("\u4e22\u5f03", goodsInfoX + 16, infoY, Graphics.BOTTOM | Graphics.LEFT);
                    } else if (goodsIndex < itemCount + equipCount + materialCount) {
                        graphics.drawString("\u4e22\u5f03", goodsInfoX + 16, infoY, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    graphics.setColor(16777215);
                }
            } else if (stateSub == 7) {
                StringBuffer buffer = new StringBuffer();
                int color = 16777215;
                // Use messages and drop messages come from separate flag groups. Both can appear,
                // joined with no break.
                if (cantUseFlag) {
                    buffer.append("\u4e0d\u80fd\u4f7f\u7528\uff01");
                } else if (taskUseFlag) {
                    buffer.append("\u4efb\u52a1\u9053\u5177\uff0c\u4e0d\u80fd\u4f7f\u7528\uff01");
                }
                if (taskDropFlag) {
                    buffer.append("\u4efb\u52a1\u9053\u5177\uff0c\u4e0d\u80fd\u4e22\u5f03\uff01");
                } else if (advDropFlag) {
                    buffer.append("\u9ad8\u7ea7\u88c5\u5907\uff0c\u4e0d\u80fd\u4e22\u5f03\uff01");
                } else if (learnedSkillFlag) {
                    // The skill-learned text gets a different color.
                    color = 65535;
                    buffer.append("\u4e60\u5f97\u65b0\u6280\u80fd\uff0c\u5728\u4e16\u754c\u5730\u56fe\u4e0a\u6309\u786e\u5b9a\u952e\u4f7f\u7528\u8be5\u6280\u80fd\uff0c\u53ef\u4ee5\u52a0\u5feb\u884c\u8d70\u901f\u5ea6\u3002\u518d\u6b21\u6309\u786e\u5b9a\u952e\u505c\u6b62\u4f7f\u7528\u3002");
                }
                wrapLines = ImageLoader.wrapText(buffer.toString(), panelW - 4);
                // The longer delay of 30 holds these messages for a while before they scroll.
                drawScrollText(graphics, wrapLines, goodsInfoX + 16, goodsInfoY + 158 + 10, panelW - 4, 30, 2, color);
                wrapLines = null;
            }
            // Undoes the 13 px lift applied at the start.
            graphics.translate(0, 13);
        }
    }

    /**
     * Skill screen: role icon and skill points, an info box that is filled on screen 4, and two
     * skill grids side by side. On 240-wide screens it sets rowCount to 5 and widens the cells.
     * rowCount is static, so the grids and the cursor code share it.
     */
    private void drawSkillPanel(Graphics graphics, Role role) {
        if (GameData.screenWidth < 176) {
            return;
        }
        if (GameData.screenWidth >= 176) {
            int gridX = 22;
            short rightColumnX = 98;
            int cellGap = 32;
            int extraHeight = 0;
            if (GameData.screenWidth == 240) {
                statOffsetX = 30;
                statOffsetY = 10;
                cardOffsetX = 0;
                cardOffsetY = 20;
                gridOffsetX = 0;
                gridOffsetY = 30;
                rowCount = 5;
                colCount = 10;
                cellGap = 46;
                gridX = 30;
                rightColumnX = (short) (GameData.screenWidth / 2 + 22);
                extraHeight = 60;
            } else {
                statOffsetX = 0;
                statOffsetY = 0;
                cardOffsetX = 0;
                cardOffsetY = 0;
                gridOffsetX = 0;
                gridOffsetY = 0;
            }
            if (role.iconImage != null) {
                graphics.drawImage(role.iconImage, statOffsetX + 42, statOffsetY + 17 - 7, Graphics.TOP | Graphics.LEFT);
            }
            // The points label and value are drawn 16 px further right, and the shift is undone
            // straight after.
            graphics.translate(16, 0);
            if (GameMIDlet.self.cutImg) {
                graphics.drawImage(pointWordFrames[0], statOffsetX + 42 + 25, statOffsetY + 17 + 15, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumber(graphics, roles[roleIndex].growth.skillPoints, statOffsetX + 42 + 25 + 47, statOffsetY + 17 + 15, whiteNumberFrames, 6, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawRegion(pointWordsSheet, 0, 0, 37, 13, 0, statOffsetX + 42 + 25, statOffsetY + 17 + 15, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumberFromSheet(graphics, roles[roleIndex].growth.skillPoints, statOffsetX + 42 + 25 + 47, statOffsetY + 17 + 15, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.LEFT);
            }
            graphics.translate(-16, 0);
            if (screenState == 3) {
                // On screen 3 the marker beside the icon shows that the role is being chosen.
                graphics.drawImage(triangleImage, statOffsetX + 3 + 42 + roles[roleIndex].iconImage.getWidth() + blinkOffset, statOffsetY + 17 - 7, Graphics.TOP | Graphics.LEFT);
            }
            // The info box spans the width less cardOffsetX + 11 on each side.
            short infoWidth = (short) (GameData.screenWidth - (cardOffsetX + 11) * 2);
            fillFrame(graphics, cardOffsetX + 11, cardOffsetY + 50, infoWidth, 2 * ImageLoader.lineHeight + 6);
            graphics.setColor(16777215);
            // Only screen 4 writes into the info box; on screen 3 it stays empty.
            if (screenState == 4) {
                StringBuffer buffer = new StringBuffer();
                // Sub-mode 3 describes the skill under the cursor. Sub-mode 4 asks for
                // confirmation of an upgrade, or reports that points are short.
                if (stateSub == 3) {
                    if (skillSide == 1) {
                        // skillSide 1 is the first grade list, chosen by leftSkillIndex. skillSide 2 is the
                        // second list, chosen by rightSkillIndex.
                        String[] description = Equipment.describe(skillLists[0][leftSkillIndex]);
                        buffer.append(description[0] + description[1]);
                    } else if (skillSide == 2) {
                        String[] description = Equipment.describe(skillLists[1][rightSkillIndex]);
                        buffer.append(description[0] + description[1]);
                    }
                } else if (stateSub == 4) {
                    if (skillSide == 1) {
                        // Raising a skill costs its next level in points, so a level 2 skill needs
                        // 3 points.
                        if (roles[roleIndex].growth.skillPoints >= skillLists[0][leftSkillIndex].level + 1) {
                            buffer.append("\u5347\u7ea7[" + Equipment.names[skillLists[0][leftSkillIndex].id - 1] + "]\uff1f");
                            buffer.append("\u8bf7\u786e\u5b9a\uff01");
                        } else {
                            buffer.append("\u6280\u80fd\u70b9\u4e0d\u8db3\uff01");
                        }
                    } else if (skillSide == 2) {
                        if (roles[roleIndex].growth.skillPoints >= skillLists[1][rightSkillIndex].level + 1) {
                            buffer.append("\u5347\u7ea7[" + Equipment.names[skillLists[1][rightSkillIndex].id - 1] + "]\uff1f");
                            buffer.append("\u8bf7\u786e\u5b9a\uff01");
                        } else {
                            buffer.append("\u6280\u80fd\u70b9\u4e0d\u8db3\uff01");
                        }
                    }
                }
                // The text is wrapped two pixels inside the box and starts scrolling after a delay
                // of 10.
                drawScrollText(graphics, ImageLoader.wrapText(buffer.toString(), infoWidth - 2), cardOffsetX + 15, cardOffsetY + 17 + 34, infoWidth - 2, 10, 2, 16777215);
            }
            short gridWidth = (short) (GameData.screenWidth - (gridOffsetX + 11) * 2);
            // The grid frame is 102 px tall, or 162 px on 240-wide screens.
            drawSplitFrame(graphics, gridOffsetX + 11, gridOffsetY + 95, gridWidth, 102 + extraHeight);
            graphics.setColor(16711935);
            if (skillLists != null) {
                // Each list is drawn as a 2-wide grid starting at entry skillScroll. Entry skillScroll
                // + row * 2 + col goes in cell (row, col), and a null entry ends that row.
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < 2; col++) {
                        if (skillLists[0] != null && skillScroll + row * 2 + col < skillLists[0].length) {
                            if (skillLists[0][skillScroll + row * 2 + col] == null) {
                                break;
                            }
                            if (skillLists[0][skillScroll + row * 2 + col].icon == null) {
                                skillLists[0][skillScroll + row * 2 + col].icon = ImageLoader.loadImage(skillLists[0][skillScroll + row * 2 + col].iconPath);
                            }
                            // Cell (row, col) of the first list sits at gridX + cellGap * col and
                            // y 112 + 28 * row. The level is right-aligned 26 px in.
                            graphics.drawImage(skillLists[0][skillScroll + row * 2 + col].icon, gridOffsetX + gridX + cellGap * col, gridOffsetY + 112 + 28 * row, Graphics.TOP | Graphics.LEFT);
                            if (GameMIDlet.self.cutImg) {
                                ImageLoader.drawNumber(graphics, skillLists[0][skillScroll + row * 2 + col].level, gridOffsetX + gridX + 26 + cellGap * col,
                                    gridOffsetY + 112 + 9 + 28 * row, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                            } else {
                                ImageLoader.drawNumberFromSheet(graphics, skillLists[0][skillScroll + row * 2 + col].level, gridOffsetX + gridX + 26 + cellGap * col,
                                    gridOffsetY + 112 + 9 + 28 * row, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                            }
                        }
                    }
                }
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < 2; col++) {
                        if (skillLists[1] != null && skillScroll + row * 2 + col < skillLists[1].length) {
                            if (skillLists[1][skillScroll + row * 2 + col] == null) {
                                break;
                            }
                            if (skillLists[1][skillScroll + row * 2 + col].icon == null) {
                                skillLists[1][skillScroll + row * 2 + col].icon = ImageLoader.loadImage(skillLists[1][skillScroll + row * 2 + col].iconPath);
                            }
                            // The second list uses the same rows but starts at rightColumnX.
                            graphics.drawImage(skillLists[1][skillScroll + row * 2 + col].icon, gridOffsetX + rightColumnX + cellGap * col, gridOffsetY + 112 + 28 * row, Graphics.TOP | Graphics.LEFT);
                            if (GameMIDlet.self.cutImg) {
                                ImageLoader.drawNumber(graphics, skillLists[1][skillScroll + row * 2 + col].level, gridOffsetX + rightColumnX + 26 + cellGap * col,
                                    gridOffsetY + 112 + 9 + 28 * row, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                            } else {
                                ImageLoader.drawNumberFromSheet(graphics, skillLists[1][skillScroll + row * 2 + col].level, gridOffsetX + rightColumnX + 26 + cellGap * col,
                                    gridOffsetY + 112 + 9 + 28 * row, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                            }
                        }
                    }
                }
            }
            if (screenState == 4) {
                if (skillSide == 1) {
                    // The cursor cell is found from the index relative to skillScroll. Index 5 with
                    // skillScroll 0 is row 2, column 1.
                    byte row = (byte) ((leftSkillIndex - skillScroll) / 2);
                    byte col = (byte) ((leftSkillIndex - skillScroll) % 2);
                    graphics.setColor(16711680);
                    // The outline is 16 px square, the size of the icon.
                    graphics.drawRect(gridOffsetX + gridX + cellGap * col, gridOffsetY + 112 + 28 * row, 16, 16);
                    return;
                }
                if (skillSide == 2) {
                    byte row = (byte) ((rightSkillIndex - skillScroll) / 2);
                    byte col = (byte) ((rightSkillIndex - skillScroll) % 2);
                    graphics.setColor(16711680);
                    graphics.drawRect(gridOffsetX + rightColumnX + cellGap * col, gridOffsetY + 112 + 28 * row, 16, 16);
                }
            }
        }
    }

    /**
     * Equipment screen: the role icon among eight slot boxes, each slot's item icon, and the
     * role's HP, MP, attack and defence. In sub-mode 10 it also shows the change a candidate would
     * make and the candidate row. An info box at the bottom has text for sub-modes 8, 9 and 10.
     */
    private void drawRoleEquipSlots(Graphics graphics, Role role) {
        if (GameData.screenWidth < 176) {
            return;
        }
        if (GameData.screenWidth >= 176) {
            short halfGap = (short) (slotGap / 2);
            if (GameData.screenWidth == 240) {
                slotGap = 10;
                slotTop = 30;
                slotLeft = 16;
                slotRowY = 50;
                slotColX = 36;
                slotColY = 70;
                panelOffsetX = 0;
                panelOffsetY = 90;
            } else {
                slotGap = 5;
                slotTop = 0;
                slotLeft = 0;
                slotRowY = 0;
                slotColX = 0;
                slotColY = 0;
                panelOffsetX = 0;
                panelOffsetY = 0;
            }
            short centerX = (short) (GameData.screenWidth >> 1);
            int iconShift = 0;
            // In role choice, sub-mode 8, the icon moves 2 px left to leave room for the marker.
            if (stateSub == 8) {
                iconShift = 2;
            }
            if (role.iconImage != null) {
                graphics.drawImage(role.iconImage, centerX - iconShift, slotTop + 2 + 4 + 10, Graphics.TOP | Graphics.HCENTER);
            }
            // The eight slots form a U: slots 0..2 go down the left, 3..5 along the bottom, and
            // 6..7 up the right. The index order matches role.slots and the cursor switches
            // below.
            drawSquareBox(graphics, centerX - halfGap - 22 - slotGap - 22, slotTop + 2 + 10, 19);
            drawSquareBox(graphics, centerX - halfGap - 22 - slotGap - 22, slotTop + 2 + 22 + 2 + 10, 19);
            drawSquareBox(graphics, centerX - halfGap - 22 - slotGap - 22, slotTop + 2 + 48 + 10, 19);
            drawSquareBox(graphics, centerX - halfGap - 22, slotTop + 2 + 48 + 10, 19);
            drawSquareBox(graphics, centerX + halfGap, slotTop + 2 + 48 + 10, 19);
            drawSquareBox(graphics, centerX + halfGap + 20 + slotGap, slotTop + 2 + 48 + 10, 19);
            drawSquareBox(graphics, centerX + halfGap + 20 + slotGap, slotTop + 2 + 24 + 10, 19);
            drawSquareBox(graphics, centerX + halfGap + 20 + slotGap, slotTop + 2 + 10, 19);
            if (stateSub == 9) {
                // In sub-mode 9 the select box frames the slot under the cursor, placed 4 px left
                // of and 2 px above the box.
                switch (GameContext.instance.game.menu.cursorSlot) {
                    case 0:
                        graphics.drawImage(selectBoxImage, centerX - halfGap - 22 - slotGap - 22 - 4, slotTop + 12 - 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        graphics.drawImage(selectBoxImage, centerX - halfGap - 22 - slotGap - 22 - 4, slotTop + 36 - 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        graphics.drawImage(selectBoxImage, centerX - halfGap - 22 - slotGap - 22 - 4, slotTop + 60 - 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        graphics.drawImage(selectBoxImage, centerX - halfGap - 22 - 4, slotTop + 60 - 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        graphics.drawImage(selectBoxImage, centerX + halfGap - 4, slotTop + 60 - 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 5:
                        graphics.drawImage(selectBoxImage, centerX + halfGap + 20 + slotGap - 4, slotTop + 60 - 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 6:
                        graphics.drawImage(selectBoxImage, centerX + halfGap + 20 + slotGap - 4, slotTop + 36 - 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 7:
                        graphics.drawImage(selectBoxImage, centerX + halfGap + 20 + slotGap - 4, slotTop + 12 - 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
            }
            if (role.slots[0] != null) {
                // Icons are centred 10 px into the 19 px box. Ids are 1-based.
                loadAndDrawImage(graphics, Entity.icons[role.slots[0].id - 1], Entity.iconPaths[role.slots[0].id - 1], centerX - halfGap - 22 - slotGap - 22 + 10,
                    slotTop + 2 + 10 + 10, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (role.slots[1] != null) {
                loadAndDrawImage(graphics, Entity.icons[role.slots[1].id - 1], Entity.iconPaths[role.slots[1].id - 1], centerX - halfGap - 22 - slotGap - 22 + 10,
                    slotTop + 2 + 22 + 2 + 10 + 10, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (role.slots[2] != null) {
                loadAndDrawImage(graphics, Entity.icons[role.slots[2].id - 1], Entity.iconPaths[role.slots[2].id - 1], centerX - halfGap - 22 - slotGap - 22 + 10,
                    slotTop + 2 + 48 + 10 + 10, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (role.slots[3] != null) {
                loadAndDrawImage(graphics, Entity.icons[role.slots[3].id - 1], Entity.iconPaths[role.slots[3].id - 1], centerX - halfGap - 22 + 10, slotTop + 2 + 48 + 10 + 10,
                    Graphics.VCENTER | Graphics.HCENTER);
            }
            if (role.slots[4] != null) {
                loadAndDrawImage(graphics, Entity.icons[role.slots[4].id - 1], Entity.iconPaths[role.slots[4].id - 1], centerX + halfGap + 10, slotTop + 2 + 48 + 10 + 10, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (role.slots[5] != null) {
                loadAndDrawImage(graphics, Entity.icons[role.slots[5].id - 1], Entity.iconPaths[role.slots[5].id - 1], centerX + halfGap + 20 + slotGap + 10,
                    slotTop + 2 + 48 + 10 + 10, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (role.slots[6] != null) {
                loadAndDrawImage(graphics, Entity.icons[role.slots[6].id - 1], Entity.iconPaths[role.slots[6].id - 1], centerX + halfGap + 20 + slotGap + 10,
                    slotTop + 2 + 24 + 10 + 10, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (role.slots[7] != null) {
                loadAndDrawImage(graphics, Entity.icons[role.slots[7].id - 1], Entity.iconPaths[role.slots[7].id - 1], centerX + halfGap + 20 + slotGap + 10,
                    slotTop + 2 + 10 + 10, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (stateSub == 8) {
                // The marker sits right of the icon's centre by half the icon width plus 3.
                graphics.drawImage(triangleImage, 3 + (centerX - iconShift) + (role.iconImage.getWidth() >> 1) + blinkOffset, slotTop + 2 + 4 + 10, Graphics.TOP | Graphics.LEFT);
            } else if (stateSub == 10) {
                // In sub-mode 10 the slot being replaced keeps a red outline.
                graphics.setColor(16711680);
                switch (GameContext.instance.game.menu.cursorSlot) {
                    case 0:
                        graphics.drawRect(centerX - halfGap - 22 - slotGap - 22, slotTop + 2 + 10, 19, 19);
                        break;
                    case 1:
                        graphics.drawRect(centerX - halfGap - 22 - slotGap - 22, slotTop + 2 + 22 + 2 + 10, 19, 19);
                        break;
                    case 2:
                        graphics.drawRect(centerX - halfGap - 22 - slotGap - 22, slotTop + 2 + 48 + 10, 19, 19);
                        break;
                    case 3:
                        graphics.drawRect(centerX - halfGap - 22, slotTop + 2 + 48 + 10, 19, 19);
                        break;
                    case 4:
                        graphics.drawRect(centerX + halfGap, slotTop + 2 + 48 + 10, 19, 19);
                        break;
                    case 5:
                        graphics.drawRect(centerX + halfGap + 20 + slotGap, slotTop + 2 + 48 + 10, 19, 19);
                        break;
                    case 6:
                        graphics.drawRect(centerX + halfGap + 20 + slotGap, slotTop + 2 + 24 + 10, 19, 19);
                        break;
                    case 7:
                        graphics.drawRect(centerX + halfGap + 20 + slotGap, slotTop + 2 + 10, 19, 19);
                        break;
                    default:
                        break;
                }
            }
            if (GameMIDlet.self.cutImg) {
                // Labels 6, 7 and 4 are drawn on rows 14 px apart, and label 5 shares the third
                // row from the centre.
                graphics.drawImage(menuWordFrames[6], slotLeft + 20, slotRowY + 74 + 10, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(menuWordFrames[7], slotLeft + 20, slotRowY + 74 + 10 + 14, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(menuWordFrames[4], slotLeft + 20, slotRowY + 74 + 10 + 28, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(menuWordFrames[5], slotLeft + centerX + 6, slotRowY + 74 + 10 + 28, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawRegion(menuWordsSheet, 150, 0, 25, 13, 0, slotLeft + 20, slotRowY + 74 + 10, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(menuWordsSheet, 175, 0, 25, 13, 0, slotLeft + 20, slotRowY + 74 + 10 + 14, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(menuWordsSheet, 100, 0, 25, 13, 0, slotLeft + 20, slotRowY + 74 + 10 + 28, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(menuWordsSheet, 125, 0, 25, 13, 0, slotLeft + centerX + 6, slotRowY + 74 + 10 + 28, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(3539200);
            // Short slanted lines separate the current and maximum figures on the first two rows.
            graphics.drawLine(slotLeft + 16 + 20 + 50, slotRowY + 7 + 74 + 10 + 6, slotLeft + 4 + 16 + 20 + 50, slotRowY + 74 + 10 + 6);
            graphics.drawLine(slotLeft + 16 + 20 + 50, slotRowY + 7 + 74 + 10 + 6 + 14, slotLeft + 4 + 16 + 20 + 50,
                slotRowY + 74 + 10 + 6 + 14);
            graphics.setColor(0);
            if (GameMIDlet.self.cutImg) {
                // Current HP and MP, baseStats 3 and 5, end at slotLeft + 80. The maxima from
                // getMaxHp and getMaxMp start at slotLeft + 100.
                ImageLoader.drawNumber(graphics, role.baseStats[3], slotLeft + 20 + 60, slotRowY + 74 + 10 + 6, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                ImageLoader.drawNumber(graphics, role.getMaxHp(), slotLeft + 20 + 20 + 60, slotRowY + 74 + 10 + 6, whiteNumberFrames, 6, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumber(graphics, role.baseStats[5], slotLeft + 20 + 60, slotRowY + 74 + 10 + 6 + 14, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                ImageLoader.drawNumber(graphics, role.getMaxMp(), slotLeft + 20 + 20 + 60, slotRowY + 74 + 10 + 6 + 14, whiteNumberFrames, 6, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumber(graphics, role.getAttack(), slotLeft + 20 + 60, slotRowY + 74 + 10 + 6 + 28, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                ImageLoader.drawNumber(graphics, role.getDefense(), slotLeft + centerX + 6 + 60, slotRowY + 74 + 10 + 6 + 28, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
            } else {
                ImageLoader.drawNumberFromSheet(graphics, role.baseStats[3], slotLeft + 20 + 60, slotRowY + 74 + 10 + 6, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                ImageLoader.drawNumberFromSheet(graphics, role.getMaxHp(), slotLeft + 20 + 20 + 60, slotRowY + 74 + 10 + 6, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumberFromSheet(graphics, role.baseStats[5], slotLeft + 20 + 60, slotRowY + 74 + 10 + 6 + 14, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                ImageLoader.drawNumberFromSheet(graphics, role.getMaxMp(), slotLeft + 20 + 20 + 60, slotRowY + 74 + 10 + 6 + 14, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumberFromSheet(graphics, role.getAttack(), slotLeft + 20 + 60, slotRowY + 74 + 10 + 6 + 28, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                ImageLoader.drawNumberFromSheet(graphics, role.getDefense(), slotLeft + centerX + 6 + 60, slotRowY + 74 + 10 + 6 + 28, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
            }
            if (stateSub == 10) {
                // The four bonuses of the item now in the slot, or 0 for each when the slot is
                // empty.
                short currentHp = 0;
                short currentMp = 0;
                short currentAttack = 0;
                short currentDefense = 0;
                if (role.slots[cursorSlot] != null) {
                    currentHp = (short) role.slots[cursorSlot].hpBonus();
                }
                if (role.slots[cursorSlot] != null) {
                    currentMp = (short) role.slots[cursorSlot].mpBonus();
                }
                if (role.slots[cursorSlot] != null) {
                    currentAttack = (short) role.slots[cursorSlot].attackBonus();
                }
                if (role.slots[cursorSlot] != null) {
                    currentDefense = (short) role.slots[cursorSlot].defenseBonus();
                }
                short hpDiff = 0;
                short mpDiff = 0;
                short attackDiff = 0;
                short defenseDiff = 0;
                // Taking an item off loses all its bonuses, so each change is their negative.
                // Otherwise each change is candidate minus current. For example, a current attack
                // bonus of 10 and a candidate with 14 give +4, drawn with a sign; taking the item
                // off gives -10.
                if (replaceIndex == -1) {
                    hpDiff = (short) -currentHp;
                    mpDiff = (short) -currentMp;
                    attackDiff = (short) -currentAttack;
                    defenseDiff = (short) -currentDefense;
                } else {
                    if (equipReplaceLists[cursorSlot][replaceIndex] != null) {
                        Entity candidate = equipReplaceLists[cursorSlot][replaceIndex];
                        short newHp = (short) candidate.hpBonus();
                        short newMp = (short) candidate.mpBonus();
                        short newAttack = (short) candidate.attackBonus();
                        short newDefense = (short) candidate.defenseBonus();
                        hpDiff = (short) (newHp - currentHp);
                        mpDiff = (short) (newMp - currentMp);
                        attackDiff = (short) (newAttack - currentAttack);
                        defenseDiff = (short) (newDefense - currentDefense);
                    }
                }
                if (GameMIDlet.self.cutImg) {
                    // Only nonzero changes are shown, in red digits, with the sign icon only for
                    // gains.
                    if (hpDiff != 0) {
                        if (hpDiff > 0) {
                            graphics.drawImage(addDelFrames[0], slotLeft + 20 + 20 + 100 - ImageLoader.digitCount(hpDiff) * 7, slotRowY + 74 + 10 - 1, Graphics.TOP | Graphics.RIGHT);
                        }
                        ImageLoader.drawNumber(graphics, hpDiff, slotLeft + 20 + 20 + 100, slotRowY + 74 + 10 - 1, redNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (mpDiff != 0) {
                        if (mpDiff > 0) {
                            graphics.drawImage(addDelFrames[0], slotLeft + 20 + 20 + 100 - ImageLoader.digitCount(mpDiff) * 7, slotRowY + 74 + 10 - 1 + 14, Graphics.TOP | Graphics.RIGHT);
                        }
                        ImageLoader.drawNumber(graphics, mpDiff, slotLeft + 20 + 20 + 100, slotRowY + 74 + 10 - 1 + 14, redNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (attackDiff != 0) {
                        if (attackDiff > 0) {
                            graphics.drawImage(addDelFrames[0], slotLeft + 20 + 70 - ImageLoader.digitCount(attackDiff) * 7, slotRowY + 74 + 10 - 1 + 28, Graphics.TOP | Graphics.RIGHT);
                        }
                        ImageLoader.drawNumber(graphics, attackDiff, slotLeft + 20 + 70, slotRowY + 74 + 10 - 1 + 28, redNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (defenseDiff != 0) {
                        if (defenseDiff > 0) {
                            graphics.drawImage(addDelFrames[0], slotLeft + centerX + 6 + 70 - ImageLoader.digitCount(defenseDiff) * 7, slotRowY + 74 + 10 - 1 + 28, Graphics.TOP | Graphics.RIGHT);
                        }
                        ImageLoader.drawNumber(graphics, defenseDiff, slotLeft + centerX + 6 + 70, slotRowY + 74 + 10 - 1 + 28, redNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
                    }
                } else {
                    if (hpDiff != 0) {
                        if (hpDiff > 0) {
                            graphics.drawRegion(addDelSheet, 0, 0, 7, 7, 0, slotLeft + 20 + 20 + 100 - ImageLoader.digitCount(hpDiff) * 7, slotRowY + 74 + 10 - 1,
                                Graphics.TOP | Graphics.RIGHT);
                        }
                        ImageLoader.drawNumberFromSheet(graphics, hpDiff, slotLeft + 20 + 20 + 100, slotRowY + 74 + 10 - 1, redNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (mpDiff != 0) {
                        if (mpDiff > 0) {
                            graphics.drawRegion(addDelSheet, 0, 0, 7, 7, 0, slotLeft + 20 + 20 + 100 - ImageLoader.digitCount(mpDiff) * 7,
                                slotRowY + 74 + 10 - 1 + 14, Graphics.TOP | Graphics.RIGHT);
                        }
                        ImageLoader.drawNumberFromSheet(graphics, mpDiff, slotLeft + 20 + 20 + 100, slotRowY + 74 + 10 - 1 + 14, redNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (attackDiff != 0) {
                        if (attackDiff > 0) {
                            graphics.drawRegion(addDelSheet, 0, 0, 7, 7, 0, slotLeft + 20 + 70 - ImageLoader.digitCount(attackDiff) * 7, slotRowY + 74 + 10 - 1 + 28,
                                Graphics.TOP | Graphics.RIGHT);
                        }
                        ImageLoader.drawNumberFromSheet(graphics, attackDiff, slotLeft + 20 + 70, slotRowY + 74 + 10 - 1 + 28, redNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (defenseDiff != 0) {
                        if (defenseDiff > 0) {
                            graphics.drawRegion(addDelSheet, 0, 0, 7, 7, 0, slotLeft + centerX + 6 + 70 - ImageLoader.digitCount(defenseDiff) * 7,
                                slotRowY + 74 + 10 - 1 + 28, Graphics.TOP | Graphics.RIGHT);
                        }
                        ImageLoader.drawNumberFromSheet(graphics, defenseDiff, slotLeft + centerX + 6 + 70, slotRowY + 74 + 10 - 1 + 28, redNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
            if (stateSub == 10) {
                // Arrows at x 26 and 130 bracket the three candidate cells, which are 26 px apart
                // from x 52.
                graphics.drawImage(triangleImage, slotColX + 26, slotColY + 120 + 10 + 5, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(triangleImage, 0, 0, triangleImage.getWidth(), triangleImage.getHeight(), 2, slotColX + 130, slotColY + 120 + 10 + 5, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(255);
                // Three candidates are shown from replaceScroll. When replaceScroll is -1, the first cell is
                // the unequip icon instead of a bag entry.
                if (replaceIndex == replaceScroll) {
                    graphics.drawImage(selectBoxImage, slotColX + 62, slotColY + 120 + 10 - 2, Graphics.TOP | Graphics.HCENTER);
                } else if (replaceIndex == replaceScroll + 1) {
                    graphics.drawImage(selectBoxImage, slotColX + 88, slotColY + 120 + 10 - 2, Graphics.TOP | Graphics.HCENTER);
                } else if (replaceIndex == replaceScroll + 2) {
                    graphics.drawImage(selectBoxImage, slotColX + 114, slotColY + 120 + 10 - 2, Graphics.TOP | Graphics.HCENTER);
                }
                graphics.setColor(16777215);
                // With no list for this slot only the take-off icon is drawn, and replaceIndex is
                // forced to -1.
                if (equipIdLists[GameContext.instance.game.menu.cursorSlot] == null) {
                    graphics.drawImage(unequipIcon, slotColX + 52, slotColY + 120 + 10, Graphics.TOP | Graphics.LEFT);
                    replaceIndex = -1;
                } else {
                    for (int index = 0; index < 3; index++) {
                        if (replaceScroll + index < equipIdLists[cursorSlot].length) {
                            // With the window at -1, cell 0 is the take-off icon and cell k shows
                            // list entry k - 1.
                            if (replaceScroll == -1) {
                                if (replaceScroll + index == -1) {
                                    graphics.drawImage(unequipIcon, slotColX + 52, slotColY + 120 + 10, Graphics.TOP | Graphics.LEFT);
                                } else if (Entity.icons[equipIdLists[GameContext.instance.game.menu.cursorSlot][replaceScroll + index] - 1] != null) {
                                    graphics.drawImage(Entity.icons[equipIdLists[cursorSlot][replaceScroll + index] - 1], slotColX + 52 + 26 * index, slotColY + 120 + 10,
                                        Graphics.TOP | Graphics.LEFT);
                                }
                            } else if (Entity.icons[equipIdLists[GameContext.instance.game.menu.cursorSlot][replaceScroll + index] - 1] != null) {
                                graphics.drawImage(Entity.icons[equipIdLists[GameContext.instance.game.menu.cursorSlot][replaceScroll + index] - 1], slotColX + 52 + 26 * index,
                                    slotColY + 120 + 10, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
            }
            // Info box, two lines plus 6 px tall, 15 px in from each side.
            short infoWidth = (short) (GameData.screenWidth - (panelOffsetX + 15) * 2);
            fillFrame(graphics, panelOffsetX + 15, panelOffsetY + 153, infoWidth, 2 * ImageLoader.lineHeight + 6);
            graphics.setColor(16777215);
            switch (stateSub) {
                case 8:
                    // Sub-mode 8 only asks for a role.
                    graphics.drawString("\u9009\u62e9\u4eba\u7269", GameData.screenWidth >> 1, panelOffsetY + 153, Graphics.TOP | Graphics.HCENTER);
                    return;
                case 9: {
                    StringBuffer buffer = new StringBuffer();
                    int color;
                    // The description is built once per cursor position through descCache.
                    if (role.slots[cursorSlot] != null) {
                        if (!descCached) {
                            descCache = Entity.describe(role.slots[cursorSlot]);
                            descCached = true;
                        }
                        buffer.append(descCache[0]);
                        buffer.append(descCache[1]);
                        color = role.slots[cursorSlot].color;
                    } else {
                        // With an empty slot, the slot's name is shown instead of a description,
                        // in the same order as role.slots.
                        switch (cursorSlot) {
                            case 0:
                                buffer.append("\u5e3d\u5b50");
                                break;
                            case 1:
                                buffer.append("\u8863\u670d");
                                break;
                            case 2:
                                buffer.append("\u978b\u5b50");
                                break;
                            case 3:
                                buffer.append("\u6212\u6307");
                                break;
                            case 4:
                                buffer.append("\u624b\u956f");
                                break;
                            case 5:
                                buffer.append("\u540a\u5760");
                                break;
                            case 6:
                                buffer.append("\u6b66\u5668");
                                break;
                            case 7:
                                buffer.append("\u9879\u94fe");
                                break;
                            default:
                                break;
                        }
                        color = 16777215;
                    }
                    wrapLines = ImageLoader.wrapText(buffer.toString(), infoWidth - 2);
                    drawScrollText(graphics, wrapLines, panelOffsetX + 16, panelOffsetY + 153, infoWidth - 2, 30, 2, color);
                    wrapLines = null;
                    return;
                }
                case 10: {
                    StringBuffer buffer = new StringBuffer();
                    int color = 16777215;
                    // For take-off the text starts with a take-off note and adds the current
                    // item's description, if there is one.
                    if (replaceIndex == -1) {
                        buffer.append("\u5378\u4e0b\u88c5\u5907.");
                        if (role.slots[cursorSlot] != null) {
                            if (!descCached) {
                                descCache = Entity.describe(role.slots[cursorSlot]);
                                descCached = true;
                            }
                            buffer.append(descCache[0]);
                            buffer.append(descCache[1]);
                            color = role.slots[cursorSlot].color;
                        }
                    } else {
                        // Otherwise the candidate's description and color are used.
                        if (!descCached) {
                            descCache = Entity.describe(equipReplaceLists[cursorSlot][replaceIndex]);
                            descCached = true;
                        }
                        buffer.append(descCache[0]);
                        buffer.append(descCache[1]);
                        color = equipReplaceLists[cursorSlot][replaceIndex].color;
                    }
                    wrapLines = ImageLoader.wrapText(buffer.toString(), infoWidth - 2);
                    drawScrollText(graphics, wrapLines, panelOffsetX + 16, panelOffsetY + 153, infoWidth - 2, 30, 2, color);
                    wrapLines = null;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Task screen. In taskMode 0 it draws a column of framed rows 52 px apart from y 40; the task
     * at taskCursor scrolls and the others show their first two lines. In taskMode 1 it draws the
     * full wrapped text of the current task.
     */
    private void drawTaskScreen(Graphics graphics) {
        int width = GameData.screenWidth - 30;
        // Widths other than 176 and 240 keep the last value of visibleRows, which starts at 3.
        switch (GameData.screenWidth) {
            case 176:
                visibleRows = 3;
                break;
            case 240:
                visibleRows = 5;
                break;
            default:
                break;
        }
        if (taskMode == 0) {
            for (int row = 0; row < visibleRows; row++) {
                fillFrame(graphics, 15, 40 + row * 52, width, 2 * ImageLoader.lineHeight + 6);
                // Row n shows task taskScroll + n when it exists. Frames are drawn even for empty
                // rows.
                if (taskLines != null && taskScroll + row < taskLines.length) {
                    wrapLines = ImageLoader.wrapText(taskLines[taskScroll + row], width - 2);
                    if (taskScroll + row == taskCursor) {
                        drawScrollText(graphics, wrapLines, 16, 40 + row * 52 + 3, width - 2, 30, 2, 0);
                    } else {
                        graphics.setColor(0);
                        for (int line = 0; line < 2; line++) {
                            if (line < wrapLines.length) {
                                graphics.drawString(wrapLines[line], 16, 40 + row * 52 + 3 + line * ImageLoader.lineHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    wrapLines = null;
                }
            }
            if (taskLines != null) {
                graphics.setColor(16776960);
                // The outline goes on row taskCursor - taskScroll, so the input code has to keep
                // taskCursor among the visible rows.
                graphics.drawRect(15, 40 + (byte) (taskCursor - taskScroll) * 52, width, 2 * ImageLoader.lineHeight + 6);
                return;
            }
        } else if (taskMode == 1) {
            // The full text starts at y 40 and is neither clipped nor scrolled.
            String[] lines = ImageLoader.wrapText(taskLines[taskCursor], width);
            graphics.setColor(0);
            for (int line = 0; line < lines.length; line++) {
                graphics.drawString(lines[line], 16, 40 + line * ImageLoader.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Bench screen for material bag slot slotType. With bag equipment, and some material either in
     * the bag or chosen, it draws the equipment row, the material row, the three chosen cells and
     * an info box. Otherwise it writes a message about what is missing, plus a back label.
     */
    private void drawEnhancePanel(Graphics graphics, int slotType) {
        // Two phone model checks decide which corner the back label uses on the message path.
        boolean isE2 = GameMIDlet.self.phonemodel.equals("E2");
        boolean isV8 = GameMIDlet.self.phonemodel.equals("V8");
        // The full panel needs bagEquips, and also either bag materials of this slot type or at
        // least one chosen material.
        if (bagEquips != null && (GameData.materialsInBag[slotType] != null || chosenMaterials[0] != 0 || chosenMaterials[1] != 0 || chosenMaterials[2] != 0)) {
            if (GameData.screenWidth < 176) {
                return;
            }
            if (GameData.screenWidth >= 176) {
                if (GameData.screenWidth == 240) {
                    equipRowX = 32;
                    equipRowY = 30;
                    materialRowX = 32;
                    materialRowY = 50;
                    chosenRowX = 32;
                    chosenRowY = 70;
                    enhanceInfoX = 0;
                    enhanceInfoY = 90;
                } else {
                    equipRowX = 0;
                    equipRowY = 0;
                    materialRowX = 0;
                    materialRowY = 0;
                    chosenRowX = 0;
                    chosenRowY = 0;
                    enhanceInfoX = 0;
                    enhanceInfoY = 0;
                }
                loadMenuWords();
                if (triangleImage == null) {
                    triangleImage = ImageLoader.loadImage("/sys/new/lTriangle.png");
                }
                if (weaponBackImage == null) {
                    weaponBackImage = ImageLoader.loadImage("/sys/new/weaponBack.png");
                }
                if (selectBoxImage == null) {
                    selectBoxImage = ImageLoader.loadImage("/sys/new/selectBox.png");
                }
                // The backdrop is drawn at x 7 and mirrored with its right edge at x 167, both
                // fixed positions.
                graphics.drawImage(weaponBackImage, 7, 13, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(weaponBackImage, 0, 0, weaponBackImage.getWidth(), weaponBackImage.getHeight(), 2, 167, 13, Graphics.TOP | Graphics.RIGHT);
                // Equipment row: an ellipse bar 145 by 26, a label, arrows at both ends, and three
                // boxes 26 px apart from x 68.
                drawEllipseBar(graphics, equipRowX + 15, equipRowY + 28, 145, 26);
                if (GameMIDlet.self.cutImg) {
                    graphics.drawImage(weaponWordFrames[0], equipRowX + 23, equipRowY + 35, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawRegion(weaponWordsSheet, 0, 0, 25, 13, 0, equipRowX + 23, equipRowY + 35, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawImage(triangleImage, equipRowX + 55, equipRowY + 37, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(triangleImage, 0, 0, triangleImage.getWidth(), triangleImage.getHeight(), 2, equipRowX + 145, equipRowY + 37, Graphics.TOP | Graphics.LEFT);
                for (int index = 0; index < 3; index++) {
                    drawSquareBox(graphics, equipRowX + 68 + index * 26, equipRowY + 31, 19);
                }
                // benchRow picks the active row: 0 is equipment, 1 is material, and 2 is chosen
                // material. The active row shows the select box, and the equipment row shows an
                // outline when it is not active.
                if (benchRow == 0) {
                    switch (equipCursor) {
                        case 0:
                            graphics.drawImage(selectBoxImage, equipRowX + 68 - 4, equipRowY + 31 - 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            graphics.drawImage(selectBoxImage, equipRowX + 68 - 4 + 26, equipRowY + 31 - 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            graphics.drawImage(selectBoxImage, equipRowX + 68 - 4 + 52, equipRowY + 31 - 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            graphics.drawImage(selectBoxImage, equipRowX + 68 - 4 + 78, equipRowY + 31 - 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                } else {
                    graphics.setColor(16776960);
                    switch (equipCursor) {
                        case 0:
                            graphics.drawRect(equipRowX + 68, equipRowY + 31, 19, 19);
                            break;
                        case 1:
                            graphics.drawRect(equipRowX + 68 + 26, equipRowY + 31, 19, 19);
                            break;
                        case 2:
                            graphics.drawRect(equipRowX + 68 + 52, equipRowY + 31, 19, 19);
                            break;
                        case 3:
                            graphics.drawRect(equipRowX + 68 + 78, equipRowY + 31, 19, 19);
                            break;
                        default:
                            break;
                    }
                }
                // Cell k shows bag equipment equipScroll + k when it exists.
                for (int index = 0; index < 3; index++) {
                    if (bagEquips != null && equipScroll + index < bagEquips.length && Entity.icons[bagEquips[equipScroll + index].id - 1] != null) {
                        graphics.drawImage(Entity.icons[bagEquips[equipScroll + index].id - 1], equipRowX + 10 + 68 + 26 * index, equipRowY + 10 + 31, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                // Material row, with the same layout 30 px lower.
                drawEllipseBar(graphics, materialRowX + 15, materialRowY + 58, 145, 26);
                if (GameMIDlet.self.cutImg) {
                    graphics.drawImage(weaponWordFrames[1], materialRowX + 23, materialRowY + 65, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawRegion(weaponWordsSheet, 25, 0, 25, 13, 0, materialRowX + 23, materialRowY + 65, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawImage(triangleImage, materialRowX + 55, materialRowY + 67, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(triangleImage, 0, 0, triangleImage.getWidth(), triangleImage.getHeight(), 2, materialRowX + 145, materialRowY + 67, Graphics.TOP | Graphics.LEFT);
                for (int index = 0; index < 3; index++) {
                    drawSquareBox(graphics, materialRowX + 68 + index * 26, materialRowY + 61, 19);
                }
                if (benchRow == 1) {
                    switch (materialCursor) {
                        case 0:
                            // The first material cell is framed only when the bag holds materials
                            // of this type.
                            if (GameData.materialsInBag[slotType] != null) {
                                graphics.drawImage(selectBoxImage, materialRowX + 68 - 4, materialRowY + 61 - 2, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        case 1:
                            graphics.drawImage(selectBoxImage, materialRowX + 68 - 4 + 26, materialRowY + 61 - 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            graphics.drawImage(selectBoxImage, materialRowX + 68 - 4 + 52, materialRowY + 61 - 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            graphics.drawImage(selectBoxImage, materialRowX + 68 - 4 + 78, materialRowY + 61 - 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                }
                if (GameData.materialIconPaths == null) {
                    GameData.loadMaterialData();
                }
                for (int index = 0; index < 3; index++) {
                    if (GameData.materialsInBag[slotType] != null && materialScroll + index < GameData.materialsInBag[slotType].length) {
                        // materialIcon is loaded once from the first material shown, and every
                        // material cell then draws that same icon.
                        if (materialIcon == null) {
                            materialIcon = ImageLoader.loadImage(GameData.materialIconPaths[GameData.materialsInBag[slotType][materialScroll + index][0] / 10]);
                        }
                        graphics.drawImage(materialIcon, materialRowX + 10 + 68 + 26 * index, materialRowY + 10 + 61, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                // Chosen row: a 113 by 48 frame with two labels and three boxes from x 51.
                drawRectFrame(graphics, chosenRowX + 32, chosenRowY + 94, 113, 48);
                if (GameMIDlet.self.cutImg) {
                    graphics.drawImage(weaponWordFrames[2], chosenRowX + 63, chosenRowY + 99, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(weaponWordFrames[1], chosenRowX + 63 + 25, chosenRowY + 99, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawRegion(weaponWordsSheet, 50, 0, 25, 13, 0, chosenRowX + 63, chosenRowY + 99, Graphics.TOP | Graphics.LEFT);
                    graphics.drawRegion(weaponWordsSheet, 25, 0, 25, 13, 0, chosenRowX + 63 + 25, chosenRowY + 99, Graphics.TOP | Graphics.LEFT);
                }
                for (int index = 0; index < 3; index++) {
                    drawSquareBox(graphics, chosenRowX + 51 + index * 26, chosenRowY + 116, 19);
                }
                if (benchRow == 2) {
                    switch (chosenCursor) {
                        case 0:
                            graphics.drawImage(selectBoxImage, chosenRowX + 51 - 4, chosenRowY + 116 - 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            graphics.drawImage(selectBoxImage, chosenRowX + 51 - 4 + 26, chosenRowY + 116 - 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            graphics.drawImage(selectBoxImage, chosenRowX + 51 - 4 + 52, chosenRowY + 116 - 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                }
                // A chosen cell with a nonzero code shows materialIcon.
                if (chosenMaterials[0] != 0) {
                    graphics.drawImage(materialIcon, chosenRowX + 10 + 51, chosenRowY + 10 + 116, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (chosenMaterials[1] != 0) {
                    graphics.drawImage(materialIcon, chosenRowX + 10 + 51 + 26, chosenRowY + 10 + 116, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (chosenMaterials[2] != 0) {
                    graphics.drawImage(materialIcon, chosenRowX + 10 + 51 + 52, chosenRowY + 10 + 116, Graphics.VCENTER | Graphics.HCENTER);
                }
                // Info box at y 150, 13 px in from each side.
                short infoWidth = (short) (GameData.screenWidth - (enhanceInfoX + 13) * 2);
                fillFrame(graphics, enhanceInfoX + 13, enhanceInfoY + 150, infoWidth, 2 * ImageLoader.lineHeight + 6);
                int color = 16777215;
                graphics.setColor(color);
                switch (benchStage) {
                    case 0:
                        // In stage 0 the box describes the entry under the active row's cursor.
                        switch (GameContext.instance.game.menu.benchRow) {
                            case 0: {
                                StringBuffer buffer = new StringBuffer();
                                // The equipment description is cached until the cursor moves.
                                if (bagEquips[equipScroll + equipCursor] != null) {
                                    if (!descCached) {
                                        descCache = Entity.describe(bagEquips[equipScroll + equipCursor]);
                                        descCached = true;
                                    }
                                    buffer.append(descCache[0]);
                                    buffer.append(descCache[1]);
                                    color = bagEquips[equipScroll + equipCursor].color;
                                }
                                wrapLines = ImageLoader.wrapText(buffer.toString(), infoWidth - 2);
                                drawScrollText(graphics, wrapLines, enhanceInfoX + 17, enhanceInfoY + 152, infoWidth - 2, 30, 2, color);
                                wrapLines = null;
                                break;
                            }
                            case 1:
                                if (GameData.materialsInBag[slotType] != null) {
                                    // The material text gives its name by type (code / 10) and its
                                    // quality (code % 10), in the current equipment's color.
                                    wrapLines = ImageLoader.wrapText(GameData.materialNames[GameData.materialsInBag[slotType][materialScroll + materialCursor][0] / 10]
                                        + "\uff0c\u54c1\u8d28" + GameData.materialsInBag[slotType][materialScroll + materialCursor][0] % 10,
                                        infoWidth - 2);
                                    drawScrollText(graphics, wrapLines, enhanceInfoX + 17, enhanceInfoY + 152, infoWidth - 2, 30, 2, bagEquips[equipScroll + equipCursor].color);
                                    wrapLines = null;
                                }
                                break;
                            case 2:
                                if (chosenMaterials[chosenCursor] != 0) {
                                    wrapLines = ImageLoader.wrapText(GameData.materialNames[chosenMaterials[chosenCursor] / 10] + "\uff0c\u54c1\u8d28"
                                        + chosenMaterials[chosenCursor] % 10, infoWidth - 2);
                                    drawScrollText(graphics, wrapLines, enhanceInfoX + 17, enhanceInfoY + 152, infoWidth - 2, 30, 2, bagEquips[equipScroll + equipCursor].color);
                                    wrapLines = null;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1: {
                        StringBuffer buffer = new StringBuffer();
                        // Each of the codes -2, -1, 0 and 1 has its own message. Other values,
                        // such as the initial -3, add none.
                        switch (upgradeResult[0]) {
                            case -2:
                                buffer.append("\u5347\u7ea7\u6b21\u6570\u5df2\u6ee1");
                                break;
                            case -1:
                                buffer.append("\u6750\u6599\u4e0d\u8db3\u6216\u6ca1\u9009\u62e9\u5347\u7ea7\u6b66\u5668");
                                break;
                            case 0:
                                buffer.append("\u5347\u7ea7\u5931\u8d25\uff0c\u7ee7\u7eed\u52aa\u529b!");
                                break;
                            case 1:
                                buffer.append("\u606d\u559c\uff0c\u5347\u7ea7\u6210\u529f\uff01");
                                break;
                            default:
                                break;
                        }
                        wrapLines = ImageLoader.wrapText(buffer.toString(), infoWidth - 2);
                        drawScrollText(graphics, wrapLines, enhanceInfoX + 17, enhanceInfoY + 152, infoWidth - 2, 30, 2, color);
                        wrapLines = null;
                        break;
                    }
                    default:
                        break;
                }
                graphics.setColor(16777215);
                switch (benchStage) {
                    case 0:
                        // Stage 0 labels both keys; stage 1 labels only the left one.
                        graphics.drawString("\u8fd4\u56de", 7, GameData.screenHeight - 7, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawString("\u5347\u7ea7", GameData.screenWidth - 7, GameData.screenHeight - 9, Graphics.BOTTOM | Graphics.RIGHT);
                        break;
                    case 1:
                        graphics.drawString("\u8fd4\u56de", 7, GameData.screenHeight - 7, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                if (GameData.screenWidth >= 176) {
                    drawBorder(graphics, 0, GameData.screenHeight, 1);
                }
            }
            return;
        }
        StringBuffer buffer = new StringBuffer();
        // Message path: text for missing equipment, chosen by slotType 0, 1 or 2, then text for
        // missing material, then a closing part.
        if (bagEquips == null) {
            buffer.append("\u6ca1\u6709");
            switch (slotType) {
                case 0:
                    buffer.append("\u9632\u5177");
                    break;
                case 1:
                    buffer.append("\u9996\u9970");
                    break;
                case 2:
                    buffer.append("\u6b66\u5668");
                    break;
                default:
                    break;
            }
        }
        if (GameData.materialsInBag[slotType] == null && chosenMaterials[0] == 0 && chosenMaterials[1] == 0 && chosenMaterials[2] == 0) {
            if (GameData.materialIconPaths == null) {
                GameData.loadMaterialData();
            }
            if (buffer.length() > 0) {
                buffer.append("\uff0c\u4e5f");
            }
            buffer.append("\u6ca1\u6709");
            // Material names are indexed by slotType here.
            buffer.append(GameData.materialNames[slotType]);
        }
        buffer.append("\uff0c\u4e0d\u80fd\u8fdb\u884c\u5347\u7ea7\u64cd\u4f5c\uff01");
        graphics.setColor(textColor);
        String[] lines = ImageLoader.wrapText(buffer.toString(), GameData.screenWidth - 16);
        for (int line = 0; line < lines.length; line++) {
            // Lines are drawn from the top of the screen, 8 px in.
            graphics.drawString(lines[line], 8, line * ImageLoader.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (!isE2 && !isV8) {
            graphics.drawString("\u8fd4\u56de", GameData.screenWidth - 2, GameData.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        graphics.drawString("\u8fd4\u56de", 2, GameData.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Shop screen: a money line; a framed list of up to visibleItems rows from listTop, each with
     * icon and name; a quantity control and price line on the cursor row; scroll arrows; and an
     * info box holding the description or the buy prompt. It returns after the money line when
     * shopItems is null.
     */
    private void drawShopList(Graphics graphics) {
        if (GameData.screenWidth < 176) {
            return;
        }
        if (GameData.screenWidth >= 176) {
            if (GameData.screenWidth == 240) {
                shopOffsetX = 30;
                shopOffsetY = 8;
                shopX = 0;
                shopY = 12;
                shopDetailX = 0;
                shopDetailY = 106;
                // 240-wide screens show nine rows, fewer for two phone models.
                visibleItems = 9;
                boolean isN73 = GameMIDlet.self.phonemodel.equals("N73");
                boolean isV8 = GameMIDlet.self.phonemodel.equals("V8");
                if (isN73) {
                    visibleItems = 8;
                }
                if (isV8) {
                    visibleItems = 7;
                }
            } else {
                shopOffsetX = 0;
                shopOffsetY = 0;
                shopX = 0;
                shopY = 0;
                shopDetailX = 0;
                shopDetailY = 0;
            }
            graphics.setColor(textColor);
            if (moneyImage == null) {
                moneyImage = ImageLoader.loadImage("/sys/new/money.png");
            }
            graphics.drawImage(moneyImage, shopOffsetX + 50, shopOffsetY + 10, Graphics.TOP | Graphics.LEFT);
            if (GameMIDlet.self.cutImg) {
                ImageLoader.drawNumber(graphics, GameData.money, shopOffsetX + 50 + 5 + moneyImage.getWidth(), shopOffsetY + 10 + 5, whiteNumberFrames, 6, Graphics.TOP | Graphics.LEFT);
            } else {
                ImageLoader.drawNumberFromSheet(graphics, GameData.money, shopOffsetX + 50 + 5 + moneyImage.getWidth(), shopOffsetY + 10 + 5, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.LEFT);
            }
            if (shopItems == null) {
                return;
            }
            short listWidth = (short) (GameData.screenWidth - 22);
            byte rowHeight = (byte) ImageLoader.lineHeight;
            // The frame holds one row more than visibleItems, plus 10 px, leaving room for the
            // price line. For example, lineHeight 14 with 5 rows gives 94.
            shopListHeight = (short) ((visibleItems + 1) * rowHeight + 10);
            int phoneShift = 0;
            if (GameMIDlet.self.phonemodel.equals("KG77")) {
                phoneShift = 5;
            }
            drawRectFrame(graphics, shopX + 11, shopY + textY, listWidth, shopListHeight + phoneShift);
            for (int index = 0; index < visibleItems; index++) {
                // The loop index runs over visible rows, and the entry drawn is listTop + index.
                if (index < shopItems.length) {
                    if (shopKind == 1) {
                        if (GameData.itemIcons[shopItems[listTop + index][0] - 1] != null) {
                            graphics.drawImage(GameData.itemIcons[shopItems[listTop + index][0] - 1], shopX + textX, shopY + textY + 5 + index * rowHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        if (index == listCursor) {
                            ImageLoader.drawOutlinedString(graphics, GameData.itemNames[shopItems[listTop + index][0] - 1], shopX + textX + 22, shopY + textY + 5 + index * rowHeight, 14902310,
                                16777215, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.setColor(textColor);
                            graphics.drawString(GameData.itemNames[shopItems[listTop + index][0] - 1], shopX + textX + 22, shopY + textY + 5 + index * rowHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (shopKind == 3) {
                        if (Entity.icons[shopItems[listTop + index][0] - 1] != null) {
                            graphics.drawImage(Entity.icons[shopItems[listTop + index][0] - 1], shopX + textX, shopY + textY + 5 + index * rowHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        if (index == listCursor) {
                            ImageLoader.drawOutlinedString(graphics, Entity.names[shopItems[listTop + index][0] - 1], shopX + textX + 22, shopY + textY + 5 + index * rowHeight, 14902310,
                                16777215, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.setColor(textColor);
                            graphics.drawString(Entity.names[shopItems[listTop + index][0] - 1], shopX + textX + 22, shopY + textY + 5 + index * rowHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            if (GameMIDlet.self.cutImg) {
                // Quantity control on the cursor row: the left arrow at width - 51, the right
                // arrow at width - 30, and buyCount right-aligned between them at width - 33.
                graphics.drawImage(arrowFrames[3], GameData.screenWidth - 26 - 25, shopY + textY + 5 + listCursor * ImageLoader.lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(arrowFrames[2], GameData.screenWidth - 5 - 25, shopY + textY + 5 + listCursor * ImageLoader.lineHeight, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumber(graphics, buyCount, GameData.screenWidth - 8 - 25, shopY + textY + 5 + 2 + listCursor * ImageLoader.lineHeight, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
            } else {
                graphics.drawRegion(arrowSheet, 0, 0, 11, 7, 6, GameData.screenWidth - 26 - 25, shopY + textY + 5 + listCursor * ImageLoader.lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(arrowSheet, 0, 0, 11, 7, 5, GameData.screenWidth - 5 - 25, shopY + textY + 5 + listCursor * ImageLoader.lineHeight, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumberFromSheet(graphics, buyCount, GameData.screenWidth - 8 - 25, shopY + textY + 5 + 2 + listCursor * ImageLoader.lineHeight, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
            }
            // The up arrow shows when rows are hidden above.
            if (listTop > 0) {
                if (GameMIDlet.self.cutImg) {
                    graphics.drawImage(arrowFrames[0], GameData.screenWidth / 2, shopY + textY - 5 + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawRegion(arrowSheet, 0, 0, 11, 7, 0, GameData.screenWidth / 2, shopY + textY - 5 + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                }
            }
            // The down arrow shows when at least one row is hidden below. For example, 12 entries,
            // 9 rows and listTop 3 give 12 <= 11, which is false, so no arrow is drawn.
            if (listTop + visibleItems <= shopItems.length - 1) {
                if (GameMIDlet.self.cutImg) {
                    graphics.drawImage(arrowFrames[1], GameData.screenWidth / 2, shopY + textY + visibleItems * ImageLoader.lineHeight + blinkOffset + 3, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawRegion(arrowSheet, 11, 0, 11, 7, 0, GameData.screenWidth / 2, shopY + textY + visibleItems * ImageLoader.lineHeight + blinkOffset + 3, Graphics.TOP | Graphics.HCENTER);
                }
            }
            graphics.setColor(textColor);
            // Unit price and total, price times buyCount, for the selected entry.
            graphics.drawString("\u5355\u4ef7:" + shopItems[listTop + listCursor][1]
                + " \u603b\u4ef7:" + shopItems[listTop + listCursor][1] * buyCount, GameData.screenWidth - 16, shopY + textY + shopListHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            short detailWidth = (short) (GameData.screenWidth - (shopDetailX + 11) * 2);
            short detailY = (short) (shopDetailY + 150);
            fillFrame(graphics, shopDetailX + 11, detailY, detailWidth, 2 * ImageLoader.lineHeight + 6);
            graphics.setColor(0);
            if (shopKind == 1) {
                // An item shows its description only when its id is within the description table.
                // A price of 0 or less adds a suffix.
                if (confirmActive == 0 && shopItems[listTop + listCursor][0] - 1 < GameData.itemDescriptions.length) {
                    StringBuffer buffer = new StringBuffer();
                    if (shopItems[listTop + listCursor][1] > 0) {
                        buffer.append(GameData.itemDescriptions[shopItems[listTop + listCursor][0] - 1]);
                    } else {
                        buffer.append(GameData.itemDescriptions[shopItems[listTop + listCursor][0] - 1]
                            + "(\u975e\u5356\u54c1)");
                    }
                    // The owned count, when above 0, follows in brackets.
                    if (shopKind == 1 && shopOwnedCounts[listTop + listCursor] > 0) {
                        buffer.append("(" + shopOwnedCounts[listTop + listCursor] + ")");
                    }
                    wrapLines = ImageLoader.wrapText(buffer.toString(), detailWidth - 2);
                    drawScrollText(graphics, wrapLines, shopDetailX + 16, detailY, detailWidth - 2, 30, 2, 0);
                    wrapLines = null;
                }
            } else if (shopKind == 3 && confirmActive == 0) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(Entity.descriptions[shopItems[listTop + listCursor][0] - 1]);
                if (shopKind == 3 && shopOwnedCounts[listTop + listCursor] > 0) {
                    buffer.append("(" + shopOwnedCounts[listTop + listCursor] + ")");
                }
                wrapLines = ImageLoader.wrapText(buffer.toString(), detailWidth - 2);
                drawScrollText(graphics, wrapLines, shopDetailX + 16, detailY, detailWidth - 2, 30, 2, 0);
                wrapLines = null;
            }
            // The buy prompt quotes the same total as the price line.
            if (confirmActive == 1) {
                graphics.setColor(textColor);
                if (shopKind == 1) {
                    graphics.drawString("\u4e00\u5171" + shopItems[listTop + listCursor][1] * buyCount
                        + "\u5143,\u662f\u5426\u4e70\u5165\uff1f", shopDetailX + 16, detailY + ImageLoader.lineHeight, Graphics.BOTTOM | Graphics.LEFT);
                } else if (shopKind == 3) {
                    graphics.drawString("\u4e00\u5171" + shopItems[listTop + listCursor][1] * buyCount
                        + "\u5143,\u662f\u5426\u4e70\u5165\uff1f", shopDetailX + 16, detailY + ImageLoader.lineHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (confirmChoice == 1) {
                    ImageLoader.drawOutlinedString(graphics, "\u662f", shopDetailX + GameData.screenWidth - 35, detailY + 2 * ImageLoader.lineHeight, 14902310, 16777215, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.setColor(textColor);
                    graphics.drawString("\u5426", shopDetailX + GameData.screenWidth - 15, detailY + 2 * ImageLoader.lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.drawImage(cloudCursor, shopDetailX + GameData.screenWidth - 35 - 15 + blinkOffset, detailY + 2 * ImageLoader.lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }
                graphics.setColor(textColor);
                graphics.drawString("\u662f", shopDetailX + GameData.screenWidth - 35, detailY + 2 * ImageLoader.lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
                ImageLoader.drawOutlinedString(graphics, "\u5426", shopDetailX + GameData.screenWidth - 15, detailY + 2 * ImageLoader.lineHeight, 14902310, 16777215, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawImage(cloudCursor, shopDetailX + GameData.screenWidth - 15 - 15 + blinkOffset, detailY + 2 * ImageLoader.lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * Draws the level and experience icons and three numbers from baseStats 0, 1 and 2,
     * right-aligned 40 px in at y + 1, y + 16 and y + 30.
     */
    private void drawLevelExp(Graphics graphics, Role role, int x, int y) {
        graphics.drawImage(levelIcon, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(expIcon, x, y + 21, Graphics.TOP | Graphics.LEFT);
        if (GameMIDlet.self.cutImg) {
            ImageLoader.drawNumber(graphics, role.baseStats[0], x + 40, y + 1, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
        } else {
            ImageLoader.drawNumberFromSheet(graphics, role.baseStats[0], x + 40, y + 1, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
        }
        if (GameMIDlet.self.cutImg) {
            ImageLoader.drawNumber(graphics, role.baseStats[1], x + 40, y + 16, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
        } else {
            ImageLoader.drawNumberFromSheet(graphics, role.baseStats[1], x + 40, y + 16, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
        }
        if (GameMIDlet.self.cutImg) {
            ImageLoader.drawNumber(graphics, role.baseStats[2], x + 40, y + 30, whiteNumberFrames, 6, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        ImageLoader.drawNumberFromSheet(graphics, role.baseStats[2], x + 40, y + 30, whiteNumberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws HP and MP bars and their current and maximum figures from a digit strip. Fill length
     * is current * (width - 2) / maximum, with the maxima in baseStats 33 and 34. For example, 30
     * of 60 HP with width 54 gives 26 px. A length of 0 or less draws no fill line.
     */
    public static void drawMemberBar(Graphics graphics, Role role, Image numberSheet, int width, int x, int y) {
        short hpLength = (short) (role.baseStats[3] * (width - 2) / role.baseStats[33]);
        short mpLength = (short) (role.baseStats[5] * (width - 2) / role.baseStats[34]);
        int hpBarX = x;
        int hpBarY = y + 8;
        int mpBarX = x;
        int mpBarY = y + 21;
        graphics.setColor(3539200);
        // Short slanted lines separate the current and maximum figures above each bar.
        graphics.drawLine(x + width / 2 - 2, y + 6, x + width / 2 + 2, y + 2);
        graphics.drawLine(x + width / 2 - 2, y + 19, x + width / 2 + 2, y + 15);
        graphics.setColor(5709583);
        // Each bar is a 3 px tall outline with two dark inner lines, which the fill then covers.
        graphics.drawRect(hpBarX, hpBarY, width, 3);
        graphics.drawRect(mpBarX, mpBarY, width, 3);
        graphics.setColor(9830400);
        graphics.drawLine(hpBarX + 1, hpBarY + 1, hpBarX + 1 + width - 2, hpBarY + 1);
        graphics.drawLine(hpBarX + 1, hpBarY + 2, hpBarX + 1 + width - 2, hpBarY + 2);
        graphics.setColor(2509969);
        graphics.drawLine(mpBarX + 1, mpBarY + 1, mpBarX + 1 + width - 2, mpBarY + 1);
        graphics.drawLine(mpBarX + 1, mpBarY + 2, mpBarX + 1 + width - 2, mpBarY + 2);
        if (hpLength > 0) {
            graphics.setColor(16764108);
            graphics.drawLine(hpBarX + 1, hpBarY + 1, hpBarX + 1 + hpLength, hpBarY + 1);
            graphics.setColor(16742006);
            graphics.drawLine(hpBarX + 1, hpBarY + 2, hpBarX + 1 + hpLength, hpBarY + 2);
        }
        if (mpLength > 0) {
            graphics.setColor(14543359);
            graphics.drawLine(mpBarX + 1, mpBarY + 1, mpBarX + 1 + mpLength, mpBarY + 1);
            graphics.setColor(10469887);
            graphics.drawLine(mpBarX + 1, mpBarY + 2, mpBarX + 1 + mpLength, mpBarY + 2);
        }
        // Current values end 3 px left of the bar's centre, and maxima end at the bar's right end.
        ImageLoader.drawNumberFromSheet(graphics, role.baseStats[3], x + width / 2 - 3, y, numberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
        ImageLoader.drawNumberFromSheet(graphics, role.baseStats[33], x + width, y, numberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
        ImageLoader.drawNumberFromSheet(graphics, role.baseStats[5], x + width / 2 - 3, y + 13, numberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
        ImageLoader.drawNumberFromSheet(graphics, role.baseStats[34], x + width, y + 13, numberSheet, 6, 7, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Same as drawMemberBar but draws digits from cut frames. Callers choose between the two by
     * cutImg.
     */
    public static void drawMemberBarCut(Graphics graphics, Role role, Image[] numberFrames, int width, int x, int y) {
        short hpLength = (short) (role.baseStats[3] * (width - 2) / role.baseStats[33]);
        short mpLength = (short) (role.baseStats[5] * (width - 2) / role.baseStats[34]);
        int hpBarX = x;
        int hpBarY = y + 8;
        int mpBarX = x;
        int mpBarY = y + 21;
        graphics.setColor(3539200);
        graphics.drawLine(x + width / 2 - 2, y + 6, x + width / 2 + 2, y + 2);
        graphics.drawLine(x + width / 2 - 2, y + 19, x + width / 2 + 2, y + 15);
        graphics.setColor(5709583);
        graphics.drawRect(hpBarX, hpBarY, width, 3);
        graphics.drawRect(mpBarX, mpBarY, width, 3);
        graphics.setColor(9830400);
        graphics.drawLine(hpBarX + 1, hpBarY + 1, hpBarX + 1 + width - 2, hpBarY + 1);
        graphics.drawLine(hpBarX + 1, hpBarY + 2, hpBarX + 1 + width - 2, hpBarY + 2);
        graphics.setColor(2509969);
        graphics.drawLine(mpBarX + 1, mpBarY + 1, mpBarX + 1 + width - 2, mpBarY + 1);
        graphics.drawLine(mpBarX + 1, mpBarY + 2, mpBarX + 1 + width - 2, mpBarY + 2);
        if (hpLength > 0) {
            graphics.setColor(16764108);
            graphics.drawLine(hpBarX + 1, hpBarY + 1, hpBarX + 1 + hpLength, hpBarY + 1);
            graphics.setColor(16742006);
            graphics.drawLine(hpBarX + 1, hpBarY + 2, hpBarX + 1 + hpLength, hpBarY + 2);
        }
        if (mpLength > 0) {
            graphics.setColor(14543359);
            graphics.drawLine(mpBarX + 1, mpBarY + 1, mpBarX + 1 + mpLength, mpBarY + 1);
            graphics.setColor(10469887);
            graphics.drawLine(mpBarX + 1, mpBarY + 2, mpBarX + 1 + mpLength, mpBarY + 2);
        }
        ImageLoader.drawNumber(graphics, role.baseStats[3], x + width / 2 - 3, y, numberFrames, 6, Graphics.TOP | Graphics.RIGHT);
        ImageLoader.drawNumber(graphics, role.baseStats[33], x + width, y, numberFrames, 6, Graphics.TOP | Graphics.RIGHT);
        ImageLoader.drawNumber(graphics, role.baseStats[5], x + width / 2 - 3, y + 13, numberFrames, 6, Graphics.TOP | Graphics.RIGHT);
        ImageLoader.drawNumber(graphics, role.baseStats[34], x + width, y + 13, numberFrames, 6, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Frames the whole screen from y over height. Top and bottom edges are tiled every 5 px, side
     * edges every 5 px, and the corner images are drawn over them. The clip is reset to the full
     * screen first, so an earlier clip cannot cut the border.
     */
    private void drawBorder(Graphics graphics, int y, int height, int borderType) {
        loadBorderImages(borderType);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        // Tile counts fit in a byte: 240 / 5 is 48.
        byte columns = (byte) (GameData.screenWidth / 5);
        for (byte column = 0; column < columns; column++) {
            graphics.drawImage(borderThImage, column * 5, y, Graphics.TOP | Graphics.LEFT);
            // The bottom edge is the top piece turned 180 degrees, and the right side is the left
            // piece mirrored.
            graphics.drawRegion(borderThImage, 0, 0, borderThImage.getWidth(), borderThImage.getHeight(), 3, column * 5, y + height, Graphics.BOTTOM | Graphics.LEFT);
        }
        byte rows = (byte) (height / 5);
        for (byte row = 0; row < rows; row++) {
            graphics.drawImage(borderLvImage, 0, y + row * 5, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(borderLvImage, 0, 0, borderLvImage.getWidth(), borderLvImage.getHeight(), 2, GameData.screenWidth, y + row * 5, Graphics.TOP | Graphics.RIGHT);
        }
        this.borderBeautyImage = ImageLoader.loadImage("/sys/new/sysBorder/beauty.png");
        graphics.drawImage(this.borderBeautyImage, 0, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(this.borderBeautyImage, 0, 0, this.borderBeautyImage.getWidth(), this.borderBeautyImage.getHeight(), 2, GameData.screenWidth, y, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(borderLbcImage, 0, y + height, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawRegion(borderLbcImage, 0, 0, borderLbcImage.getWidth(), borderLbcImage.getHeight(), 2, GameData.screenWidth, y + height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Filled frame with a vertical divider down its middle, drawn from frameImages. Edges are
     * tiled every 5 px, then corners and centre marks go on top.
     */
    private void drawSplitFrame(Graphics graphics, int x, int y, int w, int h) {
        loadFrameImages();
        graphics.setColor(8886883);
        graphics.fillRect(x, y, w, h);
        byte columns = (byte) (w / 5);
        for (byte column = 0; column < columns; column++) {
            graphics.drawImage(frameImages[6], x + column * 5, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(frameImages[7], x + column * 5, y + h, Graphics.BOTTOM | Graphics.LEFT);
        }
        byte rows = (byte) (h / 5);
        for (byte row = 0; row < rows; row++) {
            graphics.drawImage(frameImages[4], x, y + row * 5, Graphics.TOP | Graphics.LEFT);
            // Each 5 px step draws the left edge, the divider at the centre, and the right edge.
            graphics.drawImage(frameImages[5], x + w / 2, y + row * 5, Graphics.TOP | Graphics.HCENTER);
            graphics.drawRegion(frameImages[4], 0, 0, frameImages[4].getWidth(), frameImages[4].getHeight(), 0, x + w, y + row * 5, Graphics.TOP | Graphics.RIGHT);
        }
        graphics.drawImage(frameImages[0], x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(frameImages[0], 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), 2, x + w, y, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(frameImages[1], x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawRegion(frameImages[1], 0, 0, frameImages[1].getWidth(), frameImages[1].getHeight(), 2, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(frameImages[3], x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(frameImages[2], x + w / 2, y + h, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Rounded bar: a fill between two caps, top and bottom edges tiled between them, and a cap at
     * each end. For example, w 145 with 10 px caps gives a 125 px fill and 25 tiles.
     */
    private void drawEllipseBar(Graphics graphics, int x, int y, int w, int h) {
        loadEllipseImages();
        byte capWidth = (byte) ellImage.getWidth();
        graphics.setColor(8089154);
        graphics.fillRect(x + capWidth, y, w - 2 * capWidth, h);
        byte columns = (byte) ((w - 2 * capWidth) / 5);
        for (int column = 0; column < columns; column++) {
            // The top edge is the edge piece turned 180 degrees.
            graphics.drawRegion(elbImage, 0, 0, elbImage.getWidth(), elbImage.getHeight(), 3, x + capWidth + column * 5, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(elbImage, x + capWidth + column * 5, y + h, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.drawImage(ellImage, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(ellImage, 0, 0, ellImage.getWidth(), ellImage.getHeight(), 2, x + w, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Filled rectangle framed by tiled edges, with one corner image drawn in four orientations.
     */
    private void drawRectFrame(Graphics graphics, int x, int y, int w, int h) {
        loadRectImages();
        graphics.setColor(9738851);
        graphics.fillRect(x, y, w, h);
        byte columns = (byte) (w / 5);
        for (int column = 0; column < columns; column++) {
            graphics.drawImage(rectTopImage, x + column * 5, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(rectTopImage, 0, 0, rectTopImage.getWidth(), rectTopImage.getHeight(), 3, x + column * 5, y + h, Graphics.BOTTOM | Graphics.LEFT);
        }
        byte rows = (byte) (h / 5);
        for (int row = 0; row < rows; row++) {
            graphics.drawImage(rectLeftImage, x, y + row * 5, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(rectLeftImage, 0, 0, rectLeftImage.getWidth(), rectLeftImage.getHeight(), 2, x + w, y + row * 5, Graphics.TOP | Graphics.RIGHT);
        }
        // Corners: unchanged at top left, mirrored at top right, transform 1 (mirror turned 180, a
        // vertical flip) at bottom left, and turned 180 at bottom right.
        graphics.drawImage(rectLtcImage, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(rectLtcImage, 0, 0, rectLtcImage.getWidth(), rectLtcImage.getHeight(), 2, x + w, y, Graphics.TOP | Graphics.RIGHT);
        graphics.drawRegion(rectLtcImage, 0, 0, rectLtcImage.getWidth(), rectLtcImage.getHeight(), 1, x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawRegion(rectLtcImage, 0, 0, rectLtcImage.getWidth(), rectLtcImage.getHeight(), 3, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Filled box with a one-pixel outline. drawRect covers w + 1 by h + 1 pixels, so the outline
     * reaches one pixel past the fill on the right and bottom.
     */
    private static void fillFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(10128995);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(8873028);
        graphics.drawRect(x, y, w, h);
    }

    /**
     * Square cell with the same outline rule as fillFrame.
     */
    private static void drawSquareBox(Graphics graphics, int x, int y, int size) {
        graphics.setColor(9410267);
        graphics.fillRect(x, y, size, size);
        graphics.setColor(11949);
        graphics.drawRect(x, y, size, size);
    }

    /**
     * Draws the page buttons at the top. At width 176 or more, in states 1 to 9, all six labels
     * are spaced evenly and the selected one is highlighted at level 1. At smaller widths, and
     * only on the page row, four labels from pageOffset are shown, with arrows for hidden pages.
     */
    private void drawNavButtons(Graphics graphics, int width) {
        if (width >= 176) {
            if (screenState >= 1 && screenState <= 9) {
                if (ready && screenState == 1) {
                    for (int index = 0; index < 6; index++) {
                        // Six labels take 138 px and the rest is split into seven gaps. For
                        // example, on a 176-wide screen the gap is 5 and label i starts at 5 * (i
                        // + 1) + 23 * i.
                        int gap = (GameData.screenWidth - 138) / 7;
                        if (GameMIDlet.self.cutImg) {
                            graphics.drawImage(commandMenuFrames[index], (index + 1) * gap + index * 23, 4, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawRegion(commandMenuSheet, index * 23, 0, 23, 12, 0, (index + 1) * gap + index * 23, 4, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                if (highlightMode == 1 && screenLevel == 1) {
                    int gap = (GameData.screenWidth - 138) / 7;
                    // The highlight for page n goes at n * gap + 23 * (n - 1), over its label.
                    switch (selectedPage) {
                        case 1:
                            if (GameMIDlet.self.cutImg) {
                                graphics.drawImage(this.commandSelectFrames[0], gap, 4, Graphics.TOP | Graphics.LEFT);
                                return;
                            }
                            graphics.drawRegion(commandSelectSheet, 0, 0, 23, 12, 0, gap, 4, Graphics.TOP | Graphics.LEFT);
                            return;
                        case 2:
                            if (GameMIDlet.self.cutImg) {
                                graphics.drawImage(this.commandSelectFrames[1], 2 * gap + 23, 4, Graphics.TOP | Graphics.LEFT);
                                return;
                            }
                            graphics.drawRegion(commandSelectSheet, 23, 0, 23, 12, 0, 2 * gap + 23, 4, Graphics.TOP | Graphics.LEFT);
                            return;
                        case 3:
                            if (GameMIDlet.self.cutImg) {
                                graphics.drawImage(this.commandSelectFrames[2], 3 * gap + 46, 4, Graphics.TOP | Graphics.LEFT);
                                return;
                            }
                            graphics.drawRegion(commandSelectSheet, 46, 0, 23, 12, 0, 3 * gap + 46, 4, Graphics.TOP | Graphics.LEFT);
                            return;
                        case 4:
                            if (GameMIDlet.self.cutImg) {
                                graphics.drawImage(this.commandSelectFrames[3], 4 * gap + 69, 4, Graphics.TOP | Graphics.LEFT);
                                return;
                            }
                            graphics.drawRegion(commandSelectSheet, 69, 0, 23, 12, 0, 4 * gap + 69, 4, Graphics.TOP | Graphics.LEFT);
                            return;
                        case 5:
                            if (GameMIDlet.self.cutImg) {
                                graphics.drawImage(this.commandSelectFrames[4], 5 * gap + 92, 4, Graphics.TOP | Graphics.LEFT);
                                return;
                            }
                            graphics.drawRegion(commandSelectSheet, 92, 0, 23, 12, 0, 5 * gap + 92, 4, Graphics.TOP | Graphics.LEFT);
                            return;
                        case 6:
                            if (GameMIDlet.self.cutImg) {
                                graphics.drawImage(this.commandSelectFrames[5], 6 * gap + 115, 4, Graphics.TOP | Graphics.LEFT);
                                return;
                            }
                            graphics.drawRegion(commandSelectSheet, 115, 0, 23, 12, 0, 6 * gap + 115, 4, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        } else if (screenState == 1) {
            if (ready && screenState == 1) {
                for (int slot = this.pageOffset; slot < this.pageOffset + 4; slot++) {
                    // Four labels take 92 px. After a 5 px margin the rest is split into five
                    // gaps, so on a 128-wide screen the gap is 5.
                    int gap = (GameData.screenWidth - 10 - 92) / 5;
                    if (GameMIDlet.self.cutImg) {
                        graphics.drawImage(commandMenuFrames[slot], 5 + (slot - this.pageOffset + 1) * gap + (slot - this.pageOffset) * 23, 4, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawRegion(commandMenuSheet, slot * 23, 0, 23, 12, 0,
                            5 + (slot - this.pageOffset + 1) * gap + (slot - this.pageOffset) * 23, 4, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (highlightMode == 1 && screenLevel == 1) {
                int gap = (GameData.screenWidth - 10 - 92) / 5;
                switch (selectedPage) {
                    case 1:
                        if (GameMIDlet.self.cutImg) {
                            // The highlight uses the page's place among the four visible pages,
                            // selectedPage - pageOffset.
                            graphics.drawImage(this.commandSelectFrames[0], 5 + (selectedPage - this.pageOffset) * gap + (selectedPage - this.pageOffset - 1) * 23, 4, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        graphics.drawRegion(commandSelectSheet, 0, 0, 23, 12, 0, 5 + (selectedPage - this.pageOffset) * gap + (selectedPage - this.pageOffset - 1) * 23,
                            4, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        if (GameMIDlet.self.cutImg) {
                            graphics.drawImage(this.commandSelectFrames[1], 5 + (selectedPage - this.pageOffset) * gap + (selectedPage - this.pageOffset - 1) * 23, 4, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        graphics.drawRegion(commandSelectSheet, 23, 0, 23, 12, 0, 5 + (selectedPage - this.pageOffset) * gap + (selectedPage - this.pageOffset - 1) * 23,
                            4, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        if (GameMIDlet.self.cutImg) {
                            graphics.drawImage(this.commandSelectFrames[2], 5 + (selectedPage - this.pageOffset) * gap + (selectedPage - this.pageOffset - 1) * 23, 4, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        graphics.drawRegion(commandSelectSheet, 46, 0, 23, 12, 0, 5 + (selectedPage - this.pageOffset) * gap + (selectedPage - this.pageOffset - 1) * 23,
                            4, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        if (GameMIDlet.self.cutImg) {
                            graphics.drawImage(this.commandSelectFrames[3], 5 + (selectedPage - this.pageOffset) * gap + (selectedPage - this.pageOffset - 1) * 23, 4, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        graphics.drawRegion(commandSelectSheet, 69, 0, 23, 12, 0, 5 + (selectedPage - this.pageOffset) * gap + (selectedPage - this.pageOffset - 1) * 23,
                            4, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 5:
                        if (GameMIDlet.self.cutImg) {
                            graphics.drawImage(this.commandSelectFrames[4], 5 + (selectedPage - this.pageOffset) * gap + (selectedPage - this.pageOffset - 1) * 23, 4, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        graphics.drawRegion(commandSelectSheet, 92, 0, 23, 12, 0, 5 + (selectedPage - this.pageOffset) * gap + (selectedPage - this.pageOffset - 1) * 23,
                            4, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 6:
                        if (GameMIDlet.self.cutImg) {
                            graphics.drawImage(this.commandSelectFrames[5], 5 + (selectedPage - this.pageOffset) * gap + (selectedPage - this.pageOffset - 1) * 23, 4, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        graphics.drawRegion(commandSelectSheet, 115, 0, 23, 12, 0, 5 + (selectedPage - this.pageOffset) * gap + (selectedPage - this.pageOffset - 1) * 23,
                            4, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
            }
            // Left arrow while pages are hidden on the left; right arrow while pageOffset + 4 is
            // below 6.
            if (this.pageOffset > 0) {
                if (GameMIDlet.self.cutImg) {
                    graphics.drawImage(arrowFrames[3], blinkOffset, 4, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawRegion(arrowSheet, 0, 0, 11, 7, 6, blinkOffset, 4, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (this.pageOffset + 4 < 6) {
                if (GameMIDlet.self.cutImg) {
                    graphics.drawImage(arrowFrames[2], GameData.screenWidth - blinkOffset, 4, Graphics.TOP | Graphics.RIGHT);
                    return;
                }
                graphics.drawRegion(arrowSheet, 0, 0, 11, 7, 5, GameData.screenWidth - blinkOffset, 4, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Enters the page at selectedPage: 1 role details, 2 skills, 3 goods, 4 equipment, 5 tasks and
     * 6 the system menu. borderLoaded is cleared so the next border loads its type's image again,
     * and enterScreen then loads the new state.
     */
    public final void openSelectedPage() {
        ready = false;
        borderLoaded = false;
        lastState = selectedPage;
        screenLevel = 2;
        switch (lastState) {
            case 1:
                screenState = 2;
                break;
            case 2:
                screenState = 3;
                break;
            case 3:
                screenState = 6;
                break;
            case 4:
                screenState = 8;
                break;
            case 5:
                screenState = 16;
                break;
            case 6:
                screenState = 9;
                break;
            default:
                break;
        }
        TouchButtons.setState(3);
        enterScreen();
    }

    /**
     * Follows the FIRE row of transitionTable for screenState. Only a positive target changes
     * anything. The page row gets level 1 and touch state 2, every other state gets level 2 and
     * touch state 3, and enterScreen then loads the state.
     */
    public final void confirmTransition() {
        byte target = ImageLoader.nextState(transitionTable, screenState, Canvas.FIRE);
        if (target > 0) {
            ready = false;
            screenState = target;
            if (screenState == 1) {
                screenLevel = 1;
                TouchButtons.setState(2);
            } else {
                screenLevel = 2;
                TouchButtons.setState(3);
            }
            enterScreen();
        }
    }

    /**
     * Same as confirmTransition, but for the back key. For example, state 4 goes back to 3.
     */
    public final void backTransition() {
        byte target = ImageLoader.nextState(transitionTable, screenState, KeyCodes.back);
        if (target > 0) {
            ready = false;
            screenState = target;
            if (screenState == 1) {
                screenLevel = 1;
                TouchButtons.setState(2);
            } else {
                screenLevel = 2;
                TouchButtons.setState(3);
            }
            enterScreen();
        }
    }

    /**
     * Right key. Each screenState moves its own cursor or, on the role detail screen, spends a
     * stat point. descCached is cleared at the end whatever happened, so the next paint builds the
     * description again.
     */
    public final void moveRight() {
        switch (screenState) {
            case 1:
                // Wide screens wrap from page 6 to page 1.
                if (GameData.screenWidth >= 176) {
                    if (selectedPage < 6) {
                        selectedPage++;
                        break;
                    }
                    selectedPage = 1;
                    break;
                }
                // Narrow screens move the cursor among the four visible pages and then scroll. For
                // example, pageOffset 2 with pageCursor 4 is page 6; one more step would make 7,
                // so it wraps to offset 0, cursor 1, page 1.
                if (pageCursor < 4) {
                    pageCursor++;
                    selectedPage = (byte) (pageOffset + pageCursor);
                    break;
                }
                if (pageCursor == 4) {
                    pageOffset++;
                    if (pageOffset + pageCursor > 6) {
                        pageOffset = 0;
                        pageCursor = 1;
                    }
                    selectedPage = (byte) (pageOffset + pageCursor);
                }
                break;
            case 2:
                if (stateSub == 1) {
                    // In role choice the index stops at the last role without wrapping.
                    if (roleIndex < roles.length - 1) {
                        roleIndex++;
                        leftSkillIndex = 0;
                    }
                    break;
                }
                if (stateSub == 2) {
                    switch (statIndex) {
                        // Spending a point raises a bonus by 1 for strength, 2 for agility and 5
                        // each for vitality and spirit, and counts the point in the matching added
                        // field. commitPoints applies both fields, and refundPoints returns the
                        // added count.
                        case 0:
                            if (roles[roleIndex].growth.statPoints > 0) {
                                roles[roleIndex].strengthBonus++;
                                roles[roleIndex].addedStrength++;
                                roles[roleIndex].growth.statPoints--;
                            }
                            break;
                        case 1:
                            if (roles[roleIndex].growth.statPoints > 0) {
                                roles[roleIndex].agilityBonus += 2;
                                roles[roleIndex].addedAgility++;
                                roles[roleIndex].growth.statPoints--;
                            }
                            break;
                        case 2:
                            if (roles[roleIndex].growth.statPoints > 0) {
                                roles[roleIndex].vitalityBonus += 5;
                                roles[roleIndex].addedVitality++;
                                roles[roleIndex].growth.statPoints--;
                            }
                            break;
                        case 3:
                            if (roles[roleIndex].growth.statPoints > 0) {
                                roles[roleIndex].spiritBonus += 5;
                                roles[roleIndex].addedSpirit++;
                                roles[roleIndex].growth.statPoints--;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                // Role choice on the skill screen wraps from the last role to the first.
                if (roleIndex < roles.length - 1) {
                    roleIndex++;
                } else {
                    roleIndex = 0;
                }
                leftSkillIndex = 0;
                break;
            case 4:
                if (stateSub == 3) {
                    if (skillSide == 1) {
                        // In the two-column skill grid, an odd leftSkillIndex is the right column.
                        // Moving right from it crosses into the second list at the same row.
                        if (leftSkillIndex % 2 == 1) {
                            if (skillLists[1] != null && leftSkillIndex - 1 < skillLists[1].length) {
                                skillSide = 2;
                                rightSkillIndex = (byte) (leftSkillIndex - 1);
                            }
                            break;
                        }
                        // From a left-column cell the cursor steps right within the first list if
                        // the next entry exists; otherwise it tries to cross into the second list.
                        if (leftSkillIndex + 1 < skillLists[0].length) {
                            leftSkillIndex++;
                            break;
                        }
                        if (skillLists[1] != null && leftSkillIndex < skillLists[1].length) {
                            skillSide = 2;
                            rightSkillIndex = leftSkillIndex;
                        }
                        break;
                    }
                    // In the second list only a left-column cell can step right.
                    if (skillSide == 2 && rightSkillIndex % 2 == 0 && rightSkillIndex + 1 < skillLists[1].length) {
                        rightSkillIndex++;
                    }
                }
                break;
            case 6:
                if (stateSub == 5) {
                    byte totalGoods = (byte) (itemCount + equipCount + materialCount);
                    System.out.println("totalGood=" + totalGoods);
                    // The cursor stops at the last cell.
                    if (goodsIndex < totalGoods - 1) {
                        // The cursor is at the last of the four visible rows. The view scrolls down
                        // one row and notes when that row is the last.
                        if (goodsIndex == goodsScroll + 4 * goodsPerRow - 1) {
                            goodsScroll += goodsPerRow;
                            // goodsAtEnd is set when the cursor's row is the last row of goods.
                            // For example, with 6 columns and 30 goods, goodsIndex 23 is row 3
                            // while (30 - 1) / 6 is 4, so it stays false.
                            if ((totalGoods - 1) / goodsPerRow == goodsIndex / goodsPerRow) {
                                goodsAtEnd = true;
                            }
                        }
                        goodsIndex++;
                        System.out.println("R goodsIndex=" + goodsIndex);
                    }
                }
                break;
            case 8:
                if (stateSub == 8) {
                    // Role choice on the equipment screen stops at the ends and rebuilds the
                    // candidate lists.
                    if (roleIndex < roles.length - 1) {
                        roleIndex++;
                        refreshEquipLists();
                    }
                    break;
                }
                if (stateSub == 9) {
                    // Moves around the U of slots. The side columns jump across at the same
                    // height, the bottom row 2, 3, 4, 5 steps right, and slot 5 wraps to slot 2.
                    // Nothing moves until the role has an equipIds array.
                    if (roles[roleIndex].equipIds != null) {
                        switch (cursorSlot) {
                            case 0:
                                cursorSlot = 7;
                                break;
                            case 1:
                                cursorSlot = 6;
                                break;
                            case 2:
                                cursorSlot = 3;
                                break;
                            case 3:
                                cursorSlot = 4;
                                break;
                            case 4:
                                cursorSlot = 5;
                                break;
                            case 5:
                                cursorSlot = 2;
                                break;
                            case 6:
                                cursorSlot = 1;
                                break;
                            case 7:
                                cursorSlot = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (stateSub == 10) {
                    System.out.println("right 1---replaceScroll=" + replaceScroll
                        + " equipReplaceChooseIndex=" + replaceIndex);
                    byte equipLength;
                    // equipLength counts the candidates; a null list counts as 0.
                    if (equipIdLists[cursorSlot] == null) {
                        equipLength = 0;
                    } else {
                        equipLength = (byte) equipIdLists[cursorSlot].length;
                    }
                    System.out.println("equipLength=" + equipLength);
                    // The window of three starts at replaceScroll. The cursor stays inside it, and the
                    // window slides when the cursor hits the right edge while more entries remain.
                    if (replaceIndex <= replaceScroll + 2) {
                        // For example, with 5 candidates, window -1 and cursor 1 at the window's
                        // right edge, the window moves to 0 and then the cursor moves to 2.
                        if (replaceIndex == replaceScroll + 2 && replaceScroll + 3 < equipIdLists[cursorSlot].length) {
                            replaceScroll++;
                        }
                        if (replaceIndex < equipLength - 1 && replaceIndex < replaceScroll + 2) {
                            replaceIndex++;
                        }
                    }
                    System.out.println("right 2---replaceScroll=" + replaceScroll
                        + " equipReplaceChooseIndex=" + replaceIndex);
                }
                break;
            default:
                break;
        }
        descCached = false;
    }

    /**
     * Left key, the mirror of moveRight. Each state moves its own cursor back or, on the role
     * detail screen, returns a point added on this visit. descCached is cleared at the end.
     */
    public final void moveLeft() {
        switch (screenState) {
            case 1:
                // Wide screens wrap from page 1 to page 6.
                if (GameData.screenWidth >= 176) {
                    if (selectedPage > 1) {
                        selectedPage--;
                        break;
                    }
                    selectedPage = 6;
                    break;
                }
                if (pageCursor > 1) {
                    pageCursor--;
                    selectedPage = (byte) (pageOffset + pageCursor);
                    break;
                }
                // At the first visible page the row scrolls left. Going before page 1 wraps to
                // offset 2, cursor 4, which is page 6.
                if (pageCursor == 1) {
                    pageOffset--;
                    if (pageOffset + pageCursor < 1) {
                        pageOffset = 2;
                        pageCursor = 4;
                    }
                    selectedPage = (byte) (pageOffset + pageCursor);
                }
                break;
            case 2:
                if (stateSub == 1) {
                    if (roleIndex > 0) {
                        roleIndex--;
                        leftSkillIndex = 0;
                    }
                    break;
                }
                if (stateSub == 2) {
                    switch (statIndex) {
                        // Each refund undoes one step of moveRight with the same amounts and
                        // returns the point.
                        case 0:
                            if (roles[roleIndex].strengthBonus > 0) {
                                roles[roleIndex].strengthBonus--;
                                roles[roleIndex].addedStrength--;
                                roles[roleIndex].growth.statPoints++;
                            }
                            break;
                        case 1:
                            if (roles[roleIndex].addedAgility > 0) {
                                roles[roleIndex].agilityBonus -= 2;
                                roles[roleIndex].addedAgility--;
                                roles[roleIndex].growth.statPoints++;
                            }
                            break;
                        case 2:
                            if (roles[roleIndex].addedVitality > 0) {
                                roles[roleIndex].vitalityBonus -= 5;
                                roles[roleIndex].addedVitality--;
                                roles[roleIndex].growth.statPoints++;
                            }
                            break;
                        case 3:
                            if (roles[roleIndex].addedSpirit > 0) {
                                roles[roleIndex].spiritBonus -= 5;
                                roles[roleIndex].addedSpirit--;
                                roles[roleIndex].growth.statPoints++;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                if (roleIndex > 0) {
                    roleIndex--;
                } else {
                    // Wraps from the first role to the last.
                    roleIndex = (byte) (roles.length - 1);
                }
                leftSkillIndex = 0;
                break;
            case 4:
                if (stateSub == 3) {
                    if (skillSide == 1) {
                        // In the first list only a right-column cell can step left.
                        if (leftSkillIndex % 2 == 1) {
                            leftSkillIndex--;
                        }
                        break;
                    }
                    if (skillSide == 2) {
                        // From the second list's left column the cursor crosses into the first
                        // list's right column of the same row, at index + 1, or to the same index
                        // when that is the first list's last entry.
                        if (rightSkillIndex % 2 == 0) {
                            if (skillLists[0] != null) {
                                if (rightSkillIndex + 1 < skillLists[0].length) {
                                    skillSide = 1;
                                    leftSkillIndex = (byte) (rightSkillIndex + 1);
                                    break;
                                }
                                if (rightSkillIndex < skillLists[0].length) {
                                    skillSide = 1;
                                    leftSkillIndex = rightSkillIndex;
                                }
                            }
                            break;
                        }
                        // A right-column cell in the second list steps left within that list.
                        rightSkillIndex--;
                    }
                }
                break;
            case 6:
                if (stateSub == 5 && goodsIndex > 0) {
                    // Stepping left from the first visible cell scrolls the grid back one row.
                    if (goodsIndex == goodsScroll) {
                        goodsScroll -= goodsPerRow;
                        goodsAtEnd = false;
                    }
                    goodsIndex--;
                    System.out.println("L goodsIndex=" + goodsIndex);
                }
                break;
            case 8:
                if (stateSub == 8) {
                    if (roleIndex > 0) {
                        roleIndex--;
                        refreshEquipLists();
                    }
                    break;
                }
                if (stateSub == 9) {
                    // The reverse walk of the U: the bottom row steps left, slot 2 wraps to slot
                    // 5, and the side columns jump across as in moveRight.
                    if (roles[roleIndex].equipIds != null) {
                        switch (cursorSlot) {
                            case 0:
                                cursorSlot = 7;
                                break;
                            case 1:
                                cursorSlot = 6;
                                break;
                            case 2:
                                cursorSlot = 5;
                                break;
                            case 3:
                                cursorSlot = 2;
                                break;
                            case 4:
                                cursorSlot = 3;
                                break;
                            case 5:
                                cursorSlot = 4;
                                break;
                            case 6:
                                cursorSlot = 1;
                                break;
                            case 7:
                                cursorSlot = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (stateSub == 10) {
                    System.out.println("left 1---replaceScroll=" + replaceScroll
                        + " equipReplaceChooseIndex=" + replaceIndex);
                    if (replaceIndex >= replaceScroll) {
                        // The window slides left until replaceScroll reaches -1, the unequip cell.
                        if (replaceIndex == replaceScroll && replaceScroll > -1) {
                            replaceScroll--;
                        }
                        // For example, window 0 with cursor 0: the window moves to -1 and then the
                        // cursor moves to -1, the take-off cell.
                        if (replaceIndex > replaceScroll) {
                            replaceIndex--;
                        }
                    }
                    System.out.println("left 2---replaceScroll=" + replaceScroll
                        + " equipReplaceChooseIndex=" + replaceIndex);
                }
                break;
            default:
                break;
        }
        descCached = false;
    }

    /**
     * Applies the candidate at replaceIndex to slot cursorSlot of roles[roleIndex]: take off when
     * replaceIndex is -1, otherwise swap the bag item in. The bag slot and the equipment slot
     * share the index cursorSlot. GameData.updateRoleStats and refreshRoles then run for the role,
     * even when nothing changed.
     */
    public final void applyEquipChange() {
        if (roles[roleIndex].equipIds == null) {
            // A role without equipment ids gets eight empty slots, each with id 0.
            roles[roleIndex].equipIds = new byte[8];
        }
        cursorSlot2 = (byte) (replaceIndex + 1);
        if (cursorSlot2 == 0) {
            // Taking off moves the worn item's id and object to the end of its bag slot, rebuilds
            // the candidate lists and then clears the slot. An empty slot, id 0, does nothing.
            if (roles[roleIndex].equipIds[cursorSlot] > 0) {
                System.out.println("\u5378\u4e0b");
                GameData.equipIndexInBag[cursorSlot] = ImageLoader.appendByte(GameData.equipIndexInBag[cursorSlot], roles[roleIndex].equipIds[cursorSlot]);
                GameData.equipsInBag[cursorSlot] = ImageLoader.appendEntity(GameData.equipsInBag[cursorSlot], roles[roleIndex].slots[cursorSlot]);
                refreshEquipLists();
                roles[roleIndex].equipIds[cursorSlot] = 0;
                roles[roleIndex].slots[cursorSlot] = null;
            }
        } else if (GameContext.instance.game.menu.cursorSlot2 > 0) {
            // The candidate is the one shown in the replace list. The list may leave out items
            // the role cannot wear, so its place in the bag slot is found by identity.
            int bagIndex = 0;
            while (GameData.equipsInBag[cursorSlot][bagIndex] != equipReplaceLists[cursorSlot][cursorSlot2 - 1]) {
                bagIndex++;
            }
            // When Entity.canEquip refuses, a message is shown and nothing moves.
            if (Entity.canEquip(roles[roleIndex], GameData.equipsInBag[cursorSlot][bagIndex])) {
                byte previousId = roles[roleIndex].equipIds[cursorSlot];
                Entity previousEquip = roles[roleIndex].slots[cursorSlot];
                // The new id comes from the candidate list at the same position as the candidate
                // object.
                roles[roleIndex].equipIds[cursorSlot] = equipIdLists[cursorSlot][cursorSlot2 - 1];
                roles[roleIndex].slots[cursorSlot] = GameData.equipsInBag[cursorSlot][bagIndex];
                // The item leaves both parallel bag arrays at the same index. The item it
                // replaces, if any, goes to the end of both, and the lists are rebuilt.
                GameData.equipIndexInBag[cursorSlot] = ImageLoader.removeByteAt(GameData.equipIndexInBag[cursorSlot], bagIndex);
                GameData.equipsInBag[cursorSlot] = ImageLoader.removeEntityAt(GameData.equipsInBag[cursorSlot], bagIndex);
                if (previousId > 0) {
                    GameData.equipIndexInBag[cursorSlot] = ImageLoader.appendByte(GameData.equipIndexInBag[cursorSlot], previousId);
                    GameData.equipsInBag[cursorSlot] = ImageLoader.appendEntity(GameData.equipsInBag[cursorSlot], previousEquip);
                    refreshEquipLists();
                } else {
                    refreshEquipLists();
                    cursorSlot2 = 0;
                }
            } else {
                GameContext.instance.game.showMessage("\u5f53\u524d\u80fd\u529b\u4e0d\u80fd\u88c5\u5907", (short) 30);
            }
        }
        GameData.updateRoleStats(roles[roleIndex]);
        GameData.refreshRoles(new Role[] { roles[roleIndex] });
        cursorSlot2 = 0;
    }

    /**
     * Passes the roles and the experience value to GameData.updateRoles, then refreshes those
     * roles.
     */
    public static void updateRoles(Role[] roleList, int experience) {
        GameData.updateRoles(roleList, experience);
        GameData.refreshRoles(roleList);
    }

    /**
     * Buys buyCount of the selected shop row when money covers price * buyCount; for example,
     * price 50 and buyCount 3 cost 150. Items are added in one call with the count, while
     * equipment is added one piece at a time at the game's equipLevel. After a purchase buyCount
     * returns to 0 and owned counts are recomputed. When money is short nothing changes.
     */
    public final void buyItem() {
        if (shopKind == 1) {
            int cost = shopItems[listTop + listCursor][1] * buyCount;
            if (GameData.money >= cost) {
                GameData.addItem(shopItems[listTop + listCursor][0], buyCount);
                GameData.money -= cost;
                buyCount = 0;
                computeOwnedCounts(shopItems);
            }
            return;
        }
        if (shopKind == 3) {
            int cost = shopItems[listTop + listCursor][1] * buyCount;
            if (GameData.money >= cost) {
                short equipId = shopItems[listTop + listCursor][0];
                for (int count = 0; count < buyCount; count++) {
                    GameData.addEquip(equipId, GameContext.instance.game.equipLevel);
                }
                GameData.money -= cost;
                buyCount = 0;
                computeOwnedCounts(shopItems);
            }
        }
    }

    // Text longer than the visible lines waits, then scrolls up pixel by pixel, line after line.
    private static void drawScrollText(Graphics graphics, String[] lines, int x, int y, int width, int delay, int visibleLines, int color) {
        // Clips to the visible lines so that a sliding line is cut at the box edge. Before
        // returning, the clip is reset to the full screen and the color to white.
        graphics.setClip(x, y, width, visibleLines * ImageLoader.lineHeight);
        // Text that fits never scrolls. The counters are static and shared with every other call,
        // so resetScrollText is the way to start a new text from its first line.
        if (visibleLines < lines.length) {
            scrollTick++;
            if (!scrollMoving) {
                // Waits delay paints, then moves one pixel every third paint; after lineHeight
                // pixels the next line becomes the top and the wait starts again. For example,
                // with delay 30 and lineHeight 15 it takes 30 paints to start and then 45 more to
                // move one line.
                if (scrollTick >= delay) {
                    scrollMoving = true;
                }
            } else {
                if (scrollTick % 3 == 0) {
                    scrollPos++;
                }
                if (scrollPos >= ImageLoader.lineHeight) {
                    scrollMoving = false;
                    scrollLine++;
                    scrollPos = 0;
                    scrollTick = 0;
                    if (scrollLine == lines.length) {
                        scrollLine = 0;
                    }
                }
            }
        }
        graphics.setColor(color);
        for (int line = scrollLine; line < lines.length; line++) {
            // Lines from scrollLine down are drawn lifted by scrollPos. Those below the clip are
            // not visible.
            graphics.drawString(lines[line], x, y + ImageLoader.lineHeight * (line - scrollLine) - scrollPos, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(16777215);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    }

    /**
     * Puts the shared scroll state back to the first line, with no shift and no wait.
     */
    public static void resetScrollText() {
        scrollLine = 0;
        scrollTick = 0;
        scrollPos = 0;
        scrollMoving = false;
    }

    /**
     * Makes the points spent on this visit permanent for each role. The added counts go into
     * baseStats 23 to 26 and the bonuses into 11 to 14, GameData.updateRoleStats runs, and all
     * eight fields are cleared, so a later refund returns nothing.
     */
    public static void commitPoints(Role[] roleList) {
        for (int index = 0; index < roleList.length; index++) {
            roleList[index].baseStats[23] += roleList[index].addedStrength;
            roleList[index].baseStats[24] += roleList[index].addedAgility;
            roleList[index].baseStats[25] += roleList[index].addedVitality;
            roleList[index].baseStats[26] += roleList[index].addedSpirit;
            roleList[index].baseStats[11] += roleList[index].strengthBonus;
            roleList[index].baseStats[12] += roleList[index].agilityBonus;
            roleList[index].baseStats[13] += roleList[index].vitalityBonus;
            roleList[index].baseStats[14] += roleList[index].spiritBonus;
            GameData.updateRoleStats(roleList[index]);
            roleList[index].addedStrength = 0;
            roleList[index].addedAgility = 0;
            roleList[index].addedVitality = 0;
            roleList[index].addedSpirit = 0;
            roleList[index].strengthBonus = 0;
            roleList[index].agilityBonus = 0;
            roleList[index].vitalityBonus = 0;
            roleList[index].spiritBonus = 0;
        }
    }

    /**
     * Drops the points spent on this visit. Each positive added count goes back to statPoints and
     * is cleared, and all four bonuses are set to 0 without touching baseStats. For example, two
     * vitality points, with addedVitality 2 and vitalityBonus 10, return 2 points.
     */
    public static void refundPoints(Role[] roleList) {
        for (int index = 0; index < roleList.length; index++) {
            if (roleList[index].addedStrength > 0) {
                roleList[index].growth.statPoints += roleList[index].addedStrength;
                roleList[index].addedStrength = 0;
            }
            if (roleList[index].addedAgility > 0) {
                roleList[index].growth.statPoints += roleList[index].addedAgility;
                roleList[index].addedAgility = 0;
            }
            if (roleList[index].addedVitality > 0) {
                roleList[index].growth.statPoints += roleList[index].addedVitality;
                roleList[index].addedVitality = 0;
            }
            if (roleList[index].addedSpirit > 0) {
                roleList[index].growth.statPoints += roleList[index].addedSpirit;
                roleList[index].addedSpirit = 0;
            }
            roleList[index].strengthBonus = 0;
            roleList[index].agilityBonus = 0;
            roleList[index].vitalityBonus = 0;
            roleList[index].spiritBonus = 0;
        }
    }

    /**
     * Draws image at x, y with the given anchor, loading it from path first when it is null. A
     * null path draws nothing.
     */
    private static void loadAndDrawImage(Graphics graphics, Image image, String path, int x, int y, int anchor) {
        if (path == null) {
            return;
        }
        if (image == null) {
            image = ImageLoader.loadImage(path);
        }
        graphics.drawImage(image, x, y, anchor);
    }
}
