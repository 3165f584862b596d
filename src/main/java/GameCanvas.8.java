import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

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
			// The high bit selects the mode and the low 7 bits give the count, so a run holds at
			// most 127 bytes. For example, 0x83 1 2 3 0x04 9 decodes to 1 2 3 9 9 9 9. The output
			// length is fixed by size, not by the packed data.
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

	private static void loadSkyTiles()
	{
		openLib("/t" + difficulty2, false);
		overlayLayer = new Sprite();
		overlayLayer.load(getLibData(0, false), 0);
		closeLib();
	}

	private static void precacheSkyTiles()
	{
		try
		{
			images = new Image[skyTileIds.length];
			for (int i = 0; i < skyTileIds.length; i++)
				if (skyTileIds[i] >= 0)
					images[i] = overlayLayer.createImage(skyTileIds[i]);
			overlayLayer = null;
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
		dataLoaded = 0;
		while (pos < data.length)
		{
			for (int n = 0; n < 17; n++)
				values[n] = 0;
			// Each record is a count byte followed by that many little-endian 16-bit values. The
			// short cast sign-extends them, so FF FF reads as -1. There are at most 17 values per
			// record, and unused ones stay 0.
			int count = data[(pos++)] & 0xFF;
			for (int n = 0; n < count; n++)
			{
				values[n] = (short)((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));
			}
			int kind = values[0];
			// Values are read before this try, so a failing record is skipped while pos already
			// points at the next one.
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
					// variant of 255 means none, and 254 picks one by difficulty2.
					type = objectTypes[kind] >> 8 & 0xFFFF;
					if ((variant = objectTypes[kind] & 0xFF) == 255)
						variant = -1;
					else if (variant == 254)
						variant = getObjectKind();
				}
				else
				{
					// kinds 0 and 25 place the player
					dataLoaded = 1;
					// -1/-1 is the "no entry point" mark set by resetState. enterArea replaces it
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
						camera.posX = (-player.posX + 23808);
						camera.posY = (-player.posY + 29696);
						cameraX = camera.posX;
						cameraY = camera.posY;
					}
					else
					{
						player.spawn(18954, targetX, targetY, facingLeft, params[1], params[2]);
						snapCamera();
						camera.posX = cameraX;
						camera.posY = cameraY;
					}
					lastClickX = -1;
					lastClickY = -1;
				}
				// Player records leave type at -1, so no object is created for them.
				if (type >= 0)
					new GameState(type, variant, x, y, params);
			}
			catch (Exception e)
			{
				System.out.println("error for object " + kind);
				e.printStackTrace();
			}
		}
		// This is cleared before the restore so that restored objects are treated as running, not
		// loading.
		loadingObjects = false;
		restoreObjectStates();
		if (pendingEvent != 0)
			handleCommand(pendingEvent, 1);
		System.gc();
	}

	public static int getObjectKind()
	{
		// difficulty2 0 gives 9, 2 gives 10, and any other value gives 11.
		return difficulty2 == 0 ? 9 : difficulty2 == 2 ? 10 : 11;
	}

	private static void resetState()
	{
		targetX = -1;
		targetY = -1;
		facingLeft = false;
		pendingEvent = 0;
		objectStates = null;
		savedTaskCount = 0;
		savedObjectCount = 0;
		savedOpCount = 0;
		flagTable[0] = 0;
	}

	private static void saveObjectStates()
	{
		// This tags the saved states with the current level. restoreObjectStates applies them only
		// when the same level is loaded again.
		hoveredIndex = level;
		savedObjectCount = 0;
		objectStates = new int[232][];
		System.gc();
		for (int i = 0; i < objectCount; i++)
			if (((activeObjects[i].type == 19211) && ((activeObjects[i].state == 3) || (activeObjects[i].state == 2) || (activeObjects[i].state == 13))) || (activeObjects[i].type != 19211))
				if ((activeObjects[i].type != 20510) && (activeObjects[i].type != 18954) && (activeObjects[i].type != 1042) && (activeObjects[i].type != 1043) && (activeObjects[i].type != 1053))
					objectStates[(savedObjectCount++)] = activeObjects[i].saveState();
		if (player.type != 20510)
		{
			for (int i = 0; i < savedTaskCount; i++)
				savedOps[i] = savedTasks[i];
			savedOpCount = savedTaskCount;
		}
		savedCounter = animFrame3;
	}

	private static void restoreObjectStates()
	{
		int j;
		if (hoveredIndex != level)
			return;
		if (player.type != 20510)
		{
			for (int i = 0; i < savedOpCount; i++)
				savedTasks[i] = savedOps[i];
			savedTaskCount = savedOpCount;
		}
		for (int i = 0; i < objectCount; i++)
			for (j = 0; j < savedObjectCount; j++)
				if (objectStates[j][0] == activeObjects[i].id)
					activeObjects[i].restoreState(objectStates[j]);
		animFrame3 = savedCounter;
	}

	public static void enterArea(int tileX, int tileY, boolean facing, int event)
	{
		// Tile coordinates become 1/256 units, as loadObjects expects.
		targetX = (tileX << 8);
		targetY = (tileY << 8);
		facingLeft = facing;
		pendingEvent = event;
		if (player.type == 20510)
		{
			flagTable[0] = 1;
			flagTable[1] = 0;
			flagTable[2] = 0;
			flagTable[3] = 1;
		}
		else
		{
			flagTable[0] = 1;
			flagTable[1] = player.stats[5];
			flagTable[2] = player.stats[6];
			flagTable[3] = player.stats[13];
			flagTable[4] = player.stats[14];
			flagTable[5] = player.stats[15];
			flagTable[6] = player.stats[16];
			flagTable[7] = player.health;
			flagTable[8] = player.stats[23];
			flagTable[9] = cameraMinY;
			flagTable[10] = cameraMinX;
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
		// A negative script sets scriptRepeat to -1, and the next stepScript at taskMode 9 or
		// below then ends the level instead of running opcodes.
		if (script < 0)
		{
			scriptRepeat = -1;
			player.flags |= 0x20000000;
			// The mask drops the fractional byte, for example 0x1234 becomes 0x1200.
			scriptX = (camera.posX & 0xFFFFFF00);
			scriptY = (camera.posY & 0xFFFFFF00);
			moveDx = 0;
			moveDy = 0;
			moveSteps = 0;
			return;
		}
		// skip the length-prefixed scripts before the requested one
		scriptRepeat = 0;
		scriptPos = 1;
		// Script data skips its first byte, then holds scripts back to back, each a 2-byte length
		// followed by that many body bytes. This loop hops over the earlier scripts; afterwards
		// scriptPos..scriptEnd spans the body of the chosen one.
		scriptEnd = readShort(scriptData, scriptPos);
		for (;; scriptRepeat++)
		{
			if (scriptRepeat >= script)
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
		scriptX = (camera.posX & 0xFFFFFF00);
		scriptY = (camera.posY & 0xFFFFFF00);
		moveDx = 0;
		moveDy = 0;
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
			// The current camera becomes both the start and the move target, with no glide
			// pending.
			moveDx = camera.posX;
			moveDy = camera.posY;
			scriptX = moveDx;
			scriptY = moveDy;
			moveSteps = 0;
			taskMode = 8;
		}
		if ((script == 1) && (levelIndex == 0))
		{
			// At taskMode 9 the step only applies the player flag changes. The step at 8 then runs
			// the first frame of opcodes.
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
		pendingIcon = -1;
		// These undo the player flags changed by playScript and stepScript. 0x80000000 is set
		// back, ~0x20000000 and ~0x800000 are cleared.
		player.flags |= 0x80000000;
		player.flags &= -536870913;
		player.flags &= -8388609;
		player.state = 1;
		player.setAnimation(0);
		for (int i = 0; i < projectileCount; i++)
			items[i].flags &= -8388609;
		if ((taskObjects != null) && (taskObjects[0] != null))
		{
			if ((taskObjects[0].flags & 1) != 0)
				player.flags |= 1;
			else
				player.flags &= -2;
			player.posX = taskObjects[0].posX;
			// The player takes slot 0's position, raised by 1792 (7 * 256) units, and copies its
			// bit-0 flag.
			player.posY = (taskObjects[0].posY - 1792);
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
		if (scriptRepeat == -1)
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
			pendingIcon = -1;
			dirtyFlags2 |= 1;
		}
		if ((scriptPc == scriptEnd) && (waitFrames == 0))
		{
			stopScript();
			cameraX = scriptX;
			cameraY = scriptY;
			camera.posX = scriptX;
			camera.posY = scriptY;
			return;
		}
		// This skips the whole cutscene by running frames until the body is exhausted and no wait
		// remains.
		if (((keyState & 0x10000) != 0) && (!cameraFree))
		{
			pendingIcon = -1;
			clearInput(2);
			while ((scriptPc != scriptEnd) || (waitFrames != 0))
				stepScript();
			return;
		}
		// This fast-forwards, keeping the camera on the script position, but stops as soon as a
		// command shows a message icon.
		if (((keyState & 0x4020) != 0) && (!cameraFree))
		{
			pendingIcon = -1;
			clearInput(2);
			while (((scriptPc != scriptEnd) || (waitFrames != 0)) && (pendingIcon == -1))
			{
				stepScript();
				cameraX = scriptX;
				cameraY = scriptY;
				camera.posX = scriptX;
				camera.posY = scriptY;
			}
			return;
		}
		if (moveSteps > 0)
		{
			// This moves 1/moveSteps of the remaining distance each frame, which gives a linear
			// glide. From 0 toward 1000 in 4 steps it goes 250, 500, 750, 1000.
			scriptX = ((moveSteps - 1) * scriptX + moveDx) / moveSteps;
			scriptY = ((moveSteps - 1) * scriptY + moveDy) / moveSteps;
			moveSteps -= 1;
		}
		for (int k = 0; k < 16; k++)
		{
			GameState obj;
			if ((obj = taskObjects[k]) != null)
			{
				if ((obj.flags & 0x20000000) == 0)
				{
					if (((obj.flags & 0x8000000) != 0) && (obj.isIdle()))
					{
						obj.stop();
						obj.speedX = 0;
						obj.speedY = 0;
					}
					obj.update();
				}
			}
		}
		// Opcodes run in a row within one frame until a wait, the end of the script, or a blocking
		// opcode returns. An unknown opcode consumes only its own byte.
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
					// The camera keeps the negated position in 1/256 units, so the target tile is
					// shifted and negated. A step count of 0 jumps there at once.
					moveDx = (-(targetXPos << 8));
					moveDy = (-(targetYPos << 8));
					if (steps == 0)
					{
						scriptX = moveDx;
						scriptY = moveDy;
					}
					moveSteps = steps;
					break;
				}
				case 21:
				{
					int slot = scriptData[(scriptPc++)] & 0xFF;
					// One byte after the slot is skipped unread.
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
					// This clears the mask bits.
					taskObjects[slot].flags &= (mask ^ 0xFFFFFFFF);
					break;
				}
				case 25:
				{
					int slot = scriptData[(scriptPc++)] & 0xFF;
					int first;
					// A byte of 255 stands for -1. When both are -1 the animation stops looping.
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
					int var = scriptData[(scriptPc++)] & 0xFF;
					taskObjects[slot].setAnimation(anim + taskVars[var]);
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
					taskObjects[slot].posX = (posX << 8);
					taskObjects[slot].posY = (posY << 8);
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
					if (!taskObjects[slot].isIdle())
					{
						// This rewinds to the start of this opcode and takes back its count, so
						// the same check runs again next frame.
						scriptPc = start;
						opCount -= 1;
						return;
					}
					break;
				}
				case 42:
				{
					int frames;
					waitFrames = (frames = scriptData[(scriptPc++)] & 0xFF);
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
					int var = scriptData[(scriptPc++)] & 0xFF;
					int value = scriptData[(scriptPc++)] & 0xFF;
					taskVars[var] = value;
					break;
				}
			}
		}
		while (scriptPc != scriptEnd);
	}

	private static void paintObjects()
	{
		if (taskMode >= 9)
			return;
		try
		{
			// Slot 15 is painted first, so lower slots end up on top.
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

	private static void paintHud()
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
			// taskMode drops by 2 per paint. From 17 down to 9 the bars grow, for example
			// 80*(20-17)/11 = 21 up to 80*11/11 = 80. Below 9 they shrink, but never under 39.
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
			dirtyFlags2 |= 3;
		}
		if ((dirtyFlags2 & 0x1) != 0)
		{
			dirtyFlags2 &= -2;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, 0 + topHeight);
			screenGraphics.setColor(-16777012);
			screenGraphics.drawLine(0, -1 + topHeight, 128, -1 + topHeight);
			screenGraphics.setColor(-16777097);
			screenGraphics.fillRect(0, -3 + topHeight, 128, 2);
			if (pendingIcon != -1)
			{
				screenGraphics.setColor(4883629);
				sprites[14].drawFrame(screenGraphics, 5, 6, 9, 0);
				font.style = 3;
				font.drawTextBox(screenGraphics, getString(3, pendingIcon), 23, 17, 105, 6);
			}
		}
		if ((dirtyFlags2 & 0x2) != 0)
		{
			dirtyFlags2 &= -3;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 160 - bottomHeight, 128, bottomHeight + 0);
			screenGraphics.setColor(-16777012);
			screenGraphics.drawLine(0, 160 - bottomHeight, 128, 160 - bottomHeight);
			screenGraphics.setColor(-16777097);
			screenGraphics.fillRect(0, 161 - bottomHeight, 128, 2);
		}
		if (taskObjects != null)
		{
			font.style = 3;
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
		iconSprite.style = 3;
		iconSprite.drawText(screenGraphics, getString(2, 61), 64, 80, 3);
		font.style = 3;
	}

	// Splits 256 * zoom into a part that scales evenly by 11/16 and the remainder
	public static void setZoom(int zoom)
	{
		levelCount = zoom;
		// For zoom 3, 768*11>>4 = 528, masked to 512, then 512*16/11 = 744, which leaves pageCount
		// = 24.
		cameraCarry = 256 * levelCount;
		cameraCarry = cameraCarry * 11 >> 4;
		cameraCarry &= ~0xFF;
		cameraCarry = (cameraCarry << 4) / 11;
		pageCount = 256 * levelCount - cameraCarry;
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
			pendingIcon = value;
			dirtyFlags2 |= 1;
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
			// Any damage other than exactly 100 leaves at least 1 health and plays a reaction. A
			// value of 100 may bring health to 0.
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
			// A request with -1 is dropped while any actor or camera sequence is still busy.
			if ((value == -1) && ((GameState.busy) || (cameraFollowing) || ((GameState.activeActor != null) && (GameState.activeActor.isInState(4))) || ((GameState.partnerActor != null) && (GameState.partnerActor.isInState(4)))))
				return;
			resetPlayer();
			playScript(value, 0);
		}
		else if (command == 246)
		{
			if (musicOn)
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
			counter = value;
			lastState = 0;
		}
		else if (command == 231)
		{
			// The value packs speed*100 + count. For 305, counter is 5 and phase is 3*16<<8 =
			// 12288. A speed of 0 becomes 1.
			counter = value % 100;
			lastState = 0;
			int speed;
			if ((speed = value / 100) == 0)
				speed = 1;
			phase = speed * 16 << 8;
			scrolling = true;
			if (-camera.posY - lastState < 0)
				scrolling = false;
		}
		else if (command == 230)
			followDisabled = true;
		else if (command == 253)
			setZoom(value);
		else if (command == 247)
		{
			if (player.stats[16] == 1)
				return;
			resetPlayer();
			respawnPlayer();
			animCounter = 80;
			// The value is replayed as a command of its own, with value 1.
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
				animCounter = value;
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

	public static String STORE_NAME = "MI3";

	public static boolean musicOn = true;
	public static int counter;
	public static int lastState;
	public static int phase;
	public static boolean followDisabled;
	public static boolean scrolling;
	public static int screenMode;
	public static int bgFlag;
	public static String[] hintLabels;
	public static int frameCounter = 0;
	public static int levelCount;
	public static int cameraCarry;
	public static int pageCount;
	public static Sprite font;
	public static Sprite iconSprite;
	public static Sprite overlayLayer;
	public static Sprite[] sprites;
	public static GameState camera;
	public static GameState player;
	public static int dirtyFlags2 = -1;
	public static int[] intData;
	public static int animFrame3;
	public static Graphics screenGraphics;
	public static int level;
	public static int difficulty2;
	public static int cameraMinX;
	public static int cameraMinY;
	public static int animFrame;
	public static int loadStep;
	public static int loadIndex;
	public static int comboCount;
	public static int animFrame2;
	public static int restoreFlag;
	public static int lastKey;
	public static int pendingReset;
	public static int paintFlag;
	public static int bonusTimer;
	public static int introTimer;
	public static int endFlag;
	public static int mapFlags;
	public static int dirtyFlags;
	public static int bannerHeight;
	public static int animCounter;
	public static GameState[] activeObjects;
	public static int objectCount;
	public static GameState[] items;
	public static int projectileCount;
	public static short[] skyTileIds;
	public static Image[] images;
	public static int levelIndex;
	public static int[][] objectStates;
	public static int savedObjectCount;
	public static int hoveredIndex;
	public static int savedCounter;
	public static int targetX;
	public static int targetY;
	public static boolean facingLeft;
	public static int pendingEvent;
	public static int[] flagTable;
	public static boolean loadingObjects;
	public static int nextId;
	public static int savedTaskCount;
	public static int[] savedTasks;
	public static int savedOpCount;
	public static int[] savedOps;
	public static int dataLoaded;
	public static byte[] objectData;
	public static byte[] scriptData;
	public static boolean cameraLocked;
	public static boolean cameraFree;
	public static int taskMode;
	public static int scriptRepeat;
	public static int scriptPos;
	public static int scriptEnd;
	public static int scriptPc;
	public static int opCount;
	public static int waitFrames;
	public static int scriptX;
	public static int scriptY;
	public static int moveDx;
	public static int moveDy;
	public static int moveSteps;
	public static GameState[] taskObjects;
	public static int[] taskVars;
	public static int delayCounter;
	public static int pendingIcon;
	public static boolean cameraFollowing;
	public static int lastClickY;
	public static int lastClickX;
	public static int cameraX;
	public static int cameraY;
	public static int keyState;
}
