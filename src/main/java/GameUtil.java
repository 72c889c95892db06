/**
 * Groups static helpers: an in-place substring replacement, a family of skill formulas that each
 * read one row of a buff table, grouping skills by grade, an in-place ascending byte sort and a
 * one-slot array append. Each formula picks row id - 1, so ids are 1-based, and computes (col0 +
 * col1 × level) × percent / 100 + col2 + col3 × level, where level is that of the role's equipment
 * at skillIndex. The formulas differ only in where the percentage comes from.
 */
public final class GameUtil {

    /**
     * Replaces occurrences of a substring.
     *
     * @param str source string
     * @param oldstr substring to replace
     * @param newstr replacement
     * @return the string after replacement
     */
    public static String replaceAll(String str, String oldstr, String newstr) {
        String rtstr = null;
        int i = 0;

        while (true) {
            // An empty oldstr always matches at i, so the loop keeps inserting newstr and does not
            // end.
            i = str.indexOf(oldstr, i);
            if (i == -1) {
                break;
            }
            int size = oldstr.length();
            // Each match builds a new string from the text before it, newstr and the text after
            // it; if nothing matches, str comes back unchanged.
            rtstr = new StringBuffer().append(str.substring(0, i)).append(newstr).
                    append(str.substring(i + size, str.length())).
                    toString();
            // The search resumes past the inserted newstr. With "aaa", "a" to "bb": after the first
            // swap i is 2, and the scan starts at the first "a" left in "bbaa".
            i = i + newstr.length();
            str = rtstr;
        }
        return str;
    }

    public static short calcHpCost(Role role, short buffs[][], int id) {
        int i = 0;
        int j = 0;
        int k = 0;
        i += buffs[id - 1][0];
        // The level comes from the skill in equipment indexed by skillIndex, so skillIndex must
        // be a valid index into equipment.
        i += (buffs[id - 1][1] * role.equipment[role.skillIndex].level);
        // Worked example with row {10, 2, 5, 1}, level 3 and a stat of 150: (10 + 6) × 150 / 100 =
        // 24, then 24 + 5 = 29, then 29 + 1 × 3 = 32.
        i = (i * role.getMagicDefense()) / 100;
        // The short casts truncate to 16 bits, so a sum above 32767 wraps negative before the next
        // step.
        j = (short) (i + buffs[id - 1][2]);
        k = (short) (j + buffs[id - 1][3] * role.equipment[role.skillIndex].level);
        return (short) k;
    }

    public static short calcMpCost(Role role, short buffs[][], int id) {
        int i = 0;
        int j = 0;
        int k = 0;
        i += buffs[id - 1][0];
        i += (buffs[id - 1][1] * role.equipment[role.skillIndex].level);
        // Scales by the value at index 34 of baseStats instead of a getter.
        i = (i * role.baseStats[34]) / 100;
        j = (short) (i + buffs[id - 1][2]);
        k = (short) (j + buffs[id - 1][3] * role.equipment[role.skillIndex].level);
        return (short) k;
    }

    /**
     * Returns only the flat addend column of the row, the same value the formulas add after
     * scaling.
     */
    public static short getDefense(short buffs[][], int id) {
        return buffs[id - 1][2];
    }

    public static short calcDamageWithBuffs(Role role, short buffs[][], int id) {
        int i = 0;
        int j = 0;
        int k = 0;
        i += buffs[id - 1][0];
        i += (buffs[id - 1][1] * role.equipment[role.skillIndex].level);
        i = (i * role.baseStats[31]) / 100;
        j = (short) (i + buffs[id - 1][2]);
        k = (short) (j + buffs[id - 1][3] * role.equipment[role.skillIndex].level);
        // After the formula, every equipment entry whose slot equals id adds all four of its
        // bonuses to the result.
        for (int l = 0; l < role.equipment.length; l++) {
            if (role.equipment[l].slot == id) {
                k += role.equipment[l].physicalBonus;
                k += role.equipment[l].magicBonus;
                k += role.equipment[l].defenseBonus;
                k += role.equipment[l].dodgeBonus;
            }
        }

        return (short) k;
    }

    public static short calcDodgeDamage(Role role, short buffs[][], int id) {
        int i = 0;
        int j = 0;
        int k = 0;
        i += buffs[id - 1][0];
        i += (buffs[id - 1][1] * role.equipment[role.skillIndex].level);
        // Uses the same percentage source as calcHpCost, so both return equal values for the same
        // arguments.
        i = (i * role.getMagicDefense()) / 100;
        j = (short) (i + buffs[id - 1][2]);
        k = (short) (j + buffs[id - 1][3] * role.equipment[role.skillIndex].level);
        return (short) k;
    }

    public static short calcHitDamage(Role enemy, short buffs[][], int id) {
        int i = 0;
        int j = 0;
        int k = 0;
        i += buffs[id - 1][0];
        i += (buffs[id - 1][1] * enemy.equipment[enemy.skillIndex].level);
        i = (i * enemy.getPhysicalAttack()) / 100;
        j = (short) (i + buffs[id - 1][2]);
        k = (short) (j + buffs[id - 1][3] * enemy.equipment[enemy.skillIndex].level);
        return (short) k;
    }

    public static short calcEvadeDamage(Role enemy, short buffs[][], int id) {
        int i = 0;
        int j = 0;
        int k = 0;
        i += buffs[id - 1][0];
        i += (buffs[id - 1][1] * enemy.equipment[enemy.skillIndex].level);
        i = (i * enemy.getMagicAttack()) / 100;
        j = (short) (i + buffs[id - 1][2]);
        k = (short) (j + buffs[id - 1][3] * enemy.equipment[enemy.skillIndex].level);
        return (short) k;
    }

    public static short calcScaledDamage(Role role, short buffs[][], int id, int scale) {
        int i = 0;
        int j = 0;
        int k = 0;
        i += buffs[id - 1][0];
        i += (buffs[id - 1][1] * role.equipment[role.skillIndex].level);
        // The caller supplies the percentage directly; a scale of 100 leaves the first part
        // unscaled.
        i = (i * scale) / 100;
        j = (short) (i + buffs[id - 1][2]);
        k = (short) (j + buffs[id - 1][3] * role.equipment[role.skillIndex].level);
        return (short) k;
    }

    public static Equipment[][] splitSkillsByGrade(Equipment skill[]) {
        if (skill != null) {
            // Index 0 collects grade 0 skills and index 1 grade 1; a group that gets no skill
            // stays null, and other grades are only reported.
            Equipment returns[][] = new Equipment[2][];
            for (int i = 0; i < skill.length; i++) {
                if (skill[i].grade == 0) {
                    returns[0] = ArrayUtil.append(returns[0], skill[i]);
                } else if (skill[i].grade == 1) {
                    returns[1] = ArrayUtil.append(returns[1], skill[i]);
                } else {
                    System.out.println("gradeSkill err");
                }
            }

            return returns;
        } else {
            return null;
        }
    }

    public static byte[] sortBytes(byte bytes[]) {
        if (bytes == null) {
            return null;
        }
        // Bubble sort on signed values, in place; the same array is returned, and {3, -1, 2}
        // becomes {-1, 2, 3}.
        for (int i = 0; i < bytes.length; i++) {
            for (int j = 0; j < (bytes.length - 1) - i; j++) {
                if (bytes[j] > bytes[j + 1]) {
                    byte b = bytes[j];
                    bytes[j] = bytes[j + 1];
                    bytes[j + 1] = b;
                }
            }

        }

        return bytes;
    }

    public static String[] appendString(String strings[], String append) {
        if (strings == null) {
            strings = new String[1];
            strings[0] = append;
        } else {
            String temp_strings[] = strings;
            // A new array one slot longer is made on each call, so the passed array is left as it
            // was; a null input yields a one-element array.
            strings = new String[temp_strings.length + 1];
            System.arraycopy(temp_strings, 0, strings, 0, temp_strings.length);
            strings[strings.length - 1] = append;
        }
        return strings;
    }
}
