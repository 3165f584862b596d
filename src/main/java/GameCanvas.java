import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Only the low 32 bits of the clock survive the cast, which is enough to vary the starting
     * seed from run to run.
     */
    public static int seed = (int) System.currentTimeMillis();
    public static String version = "x.x.x";
    // app property that holds the MIDlet version
    public static String versionKey = "MIDlet-Version";
    public static String STORE_NAME = "MI3";
    public static int modeValue;
    public static int stageValue;
    public static int stepValue;
    public static boolean optionFlag;
    public static boolean optionFlag2;
    public static int screenMode;
    public static int screenModeAux;
    public static int counter2;
    public static String[] menuItems;
    public static int counter = 0;
    public static int lastState;
    public static int phase;
    public static int subPhase;
    public static boolean menuRequested = false;
    public static boolean hidden = false;
    /**
     * Set while a frame is being painted so that a second paint call arriving meanwhile returns at
     * once instead of running game logic twice.
     */
    public static volatile boolean painting = false;
    public static Sprite background2;
    public static Sprite currentRecord;
    public static Sprite font;
    public static Sprite menuPanel;
    public static Sprite overlayLayer;
    public static Sprite[] spriteSet;
    public static Sprite extraSprite;
    public static Sprite extraSprite2;
    public static Sprite extraSprite3;
    public static GameState camera;
    public static GameState player;
    public static GameState focus;
    public static int flashTimer;
    public static int messageDuration;
    private static int[] keyMasks = {262144, 524288, 2, 8, 128, 512, 524288};
    private static int keyMaskIndex = 0;
    public static boolean keyFlag = false;
    public static int pauseBlock = 0;
    public static int pauseValue = 0;
    public static int stateValue = 1;
    public static boolean settingFlag = true;
    public static boolean settingFlag2 = true;
    public static int currentLevel = -1;
    public static int[][] menuLayouts = {{49, 1, 2, 4, 10, 49, 43}, {4, 5, 7, 6, 9, 25, 42, 43}, {5, 11, 13, 15, 17, 42, 43},
            {49, 30, 5, 7, 31, 32, 10, 42, 43}, {36, 37, 38, 42, 43}, {33, 34, 35, 42, 43}, {39, 40, 41, 49, 43},
            {49, 30, 11, 13, 32, 10, 42, 43}, {25, 26, 27, 28, 42, 43}};
    public static String libName;
    public static int libCount;
    public static int libIndex;
    // start offsets of the entries of the open library
    public static int[] intData;
    public static byte[][] libData;
    public static InputStream libStream;
    public static boolean showNames = true;
    public static final byte[] soundLengths = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 5, 4, 4, 4, 3, 3, 3, 4, 3, 6, 3, 5, 3, 4, 3,
            3, 3, 3, 4, 1, 2, 3, 3, 4, 0, 2, 2, 2, 2};
    public static ByteArrayInputStream[] soundStreams;
    public static Player currentPlayer;
    public static int currentSound = -1; // id of the sound being played (-1 => none)
    public static int animFrame3;
    public static Graphics screenGraphics;
    public static int loadProgress = -1;
    public static int[] slotValues = new int[8];
    public static int[] slotValues2 = new int[8];
    public static int[] slotValues3 = new int[8];
    public static int selectedSlot = -1;
    public static int menuPhase;
    public static int pauseReason;
    public static int[] menuFlags;
    public static int menuValue;
    public static int menuValue2;
    public static int menuStep = 1;
    public static int splashPage;
    public static int[] tableValues;
    public static int levelValue;
    public static int levelValue2;
    public static int levelValue3;
    public static int levelValue4;
    public static int levelValue5;
    public static int levelStep;
    public static int levelStep2;
    public static int levelValue6;
    public static int levelTableIndex;
    public static int levelTableValue;
    public static int playValue;
    public static int playValue2;
    public static int playValue3;
    public static int playValue4;
    public static int playValue5;
    public static int playValue6;
    public static int playValue7;
    public static int playValue8;
    public static int playValue9;
    public static int playValue10;
    public static int playValue11;
    public static int[] statValues = new int[11];
    public static byte[] statFlags = new byte[11];
    public static int statIndex;
    public static int statCount;
    public static int statTotal;
    public static int[] levelTable = {3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
    public static int[] frameTable = {13, 13, 2, 2, 2, 15, 13, 13, 13, 1, 4, 8, 13, 2, 13, 2, 2, 13, 2, 13, 2};
    public static int[] packedTable = {0, 4918017, 4921344, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266254, 263935,
            262655, 262911, 262918, 267519, 267774, 6419, 0, 269054, 267795, 268037, 267016, 0, 269576, 266760, 0,
            5317634, 5580804, 5319426, 6631171, 6631427, 6367748, 5319952, 5320194, 5583619};
    public static boolean tableFlag = false;
    public static int scrollValue;
    public static int scrollValue2;
    public static int scrollValue3;
    public static int scrollValue4;
    public static String messageText;
    public static String[] messageLines;
    public static boolean messageFlag;
    private static String cachedText;
    private static long timeMark;
    private static long timeMark2;
    public static Sprite levelSprite;
    public static Sprite levelSprite2;
    public static Sprite levelSprite3;
    public static Sprite levelSprite4;
    public static Sprite levelSprite5;
    public static int[] levelData;
    public static int[] levelData2;
    public static int[] levelData3;
    public static boolean[] levelFlags;
    public static int gridValue;
    public static int gridValue2;
    public static int gridValue3;
    public static int gridValue4;
    public static final int[] orderTable;
    public static boolean gridFlag;
    public static boolean gridFlag2;
    public static boolean gridFlag3;
    public static int gridIndex;
    public static int gridIndex2;
    public static int[] gridSlots;
    public static final int[][] gridPattern;
    public static Sprite gridSprite;
    public static int boardValue;
    public static int boardValue2;
    public static int boardValue3;
    public static int boardValue4;
    public static final int[][] boardLayouts;
    public static int[] boardData;
    public static int[] boardData2;
    public static int[][] boardCells;
    public static int[] boardData3;
    public static int boardIndex;
    public static int boardIndex2;
    public static int boardIndex3;
    public static byte inputByte;
    public static String inputText;
    public static String[] inputLines;
    public static char inputChar;
    public static int inputPos;
    public static int inputPos2;
    public static int inputPos3;
    public static boolean[] inputFlags;
    public static int inputValue;
    public static int inputValue2;
    public static boolean inputFlag;
    public static boolean inputFlag2;
    public static int selectValue;
    public static int selectIndex;
    public static int selectedItem;
    public static int selectValue2;
    public static int selectValue3;
    public static int selectValue4;
    public static int selectedOption;
    public static int selectValue5;
    public static int selectValue6;
    public static GameState[] actors;
    public static int actorCount;
    public static GameState[] actors2;
    public static int actorCount2;
    public static GameState[] actors3;
    public static int actorCount3;
    public static GameState[] actors4;
    public static int actorCount4;
    public static GameState[] actors5;
    public static int actorCount5;
    public static GameState[] actors6;
    public static int actorCount6;
    public static GameState[] actors7;
    public static int actorCount7;
    public static GameState[] actors8;
    public static int actorCount8;
    public static GameState[] actors9;
    public static int actorCount9;
    public static GameState[] actors10;
    public static GameState[] actors11;
    public static int actorCount10;
    public static boolean actorFlag;
    public static byte[] mapBytes;
    public static byte[][] dataBlocks;
    public static int mapValue;
    public static int mapValue2;
    public static int mapValue3;
    public static short[] mapShorts;
    public static byte[] mapBytes2;
    public static Image[] images;
    public static int imageIndex;
    public static int[][] imageData;
    public static int markValue;
    public static int markIndex;
    public static int markValue2;
    public static int markIndex2;
    public static int markIndex3;
    public static boolean markFlag;
    public static int markCount;
    public static int[] markSlots;
    public static boolean markFlag2;
    public static int trackValue;
    public static int trackValue2;
    public static int[] trackData;
    public static int trackIndex;
    public static int[] trackData2;
    public static int trackCount;
    public static byte[] bufferBytes;
    public static byte[] bufferBytes2;
    public static boolean bufferFlag;
    public static boolean bufferFlag2;
    public static int workValue;
    public static int workValue2;
    public static int workValue3;
    public static int workValue4;
    public static int workValue5;
    public static int workValue6;
    public static int workValue7;
    public static int workValue8;
    public static int workValue9;
    public static int workValue10;
    public static int workValue11;
    public static int workValue12;
    public static GameState[] workActors;
    public static int[] workData;
    public static int workIndex;
    public static int workIndex2;
    public static boolean workFlag;
    public static int viewValue;
    public static int viewValue2;
    public static int viewValue3;
    public static int viewValue4;
    public static int viewValue5;
    public static int viewValue6;
    public static Image background; // off-screen buffer image
    public static Graphics bufferGraphics; // graphics of the off-screen buffer
    public static int drawValue;
    public static int drawValue2;
    public static int drawValue3;
    public static int drawValue4;
    private static int drawState;
    private static int drawState2;
    private static int drawState3;
    private static int drawState4;
    private static int drawState5;
    private static int drawState6;
    private static int drawState7;
    private static int drawState8;
    public static int cellValue;
    public static int cellValue2;
    public static int cellIndex;
    public static int cellIndex2;
    public static boolean drawFlag;
    public static int drawCount;
    public static int heldKeys;
    public static int keyState; // keys pressed this frame that were not held in the last one
    public static int pressedKeys;
    public static int releasedKeys;
    public static int inputLock;
    public static byte[][] chunkBytes;
    public static short[][] chunkShorts;

    public static final int STATE_SPLASH1 = 1;
    public static final int STATE_SPLASH2 = 2;

    static {
        levelStep = 1;
        levelStep2 = 1;
        levelTableIndex = 0;
        levelTableValue = levelTable[levelTableIndex];
        scrollValue = 0;
        scrollValue2 = 0;
        scrollValue3 = 0;
        scrollValue4 = 0;
        messageText = null;
        messageLines = null;
        orderTable = new int[]{0, 1, 3, 2};
        gridSlots = new int[4];
        gridPattern = new int[][]{{2, 2, 2, 2}, {1, 1, 1, 1}, {0, 0, 0, 0}};
        boardLayouts = new int[][]{{0, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 0, 2, 1, 0, 4, 2, 0, 2, 2, 1, 1, 2, 0, 3},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 2, 1, 1, 0, 4, 0, 1, 1, 4, 1, 1, 0, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 2, 2, 4, 2, 0, 2, 4, 1, 1, 1, 0, 1, 1, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 4, 1, 1, 1, 0, 1, 2, 1, 2, 4, 0, 1, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        selectIndex = 0;
        selectedItem = -1;
        selectValue2 = 0;
        selectValue3 = 0;
        selectValue4 = 0;
        selectedOption = -1;
        selectValue6 = 0;
        dataBlocks = new byte[4][];
        imageIndex = -1;
        markIndex = -1;
        markIndex2 = -1;
        markIndex3 = -1;
        markFlag = false;
        markCount = 0;
        markSlots = new int[12];
        trackData = new int[232];
        trackData2 = new int[232];
        trackCount = 0;
        bufferBytes = null;
        viewValue3 = 0;
        viewValue4 = 0;
        viewValue5 = 0;
        viewValue6 = 0;
        cellIndex = 0;
        cellIndex2 = 0;
        drawFlag = true;
        drawCount = 0;
        chunkBytes = new byte[5][];
        chunkShorts = new short[5][];
    }

    /**
     * The game thread starts as soon as the canvas exists and the canvas is made current, so run()
     * may begin before the caller's next statement.
     */
    public GameCanvas() {
        Display.getDisplay(GloftMI3.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * A menu request from another thread is only acted on here, on the next repaint: the canvas is
     * made current again before painting.
     */
    public final void repaintIfNeeded() {
        if (menuRequested) {
            menuRequested = false;
            Display.getDisplay(GloftMI3.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Only sets a flag; the display switch waits for repaintIfNeeded, so it is safe to call from
     * any thread.
     */
    public static void requestMenu() {
        menuRequested = true;
    }

    public static void exitGame() {
        stopSound();

        Display.getDisplay(GloftMI3.instance).setCurrent(null);
    }

    /**
     * Runs whenever the canvas leaves the screen. Sound is stopped and input is cleared first,
     * then each screen mode decides how to pause.
     */
    public final void hideNotify() {
        hidden = true;
        stopSound();

        currentLevel = -1;
        selectedItem = -1;

        clearInput(1);

        // Modes 6 and 17 record why play stopped: reason 2 when menu phase 4 or 5 is showing or
        // bits 0x30000 of menuFlags[1] are set, otherwise reason 1.
        switch (screenMode) {
        case 6:
        case 17:
            if (menuPhase != 5 && menuPhase != 4) {
                if ((menuFlags[1] & 0x30000) != 0) {
                    pauseReason = 2;
                    return;
                }
                pauseReason = 1;
                break;
            }
            pauseReason = 2;
            return;

        case 16:
            // While pauseBlock is non-zero, leaving the screen during play does not open the pause
            // menu.
            if (pauseBlock != 0) {
                return;
            }

            pushScreen(); // current screen becomes previous
            counter2 = screenMode;
            screenMode = 17;
            openMenu(3, 1);
            return;

        case 23:
        case 24:
        case 25:
            resetGame();
            return;

        default:
            break;
        }
    }

    public final void showNotify() {
        hidden = false;
    }

    private void waitFrames(int count, int delay) {
        // shows about "count" frames, one every "delay" milliseconds
        long lastTime = System.currentTimeMillis();
        // Starts at -1, so count + 1 frames are drawn. For example, waitFrames(30, 100) shows 31
        // frames, about 3.1 seconds.
        long ticks = -1L;

        while (ticks < count) {
            Thread.yield();
            // Frames are not counted while hidden, so the wait is stretched until the canvas is
            // visible again.
            if (hidden) {
                continue;
            }

            refreshScreen(); // draw the next frame and show it

            ticks += 1L;

            // The elapsed >= 0 test ends the wait early if the clock goes backwards, rather than
            // spinning until it catches up.
            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - lastTime) < delay && elapsed >= 0L);

            lastTime = System.currentTimeMillis();
        }
    }

    /**
     * Main loop: draws one frame per pass until screenMode becomes 0, then releases resources and
     * destroys the MIDlet. An exception leaves the loop without destroying the MIDlet.
     */
    public final void run() {
        try {
            Thread.yield();
            initGame();
            long realTicks = 0L;
            animFrame3 = 0;

            while (screenMode != 0) { // 0 => exit game
                Thread.yield();
                if (hidden) {
                    continue;
                }

                // inputLock counts down one per drawn frame and is not decremented while hidden.
                if (inputLock > 0) {
                    inputLock--;
                }
                long startTime = System.currentTimeMillis();
                refreshScreen();

                // The frame period is stateValue * 1000 / 12 milliseconds: with stateValue 1 that
                // is 83 ms (about 12 frames per second), with 2 it is 166 ms.
                long elapsed;
                do {
                    elapsed = System.currentTimeMillis() - startTime;
                    Thread.yield();
                } while (elapsed >= 0L && elapsed < stateValue * 1000 / 12);
            }
            releaseResources(true);
            GloftMI3.instance.destroyApp(true);
            return;
        } catch (Exception ex) {
            System.out.println("error in main");
            ex.printStackTrace();
            return;
        }
    }

    private void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    /**
     * All per-frame game logic runs inside paint, dispatched on screenMode; modes not listed draw
     * nothing.
     */
    public final void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;

        // keyState holds keys that went down since the previous frame. It is computed before the
        // hidden check, so a press made while hidden is consumed.
        keyState = ~heldKeys & pressedKeys;
        heldKeys = pressedKeys;

        if (hidden) {
            painting = false;
            return;
        }
        screenGraphics = g;
        // Drawing is limited to a 128 x 160 area whatever the real screen size.
        screenGraphics.setClip(0, 0, 128, 160);

        try {
            System.currentTimeMillis();

            switch (screenMode) {
            case STATE_SPLASH1:
                drawOverlay();
                break;

            case STATE_SPLASH2:
                drawStatusScreen();
                break;

            case 4:
                drawLoading();
                break;

            case 6:
                runLevelScreen();
                break;

            case 7:
                drawScoreScreen();
                break;

            case 9:
                updatePagedMenu();
                break;

            case 10:
                updateScrollCredits();
                break;

            case 12:
                runLevelSelect();
                break;

            case 15:
                updateLoading();
                break;

            case 16:
                updateInGame();
                break;

            case 17:
                updateMenuList();
                break;

            case 19:
                drawResultsScreen();
                break;

            case 20:
                runTransition();
                break;

            case 21:
                drawMessageScreen();
                break;

            case 23:
                updateFrame();
                break;

            case 24:
                updateMinigame();
                break;

            case 25:
                updateMinigame2();
                break;

            case 26:
            case 27:
            case 28:
                drawTransitionFrame();
                break;

            case 29:
                updateTextBox();
                break;

            case 30:
            case 31:
            case 32:
                drawMenuScreen();
                break;

            case 33:
                runConfirmScreen();
                break;

            case 36:
                loadAssets();
                break;

            case 37:
                drawLoadingStep();
                break;

            case 38:
                finishLevel();
                break;

            default:
                break;
            }

            // Releases are applied only after the frame's logic has run, so a key pressed and
            // released within one frame is still seen as held for that frame.
            if (releasedKeys != 0) {
                pressedKeys &= ~releasedKeys;
            }
            releasedKeys = 0;

            screenGraphics = null;
            painting = false; // to let it display again
            return;
        } catch (Exception ex) {
            System.out.println("paint()");
            ex.printStackTrace();
            return;
        }
    }

    public static int getVersion() {
        // linear congruential pseudo-random number generator
        seed = 1664525 * seed + 1013904223;
        // The unsigned shift keeps only the upper 16 bits, so the result is always in 0..65535 and
        // never negative.
        return seed >>> 16;
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged, still negative.
     */
    public static int abs(int p0) {
        return (p0 > 0) ? p0 : -p0;
    }

    /**
     * Library layout: a 16-bit count, then that many 32-bit offsets, then the entry bytes. Entry i
     * spans offsets i to i + 1, so a library with count n holds n - 1 entries. With load true,
     * every entry is read into memory and the stream is closed; with load false, the stream stays
     * open for forward-only reads.
     */
    private static void openLib(String name, boolean load) {
        closeLib(); // ensure the previous stream has been closed
        libName = name;
        try {
            // The name is resolved as a JAR resource; callers pass absolute paths such as "/d1".
            libStream = "".getClass().getResourceAsStream(name);
            // 16-bit little-endian entry count
            libCount = libStream.read() & 0xff;
            libCount += (libStream.read() & 0xff) << 8;
            intData = new int[libCount];

            // 32-bit little-endian entry offsets
            for (int i = 0; i < libCount; ++i) {
                intData[i] = libStream.read() & 0xff;
                intData[i] += (libStream.read() & 0xff) << 8;
                intData[i] += (libStream.read() & 0xff) << 16;
                intData[i] += (libStream.read() & 0xff) << 24;
            }

            if (load) {
                libData = new byte[libCount][];
                // The last offset only marks the end of the previous entry and has no data of its
                // own. Zero-length entries stay null in libData.
                for (int k = 0; k < libCount - 1; ++k) {
                    int count;
                    if ((count = intData[k + 1] - intData[k]) > 0) {
                        libData[k] = new byte[count];
                        libStream.read(libData[k]);
                    }
                }
                libStream.close();
                libStream = null;
                System.gc();
            } else {
                libIndex = 0;
            }
        } catch (Exception ex) {
            System.out.println("Lib_Open(" + name + ")");
            ex.printStackTrace();
        }
        System.gc();
    }

    /**
     * Safe to call when nothing is open; all library state is reset either way.
     */
    private static void closeLib() {
        if (libStream != null) {
            try {
                libStream.close();
                libStream = null;
            } catch (Exception ex) {
                System.out.println("Lib_Close()");
                ex.printStackTrace();
            }
        }
        libName = null;
        intData = null;
        libData = null;
        libCount = 0;
        System.gc();
    }

    /**
     * Only frees in-memory entries; it does nothing for a streamed library or an out-of-range
     * index.
     */
    private static void releaseLibEntry(int index) {
        if (index < 0 || index >= libCount - 1 || libData == null) return;
        libData[index] = null;
        System.gc();
    }

    /**
     * Valid indexes are 0..libCount - 2. It returns null for an out-of-range index, an empty
     * entry, or a streamed entry that has already been passed. The flag u is used only in the
     * error message.
     */
    private static byte[] getLibData(int index, boolean u) {
        byte[] bytes = null;
        if (index < 0 || index >= (libCount - 1)) {
            return null; // invalid index
        }
        int length;
        if ((length = intData[index + 1] - intData[index]) == 0) {
            return null; // empty entry
        }

        if (libData == null) {
            // streamed library: entries can only be read in increasing order
            try {
                // A streamed library cannot rewind, so requesting the same entry twice, or an
                // earlier one, returns null.
                if (index < libIndex) {
                    return null;
                }

                // Offsets are only used as differences, so the gap skipped is measured from the
                // entry the stream currently sits at.
                int slide;
                if ((slide = (intData[index] - intData[libIndex])) > 0)
                    libStream.skip(slide);

                bytes = new byte[length];
                libStream.read(bytes);
                libIndex = index + 1;
            } catch (Exception ex) {
                System.out.println("Lib[" + libName + "]->GetData(" + index + ", " + u + ")");
                ex.printStackTrace();
            }
            System.gc();
        } else {
            // Returns the stored array itself, not a copy; callers that keep it hold that entry in
            // memory even after closeLib.
            bytes = libData[index];
        }

        return bytes;
    }

    /**
     * Sound data is copied into memory so the library can be closed. The player later reads from
     * these streams.
     */
    private static void loadSounds() {
        openLib("/s", false);
        soundStreams = new ByteArrayInputStream[36];
        // Entries are fetched in increasing order, which a streamed library requires. Missing
        // entries leave a null slot.
        for (int i = 0; i < 36; i++) {
            try {
                byte[] p;
                if ((p = getLibData(i, false)) == null) {
                    soundStreams[i] = null;
                } else {
                    soundStreams[i] = new ByteArrayInputStream(p);
                }
            } catch (Exception ex) {
            }
            System.gc();
        }
        closeLib();
    }

    /**
     * Only the STARTED state counts as playing; a paused or finished player reports false.
     */
    private static boolean isSoundPlaying() {
        if (currentSound < 0) {
            return false;
        }
        Player p = currentPlayer;
        if (p != null) {
            try {
                if (p.getState() != Player.STARTED) {
                    return false;
                }
                return true;
            } catch (Exception er) {
                return false;
            }
        }
        return false;
    }

    /**
     * Plays a sound unless sound is off (showNames false) or a sound with a lower soundLengths
     * value is still playing.
     */
    public static void playSound(int id) {
        // Ids 37 to 40 reuse the data of ids 24, 19, 33 and 34.
        switch (id) {
        case 37:
            id = 24;
            break;
        case 38:
            id = 19;
            break;
        case 39:
            id = 33;
            break;
        case 40:
            id = 34;
            break;
        default:
            break;
        }
        if (showNames && id >= 0 && id <= 36) {
            // keep the sound that is playing when the new one's value is not lower
            if (isSoundPlaying() && soundLengths[id] >= soundLengths[currentSound]) {
                return;
            }
            stopSound();
            try {
                // Rewinds the in-memory stream so the same sound can be played again.
                soundStreams[id].reset();
                // Ids below 36 are MIDI data; id 36 is played as WAV.
                currentPlayer = Manager.createPlayer(soundStreams[id], (id < 36) ? "audio/midi" : "audio/x-wav");
                currentPlayer.realize();
                currentPlayer.prefetch();
                ((VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl")).setLevel(80);
                currentPlayer.start();
                // currentSound is set only after start succeeds; any failure leaves it at -1.
                currentSound = id;
                return;
            } catch (Exception er) {
                stopSound();
                currentSound = -1;
                return;
            }
        }
    }

    /**
     * Does nothing unless currentSound records a sound, so a player is closed only through that
     * record.
     */
    private static void stopSound() {
        if (currentSound < 0) {
            return;
        }
        Player p = currentPlayer;
        try {
            if (p != null) {
                currentPlayer.close();
                currentPlayer = null;
            }
        } catch (Exception ex) {}
        currentSound = -1;
    }

    /**
     * Loads what the splash screens need from "/d1". Entry 0 becomes the shared Sprite data and
     * entries 1 to 5 fill the splash sprites and font 0.
     */
    private static void initFirst() {
        try {
            GameState.cache = null;
            Sprite.frames[0] = 0;
            System.gc();

            // The off-screen buffer is 143 x 160, wider than the 128-pixel clip used when
            // painting.
            background = Image.createImage(143, 160);
            bufferGraphics = background.getGraphics();

            openLib("/d1", true);

            Sprite.data = getLibData(0, false);
            background2 = new Sprite();
            background2.load(getLibData(1, false), 0);
            font = new Sprite();
            font.load(getLibData(2, false), 0);
            font.build();
            currentRecord = new Sprite();
            currentRecord.load(getLibData(5, false), 0);
            loadFont(0, getLibData(3, false), getLibData(4, false));

            closeLib();
            return;
        } catch (Exception ex) {
            System.out.println("init_first");
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Startup order: splash 1 for 31 frames, splash 2 in two pages of 31 and 21 frames, then
     * loading, then the menu. Each splash sprite is dropped as soon as its screen is done so its
     * memory can be reclaimed before the large load.
     */
    private void initGame() {
        setFullScreenMode(true);
        initFirst();

        screenMode = STATE_SPLASH1;
        System.currentTimeMillis();
        refreshScreen();
        waitFrames(30, 100);
        background2 = null;
        System.gc();

        screenMode = STATE_SPLASH2;
        splashPage = 0;
        System.currentTimeMillis();
        refreshScreen();
        waitFrames(30, 100);
        splashPage++;

        System.currentTimeMillis();
        refreshScreen();
        waitFrames(20, 100);
        currentRecord = null;
        System.gc();

        System.currentTimeMillis();
        // Mode 4 is set before loading so that each tickProgress redraw shows the loading screen.
        screenMode = 4;
        loadResources();
        screenMode = 6;
        // The menu mode depends on showNames before it is cleared. Clearing it also stops
        // playSound from starting any sound until showNames is set again.
        int mode = showNames ? 1 : 2;
        showNames = false;
        openMenu(6, mode);
        clearInput(2);
    }

    /**
     * Loads fonts, menu graphics, data blocks and sounds from "/d2" and "/s", advancing
     * loadProgress from 0 to 6.
     */
    private void loadResources() {
        releaseResources(false);
        version = ((MIDlet) GloftMI3.instance).getAppProperty(versionKey);
        loadProgress = 0;
        openLib("/d2", true);
        tickProgress();
        // Entries 5 to 8 stay reachable through dataBlocks after closeLib, because getLibData
        // hands back the stored arrays.
        for (int i = 0; i < 4; i++) {
            dataBlocks[i] = getLibData(5 + i, false);
        }
        tickProgress();
        loadFont(1, getLibData(1, false), getLibData(2, false));
        // Font entries are dropped right after use to lower peak memory while the rest of the
        // library is still loaded.
        releaseLibEntry(1);
        releaseLibEntry(2);
        tickProgress();
        loadFont(2, getLibData(3, false), getLibData(4, false));
        releaseLibEntry(3);
        releaseLibEntry(4);
        menuItems = new String[5];
        menuItems[0] = "";
        menuItems[1] = ".";
        menuItems[2] = "..";
        menuItems[3] = "...";
        menuItems[4] = getString(2, 107);

        tickProgress();
        menuPanel = new Sprite();
        menuPanel.load(getLibData(0, false), 0);
        menuPanel.build();

        // The library must be closed here because loadSounds opens its own library.
        closeLib();
        loadSounds();

        tickProgress();
        tickProgress();
        System.currentTimeMillis();
        System.gc();
        waitFrames(4, 100);
    }

    /**
     * loadProgress below 0 means no load is in progress, so ticks are ignored and nothing is
     * redrawn.
     */
    private void tickProgress() {
        if (loadProgress >= 0) {
            loadProgress++;
            refreshScreen();
        }
    }
}
