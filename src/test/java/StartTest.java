/*
 * Starts the MIDlet, finds a live thread running GameCanvas.run by scanning every thread's stack,
 * and checks that the game then moves through both splash screens with no key pressed.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsAndItsGameThreadRuns() {
        Phone.start();
        Phone.waitFor("the game thread", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                        return true;
                    }
                }
            }
            return false;
        });
        // the thread steps the splash screens on by itself
        Phone.waitForScreen(GameCanvas.STATE_SPLASH1);
        Phone.waitForScreen(GameCanvas.STATE_SPLASH2);
        assertTrue(Phone.canvas() != null);
    }
}
