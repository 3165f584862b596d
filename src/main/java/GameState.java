/** Every object of a stage: members as the game calls them; the behaviour comes with the GameState work. */
import javax.microedition.lcdui.Graphics;
public class GameState {
  public static GameState camera, player, activeActor, partnerActor;
  public static int score, levelStartScore, unlockFlags, globalFlags, tint;
  public static boolean bonusMode, busy, drawTypesOnTop;
  public static Object cache; public static Sprite cacheSprite, cacheSprite2, hudSprite, hudSprite2;
  public static void resetBonus() {}
  public static boolean rectsOverlap(int a,int b,int c,int d,int e,int f,int g,int h) { return false; }
  public int x, y, velX, velY, type, variant, flags, mode, pose = -1, health, id = -1, layer, group, anchorX;
  public int animStart = -1, animEnd = -1, animLoop = -1;
  public boolean reusable; public Sprite sprite; public int[] stats = new int[32];
  public int[] viewBounds = new int[4], activeBounds = new int[4];
  public GameState() {} public GameState(int t,int v,int x,int y,int[] p) {} public GameState(int k,int x,int y,int e) {}
  public void update() {} public void lateUpdate() {} public void paint(Graphics g) {} public void updateVisibility() {}
  public boolean testMask(int b) { return false; }
  public void setClipRect(int a,int b,int c,int d) {} public void setAnimation(int a) {} public void stop() {} public void reset() {}
  public boolean isGrounded() { return false; } public boolean isInState(int s) { return false; }
  public void startAction(int a,int n,boolean f) {} public void cancelAction() {}
  public void spawn(int t,int x,int y,boolean l,int a,int b) {} public void trigger(int v) {}
  public int[] saveState() { return null; } public void restoreState(int[] s) {}
}
