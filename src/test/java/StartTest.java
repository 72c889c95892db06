/*
 * Covers the start of the game and the loaders other screens rest on: the splash running into the
 * cover and a new game, image and packed-sprite loading, text parsing, digit counting and box
 * overlap. Emu.setUp runs once for the class, and the canvas tests build their own canvas with
 * Emu.newCanvas. Most tests call static ImageLoader helpers directly on resources under /sys,
 * /sprite and /txt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start: splash, cover, and the loaders the screens rest on.
 */
public class StartTest {

    @BeforeClass
    public static void setUp() throws Exception {
        Emu.setUp();
    }

    @Test
    public void splashShowsItsThreeItemsInTurnThenTheCover() throws Exception {
        GameContext canvas = Emu.newCanvas();
        SplashScreen splash = canvas.splash;
        // Counts the frames spent on each splash item by splash.index and records whether the
        // animation reaches its last frame; the 500 bound stops the loop if the mode never leaves
        // SPLASH.
        int[] paintsPerItem = new int[3];
        boolean animationEnded = false;
        for (int i = 0; i < 500 && canvas.mode == GameContext.SPLASH; i++) {
            paintsPerItem[splash.index]++;
            canvas.update();
            Emu.paint(canvas);
            if (splash.aniPlayer != null && splash.aniPlayer.currentFrame == splash.aniPlayer.getFrameCount(0) - 1) {
                animationEnded = true;
            }
        }
        assertEquals(GameContext.COVER, canvas.mode);
        assertTrue(splash.finished);
        // each picture is held 35 frames; the animation plays its 4 frames, then is held 35
        assertEquals(36, paintsPerItem[0]);
        assertEquals(36, paintsPerItem[1]);
        // The third item takes more than 35 + 3 frames, the three frame changes of its 4-frame
        // animation on top of the hold.
        assertTrue(paintsPerItem[2] > 35 + 3);
        assertTrue(animationEnded);
        assertNotNull(splash.logo);

        // Action 5 leaves the cover in place; action 8 starts a game with three roles at the map's
        // start point.
        canvas.handleAction(5);
        assertEquals(GameContext.COVER, canvas.mode);
        canvas.handleAction(8);
        assertEquals(GameContext.MAP, canvas.mode);
        assertEquals(3, GameData.roles.length);
        assertEquals(canvas.map.startX, GameData.roles[0].posX);
        assertEquals(canvas.map.startY, GameData.roles[0].posY);
        Emu.paint(canvas);
    }

    @Test
    public void psImagesAreRestoredAndMissingImagesGiveNull() {
        // A .ps resource restores to a 16 by 14 image, and ImageLoader gives null for a missing
        // file of either extension.
        Image image = new EncryptedImage("/sys/lv.ps").toImage();
        assertEquals(16, image.getWidth());
        assertEquals(14, image.getHeight());
        assertNotNull(ImageLoader.loadImage("/sys/new/back.png"));
        assertNull(ImageLoader.loadImage("/sys/none.ps"));
        assertNull(ImageLoader.loadImage("/sys/none.png"));
    }

    @Test
    public void packedSpriteReadsSequencesAndDrawSequenceSaysWhatComesNext() {
        PackedSprite sprite = new PackedSprite("/sprite/role1.ani");
        sprite.loadImages("/sprite/");
        // role1.ani holds four sequences, the third three frames long.
        assertEquals(4, sprite.seqStart.length);
        assertEquals(3, sprite.seqLength[2]);
        assertNotNull(sprite.images[0]);
        javax.microedition.lcdui.Graphics g = Image.createImage(40, 40).getGraphics();
        // drawSequence returns 1 for frame 0 of sequence 0, -1 for frame 2 of it and for sequence
        // 4 of four, and 0 for frame 20 of sequence 3.
        assertEquals(1, sprite.drawSequence(g, 0, 0, 20, 30));
        assertEquals(-1, sprite.drawSequence(g, 0, 2, 20, 30));
        assertEquals(-1, sprite.drawSequence(g, 4, 0, 20, 30));
        assertEquals(0, sprite.drawSequence(g, 3, 20, 20, 30));
    }

    @Test
    public void packedSpritesReadNamesFirstCutClipZeroAndMirrorPoints() throws Exception {
        Emu.newCanvas();
        PackedSprite namesFirst = new PackedSprite("/sprite/names-first.ani");
        assertEquals("fly.png", namesFirst.imageNames[0]);
        assertEquals(4, namesFirst.seqStart.length);
        PackedSprite sprite = new PackedSprite("/sprite/role1.ani");
        sprite.loadImages("/sprite/");
        // With the first piece's clip zeroed and the clips rebuilt, sequence 0 still draws and
        // returns 1.
        sprite.pieceClip[0] = 0;
        sprite.createClips();
        assertEquals(1, sprite.drawSequence(Image.createImage(40, 40).getGraphics(), 0, 0, 20, 30));
        // Gives the first frame of sequence 0 one point at offset 5; drawn at x 20 it lands at 25,
        // and flipped it mirrors to 20 - 5 = 15.
        int frame = sprite.seqFrames[sprite.seqStart[0]];
        sprite.pointCount[frame] = 1;
        sprite.pointStart[frame] = 0;
        sprite.pointOffsets = new short[] { 5, 2, 3, 3 };
        sprite.pointAttrs = new byte[1];
        assertEquals(25, sprite.getPoint(0, 0, 20, 30, 0)[0]);
        sprite.flipped = true;
        assertEquals(15, sprite.getPoint(0, 0, 20, 30, 0)[0]);
    }

    @Test
    public void textHelpersReadSectionsValuesAndWrapLines() {
        String shop = ImageLoader.readText("/txt/shop.txt");
        // The itemShop1 section reads as 1 to 5, and an absent section gives null.
        assertArrayEquals(new short[] { 1, 2, 3, 4, 5 }, ImageLoader.parseShorts(shop, "itemShop1:", "end", "="));
        assertNull(ImageLoader.parseShorts(shop, "itemShop9:", "end", "="));
        String items = ImageLoader.readText("/txt/items.txt");
        assertEquals("20", ImageLoader.readValue(ImageLoader.extractSection(items, "item1:", "end"), "price"));
        assertNull(ImageLoader.readValue(items, "nothing"));
        String about = ImageLoader.readText("/txt/about.txt");
        // The staff section splits on CRLF into 6 lines, and wrapText keeps each line within 50
        // pixels of ImageLoader.font.
        assertEquals(6, ImageLoader.splitLines(ImageLoader.extractSection(about, "staff:", "staffEnd"), "\r\n", 200).length);
        String[] lines = ImageLoader.wrapText("一二三四五六七八九十一二三四五六七八九十", 50);
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(ImageLoader.font.stringWidth(lines[i]) <= 50);
        }
        assertEquals(0, ImageLoader.wrapText(null, 50).length);
        assertArrayEquals(new short[] { 3, 4, 1 }, ImageLoader.parseList("3,4,1"));
        assertEquals("bb", GameUtil.replaceAll("aa", "a", "b"));
        // nextState returns the third byte of the row whose first two match state 2 and key -7,
        // and 0 when no row matches.
        assertEquals(1, ImageLoader.nextState(new byte[][] { { 2, -7, 1 } }, (byte) 2, -7));
        assertEquals(0, ImageLoader.nextState(new byte[][] { { 2, -7, 1 } }, (byte) 2, 8));
    }

    @Test
    public void numbersTakeAGlyphPerDigitAndOneForTheSign() {
        // The sign counts as a glyph, so -25 takes 3, the same as 125.
        assertEquals(1, ImageLoader.digitCount(0));
        assertEquals(3, ImageLoader.digitCount(125));
        assertEquals(3, ImageLoader.digitCount(-25));
    }

    @Test
    public void boxesOverlapAtTheirEdgesAndNullOverlapsNothing() {
        // Touching edges count: a box of zero size at 10,10 meets one from 0,0 of size 10, one at
        // x 11 does not, and null overlaps nothing.
        assertTrue(ImageLoader.overlaps(new Rect(0, 0, 10, 10), new Rect(10, 10, 0, 0)));
        assertTrue(!ImageLoader.overlaps(new Rect(0, 0, 10, 10), new Rect(11, 5, 0, 0)));
        assertTrue(!ImageLoader.overlaps(null, new Rect(0, 0, 1, 1)));
    }
}
