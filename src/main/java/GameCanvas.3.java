import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public static String version = "x.x.x";
	public static String STORE_NAME = "MI3";
	public static int screenMode;
	public static int previousScreen;
	public static String[] hintLabels;
	public static int counter2 = 0;
	public static int counter;
	public static Sprite background;
	public static Sprite font;
	public static Sprite iconSprite;
	public static Sprite[] sprites;
	public static Sprite frameSprite;
	public static Sprite gemSprite;
	public static Sprite menuPanel;
	public static GameState camera;
	public static GameState player;
	public static GameState focus;
	public static boolean cheatEnabled = false;
	public static int idleTimer = 0;
	public static int attemptTimer = 0;
	public static int dirtyFlags2 = -1;
	public static int keyState;
	public static int animTimer2;
	public static int currentSound = -1;
	public static int counter3;
	public static Graphics screenGraphics;
	public static int levelIndex = -1;
	public static int cursorIndex;
	public static int[] optionList;
	public static int firstItemIndex;
	public static int maxPage = 1;
	public static int page;
	public static int[] lineOffsets;
	public static int scrollHeight;
	public static int savedLevel;
	public static int currentWorldOption;
	public static int textAreaH;
	public static int scrollSpeed;
	public static int lives;
	public static int offsetW;
	public static int pageCount;
	public static int itemSelected;
	public static int lastLevelOption;
	public static int attemptCount;
	public static boolean gameOver = false;
	public static int offsetX;
	public static int offDirty;
	public static int charPos;
	public static int charLimit;
	public static String currentLine;
	public static String[] menuItems;
	public static int elementH;
	public static int blendColor;
	public static int callsCounter;
	public static int drawnElements;
	public static int inputQueueDelay;
	public static int scrollX;
	public static int drawTop;
	public static int dirtyFlags;
	public static int scrollY;
	public static int optionsLength2;
	public static int drawLeft2;
	public static GameState[] enemies;
	public static GameState[] bullets;
	public static GameState[] tes;
	public static GameState[] portals;
	public static GameState[] effects;
	public static GameState[] checkpoints;
	public static GameState[] springs;
	public static GameState[] npcs;
	public static GameState[] doors;
	public static GameState[] flags;
	public static GameState[] objectList;
	public static boolean playerEnter;
	public static boolean transitionArrow;
	public static Image buffer;
	public static Graphics bufferGraphics;
	public static int lastClickY;
	public static int lastClickX;
	public static int lastInputQueue;
	public static int inputQueue;

	// Tiles a framed panel from 11x11 pieces of the menu sprite, with a title above it.
	private static void drawWindow(int x, int y, int width, int height, int titleId) {
		// Integer division drops any remainder. 121 by 110 gives 11 columns and 10 rows, and the
		// clip trims the last fill tile.
		int cols = width / 11;
		int rows = height / 11;
		bufferGraphics.setClip(x, y, width, height);

		int i;
		int j;
		for (i = 0; i < cols; ++i) {
			for (j = 0; j < rows; ++j) {
				menuPanel.drawFrame(bufferGraphics, 17, x + i * 11, y + j * 11, 0, 0, 0);
			}
		}

		// Each edge clip spans only the panel's width or height, so border pieces cannot spill
		// past the corners drawn afterwards.
		bufferGraphics.setClip(x, 0, width, 160);

		for (i = 0; i < cols; ++i) {
			menuPanel.drawFrame(bufferGraphics, 15, x + i * 11, y, 0, 0, 0);
			menuPanel.drawFrame(bufferGraphics, 15, x + i * 11, y + height, 2, 0, 0);
		}

		bufferGraphics.setClip(0, y, 128, height);

		for (i = 0; i < rows; ++i) {
			menuPanel.drawFrame(bufferGraphics, 16, x, y + i * 11, 0, 0, 0);
			menuPanel.drawFrame(bufferGraphics, 16, x + width, y + i * 11, 1, 0, 0);
		}

		bufferGraphics.setClip(0, 0, 128, 160);
		menuPanel.drawFrame(bufferGraphics, 11, x, y, 0, 0, 0);
		menuPanel.drawFrame(bufferGraphics, 12, x + width, y, 0, 0, 0);
		menuPanel.drawFrame(bufferGraphics, 13, x, y + height, 0, 0, 0);
		menuPanel.drawFrame(bufferGraphics, 14, x + width, y + height, 0, 0, 0);
		font.frame = 0;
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

		iconSprite.frame = 2;
		iconSprite.drawWrappedText(bufferGraphics, getString(2, titleId), 64, 9, 128, 3);
		// Key 46 is always moved to the right soft key.
		if (leftKey == 46) {
			int swap = leftKey;
			leftKey = rightKey;
			rightKey = swap;
		}

		drawSoftKeys(bufferGraphics, leftKey, rightKey);
	}

	private static void drawPageDots() {
		bufferGraphics.setClip(0, 0, 128, 160);

		for (int i = 0; i < 10; ++i) {
			if (i == pageCount) {
				bufferGraphics.setColor(16777215);
			} else {
				bufferGraphics.setColor(5942750);
			}

			bufferGraphics.fillRect(25 + i * 8, 43, 5, 5);
		}

	}

	private static void drawStageSelect() {
		screenGraphics.setClip(0, 0, 128, 160);
		screenGraphics.drawImage(buffer, 0, 0, 20);
		// The arrow frame alternates every 2 ticks between base 4 and base 7. The first page adds
		// 0, the last (lives - 1) adds 2, and middle pages add 1.
		int arrowFrame = counter2 % 4 < 2 ? 4 : 7;
		if (screenMode != 33) {
			if (pageCount == 0) {
				menuPanel.drawFrame(screenGraphics, arrowFrame, 64, 58, 0, 0, 0);
			} else if (pageCount == lives - 1) {
				menuPanel.drawFrame(screenGraphics, arrowFrame + 2, 64, 58, 0, 0, 0);
			} else {
				menuPanel.drawFrame(screenGraphics, arrowFrame + 1, 64, 58, 0, 0, 0);
			}
		}

		drawPageList(screenGraphics);
	}

	private static void drawPageList(Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		font.frame = 0;
		font.drawWrappedText(graphics, getString(2, 13 + pageCount), 64, 85, 128, 3);
		// Pages below lives show their name and labels. Others show string 2 in font frame 4.
		if (pageCount < lives) {
			iconSprite.frame = 3;
			iconSprite.drawText(graphics, getString(2, 3 + pageCount), 64, 59, 3);
			font.drawText(graphics, getTileName(17), 64, 106, 17);
			if (itemSelected == 1) {
				font.drawText(graphics, getTileName(15), 64, 116, 17);
			}
		} else {
			font.frame = 4;
			font.drawText(graphics, getString(2, 2), 64, 110, 17);
			iconSprite.frame = 2;
			iconSprite.drawText(graphics, getString(2, 3 + pageCount), 64, 59, 3);
		}

		graphics.setColor(6000848);
		graphics.drawLine(17, 54, 110, 54);
		graphics.drawLine(17, 64, 110, 64);
	}

	private static void drawFooter(int index) {
		if (hintLabels != null) {
			font.drawText(screenGraphics, hintLabels[4], 64, 148, 33);
			// Places the hint just past the right edge of hintLabels[4], which is centred at 64.
			// Half its width is rounded up, using Sprite.lastWidth right after that draw.
			// hintLabels needs at least 5 entries.
			font.drawText(screenGraphics, hintLabels[index % 4], 64 + (Sprite.lastWidth >> 1) + Sprite.lastWidth % 2, 148, 36);
		}
	}

	private static void updatePagedMenu() {
		++counter2;
		if ((inputQueue & 32768) != 0) {
			popScreen();
			dirtyFlags2 = -1;
			return;
		} else if ((inputQueue & 65536) != 0) {
			++page;
			page %= maxPage + 1;
			counter2 = 1;
		} else if ((inputQueue & 8256) != 0) {
			++page;
			page %= maxPage + 1;
			counter2 = 1;
		} else if ((inputQueue & 4112) != 0) {
			// Adding maxPage steps back one page modulo maxPage + 1. With maxPage 2, page 0 goes
			// to 2.
			page += maxPage;
			page %= maxPage + 1;
			counter2 = 1;
		}

		// The page is redrawn into the buffer only when counter2 is 1, that is, on entry or after
		// a page change. Other frames just copy the buffer.
		if (counter2 == 1) {
			bufferGraphics.setClip(0, 0, 128, 160);
			bufferGraphics.setColor(-16777216);
			bufferGraphics.fillRect(0, 0, 128, 160);
			font.frame = 3;
			font.drawWrappedText(bufferGraphics, getString(2, 111 + page), 64, 80, 128, 3);
			bufferGraphics.setColor(-16777216);
			bufferGraphics.fillRect(44, 150, 41, 10);
			font.frame = 3;
			font.drawText(bufferGraphics, "" + (page + 1) + " / " + (maxPage + 1), 64, 158, 33);
			drawSoftKeys(bufferGraphics, 42, 49);
			font.frame = 3;
			if (page != maxPage) {
				font.drawText(bufferGraphics, "a", 2, 159, 36);
			} else {
				font.drawText(bufferGraphics, "b", 2, 159, 36);
			}
		}

		screenGraphics.drawImage(buffer, 0, 0, 20);
	}

	// Lays out the 77 credit lines: empty lines take 12 pixels, '*' lines 48, '-' lines 4.
	private static void initScrollText() {
		lineOffsets = new int[77];
		int height = 0;

		int i;
		for (i = 0; i < 77; ++i) {
			lineOffsets[i] = -1;
			String text = getString(2, 114 + i);
			String line;
			if ((line = text).length() == 0) {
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

		// The + binds before the &, so this is (height + 100) rounded down to a multiple of 16.
		// For example, 900 becomes 992.
		scrollHeight = height + 100 & -16;
		savedLevel = 0;
		currentWorldOption = -1;
		textAreaH = 0;
		scrollSpeed = 512;
		counter2 = 0;
		dirtyFlags2 = -1;
		screenMode = 10;
		bufferGraphics.setClip(0, 0, 143, 132);
		bufferGraphics.setColor(-16777216);
		bufferGraphics.fillRect(0, 0, 143, 132);
	}

	// Credits are rendered one 8-pixel row at a time into a 144-pixel ring buffer.
	private static void updateScrollCredits() {
		++counter2;
		if ((inputQueue & 32768) != 0) {
			lineOffsets = null;
			popScreen();
			bufferGraphics.setClip(0, 0, 128, 160);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, 128, 160);
		} else {
			if (dirtyFlags2 != 0) {
				dirtyFlags2 = 0;
				screenGraphics.setClip(0, 0, 128, 160);
				screenGraphics.setColor(-16777216);
				screenGraphics.fillRect(0, 0, 128, 160);
				drawGradient(screenGraphics, 11);
				drawGradient(screenGraphics, 148);
				drawSoftKeys(screenGraphics, 42, 49);
			}

			int targetSpeed;
			if ((lastInputQueue & 2304) != 0) {
				targetSpeed = 2048;
			} else if ((lastInputQueue & 1028) != 0) {
				targetSpeed = 0;
			} else {
				targetSpeed = scrollSpeed;
			}

			// scrollSpeed has 8 fraction bits, so 512 is 2 pixels a frame. It eases a quarter of
			// the way toward the target each frame. It starts at 512 and its targets are at most
			// 2048, so it never passes 8 pixels a frame. The row index therefore advances by at
			// most one per frame and no ring row is skipped.
			scrollSpeed = (3 * scrollSpeed + targetSpeed) / 4;
			savedLevel += scrollSpeed >> 8;
			// Resetting currentWorldOption to -1 makes row 0 redraw after the wrap, even if the
			// row number would otherwise match.
			if (savedLevel >= scrollHeight) {
				currentWorldOption = -1;
				savedLevel = 0;
			}

			int row = savedLevel / 8;
			int rowOffset = savedLevel % 8;
			String line;
			if (row != currentWorldOption) {
				currentWorldOption = row;
				++textAreaH;
				if (textAreaH == 18) {
					textAreaH = 0;
				}

				int bufferY;
				// The newly entered row is written into the ring slot just behind textAreaH. When
				// textAreaH is 0 this gives -8, which wraps to 136.
				if ((bufferY = (textAreaH - 1) * 8) < 0) {
					bufferY += 144;
				}

				bufferGraphics.setClip(0, bufferY, 128, 8);
				bufferGraphics.setColor(-16777216);
				bufferGraphics.fillRect(0, bufferY, 128, 8);
				int top = row * 8;

				for (int i = 0; i < 77; ++i) {
					int lineY;
					// Offsets only grow, so once a line starts below this 8-pixel row no later
					// line can touch it. Lines marked -1 ('*', '-' and empty lines) are never
					// drawn.
					if ((lineY = lineOffsets[i]) >= 0 && lineY + 12 >= top) {
						if (lineY > top + 8) {
							break;
						}

						line = getString(2, 114 + i);
						if (i == 1) {
							line = line + version;
						}

						font.frame = 3;
						font.drawText(bufferGraphics, line, 64, bufferY + lineY - top, 17);
					}
				}
			}

			// The buffer is a ring of 18 rows of 8 pixels (144 pixels), and the visible strip runs
			// from y 12 to 148 (136 pixels). Example: textAreaH 10 and rowOffset 3 give bufferTop
			// 80 and firstHeight 61. Buffer rows 83..143 are shown at y 12..72, then the rest is
			// taken from the top of the buffer.
			int bufferTop = textAreaH * 8;
			int firstHeight;
			if ((firstHeight = 144 - bufferTop - rowOffset) > 0) {
				if (firstHeight > 136) {
					firstHeight = 136;
				}

				screenGraphics.setClip(0, 12, 128, firstHeight);
				screenGraphics.drawImage(buffer, 0, 12 - rowOffset - bufferTop, 20);
			}

			if (firstHeight < 136) {
				screenGraphics.setClip(0, 12 + firstHeight, 128, 136 - firstHeight);
				screenGraphics.drawImage(buffer, 0, 12 + firstHeight, 20);
			}

			screenGraphics.setClip(0, 0, 128, 160);
		}
	}

	private static void releaseResources(boolean full) {
		frameSprite = null;
		gemSprite = null;
		menuPanel = null;
		iconSprite.reset(-1, 0, -1);
		font.reset(-1, 0, -1);
		unloadImages();
		int i;
		if (full) {
			sprites = null;
			stopSound();
		} else {
			// A partial release keeps sprites[0] and the entries from 21 on. Only a full release
			// drops the whole array and stops sound.
			for (i = 1; i < 21; ++i) {
				sprites[i] = null;
			}
		}

		System.gc();
		clearLevel();
		resetState();
		enemies = null;
		bullets = null;
		tes = null;
		springs = null;
		effects = null;
		objectList = null;
		portals = null;
		checkpoints = null;
		npcs = null;
		doors = null;
		flags = null;
		GameState.hudSprite = null;
		GameState.hudSprite2 = null;
		focus = null;
		// player, camera and the cached sprites survive a partial release.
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
			if (cheatEnabled && idleTimer == 0 && (inputQueue & 262144) != 0) {
				player.health = 100;
				dirtyFlags |= 1179648;
				if (player.levelId == 20510) {
					player.stats[21] = 10;
					player.stats[22] = 5;
				}
			}

			if (idleTimer == 0 && (inputQueue & 32768) != 0) {
				pushScreen();
				previousScreen = screenMode;
				screenMode = 17;
				loadLevel(3, 1);
				dirtyFlags2 = -1;
			} else {
				updateLevel();
				if (screenMode != 16) {
					return;
				}

				updateCamera();
				updateView();
				if (playerEnter && !transitionArrow) {
					paintHud();
				} else {
					drawSceneOverlay();
				}

				updateObjects();
				// gameOver forces one black frame and a full redraw.
				if (gameOver) {
					gameOver = false;
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 128, 160);
					dirtyFlags = -1;
				}

				if (idleTimer == 0 && player.state == 2 && player.isFinished()) {
					idleTimer = 1;
					stopSound();
					playSound(6);
				}

				if (idleTimer == 1) {
					screenGraphics.setClip(0, 0, 128, 160);
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 118, 128, 42);
					screenGraphics.setColor(7829367);
					screenGraphics.drawLine(0, 119, 128, 119);
					screenGraphics.setColor(16777215);
					screenGraphics.drawLine(0, 120, 128, 120);
					iconSprite.frame = 2;
					iconSprite.drawWrappedText(screenGraphics, getString(2, 110), 64, 140, 128, 3);
					drawSoftKeys(screenGraphics, 32, 48);
					if ((inputQueue & 32768) != 0) {
						processAction(32);
					} else if ((inputQueue & 65536) != 0) {
						// A retry reloads the level objects in place and counts the attempt.
						++attemptCount;
						lastLevelOption = 0;
						clearLists();
						loadObjects();
						resetFlags(4);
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
		++counter2;
		if (counter2 == 1 && previousScreen == 16) {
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
			// Clearing the cursor while the board is drawn into the cached buffer keeps the
			// highlight out of the background. The blinking item is drawn on top each frame.
			cursorIndex = -1;
			drawLevelBoard(bufferGraphics, 75);
			cursorIndex = savedCursor;
			dirtyFlags2 = 0;
		}

		if (previousScreen != 23 && previousScreen != 25 && previousScreen != 24) {
			screenGraphics.setClip(0, 0, 128, 160);
			screenGraphics.drawImage(buffer, 0, 0, 0);
			drawSoftKeys(screenGraphics, optionList[optionList.length - 2], optionList[optionList.length - 1]);
			// Example: firstItemIndex 4 and cursorIndex 1 give 75 - 16 + 8 = 67. The list is
			// centred on y 75 at 8 pixels per item.
			int itemY = 75 - firstItemIndex * 8 / 2 + cursorIndex * 8;
			if ((optionList[0] & 65535) != 49) {
				itemY += 5;
			}

			++counter3;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, itemY - 8, 128, 8);
			if (counter3 % 4 < 2) {
				iconSprite.frame = 3;
			} else {
				iconSprite.frame = 0;
			}

			// Option 17 is shown using label 20 while highlighted, then restored so the stored
			// list still holds 17.
			if (optionList[cursorIndex] == 17) {
				optionList[cursorIndex] = 20;
			}

			// Only the low 16 bits of an option are the label id.
			iconSprite.drawText(screenGraphics, getTileName(optionList[cursorIndex] & 65535), 64, itemY, 33);
			if (optionList[cursorIndex] == 20) {
				optionList[cursorIndex] = 17;
			}
		} else {
			screenGraphics.setClip(0, 0, 128, 160);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, 160);
			drawSoftKeys(screenGraphics, optionList[optionList.length - 2], optionList[optionList.length - 1]);
			drawLevelBoard(screenGraphics, 75);
		}

		handleInput();
		if (screenMode == 16) {
			lastClickX = -1;
			lastClickY = -1;
			dirtyFlags = -1;
			dirtyFlags2 = -1;
		}

	}

	// Reveals the current text page word by word; charLimit is the number of frames for the whole page.
	private static void updateTextBox() {
		++counter2;
		screenGraphics.setClip(0, 0, 128, 160);
		if (counter2 == 1 || dirtyFlags2 != 0) {
			if (counter2 == 1) {
				++offsetX;
				currentLine = menuItems[offsetX];
				charPos = 0;
				charLimit = 0;

				int pos = charPos;
				while (pos < currentLine.length()) {
					for (; pos < currentLine.length() && (currentLine.charAt(pos) == ' ' || currentLine.charAt(pos) == '.' || currentLine.charAt(pos) == ','); ++pos) {
					}

					while (pos < currentLine.length() && currentLine.charAt(pos) != ' ' && currentLine.charAt(pos) != '.' && currentLine.charAt(pos) != ',') {
						++pos;
					}

					// Each word costs 3 frames, so a 10-word page has charLimit 30. After the page
					// is fully shown it stays 30 more frames.
					charLimit += 3;
				}
			}

			drawSoftKeys(screenGraphics, 46, 47);
		}

		dirtyFlags2 = 0;
		screenGraphics.drawImage(buffer, 0, 0, 20);
		drawTextLine();
		// A first press completes the page. A press after that jumps past the pause.
		if ((inputQueue & 16416) != 0) {
			if (counter2 < charLimit) {
				counter2 = charLimit;
				charPos = currentLine.length();
				return;
			}

			counter2 = charLimit + 30 + 1;
		} else if ((inputQueue & 65536) != 0) {
			counter2 = charLimit + 30 + 1;
			offsetX = offDirty;
		} else if ((inputQueue & 32768) != 0) {
			currentLine = null;
			stopScript();
			// Releases everything, including player and camera, before the message screen.
			releaseResources(true);
			// Unwinds every pushed screen before showing the message.
			while(levelIndex >= 0)
				popScreen();
			clearInput(2);
			startMessage(getString(2, 109), 0L, screenMode);
			dirtyFlags2 = -1;
			return;
		}

		if (counter2 > charLimit + 30) {
			// With pages left, counter2 = 0 makes the next frame load the next page. On the last
			// page the box waits for a key.
			if (offsetX < offDirty) {
				counter2 = 0;
				return;
			}

			if ((inputQueue & 81952) != 0) {
				currentLine = null;
				resetFlags(4);
				return;
			}
		} else {
			int pos;
			for (pos = charPos; pos < currentLine.length(); ++pos) {
				if (currentLine.charAt(pos) != ' ' && currentLine.charAt(pos) != '.' && currentLine.charAt(pos) != ',') {
					break;
				}
			}

			// If no separators were skipped, the reveal moves up to 4 characters into the current
			// word.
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
		font.frame = 0;
		if (screenMode == 29) {
			Sprite.textStart = 0;
			Sprite.textEnd = charPos;
			font.drawWrappedText(screenGraphics, currentLine, 9, 71, 109, 20);
			Sprite.textStart = -1;
			Sprite.textEnd = -1;
			if ((counter2 & 1) == 0) {
				font.drawText(screenGraphics, "_", Sprite.caretX, Sprite.caretY + 3, 20);
			}

			font.frame = 0;
			if (offsetX < offDirty) {
				font.drawText(screenGraphics, getString(2, 192), 64, 159, 33);
			} else if (counter2 >= currentLine.length() >> 1) {
				font.drawText(screenGraphics, getString(2, 193), 64, 159, 33);
			}
		} else {
			font.drawWrappedText(screenGraphics, currentLine, 9, 71, 109, 20);
		}

	}

	// Splits a text into pages that fit the given box; '#' forces a page break.
	private static void wrapText(int group, int textId, int maxWidth, int maxHeight) {
		String text = getString(group, textId);
		int lineCount = 0;
		int pageIndex = 1;
		// Entry 0 is page 0's start, and pageIndex starts at 1. With 20 slots, the text may break
		// into at most 19 pages.
		int[] pageStarts = new int[20];
		int length = text.length();
		int wordStart = 0;
		int lineWidth = 0;
		// Lines per page is the box height divided by the line pitch. The pitch is lineHeight plus
		// the low byte of charWidths[0].
		int linesPerPage = maxHeight / (font.lineHeight + (font.charWidths[0] & 255));

		for (int i = 0; i < length; ++i) {
			if (text.charAt(i) == ' ' || text.charAt(i) == '-' || i == length - 1) {
				Sprite.wordStart = wordStart;
				if (i == length - 1) {
					Sprite.wordEnd = i + 1;
				} else {
					Sprite.wordEnd = i;
				}

				// pageStarts[pageIndex] is always still 0 at this point, so the whole text is
				// measured and the absolute wordStart/wordEnd bounds apply.
				font.measureLine(text.substring(pageStarts[pageIndex]));
				if ((lineWidth += Sprite.lastWidth) > maxWidth) {
					++lineCount;
					lineWidth = Sprite.lastWidth;
					if (lineCount >= linesPerPage) {
						pageStarts[pageIndex] = wordStart;
						++pageIndex;
						lineCount = 0;
					}
				}

				wordStart = i;
			}

			if (text.charAt(i) == '\n') {
				Sprite.wordStart = wordStart;
				Sprite.wordEnd = i + 1;
				font.measureLine(text.substring(pageStarts[pageIndex]));
				if (lineWidth + Sprite.lastWidth > maxWidth) {
					++lineCount;
					if (lineCount >= linesPerPage) {
						pageStarts[pageIndex] = wordStart;
						++pageIndex;
						lineCount = 0;
					}
				}

				++lineCount;
				if (lineCount >= linesPerPage) {
					pageStarts[pageIndex] = wordStart;
					++pageIndex;
					lineCount = 0;
				}

				wordStart = i;
				lineWidth = 0;
			}

			if (text.charAt(i) == '#') {
				pageStarts[pageIndex] = i;
				++pageIndex;
				wordStart = i;
				lineWidth = 0;
				lineCount = 0;
			}
		}

		pageStarts[pageIndex++] = length;
		menuItems = new String[pageIndex - 1];

		for (int i = 1; i < pageIndex; ++i) {
			int start = pageStarts[i - 1];
			int end = pageStarts[i];

			// Strips the '#' break markers and spaces that start or end each page.
			while (text.charAt(start) == '#' || text.charAt(start) == ' ') {
				++start;
			}

			while (text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' ') {
				--end;
			}

			menuItems[i - 1] = text.substring(start, end);
		}

		Sprite.wordStart = -1;
		Sprite.wordEnd = -1;
		// offsetX is -1 so that the first updateTextBox frame steps it to page 0.
		offDirty = menuItems.length - 1;
		offsetX = -1;
		counter2 = 0;
	}

	private static void drawLabelRow(Graphics graphics, int y, String label, int value) {
		font.drawText(graphics, label, 8, y, 20);
		font.drawText(graphics, "" + value, 120, y, 24);
	}
}
