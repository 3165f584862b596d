/*
 * Drives one emulated phone through the game's stages on foot by pressing keys and reading the
 * game's fields through the Phone helper. The tests run in name order on one MIDlet and depend on
 * each other: each starts where the previous one left the game, from stage 0's briefing through
 * its end and a restart on the saved record store. The player's fields are read by reflection on
 * the object held in the player field; x and y are pixels scaled by 256, with y growing downward.
 * Single taps go through Phone.press, and keys that must stay held go as raw press and release
 * events through down and up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The stages on foot, played on stage 0 ("Training") as a player plays it, then Continue, Select stage and the last stage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
    /**
     * Spike position in scaled x: 12 * 16 is 192 pixels, times 256 is 49152, so walkRightTo jumps
     * while the player is between 176 and 188 pixels.
     */
    static final int PIT = 12 * 16 << 8;

    /**
     * Starts the MIDlet on a fresh store named stagetest; TerminalTest also calls this to reach
     * the main menu.
     */
    @BeforeClass
    public static void toTheMainMenu() {
        Phone.startWithFreshStore("stagetest");
        toTheMenu();
    }

    static void toTheMenu() {
        // Answers the sound prompt (screen 6, menu 6) with 5, then waits until inputLock is 0 on
        // the main menu so the next press is not dropped; e_ calls it again after the restart.
        Phone.waitFor("the sound prompt", () -> Phone.screen() == 6 && Phone.intField("currentMenu") == 6);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.intField("currentMenu") == 0 && Phone.intField("inputLock") == 0);
    }

    static Object player() {
        return Phone.field("player");
    }

    /**
     * Reads an int field of the player object, fetched again on each read; getDeclaredField sees
     * only fields declared in the player's own class, and any failure, such as a missing name,
     * becomes an IllegalStateException.
     */
    static int get(String field) {
        try {
            Field f = player().getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.getInt(player());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a raw key press with no release, so the key stays held across the waits that follow
     * until up sends the release.
     */
    static void down(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void up(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** From the main menu: Select stage, browse to the stage, start it, skip its briefing and play. */
    static void startStage(int stage) {
        select(2);
        Phone.waitForScreen(12);
        // Stages above 4 are reached by pressing left and the rest by pressing right; the loop
        // presses until pageIndex equals stage, with no limit on presses.
        while (Phone.intField("pageIndex") != stage) {
            Phone.press(stage > 4 ? Phone.LEFT : Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(29);
        // Keys pressed on the briefing before inputLock falls to 0 are not taken, so the skip
        // waits for it.
        Phone.waitFor("keys taken", () -> Phone.intField("inputLock") == 0);
        // The left soft key skips the briefing, then 5, and the stage is in play once screen 16
        // shows.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
    }

    /** Presses 5 on screen `from` (which may first reload its art) until screen `to` shows. */
    static void advance(int from, int to) {
        // The press sits inside the polled condition, so it repeats on every poll while screen
        // from still shows: a press lost while that screen reloads is sent again, and nothing is
        // pressed once screen to is up.
        Phone.waitFor("screen " + to + " after " + from, () -> {
            if (Phone.screen() == from) {
                Phone.press(Phone.FIRE);
            }
            return Phone.screen() == to;
        });
    }

    /**
     * Moves the highlight to row (1 = the first), up or down, and selects it; unlike Phone.select it
     * leaves each key a while, as the pause menu needs after returning from a screen over it.
     */
    static void select(int row) {
        // At most ten moves, each compared against the current cursorIndex; if row is never
        // reached, 5 still selects wherever the cursor stopped.
        for (int i = 0; i < 10 && Phone.intField("cursorIndex") != row; i++) {
            Phone.press(Phone.intField("cursorIndex") < row ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
    }

    /** Holds right until the player's x passes x, jumping at the spikes; false when he died on the way. */
    static boolean walkRightTo(int x) {
        // a scene holds the player, and the phone takes no keys for a few frames after one
        while ((Boolean) Phone.field("cameraLocked")) {
            Phone.press(Phone.SOFT_LEFT);
        }
        Phone.waitFor("keys taken", () -> Phone.intField("inputLock") == 0);
        // Right stays held for the whole walk and is released in finally, even when the wait
        // fails, so no later step starts with it down.
        down(Phone.RIGHT);
        try {
            Phone.waitFor("the player, now at x " + (get("x") >> 8) + ", at x " + (x >> 8), () -> {
                int px = get("x");
                // The jump fires only from the ground, so while the player is still in the air
                // over the window no second jump is sent.
                if (px > PIT - (16 << 8) && px < PIT - (4 << 8) && isOnGround()) {
                    // the phone holds one key: the jump takes the run along, then right again
                    Phone.press(Phone.UP);
                    down(Phone.RIGHT);
                }
                // Stops at x, at death (mode 2), when a scene locks the camera, or when screen 16
                // gives way to another screen; walkRightUntil resumes after a scene.
                return px >= x || get("mode") == 2 || (Boolean) Phone.field("cameraLocked") || Phone.screen() != 16;
            });
        } finally {
            up(Phone.RIGHT);
        }
        // True unless the player died; reaching x, a scene and the stage's end all count as true.
        return get("mode") != 2;
    }

    /** Walks right until x or the stage's end, again after each scene that stopped the walk (at most five). */
    static void walkRightUntil(int x) {
        // A scene stops a walk short of x, so the loop walks again, up to five times, and stops
        // early once the screen is no longer 16, as at the stage's end; any death fails the test.
        for (int i = 0; i < 5 && Phone.screen() == 16 && get("x") < x; i++) {
            assertTrue(walkRightTo(x));
        }
    }

    /**
     * Same reflection read as get, for the boolean onGround.
     */
    static boolean isOnGround() {
        try {
            Field f = player().getClass().getDeclaredField("onGround");
            f.setAccessible(true);
            return f.getBoolean(player());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** New game with one life goes straight to stage 0: loading card, briefing pages one by one, play. */
    @Test
    public void a_startAStageThroughItsBriefing() {
        // From the main menu's highlighted row, 5 leads to screen 33, and 5 there to screen 15
        // before the briefing on screen 29.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(33);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(15);
        // Waits for lastTextPage to reach 2 so textPages holds the briefing before it is read.
        Phone.waitFor("the briefing's pages", () -> Phone.screen() == 29 && Phone.intField("lastTextPage") >= 2);
        // Kept before wrapText below replaces textPages, for the page count checked at the end.
        String[] pages = (String[]) Phone.field("textPages");
        String first = (String) Phone.field("currentLine");
        // 5 completes the page, 5 again turns to the next one
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Compares by reference: any new currentLine object counts as the next page.
        Phone.waitFor("the second page", () -> Phone.field("currentLine") != first);
        // a text that ends on the page break marker ends on an empty page
        Phone.call("loadStringTable", new Class<?>[] {int.class, byte[].class, byte[].class}, 4, "Go.#\0".getBytes(), new byte[] {1, 0, 5, 0});
        Phone.call("wrapText", new Class<?>[] {int.class, int.class, int.class, int.class}, 4, 0, 109, 62);
        assertArrayEquals(new String[] {"Go.", ""}, (String[]) Phone.field("textPages"));
        // Each page takes two presses, so 5 is pressed until the briefing's screen 29 is gone.
        while (Phone.screen() == 29) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitForScreen(16);
        assertEquals(0, Phone.intField("level"));
        assertTrue(pages.length > 1);
    }

    /** Stage 0 opens with a scene that 5 hurries; then walk, a jump from a run keeps it, the camera follows, the hint shows. */
    @Test
    public void b_playOnFoot() {
        // Either a scene's message has started or the camera is already free; the loop below
        // presses 5 only while a scene holds the camera.
        Phone.waitFor("the scene on entry", () -> Phone.intField("messageId") >= 1 || !(Boolean) Phone.field("cameraLocked"));
        while ((Boolean) Phone.field("cameraLocked")) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the player standing", StageTest::isOnGround);
        // floor is the standing y, for the jump's height and landing; cameraX is the start value,
        // which must drop as the player goes right.
        int floor = get("y"), cameraX = Phone.intField("cameraX");
        // the hint sign stands at x 88: its text shows while the player is there
        walkRightTo(84 << 8);
        Phone.waitFor("the hint", () -> Phone.intField("hintId") == 20);
        down(Phone.RIGHT);
        Phone.waitFor("the run", () -> get("velX") > 0);
        int from = get("x");
        // the phone holds one key: up replaces right, and the jump keeps the run's speed
        Phone.press(Phone.UP);
        // Higher means smaller y: the jump must rise more than 16 pixels above floor.
        Phone.waitFor("a jump", () -> get("y") < floor - (16 << 8));
        Phone.waitFor("the landing", () -> isOnGround() && get("y") == floor);
        // At least 32 pixels forward during the jump shows the run's speed was kept.
        assertTrue("the jump kept the run", get("x") > from + (32 << 8));
        // To 48 pixels past the spikes, which walkRightTo jumps on the way.
        assertTrue(walkRightTo(PIT + (48 << 8)));
        assertTrue("the camera follows", Phone.intField("cameraX") < cameraX);
        // Away from the sign, hintId clears to -1.
        Phone.waitFor("the hint gone", () -> Phone.intField("hintId") == -1);
    }

    /** The pause menu: settings and help and back, restart counts a penalty, leaving the phone's screen pauses, quit asks. */
    @Test
    public void c_pauseMenu() throws Exception {
        // The right soft key pauses play into screen 17 with menu 3; 5 on its first row resumes
        // play.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> Phone.screen() == 17 && Phone.intField("currentMenu") == 3);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        // leaving the application during play (the phone pauses the MIDlet) opens the pause menu
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor("the pause menu", () -> Phone.screen() == 17);
        // startApp resumes the MIDlet while the pause menu stays up; the test waits for hidden to
        // clear before pressing.
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor("the game on the screen again", () -> !(Boolean) Phone.field("hidden"));
        // Settings, back; Help, back; Restart
        select(2);
        Phone.waitFor("settings", () -> Phone.intField("currentMenu") == 2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> Phone.intField("currentMenu") == 3);
        select(3);
        Phone.waitForScreen(9);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(17);
        // penalty is read before Restart, which must add exactly 1.
        int penalty = Phone.intField("penalty");
        select(4);
        Phone.waitForScreen(16);
        assertEquals(penalty + 1, Phone.intField("penalty"));
        // Back under 48 pixels, near the stage's start.
        Phone.waitFor("the player back at the start", () -> get("x") < 48 << 8);
        // Quit asks first: No goes back to the pause menu
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(17);
        select(5);
        Phone.waitFor("quit stage?", () -> Phone.intField("currentMenu") == 4);
        // 5 on the confirmation's highlighted answer, No, returns to menu 3.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the pause menu", () -> Phone.intField("currentMenu") == 3);
        // The right soft key leaves the pause menu for play, where d_ goes on.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(16);
    }

    /** The hazard costs health; the spikes kill; the retry bar brings the player back, alive, and counts the try. */
    @Test
    public void d_hurtDieAndRetry() {
        // After c_'s restart a scene may hold the player; the left soft key skips it.
        while ((Boolean) Phone.field("cameraLocked")) {
            Phone.press(Phone.SOFT_LEFT);
        }
        Phone.waitFor("the player standing", StageTest::isOnGround);
        // Holding right directly, without walkRightTo's jump, runs the player into the spikes.
        down(Phone.RIGHT);
        Phone.waitFor("death in the spikes", () -> get("mode") == 2);
        up(Phone.RIGHT);
        Phone.waitFor("the retry bar", () -> Phone.intField("retryShown") == 1);
        assertEquals(0, get("health"));
        // The left soft key on the retry bar restarts at full health, 100, and counts one attempt.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the player alive again", () -> get("mode") == 1 && get("health") == 100);
        assertEquals(1, Phone.intField("attemptCount"));
        assertEquals(0, Phone.intField("retryShown"));
        // past the platform, back and up onto it from a run, where the pickup is taken
        assertTrue(walkRightTo(400 << 8));
        down(Phone.LEFT);
        Phone.waitFor("the run back", () -> isOnGround() && get("velX") < 0);
        Phone.press(Phone.UP);
        // On the platform once standing higher than 128 pixels (8 * 16), that is, with a smaller
        // y.
        Phone.waitFor("on the platform", () -> isOnGround() && get("y") < 8 * 16 << 8);
        down(Phone.LEFT);
        // Left stays held until the pickup counts.
        Phone.waitFor("the pickup", () -> Phone.intField("itemsCollected") == 1);
        up(Phone.LEFT);
        // the hazard past the platform: 25 damage
        assertTrue(walkRightTo(470 << 8));
        // 100 after the retry, minus 25 from the hazard, is 75.
        assertEquals(75, get("health"));
    }

    /** The exit ends the stage: score and grade, unlock screens, results, the next stage opens; a restart keeps the unlocks and records. */
    @Test
    public void e_finishTheStage() {
        // past the message on the way, to the door
        walkRightUntil(700 << 8);
        // stage 0 unlocks a move (31), a gadget (30) and a difficulty (32) before the results
        Phone.waitForScreen(31);
        // Each advance presses 5 on one unlock screen until the next shows; 19 is the results.
        advance(31, 30);
        advance(30, 32);
        advance(32, 19);
        // This array, read before the restart, is compared with the scores reloaded afterwards.
        int[] best = (int[]) Phone.field("bestScores");
        assertTrue(best[0] > 0);
        assertEquals("Items", 1, Phone.intField("itemsCollected"));
        // level has moved on to stage 1, and two stages are unlocked.
        assertEquals(1, Phone.intField("level"));
        assertEquals(2, Phone.intField("unlockedStages"));
        // 5 on the results leads to screen 33, from which the right soft key goes to the main
        // menu.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(33);
        // main menu, Exit, Yes; the phone starts the MIDlet again on the same record store
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
        MenuTest.exit();
        Phone.start("--rms", "file");
        // The restarted MIDlet asks about sound again, so toTheMenu is repeated.
        toTheMenu();
        // The mask keeps bits 0, 8 and 16, so other saved unlock flags do not affect the check.
        assertEquals("stage 0's move, gadget and difficulty", 0x10101, Phone.intField("savedUnlockFlags") & 0x10101);
        assertEquals(best[0], ((int[]) Phone.field("bestScores"))[0]);
    }

    /** With two unlocked stages, Continue offers the next stage and Select stage browses: open, locked, start. */
    @Test
    public void f_continueAndSelectStage() {
        // Continue, row 1, shows screen 33 on pageIndex 1, the stage after 0.
        select(1);
        Phone.waitForScreen(33);
        assertEquals(1, Phone.intField("pageIndex"));
        // The right soft key leaves it for the main menu without starting.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
        select(2);
        Phone.waitForScreen(12);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("stage 2", () -> Phone.intField("pageIndex") == 2);
        // stage 2 is locked with two unlocked stages: 5 does not start it
        Phone.press(Phone.FIRE);
        // A fixed half-second wait, after which the screen must still be 12.
        Phone.sleep(500);
        assertEquals(12, Phone.screen());
        Phone.press(Phone.LEFT);
        Phone.waitFor("stage 1", () -> Phone.intField("pageIndex") == 1);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(29);
        assertEquals(1, Phone.intField("level"));
        Phone.waitFor("keys taken", () -> Phone.intField("inputLock") == 0);
        // The right soft key on the briefing goes back to the main menu, unlike startStage's left
        // soft key.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
    }

    /** After the last stage a message, then the main menu; the cheat opens stage 9. */
    @Test
    public void g_finishTheLastStage() {
        // Typed on the main menu; cheatEnabled lets startStage reach stage 9.
        Phone.type("*#1379#");
        Phone.waitFor("cheat mode", () -> (Boolean) Phone.field("cheatEnabled"));
        // 9 is above 4, so startStage browses left.
        startStage(9);
        walkRightUntil(700 << 8);
        // The last stage reaches the results through screen 32.
        Phone.waitForScreen(32);
        advance(32, 19);
        assertTrue(((int[]) Phone.field("bestScores"))[9] > 0);
        Phone.press(Phone.FIRE);
        // Screen 21 follows the results after the last stage; 5 there returns to the main menu,
        // with level back at 0.
        Phone.waitForScreen(21);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(0);
        assertEquals(0, Phone.intField("level"));
    }
}
