/*
 * Checks the game's Sprite class against hand-built byte data drawn into an Image. sprite packs
 * int arrays into one byte array and loads it, canvas makes a fresh 80×60 Image for each check and
 * keeps its Graphics, and at and row read pixels back without alpha. The emulator is started once
 * before any drawing. The tests cover frames and animations with mirroring and bounds, palettes
 * and variants, which images release keeps, and the font's one-line and wrapped text with the
 * static results it leaves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite entries built in the FORMAT.md layout, drawn into an Image and read back pixel by pixel. */
public class SpriteTest {
    /**
     * BG is white because a new mutable Image starts filled white.
     */
    static final int BG = 0xFFFFFF, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

    Image image;
    Graphics g;

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    static byte[] bytes(int... v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b : v) {
            // ByteArrayOutputStream.write keeps the low 8 bits, so values such as 0xFE go in as
            // single bytes.
            out.write(b);
        }
        return out.toByteArray();
    }

    /** Palettes: 0 = {-, red, green}, 1 = {-, blue, grey}. */
    static final int[] PALETTES = {2, 3, 0, 0, 0, 255, 0, 0, 0, 255, 0, 3, 0, 0, 0, 0, 0, 255, 128, 128, 128};

    static Sprite sprite(int[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] p : parts) {
            for (int b : p) {
                out.write(b);
            }
        }
        Sprite s = new Sprite();
        s.load(out.toByteArray(), 0);
        return s;
    }

    Graphics canvas() {
        // A new image each time, so a check sees only the draws since then; later draws on g reuse
        // it, so they can be checked to draw nothing.
        image = Image.createImage(80, 60);
        g = image.getGraphics();
        return g;
    }

    int at(int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        // Alpha is masked off so the results compare with the plain RGB constants.
        return p[0] & 0xFFFFFF;
    }

    void row(int y, int x, int... colours) {
        for (int i = 0; i < colours.length; i++) {
            assertEquals("pixel " + (x + i) + "," + y, colours[i], at(x + i, y));
        }
    }

    @Test
    public void framesAreModulePartsMirroredAboutTheDrawPointAndAnimationsMoveThem() {
        Sprite s = sprite(new int[] {
            2, 0,                            // 2 modules
            2, 1, 0x82, 1, 2,                // 0: 2x1, a literal run: red, green
            3, 2, 6, 1,                      // 1: 3x2, a repeat run of 6 reds
            2, 0,                            // 2 frames
            1, 0, 1, 2, 0,                   // 0: module 0 at (1, 2)
            2, 1, 0, 0, 0, 0, 0xFE, 0, 1,    // 1: module 1 at (0, 0), module 0 mirrored at (-2, 0)
            1, 0, 2,                         // 1 animation of 2 records
            0, 1, 5, 0, 1,  1, 1, 0, 0, 0}, PALETTES);
        assertArrayEquals(bytes(2), s.frameCounts);
        assertEquals(0, s.frameOffsets[0]);
        assertArrayEquals(bytes(0, 1, 5, 0, 1, 1, 1, 0, 0, 0), s.frameData);

        s.paintFrame(canvas(), 0, 10, 10, 0, 0, 0);
        row(12, 10, BG, RED, GREEN, BG);
        s.paintFrame(canvas(), 0, 10, 10, 1, 0, 0);     // left-right about x 10: module at 7..8, mirrored
        row(12, 6, BG, GREEN, RED, BG, BG);
        s.paintFrame(canvas(), 0, 10, 10, 2, 2, -1);    // top-bottom about y 9, offset by (2, -1)
        row(6, 13, RED, GREEN);
        row(11, 13, BG, BG);
        s.paintFrame(canvas(), 1, 10, 10, 0, 0, 0);     // the part's own flag mirrors it in place
        row(10, 8, GREEN, RED, RED, RED, RED, BG);
        // Frame -1 and frame 2, one past the last, are drawn onto one image that must stay blank.
        s.paintFrame(canvas(), -1, 10, 10, 0, 0, 0);
        s.paintFrame(g, 2, 10, 10, 0, 0, 0);
        row(12, 10, BG, BG, BG);

        // record 0: frame 0 moved 5 right, flags 1 ^ 1 = unmirrored; record 2 does not exist
        s.paintAnimFrame(canvas(), 0, 0, 10, 10, 1, 0, 0);
        row(12, 15, BG, RED, GREEN, BG);
        // Record 2 and animation 1 are both out of range and drawn onto one image that must stay
        // blank.
        s.paintAnimFrame(canvas(), 0, 2, 10, 10, 0, 0, 0);
        s.paintAnimFrame(g, 1, 0, 10, 10, 0, 0, 0);
        row(10, 8, BG, BG, BG, BG, BG);

        int[] r = new int[4];
        // r is left, top, right, bottom: frame 1 spans from the mirrored module at -2 to the
        // 3-wide module at 0, so x runs 88 to 93 and y 108 to 110.
        s.computeBounds(r, 1, 90 << 8, 108 << 8, 0, 0, 0);
        assertArrayEquals(new int[] {88 << 8, 108 << 8, 93 << 8, 110 << 8}, r);
        // With flags 3 both mirrors apply: module 0 at (1, 2), 2 by 1, lands at x 87 to 89 and y
        // 105 to 106.
        s.computeBounds(r, 0, 90 << 8, 108 << 8, 3, 0, 0);
        assertArrayEquals(new int[] {87 << 8, 105 << 8, 89 << 8, 106 << 8}, r);

        Sprite empty = new Sprite();
        // A sprite loaded from null draws nothing through any of the three paint calls.
        empty.load(null, 0);
        empty.paintFrame(canvas(), 0, 10, 10, 0, 0, 0);
        empty.paintTile(g, 0, 10, 10, 0);
        empty.paintAnimFrame(g, 0, 0, 10, 10, 0, 0, 0);
        row(10, 10, BG);
    }

    @Test
    public void drawsUseThePaletteOrTheVariantAndReleaseKeepsOnlyCachedPalettes() {
        Sprite s = sprite(new int[] {1, 0, 1, 1, 1, 1, 0, 0, 0, 0}, PALETTES);
        s.palette = 1;
        // Palette 1 draws the module's pixel blue.
        s.paintTile(canvas(), 0, 5, 5, 0);
        row(5, 5, BLUE);
        // The variant overrides palette, so palette 0's red is drawn.
        s.selectVariant(0);
        s.paintTile(g, 0, 5, 5, 0);
        row(5, 5, RED);
        s.paletteVariant = -1;                          // GameCanvas writes the field directly
        s.paintTile(g, 0, 5, 5, 0);
        row(5, 5, BLUE);

        s.loadPalette(1, bytes(2, 0, 0, 0, 0, 255, 0)); // replaces palette 1 and its cached image
        s.loadPalette(3, bytes(2, 0, 0, 0, 128, 128, 128));
        s.paintTile(g, 0, 5, 5, 0);
        row(5, 5, GREEN);
        s.palette = 3;
        // createImage uses the current palette, 3, and gives an opaque grey.
        Image tile = s.createImage(0);
        assertEquals(1, tile.getWidth());
        int[] p = new int[1];
        tile.getRGB(p, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF808080, p[0]);
        // Module 7 does not exist, and its image has a fully transparent pixel.
        s.createImage(7).getRGB(p, 0, 1, 0, 0, 1, 1);
        assertEquals(0, p[0] >>> 24);

        s.reset();
        s.cacheModules(0, 0, -1, -1);
        // After release, only palette 0 still draws; palettes 1 and 9 draw nothing, as the row
        // check below shows.
        s.release();
        s.palette = 0;
        s.paintTile(canvas(), 0, 5, 5, 0);
        s.palette = 1;
        s.paintTile(g, 0, 6, 5, 0);
        s.palette = 9;
        s.paintTile(g, 0, 7, 5, 0);
        row(5, 5, RED, BG, BG);
    }

    /** Glyphs: ' ' 2 px and '-' 3 px blank, 'A' 4 px red, 'B' 5 px green; all 5 high, line gap 1. */
    static Sprite font() {
        byte[] map = new byte[2 + 35];
        Arrays.fill(map, (byte) -1);
        map[0] = 32;
        map[1] = 35;
        map[2] = 0;
        map[2 + 13] = 1;
        map[2 + 33] = 2;
        map[2 + 34] = 3;
        // charMap is static, so each call to font replaces it for every Sprite.
        Sprite.charMap = map;
        Sprite f = sprite(new int[] {4, 0, 2, 5, 10, 0, 3, 5, 15, 0, 4, 5, 20, 1, 5, 5, 25, 2, 0, 0, 0, 0},
            PALETTES, new int[] {1});
        f.build();
        return f;
    }

    @Test
    public void oneLineTextFollowsTheAnchorAndSetsItsWidth() {
        Sprite f = font();
        assertEquals(5, f.lineHeight);
        assertEquals(1, f.charWidths[0]);
        assertEquals(4, f.charWidths['A']);
        assertEquals(0, f.charWidths['C']);
        f.drawText(canvas(), "AB", 50, 20, Graphics.TOP | Graphics.HCENTER);
        // HCENTER subtracts 9 / 2 = 4 from 50, so 'A' fills x 46 to 49 and 'B' 50 to 54.
        assertEquals(9, Sprite.lastWidth);
        row(20, 45, BG, RED, RED, RED, RED, GREEN, GREEN, GREEN, GREEN, GREEN, BG);
        // RIGHT and BOTTOM put the text's last column at 59 and last row at 39, so x 60 and y 40
        // stay blank.
        f.drawText(canvas(), "AB", 60, 40, Graphics.BOTTOM | Graphics.RIGHT);
        row(39, 50, BG, RED);
        row(35, 59, GREEN, BG);
        row(40, 59, BG);
        f.drawText(canvas(), "A C", 30, 30, Graphics.VCENTER | Graphics.HCENTER);
        // 'A' 4 + space 2 + 'C' 0 = 6; centring on 30 puts 'A' at x 27 to 30 and the top row at
        // 28.
        assertEquals(6, Sprite.lastWidth);
        row(28, 26, BG, RED, RED, RED, RED, BG, BG, BG);
        row(27, 27, BG);
        // Anchor 3 is HCENTER | VCENTER; an empty string still sets lastWidth to 0.
        f.drawText(canvas(), "", 30, 30, 3);
        assertEquals(0, Sprite.lastWidth);
    }

    @Test
    public void wrappedTextBreaksLikeWrapTextAndRevealsAWindow() {
        Sprite f = font();
        // wrapText's words: "AA", " AA", "-AA\n", "\nA": 8 + 10 > 12 breaks before " AA", then
        // "-AA\n" does not fit after it, and '\n' ends that line: 4 lines of lineHeight + gap 6
        String s = "AA AA-AA\nA";
        f.drawText(canvas(), s, 10, 10, 12, Graphics.TOP | Graphics.LEFT);
        assertEquals(24, Sprite.height);
        row(10, 9, BG, RED, RED, RED, RED, RED, RED, RED, RED, BG);
        row(16, 9, BG, RED, RED, RED, RED, RED, RED, RED, RED, BG);   // no leading space
        row(22, 10, BG, BG, BG, RED);                                  // '-' is blank
        row(28, 10, RED, RED, RED, RED, BG);

        // the block (11 px widest, 24 high) centred on 40, 30; align 1 centres each line in it
        f.drawText(canvas(), s, 40, 30, 12, 3);
        // The block spans x 35 to 45 and starts at y 18, so each line sits at the block's left.
        row(18, 34, BG, RED);
        row(24, 34, BG, RED);
        f.align = 1;
        f.drawText(canvas(), s, 40, 30, 12, 3);
        f.align = 0;
        row(18, 35, BG, RED);
        row(36, 37, BG, RED);

        // the reveal window keeps the full layout: chars 0..3 are "AA A", the caret follows the 'A'
        Sprite.textStart = 0;
        Sprite.textEnd = 4;
        // Anchor 20 is TOP | LEFT, as in the first wrapped draw.
        f.drawText(canvas(), s, 10, 10, 12, 20);
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
        row(16, 9, BG, RED, RED, RED, RED, BG);
        row(22, 13, BG);
        assertEquals(14, Sprite.caretX);
        assertEquals(16, Sprite.caretY);

        // measureLine: the absolute range [wordStart, wordEnd), with its leading separator
        Sprite.wordStart = 2;
        Sprite.wordEnd = 5;
        f.measureLine(s);
        // " AA" measures 2 + 4 + 4 = 10.
        assertEquals(10, Sprite.lastWidth);
        Sprite.wordStart = -1;
        Sprite.wordEnd = -1;
        f.measureLine(s);
        // The whole string is 8 + 2 + 8 + 3 + 8 + 4 = 33, so '\n' adds no width.
        assertEquals(33, Sprite.lastWidth);
    }
}
