/*
 * Plays shooting stage 2 with cheat mode on: the player is steered under each wave's target and
 * holds FIRE until the wave ends, and the camera, shot counters and screens after the stage are
 * checked. Positions are compared as pixel counts shifted left by 8, so 64 << 8 is 16384.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shooting stage 2, opened with the cheat: the view scrolls, the player fires, the waves are shot, the top ends it. */
public class ShooterTest {
    static int camera() {
        try {
            Object c = Phone.field("camera");
            // The camera's y is read from the camera object's declared field.
            return c.getClass().getDeclaredField("y").getInt(c);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void playAShootingStage() throws Exception {
        StageTest.toTheMainMenu();
        Phone.type("*#1379#");
        Phone.waitFor("cheat mode", () -> (Boolean) Phone.field("cheatEnabled"));
        StageTest.startStage(2);
        assertEquals(20510, StageTest.get("type"));
        assertEquals(10, get("stats")[21]);
        // each wave holds the view until it is shot, from under it: first off the middle column
        int start = camera();
        Phone.waitFor("the first wave", () -> Phone.intField("currentWave") == 1);
        // Held until x falls below 64 << 8, leaving the middle column before the first wave.
        Phone.hold(Phone.LEFT, () -> StageTest.get("x") < 64 << 8);
        shootWave(1);
        // An unchanged camera after wave 1 shows the wave held the view.
        assertEquals(start, camera());
        shootWave(2);
        Phone.waitFor("the waves shot", () -> Phone.intField("currentWave") == 0);
        // The camera's y rises toward 0 as the view scrolls up, so a rise of more than 16 << 8
        // shows it moving.
        Phone.waitFor("the view scrolling up", () -> camera() > start + (16 << 8));
        // At least six hits, and never more hits than shots.
        assertTrue(Phone.intField("hitShots") >= 6 && Phone.intField("totalShots") >= Phone.intField("hitShots"));
        Phone.waitFor("the view at the top", () -> camera() == 0);
        Phone.waitFor("the exit at the top", () -> Phone.screen() != 16);
        // stage 2 unlocks a gadget (30), then the results
        Phone.waitForScreen(30);
        StageTest.advance(30, 19);
        assertTrue(((int[]) Phone.field("bestScores"))[2] > 0);
    }

    /** The wave's target, in the view that waits: the player flies under it and holds 5 (Autofire) until the wave is shot. */
    static void shootWave(int group) throws Exception {
        Object target = null;
        Object[] items = (Object[]) Phone.field("items");
        // Only the first itemCount entries are looked at, and the last one in the group becomes
        // the target.
        for (int i = 0; i < Phone.intField("itemCount"); i++) {
            if (items[i].getClass().getField("group").getInt(items[i]) == group) {
                target = items[i];
            }
        }
        int x = target.getClass().getField("x").getInt(target), y = target.getClass().getField("y").getInt(target);
        // The target's y must be more than 8 << 8 below the view's top, -camera().
        assertTrue("wave " + group + " in the view", y > -camera() + (8 << 8));
        // Steers toward the target's x until within 4 << 8.
        Phone.hold(x < StageTest.get("x") ? Phone.LEFT : Phone.RIGHT, () -> Math.abs(StageTest.get("x") - x) < 4 << 8);
        Phone.hold(Phone.FIRE, () -> Phone.intField("currentWave") != group);
    }

    static int[] get(String field) {
        try {
            Object p = StageTest.player();
            return (int[]) p.getClass().getDeclaredField(field).get(p);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
