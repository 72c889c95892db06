import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resource, text, drawing and array helpers shared by every screen.
 */
public final class ImageLoader {
    /**
     * wrapText measures with this font; replacing it later leaves lineHeight at the old height.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Height of one text line: the font height and a 2-pixel gap.
    public static int lineHeight = font.getHeight() + 2;

    /**
     * A .ps path is a PNG stored without its header (EncryptedImage restores it); any other path
     * is read as a plain image. Returns null when the image cannot be read.
     */
    public static Image loadImage(String path) {
        try {
            // Lower-cased first, so ".PS" is matched too.
            if (path.toLowerCase().endsWith(".ps")) {
                return new EncryptedImage(path).toImage();
            }
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("图片读取失败:" + path);
            return null;
        }
    }

    /**
     * Reads a UTF-8 text resource, or returns null when it is missing.
     */
    public static String readText(String path) {
        try {
            InputStream input = ImageLoader.class.getResourceAsStream(path);
            // getResourceAsStream gives null for a missing resource, so this is the "missing"
            // case.
            if (input == null) {
                return null;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream(256);
            byte[] buffer = new byte[256];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            input.close();
            // Decoded only once every byte is in, so a UTF-8 character split across two 256-byte
            // reads stays whole.
            return new String(output.toByteArray(), "UTF-8");
        } catch (Exception e) {
            System.out.println("文本读取失败:" + path);
            return null;
        }
    }

    /**
     * Finds tag standing alone on a line, from the given offset; -1 when there is none.
     */
    private static int findLine(String text, String tag, int from) {
        int index = text.indexOf(tag, from);
        while (index >= 0) {
            int after = index + tag.length();
            // The tag must fill its whole line; a '\r' after it is accepted, so CRLF files match
            // as well.
            boolean lineStart = index == 0 || text.charAt(index - 1) == '\n';
            boolean lineEnd = after == text.length() || text.charAt(after) == '\r' || text.charAt(after) == '\n';
            if (lineStart && lineEnd) {
                return index;
            }
            // The search resumes one character on, so the next occurrence is tried and not the
            // same one again.
            index = text.indexOf(tag, index + 1);
        }
        return -1;
    }

    /**
     * The lines between a line holding startTag and the next line holding endTag, or null when
     * either is missing.
     */
    public static String extractSection(String text, String startTag, String endTag) {
        if (text == null) {
            return null;
        }
        int start = findLine(text, startTag, 0);
        if (start < 0) {
            return null;
        }
        start += startTag.length();
        // The end tag is looked for only after the start tag, so the same text may serve as both.
        int end = findLine(text, endTag, start);
        if (end < 0) {
            return null;
        }
        // Line breaks after the start tag are dropped; the break before the end tag stays. For
        // example, "a:\r\nx=1\r\nend" gives "x=1\r\n".
        while (start < end && (text.charAt(start) == '\r' || text.charAt(start) == '\n')) {
            start++;
        }
        return text.substring(start, end);
    }

    /**
     * How many sections prefix1:, prefix2:, ... follow one another in text.
     */
    public static int countSections(String text, String prefix) {
        int count = 0;
        // Sections are numbered from 1 and counting stops at the first gap. p1, p2 and p4 give 2.
        // "p1:" never matches "p10:", because the tag must fill its line.
        while (extractSection(text, prefix + (count + 1) + ":", "end") != null) {
            count++;
        }
        return count;
    }

    /**
     * Splits text at each separator and wraps every piece to width pixels.
     */
    public static String[] splitLines(String text, String separator, int width) {
        String[] lines = new String[0];
        if (text == null) {
            return lines;
        }
        int start = 0;
        // An empty piece between two separators becomes one empty line: "a||b" split at "|" gives
        // "a", "", "b". A separator at the very end adds no line.
        while (start < text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            String[] wrapped = wrapText(text.substring(start, end), width);
            if (wrapped.length == 0) {
                wrapped = new String[] { "" };
            }
            String[] joined = new String[lines.length + wrapped.length];
            System.arraycopy(lines, 0, joined, 0, lines.length);
            System.arraycopy(wrapped, 0, joined, lines.length, wrapped.length);
            lines = joined;
            start = end + separator.length();
        }
        return lines;
    }

    /**
     * Breaks text into lines no wider than width pixels; never null.
     */
    public static String[] wrapText(String text, int width) {
        String[] lines = new String[0];
        if (text == null) {
            return lines;
        }
        int start = 0;
        while (start < text.length()) {
            // Each line takes at least one character, even one wider than width, so the loop
            // always moves on. Breaks fall between any two characters, not at spaces.
            int end = start + 1;
            while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= width) {
                end++;
            }
            lines = GameUtil.appendString(lines, text.substring(start, end));
            start = end;
        }
        return lines;
    }

    /**
     * The values of the key=value lines of a section, as shorts; null when the section is missing.
     */
    public static short[] parseShorts(String text, String startTag, String endTag, String separator) {
        String section = extractSection(text, startTag, endTag);
        if (section == null) {
            return null;
        }
        short[] values = new short[0];
        int start = 0;
        while (start < section.length()) {
            int end = section.indexOf('\n', start);
            if (end < 0) {
                end = section.length();
            }
            // trim drops the '\r' of CRLF lines. Lines without the separator add nothing, and a
            // value that is not a number throws.
            String line = section.substring(start, end).trim();
            int split = line.indexOf(separator);
            if (split >= 0) {
                short[] grown = new short[values.length + 1];
                System.arraycopy(values, 0, grown, 0, values.length);
                grown[values.length] = Short.parseShort(line.substring(split + separator.length()).trim());
                values = grown;
            }
            start = end + 1;
        }
        return values;
    }

    /**
     * Splits a comma-separated value; null gives null.
     */
    public static String[] split(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = new String[0];
        int start = 0;
        // "<=" lets a trailing comma give a trailing empty part. "1,,2" gives "1", "", "2", and ""
        // gives one empty part.
        while (start <= value.length()) {
            int end = value.indexOf(',', start);
            if (end < 0) {
                end = value.length();
            }
            parts = GameUtil.appendString(parts, value.substring(start, end).trim());
            start = end + 1;
        }
        return parts;
    }

    /**
     * The numbers of a comma-separated value; null gives null and an empty value none.
     */
    public static short[] parseList(String value) {
        if (value == null) {
            return null;
        }
        // Checked first, because split("") gives one empty part, which parseShort would refuse.
        if (value.trim().length() == 0) {
            return new short[0];
        }
        String[] parts = split(value);
        short[] numbers = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Short.parseShort(parts[i]);
        }
        return numbers;
    }

    /**
     * The value of the line "key=value", or null when text has no such line.
     */
    public static String readValue(String text, String key) {
        if (text == null) {
            return null;
        }
        String prefix = key + "=";
        int index = text.indexOf(prefix);
        // A match counts only at the start of the text or just after '\n'; "xkey=" is skipped.
        while (index > 0 && text.charAt(index - 1) != '\n') {
            index = text.indexOf(prefix, index + 1);
        }
        if (index < 0) {
            return null;
        }
        int end = index + prefix.length();
        // The value stops before '\r' or '\n', so CRLF files add no '\r'. It is not trimmed.
        while (end < text.length() && text.charAt(end) != '\r' && text.charAt(end) != '\n') {
            end++;
        }
        return text.substring(index + prefix.length(), end);
    }

    /**
     * Looks up the row {current, key, next} and returns next, or 0 when no row matches.
     */
    public static byte nextState(byte[][] table, byte current, int key) {
        // The first matching row wins, and each row needs at least three entries. A row whose next
        // is 0 cannot be told apart from no match.
        for (int i = 0; table != null && i < table.length; i++) {
            if (table[i][0] == current && table[i][1] == key) {
                return table[i][2];
            }
        }
        return 0;
    }

    /**
     * Number of glyphs a value takes; a negative value has one more for its sign.
     */
    public static int digitCount(int value) {
        // For example, 305 takes 3 glyphs, -42 takes 3, and 0 takes 1.
        int count = value < 0 ? 2 : 1;
        value = Math.abs(value);
        while (value >= 10) {
            value /= 10;
            count++;
        }
        return count;
    }

    // Glyph 10 of a number sheet is the minus sign.
    private static int glyphAt(int value, int position, int count) {
        // Positions count from the left. For -42 with count 3: position 0 is glyph 10, 1 is 4, 2
        // is 2.
        if (value < 0 && position == 0) {
            return 10;
        }
        int digit = Math.abs(value);
        for (int i = position + 1; i < count; i++) {
            digit /= 10;
        }
        return digit % 10;
    }

    /**
     * RIGHT is tested before HCENTER; only the horizontal part of anchor is used, and y is always
     * the top.
     */
    private static int leftOf(int x, int width, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        return x;
    }

    /**
     * glyphs needs eleven images when value can be negative. For 42 with spacing 8, HCENTER at x
     * 100, the number runs from 92 to 108.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, Image[] glyphs, int spacing, int anchor) {
        int count = digitCount(value);
        int left = leftOf(x, count * spacing, anchor);
        for (int i = 0; i < count; i++) {
            g.drawImage(glyphs[glyphAt(value, i, count)], left + i * spacing, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The sheet is one row of glyphs, glyph n at n * glyphWidth, so a negative value needs it
     * eleven glyphs wide.
     */
    public static void drawNumberFromSheet(Graphics g, int value, int x, int y, Image sheet, int glyphWidth, int glyphHeight, int anchor) {
        int count = digitCount(value);
        int left = leftOf(x, count * glyphWidth, anchor);
        for (int i = 0; i < count; i++) {
            g.drawRegion(sheet, glyphAt(value, i, count) * glyphWidth, 0, glyphWidth, glyphHeight, 0, left + i * glyphWidth, y,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws text with a one-pixel outline in outlineColor around it.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int outlineColor, int textColor, int anchor) {
        // The outline goes first so the text lands on top; there are four offsets and no
        // diagonals.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        // The graphics color is left set to textColor.
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Edges count as overlapping, so a zero-size box works as a point. A null box overlaps
     * nothing.
     */
    public static boolean overlaps(Rect a, Rect b) {
        if (a == null || b == null) {
            return false;
        }
        return overlaps(a.x, a.y, a.width, a.height, b.x, b.y, b.width, b.height);
    }

    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Boxes (0,0,10,10) and (10,0,5,5) touch at x 10 and count as overlapping.
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    /**
     * The drawRegion transform for a tile's horizontal and vertical flags.
     */
    public static byte transformOf(byte flipH, byte flipV) {
        // These are Sprite's transforms: 3 is TRANS_ROT180, 2 TRANS_MIRROR, 1 TRANS_MIRROR_ROT180
        // and 0 TRANS_NONE.
        if (flipH != 0 && flipV != 0) {
            return 3;
        }
        if (flipH != 0) {
            return 2;
        }
        if (flipV != 0) {
            return 1;
        }
        return 0;
    }

    public static byte[] appendByte(byte[] array, byte value) {
        // null counts as empty, the mirror of removeByteAt giving null.
        byte[] result = new byte[array == null ? 1 : array.length + 1];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = value;
        return result;
    }

    /**
     * Removing the last element gives null, as an empty bag slot is null.
     */
    public static byte[] removeByteAt(byte[] array, int index) {
        // array must not be null and index must be within it.
        if (array.length == 1) {
            return null;
        }
        byte[] result = new byte[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    public static Entity[] appendEntity(Entity[] array, Entity value) {
        // null counts as empty, as in appendByte.
        Entity[] result = new Entity[array == null ? 1 : array.length + 1];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = value;
        return result;
    }

    public static Entity[] removeEntityAt(Entity[] array, int index) {
        // Removing the last entity gives null, as removeByteAt does.
        if (array.length == 1) {
            return null;
        }
        Entity[] result = new Entity[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    /**
     * This is the form parseList reads: {1,2} gives "1,2", and null or empty gives "".
     */
    public static String join(byte[] values) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; values != null && i < values.length; i++) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append(values[i]);
        }
        return buffer.toString();
    }

    public static boolean contains(byte[] values, byte value) {
        // A null array contains nothing.
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }
}
