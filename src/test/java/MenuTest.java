/*
 * Steps one emulated phone through the menus as a player would. Each test starts where the
 * previous one left the game, so the tests hold only in name order and only when every earlier one
 * passed. The class start opens the MIDlet on a fresh record store named menutest, and the
 * settings test exits and starts it again on the file store to check what was kept. Game state is
 * read from the game's fields through Phone, and screens and menus are compared as numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menus as a player goes through them in one run of the phone, in this order: start,
 * help, credits, the cheat, records, settings across a restart, and the main menu's exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void phone() {
        Phone.startWithFreshStore("menutest");
    }

    static int cursor() {
        return Phone.intField("cursorIndex");
    }

    static boolean booleanField(String name) {
        return (Boolean) Phone.field(name);
    }

    static int page() {
        return Phone.intField("page");
    }

    /** Main menu → Exit → Yes. */
    static void exit() {
        Phone.select(4);
        Phone.waitForMenu(5);
        // The confirmation opens on No (see the last test), so UP moves to Yes.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        // Screen 0 alone is not enough: the emulator must also no longer hold GloftMI3 as its
        // current MIDlet.
        Phone.waitFor("the MIDlet to end", () -> Phone.screen() == 0
            && !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftMI3"));
    }

    @Test
    public void a_startShowsBothSplashesTheLoadingBarAndTheSoundPromptThenTheMenuWithMusic() {
        Phone.waitForScreen(GameCanvas.STATE_SPLASH1);
        // The second splash has two pages, checked in turn through page.
        Phone.waitFor("splash 2, page 1", () -> Phone.screen() == GameCanvas.STATE_SPLASH2 && page() == 0);
        Phone.waitFor("splash 2, page 2", () -> Phone.screen() == GameCanvas.STATE_SPLASH2 && page() == 1);
        // Screen 4 counts as the loading bar only once loadingStep has moved past 0.
        Phone.waitFor("the loading bar", () -> Phone.screen() == 4 && Phone.intField("loadingStep") > 0);
        Phone.waitForMenu(6);
        assertEquals("On: nothing is saved yet", 1, cursor());
        // No sound plays before the prompt is answered.
        assertEquals(-1, Phone.intField("currentSound"));
        Phone.tap(Phone.FIRE);
        Phone.waitForMenu(0);
        assertTrue(booleanField("soundEnabled"));
        // Waited for, since the music can start after the menu shows.
        Phone.waitFor("the menu music", () -> Phone.intField("currentSound") == 9);
    }

    @Test
    public void b_helpHasTwoPagesTurnedWith4Or6OrTheLeftSoftKey() {
        Phone.select(3);                        // More
        Phone.select(2);                        // Help
        Phone.waitForScreen(9);
        assertEquals(0, page());
        // From page 0, '6' and the left soft key go forward and '4' goes back, wrapping between
        // the two pages.
        Phone.tap('6');
        assertEquals(1, page());
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(0, page());
        Phone.tap('4');                         // back from the first page is the last
        assertEquals(1, page());
        // The right soft key leaves Help for menu 1, where More left it.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForMenu(1);
    }

    @Test
    public void c_creditsScrollFasterWhile8IsHeldAndStopWhile2Is() {
        Phone.select(4);                        // Credits
        Phone.waitForScreen(10);
        // scrollPos must pass 16 before any key is held, so the text is already moving.
        Phone.waitFor("the text to scroll", () -> Phone.intField("scrollPos") > 16);
        Phone.hold('8', () -> Phone.intField("scrollSpeed") > 1800);   // from 2 px a frame to 8
        Phone.hold('2', () -> Phone.intField("scrollSpeed") == 0);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForMenu(1);
    }

    @Test
    public void d_theKeySequenceTogglesCheatModeOpeningEveryStageAndExtras() {
        assertFalse(booleanField("cheatEnabled"));
        // The sequence is typed as separate key presses while the More menu is open.
        Phone.tap("*#1379#");
        assertTrue(booleanField("cheatEnabled"));
        Phone.select(5);                        // Extras, shown now
        Phone.waitForMenu(8);
        // Extras sits under More, so two backs reach the main menu.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
        Phone.select(2);                        // now "Select stage"
        Phone.waitForScreen(12);
        Phone.tap(Phone.LEFT);                  // from the first stage round to the tenth
        assertEquals(9, Phone.intField("pageIndex"));
        assertEquals(10, Phone.intField("unlockedStages"));
        // Only a lower bound here: above 9 + 2 * 10 = 29; the restart test expects exactly 31.
        assertTrue("stage 10 opens on Hard", Phone.intField("unlockLimit") > 9 + 2 * 10);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
    }

    @Test
    public void e_recordsListTheTenStagesBestScoresAndGradesAndTheirTotal() {
        // Stages are finished in the stage tests; here the scores and grades they leave are put in.
        int[] scores = (int[]) Phone.field("bestScores");
        byte[] grades = (byte[]) Phone.field("bestGrades");
        for (int i = 0; i < 10; i++) {
            scores[i] = 100 * (i + 1);
            grades[i] = (byte) (1 + i % 4);
        }
        Phone.select(3);                        // More
        Phone.select(3);                        // Records
        Phone.waitForScreen(7);
        // Slot 10 holds the total, 100 + 200 + ... + 1000 = 5500, and it is waited for because the
        // screen fills it after opening.
        Phone.waitFor("the total", () -> scores[10] == 5500);
        // Grades cycle 1, 2, 3, 4, so the lowest is 1.
        assertEquals("the lowest grade", 1, grades[10]);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForMenu(1);
    }

    @Test
    public void f_settingsAreSavedAndReadBackWhenTheMidletStartsAgain() {
        Phone.select(1);                        // Settings
        Phone.waitForMenu(2);
        Phone.tap(Phone.FIRE);                  // Sound: Off
        Phone.select(2);                        // Hints: Off
        Phone.select(3);                        // the third toggle: Off
        Phone.select(4);                        // difficulty: Normal (open with the cheat)
        Phone.tap(Phone.FIRE);                  // Hard
        assertFalse(booleanField("soundEnabled") || booleanField("hintsOn") || booleanField("autofireOn"));
        assertEquals(2, Phone.intField("difficulty"));
        // Two backs from the settings menu reach the main menu, where exit() starts.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
        exit();

        // The second start keeps the file record store, so what the first run saved is read back.
        Phone.start("--rms", "file");
        Phone.waitForMenu(6);
        assertEquals("the prompt starts on Off", 2, cursor());
        Phone.tap(Phone.FIRE);
        Phone.waitForMenu(0);
        assertFalse(booleanField("soundEnabled") || booleanField("hintsOn") || booleanField("autofireOn"));
        assertEquals(2, Phone.intField("difficulty"));
        // with the progress: the stages the cheat opened, and the records
        assertEquals(10, Phone.intField("unlockedStages"));
        // 31 is the limit the cheat set earlier, and 1000 is stage 10's score put in by the
        // records test.
        assertEquals(31, Phone.intField("unlockLimit"));
        assertEquals(1000, ((int[]) Phone.field("bestScores"))[9]);
    }

    @Test
    public void g_theMainMenuMovesAndSelectsAndExitsOnlyOnYes() {
        assertEquals("Continue, open now", 1, cursor());
        Phone.tap(Phone.DOWN);
        assertEquals(2, cursor());
        Phone.tap(Phone.UP);
        // From row 1, UP wraps round to row 4, Exit.
        Phone.tap(Phone.UP);                    // round to the last row
        assertEquals(4, cursor());
        Phone.select(3);                        // More
        Phone.waitForMenu(1);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
        Phone.select(4);                        // Exit asks first
        Phone.waitForMenu(5);
        assertEquals("on No", 2, cursor());
        // FIRE on No cancels and returns to the main menu, so the exit below starts again from
        // there.
        Phone.tap(Phone.FIRE);
        Phone.waitForMenu(0);
        // The MIDlet ends here, so this test must stay last by name.
        exit();
    }
}
