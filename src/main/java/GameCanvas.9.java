import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final  class GameCanvas extends Canvas implements Runnable {

  public static String STORE_NAME = "MI3";
  public static int counter;
  public static int lastState;
  public static int phase;
  public static boolean followDisabled;
  public static boolean scrolling;
  public static int screenMode;
  public static int screenState;
  public static int frameCounter = 0;
  public static int cameraCarry;
  public static Asset asset;
  public static Asset[] assets;
  public static GameState camera;
  public static GameState player;
  public static GameState focus;
  public static int idleTimer = 0;
  public static int selectedIndex = -1;
  public static int stateTimer;
  public static int[] tempValues;
  public static int animFrame3;
  public static Graphics screenGraphics;
  public static int levelTimer;
  public static int lives;
  public static int minTime;
  public static int difficulty;
  public static int level;
  public static int difficulty2;
  public static int cameraMinX;
  public static int attemptCount;
  public static int attemptBase;
  public static int totalShots;
  public static int hitShots;
  public static int boardLeft;
  public static int boardTop;
  public static int boardWidth;
  public static int penalty;
  public static int[] bestScores = new int[11];
  public static byte[] bestGrades = new byte[11];
  public static int cursorX;
  public static int grade;
  public static int flags;
  public static int[] menuStyles = {3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
  public static boolean newRecord;
  public static int scriptIndex;
  public static int hudX;
  public static int hudY;
  public static int hudTimer;
  public static int hudMessage;
  public static int hudDelay;
  public static int bannerState;
  public static int hudValue;
  public static int animCounter;
  public static GameState[] bullets;
  public static GameState[] activeObjects;
  public static int objectCount;
  public static GameState[] items;
  public static int projectileCount;
  public static GameState[] backLayer;
  public static int backLayerCount;
  public static GameState[] frontLayer;
  public static int doorCount;
  public static boolean needsCompaction;
  public static byte[] levelData;
  public static int mapWidth;
  public static int mapHeight;
  public static short[] skyTileIds;
  public static byte[] imageIndex;
  public static boolean cameraLocked;
  public static boolean cameraFree;
  public static boolean cameraFollowing;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static int leftHold;
  public static int rightHold;
  public static int upHold;
  public static int downHold;
  public static Image background;
  public static Graphics bufferGraphics;
  public static int lastClickY;
  public static int lastClickX;
  public static int focusY;
  public static int focusX;
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static int dirtyX1;
  private static int dirtyY1;
  private static int dirtyX2;
  private static int dirtyY2;
  public static int cameraX;
  public static int cameraY;
  public static int shakeX;
  public static int shakeY;
  public static int scanline;
  public static int heldKeys;
  public static int keyState;
  public static int pressedKeys;
  public static int releasedKeys;
  public static int inputLock;
  public static byte[][] textData;
  public static short[][] textOffsets;

  // ======================================================================== Level Completion
  private static void finishLevel() {
    int unlockBit = 0;
    if (level == 0 && (flags & 0x10000) == 0) {
      unlockBit = 65793;
    } else if (level == 1 && (flags & 0x200) == 0) {
      unlockBit = 512;
    } else if (level == 2 && (flags & 0x400) == 0) {
      unlockBit = 1024;
    } else if (level == 3 && (flags & 0x800) == 0) {
      unlockBit = 2048;
    } else if (level == 4 && (flags & 2) == 0) {
      unlockBit = 2;
    } else if (level == 6 && (flags & 4) == 0) {
      unlockBit = 4;
    } else if (level == 9 && (flags & 0x20000) == 0) {
      unlockBit = 131072;
    }
    int itemBonus = 0;
    int secretBonus = 0;
    int maxScore;
    if (difficulty2 == 1) {
      itemBonus = player.vars[21];
      secretBonus = player.vars[22];
      // attemptCount + attemptBase must be nonzero, or this division throws ArithmeticException.
      cursorX = 1000 * (1 + level) + 20000 * cameraMinX / (attemptCount + attemptBase) + 100 * itemBonus + 1000 * secretBonus - 2000 * penalty;
      maxScore = (1000 * (1 + level) + 20000 + 100 * boardTop + 1000 * boardWidth) * 2;
    } else {
      maxScore = (1000 * (1 + level) + 10000 + 20000 + 300 * ((attemptCount + attemptBase) / 2)) * 2;
      cursorX = 1000 * (1 + level) + 10000 * cameraMinX / (attemptCount + attemptBase) + 300 * boardLeft - 2000 * penalty;
      if (totalShots > 0) {
        cursorX += 20000 * hitShots / totalShots;
      } else {
        cursorX += 20000;
      }
    }
    if (cursorX < 0) {
      cursorX = 0;
    }
    // The score is clamped before scaling so that a negative value cannot grow. Difficulty 0 keeps
    // it as is, 1 multiplies it by 1.5 and 2 doubles it.
    cursorX = cursorX * (difficulty + 2) / 2;
    // The grade is the score's share of maxScore, found by integer division: under 25% gives 0,
    // under 45% gives 1, under 75% gives 2, under 90% gives 3, otherwise 4. With maxScore 100000
    // and a score of 30000, 3000000/25 = 120000 is not below maxScore but 3000000/45 = 66666 is,
    // so the grade is 1.
    if (cursorX * 100 / 25 < maxScore) {
      grade = 0;
    } else if (cursorX * 100 / 45 < maxScore) {
      grade = 1;
    } else if (cursorX * 100 / 75 < maxScore) {
      grade = 2;
    } else if (cursorX * 100 / 90 < maxScore) {
      grade = 3;
    } else {
      grade = 4;
    }
    // bestScores and bestGrades are indexed by the level just finished, so this must run before
    // level is advanced below.
    if (cursorX > bestScores[level]) {
      bestScores[level] = cursorX;
      bestGrades[level] = (byte) grade;
      newRecord = true;
    } else {
      newRecord = false;
    }
    // lives becomes at least level + 2 and at most 10. For example, level 3 with 4 lives left
    // becomes 5.
    if (lives <= level + 1) {
      lives = level + 2;
    }
    if (lives > 10) {
      lives = 10;
    }
    // flags is overwritten only after every unlockBit test above has read the old value, so a bit
    // already earned is never granted twice.
    flags = GameState.unlockFlags;
    if (level == 9) {
      level = 0;
      if (minTime < 30) {
        minTime = 30;
      }
    } else {
      level++;
      if (level == 1) {
        if (minTime < 20) {
          minTime = 20;
        }
      }
    }
    // level must stay within 0..9 here because menuStyles has ten entries, which is why level 9
    // wraps to 0 above.
    difficulty2 = menuStyles[level];
    int newUnlock = 0;
    if ((GameState.unlockFlags & unlockBit) == 0 && unlockBit != 0) {
      newUnlock = 1;
      GameState.unlockFlags |= unlockBit;
    }
    // This runs after unlockFlags and bestScores are updated, so the call sees the new values.
    accessRecordStore(true);
    if (newUnlock != 0) {
      // 65793 is 0x10101, so level 0 sets bits 0, 8 and 16 at once and is reported through the
      // low-byte branch (screenMode 31). Bits 512 to 2048 give 30, bits 2 and 4 give 31, and
      // 131072 gives 32.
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
      player.setAnim(0);
      player.mode = 1;
    }
  }

  // ======================================================================== Respawn Player
  private static void respawnPlayer() {
    if (player.pose == 43 || player.pose == 45 || player.pose == 47 || player.pose == 44) {
      player.mode = 4;
      player.setAnim(29);
      player.vars[4] = 0;
    } else {
      player.reset();
      player.mode = 1;
      if ((player.flags & 131072) == 0) {
        player.setAnim(0);
      } else {
        player.setAnim(5);
      }
    }
    player.flags &= 0xdfffffff;
    if (bannerState == 0 || bannerState == 3) {
      bannerState = 1;
    }
    // focus is cleared before updateCamera so that the camera is computed from the player rather
    // than the old focus.
    if (focus != null) {
      focus = null;
      updateCamera();
      camera.x = cameraX;
      camera.y = cameraY;
    }
    // The targets copy the ordinary follow position used in updateCamera, cameraY = -player.y +
    // 29952. Only the vertical value is applied at once; the horizontal one is eased while
    // cameraFollowing is set.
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
        animFrame3++;
      }
      if (cameraLocked) {
        stepScript();
      }
      boolean hasCurrentGroup = false;
      boolean hasNextGroup = false;
      for (int i = 0; i < projectileCount; i++) {
        if (counter != 0 && items[i].group == counter && items[i].health > 0) {
          hasCurrentGroup = true;
        }
        if (counter != 0 && items[i].group == counter + 1 && items[i].health > 0) {
          hasNextGroup = true;
        }
      }
      // The group counter moves on once no item of the current group has health left. If no next
      // group is alive either, it stops at 0 and scrolling ends.
      if (counter != 0 && !hasCurrentGroup) {
        if (hasNextGroup) {
          counter++;
        } else {
          counter = 0;
          scrolling = false;
        }
      }
      if (scrolling) {
        // lastState steps by 1536 per frame until it reaches phase, then restarts from 0.
        if (lastState < phase) {
          lastState += 1536;
        } else {
          lastState = 0;
        }
      }
      int index;
      GameState obj;
      // Types 7 and 28 are updated in a pass of their own before everything else, so the others
      // see their new state within the same frame.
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
        // In bonus mode, objects not on this list update only on every third scanline value.
        if (GameState.bonusMode && abs(scanline) % 3 != 0 && obj.type != 18954 && obj.type != 8 && obj.type != 1047 && (obj.type != 1042 || player.type != 18954 || player.vars[25] != 1) && obj.type != 1050 && obj.type != 1046 && obj.type != 1045 && obj.type != 25 && (obj.type != 19224 || obj.mode != 7) && (obj.type != 19211 || (obj.mode != 3 && obj.mode != 2 && obj.mode != 0))) {
          continue;
        }
        if (!cameraLocked || cameraFree || obj.type != 18954) {
          if (((obj.flags & 1073741824) != 0) || (obj.testMask(1))) {
            obj.update();
          }
        }
      }
      // Compaction keeps the original order, ends with index at the survivor count and nulls every
      // slot past it. Objects flagged 0x80000 are dropped from both lists.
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
        for (int read = 0; read < projectileCount; read++) {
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
        projectileCount = itemIndex;
      }
    } catch (Exception e) {
      System.out.println("UpdateLevel");
      e.printStackTrace();
    }
  }

  // ======================================================================== Camera Update
  private static void updateCamera() {
    if (cameraFollowing) {
      // In follow mode each axis moves 1024 per frame toward the target and snaps once within
      // 1024. Going from 0 to 3000 takes 1024, 2048, then 3000.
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
      // Follow mode returns before the key look-ahead, so held keys do not shift the camera while
      // it eases.
      return;
    }
    if (cameraLocked) {
      return;
    }
    if (player.type == 20510) {
      if (player.pose != 16 && player.mode != 4 && idleTimer != 1 && counter == 0 && !followDisabled) {
        camera.y += cameraCarry;
        player.y -= cameraCarry;
      }
      if (counter != 0 || followDisabled) {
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
    if (!cameraFollowing && focus != null && animCounter < 0) {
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
      } else if (GameState.partnerA != null && GameState.partnerA.mode != 13 && GameState.partnerB != null && GameState.partnerB.mode != 13) {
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
      // Each mask pairs an entry from keyCodeToMask: 4112 is key -3 or digit 4, 8256 is -4 or 6,
      // 1028 is -1 or 2, and 2304 is -2 or 8.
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
      // The look-ahead grows linearly over six held frames and then stays fixed. After three
      // frames left, cameraX gains 12288*3/6 = 6144. Holding both directions cancels out.
      cameraX += leftHold < 6 ? 12288 * leftHold / 6 : 12288;
      cameraX -= rightHold < 6 ? 12288 * rightHold / 6 : 12288;
      cameraY += upHold < 6 ? 4096 * upHold / 6 : 4096;
      cameraY -= downHold < 6 ? 12288 * downHold / 6 : 12288;
    }
  }

  // ======================================================================== Object Late Update
  private static void updateObjects() {
    int i;
    GameState obj;
    // bullets has 48 fixed slots that may be null, while activeObjects is dense up to objectCount.
    for (i = 0; i < 48; i++) {
      obj = bullets[i];
      if (obj != null && obj.testMask(1)) {
        obj.lateUpdate();
      }
    }
    for (i = 0; i < objectCount; i++) {
      obj = activeObjects[i];
      if ((obj.flags & 1073741824) != 0 || obj.testMask(1) || cameraLocked) {
        // The bonus-mode third-frame throttle also applies to late updates of these types.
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
    // anything else gives levelData.
    if ((tile = skyTileIds[imageIndex[x + y * mapWidth] & 255]) < 0) {
      return 0;
    }
    return levelData[tile];
  }

  // ======================================================================== Screen Scroll
  private static void setViewPosition(int rx, int ry) {
    int tileX = rx >> 4;
    int tileY = ry >> 4;
    int oldTileX = focusX >> 4;
    int oldTileY = focusY >> 4;
    if (dirtyX1 != -1) {
      // A pending dirty rectangle is clipped to the new 13x12-tile view and redrawn. If it lies
      // wholly outside the view it is dropped.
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
    if (dirtyX1 == -1 && tileX == lastClickX && tileY == lastClickY) {
      focusX = rx;
      focusY = ry;
      return;
    }
    // Only a move shorter than a whole view, with a previous view known, redraws the exposed
    // strips; anything else redraws the full view.
    if ((lastClickX != -1 || lastClickY != -1) && abs(tileX - oldTileX) < 13 && abs(tileY - oldTileY) < 12) {
      // Only the newly exposed column and row strips are redrawn
      int baseX = rx >= focusX ? oldTileX : tileX;
      int baseY = ry >= focusY ? oldTileY : tileY;
      int spanX = tileX + oldTileX - baseX;
      int spanY = tileY + oldTileY - baseY;
      int columnStart;
      int columnEnd = (columnStart = focusX < rx ? baseX + 13 : baseX) - baseX + spanX;
      // When the move stays inside one tile edge, the strip is widened to one tile so it is still
      // repainted.
      if (columnStart == columnEnd) {
        if (rx > focusX) {
          columnStart--;
        } else if (rx < focusX) {
          columnEnd++;
        }
      }
      int columnTop;
      int columnBottom = (columnTop = focusY <= ry ? spanY : baseY) + 12;
      repaintRegion(columnStart, columnTop, columnEnd, columnBottom);
      int rowStart = spanX;
      int rowEnd = baseX + 13;
      int rowTop = (focusY < ry ? baseY + 12 : baseY);
      int rowBottom = (focusY < ry ? spanY + 12 : spanY);
      if (rowTop == rowBottom) {
        if (ry > focusY) {
          rowTop--;
        } else if (ry < focusY) {
          rowBottom++;
        }
      }
      repaintRegion(rowStart, rowTop, rowEnd, rowBottom);
    } else {
      repaintRegion(tileX, tileY, tileX + 13, tileY + 12);
    }
    lastClickX = tileX;
    lastClickY = tileY;
    focusX = rx;
    focusY = ry;
    if (backLayerCount > 0 || doorCount > 0) {
      // The buffer is 13x11 by 12x11 pixels and wraps, with tile tx drawn at tx*11 % 143. The
      // layers are therefore drawn in four quadrants split at the wrap point. For example, tileX
      // 20 gives wrapX 220 % 143 = 77.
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
    // The region's end coordinates are exclusive and are clamped to the map, so an empty span
    // draws nothing.
    if (x2 > mapWidth) {
      x2 = mapWidth;
    }
    if (y2 > mapHeight) {
      y2 = mapHeight;
    }
    if (x1 == x2 || y1 == y2) return;
    // The clip is reset because drawLayer leaves a narrower one on bufferGraphics.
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
    for (int i = 0; i < doorCount; i++) {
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
    // The camera is moved so that objects draw in buffer pixels at 11 pixels per 16-unit tile. The
    // -10 matches the 10-pixel top offset used in drawBackground. The saved position is restored
    // below.
    camera.x = -(lastClickX << 12) + ((((scrollX - 0) << 4) / 11) << 8);
    camera.y = -(lastClickY << 12) + ((((scrollY - 10) << 4) / 11) << 8);
    for (int i = 0; i < backLayerCount; i++) {
      GameState layer = backLayer[i];
      if (layer.testMask(8)) {
        layer.draw(bufferGraphics);
      }
    }
    for (int i = 0; i < doorCount; i++) {
      GameState layer = frontLayer[i];
      if (layer.testMask(8)) {
        layer.draw(bufferGraphics);
      }
    }
    camera.x = savedX;
    camera.y = savedY;
  }

  // ======================================================================== Draw Background
  private static void drawBackground() {
    // The background scrolls at 11/16 of camera movement and wraps. The four drawClipped calls
    // stitch the two halves of the ring buffer on each axis, and rightWidth always equals offsetX.
    int offsetX = -((camera.x * 11 >> 4 >> 8) % 143);
    int offsetY = -((camera.y + lastState) * 11 >> 4 >> 8) % 132;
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
    // The rectangle is intersected with the stored clip, and an empty result is skipped.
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
    // An anchor of 20 is Graphics.TOP | Graphics.LEFT.
    screenGraphics.drawImage(background, srcX, srcY, 20);
  }

  public static void setTouchPosition(int x, int y) {
    shakeX = x;
    shakeY = y;
  }

  // ======================================================================== Input
  private static void clearInput(int flags) {
    inputLock = flags;
    heldKeys = 0;
    keyState = 0;
    pressedKeys = 0;
  }

  public final void keyPressed(int keyCode) {
    if (inputLock > 0) {
      return;
    }
    // Each press replaces pressedKeys rather than adding to it, and presses made while inputLock
    // is positive are discarded.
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
    // A key that is already held is simply cleared. Otherwise the release is recorded, so a press
    // and release within one frame still registers.
    if ((heldKeys & mask) != 0) {
      pressedKeys &= ~mask;
    } else {
      releasedKeys |= mask;
    }
  }

  private static int keyCodeToMask(int keyCode) {
    // Digit keys map to 1 << digit. '#' and '*' come in as their ASCII codes, and any unlisted
    // code gives 0.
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
  private static void loadTextTable(int index, byte[] data, byte[] index_data) {
    textData[index] = data;
    short count = readShort(index_data, 0);
    textOffsets[index] = new short[count];
    for (int i = 0; i < count; i++) {
      // i + 1 << 1 parses as (i + 1) * 2, skipping the leading count short.
      textOffsets[index][i] = readShort(index_data, i + 1 << 1);
    }
  }

  private static void unloadTextTable(int index) {
    textOffsets[index] = null;
    textData[index] = null;
    System.gc();
  }

  // ======================================================================== Strings
  public static String getString(int table, int id) {
    // An unknown table, a table that is not loaded or an out-of-range id all give "".
    if (table < 0 || table >= 5 || textData[table] == null) {
      return "";
    }
    if (id < 0 || id >= textOffsets[table].length) {
      return "";
    }
    // Offsets mark the end of each string, and each string is followed by one terminator byte.
    // With offsets {5, 9}, id 0 is bytes 0..3 and id 1 starts at 5 with length 3. The & 0xFFFF
    // lets offsets reach 65535.
    int start = id == 0 ? 0 : textOffsets[table][id - 1] & 0xFFFF;
    int length;
    if ((length = (textOffsets[table][id] & 0xFFFF) - start - 1) == 0) {
      return "";
    }
    return new String(textData[table], start, length);
  }

  // ======================================================================== Byte Utilities
  private static int writeInt(byte[] buffer, int offset, int value) {
    // Little-endian; returns the offset just past the four bytes written.
    buffer[offset++] = (byte) (value & 0xFF);
    buffer[offset++] = (byte) (value >>> 8 & 0xFF);
    buffer[offset++] = (byte) (value >>> 16 & 0xFF);
    buffer[offset++] = (byte) (value >>> 24 & 0xFF);
    return offset;
  }

  public static short readShort(byte[] data, int offset) {
    // Values are little-endian. The result is signed, so callers mask it with & 0xFFFF.
    return (short) ((data[offset++] & 0xFF) | (data[offset] & 0xFF) << 8);
  }

  public static int readInt(byte[] data, int offset) {
    return data[offset++] & 0xFF | (data[offset++] & 0xFF) << 8 | (data[offset++] & 0xFF) << 16 | (data[offset] & 0xFF) << 24;
  }
}
