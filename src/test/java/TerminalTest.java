/*
 * Plays stage 4 up to its terminal and runs the hack minigame twice: once waiting out its clock
 * for a loss, once typing the winning word for a win. It reuses StageTest's helpers to reach the
 * menu, start the stage, walk and read the player's fields. After each round it checks that the
 * player is back at the terminal, and it confirms the win by walking to the exit and reaching the
 * results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A minigame from a stage: stage 4's terminal starts the hack minigame; a loss costs health, a win opens the exit. */
public class TerminalTest {
    /**
     * The terminal's x, 568 pixels scaled by 256.
     */
    static final int TERMINAL = 568 << 8;

    /** At the terminal, 5 starts the hack minigame; waits for its play screen. */
    static void useTerminal() {
        Phone.tap(Phone.FIRE);
        Phone.waitForScreen(28);
        // Up to 60 seconds from screen 28 to the minigame's screen 25.
        Phone.waitFor("the hack minigame", 60000, () -> Phone.screen() == 25);
    }

    static void backAtTheTerminal() {
        // startLevel shows screen 16 before it is done; the next frame clears clearPending
        Phone.waitFor("the stage again", 120000, () -> Phone.screen() == 16 && !(Boolean) Phone.field("clearPending"));
        int x = StageTest.get("x");
        // Within 16 pixels of TERMINAL either way.
        assertTrue("back where the player stood, not at " + (x >> 8), Math.abs(x - TERMINAL) < 16 << 8);
    }

    @Test
    public void minigameFromAStage() {
        StageTest.toTheMainMenu();
        // cheat mode opens stage 4 and Hard, whose clock is the shortest to wait out
        Phone.tap("*#1379#");
        // Settings rows chosen through Phone.select to set the difficulty, which the assert below
        // expects to be 2.
        Phone.select(3);
        Phone.select(1);
        Phone.select(4);
        Phone.tap(Phone.FIRE);
        assertEquals(2, Phone.intField("difficulty"));
        // Two right soft keys back out to the main menu.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
        StageTest.startStage(4);
        StageTest.walkRightUntil(TERMINAL);

        // a loss: the clock runs out, the player is back at the terminal with 50 health less
        int health = StageTest.get("health");
        useTerminal();
        backAtTheTerminal();
        // The loss costs exactly 50 health.
        assertEquals(health - 50, StageTest.get("health"));

        // a win: the right word opens the exit (the command the terminal left in mode)
        useTerminal();
        String word = ((String[]) Phone.field("targetWords"))[Phone.intField("winningSlot")];
        String[] keys = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
        for (char letter : word.toCharArray()) {
            for (int key = 0; key < 8; key++) {
                // Multi-tap: a letter at index i on its key takes i + 1 taps, so 'C', index 2 on
                // key '2', takes three; keys without the letter give indexOf -1 and no taps.
                for (int i = 0; i <= keys[key].indexOf(letter); i++) {
                    Phone.tap('2' + key);
                }
            }
        }
        backAtTheTerminal();
        StageTest.walkRightUntil(700 << 8);
        Phone.waitForScreen(31);
        // The win lets the walk reach the exit; screen 31 then leads to the results, screen 19.
        StageTest.advance(31, 19);
        assertTrue(((int[]) Phone.field("bestScores"))[4] > 0);
    }
}
