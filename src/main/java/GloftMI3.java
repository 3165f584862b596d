import javax.microedition.midlet.MIDlet;

/** The MIDlet: the phone creates it; it creates the one GameCanvas, which runs every screen. */
public class GloftMI3 extends MIDlet {
    public static GloftMI3 instance;
    static GameCanvas canvas;

    public GloftMI3() {
        instance = this;
    }

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
