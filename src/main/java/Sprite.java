/*
 * Parses one packed sprite entry into tables of module sizes and pixel offsets, frame part lists,
 * animation records and ARGB palettes, then draws from them through Graphics. Every drawing path
 * ends in drawModule, which asks image() for the module's Image in the current palette
 * (paletteVariant over palette); image() decodes it from the packed bytes on the first request.
 * Frames are lists of module parts walked by walk(), which either draws them or grows a bounding
 * rectangle over them; an animation record picks a frame and adds an offset and flips. Text calls
 * map each char to a glyph module and measure it with charWidths, which build() fills on first
 * use. They pass their results and the reveal window through static fields, so every font sees the
 * same values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite and font engine. A sprite entry (src/main/data/FORMAT.md) holds modules (run-length
 * packed palette-indexed pixels, index 0 transparent), frames made of module parts, animations and
 * palettes. Modules become Images per palette on first use; release() drops the packed pixels so
 * only the palettes already turned into Images stay drawable. A font is a sprite whose modules are
 * the glyphs of the shared character map Sprite.charMap.
 */
public class Sprite {
    /** The character map shared by the fonts: u8 first, u8 count [, count x u8 glyph]. */
    public static byte[] charMap;
    public static int[] frames = new int[1];
    /** Results of the text calls: width of the last line measured, block height, reveal caret. */
    public static int lastWidth, height, caretX, caretY;
    /** Reveal window of the wrapped text and the measured range of measureLine; -1 = whole string. */
    public static int textStart = -1, textEnd = -1, wordStart = -1, wordEnd = -1;
    /** palette draws everything; paletteVariant >= 0 replaces it; align 1 centres wrapped lines. */
    public int palette, paletteVariant = -1, align, lineHeight;
    /** charWidths[c] = advance of char c, [0] = the line gap; frameData = 5-byte animation records. */
    public byte[] charWidths, frameCounts, frameData;
    /**
     * frameOffsets[a] is the index of animation a's first record in frameData, counted in 5-byte
     * records.
     */
    public int[] frameOffsets;

    private byte[] raw;          // the entry; module pixels are read from it until release()
    private int[] modW, modH, modOff;
    private byte[] frameBytes;   // the frame block of the entry: n, n x {module, dx, dy, flags}
    private int[] frameStart;    // offset of each frame's n in frameBytes
    private int[][] pals;        // ARGB colours of each palette
    private Image[][] cache;     // [palette][module], filled on first use
    private int lineGap;
    private int lineNo, widest;  // state of the current wrapped-text pass

    public Sprite() {
        clear();
    }

    private void clear() {
        raw = null;
        modW = modH = modOff = frameStart = frameOffsets = new int[0];
        frameBytes = frameCounts = frameData = new byte[0];
        pals = new int[0][];
        cache = new Image[0][];
        lineGap = 0;
    }

    private static int u16(byte[] d, int p) {
        return (d[p] & 255) | (d[p + 1] & 255) << 8;
    }

    /** Reads one sprite entry at o; null or a broken entry leaves an empty sprite. */
    public void load(byte[] d, int o) {
        clear();
        if (d == null) {
            return;
        }
        try {
            // u16 is little-endian: bytes 0x34, 0x12 read as 0x1234. Each module is a u8 width, a
            // u8 height, then its packed pixels.
            int p = o, n = u16(d, p);
            p += 2;
            int[] w = new int[n], h = new int[n], off = new int[n];
            for (int m = 0; m < n; m++) {
                w[m] = d[p] & 255;
                h[m] = d[p + 1] & 255;
                off[m] = p + 2;
                // With no output array, unpack only walks the runs, which gives the start of the
                // next module without decoding any pixels.
                p = unpack(d, p + 2, w[m] * h[m], null, null);
            }
            n = u16(d, p);
            p += 2;
            int[] fs = new int[n];
            int first = p;
            for (int f = 0; f < n; f++) {
                // Frame starts are relative to first because frameBytes is copied from there; a
                // frame of 2 parts takes 1 + 4 * 2 = 9 bytes, so the next frame starts 9 later.
                fs[f] = p - first;
                p += 1 + 4 * (d[p] & 255);
            }
            byte[] fb = new byte[p - first];
            System.arraycopy(d, first, fb, 0, fb.length);
            n = u16(d, p);
            p += 2;
            byte[] counts = new byte[n];
            int[] offsets = new int[n];
            int records = 0;
            for (int a = 0; a < n; a++) {
                counts[a] = d[p++];
                offsets[a] = records;
                // Offsets count records, not bytes: with counts 3 and 2, the second animation
                // starts at record 3, which is byte 15.
                records += counts[a] & 255;
            }
            byte[] fd = new byte[records * 5];
            System.arraycopy(d, p, fd, 0, fd.length);
            p += fd.length;
            // From here n is the palette count, and it also sizes cache below.
            n = d[p++] & 255;
            int[][] pl = new int[n][];
            for (int i = 0; i < n; i++) {
                pl[i] = readPalette(d, p);
                p += 1 + 3 * pl[i].length;
            }
            // The fields change only after the whole entry has parsed, so a read past the end
            // throws into the catch before anything is half set.
            raw = d;
            modW = w;
            modH = h;
            modOff = off;
            frameStart = fs;
            frameBytes = fb;
            frameCounts = counts;
            frameOffsets = offsets;
            frameData = fd;
            pals = pl;
            cache = new Image[n][];
            // The line gap is an optional trailing byte; without it, fonts use 0.
            lineGap = p < d.length ? d[p] & 255 : 0;
        } catch (Exception e) {
            System.out.println("Sprite.load()");
            e.printStackTrace();
            clear();
        }
    }

    private static int[] readPalette(byte[] d, int p) {
        int[] c = new int[d[p] & 255];
        for (int i = 0; i < c.length; i++) {
            int q = p + 1 + 3 * i;
            // Each colour is three bytes r, g, b, made fully opaque.
            c[i] = 0xFF000000 | (d[q] & 255) << 16 | (d[q + 1] & 255) << 8 | (d[q + 2] & 255);
        }
        return c;
    }

    /**
     * Unpacks n run-length packed palette indexes at d[p] into out as colours of pal (index 0 and
     * indexes past the palette are transparent); with out null it only skips them. Returns the end.
     */
    private static int unpack(byte[] d, int p, int n, int[] out, int[] pal) {
        // A control byte c of 128 or more starts c & 127 literal indexes of one byte each; below
        // 128 it repeats the next byte c times and then steps over that byte. Example: 03 05 82 01
        // 02 gives 5, 5, 5, 1, 2.
        int k = 0;
        while (k < n && p < d.length) {
            int c = d[p++] & 255;
            boolean literal = c >= 128;
            for (int run = c & 127; run > 0 && p < d.length; run--, k++) {
                int i = d[literal ? p++ : p] & 255;
                // k can count past n when a run is longer than what is left; those pixels are
                // consumed but not written.
                if (out != null && k < n) {
                    out[k] = i > 0 && i < pal.length ? pal[i] : 0;
                }
            }
            if (!literal) {
                p++;
            }
        }
        return p;
    }

    /** Font metrics: charWidths from the glyph modules and the char map, lineHeight = tallest module. */
    public void build() {
        // All glyphs share one line height, the tallest module, so lines stay evenly spaced.
        lineHeight = 0;
        for (int m = 0; m < modH.length; m++) {
            lineHeight = Math.max(lineHeight, modH[m]);
        }
        if (charWidths == null) {
            charWidths = new byte[256];
        }
        // Slot 0 holds the line gap, since width() never measures char 0.
        charWidths[0] = (byte) lineGap;
        for (int c = 1; c < 256; c++) {
            int m = glyph(c);
            charWidths[c] = (byte) (m >= 0 && m < modW.length ? modW[m] : 0);
        }
    }

    /** The glyph module of char c in the shared map, or -1; without a map glyph = c - 32. */
    private static int glyph(int c) {
        byte[] map = charMap;
        if (map == null || map.length < 2) {
            // Without a map the modules follow ASCII from space, so 'A' (65) is module 33; control
            // chars give negative modules, which build() turns into width 0.
            return c - 32;
        }
        // map[0] is the first char and map[1] how many follow; with map {32, 96}, 'A' is index 33.
        int i = c - (map[0] & 255);
        if (i < 0 || i >= (map[1] & 255)) {
            return -1;
        }
        // A two-byte map numbers the modules in char order; a longer map looks each index up, and
        // a byte 0xFF (-1) marks a char without a glyph.
        if (map.length == 2) {
            return i;
        }
        return 2 + i < map.length && map[2 + i] != -1 ? map[2 + i] & 255 : -1;
    }

    /** Pre-renders modules first..last (-1 = to the end) in palette pal; x is unused. */
    public void cacheModules(int pal, int first, int last, int x) {
        if (last < 0 || last >= modW.length) {
            last = modW.length - 1;
        }
        // Filling the cache before release() keeps these modules drawable afterwards.
        for (int m = Math.max(first, 0); m <= last; m++) {
            image(pal, m);
        }
    }

    /** Drops the Images of palette pal (-1 = all) for modules first..last (-1 = to the end). */
    public void reset(int pal, int first, int last) {
        // Rows never made are null and are skipped; a pal past the last palette matches nothing.
        for (int p = 0; p < cache.length; p++) {
            if (cache[p] != null && (pal < 0 || pal == p)) {
                int end = last < 0 || last >= cache[p].length ? cache[p].length - 1 : last;
                for (int m = Math.max(first, 0); m <= end; m++) {
                    // Once release() has run, dropped Images cannot be rebuilt, so these modules
                    // stop drawing.
                    cache[p][m] = null;
                }
            }
        }
    }

    public void reset() {
        reset(-1, 0, -1);
    }

    /** Frees the packed pixels: only the Images made so far stay drawable. */
    public void release() {
        // After this, image() returns null for every module that is not already cached in the
        // palette asked for.
        raw = null;
    }

    /** Stores a stand-alone palette entry (u8 C, C x rgb) as palette i. */
    public void loadPalette(int i, byte[] d) {
        // The entry must hold all C colours: C = 2 needs at least 7 bytes.
        if (i < 0 || d == null || d.length < 1 || d.length < 1 + 3 * (d[0] & 255)) {
            return;
        }
        // Both arrays grow together to i + 1 and keep the earlier palettes and their Images,
        // because image() indexes them in step.
        if (i >= pals.length) {
            int[][] p = new int[i + 1][];
            System.arraycopy(pals, 0, p, 0, pals.length);
            pals = p;
            Image[][] c = new Image[i + 1][];
            System.arraycopy(cache, 0, c, 0, cache.length);
            cache = c;
        }
        pals[i] = readPalette(d, 0);
        // Images made from slot i's old colours are dropped; they can be remade only while the
        // packed pixels still exist.
        cache[i] = null;
    }

    public void selectVariant(int n) {
        paletteVariant = n;
    }

    /** A new Image of module id in the current palette; blank transparent if there is none. */
    public Image createImage(int id) {
        // image() returns the cached object, so repeated calls give the same Image.
        Image im = image(drawPalette(), id);
        // The fallback's one pixel is 0, which is fully transparent.
        return im != null ? im : Image.createRGBImage(new int[1], 1, 1, true);
    }

    private int drawPalette() {
        return paletteVariant >= 0 ? paletteVariant : palette;
    }

    /** Module m in palette pal: the cached Image, made now while the pixels exist, or null. */
    private Image image(int pal, int m) {
        if (pal < 0 || pal >= cache.length || m < 0 || m >= modW.length) {
            return null;
        }
        Image[] c = cache[pal];
        if (c != null && c[m] != null) {
            return c[m];
        }
        int w = modW[m], h = modH[m];
        // createRGBImage rejects a zero width or height, and without raw there are no pixels to
        // decode.
        if (raw == null || pals[pal] == null || w == 0 || h == 0) {
            return null;
        }
        int[] argb = new int[w * h];
        unpack(raw, modOff[m], w * h, argb, pals[pal]);
        if (c == null) {
            // A palette's row is made when its first module is requested, and it is sized for all
            // modules.
            c = cache[pal] = new Image[modW.length];
        }
        return c[m] = Image.createRGBImage(argb, w, h, true);
    }

    /** Draws module m with its top-left at x, y; flags bit 0 mirrors it left-right, bit 1 top-bottom. */
    private void drawModule(Graphics g, int m, int x, int y, int flags) {
        Image im = image(drawPalette(), m);
        if (im == null) {
            return;
        }
        if ((flags & 3) == 0) {
            g.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // lcdui.game.Sprite transforms: 2 = TRANS_MIRROR, 1 = TRANS_MIRROR_ROT180, 3 = TRANS_ROT180
            g.drawRegion(im, 0, 0, modW[m], modH[m], (flags & 1) << 1 | (flags >> 1 & 1), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Walks the parts of frame f placed at ox, oy and mirrored about that point by flags. With g it
     * draws them (pixels, shift 0); otherwise it grows rect r over them (shift 8: 1/256 px).
     */
    private void walk(Graphics g, int[] r, int f, int ox, int oy, int flags, int shift) {
        if (f < 0 || f >= frameStart.length) {
            return;
        }
        int p = frameStart[f], n = frameBytes[p++] & 255;
        // Each part is 4 bytes: module, signed dx, signed dy, flags. The bound check stops the
        // loop at a truncated frame.
        for (; n > 0 && p + 3 < frameBytes.length; n--, p += 4) {
            int m = frameBytes[p] & 255;
            if (m >= modW.length) {
                continue;
            }
            int x = frameBytes[p + 1], y = frameBytes[p + 2], w = modW[m], h = modH[m];
            if ((flags & 1) != 0) {
                // Mirroring is about the origin: a part at dx 2 with width 10 spans 2..12 and
                // flips to -12..-2.
                x = -x - w;
            }
            if ((flags & 2) != 0) {
                y = -y - h;
            }
            if (g != null) {
                // The part's own flips are XORed with the frame's, so a part that is already
                // mirrored draws unmirrored in a mirrored frame.
                drawModule(g, m, ox + x, oy + y, frameBytes[p + 3] ^ flags);
            } else {
                // In bounds mode ox and oy are already in 1/256 px, so only the part offsets are
                // shifted; in x + w << shift the sum is shifted, because + binds tighter.
                r[0] = Math.min(r[0], ox + (x << shift));
                r[1] = Math.min(r[1], oy + (y << shift));
                r[2] = Math.max(r[2], ox + (x + w << shift));
                r[3] = Math.max(r[3], oy + (y + h << shift));
            }
        }
    }

    /** Draws frame f with its origin at x + dx, y + dy; -1 or out of range draws nothing. */
    public void paintFrame(Graphics g, int f, int x, int y, int flags, int dx, int dy) {
        walk(g, null, f, x + dx, y + dy, flags, 0);
    }

    /** Draws record f of animation a: its frame moved by its dx, dy and flipped by its flags too. */
    public void paintAnimFrame(Graphics g, int a, int f, int x, int y, int flags, int dx, int dy) {
        if (a < 0 || a >= frameCounts.length || f < 0 || f >= (frameCounts[a] & 255)) {
            return;
        }
        // Each record is 5 bytes; bytes 0, 2, 3 and 4 are read as frame, signed dx, signed dy and
        // flags, and the flags are XORed onto the caller's.
        int p = (frameOffsets[a] + f) * 5;
        paintFrame(g, frameData[p] & 255, x + frameData[p + 2], y + frameData[p + 3], flags ^ (frameData[p + 4] & 255), dx, dy);
    }

    public void paintTile(Graphics g, int m, int x, int y, int flags) {
        drawModule(g, m, x, y, flags);
    }

    /** rect = left, top, right, bottom of frame f at x, y (1/256 px); an empty frame gives x, y, x, y. */
    public void computeBounds(int[] r, int f, int x, int y, int flags, int dx, int dy) {
        if (r == null || r.length < 4) {
            return;
        }
        // x and y come in 1/256 px, while dx and dy come in pixels. Example: a part at dx -4 with
        // width 8 and x 0 gives left -1024 and right 1024.
        x += dx << 8;
        y += dy << 8;
        // Starting the rectangle inverted lets the first part set every side; if no part was
        // walked, left stays above right, which the check below catches.
        r[0] = r[1] = Integer.MAX_VALUE;
        r[2] = r[3] = Integer.MIN_VALUE;
        walk(null, r, f, x, y, flags, 8);
        if (r[0] > r[2]) {
            r[0] = r[2] = x;
            r[1] = r[3] = y;
        }
    }

    /** Width in pixels of chars a..b-1 of s. */
    private int width(String s, int a, int b) {
        if (charWidths == null) {
            // Metrics are built on the first measurement, so a font needs charMap set before its
            // first text call.
            build();
        }
        int w = 0;
        for (int k = a; k < b; k++) {
            char c = s.charAt(k);
            // Chars outside 1..255 add no width.
            if (c > 0 && c < 256) {
                w += charWidths[c] & 255;
            }
        }
        return w;
    }

    private static int anchorX(int x, int w, int anchor) {
        // HCENTER moves left by half the width (x 100 and w 30 give 85), RIGHT by the whole width;
        // otherwise x is the left edge.
        return (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int anchorY(int y, int h, int anchor) {
        // BASELINE is handled like BOTTOM: the text's bottom edge sits at y.
        return (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - h : y;
    }

    /** Draws chars a..b-1 of s from x, y, only those in the reveal window; the caret follows them. */
    private void drawChars(Graphics g, String s, int a, int b, int x, int y) {
        for (int k = a; k < b; k++) {
            char c = s.charAt(k);
            // A textStart below 0 shows everything; otherwise only [textStart, textEnd) is shown,
            // with no end when textEnd is below 0.
            boolean shown = textStart < 0 || k >= textStart && (textEnd < 0 || k < textEnd);
            if (shown) {
                drawModule(g, glyph(c), x, y, 0);
            }
            // Hidden chars still advance x, so showing more text never moves what is already
            // shown.
            x += c > 0 && c < 256 ? charWidths[c] & 255 : 0;
            if (shown) {
                // The caret ends just right of the last shown char, on its line.
                caretX = x;
                caretY = y;
            }
        }
    }

    /** One line of text at the anchor point; sets lastWidth. */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            s = "";
        }
        int w = lastWidth = width(s, 0, s.length());
        drawChars(g, s, 0, s.length(), anchorX(x, w, anchor), anchorY(y, lineHeight, anchor));
    }

    /**
     * Text wrapped in width, placed as a block (widest line x lines * pitch) by the anchor; lines
     * start at the block's left, or are centred in it when align is 1. Sets height and the caret.
     */
    public void drawText(Graphics g, String s, int x, int y, int width, int anchor) {
        if (s == null) {
            s = "";
        }
        lineNo = widest = 0;
        // A first measuring pass finds the line count and the widest line, which the anchoring and
        // centring need before any line is drawn.
        wrap(null, s, width, 0, 0);
        // Example: 3 lines with lineHeight 10 and lineGap 2 give a block 36 px high.
        height = lineNo * (lineHeight + lineGap);
        // The caret starts at the block's top-left and stays there if no char is shown.
        caretX = x = anchorX(x, widest, anchor);
        caretY = y = anchorY(y, height, anchor);
        // lineNo restarts so that the drawing pass places lines from the block's top.
        lineNo = 0;
        wrap(g, s, width, x, y);
    }

    /**
     * Breaks s into lines exactly where GameCanvas.wrapText counts them: a word runs from one ' ' or
     * '-' to the next (with its leading separator) and goes to a new line when the line passes
     * width; '\n' always ends a line. Each line is measured (g null) or drawn.
     */
    private void wrap(Graphics g, String s, int width, int x, int y) {
        int n = s.length(), start = 0, word = 0, lineW = 0;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // A word ends at each separator and at the last char; word holds the previous
            // separator's index, so the word's width includes that separator.
            if (c == ' ' || c == '-' || i == n - 1) {
                int w = width(s, word, i == n - 1 ? n : i);
                // Example with 5 px chars, width 20 and "ab cd": at the space lineW is 10; at the
                // end " cd" adds 15, and 25 > 20, so "ab" is emitted and " cd" starts the next
                // line, where line() drops its space.
                if ((lineW += w) > width) {
                    line(g, s, start, word, x, y);
                    start = word;
                    lineW = w;
                }
                word = i;
            }
            if (c == '\n') {
                // The word before the newline can still overflow; it then moves to a line of its
                // own, and the newline ends that line with the '\n' char included.
                if (lineW + width(s, word, i + 1) > width) {
                    line(g, s, start, word, x, y);
                    start = word;
                }
                line(g, s, start, i + 1, x, y);
                start = i + 1;
                word = i;
                lineW = 0;
            }
        }
        // An empty string still makes one empty line, so height is one line, not 0.
        if (start < n || lineNo == 0) {
            line(g, s, start, n, x, y);
        }
    }

    /** Line lineNo of a block: chars a..b-1 without a leading space. */
    private void line(Graphics g, String s, int a, int b, int x, int y) {
        // Only one leading space is dropped: the separator that a wrapped word carries over.
        if (a < b && s.charAt(a) == ' ') {
            a++;
        }
        int w = width(s, a, b);
        if (g == null) {
            widest = Math.max(widest, w);
        } else {
            // With align 1, widest 80 and w 50, the line starts 15 px right of x; widest comes
            // from the measuring pass, so wrap must run with g null first.
            drawChars(g, s, a, b, align == 1 ? x + (widest - w) / 2 : x, y + lineNo * (lineHeight + lineGap));
        }
        lineNo++;
    }

    /** Width of s, or of chars [wordStart, wordEnd) when wordStart >= 0, into lastWidth. */
    public int measureLine(String s) {
        int n = s == null ? 0 : s.length();
        // The bounds clamp to the string: wordStart 2 with wordEnd -1 measures from char 2 to the
        // end.
        int a = wordStart >= 0 ? Math.min(wordStart, n) : 0;
        int b = wordStart >= 0 && wordEnd >= 0 ? Math.min(wordEnd, n) : n;
        return lastWidth = n == 0 ? 0 : width(s, a, b);
    }

    /** Blends each of R, G, B from a (w = 0) to b (w = max). */
    public static int blendColor(int a, int b, int w, int max) {
        if (max == 0) {
            return a;
        }
        int c = 0;
        // Only the low 24 bits are blended, so the result's alpha byte is 0; only the max 0 case
        // returns a whole.
        for (int shift = 0; shift < 24; shift += 8) {
            int ca = a >> shift & 255, cb = b >> shift & 255;
            // Per channel: red from 0 to 255 at w 1 of max 4 gives (0 * 3 + 255) / 4 = 63, rounded
            // down.
            c |= (ca * (max - w) + cb * w) / max << shift;
        }
        return c;
    }
}
