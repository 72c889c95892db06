import javax.microedition.lcdui.Image;

/**
 * One skill of a role, and the skill tables indexed by id - 1. A skill's passive values add to
 * the role's stats through Role's getters.
 */
public final class Equipment {
    public byte id;
    public byte level;
    // 0 or 1: the column of the skill page it is listed in
    public byte grade;
    public Image icon;
    public String iconPath;
    public byte slot;
    public short physicalBonus;
    public short magicBonus;
    public short defenseBonus;
    public short dodgeBonus;
    public short hpBonus;
    public short hpPercent;
    public short mpBonus;
    public short mpPercent;
    public short attackBonus;
    public short attackPercent;
    public short defensePercent;

    public static String[] names;
    public static String[] descriptions;
    public static String[] iconPaths;
    public static byte[] grades;
    // 1 aims at the party, 2 at the enemies
    public static byte[] kinds;
    // 1 one target, else all
    public static byte[] targets;
    // the level from which skills 1 to 4 reach every target
    public static byte[] readyLevels;
    // rounds a status skill (4, 10, 11, 12) waits before it can be used again
    public static byte[] waitRounds;
    // rows {base, per level, flat, flat per level}: what a use costs, and what it does
    public static short[][] costs;
    public static short[][] powers;
    // passive values: hp, hp%, mp, mp%, attack, attack%, defense, defense%, then the buff slot and
    // its physical, magic, defense and dodge bonus
    public static short[][] passives;
    private static String text;

    /**
     * Ids start at 1, so every table lookup uses id - 1. The tables load first, so a skill can be
     * built before anything else has read them.
     */
    public Equipment(int id, int level) {
        loadData();
        this.id = (byte) id;
        this.level = (byte) level;
        grade = grades[id - 1];
        iconPath = iconPaths[id - 1];
        // The first twelve values of the passive row fill the fields below, in the order the
        // passives comment gives.
        short[] p = passives[id - 1];
        hpBonus = p[0];
        hpPercent = p[1];
        mpBonus = p[2];
        mpPercent = p[3];
        attackBonus = p[4];
        attackPercent = p[5];
        defenseBonus = p[6];
        defensePercent = p[7];
        slot = (byte) p[8];
        physicalBonus = p[9];
        magicBonus = p[10];
        dodgeBonus = p[11];
    }

    /**
     * A skill at or above its ready level reaches every target.
     */
    public boolean isReady() {
        return level >= readyLevels[id - 1];
    }

    /**
     * Reads the skill tables once; the raw text stays until finishLoad drops it.
     */
    public static void loadData() {
        if (names != null) {
            return;
        }
        // The file is read at most once while the text is held, so a load that throws before names
        // is set finds the text here next time.
        if (text == null) {
            text = ImageLoader.readText("/txt/skills.txt");
        }
        int count = ImageLoader.countSections(text, "skill");
        String[] loadedNames = new String[count];
        descriptions = new String[count];
        iconPaths = new String[count];
        grades = new byte[count];
        kinds = new byte[count];
        targets = new byte[count];
        readyLevels = new byte[count];
        waitRounds = new byte[count];
        costs = new short[count][];
        powers = new short[count][];
        passives = new short[count][];
        for (int i = 0; i < count; i++) {
            // Section labels are numbered from 1, so index i holds skill id i + 1.
            String section = ImageLoader.extractSection(text, "skill" + (i + 1) + ":", "end");
            loadedNames[i] = ImageLoader.readValue(section, "name");
            descriptions[i] = ImageLoader.readValue(section, "desc");
            iconPaths[i] = ImageLoader.readValue(section, "icon");
            grades[i] = Byte.parseByte(ImageLoader.readValue(section, "grade"));
            kinds[i] = Byte.parseByte(ImageLoader.readValue(section, "kind"));
            targets[i] = Byte.parseByte(ImageLoader.readValue(section, "target"));
            readyLevels[i] = Byte.parseByte(ImageLoader.readValue(section, "ready"));
            waitRounds[i] = Byte.parseByte(ImageLoader.readValue(section, "wait"));
            costs[i] = ImageLoader.parseList(ImageLoader.readValue(section, "cost"));
            powers[i] = ImageLoader.parseList(ImageLoader.readValue(section, "power"));
            passives[i] = ImageLoader.parseList(ImageLoader.readValue(section, "passive"));
        }
        // Set last because names is the loaded flag: it turns non-null only once every table is
        // filled.
        names = loadedNames;
    }

    /**
     * Drops the raw skill text once the tables are built.
     */
    public static void finishLoad() {
        // The text stays while names is null, so a load that has not finished does not read the
        // file again.
        if (names != null) {
            text = null;
        }
    }

    /**
     * Two lines for the skill page: the name with its level and a trailing comma, as in <name>
     * Lv3, then the description.
     */
    public static String[] describe(Equipment skill) {
        loadData();
        return new String[] { names[skill.id - 1] + " Lv" + skill.level + ",", descriptions[skill.id - 1] };
    }
}
