/*
 * Packs the game's plain-text sources into binary resource libraries, one output file per library
 * named in LIBS. main first sizes every library's entry slots, then art fills the art entries and
 * records each sprite in sprites, table builds the text tables, and stage reads each stage file.
 * Stages must come after art, because their tile checks read the tile-set sprites and collision
 * bytes that art stored. put is the single path into the slots and refuses a second write. Every
 * parse step sets the shared file and line so bad and need can name the source line, and the first
 * Bad ends the run with exit status 1.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the game's resource libraries from the plain-text sources in src/main/data:
 * `java src/build/Pack.java src/main/data target/classes`. Layouts: src/main/data/FORMAT.md.
 *
 * art.txt            every sprite, font, palette, tile set, collision table, the char map and the sounds,
 *                    each under a header [LIB ENTRY KIND] (the file's top comment gives the directives)
 * text0/1/2.txt      text tables 0 (/d1 3-4), 1 (/d2 1-2) and 2 (/d2 3-4): lines "ID TEXT"
 * stages/stageL.txt  stage L (0-9): /l0a L (map header) and 10+L (RLE map); /l0b L (objects),
 *                    10+L (scripts), 20+L and 30+L (text table 3)
 *
 * Every entry of every library must be filled, and the checks below fail the build with the file
 * and line at fault.
 */
public class Pack {
    // GameCanvas.stageStyles: the style (tile set, sprites, player) of each stage
    static final int[] STYLES = {3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
    // object kinds 0..34: bit s set = usable in style s (0 = avoid)
    static final int[] KIND_STYLES = {13, 13, 13, 13, 13, 13, 15, 13, 15, 13, 15, 15, 15, 13, 15, 13, 13, 0,
            13, 13, 15, 13, 0, 13, 13, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Each string is 'NAME COUNT': main splits it to size that library's slot array, and the same
     * order decides the order in which the files are written.
     */
    static final String[] LIBS = {"d1 6", "d2 9", "s 36", "s5 3", "s2 29", "t0 1", "t1 1", "t2 1", "t3 1",
            "m1 3", "m2 2", "m3 2", "m4 1", "l0a 20", "l0b 40"};
    // script mnemonics: name, opcode, operands (b = u8, z = a 0 byte not written in the source,
    // w = s16, l = u32)
    static final String[] OPS = {"camera 0B wwb", "spawn 15 bzbwwb", "remove 16 b", "setflags 17 bl",
            "clearflags 18 bl", "loop 19 bbb", "anim 1A bb", "animvar 1B bbb", "stop 1D b", "place 1E bww",
            "mode 21 bb", "waitidle 29 b", "wait 2A b", "cmd 2B bb", "var 2E bb"};

    /**
     * Library name to its entry slots; a null slot is unfilled, and main refuses to write a
     * library that has any null or empty slot.
     */
    static final Map<String, byte[][]> libs = new HashMap<>();
    /**
     * Sprites parsed from art.txt, keyed 'LIB FIRSTENTRY' (for instance 't3 0'), kept so a later
     * copy line and the stage tile checks can read their modules.
     */
    static final Map<String, Spr> sprites = new HashMap<>();
    /**
     * Set by read and by each parsing loop; bad builds its message from them, so they must name
     * the current source line before any check runs.
     */
    static String file;
    static int line;
    /**
     * The char map's first code and count; the defaults span codes 32 to 126. A charmap range line
     * changes them, and font glyph and space lines use whatever values are current, so the charmap
     * entry has to come before the fonts in art.txt.
     */
    static int charFirst = 32, charCount = 95;

    /**
     * Unchecked, so the parse methods need no throws clause; main catches it, prints the message
     * and exits with status 1.
     */
    static class Bad extends RuntimeException {
        Bad(String m) { super(m); }
    }

    /**
     * The message is prefixed 'file:line: ' from the shared fields, so it points at the source
     * line being parsed when the check failed.
     */
    static Bad bad(String m) {
        return new Bad(file + ":" + line + ": " + m);
    }

    static void need(boolean ok, String m) {
        if (!ok) throw bad(m);
    }

    public static void main(String[] args) throws Exception {
        Path src = Path.of(args[0]), out = Path.of(args[1]);
        try {
            // Every slot array is allocated first, so put can check entry numbers and duplicates
            // against the declared counts.
            for (String l : LIBS) {
                String[] p = l.split(" ");
                libs.put(p[0], new byte[Integer.parseInt(p[1])][]);
            }
            art(src.resolve("art.txt"));
            put("d1", 3, table(read(src.resolve("text0.txt")), 0, 0));
            put("d2", 1, table(read(src.resolve("text1.txt")), 0, 1));
            put("d2", 3, table(read(src.resolve("text2.txt")), 0, 2));
            // Stages 0 to 9; stage L fills its entries L, 10+L, 20+L and 30+L of /l0a and /l0b.
            for (int s = 0; s < 10; s++) stage(src.resolve("stages/stage" + s + ".txt"), s);
            Files.createDirectories(out);
            for (String l : LIBS) {
                String name = l.split(" ")[0];
                byte[][] e = libs.get(name);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                // Each library is a little-endian u16 of count + 1, then count + 1 u32 offsets
                // starting at 0, each the end of an entry within the data, then the entries back
                // to back. For entries of 3 and 5 bytes: 03 00, offsets 0, 3, 8, then the 8 data
                // bytes.
                u16(o, e.length + 1);
                int off = 0;
                u32(o, 0);
                for (int k = 0; k < e.length; k++) {
                    // Built directly rather than with bad, because file and line still point at
                    // the last stage file read.
                    if (e[k] == null || e[k].length == 0)
                        throw new Bad("/" + name + " entry " + k + " is missing or empty: give it in art.txt");
                    u32(o, off += e[k].length);
                }
                for (byte[] b : e) o.write(b);
                Files.write(out.resolve(name), o.toByteArray());
            }
        } catch (Bad e) {
            System.err.println("Pack: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Stores the contents in consecutive slots from entry on, so put("d1", 3, data, offsets) fills
     * entries 3 and 4. The whole range must fit the library, and each slot is checked for an
     * earlier value just before it is written.
     */
    static void put(String lib, int entry, byte[]... contents) {
        byte[][] e = libs.get(lib);
        need(e != null && entry >= 0 && entry + contents.length <= e.length, "no entry " + entry + " in /" + lib);
        for (byte[] d : contents) {
            if (e[entry] != null) throw bad("/" + lib + " entry " + entry + " is given twice");
            e[entry++] = d;
        }
    }

    /** The source lines, with comment lines (first non-blank char '#') and blank lines as null. */
    static List<String> read(Path p) throws Exception {
        // Sets the shared file name for error messages; callers set line themselves.
        file = p.toString();
        List<String> r = new ArrayList<>();
        for (String s : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            String t = s.strip();
            // The nulls keep the list aligned with the file, so index line - 1 is always source
            // line line. Kept lines lose only trailing blanks, so a leading '[' still marks a
            // header and an indented one does not.
            r.add(t.isEmpty() || t.startsWith("#") ? null : s.stripTrailing());
        }
        return r;
    }

    /**
     * Parses with Long.decode, so decimal, 0x or # hex, a sign and a leading 0 for octal are all
     * accepted ('010' is 8), then checks lo..hi inclusive. The cast to int turns values above
     * Integer.MAX_VALUE, allowed only for u32 operands, negative while keeping their low 32 bits,
     * which is all u32 writes.
     */
    static int num(String s, long lo, long hi) {
        long v;
        try {
            v = Long.decode(s);
        } catch (NumberFormatException e) {
            throw bad("'" + s + "' is not a number");
        }
        if (v < lo || v > hi) throw bad(s + " is outside " + lo + ".." + hi);
        return (int) v;
    }

    // ------------------------------------------------------------------ art.txt

    static class Spr {
        List<int[]> modules = new ArrayList<>();   // w, h, colour, box x, y, w, h
        List<int[]> frames = new ArrayList<>();    // parts: module, dx, dy, flags, ...
        List<int[]> anims = new ArrayList<>();     // frame of each record
        List<int[]> palettes = new ArrayList<>();  // rgb of colours 1..n
        /**
         * When set it is written as one trailing byte after the palettes; -1 leaves it out.
         */
        int gap = -1;
    }

    /**
     * Parses art.txt entry by entry: a header names the library, the entry range and the kind, and
     * the lines after it build up sp or bytes until the next header, which flushes the finished
     * entry into every slot of the range.
     */
    static void art(Path p) throws Exception {
        List<String> lines = read(p);
        String lib = null, kind = null;
        int first = 0, last = 0;
        Spr sp = null;
        byte[] bytes = null;
        for (line = 1; line <= lines.size() + 1; line++) {
            // One extra pass with a synthetic '[end]' header flushes the last entry; the break
            // below stops there.
            String s = line <= lines.size() ? lines.get(line - 1) : "[end]";
            if (s == null) continue;
            String[] t = s.trim().split("\\s+");
            if (s.startsWith("[")) {
                if (lib != null) {
                    // Palettes, sprites and fonts are encoded from sp at flush time, midi entries
                    // get the fixed silent file, and bytes and charmap entries use the bytes the
                    // last data line left.
                    byte[] d = kind.equals("palette") ? palette(sp.palettes)
                            : kind.equals("sprite") || kind.equals("font") ? sprite(sp, kind.equals("font"))
                            : kind.equals("midi") ? midi() : bytes;
                    if (d == null || d.length == 0) throw bad("the entry above is empty");
                    // Every slot of a range such as 2-4 receives the same array.
                    for (int k = first; k <= last; k++) put(lib, k, d);
                    // Only the range's first entry is recorded, so copy lines and the stage tile
                    // checks must name that entry.
                    if (sp != null) sprites.put(lib + " " + first, sp);
                }
                if (s.startsWith("[end]")) break;
                String[] h = s.substring(1, s.indexOf(']')).trim().split("\\s+");
                if (h.length != 3 || !h[0].startsWith("/")) throw bad("a header is [/LIB ENTRY KIND]");
                lib = h[0].substring(1);
                // ENTRY is N or N-M; M defaults to N and may not be below it.
                String[] r = h[1].split("-");
                first = num(r[0], 0, 255);
                last = r.length > 1 ? num(r[1], first, 255) : first;
                kind = h[2];
                sp = kind.matches("sprite|font|palette") ? new Spr() : null;
                bytes = null;
                if (sp == null && !kind.matches("bytes|charmap|midi")) throw bad("unknown kind " + kind);
                continue;
            }
            if (lib == null) throw bad("a line before the first [/LIB ENTRY KIND] header");
            String directive = t[0];
            int rep = 1;
            // A directive such as frame*3 repeats its line's effect 3 times (1 to 255); module,
            // box, frame and anim lines honour the count.
            if (directive.contains("*")) {
                rep = num(directive.substring(directive.indexOf('*') + 1), 1, 255);
                directive = directive.substring(0, directive.indexOf('*'));
            }
            // A later bytes line replaces an earlier one in the same entry, so only the last
            // counts; each value may be -128..255, so signed and unsigned forms give the same
            // byte.
            if (kind.equals("bytes") && directive.equals("bytes")) {
                bytes = new byte[t.length - 1];
                for (int i = 1; i < t.length; i++) bytes[i - 1] = (byte) num(t[i], -128, 255);
            } else if (kind.equals("charmap") && directive.equals("range")) {
                // For 'range 32 126' charCount is 95; the entry's two bytes are the first code and
                // the count.
                charFirst = num(t[1], 1, 255);
                charCount = num(t[2], charFirst, 255) - charFirst + 1;
                bytes = new byte[] {(byte) charFirst, (byte) charCount};
            } else if (sp == null) {
                throw bad("'" + directive + "' is not a line of a " + kind + " entry");
            } else if (directive.equals("palette")) {
                int[] c = new int[t.length - 1];
                for (int i = 1; i < t.length; i++) {
                    if (!t[i].matches("[0-9A-Fa-f]{6}")) throw bad("a colour is RRGGBB: " + t[i]);
                    c[i - 1] = Integer.parseInt(t[i], 16);
                }
                sp.palettes.add(c);
            } else if (directive.equals("module") || directive.equals("glyph") || directive.equals("box")) {
                // n counts tokens including the directive: 'module W H COLOUR' is 4 and 'box W H
                // COLOUR DX DY' is 6; either may add X Y BOXW BOXH, and any ' : ' suffix, a
                // glyph's char list, is cut off first.
                int n = directive.equals("box") ? 6 : 4;
                int colon = s.indexOf(" : ");
                String[] v = (colon < 0 ? s : s.substring(0, colon)).trim().split("\\s+");
                need(v.length == n || v.length == n + 4,
                        "expected " + directive + " W H COLOUR" + (n == 6 ? " DX DY" : "") + " [X Y BOXW BOXH]");
                // m holds W, H, COLOUR and the filled box; without explicit box values the box is
                // the whole module from 0,0.
                int[] m = {num(v[1], 1, 255), num(v[2], 1, 255), num(v[3], 0, 255), 0, 0, 0, 0};
                if (v.length > n) {
                    for (int i = 0; i < 4; i++) m[3 + i] = num(v[n + i], 0, 255);
                } else {
                    m[5] = m[0];
                    m[6] = m[1];
                }
                // The loop below pads the module list to one 1x1 colour-0 module per char of the
                // char map, so each char's module sits at index code - charFirst; glyph lines then
                // overwrite chosen slots.
                if (directive.equals("glyph")) {
                    while (sp.modules.size() < charCount) sp.modules.add(new int[] {1, 1, 0, 0, 0, 0, 0});
                    String chars = colon < 0 ? null : s.substring(colon + 3).replace(" ", "");
                    // Without a char list the glyph sets every char; with one, as in 'glyph 5 7 1
                    // : A B C', only those chars. Space is always skipped, as the space line sets
                    // it.
                    for (int c = charFirst; c < charFirst + charCount; c++)
                        if (c != ' ' && (chars == null || chars.indexOf(c) >= 0)) sp.modules.set(c - charFirst, m);
                } else {
                    for (int i = 0; i < rep; i++) {
                        sp.modules.add(m);
                        // A box line adds the module and a one-part frame that shows just that
                        // module at DX,DY with flags 0.
                        if (n == 6) sp.frames.add(new int[] {sp.modules.size() - 1, num(v[4], -128, 127),
                                num(v[5], -128, 127), 0});
                    }
                }
            } else if (directive.equals("space")) {
                // Space needs a code inside the char map and the padded module list, so it must
                // follow at least one glyph line; it gets a blank W x H module.
                need(' ' >= charFirst && ' ' < charFirst + charCount && sp.modules.size() == charCount,
                        "space comes after the glyph lines");
                sp.modules.set(' ' - charFirst, new int[] {num(t[1], 1, 255), num(t[2], 1, 255), 0, 0, 0, 0, 0});
            } else if (directive.equals("frame")) {
                // Each part is MODULE,DX,DY[,FLAGS] stored as four ints, a missing FLAGS staying
                // 0; the module is 0..255, the offsets -128..127 and the flags at most 3.
                int[] f = new int[(t.length - 1) * 4];
                for (int i = 1; i < t.length; i++) {
                    String[] q = t[i].split(",");
                    need(q.length == 3 || q.length == 4, "a frame part is MODULE,DX,DY[,FLAGS]: " + t[i]);
                    for (int j = 0; j < q.length; j++)
                        f[(i - 1) * 4 + j] = num(q[j], j == 0 ? 0 : -128, j == 0 ? 255 : j == 3 ? 3 : 127);
                }
                // The same array is added rep times; sprite only reads frames, so sharing it is
                // harmless.
                for (int i = 0; i < rep; i++) sp.frames.add(f);
            } else if (directive.equals("anim")) {
                int[] a = new int[t.length - 1];
                if (a.length == 0) throw bad("an animation needs at least one frame");
                for (int i = 1; i < t.length; i++) a[i - 1] = num(t[i], 0, 255);
                for (int i = 0; i < rep; i++) sp.anims.add(a);
            } else if (directive.equals("gap")) {
                sp.gap = num(t[1], 0, 255);
            } else if (directive.equals("copy")) {
                // Turns '/LIB ENTRY' into the key 'LIB ENTRY', so the source sprite must come
                // earlier in art.txt and be named by the first entry of its range. Its modules,
                // frames and anims are appended after any already given; palettes are not copied.
                Spr o = sprites.get(t[1].substring(1) + " " + t[2]);
                if (o == null) throw bad("copy names a sprite defined above: copy /LIB ENTRY");
                sp.modules.addAll(o.modules);
                sp.frames.addAll(o.frames);
                sp.anims.addAll(o.anims);
                sp.gap = o.gap;
            } else {
                throw bad("unknown line '" + directive + "'");
            }
        }
    }

    /**
     * A palette entry must hold exactly one palette line, written in the same form as a sprite's
     * palettes.
     */
    static byte[] palette(List<int[]> pals) {
        if (pals.size() != 1) throw bad("a palette entry holds one palette line");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        pal(o, pals.get(0));
        return o.toByteArray();
    }

    static void pal(ByteArrayOutputStream o, int[] c) {
        if (c.length > 254) throw bad("a palette has at most 254 colours");
        // The colour count including the transparent colour 0 written next: 254 given colours make
        // 255, the most one byte holds.
        o.write(c.length + 1);
        o.write(0); o.write(0); o.write(0); // colour 0: transparent
        for (int rgb : c) {
            // Each colour is three bytes R, G, B; write keeps only the low 8 bits of each shift.
            o.write(rgb >> 16); o.write(rgb >> 8); o.write(rgb);
        }
    }

    /**
     * Encodes a sprite or font: a u16 module count and each module as W, H and its RLE pixels; a
     * u16 frame count and each frame as a part count and 4-byte parts; a u16 animation count,
     * every animation's length, then 5 bytes per shown frame; the palette count and palettes; then
     * the optional gap byte.
     */
    static byte[] sprite(Spr sp, boolean font) {
        if (sp.palettes.isEmpty()) throw bad("the entry above has no palette");
        need(!font || sp.modules.size() == charCount,
                "a font needs glyph lines (one module per char of the char map)");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u16(o, sp.modules.size());
        for (int[] m : sp.modules) {
            // Colour k must exist in every palette of the entry: with 3 given colours, indices 0
            // to 3 are valid.
            for (int[] p : sp.palettes)
                need(m[2] <= p.length, "colour " + m[2] + " is missing from a palette of the entry above");
            need(m[3] + m[5] <= m[0] && m[4] + m[6] <= m[1], "a box lies outside its module in the entry above");
            o.write(m[0]);
            o.write(m[1]);
            // Pixels outside the box stay 0: module 4 3 2 1 1 2 1 gives rows 0000, 0220, 0000,
            // packed as 5,0 2,2 5,0.
            int[] px = new int[m[0] * m[1]];
            for (int y = m[4]; y < m[4] + m[6]; y++)
                for (int x = m[3]; x < m[3] + m[5]; x++) px[x + y * m[0]] = m[2];
            rle(o, px);
        }
        u16(o, sp.frames.size());
        for (int[] f : sp.frames) {
            o.write(f.length / 4);
            for (int i = 0; i < f.length; i += 4) {
                // Module indices are checked only here, after the whole entry is read, so a frame
                // may name a module defined below it.
                need(f[i] < sp.modules.size(),
                        "frame part uses module " + f[i] + " of " + sp.modules.size() + " in the entry above");
                o.write(f[i]); o.write(f[i + 1]); o.write(f[i + 2]); o.write(f[i + 3]);
            }
        }
        u16(o, sp.anims.size());
        // All lengths come first, then every animation's frames, each written as the frame number,
        // 1 and three zeros.
        for (int[] a : sp.anims) o.write(a.length);
        for (int[] a : sp.anims)
            for (int f : a) {
                need(f < sp.frames.size(),
                        "an animation shows frame " + f + " of " + sp.frames.size() + " in the entry above");
                o.write(f); o.write(1); o.write(0); o.write(0); o.write(0);
            }
        if (sp.palettes.size() > 255) throw bad("too many palettes");
        o.write(sp.palettes.size());
        for (int[] p : sp.palettes) pal(o, p);
        if (sp.gap >= 0) o.write(sp.gap);
        return o.toByteArray();
    }

    /** A silent Standard MIDI File: format 0, one track holding a short rest and the end of track. */
    static byte[] midi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
    }

    // ------------------------------------------------------------------ text tables

    /**
     * Text table `table` from the lines after line `from` up to the next [section]: lines "ID TEXT" in
     * increasing ids, missing ids are empty strings. Returns {data, offsets}.
     */
    static byte[][] table(List<String> lines, int from, int table) {
        // Ids must rise, and a gap is filled with empty strings so an id is always its string's
        // index. Lines '0 A' and '2 B' give A, empty, B, with data 'A', 0, 0, 'B', 0 and offsets
        // 3, 2, 3, 5: the count, then each string's end.
        List<String> ss = new ArrayList<>();
        for (line = from + 1; line <= lines.size(); line++) {
            String s = lines.get(line - 1);
            if (s == null) continue;
            if (s.startsWith("[")) break;
            // A line with no space is an id with empty text.
            int sp = s.indexOf(' ');
            int id = num(sp < 0 ? s : s.substring(0, sp), 0, 32766);
            String v = sp < 0 ? "" : s.substring(sp + 1);
            // Surrounding quotes are dropped so text can keep leading or trailing spaces; the two
            // characters backslash and n become a newline.
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            v = v.replace("\\n", "\n");
            // An equal or lower id is rejected here, before the padding below.
            if (id < ss.size()) throw bad("id " + id + " comes after id " + (ss.size() - 1));
            while (ss.size() < id) ss.add("");
            for (char c : v.toCharArray())
                if (c > 126 || c < 32 && c != '\n') throw bad("only 7-bit ASCII text: '" + c + "'");
            // Table 3 is a stage's [text], where id 0 is the briefing with pages split by '#'. The
            // end and double-'#' checks keep split from yielding or dropping empty pages, so its
            // length is the true page count.
            if (table == 3 && id == 0) {
                need(!v.isEmpty() && !v.startsWith("#") && !v.endsWith("#") && !v.contains("##")
                        && v.split("#").length <= 19, "the briefing (id 0) is non-empty, has at most 19 pages and"
                        + " no '#' at either end or twice in a row");
                for (String page : v.split("#")) if (page.isBlank()) throw bad("a briefing page is blank");
            }
            ss.add(v);
        }
        if (ss.isEmpty()) throw bad("the text table is empty");
        ByteArrayOutputStream data = new ByteArrayOutputStream(), offs = new ByteArrayOutputStream();
        // The offsets part: a u16 string count, then after each string the u16 end of that string
        // in the data.
        u16(offs, ss.size());
        for (String s : ss) {
            data.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
            data.write(0);
            if (data.size() > 65535) throw bad("a text table holds at most 65535 bytes");
            u16(offs, data.size());
        }
        return new byte[][] {data.toByteArray(), offs.toByteArray()};
    }

    // ------------------------------------------------------------------ stages

    static void stage(Path p, int level) throws Exception {
        // Reads one stage file section by section, checks it as a whole, then writes the map
        // header, RLE map, objects, scripts and text table into /l0a and /l0b.
        List<String> lines = read(p);
        // The style picks the tile set /tSTYLE, its collision bytes in /d2 5+style, the allowed
        // object kinds and the expected player kind.
        int style = STYLES[level];
        String sec = "";
        List<Character> legend = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        ByteArrayOutputStream objs = new ByteArrayOutputStream(), scripts = new ByteArrayOutputStream();
        List<byte[]> bodies = new ArrayList<>();
        List<int[]> refs = new ArrayList<>(); // line, command, value: checked once the stage is read
        byte[][] text = null;
        int players = 0;
        for (line = 1; line <= lines.size(); line++) {
            String s = lines.get(line - 1);
            if (s == null) continue;
            if (s.startsWith("[")) {
                // Any other header name is stored as well, and the default case rejects its first
                // data line.
                sec = s.trim();
                if (sec.equals("[text]")) {
                    text = table(lines, line, 3);
                    line--; // table stops on the next header (or past the end): read that header again
                }
                continue;
            }
            String[] t = s.trim().split("\\s+");
            switch (sec) {
                case "[tiles]": {
                    if (t.length != 2 || t[0].length() != 1) throw bad("a tile line is CHAR ID");
                    if (legend.contains(t[0].charAt(0))) throw bad("tile char " + t[0] + " is given twice");
                    // A negative id skips the checks against the tile set and collision table and
                    // is stored as given.
                    int id = num(t[1], -32768, 32767);
                    if (id >= 0) {
                        Spr ts = sprites.get("t" + style + " 0");
                        byte[] col = libs.get("d2")[5 + style];
                        // Relies on art having stored /tSTYLE entry 0 and /d2 5+style before any
                        // stage is read.
                        need(ts != null && id < ts.modules.size(), "tile id " + id + " has no module in /t" + style);
                        need(col != null && id < col.length,
                                "tile id " + id + " has no collision byte in /d2 " + (5 + style));
                    }
                    legend.add(t[0].charAt(0));
                    ids.add(id);
                    if (legend.size() > 255) throw bad("at most 255 tile chars");
                    break;
                }
                case "[map]":
                    // Rows are kept raw, leading spaces included, so every char, spaces too, needs
                    // a [tiles] entry, and every row must match the first row's width.
                    need(rows.isEmpty() || s.length() == rows.get(0).length(),
                            "every map row has the width of the first");
                    for (char c : s.toCharArray()) need(legend.contains(c), "map char '" + c + "' is not in [tiles]");
                    rows.add(s);
                    break;
                case "[objects]": {
                    need(t.length >= 3 && t.length <= 17, "an object is KIND X Y [P0 .. P13]: 3 to 17 values");
                    int kind = num(t[0], 0, 34);
                    // Bit test on KIND_STYLES: kind 25 has value 2, bit 1 only, so it is allowed
                    // only in style-1 stages (levels 2 and 5); value 13 allows styles 0, 2 and 3.
                    need((KIND_STYLES[kind] & 1 << style) != 0,
                            "object kind " + kind + " cannot be used in a style-" + style + " stage");
                    if (kind == 0 || kind == 25) players++;
                    // Each object is a byte giving how many u16 values follow (kind, X, Y and any
                    // params), then those values.
                    objs.write(t.length);
                    for (String v : t) u16(objs, num(v, -32768, 32767));
                    break;
                }
                case "[scripts]": {
                    // Scripts are numbered by their order from 0; a body is the statements after
                    // ':', separated by ';'.
                    int c = s.indexOf(':');
                    need(c > 0 && num(s.substring(0, c).trim(), 0, 255) == bodies.size(),
                            "scripts are 'N: ...' with N = 0, 1, 2, ... in order");
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    for (String st : s.substring(c + 1).split(";")) {
                        String[] w = st.trim().split("\\s+");
                        if (w[0].isEmpty()) continue;
                        if (w[0].equals("hex")) {
                            // hex writes raw bytes, each read as hexadecimal: 'hex 0B ff' writes
                            // 0B FF.
                            for (int i = 1; i < w.length; i++) b.write(num("0x" + w[i], 0, 255));
                            continue;
                        }
                        String op = null;
                        // Matching the name plus a space keeps 'anim' from matching 'animvar'.
                        for (String o : OPS) if (o.startsWith(w[0] + " ")) op = o;
                        if (op == null) throw bad("unknown script op '" + w[0] + "'");
                        String[] od = op.split(" ");
                        // The opcode, then the operands by type letter: 'camera 10 -20 3' writes
                        // 0B, 0A 00, EC FF, 03. A z writes 0 and takes no source value, so spawn
                        // takes five values.
                        b.write(Integer.parseInt(od[1], 16));
                        int k = 1;
                        for (char ty : od[2].toCharArray()) {
                            if (ty == 'z') { b.write(0); continue; }
                            need(k < w.length, w[0] + " takes " + od[2].replace("z", "").length() + " values");
                            String v = w[k++];
                            if (ty == 'b') b.write(num(v, 0, 255));
                            else if (ty == 'w') u16(b, num(v, -32768, 32767));
                            else u32(b, num(v, 0, 0xFFFFFFFFL));
                        }
                        need(k == w.length, w[0] + " takes " + od[2].replace("z", "").length() + " values");
                        // cmd operands are kept with their line and checked after the whole stage
                        // is read, since they may name later scripts or text ids.
                        if (w[0].equals("cmd")) refs.add(new int[] {line, num(w[1], 0, 255), num(w[2], 0, 255)});
                    }
                    if (b.size() > 32767) throw bad("a script is at most 32767 bytes");
                    bodies.add(b.toByteArray());
                    break;
                }
                default:
                    throw bad("a line outside [tiles], [map], [objects], [scripts] or [text]");
            }
        }
        if (rows.isEmpty()) throw bad("no [map] rows");
        int w = rows.get(0).length(), h = rows.size();
        // w is the first row's width, which the [map] case made every row share.
        need(w >= 12 && h >= 11, "the map is " + w + "x" + h + "; the view needs at least 12x11 tiles");
        need(players == 1,
                "stage " + level + " needs exactly one player record (kind " + (style == 1 ? 25 : 0) + ")");
        need(bodies.size() >= (level == 0 ? 2 : 1),
                "stage " + level + " needs scripts 0" + (level == 0 ? " and 1 (1 runs on entry)" : ""));
        if (text == null) throw bad("no [text] section with the briefing (id 0)");
        // The text table's string count, the u16 at the start of its offsets part.
        int count = (text[1][0] & 255) | (text[1][1] & 255) << 8;
        for (int[] r : refs) {
            line = r[0];
            need(r[1] != 3 || style != 1,
                    "cmd 3 (message) in a style-1 stage: its HUD has no message icon (sprite 14)");
            if (r[1] == 3 && r[2] >= count) throw bad("cmd 3 shows text " + r[2] + ", missing from [text]");
            // Commands 251 and 246 name a script index that must exist in this stage.
            need(r[1] != 251 && r[1] != 246 || r[2] < bodies.size(),
                    "cmd " + r[1] + " plays script " + r[2] + ", missing from [scripts]");
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream(), map = new ByteArrayOutputStream();
        u16(head, w);
        u16(head, h);
        head.write(ids.size());
        for (int id : ids) u16(head, id);
        int[] cells = new int[w * h]; // map byte = the char's place in [tiles]
        // Row-major: cell i is row i / w, column i % w. The legend holds at most 255 chars, so
        // every index fits the byte rle writes.
        for (int i = 0; i < cells.length; i++) cells[i] = legend.indexOf(rows.get(i / w).charAt(i % w));
        rle(map, cells);
        // Scripts: a count byte, then each body as a u16 length and its bytes.
        scripts.write(bodies.size());
        for (byte[] b : bodies) {
            u16(scripts, b.length);
            scripts.writeBytes(b);
        }
        put("l0a", level, head.toByteArray());
        put("l0a", 10 + level, map.toByteArray());
        put("l0b", level, objs.toByteArray());
        put("l0b", 10 + level, scripts.toByteArray());
        put("l0b", 20 + level, text[0]);
        put("l0b", 30 + level, text[1]);
    }

    /** Run-length packing (FORMAT.md) with repeat packets only: count (1..127), then the value. */
    static void rle(ByteArrayOutputStream o, int[] v) {
        // Packs runs of equal values as count, value pairs: 5,5,5,2 becomes 3,5 1,2, and a run of
        // 200 becomes 127,v 73,v. Values are written as bytes, so only their low 8 bits are kept.
        for (int i = 0, n; i < v.length; i += n) {
            for (n = 1; i + n < v.length && v[i + n] == v[i] && n < 127; n++);
            o.write(n);
            o.write(v[i]);
        }
    }

    /**
     * Little-endian, low byte first; write keeps the low 8 bits, so negatives come out in two's
     * complement (-20 is EC FF).
     */
    static void u16(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
    }

    /**
     * The low 16 bits first, then the high 16.
     */
    static void u32(ByteArrayOutputStream o, int v) {
        u16(o, v);
        u16(o, v >> 16);
    }
}
