import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static String STORE_NAME = "MI3";
    public static int counter;
    public static int lastState;
    public static int phase;
    public static boolean followDisabled;
    public static int screenMode;
    public static int counter2;
    public static int idleTimer;
    public static String[] messages;
    public static int frameCounter = 0;
    public static boolean hidden = false;
    public static volatile boolean painting = false;
    public static Sprite font;
    public static Sprite overlayLayer;
    public static Sprite[] sprites;
    public static GameState camera;
    public static GameState player;
    public static GameState focus;
    public static int flashTimer;
    public static int menuIndex = 0;
    public static int flags = 0;
    public static int maxPage = 1;
    public static boolean musicOn = true;
    public static boolean soundOn = true;
    public static int loadStep = -1;
    public static int loadIndex;
    public static int[] intData;
    public static boolean showNames = true;
    public static Graphics screenGraphics;
    public static int menuCursor;
    public static int stateValue = 1;
    public static int lives;
    public static int minTime;
    public static int difficulty;
    public static int level;
    public static int difficulty2;
    public static int stageScore;
    public static int stageKills;
    public static int stageShots;
    public static int stageHits;
    public static int stageBonus;
    public static int stageTime;
    public static int stageDeaths;
    public static int stageMultiplier;
    public static int stageCarry;
    public static int[] bestScores = new int[11];
    public static byte[] bestGrades = new byte[11];
    public static int loadedScore;
    public static int[] menuStyles = {3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
    public static int[] levelMask = {13, 13, 2, 2, 2, 15, 13, 13, 13, 1, 4, 8, 13, 2, 13, 2, 2, 13, 2, 13, 2};
    public static boolean gameOver = false;
    public static int hintTimer;
    public static int countdown;
    public static int charLimit;
    public static int blinkCounter;
    public static int cursor;
    public static int maskScore;
    public static int comboCount;
    public static int delayTimer;
    public static int fadeLevel;
    public static int bannerHeight;
    public static int bannerState;
    public static int menuOffset;
    public static int animFrame;
    public static int dirtyFlags;
    public static int cameraLeft;
    public static int cameraRight;
    public static int selectedItem;
    public static int hoveredIndex;
    public static GameState[] enemies;
    public static int activeCount;
    public static GameState[] bullets;
    public static int spawnCounter;
    public static GameState[] activeObjects;
    public static int objectCount;
    public static GameState[] items;
    public static int itemCount;
    public static GameState[] backLayer;
    public static int backLayerCount;
    public static GameState[] doors;
    public static int doorCount;
    public static GameState[] traps;
    public static int trapCount;
    public static GameState[] pickups;
    public static int pickupCount;
    public static GameState[] blocks;
    public static int blockCount;
    public static GameState[] coins;
    public static GameState[] frontLayer;
    public static int frontLayerCount;
    public static boolean needsCompaction;
    public static byte[] levelData;
    public static byte[][] levelDataSet;
    public static int mapWidth;
    public static int mapHeight;
    public static int imageCount;
    public static short[] skyTileIds;
    public static byte[] imageIndex;
    public static Image[] images;
    public static int levelIndex;
    public static int levelIndex2;
    public static int[] flagTable;
    public static boolean loadingObjects;
    public static int nextId;
    public static int removedCount;
    public static int[] removedIds;
    public static int skippedCount;
    public static int[] skippedIds;
    public static byte[] objectData;
    public static byte[] scriptData;
    public static boolean cameraLocked;
    public static boolean cameraFree;
    public static int scriptX;
    public static int scriptY;
    public static int pendingIcon;
    public static boolean cameraLocked2;
    public static int cameraFollowX;
    public static int cameraFollowY;
    public static int dirty_y1;
    public static int dirty_x1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int waitEnd;
    public static int cameraX;
    public static int cameraY;
    public static int shakeX;
    public static int shakeY;
    public static boolean viewMoved;
    public static int scanline;

    private static void updateView() {
        // Positions are fixed point with 8 fraction bits and the camera offset runs from the
        // minimum up to 0. The map is 16-pixel tiles and the view is 186x176. Example: mapWidth 20
        // gives -((320 - 186) << 8) = -34304.
        int minX = -(mapWidth * 16 - 186 << 8);
        int minY = -(mapHeight * 16 - 176 << 8);
        if (cameraLocked) {
            camera.x = scriptX;
            camera.y = scriptY;
        } else {
            // Clamp the target first so the easing below never heads past the map edge.
            if (cameraX > 0) cameraX = 0;
            if (cameraX < minX) cameraX = minX;
            if (cameraY > 0) cameraY = 0;
            if (cameraY < minY) cameraY = minY;
            // Each frame moves a quarter of the way toward the target. Example: from 0 toward
            // -1024 gives -256, then -448.
            camera.x = 3 * camera.x + cameraX >> 2;
            camera.y = 3 * camera.y + cameraY >> 2;

            // The shake amount drops by 2 per frame. An even start value alternates the sign
            // through % 4, so 8, 6, 4, 2 push +, -, +, -.
            if (shakeX > 0) {
                camera.x += shakeX % 4 == 0 ? shakeX << 7 : -(shakeX << 7);
                shakeX -= 2;
            }

            // Vertical shake only runs while counter is 0.
            if (counter == 0 && shakeY > 0) {
                camera.y += shakeY % 4 == 0 ? shakeY << 7 : -(shakeY << 7);
                shakeY -= 2;
            }
        }

        // Worked example of the snap: -1000 * 11 >> 4 = -688, masked to -768, then (-768 << 4) /
        // 11 = -1117. The limits go through the same snap so the clamp below compares like with
        // like.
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

        // The clamp comes after the snap, because snapping rounds toward more negative values and
        // can cross a limit.
        if (camera.x > 0) camera.x = 0;
        if (camera.x < minX) camera.x = minX;
        if (camera.y > 0) camera.y = 0;
        if (camera.y < minY) camera.y = minY;

        updateClipRegion();

        // 47616 and 45056 are 186 and 176 pixels in fixed point.
        camera.viewBounds[0] = -camera.x;
        camera.viewBounds[1] = -camera.y;
        camera.viewBounds[2] = -camera.x + 47616;
        camera.viewBounds[3] = -camera.y + 45056;

        // Objects count as active within 186 pixels sideways and 88 pixels vertically of the
        // player.
        if (player.type != 20510) {
            camera.activeBounds[0] = player.x - 47616;
            camera.activeBounds[1] = player.y - 22528;
            camera.activeBounds[2] = player.x + 47616;
            camera.activeBounds[3] = player.y + 22528;
        } else {
            // For type 20510 only the vertical limits follow the view, so the horizontal ones keep
            // their last values.
            camera.activeBounds[1] = -camera.y - 22528;
            camera.activeBounds[3] = -camera.y + 45056;
        }

        // dirty_x1/dirty_y1 hold the last pixel position. Setting them to -1 forces a move,
        // because camera.x >> 8 is never positive.
        viewMoved = camera.x >> 8 != -dirty_x1 || camera.y >> 8 != -dirty_y1;

        try {
            int index;
            // Enemy and bullet visibility is only recomputed when the view has moved a whole
            // pixel.
            if (viewMoved) {
                for (index = 0; index < activeCount; ++index) {
                    GameState obj;
                    (obj = enemies[index]).updateVisibility();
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

            // Active objects are rechecked every frame, moved or not.
            for (index = 0; index < objectCount; ++index) {
                GameState obj;
                (obj = activeObjects[index]).updateVisibility();
            }
        } catch (Exception ex) {
            System.out.println("Update Visibility Flags");
            ex.printStackTrace();
        }

        try {
            setViewPosition(-(camera.x >> 8), -(camera.y >> 8) - (lastState >> 8));
            drawBackground();
        } catch (Exception ex) {
            System.out.println("CDB");
            ex.printStackTrace();
        }

        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // While flashing, the clip is filled white and nothing else is drawn this frame, scanlines
        // included.
        if (flashTimer > 0) {
            --flashTimer;
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(clipX, clipY, clipWidth, clipHeight);
            return;
        }

        try {
            GameState obj;
            int index;
            for (index = 0; index < activeCount; ++index) {
                if ((obj = enemies[index]).checkFlag(4)) {
                    obj.paint(screenGraphics);
                }
            }

            for (index = 0; index < 48; ++index) {
                // Bullets are hidden during a scripted camera unless cameraFree is set. Either the
                // sign-bit flag or flag 4 makes an object drawable.
                if ((obj = bullets[index]) != null && ((obj.flags & Integer.MIN_VALUE) != 0 || obj.checkFlag(4)) && (!cameraLocked || cameraFree)) {
                    obj.paint(screenGraphics);
                }
            }

            // Layer 1 is painted before layer 2, so layer 2 ends up on top.
            for (int layer = 1; layer <= 2; ++layer) {
                for (index = 0; index < objectCount; ++index) {
                    if ((obj = activeObjects[index]).layer == layer && ((obj.flags & Integer.MIN_VALUE) != 0 || obj.checkFlag(4)) && (!GameState.drawTypesOnTop || obj.type != 18954 && obj.type != 19211 && obj.type != 7 && obj.type != 8 && obj.type != 19224)) {
                        obj.paint(screenGraphics);
                    }
                }
            }
            if (cameraLocked) paintObjects();
        } catch (Exception ex) {
            System.out.println("Paint Objects");
            ex.printStackTrace();
        }

        if (scanline != 0) {
            drawScanlines();
        }
    }

    private static void drawScanlines() {
        // camera.y is at most 0, so this lies in -7..0 and the first line starts at or above the
        // top, scrolling with the map.
        int lineY = (camera.y >> 8) % 8;
        // Lines cover rows 10 to 130 only.
        screenGraphics.setClip(0, 10, 128, 121);
        // The magnitude picks the spacing: 1 is every 8 rows, 2 every 4, and 3 or more every 2.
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
                    if ((obj = activeObjects[index]).layer == layer && ((obj.flags & Integer.MIN_VALUE) != 0 || obj.checkFlag(4)) && ((obj.type == 18954
                            || obj.type == 19211 || obj.type == 19224 || obj.type == 1042 || obj.type == 1043 || obj.type == 7 || obj.type == 8))) {
                        obj.paint(screenGraphics);
                    }
                }
        }
        // One step per frame. A start of -3 runs through spacing 2, 4, 8 and then stops at 0,
        // where every dirty bit is set to force a full redraw. Positive values keep climbing and
        // stay on the densest pattern.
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
                // The layout uses 61 bytes: 3 flags, a 4-byte score, 4 single bytes, 10 scores of
                // 4 bytes and 10 grades. The rest of the 132 stays zero.
                byte[] d = new byte[132];
                int pos = 0;
                d[pos++] = showNames ? (byte) 1 : (byte) 0;
                d[pos++] = musicOn ? (byte) 1 : (byte) 0;
                d[pos++] = soundOn ? (byte) 1 : (byte) 0;
                // The read side always steps 4 bytes after readInt, so writeInt must advance pos
                // by exactly 4 or every later field shifts.
                pos = writeInt(d, pos, GameState.score);
                // Byte fields keep only the low 8 bits, so values above 255 do not round-trip.
                d[pos++] = (byte) lives;
                d[pos++] = (byte) level;
                d[pos++] = (byte) minTime;
                d[pos++] = (byte) difficulty;
                int i;
                // Only 10 of the 11 best-score slots are stored.
                for (i = 0; i < 10; ++i) {
                    pos = writeInt(d, pos, bestScores[i]);
                }

                for (i = 0; i < 10; ++i) {
                    d[pos++] = bestGrades[i];
                }

                // Only the first record is used; it is overwritten when present, otherwise
                // created.
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), d, 0, d.length);
                } else {
                    rs.addRecord(d, 0, d.length);
                }
            } else if (re.hasNextElement()) {
                // A record shorter than the layout throws mid-read, leaving the fields read so far
                // already changed.
                byte[] d = rs.getRecord(re.nextRecordId());
                int idx = 0;
                showNames = d[idx++] != 0;
                musicOn = d[idx++] != 0;
                soundOn = d[idx++] != 0;
                GameState.score = readInt(d, idx);
                idx += 4;
                loadedScore = GameState.score;
                // The & 255 reads each byte as 0..255.
                lives = d[idx++] & 255;
                level = d[idx++] & 255;
                minTime = d[idx++] & 255;
                difficulty = d[idx++] & 255;
                // level must be below 10, the length of menuStyles.
                difficulty2 = menuStyles[level];

                int i;
                for (i = 0; i < 10; ++i) {
                    bestScores[i] = readInt(d, idx);
                    idx += 4;
                }

                for (i = 0; i < 10; ++i) {
                    bestGrades[i] = d[idx++];
                }
            }
            re.destroy();
        } catch (Exception ex1) {
            System.out.println("error 1 in recordstore");
            ex1.printStackTrace();
        }

        // The close sits in its own try so it still runs after a read or write failure.
        try {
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
        // level loads for skippedIds to match.
        if (loadingObjects) {
            obj.id = nextId++;
            // objects removed earlier are not created again
            for (int i = 0; i < skippedCount; i++) {
                if (obj.id == skippedIds[i]) {
                    return;
                }
            }
        } else {
            // Objects made outside loading get id -1 and are never recorded as removed.
            obj.id = -1;
        }
        // Layer -1 goes to enemies, at most 48. Once full, further ones are dropped without
        // notice.
        if (obj.layer == -1) {
            if (activeCount < 48) {
                enemies[activeCount] = obj;
                activeCount++;
                return;
            }
        } else {
            if (obj.layer == 0) {
                // Layer 0 is a ring of 48 where the newest bullet overwrites the oldest.
                bullets[spawnCounter % 48] = obj;
                spawnCounter++;
                return;
            }
            // Other layers share 232 slots. Past that the object is dropped.
            if (objectCount < 232) {
                activeObjects[objectCount] = obj;
                objectCount++;
                if ((obj.type & 0x100) != 0) {
                    items[itemCount] = obj;
                    itemCount++;
                }
                // The typed lists are only filled while loading.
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
        // Reusable objects are reset in place and stay in their lists.
        if (obj.reusable) {
            obj.x = 0;
            obj.y = 0;
            obj.state = 0;
            obj.flags = 0;
            return;
        }
        // Ids past the capacity of removedIds are not remembered.
        if (obj.id != -1 && removedCount < removedIds.length) {
            removedIds[removedCount++] = obj.id;
        }
        // Flag 0x80000 marks the object for compaction later rather than removing it from the
        // arrays now.
        obj.flags |= 0x80000;
        needsCompaction = true;
    }

    private static void resetFlags(int mask) {
        shakeX = 0;
        shakeY = 0;
        if ((mask & 1) != 0) {
            resetTriggers();
            clearObjects();
        }
        if ((mask & 2) != 0) {
            stageKills = 0;
            stageShots = 0;
            stageScore = 0;
            stageBonus = 0;
            stageHits = 0;
            stageDeaths = 0;
            stageMultiplier = 1;
            stageTime = 0;
            // stageCarry survives only when the mask is exactly 255.
            if (mask != 255) {
                stageCarry = 0;
            }
            resetHud();
        }
        if ((mask & 4) != 0) {
            clearInput(2);
            cameraFollowY = -1;
            cameraFollowX = -1;
            gameOver = true;
            screenMode = 16;
            stopSound();
            switch (difficulty2) {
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
        // Level 0 with flagTable[0] still 0 starts event 1.
        if (level == 0 && flagTable[0] == 0) {
            startEvent(1, 0);
        }
    }

    private static void clearLevel() {
        // clearLevel can run before the camera exists.
        if (camera != null) {
            camera.x = 0;
            camera.y = 0;
        }
        cameraX = 0;
        cameraY = 0;
        skyTileIds = null;
        imageIndex = null;
        images = null;
        scriptData = null;
        objectData = null;
        releaseGraphics(3);
        levelIndex = -1;
        // Reloading the same level keeps its triggers.
        if (levelIndex2 != level) {
            resetTriggers();
        }
        System.gc();
        clearObjects();
    }

    private static void clearObjects() {
        // The loop bounds match the array sizes allocated at loading step 48.
        if (enemies != null) {
            for (int i = 0; i < 48; i++) {
                enemies[i] = null;
            }
        }
        activeCount = 0;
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
        menuIndex = 0;
        hoveredIndex = -1;
        maxPage = 1;
        cameraLeft = 0;
        cameraRight = 0;
        dirtyFlags = -1;
        cameraFollowY = -1;
        cameraFollowX = -1;
        dirty_x1 = -1;
        dirty_y1 = -1;
        cameraLocked = false;
        pendingIcon = -1;
        selectedItem = -1;
        cameraLocked2 = false;
        counter = 0;
        lastState = 0;
        phase = 0;
        setMenuState(2);
        followDisabled = false;
        scanline = 0;
        waitEnd = -1;
        focus = null;
        System.gc();
    }

    private static void updateLoading() {
        if (frameCounter == 1) {
            stopSound();
            GameState.levelStartScore = GameState.score;
        }

        drawScreenFrame(false, frameCounter);
        drawLoadingProgress();
        // The bar grows from the centre at x 64. At frameCounter 26 it is 64 px wide, from 32 to
        // 96, and at 52 it reaches the full 128.
        int barHalf = 64 * frameCounter / 52;
        screenGraphics.setColor(6000848);
        screenGraphics.fillRect(64 - barHalf, 150, barHalf << 1, 4);
        // When loadStep is set, this frame only draws the screen, and loading resumes on the next
        // call.
        if (loadStep != 0) {
            loadStep = 0;
            return;
        }

        // Each call does one step and returns, spreading the load over frames 2 to 52.
        if (++frameCounter == 2) {
            releaseResources(true);
            return;
        }

        if (frameCounter == 3) {
            font.setup(3, 16, 25, -1);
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
            // levelMask bit n enables the sprite for difficulty2 n. Example: 13 loads for 0, 2 and
            // 3 but not 1. A skipped sprite still uses up its frame.
            if ((levelMask[spriteIndex] & 1 << difficulty2) != 0) {
                sprites[spriteIndex] = new Sprite();
                sprites[spriteIndex].load(getLibData(spriteIndex, false), 0);
                releaseLibEntry(spriteIndex);
                return;
            }
        } else {
            // Library entries 0..20 are sprites. Palettes follow: 21..23 for sprite 0, 24..27 for
            // sprite 1, 28 for sprite 2.
            if (frameCounter == 26) {
                int i;
                if (sprites[0] != null) {
                    for (i = 0; i < 3; ++i) {
                        sprites[0].loadPalette(i, getLibData(21 + i, false));
                    }
                }

                if (sprites[1] != null) {
                    if (difficulty2 == 0) {
                        Sprite sprite = sprites[1];

                        // Frame records are 5 bytes each; this sets byte 1 of every frame of
                        // animation 94.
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
                    // The arrays and camera are created here because loadLevel at step 49 writes
                    // camera.x and camera.y.
                    levelData = levelDataSet[difficulty2 - 0];
                    enemies = new GameState[48];
                    bullets = new GameState[48];
                    activeObjects = new GameState[232];
                    traps = new GameState[8];
                    backLayer = new GameState[8];
                    if (difficulty2 == 1) {
                        // frontLayer is only allocated when difficulty2 is 1.
                        frontLayer = new GameState[36];
                    }

                    items = new GameState[192];
                    doors = new GameState[16];
                    pickups = new GameState[8];
                    blocks = new GameState[16];
                    camera = new GameState();
                    GameState.camera = camera;
                    if (difficulty2 == 0) {
                        player = new GameState(18954, 0, 0, 0, null);
                    } else if (difficulty2 == 1) {
                        player = new GameState(20510, 2, 0, 0, null);
                    } else if (difficulty2 == 2) {
                        player = new GameState(18954, 0, 0, 0, null);
                    } else if (difficulty2 == 3) {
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
                    loadSkyTiles();
                    if (difficulty2 == 1 && level != 2) {
                        overlayLayer.variant = 1;
                    }

                    precacheSkyTiles();
                    return;
                }

                if (frameCounter == 51) {
                    // Mask 3 clears objects and stage totals, then settings and scores are saved.
                    resetFlags(3);
                    accessRecordStore(true);
                    clearInput(2);
                    System.gc();
                    return;
                }

                if (frameCounter == 52) {
                    screenMode = 29;
                    hintTimer = 0;
                    wrapText(3, 0, 109, 62);
                    stopSound();
                    playSound(1);
                }
            } else {
                spriteIndex = frameCounter - 27;
                if (sprites[spriteIndex] != null) {
                    // Sprites 3 and 20 use setup 0 and variant 0 on level 2, and 1 elsewhere.
                    if (spriteIndex != 3 && spriteIndex != 20) {
                        if (spriteIndex == 0) {
                            if (difficulty2 == 2) {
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
                            sprites[spriteIndex].setup(0, 0, -1, -1);
                        }
                    } else if (level == 2) {
                        sprites[spriteIndex].setup(0, 0, -1, -1);
                        sprites[spriteIndex].variant = 0;
                    } else {
                        sprites[spriteIndex].setup(1, 0, -1, -1);
                        sprites[spriteIndex].variant = 1;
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
        // Each library holds 10 entries per kind, so index must be 0..9.
        objectData = getLibData(0 + index, false);
        scriptData = getLibData(10 + index, false);
        playScript(3, getLibData(20 + index, false), getLibData(30 + index, false));
        closeLib();
        openLib("/l0a", false);
        byte[] header = getLibData(0 + index, false);
        imageIndex = getLibData(10 + index, false);
        closeLib();
        mapWidth = readShort(header, 0);
        mapHeight = readShort(header, 2);
        imageCount = mapWidth * mapHeight;
        // The map index is expanded to one entry per tile, mapWidth * mapHeight.
        imageIndex = decodeRle(imageIndex, imageCount);

        try {
            // Header: width short at 0, height at 2, a count byte at 4, then count shorts from 5.
            // Example: a count of 3 uses bytes 5 to 10.
            int count = header[4] & 255;
            skyTileIds = new short[count];
            int i = 0;

            for (int pos = 5; i < count; pos += 2) {
                skyTileIds[i] = readShort(header, pos);
                ++i;
            }

            System.gc();
        } catch (Exception ex) {
            System.out.println("conv tables");
            ex.printStackTrace();
        }

        // 0 is the top-left limit of the camera range.
        camera.x = 0;
        camera.y = 0;
    }
}
