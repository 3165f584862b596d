/*
 * Plays the mask, circuit and hack minigames from the Extras menu through the Phone harness: each
 * is won with keys worked out from the game's own static fields and lost by waiting out its clock.
 * A class-wide setup boots the suite once, turns on cheat mode, sets Hard and leaves Extras open.
 * The tests run in name order because later ones rely on what earlier ones leave, such as the
 * Extras menu and the last circuit board. The circuit is solved off the phone: Line repeats the
 * walk of the line over the 4x4 board, search tries rotations of each cell that walk reaches, and
 * turns turns the chosen rotations into single quarter turns to tap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The three minigames from the Extras menu, each won and lost, their pause menu, and the mask
 * from a stage's terminal after them. The mask is matched by its colours on the screen, the other
 * solutions come from the game's fields, the play from keys. The difficulty is set to Hard first,
 * which gives the shortest clocks to wait out for the losses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {
    /**
     * Used as the wait for a loss: 400 s is well over the Hard clock, leaving room for the intro
     * and the banner as well.
     */
    static final long CLOCK = 400000;           // a Hard clock runs out in about 70 s at 12 frames a second

    @BeforeClass
    public static void toExtras() {
        Phone.start();
        // Screen 6 with menu 6 is the boot-time sound prompt; FIRE answers it, and the main menu
        // (0) follows.
        Phone.waitFor("the sound prompt", 60000, () -> Phone.screen() == 6 && Phone.menu() == 6);
        Phone.tap(Phone.FIRE);
        Phone.waitForMenu(0);
        Phone.tap("*#1379#");                   // cheat mode: Extras, and Hard opens
        Phone.select(3);                        // More
        Phone.select(1);                        // Settings
        Phone.select(4);                        // difficulty: Normal
        Phone.tap(Phone.FIRE);                  // Hard
        // Checked so that the later loss waits run against the Hard clock that CLOCK is sized for.
        assertEquals(2, Phone.intField("difficulty"));
        // Backs out of Settings so that row 5 of the menu shown next is Extras.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.select(5);                        // Extras
        Phone.waitForMenu(8);
    }

    static int[] ints(String name) {
        // Returns the game's own array object, not a copy, so callers that keep a snapshot clone
        // it.
        return (int[]) Phone.field(name);
    }

    /** Extras → a row; waits for the game's screen after its intro. */
    static void play(int row, int screen) {
        Phone.select(row);
        Phone.waitFor("screen " + screen, 60000, () -> Phone.screen() == screen);
    }

    /** Waits for the win (roundResult -1) or loss (1) banner, then for Extras again. */
    static void ends(int roundResult, long ms) {
        // Both parts must hold in the same poll, so a roundResult without the banner timer running
        // does not end the wait.
        Phone.waitFor(roundResult < 0 ? "Success" : "Failed", ms,
            () -> Phone.intField("roundResult") == roundResult && Phone.intField("endTimer") >= 0);
        // Extras is screen 6 with menu 8; this wait uses the default 20 s.
        Phone.waitFor("Extras", () -> Phone.screen() == 6 && Phone.menu() == 8);
    }

    /** The colour of a pixel of the game's picture (its back buffer): 0 red, 1 green, 2 blue, the strongest channel. */
    static int colour(int x, int y) {
        int[] rgb = new int[1];
        ((Image) Phone.field("background")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The shifts take the red, green and blue bytes out of the ARGB int; ties go to the later
        // channel, so (200, 200, 0) gives 1 and any grey gives 2.
        int r = rgb[0] >> 16 & 255, g = rgb[0] >> 8 & 255, b = rgb[0] & 255;
        return r > g && r > b ? 0 : g > b ? 1 : 2;
    }

    /** As a player matches the mask: each part turned to the face's colour, then the scan. */
    static void matchTheMask() {
        // The face is sampled at (29, 59) and part n at (90, 43 + 14·n), so the four parts are
        // read at y 43, 57, 71 and 85.
        int face = colour(29, 59);
        for (int part = 0; part < 4; part++) {
            Phone.tap(Phone.LEFT);              // 4 and 6 step through the part's three looks
            Phone.tap(Phone.LEFT);
            // Checks the look in place, then at most two more after RIGHT taps, so all three looks
            // are seen and the loop stops at the first that matches the face.
            for (int i = 0; i < 2 && colour(90, 43 + 14 * part) != face; i++) {
                Phone.tap(Phone.RIGHT);
            }
            Phone.tap(Phone.DOWN);              // the next part
        }
        Phone.tap(Phone.FIRE);                  // scan
    }

    @Test
    public void a_theMaskIsMatchedPartByPartAndScannedOrTheTimeRunsOut() {
        // The first round gets no keys and is lost on the clock; the second one is played.
        play(1, 23);
        ends(1, CLOCK);

        play(1, 23);                            // the third face, matched by the first look
        matchTheMask();
        ends(-1, 60000);
        assertTrue(Phone.intField("maskScore") > 80);
    }

    @Test
    public void b_theCircuitIsTurnedUntilTheLineReachesTheExitOrTheTimeRunsOut() {
        play(3, 24);
        // search starts from the board as dealt, with no cell fixed yet.
        int[] types = ints("pieceTypes");
        // A snapshot taken before any key turns a piece; turns replays the plan from it.
        int[] start = ints("pieceRotations").clone();
        List<Integer> turns = search(types, start, start, new boolean[16]);
        assertNotNull("a way from the entry to the exit", turns);
        // The cursor is row·4 + column. The loops follow it as DOWN adds 4 mod 16 and RIGHT wraps
        // within the row: from 14 to cell 3, one DOWN gives 2, then one RIGHT gives 3.
        int at = Phone.intField("cursor");
        for (int cell : turns) {
            for (; at / 4 != cell / 4; at = (at + 4) % 16) {
                Phone.tap(Phone.DOWN);
            }
            for (; at != cell; at = at % 4 == 3 ? at - 3 : at + 1) {
                Phone.tap(Phone.RIGHT);
            }
            Phone.tap(Phone.FIRE);              // turns the piece a quarter
        }
        ends(-1, 60000);

        play(3, 24);
        // The second board gets no keys and is lost on the clock.
        ends(1, CLOCK);
    }

    @Test
    public void c_theHackIsTheRightWordTypedWithKeypadLettersBeforeTheTimeRunsOut() {
        play(2, 25);
        // The word to type is the entry of targetWords at winningSlot.
        String word = ((String[]) Phone.field("targetWords"))[Phone.intField("winningSlot")];
        String[] keys = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};      // 2 to 9
        for (char letter : word.toCharArray()) {
            // Every key is scanned, but indexOf is -1 on keys without the letter, so only its own
            // key is tapped: 'K' is at index 1 on key 5, so key 5 is tapped twice.
            for (int key = 0; key < 8; key++) {
                for (int i = 0; i <= keys[key].indexOf(letter); i++) {
                    Phone.tap('2' + key);       // the key's letters in turn up to this one
                }
            }
        }
        ends(-1, 60000);

        play(2, 25);
        ends(1, CLOCK);
    }

    @Test
    public void d_theirPauseMenuResumesTogglesSoundAndHintsAsksBeforeExitAndQuits() {
        play(2, 25);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForMenu(7);
        // The clock and both flags are read once the pause menu is up, so they are compared with
        // their paused values.
        int clock = Phone.intField("timeLeft");
        boolean sound = (Boolean) Phone.field("soundEnabled");
        boolean hints = (Boolean) Phone.field("hintsOn");
        Phone.select(2);
        assertEquals(!sound, Phone.field("soundEnabled"));
        Phone.select(3);
        assertEquals(!hints, Phone.field("hintsOn"));
        Phone.select(5);                        // Exit asks first
        Phone.waitForMenu(5);
        Phone.tap(Phone.FIRE);                  // No
        Phone.waitForMenu(7);
        // Read after the round trip through the exit prompt, so the clock has stayed still through
        // both menus.
        assertEquals("the clock stops in the pause", clock, Phone.intField("timeLeft"));
        Phone.select(1);                        // Resume
        // timeLeft falling below the paused value shows that the clock runs again after Resume.
        Phone.waitFor("the game again", () -> Phone.screen() == 25 && Phone.intField("timeLeft") < clock);

        Phone.tap(Phone.SOFT_RIGHT);
        Phone.select(4);                        // Quit asks first
        Phone.waitForMenu(4);
        Phone.tap(Phone.UP);                    // Yes
        Phone.tap(Phone.FIRE);
        // Quitting lands on the main menu, so the next test starts its stage from there.
        Phone.waitFor("the main menu", () -> Phone.screen() == 6 && Phone.menu() == 0);
    }

    /** After the Extras' games, whose last board was the circuit's fifth, stage 1's terminal starts the mask on one of its faces. */
    @Test
    public void e_aStageTerminalStartsTheMaskWhateverTheLastGameLeft() {
        StageTest.startStage(1);
        StageTest.walkRightUntil(TerminalTest.TERMINAL);
        // Read before FIRE, so a won mask can be checked to leave health unchanged.
        int health = StageTest.get("health");
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the mask minigame", 60000, () -> Phone.screen() == 23);
        matchTheMask();
        TerminalTest.backAtTheTerminal();
        assertEquals("won: no health lost", health, StageTest.get("health"));
    }

    /** setTileEdges for pieces t turned r: bit 1 on a side that faces a cell, bit 2 where the piece opens. */
    static int edge(int[] t, int[] r, int c, int side) {
        // s is the side in the piece's own frame: a piece turned 1 asked about side 2 checks its
        // own side 1. Sides are 0 up, 1 right, 2 down, 3 left, as the inner test below shows.
        int s = (side - r[c] + 4) % 4;
        boolean open = t[c] == 4 || t[c] == 0 && s % 2 == 0 || t[c] == 1 && (s == 1 || s == 2) || t[c] == 2 && s != 0 || t[c] == 3 && s == 2;
        boolean inner = side == 0 ? c > 3 : side == 1 ? c % 4 != 3 : side == 2 ? c < 12 : c % 4 != 0;
        // The result is 3 for an open side facing another cell, 2 for an open side on the board's
        // edge, 1 or 0 for a closed side.
        return (open ? 2 : 0) | (inner ? 1 : 0);
    }

    /** flowEdge's walk of the line: the cells it reaches in order, where a type-4 piece is among them, and the exit. */
    static final class Line {
        final List<Integer> reached = new ArrayList<>();
        int blast = -1;
        boolean exit;

        Line(int[] t, int[] r) {
            // The entry is cell 4, the left end of the second row, and the walk is connected only
            // if that piece opens on its left side, 3.
            flow(t, r, new boolean[16], -1, 4, (edge(t, r, 4, 3) & 2) == 2);
        }

        void flow(int[] t, int[] r, boolean[] seen, int from, int c, boolean connected) {
            // -2 stands for the exit; only the exit check below passes it.
            if (c == -2) {
                exit = true;
                return;
            }
            // A cell reached twice, or one that does not open back toward its neighbour, is still
            // listed but not walked from; search then tries turning it.
            connected &= !seen[c];
            seen[c] = true;
            // blast keeps the index in reached of the first type-4 cell, not its cell number.
            if (t[c] == 4 && blast < 0) {
                blast = reached.size();
            }
            reached.add(c);
            for (int side = 0; connected && side < 4; side++) {
                int n = c + new int[] {-4, 1, 4, -1}[side];
                // Value 3 needs the side to face a cell, so n stays on the board; n != from stops
                // the walk turning straight back.
                if (n != from && (edge(t, r, c, side) & 3) == 3) {
                    flow(t, r, seen, c, n, (edge(t, r, n, (side + 2) % 4) & 3) == 3);
                }
            }
            // The exit is cell 11, the right end of the third row, when its right side opens on
            // the edge (value 2).
            if (connected && c == 11 && edge(t, r, 11, 1) == 2) {
                flow(t, r, seen, c, -2, true);
            }
        }
    }

    /**
     * The cells to turn a quarter, in order, so that the line from the entry reaches the exit and
     * no type-4 piece: turns in turn each cell the line reaches that is not fixed yet.
     */
    static List<Integer> search(int[] t, int[] start, int[] r, boolean[] fixed) {
        Line line = new Line(t, r);
        // k is the first reached cell that is not fixed yet.
        int k = 0;
        while (k < line.reached.size() && fixed[line.reached.get(k)]) {
            k++;
        }
        // A type-4 cell at or before k cannot be avoided: the cells before it are fixed, and
        // turning a piece open on all sides changes nothing.
        if (line.blast >= 0 && line.blast <= k) {
            return null;
        }
        // With every reached cell fixed the line is final, and only a line that reaches the exit
        // gives a plan.
        if (k == line.reached.size()) {
            return line.exit ? turns(t, start, r, line.reached) : null;
        }
        int c = line.reached.get(k);
        // Cloned so that sibling branches do not see this cell as fixed.
        fixed = fixed.clone();
        fixed[c] = true;
        // Depth first over the four rotations, returning the first plan found; a failed plan from
        // turns also moves on to the next rotation.
        for (int q = 0; q < 4; q++) {
            r = r.clone();
            r[c] = q;
            List<Integer> turns = search(t, start, r, fixed);
            if (turns != null) {
                return turns;
            }
        }
        return null;
    }

    /** The turns to the goal, the cells the line reaches last first, if no board on the way wins or blows up. */
    static List<Integer> turns(int[] t, int[] start, int[] goal, List<Integer> cells) {
        List<Integer> turns = new ArrayList<>();
        int[] r = start.clone();
        // Cells are turned from the last one the line reaches back to the first, one quarter turn
        // at a time.
        for (int i = cells.size() - 1; i >= 0; i--) {
            for (int c = cells.get(i); r[c] != goal[c]; ) {
                r[c] = (r[c] + 1) % 4;
                turns.add(c);
                // Stops the moment the whole board equals the goal, so the last turn is the one
                // that completes the line.
                if (Arrays.equals(r, goal)) {
                    return turns;
                }
                // Any board on the way whose walk already exits or reaches a type-4 piece fails
                // the plan.
                Line line = new Line(t, r);
                if (line.blast >= 0 || line.exit) {
                    return null;
                }
            }
        }
        // Reached when no turn made the board equal the goal, as when the goal already equals the
        // start.
        return null;
    }
}
