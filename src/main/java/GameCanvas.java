/*
 * Runs the whole game on one full-screen MIDP canvas: a thread loops in run(), and each repaint
 * lets paint() dispatch on screenMode to a routine that reads keyState, updates state and draws
 * one frame. Nearly all state is static and shared: the off-screen background buffer keeps drawing
 * between frames, a small stack saves screen, menu and cursor, and redrawFlags, dirtyFlags and
 * frameCounter decide what gets repainted. Data comes from resource libraries through openLib and
 * getLibData, strings from getString tables, and progress from a record store. Stages load over
 * many frames, then play runs updateLevel, updateCamera, updateView and cutscene scripts, with
 * three timed puzzles in between.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Work happens on two threads: run() on the game thread drives frames, while paint and the key
 * callbacks arrive from the platform's event thread. serviceRepaints makes the game thread wait
 * until each paint has finished, and the painting flag turns away a paint that overlaps another.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ======================== fields, startup, the game loop, data libraries and sound

    public static int seed = (int) System.currentTimeMillis();
    public static String version = "x.x.x";
    // app property that holds the MIDlet version
    public static String versionKey = "MIDlet-Version";
    /**
     * Name of the record store that accessRecordStore opens, creating it when missing; only its
     * first record is ever used.
     */
    public static String STORE_NAME = "MI3";
    public static int modeValue;
    public static int stageValue;
    public static int stepValue;
    public static boolean optionFlag;
    public static boolean optionFlag2;
    /**
     * Selects which routine paint runs this frame. 0 ends the run loop, which then frees resources
     * and destroys the MIDlet.
     */
    public static int screenMode;
    public static int screenModeAux;
    /**
     * Screen that was running when the pause menu (mode 17) opened: 16 for play, 23 to 25 for a
     * minigame. updateMenuFlags and updateMenuList choose the layout and the visible rows from it.
     */
    public static int pausedScreen;
    public static String[] loadingLabels;
    /**
     * Frames since the current screen started. Many screens draw their static parts into the
     * buffer only when it is 1, so setting it to 0 makes the next frame redraw them.
     */
    public static int frameCounter = 0;
    public static int autoScrollSpeed;
    public static int cameraCarry;
    public static int subPhase;
    public static boolean menuRequested = false;
    public static boolean hidden = false;
    /**
     * Set while paint runs, so a second paint call arriving before the first returns does nothing;
     * each exit path of paint clears it again.
     */
    public static volatile boolean painting = false;
    public static Sprite splashSprite;
    public static Sprite secondSplashSprite;
    public static Sprite font;
    public static Sprite menuFont;
    public static Sprite tileSprite;
    public static Sprite[] spriteSet;
    public static Sprite extraSprite;
    public static Sprite extraSprite2;
    public static Sprite extraSprite3;
    public static GameState camera;
    public static GameState player;
    public static GameState focus;
    public static int flashTimer;
    public static int pendingCommand;
    /**
     * Key masks compared in order with keyState by handleInput; matching all of them one after
     * another calls toggleCheat. keyIndex is the position reached so far.
     */
    private static int[] keyMasks = {262144, 524288, 2, 8, 128, 512, 524288};
    private static int keyIndex = 0;
    public static boolean cheatEnabled = false;
    public static int retryShown = 0;
    public static int timeLeft = 0;
    /**
     * Frame period multiplier used by run(): each frame lasts ticksPerFrame * 1000 / 12 ms.
     * resetSceneState puts it back to 1.
     */
    public static int ticksPerFrame = 1;
    public static boolean hintsOn = true;
    public static boolean autofireOn = true;
    /**
     * -1 (all bits) asks the current screen for a full redraw. paintCutsceneBars uses bit 1 for
     * the top bar and bit 2 for the bottom bar, and runTransition uses the same two bits to
     * repaint its footer.
     */
    public static int redrawFlags = -1;
    public static int[][] menuTable = {{49, 1, 2, 4, 10, 49, 43}, {4, 5, 7, 6, 9, 25, 42, 43}, {5, 11, 13, 15, 17, 42, 43},
            {49, 30, 5, 7, 31, 32, 10, 42, 43}, {36, 37, 38, 42, 43}, {33, 34, 35, 42, 43}, {39, 40, 41, 49, 43},
            {49, 30, 11, 13, 32, 10, 42, 43}, {25, 26, 27, 28, 42, 43}};
    public static String libName;
    public static int libCount;
    public static int libIndex;
    // start offsets of the entries of the open library
    public static int[] libOffsets;
    public static byte[][] libData;
    public static InputStream libStream;
    public static boolean soundEnabled = true;
    public static final byte[] soundLengths = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 5, 4, 4, 4, 3, 3, 3, 4, 3, 6, 3, 5, 3, 4, 3,
            3, 3, 3, 4, 1, 2, 3, 3, 4, 0, 2, 2, 2, 2};
    public static ByteArrayInputStream[] soundStreams;
    public static Player currentPlayer;
    public static int currentSound = -1; // id of the sound being played (-1 => none)
    public static int tickCount;
    public static Graphics screenGraphics;
    public static int loadingStep = -1;
    public static int[] screenStack = new int[8];
    public static int[] menuStack = new int[8];
    public static int[] cursorStack = new int[8];
    public static int stackTop = -1;
    public static int currentMenu;
    public static int cursorIndex;
    public static int[] menuEntries;
    public static int menuValue;
    public static int menuValue2;
    public static int maxPage = 1;
    public static int page;
    public static int[] tableValues;
    public static int levelValue;
    public static int levelValue2;
    public static int levelValue3;
    public static int levelValue4;
    public static int levelValue5;
    public static int unlockedStages;
    public static int unlockLimit;
    public static int levelValue6;
    public static int level;
    public static int stageStyle;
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
    /**
     * Ten slots plus index 10, which drawScoreScreen fills with the sum of the unlocked stages' scores.
     */
    public static int[] bestScores = new int[11];
    public static byte[] bestGrades = new byte[11];
    public static int statIndex;
    public static int statCount;
    public static int statTotal;
    public static int[] stageStyles = {3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
    public static int[] spriteStyleMasks = {13, 13, 2, 2, 2, 15, 13, 13, 13, 1, 4, 8, 13, 2, 13, 2, 2, 13, 2, 13, 2};
    public static int[] objectTypes = {0, 4918017, 4921344, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266254, 263935,
            262655, 262911, 262918, 267519, 267774, 6419, 0, 269054, 267795, 268037, 267016, 0, 269576, 266760, 0,
            5317634, 5580804, 5319426, 6631171, 6631427, 6367748, 5319952, 5320194, 5583619};
    public static boolean clearPending = false;
    public static int textPage;
    public static int lastTextPage;
    public static int charPos;
    public static int revealFrames;
    public static String currentLine;
    public static String[] textPages;
    public static boolean messageFlag;
    private static String cachedText;
    private static long timeMark;
    private static long timeMark2;
    public static Sprite levelSprite;
    public static Sprite levelSprite2;
    public static Sprite levelSprite3;
    public static Sprite levelSprite4;
    public static Sprite levelSprite5;
    public static int[] slotTargets;
    public static int[] slotRotations;
    public static int[] levelData3;
    public static boolean[] solvedSlots;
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
    public static int[] barRect;
    public static final int[][] faceLooks;
    public static Sprite gridSprite;
    public static int boardValue;
    public static int boardValue2;
    public static int boardValue3;
    public static int boardValue4;
    public static final int[][] routerBoards;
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
    public static int healthFlicker;
    public static int dirtyFlags;
    public static int lastHealth;
    public static int bannerHeight;
    public static int bannerState;
    public static int hintId;
    public static int selectValue5;
    public static int healthTimer;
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
    public static byte[][] tileTables;
    public static int mapValue;
    public static int mapValue2;
    public static int mapValue3;
    public static short[] mapShorts;
    public static byte[] mapBytes2;
    public static Image[] images;
    public static int levelIndex;
    public static int[][] imageData;
    public static int markValue;
    public static int savedStatesLevel;
    public static int markValue2;
    public static int targetX;
    public static int targetY;
    public static boolean facingLeft;
    public static int pendingEvent;
    public static int[] checkpointStats;
    public static boolean markFlag2;
    public static int trackValue;
    public static int trackValue2;
    public static int[] removedIds;
    public static int trackIndex;
    public static int[] savedRemovedIds;
    public static int playerPlaced;
    public static byte[] objectData;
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
    public static int leftHold;
    public static int rightHold;
    public static int upHold;
    public static int downHold;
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
    public static int shakeX;
    public static int shakeY;
    public static boolean viewMoved;
    public static int scanline;
    public static int heldKeys;
    public static int keyState; // keys pressed this frame that were not held in the last one
    public static int pressedKeys;
    public static int releasedKeys;
    public static int inputLock;
    public static byte[][] textData;
    public static short[][] textOffsets;

    public static final int STATE_SPLASH1 = 1;
    public static final int STATE_SPLASH2 = 2;

    static {
        unlockedStages = 1;
        unlockLimit = 1;
        level = 0;
        stageStyle = stageStyles[level];
        textPage = 0;
        lastTextPage = 0;
        charPos = 0;
        revealFrames = 0;
        currentLine = null;
        textPages = null;
        orderTable = new int[]{0, 1, 3, 2};
        barRect = new int[4];
        faceLooks = new int[][]{{2, 2, 2, 2}, {1, 1, 1, 1}, {0, 0, 0, 0}};
        routerBoards = new int[][]{{0, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 0, 2, 1, 0, 4, 2, 0, 2, 2, 1, 1, 2, 0, 3},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 2, 1, 1, 0, 4, 0, 1, 1, 4, 1, 1, 0, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 2, 2, 4, 2, 0, 2, 4, 1, 1, 1, 0, 1, 1, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 4, 1, 1, 1, 0, 1, 2, 1, 2, 4, 0, 1, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        healthFlicker = 0;
        dirtyFlags = -1;
        lastHealth = 0;
        bannerHeight = 0;
        bannerState = 0;
        hintId = -1;
        healthTimer = 0;
        tileTables = new byte[4][];
        levelIndex = -1;
        savedStatesLevel = -1;
        targetX = -1;
        targetY = -1;
        facingLeft = false;
        pendingEvent = 0;
        checkpointStats = new int[12];
        removedIds = new int[232];
        savedRemovedIds = new int[232];
        playerPlaced = 0;
        objectData = null;
        leftHold = 0;
        rightHold = 0;
        upHold = 0;
        downHold = 0;
        shakeX = 0;
        shakeY = 0;
        viewMoved = true;
        scanline = 0;
        textData = new byte[5][];
        textOffsets = new short[5][];
    }

    public GameCanvas() {
        Display.getDisplay(GloftMI3.instance).setCurrent(this);
        new Thread(this).start();
    }

    public final void repaintIfNeeded() {
        if (menuRequested) {
            menuRequested = false;
            Display.getDisplay(GloftMI3.instance).setCurrent(this);
        }
        repaint();
    }

    public static void requestMenu() {
        menuRequested = true;
    }

    public static void exitGame() {
        stopSound();

        Display.getDisplay(GloftMI3.instance).setCurrent(null);
    }

    public final void hideNotify() {
        hidden = true;
        stopSound();

        redrawFlags = -1;
        dirtyFlags = -1;

        clearInput(1);

        // Modes 6 and 17 put the cursor on row 2 when menu 4 or 5 is showing or
        // bits 0x30000 of menuEntries[1] are set, otherwise on row 1.
        switch (screenMode) {
        case 6:
        case 17:
            if (currentMenu != 5 && currentMenu != 4) {
                if ((menuEntries[1] & 0x30000) != 0) {
                    cursorIndex = 2;
                    return;
                }
                cursorIndex = 1;
                break;
            }
            cursorIndex = 2;
            return;

        case 16:
            // While retryShown is non-zero, leaving the screen during play does not open the pause
            // menu.
            if (retryShown != 0) {
                return;
            }

            pushScreen(); // current screen becomes previous
            pausedScreen = screenMode;
            screenMode = 17;
            loadMenu(3, 1);
            return;

        case 23:
        case 24:
        case 25:
            pauseMinigame();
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
        long ticks = -1L;

        while (ticks < count) {
            Thread.yield();
            if (hidden) {
                continue;
            }

            refreshScreen(); // draw the next frame and show it

            ticks += 1L;

            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - lastTime) < delay && elapsed >= 0L);

            lastTime = System.currentTimeMillis();
        }
    }

    public final void run() {
        try {
            Thread.yield();
            initGame();
            long realTicks = 0L;
            tickCount = 0;

            while (screenMode != 0) { // 0 => exit game
                Thread.yield();
                if (hidden) {
                    continue;
                }

                if (inputLock > 0) {
                    inputLock--;
                }
                long startTime = System.currentTimeMillis();
                refreshScreen();

                // The frame period is ticksPerFrame * 1000 / 12 milliseconds: with ticksPerFrame 1 that
                // is 83 ms (about 12 frames per second), with 2 it is 166 ms.
                long elapsed;
                do {
                    elapsed = System.currentTimeMillis() - startTime;
                    Thread.yield();
                } while (elapsed >= 0L && elapsed < ticksPerFrame * 1000 / 12);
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

    public final void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;

        keyState = ~heldKeys & pressedKeys;
        heldKeys = pressedKeys;

        if (hidden) {
            painting = false;
            return;
        }
        screenGraphics = g;
        screenGraphics.setClip(0, 0, 128, 160);

        try {
            System.currentTimeMillis();

            switch (screenMode) {
            case STATE_SPLASH1:
                drawSplash();
                break;

            case STATE_SPLASH2:
                drawSecondSplash();
                break;

            case 4:
                drawLoading();
                break;

            case 6:
                runMainMenu();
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
                runStageSelect();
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
                updateMinigameMask();
                break;

            case 24:
                updateMinigameRouter();
                break;

            case 25:
                updateMinigameHack();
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
                drawUnlockScreen();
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
            painting = false;
            return;
        }
    }

    public static int nextRandom() {
        // linear congruential pseudo-random number generator
        seed = 1664525 * seed + 1013904223;
        return seed >>> 16;
    }

    public static int abs(int value) {
        return (value > 0) ? value : -value;
    }

    private static void openLib(String name, boolean load) {
        closeLib(); // ensure the previous stream has been closed
        libName = name;
        try {
            libStream = "".getClass().getResourceAsStream(name);
            // 16-bit little-endian entry count
            libCount = libStream.read() & 0xff;
            libCount += (libStream.read() & 0xff) << 8;
            libOffsets = new int[libCount];

            // 32-bit little-endian entry offsets
            for (int i = 0; i < libCount; ++i) {
                libOffsets[i] = libStream.read() & 0xff;
                libOffsets[i] += (libStream.read() & 0xff) << 8;
                libOffsets[i] += (libStream.read() & 0xff) << 16;
                libOffsets[i] += (libStream.read() & 0xff) << 24;
            }

            if (load) {
                libData = new byte[libCount][];
                for (int k = 0; k < libCount - 1; ++k) {
                    int count;
                    if ((count = libOffsets[k + 1] - libOffsets[k]) > 0) {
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
        libOffsets = null;
        libData = null;
        libCount = 0;
        System.gc();
    }

    private static void releaseLibEntry(int index) {
        if (index < 0 || index >= libCount - 1 || libData == null) return;
        libData[index] = null;
        System.gc();
    }

    private static byte[] getLibData(int index, boolean u) {
        byte[] bytes = null;
        if (index < 0 || index >= (libCount - 1)) {
            return null; // invalid index
        }
        int length;
        if ((length = libOffsets[index + 1] - libOffsets[index]) == 0) {
            return null; // empty entry
        }

        if (libData == null) {
            // streamed library: entries can only be read in increasing order
            try {
                if (index < libIndex) {
                    return null;
                }

                int slide;
                if ((slide = (libOffsets[index] - libOffsets[libIndex])) > 0)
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
            bytes = libData[index];
        }

        return bytes;
    }

    private static void loadSounds() {
        openLib("/s", false);
        soundStreams = new ByteArrayInputStream[36];
        for (int i = 0; i < 36; i++) {
            try {
                byte[] soundData;
                if ((soundData = getLibData(i, false)) == null) {
                    soundStreams[i] = null;
                } else {
                    soundStreams[i] = new ByteArrayInputStream(soundData);
                }
            } catch (Exception ex) {
            }
            System.gc();
        }
        closeLib();
    }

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
     * Plays a sound unless sound is off (soundEnabled false) or a sound with a lower soundLengths
     * value is still playing.
     */
    public static void playSound(int id) {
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
        if (soundEnabled && id >= 0 && id <= 36) {
            // keep the sound that is playing when the new one's value is not lower
            if (isSoundPlaying() && soundLengths[id] >= soundLengths[currentSound]) {
                return;
            }
            stopSound();
            try {
                soundStreams[id].reset();
                currentPlayer = Manager.createPlayer(soundStreams[id], (id < 36) ? "audio/midi" : "audio/x-wav");
                currentPlayer.realize();
                currentPlayer.prefetch();
                ((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(80);
                currentPlayer.start();
                currentSound = id;
                return;
            } catch (Exception er) {
                // stopSound closes only a recorded sound, so the player that failed is recorded first.
                currentSound = id;
                stopSound();
                currentSound = -1;
                return;
            }
        }
    }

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

    private static void initFirst() {
        try {
            GameState.cache = null;
            Sprite.frames[0] = 0;
            System.gc();

            background = Image.createImage(143, 160);
            bufferGraphics = background.getGraphics();

            openLib("/d1", true);

            Sprite.charMap = getLibData(0, false);
            splashSprite = new Sprite();
            splashSprite.load(getLibData(1, false), 0);
            font = new Sprite();
            font.load(getLibData(2, false), 0);
            font.build();
            secondSplashSprite = new Sprite();
            secondSplashSprite.load(getLibData(5, false), 0);
            loadStringTable(0, getLibData(3, false), getLibData(4, false));

            closeLib();
            return;
        } catch (Exception ex) {
            System.out.println("init_first");
            ex.printStackTrace();
            return;
        }
    }

    private void initGame() {
        setFullScreenMode(true);
        initFirst();

        screenMode = STATE_SPLASH1;
        System.currentTimeMillis();
        refreshScreen();
        waitFrames(30, 100);
        splashSprite = null;
        System.gc();

        screenMode = STATE_SPLASH2;
        page = 0;
        System.currentTimeMillis();
        refreshScreen();
        waitFrames(30, 100);
        page++;

        System.currentTimeMillis();
        refreshScreen();
        waitFrames(20, 100);
        secondSplashSprite = null;
        System.gc();

        System.currentTimeMillis();
        screenMode = 4;
        loadResources();
        screenMode = 6;
        // The prompt's cursor depends on soundEnabled before it is cleared. Clearing it also stops
        // playSound from starting any sound until soundEnabled is set again.
        int promptCursor = soundEnabled ? 1 : 2;
        soundEnabled = false;
        loadMenu(6, promptCursor);
        clearInput(2);
    }

    /**
     * Loads fonts, menu graphics, data blocks and sounds from "/d2" and "/s", advancing
     * loadingStep from 0 to 6.
     */
    private void loadResources() {
        version = GloftMI3.instance.getAppProperty(versionKey);
        loadingStep = 0;
        openLib("/d2", true);
        tickProgress();
        // Entries 5 to 8 stay reachable through tileTables after closeLib, because getLibData
        // hands back the stored arrays.
        for (int i = 0; i < 4; i++) {
            tileTables[i] = getLibData(5 + i, false);
        }
        tickProgress();
        loadStringTable(1, getLibData(1, false), getLibData(2, false));
        releaseLibEntry(1);
        releaseLibEntry(2);
        tickProgress();
        loadStringTable(2, getLibData(3, false), getLibData(4, false));
        releaseLibEntry(3);
        releaseLibEntry(4);
        loadingLabels = new String[5];
        loadingLabels[0] = "";
        loadingLabels[1] = ".";
        loadingLabels[2] = "..";
        loadingLabels[3] = "...";
        loadingLabels[4] = getString(2, 107);

        tickProgress();
        menuFont = new Sprite();
        menuFont.load(getLibData(0, false), 0);
        menuFont.build();

        closeLib();
        loadSounds();
        // The saved settings and progress are read back before the sound prompt uses soundEnabled.
        accessRecordStore(false);

        tickProgress();
        tickProgress();
        System.currentTimeMillis();
        System.gc();
        waitFrames(4, 100);
    }

    /**
     * loadingStep below 0 means no load is in progress, so ticks are ignored and nothing is
     * redrawn.
     */
    private void tickProgress() {
        if (loadingStep >= 0) {
            loadingStep++;
            refreshScreen();
        }
    }

    // ======================== loading, splash and status screens, the screen stack, stage select, menu actions

    public static int currentWave;
    public static boolean active;
    public static int returnScreen;

    public static int autoScrollRemainder;

    public static Sprite[] sprites;
    public static Sprite frameSprite;
    public static Sprite gemSprite;
    public static Sprite menuPanel;

    // key sequence that toggles the cheat mode

    public static int rowCount;
    public static int selectableCount;
    public static int scrollPos;
    public static int difficulty;
    public static int pageIndex;
    public static int pageStyle;
    public static int penalty;

    public static int minigameVariant;
    public static int lastKey;

	public static int endTimer;

	/** Draws the screen background and the footer. */
    private static void  drawScreenFrame(boolean fullRedraw, int footerStep)
    {
        if (fullRedraw)
        {
            bufferGraphics.setClip(0, 0, 128, 160);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 128, 160);

            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.drawImage(background, 0, 0, 20);
        }
        else
        {
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.drawImage(background, 0, 0, 20);
            screenGraphics.setColor(0x2043);
            screenGraphics.fillRect(0, 140, 128, 20);
            screenGraphics.setColor(0x2F63);
            bufferGraphics.drawLine(0, 141, 128, 141);
        }

        font.palette = 3;
        drawFooter(footerStep);
    }

    private static void drawLoading() {
    	drawLoadingProgress();
	}

	/** Draws loading/level screen progress bar. */
	private static void drawLoadingProgress() {
        drawScreenFrame(true, loadingStep);
        int loadWidth = 64 * loadingStep / 20;
        screenGraphics.setColor(0x5B90D0);
        screenGraphics.fillRect(64 - loadWidth, 150, loadWidth << 1, 4);
	}

	private static void  showStartMenu()
    {
        level = pageIndex;
        stageStyle = pageStyle;
		currentLine = getString(2, 60);
		charPos = currentLine.length();

        screenMode = 15;

        drawScreenFrame(36, -1, 46, 47);

        menuFont.palette = 3;
        menuFont.drawText(bufferGraphics, getString(2, 3 + level), 9, 33, 20);

        font.palette = 0;
        font.drawText(bufferGraphics, getString(2, 38), 9, 47, 20);
        font.drawText(bufferGraphics, getString(2, 39), 9, 57, 20);
        font.drawText(bufferGraphics, getString(2, 37), 39, 47, 20);
        font.drawText(bufferGraphics, getString(2, 23 + stageStyle), 39, 57, 20);

        bufferGraphics.setColor(0x5B90D0);
        bufferGraphics.drawLine(9, 44, 117, 44);
        bufferGraphics.drawLine(9, 68, 117, 68);

        frameCounter = 0;
    }

	private static void drawSplash() {
	    if(splashSprite == null) {
	    	return;
	    }
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 128, 160);
        splashSprite.paintFrame(screenGraphics, 0, 64, 80, 0, 0, 0);
	}

	private static void drawSecondSplash() {
		screenGraphics.setColor(0xFF000000);
		screenGraphics.fillRect(0, 0, 128, 160);
		if(page == 0) {
			secondSplashSprite.paintFrame(screenGraphics, 0, 64, 80, 0, 0, 0);
			return;
		}
		font.palette = 3;
		font.drawText(screenGraphics, getString(0, 0), 64, 80, 128, 3);
	}

	/** Saves the current screen, menu and cursor on the screen stack. */
	private static void pushScreen() {
		stackTop++;
		// The stack has 8 slots and stackTop starts at -1, so the first push uses slot 0.
		// Nesting more than 8 screens runs past the arrays.
		screenStack[stackTop] = screenMode;
		menuStack[stackTop] = currentMenu;
		cursorStack[stackTop] = cursorIndex;
		cursorIndex = 1;
		frameCounter = 0;
		if(screenMode == 6 || screenMode == 17) {
			updateMenuFlags();
		}
	}

	/** Restores the screen, menu and cursor from the screen stack. */
	private static void popScreen() {
		screenMode = screenStack[stackTop];
		loadMenu(menuStack[stackTop], cursorStack[stackTop]);
		stackTop--;
		frameCounter = 0;
		if(screenMode == 6) {
			updateMenuFlags();
		}
	}

	private static void enterScreen(int menuId) {
		pushScreen();
		loadMenu(menuId, 1);
		redrawFlags = -1;
	}

	// Menu entries flagged 0x20000 are hidden, entries flagged 0x10000 are disabled.
	private static void loadMenu(int menuId, int cursor) {
		currentMenu = menuId;
		cursorIndex = cursor;
		menuEntries = menuTable[menuId];
		rowCount = 0;
		selectableCount = 0;
		for(int i = 1; i <= menuEntries.length - 3; i++) {
			if((menuEntries[i] & 0x20000) == 0) {
				rowCount++;
				if((menuEntries[i] & 0x10000) == 0) {
					selectableCount++;
				}
			}
		}
		if(selectableCount > 0) {
			while((menuEntries[cursorIndex] & 0x30000) != 0) {
				cursorIndex++;
				if(cursorIndex > menuEntries.length - 3) {
					cursorIndex = 1;
				}
			}
		}
	}

	private static String getMenuLabel(int id) {
		if(id == 11) {
			return getString(1, soundEnabled ? id : id + 1);
		}
		if(id == 13) {
			return getString(1, hintsOn ? id : id + 1);
		}
		if(id == 15) {
			return getString(1, autofireOn ? id : id + 1);
		}
		if(id == 20) {
			return getString(1, id + difficulty);
		}
		if(id == 17) {
			return getString(1, id + difficulty);
		}
		if(id == 2) {
			return getString(1, unlockedStages < 2 ? 2 : 3);
		}
		return getString(1, id);
	}

	private static void  drawGradient(Graphics g, int y)
    {
		for (int i = 0; i < 0x10; i++)
        {
			int v = 0xF + (i << 4);
			g.setColor(v, v, v);
			int w = 0x40 - (i * 0x40 >> 4);
	        int s = (64 - w);
	        int e = 64 + w - 1;
	        g.drawLine(s, y, e, y);
		}
	}

	private static void  drawMenuList(Graphics g, int contentY)
    {
		g.setClip(0, 0, 128, 160);

		int listY = contentY - ((rowCount * 8) / 2);
		if(screenMode != 17) listY = contentY;

		if((menuEntries[0] & 0xFFFF) != 49) {
			if(screenMode == 17) {
				listY = listY + 5;
				menuFont.palette = 2;
				menuFont.drawText(g, getMenuLabel(menuEntries[0] & 0xFFFF), 64, listY - 10, 17);
			}
			else {
				menuFont.palette = 2;
				menuFont.drawText(g, getMenuLabel(menuEntries[0] & 0xFFFF), 64, listY - 10, 17);
			}
		}

		int rowNumber = 1;
		for(int i = 1; i <= menuEntries.length - 3; i++) {
			if(i == cursorIndex) {
				tickCount++;
				if(tickCount % 4 < 2) menuFont.palette = 3;
				else menuFont.palette = 0;

				if(menuEntries[cursorIndex] == 17) menuEntries[cursorIndex] = 20;
				menuFont.drawText(g, getMenuLabel(menuEntries[cursorIndex] & 0xFFFF), 64, listY + rowNumber * 8, 33);
				if(menuEntries[cursorIndex] == 20) menuEntries[cursorIndex] = 17;

				rowNumber++;
			}
			else {
				if((menuEntries[i] & 0x20000) == 0) {
					if((menuEntries[i] & 0x10000) != 0) font.palette = 5;
					else font.palette = 3;

					font.drawText(g, getMenuLabel(menuEntries[i] & 0xFFFF), 64, listY + rowNumber * 8, 33);
					rowNumber++;
				}
			}
		}
	}

	private static void  handleInput()
    {
		if(selectableCount > 0) {
			if((keyState & 1028) != 0) {
				// Moves up with wraparound and skips hidden or disabled entries. Like the loop in
				// loadMenu, it needs at least one selectable entry to end.
				do {
					cursorIndex--;
					if(cursorIndex <= 0) {
						cursorIndex = menuEntries.length - 3;
					}
				} while((menuEntries[cursorIndex] & 0x30000) != 0);
			}
			else if((keyState & 2304) != 0) {
				do {
					cursorIndex++;
					if(cursorIndex > menuEntries.length - 3) {
						cursorIndex = 1;
					}
				} while((menuEntries[cursorIndex] & 0x30000) != 0);
			}
		}

		if((keyState & 0x8000) != 0)
        {
			if(menuEntries[menuEntries.length-2]!=49) processAction(menuEntries[menuEntries.length-2]);
		}
		else if((keyState & 0x10000) != 0)
        {
			if(menuEntries[menuEntries.length-1]!=49) processAction(menuEntries[menuEntries.length-1]);
		}
		else if((keyState & 0x4020) != 0 && selectableCount > 0)
        {
			processAction(menuEntries[cursorIndex]);
		}

		if((keyState & keyMasks[keyIndex]) != 0)
		{
			keyIndex++;

			if(keyIndex == keyMasks.length)
			{
				toggleCheat();
				keyIndex = 0;
				return;
			}
		}
		else if(keyState != 0) keyIndex = 0;
	}

	private static void  processAction(int action)
    {
		if ((action & 0x10000) != 0) return;
		int actionVal = (action & 0xFFFF);
		switch(actionVal)
        {
			case 0:
			case 47: {
			    enterScreen(0);
			    break;
			}
			case 1: {
			    pushScreen();
			    pageIndex = level;

			    while(difficulty > (unlockLimit - 1) / 10) difficulty--;
			    while(pageIndex >= unlockedStages) {
			    	difficulty = 0;
			    	pageIndex--;
			    }

			    pageStyle = stageStyles[pageIndex];
			    screenMode = 33;
			    frameCounter = 0;
			    break;
			}
			case 2: {
			    pushScreen();
			    if(unlockedStages < 2) {
			    	savedStatesLevel = -1;
			    	screenMode = 33;
			    	frameCounter = 0;
			    }
			    else screenMode = 12;

                pageIndex = level;
			    pageStyle = stageStyle;
			    break;
			}
			case 4:
                enterScreen(1);
                break;
			case 5:
                enterScreen(2);
                break;
			case 6:
                pushScreen();
                screenMode = 7;
				break;
            case 7:
                pushScreen();
                screenMode = 9;
                maxPage = 1;
                page = 0;
                break;
            case 9:
                pushScreen();
                initScrollText();
                break;
			case 10:
                enterScreen(5);
                cursorIndex = 2;
				break;
            case 11:
                // Each setting is saved as soon as it changes, to be read back at the next start.
                soundEnabled = !soundEnabled;
                if (!soundEnabled)
                    stopSound();
                frameCounter = 0;
                accessRecordStore(true);
                break;
            case 13:
                hintsOn = !hintsOn;
				frameCounter = 0;
				if(!hintsOn) clearHint();
                accessRecordStore(true);
                break;
            case 15:
                autofireOn = !autofireOn;
				frameCounter = 0;
                accessRecordStore(true);
                break;
            case 17:
            	// Cycles difficulty through 0..2 and skips values above the unlockLimit cap. 0 always
            	// passes while unlockLimit is at least 1, so the loop ends.
            	do {
                	difficulty++;
                    difficulty %= 3;
            	} while(difficulty > (unlockLimit - 1) / 10);

				frameCounter = 0;
                accessRecordStore(true);
                break;
			case 25:
                enterScreen(8);
				break;
			case 26:
                pushScreen();
				minigameVariant++;
				minigameVariant %= 3;
                goToScreen(26);
				break;
			case 27:
                pushScreen();
                goToScreen(28);
				break;
			case 28:
                pushScreen();
				minigameVariant++;
				minigameVariant %= 5;
                goToScreen(27);
				break;
            case 30:
                clearInput(2);
                redrawFlags = dirtyFlags = 0xFFFFFFFF;
                popScreen();
                break;
			case 31:
                clearInput(2);
                popScreen();
				resetStage(0xFF);
                penalty++;
                break;
            case 32:
            	if(screenMode == 16) {
            		pushScreen();
            		pausedScreen = screenMode;
					screenMode = 17;
					loadMenu(4, 2);
                    redrawFlags = 0xFFFFFFFF;
            	}
                else
                {
                    enterScreen(4);
                    cursorIndex = 2;
                }
                break;
            case 34:
				screenMode = 0;
                break;
            case 35:
            case 38:
            case 42:
            	popScreen();
				break;
			case 37:
                stopScript();
				releaseResources(true);
				while(stackTop >= 0) popScreen();
                clearInput(2);
                startMessage(getString(2, 109), 0L, screenMode);
                break;
            case 40:
            case 41:
				// Action 40 turns sound on and 41 turns them off. The flags are refreshed before
				// menu 0 is loaded so that its row counts are correct.
				soundEnabled = (actionVal == 40);
                playSound(9);
				screenMode = 6;

 				updateMenuFlags();
				loadMenu(0, 1);

				frameCounter = 0;
				redrawFlags = 0xFFFFFFFF;

                clearInput(2);
				break;
            case 43:
                if (selectableCount > 0)
                    processAction(menuEntries[cursorIndex]);
                break;
            default:
                break;
		}
	}

    /**
     * Recomputes the hidden (0x20000) and disabled (0x10000) bits in the shared menuTable from
     * unlocked stages, cheat state, unlockLimit and the current screen. Call it before loadMenu so that
     * rowCount and selectableCount match.
     */
    private static void  updateMenuFlags()
    {
		if(unlockedStages <= 1) {
			menuTable[0][1] |= 0x10000;
		}
		else menuTable[0][1] &= ~0x10000;

		if(cheatEnabled) menuTable[1][5] &= ~0x20000;
		else menuTable[1][5] |= 0x20000;

		if(pausedScreen == 16 && screenMode == 17 && stageStyle != 1) menuTable[2][3] |= 0x20000;
		else menuTable[2][3] &= ~0x20000;

        if (pausedScreen == 16 && screenMode == 17)
        {
			menuTable[2][4] |= 0x20000;
		}
		else
        {
			menuTable[2][4] &= ~0x20000;
			if (unlockLimit <= 10) {
				menuTable[2][4] |= 0x10000;
			}
			else menuTable[2][4] &= ~0x10000;
		}
	}

	/** Switches to the loading screen when the menu sprites are not loaded yet. */
	private static boolean  startLoadIfNeeded()
    {
		if(menuPanel == null || gemSprite == null || frameSprite == null) {
			returnScreen = screenMode;
	    	if(loadingStep != 6 && loadingStep != 5) loadingStep = 0;
            screenMode = 36;
            stopSound();
            return true;
        }

		return false;
	}

	private static void  loadAssets()
    {
        drawLoadingProgress();

        try
        {
            switch (loadingStep)
            {
                case 7:
                    if (sprites != null)
                    {
                        for (int i = 0; i < 21; i++)
                        {
                            if (sprites[i] != null)
                            {
                                sprites[i] = null;
                            }
                        }
                        System.gc();
                    }
                    sprites = null;
                    break;

                case 8:
                    openLib("/s5", true);
                    break;

                case 9:
                    frameSprite = new Sprite();
                    frameSprite.load(getLibData(0, false), 0);
                    break;

                case 10:
                    gemSprite = new Sprite();
                    gemSprite.load(getLibData(1, false), 0);
                    break;

                case 12:
                    menuPanel = new Sprite();
                    menuPanel.load(getLibData(2, false), 0);
                    break;

                case 13:
                    closeLib();
                    break;

                case 14:
                    frameSprite.palette = 0;
                    bufferGraphics.setClip(0, 0, 128, 160);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 128, 160);
                    break;

                case 15:
                    System.gc();
                    break;

                case 16:
                    System.gc();
                    break;

                case 17:
                    System.gc();
                    break;

                case 20:
                    screenMode = returnScreen;
                    frameCounter = 0;
                    break;

                default:
                    break;
            }
        }
        catch (Exception e)
        {
            System.out.println("loading sprites 5");
            e.printStackTrace();
        }

        loadingStep++;
    }

	private static void  drawLoadingStep()
    {
        screenGraphics.setClip(0, 0, 128, 160);

        if(redrawFlags != 0 ) {
        	paintLoading();
        }

        font.palette = 3;
        drawFooter(loadingStep);

        int loadWidth = 64 * loadingStep / 20;
        screenGraphics.setColor(0x5B90D0);
        screenGraphics.fillRect(64 - loadWidth, 150, loadWidth << 1, 4);

		if(redrawFlags != 0) {
            redrawFlags = 0;
            return;
        }

        try
        {
            switch (loadingStep)
            {
                case 7:
                    releaseResources(false);
                    break;

                case 8:
                    openLib("/s5", true);
                    break;

                case 9:
                    menuPanel = new Sprite();
                    menuPanel.load(getLibData(2, false), 0);
                    closeLib();
                    break;

                case 10:
                	menuPanel.cacheModules(0, 0, -1, -1);
    				menuPanel.release();
    				System.gc();
    				break;

                case 11:
                    menuFont.cacheModules(0, 0, -1, -1);
                	menuFont.cacheModules(3, 0, -1, -1);
                    menuFont.cacheModules(2, 0, -1, -1);
                    break;

                case 12:
                	font.cacheModules(3, 0, -1, -1);
                	font.cacheModules(5, 0, -1, -1);
                	break;

                case 20:
                    screenMode = returnScreen;
                    frameCounter = 0;
                    break;

                default:
                    break;
            }
        }
        catch (Exception e)
        {
            System.out.println("loading sprites 5");
            e.printStackTrace();
        }

        loadingStep++;
	}

	private static void  runMainMenu() {
    	frameCounter++;

    	if(startLoadIfNeeded()) return;
    	if(!(isSoundPlaying())) {
    		playSound(9);
    	}
        bufferGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setClip(0, 0, 128, 160);

    	if(frameCounter == 1) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 128, 160);
            frameSprite.paintFrame(bufferGraphics, 0, 0, 0, 0, 0, 0);
            gemSprite.paintFrame(bufferGraphics, 0, 64, 63, 0, 0, 0);
            gemSprite.paintFrame(bufferGraphics, 1, 64, 148, 0, 0, 0);
            if(menuEntries[menuEntries.length - 2] != 49) {
            	drawRightIcon(0);
            }
            if(menuEntries[menuEntries.length - 1] != 49) {
            	drawLeftIcon(128);
            }
        }

        screenGraphics.drawImage(background, 0, 0, 20);
    	drawMenuList(screenGraphics, 101);

    	handleInput();
    }

	private static void drawRightIcon(int x) {
    	bufferGraphics.setColor(0x082842);
    	bufferGraphics.drawLine(125, 151, 125, 157);
    	bufferGraphics.drawLine(124, 151, 124, 157);
    	bufferGraphics.drawLine(123, 152, 123, 156);
    	bufferGraphics.drawLine(122, 153, 122, 155);
    	bufferGraphics.drawLine(121, 154, 121, 154);
    	bufferGraphics.setColor(0x3179B5);
    	bufferGraphics.drawLine(124, 152, 124, 156);
    	bufferGraphics.drawLine(123, 153, 123, 155);
    	bufferGraphics.drawLine(122, 154, 122, 154);
		}
	private static void drawDownArrow(int x) {
    	bufferGraphics.setColor(0x082842);
    	bufferGraphics.drawLine(x - 9, 153, x - 3, 153);
    	bufferGraphics.drawLine(x - 9, 154, x - 3, 154);
    	bufferGraphics.drawLine(x - 8, 155, x - 4, 155);
    	bufferGraphics.drawLine(x - 7, 156, x - 5, 156);
    	bufferGraphics.drawLine(x - 6, 157, x - 6, 157);
    	bufferGraphics.setColor(0x3179B5);
    	bufferGraphics.drawLine(x - 8, 154, x - 4, 154);
    	bufferGraphics.drawLine(x - 7, 155, x - 5, 155);
    	bufferGraphics.drawLine(x - 6, 156, x - 6, 156);
		}
	private static void drawLeftIcon(int x) {
    	bufferGraphics.setColor(0x082842);
    	bufferGraphics.drawLine(2, 152, 2, 154);
    	bufferGraphics.drawLine(3, 152, 3, 155);
    	bufferGraphics.drawLine(4, 153, 4, 156);
    	bufferGraphics.drawLine(5, 153, 5, 157);
		bufferGraphics.drawLine(6, 151, 6, 156);
		bufferGraphics.drawLine(7, 149, 7, 155);
    	bufferGraphics.drawLine(8, 148, 8, 153);
    	bufferGraphics.drawLine(9, 148, 9, 151);
    	bufferGraphics.drawLine(10, 148, 10, 149);
    	bufferGraphics.setColor(0x3179B5);
    	bufferGraphics.drawLine(3, 153, 5, 155);
    	bufferGraphics.drawLine(3, 154, 5, 156);
    	bufferGraphics.drawLine(6, 153, 6, 155);
    	bufferGraphics.drawLine(7, 151, 7, 153);
    	bufferGraphics.drawLine(8, 149, 8, 151);
    	bufferGraphics.drawLine(9, 149, 9, 149);
		}

	private static void toggleCheat() {
		if(cheatEnabled)
		{
			cheatEnabled = false;
			GameState.tint = 0;
			unlockedStages = 1;
			unlockLimit = 1;
		}
		else
		{
			cheatEnabled = true;
			GameState.tint = 0xFFFFFF;
			unlockedStages = 10;
			unlockLimit = 31;
		}

		level = 0;
		stageStyle = stageStyles[level];

		difficulty = 0;

		updateMenuFlags();

		accessRecordStore(true);

		System.gc();
	}

	private static void runStageSelect() {
    	frameCounter++;

    	if(frameCounter == 1) {
            if (pageIndex < 0)
                pageIndex = 0;
            if (pageIndex > unlockedStages - 1)
                pageIndex = unlockedStages - 1;
    		if(startLoadIfNeeded()) return;
    		drawScreenFrame(0, -1, 42, 49);
        }

        if (frameCounter == 1 || redrawFlags != 0)
        {
			prepareStageSelect();
         	redrawFlags = 0;
        }

        drawStageSelect();

        // A page is locked when unlockLimit <= pageIndex + difficulty * 10. For example, unlockLimit 12,
        // difficulty 1, page 2 is locked (12 <= 12). A locked page shows the notice and cannot be
        // started.
        if(unlockLimit <= pageIndex + difficulty * 10) {
        	screenGraphics.setClip(0, 0, 128, 160);
	        menuFont.palette = 2;
	        menuFont.drawText(screenGraphics, getString(2, 2), 64, 150, 3);
        }

        if(unlockedStages > pageIndex && unlockLimit > pageIndex + difficulty * 10) {
			drawSoftKeys(screenGraphics, 49, 43);
        }

        if(!(isSoundPlaying())) {
    		playSound(9);
    	}

        if((keyState & 0x14020) != 0 && (unlockedStages > pageIndex && unlockLimit > pageIndex + difficulty * 10)) {
	        pushScreen();
	        savedStatesLevel = -1;
	        showStartMenu();
	        return;
        }

        if((keyState & 0x8000) != 0) {
            while (stackTop >= 0)
                popScreen();
        	startMessage(getString(2, 109), 0L, screenMode);
        	clearInput(2);
			redrawFlags = 0xFFFFFFFF;
        	return;
        }

        if((keyState & 0x1010) != 0) {
        	pageIndex += 9;
        	pageIndex %= 10;
        	pageStyle = stageStyles[pageIndex];

            redrawFlags = 0xFFFFFF;
            return;
    	}
        if((keyState & 0x2040) != 0) {
        	pageIndex++;
        	pageIndex %= 10;
        	pageStyle = stageStyles[pageIndex];

            redrawFlags = 0xFFFFFF;
        }
    }

    private static void runConfirmScreen() {
    	frameCounter++;

    	if(frameCounter == 1) {
            if (pageIndex < 0)
                pageIndex = 0;
            if (pageIndex > unlockedStages - 1)
                pageIndex = unlockedStages - 1;
            drawScreenFrame(1, -1, 47, 45);
        }

        if (frameCounter == 1 || redrawFlags != 0)
        {
			prepareStageSelect();
         	redrawFlags = 0;
        }

        drawStageSelect();

        if((keyState & 0x14020) != 0) {
	        pushScreen();
	        savedStatesLevel = -1;
	        showStartMenu();
	        return;
        }

        if((keyState & 0x8000) != 0) {
            while (stackTop >= 0)
                popScreen();
        	startMessage(getString(2, 109), 0L, screenMode);
        	clearInput(2);
			redrawFlags = 0xFFFFFFFF;
        	return;
        }
	}

    private static void drawSoftKeys(Graphics g, int softKey1, int softKey2)
    {
        int tmp = 0;
        if (softKey1 != 46)
        {
            tmp = softKey1;
            softKey1 = softKey2;
            softKey2 = tmp;
        }
		if(((screenMode == 29) || (screenMode == 15)) || (screenMode == 17)) font.palette = 0;
		else font.palette = 3;

        if (softKey1 != 49) font.drawText(g, getString(1, softKey1), 2, 159, 36);
        if (softKey2 != 49) font.drawText(g, getString(1, softKey2), 126, 159, 40);
    }

    // ======================== windows, paged menus, scrolling credits, text boxes and wrapping

	public static int[] lineOffsets;
	public static int scrollHeight;
	public static int drawnRow;
	public static int ringTop;
	public static int scrollSpeed;
	public static int offsetW;
	public static int exitReached;
	public static int attemptCount;
	public static int elementH;
	public static int blendColor;
	public static int callsCounter;
	public static int drawnElements;
	public static int inputQueueDelay;
	public static int scrollX;
	public static int drawTop;
	public static int scrollY;
	public static int optionsLength2;
	public static int drawLeft2;
	public static GameState[] enemies;
	public static GameState[] bullets;
	public static GameState[] activeObjects;
	public static GameState[] items;
	public static GameState[] backLayer;
	public static GameState[] doors;
	public static GameState[] traps;
	public static GameState[] pickups;
	public static GameState[] blocks;
	public static GameState[] coins;
	public static GameState[] frontLayer;
	public static boolean cameraLocked;
	public static boolean cameraFree;
	public static int viewTileY;
	public static int viewTileX;

	// Tiles a framed panel from 11x11 pieces of the menu sprite, with a title above it.
	private static void drawWindow(int x, int y, int width, int height, int titleId) {
		int cols = width / 11;
		int rows = height / 11;
		bufferGraphics.setClip(x, y, width, height);

		int i;
		int j;
		for (i = 0; i < cols; ++i) {
			for (j = 0; j < rows; ++j) {
				menuPanel.paintFrame(bufferGraphics, 17, x + i * 11, y + j * 11, 0, 0, 0);
			}
		}

		bufferGraphics.setClip(x, 0, width, 160);

		for (i = 0; i < cols; ++i) {
			menuPanel.paintFrame(bufferGraphics, 15, x + i * 11, y, 0, 0, 0);
			menuPanel.paintFrame(bufferGraphics, 15, x + i * 11, y + height, 2, 0, 0);
		}

		bufferGraphics.setClip(0, y, 128, height);

		for (i = 0; i < rows; ++i) {
			menuPanel.paintFrame(bufferGraphics, 16, x, y + i * 11, 0, 0, 0);
			menuPanel.paintFrame(bufferGraphics, 16, x + width, y + i * 11, 1, 0, 0);
		}

		bufferGraphics.setClip(0, 0, 128, 160);
		menuPanel.paintFrame(bufferGraphics, 11, x, y, 0, 0, 0);
		menuPanel.paintFrame(bufferGraphics, 12, x + width, y, 0, 0, 0);
		menuPanel.paintFrame(bufferGraphics, 13, x, y + height, 0, 0, 0);
		menuPanel.paintFrame(bufferGraphics, 14, x + width, y + height, 0, 0, 0);
		font.palette = 0;
		font.drawText(bufferGraphics, getString(2, titleId), x + 29, y - 10, 17);
	}

	private static void drawScreenFrame(int titleId, int windowTitleId, int leftKey, int rightKey) {
		bufferGraphics.setClip(0, 0, 128, 160);
		bufferGraphics.setColor(5424);
		bufferGraphics.fillRect(0, 19, 128, 121);
		bufferGraphics.setColor(8259);
		bufferGraphics.fillRect(0, 0, 128, 19);
		bufferGraphics.fillRect(0, 140, 128, 20);
		bufferGraphics.setColor(12131);
		bufferGraphics.drawLine(0, 18, 128, 18);
		bufferGraphics.drawLine(0, 141, 128, 141);
		bufferGraphics.setColor(328965);
		bufferGraphics.drawLine(0, 20, 128, 20);
		bufferGraphics.drawLine(0, 139, 128, 139);
		if (screenMode == 7) {
			drawWindow(3, 28, 121, 110, windowTitleId);
		} else if (screenMode != 12 && screenMode != 33) {
			if (screenMode != 30 && screenMode != 31 && screenMode != 32 && screenMode != 19) {
				if (screenMode != 29 && screenMode != 15) {
					drawWindow(3, 28, 121, 110, windowTitleId);
				} else {
					drawWindow(3, 28, 121, 110, windowTitleId);
				}
			} else {
				drawWindow(3, 28, 121, 110, windowTitleId);
			}
		} else {
			drawWindow(3, 28, 121, 110, windowTitleId);
		}

		menuFont.palette = 2;
		menuFont.drawText(bufferGraphics, getString(2, titleId), 64, 9, 128, 3);
		if (leftKey == 46) {
			int swap = leftKey;
			leftKey = rightKey;
			rightKey = swap;
		}

		drawSoftKeys(bufferGraphics, leftKey, rightKey);
	}

	private static void prepareStageSelect() {
		bufferGraphics.setClip(0, 0, 128, 160);

		for (int i = 0; i < 10; ++i) {
			if (i == pageIndex) {
				bufferGraphics.setColor(16777215);
			} else {
				bufferGraphics.setColor(5942750);
			}

			bufferGraphics.fillRect(25 + i * 8, 43, 5, 5);
		}

	}

	private static void drawStageSelect() {
		screenGraphics.setClip(0, 0, 128, 160);
		screenGraphics.drawImage(background, 0, 0, 20);
		// The arrow frame alternates every 2 ticks between base 4 and base 7. The first page adds
		// 0, the last (unlockedStages - 1) adds 2, and middle pages add 1.
		int arrowFrame = frameCounter % 4 < 2 ? 4 : 7;
		if (screenMode != 33) {
			if (pageIndex == 0) {
				menuPanel.paintFrame(screenGraphics, arrowFrame, 64, 58, 0, 0, 0);
			} else if (pageIndex == unlockedStages - 1) {
				menuPanel.paintFrame(screenGraphics, arrowFrame + 2, 64, 58, 0, 0, 0);
			} else {
				menuPanel.paintFrame(screenGraphics, arrowFrame + 1, 64, 58, 0, 0, 0);
			}
		}

		drawPageList(screenGraphics);
	}

	private static void drawPageList(Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		font.palette = 0;
		font.drawText(graphics, getString(2, 13 + pageIndex), 64, 85, 128, 3);
		// Pages below unlockedStages show their name and labels. Others show string 2 in font frame 4.
		if (pageIndex < unlockedStages) {
			menuFont.palette = 3;
			menuFont.drawText(graphics, getString(2, 3 + pageIndex), 64, 59, 3);
			font.drawText(graphics, getMenuLabel(17), 64, 106, 17);
			if (pageStyle == 1) {
				font.drawText(graphics, getMenuLabel(15), 64, 116, 17);
			}
		} else {
			font.palette = 4;
			font.drawText(graphics, getString(2, 2), 64, 110, 17);
			menuFont.palette = 2;
			menuFont.drawText(graphics, getString(2, 3 + pageIndex), 64, 59, 3);
		}

		graphics.setColor(6000848);
		graphics.drawLine(17, 54, 110, 54);
		graphics.drawLine(17, 64, 110, 64);
	}

	private static void drawFooter(int index) {
		if (loadingLabels != null) {
			font.drawText(screenGraphics, loadingLabels[4], 64, 148, 33);
			// Places the hint just past the right edge of loadingLabels[4], which is centred at 64.
			// Half its width is rounded up, using Sprite.lastWidth right after that draw.
			// loadingLabels needs at least 5 entries.
			font.drawText(screenGraphics, loadingLabels[index % 4], 64 + (Sprite.lastWidth >> 1) + Sprite.lastWidth % 2, 148, 36);
		}
	}

	private static void updatePagedMenu() {
		++frameCounter;
		if ((keyState & 32768) != 0) {
			popScreen();
			redrawFlags = -1;
			return;
		} else if ((keyState & 65536) != 0) {
			++page;
			page %= maxPage + 1;
			frameCounter = 1;
		} else if ((keyState & 8256) != 0) {
			++page;
			page %= maxPage + 1;
			frameCounter = 1;
		} else if ((keyState & 4112) != 0) {
			page += maxPage;
			page %= maxPage + 1;
			frameCounter = 1;
		}

		// The page is redrawn into the buffer only when frameCounter is 1, that is, on entry or after
		// a page change. Other frames just copy the buffer.
		if (frameCounter == 1) {
			bufferGraphics.setClip(0, 0, 128, 160);
			bufferGraphics.setColor(-16777216);
			bufferGraphics.fillRect(0, 0, 128, 160);
			font.palette = 3;
			font.drawText(bufferGraphics, getString(2, 111 + page), 64, 80, 128, 3);
			bufferGraphics.setColor(-16777216);
			bufferGraphics.fillRect(44, 150, 41, 10);
			font.palette = 3;
			font.drawText(bufferGraphics, "" + (page + 1) + " / " + (maxPage + 1), 64, 158, 33);
			drawSoftKeys(bufferGraphics, 42, 49);
			font.palette = 3;
			if (page != maxPage) {
				font.drawText(bufferGraphics, "a", 2, 159, 36);
			} else {
				font.drawText(bufferGraphics, "b", 2, 159, 36);
			}
		}

		screenGraphics.drawImage(background, 0, 0, 20);
	}

	// Lays out the 77 credit lines: empty lines take 12 pixels, '*' lines 48, '-' lines 4.
	private static void initScrollText() {
		lineOffsets = new int[77];
		int height = 0;

		int i;
		for (i = 0; i < 77; ++i) {
			lineOffsets[i] = -1;
			String line = getString(2, 114 + i);
			if (line.length() == 0) {
				height += 12;
			} else if (line.charAt(0) == '*') {
				height += 48;
			} else if (line.charAt(0) == '-') {
				height += 4;
			} else {
				lineOffsets[i] = height;
				height += 12;
			}
		}

		scrollHeight = height + 100 & -16;
		scrollPos = 0;
		drawnRow = -1;
		ringTop = 0;
		scrollSpeed = 512;
		frameCounter = 0;
		redrawFlags = -1;
		screenMode = 10;
		bufferGraphics.setClip(0, 0, 143, 132);
		bufferGraphics.setColor(-16777216);
		bufferGraphics.fillRect(0, 0, 143, 132);
	}

	// Credits are rendered one 8-pixel row at a time into a 144-pixel ring buffer.
	private static void updateScrollCredits() {
		++frameCounter;
		if ((keyState & 32768) != 0) {
			lineOffsets = null;
			popScreen();
			bufferGraphics.setClip(0, 0, 128, 160);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, 128, 160);
		} else {
			if (redrawFlags != 0) {
				redrawFlags = 0;
				screenGraphics.setClip(0, 0, 128, 160);
				screenGraphics.setColor(-16777216);
				screenGraphics.fillRect(0, 0, 128, 160);
				drawGradient(screenGraphics, 11);
				drawGradient(screenGraphics, 148);
				drawSoftKeys(screenGraphics, 42, 49);
			}

			int targetSpeed;
			if ((heldKeys & 2304) != 0) {
				targetSpeed = 2048;
			} else if ((heldKeys & 1028) != 0) {
				targetSpeed = 0;
			} else {
				targetSpeed = scrollSpeed;
			}

			scrollSpeed = (3 * scrollSpeed + targetSpeed) / 4;
			scrollPos += scrollSpeed >> 8;
			// Resetting drawnRow to -1 makes row 0 redraw after the wrap, even if the
			// row number would otherwise match.
			if (scrollPos >= scrollHeight) {
				drawnRow = -1;
				scrollPos = 0;
			}

			int row = scrollPos / 8;
			int rowOffset = scrollPos % 8;
			String line;
			if (row != drawnRow) {
				drawnRow = row;
				++ringTop;
				if (ringTop == 18) {
					ringTop = 0;
				}

				int bufferY;
				// The newly entered row is written into the ring slot just behind ringTop. When
				// ringTop is 0 this gives -8, which wraps to 136.
				if ((bufferY = (ringTop - 1) * 8) < 0) {
					bufferY += 144;
				}

				bufferGraphics.setClip(0, bufferY, 128, 8);
				bufferGraphics.setColor(-16777216);
				bufferGraphics.fillRect(0, bufferY, 128, 8);
				int top = row * 8;

				for (int i = 0; i < 77; ++i) {
					int lineY;
					if ((lineY = lineOffsets[i]) >= 0 && lineY + 12 >= top) {
						if (lineY > top + 8) {
							break;
						}

						line = getString(2, 114 + i);
						if (i == 1) {
							line = line + version;
						}

						font.palette = 3;
						font.drawText(bufferGraphics, line, 64, bufferY + lineY - top, 17);
					}
				}
			}

			// The buffer is a ring of 18 rows of 8 pixels (144 pixels), and the visible strip runs
			// from y 12 to 148 (136 pixels). Example: ringTop 10 and rowOffset 3 give bufferTop
			// 80 and firstHeight 61. Buffer rows 83..143 are shown at y 12..72, then the rest is
			// taken from the top of the buffer.
			int bufferTop = ringTop * 8;
			int firstHeight;
			if ((firstHeight = 144 - bufferTop - rowOffset) > 0) {
				if (firstHeight > 136) {
					firstHeight = 136;
				}

				screenGraphics.setClip(0, 12, 128, firstHeight);
				screenGraphics.drawImage(background, 0, 12 - rowOffset - bufferTop, 20);
			}

			if (firstHeight < 136) {
				screenGraphics.setClip(0, 12 + firstHeight, 128, 136 - firstHeight);
				screenGraphics.drawImage(background, 0, 12 + firstHeight, 20);
			}

			screenGraphics.setClip(0, 0, 128, 160);
		}
	}

	private static void releaseResources(boolean full) {
		frameSprite = null;
		gemSprite = null;
		menuPanel = null;
		menuFont.reset(-1, 0, -1);
		font.reset(-1, 0, -1);
		releaseMinigame();
		int i;
		if (full) {
			sprites = null;
			stopSound();
		} else {
			for (i = 1; i < 21; ++i) {
				sprites[i] = null;
			}
		}

		System.gc();
		clearLevel();
		clearCheckpoint();
		enemies = null;
		bullets = null;
		activeObjects = null;
		traps = null;
		backLayer = null;
		frontLayer = null;
		items = null;
		doors = null;
		pickups = null;
		blocks = null;
		coins = null;
		GameState.hudSprite = null;
		GameState.hudSprite2 = null;
		focus = null;
		if (full) {
			player = null;
			GameState.cacheSprite = null;
			GameState.cacheSprite2 = null;
			camera = null;
		}

		System.gc();
	}

	private static void updateInGame() {
		try {
			if (cheatEnabled && retryShown == 0 && (keyState & 262144) != 0) {
				player.health = 100;
				dirtyFlags |= 1179648;
				if (player.type == 20510) {
					player.stats[21] = 10;
					player.stats[22] = 5;
				}
			}

			if (retryShown == 0 && (keyState & 32768) != 0) {
				pushScreen();
				pausedScreen = screenMode;
				screenMode = 17;
				loadMenu(3, 1);
				redrawFlags = -1;
			} else {
				updateLevel();
				if (screenMode != 16) {
					return;
				}

				updateCamera();
				updateView();
				if (cameraLocked && !cameraFree) {
					paintCutsceneBars();
				} else {
					drawSceneOverlay();
				}

				lateUpdateObjects();
				// clearPending forces one black frame and a full redraw.
				if (clearPending) {
					clearPending = false;
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 128, 160);
					dirtyFlags = -1;
				}

				if (retryShown == 0 && player.mode == 2 && player.isGrounded()) {
					retryShown = 1;
					stopSound();
					playSound(6);
				}

				if (retryShown == 1) {
					screenGraphics.setClip(0, 0, 128, 160);
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 118, 128, 42);
					screenGraphics.setColor(7829367);
					screenGraphics.drawLine(0, 119, 128, 119);
					screenGraphics.setColor(16777215);
					screenGraphics.drawLine(0, 120, 128, 120);
					menuFont.palette = 2;
					menuFont.drawText(screenGraphics, getString(2, 110), 64, 140, 128, 3);
					drawSoftKeys(screenGraphics, 32, 48);
					if ((keyState & 32768) != 0) {
						processAction(32);
					} else if ((keyState & 65536) != 0) {
						++attemptCount;
						exitReached = 0;
						clearLists();
						loadObjects();
						resetStage(4);
						dirtyFlags = -1;
					}
				}
			}
		} catch (Exception e) {
			System.out.println("InGame()");
			e.printStackTrace();
		}

	}

	private static void updateMenuList() {
		++frameCounter;
		if (frameCounter == 1 && pausedScreen == 16) {
			System.gc();
			bufferGraphics.setClip(0, 0, 128, 160);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, 128, 160);
			bufferGraphics.setColor(8259);
			bufferGraphics.fillRect(0, 0, 128, 34);
			bufferGraphics.fillRect(0, 116, 128, 44);
			bufferGraphics.setColor(12131);
			bufferGraphics.drawLine(0, 29, 128, 29);
			bufferGraphics.drawLine(0, 31, 128, 31);
			bufferGraphics.drawLine(0, 33, 128, 33);
			bufferGraphics.drawLine(0, 121, 128, 121);
			bufferGraphics.drawLine(0, 119, 128, 119);
			bufferGraphics.drawLine(0, 117, 128, 117);
			bufferGraphics.setColor(6000848);
			bufferGraphics.drawLine(0, 32, 128, 32);
			bufferGraphics.drawLine(0, 118, 128, 118);
			bufferGraphics.setColor(0);
			bufferGraphics.drawLine(0, 34, 128, 34);
			bufferGraphics.drawLine(0, 116, 128, 116);
			int savedCursor = cursorIndex;
			cursorIndex = -1;
			drawMenuList(bufferGraphics, 75);
			cursorIndex = savedCursor;
			redrawFlags = 0;
		}

		if (pausedScreen != 23 && pausedScreen != 25 && pausedScreen != 24) {
			screenGraphics.setClip(0, 0, 128, 160);
			screenGraphics.drawImage(background, 0, 0, 0);
			drawSoftKeys(screenGraphics, menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1]);
			// Example: rowCount 4 and cursorIndex 1 give 75 - 16 + 8 = 67. The list is
			// centred on y 75 at 8 pixels per item.
			int itemY = 75 - rowCount * 8 / 2 + cursorIndex * 8;
			if ((menuEntries[0] & 65535) != 49) {
				itemY += 5;
			}

			++tickCount;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, itemY - 8, 128, 8);
			if (tickCount % 4 < 2) {
				menuFont.palette = 3;
			} else {
				menuFont.palette = 0;
			}

			if (menuEntries[cursorIndex] == 17) {
				menuEntries[cursorIndex] = 20;
			}

			menuFont.drawText(screenGraphics, getMenuLabel(menuEntries[cursorIndex] & 65535), 64, itemY, 33);
			if (menuEntries[cursorIndex] == 20) {
				menuEntries[cursorIndex] = 17;
			}
		} else {
			screenGraphics.setClip(0, 0, 128, 160);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, 160);
			drawSoftKeys(screenGraphics, menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1]);
			drawMenuList(screenGraphics, 75);
		}

		handleInput();
		if (screenMode == 16) {
			viewTileX = -1;
			viewTileY = -1;
			dirtyFlags = -1;
			redrawFlags = -1;
		}

	}

	// Reveals the current text page word by word; revealFrames is the number of frames for the whole page.
	private static void updateTextBox() {
		++frameCounter;
		screenGraphics.setClip(0, 0, 128, 160);
		if (frameCounter == 1 || redrawFlags != 0) {
			if (frameCounter == 1) {
				++textPage;
				currentLine = textPages[textPage];
				charPos = 0;
				revealFrames = 0;

				int pos = charPos;
				while (pos < currentLine.length()) {
					for (; pos < currentLine.length() && (currentLine.charAt(pos) == ' ' || currentLine.charAt(pos) == '.' || currentLine.charAt(pos) == ','); ++pos) {
					}

					while (pos < currentLine.length() && currentLine.charAt(pos) != ' ' && currentLine.charAt(pos) != '.' && currentLine.charAt(pos) != ',') {
						++pos;
					}

					// Each word costs 3 frames, so a 10-word page has revealFrames 30. After the page
					// is fully shown it stays 30 more frames.
					revealFrames += 3;
				}
			}

			drawSoftKeys(screenGraphics, 46, 47);
		}

		redrawFlags = 0;
		screenGraphics.drawImage(background, 0, 0, 20);
		drawTextLine();
		if ((keyState & 16416) != 0) {
			if (frameCounter < revealFrames) {
				frameCounter = revealFrames;
				charPos = currentLine.length();
				return;
			}

			frameCounter = revealFrames + 30 + 1;
		} else if ((keyState & 65536) != 0) {
			frameCounter = revealFrames + 30 + 1;
			textPage = lastTextPage;
		} else if ((keyState & 32768) != 0) {
			currentLine = null;
			stopScript();
			releaseResources(true);
			while(stackTop >= 0)
				popScreen();
			clearInput(2);
			startMessage(getString(2, 109), 0L, screenMode);
			redrawFlags = -1;
			return;
		}

		if (frameCounter > revealFrames + 30) {
			// With pages left, frameCounter = 0 makes the next frame load the next page. On the last
			// page the box waits for a key.
			if (textPage < lastTextPage) {
				frameCounter = 0;
				return;
			}

			if ((keyState & 81952) != 0) {
				currentLine = null;
				resetStage(4);
				return;
			}
		} else {
			int pos;
			for (pos = charPos; pos < currentLine.length(); ++pos) {
				if (currentLine.charAt(pos) != ' ' && currentLine.charAt(pos) != '.' && currentLine.charAt(pos) != ',') {
					break;
				}
			}

			if (pos == charPos) {
				for (; pos < currentLine.length() && pos < charPos + 4; ++pos) {
					if (currentLine.charAt(pos) == ' ' || currentLine.charAt(pos) == '.' || currentLine.charAt(pos) == ',') {
						break;
					}
				}
			}

			charPos = pos;
		}
	}

	private static void drawTextLine() {
		screenGraphics.setClip(0, 0, 128, 160);
		font.palette = 0;
		if (screenMode == 29) {
			Sprite.textStart = 0;
			Sprite.textEnd = charPos;
			font.drawText(screenGraphics, currentLine, 9, 71, 109, 20);
			Sprite.textStart = -1;
			Sprite.textEnd = -1;
			if ((frameCounter & 1) == 0) {
				font.drawText(screenGraphics, "_", Sprite.caretX, Sprite.caretY + 3, 20);
			}

			font.palette = 0;
			if (textPage < lastTextPage) {
				font.drawText(screenGraphics, getString(2, 192), 64, 159, 33);
			} else if (frameCounter >= currentLine.length() >> 1) {
				font.drawText(screenGraphics, getString(2, 193), 64, 159, 33);
			}
		} else {
			font.drawText(screenGraphics, currentLine, 9, 71, 109, 20);
		}

	}

	// Splits a text into pages that fit the given box; '#' forces a page break.
	private static void wrapText(int group, int textId, int maxWidth, int maxHeight) {
		String text = getString(group, textId);
		int lineCount = 0;
		int pageNumber = 1;
		// Entry 0 is page 0's start, and pageNumber starts at 1. With 20 slots, the text may break
		// into at most 19 pages.
		int[] pageStarts = new int[20];
		int length = text.length();
		int wordStart = 0;
		int lineWidth = 0;
		int linesPerPage = maxHeight / (font.lineHeight + (font.charWidths[0] & 255));

		for (int i = 0; i < length; ++i) {
			if (text.charAt(i) == ' ' || text.charAt(i) == '-' || i == length - 1) {
				Sprite.wordStart = wordStart;
				if (i == length - 1) {
					Sprite.wordEnd = i + 1;
				} else {
					Sprite.wordEnd = i;
				}

				// pageStarts[pageNumber] is always still 0 at this point, so the whole text is
				// measured and the absolute wordStart/wordEnd bounds apply.
				font.measureLine(text.substring(pageStarts[pageNumber]));
				if ((lineWidth += Sprite.lastWidth) > maxWidth) {
					++lineCount;
					lineWidth = Sprite.lastWidth;
					if (lineCount >= linesPerPage) {
						pageStarts[pageNumber] = wordStart;
						++pageNumber;
						lineCount = 0;
					}
				}

				wordStart = i;
			}

			if (text.charAt(i) == '\n') {
				Sprite.wordStart = wordStart;
				Sprite.wordEnd = i + 1;
				font.measureLine(text.substring(pageStarts[pageNumber]));
				if (lineWidth + Sprite.lastWidth > maxWidth) {
					++lineCount;
					if (lineCount >= linesPerPage) {
						pageStarts[pageNumber] = wordStart;
						++pageNumber;
						lineCount = 0;
					}
				}

				++lineCount;
				if (lineCount >= linesPerPage) {
					pageStarts[pageNumber] = wordStart;
					++pageNumber;
					lineCount = 0;
				}

				wordStart = i;
				lineWidth = 0;
			}

			if (text.charAt(i) == '#') {
				pageStarts[pageNumber] = i;
				++pageNumber;
				wordStart = i;
				lineWidth = 0;
				lineCount = 0;
			}
		}

		pageStarts[pageNumber++] = length;
		textPages = new String[pageNumber - 1];

		for (int i = 1; i < pageNumber; ++i) {
			int start = pageStarts[i - 1];
			int end = pageStarts[i];

			while (start < end && (text.charAt(start) == '#' || text.charAt(start) == ' ')) {
				++start;
			}

			while (end > start && (text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' ')) {
				--end;
			}

			textPages[i - 1] = text.substring(start, end);
		}

		Sprite.wordStart = -1;
		Sprite.wordEnd = -1;
		// textPage is -1 so that the first updateTextBox frame steps it to page 0.
		lastTextPage = textPages.length - 1;
		textPage = -1;
		frameCounter = 0;
	}

	private static void drawLabelRow(Graphics graphics, int y, String label, int value) {
		font.drawText(graphics, label, 8, y, 20);
		font.drawText(graphics, "" + value, 120, y, 24);
	}

    // ======================== results, menus and scores, messages, transitions, minigame setup

    public static int attemptBase;
    public static int totalShots;
    public static int hitShots;
    public static int itemsCollected;
    public static int startMissiles;
    public static int levelScore;
    public static int grade;
    public static int savedUnlockFlags;
    public static boolean newRecord;
    private static String pendingMessage;
    private static long messageDuration;
    private static long messageStart;
    public static Sprite introScene;
    public static Sprite gameScene;
    public static Sprite faceSprite;
    public static Sprite letterSprite;
    public static Sprite digitSprite;
    public static int[] baseOffsets;
    public static int cursor;
    public static int firstOpenSlot;
    public static int lastOpenSlot;
    public static int maskScore;
    public static boolean headerDirty;
    public static boolean maskDone;
    public static boolean footerDirty;
    public static int countdown;
    public static int blinkCounter;
    public static Sprite cursorSprite;
    public static int blastTimer;

    private static void drawResultsScreen() {
        frameCounter++;

        int stageIndex = (level + 10 - 1) % 10;
        int style = stageStyles[stageIndex];

        if (frameCounter == 1) {
            if (handleMissingResources()) {
                return;
            }

            drawScreenFrame(61, 58, 49, 45);

            if (style == 1) {
                font.palette = 0;
                drawLabelRow(bufferGraphics, 37, getString(2, 62), 1000 * (1 + stageIndex));
                // Requires attemptCount + attemptBase > 0. Example: exitReached 3 of 4 gives 75% and
                // 1000 * 20 * 3 / 4 = 15000 points.
                drawLabelRow(bufferGraphics, 45, new StringBuffer().append(getString(2, 70)).append(" ").append(100 * exitReached / (attemptCount + attemptBase)).append("%").toString(), 1000 * 20 * exitReached / (attemptCount + attemptBase));
                drawLabelRow(bufferGraphics, 53, new StringBuffer().append(getString(2, 73)).append(" ").append(player.stats[21]).toString(), 100 * player.stats[21]);
                drawLabelRow(bufferGraphics, 61, new StringBuffer().append(getString(2, 74)).append(" ").append(player.stats[22]).toString(), 1000 * player.stats[22]);
                drawLabelRow(bufferGraphics, 69, new StringBuffer().append(getString(2, 67)).append(" ").append(penalty).toString(), -2000 * penalty);
                font.drawText(bufferGraphics, getString(2, difficulty + 30), 8, 85, 20);
                font.drawText(bufferGraphics, getString(2, difficulty + 33), 120, 85, 24);
            } else {
                font.palette = 0;
                drawLabelRow(bufferGraphics, 37, getString(2, 62), 1000 * (1 + stageIndex));
                drawLabelRow(bufferGraphics, 45, new StringBuffer().append(getString(2, 70)).append(" ").append(100 * exitReached / (attemptCount + attemptBase)).append("%").toString(), 1000 * 10 * exitReached / (attemptCount + attemptBase));
                if (totalShots > 0) {
                    drawLabelRow(bufferGraphics, 53, new StringBuffer().append(getString(2, 71)).append(" ").append(100 * hitShots / totalShots).append("%").toString(), 1000 * 20 * hitShots / totalShots);
                } else {
                    drawLabelRow(bufferGraphics, 53, new StringBuffer().append(getString(2, 71)).append(" ").append("100%").toString(), 1000 * 20);
                }
                drawLabelRow(bufferGraphics, 61, new StringBuffer().append(getString(2, 72)).append(" ").append(itemsCollected).toString(), itemsCollected * 300);
                drawLabelRow(bufferGraphics, 69, new StringBuffer().append(getString(2, 67)).append(" ").append(penalty).toString(), -2000 * penalty);
                font.drawText(bufferGraphics, getString(2, difficulty + 30), 8, 85, 20);
                font.drawText(bufferGraphics, getString(2, difficulty + 33), 120, 85, 24);
            }

            drawLabelRow(bufferGraphics, 101, getString(2, 68), levelScore);

            bufferGraphics.setColor(0x5B90D0);
            bufferGraphics.drawLine(8, 99, 120, 99);
            bufferGraphics.drawLine(8, 99 + 11, 120, 99 + 11);
            redrawFlags = -1;
        }

        if (frameCounter == 2) {
            sprites = null;
            player = null;
            GameState.cacheSprite = null;
            GameState.cacheSprite2 = null;
            camera = null;
            System.gc();
        }
        redrawFlags = 0;
        screenGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (frameCounter % 16 < 8) {
            menuFont.palette = 3;
            if (newRecord) {
                menuFont.drawText(screenGraphics, getString(2, 69), 64, 115, Graphics.HCENTER | Graphics.TOP);
                menuFont.drawText(screenGraphics, getString(2, 82 + grade), 64, 121 + 5, Graphics.HCENTER | Graphics.TOP);
            } else {
                menuFont.drawText(screenGraphics, getString(2, 82 + grade), 64, 115 + 6, Graphics.HCENTER | Graphics.TOP);
            }
        }

        if ((keyState & 0x14020) != 0) {
            if (level == 0) {
                while (stackTop >= 0) {
                    popScreen();
                }
                startMessage(getString(2, 108), -1L, 6);
            } else {
                pageIndex = level;
                pageStyle = stageStyle;
                popScreen();
                screenMode = 33;
                frameCounter = 0;
            }
        }
    }

    private static void drawUnlockScreen() {
        frameCounter++;

        if (frameCounter == 1) {
            if (handleMissingResources()) {
                return;
            }

            int frame = -1;
            int animation = -1;
            int labelIndex = -1;

            if (screenMode == 30) {
                switch (level) {
                    case 1:
                        frame = 0;
                        labelIndex = 0;
                        break;
                    case 2:
                        frame = 1;
                        labelIndex = 1;
                        break;
                    case 3:
                        frame = 3;
                        labelIndex = 2;
                        break;
                    case 4:
                        frame = 2;
                        labelIndex = 3;
                        break;
                }
                drawScreenFrame(87, 40 + labelIndex, 49, 45);
                drawMenuLabel(50 + labelIndex);

                menuPanel.paintFrame(bufferGraphics, frame, 64, 56 + (110 - Sprite.height - 6 >> 1), 0, 0, 0);

            } else if (screenMode == 32) {
                switch (level) {
                    case 0:
                        labelIndex = 56;
                        break;
                    case 1:
                        labelIndex = 55;
                        break;
                }
                drawScreenFrame(89, -1, 49, 45);
                menuFont.palette = 3;
                menuFont.drawText(bufferGraphics, getString(2, labelIndex), 63, 28 + (110 - Sprite.height - 6 >> 1), 110, 3);
            } else {
                player.x = 0;
                player.y = 0;
                player.flags &= ~0x18001;
                camera.y = 0;

                switch (level) {
                    case 1:
                        animation = 101;
                        labelIndex = 0;
                        camera.x = 20 * 256;
                        camera.y = 88 * 256;
                        break;
                    case 5:
                        animation = 93;
                        labelIndex = 1;
                        camera.x = 88 * 256;
                        camera.y = 88 * 256;
                        break;
                    case 7:
                        animation = 57;
                        labelIndex = 2;
                        camera.x = 110 * 256;
                        camera.y = 88 * 256;
                        break;
                }
                player.setAnimation(animation);
                drawScreenFrame(88, 44 + labelIndex, 49, 45);
                drawMenuLabel(47 + labelIndex);
            }
        }

        screenGraphics.setClip(0, 0, 128, 128 + 32);
        screenGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (screenMode == 31) {
            screenGraphics.setClip(19, 12, 110, 55);
            if (player.velX == 0 && player.velY == 0) {
                player.x = 0;
                player.y = -10 * 256;
            }

            if (stageStyles[(level + 10 - 1) % 10] == 2) {
                player.sprite.paletteVariant = 0;
            } else {
                player.sprite.paletteVariant = -1;
            }
            player.paint(screenGraphics);
            player.update();
        }
        if ((heldKeys & 0x14020) != 0) {
            clearInput(2);

            if (screenMode == 31 && level == 1) {
                screenMode = 30;
            } else if (screenMode == 30 && level == 1) {
                screenMode = 32;
            } else screenMode = 19;
            frameCounter = 0;
        }
    }

    private static void drawScoreScreen() {
        frameCounter++;

        if ((keyState & 0x8000) != 0) {
            popScreen();
            redrawFlags = -1;
            bufferGraphics.setClip(0, 0, 128, 128 + 32);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 128, 128 + 32);
            return;
        } else if (frameCounter == 1) {
            drawScreenFrame(59, -1, 42, 49);

            bestScores[10] = 0;
            font.palette = 0;
            font.drawText(bufferGraphics, getString(2, 27), 8, 30 + 1, 20);
            font.drawText(bufferGraphics, getString(2, 28), 56, 30 + 1, 17);
            font.drawText(bufferGraphics, getString(2, 29), 109, 30 + 1, 24);

            for (int i = 0; i < 10; i++) {
                // Only the first unlockedStages slots hold entries; the rest are greyed with string 77.
                if (i < unlockedStages) {
                    bestScores[10] += bestScores[i];
                    font.palette = 0;
                    font.drawText(bufferGraphics, Integer.toString(i + 1), 8, 42 + 1 + i * 8, 20);
                    font.drawText(bufferGraphics, new StringBuffer().append("").append(bestScores[i]).toString(), 69, 42 + 1 + i * 8, 24);
                    font.drawText(bufferGraphics, getString(2, 82 + bestGrades[i]), 120, 42 + 1 + i * 8, 24);
                } else {
                    font.palette = 4;
                    font.drawText(bufferGraphics, Integer.toString(i + 1), 8, 42 + 1 + i * 8, 20);
                    font.drawText(bufferGraphics, getString(2, 77), 56, 42 + 1 + i * 8, 17);
                }
            }

            // Starts at 5 and takes the minimum over all ten slots, including those at or beyond
            // unlockedStages.
            bestGrades[10] = 5;
            for (int i = 0; i < 10; i++) {
                if (bestGrades[i] < bestGrades[10]) {
                    bestGrades[10] = bestGrades[i];
                }
            }

            font.palette = 0;
            font.drawText(bufferGraphics, getString(2, 81), 8, 116 + 11, 20);
            font.drawText(bufferGraphics, new StringBuffer().append("").append(bestScores[10]).toString(), 69, 116 + 11, 24);
            font.drawText(bufferGraphics, getString(2, 82 + bestGrades[10]), 120, 116 + 11, 24);
            bufferGraphics.setColor(0x5B90D0);

            bufferGraphics.drawLine(8 + 2, 41, 120 - 2, 41);
            bufferGraphics.drawLine(8 + 2, 41 + 75 + 9, 120 - 2, 41 + 75 + 9);
        }

        screenGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Switches to the loading screen when the menu graphics are not loaded yet.
    private static boolean handleMissingResources() {
        if (menuPanel == null) {
            // returnScreen keeps the current mode so loading can come back to it; load steps 5 and 6
            // are not restarted.
            returnScreen = screenMode;
            if (loadingStep != 6 && loadingStep != 5) {
                loadingStep = 0;
            }
            screenMode = 37;
            return true;
        }

        return false;
    }

    private static void drawMenuLabel(int labelId) {
        font.align = 0;
        font.palette = 0;
        font.drawText(bufferGraphics, getString(2, labelId), 8, 148 - Sprite.height - 6, 110, 36);
        bufferGraphics.setColor(0x5B90D0);
        bufferGraphics.drawLine(8, 138 - Sprite.height - 6, 8 + 108, 138 - Sprite.height - 6);
    }

    private static void startMessage(String message, long duration, int nextState) {
        pendingMessage = message;
        messageDuration = duration;
        messageStart = -1;
        returnScreen = nextState;

        frameCounter = 0;

        if (duration < 0) {
            screenMode = 21;
            redrawFlags = -1;
        } else {
            screenMode = 20;
            redrawFlags = 1;
        }
    }

    private static void runTransition() {
        long currentTime;

        if ((redrawFlags & 2) != 0) {
            redrawFlags &= ~2;
            drawScreenFrame(true, frameCounter);
        }

        if (messageStart < 0) {
            screenGraphics.setColor(0xAA3333);

            for (int i = -160; i < 128; i += 2) {
                screenGraphics.drawLine(i, 0, i + 160, 160);
            }
        }

        if ((redrawFlags & 1) != 0) {
            drawScreenFrame(true, frameCounter);
        }

        currentTime = System.currentTimeMillis();

        if (messageStart < 0) {
            messageStart = currentTime;
        }

        if (keyState != 0 && currentTime - messageStart >= 1000 || currentTime - messageStart >= messageDuration) {
            screenMode = returnScreen;
            redrawFlags = -1;
        }
    }

    private static void drawMessageScreen() {
        frameCounter++;

        if (frameCounter == 1) {
            bufferGraphics.setClip(0, 0, 128, 128 + 32);
            drawScreenFrame(61, -1, 49, 45);
            menuFont.palette = 3;
            menuFont.drawText(bufferGraphics, pendingMessage, 64, 80, 126 - 16, 3);
            drawSoftKeys(bufferGraphics, 49, 45);
            screenGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (redrawFlags != 0) {
            screenGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            redrawFlags = 0;
        }

        if ((keyState & 0x14020) != 0) {
            screenMode = returnScreen;
            redrawFlags = -1;
            frameCounter = 0;
        }
    }

    public static void goToScreen(int nextScreen) {
        // stackTop must be 0..7 here. Positions are shifted from 8.8 fixed point to whole
        // pixels before saving.
        if (menuStack[stackTop] != 8) {
            saveCheckpoint(player.x >> 8, player.y >> 8, (player.flags & 1) != 0, pendingEvent);
            clearLists();
            System.gc();
        }

        screenMode = nextScreen;
        frameCounter = 0;
    }

    private static void drawTransitionFrame() {
        frameCounter++;

        if (redrawFlags == -1 || (frameCounter < 13) || screenMode == 26) {

            if (redrawFlags == -1 && (frameCounter < 4) && menuStack[stackTop] != 8) {
                updateView();
                drawSceneOverlay();
            }

            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 128, 160);

            if (frameCounter < 4) {
                int barHeight = 26 * 3 * frameCounter / 3;
                int barWidth = 62 * frameCounter / 3;

                screenGraphics.fillRect(0, 0, 128, barHeight);
                screenGraphics.fillRect(0, 160 - barHeight, 128, barHeight);

                screenGraphics.fillRect(0, barHeight, barWidth, 160 - barHeight * 2);
                screenGraphics.fillRect(128 - barWidth, barHeight, barWidth, 160 - barHeight * 2);

                redrawFlags = 0;

                stopSound();

            } else if (frameCounter < 7) {
                screenGraphics.fillRect(0, 0, 128, 160);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(63 + frameCounter % 3, 26 * 3, 4, 4);

                redrawFlags = 0;

            } else if (frameCounter < 11) {
                int outerHalf = 64 * (frameCounter - 6) / 4;
                int innerHalf = 32 * (frameCounter - 6) / 4;

                screenGraphics.fillRect(0, 0, 128, 160);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.drawLine(64 - innerHalf, 26 * 3 + 1, 64 + innerHalf, 26 * 3 + 1);
                screenGraphics.drawLine(64 - outerHalf, 26 * 3 + 2, 64 + outerHalf, 26 * 3 + 2);
                screenGraphics.drawLine(64 - innerHalf, 26 * 3 + 3, 64 + innerHalf, 26 * 3 + 3);

                redrawFlags = 0;

            } else if (screenMode == 26) {
                if (redrawFlags == -1 || frameCounter == 11 || frameCounter == 14) {
                    screenGraphics.fillRect(0, 0, 128, 160);

                    if (frameCounter > 13) {
                        menuFont.palette = 3;
                        menuFont.drawText(screenGraphics, getString(2, 96), 64, 48, 118, 3);
                    } else {
                        font.palette = 3;
                        font.drawText(screenGraphics, new StringBuffer().append(getString(2, 95)).append("\n\n").append(getString(2, 90)).toString(), 64, 70, 128, 3);
                    }
                }

                int step;
                if ((step = frameCounter - 26) < 0) {
                    step = 0;
                }

                int topEdge = 35 + 45 * step / 5;
                int topLine = 37 + 43 * step / 5;

                int bottomEdge = 116 + -36 * step / 5;
                int bottomLine = 118 + -38 * step / 5;

                if (step > 0) {
                    screenGraphics.fillRect(0, 0, 128, 160);
                }

                screenGraphics.setColor(0x1534);
                screenGraphics.fillRect(0, 0, 128, topEdge + 1);
                screenGraphics.fillRect(0, bottomEdge - 1, 128, 160 - bottomEdge + 1);

                screenGraphics.setColor(0x2251AB);
                screenGraphics.drawLine(0, topEdge, 128, topEdge);
                screenGraphics.drawLine(0, topLine, 128, topLine);
                screenGraphics.drawLine(0, bottomEdge, 128, bottomEdge);
                screenGraphics.drawLine(0, bottomLine, 128, bottomLine);

                int viewX = 41 + -35 * step / 5;
                int viewY = 57 + -26 * step / 5;

                if (frameCounter > 13) {
                    screenGraphics.setClip(viewX, viewY, 46, 56);

                    screenGraphics.drawImage(background, viewX - 8 + 2, viewY - 33 + 2, Graphics.TOP | Graphics.LEFT);
                }
                redrawFlags = -1;
            } else {
                screenGraphics.fillRect(0, 0, 128, 160);

                menuFont.align = 1;
                menuFont.palette = 3;
                menuFont.drawText(screenGraphics, getString(2, 90 + screenMode - 26), 64, 80, 130 - 5, 3);
                redrawFlags = 0;
                menuFont.align = 0;
            }
        }

        if (frameCounter == 1) {
            if (screenMode == 26) {
                prepareMinigameMask();
            }

            if (screenMode == 28) {
                prepareMinigameHack();
            }

            if (screenMode == 27) {
                prepareMinigameRouter();
            }
        } else if (frameCounter >= 13 && frameCounter <= 16) {
            loadMinigameStep(frameCounter - 13);
            if (screenMode == 26) {
                try {
                    Thread.sleep(1100);
                } catch (Exception e) {
                }
            }
        } else if (frameCounter == 31) {
            screenMode -= 3;
        }
    }

    private static void loadMinigameStep(int step) {
        if (step == 0) {
            openLib("/m1", true);
            introScene = new Sprite();
            introScene.load(getLibData(0, false), 0);

            bufferGraphics.setClip(0, 0, 128, 160);
            bufferGraphics.setColor(0x1129);
            bufferGraphics.fillRect(0, 0, 128, 160);
            introScene.paintFrame(bufferGraphics, 0, 128 >> 1, 160 >> 1, 0, 0, 0);
            releaseLibEntry(0);
            introScene = null;

            digitSprite = new Sprite();
            digitSprite.load(getLibData(1, false), 0);
            releaseLibEntry(1);

            if (screenMode == 28) {
                letterSprite = new Sprite();
                letterSprite.load(getLibData(2, false), 0);
            }
            closeLib();
            openLib(new StringBuffer().append("/m").append(2 + screenMode - 26).toString(), true);
            gameScene = new Sprite();
            // In mode 26 gameScene stays loaded until step 3, where drawSlots runs instead of
            // release.
            if (screenMode == 26) {
                faceSprite = new Sprite();
                faceSprite.load(getLibData(1, false), 0);
                releaseLibEntry(1);
                drawMinigameBoard();
                faceSprite = null;
                gameScene.load(getLibData(0, false), 0);
            }
            if (screenMode == 28) {
                gameScene.load(getLibData(0, false), 0);
                releaseLibEntry(0);
                drawHackBoard();
            }

            if (screenMode == 27) {
                cursorSprite = new Sprite();
                cursorSprite.load(getLibData(1, false), 0);
                cursorSprite.cacheModules(0, 0, -1, -1);
                cursorSprite.cacheModules(1, 0, -1, -1);
                cursorSprite.cacheModules(2, 0, -1, -1);
                cursorSprite.cacheModules(3, 0, -1, -1);
                cursorSprite.cacheModules(4, 0, -1, -1);
                cursorSprite.release();
                gameScene.load(getLibData(0, false), 0);
                releaseLibEntry(0);
                drawRouterBoard();
            }
            closeLib();
        }

        if (step == 1) {
            digitSprite.cacheModules(0, 0, -1, -1);
            digitSprite.cacheModules(1, 0, -1, -1);
            digitSprite.release();
            System.gc();
        }

        if (step == 3) {
            gameScene.cacheModules(0, 0, -1, -1);

            if (screenMode == 26) {
                drawSlots();
            } else {
                gameScene.release();
            }
            System.gc();
        }
    }

    private static void startLevel(boolean minigameWon) {
        releaseMinigame();

        if (menuStack[stackTop] != 8) {
            loadObjects();
            resetStage(4);
            // checkpointStats needs at least 9 entries.
            player.health = checkpointStats[7];
            player.stats[23] = checkpointStats[8];

            // When the minigame is lost, command 241 runs; otherwise a pending command runs, or the idle animation
            // is set.
            if (!minigameWon) {
                handleCommand(241, 50);
            } else if (pendingCommand != 0) {
                handleCommand(pendingCommand, 100);
            } else {
                player.stats[16] = 1;
                player.setAnimation(0);
            }
        }

        // -1 marks that no view position is known.
        viewTileX = -1;
        viewTileY = -1;
        clearPending = true;

        // Menu 8 loads no objects and returns straight to a previous screen.
        if (menuStack[stackTop] == 8) {
            screenMode = 6;
            popScreen();
        } else {
            screenMode = 16;
        }
        pendingCommand = 0;
        font.reset();
    }

    private static void drawHeaderFooter(int titleId, int footerId) {
        bufferGraphics.setClip(0, 0, 128, 160);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 128, 16);
        bufferGraphics.fillRect(0, 144, 128, 16);

        font.palette = 3;

        if (titleId != -1) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 128, 26);
            bufferGraphics.setColor(0x3994CE);
            bufferGraphics.drawLine(0, 26, 128, 26);
            font.drawText(bufferGraphics, getString(2, titleId), 64, 13, 128, 3);
        }

        if (footerId != -1) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 139, 128, 20);
            bufferGraphics.setColor(0x3994CE);
            bufferGraphics.drawLine(0, 139, 128, 139);
            font.drawText(bufferGraphics, getString(2, footerId), 64, 149, 128, 3);
        }

        drawDownArrow(128);
    }

    private static void blinkHeader() {
        blinkCounter--;
        if (blinkCounter % 8 < 4) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 26);
        }
    }

    /**
     * Example: timeLeft = 6000 / (5 + difficulty) gives 1200, 1000, 857 for difficulties 0, 1, 2.
     */
    private static void prepareMinigameMask() {
        try {
            headerDirty = true;
            maskDone = false;
            footerDirty = true;

            maskScore = 0;
            countdown = -1;
            cursor = 0;

            firstOpenSlot = 0;
            lastOpenSlot = 3;

            slotRotations = new int[4];
            baseOffsets = new int[4];
            slotTargets = new int[4];
            solvedSlots = new boolean[4];

            for (int i = 0; i < 4; i++) {
                solvedSlots[i] = false;
                // Stays within 0..2 only while nextRandom() is not negative.
                baseOffsets[i] = nextRandom() % 3;
                slotTargets[i] = (faceLooks[minigameVariant][i] + baseOffsets[i]) % 3;
                slotRotations[i] = nextRandom() % 3;
                // Bumping slotRotations by one changes (slotRotations + base) % 3, so it never equals slotTargets.
                // Example: base 1, table 2, slotTargets 0, slotRotations 2 becomes 0.
                if (((slotRotations[i] + baseOffsets[i]) % 3 == slotTargets[i])) {
                    slotRotations[i]++;
                }
                slotRotations[i] %= 3;
            }
            endTimer = -1;
            blinkCounter = 24;
            timeLeft = 6000 / (5 + difficulty);
        } catch (Exception e) {
            System.out.println("PrepareMinigameMask()");
            e.printStackTrace();
        }
    }

    private static void drawRoundedFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x3994CE);
        g.drawRoundRect(x, y, width, height, 4, 4);
        g.setColor(0x4AADE7);
        g.drawRoundRect(x - 1, y - 1, (width + 2), height + 2, 4, 4);
        g.setColor(0x3994CE);
        g.drawRoundRect(x - 2, y - 2, (width + 4), height + 4, 4, 4);
    }

    private static void drawMinigameBoard() {
        drawHeaderFooter(100, 97);
        drawRoundedFrame(bufferGraphics, 62, 33, 16 * 3 + 8, 5 * 16);
        drawRoundedFrame(bufferGraphics, 16, 3 * 34, 42 - 16, 21);
        drawRoundedFrame(bufferGraphics, 8, 33, 21 * 2, 21 * 2 + 10);
        // minigameVariant picks both the picture frame here and the faceLooks row used by
        // prepareMinigameMask.
        faceSprite.paintFrame(bufferGraphics, minigameVariant, 8, 33, 0, 0, 0);
    }

    // ======================== the mask and circuit minigames

   public static int flowStep;
   public static int flowDepth;
   public static int blastCell;
   public static int[] pieceTypes;
   public static int[] pieceRotations;
   public static int[][] edgeFlags;
   public static int[] visitedCells;
   public static int selectionTimer;
   public static int roundResult;

   // Redraws the four slot columns into the back buffer, highlighting the selected one.
   private static void drawSlots() {
      bufferGraphics.setClip(0, 0, 128, 160);
      bufferGraphics.setColor(789516);
      bufferGraphics.setClip(62, 33, 56, 80);
      bufferGraphics.fillRect(62, 33, 56, 80);
      int frame = cursor * 3 + slotRotations[cursor];
      gameScene.computeBounds(barRect, frame, 23040, 27648, 0, 0, 0);
      barRect[1] >>= 8;
      barRect[3] >>= 8;
      barRect[1] -= 2;
      barRect[3] -= -2 + barRect[1];
      bufferGraphics.setColor(10024);
      bufferGraphics.fillRect(62, barRect[1], 56, barRect[3]);
      gameScene.palette = 0;
      gameScene.paintFrame(bufferGraphics, 12, 90, 108, 0, 0, 0);

      for (int i = 0; i < 4; ++i) {
         int slot = orderTable[i];
         frame = slot * 3 + slotRotations[slot];
         if (slot == cursor && countdown <= 0) {
            gameScene.palette = 1;
            gameScene.paintFrame(bufferGraphics, frame, 90, 108, 0, 0, 0);
            gameScene.palette = 0;
         } else {
            gameScene.palette = 0;
            gameScene.paintFrame(bufferGraphics, frame, 90, 108, 0, 0, 0);
         }
      }

   }

   private static void updateMinigameMask() {
      int solvedPoints = 0;
      if (endTimer < 0) {
         // The timer runs only while endTimer is -1. A positive endTimer counts down the end
         // sequence.
         timeLeft--;
      }
      if (endTimer > 0) {
         endTimer--;
      }
      if (timeLeft < 0) {
         timeLeft = 0;
         // The endTimer == -1 test makes the timeout outcome fire only once; the same applies to
         // the success outcome below.
         if (endTimer == -1) {
            endTimer = 13;
            roundResult = 1;
            stopSound();
            playSound(4);
         }
      }
      if (countdown >= 0) {
         countdown--;
      }
      if (countdown == 0) {
         maskDone = true;
         for (int slot = 0; slot < 4; slot++) {
            if ((slotRotations[slot] + baseOffsets[slot]) % 3 == slotTargets[slot]) {
               solvedSlots[slot] = true;
               solvedPoints += 3;
            }
         }
         while (firstOpenSlot <= 3 && solvedSlots[firstOpenSlot]) {
            firstOpenSlot++;
         }
         while (lastOpenSlot >= 0 && solvedSlots[lastOpenSlot]) {
            lastOpenSlot--;
         }
         maskScore = solvedPoints * 100 / 12;
         int startCursor = cursor;
         // move the cursor onto the next unsolved slot
         while (solvedSlots[cursor]) {
            cursor++;
            cursor %= 4;
            if (cursor == startCursor) {
               break;
            }
         }
         if (cursor != startCursor) {
            drawSlots();
         }
      }
      if (countdown == 11 || countdown == 0 || maskScore > 80) {
         footerDirty = true;
      }
      if (footerDirty) {
         footerDirty = false;
         if (countdown > 0) {
            drawHeaderFooter(100, 98);
         } else if (maskScore > 80) {
            drawHeaderFooter(100, 99);
         } else {
            drawHeaderFooter(100, 97);
         }
      }
      screenGraphics.setClip(0, 0, 128, 160);
      screenGraphics.drawImage(background, 0, 0, 20);
      if (blinkCounter > 0) {
         blinkHeader();
      }
      if (maskDone) {
         if (maskScore > 80) {
            if (maskScore >= 100) {
               maskScore = 99;
            }
            screenGraphics.setColor(65280);
         } else {
            screenGraphics.setColor(16711680);
         }
         screenGraphics.drawString(new StringBuffer().append("").append(maskScore).append("%").toString(), 41, 120, 40);
      }
      if (countdown <= 0) {
         screenGraphics.setColor(Sprite.blendColor(9814751, 1666982, abs(4 - timeLeft % 8), 4));
         screenGraphics.drawRoundRect(61, barRect[1], 57, barRect[3], 10, 10);
         screenGraphics.drawRoundRect(60, barRect[1] - 1, 59, barRect[3] + 2, 10, 10);
      }
      if (countdown > 0) {
         // sweeping scan bar while the slots are being checked
         screenGraphics.setClip(62, 33, 56, 80);
         if (countdown > 6) {
            int offset = (countdown - 6) * 80 / 6;
            screenGraphics.setColor(9814751);
            screenGraphics.fillRect(62, 33 + offset, 56, 2);
            screenGraphics.setColor(5086930);
            screenGraphics.fillRect(62, 35 + offset, 56, 2);
            screenGraphics.setColor(1666982);
            screenGraphics.fillRect(62, 37 + offset, 56, 3);
         } else {
            int offset = countdown * 110 / 6;
            screenGraphics.setColor(1666982);
            screenGraphics.fillRect(62, 108 - offset, 56, 3);
            screenGraphics.setColor(5086930);
            screenGraphics.fillRect(62, 110 - offset, 56, 2);
            screenGraphics.setColor(9814751);
            screenGraphics.fillRect(62, 112 - offset, 56, 2);
         }
      } else {
         screenGraphics.setClip(0, 0, 128, 160);
         if (solvedSlots[cursor]) {
            for (int step = 0; step < 4; step++) {
               if (!solvedSlots[(cursor + step) % 4]) {
                  cursor = (cursor + step) % 4;
                  break;
               }
            }
         }
         if (!solvedSlots[cursor]) {
            int arrowY = barRect[1] + (barRect[3] >> 1);
            if ((slotRotations[cursor] + baseOffsets[cursor]) % 3 > 0) {
               gameScene.paintFrame(screenGraphics, 13, 64 - (1 - (timeLeft >> 1 & 3)), arrowY, 0, 0, 0);
            }
            if ((slotRotations[cursor] + baseOffsets[cursor]) % 3 < 2) {
               gameScene.paintFrame(screenGraphics, 13, 116 + (2 - (timeLeft >> 1 & 3)), arrowY, 1, 0, 0);
            }
         }
         if (cursor > firstOpenSlot) {
            gameScene.paintFrame(screenGraphics, 14, 90, 33 - abs(1 - (timeLeft >> 2 & 3)), 0, 0, 0);
         }
         if (cursor < lastOpenSlot) {
            gameScene.paintFrame(screenGraphics, 14, 90, 113 + abs(1 - (timeLeft >> 2 & 3)), 2, 0, 0);
         }
      }
      drawTimeBar(1200, 8, true);
      screenGraphics.setColor(16711680);
      if (maskScore > 80) {
         if (endTimer == -1) {
            endTimer = 33;
            roundResult = -1;
            stopSound();
            playSound(5);
         }
      } else if (timeLeft == 0 && endTimer == -1) {
         endTimer = 13;
         roundResult = 1;
         stopSound();
         playSound(4);
      }
      if ((keyState & 0x4020) != 0 && endTimer < 0) {
         playSound(20);
         countdown = 12;
      } else {
         if ((keyState & 0x8000) != 0) {
            pauseMinigame();
            return;
         }
         if (countdown < 0 && endTimer < 0) {
            int startCursor = cursor;
            int startRotation = slotRotations[cursor];
            if ((keyState & 0x404) != 0 && cursor > firstOpenSlot) {
               cursor--;
               do {
                  if (!solvedSlots[cursor]) {
                     break;
                  }
                  cursor += 3;
                  cursor %= 4;
               } while (cursor != startCursor);
            } else if ((keyState & 0x900) != 0 && cursor < lastOpenSlot) {
               cursor++;
               do {
                  if (!solvedSlots[cursor]) {
                     break;
                  }
                  cursor++;
                  cursor %= 4;
               } while (cursor != startCursor);
            } else if (!solvedSlots[cursor]) {
               if ((keyState & 0x1010) != 0 && (slotRotations[cursor] + baseOffsets[cursor]) % 3 > 0) {
                  slotRotations[cursor] += 2;
                  slotRotations[cursor] %= 3;
               } else if ((keyState & 0x2040) != 0 && (slotRotations[cursor] + baseOffsets[cursor]) % 3 < 2) {
                  slotRotations[cursor]++;
                  slotRotations[cursor] %= 3;
               }
            }
            if (cursor != startCursor || slotRotations[cursor] != startRotation) {
               drawSlots();
            }
         }
      }
      if (checkMinigameOver()) {
         return;
      }
   }

   private static void drawRouterBoard() {
      drawHeaderFooter(101, -1);
      gameScene.paintFrame(bufferGraphics, 40, 64, 80, 0, 0, 0);
      bufferGraphics.setClip(0, 0, 128, 160);
      for (int tile = 0; tile < 16; ++tile) {
         int tileX = 43 + tile % 4 * 16;
         int tileY = 60 + tile / 4 * 16;
         gameScene.paintFrame(bufferGraphics, 0 + pieceTypes[tile] * 4 * 2 + pieceRotations[tile] * 2, tileX, tileY, 0, 0, 0);
      }
      drawDownArrow(128);
   }

   private static void updateMinigameRouter() {
      if (endTimer == -1 && blastTimer < 0) {
         timeLeft--;
      } else if (endTimer > 0) {
         endTimer--;
      }
      selectionTimer--;
      if (timeLeft < 0) {
         timeLeft = 0;
         if (endTimer == -1) {
            endTimer = 13;
            roundResult = 1;
            stopSound();
            playSound(4);
         }
      }
      screenGraphics.setClip(0, 0, 128, 160);
      screenGraphics.drawImage(background, 0, 0, 20);
      if (blinkCounter > 0) {
         blinkHeader();
      }
      if ((endTimer & 1) == 0 && roundResult == -1) {
         gameScene.paintFrame(screenGraphics, 41, 64, 80, 0, 0, 0);
      }
      if (endTimer == -1 && blastTimer < 0) {
         if ((keyState & 0x404) != 0) {
            cursor += 12;
            cursor %= 16;
            selectionTimer = 0;
         } else if ((keyState & 0x900) != 0) {
            cursor += 4;
            cursor %= 16;
            selectionTimer = 0;
         } else if ((keyState & 0x1010) != 0) {
            if (cursor % 4 == 0) {
               cursor += 3;
            } else {
               cursor--;
            }
            selectionTimer = 0;
         } else if ((keyState & 0x2040) != 0) {
            if (cursor % 4 == 3) {
               cursor -= 3;
            } else {
               cursor++;
            }
            selectionTimer = 0;
         } else if ((keyState & 0x4020) != 0) {
            // rotate the selected tile clockwise: shift the pipe bits one edge further
            playSound(22);
            int lastEdge = edgeFlags[cursor][3];
            edgeFlags[cursor][3] = edgeFlags[cursor][2] & 2 | edgeFlags[cursor][3] & 1;
            edgeFlags[cursor][2] = edgeFlags[cursor][1] & 2 | edgeFlags[cursor][2] & 1;
            edgeFlags[cursor][1] = edgeFlags[cursor][0] & 2 | edgeFlags[cursor][1] & 1;
            edgeFlags[cursor][0] = lastEdge & 2 | edgeFlags[cursor][0] & 1;
            pieceRotations[cursor]++;
            pieceRotations[cursor] %= 4;
            selectionTimer = 10;
            flowStep = 0;
            int tileX = 43 + cursor % 4 * 16;
            int tileY = 60 + cursor / 4 * 16;
            bufferGraphics.setClip(0, 0, 128, 160);
            gameScene.paintFrame(bufferGraphics, 43, tileX, tileY, 0, 0, 0);
            gameScene.paintFrame(bufferGraphics, 0 + pieceTypes[cursor] * 4 * 2 + pieceRotations[cursor] * 2, tileX, tileY, 0, 0, 0);
         }
      }
      screenGraphics.setColor(16711680);
      visitedCells = null;
      visitedCells = new int[16];
      if (blastTimer < 0 && (endTimer < 0 || endTimer > 13 && (endTimer & 1) == 0) || blastTimer >= 0 && blastTimer % 4 < 2) {
         flowStep++;
         flowDepth = 0;
         flowEdge(-1, 4, (edgeFlags[4][3] & 2) == 2, 0);
         // Reaching the exit sets endTimer to 33 inside the trace, so this sound plays in that
         // frame only.
         if (endTimer == 33) {
            stopSound();
            playSound(5);
         }
      }
      flowStep %= 2 * (flowDepth + 1);
      screenGraphics.setClip(0, 0, 128, 160);
      int cursorX = 43 + cursor % 4 * 16;
      int cursorY = 60 + cursor / 4 * 16;
      if (selectionTimer >= 0 && timeLeft % 4 < 2) {
         gameScene.paintFrame(screenGraphics, 1 + pieceTypes[cursor] * 4 * 2 + pieceRotations[cursor] * 2, cursorX, cursorY, 0, 0, 0);
      }
      if (timeLeft / 6000 == 0 && timeLeft / 600 % 10 == 0 && timeLeft % 600 / 100 == 0) {
         int frame;
         if ((frame = timeLeft % 3) > 0) {
            frame += 2;
         }
         cursorSprite.palette = frame;
      } else {
         cursorSprite.palette = timeLeft % 6 / 2;
      }
      cursorSprite.paintFrame(screenGraphics, 0, cursorX, cursorY, 0, 0, 0);
      if (blastTimer >= 0) {
         int blastX = 43 + blastCell % 4 * 16;
         int blastY = 60 + blastCell / 4 * 16;
         if (blastTimer % 4 < 2) {
            screenGraphics.setColor(16711680);
            screenGraphics.setFont(Font.getFont(0, 1, 0));
            screenGraphics.drawString(getString(2, 102), 64, 32, 17);
         } else {
            gameScene.paintFrame(screenGraphics, 0 + pieceTypes[blastCell] * 4 * 2 + pieceRotations[blastCell] * 2, blastX, blastY, 0, 0, 0);
         }
      }
      if (blastTimer == 0) {
         // reset the board to the level's starting rotations
         stopSound();
         bufferGraphics.setClip(0, 0, 128, 160);
         for (int tile = 0; tile < 16; tile++) {
            pieceRotations[tile] = routerBoards[minigameVariant * 2 + 1][tile];
            edgeFlags[tile][0] = 0;
            edgeFlags[tile][1] = 0;
            edgeFlags[tile][2] = 0;
            edgeFlags[tile][3] = 0;
            setTileEdges(tile);
            int tileX = 43 + tile % 4 * 16;
            int tileY = 60 + tile / 4 * 16;
            gameScene.paintFrame(bufferGraphics, 43, tileX, tileY, 0, 0, 0);
            gameScene.paintFrame(bufferGraphics, 0 + pieceTypes[tile] * 4 * 2 + pieceRotations[tile] * 2, tileX, tileY, 0, 0, 0);
         }
      }
      blastTimer--;
      drawTimeBar(600, 10, false);
      if ((keyState & 0x8000) != 0) {
         pauseMinigame();
         return;
      }
      if (checkMinigameOver()) {
         return;
      }
   }

   // Draws the flow from fromCell into cell and follows every connected pipe from there.
   // A cell of -2 stands for the exit; a fromCell of -1 for the entry.
   private static void flowEdge(int fromCell, int cell, boolean connected, int depth) {
      if (cell != -2) {
         if (visitedCells[cell] == 1) {
            connected = false;
         } else {
            visitedCells[cell] = 1;
         }
      } else if (endTimer == -1 && blastTimer < 0) {
         endTimer = 33;
         roundResult = -1;
      }
      if (depth > flowDepth) {
         flowDepth = depth;
      }
      int clipSmall = 1;
      if (cell != -2) {
         if (fromCell == cell - 4 && (edgeFlags[cell][0] & 3) == 3 && (edgeFlags[cell - 4][2] & 3) == 3) {
            clipSmall = 0;
         }
         if (fromCell == cell + 1 && (edgeFlags[cell][1] & 3) == 3 && (edgeFlags[cell + 1][3] & 3) == 3) {
            clipSmall = 0;
         }
         if (fromCell == cell + 4 && (edgeFlags[cell][2] & 3) == 3 && (edgeFlags[cell + 4][0] & 3) == 3) {
            clipSmall = 0;
         }
         if (fromCell == cell - 1 && (edgeFlags[cell][3] & 3) == 3 && (edgeFlags[cell - 1][1] & 3) == 3) {
            clipSmall = 0;
         }
         if (cell == 11 && edgeFlags[cell][1] == 2) {
            clipSmall = 0;
         }
         if (!connected) {
            clipSmall = 1;
         }
      }
      if (cell == -2) {
         clipSmall = 0;
      }
      if (clipSmall != 0) {
         int fromX;
         int fromY;
         if (fromCell == -1) {
            fromX = 27;
            fromY = 76;
         } else {
            fromX = 43 + fromCell % 4 * 16;
            fromY = 60 + fromCell / 4 * 16;
         }
         screenGraphics.setClip(fromX - 8, fromY - 8, 16, 16);
      } else {
         screenGraphics.setClip(0, 0, 128, 160);
      }
      // When the flow reaches a type-4 piece, a 32-frame blast starts at that cell and resets
      // endTimer to -1.
      if (cell != -2 && pieceTypes[cell] == 4) {
         playSound(18);
         if (blastTimer < 0) {
            blastTimer = 32;
            blastCell = cell;
            endTimer = -1;
         }
      }
      int x2;
      int y2;
      int x1;
      int y1;
      if (cell != -2 && fromCell != -1) {
         x2 = 43 + cell % 4 * 16;
         y2 = 60 + cell / 4 * 16;
         x1 = 43 + fromCell % 4 * 16;
         y1 = 60 + fromCell / 4 * 16;
      } else if (cell == -2) {
         x1 = 91;
         y1 = 92;
         x2 = 102;
         y2 = 92;
      } else {
         x1 = 27;
         y1 = 76;
         x2 = 43;
         y2 = 76;
      }
      if (blastTimer < 0) {
         screenGraphics.setColor(65280);
      } else {
         screenGraphics.setColor(16711680);
      }
      for (int x = 0; x < 1; ++x) {
         screenGraphics.drawLine(x1 + x, y1 + x, x2 + x, y2 + x);
      }
      if (depth == flowStep / 2) {
         screenGraphics.setColor(16777215);
         if ((flowStep & 1) == 0) {
            for (int x = 0; x < 1; ++x) {
               screenGraphics.drawLine(x1 + x, y1 + x, (x2 + x1 >> 1) + x, (y2 + y1 >> 1) + x);
            }
         } else {
            for (int x = 0; x < 1; ++x) {
               screenGraphics.drawLine((x2 + x1 >> 1) + x, (y2 + y1 >> 1) + x, x2 + x, y2 + x);
            }
         }
      }
      if (cell != -2) {
         int tileX = 43 + cell % 4 * 16;
         int tileY = 60 + cell / 4 * 16;
         screenGraphics.setClip(0, 0, 128, 160);
         if (connected) {
            if (fromCell != cell - 4 && (edgeFlags[cell][0] & 3) == 3) {
               flowEdge(cell, cell - 4, (edgeFlags[cell - 4][2] & 3) == 3, depth + 1);
            }
            if (fromCell != cell + 1 && (edgeFlags[cell][1] & 3) == 3) {
               flowEdge(cell, cell + 1, (edgeFlags[cell + 1][3] & 3) == 3, depth + 1);
            }
            if (fromCell != cell + 4 && (edgeFlags[cell][2] & 3) == 3) {
               flowEdge(cell, cell + 4, (edgeFlags[cell + 4][0] & 3) == 3, depth + 1);
            }
            if (fromCell != cell - 1 && (edgeFlags[cell][3] & 3) == 3) {
               flowEdge(cell, cell - 1, (edgeFlags[cell - 1][1] & 3) == 3, depth + 1);
            }
            if (cell == 11 && edgeFlags[cell][1] == 2) {
               flowEdge(cell, -2, true, depth + 1);
            }
            screenGraphics.setClip(0, 0, 128, 160);
            gameScene.paintFrame(screenGraphics, 44, tileX, tileY, 0, 0, 0);
            return;
         }
         gameScene.paintFrame(screenGraphics, 42, tileX, tileY, 0, 0, 0);
      }
   }

   // Edge order is up, right, down, left; bit 1 marks an inner edge, bit 2 a pipe opening.
   private static void setTileEdges(int cell) {
      if (cell / 4 != 0) {
         edgeFlags[cell][0] = 1;
      }

      if (cell / 4 != 3) {
         edgeFlags[cell][2] = 1;
      }

      if (cell % 4 != 0) {
         edgeFlags[cell][3] = 1;
      }

      if (cell % 4 != 3) {
         edgeFlags[cell][1] = 1;
      }

      if (pieceTypes[cell] == 0) {
         edgeFlags[cell][pieceRotations[cell]] |= 2;
         edgeFlags[cell][(pieceRotations[cell] + 2) % 4] |= 2;
      } else if (pieceTypes[cell] == 1) {
         edgeFlags[cell][(pieceRotations[cell] + 1) % 4] |= 2;
         edgeFlags[cell][(pieceRotations[cell] + 2) % 4] |= 2;
      } else if (pieceTypes[cell] == 2) {
         edgeFlags[cell][(pieceRotations[cell] + 1) % 4] |= 2;
         edgeFlags[cell][(pieceRotations[cell] + 2) % 4] |= 2;
         edgeFlags[cell][(pieceRotations[cell] + 3) % 4] |= 2;
      } else if (pieceTypes[cell] == 3) {
         edgeFlags[cell][(pieceRotations[cell] + 2) % 4] |= 2;
      } else if (pieceTypes[cell] == 4) {
         edgeFlags[cell][0] |= 2;
         edgeFlags[cell][1] |= 2;
         edgeFlags[cell][2] |= 2;
         edgeFlags[cell][3] |= 2;
      }

   }

   /**
    * Builds the board for minigameVariant and resets the router state. Any exception is only printed.
    */
   private static void prepareMinigameRouter() {
      try {
         headerDirty = true;
         blastTimer = -1;
         blastCell = 0;
         roundResult = -1;
         pieceTypes = new int[16];
         pieceRotations = new int[16];
         edgeFlags = new int[16][4];
         cursor = 4;
         for (int tile = 0; tile < 16; tile++) {
            // routerBoards holds two rows per level: the piece types, then the starting rotations.
            pieceTypes[tile] = routerBoards[minigameVariant * 2 + 0][tile];
            pieceRotations[tile] = routerBoards[minigameVariant * 2 + 1][tile];
            setTileEdges(tile);
         }
         endTimer = -1;
         selectionTimer = -1;
         timeLeft = 3000 / (5 + difficulty);
      } catch (Exception e) {
         System.out.println("PrepareMinigameRouter()");
         e.printStackTrace();
      }
   }

   private static void drawHackBoard() {
      drawHeaderFooter(93, -1);
      gameScene.paintFrame(bufferGraphics, 24, 64, 80, 0, 0, 0);
      drawDownArrow(128);
   }

    // ======================== the hack minigame, the time bar, the stage overlay

    public static byte keyRepeat;
    public static String typedWord;
    public static String targetWords[];
    public static char pendingLetter;
    public static int selectedSlot;
    public static int winningSlot;
    public static int lettersTyped;
    public static boolean slotOpen[];
    public static boolean lettersDirty;
    public static boolean wordDirty;
    public static int ringSize;
    public static int respawnTimer;
    public static int mapTileCount;
    public static byte imageIndex[];
    public static int taskMode;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static void updateMinigameHack() {
        if(lettersTyped < 4) {
            timeLeft--;
        }
        if(timeLeft < 0) {
            timeLeft = 0;
            // endTimer < 0 means the round is still in play, so this runs once. roundResult 1 is
            // never decremented, because only values above 2 are, and it marks the round as lost
            // for the scene frame and the banner.
            if(endTimer < 0) {
                endTimer = 13;
                roundResult = 1;
                stopSound();
                playSound(4);
            }
        }
        if(endTimer > 0) {
            endTimer--;
        }
        if(headerDirty) {
            headerDirty = false;
            if(roundResult > 0) {
                drawHeaderFooter(94, -1);
            } else {
                drawHeaderFooter(93, -1);
            }
        }
        if(lettersDirty) {
            lettersDirty = false;
            gameScene.paintFrame(bufferGraphics, 0, 64, 80, 0, 0, 0);
            letterSprite.palette = 1;
            for(int letterIndex = 0; letterIndex < typedWord.length(); letterIndex++) {
                letterSprite.paintTile(bufferGraphics, typedWord.charAt(letterIndex) - 65, 50 + 8 * letterIndex, 77, 0);
            }
            letterSprite.palette = 0;
            if(pendingLetter != 0 && lettersTyped < 4) {
                letterSprite.paintTile(bufferGraphics, pendingLetter - 65, 50 + 8 * typedWord.length(), 77, 0);
            }
            if(lettersTyped < 4) {
                gameScene.paintFrame(bufferGraphics, 23, 50 + 8 * typedWord.length(), 77, 0, 0, 0);
            }
        }
        // The frame and looping sound follow the time left, with thresholds at 225, 150 and 75
        // ticks. The last sound stops once timeLeft reaches 0.
        if(lettersTyped == 4) {
            gameScene.paintFrame(bufferGraphics, 20, 64, 80, 0, 0, 0);
        } else if(timeLeft > 225) {
            playSound(13);
            gameScene.paintAnimFrame(bufferGraphics, 3, timeLeft % 10, 64, 80, 0, 0, 0);
        } else if(timeLeft > 150) {
            playSound(13);
            gameScene.paintAnimFrame(bufferGraphics, 4, timeLeft % 5, 64, 80, 0, 0, 0);
        } else if(timeLeft > 75) {
            playSound(14);
            gameScene.paintAnimFrame(bufferGraphics, 1, timeLeft % 5, 64, 80, 0, 0, 0);
        } else {
            if(timeLeft > 0) {
                playSound(15);
            }
            gameScene.paintAnimFrame(bufferGraphics, 2, timeLeft % 3, 64, 80, 0, 0, 0);
        }
        if(wordDirty) {
            wordDirty = false;
            for(int slot = 0; slot < 3; slot++) {
                bufferGraphics.setColor(52925);
                if(slot == selectedSlot) {
                    bufferGraphics.setColor(16777215);
                    letterSprite.palette = 3;
                    bufferGraphics.drawRect((21 + slot * 42 - 16 + 2) - 3 + 2, 40, 33, 12);
                } else if(!slotOpen[slot]) {
                    bufferGraphics.setColor(16711680);
                    letterSprite.palette = 2;
                } else {
                    bufferGraphics.setColor(52925);
                    letterSprite.palette = 3;
                }
                bufferGraphics.drawRect(21 + slot * 42 - 16 + 2, 41, 31, 10);
                for(int charIndex = 0; charIndex < targetWords[slot].length(); charIndex++) {
                    if(!slotOpen[slot]) {
                        letterSprite.palette = 2;
                    } else if(slot == selectedSlot && charIndex == lettersTyped || slotOpen[slot] && charIndex == 0 && lettersTyped == 0) {
                        letterSprite.palette = 0;
                    } else {
                        letterSprite.palette = 3;
                    }
                    letterSprite.paintTile(bufferGraphics, targetWords[slot].charAt(charIndex) - 65, 2 + (21 + slot * 42 - 16 + 2) + 7 * charIndex, 43, 0);
                }

            }

        }
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.drawImage(background, 0, 0, 20);
        if(roundResult == -1 && endTimer >= 0) {
            gameScene.paintFrame(screenGraphics, 22, 64, 80, 0, 0, 0);
        } else {
            gameScene.paintFrame(screenGraphics, 21, 64, 80, 0, 0, 0);
        }
        if(endTimer < 0) {
            if(timeLeft % 4 < 2) {
                screenGraphics.setColor(608065);
            } else {
                screenGraphics.setColor(16777215);
            }
            screenGraphics.drawLine(50 + 8 * typedWord.length(), 86, 50 + 8 * typedWord.length() + 5, 86);
        }
        drawTimeBar(300, 12, false);
        screenGraphics.setClip(0, 26, 128, 118);
        if(endTimer >= 0) {
            if(roundResult == -1) {
                screenGraphics.setColor(516354);
            } else {
                screenGraphics.setColor(13632515);
            }
            ringSize += 20;
        } else if(timeLeft > 225) {
            screenGraphics.setColor(516354);
            ringSize += 20;
        } else if(timeLeft > 150) {
            screenGraphics.setColor(516354);
            ringSize += 26;
        } else if(timeLeft > 75) {
            screenGraphics.setColor(13632515);
            ringSize += 33;
        } else {
            screenGraphics.setColor(13632515);
            ringSize += 40;
        }
        if(ringSize > 350) {
            ringSize = 70;
        }
        screenGraphics.drawArc(64 - (ringSize >> 1) - 1, 80 - (ringSize >> 1) - 1, ringSize, ringSize, 0, 360);
        screenGraphics.drawArc(64 - (ringSize >> 1) - 2, 80 - (ringSize >> 1) - 2, ringSize + 2, ringSize + 2, 0, 360);
        // Number keys cycle through their letters as on a phone keypad
        if(keyState != 0 && endTimer < 0) {
            int keyGroup = -1;
            int cycle = 3;
            int baseChar = 65;
            if((keyState & 4) != 0) {
                keyGroup = 0;
                baseChar = 65;
            } else if((keyState & 8) != 0) {
                keyGroup = 1;
                baseChar = 68;
            } else if((keyState & 0x10) != 0) {
                keyGroup = 2;
                baseChar = 71;
            } else if((keyState & 0x20) != 0) {
                keyGroup = 3;
                baseChar = 74;
            } else if((keyState & 0x40) != 0) {
                keyGroup = 4;
                baseChar = 77;
            } else if((keyState & 0x80) != 0) {
                keyGroup = 5;
                baseChar = 80;
                cycle = 4;
            } else if((keyState & 0x100) != 0) {
                keyGroup = 6;
                baseChar = 84;
            } else if((keyState & 0x200) != 0) {
                keyGroup = 7;
                baseChar = 87;
                cycle = 4;
            }
            if(keyGroup >= 0) {
                lettersDirty = true;
                if(keyState != lastKey) {
                    keyRepeat = 0;
                } else {
                    keyRepeat = (byte) ((keyRepeat + 1) % cycle);
                }
                pendingLetter = (char) (baseChar + keyRepeat);
                lastKey = keyState;
            }
        }
        if(lettersTyped == 0) {
            for(int slot = 0; slot < 3; slot++) {
                if(slotOpen[slot] && pendingLetter == targetWords[slot].charAt(0)) {
                    selectedSlot = slot;
                }
            }
        }
        if(timeLeft > 0 && selectedSlot >= 0 && lettersTyped < 4 && pendingLetter == targetWords[selectedSlot].charAt(lettersTyped)) {
            typedWord = new StringBuffer().append(typedWord).append(pendingLetter).toString();
            lettersTyped++;
            wordDirty = true;
            pendingLetter = 0;
            keyRepeat = 0;
            lastKey = 0;
            if(lettersTyped == 4) {
                // A finished word wins only in the slot chosen by winningSlot. A finished word in
                // any other slot is drawn with palette 2 and can no longer be selected, typing
                // restarts, and roundResult 22 shows the alternate header for 20 frames.
                if(winningSlot == selectedSlot) {
                    // The banner in checkMinigameOver appears only once endTimer is below 13. So a win
                    // plays 20 frames of the success scene first, while a timeout (13) shows the
                    // banner at once.
                    endTimer = 33;
                    roundResult = -1;
                    stopSound();
                    playSound(5);
                } else {
                    headerDirty = true;
                    lettersDirty = true;
                    wordDirty = true;
                    roundResult = 22;
                    slotOpen[selectedSlot] = false;
                    selectedSlot = -1;
                    lettersTyped = 0;
                    pendingLetter = 0;
                    typedWord = "";
                }
            }
        }
        // roundResult above 2 counts down once a frame. At 2 it forces a full redraw and returns to
        // normal play (-1).
        if(roundResult > 2) {
            roundResult--;
        }
        if(roundResult == 2) {
            headerDirty = true;
            lettersDirty = true;
            wordDirty = true;
            roundResult = -1;
        }
        if((keyState & 0x8000) != 0) {
            pauseMinigame();
            return;
        }
        if(checkMinigameOver()) {
            return;
        }
    }

    /**
     * Builds three 4-letter words from A–Z, picks the winning slot and resets all round state. It
     * must run before updateMinigameHack, including after releaseResources nulls these fields.
     */
    private static void prepareMinigameHack() {
        try {
            typedWord = new String();
            targetWords = new String[3];
            slotOpen = new boolean[3];
            for(int slot = 0; slot < 3; slot++) {
                slotOpen[slot] = true;
                targetWords[slot] = new String();
                for(int charIndex = 0; charIndex < 4; charIndex++) {
                    char letter = (char) (65 + nextRandom() % 26);
                    if(charIndex == 0 && (slot - 1 >= 0 && abs(letter - targetWords[slot - 1].charAt(0)) < 4 || slot - 2 >= 0 && abs(letter - targetWords[slot - 2].charAt(0)) < 4)) {
                        charIndex--;
                    } else {
                        targetWords[slot] = new StringBuffer().append(targetWords[slot]).append(letter).toString();
                    }
                }

            }

            ringSize = 70;
            lettersDirty = true;
            headerDirty = true;
            wordDirty = true;
            lastKey = 0;
            roundResult = -1;
            pendingLetter = 0;
            selectedSlot = -1;
            winningSlot = nextRandom() % 3;
            lettersTyped = 0;
            endTimer = -1;
            // Time in ticks. At difficulty 0 this is 300, which drawTimeBar (12 ticks a second)
            // shows as 00:25. Difficulty 1 gives 250, shown as 00:20.
            timeLeft = 1500 / (5 + difficulty);
            playSound(44);
            return;
        }
        catch(Exception e) {
            System.out.println("PrepareMinigameHack()");
            e.printStackTrace();
        }
    }

    /**
     * Draws timeLeft as mm:ss at ticksPerSecond ticks a second, plus a bar of slots.
     */
    private static void drawTimeBar(int fullTime, int ticksPerSecond, boolean compact) {
        int slotCount = 21;
        int barStartX = 2;
        int minutesX = 29;
        int minutesOnesX = 45;
        int colonX = 63;
        int secondsTensX = 77;
        int secondsOnesX = 93;
        int timerY = 134;
        int barY = 140;
        if(compact) {
            slotCount = 11;
            barStartX = 59;
            minutesX = 60;
            minutesOnesX = 74;
            colonX = 90;
            secondsTensX = 99;
            secondsOnesX = 113;
            timerY = 130;
            barY = 136;
        }
        // True only when tens of minutes, minutes and tens of seconds are all 0, meaning under 10
        // seconds are left. The digits then use palette 1, and with a negative fullTime they skip
        // every even tick so they blink.
        if(timeLeft / (600 * ticksPerSecond) == 0 && timeLeft / (60 * ticksPerSecond) % 10 == 0 && timeLeft % (60 * ticksPerSecond) / (10 * ticksPerSecond) == 0) {
            if((timeLeft & 1) == 0 && fullTime < 0) {
                return;
            }
            digitSprite.palette = 1;
        } else {
            digitSprite.palette = 0;
        }
        // Digits come from the tick count: with ticksPerSecond 12 and timeLeft = 300 they are 0, 0, 2 and
        // 5, drawn as 00:25.
        digitSprite.paintFrame(screenGraphics, timeLeft / (600 * ticksPerSecond), minutesX, timerY, 0, 0, 0);
        digitSprite.paintFrame(screenGraphics, timeLeft / (60 * ticksPerSecond) % 10, minutesOnesX, timerY, 0, 0, 0);
        // The colon shows for the first half of each second, ticks 0–5 of 12 with ticksPerSecond 12.
        if(timeLeft % ticksPerSecond < ticksPerSecond >> 1) {
            digitSprite.paintFrame(screenGraphics, 10, colonX, timerY, 0, 0, 0);
        }
        digitSprite.paintFrame(screenGraphics, timeLeft % (60 * ticksPerSecond) / (10 * ticksPerSecond), secondsTensX, timerY, 0, 0, 0);
        digitSprite.paintFrame(screenGraphics, timeLeft % (10 * ticksPerSecond) / ticksPerSecond, secondsOnesX, timerY, 0, 0, 0);
        for(int index = 0; index < slotCount; index++) {
            // Each bar slot stands for fullTime / slotCount ticks (300 / 21 = 14), so 300 ticks fill
            // all 21 slots. fullTime must be at least slotCount in magnitude, or this divides by zero.
            if(index < timeLeft / (fullTime / slotCount)) {
                digitSprite.paintFrame(screenGraphics, 11, barStartX + index * 6, barY, 0, 0, 0);
            } else {
                digitSprite.paintFrame(screenGraphics, 12, barStartX + index * 6, barY, 0, 0, 0);
            }
        }

    }

    private static boolean checkMinigameOver() {
        // The banner flashes every 2 frames between a dark strip and a coloured one. roundResult -1
        // here means the word was solved.
        if(endTimer < 13 && endTimer >= 0) {
            screenGraphics.setClip(0, 0, 128, 160);
            if(roundResult == -1) {
                if((endTimer & 3) < 2) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 66, 128, 28);
                    screenGraphics.setColor(7238);
                    screenGraphics.drawLine(0, 66, 128, 66);
                    screenGraphics.drawLine(0, 93, 128, 93);
                    menuFont.palette = 1;
                } else {
                    screenGraphics.setColor(1638144);
                    screenGraphics.fillRect(0, 66, 128, 28);
                    screenGraphics.setColor(42240);
                    screenGraphics.drawLine(0, 66, 128, 66);
                    screenGraphics.drawLine(0, 93, 128, 93);
                    menuFont.palette = 3;
                }
                menuFont.drawText(screenGraphics, getString(2, 103), 64, 80, 128, 3);
            } else {
                if((endTimer & 3) < 2) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 66, 128, 28);
                    screenGraphics.setColor(7238);
                    screenGraphics.drawLine(0, 66, 128, 66);
                    screenGraphics.drawLine(0, 93, 128, 93);
                } else {
                    screenGraphics.setColor(16711680);
                    screenGraphics.fillRect(0, 66, 128, 28);
                    screenGraphics.setColor(10813440);
                    screenGraphics.drawLine(0, 66, 128, 66);
                    screenGraphics.drawLine(0, 93, 128, 93);
                }
                menuFont.palette = 2;
                menuFont.drawText(screenGraphics, getString(2, 104), 64, 80, 128, 3);
            }
        }
        if(endTimer == 0) {
            startLevel(roundResult == -1);
            return true;
        }
        return false;
    }

    private static void releaseMinigame() {
        gameScene = null;
        digitSprite = null;
        letterSprite = null;
        slotTargets = null;
        slotRotations = null;
        baseOffsets = null;
        solvedSlots = null;
        typedWord = null;
        targetWords = null;
        slotOpen = null;
        cursorSprite = null;
        pieceTypes = null;
        pieceRotations = null;
        edgeFlags = null;
        visitedCells = null;
        System.gc();
    }

    private static void pauseMinigame() {
        stopSound();
        pushScreen();
        // Save the current phase in pausedScreen before it is replaced by 17; swapping these two lines
        // would save 17.
        pausedScreen = screenMode;
        screenMode = 17;
        loadMenu(7, 1);
        redrawFlags = -1;
    }

    public static void setHint(int hint) {
        hintId = hint;
        dirtyFlags |= 0xffffffff;
    }

    public static void clearHint() {
        hintId = -1;
        dirtyFlags |= 0xffff;
    }

    private static void drawSceneOverlay() {
        screenGraphics.setClip(0, 0, 128, 160);
        if(bannerState != 0) {
            if(bannerState == 1) {
                bannerHeight++;
                if(bannerHeight >= 3) {
                    bannerState = 2;
                }
            }
            if(bannerState == 3) {
                bannerHeight--;
                if(bannerHeight <= 0) {
                    bannerState = 0;
                }
                dirtyFlags |= 0xffff0000;
            }
            if(bannerHeight > 0) {
                int height = bannerHeight * 8;
                int top = 10;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 131 - height, 128, height);
                if(hintId != -1) {
                    height -= 33;
                    top = 43;
                }
                if(height > 0) {
                    screenGraphics.fillRect(0, top, 128, height);
                }
            }
        }
        if(player.type == 18954) {
            Sprite sprite = sprites[17];
            respawnTimer--;
            if((dirtyFlags & 0x10000) != 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 10);
                screenGraphics.fillRect(0, 131, 128, 29);
                font.palette = 1;
                if(player.stats[5] == 1) {
                    sprite.paintFrame(screenGraphics, 7, 12, 155, 0, 0, 0);
                    font.drawText(screenGraphics, "0", 33, 154, 36);
                    font.drawText(screenGraphics, "0", 37, 154, 36);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawLine(37, 149, 37, 151);
                    screenGraphics.setColor(65280);
                } else
                    if(player.stats[5] == 2) {
                        sprite.paintFrame(screenGraphics, 6, 12, 155, 0, 0, 0);
                        font.drawText(screenGraphics, new StringBuffer().append("").append(player.stats[13]).toString(), 33, 154, 36);
                    } else
                        if(player.stats[5] == 4) {
                            sprite.paintFrame(screenGraphics, 8, 12, 155, 0, 0, 0);
                            font.drawText(screenGraphics, new StringBuffer().append("").append(player.stats[14]).toString(), 33, 154, 36);
                        } else
                            if(player.stats[5] == 8) {
                                sprite.paintFrame(screenGraphics, 5, 12, 155, 0, 0, 0);
                            }
                sprite.paintFrame(screenGraphics, 9, 128, 160, 0, 0, 0);
                font.palette = 3;
                font.drawText(screenGraphics, getString(2, 23 + stageStyle), 61, 144, 36);
            }
            if((dirtyFlags & 0x20000) != 0) {
                int filled = 0;
                if((filled = player.health * 25 / 100) == 0 && player.health > 0) {
                    filled = 1;
                }
                int bar;
                for(bar = 0; bar < filled; bar++) {
                    sprite.paintFrame(screenGraphics, 3, 61 + bar * 2, 153, 0, 0, 0);
                }

                for(; bar < 25; bar++) {
                    sprite.paintFrame(screenGraphics, 1, 61 + bar * 2, 153, 0, 0, 0);
                }

            }
            if((dirtyFlags & 0x200000) != 0) {
                int filled = 0;
                if((filled = player.stats[23] * 25 / 100) == 0 && player.stats[23] > 0) {
                    filled = 1;
                }
                int bar;
                for(bar = 0; bar < filled; bar++) {
                    sprite.paintFrame(screenGraphics, 4, 61 + bar * 2, 155, 0, 0, 0);
                }

                for(; bar < 25; bar++) {
                    sprite.paintFrame(screenGraphics, 2, 61 + bar * 2, 155, 0, 0, 0);
                }

            }
            if((dirtyFlags & 0xffff) != 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 10);
            }
            if(hintId != -1 && (dirtyFlags & 1) != 0) {
                screenGraphics.setColor(2826511);
                screenGraphics.fillRect(0, 0, 128, 43);
                screenGraphics.setColor(6112796);
                screenGraphics.drawLine(0, 41, 128, 41);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 42, 128, 42);
                font.palette = 3;
                // Non-negative hintId indexes string table 3. Negative values other than -1
                // index table 2 by their negation.
                if(hintId >= 0) {
                    font.drawText(screenGraphics, getString(3, hintId), 22, 21, 102, 6);
                } else {
                    font.drawText(screenGraphics, getString(2, -hintId), 22, 21, 102, 6);
                }
                sprites[14].paintTile(screenGraphics, 5, 6, 13, 0);
            }
            dirtyFlags = 0;
            return;
        }
        if(player.type == 20510) {
            Sprite sprite = sprites[18];
            if((dirtyFlags & 0x10000) != 0) {
                screenGraphics.setClip(0, 0, 128, 10);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 10);
                screenGraphics.setClip(0, 131, 128, 29);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 131, 128, 29);
                sprite.paintFrame(screenGraphics, 0, 64, 154, 0, 0, 0);
                sprite.paintFrame(screenGraphics, 9, 128, 160, 0, 0, 0);
            }
            if((dirtyFlags & 0x100000) != 0) {
                sprite.paintFrame(screenGraphics, 8, 64, 154, 0, 0, 0);
                font.palette = 1;
                if(player.stats[21] < 10) {
                    font.drawText(screenGraphics, new StringBuffer().append("0").append(player.stats[21]).toString(), 20, 154, 36);
                } else {
                    font.drawText(screenGraphics, new StringBuffer().append("").append(player.stats[21]).toString(), 20, 154, 36);
                }
                font.drawText(screenGraphics, new StringBuffer().append("").append(player.stats[22]).toString(), 101, 154, 33);
            }
            if((dirtyFlags & 0x20000) != 0) {
                if(player.health > 20) {
                    int frame = (100 - player.health) / 17;
                    // While healthFlicker counts down, odd values show the frame for lastHealth, the
                    // health before the change, so the bar flickers between the old and new
                    // values.
                    if(abs(healthFlicker) % 2 < 1) {
                        sprite.paintFrame(screenGraphics, 1 + frame, 64, 154, 0, 0, 0);
                    } else {
                        sprite.paintFrame(screenGraphics, 1 + (100 - lastHealth) / 17, 64, 154, 0, 0, 0);
                    }
                    dirtyFlags |= 0x40000;
                } else
                    if(player.health > 0) {
                        if(abs(healthTimer) % 4 < 2) {
                            sprite.paintFrame(screenGraphics, 6, 64, 154, 0, 0, 0);
                        } else {
                            sprite.paintFrame(screenGraphics, 7, 64, 154, 0, 0, 0);
                        }
                    } else {
                        sprite.paintFrame(screenGraphics, 6, 64, 154, 0, 0, 0);
                    }
                healthTimer--;
            }
            if((dirtyFlags & 0x40000) != 0) {
                font.palette = 1;
            }
            // Return early so lastHealth keeps the old health until the flicker ends.
            if(healthFlicker > 0) {
                healthFlicker--;
                dirtyFlags = 0x20000;
                return;
            }
            if(player.health > 0 && player.health <= 20) {
                dirtyFlags = 0x20000;
            } else {
                dirtyFlags = 0;
            }
            lastHealth = player.health;
        }
    }

    private static void drawFrame(Graphics graphics, int index, int x, int y) {
        if(index < 0 || index > mapTileCount) {
            return;
        }
        int imageId;
        if((imageId = imageIndex[index] & 0xff) < 0 || imageId == 255) {
            return;
        }
        if(images[imageId] == null) {
            return;
        } else {
            graphics.drawImage(images[imageId], x, y, 20);
            return;
        }
    }

    private static void updateClipRegion() {
        int top = 10;
        int height = 121;
        if(cameraLocked && taskMode == 0) {
            top = 39;
            height = 82;
        }
        if(hintId != -1 && top < 43) {
            height = (height + top) - 43;
            top = 43;
        }
        if(bannerHeight > 0) {
            if(top < 10 + bannerHeight * 8) {
                top = 10 + bannerHeight * 8;
            }
            if(top + height > 131 - bannerHeight * 8) {
                height = (131 - bannerHeight * 8) - top;
            }
        }
        clipX = 0;
        clipY = top;
        clipWidth = 128;
        clipHeight = height;
    }

    // ======================== the view, the record store, the object lists, loading a stage

    public static int scrollOffset;
    public static int scrollPeriod;
    public static boolean followDisabled;
    public static int startBombs;
    public static int enemyCount;
    public static int spawnCounter;
    public static int objectCount;
    public static int itemCount;
    public static int backLayerCount;
    public static int doorCount;
    public static int trapCount;
    public static int pickupCount;
    public static int blockCount;
    public static int frontLayerCount;
    public static boolean needsCompaction;
    public static byte[] tileTypes;
    public static int mapWidth;
    public static int mapHeight;
    public static short[] tileFrameIds;
    public static boolean loadingObjects;
    public static int nextId;
    public static int removedCount;
    public static int savedRemovedCount;
    public static byte[] scriptData;
    public static int scriptX;
    public static int scriptY;
    public static int messageId;
    public static boolean cameraFollowing;
    public static int viewPixelY;
    public static int viewPixelX;
    private static int dirtyX1;
    public static int cameraX;
    public static int cameraY;

    private static void updateView() {
        int minX = -(mapWidth * 16 - 186 << 8);
        int minY = -(mapHeight * 16 - 176 << 8);
        if (cameraLocked) {
            camera.x = scriptX;
            camera.y = scriptY;
        } else {
            if (cameraX > 0) cameraX = 0;
            if (cameraX < minX) cameraX = minX;
            if (cameraY > 0) cameraY = 0;
            if (cameraY < minY) cameraY = minY;
            camera.x = 3 * camera.x + cameraX >> 2;
            camera.y = 3 * camera.y + cameraY >> 2;

            if (shakeX > 0) {
                camera.x += shakeX % 4 == 0 ? shakeX << 7 : -(shakeX << 7);
                shakeX -= 2;
            }

            // Vertical shake only runs while currentWave is 0.
            if (currentWave == 0 && shakeY > 0) {
                camera.y += shakeY % 4 == 0 ? shakeY << 7 : -(shakeY << 7);
                shakeY -= 2;
            }
        }

        if (player.type == 18954) {
            // snap the camera and its limits to whole pixels at 11/16 scale
            camera.x = camera.x * 11 >> 4;
            camera.x &= -256;
            camera.x = (camera.x << 4) / 11;
            camera.y = camera.y * 11 >> 4;
            camera.y &= -256;
            camera.y = (camera.y << 4) / 11;
            minX = ((minX = minX * 11 >> 4) & -256) << 4;
            minX /= 11;
            minY = ((minY = minY * 11 >> 4) & -256) << 4;
            minY /= 11;
        }

        if (camera.x > 0) camera.x = 0;
        if (camera.x < minX) camera.x = minX;
        if (camera.y > 0) camera.y = 0;
        if (camera.y < minY) camera.y = minY;

        updateClipRegion();

        camera.viewBounds[0] = -camera.x;
        camera.viewBounds[1] = -camera.y;
        camera.viewBounds[2] = -camera.x + 47616;
        camera.viewBounds[3] = -camera.y + 45056;

        if (player.type != 20510) {
            camera.activeBounds[0] = player.x - 47616;
            camera.activeBounds[1] = player.y - 22528;
            camera.activeBounds[2] = player.x + 47616;
            camera.activeBounds[3] = player.y + 22528;
        } else {
            camera.activeBounds[1] = -camera.y - 22528;
            camera.activeBounds[3] = -camera.y + 45056;
        }

        // viewPixelX/viewPixelY hold the last pixel position. Setting them to -1 forces a move,
        // because camera.x >> 8 is never positive.
        viewMoved = camera.x >> 8 != -viewPixelX || camera.y >> 8 != -viewPixelY;

        try {
            int index;
            if (viewMoved) {
                for (index = 0; index < enemyCount; ++index) {
                    enemies[index].updateVisibility();
                }
            }

            if (viewMoved) {
                for (index = 0; index < 48; ++index) {
                    GameState obj;
                    if ((obj = bullets[index]) != null) {
                        obj.updateVisibility();
                    }
                }
            }

            for (index = 0; index < objectCount; ++index) {
                activeObjects[index].updateVisibility();
            }
        } catch (Exception ex) {
            System.out.println("Update Visibility Flags");
            ex.printStackTrace();
        }

        try {
            setViewPosition(-(camera.x >> 8), -(camera.y >> 8) - (scrollOffset >> 8));
            drawBackground();
        } catch (Exception ex) {
            System.out.println("CDB");
            ex.printStackTrace();
        }

        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (flashTimer > 0) {
            --flashTimer;
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(clipX, clipY, clipWidth, clipHeight);
            return;
        }

        try {
            GameState obj;
            int index;
            for (index = 0; index < enemyCount; ++index) {
                if ((obj = enemies[index]).testMask(4)) {
                    obj.paint(screenGraphics);
                }
            }

            for (index = 0; index < 48; ++index) {
                if ((obj = bullets[index]) != null && ((obj.flags & Integer.MIN_VALUE) != 0 || obj.testMask(4)) && (!cameraLocked || cameraFree)) {
                    obj.paint(screenGraphics);
                }
            }

            for (int layer = 1; layer <= 2; ++layer) {
                for (index = 0; index < objectCount; ++index) {
                    if ((obj = activeObjects[index]).layer == layer && ((obj.flags & Integer.MIN_VALUE) != 0 || obj.testMask(4)) && (!GameState.drawTypesOnTop || obj.type != 18954 && obj.type != 19211 && obj.type != 7 && obj.type != 8 && obj.type != 19224)) {
                        obj.paint(screenGraphics);
                    }
                }
            }
            if (cameraLocked) paintTaskObjects();
        } catch (Exception ex) {
            System.out.println("Paint Objects");
            ex.printStackTrace();
        }

        if (scanline != 0) {
            drawScanlines();
        }
    }

    private static void drawScanlines() {
        int lineY = (camera.y >> 8) % 8;
        screenGraphics.setClip(0, 10, 128, 121);
        if (abs(scanline) == 1) {
            while (lineY < 131) {
                screenGraphics.setColor(9252911);
                screenGraphics.drawLine(0, lineY, 128, lineY);
                lineY += 8;
            }
        } else if (abs(scanline) == 2) {
            while (lineY < 131) {
                screenGraphics.setColor(7675227);
                screenGraphics.drawLine(0, lineY, 128, lineY);
                lineY += 4;
            }
        } else if (abs(scanline) == 3) {
            while (lineY < 131) {
                screenGraphics.setColor(7675227);
                screenGraphics.drawLine(0, lineY, 128, lineY);
                lineY += 2;
            }
        } else if (abs(scanline) == 4) {
            while (lineY < 131) {
                screenGraphics.setColor(9448516);
                screenGraphics.drawLine(0, lineY, 128, lineY);
                lineY += 2;
            }
        } else if (scanline > 4) {
            while (lineY < 131) {
                screenGraphics.setColor(13717251);
                screenGraphics.drawLine(0, lineY, 128, lineY);
                lineY += 2;
            }
        }

        if (GameState.drawTypesOnTop) {
            for (int layer = 1; layer <= 2; ++layer)
                for (int index = 0; index < objectCount; ++index) {
                    GameState obj;
                    if ((obj = activeObjects[index]).layer == layer && ((obj.flags & Integer.MIN_VALUE) != 0 || obj.testMask(4)) && ((obj.type == 18954
                            || obj.type == 19211 || obj.type == 19224 || obj.type == 1042 || obj.type == 1043 || obj.type == 7 || obj.type == 8))) {
                        obj.paint(screenGraphics);
                    }
                }
        }
        scanline++;
        if (scanline == 0) dirtyFlags = -1;
    }

    private static void accessRecordStore(boolean write) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            re = rs.enumerateRecords(null, null, false);
            if (write) {
                // The layout uses 61 bytes: 3 flags, the 4-byte unlock flags, 4 single bytes, 10 scores of
                // 4 bytes and 10 grades. The rest of the 132 stays zero.
                byte[] recordBytes = new byte[132];
                int pos = 0;
                recordBytes[pos++] = soundEnabled ? (byte) 1 : (byte) 0;
                recordBytes[pos++] = hintsOn ? (byte) 1 : (byte) 0;
                recordBytes[pos++] = autofireOn ? (byte) 1 : (byte) 0;
                pos = writeInt(recordBytes, pos, GameState.unlockFlags);
                recordBytes[pos++] = (byte) unlockedStages;
                recordBytes[pos++] = (byte) level;
                recordBytes[pos++] = (byte) unlockLimit;
                recordBytes[pos++] = (byte) difficulty;
                int i;
                for (i = 0; i < 10; ++i) {
                    pos = writeInt(recordBytes, pos, bestScores[i]);
                }

                for (i = 0; i < 10; ++i) {
                    recordBytes[pos++] = bestGrades[i];
                }

                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), recordBytes, 0, recordBytes.length);
                } else {
                    rs.addRecord(recordBytes, 0, recordBytes.length);
                }
            } else if (re.hasNextElement()) {
                byte[] recordBytes = rs.getRecord(re.nextRecordId());
                int idx = 0;
                soundEnabled = recordBytes[idx++] != 0;
                hintsOn = recordBytes[idx++] != 0;
                autofireOn = recordBytes[idx++] != 0;
                GameState.unlockFlags = readInt(recordBytes, idx);
                idx += 4;
                savedUnlockFlags = GameState.unlockFlags;
                unlockedStages = recordBytes[idx++] & 255;
                level = recordBytes[idx++] & 255;
                unlockLimit = recordBytes[idx++] & 255;
                difficulty = recordBytes[idx++] & 255;
                // level must be below 10, the length of stageStyles.
                stageStyle = stageStyles[level];

                int i;
                for (i = 0; i < 10; ++i) {
                    bestScores[i] = readInt(recordBytes, idx);
                    idx += 4;
                }

                for (i = 0; i < 10; ++i) {
                    bestGrades[i] = recordBytes[idx++];
                }
            }
        } catch (Exception ex1) {
            System.out.println("error 1 in recordstore");
            ex1.printStackTrace();
        }

        // The destroy and the close sit in their own try so they still run after a read or write failure.
        try {
            if (re != null) {
                re.destroy();
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex2) {
            System.out.println("error 2 in recordstore");
            ex2.printStackTrace();
        }

        System.gc();
    }

    public static void addObject(GameState obj) {
        // Load ids follow creation order, so objects must be created in the same order each time a
        // level loads for savedRemovedIds to match.
        if (loadingObjects) {
            obj.id = nextId++;
            // objects removed earlier are not created again
            for (int i = 0; i < savedRemovedCount; i++) {
                if (obj.id == savedRemovedIds[i]) {
                    return;
                }
            }
        } else {
            obj.id = -1;
        }
        if (obj.layer == -1) {
            if (enemyCount < 48) {
                enemies[enemyCount] = obj;
                enemyCount++;
                return;
            }
        } else {
            if (obj.layer == 0) {
                bullets[spawnCounter % 48] = obj;
                spawnCounter++;
                return;
            }
            if (objectCount < 232) {
                activeObjects[objectCount] = obj;
                objectCount++;
                if ((obj.type & 0x100) != 0) {
                    items[itemCount] = obj;
                    itemCount++;
                }
                if (loadingObjects) {
                    if (obj.type == 1044) {
                        doors[doorCount] = obj;
                        doorCount++;
                    }
                    if (obj.type == 1045) {
                        pickups[pickupCount] = obj;
                        pickupCount++;
                    }
                    if (obj.type == 1046) {
                        blocks[blockCount] = obj;
                        blockCount++;
                    }
                    if (obj.type == 25) {
                        traps[trapCount] = obj;
                        trapCount++;
                    }
                    if (obj.type == 1050) {
                        backLayer[backLayerCount] = obj;
                        backLayerCount++;
                    }
                    if (obj.type == 21811) {
                        frontLayer[frontLayerCount] = obj;
                        frontLayerCount++;
                    }
                }
            }
        }
    }

    public static void removeObject(GameState obj) {
        if (obj == null) {
            return;
        }
        if (obj.reusable) {
            obj.x = 0;
            obj.y = 0;
            obj.mode = 0;
            obj.flags = 0;
            return;
        }
        if (obj.id != -1 && removedCount < removedIds.length) {
            removedIds[removedCount++] = obj.id;
        }
        obj.flags |= 0x80000;
        needsCompaction = true;
    }

    private static void resetStage(int mask) {
        shakeX = 0;
        shakeY = 0;
        if ((mask & 1) != 0) {
            clearCheckpoint();
            clearLists();
        }
        if ((mask & 2) != 0) {
            attemptCount = 0;
            attemptBase = 0;
            exitReached = 0;
            hitShots = 0;
            totalShots = 0;
            startMissiles = 0;
            startBombs = 1;
            itemsCollected = 0;
            // penalty survives only when the mask is exactly 255.
            if (mask != 255) {
                penalty = 0;
            }
            loadObjects();
        }
        if ((mask & 4) != 0) {
            clearInput(2);
            viewTileY = -1;
            viewTileX = -1;
            clearPending = true;
            screenMode = 16;
            stopSound();
            switch (stageStyle) {
                case 0:
                    playSound(8);
                    break;
                case 1:
                    playSound(2);
                    break;
                case 2:
                    playSound(10);
                    break;
                case 3:
                    playSound(0);
                    break;
                default:
                    break;
            }
        }
        // Level 0 with checkpointStats[0] still 0 starts event 1.
        if (level == 0 && checkpointStats[0] == 0) {
            playScript(1, 0);
        }
    }

    private static void clearLevel() {
        if (camera != null) {
            camera.x = 0;
            camera.y = 0;
        }
        cameraX = 0;
        cameraY = 0;
        tileFrameIds = null;
        imageIndex = null;
        images = null;
        scriptData = null;
        objectData = null;
        releaseStringTable(3);
        levelIndex = -1;
        if (savedStatesLevel != level) {
            clearCheckpoint();
        }
        System.gc();
        clearLists();
    }

    private static void clearLists() {
        if (enemies != null) {
            for (int i = 0; i < 48; i++) {
                enemies[i] = null;
            }
        }
        enemyCount = 0;
        if (bullets != null) {
            for (int i = 0; i < 48; i++) {
                bullets[i] = null;
            }
        }
        spawnCounter = 0;
        if (activeObjects != null) {
            for (int i = 0; i < 232; i++) {
                activeObjects[i] = null;
            }
        }
        objectCount = 0;
        if (backLayer != null) {
            for (int i = 0; i < 8; i++) {
                backLayer[i] = null;
            }
        }
        backLayerCount = 0;
        frontLayerCount = 0;
        if (traps != null) {
            for (int i = 0; i < 8; i++) {
                traps[i] = null;
            }
        }
        trapCount = 0;
        if (items != null) {
            for (int i = 0; i < 192; i++) {
                items[i] = null;
            }
        }
        itemCount = 0;
        if (doors != null) {
            for (int i = 0; i < 16; i++) {
                doors[i] = null;
            }
        }
        doorCount = 0;
        if (pickups != null) {
            for (int i = 0; i < 8; i++) {
                pickups[i] = null;
            }
        }
        pickupCount = 0;
        if (blocks != null) {
            for (int i = 0; i < 16; i++) {
                blocks[i] = null;
            }
        }
        blockCount = 0;
        if (coins != null) {
            for (int i = 0; i < 20; i++) {
                coins[i] = null;
            }
        }
        resetSceneState();
    }

    private static void resetSceneState() {
        retryShown = 0;
        respawnTimer = -1;
        ticksPerFrame = 1;
        lastHealth = 0;
        healthTimer = 0;
        dirtyFlags = -1;
        viewTileY = -1;
        viewTileX = -1;
        viewPixelX = -1;
        viewPixelY = -1;
        cameraLocked = false;
        messageId = -1;
        hintId = -1;
        cameraFollowing = false;
        currentWave = 0;
        scrollOffset = 0;
        scrollPeriod = 0;
        setAutoScroll(2);
        followDisabled = false;
        scanline = 0;
        dirtyX1 = -1;
        focus = null;
        System.gc();
    }

    private static void updateLoading() {
        if (frameCounter == 1) {
            stopSound();
            GameState.levelStartScore = GameState.unlockFlags;
        }

        drawScreenFrame(false, frameCounter);
        drawTextLine();
        int barHalf = 64 * frameCounter / 52;
        screenGraphics.setColor(6000848);
        screenGraphics.fillRect(64 - barHalf, 150, barHalf << 1, 4);
        // When redrawFlags is set, this frame only draws the screen, and loading resumes on the next
        // call.
        if (redrawFlags != 0) {
            redrawFlags = 0;
            return;
        }

        if (++frameCounter == 2) {
            releaseResources(true);
            return;
        }

        if (frameCounter == 3) {
            font.cacheModules(3, 16, 25, -1);
            return;
        }

        int spriteIndex;
        if (frameCounter == 4) {
            sprites = new Sprite[21];
            openLib("/s2", false);
            return;
        }

        if (frameCounter >= 5 && frameCounter <= 25) {
            spriteIndex = frameCounter - 5;
            // spriteStyleMasks bit n enables the sprite for stageStyle n. Example: 13 loads for 0, 2 and
            // 3 but not 1. A skipped sprite still uses up its frame.
            if ((spriteStyleMasks[spriteIndex] & 1 << stageStyle) != 0) {
                sprites[spriteIndex] = new Sprite();
                sprites[spriteIndex].load(getLibData(spriteIndex, false), 0);
                releaseLibEntry(spriteIndex);
                return;
            }
        } else {
            if (frameCounter == 26) {
                int i;
                if (sprites[0] != null) {
                    for (i = 0; i < 3; ++i) {
                        sprites[0].loadPalette(i, getLibData(21 + i, false));
                    }
                }

                if (sprites[1] != null) {
                    if (stageStyle == 0) {
                        Sprite sprite = sprites[1];

                        for (int frame = 0; frame < sprite.frameCounts[94]; ++frame) {
                            sprite.frameData[(sprite.frameOffsets[94] + frame) * 5 + 1] = 1;
                        }
                    }

                    for (i = 0; i < 4; ++i) {
                        sprites[1].loadPalette(i, getLibData(24 + i, false));
                    }
                }

                if (sprites[2] != null) {
                    for (i = 0; i < 1; ++i) {
                        sprites[2].loadPalette(i, getLibData(28 + i, false));
                    }
                }

                closeLib();
                return;
            }

            if (frameCounter < 27 || frameCounter > 47) {
                if (frameCounter == 48) {
                    tileTypes = tileTables[stageStyle];
                    enemies = new GameState[48];
                    bullets = new GameState[48];
                    activeObjects = new GameState[232];
                    traps = new GameState[8];
                    backLayer = new GameState[8];
                    if (stageStyle == 1) {
                        // frontLayer is only allocated when stageStyle is 1.
                        frontLayer = new GameState[36];
                    }

                    items = new GameState[192];
                    doors = new GameState[16];
                    pickups = new GameState[8];
                    blocks = new GameState[16];
                    camera = new GameState();
                    GameState.camera = camera;
                    if (stageStyle == 0) {
                        player = new GameState(18954, 0, 0, 0, null);
                    } else if (stageStyle == 1) {
                        player = new GameState(20510, 2, 0, 0, null);
                    } else if (stageStyle == 2) {
                        player = new GameState(18954, 0, 0, 0, null);
                    } else if (stageStyle == 3) {
                        player = new GameState(18954, 0, 0, 0, null);
                    }

                    GameState.player = player;
                    System.gc();
                    return;
                }

                if (frameCounter == 49) {
                    loadLevel(level);
                    return;
                }

                if (frameCounter == 50) {
                    loadTileSprite();
                    if (stageStyle == 1 && level != 2) {
                        tileSprite.palette = 1;
                    }

                    cacheTileImages();
                    return;
                }

                if (frameCounter == 51) {
                    resetStage(3);
                    accessRecordStore(true);
                    clearInput(2);
                    System.gc();
                    return;
                }

                if (frameCounter == 52) {
                    screenMode = 29;
                    textPage = 0;
                    wrapText(3, 0, 109, 62);
                    stopSound();
                    playSound(1);
                }
            } else {
                spriteIndex = frameCounter - 27;
                if (sprites[spriteIndex] != null) {
                    if (spriteIndex != 3 && spriteIndex != 20) {
                        if (spriteIndex == 0) {
                            if (stageStyle == 2) {
                                sprites[spriteIndex].selectVariant(0);
                            } else {
                                sprites[spriteIndex].selectVariant(-1);
                                if (level == 1) {
                                    sprites[spriteIndex].selectVariant(1);
                                } else if (level == 9) {
                                    sprites[spriteIndex].selectVariant(2);
                                }
                            }
                        } else {
                            sprites[spriteIndex].cacheModules(0, 0, -1, -1);
                        }
                    } else if (level == 2) {
                        sprites[spriteIndex].cacheModules(0, 0, -1, -1);
                        sprites[spriteIndex].palette = 0;
                    } else {
                        sprites[spriteIndex].cacheModules(1, 0, -1, -1);
                        sprites[spriteIndex].palette = 1;
                    }

                    sprites[spriteIndex].build();
                    System.gc();
                    return;
                }
            }
        }
    }

    private static void loadLevel(int index) {
        levelIndex = index;
        System.gc();
        openLib("/l0b", false);
        objectData = getLibData(index, false);
        scriptData = getLibData(10 + index, false);
        loadStringTable(3, getLibData(20 + index, false), getLibData(30 + index, false));
        closeLib();
        openLib("/l0a", false);
        byte[] header = getLibData(index, false);
        imageIndex = getLibData(10 + index, false);
        closeLib();
        mapWidth = readShort(header, 0);
        mapHeight = readShort(header, 2);
        mapTileCount = mapWidth * mapHeight;
        imageIndex = decodeRle(imageIndex, mapTileCount);

        try {
            int count = header[4] & 255;
            tileFrameIds = new short[count];
            int i = 0;

            for (int pos = 5; i < count; pos += 2) {
                tileFrameIds[i] = readShort(header, pos);
                ++i;
            }

            System.gc();
        } catch (Exception ex) {
            System.out.println("conv tables");
            ex.printStackTrace();
        }

        camera.x = 0;
        camera.y = 0;
    }

    // ======================== stage data, checkpoints, scripts and commands

	// Run-length decoding: a set high bit starts a run of literal bytes, otherwise the next byte is repeated
	private static byte[] decodeRle(byte[] packed, int size)
	{
		byte[] result = new byte[size];
		int out = 0;
		int pos = 0;
		int length = packed.length;
		while (pos < length)
		{
			int count;
			if (((count = packed[(pos++)] & 0xFF) & 0x80) != 0)
				for (count &= 127; count-- > 0;)
					result[(out++)] = packed[(pos++)];
			else
			{
				count &= 127;
				byte value = packed[(pos++)];
				while (count-- > 0)
					result[(out++)] = value;
			}
		}
		return result;
	}

	private static void loadTileSprite()
	{
		openLib("/t" + stageStyle, false);
		tileSprite = new Sprite();
		tileSprite.load(getLibData(0, false), 0);
		closeLib();
	}

	private static void cacheTileImages()
	{
		try
		{
			images = new Image[tileFrameIds.length];
			for (int i = 0; i < tileFrameIds.length; i++)
				if (tileFrameIds[i] >= 0)
					images[i] = tileSprite.createImage(tileFrameIds[i]);
			tileSprite = null;
			System.gc();
		}
		catch (Exception e)
		{
			System.out.println("PrecacheSkyTiles()");
			e.printStackTrace();
		}
	}

	private static void loadObjects()
	{
		nextId = 0;
		loadingObjects = true;
		int pos = 0;
		int[] values = new int[17];
		int[] params = new int[14];
		byte[] data = objectData;
		playerPlaced = 0;
		while (pos < data.length)
		{
			for (int n = 0; n < 17; n++)
				values[n] = 0;
			int count = data[(pos++)] & 0xFF;
			for (int n = 0; n < count; n++)
			{
				values[n] = (short)((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));
			}
			int kind = values[0];
			try
			{
				int x = values[1];
				int y = values[2];
				for (int n = 0; n < 14; n++)
					params[n] = values[(n + 3)];
				int type = -1;
				int variant = -1;
				if ((kind != 0) && (kind != 25))
				{
					// objectTypes packs the type in bits 8..23 and the variant in the low byte. A
					// variant of 255 means none, and 254 picks one by stageStyle.
					type = objectTypes[kind] >> 8 & 0xFFFF;
					if ((variant = objectTypes[kind] & 0xFF) == 255)
						variant = -1;
					else if (variant == 254)
						variant = getObjectKind();
				}
				else
				{
					// kinds 0 and 25 place the player
					playerPlaced = 1;
					// -1/-1 is the "no entry point" mark set by clearCheckpoint. saveCheckpoint replaces it
					// with the spawn position and facing.
					if ((targetX == -1) && (targetY == -1))
					{
						targetX = x << 8;
						targetY = y << 8;
						facingLeft = (params[0] != 0);
					}
					addObject(player);
					if (kind == 25)
					{
						player.spawn(20510, targetX, targetY, facingLeft, 0, 0);
						camera.x = (-player.x + 23808);
						camera.y = (-player.y + 29696);
						cameraX = camera.x;
						cameraY = camera.y;
					}
					else
					{
						player.spawn(18954, targetX, targetY, facingLeft, params[1], params[2]);
						updateCamera();
						camera.x = cameraX;
						camera.y = cameraY;
					}
					viewTileX = -1;
					viewTileY = -1;
				}
				if (type >= 0)
					new GameState(type, variant, x, y, params);
			}
			catch (Exception e)
			{
				System.out.println("error for object " + kind);
				e.printStackTrace();
			}
		}
		loadingObjects = false;
		restoreObjectStates();
		if (pendingEvent != 0)
			handleCommand(pendingEvent, 1);
		System.gc();
	}

	public static int getObjectKind()
	{
		// stageStyle 0 gives 9, 2 gives 10, and any other value gives 11.
		return stageStyle == 0 ? 9 : stageStyle == 2 ? 10 : 11;
	}

	private static void clearCheckpoint()
	{
		targetX = -1;
		targetY = -1;
		facingLeft = false;
		pendingEvent = 0;
		objectStates = null;
		removedCount = 0;
		savedObjectCount = 0;
		savedRemovedCount = 0;
		checkpointStats[0] = 0;
	}

	private static void saveObjectStates()
	{
		savedStatesLevel = level;
		savedObjectCount = 0;
		objectStates = new int[232][];
		System.gc();
		for (int i = 0; i < objectCount; i++)
			if (((activeObjects[i].type == 19211) && ((activeObjects[i].mode == 3) || (activeObjects[i].mode == 2) || (activeObjects[i].mode == 13))) || (activeObjects[i].type != 19211))
				if ((activeObjects[i].type != 20510) && (activeObjects[i].type != 18954) && (activeObjects[i].type != 1042) && (activeObjects[i].type != 1043) && (activeObjects[i].type != 1053))
					objectStates[(savedObjectCount++)] = activeObjects[i].saveState();
		if (player.type != 20510)
		{
			for (int i = 0; i < removedCount; i++)
				savedRemovedIds[i] = removedIds[i];
			savedRemovedCount = removedCount;
		}
		savedTickCount = tickCount;
	}

	private static void restoreObjectStates()
	{
		int j;
		if (savedStatesLevel != level)
			return;
		if (player.type != 20510)
		{
			for (int i = 0; i < savedRemovedCount; i++)
				removedIds[i] = savedRemovedIds[i];
			removedCount = savedRemovedCount;
		}
		for (int i = 0; i < objectCount; i++)
			for (j = 0; j < savedObjectCount; j++)
				if (objectStates[j][0] == activeObjects[i].id)
					activeObjects[i].restoreState(objectStates[j]);
		tickCount = savedTickCount;
	}

	public static void saveCheckpoint(int tileX, int tileY, boolean facing, int event)
	{
		targetX = (tileX << 8);
		targetY = (tileY << 8);
		facingLeft = facing;
		pendingEvent = event;
		if (player.type == 20510)
		{
			checkpointStats[0] = 1;
			checkpointStats[1] = 0;
			checkpointStats[2] = 0;
			checkpointStats[3] = 1;
		}
		else
		{
			checkpointStats[0] = 1;
			checkpointStats[1] = player.stats[5];
			checkpointStats[2] = player.stats[6];
			checkpointStats[3] = player.stats[13];
			checkpointStats[4] = player.stats[14];
			checkpointStats[5] = player.stats[15];
			checkpointStats[6] = player.stats[16];
			checkpointStats[7] = player.health;
			checkpointStats[8] = player.stats[23];
			checkpointStats[9] = attemptCount;
			checkpointStats[10] = exitReached;
		}
		saveObjectStates();
	}

	public static void playScript(int script, int mode)
	{
		if (!cameraLocked)
		{
			cameraLocked = true;
			taskMode = 19;
		}
		// A negative script sets currentScript to -1, and the next stepScript at taskMode 9 or
		// below then ends the level instead of running opcodes.
		if (script < 0)
		{
			currentScript = -1;
			player.flags |= 0x20000000;
			scriptX = (camera.x & 0xFFFFFF00);
			scriptY = (camera.y & 0xFFFFFF00);
			moveTargetX = 0;
			moveTargetY = 0;
			moveSteps = 0;
			return;
		}
		// skip the length-prefixed scripts before the requested one
		currentScript = 0;
		scriptPos = 1;
		scriptEnd = readShort(scriptData, scriptPos);
		for (;; currentScript++)
		{
			if (currentScript >= script)
				break;
			scriptPos += 2 + scriptEnd;
			scriptEnd = readShort(scriptData, scriptPos);
		}
		scriptPos += 2;
		scriptEnd += scriptPos;
		scriptPc = scriptPos;
		opCount = 0;
		waitFrames = 0;
		player.flags |= 0x20000000;
		scriptX = (camera.x & 0xFFFFFF00);
		scriptY = (camera.y & 0xFFFFFF00);
		moveTargetX = 0;
		moveTargetY = 0;
		moveSteps = 0;
		taskObjects = new GameState[16];
		taskVars = new int[32];
		dirtyFlags = -1;
		if (mode == 1)
			cameraFree = true;
		else
			cameraFree = false;
		if (cameraFree)
		{
			taskMode = 9;
			stepScript();
			moveTargetX = camera.x;
			moveTargetY = camera.y;
			scriptX = moveTargetX;
			scriptY = moveTargetY;
			moveSteps = 0;
			taskMode = 8;
		}
		if ((script == 1) && (levelIndex == 0))
		{
			taskMode = 9;
			stepScript();
			taskMode = 8;
			stepScript();
		}
	}

	private static void stopScript()
	{
		if (!cameraLocked)
			return;
		cameraLocked = false;
		cameraFree = false;
		messageId = -1;
		player.flags |= 0x80000000;
		player.flags &= -536870913;
		player.flags &= -8388609;
		player.mode = 1;
		player.setAnimation(0);
		for (int i = 0; i < itemCount; i++)
			items[i].flags &= -8388609;
		if ((taskObjects != null) && (taskObjects[0] != null))
		{
			if ((taskObjects[0].flags & 1) != 0)
				player.flags |= 1;
			else
				player.flags &= -2;
			player.x = taskObjects[0].x;
			player.y = (taskObjects[0].y - 1792);
		}
		taskObjects = null;
		taskVars = null;
		clearInput(2);
	}

	// Runs one frame of the current cutscene script
	private static void stepScript()
	{
		byte op;
		if ((taskMode == 9) && (!cameraFree))
		{
			player.flags &= 2147483647;
			player.flags |= 8388608;
		}
		if (currentScript == -1)
		{
			if (taskMode <= 9)
			{
				paintLoading();
				drawFooter(0);
				endLevel();
			}
			return;
		}
		if (taskMode >= 9)
			return;
		if ((taskMode == 0) && (delayCounter > 0) && (--delayCounter == 0))
		{
			messageId = -1;
			redrawFlags |= 1;
		}
		if ((scriptPc == scriptEnd) && (waitFrames == 0))
		{
			stopScript();
			cameraX = scriptX;
			cameraY = scriptY;
			camera.x = scriptX;
			camera.y = scriptY;
			return;
		}
		if (((keyState & 0x10000) != 0) && (!cameraFree))
		{
			messageId = -1;
			clearInput(2);
			while ((scriptPc != scriptEnd) || (waitFrames != 0))
				stepScript();
			return;
		}
		if (((keyState & 0x4020) != 0) && (!cameraFree))
		{
			messageId = -1;
			clearInput(2);
			while (((scriptPc != scriptEnd) || (waitFrames != 0)) && (messageId == -1))
			{
				stepScript();
				cameraX = scriptX;
				cameraY = scriptY;
				camera.x = scriptX;
				camera.y = scriptY;
			}
			return;
		}
		if (moveSteps > 0)
		{
			scriptX = ((moveSteps - 1) * scriptX + moveTargetX) / moveSteps;
			scriptY = ((moveSteps - 1) * scriptY + moveTargetY) / moveSteps;
			moveSteps -= 1;
		}
		for (int k = 0; k < 16; k++)
		{
			GameState obj;
			if ((obj = taskObjects[k]) != null)
			{
				if ((obj.flags & 0x20000000) == 0)
				{
					if (((obj.flags & 0x8000000) != 0) && (obj.isGrounded()))
					{
						obj.stop();
						obj.velX = 0;
						obj.velY = 0;
					}
					obj.update();
				}
			}
		}
		do
		{
			if (waitFrames > 0)
			{
				waitFrames -= 1;
				return;
			}
			if (scriptPc >= scriptEnd)
				return;
			int start = scriptPc;
			op = scriptData[(scriptPc++)];
			opCount += 1;
			switch (op)
			{
				case 11:
				{
					short targetXPos = readShort(scriptData, scriptPc);
					scriptPc += 2;
					short targetYPos = readShort(scriptData, scriptPc);
					scriptPc += 2;
					int steps = scriptData[(scriptPc++)] & 0xFF;
					moveTargetX = (-(targetXPos << 8));
					moveTargetY = (-(targetYPos << 8));
					if (steps == 0)
					{
						scriptX = moveTargetX;
						scriptY = moveTargetY;
					}
					moveSteps = steps;
					break;
				}
				case 21:
				{
					int slot = scriptData[(scriptPc++)] & 0xFF;
					scriptPc += 1;
					int kind = scriptData[(scriptPc++)] & 0xFF;
					short posX = readShort(scriptData, scriptPc);
					scriptPc += 2;
					short posY = readShort(scriptData, scriptPc);
					scriptPc += 2;
					int extra = scriptData[(scriptPc++)] & 0xFF;
					taskObjects[slot] = new GameState(kind, posX, posY, extra);
					if (kind == 0)
						taskObjects[slot].flags |= 67108864;
					break;
				}
				case 22:
				{
					int slot = scriptData[(scriptPc++)] & 0xFF;
					taskObjects[slot] = null;
					break;
				}
				case 23:
				{
					int slot = scriptData[(scriptPc++)] & 0xFF;
					int mask = readInt(scriptData, scriptPc);
					scriptPc += 4;
					taskObjects[slot].flags |= mask;
					break;
				}
				case 24:
				{
					int slot = scriptData[(scriptPc++)] & 0xFF;
					int mask = readInt(scriptData, scriptPc);
					scriptPc += 4;
					taskObjects[slot].flags &= (mask ^ 0xFFFFFFFF);
					break;
				}
				case 25:
				{
					int slot = scriptData[(scriptPc++)] & 0xFF;
					int first;
					if ((first = scriptData[(scriptPc++)] & 0xFF) == 255)
						first = -1;
					int second;
					if ((second = scriptData[(scriptPc++)] & 0xFF) == 255)
						second = -1;
					if ((first < 0) && (second < 0))
						taskObjects[slot].animLoop = 0;
					else
					{
						taskObjects[slot].animStart = first;
						taskObjects[slot].animEnd = second;
						taskObjects[slot].animLoop = -1;
					}
					break;
				}
				case 26:
				{
					int slot = scriptData[(scriptPc++)] & 0xFF;
					int anim = scriptData[(scriptPc++)] & 0xFF;
					taskObjects[slot].setAnimation(anim);
					break;
				}
				case 27:
				{
					int slot = scriptData[(scriptPc++)] & 0xFF;
					int anim = scriptData[(scriptPc++)] & 0xFF;
					int varIndex = scriptData[(scriptPc++)] & 0xFF;
					taskObjects[slot].setAnimation(anim + taskVars[varIndex]);
					break;
				}
				case 29:
				{
					int slot = scriptData[(scriptPc++)] & 0xFF;
					taskObjects[slot].stop();
					break;
				}
				case 30:
				{
					int slot = scriptData[(scriptPc++)] & 0xFF;
					short posX = readShort(scriptData, scriptPc);
					scriptPc += 2;
					short posY = readShort(scriptData, scriptPc);
					scriptPc += 2;
					taskObjects[slot].x = (posX << 8);
					taskObjects[slot].y = (posY << 8);
					break;
				}
				case 33:
				{
					int slot = scriptData[(scriptPc++)] & 0xFF;
					int value = scriptData[(scriptPc++)] & 0xFF;
					taskObjects[slot].mode = value;
					break;
				}
				case 41:
				{
					// wait until the object is idle
					int slot = scriptData[(scriptPc++)] & 0xFF;
					if (!taskObjects[slot].isGrounded())
					{
						scriptPc = start;
						opCount -= 1;
						return;
					}
					break;
				}
				case 42:
				{
					waitFrames = scriptData[(scriptPc++)] & 0xFF;
					break;
				}
				case 43:
				{
					int command = scriptData[(scriptPc++)] & 0xFF;
					int value = scriptData[(scriptPc++)] & 0xFF;
					handleCommand(command, value);
					break;
				}
				case 46:
				{
					int varIndex = scriptData[(scriptPc++)] & 0xFF;
					int value = scriptData[(scriptPc++)] & 0xFF;
					taskVars[varIndex] = value;
					break;
				}
			}
		}
		while (scriptPc != scriptEnd);
	}

	private static void paintTaskObjects()
	{
		if (taskMode >= 9)
			return;
		try
		{
			for (int i = 15; i >= 0; i--)
				if (taskObjects[i] != null)
					taskObjects[i].paint(screenGraphics);
			return;
		}
		catch (Exception e)
		{
			System.out.println("PaintTaskObjects()");
			e.printStackTrace();
		}
	}

	private static void paintCutsceneBars()
	{
		screenGraphics.setClip(0, 0, 128, 160);
		int topHeight = 39;
		int bottomHeight = 39;
		// the bars slide in or out while taskMode counts down
		if (taskMode > 0)
		{
			taskMode -= 2;
			if (taskMode < 0)
				taskMode = 0;
			int height = 80 * (taskMode >= 9 ? 20 - taskMode : taskMode + 2) / 11;
			if (taskMode >= 9)
				topHeight = bottomHeight = height;
			else
			{
				if (height > 39)
					topHeight = height;
				if (height > 39)
					bottomHeight = height;
			}
			redrawFlags |= 3;
		}
		if ((redrawFlags & 0x1) != 0)
		{
			redrawFlags &= -2;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, topHeight);
			screenGraphics.setColor(-16777012);
			screenGraphics.drawLine(0, -1 + topHeight, 128, -1 + topHeight);
			screenGraphics.setColor(-16777097);
			screenGraphics.fillRect(0, -3 + topHeight, 128, 2);
			if (messageId != -1)
			{
				screenGraphics.setColor(4883629);
				sprites[14].paintTile(screenGraphics, 5, 6, 9, 0);
				font.palette = 3;
				font.drawText(screenGraphics, getString(3, messageId), 23, 17, 105, 6);
			}
		}
		if ((redrawFlags & 0x2) != 0)
		{
			redrawFlags &= -3;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 160 - bottomHeight, 128, bottomHeight);
			screenGraphics.setColor(-16777012);
			screenGraphics.drawLine(0, 160 - bottomHeight, 128, 160 - bottomHeight);
			screenGraphics.setColor(-16777097);
			screenGraphics.fillRect(0, 161 - bottomHeight, 128, 2);
		}
		if (taskObjects != null)
		{
			font.palette = 3;
			font.drawText(screenGraphics, getString(2, 192), 64, 159, 33);
			drawSoftKeys(screenGraphics, 46, 47);
		}
	}

	private static void paintLoading()
	{
		screenGraphics.setClip(0, 0, 128, 160);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 128, 160);
		screenGraphics.setColor(-16777012);
		screenGraphics.drawLine(0, 69, 128, 69);
		screenGraphics.drawLine(0, 90, 128, 90);
		screenGraphics.setColor(-16777097);
		screenGraphics.fillRect(0, 70, 128, 20);
		menuFont.palette = 3;
		menuFont.drawText(screenGraphics, getString(2, 61), 64, 80, 3);
		font.palette = 3;
	}

	// Splits 256 * pixelsPerFrame into a part that scales evenly by 11/16 and the remainder
	public static void setAutoScroll(int pixelsPerFrame)
	{
		autoScrollSpeed = pixelsPerFrame;
		// For pixelsPerFrame 3, 768*11>>4 = 528, masked to 512, then 512*16/11 = 744, which leaves autoScrollRemainder
		// = 24.
		cameraCarry = 256 * autoScrollSpeed;
		cameraCarry = cameraCarry * 11 >> 4;
		cameraCarry &= ~0xFF;
		cameraCarry = (cameraCarry << 4) / 11;
		autoScrollRemainder = 256 * autoScrollSpeed - cameraCarry;
	}

	public static void handleCommand(int command, int value)
	{
		if (command == 2)
		{
			delayCounter = value;
			return;
		}
		if (command == 3)
		{
			messageId = value;
			redrawFlags |= 1;
			return;
		}
		if ((command >= 100) && (command <= 199))
		{
			for (int i = 0; i < objectCount; i++)
				if (activeObjects[i].group == command)
					activeObjects[i].trigger(value);
		}
		else if (command == 240)
		{
			if (player.stats[16] == 1)
			{
				player.cancelAction();
				player.startAction(123, 1, false);
			}
		}
		else if (command == 241)
		{
			if (value != 100)
			{
				player.health -= value;
				if (player.health <= 0)
					player.health = 1;
				player.startAction(88, 1, false);
			}
			else
			{
				player.health -= value;
				if (player.health <= 0)
					player.health = 0;
			}
			dirtyFlags |= 131072;
		}
		else if (command == 250)
			playSound(value);
		else if (command == 251)
		{
			if ((value == -1) && ((GameState.busy) || (cameraFollowing) || ((GameState.activeActor != null) && (GameState.activeActor.isInState(4))) || ((GameState.partnerActor != null) && (GameState.partnerActor.isInState(4)))))
				return;
			resetPlayer();
			playScript(value, 0);
		}
		else if (command == 246)
		{
			if (hintsOn)
			{
				resetPlayer();
				playScript(value, 0);
			}
		}
		else if (command == 255)
		{
			if (!GameState.busy)
			{
				if ((cameraFollowing) || ((GameState.activeActor != null) && (GameState.activeActor.isInState(4))) || ((GameState.partnerActor != null) && (GameState.partnerActor.isInState(4))))
					return;
				playScript(-1, 0);
			}
		}
		else if (command == 254)
			cameraFollowing = (value >= 1);
		else if (command == 252)
		{
			currentWave = value;
			scrollOffset = 0;
		}
		else if (command == 231)
		{
			// The value packs speed*100 + count. For 305, currentWave is 5 and scrollPeriod is 3*16<<8 =
			// 12288. A speed of 0 becomes 1.
			currentWave = value % 100;
			scrollOffset = 0;
			int speed;
			if ((speed = value / 100) == 0)
				speed = 1;
			scrollPeriod = speed * 16 << 8;
			scrolling = true;
			if (-camera.y - scrollOffset < 0)
				scrolling = false;
		}
		else if (command == 230)
			followDisabled = true;
		else if (command == 253)
			setAutoScroll(value);
		else if (command == 247)
		{
			if (player.stats[16] == 1)
				return;
			resetPlayer();
			respawnPlayer();
			respawnTimer = 80;
			handleCommand(value, 1);
		}
		else if (command == 248)
		{
			if (player.stats[16] == 1)
				return;
			resetPlayer();
			if (value >= 1)
			{
				respawnPlayer();
				respawnTimer = value;
			}
			else
				cameraFollowing = false;
		}
		else if (command == 249)
			GameState.globalFlags |= value;
	}

	private static void endLevel()
	{
		if (cameraLocked)
			stopScript();
		stopSound();
		playSound(7);
		screenMode = 38;
		frameCounter = 0;
	}

	public static boolean scrolling;
	public static int restoreFlag;
	public static int[][] objectStates;
	public static int savedObjectCount;
	public static int savedTickCount;
	public static int currentScript;
	public static int scriptPos;
	public static int scriptEnd;
	public static int scriptPc;
	public static int opCount;
	public static int waitFrames;
	public static int moveTargetX;
	public static int moveTargetY;
	public static int moveSteps;
	public static GameState[] taskObjects;
	public static int[] taskVars;
	public static int delayCounter;

    // ======================== finishing a stage, the player, the camera, drawing, input, fonts

  public static int levelTimer;
  public static int scriptIndex;
  public static int cameraTargetX;
  public static int cameraTargetY;
  private static int dirtyY1;
  private static int dirtyX2;
  private static int dirtyY2;

  // ======================================================================== Level Completion
  private static void finishLevel() {
    int unlockBit = 0;
    if (level == 0 && (savedUnlockFlags & 0x10000) == 0) {
      unlockBit = 65793;
    } else if (level == 1 && (savedUnlockFlags & 0x200) == 0) {
      unlockBit = 512;
    } else if (level == 2 && (savedUnlockFlags & 0x400) == 0) {
      unlockBit = 1024;
    } else if (level == 3 && (savedUnlockFlags & 0x800) == 0) {
      unlockBit = 2048;
    } else if (level == 4 && (savedUnlockFlags & 2) == 0) {
      unlockBit = 2;
    } else if (level == 6 && (savedUnlockFlags & 4) == 0) {
      unlockBit = 4;
    } else if (level == 9 && (savedUnlockFlags & 0x20000) == 0) {
      unlockBit = 131072;
    }
    int missilesLeft = 0;
    int bombsLeft = 0;
    int maxScore;
    if (stageStyle == 1) {
      missilesLeft = player.stats[21];
      bombsLeft = player.stats[22];
      levelScore = 1000 * (1 + level) + 20000 * exitReached / (attemptCount + attemptBase) + 100 * missilesLeft + 1000 * bombsLeft - 2000 * penalty;
      maxScore = (1000 * (1 + level) + 20000 + 100 * startMissiles + 1000 * startBombs) * 2;
    } else {
      maxScore = (1000 * (1 + level) + 10000 + 20000 + 300 * ((attemptCount + attemptBase) / 2)) * 2;
      levelScore = 1000 * (1 + level) + 10000 * exitReached / (attemptCount + attemptBase) + 300 * itemsCollected - 2000 * penalty;
      if (totalShots > 0) {
        levelScore += 20000 * hitShots / totalShots;
      } else {
        levelScore += 20000;
      }
    }
    if (levelScore < 0) {
      levelScore = 0;
    }
    levelScore = levelScore * (difficulty + 2) / 2;
    if (levelScore * 100 / 25 < maxScore) {
      grade = 0;
    } else if (levelScore * 100 / 45 < maxScore) {
      grade = 1;
    } else if (levelScore * 100 / 75 < maxScore) {
      grade = 2;
    } else if (levelScore * 100 / 90 < maxScore) {
      grade = 3;
    } else {
      grade = 4;
    }
    if (levelScore > bestScores[level]) {
      bestScores[level] = levelScore;
      bestGrades[level] = (byte) grade;
      newRecord = true;
    } else {
      newRecord = false;
    }
    // unlockedStages becomes at least level + 2 and at most 10. For example, level 3 with 4 stages unlocked
    // becomes 5.
    if (unlockedStages <= level + 1) {
      unlockedStages = level + 2;
    }
    if (unlockedStages > 10) {
      unlockedStages = 10;
    }
    // savedUnlockFlags is overwritten only after every unlockBit test above has read the old value, so a bit
    // already earned is never granted twice.
    savedUnlockFlags = GameState.unlockFlags;
    if (level == 9) {
      level = 0;
      if (unlockLimit < 30) {
        unlockLimit = 30;
      }
    } else {
      level++;
      if (level == 1) {
        if (unlockLimit < 20) {
          unlockLimit = 20;
        }
      }
    }
    // level must stay within 0..9 here because stageStyles has ten entries, which is why level 9
    // wraps to 0 above.
    stageStyle = stageStyles[level];
    int newUnlock = 0;
    if ((GameState.unlockFlags & unlockBit) == 0 && unlockBit != 0) {
      newUnlock = 1;
      GameState.unlockFlags |= unlockBit;
    }
    accessRecordStore(true);
    if (newUnlock != 0) {
      if ((unlockBit & 0xFF) != 0) {
        screenMode = 31;
      } else if ((unlockBit & 65280) != 0) {
        screenMode = 30;
      } else {
        screenMode = 32;
      }
    } else {
      screenMode = 19;
    }
    frameCounter = 0;
  }

  // ======================================================================== Player Reset
  private static void resetPlayer() {
    if (GameState.bonusMode) {
      GameState.resetBonus();
      player.reset();
      player.setAnimation(0);
      player.mode = 1;
    }
  }

  // ======================================================================== Respawn Player
  private static void respawnPlayer() {
    if (player.pose == 43 || player.pose == 45 || player.pose == 47 || player.pose == 44) {
      player.mode = 4;
      player.setAnimation(29);
      player.stats[4] = 0;
    } else {
      player.reset();
      player.mode = 1;
      if ((player.flags & 131072) == 0) {
        player.setAnimation(0);
      } else {
        player.setAnimation(5);
      }
    }
    player.flags &= 0xdfffffff;
    if (bannerState == 0 || bannerState == 3) {
      bannerState = 1;
    }
    if (focus != null) {
      focus = null;
      updateCamera();
      camera.x = cameraX;
      camera.y = cameraY;
    }
    cameraTargetX = -camera.x;
    cameraTargetY = player.y - 29952;
    camera.y = -cameraTargetY;
    cameraFollowing = true;
  }

  // ======================================================================== Level Update
  private static void updateLevel() {
    try {
      needsCompaction = false;
      if (!GameState.bonusMode) {
        tickCount++;
      }
      if (cameraLocked) {
        stepScript();
      }
      boolean hasCurrentGroup = false;
      boolean hasNextGroup = false;
      for (int i = 0; i < itemCount; i++) {
        if (currentWave != 0 && items[i].group == currentWave && items[i].health > 0) {
          hasCurrentGroup = true;
        }
        if (currentWave != 0 && items[i].group == currentWave + 1 && items[i].health > 0) {
          hasNextGroup = true;
        }
      }
      if (currentWave != 0 && !hasCurrentGroup) {
        if (hasNextGroup) {
          currentWave++;
        } else {
          currentWave = 0;
          scrolling = false;
        }
      }
      if (scrolling) {
        // scrollOffset steps by 1536 per frame until it reaches scrollPeriod, then restarts from 0.
        if (scrollOffset < scrollPeriod) {
          scrollOffset += 1536;
        } else {
          scrollOffset = 0;
        }
      }
      int index;
      GameState obj;
      for (index = 0; index < objectCount; index++) {
        obj = activeObjects[index];
        if ((obj.type != 7) && (obj.type != 28)) {
          continue;
        }
        if ((obj.flags & 524288) != 0) {
          continue;
        }
        if (((obj.flags & 1073741824) != 0) || (obj.testMask(1))) {
          obj.update();
        }
      }
      for (index = 0; index < objectCount; index++) {
        obj = activeObjects[index];
        if ((obj.type == 7) || (obj.type == 28) || (obj.flags & 0x80000) != 0) {
          continue;
        }
        if (GameState.bonusMode && abs(scanline) % 3 != 0 && obj.type != 18954 && obj.type != 8 && obj.type != 1047 && (obj.type != 1042 || player.type != 18954 || player.stats[25] != 1) && obj.type != 1050 && obj.type != 1046 && obj.type != 1045 && obj.type != 25 && (obj.type != 19224 || obj.mode != 7) && (obj.type != 19211 || (obj.mode != 3 && obj.mode != 2 && obj.mode != 0))) {
          continue;
        }
        if (!cameraLocked || cameraFree || obj.type != 18954) {
          if (((obj.flags & 1073741824) != 0) || (obj.testMask(1))) {
            obj.update();
          }
        }
      }
      if (needsCompaction) {
        index = 0;
        for (int read = 0; read < objectCount; read++) {
          if ((activeObjects[read].flags & 524288) != 0) {
            activeObjects[read] = null;
          } else {
            if (index != read) {
              activeObjects[index] = activeObjects[read];
              activeObjects[read] = null;
            }
            index++;
          }
        }
        objectCount = index;
        int itemIndex = 0;
        for (int read = 0; read < itemCount; read++) {
          if ((items[read].flags & 524288) != 0) {
            items[read] = null;
          } else {
            if (itemIndex != read) {
              items[itemIndex] = items[read];
              items[read] = null;
            }
            itemIndex++;
          }
        }
        itemCount = itemIndex;
      }
    } catch (Exception e) {
      System.out.println("UpdateLevel");
      e.printStackTrace();
    }
  }

  // ======================================================================== Camera Update
  private static void updateCamera() {
    if (cameraFollowing) {
      if (abs(cameraX + cameraTargetX) > 1024) {
        if (cameraX < -cameraTargetX) {
          cameraX += 1024;
        } else {
          cameraX -= 1024;
        }
      } else {
        cameraX = -cameraTargetX;
      }
      if (abs(cameraY + cameraTargetY) > 1024) {
        if (cameraY < -cameraTargetY) {
          cameraY += 1024;
        } else {
          cameraY -= 1024;
        }
      } else {
        cameraY = -cameraTargetY;
      }
      return;
    }
    if (cameraLocked) {
      return;
    }
    if (player.type == 20510) {
      if (player.pose != 16 && player.mode != 4 && retryShown != 1 && currentWave == 0 && !followDisabled) {
        camera.y += cameraCarry;
        player.y -= cameraCarry;
      }
      if (currentWave != 0 || followDisabled) {
        if (abs(camera.y + cameraTargetY) > 1024) {
          if (camera.y < -cameraTargetY) {
            camera.y += 1024;
          } else {
            camera.y -= 1024;
          }
        } else {
          camera.y = -cameraTargetY;
        }
      }
      cameraY = camera.y;
      cameraX = -player.anchorX + 23808;
      return;
    }
    if (!cameraFollowing && focus != null && respawnTimer < 0) {
      if (abs(focus.x - (-cameraX + 23808)) > 0) {
        if (focus.x < -cameraX + 23808) {
          cameraX = -(focus.x - 23808);
        } else {
          cameraX = -(focus.x + 23808 - 47616);
        }
      }
      if (abs(focus.y - (-cameraY + 22528)) > 0) {
        cameraY = -(focus.y - 22528);
      }
    } else {
      GameState p = player;
      if (player.pose == 101) {
        cameraX = -p.x + ((p.flags & 1) == 0 ? 4096 : 43520);
      } else if (GameState.activeActor != null && GameState.activeActor.mode != 13 && GameState.partnerActor != null && GameState.partnerActor.mode != 13) {
        cameraX = -p.x + 23808;
      } else if (p.mode == 6 || p.mode == 11) {
        cameraX = -p.x + 23808;
      } else {
        cameraX = -p.x + ((p.flags & 1) == 0 ? 15872 : 31744);
      }
      cameraY = -p.y + 29952;
      if (!cameraFollowing && player.health <= 0) {
        cameraX = -p.x + 23808;
      } else if ((p.flags & 131072) != 0) {
        cameraY -= 8192;
      }
      if ((heldKeys & 4112) != 0) {
        leftHold++;
      } else {
        leftHold = 0;
      }
      if ((heldKeys & 8256) != 0) {
        rightHold++;
      } else {
        rightHold = 0;
      }
      if ((heldKeys & 1028) != 0) {
        upHold++;
      } else {
        upHold = 0;
      }
      if ((heldKeys & 2304) != 0) {
        downHold++;
      } else {
        downHold = 0;
      }
      cameraX += leftHold < 6 ? 12288 * leftHold / 6 : 12288;
      cameraX -= rightHold < 6 ? 12288 * rightHold / 6 : 12288;
      cameraY += upHold < 6 ? 4096 * upHold / 6 : 4096;
      cameraY -= downHold < 6 ? 12288 * downHold / 6 : 12288;
    }
  }

  // ======================================================================== Object Late Update
  private static void lateUpdateObjects() {
    int i;
    GameState obj;
    for (i = 0; i < 48; i++) {
      obj = bullets[i];
      if (obj != null && obj.testMask(1)) {
        obj.lateUpdate();
      }
    }
    for (i = 0; i < objectCount; i++) {
      obj = activeObjects[i];
      if ((obj.flags & 1073741824) != 0 || obj.testMask(1) || cameraLocked) {
        if (!(GameState.bonusMode)
            || ((obj.type != 19211
                    || ((!obj.isGrounded() || activeObjects[i].mode != 0)
                        && (abs(scanline) % 3 == 0 || obj.mode == 3 || obj.mode == 2 || obj.mode == 0)))
                && (obj.type != 1042 || (!obj.isGrounded() && abs(scanline) % 3 == 0))
                && (obj.type != 1043 || (!obj.isGrounded() && abs(scanline) % 3 == 0))
                && (obj.type != 19224 || obj.mode == 0 || obj.mode == 7 || abs(scanline) % 3 == 0))) {
          obj.lateUpdate();
        }
      }
    }
  }

  // ======================================================================== Tile Lookup
  public static int tileAt(int x, int y) {
    if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return -1;
    short tile;
    // The tile byte is read unsigned. -1 means outside the map, a negative sky id gives 0, and
    // anything else gives tileTypes.
    if ((tile = tileFrameIds[imageIndex[x + y * mapWidth] & 255]) < 0) {
      return 0;
    }
    return tileTypes[tile];
  }

  // ======================================================================== Screen Scroll
  private static void setViewPosition(int rx, int ry) {
    int tileX = rx >> 4;
    int tileY = ry >> 4;
    int oldTileX = viewPixelX >> 4;
    int oldTileY = viewPixelY >> 4;
    if (dirtyX1 != -1) {
      if (GameState.rectsOverlap(dirtyX1, dirtyX2, dirtyY1, dirtyY2, tileX, tileX + 13, tileY, tileY + 12)) {
        if (dirtyX1 < tileX) {
          dirtyX1 = tileX;
        }
        if (dirtyY1 < tileY) {
          dirtyY1 = tileY;
        }
        if (dirtyX2 > tileX + 13) {
          dirtyX2 = tileX + 13;
        }
        if (dirtyY2 > tileY + 12) {
          dirtyY2 = tileY + 12;
        }
        repaintRegion(dirtyX1, dirtyY1, dirtyX2, dirtyY2);
      } else {
        dirtyX1 = -1;
      }
    }
    if (dirtyX1 == -1 && tileX == viewTileX && tileY == viewTileY) {
      viewPixelX = rx;
      viewPixelY = ry;
      return;
    }
    if ((viewTileX != -1 || viewTileY != -1) && abs(tileX - oldTileX) < 13 && abs(tileY - oldTileY) < 12) {
      // Only the newly exposed column and row strips are redrawn
      int baseX = rx >= viewPixelX ? oldTileX : tileX;
      int baseY = ry >= viewPixelY ? oldTileY : tileY;
      int spanX = tileX + oldTileX - baseX;
      int spanY = tileY + oldTileY - baseY;
      int columnStart;
      int columnEnd = (columnStart = viewPixelX < rx ? baseX + 13 : baseX) - baseX + spanX;
      if (columnStart == columnEnd) {
        if (rx > viewPixelX) {
          columnStart--;
        } else if (rx < viewPixelX) {
          columnEnd++;
        }
      }
      int columnTop;
      int columnBottom = (columnTop = viewPixelY <= ry ? spanY : baseY) + 12;
      repaintRegion(columnStart, columnTop, columnEnd, columnBottom);
      int rowStart = spanX;
      int rowEnd = baseX + 13;
      int rowTop = (viewPixelY < ry ? baseY + 12 : baseY);
      int rowBottom = (viewPixelY < ry ? spanY + 12 : spanY);
      if (rowTop == rowBottom) {
        if (ry > viewPixelY) {
          rowTop--;
        } else if (ry < viewPixelY) {
          rowBottom++;
        }
      }
      repaintRegion(rowStart, rowTop, rowEnd, rowBottom);
    } else {
      repaintRegion(tileX, tileY, tileX + 13, tileY + 12);
    }
    viewTileX = tileX;
    viewTileY = tileY;
    viewPixelX = rx;
    viewPixelY = ry;
    if (backLayerCount > 0 || frontLayerCount > 0) {
      int wrapX = (tileX * 11 % 143);
      int wrapY = tileY * 11 % 132;
      drawLayer(0, 0, wrapX, wrapY, wrapX - 143, wrapY - 132);
      drawLayer(wrapX, 0, 143 - wrapX, wrapY, wrapX, wrapY - 132);
      drawLayer(0, wrapY, wrapX, 132 - wrapY, wrapX - 143, wrapY);
      drawLayer((wrapX), (wrapY), (143 - wrapX), (132 - wrapY), (wrapX), (wrapY));
    }
  }

  // ======================================================================== Repaint Region
  private static void repaintRegion(int x1, int y1, int x2, int y2) {
    if (x2 > mapWidth) {
      x2 = mapWidth;
    }
    if (y2 > mapHeight) {
      y2 = mapHeight;
    }
    if (x1 == x2 || y1 == y2) return;
    bufferGraphics.setClip(0, 0, 143, 132);
    for (int tx = x1; tx < x2; ++tx) {
      for (int ty = y1; ty < y2; ++ty) {
        int tileIndex = tx + ty * mapWidth;
        int px = (tx) * 11 % 143;
        int py = (ty) * 11 % 132;
        drawFrame(bufferGraphics, (tileIndex), (px), (py));
      }
    }
    for (int i = 0; i < backLayerCount; i++) {
      GameState layer = backLayer[i];
      layer.setClipRect(x1, y1, x2, y2);
    }
    for (int i = 0; i < frontLayerCount; i++) {
      GameState layer = frontLayer[i];
      layer.setClipRect(x1, y1, x2, y2);
    }
  }

  // ======================================================================== Draw Layer
  private static void drawLayer(int screenX, int screenY, int w, int h, int scrollX, int scrollY) {
    if (w > 0 && h > 0) {
      bufferGraphics.setClip(screenX, screenY, w, h);
    } else return;
    int savedX = camera.x;
    int savedY = camera.y;
    camera.x = -(viewTileX << 12) + (((scrollX << 4) / 11) << 8);
    camera.y = -(viewTileY << 12) + ((((scrollY - 10) << 4) / 11) << 8);
    for (int i = 0; i < backLayerCount; i++) {
      GameState layer = backLayer[i];
      if (layer.testMask(8)) {
        layer.paint(bufferGraphics);
      }
    }
    for (int i = 0; i < frontLayerCount; i++) {
      GameState layer = frontLayer[i];
      if (layer.testMask(8)) {
        layer.paint(bufferGraphics);
      }
    }
    camera.x = savedX;
    camera.y = savedY;
  }

  // ======================================================================== Draw Background
  private static void drawBackground() {
    int offsetX = -((camera.x * 11 >> 4 >> 8) % 143);
    int offsetY = -((camera.y + scrollOffset) * 11 >> 4 >> 8) % 132;
    int leftWidth = 143 - offsetX;
    int rightWidth = 143 - leftWidth;
    int topHeight = 132 - offsetY;
    int bottomHeight = 132 - topHeight;
    drawClipped(0, 10, leftWidth, topHeight, 0 - offsetX, 10 - offsetY);
    drawClipped(0 + leftWidth, 10, rightWidth, topHeight, 0 + leftWidth, 10 - offsetY);
    drawClipped(0, 10 + topHeight, leftWidth, bottomHeight, 0 - offsetX, 10 + topHeight);
    drawClipped(0 + leftWidth, 10 + topHeight, rightWidth, bottomHeight, 0 + leftWidth, 10 + topHeight);
  }

  // ======================================================================== Drawing Helpers
  private static void drawClipped(int x, int y, int w, int h, int srcX, int srcY) {
    if (x < clipX) {
      w = w - clipX + x;
      x = clipX;
    }
    if (y < clipY) {
      h = h - clipY + y;
      y = clipY;
    }
    if (x + w > clipX + clipWidth) {
      w = clipX + clipWidth - x;
    }
    if (y + h > clipY + clipHeight) {
      h = clipY + clipHeight - y;
    }
    if (w <= 0 || h <= 0) return;
    screenGraphics.setClip(x, y, w, h);
    screenGraphics.drawImage(background, srcX, srcY, 20);
  }

  public static void setShake(int x, int y) {
    shakeX = x;
    shakeY = y;
  }

  // ======================================================================== Input
  private static void clearInput(int lockFrames) {
    inputLock = lockFrames;
    heldKeys = 0;
    keyState = 0;
    pressedKeys = 0;
  }

  public final void keyPressed(int keyCode) {
    if (inputLock > 0) {
      return;
    }
    pressedKeys = keyCodeToMask(keyCode);
  }

  public final void keyRepeated(int keyCode) {
    if (inputLock > 0) {
      return;
    }
    pressedKeys = keyCodeToMask(keyCode);
  }

  public final void keyReleased(int keyCode) {
    int mask = keyCodeToMask(keyCode);
    if ((heldKeys & mask) != 0) {
      pressedKeys &= ~mask;
    } else {
      releasedKeys |= mask;
    }
  }

  private static int keyCodeToMask(int keyCode) {
    switch (keyCode) {
        case -1:
            keyCode = 1024;
            break;
        case -2:
            keyCode = 2048;
            break;
        case -3:
            keyCode = 4096;
            break;
        case -4:
            keyCode = 8192;
            break;
        case -5:
            keyCode = 16384;
            break;
        case -6:
            keyCode = 65536;
            break;
        case -7:
            keyCode = 32768;
            break;
        case -8:
            keyCode = 131072;
            break;
        case 10:
            keyCode = 1048576;
            break;
        case 11:
            keyCode = 2097152;
            break;
        case 35:
            keyCode = 524288; // #
            break;
        case 42:
            keyCode = 262144; // *
            break;
        case 48:
            keyCode = 1; // 0
            break;
        case 49:
            keyCode = 2; // 1
            break;
        case 50:
            keyCode = 4; // 2
            break;
        case 51:
            keyCode = 8; // 3
            break;
        case 52:
            keyCode = 16; // 4
            break;
        case 53:
            keyCode = 32; // 5
            break;
        case 54:
            keyCode = 64; // 6
            break;
        case 55:
            keyCode = 128; // 7
            break;
        case 56:
            keyCode = 256; // 8
            break;
        case 57:
            keyCode = 512; // 9
            break;
        default:
            keyCode = 0;
            break;
    }
    return keyCode;
  }

  // ======================================================================== Resource Loading
  private static void loadStringTable(int index, byte[] data, byte[] offsetBytes) {
    textData[index] = data;
    short count = readShort(offsetBytes, 0);
    textOffsets[index] = new short[count];
    for (int i = 0; i < count; i++) {
      textOffsets[index][i] = readShort(offsetBytes, i + 1 << 1);
    }
  }

  private static void releaseStringTable(int index) {
    textOffsets[index] = null;
    textData[index] = null;
    System.gc();
  }

  // ======================================================================== Strings
  public static String getString(int table, int id) {
    if (table < 0 || table >= 5 || textData[table] == null) {
      return "";
    }
    if (id < 0 || id >= textOffsets[table].length) {
      return "";
    }
    int start = id == 0 ? 0 : textOffsets[table][id - 1] & 0xFFFF;
    int length;
    if ((length = (textOffsets[table][id] & 0xFFFF) - start - 1) == 0) {
      return "";
    }
    return new String(textData[table], start, length);
  }

  // ======================================================================== Byte Utilities
  private static int writeInt(byte[] buffer, int offset, int value) {
    buffer[offset++] = (byte) (value & 0xFF);
    buffer[offset++] = (byte) (value >>> 8 & 0xFF);
    buffer[offset++] = (byte) (value >>> 16 & 0xFF);
    buffer[offset++] = (byte) (value >>> 24 & 0xFF);
    return offset;
  }

  public static short readShort(byte[] data, int offset) {
    return (short) ((data[offset++] & 0xFF) | (data[offset] & 0xFF) << 8);
  }

  public static int readInt(byte[] data, int offset) {
    return data[offset++] & 0xFF | (data[offset++] & 0xFF) << 8 | (data[offset++] & 0xFF) << 16 | (data[offset] & 0xFF) << 24;
  }
}
