/*
 * Runs a MIDP game canvas whose menus and name entry advance one frame per call.
 * drawMenuSelection, drawMenu and editName each return 128 while still open, -1 on cancel, or a
 * result. They read key bits from cursorY, where 0x80 cancels, 0x10 selects, and 8 and 4 step
 * forward and back. editName swaps activeKeyMap to altKeyMap while editing and restores the map
 * saved in keyHeld when it exits. loadResources must run first, because it allocates the hud, menu
 * and score arrays these methods index. hideNotify and showNotify pause and resume the loop.
 */
package app.game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable
{
	public long startTime;
	public long delay;
	public boolean paused = false;
	public StringBuffer text = null;
	public int notifyState = 0;
	public Graphics graphics;
	public Graphics screenGraphics;
	public int frameCounter = 0;
	public byte loadStatus;
	public byte stageCount2;
	public byte[] imageData;
	public byte loopMode;
	public byte[] flags;
	public StringBuffer[] labels2;
	public short[] shortTable;
	public Player[] players;
	public static Font font;
	public static StringBuffer[] menuItems;
	public int[] charWidths;
	public int[] charHeights;
	public int charOffset;
	public int cursorY;
	public int keyCode;
	public int charStep;
	public int[] activeKeyMap;
	/**
	 * loadResources installs this as activeKeyMap. editName checks by reference whether altKeyMap
	 * is already active.
	 */
	public static int[] defaultKeyMap = {32, 5, 4, 6, 1, 16, 2, 9, 8, 10, 16, 128, 16, 128, 128, 16, 128, 80, 4, 8, 1, 2, 16, 4,
			8, 1, 2, 80, 16, 16, 16, 16, 16, 16, 128, 128, 512};
	public static int[] altKeyMap = {512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 16, 128, 16, 128, 2, 16, 128, 512, 4, 8,
			1, 2, 16, 4, 8, 1, 2, 16, 512, 512, 512, 512, 512};
	public Random random;
	public Random effectRandom;
	public byte[] dataBuffer;
	public int bottomLine;
	public int bounceSpeed;
	public int[] offsets;
	public byte[][] channelTypes;
	public byte[] levelBytes;
	public short[][] frameData;
	public short[][] animData;
	public short[][] hitData;
	public short[][] heightsA;
	public short[][] collisionData;
	public short[][] frameIndices;
	public Image[] spriteImages;
	public byte gameMode;
	public byte[] groupFlags;
	public char[] charBuffer;
	public char[] charBuffer2;
	public char[] boardLetters;
	public int points;
	public int[] bestScores;
	public int[] bestTimes;
	public int[] bestScores2;
	public char[][] bestNames;
	public int[] nameOffsets;
	public char[][] cardLabels;
	public Random menuRandom;
	public byte currentPage = 1;
	public byte animMode = 0;
	public byte exitFlag = 0;
	public int animStep = 0;
	public int focusIndex = 1;
	public int hintValue = 0;
	public int hintCount = 0;
	public int hudValues[];
	public int drawPos[];
	public Image hudImages[];
	public int hudX[];
	public int hudY[];
	public int enabledMask = 0;
	public int keyRepeat = 2;
	public int itemOffsetsX[];
	public int bounce;
	public int keyLimit;
	public int drawFlags = 0;
	public int cursorIndex;
	public StringBuffer editBuffer;
	public int editStartFrame;
	public int lastKey;
	/**
	 * Holds the key map that editName replaced, so it can be put back on cancel or confirm.
	 */
	public int[] keyHeld;
	private GameMidlet app;
	public boolean appStarted = false;
	
	// Builds the panels one per call, then handles navigation; 128 means still running, -1 means cancelled
	public int drawMenuSelection(Graphics graphics, int[] items, int first, int count, int y)
	{
		// While exitFlag is 0 each call lays out one more panel, so a menu of count entries takes
		// count calls before navigation starts.
		if (exitFlag == 0)
		{
			// The first call clears the 15 cached hud images. hintValue becomes the x of the first
			// panel: 51 when drawFlags bit 1 is set, else 6.
			if (animStep == 0)
			{
				for (int k = 0; k < 15; k++)
				{
					hudImages[k] = null;
				}
				hintCount = 0;
				enabledMask = 0;
				System.gc();
				if ((drawFlags & 1) != 0)
				{
					hintValue = 51;
				}
				else
				{
					hintValue = 6;
				}
			}
			int slot = hintValue;
			// `hintCount - 1 << 1` parses as (hintCount-1)<<1, the previous panel's pair. The next
			// panel starts 4 px past its right edge, so a panel at 6 with width 40 puts the next
			// at 50.
			if (hintCount != 0)
				slot = hudValues[1 + (hintCount - 1 << 1)] + hudX[1 + (hintCount - 1 << 1)] + 4;
			// Negative item ids are still laid out but get no bit in enabledMask, so navigation
			// skips them. The int mask allows at most 32 panels.
			if (items[hintCount + first] >= 0)
				enabledMask |= 1 << hintCount;
			buildPanel(graphics, items[hintCount + first], hintCount, slot, y, 166, 176);
			hintCount++;
			if (hintCount != count)
				return 128;
			exitFlag = 1;
			// Flag 0x10 disables panel 0 and keeps the remembered focus for currentPage off it.
			if ((drawFlags & 0x10) != 0)
			{
				enabledMask &= ~1;
				if (hudY[currentPage] == 0)
					hudY[currentPage] = 1;
			}
			// Flag 0x20 moves the panels right by half the gap to 194. If the last panel ends at
			// 150, every panel moves 22. itemOffsetsX follows only when keyRepeat is 2 or 3.
			if ((drawFlags & 0x20) != 0)
			{
				int bottomEdge = 194;
				if (hudValues[1 + (hintCount - 1 << 1)] + hudX[1 + (hintCount - 1 << 1)] < bottomEdge)
				{
					int index = 0;
					if ((drawFlags & 0x10) != 0)
						index++;
					int shift = bottomEdge - (hudValues[1 + (hintCount - 1 << 1)] + hudX[1 + (hintCount - 1 << 1)]);
					for (; index < hintCount; index++)
					{
						hudValues[1 + (index << 1)] += shift >> 1;
						if (keyRepeat == 2 || keyRepeat == 3)
							itemOffsetsX[1 + (index << 1)] += shift >> 1;
					}
				}
			}
			animStep = 0;
			focusIndex = hudY[currentPage];
			bounce = 0;
			keyLimit = 0;
		}
		// bounce eases halfway toward keyLimit each frame. Going from 0 toward -20 gives -10, -15,
		// -17. keyLimit goes negative when the focused panel's right edge passes 194.
		if (animMode == 1)
		{
			if ((drawFlags & 0x40) == 0)
			{
				keyLimit = 0;
				if (hudValues[(focusIndex << 1) + 1] + hudX[(focusIndex << 1) + 1] > 194)
					keyLimit = 194 - (hudValues[(focusIndex << 1) + 1] + hudX[(focusIndex << 1) + 1]);
			}
			int diff = bounce - keyLimit;
			if (diff != 0)
				bounce -= diff >> 1;
		}
		for (int k = 0; k < hintCount; k++)
		{
			drawPanel(k);
		}
		// Without flag 0x40, the arrows step focus with wraparound. The loop tries at most count
		// panels, so focus stays put if none is enabled.
		if ((drawFlags & 0x40) == 0)
		{
			int dir = 0;
			if ((cursorY & 0x80) != 0)
				return -1;
			if ((cursorY & 8) != 0)
				dir++;
			else if ((cursorY & 4) != 0)
				dir--;
			else if ((cursorY & 0x10) != 0)
				return focusIndex;
			// Skip entries that are not enabled
			for (int tries = 0; tries < count; tries++)
			{
				focusIndex += dir;
				if (focusIndex < 0)
					focusIndex = count - 1;
				else if (focusIndex == count)
					focusIndex = 0;
				if ((enabledMask & 1 << focusIndex) != 0)
					break;
			}
			// The 0x80 bit marks the menu as still open with focus in the low bits. Focus 0
			// therefore returns 128, the same as the plain running value.
			return focusIndex | 0x80;
		}
		// With flag 0x40 the view scrolls instead: cursorY moves keyLimit by 8, the same bits in
		// charOffset move it by 2, and any other key cancels.
		if ((cursorY & 4) != 0)
			keyLimit += 8;
		else if ((cursorY & 8) != 0)
			keyLimit -= 8;
		else if ((charOffset & 4) != 0)
			keyLimit += 2;
		else if ((charOffset & 8) != 0)
			keyLimit -= 2;
		else if (cursorY != 0)
			return -1;
		// Scrolling applies only when the first panel is wider than 199-hintValue. keyLimit is
		// then clamped between 194-hudValues[1]-hudX[1] and 0. A panel at 6 with width 300 allows
		// down to -112.
		if (hudX[1] > 199 - hintValue)
		{
			if (keyLimit + hudValues[1] + hudX[1] + 5 < 199)
				keyLimit = 194 - hudValues[1] - hudX[1];
			if (keyLimit > 0)
				keyLimit = 0;
		}
		else
		{
			keyLimit = 0;
		}
		return 128;
	}
	
	public int drawMenu(Graphics graphics, int[] items)
	{
		int count = items.length;
		int titleX = 88;
		// Rows are 21 px plus 4 px padding, centred on y=110. Four items give a height of 88, so
		// top is 66.
		int top = 110 - (count * 21 + 4) / 2;
		// The first frame measures the widest label, stores the box width (+42) in hudX[0] and the
		// height in hudX[1], and stores each row's y in hudValues.
		if (animStep == 0)
		{
			font = Font.getFont(0, 0, 0);
			if (graphics != null)
				graphics.setFont(font);
			hudX[0] = 0;
			hudX[1] = 0;
			for (int k = 0; k < count; k++)
			{
				hudValues[k] = top + 4 + k * 21;
				if (font.stringWidth(getText(items[k]).toString()) + 0 * getText(items[k]).length() > hudX[0])
					hudX[0] = font.stringWidth(getText(items[k]).toString()) + 0 * getText(items[k]).length();
			}
			hudX[0] = hudX[0] + 42;
			hudX[1] = count * 21 + 4;
			graphics.setColor(0);
			graphics.drawRect(titleX - (hudX[0] >> 1) - 1, top - 1, hudX[0] + 1, hudX[1] + 1);
		}
		graphics.setColor(14865017);
		if (animStep == 0)
		{
			graphics.fillRect(titleX - (hudX[0] >> 1), top, hudX[0], hudX[1]);
			for (int k = 0; k < count; k++)
			{
				drawWrappedText(getText(items[k]), graphics, titleX, hudValues[k], 17, 0, 0, 0, 17, 176, 16777215, 0, 0);
			}
		}
		else
		{
			// Later frames repaint only the 21 px strip that holds the cursor sprite, leaving the
			// labels drawn on the first frame.
			graphics.fillRect(titleX - (hudX[0] >> 1), top, 21, hudX[1]);
		}
		if (count > 1)
			drawClippedSprite(titleX - (hudX[0] >> 1) + 8, hudValues[focusIndex] + 8, 1376261, graphics, screenGraphics);
		// A focusIndex of -1 ignores input. Otherwise focus wraps at both ends.
		if (focusIndex != -1)
		{
			if ((cursorY & 0x80) != 0)
				return -1;
			if ((cursorY & 8) != 0)
				focusIndex++;
			else if ((cursorY & 4) != 0)
				focusIndex--;
			else if ((cursorY & 0x10) != 0)
				return focusIndex;
			if (focusIndex < 0)
				focusIndex = count - 1;
			else if (focusIndex == count)
				focusIndex = 0;
		}
		return 128;
	}
	
	public void appendTime(int time, int slot)
	{
		// time counts thirds of a second, so 450 becomes 150 s and appends "02h30". 100 minutes
		// appends a tens digit of 10.
		int seconds = time / 3;
		int tensMinutes = seconds / 60 / 10;
		int unitMinutes = seconds / 60 % 10;
		menuItems[slot].append(tensMinutes).append(unitMinutes).append("h");
		int tensSeconds = seconds % 60 / 10;
		int unitSeconds = seconds % 60 % 10;
		menuItems[slot].append(tensSeconds).append(unitSeconds);
	}
	
	public byte getLevelIndex()
	{
		byte level;
		// Counts the leading thresholds in nameOffsets that points reaches, giving 0 to 9. With
		// thresholds 10, 20, 30 and points 25 the result is 2.
		for (level = 0; level < 9 && points >= nameOffsets[level]; level++)
			;
		return level;
	}
	
	// Name entry: digit keys cycle through letters, arrows move or change the current letter
	public int editName(char[] chars, int maxLen)
	{
		Object o = null;
		// The first call copies chars into editBuffer and saves the current map. It skips the save
		// if altKeyMap is already active, so the saved map is not overwritten.
		if (animStep == 0 && animMode == 0)
		{
			editStartFrame = 0;
			cursorIndex = 0;
			editBuffer = new StringBuffer().append(chars);
			if (activeKeyMap != altKeyMap)
			{
				resetInput();
				keyHeld = activeKeyMap;
				activeKeyMap = altKeyMap;
			}
			return 0;
		}
		if (cursorY != 0)
		{
			// Each key press restarts the timer for the automatic cursor advance.
			editStartFrame = animStep;
			// Key codes 48 to 57 pick a text entry offset by the digit. A different digit than the
			// last first moves the cursor if a letter was pending, then restarts charStep.
			if (keyCode >= 48 && keyCode <= 57)
			{
				StringBuffer glyphs = getText(keyCode - 48 + 65571);
				if (lastKey != keyCode)
				{
					if (lastKey != 0 && cursorIndex < maxLen - 1)
						cursorIndex++;
					charStep = 0;
					lastKey = keyCode;
				}
				editBuffer.setCharAt(cursorIndex, glyphs.charAt(charStep % glyphs.length()));
				return 0;
			}
			// Any other key ends the pending multi-tap letter.
			lastKey = 0;
			if ((cursorY & 0x80) != 0)
			{
				resetInput();
				activeKeyMap = keyHeld;
				return -1;
			}
			if ((cursorY & 0x10) != 0)
			{
				resetInput();
				activeKeyMap = keyHeld;
				return 1;
			}
			// Bits 1 and 2 move the cursor, kept within 0..maxLen-1.
			if (cursorIndex > 0 && (cursorY & 1) != 0)
				cursorIndex--;
			if (cursorIndex < maxLen - 1 && (cursorY & 2) != 0)
				cursorIndex++;
			if ((cursorY & 0xc) != 0)
			{
				String chars2 = getText(65570).toString();
				int pos = chars2.indexOf(editBuffer.charAt(cursorIndex));
				// Adding 1, then subtracting 2 when cursorY is exactly 4, steps one either way
				// with wraparound. A letter missing from the set (-1) becomes the first letter, or
				// the last when stepping back.
				pos++;
				if (cursorY == 4)
					pos -= 2;
				if (pos >= chars2.length())
					pos = 0;
				if (pos < 0)
					pos = chars2.length() - 1;
				editBuffer.setCharAt(cursorIndex, chars2.charAt(pos));
				return 0;
			}
		}
		else
		{
			// Advance the cursor after a pause since the last digit key
			if (animStep - editStartFrame > 15 && cursorIndex < maxLen - 1 && lastKey != 0)
			{
				// Clearing lastKey stops a second advance until another digit is pressed.
				lastKey = 0;
				charStep = 0;
				cursorIndex++;
			}
		}
		return 128;
	}
	
	public GameScreen(GameMidlet app)
	{
		// GameCanvas(false) keeps the normal key event callbacks active.
		super(false);
		this.app = app;
	}
	
	public void hideNotify()
	{
		// Sound and vibration stop while hidden, and frameCounter restarts from 0.
		paused = true;
		stopAllPlayers();
		frameCounter = 0;
		stopVibration();
		appStarted = true;
		notifyState = -1;
		System.gc();
	}
	
	public void showNotify()
	{
		frameCounter = 0;
		notifyState = -1;
		System.gc();
		paused = false;
	}
	
	public void loadResources()
	{
		loadStatus = -1;
		try
		{
			// The resource holds a byte, a short length and that many image bytes, a count n with
			// n flag bytes and 2n shorts, then a label count and zero-terminated labels.
			InputStream stream = ((Object)this).getClass().getResourceAsStream("SB");
			stageCount2 = (byte)stream.read();
			short size = readShort(stream);
			imageData = new byte[size];
			for (int index = 0; index < size; index++)
			{
				imageData[index] = (byte)stream.read();
			}
			loopMode = (byte)stream.read();
			flags = new byte[loopMode];
			for (int index = 0; index < loopMode; index++)
			{
				flags[index] = (byte)stream.read();
			}
			shortTable = new short[loopMode << 1];
			for (int index = 0; index < loopMode << 1; index++)
			{
				shortTable[index] = readShort(stream);
			}
			int count = stream.read();
			labels2 = new StringBuffer[count];
			for (int index = 0; index < count; index++)
			{
				labels2[index] = new StringBuffer();
				for (int ch = stream.read(); ch != 0; ch = stream.read())
				{
					labels2[index].append((char)ch);
				}
			}
			stream.close();
		}
		catch (Exception e)
		{
		}
		// Runs whether or not parsing finished, using whatever loopMode was read.
		allocatePlayers(2, loopMode);
		activeKeyMap = defaultKeyMap;
		charWidths = new int[16];
		charHeights = new int[16];
		resetInput();
		setViewport(0, 0, 176, 220);
		levelBytes = new byte[23];
		frameData = new short[23][];
		animData = new short[23][];
		hitData = new short[23][];
		heightsA = new short[23][];
		collisionData = new short[23][];
		frameIndices = new short[23][];
		spriteImages = new Image[23];
		// -1 marks each of the 23 slots as empty. groupFlags starts empty the same way.
		int index = 0;
		while (index < 23)
		{
			levelBytes[index++] = -1;
		}
		groupFlags = new byte[3];
		gameMode = 0;
		int index2 = 0;
		while (index2 < 3)
		{
			groupFlags[index2++] = -1;
		}
		menuItems = new StringBuffer[20];
		hudY = new int[22];
		hudValues = new int[30];
		itemOffsetsX = new int[30];
		drawPos = new int[30];
		hudX = new int[30];
		hudImages = new Image[15];
		charBuffer = new char[3];
		charBuffer2 = new char[3];
		boardLetters = new char[9];
		bestScores = new int[24];
		bestTimes = new int[24];
		bestScores2 = new int[12];
		bestNames = new char[12][3];
		nameOffsets = new int[9];
		cardLabels = new char[9][3];
		Object o = null;
		try
		{
			InputStream stream = ((Object)this).getClass().getResourceAsStream("D0");
			// After the skip come 24 single-byte best scores, then 24 int times.
			stream.skip(12307L);
			for (int k = 0; k < 24; k++)
			{
				bestScores[k] = stream.read();
			}
			for (int k = 0; k < 24; k++)
			{
				bestTimes[k] = readInt(stream);
			}
			stream.close();
		}
		catch (Exception e)
		{
		}
		menuRandom = new Random();
		// Called only after every array above exists, since later code indexes them.
		ensureSheet(18);
		loadSettings();
		random = new Random();
		effectRandom = new Random();
	}
}
