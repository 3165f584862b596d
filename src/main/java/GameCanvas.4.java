import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static String STORE_NAME = "MI3";
    public static int loadStep;
    public static int screenMode;
    public static int lastState;
    public static int frameCounter = 0;
    public static int levelCount;
    public static Sprite font;
    public static Sprite iconSprite;
    public static Sprite[] sprites;
    public static Sprite menuPanel;
    public static GameState camera;
    public static GameState player;
    public static int flashTimer;
    public static int mode;
    public static int counter3 = 0;
    public static int dirtyFlags2 = -1;
    public static int lastKey2;
    public static Graphics screenGraphics;
    public static int loadStep2 = -1;
    public static int[] levelFlags = new int[8];
    public static int currentLevel = -1;
    public static int lives;
    public static int difficulty;
    public static int level;
    public static int difficulty2;
    public static int pageIndex;
    public static int optionIndex;
    public static int cameraMinX;
    public static int attemptCount;
    public static int missCount;
    public static int totalShots;
    public static int hitShots;
    public static int boardLeft;
    public static int boardTop;
    public static int penalty;
    /**
     * Ten slots plus index 10, which drawScoreScreen fills with the sum of the first lives scores.
     */
    public static int[] bestScores = new int[11];
    /**
     * Ten slots plus index 10, which drawScoreScreen fills with the lowest of all ten grades.
     */
    public static byte[] bestGrades = new byte[11];
    public static int cursorX;
    public static int grade;
    public static int animTimer;
    /**
     * Indexed by (level + 9) % 10, so level 1 reads entry 0 and level 0 reads entry 9.
     */
    public static int[] menuStyles = {3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
    public static boolean gameOver = false;
    public static int charPos;
    public static int configBits;
    public static boolean newRecord;
    private static String pendingMessage;
    private static long messageDuration;
    private static long messageStart;
    public static Sprite introScene;
    public static Sprite gameScene;
    public static Sprite minigameScene;
    public static Sprite letterSprite;
    public static Sprite digitSprite;
    public static int[] letterX;
    public static int[] letterY;
    public static int[] baseOffsets;
    public static boolean[] letterVisible;
    public static int cursor;
    public static int maskScore;
    public static int fadeLevel;
    public static int delayTimer;
    public static boolean initialized;
    public static boolean maskDone;
    public static boolean maskStarted;
    public static int countdown;
    public static int blinkCounter;
    public static final int[][] maskTable;
    public static Sprite bonusScene;
    public static int introTimer;
    public static int loadIndex;
    public static int animFrame2;
    public static int pendingEvent;
    public static int[] levelSettings;
    public static Image background;
    public static Graphics bufferGraphics;
    public static int pointerY;
    public static int pointerX;
    public static int heldKeys;
    public static int keyState;

    private static void drawResultsScreen() {
        frameCounter++;

        // Maps level 1..10 to 0..9 and level 0 to 9, e.g. level 3 gives 2.
        int levelIndex = (level + 10 - 1) % 10;
        int style = menuStyles[levelIndex];

        // Frame 1 composes the whole table into the buffer once; later frames only blit it and
        // blink the grade.
        if (frameCounter == 1) {
            if (handleMissingResources()) {
                return;
            }

            drawScreenFrame(61, 58, 49, 45);

            if (style == 1) {
                font.colorMode = 0;
                drawLabelRow(bufferGraphics, 37, getString(2, 62), 1000 * (1 + levelIndex));
                // Requires attemptCount + missCount > 0. Example: cameraMinX 3 of 4 gives 75% and
                // 1000 * 20 * 3 / 4 = 15000 points.
                drawLabelRow(bufferGraphics, 45, new StringBuffer().append(getString(2, 70)).append(" ").append(100 * cameraMinX / (attemptCount + missCount)).append("%").toString(), 1000 * 20 * cameraMinX / (attemptCount + missCount));
                drawLabelRow(bufferGraphics, 53, new StringBuffer().append(getString(2, 73)).append(" ").append(player.stats[21]).toString(), 100 * player.stats[21]);
                drawLabelRow(bufferGraphics, 61, new StringBuffer().append(getString(2, 74)).append(" ").append(player.stats[22]).toString(), 1000 * player.stats[22]);
                drawLabelRow(bufferGraphics, 69, new StringBuffer().append(getString(2, 67)).append(" ").append(penalty).toString(), -2000 * penalty);
                font.drawText(bufferGraphics, getString(2, difficulty + 30), 8, 85, 20);
                font.drawText(bufferGraphics, getString(2, difficulty + 33), 120, 85, 24);
            } else {
                font.colorMode = 0;
                drawLabelRow(bufferGraphics, 37, getString(2, 62), 1000 * (1 + levelIndex));
                // Same ratio as the other style but weighted 10000 instead of 20000.
                drawLabelRow(bufferGraphics, 45, new StringBuffer().append(getString(2, 70)).append(" ").append(100 * cameraMinX / (attemptCount + missCount)).append("%").toString(), 1000 * 10 * cameraMinX / (attemptCount + missCount));
                // With no shots the row counts as 100% and the full 20000, which also avoids
                // dividing by zero.
                if (totalShots > 0) {
                    drawLabelRow(bufferGraphics, 53, new StringBuffer().append(getString(2, 71)).append(" ").append(100 * hitShots / totalShots).append("%").toString(), 1000 * 20 * hitShots / totalShots);
                } else {
                    drawLabelRow(bufferGraphics, 53, new StringBuffer().append(getString(2, 71)).append(" ").append("100%").toString(), 1000 * 20);
                }
                drawLabelRow(bufferGraphics, 61, new StringBuffer().append(getString(2, 72)).append(" ").append(boardLeft).toString(), boardLeft * 300);
                drawLabelRow(bufferGraphics, 69, new StringBuffer().append(getString(2, 67)).append(" ").append(penalty).toString(), -2000 * penalty);
                font.drawText(bufferGraphics, getString(2, difficulty + 30), 8, 85, 20);
                font.drawText(bufferGraphics, getString(2, difficulty + 33), 120, 85, 24);
            }

            drawLabelRow(bufferGraphics, 101, getString(2, 68), cursorX);

            bufferGraphics.setColor(0x5B90D0);
            bufferGraphics.drawLine(8, 99, 120, 99);
            bufferGraphics.drawLine(8, 99 + 11, 120, 99 + 11);
            dirtyFlags2 = -1;
        }

        // Runs only after frame 1 has read player.stats; from here player and camera are null, so
        // nothing later on this screen may touch them.
        if (frameCounter == 2) {
            sprites = null;
            player = null;
            GameState.tileSheet = null;
            GameState.tileData = null;
            camera = null;
            System.gc();
        }
        dirtyFlags2 = 0;
        screenGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Grade text shows for 8 frames out of every 16.
        if (frameCounter % 16 < 8) {
            iconSprite.colorMode = 3;
            if (newRecord) {
                iconSprite.drawText(screenGraphics, getString(2, 69), 64, 115, Graphics.HCENTER | Graphics.TOP);
                iconSprite.drawText(screenGraphics, getString(2, 82 + grade), 64, 121 + 5, Graphics.HCENTER | Graphics.TOP);
            } else {
                iconSprite.drawText(screenGraphics, getString(2, 82 + grade), 64, 115 + 6, Graphics.HCENTER | Graphics.TOP);
            }
        }

        if ((keyState & 0x14020) != 0) {
            if (level == 0) {
                // Level 0 unwinds every pushed screen, then shows a message with no timeout that
                // returns to state 6.
                while (currentLevel >= 0) {
                    popScreen();
                }
                startMessage(getString(2, 108), -1L, 6);
            } else {
                // Level and difficulty are copied before popScreen so screen 33 can start from
                // them; frameCounter 0 makes it compose its first frame.
                pageIndex = level;
                optionIndex = difficulty2;
                popScreen();
                screenMode = 33;
                frameCounter = 0;
            }
        }
    }

    private static void drawMenuScreen() {
        frameCounter++;

        if (frameCounter == 1) {
            if (handleMissingResources()) {
                return;
            }

            int frame = -1;
            int animation = -1;
            int labelIndex = -1;

            // Levels outside 1..4 leave frame and labelIndex at -1, so strings 39 and 49 are used.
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

                // The shift binds after the subtraction, so the whole difference is halved, e.g.
                // Sprite.height 10 gives y = 56 + 47.
                menuPanel.draw(bufferGraphics, frame, 64, 56 + (110 - Sprite.height - 6 >> 1), 0, 0, 0);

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
                iconSprite.colorMode = 3;
                iconSprite.drawText(bufferGraphics, getString(2, labelIndex), 63, 28 + (110 - Sprite.height - 6 >> 1), 110, 3);
            } else {
                // Positions are 8.8 fixed point: 20 * 256 is 20 pixels. Levels other than 1, 5 and
                // 7 pass -1 to setAnimation and use strings 43 and 46.
                player.posX = 0;
                player.posY = 0;
                player.flags &= ~0x18001;
                camera.posY = 0;

                switch (level) {
                    case 1:
                        animation = 101;
                        labelIndex = 0;
                        camera.posX = 20 * 256;
                        camera.posY = 88 * 256;
                        break;
                    case 5:
                        animation = 93;
                        labelIndex = 1;
                        camera.posX = 88 * 256;
                        camera.posY = 88 * 256;
                        break;
                    case 7:
                        animation = 57;
                        labelIndex = 2;
                        camera.posX = 110 * 256;
                        camera.posY = 88 * 256;
                        break;
                }
                player.setAnimation(animation);
                drawScreenFrame(88, 44 + labelIndex, 49, 45);
                drawMenuLabel(47 + labelIndex);
            }
        }

        // Mode 31 narrows the clip each frame, so it is widened again before the full background
        // blit.
        screenGraphics.setClip(0, 0, 128, 128 + 32);
        screenGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (screenMode == 31) {
            screenGraphics.setClip(19, 12, 110, 55);
            // Whenever the player is at rest it is parked 10 pixels above the origin.
            if (player.velX == 0 && player.velY == 0) {
                player.posX = 0;
                player.posY = -10 * 256;
            }

            int style;

            // Style 2 shows frame 0; every other style sets frame -1.
            if ((style = menuStyles[(level + 10 - 1) % 10]) == 2) {
                player.sprite.frame = 0;
            } else {
                player.sprite.frame = -1;
            }
            player.draw(screenGraphics);
            player.update();
        }
        // Level 1 steps through 31, 30 and 32 before 19; every other case goes straight to 19.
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

        // Leaving blanks the buffer to black so the next screen does not start over this table.
        if ((keyState & 0x8000) != 0) {
            popScreen();
            dirtyFlags2 = -1;
            bufferGraphics.setClip(0, 0, 128, 128 + 32);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 128, 128 + 32);
            return;
        } else if (frameCounter == 1) {
            drawScreenFrame(59, -1, 42, 49);

            // The total is rebuilt from zero each time frame 1 draws.
            bestScores[10] = 0;
            font.colorMode = 0;
            font.drawText(bufferGraphics, getString(2, 27), 8, 30 + 1, 20);
            font.drawText(bufferGraphics, getString(2, 28), 56, 30 + 1, 17);
            font.drawText(bufferGraphics, getString(2, 29), 109, 30 + 1, 24);

            for (int i = 0; i < 10; i++) {
                // Only the first lives slots hold entries; the rest are greyed with string 77.
                if (i < lives) {
                    bestScores[10] += bestScores[i];
                    font.colorMode = 0;
                    font.drawText(bufferGraphics, Integer.toString(i + 1), 8, 42 + 1 + i * 8, 20);
                    font.drawText(bufferGraphics, new StringBuffer().append("").append(bestScores[i]).toString(), 69, 42 + 1 + i * 8, 24);
                    font.drawText(bufferGraphics, getString(2, 82 + bestGrades[i]), 120, 42 + 1 + i * 8, 24);
                } else {
                    font.colorMode = 4;
                    font.drawText(bufferGraphics, Integer.toString(i + 1), 8, 42 + 1 + i * 8, 20);
                    font.drawText(bufferGraphics, getString(2, 77), 56, 42 + 1 + i * 8, 17);
                }
            }

            // Starts at 5 and takes the minimum over all ten slots, including those at or beyond
            // lives.
            bestGrades[10] = 5;
            for (int i = 0; i < 10; i++) {
                if (bestGrades[i] < bestGrades[10]) {
                    bestGrades[10] = bestGrades[i];
                }
            }

            font.colorMode = 0;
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
            // lastState keeps the current mode so loading can come back to it; load steps 5 and 6
            // are not restarted.
            lastState = screenMode;
            if (loadStep2 != 6 && loadStep2 != 5) {
                loadStep2 = 0;
            }
            screenMode = 37;
            return true;
        }

        return false;
    }

    private static void drawMenuLabel(int labelId) {
        font.align = 0;
        font.colorMode = 0;
        // Text sits Sprite.height + 6 pixels above y 148, with the rule 10 pixels higher.
        font.drawText(bufferGraphics, getString(2, labelId), 8, 148 - Sprite.height - 6, 110, 36);
        bufferGraphics.setColor(0x5B90D0);
        bufferGraphics.drawLine(8, 138 - Sprite.height - 6, 8 + 108, 138 - Sprite.height - 6);
    }

    private static void startMessage(String message, long duration, int nextState) {
        pendingMessage = message;
        messageDuration = duration;
        // -1 makes the timer start on the first frame that is actually shown.
        messageStart = -1;
        lastState = nextState;

        frameCounter = 0;

        // A negative duration selects mode 21, which waits for a key; otherwise mode 20 ends on
        // time or key.
        if (duration < 0) {
            screenMode = 21;
            dirtyFlags2 = -1;
        } else {
            screenMode = 20;
            dirtyFlags2 = 1;
        }
    }

    private static void runTransition() {
        long currentTime;

        // Bit 2 requests a single redraw and is cleared first; bit 1 below redraws on every frame.
        if ((dirtyFlags2 & 2) != 0) {
            dirtyFlags2 &= ~2;
            drawScene(true, frameCounter);
        }

        if (messageStart < 0) {
            screenGraphics.setColor(0xAA3333);

            for (int i = -160; i < 128; i += 2) {
                screenGraphics.drawLine(i, 0, i + 160, 160);
            }
        }

        if ((dirtyFlags2 & 1) != 0) {
            drawScene(true, frameCounter);
        }

        currentTime = System.currentTimeMillis();

        if (messageStart < 0) {
            messageStart = currentTime;
        }

        // && binds tighter than ||: a key ends the message only after 1000 ms, the timeout ends it
        // regardless.
        if (keyState != 0 && currentTime - messageStart >= 1000 || currentTime - messageStart >= messageDuration) {
            screenMode = lastState;
            dirtyFlags2 = -1;
        }
    }

    private static void drawMessageScreen() {
        frameCounter++;

        if (frameCounter == 1) {
            bufferGraphics.setClip(0, 0, 128, 128 + 32);
            drawScreenFrame(61, -1, 49, 45);
            iconSprite.colorMode = 3;
            iconSprite.drawText(bufferGraphics, pendingMessage, 64, 80, 126 - 16, 3);
            drawSoftKeys(bufferGraphics, 49, 45);
            screenGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Any nonzero dirty value forces one more blit and is then cleared.
        if (dirtyFlags2 != 0) {
            screenGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            dirtyFlags2 = 0;
        }

        if ((keyState & 0x14020) != 0) {
            screenMode = lastState;
            dirtyFlags2 = -1;
            frameCounter = 0;
        }
    }

    public static void goToScreen(int nextScreen) {
        // currentLevel must be 0..7 here. Positions are shifted from 8.8 fixed point to whole
        // pixels before saving.
        if (levelFlags[currentLevel] != 8) {
            saveCheckpoint(player.posX >> 8, player.posY >> 8, (player.flags & 1) != 0, pendingEvent);
            clearLists();
            System.gc();
        }

        screenMode = nextScreen;
        frameCounter = 0;
    }

    private static void drawTransitionFrame() {
        frameCounter++;

        // Runs on a full redraw, for the first 12 frames, and on every frame in mode 26.
        if (dirtyFlags2 == -1 || (frameCounter < 13) || screenMode == 26) {

            // Refreshes the scene under the closing bars only in frames 1..3 of a full redraw.
            if (dirtyFlags2 == -1 && (frameCounter < 4) && levelFlags[currentLevel] != 8) {
                updateView();
                drawSceneOverlay();
            }

            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 128, 160);

            if (frameCounter < 4) {
                // Equals 26 * frameCounter: heights 26, 52, 78 and widths 20, 41, 62, leaving a
                // 4x4 hole at x 62, y 78 on frame 3.
                int barHeight = 26 * 3 * frameCounter / 3;
                int barWidth = 62 * frameCounter / 3;

                screenGraphics.fillRect(0, 0, 128, barHeight);
                screenGraphics.fillRect(0, 160 - barHeight, 128, barHeight);

                screenGraphics.fillRect(0, barHeight, barWidth, 160 - barHeight * 2);
                screenGraphics.fillRect(128 - barWidth, barHeight, barWidth, 160 - barHeight * 2);

                dirtyFlags2 = 0;

                stopSound();

            } else if (frameCounter < 7) {
                screenGraphics.fillRect(0, 0, 128, 160);
                screenGraphics.setColor(0xFFFFFF);
                // Frames 4..6: the dot sits where the hole closed and shifts by frameCounter % 3.
                screenGraphics.fillRect(63 + frameCounter % 3, 26 * 3, 4, 4);

                dirtyFlags2 = 0;

            } else if (frameCounter < 11) {
                // Frames 7..10: half widths 16, 32, 48, 64 outside and 8, 16, 24, 32 inside.
                int outerHalf = 64 * (frameCounter - 6) / 4;
                int innerHalf = 32 * (frameCounter - 6) / 4;

                screenGraphics.fillRect(0, 0, 128, 160);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.drawLine(64 - innerHalf, 26 * 3 + 1, 64 + innerHalf, 26 * 3 + 1);
                screenGraphics.drawLine(64 - outerHalf, 26 * 3 + 2, 64 + outerHalf, 26 * 3 + 2);
                screenGraphics.drawLine(64 - innerHalf, 26 * 3 + 3, 64 + innerHalf, 26 * 3 + 3);

                dirtyFlags2 = 0;

            } else if (screenMode == 26) {
                // Text is repainted on a full redraw and on frames 11 and 14; strings 95 and 90
                // show before frame 14, string 96 after.
                if (dirtyFlags2 == -1 || frameCounter == 11 || frameCounter == 14) {
                    screenGraphics.fillRect(0, 0, 128, 160);

                    if (frameCounter > 13) {
                        iconSprite.colorMode = 3;
                        iconSprite.drawText(screenGraphics, getString(2, 96), 64, 48, 118, 3);
                    } else {
                        font.colorMode = 3;
                        font.drawText(screenGraphics, new StringBuffer().append(getString(2, 95)).append("\n\n").append(getString(2, 90)).toString(), 64, 70, 128, 3);
                    }
                }

                int step;
                // step counts frames after 26; frame 31 leaves the mode, so step never exceeds 4.
                if ((step = frameCounter - 26) < 0) {
                    step = 0;
                }

                // Integer division truncates toward zero: at step 4, topEdge 71, bottomEdge 88,
                // viewX 13, viewY 37.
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
                // Keeps mode 26 repainting on every frame.
                dirtyFlags2 = -1;
            } else {
                screenGraphics.fillRect(0, 0, 128, 160);

                iconSprite.align = 1;
                iconSprite.colorMode = 3;
                // Mode 27 shows string 91 and mode 28 string 92.
                iconSprite.drawText(screenGraphics, getString(2, 90 + screenMode - 26), 64, 80, 130 - 5, 3);
                dirtyFlags2 = 0;
                iconSprite.align = 0;
            }
        }

        if (frameCounter == 1) {
            if (screenMode == 26) {
                prepareMinigameMask();
            }

            if (screenMode == 28) {
                prepareMinigame();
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
            // Frame 31 moves 26, 27 and 28 to 23, 24 and 25.
            screenMode -= 3;
        }
    }

    private static void loadMinigameStep(int step) {
        // Library /m1 is shared by all modes; the intro is drawn into the buffer and dropped at
        // once.
        if (step == 0) {
            openLib("/m1", true);
            introScene = new Sprite();
            introScene.load(getLibData(0, false), 0);

            bufferGraphics.setClip(0, 0, 128, 160);
            bufferGraphics.setColor(0x1129);
            bufferGraphics.fillRect(0, 0, 128, 160);
            introScene.draw(bufferGraphics, 0, 128 >> 1, 160 >> 1, 0, 0, 0);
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
            // Opens /m2, /m3 or /m4 for modes 26, 27 and 28.
            openLib(new StringBuffer().append("/m").append(2 + screenMode - 26).toString(), true);
            gameScene = new Sprite();
            // In mode 26 gameScene stays loaded until step 3, where drawMaskPieces runs instead of
            // release.
            if (screenMode == 26) {
                minigameScene = new Sprite();
                minigameScene.load(getLibData(1, false), 0);
                releaseLibEntry(1);
                drawMinigameBoard();
                minigameScene = null;
                gameScene.load(getLibData(0, false), 0);
            }
            if (screenMode == 28) {
                gameScene.load(getLibData(0, false), 0);
                releaseLibEntry(0);
                drawResult();
            }

            if (screenMode == 27) {
                bonusScene = new Sprite();
                bonusScene.load(getLibData(1, false), 0);
                // Frames 0..4 are added before release, as in steps 1 and 3.
                bonusScene.addFrame(0, 0, -1, -1);
                bonusScene.addFrame(1, 0, -1, -1);
                bonusScene.addFrame(2, 0, -1, -1);
                bonusScene.addFrame(3, 0, -1, -1);
                bonusScene.addFrame(4, 0, -1, -1);
                bonusScene.release();
                gameScene.load(getLibData(0, false), 0);
                releaseLibEntry(0);
                drawSlots();
            }
            closeLib();
        }

        // Step 2 does no work.
        if (step == 1) {
            digitSprite.addFrame(0, 0, -1, -1);
            digitSprite.addFrame(1, 0, -1, -1);
            digitSprite.release();
            System.gc();
        }

        if (step == 3) {
            gameScene.addFrame(0, 0, -1, -1);

            if (screenMode == 26) {
                drawMaskPieces();
            } else {
                gameScene.release();
            }
            System.gc();
        }
    }

    private static void startLevel(boolean flag) {
        // Resources are released before anything is loaded.
        releaseResources();

        if (levelFlags[currentLevel] != 8) {
            loadObjects();
            resetFlags(4);
            // levelSettings needs at least 9 entries.
            player.timer = levelSettings[7];
            player.stats[23] = levelSettings[8];

            // Without flag, command 241 runs; otherwise a pending mode runs, or the idle animation
            // is set.
            if (!flag) {
                handleCommand(241, 50);
            } else if (mode != 0) {
                handleCommand(mode, 100);
            } else {
                player.stats[16] = 1;
                player.setAnimation(0);
            }
        }

        pointerX = -1;
        pointerY = -1;
        // -1 marks that no pointer position is known.
        gameOver = true;

        // Flag 8 loads no objects and returns straight to a previous screen.
        if (levelFlags[currentLevel] == 8) {
            screenMode = 6;
            popScreen();
        } else {
            screenMode = 16;
        }
        // Cleared so the next start does not repeat the command.
        mode = 0;
        font.reset();
    }

    private static void drawHeaderFooter(int titleId, int footerId) {
        bufferGraphics.setClip(0, 0, 128, 160);
        bufferGraphics.setColor(0);
        // Black 16-pixel bands at the top and bottom; -1 skips the title or footer band.
        bufferGraphics.fillRect(0, 0, 128, 16);
        bufferGraphics.fillRect(0, 144, 128, 16);

        font.colorMode = 3;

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

        drawIconAt(128);
    }

    private static void blinkMinigameBar() {
        blinkCounter--;
        // blinkCounter counts down from 24. Java % keeps the sign, so once it is negative the bar
        // is blanked on every frame.
        if (blinkCounter % 8 < 4) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 26);
        }
    }

    /**
     * Example: counter3 = 6000 / (5 + difficulty) gives 1200, 1000, 857 for difficulties 0, 1, 2.
     */
    private static void prepareMinigameMask() {
        try {
            initialized = true;
            maskDone = false;
            maskStarted = true;

            delayTimer = 0;
            countdown = -1;
            cursor = 0;

            maskScore = 0;
            fadeLevel = 3;

            letterY = new int[4];
            baseOffsets = new int[4];
            letterX = new int[4];
            letterVisible = new boolean[4];

            for (int i = 0; i < 4; i++) {
                letterVisible[i] = false;
                // Stays within 0..2 only while getVersion() is not negative.
                baseOffsets[i] = getVersion() % 3;
                letterX[i] = (maskTable[loadIndex][i] + baseOffsets[i]) % 3;
                letterY[i] = getVersion() % 3;
                // Bumping letterY by one changes (letterY + base) % 3, so it never equals letterX.
                // Example: base 1, table 2, letterX 0, letterY 2 becomes 0.
                if (((letterY[i] + baseOffsets[i]) % 3 == letterX[i])) {
                    letterY[i]++;
                }
                letterY[i] %= 3;
            }
            animFrame2 = -1;
            blinkCounter = 24;
            counter3 = 6000 / (5 + difficulty);
        } catch (Exception e) {
            System.out.println("PrepareMinigameMask()");
            e.printStackTrace();
        }
    }

    private static void drawRoundedFrame(Graphics g, int x, int y, int width, int height) {
        // Three outlines 1 pixel apart, reaching 2 pixels beyond the given rectangle.
        g.setColor(0x3994CE);
        g.drawRoundRect(x - 0, y - 0, (width + 0), height + 0, 4, 4);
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
        // loadIndex picks both the picture frame here and the maskTable row used by
        // prepareMinigameMask.
        minigameScene.draw(bufferGraphics, loadIndex, 8, 33, 0, 0, 0);
    }
}
