import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: menus, loading screens, level selection and menu input.
public final class GameCanvas extends Canvas implements Runnable
{
    public static String STORE_NAME = "MI3";
    public static int counter;
    public static boolean active;
    public static int screenMode;
    public static int bgFlag;
    public static int counter2;
    public static String[] hintLabels;

    public static int frameCounter = 0; // frame counter for the currently-active screen mode

    public static int levelCount;
    public static int cameraCarry, pageCount;

    public static boolean hidden = false;

    public static Sprite background2;
    public static Sprite currentRecord;
    public static Sprite font;
    public static Sprite iconSprite;
    public static Sprite[] sprites;
    public static Sprite frameSprite;
    public static Sprite gemSprite;
    public static Sprite menuPanel;

    public static GameState camera;

    public static int mode;

    // key sequence that toggles the cheat mode
    private static int[] keyMasks = { 262144, 524288, 2, 8, 128, 512, 524288 };
    private static int keyIndex = 0;
    public static boolean cheatEnabled = false;

    public static int idleTimer = 0;
    public static int counter3 = 0;

    public static int stateValue = 1;

    public static boolean musicOn = true;
    public static boolean soundOn = true;

    public static int dirtyFlags2 = -1;

    public static int frameFlags;
    public static int lastKey2;
    public static boolean showNames = true;
    public static int currentSound = -1;
    public static int animFrame3;
    public static Graphics screenGraphics;

    public static int loadStep2 = -1;

    public static int[] screenStack = new int[8];
    public static int[] levelFlags = new int[8];
    public static int[] yStack = new int[8];
    public static int currentLevel = -1;
    public static int currentLevel2;
    public static int cursorIndex;
    public static int[] levelData2;
    public static int rowCount, selectableCount;
    public static int variant = 1, menuMode;
    public static int savedLevel;
    public static int lives;
    public static int minTime, difficulty, level, difficulty2;
    public static int pageIndex, optionIndex, penalty;
    public static int[] menuStyles =
    { 3, 3, 1, 2, 2, 1, 0, 0, 0, 0 };

    public static int charPos;
    public static String currentLine;

    public static int animFrame2;
    public static int lastKey;

	public static int introTimer;
	public static int dirtyFlags;

	public static int hoveredIndex;

	public static Image background;
	public static Graphics bufferGraphics;

	public static int keyState;


	/** Draws the screen background and the footer. */
    private static void  drawScreenFrame(boolean fullRedraw, int footerY)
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
        drawFooter(footerY);
    }

    private static void drawLoading() {
    	drawLoadingProgress();
	}

	/** Draws loading/level screen progress bar. */
	private static void drawLoadingProgress() {
        drawScreenFrame(true, loadStep2);
        // The bar grows from the centre over 20 steps: step 10 gives loadWidth 32, a 64 px bar
        // from x=32, and step 20 fills all 128 px.
        int loadWidth = 64 * loadStep2 / 20;
        screenGraphics.setColor(0x5B90D0);
        screenGraphics.fillRect(64 - loadWidth, 150, loadWidth << 1, 4);
	}

	private static void  showStartMenu()
    {
        level = pageIndex;
        difficulty2 = optionIndex;
		currentLine = getString(2, 60);
		// Puts charPos at the end of the line.
		charPos = currentLine.length();

        screenMode = 15;

        drawMenuFrame(36, -1, 46, 47);

        iconSprite.palette = 3;
        iconSprite.paintText(bufferGraphics, getString(2, 3 + level), 9, 33, 20);

        font.palette = 0;
        font.paintText(bufferGraphics, getString(2, 38), 9, 47, 20);
        font.paintText(bufferGraphics, getString(2, 39), 9, 57, 20);
        font.paintText(bufferGraphics, getString(2, 37), 39, 47, 20);
        font.paintText(bufferGraphics, getString(2, 23 + difficulty2), 39, 57, 20);

        bufferGraphics.setColor(0x5B90D0);
        bufferGraphics.drawLine(9, 44, 117, 44);
        bufferGraphics.drawLine(9, 68, 117, 68);

        frameCounter = 0;
    }


	private static void drawOverlay() {
	    if(background2 == null) {
	    	return;
	    }
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 128, 160);
        background2.paint(screenGraphics, 0, 64, 80, 0, 0, 0);
	}

	private static void drawIntroScreen() {
		// setColor keeps only the low 24 bits, so this is black.
		screenGraphics.setColor(0xFF000000);
		screenGraphics.fillRect(0, 0, 128, 160);
		if(menuMode == 0) {
			currentRecord.paint(screenGraphics, 0, 64, 80, 0, 0, 0);
			return;
		}
		font.palette = 3;
		font.paintTextBox(screenGraphics, getString(0, 0), 64, 80, 128, 3);
	}

	/** Saves the current screen, menu and cursor on the screen stack. */
	private static void pushScreen() {
		currentLevel++;
		// The stack has 8 slots and currentLevel starts at -1, so the first push uses slot 0.
		// Nesting more than 8 screens runs past the arrays.
		screenStack[currentLevel] = screenMode;
		levelFlags[currentLevel] = currentLevel2;
		yStack[currentLevel] = cursorIndex;
		cursorIndex = 1;
		frameCounter = 0;
		// Refreshes the menu flags when leaving screen 6 or 17, so menus loaded afterwards count
		// their rows against the current state.
		if(screenMode == 6 || screenMode == 17) {
			updateLevelFlags();
		}
	}

	/** Restores the screen, menu and cursor from the screen stack. */
	private static void popScreen() {
		screenMode = screenStack[currentLevel];
		// Reloading recounts visible rows. If the saved cursor entry is now hidden or disabled,
		// the cursor moves to the next usable one.
		loadLevel(levelFlags[currentLevel], yStack[currentLevel]);
		currentLevel--;
		frameCounter = 0;
		if(screenMode == 6) {
			updateLevelFlags();
		}
	}

	private static void enterScreen(int menuId) {
		pushScreen();
		loadLevel(menuId, 1);
		dirtyFlags2 = -1;
	}

	// Menu entries flagged 0x20000 are hidden, entries flagged 0x10000 are disabled.
	private static void loadLevel(int menuId, int cursor) {
		currentLevel2 = menuId;
		cursorIndex = cursor;
		levelData2 = levelTable[menuId];
		rowCount = 0;
		selectableCount = 0;
		for(int i = 1; i <= levelData2.length - 3; i++) {
			if((levelData2[i] & 0x20000) == 0) {
				rowCount++;
				if((levelData2[i] & 0x10000) == 0) {
					selectableCount++;
				}
			}
		}
		if(selectableCount > 0) {
			// Skips hidden or disabled entries, wrapping from the last entry back to 1. This runs
			// only when selectableCount > 0; with no selectable entry the loop would never end.
			while((levelData2[cursorIndex] & 0x30000) != 0) {
				cursorIndex++;
				if(cursorIndex > levelData2.length - 3) {
					cursorIndex = 1;
				}
			}
		}
	}

	private static String getTileName(int id) {
		// For toggles, id is the "on" string and id + 1 the "off" string. Ids 17 and 20 add
		// difficulty (0..2) to select one of three strings.
		if(id == 11) {
			return getString(1, showNames ? id : id + 1);
		}
		if(id == 13) {
			return getString(1, musicOn ? id : id + 1);
		}
		if(id == 15) {
			return getString(1, soundOn ? id : id + 1);
		}
		if(id == 20) {
			return getString(1, id + difficulty);
		}
		if(id == 17) {
			return getString(1, id + difficulty);
		}
		if(id == 2) {
			return getString(1, lives < 2 ? 2 : 3);
		}
		return getString(1, id);
	}

	private static void  drawGradient(Graphics g, int y)
    {
		// Draws 16 overlapping lines on one row, from grey 15 and full width (x 0..127) to grey
		// 255 and x 60..67, shading towards the centre.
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

	private static void  drawLevelBoard(Graphics g, int contentY)
    {
		g.setClip(0, 0, 128, 160);

		// Only screen 17 centres the list, at 4 px per row: rowCount 4 and contentY 101 give 85.
		// Other screens start at contentY.
		int cursorY = contentY - ((rowCount * 8) / 2);
		if(screenMode != 17) cursorY = contentY;

		if((levelData2[0] & 0xFFFF) != 49) {
			if(screenMode == 17) {
				cursorY = cursorY + 5;
				iconSprite.palette = 2;
				iconSprite.paintText(g, getTileName(levelData2[0] & 0xFFFF), 64, cursorY - 10, 17);
			}
			else {
				iconSprite.palette = 2;
				iconSprite.paintText(g, getTileName(levelData2[0] & 0xFFFF), 64, cursorY - 10, 17);
			}
		}

		int drawY = 1;
		for(int i = 1; i <= levelData2.length - 3; i++) {
			if(i == cursorIndex) {
				animFrame3++;
				if(animFrame3 % 4 < 2) iconSprite.palette = 3;
				else iconSprite.palette = 0;

				// The highlighted row shows string 20+difficulty instead of 17+difficulty. The
				// table entry is put back right after drawing, so processAction still receives 17.
				// Only a bare 17 with no flag bits is swapped.
				if(levelData2[cursorIndex] == 17) levelData2[cursorIndex] = 20;
				iconSprite.paintText(g, getTileName(levelData2[cursorIndex] & 0xFFFF), 64, cursorY + drawY * 8, 33);
				if(levelData2[cursorIndex] == 20) levelData2[cursorIndex] = 17;

				drawY++;
			}
			else {
				if((levelData2[i] & 0x20000) == 0) {
					if((levelData2[i] & 0x10000) != 0) font.palette = 5;
					else font.palette = 3;

					font.paintText(g, getTileName(levelData2[i] & 0xFFFF), 64, cursorY + drawY * 8, 33);
					drawY++;
				}
			}
		}
	}



	private static void  handleInput()
    {
		if(selectableCount > 0) {
			if((keyState & 1028) != 0) {
				// Moves up with wraparound and skips hidden or disabled entries. Like the loop in
				// loadLevel, it needs at least one selectable entry to end.
				do {
					cursorIndex--;
					if(cursorIndex <= 0) {
						cursorIndex = levelData2.length - 3;
					}
				} while((levelData2[cursorIndex] & 0x30000) != 0);
			}
			else if((keyState & 2304) != 0) {
				do {
					cursorIndex++;
					if(cursorIndex > levelData2.length - 3) {
						cursorIndex = 1;
					}
				} while((levelData2[cursorIndex] & 0x30000) != 0);
			}
		}

		if((keyState & 0x8000) != 0)
        {
			// 0x8000 and 0x10000 fire the actions stored in the last two row slots. 49 there means
			// the soft key is unused.
			if(levelData2[levelData2.length-2]!=49) processAction(levelData2[levelData2.length-2]);
		}
		else if((keyState & 0x10000) != 0)
        {
			if(levelData2[levelData2.length-1]!=49) processAction(levelData2[levelData2.length-1]);
		}
		else if((keyState & 0x4020) != 0 && selectableCount > 0)
        {
			processAction(levelData2[cursorIndex]);
		}

		// Each press must match the next mask in order. Any other key restarts the sequence, and
		// frames with no key keep the progress. Finishing the sequence flips the mode and resets.
		if((keyState & keyMasks[keyIndex]) != 0)
		{
			keyIndex++;

			if(keyIndex == keyMasks.length)
			{
				toggleHardMode();
				keyIndex = 0;
				return;
			}
		}
		else if(keyState != 0) keyIndex = 0;
	}

	private static void  processAction(int action)
    {
        boolean softKey = (action & 0x10000) != 0;
		if(softKey) return;
		int actionVal = (action & 0xFFFF);
		switch(actionVal)
        {
			case 0:
			case 47: {
			    enterScreen(0);
			    // Entries flagged 0x10000 (disabled) do nothing; the flag is checked before the
			    // low 16 bits are taken as the action id.
			    break;
			}
			case 1: {
			    pushScreen();
			    pageIndex = level;

			    while(difficulty > (minTime - 1) / 10) difficulty--;
			    while(pageIndex >= lives) {
			    	difficulty = 0;
			    	pageIndex--;
			    }

			    optionIndex = menuStyles[pageIndex];
			    screenMode = 33;
			    frameCounter = 0;
			    break;
			}
			case 2: {
			    pushScreen();
			    if(lives < 2) {
			    	hoveredIndex = -1;
			    	screenMode = 33;
			    	frameCounter = 0;
			    }
			    else screenMode = 12;

                pageIndex = level;
			    optionIndex = difficulty2;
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
                variant = 1;
                menuMode = 0;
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
                showNames = !showNames;
                if (!showNames)
                    stopSound();
                frameCounter = 0;
                break;
            case 13:
                musicOn = !musicOn;
				frameCounter = 0;
				if(!musicOn) clearHint();
                break;
            case 15:
                soundOn = !soundOn;
				frameCounter = 0;
                break;
            case 17:
            	// Cycles difficulty through 0..2 and skips values above the minTime cap. 0 always
            	// passes while minTime is at least 1, so the loop ends.
            	do {
                	difficulty++;
                    difficulty %= 3;
            	} while(difficulty > (minTime - 1) / 10);

				frameCounter = 0;
                break;
			case 25:
                enterScreen(8);
				break;
			case 26:
                pushScreen();
				animFrame2++;
				animFrame2 %= 3;
                goToScreen(26);
				break;
			case 27:
                pushScreen();
                goToScreen(28);
				break;
			case 28:
                pushScreen();
				animFrame2++;
				animFrame2 %= 5;
                goToScreen(27);
				break;
            case 30:
                clearInput(2);
                dirtyFlags2 = dirtyFlags = 0xFFFFFFFF;
                popScreen();
                break;
			case 31:
                clearInput(2);
                popScreen();
				resetFlags(0xFF);
                penalty++;
                break;
            case 32:
            	if(screenMode == 16) {
            		pushScreen();
            		counter2 = screenMode;
					screenMode = 17;
					loadLevel(4, 2);
                    dirtyFlags2 = 0xFFFFFFFF;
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
				unloadResources(true);
				while(currentLevel >= 0) popScreen();
                clearInput(2);
                startMessage(getString(2, 109), 0L, screenMode);
                break;
            case 40:
            case 41:
				// Action 40 turns names on and 41 turns them off. The flags are refreshed before
				// menu 0 is loaded so that its row counts are correct.
				showNames = (actionVal == 40);
                playSound(9);
				screenMode = 6;

 				updateLevelFlags();
				loadLevel(0, 1);

				frameCounter = 0;
				dirtyFlags2 = 0xFFFFFFFF;

                clearInput(2);
				break;
            case 43:
                if (selectableCount > 0)
                    processAction(levelData2[cursorIndex]);
                break;
            default:
                break;
		}
	}

    /**
     * Recomputes the hidden (0x20000) and disabled (0x10000) bits in the shared levelTable from
     * lives, cheat state, minTime and the current screen. Call it before loadLevel so that
     * rowCount and selectableCount match.
     */
    private static void  updateLevelFlags()
    {
		if(lives <= 1) {
			levelTable[0][1] |= 0x10000;
		}
		else levelTable[0][1] &= ~0x10000;

		if(cheatEnabled) levelTable[1][5] &= ~0x20000;
		else levelTable[1][5] |= 0x20000;

		if(counter2 == 16 && screenMode == 17 && difficulty2 != 1) levelTable[2][3] |= 0x20000;
		else levelTable[2][3] &= ~0x20000;

        if (counter2 == 16 && screenMode == 17)
        {
			levelTable[2][4] |= 0x20000;
		}
		else
        {
			levelTable[2][4] &= ~0x20000;
			if (minTime <= 10) {
				levelTable[2][4] |= 0x10000;
			}
			else levelTable[2][4] &= ~0x10000;
		}
	}

	/** Switches to the loading screen when the menu sprites are not loaded yet. */
	private static boolean  startLoadIfNeeded()
    {
		// Remembers the current screen so that step 20 of loading returns to it. A step of 5 or 6
		// is kept as it is; any other step restarts at 0.
		if(menuPanel == null || gemSprite == null || frameSprite == null) {
			bgFlag = screenMode;
	    	if(loadStep2 != 6 && loadStep2 != 5) loadStep2 = 0;
            screenMode = 36;
            stopSound();
            return true;
        }

		return false;
	}

	/**
	 * Runs one loading step per frame. Steps without a case only advance. The library is opened at
	 * step 8, read at steps 9-12 and closed at 13. The step advances even when it throws.
	 */
	private static void  loadAssets()
    {
        drawLoadingProgress();

        try
        {
            switch (loadStep2)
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
                    screenMode = bgFlag;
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

        loadStep2++;
    }

	private static void  drawLoadingStep()
    {
        screenGraphics.setClip(0, 0, 128, 160);

        if(dirtyFlags2 != 0 ) {
        	paintLoading();
        }

        font.palette = 3;
        drawFooter(loadStep2);

        int loadWidth = 64 * loadStep2 / 20;
        screenGraphics.setColor(0x5B90D0);
        screenGraphics.fillRect(64 - loadWidth, 150, loadWidth << 1, 4);

		// The first frame after a redraw request only repaints and does not advance the step.
		if(dirtyFlags2 != 0) {
            dirtyFlags2 = 0;
            return;
        }

        try
        {
            switch (loadStep2)
            {
                case 7:
                    unloadResources(false);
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
                	menuPanel.setFrame(0, 0, -1, -1);
    				menuPanel.release();
    				System.gc();
    				break;

                case 11:
                    iconSprite.setFrame(0, 0, -1, -1);
                	iconSprite.setFrame(3, 0, -1, -1);
                    iconSprite.setFrame(2, 0, -1, -1);
                    break;

                case 12:
                	font.setFrame(3, 0, -1, -1);
                	font.setFrame(5, 0, -1, -1);
                	break;

                case 20:
                    screenMode = bgFlag;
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

        loadStep2++;
	}

	private static void  runLevelScreen() {
    	frameCounter++;

    	if(startLoadIfNeeded()) return;
    	if(!(isSoundPlaying())) {
    		playSound(9);
    	}
        bufferGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setClip(0, 0, 128, 160);

    	// The frame, gems and soft-key arrows go into the buffer only on the first frame. Later
    	// frames only redraw the background image and the list.
    	if(frameCounter == 1) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 128, 160);
            frameSprite.paint(bufferGraphics, 0, 0, 0, 0, 0, 0);
            gemSprite.paint(bufferGraphics, 0, 64, 63, 0, 0, 0);
            gemSprite.paint(bufferGraphics, 1, 64, 148, 0, 0, 0);
            if(levelData2[levelData2.length - 2] != 49) {
            	drawRightIcon(0);
            }
            if(levelData2[levelData2.length - 1] != 49) {
            	drawLeftIcon(128);
            }
        }

        screenGraphics.drawImage(background, 0, 0, 20);
    	drawLevelBoard(screenGraphics, 101);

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
	private static void drawIconAt(int x) {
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

	/**
	 * Switching mode resets the page, style and difficulty, refreshes the menu flags and writes
	 * the state through accessRecordStore.
	 */
	private static void toggleHardMode() {
		if(cheatEnabled)
		{
			cheatEnabled = false;
			GameState.tint = 0;
			lives = 1;
			minTime = 1;
		}
		else
		{
			cheatEnabled = true;
			GameState.tint = 0xFFFFFF;
			lives = 10;
			minTime = 31;
		}

		level = 0;
		difficulty2 = menuStyles[level];

		difficulty = 0;

		updateLevelFlags();

		accessRecordStore(true);

		System.gc();
	}

	private static void runLevelSelect() {
    	frameCounter++;

    	if(frameCounter == 1) {
            if (pageIndex < 0)
                pageIndex = 0;
            if (pageIndex > lives - 1)
                pageIndex = lives - 1;
    		if(startLoadIfNeeded()) return;
    		drawMenuFrame(0, -1, 42, 49);
        }

        if (frameCounter == 1 || dirtyFlags2 != 0)
        {
			prepareStageSelect();
         	dirtyFlags2 = 0;
        }

        drawStageSelect();

        // A page is locked when minTime <= pageIndex + difficulty * 10. For example, minTime 12,
        // difficulty 1, page 2 is locked (12 <= 12). A locked page shows the notice and cannot be
        // started.
        if(minTime <= pageIndex + difficulty * 10) {
        	screenGraphics.setClip(0, 0, 128, 160);
	        iconSprite.palette = 2;
	        iconSprite.paintText(screenGraphics, getString(2, 2), 64, 150, 3);
        }

        if(lives > pageIndex && minTime > pageIndex + difficulty * 10) {
			drawSoftKeys(screenGraphics, 49, 43);
        }

        if(!(isSoundPlaying())) {
    		playSound(9);
    	}

        if((keyState & 0x14020) != 0 && (lives > pageIndex && minTime > pageIndex + difficulty * 10)) {
	        pushScreen();
	        hoveredIndex = -1;
            drawStagePreview(bufferGraphics);
	        showStartMenu();
	        return;
        }

        if((keyState & 0x8000) != 0) {
            while (currentLevel >= 0)
                popScreen();
        	startMessage(getString(2, 109), 0L, screenMode);
        	clearInput(2);
			dirtyFlags2 = 0xFFFFFFFF;
        	return;
        }

        if((keyState & 0x1010) != 0) {
        	// Adding 9 modulo 10 steps back one page with wraparound: page 0 becomes 9.
        	pageIndex += 9;
        	pageIndex %= 10;
        	optionIndex = menuStyles[pageIndex];

            // Any nonzero value makes the next frame rebuild the stage view.
            dirtyFlags2 = 0xFFFFFF;
            return;
    	}
        if((keyState & 0x2040) != 0) {
        	pageIndex++;
        	pageIndex %= 10;
        	optionIndex = menuStyles[pageIndex];

            dirtyFlags2 = 0xFFFFFF;
        }
    }

    private static void runConfirmScreen() {
    	frameCounter++;

    	if(frameCounter == 1) {
            if (pageIndex < 0)
                pageIndex = 0;
            if (pageIndex > lives - 1)
                pageIndex = lives - 1;
            drawMenuFrame(1, -1, 47, 45);
        }

        if (frameCounter == 1 || dirtyFlags2 != 0)
        {
			prepareStageSelect();
         	dirtyFlags2 = 0;
        }

        drawStageSelect();

        if((keyState & 0x14020) != 0) {
	        pushScreen();
	        hoveredIndex = -1;
	        showStartMenu();
	        return;
        }

        if((keyState & 0x8000) != 0) {
            while (currentLevel >= 0)
                popScreen();
        	startMessage(getString(2, 109), 0L, screenMode);
        	clearInput(2);
			dirtyFlags2 = 0xFFFFFFFF;
        	return;
        }
	}

    private static void drawSoftKeys(Graphics g, int softKey1, int softKey2)
    {
        int tmp = 0;
        // Unless the first key is 46, the two keys are swapped so that their strings are drawn at
        // the opposite corners. A key of 49 draws nothing.
        if (softKey1 != 46)
        {
            tmp = softKey1;
            softKey1 = softKey2;
            softKey2 = tmp;
        }
		if(((screenMode == 29) || (screenMode == 15)) || (screenMode == 17)) font.palette = 0;
		else font.palette = 3;

        if (softKey1 != 49) font.paintText(g, getString(1, softKey1), 2, 159, 36);
        if (softKey2 != 49) font.paintText(g, getString(1, softKey2), 126, 159, 40);
    }

}
