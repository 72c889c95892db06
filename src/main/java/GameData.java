import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's state and tables: the party, the bag and money, the item, material and skill-book
 * tables, the battle chain of a level and the save slots.
 */
public final class GameData {
    public static short screenWidth;
    public static short screenHeight;
    public static short width;
    public static short height;

    public static Role[] roles;
    public static byte currentRole;
    // 1 on the town map, where the mount may fly; 2 on the other maps
    public static byte mode;
    // sprite-library pairs {ani file, image folder}
    public static String[] townPos;
    public static String[] flyPos;
    public static String[] battlePos;
    public static String[][] levelPos;
    // trail entries between two followers
    public static byte stepsPerTile;
    public static byte encounterChance;
    public static boolean buyFlyAllowed;
    // Nothing in the game sells the mount, so this stays false.
    public static boolean buyFlyDone;

    // the level being fought (null for an encounter), its text, the scene number and its enemies
    public static LevelInfo level;
    public static String levelText;
    public static byte nextMap;
    public static short[] mapData;

    public static int money;
    // bag slots 0..7: hat, clothes, shoes, ring, bracelet, pendant, weapon, necklace
    public static Entity[][] equipsInBag;
    public static byte[][] equipIndexInBag;
    // by kind (0 armour, 1 accessory, 2 weapon): {code, count}, code = kind * 10 + quality
    public static byte[][][] materialsInBag;
    // {item id, count}
    public static short[][] itemsInBag;
    public static byte[] activeTasks;

    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] itemIconPaths;
    public static Image[] itemIcons;
    public static short[] itemPrices;
    public static short[] itemSellPrices;
    // by item id: 1 used on the party, 2 on the enemies; level 1 one target, else all
    public static byte[] itemType;
    public static byte[] itemTarget;
    public static short[] itemPower;
    // by item id: 0 a plain item, 1 a task item, 2 the book that teaches the mount
    public static byte[] itemUse;

    public static String[] materialNames;
    public static String[] materialIconPaths;
    public static Image[] materialIcons;
    public static short[] materialPrices;

    public static boolean saveInfoLoaded;
    public static byte[] saveExists;
    public static String[] saveNames;
    public static short[] saveLevels;
    public static short[] saveYears;
    public static short[] saveMonths;
    public static short[] saveDays;
    public static short[] saveHours;
    public static short[] saveMinutes;
    public static short[] saveSeconds;

    public static Random random = new Random();

    /**
     * Starts a new game: the party, the bag and the money from /txt/party.txt.
     */
    public static void newGame() {
        // prices and item kinds are read before the item texts are asked for
        loadItemText();
        String text = ImageLoader.readText("/txt/party.txt");
        String party = ImageLoader.extractSection(text, "party:", "end");
        townPos = ImageLoader.split(ImageLoader.readValue(party, "town"));
        flyPos = ImageLoader.split(ImageLoader.readValue(party, "fly"));
        battlePos = ImageLoader.split(ImageLoader.readValue(party, "battle"));
        // A missing or non-numeric money value throws here.
        money = Integer.parseInt(ImageLoader.readValue(party, "money"));
        buyFlyAllowed = false;
        mode = 1;
        level = null;
        currentRole = 0;
        // A null itemsInBag means the bag holds no items; addItem and removeItem keep to that.
        itemsInBag = null;
        equipsInBag = new Entity[8][];
        equipIndexInBag = new byte[8][];
        materialsInBag = new byte[3][][];
        short[] pairs = ImageLoader.parseList(ImageLoader.readValue(party, "items"));
        // The lists are read as pairs; an odd count throws on the last pair.
        for (int i = 0; i < pairs.length; i += 2) {
            addItem(pairs[i], pairs[i + 1]);
        }
        pairs = ImageLoader.parseList(ImageLoader.readValue(party, "equips"));
        for (int i = 0; i < pairs.length; i += 2) {
            addEquip(pairs[i], pairs[i + 1]);
        }
        pairs = ImageLoader.parseList(ImageLoader.readValue(party, "materials"));
        for (int i = 0; i < pairs.length; i += 2) {
            addMaterial(pairs[i], pairs[i + 1]);
        }
        // Tasks are single ids, not pairs.
        pairs = ImageLoader.parseList(ImageLoader.readValue(party, "tasks"));
        activeTasks = new byte[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            activeTasks[i] = (byte) pairs[i];
        }
        // Role sections are numbered from role1.
        int count = ImageLoader.countSections(text, "role");
        Role[] party2 = new Role[count];
        levelPos = new String[count][];
        for (int i = 0; i < count; i++) {
            String section = ImageLoader.extractSection(text, "role" + (i + 1) + ":", "end");
            // levelPos[i] is filled before loadRole, which takes the role's sprite from it.
            levelPos[i] = ImageLoader.split(ImageLoader.readValue(section, "walk"));
            party2[i] = loadRole(section, i + 1);
        }
        // setRoles runs only after every role is built, since it reads the leader's trail.
        setRoles(party2);
    }

    private static Role loadRole(String section, int roleNo) {
        AniPlayer role = new AniPlayer();
        role.roleNo = (byte) roleNo;
        role.type = 1;
        role.title = ImageLoader.readValue(section, "name");
        role.iconPath = ImageLoader.readValue(section, "icon");
        role.imagePath = ImageLoader.readValue(section, "battle");
        role.sprite = SpLibCache.getSpLib(levelPos[roleNo - 1][0], levelPos[roleNo - 1][1]);
        role.setPlaying(true);
        short[] size = ImageLoader.parseList(ImageLoader.readValue(section, "size"));
        role.frameWidth = role.cellWidth = size[0];
        role.frameHeight = role.cellHeight = size[1];
        // The hit box is 14 by 14, centred across the position and ending at it: x runs from -7 to
        // 7, y from -14 to 0.
        role.setHitBox(-7, -14, 14, 14);
        short[] values = ImageLoader.parseList(ImageLoader.readValue(section, "stats"));
        role.baseStats = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            role.baseStats[i] = values[i];
        }
        short[] skills = ImageLoader.parseList(ImageLoader.readValue(section, "skills"));
        // Skills come in pairs; a trailing odd value is ignored.
        role.equipment = new Equipment[skills.length / 2];
        role.skillIds = new byte[skills.length / 2];
        for (int i = 0; i < role.equipment.length; i++) {
            role.equipment[i] = new Equipment(skills[2 * i], skills[2 * i + 1]);
            role.skillIds[i] = (byte) skills[2 * i];
        }
        short[] kinds = ImageLoader.parseList(ImageLoader.readValue(section, "kinds"));
        // When no kinds list is parsed, wearableKinds is left as it is.
        if (kinds != null) {
            role.wearableKinds = new byte[kinds.length];
            for (int i = 0; i < kinds.length; i++) {
                role.wearableKinds[i] = (byte) kinds[i];
            }
        }
        role.slots = new Entity[8];
        role.equipIds = new byte[8];
        // The equipment tables are loaded before equipSlots is read below.
        Entity.loadData();
        short[] wear = ImageLoader.parseList(ImageLoader.readValue(section, "wear"));
        for (int i = 0; i < wear.length; i += 2) {
            // Ids and equipSlots values both count from 1. For example, id 5 reads equipSlots[4],
            // and a value of 3 there puts it in slot 2.
            int slot = Entity.equipSlots[wear[i] - 1] - 1;
            role.slots[slot] = newEquip(wear[i], wear[i + 1]);
            role.equipIds[slot] = (byte) wear[i];
        }
        short[] points = ImageLoader.parseList(ImageLoader.readValue(section, "points"));
        role.growth = new Growth();
        role.growth.statPoints = points[0];
        role.growth.skillPoints = points[1];
        // stats[33] and stats[34] are computed first; then current HP and MP (stats[3] and
        // stats[5]) start at them, the caps that refreshRoles applies.
        updateRoleStats(role);
        role.baseStats[3] = role.baseStats[33];
        role.baseStats[5] = role.baseStats[34];
        return role;
    }

    /**
     * Puts the party in place: the menu shows it, and the followers line up behind the leader.
     */
    public static void setRoles(Role[] list) {
        roles = list;
        // GameScreen shares this same array.
        GameScreen.roles = list;
        // The list must be non-empty with currentRole inside it. The leader's trail is recorded
        // before the followers are placed on it.
        roles[currentRole].recordTrail();
        refreshTrail();
    }

    public static boolean isRole(Sprite2 sprite) {
        for (int i = 0; roles != null && i < roles.length; i++) {
            // Roles are matched by identity.
            if (roles[i] == sprite) {
                return true;
            }
        }
        return false;
    }

    /**
     * Followers keep about 16 pixels apart at the leader's speed.
     */
    public static void setTrailSpeed(int speed) {
        // speed must not be 0. For example, speed 4 gives 4 entries, speed 3 gives 5, and any
        // speed above 16 gives 1.
        stepsPerTile = (byte) Math.max(1, 16 / speed);
    }

    /**
     * Puts each follower on the leader's trail, stepsPerTile entries behind the one before.
     */
    public static void refreshTrail() {
        short[][] trail = roles[currentRole].trail;
        int follower = 0;
        // With no trail recorded, no follower moves.
        for (int i = 0; trail != null && i < roles.length; i++) {
            if (i == currentRole) {
                continue;
            }
            follower++;
            // Each entry is {x, y, direction}. With stepsPerTile 4, the first follower stands on
            // trail[4] and the second on trail[8]; on a 6-entry trail the second stops at the last
            // entry, trail[5].
            short[] point = trail[Math.min(follower * stepsPerTile, trail.length - 1)];
            // A follower's animation steps only when it actually moves, and only on ticks that are
            // a multiple of its turnInterval.
            if ((roles[i].posX != point[0] || roles[i].posY != point[1]) && GameContext.world.tick % roles[i].turnInterval == 0) {
                roles[i].nextFrame();
            }
            roles[i].setPos(point[0], point[1]);
            roles[i].setDirection(point[2]);
        }
    }

    /**
     * Attributes are the base ones plus the points committed; attack, defense, maximum HP and
     * maximum MP follow from them, the equipment and the skills through Role's getters.
     */
    public static void updateRoleStats(Role role) {
        int[] stats = role.baseStats;
        for (int i = 0; i < 4; i++) {
            // Each of the four attributes is the sum of two entries: for example, stats[27] =
            // stats[35] + stats[23], up to stats[30] = stats[38] + stats[26]. This runs before the
            // getters below, which read them.
            stats[27 + i] = stats[35 + i] + stats[23 + i];
        }
        stats[31] = role.getPhysicalAttack();
        stats[32] = role.getMagicAttack();
        stats[33] = role.getMagicDefense();
        stats[34] = role.getAgility();
        // The equipment page reads getMaxHp, getMaxMp, getAttack and getDefense; their bases
        // follow the values above so both pages show the same numbers.
        stats[19] += stats[33] - role.getMaxHp();
        stats[20] += stats[34] - role.getMaxMp();
        stats[22] += stats[31] - role.getAttack();
        stats[21] += stats[32] - role.getDefense();
    }

    /**
     * Keeps each role's HP and MP within 0 and its maximum; a role at 0 HP is dead.
     */
    public static void refreshRoles(Role[] list) {
        for (int i = 0; i < list.length; i++) {
            int[] stats = list[i].baseStats;
            stats[3] = Math.max(0, Math.min(stats[3], stats[33]));
            stats[5] = Math.max(0, Math.min(stats[5], stats[34]));
            // The flag is set both ways, so a role healed above 0 HP is alive again.
            list[i].dead = stats[3] <= 0;
        }
    }

    /**
     * Gives each living role the experience; a role whose experience reaches stats[2] gains a
     * level, points to spend and full HP and MP.
     */
    public static void updateRoles(Role[] list, int experience) {
        for (int i = 0; i < list.length; i++) {
            int[] stats = list[i].baseStats;
            // Dead roles get no experience.
            if (stats[3] <= 0) {
                continue;
            }
            stats[1] += experience;
            // stats[2] must be above 0 here. Several levels can come from one reward. For example,
            // at level 1 with 0 of 100 and 350 experience: 350 becomes 250 at level 2 (needs 200),
            // then 50 at level 3 (needs 300).
            while (stats[1] >= stats[2]) {
                stats[1] -= stats[2];
                stats[0]++;
                stats[2] = stats[0] * 100;
                stats[4] += 10;
                stats[6] += 3;
                stats[7] += 2;
                stats[8] += 1;
                list[i].growth.statPoints += 4;
                list[i].growth.skillPoints += 1;
                updateRoleStats(list[i]);
                // A new level refills HP and MP to the new caps.
                stats[3] = stats[33];
                stats[5] = stats[34];
            }
        }
    }

    /**
     * Adds to the stack of that item, or starts a new stack.
     */
    public static void addItem(int id, int count) {
        for (int i = 0; itemsInBag != null && i < itemsInBag.length; i++) {
            if (itemsInBag[i][0] == id) {
                // Counts are shorts and have no cap.
                itemsInBag[i][1] += count;
                return;
            }
        }
        // A new id is added at the end, so stacks keep the order in which they were first added.
        int length = itemsInBag == null ? 0 : itemsInBag.length;
        short[][] grown = new short[length + 1][];
        if (length > 0) {
            System.arraycopy(itemsInBag, 0, grown, 0, length);
        }
        grown[length] = new short[] { (short) id, (short) count };
        itemsInBag = grown;
    }

    /**
     * Takes one of that item from the bag; the stack goes when it is empty.
     */
    public static void removeItem(int id) {
        // An id not in the bag is ignored.
        for (int i = 0; itemsInBag != null && i < itemsInBag.length; i++) {
            if (itemsInBag[i][0] == id) {
                if (--itemsInBag[i][1] > 0) {
                    return;
                }
                short[][] shrunk = null;
                if (itemsInBag.length > 1) {
                    shrunk = new short[itemsInBag.length - 1][];
                    System.arraycopy(itemsInBag, 0, shrunk, 0, i);
                    System.arraycopy(itemsInBag, i + 1, shrunk, i, itemsInBag.length - i - 1);
                }
                // The last stack gone leaves the bag null, which means empty.
                itemsInBag = shrunk;
                return;
            }
        }
    }

    public static int itemCount(int id) {
        for (int i = 0; itemsInBag != null && i < itemsInBag.length; i++) {
            if (itemsInBag[i][0] == id) {
                return itemsInBag[i][1];
            }
        }
        return 0;
    }

    static Entity newEquip(int id, int level) {
        Entity equip = new Entity();
        equip.id = (byte) id;
        equip.setLevel(level);
        return equip;
    }

    /**
     * A new piece of that equipment and level goes to the end of its bag slot.
     */
    public static void addEquip(int id, int level) {
        // The equipment tables must be loaded before equipSlots is read.
        Entity.loadData();
        int slot = Entity.equipSlots[id - 1] - 1;
        // The two slot arrays are appended together, so index i means the same piece in both;
        // removeEquip keeps them in step.
        equipsInBag[slot] = ImageLoader.appendEntity(equipsInBag[slot], newEquip(id, level));
        equipIndexInBag[slot] = ImageLoader.appendByte(equipIndexInBag[slot], (byte) id);
    }

    public static void removeEquip(int slot, int index) {
        equipsInBag[slot] = ImageLoader.removeEntityAt(equipsInBag[slot], index);
        equipIndexInBag[slot] = ImageLoader.removeByteAt(equipIndexInBag[slot], index);
    }

    public static void addMaterial(int code, int count) {
        // code must be 0 to 29. For example, code 23 gives kind 2, the weapon materials.
        int kind = code / 10;
        byte[][] list = materialsInBag[kind];
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i][0] == code) {
                // Counts are bytes; past 127 they wrap negative.
                list[i][1] += count;
                return;
            }
        }
        int length = list == null ? 0 : list.length;
        byte[][] grown = new byte[length + 1][];
        if (length > 0) {
            System.arraycopy(list, 0, grown, 0, length);
        }
        grown[length] = new byte[] { (byte) code, (byte) count };
        materialsInBag[kind] = grown;
    }

    /**
     * Takes one material from the bag; a kind with nothing left is null.
     */
    public static void removeMaterial(int kind, int index) {
        byte[][] list = materialsInBag[kind];
        if (--list[index][1] > 0) {
            return;
        }
        byte[][] shrunk = null;
        if (list.length > 1) {
            shrunk = new byte[list.length - 1][];
            System.arraycopy(list, 0, shrunk, 0, index);
            System.arraycopy(list, index + 1, shrunk, index, list.length - index - 1);
        }
        materialsInBag[kind] = shrunk;
    }

    /**
     * The goods page lists equipment slot after slot; this turns its flat index into {slot,
     * index}, passing over empty slots.
     */
    public static int[] locateEquip(int index) {
        // For example, with slot 0 holding 2, slot 1 empty and slot 2 holding 3, flat index 3
        // gives {2, 1}. Past the last piece the result is null.
        for (int kind = 0; kind < equipIndexInBag.length; kind++) {
            int length = equipIndexInBag[kind] == null ? 0 : equipIndexInBag[kind].length;
            if (index < length) {
                return new int[] { kind, index };
            }
            index -= length;
        }
        return null;
    }

    /**
     * This works the same way over the three material kinds.
     */
    public static int[] locateMaterial(int index) {
        for (int kind = 0; kind < materialsInBag.length; kind++) {
            int length = materialsInBag[kind] == null ? 0 : materialsInBag[kind].length;
            if (index < length) {
                return new int[] { kind, index };
            }
            index -= length;
        }
        return null;
    }

    public static void loadItemText() {
        if (itemNames != null) {
            return;
        }
        String text = ImageLoader.readText("/txt/items.txt");
        int count = ImageLoader.countSections(text, "item");
        itemDescriptions = new String[count];
        itemIconPaths = new String[count];
        itemPrices = new short[count];
        itemSellPrices = new short[count];
        itemType = new byte[count];
        itemTarget = new byte[count];
        itemPower = new short[count];
        itemUse = new byte[count];
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            // Section itemN fills index N-1.
            String section = ImageLoader.extractSection(text, "item" + (i + 1) + ":", "end");
            names[i] = ImageLoader.readValue(section, "name");
            itemDescriptions[i] = ImageLoader.readValue(section, "desc");
            itemIconPaths[i] = ImageLoader.readValue(section, "icon");
            itemPrices[i] = Short.parseShort(ImageLoader.readValue(section, "price"));
            itemSellPrices[i] = Short.parseShort(ImageLoader.readValue(section, "sell"));
            itemType[i] = Byte.parseByte(ImageLoader.readValue(section, "type"));
            itemTarget[i] = Byte.parseByte(ImageLoader.readValue(section, "target"));
            itemPower[i] = Short.parseShort(ImageLoader.readValue(section, "power"));
            itemUse[i] = Byte.parseByte(ImageLoader.readValue(section, "use"));
        }
        // Names are set last, so if parsing fails partway through, itemNames stays null and the
        // next call reads the file again.
        itemNames = names;
    }

    public static void loadItemIcons() {
        // Icon paths come from the item text, so the text is loaded first.
        loadItemText();
        if (itemIcons == null) {
            itemIcons = new Image[itemIconPaths.length];
            for (int i = 0; i < itemIcons.length; i++) {
                itemIcons[i] = ImageLoader.loadImage(itemIconPaths[i]);
            }
        }
    }

    public static void loadMaterialData() {
        if (materialNames != null) {
            return;
        }
        String text = ImageLoader.readText("/txt/materials.txt");
        String[] names = new String[3];
        materialIconPaths = new String[3];
        materialPrices = new short[3];
        // There are exactly three material sections, numbered from material0.
        for (int i = 0; i < 3; i++) {
            String section = ImageLoader.extractSection(text, "material" + i + ":", "end");
            names[i] = ImageLoader.readValue(section, "name");
            materialIconPaths[i] = ImageLoader.readValue(section, "icon");
            materialPrices[i] = Short.parseShort(ImageLoader.readValue(section, "price"));
        }
        // As with items, the names are set last so that a failed read is tried again.
        materialNames = names;
    }

    public static void loadMaterialIcons() {
        loadMaterialData();
        if (materialIcons == null) {
            materialIcons = new Image[materialIconPaths.length];
            for (int i = 0; i < materialIcons.length; i++) {
                materialIcons[i] = ImageLoader.loadImage(materialIconPaths[i]);
            }
        }
    }

    /**
     * Enters a level: its scenes are fought in turn from scene 1, and the last is the boss.
     */
    public static void startLevel(int id, Role entrance) {
        levelText = ImageLoader.extractSection(ImageLoader.readText("/txt/maps.txt"), "level" + id + ":", "end");
        level = new LevelInfo();
        level.id = (short) id;
        level.title = ImageLoader.readValue(levelText, "title");
        level.target = entrance;
        // 0 makes the first prepareNext read scene1.
        nextMap = 0;
    }

    /**
     * Moves on to the next scene of the level: its number in nextMap, its enemies in mapData.
     */
    public static void prepareNext() {
        // The number moves on before its scene is read.
        nextMap++;
        mapData = ImageLoader.parseList(ImageLoader.readValue(levelText, "scene" + nextMap));
    }

    public static boolean isLastScene() {
        // For example, with scenes 1 to 3 and nextMap at 3, there is no scene4, so this is true.
        return ImageLoader.readValue(levelText, "scene" + (nextMap + 1)) == null;
    }

    private static RecordStore openSaves() throws Exception {
        RecordStore store = RecordStore.openRecordStore("save", true);
        // Records in a new store count from 1, so slot s is record s + 1; an empty record marks an
        // empty slot.
        while (store.getNumRecords() < 3) {
            store.addRecord(new byte[0], 0, 0);
        }
        return store;
    }

    /**
     * Reads what the save page shows of each of the three slots.
     */
    public static void loadSaveInfo() {
        saveExists = new byte[3];
        saveNames = new String[3];
        saveLevels = new short[3];
        saveYears = new short[3];
        saveMonths = new short[3];
        saveDays = new short[3];
        saveHours = new short[3];
        saveMinutes = new short[3];
        saveSeconds = new short[3];
        try {
            RecordStore store = openSaves();
            for (int slot = 0; slot < 3; slot++) {
                byte[] data = store.getRecord(slot + 1);
                // In MIDP, getRecord gives null for a record with no data; both null and zero
                // length count as an empty slot.
                if (data == null || data.length == 0) {
                    continue;
                }
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                saveExists[slot] = 1;
                saveNames[slot] = input.readUTF();
                saveLevels[slot] = input.readShort();
                saveYears[slot] = input.readShort();
                saveMonths[slot] = input.readShort();
                saveDays[slot] = input.readShort();
                saveHours[slot] = input.readShort();
                saveMinutes[slot] = input.readShort();
                saveSeconds[slot] = input.readShort();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The page is marked loaded even after a failure, showing whatever slots were read.
        saveInfoLoaded = true;
    }

    /**
     * Writes the leader's name and level with the time into a slot.
     */
    public static void save(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            Calendar now = Calendar.getInstance();
            // The field order must match what loadSaveInfo reads: the name as UTF, then seven
            // shorts.
            output.writeUTF(roles[0].title);
            output.writeShort(roles[0].baseStats[0]);
            output.writeShort(now.get(Calendar.YEAR));
            // Calendar months count from 0.
            output.writeShort(now.get(Calendar.MONTH) + 1);
            output.writeShort(now.get(Calendar.DAY_OF_MONTH));
            output.writeShort(now.get(Calendar.HOUR_OF_DAY));
            output.writeShort(now.get(Calendar.MINUTE));
            output.writeShort(now.get(Calendar.SECOND));
            byte[] data = bytes.toByteArray();
            RecordStore store = openSaves();
            store.setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The save page's info is read again after each save.
        loadSaveInfo();
    }
}
