/*
 * Runs the built suite in MicroEmulator's headless phone and reads the game's static fields by
 * reflection, through the MIDlet's own class loader. Keys go in two ways: press and type send
 * events through the emulator's display with fixed sleeps, while tap and hold call the canvas's
 * key handlers directly and then poll the game's key bit masks until a frame has seen the key go
 * down and up. Every wait polls every 50 ms up to a deadline, and an exception inside a condition
 * counts as not yet.
 */
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The built MIDlet suite in MicroEmulator's headless phone: keys go in, the game's fields come out. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Cached GameCanvas class; start clears it, since a new MIDlet brings fresh classes and the
     * old class would read the ended game's fields.
     */
    static Class<?> game;

    /**
     * Starts the suite the way the README's run command does, with more emulator arguments if given
     * (e.g. "--rms", "file"), and waits for the game thread's first screen. Called again after the
     * MIDlet has ended, it starts a new MIDlet with fresh classes.
     */
    public static void start(String... emulatorArgs) {
        // The suite.jar property overrides the jar; the jad is found by swapping the extension.
        String jar = System.getProperty("suite.jar", "target/GloftMI3.jar");
        String jad = jar.replace(".jar", ".jad");
        // Kept so that the wait can tell the new MIDlet from one still current from an earlier
        // start.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        game = null;
        List<String> args = new ArrayList<>(Arrays.asList("--appclasspath", jar, "--propertiesjad", jad));
        args.addAll(Arrays.asList(emulatorArgs));
        args.add("GloftMI3");
        Headless.main(args.toArray(new String[0]));
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != old && canvas() != null);
    }

    /** Starts the suite with the phone's file record store, under user.home: a fresh one in target/NAME-home for each run. */
    public static void startWithFreshStore(String name) {
        Path home = new File("target/" + name + "-home").getAbsoluteFile().toPath();
        if (Files.exists(home)) {
            try (Stream<Path> files = Files.walk(home)) {
                // Reverse order puts children before their parents, so each directory is empty by
                // the time File.delete reaches it.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Pointing user.home here places the file record store in this fresh directory.
        System.setProperty("user.home", home.toString());
        start("--rms", "file");
    }

    static Class<?> game() throws Exception {
        if (game == null) {
            // Loaded through the MIDlet's loader: the same name loaded by the test's loader would
            // be a different class with statics of its own.
            game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        }
        return game;
    }

    public static Object canvas() {
        // Any failure gives null, which lets start's wait keep polling until the MIDlet has set
        // its canvas.
        try {
            return get(game().getClassLoader().loadClass("GloftMI3"), "canvas");
        } catch (Exception e) {
            return null;
        }
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Passing null works only because every field read here is static.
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
        // Going through Number lets byte, short and int fields all be read the same way.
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

    /**
     * Calls a static method of GameCanvas through a method handle: after a few calls, Method.invoke
     * would define a class of its own in the MIDlet's class loader, which that loader refuses.
     */
    public static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = game().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
        } catch (Throwable e) {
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

    /**
     * Presses and releases a key once the game takes keys, and returns when a frame has seen it go
     * down and then up: the canvas's own keyPressed and keyReleased, which the phone's event
     * thread calls, called here at once so that the waits can tell.
     */
    public static void tap(int keyCode) {
        hold(keyCode, () -> true);
    }

    public static void tap(String keys) {
        for (char c : keys.toCharArray()) {
            tap(c);
        }
    }

    /** Holds a key down until the condition holds (checked once a frame has seen the key), then lets it go. */
    public static void hold(int keyCode, Condition until) {
        // The mask comes from the game's own keyCodeToMask, so the waits check the same bits the
        // game sets.
        int mask = (Integer) call("keyCodeToMask", new Class<?>[] {int.class}, keyCode);
        // Waits for inputLock to be 0 before the key goes down.
        waitFor("the game to take keys", () -> intField("inputLock") == 0);
        key("keyPressed", keyCode);
        // seen by a frame: it is held, or the frame's action cleared the input
        waitFor("a frame to see key " + keyCode, () -> (intField("heldKeys") & mask) != 0 || (intField("pressedKeys") & mask) == 0);
        waitFor("the key's effect", until);
        key("keyReleased", keyCode);
        // Releasing is complete only once a frame has cleared the key's held bit.
        waitFor("a frame to see key " + keyCode + " go up", () -> (intField("heldKeys") & mask) == 0);
    }

    static void key(String event, int keyCode) {
        try {
            // Called through a method handle like call, on the public key handlers of the canvas's
            // class.
            MethodHandles.lookup().unreflect(canvas().getClass().getMethod(event, int.class)).invoke(canvas(), keyCode);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    public static void type(String keys) {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    public static int screen() {
        return intField("screenMode");
    }

    /** The menu shown (in screen 6, or 17 over a stage or minigame). */
    public static int menu() {
        return intField("currentMenu");
    }

    public static void waitForMenu(int m) {
        waitFor("menu " + m, () -> (screen() == 6 || screen() == 17) && menu() == m);
    }

    /** Moves the highlight down to a row of the menu shown and selects it. */
    public static void select(int row) {
        // At most 8 DOWN taps; a row they never reach ends in an AssertionError naming the menu
        // instead of selecting the wrong row.
        for (int i = 0; i < 8 && intField("cursorIndex") != row; i++) {
            tap(DOWN);
        }
        if (intField("cursorIndex") != row) {
            throw new AssertionError("no row " + row + " in menu " + menu());
        }
        tap(FIRE);
    }

    public static void waitForScreen(int mode) {
        waitFor("screen " + mode, () -> screen() == mode);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition c) {
        waitFor(what, 20000, c);
    }

    public static void waitFor(String what, long ms, Condition c) {
        long end = System.currentTimeMillis() + ms;
        // Exceptions such as a field not yet set or canvas being null are swallowed, so the loop
        // just polls again.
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
        // An AssertionError, so JUnit reports the timeout as a failure naming what was awaited.
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
