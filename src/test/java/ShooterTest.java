import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J10: the shooting stage 2, opened with the cheat: the view scrolls, the player fires, the waves are shot, the top ends it. */
public class ShooterTest {
    static int camera() {
        try {
            Object c = Phone.field("camera");
            return c.getClass().getDeclaredField("y").getInt(c);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void j10PlayAShootingStage() {
        StageTest.toTheMainMenu();
        Phone.type("*#1379#");
        Phone.waitFor("cheat mode", () -> (Boolean) Phone.field("cheatEnabled"));
        StageTest.startStage(2);
        assertEquals(20510, StageTest.get("type"));
        assertEquals(10, get("stats")[21]);
        // the first wave holds the view until it is shot; holding 5 keeps firing (Autofire)
        int start = camera();
        Phone.waitFor("the first wave", () -> Phone.intField("counter") == 1);
        StageTest.down(Phone.FIRE);
        Phone.waitFor("the second wave", () -> Phone.intField("counter") == 2);
        assertEquals(start, camera());
        Phone.waitFor("the waves shot", () -> Phone.intField("counter") == 0);
        Phone.waitFor("the view scrolling up", () -> camera() > start + (16 << 8));
        StageTest.up(Phone.FIRE);
        assertTrue(Phone.intField("hitShots") >= 6 && Phone.intField("totalShots") >= Phone.intField("hitShots"));
        Phone.waitFor("the view at the top", () -> camera() == 0);
        Phone.waitFor("the exit at the top", () -> Phone.screen() != 16);
        // stage 2 unlocks a gadget (30), then the results
        Phone.waitForScreen(30);
        StageTest.advance(30, 19);
        assertTrue(((int[]) Phone.field("bestScores"))[2] > 0);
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
