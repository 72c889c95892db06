import javax.microedition.lcdui.Image;

/**
 * One piece of equipment in the bag or on a role, and the equipment tables, all indexed by id - 1.
 */
public final class Entity {
    public byte id;
    public byte level;
    public int color;
    // 1-based kind: slotTable[kind - 1][0] is 1 when attackValue adds to attack, 2 to defense
    public byte kind;
    public short attackValue;
    public short defenseValue;
    public short magicValue;
    public short critValue;
    public short evadeValue;
    public short magicDefValue;
    public short agilityValue;

    public static Image[] icons;
    public static String[] iconPaths;
    public static String[] names;
    public static String[] descriptions;
    public static byte[] equipKinds;
    // 1-based bag slot: hat, clothes, shoes, ring, bracelet, pendant, weapon, necklace
    public static byte[] equipSlots;
    public static short[] equipPrices;
    public static short[] sellPrices;
    public static byte[] levelNeeded;
    public static byte[] upgradeLimits;
    public static int[] colors;
    // stats at level 1 and their rise per level: attack, defense, magic, magic defense, agility,
    // crit, evade
    public static short[][] baseValues;
    public static short[][] levelValues;
    public static byte[][] slotTable;

    /**
     * What the equipment adds to stats[33], the maximum HP.
     */
    public int hpBonus() {
        return magicDefValue;
    }

    /**
     * What the equipment adds to stats[34], the maximum MP.
     */
    public int mpBonus() {
        return agilityValue;
    }

    /**
     * What the equipment adds to stats[31], the attack.
     */
    public int attackBonus() {
        // slotTable is built on first use, so these getters work without an earlier call to
        // initSlotTable.
        if (slotTable == null) {
            initSlotTable();
        }
        // A kind whose slotTable entry is 1 adds attackValue on top of defenseValue here; any
        // other kind adds only defenseValue. The kind must be 1 or more, as setLevel sets it.
        return slotTable[kind - 1][0] == 1 ? attackValue + defenseValue : defenseValue;
    }

    /**
     * What the equipment adds to stats[32], the defense.
     */
    public int defenseBonus() {
        if (slotTable == null) {
            initSlotTable();
        }
        // A kind whose entry is 2 adds attackValue on top of magicValue, so attackValue goes to
        // attack or to defense, never to both.
        return slotTable[kind - 1][0] == 2 ? attackValue + magicValue : magicValue;
    }

    /**
     * Sets kind, colour and values for the id and the given level from the tables.
     */
    public void setLevel(int newLevel) {
        level = (byte) newLevel;
        // id must already be set, because every table is read at id - 1.
        kind = equipKinds[id - 1];
        color = colors[id - 1];
        short[] base = baseValues[id - 1];
        short[] rise = levelValues[id - 1];
        // Each value is base + rise * (level - 1), so level 1 gives the base values. With base 10,
        // rise 3 and level 5 it is 10 + 3 * 4 = 22. The short cast wraps any result above 32767.
        attackValue = (short) (base[0] + rise[0] * (newLevel - 1));
        defenseValue = (short) (base[1] + rise[1] * (newLevel - 1));
        magicValue = (short) (base[2] + rise[2] * (newLevel - 1));
        magicDefValue = (short) (base[3] + rise[3] * (newLevel - 1));
        agilityValue = (short) (base[4] + rise[4] * (newLevel - 1));
        critValue = (short) (base[5] + rise[5] * (newLevel - 1));
        evadeValue = (short) (base[6] + rise[6] * (newLevel - 1));
    }

    public static void loadData() {
        // Loads only once: after names is set, later calls return at once.
        if (names != null) {
            return;
        }
        String text = ImageLoader.readText("/txt/equip.txt");
        int count = ImageLoader.countSections(text, "equip");
        names = new String[count];
        descriptions = new String[count];
        iconPaths = new String[count];
        equipKinds = new byte[count];
        equipSlots = new byte[count];
        equipPrices = new short[count];
        sellPrices = new short[count];
        levelNeeded = new byte[count];
        upgradeLimits = new byte[count];
        colors = new int[count];
        baseValues = new short[count][];
        levelValues = new short[count][];
        for (int i = 0; i < count; i++) {
            // Sections are numbered from 1, so section equipN fills index N - 1, matching the id -
            // 1 indexing.
            String section = ImageLoader.extractSection(text, "equip" + (i + 1) + ":", "end");
            names[i] = ImageLoader.readValue(section, "name");
            descriptions[i] = ImageLoader.readValue(section, "desc");
            iconPaths[i] = ImageLoader.readValue(section, "icon");
            equipKinds[i] = Byte.parseByte(ImageLoader.readValue(section, "kind"));
            equipSlots[i] = Byte.parseByte(ImageLoader.readValue(section, "slot"));
            equipPrices[i] = Short.parseShort(ImageLoader.readValue(section, "price"));
            sellPrices[i] = Short.parseShort(ImageLoader.readValue(section, "sell"));
            levelNeeded[i] = Byte.parseByte(ImageLoader.readValue(section, "need"));
            upgradeLimits[i] = Byte.parseByte(ImageLoader.readValue(section, "limit"));
            colors[i] = Integer.parseInt(ImageLoader.readValue(section, "color"));
            baseValues[i] = ImageLoader.parseList(ImageLoader.readValue(section, "stats"));
            levelValues[i] = ImageLoader.parseList(ImageLoader.readValue(section, "rise"));
        }
    }

    public static void loadIcons() {
        // iconPaths must be loaded first, since its length sizes the icon array.
        loadData();
        if (icons == null) {
            icons = new Image[iconPaths.length];
            for (int i = 0; i < icons.length; i++) {
                icons[i] = ImageLoader.loadImage(iconPaths[i]);
            }
        }
    }

    public static void initSlotTable() {
        // Reads the file again and takes only the kinds section; entry i holds the value for kind
        // i + 1.
        short[] kinds = ImageLoader.parseShorts(ImageLoader.readText("/txt/equip.txt"), "kinds:", "end", "=");
        slotTable = new byte[kinds.length][1];
        for (int i = 0; i < kinds.length; i++) {
            slotTable[i][0] = (byte) kinds[i];
        }
    }

    /**
     * Two lines: the name with its level, then what it adds.
     */
    public static String[] describe(Entity equip) {
        loadData();
        return new String[] { names[equip.id - 1] + " Lv" + equip.level + ",",
            "攻" + equip.attackBonus() + " 防" + equip.defenseBonus() + " 血" + equip.hpBonus() + " 法" + equip.mpBonus()
                + "," + descriptions[equip.id - 1] };
    }

    /**
     * A role may wear equipment once its level reaches the one the equipment needs.
     */
    public static boolean canEquip(Role role, Entity equip) {
        loadData();
        // baseStats[0] is compared as the role's level, and an equal level is enough.
        return role.baseStats[0] >= levelNeeded[equip.id - 1];
    }
}
