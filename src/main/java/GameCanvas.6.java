import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file is one section of a larger class that covers the whole game canvas. This section
// handles the minigame screen, the timer and banner drawing, the scene overlay, and clip regions.
// Members used here that are declared in other sections of the class:
//   private static void drawHeaderFooter(int, int)
//   public static void playSound(int)
//   private static void stopSound()
//   private static void loadLevel(int, int)
//   private static void pushScreen()
//   private static void startLevel(boolean)
//   public static int getVersion()
//   public static int abs(int)
//   public static String getString(int, int)
public final class GameCanvas extends Canvas
    implements Runnable {

    public static String version = "x.x.x";
	public static String STORE_NAME = "MI3";

    public static int screenMode;
    public static int phase;
    public static int subMode;
    public static int counter2;
    public static String stringTable[];
    public static int frameCounter = 0;
    public static boolean hidden = false;
    public static SpriteSheet font;
    public static SpriteSheet iconSprite;
    public static SpriteSheet sprites[];
    public static GameState camera;
    public static GameState player;
    public static int counter3 = 0;
    public static int dirtyFlags2 = -1;
    public static int frameFlags;
    public static Graphics screenGraphics;
    public static int difficulty;
    public static int difficulty2;
    public static int grade;
    public static int hintTimer;
    public static int animTimer;
    public static int cursorY;
    public static int charPos;
    public static int charLimit;
    public static SpriteSheet gameScene;
    public static SpriteSheet letterSprite;
    public static SpriteSheet digitSprite;
    public static int letterX[];
    public static int letterY[];
    public static int baseOffsets[];
    public static boolean letterVisible[];
    public static boolean initialized;
    public static SpriteSheet bonusScene;
    public static int pieceTypes[];
    public static int pieceRotations[];
    public static int edgeFlags[][];
    public static int slotFlags[];
    public static int lastKey;
    public static byte keyRepeat;
    public static String typedWord;
    public static String targetWords[];
    public static char pendingLetter;
    public static int pendingReset;
    public static int paintFlag;
    public static int bonusTimer;
    public static boolean slotSolved[];
    public static int introTimer;
    public static int endFlag;
    public static boolean lettersDirty;
    public static boolean wordDirty;
    public static int offsetX;
    public static int mapFlags;
    public static int dirtyFlags;
    public static int fadeTimer;
    public static int bannerHeight;
    public static int bannerState;
    public static int cameraLock;
    public static int animCounter;
    public static int healthTimer;
    public static int imageCount;
    public static byte imageIndex[];
    public static Image images[];
    public static boolean cameraLocked;
    public static int taskMode;
    public static Image background;
	public static Graphics bufferGraphics;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static int keyState;
    /**
     * One minigame frame: counts down, redraws only the buffer parts whose dirty flags are set,
     * composites to the screen, and checks the keypad letter against the selected word.
     */
    private static void updateMinigame2() {
        // The countdown stops once all 4 letters of a word are in, so a won round cannot also time
        // out.
        if(bonusTimer < 4) {
            counter3--;
        }
        if(counter3 < 0) {
            counter3 = 0;
            // introTimer < 0 means the round is still in play, so this runs once. endFlag 1 is
            // never decremented, because only values above 2 are, and it marks the round as lost
            // for the scene frame and the banner.
            if(introTimer < 0) {
                introTimer = 13;
                endFlag = 1;
                stopSound();
                playSound(4);
            }
        }
        if(introTimer > 0) {
            introTimer--;
        }
        if(initialized) {
            initialized = false;
            if(endFlag > 0) {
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
                // Letters are uppercase A–Z. Subtracting 65 ('A') gives the tile index, and each
                // letter takes 8 px starting at x = 50.
                letterSprite.paintTile(bufferGraphics, typedWord.charAt(letterIndex) - 65, 50 + 8 * letterIndex, 77, 0);
            }
            letterSprite.palette = 0;
            if(pendingLetter != 0 && bonusTimer < 4) {
                letterSprite.paintTile(bufferGraphics, pendingLetter - 65, 50 + 8 * typedWord.length(), 77, 0);
            }
            if(bonusTimer < 4) {
                gameScene.paintFrame(bufferGraphics, 23, 50 + 8 * typedWord.length(), 77, 0, 0, 0);
            }
        }
        // The frame and looping sound follow the time left, with thresholds at 225, 150 and 75
        // ticks. The last sound stops once counter3 reaches 0.
        if(bonusTimer == 4) {
            gameScene.paintFrame(bufferGraphics, 20, 64, 80, 0, 0, 0);
        } else if(counter3 > 225) {
            playSound(13);
            gameScene.paintAnimFrame(bufferGraphics, 3, counter3 % 10, 64, 80, 0, 0, 0);
        } else if(counter3 > 150) {
            playSound(13);
            gameScene.paintAnimFrame(bufferGraphics, 4, counter3 % 5, 64, 80, 0, 0, 0);
        } else if(counter3 > 75) {
            playSound(14);
            gameScene.paintAnimFrame(bufferGraphics, 1, counter3 % 5, 64, 80, 0, 0, 0);
        } else {
            if(counter3 > 0) {
                playSound(15);
            }
            gameScene.paintAnimFrame(bufferGraphics, 2, counter3 % 3, 64, 80, 0, 0, 0);
        }
        if(wordDirty) {
            wordDirty = false;
            // The three slots sit at x = 7, 49 and 91. The selected slot gets a second outline one
            // pixel outside the first.
            for(int slot = 0; slot < 3; slot++) {
                bufferGraphics.setColor(52925);
                if(slot == pendingReset) {
                    bufferGraphics.setColor(16777215);
                    letterSprite.palette = 3;
                    bufferGraphics.drawRect((21 + slot * 42 - 16 + 2) - 3 + 2, 40, 33, 12);
                } else if(!slotSolved[slot]) {
                    bufferGraphics.setColor(16711680);
                    letterSprite.palette = 2;
                } else {
                    bufferGraphics.setColor(52925);
                    letterSprite.palette = 3;
                }
                bufferGraphics.drawRect(21 + slot * 42 - 16 + 2, 41, 31, 10);
                for(int charIndex = 0; charIndex < targetWords[slot].length(); charIndex++) {
                    if(!slotSolved[slot]) {
                        letterSprite.palette = 2;
                    } else if(slot == pendingReset && charIndex == bonusTimer || slotSolved[slot] && charIndex == 0 && bonusTimer == 0) {
                        letterSprite.palette = 0;
                    } else {
                        letterSprite.palette = 3;
                    }
                    letterSprite.paintTile(bufferGraphics, targetWords[slot].charAt(charIndex) - 65, 2 + (21 + slot * 42 - 16 + 2) + 7 * charIndex, 43, 0);
                }

            }

        }
        // Background buffer first (anchor 20 is TOP | LEFT), then the scene frame, cursor and
        // timer on top.
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.drawImage(background, 0, 0, 20);
        if(endFlag == -1 && introTimer >= 0) {
            gameScene.paintFrame(screenGraphics, 22, 64, 80, 0, 0, 0);
        } else {
            gameScene.paintFrame(screenGraphics, 21, 64, 80, 0, 0, 0);
        }
        if(introTimer < 0) {
            // The cursor under the next letter changes colour every 2 ticks.
            if(counter3 % 4 < 2) {
                screenGraphics.setColor(608065);
            } else {
                screenGraphics.setColor(16777215);
            }
            screenGraphics.drawLine(50 + 8 * typedWord.length(), 86, 50 + 8 * typedWord.length() + 5, 86);
        }
        drawTimer(300, 12, false);
        // Keeps the rings out of the top 26 rows and the bottom 16.
        screenGraphics.setClip(0, 26, 128, 118);
        if(introTimer >= 0) {
            if(endFlag == -1) {
                screenGraphics.setColor(516354);
            } else {
                screenGraphics.setColor(13632515);
            }
            // The ring grows faster as time runs low (20, 26, 33, 40 px a frame). Its diameter
            // wraps from above 350 back to 70.
            offsetX += 20;
        } else if(counter3 > 225) {
            screenGraphics.setColor(516354);
            offsetX += 20;
        } else if(counter3 > 150) {
            screenGraphics.setColor(516354);
            offsetX += 26;
        } else if(counter3 > 75) {
            screenGraphics.setColor(13632515);
            offsetX += 33;
        } else {
            screenGraphics.setColor(13632515);
            offsetX += 40;
        }
        if(offsetX > 350) {
            offsetX = 70;
        }
        // The second circle is 2 px wider and 1 px further out on each side, which makes a ring 2
        // px thick.
        screenGraphics.drawArc(64 - (offsetX >> 1) - 1, 80 - (offsetX >> 1) - 1, offsetX, offsetX, 0, 360);
        screenGraphics.drawArc(64 - (offsetX >> 1) - 2, 80 - (offsetX >> 1) - 2, offsetX + 2, offsetX + 2, 0, 360);
        // Number keys cycle through their letters as on a phone keypad
        if(keyState != 0 && introTimer < 0) {
            int slot = -1;
            int cycle = 3;
            int baseChar = 65;
            if((keyState & 4) != 0) {
                slot = 0;
                baseChar = 65;
            } else if((keyState & 8) != 0) {
                slot = 1;
                baseChar = 68;
            } else if((keyState & 0x10) != 0) {
                slot = 2;
                baseChar = 71;
            } else if((keyState & 0x20) != 0) {
                slot = 3;
                baseChar = 74;
            } else if((keyState & 0x40) != 0) {
                slot = 4;
                baseChar = 77;
            } else if((keyState & 0x80) != 0) {
                slot = 5;
                baseChar = 80;
                // This group and the W–Z group hold four letters; the others hold three.
                cycle = 4;
            } else if((keyState & 0x100) != 0) {
                slot = 6;
                baseChar = 84;
            } else if((keyState & 0x200) != 0) {
                slot = 7;
                baseChar = 87;
                cycle = 4;
            }
            if(slot >= 0) {
                lettersDirty = true;
                // A different key starts at its first letter. The same key again steps to the next
                // letter and wraps after cycle letters (D, E, F, D for the D–F key).
                if(keyState != lastKey) {
                    keyRepeat = 0;
                } else {
                    keyRepeat = (byte) ((keyRepeat + 1) % cycle);
                }
                pendingLetter = (char) (baseChar + keyRepeat);
                lastKey = keyState;
            }
        }
        // Only before the first letter is typed: a letter equal to the first letter of a
        // still-selectable word selects that slot.
        if(bonusTimer == 0) {
            for(int slot = 0; slot < 3; slot++) {
                if(slotSolved[slot] && pendingLetter == targetWords[slot].charAt(0)) {
                    pendingReset = slot;
                }
            }
        }
        // A letter is taken as soon as key cycling lands on the expected one; there is no confirm
        // key. For a target C, pressing the A–C key gives A, then B, then C, and C is taken.
        // Taking a letter clears the key memory, so the next press starts a new cycle.
        if(counter3 > 0 && pendingReset >= 0 && bonusTimer < 4 && pendingLetter == targetWords[pendingReset].charAt(bonusTimer)) {
            typedWord = new StringBuffer().append(typedWord).append(pendingLetter).toString();
            bonusTimer++;
            wordDirty = true;
            pendingLetter = 0;
            keyRepeat = 0;
            lastKey = 0;
            if(bonusTimer == 4) {
                // A finished word wins only in the slot chosen by paintFlag. A finished word in
                // any other slot is drawn with palette 2 and can no longer be selected, typing
                // restarts, and endFlag 22 shows the alternate header for 20 frames.
                if(paintFlag == pendingReset) {
                    // The banner in drawBanner appears only once introTimer is below 13. So a win
                    // plays 20 frames of the success scene first, while a timeout (13) shows the
                    // banner at once.
                    introTimer = 33;
                    endFlag = -1;
                    stopSound();
                    playSound(5);
                } else {
                    initialized = true;
                    lettersDirty = true;
                    wordDirty = true;
                    endFlag = 22;
                    slotSolved[pendingReset] = false;
                    pendingReset = -1;
                    bonusTimer = 0;
                    pendingLetter = 0;
                    typedWord = "";
                }
            }
        }
        // endFlag above 2 counts down once a frame. At 2 it forces a full redraw and returns to
        // normal play (-1).
        if(endFlag > 2) {
            endFlag--;
        }
        if(endFlag == 2) {
            initialized = true;
            lettersDirty = true;
            wordDirty = true;
            endFlag = -1;
        }
        if((keyState & 0x8000) != 0) {
            resetGame();
            return;
        }
        // Drawn last so the banner lies over the scene, rings and timer.
        if(drawBanner()) {
            return;
        }
    }

    /**
     * Builds three 4-letter words from A–Z, picks the winning slot and resets all round state. It
     * must run before updateMinigame2, including after releaseResources nulls these fields.
     */
    private static void prepareMinigame() {
        try {
            typedWord = new String();
            targetWords = new String[3];
            slotSolved = new boolean[3];
            for(int slot = 0; slot < 3; slot++) {
                slotSolved[slot] = true;
                targetWords[slot] = new String();
                for(int charIndex = 0; charIndex < 4; charIndex++) {
                    char letter = (char) (65 + getVersion() % 26);
                    // Reject a first letter within 3 of an earlier word's first letter and retry
                    // the same position. No keypad letter group spans more than 4 letters (P–S,
                    // W–Z), so every word starts on a different key, and at most one slot can
                    // match a typed first letter.
                    if(charIndex == 0 && (slot - 1 >= 0 && abs(letter - targetWords[slot - 1].charAt(0)) < 4 || slot - 2 >= 0 && abs(letter - targetWords[slot - 2].charAt(0)) < 4)) {
                        charIndex--;
                    } else {
                        targetWords[slot] = new StringBuffer().append(targetWords[slot]).append(letter).toString();
                    }
                }

            }

            offsetX = 70;
            lettersDirty = true;
            initialized = true;
            wordDirty = true;
            lastKey = 0;
            endFlag = -1;
            pendingLetter = 0;
            pendingReset = -1;
            // Index of the one slot whose word wins.
            paintFlag = getVersion() % 3;
            bonusTimer = 0;
            // -1 means still playing. A non-negative value is the end countdown.
            introTimer = -1;
            // Time in ticks. At difficulty 0 this is 300, which drawTimer (12 ticks a second)
            // shows as 00:25. Difficulty 1 gives 250, shown as 00:20.
            counter3 = 1500 / (5 + difficulty);
            playSound(44);
            return;
        }
        catch(Exception e) {
            System.out.println("PrepareMinigameHack()");
            e.printStackTrace();
        }
    }

    /**
     * Draws counter3 as mm:ss at scale ticks a second, plus a bar of slots.
     */
    private static void drawTimer(int mode, int scale, boolean compact) {
        // Layout for the full-width timer. Compact mode moves it right and uses an 11-slot bar.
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
        // seconds are left. The digits then use palette 1, and with a negative mode they skip
        // every even tick so they blink.
        if(counter3 / (600 * scale) == 0 && counter3 / (60 * scale) % 10 == 0 && counter3 % (60 * scale) / (10 * scale) == 0) {
            if((counter3 & 1) == 0 && mode < 0) {
                return;
            }
            digitSprite.palette = 1;
        } else {
            digitSprite.palette = 0;
        }
        // Digits come from the tick count: with scale 12 and counter3 = 300 they are 0, 0, 2 and
        // 5, drawn as 00:25.
        digitSprite.paintFrame(screenGraphics, counter3 / (600 * scale), minutesX, timerY, 0, 0, 0);
        digitSprite.paintFrame(screenGraphics, counter3 / (60 * scale) % 10, minutesOnesX, timerY, 0, 0, 0);
        // The colon shows for the first half of each second, ticks 0–5 of 12 with scale 12.
        if(counter3 % scale < scale >> 1) {
            digitSprite.paintFrame(screenGraphics, 10, colonX, timerY, 0, 0, 0);
        }
        digitSprite.paintFrame(screenGraphics, counter3 % (60 * scale) / (10 * scale), secondsTensX, timerY, 0, 0, 0);
        digitSprite.paintFrame(screenGraphics, counter3 % (10 * scale) / scale, secondsOnesX, timerY, 0, 0, 0);
        for(int index = 0; index < slotCount; index++) {
            // Each bar slot stands for mode / slotCount ticks (300 / 21 = 14), so 300 ticks fill
            // all 21 slots. mode must be at least slotCount in magnitude, or this divides by zero.
            if(index < counter3 / (mode / slotCount)) {
                digitSprite.paintFrame(screenGraphics, 11, barStartX + index * 6, barY, 0, 0, 0);
            } else {
                digitSprite.paintFrame(screenGraphics, 12, barStartX + index * 6, barY, 0, 0, 0);
            }
        }

    }

    private static boolean drawBanner() {
        // The banner flashes every 2 frames between a dark strip and a coloured one. endFlag -1
        // here means the word was solved.
        if(introTimer < 13 && introTimer >= 0) {
            screenGraphics.setClip(0, 0, 128, 160);
            if(endFlag == -1) {
                if((introTimer & 3) < 2) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 66, 128, 28);
                    screenGraphics.setColor(7238);
                    screenGraphics.drawLine(0, 66, 128, 66);
                    screenGraphics.drawLine(0, 93, 128, 93);
                    iconSprite.palette = 1;
                } else {
                    screenGraphics.setColor(1638144);
                    screenGraphics.fillRect(0, 66, 128, 28);
                    screenGraphics.setColor(42240);
                    screenGraphics.drawLine(0, 66, 128, 66);
                    screenGraphics.drawLine(0, 93, 128, 93);
                    iconSprite.palette = 3;
                }
                iconSprite.paintTextBox(screenGraphics, getString(2, 103), 64, 80, 128, 3);
            } else {
                if((introTimer & 3) < 2) {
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
                iconSprite.palette = 2;
                iconSprite.paintTextBox(screenGraphics, getString(2, 104), 64, 80, 128, 3);
            }
        }
        // true tells the caller the level has been left and nothing more should run this frame.
        if(introTimer == 0) {
            startLevel(endFlag == -1);
            return true;
        }
        return false;
    }

    /**
     * Drops every minigame and puzzle reference so the heap can reclaim it.
     */
    private static void releaseResources() {
        gameScene = null;
        digitSprite = null;
        letterSprite = null;
        letterX = null;
        letterY = null;
        baseOffsets = null;
        letterVisible = null;
        typedWord = null;
        targetWords = null;
        slotSolved = null;
        bonusScene = null;
        pieceTypes = null;
        pieceRotations = null;
        edgeFlags = (int[][]) null;
        slotFlags = null;
        System.gc();
    }

    private static void resetGame() {
        stopSound();
        pushScreen();
        // Save the current phase in counter2 before it is replaced by 17; swapping these two lines
        // would save 17.
        counter2 = phase;
        phase = 17;
        loadLevel(7, 1);
        dirtyFlags2 = -1;
    }

    public static void setHint(int hint) {
        cameraLock = hint;
        // OR with 0xffffffff sets all 32 flags, so the hint panel (bit 0) and every bottom HUD
        // part are redrawn. clearHint sets only the low 16, which repaints the top strip.
        dirtyFlags |= 0xffffffff;
    }

    public static void clearHint() {
        // -1 means no hint. The overlay and updateClipRegion then use the full area from y 10.
        cameraLock = -1;
        dirtyFlags |= 0xffff;
    }

    private static void drawSceneOverlay() {
        screenGraphics.setClip(0, 0, 128, 160);
        if(bannerState != 0) {
            if(bannerState == 1) {
                // bannerState 1 grows the bars one step a frame up to 3 (24 px), and 2 holds them.
                // 3 shrinks them to 0 and marks the high 16 flags dirty on each step, so the HUD
                // is repainted as the bars retreat.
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
                // With a hint panel open, the top bar starts under it at y 43 and loses 33 px (43
                // - 10). At full height 24 - 33 < 0, so no top bar is drawn.
                if(cameraLock != -1) {
                    height -= 33;
                    top = 43;
                }
                if(height > 0) {
                    screenGraphics.fillRect(0, top, 128, height);
                }
            }
        }
        if(player.modeId == 18954) {
            SpriteSheet sprite = sprites[17];
            animCounter--;
            if((dirtyFlags & 0x10000) != 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 10);
                screenGraphics.fillRect(0, 131, 128, 29);
                font.palette = 1;
                if(player.stats[5] == 1) {
                    sprite.paintFrame(screenGraphics, 7, 12, 155, 0, 0, 0);
                    font.paintString(screenGraphics, "0", 33, 154, 36);
                    font.paintString(screenGraphics, "0", 37, 154, 36);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawLine(37, 149, 37, 151);
                    screenGraphics.setColor(65280);
                } else
                    if(player.stats[5] == 2) {
                        sprite.paintFrame(screenGraphics, 6, 12, 155, 0, 0, 0);
                        font.paintString(screenGraphics, new StringBuffer().append("").append(player.stats[13]).toString(), 33, 154, 36);
                    } else
                        if(player.stats[5] == 4) {
                            sprite.paintFrame(screenGraphics, 8, 12, 155, 0, 0, 0);
                            font.paintString(screenGraphics, new StringBuffer().append("").append(player.stats[14]).toString(), 33, 154, 36);
                        } else
                            if(player.stats[5] == 8) {
                                sprite.paintFrame(screenGraphics, 5, 12, 155, 0, 0, 0);
                            }
                sprite.paintFrame(screenGraphics, 9, 128, 160, 0, 0, 0);
                font.palette = 3;
                font.paintString(screenGraphics, getString(2, 23 + difficulty2), 61, 144, 36);
            }
            if((dirtyFlags & 0x20000) != 0) {
                int filled = 0;
                // 25 segments cover 0–100 health, and any health above 0 shows at least one: 3 *
                // 25 / 100 = 0 is raised to 1, while 100 fills all 25.
                if((filled = player.health * 25 / 100) == 0 && player.health > 0) {
                    filled = 1;
                }
                int bar;
                for(bar = 0; bar < filled; bar++) {
                    sprite.paintFrame(screenGraphics, 3, 61 + bar * 2, 153, 0, 0, 0);
                }

                // Starts after the last filled segment and paints the rest empty.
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
            if(cameraLock != -1 && (dirtyFlags & 1) != 0) {
                screenGraphics.setColor(2826511);
                screenGraphics.fillRect(0, 0, 128, 43);
                screenGraphics.setColor(6112796);
                screenGraphics.drawLine(0, 41, 128, 41);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 42, 128, 42);
                font.palette = 3;
                // Non-negative cameraLock indexes string table 3. Negative values other than -1
                // index table 2 by their negation.
                if(cameraLock >= 0) {
                    font.paintTextBox(screenGraphics, getString(3, cameraLock), 22, 21, 102, 6);
                } else {
                    font.paintTextBox(screenGraphics, getString(2, -cameraLock), 22, 21, 102, 6);
                }
                sprites[14].paintTile(screenGraphics, 5, 6, 13, 0);
            }
            // Flags are used up each frame, and returning skips the other HUD mode.
            dirtyFlags = 0;
            return;
        }
        if(player.modeId == 20510) {
            SpriteSheet sprite = sprites[18];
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
                // Pads to two digits, so 7 is drawn as "07".
                if(player.stats[21] < 10) {
                    font.paintString(screenGraphics, new StringBuffer().append("0").append(player.stats[21]).toString(), 20, 154, 36);
                } else {
                    font.paintString(screenGraphics, new StringBuffer().append("").append(player.stats[21]).toString(), 20, 154, 36);
                }
                font.paintString(screenGraphics, new StringBuffer().append("").append(player.stats[22]).toString(), 101, 154, 33);
            }
            if((dirtyFlags & 0x20000) != 0) {
                if(player.health > 20) {
                    // Health 100 gives frame 1, and health 21 gives 79 / 17 + 1 = 5.
                    int frame = (100 - player.health) / 17;
                    // While mapFlags counts down, odd values show the frame for fadeTimer, the
                    // health before the change, so the bar flickers between the old and new
                    // values.
                    if(abs(mapFlags) % 2 < 1) {
                        sprite.paintFrame(screenGraphics, 1 + frame, 64, 154, 0, 0, 0);
                    } else {
                        sprite.paintFrame(screenGraphics, 1 + (100 - fadeTimer) / 17, 64, 154, 0, 0, 0);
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
            // Return early so fadeTimer keeps the old health until the flicker ends.
            if(mapFlags > 0) {
                mapFlags--;
                dirtyFlags = 0x20000;
                return;
            }
            // Health 1–20 keeps this section dirty, so frames 6 and 7 keep alternating every 2
            // frames. At 0, frame 6 stays.
            if(player.health > 0 && player.health <= 20) {
                dirtyFlags = 0x20000;
            } else {
                dirtyFlags = 0;
            }
            fadeTimer = player.health;
        }
    }

    private static void drawFrame(Graphics graphics, int index, int x, int y) {
        if(index < 0 || index > imageCount) {
            return;
        }
        int imageId;
        // The mask gives 0–255, and 255 marks an entry with no image.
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
        // The default area is y 10–130. With the camera locked and taskMode 0 it narrows to y
        // 39–120.
        if(cameraLocked && taskMode == 0) {
            top = 39;
            height = 82;
        }
        if(cameraLock != -1 && top < 43) {
            // The hint panel moves the top down to 43 but keeps the bottom edge: top 10 with
            // height 121 becomes top 43 with height 88.
            height = (height + top) - 43;
            top = 43;
        }
        if(bannerHeight > 0) {
            if(clipY < 10 + bannerHeight * 8) {
                clipY = 10 + bannerHeight * 8;
            }
            if(clipY + clipHeight > 131 - bannerHeight * 8) {
                clipHeight = (131 - bannerHeight * 8) - clipY;
            }
        }
        clipX = 0;
        clipY = top;
        clipWidth = 128;
        clipHeight = height;
    }
}
