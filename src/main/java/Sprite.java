/** The sprite and font engine: members as the game calls them; the drawing comes with the Sprite work. */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
public class Sprite {
    public static byte[] data; public static int[] frames = new int[1];
    public static int lastWidth, height, caretX, caretY;
    public static int textStart = -1, textEnd = -1, wordStart = -1, wordEnd = -1;
    public int palette, paletteVariant = -1, align, lineHeight;
    public byte[] charWidths, frameCounts, frameData; public int[] frameOffsets;
    public void load(byte[] d, int o) {} public void build() {}
    public void addFrame(int a, int b, int c, int d) {} public void reset(int a, int b, int c) {} public void reset() {}
    public void release() {} public void loadPalette(int i, byte[] d) {} public void selectVariant(int n) {}
    public Image createImage(int id) { return null; }
    public void paintFrame(Graphics g, int f, int x, int y, int fl, int dx, int dy) {}
    public void paintAnimFrame(Graphics g, int a, int f, int x, int y, int fl, int dx, int dy) {}
    public void paintTile(Graphics g, int m, int x, int y, int fl) {}
    public void computeBounds(int[] r, int f, int x, int y, int fl, int dx, int dy) {}
    public void drawText(Graphics g, String s, int x, int y, int a) {}
    public void drawText(Graphics g, String s, int x, int y, int w, int a) {}
    public int measureLine(String s) { return 0; }
    public static int blendColor(int a, int b, int w, int m) { return a; }
}
