/*
 * Hands the phone's lifecycle calls to the one canvas: the first startApp builds it, and every
 * later start and every pause is forwarded to its show and hide notifications.
 */
import javax.microedition.midlet.MIDlet;

/** The MIDlet: the phone creates it; it creates the one GameCanvas, which runs every screen. */
public class GloftMI3 extends MIDlet {
    public static GloftMI3 instance;
    static GameCanvas canvas;

    public GloftMI3() {
        instance = this;
    }

    public void startApp() {
        // Static, so it outlives a pause; pauseApp relies on startApp having made it first.
        if (canvas == null) {
            canvas = new GameCanvas();
        } else {
            // back from pauseApp: the canvas's own showNotify
            canvas.showNotify();
        }
    }

    /** Leaving the application (the emulator's window minimised) pauses the game as the canvas's hideNotify does. */
    public void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
