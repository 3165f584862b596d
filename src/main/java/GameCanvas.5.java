import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static String gameCode = "MI3";
   public static int phase;
   public static int counter2;
   public static String[] texts;
   public static int counter3 = 0;
   public static int hitShots;
   public static GameState camera;
   public static int attemptCount = 0;
   public static int timer = 0;
   public static Graphics screenGraphics;
   public static int difficulty;
   public static int bgFlag;
   public static int comboCount;
   public static int blinkCounter;
   public static int loadIndex;
   public static int loadStep;
   public static int animFrame;
   public static int animFrame2;
   public static int endFlag;
   public static Sprite gameScene;
   public static int[] slotTargets;
   public static int[] letterY;
   public static int[] slotOffsets;
   public static boolean[] letterVisible;
   public static int cursor;
   public static int firstOpenSlot;
   public static int lastOpenSlot;
   public static int maskScore;
   public static final int[] slotOrder;
   public static boolean minigameActive;
   public static boolean maskDone;
   public static boolean footerDirty;
   public static int countdown;
   public static int overlayTimer;
   public static int[] barRect;
   public static Sprite cursorSprite;
   public static int flowStep;
   public static int flowDepth;
   public static int introTimer;
   public static int blastCell;
   public static final int[][] levelTable2;
   public static int[] pieceTypes;
   public static int[] pieceRotations;
   public static int[][] edgeFlags;
   public static int[] visitedCells;
   public static int routerLevel;
   public static int selectionTimer;
   public static int idleTimer;
   public static int outcome;
   public static Image background;
   public static Graphics bufferGraphics;
   public static int keyState;

   // Redraws the four slot columns into the back buffer, highlighting the selected one.
   private static void drawSlots() {
      bufferGraphics.setClip(0, 0, 128, 160);
      bufferGraphics.setColor(789516);
      bufferGraphics.setClip(62, 33, 56, 80);
      bufferGraphics.fillRect(62, 33, 56, 80);
      // Each slot has three frames, one per rotation 0..2. Frame 12 follows those twelve.
      int frame = cursor * 3 + letterY[cursor];
      gameScene.computeBounds(barRect, frame, 23040, 27648, 0, 0, 0);
      // The position was passed in 8-bit fixed point (90 and 108 times 256), so shifting by 8
      // gives pixels.
      barRect[1] >>= 8;
      barRect[3] >>= 8;
      barRect[1] -= 2;
      // This grows the band by 2 px on each side and leaves barRect[3] as the height used by
      // fillRect: 40 and 52 become 38 and 16.
      barRect[3] -= -2 + barRect[1];
      bufferGraphics.setColor(10024);
      bufferGraphics.fillRect(62, barRect[1], 56, barRect[3]);
      gameScene.painting = 0;
      gameScene.paint(bufferGraphics, 12, 90, 108, 0, 0, 0);

      for (int i = 0; i < 4; ++i) {
         int slot = slotOrder[i];
         frame = slot * 3 + letterY[slot];
         if (slot == cursor && countdown <= 0) {
            gameScene.painting = 1;
            gameScene.paint(bufferGraphics, frame, 90, 108, 0, 0, 0);
            gameScene.painting = 0;
         } else {
            gameScene.painting = 0;
            gameScene.paint(bufferGraphics, frame, 90, 108, 0, 0, 0);
         }
      }

   }

   private static void updateSlotMinigame() {
      int solvedPoints = 0;
      if (idleTimer < 0) {
         // The timer runs only while idleTimer is -1. A positive idleTimer counts down the end
         // sequence.
         timer--;
      }
      if (idleTimer > 0) {
         idleTimer--;
      }
      if (timer < 0) {
         timer = 0;
         // The idleTimer == -1 test makes the timeout outcome fire only once; the same applies to
         // the success outcome below.
         if (idleTimer == -1) {
            idleTimer = 13;
            outcome = 1;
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
            if ((letterY[slot] + slotOffsets[slot]) % 3 == slotTargets[slot]) {
               letterVisible[slot] = true;
               solvedPoints += 3;
            }
         }
         // These loops narrow the cursor range to the unsolved slots. With all four solved they
         // end at 4 and -1, which disables vertical moves and their arrows.
         while (firstOpenSlot <= 3 && letterVisible[firstOpenSlot]) {
            firstOpenSlot++;
         }
         while (lastOpenSlot >= 0 && letterVisible[lastOpenSlot]) {
            lastOpenSlot--;
         }
         // Each solved slot is worth 3 of 12 points. Three solved give 75 and all four give 100,
         // so only a full solve passes the 80 threshold.
         maskScore = solvedPoints * 100 / 12;
         int startCursor = cursor;
         // move the cursor onto the next unsolved slot
         while (letterVisible[cursor]) {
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
      // 11 is the first scan frame after a key sets 12, and 0 is the frame on which the slots are
      // checked.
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
      if (overlayTimer > 0) {
         drawOverlay();
      }
      if (maskDone) {
         if (maskScore > 80) {
            // A score of 100 is shown as 99, and the clamped value still exceeds 80.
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
         // The weight abs(4 - timer % 8) runs 4,3,2,1,0,1,2,3, which makes the frame colour pulse.
         screenGraphics.setColor(Sprite.blendColor(9814751, 1666982, abs(4 - timer % 8), 4));
         screenGraphics.drawRoundRect(61, barRect[1] - 0, 57, barRect[3] + 0, 10, 10);
         screenGraphics.drawRoundRect(60, barRect[1] - 1, 59, barRect[3] + 2, 10, 10);
      }
      if (countdown > 0) {
         // sweeping scan bar while the slots are being checked
         screenGraphics.setClip(62, 33, 56, 80);
         if (countdown > 6) {
            // The countdown was already decremented, so the scan draws values 11..1. The bar rises
            // from y 99 at 11 to y 46 at 7, then falls from the top again, reaching y 90 at 1.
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
         if (letterVisible[cursor]) {
            for (int step = 0; step < 4; step++) {
               if (!letterVisible[(cursor + step) % 4]) {
                  cursor = (cursor + step) % 4;
                  break;
               }
            }
         }
         if (!letterVisible[cursor]) {
            int arrowY = barRect[1] + (barRect[3] >> 1);
            // Arrows appear only in the directions the effective value can still move.
            if ((letterY[cursor] + slotOffsets[cursor]) % 3 > 0) {
               gameScene.paint(screenGraphics, 13, 64 - (1 - (timer >> 1 & 3)), arrowY, 0, 0, 0);
            }
            if ((letterY[cursor] + slotOffsets[cursor]) % 3 < 2) {
               gameScene.paint(screenGraphics, 13, 116 + (2 - (timer >> 1 & 3)), arrowY, 1, 0, 0);
            }
         }
         if (cursor > firstOpenSlot) {
            gameScene.paint(screenGraphics, 14, 90, 33 - abs(1 - (timer >> 2 & 3)), 0, 0, 0);
         }
         if (cursor < lastOpenSlot) {
            gameScene.paint(screenGraphics, 14, 90, 113 + abs(1 - (timer >> 2 & 3)), 2, 0, 0);
         }
      }
      drawTimeBar(1200, 8, true);
      screenGraphics.setColor(16711680);
      if (maskScore > 80) {
         if (idleTimer == -1) {
            idleTimer = 33;
            outcome = -1;
            stopSound();
            playSound(5);
         }
      } else if (timer == 0 && idleTimer == -1) {
         idleTimer = 13;
         outcome = 1;
         stopSound();
         playSound(4);
      }
      // The confirm key starts a 12-frame scan. Solved slots are checked only when the scan
      // reaches 0.
      if ((keyState & 0x4020) != 0 && idleTimer < 0) {
         playSound(20);
         countdown = 12;
      } else {
         if ((keyState & 0x8000) != 0) {
            leaveMinigame();
            return;
         }
         if (countdown < 0 && idleTimer < 0) {
            int startCursor = cursor;
            int startRotation = letterY[cursor];
            if ((keyState & 0x404) != 0 && cursor > firstOpenSlot) {
               cursor--;
               do {
                  if (!letterVisible[cursor]) {
                     break;
                  }
                  // Adding 3 modulo 4 steps back one slot, skipping solved slots.
                  cursor += 3;
                  cursor %= 4;
               } while (cursor != startCursor);
            } else if ((keyState & 0x900) != 0 && cursor < lastOpenSlot) {
               cursor++;
               do {
                  if (!letterVisible[cursor]) {
                     break;
                  }
                  cursor++;
                  cursor %= 4;
               } while (cursor != startCursor);
            } else if (!letterVisible[cursor]) {
               // Adding 2 modulo 3 steps the rotation back by one. The guards keep the effective
               // value (rotation plus offset, modulo 3) moving within 0..2 without wrapping,
               // matching the arrows drawn.
               if ((keyState & 0x1010) != 0 && (letterY[cursor] + slotOffsets[cursor]) % 3 > 0) {
                  letterY[cursor] += 2;
                  letterY[cursor] %= 3;
               } else if ((keyState & 0x2040) != 0 && (letterY[cursor] + slotOffsets[cursor]) % 3 < 2) {
                  letterY[cursor]++;
                  letterY[cursor] %= 3;
               }
            }
            // The back buffer is redrawn only when the cursor or a rotation changed.
            if (cursor != startCursor || letterY[cursor] != startRotation) {
               drawSlots();
            }
         }
      }
      if (checkMinigameOver()) {
         return;
      }
   }

   private static void drawIntro() {
      drawHeaderFooter(101, -1);
      gameScene.paint(bufferGraphics, 40, 64, 80, 0, 0, 0);
      bufferGraphics.setClip(0, 0, 128, 160);
      for (int tile = 0; tile < 16; ++tile) {
         int tileX = 43 + tile % 4 * 16;
         int tileY = 60 + tile / 4 * 16;
         // Frames are grouped by piece type (8 each) and rotation (2 each). The even frame is the
         // plain piece and the odd frame is used for the cursor highlight. Cells are 16 px apart
         // on a 4x4 grid starting at (43,60).
         gameScene.paint(bufferGraphics, 0 + pieceTypes[tile] * 4 * 2 + pieceRotations[tile] * 2, tileX, tileY, 0, 0, 0);
      }
      drawErrorMessage(128);
   }

   private static void updateRouterMinigame() {
      if (idleTimer == -1 && introTimer < 0) {
         timer--;
      } else if (idleTimer > 0) {
         idleTimer--;
      }
      selectionTimer--;
      if (timer < 0) {
         timer = 0;
         if (idleTimer == -1) {
            idleTimer = 13;
            outcome = 1;
            stopSound();
            playSound(4);
         }
      }
      screenGraphics.setClip(0, 0, 128, 160);
      screenGraphics.drawImage(background, 0, 0, 20);
      if (overlayTimer > 0) {
         drawOverlay();
      }
      if ((idleTimer & 1) == 0 && outcome == -1) {
         gameScene.paint(screenGraphics, 41, 64, 80, 0, 0, 0);
      }
      if (idleTimer == -1 && introTimer < 0) {
         // Adding 12 modulo 16 moves one row up with wraparound. Left and right moves wrap within
         // the row.
         if ((keyState & 0x404) != 0) {
            cursor += 12;
            cursor %= 16;
            // A selectionTimer of 0 shows the highlight for this frame only. A rotation holds it
            // for 11 frames.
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
            // Rotating moves only the pipe bit (2) one edge clockwise. The inner-edge bit (1)
            // depends on the cell's position, so each edge keeps its own. Edge 3 is saved first
            // because it is overwritten before edge 0 reads it.
            edgeFlags[cursor][3] = edgeFlags[cursor][2] & 2 | edgeFlags[cursor][3] & 1;
            edgeFlags[cursor][2] = edgeFlags[cursor][1] & 2 | edgeFlags[cursor][2] & 1;
            edgeFlags[cursor][1] = edgeFlags[cursor][0] & 2 | edgeFlags[cursor][1] & 1;
            edgeFlags[cursor][0] = lastEdge & 2 | edgeFlags[cursor][0] & 1;
            pieceRotations[cursor]++;
            pieceRotations[cursor] %= 4;
            selectionTimer = 10;
            // This restarts the flow pulse from the entry after the board changes.
            flowStep = 0;
            int tileX = 43 + cursor % 4 * 16;
            int tileY = 60 + cursor / 4 * 16;
            bufferGraphics.setClip(0, 0, 128, 160);
            // Frame 43 clears the cell before the rotated piece is drawn.
            gameScene.paint(bufferGraphics, 43, tileX, tileY, 0, 0, 0);
            gameScene.paint(bufferGraphics, 0 + pieceTypes[cursor] * 4 * 2 + pieceRotations[cursor] * 2, tileX, tileY, 0, 0, 0);
         }
      }
      screenGraphics.setColor(16711680);
      visitedCells = null;
      visitedCells = new int[16];
      // While running, the flow is traced every frame. During the end sequence it is traced only
      // on even frames above 13, and during the blast on two of every four frames, which makes it
      // blink.
      if (introTimer < 0 && (idleTimer < 0 || idleTimer > 13 && (idleTimer & 1) == 0) || introTimer >= 0 && introTimer % 4 < 2) {
         flowStep++;
         flowDepth = 0;
         // The entry feeds cell 4 from the left and connects only if that edge has the pipe bit.
         flowEdge(-1, 4, (edgeFlags[4][3] & 2) == 2, 0);
         // Reaching the exit sets idleTimer to 33 inside the trace, so this sound plays in that
         // frame only.
         if (idleTimer == 33) {
            stopSound();
            playSound(5);
         }
      }
      // Each link is animated in two halves, so the pulse cycles through 2*(flowDepth+1) steps.
      // With a deepest link of 3, flowStep runs 0..7 and lights depth flowStep/2.
      flowStep %= 2 * (flowDepth + 1);
      screenGraphics.setClip(0, 0, 128, 160);
      int cursorX = 43 + cursor % 4 * 16;
      int cursorY = 60 + cursor / 4 * 16;
      if (selectionTimer >= 0 && timer % 4 < 2) {
         gameScene.paint(screenGraphics, 1 + pieceTypes[cursor] * 4 * 2 + pieceRotations[cursor] * 2, cursorX, cursorY, 0, 0, 0);
      }
      // Taken together, these three tests hold only for timer below 100. The cursor then uses
      // frames 0, 3 and 4 instead of cycling 0..2; for example, timer 50 gives frame 4.
      if (timer / 6000 == 0 && timer / 600 % 10 == 0 && timer % 600 / 100 == 0) {
         int frame;
         if ((frame = timer % 3) > 0) {
            frame += 2;
         }
         cursorSprite.painting = frame;
      } else {
         cursorSprite.painting = timer % 6 / 2;
      }
      cursorSprite.paint(screenGraphics, 0, cursorX, cursorY, 0, 0, 0);
      if (introTimer >= 0) {
         int blastX = 43 + blastCell % 4 * 16;
         int blastY = 60 + blastCell / 4 * 16;
         if (introTimer % 4 < 2) {
            screenGraphics.setColor(16711680);
            screenGraphics.setFont(Font.getFont(0, 1, 0));
            screenGraphics.drawString(getString(2, 102), 64, 32, 17);
         } else {
            gameScene.paint(screenGraphics, 0 + pieceTypes[blastCell] * 4 * 2 + pieceRotations[blastCell] * 2, blastX, blastY, 0, 0, 0);
         }
      }
      // When the blast ends, rotations return to the level's start. Edge flags are cleared first
      // because setTileEdges only ORs bits in.
      if (introTimer == 0) {
         // reset the board to the level's starting rotations
         stopSound();
         bufferGraphics.setClip(0, 0, 128, 160);
         for (int tile = 0; tile < 16; tile++) {
            pieceRotations[tile] = levelTable2[routerLevel * 2 + 1][tile];
            edgeFlags[tile][0] = 0;
            edgeFlags[tile][1] = 0;
            edgeFlags[tile][2] = 0;
            edgeFlags[tile][3] = 0;
            setTileEdges(tile);
            int tileX = 43 + tile % 4 * 16;
            int tileY = 60 + tile / 4 * 16;
            gameScene.paint(bufferGraphics, 43, tileX, tileY, 0, 0, 0);
            gameScene.paint(bufferGraphics, 0 + pieceTypes[tile] * 4 * 2 + pieceRotations[tile] * 2, tileX, tileY, 0, 0, 0);
         }
      }
      introTimer--;
      drawTimeBar(600, 10, false);
      if ((keyState & 0x8000) != 0) {
         leaveMinigame();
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
         // A cell already reached in this trace counts as unconnected. This stops the recursion
         // around loops of pipes, which is why visitedCells is rebuilt every frame.
         if (visitedCells[cell] == 1) {
            connected = false;
         } else {
            visitedCells[cell] = 1;
         }
      } else if (idleTimer == -1 && introTimer < 0) {
         idleTimer = 33;
         outcome = -1;
      }
      if (depth > flowDepth) {
         flowDepth = depth;
      }
      int clipSmall = 1;
      if (cell != -2) {
         // A side joins only when both facing edges equal 3 (inner edge plus pipe). Border edges
         // never carry bit 1, so these tests and the ones guarding the recursive calls fail before
         // any neighbour index outside 0..15 is read.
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
         // Cell 11's right edge is the exit. It is a border edge carrying only the pipe bit, so
         // its value is exactly 2.
         if (cell == 11 && edgeFlags[cell][1] == 2) {
            clipSmall = 0;
         }
         if (!connected) {
            clipSmall = 1;
         }
         if (cell == -2) {
            clipSmall = 0;
         }
      }
      // On an incomplete joint, the line is clipped around fromCell.
      if (clipSmall != 0) {
         int clipX;
         int clipY;
         if (fromCell == -1) {
            clipX = 27;
            clipY = 76;
         } else {
            clipX = 43 + fromCell % 4 * 16;
            clipY = 60 + fromCell / 4 * 16;
         }
         screenGraphics.setClip(clipX - 8, clipY - 8, clipX + 8, clipY + 8);
      } else {
         screenGraphics.setClip(0, 0, 128, 160);
      }
      // When the flow reaches a type-4 piece, a 32-frame blast starts at that cell and resets
      // idleTimer to -1.
      if (cell != -2 && pieceTypes[cell] == 4) {
         playSound(18);
         if (introTimer < 0) {
            introTimer = 32;
            blastCell = cell;
            idleTimer = -1;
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
      if (introTimer < 0) {
         screenGraphics.setColor(65280);
      } else {
         screenGraphics.setColor(16711680);
      }
      for (int x = 0; x < 1; ++x) {
         screenGraphics.drawLine(x1 + x, y1 + x, x2 + x, y2 + x);
      }
      // Even steps light the first half of this link, odd steps the second half.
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
         // Only connected cells pass the flow on and get frame 44; other cells get frame 42.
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
            gameScene.paint(screenGraphics, 44, tileX, tileY, 0, 0, 0);
            return;
         }
         gameScene.paint(screenGraphics, 42, tileX, tileY, 0, 0, 0);
      }
   }

   // Edge order is up, right, down, left; bit 1 marks an inner edge, bit 2 a pipe opening.
   private static void setTileEdges(int cell) {
      // Bit 1 is set only on edges that face another cell.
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

      // Pipe openings follow type and rotation: type 0 opens two opposite edges, 1 two adjacent
      // edges, 2 three edges, 3 one edge and 4 all four.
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
    * Builds the board for routerLevel and resets the router state. Any exception is only printed.
    */
   private static void prepareMinigameRouter() {
      try {
         minigameActive = true;
         introTimer = -1;
         blastCell = 0;
         outcome = -1;
         pieceTypes = new int[16];
         pieceRotations = new int[16];
         edgeFlags = new int[16][4];
         // The cursor starts on cell 4, which is the entry cell.
         cursor = 4;
         for (int tile = 0; tile < 16; tile++) {
            // levelTable2 holds two rows per level: the piece types, then the starting rotations.
            pieceTypes[tile] = levelTable2[routerLevel * 2 + 0][tile];
            pieceRotations[tile] = levelTable2[routerLevel * 2 + 1][tile];
            setTileEdges(tile);
         }
         idleTimer = -1;
         selectionTimer = -1;
         // Higher difficulty gives less time: difficulty 0 gives 600 and 1 gives 500.
         timer = 3000 / (5 + difficulty);
      } catch (Exception e) {
         System.out.println("PrepareMinigameRouter()");
         e.printStackTrace();
      }
   }

   private static void drawSlotIntro() {
      drawHeaderFooter(93, -1);
      gameScene.paint(bufferGraphics, 24, 64, 80, 0, 0, 0);
      drawErrorMessage(128);
   }

}
