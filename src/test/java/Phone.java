import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The built MIDlet suite in MicroEmulator's headless phone: keys go in, the game's fields come out. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Class<?> game;

    /** Starts the suite the way the README's run command does, and waits for the game thread's first screen. */
    public static void start() {
        String jar = System.getProperty("suite.jar", "target/GloftMI3.jar");
        String jad = jar.replace(".jar", ".jad");
        Headless.main(new String[] {"--appclasspath", jar, "--propertiesjad", jad, "GloftMI3"});
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null && canvas() != null);
    }

    static Class<?> game() throws Exception {
        if (game == null) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            game = m.getClass().getClassLoader().loadClass("GameCanvas");
        }
        return game;
    }

    public static Object canvas() {
        try {
            return get(game().getClassLoader().loadClass("GloftMI3"), "canvas");
        } catch (Exception e) {
            return null;
        }
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A static field of GameCanvas. */
    public static Object field(String name) {
        try {
            return get(game(), name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int intField(String name) {
        return ((Number) field(name)).intValue();
    }

    /** A static field of another of the game's classes. */
    public static Object field(String cls, String name) {
        try {
            return get(game().getClassLoader().loadClass(cls), name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = game().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases a key through the phone's display, held for two frames. */
    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sleep(200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(200);
    }

    public static void type(String keys) {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    public static int screen() {
        return intField("screenMode");
    }

    public static void waitForScreen(int mode) {
        waitFor("screen " + mode, () -> screen() == mode);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
