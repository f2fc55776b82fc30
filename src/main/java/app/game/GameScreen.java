/*
 * A GameCanvas that runs its own render loop: it draws a frame, flushes it and waits out the rest
 * of each delay-millisecond period until the midlet's state becomes 0, then stops audio and
 * destroys the midlet. Audio is built from tracks. Each track's record in imageData lists stream
 * ids, and each stream is a slice of the single resource S0, located through shortTable and played
 * by one Player in the players array. Only the player in activePlayer sounds at a time. Static
 * helpers convert little-endian integers, keep RMS records under 0-based ids, and draw outlined,
 * word-wrapped text and a progress bar.
 */
package app.game;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable {

	/**
	 * run stores each frame's elapsed milliseconds here, measured from currentTime, the moment the
	 * frame began.
	 */
	public long startTime;
	/**
	 * Target frame period in milliseconds; run sleeps only for the part of it the frame did not
	 * use.
	 */
	public long delay;
	public long currentTime;
	public boolean paused = false;

	public StringBuffer logBuffer = null;
	public StringBuffer text = null;

	public int Scrollpos = 0;
	public Graphics mainGraphics;
	public Graphics auxGraphics;

	public int ko = 0;
	public int menu2 = 0;
	public int opzion = 1;

	/**
	 * -1 means no track is loaded; any other value indexes the two-byte offset table at the start
	 * of imageData.
	 */
	public byte currentTrack;
	public byte activeSlot = 0;
	/**
	 * Upper bound on track indices; loadTrack ignores any track at or above it.
	 */
	public byte stageCount2;
	public byte[] imageData;
	public byte labelCount;
	/**
	 * flags maps a stream id to an index in labels2, whose text is passed to Manager.createPlayer
	 * as the content type.
	 */
	public byte[] flags;
	public StringBuffer[] labels2;
	/**
	 * Holds two shorts per stream: at id*2 the byte offset into resource S0, at id*2+1 the
	 * stream's size.
	 */
	public short[] shortTable;
	/**
	 * Index of the next stream of the current track that loadNextPiece will create.
	 */
	public int trackPart = 0;
	public int quea = 0;

	public static Font font;
	public static int fx;
	public static StringBuffer[] menu;

	public int tick;
	public int mode;
	public int subMode;
	public int selection;
	public int[] values;
	public int[] offsets;
	public int cursorX;
	public int cursorY;
	public int scrollX;
	public int scrollY;
	public int rows;
	public int columns;
	public int[] widths;
	public static int[] anchors = { 32, 5, 4, 6, 1, 16, 2, 9, 8, 10, 16, 128, 16, 128, 128, 16, 128, 80, 4, 8, 1, 2,
			16, 4, 8, 1, 2, 80, 16, 16, 16, 16, 16, 16, 128, 128, 512 };
	public static int[] menuAnchors = { 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 16, 128, 16, 128, 2, 16, 128,
			512, 4, 8, 1, 2, 16, 4, 8, 1, 2, 16, 512, 512, 512, 512, 512 };
	public Random random;
	public Random prng;
	public int level;
	public int score;
	public int lives;
	public int bonus;
	public int timer;
	public byte[] mapData;
	public byte[] tileData;
	public byte[] layerData;
	public int mapWidth;
	public int mapHeight;
	public int[] xs;
	public int[] ys;
	public int[] states;
	public int viewX;
	public int viewY;
	public int speed;
	public int direction;
	public int frame;
	public int animFrame;
	public int animDelay;
	public int targetX;
	public int targetY;
	public int phase;
	public int stepX;
	public int stepY;
	public int limitX;
	public int limitY;
	public int counter;
	public int bonusCount = 0;
	public int playerX;
	public int playerY;
	public int playerDir;
	public int playerFrame;
	public int playerState;
	public int enemyCount;
	public int itemCount;
	public int hits;
	public int combo;
	public int highScore;
	public int stage;
	public int round;
	public int energy;
	public int power;
	public int time;
	public int delayCounter;
	public int blinkTimer;
	public int[] enemyX;
	public int[] enemyY;
	public int[] enemyState;
	public int[] enemyFrame;
	public int activeEnemies;
	public byte[][] levels;
	public byte[] collisions;
	public byte[] objects;
	public int[] itemX;
	public int[] itemY;
	public int[] itemType;
	public int itemTotal;
	public int[] scores;
	public int menuIndex;
	public int menuCount;
	public int menuTop;
	public int menuScroll;
	public int option;
	public int optionCount;
	public int language;
	public int volume;
	public int vibration;
	public static int[] hudAnchors = { 512, 512, 4, 512, 1, 16, 2, 512, 8, 512, 512, 128, 512, 512, 512, 512, 512, 512,
			4, 8, 1, 2, 16, 4, 8, 1, 2, 16, 16, 512, 512, 512, 16, 16, 128, 128, 512 };
	public byte[] settings;
	public short[][] frames;
	public short[][] modules;
	public short[][] animations;
	public short[][] frameRects;
	public short[][] moduleRects;
	public short[][] palettes;
	public Image[] sprites;
	public int spriteX;
	public int spriteY;
	public int spriteFrame;
	public int spriteFlags;
	public int loadStep = 0;
	public byte gameMode;
	public byte[] textLengths;
	public StringBuffer[][] txt;
	public int textPage = 0;
	public int[][] grid;
	public byte keyState = 0;
	public int[] colors = { 1245184 };
	public char[] nameChars;
	public char[] inputChars;
	public char[] charset;
	public int charIndex;
	public byte inputPos = 0;
	public byte inputLength;
	public byte hotkey;
	public byte lastHotkey;
	public int keyTimer;
	public byte keyX;
	public byte keyY;
	public int slot = 0;
	public int[] slotScores;
	public int[] slotLevels;
	public byte rankX = 0;
	public byte rankY = 0;
	public int[] rankScores;
	public char[][] rankNames;
	public int[] bestScores;
	public char[][] bestNames;
	public long seed;
	public Random seedRandom;
	public char[][] defaultInitials = { { 'O', '.', 'R' }, { 'V', '.', 'L' }, { 'K', '.', 'H' }, { 'E', '.', 'G' },
			{ 'T', '.', 'C' }, { 'G', '.', 'P' }, { 'J', '.', 'M' }, { 'C', '.', 'F' }, { 'C', '.', 'H' },
			{ 'V', '.', 'B' }, { 'V', '.', 'N' }, { 'P', '.', 'H' }, { 'N', '.', 'B' }, { 'R', '.', 'D' },
			{ 'C', '.', 'P' }, { 'M', '.', 'J' }, { 'A', '.', 'W' }, { 'M', '.', 'M' }, { 'J', '.', 'S' },
			{ 'P', '.', 'T' } };
	public byte soundOn = 1;
	public byte vibrationOn = 0;
	public byte musicOn = 1;
	public byte difficulty;
	public int speedLevel = 1;
	public byte pauseState = 0;
	public byte dialogState = 0;
	public byte helpState = 0;
	public int helpPage = 0;
	public int creditsOffset = 0;
	public int pageCount = 1;
	public int pageIndex = 1;
	public int fadeLevel = 0;
	public int fadeStep = 0;
	public int[] particleX;
	public int[] particleY;
	public Image[] images;
	public int[] imageX;
	public int[] imageY;
	public int splashTimer = 0;
	public int splashIndex;
	public int loadingProgress;
	public int loadingStage = 0;
	public int menuColumns = 2;
	public int[] menuItems;
	public int menuWidth;
	public int menuHeight;
	public int sequenceIndex = 0;
	public int[] keySequence = { 1024, 2944, 2432, 35, 106, 35, 106, 35, 35, 35, 35, 35, 35, 43, 32, 107, 32, 42, 42,
			58, 50, 43 };
	public int sequenceTimer;
	public StringBuffer messageBuffer;
	public int messageX;
	public int messageY;
	public int[] messageColors;
	public int pressedKey = -1;
	public int lastKey = -1;
	public int repeatKey = -1;
	public int pointerX = 0;
	public int pointerY = 0;
	public int touchedItem = -1;
	public static int[] popupAnchors = { 32, 512, 4, 512, 1, 16, 2, 512, 8, 512, 16, 512, 512, 512, 512, 16, 128, 512,
			4, 8, 1, 2, 16, 4, 8, 1, 2, 16, 16, 512, 512, 512, 16, 16, 128, 128, 512 };
	/**
	 * The midlet whose state ends the loop and whose display performs vibration.
	 */
	private GameMidlet app;
	public boolean appStarted = false;

	public void run() {
		Thread.currentThread();
		setFullScreenMode(true);
		Graphics g = getGraphics();
		// While the canvas is hidden, the loop only yields, so nothing is drawn and no waiting
		// happens.
		while (app.state != 0) {
			if (isShown()) {
				currentTime = System.currentTimeMillis();
				drawFrame(g);
				flushGraphics();
				startTime = (System.currentTimeMillis() - currentTime);
				// If a frame took 30 ms and delay is 50, the thread waits on this object's monitor
				// for 20 ms. A notify on this object ends the wait early. A frame slower than
				// delay is followed at once by the next.
				if (startTime < delay) {
					try {
						synchronized (this) {
							this.wait(delay - startTime);
						}
						startTime = (System.currentTimeMillis() - currentTime);
					} catch (Exception e) {
					}
				}

			}
			Thread.yield();
		}
		// Audio is stopped before the midlet is destroyed, so no player keeps sounding after the
		// loop ends.
		stopAllPlayers();
		app.destroyApp(false);
		app.notifyDestroyed();
	}

	public void setTexts(StringBuffer p, StringBuffer B) {
		ensureLoaded(0);
		text = p;
		logBuffer = B;
	}

	public void setGameMode(int t) {
		// Reloads only on a real change: texts are released first, then gameMode is updated so
		// loadAll sees the new value.
		if (gameMode != t) {
			releaseTexts();
			gameMode = (byte) t;
			loadAll();
		}
	}

	// =====================
	// ==Sonido Video==
	// =====================

	public int getFrameCount() {
		if (currentTrack == -1)
			return 0;
		// A track's entry is two bytes at index track*2, low byte first, giving the offset of its
		// record. For example, bytes 10 and 1 give offset 10 + 256 = 266. The record's first byte
		// is its stream count.
		int o = imageData[currentTrack << 1]
				+ (imageData[(currentTrack << 1) + 1] << 8);
		return imageData[o];
	}

	public boolean loadNextPiece() {
		if (currentTrack == -1)
			return true;
		int o = imageData[currentTrack << 1]
				+ (imageData[(currentTrack << 1) + 1] << 8);
		// Stream ids follow the count byte, so part k of the track sits at o + 1 + k.
		byte streamId = imageData[o + 1 + trackPart];
		try {
			// The stream is skipped forward to its offset inside S0 before the player reads it.
			InputStream I = getClass().getResourceAsStream("S0");
			I.skip(shortTable[streamId << 1]);
			createPlayer(streamId, I, shortTable[1 + (streamId << 1)]);
			// trackPart advances only when creation did not throw, so a failed part is tried again
			// on the next call.
			trackPart++;
		} catch (Exception ex) {
		}
		// Returns true once every part has been created. It also returns true at once when no
		// track is loaded.
		return trackPart == getFrameCount();
	}

	public void loadTrack(int track) {
		if (currentTrack == track)
			return;
		// Asking for the current track, or for one at or beyond stageCount2, leaves everything
		// unchanged.
		if (track >= stageCount2)
			return;
		if (currentTrack != -1) {
			unloadTrack(false);
		}
		int o = imageData[track << 1]
				+ (imageData[(track << 1) + 1] << 8);
		try {
			int i = 0;
			int c = imageData[o++];
			// If an exception stops this loop, the remaining streams get no players, but the track
			// is still recorded as current below.
			while (c > 0) {
				byte streamId = imageData[o++];
				InputStream I = getClass().getResourceAsStream("S0");
				I.skip(shortTable[streamId << 1]);
				createPlayer(streamId, I, shortTable[1 + (streamId << 1)]);
				c--;
			}
		} catch (Exception ex) {
		}
		currentTrack = (byte) track;
	}

	/**
	 * The parameter hides the paused field. True keeps currentTrack and resets trackPart, so
	 * loadNextPiece can rebuild the track from part 0. False forgets the track.
	 */
	public void unloadTrack(boolean paused) {
		if (currentTrack == -1)
			return;
		// Both types are muted and stopped before the track's players are closed, so no closed
		// player is left as activePlayer.
		setVolume(0, 0);
		setVolume(1, 0);
		stopCurrentPlayer(0);
		stopCurrentPlayer(1);
		int o = imageData[currentTrack << 1]
				+ (imageData[(currentTrack << 1) + 1] << 8);
		int c = imageData[o++];
		while (c != 0) {
			byte streamId = imageData[o++];
			closePlayer(streamId);
			c--;
		}
		if (!paused) {
			currentTrack = -1;
		} else {
			trackPart = 0;
		}
	}

	public Player[] players;
	public int activePlayer;
	public int playerCount = 0;

	/**
	 * Must run before createPlayer, which indexes players without a null check. A non-positive n
	 * keeps the previous array. The type argument is not read.
	 */
	public void allocatePlayers(int type, int n) {
		if (n <= 0)
			return;
		players = new Player[n];
		playerCount = n;
		activePlayer = -1;
		for (int i = 0; i < playerCount; i++) {
			players[i] = null;
		}
	}

	public void createPlayer(int streamId, InputStream stream, int size)
			throws Exception {
		// An occupied slot is kept as is, so a stream never gets a second player until closePlayer
		// clears it.
		if (players[streamId] != null)
			return;
		players[streamId] = Manager.createPlayer(stream,
				labels2[flags[streamId]].toString());
		players[streamId].realize();
		// Spins until the player reports state 200 (REALIZED), so callers receive a player ready
		// for prefetch.
		while (players[streamId].getState() != 200) {
			Thread.currentThread();
			Thread.yield();
		}
	}

	/**
	 * A volume of 0, an id at or beyond playerCount, or an empty slot returns without touching the
	 * current player.
	 */
	public void playSound(int streamId, int type, int volume, int times) {
		if (players == null)
			return;
		if (volume == 0)
			return;
		if (streamId >= playerCount)
			return;
		if (players[streamId] == null)
			return;
		try {
			// Switching streams stops the previous player down to REALIZED and then prefetches the
			// new one. Replaying the active stream only stops it, which leaves it PREFETCHED
			// (state 300).
			if (streamId != activePlayer) {
				stopCurrentPlayer(type);
				players[streamId].prefetch();
			} else
				players[streamId].stop();
			while (players[streamId].getState() != 300) {
				Thread.currentThread();
				Thread.yield();
			}
			// Under the MMAPI rules, a loop count of -1 repeats without end.
			players[streamId].setLoopCount(times);
			players[streamId].start();
			while (players[streamId].getState() != 400) {
				Thread.currentThread();
				Thread.yield();
			}
			// activePlayer must be set before setVolume, which only adjusts players[activePlayer].
			// The level is 99*volume, so volume 1 gives 99 on the 0 to 100 scale.
			activePlayer = streamId;
			setVolume(type, 99 * volume);
		} catch (Exception ex) {
			// After a failure, no player counts as active.
			activePlayer = -1;
		}
		activeSlot = 1;
	}

	/**
	 * Acts only on the active player, and the type is not read. A volume of 0 mutes as well as
	 * setting level 0. If the player offers no VolumeControl, the exception is swallowed.
	 */
	public void setVolume(int type, int volume) {
		if (players == null)
			return;
		if (activePlayer == -1)
			return;
		if (players[activePlayer] != null) {
			try {
				VolumeControl VC = (VolumeControl) players[activePlayer]
						.getControl("VolumeControl");

				if (volume == 0)
					VC.setMute(true);
				else
					VC.setMute(false);
				VC.setLevel(volume);
			} catch (Exception ex) {
			}
		}
	}

	public void closePlayer(int streamId) {
		if (players == null)
			return;
		try {
			if (players[streamId] != null) {
				// Steps the player down one state at a time, STARTED, PREFETCHED, REALIZED, then
				// CLOSED, waiting for each transition. The slot is cleared only if no step throws.
				if (players[streamId].getState() == 400) {
					players[streamId].stop();
					while (players[streamId].getState() != 300) {
						Thread.currentThread();
						Thread.yield();
					}
				}
				if (players[streamId].getState() == 300) {
					players[streamId].deallocate();
					while (players[streamId].getState() != 200) {
						Thread.currentThread();
						Thread.yield();
					}
				}
				if (players[streamId].getState() == 200) {
					players[streamId].close();
					while (players[streamId].getState() != 0) {
						Thread.currentThread();
						Thread.yield();
					}
				}
				players[streamId] = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Like closePlayer, but it stops at REALIZED, so the player stays in its slot and playSound
	 * can prefetch it again.
	 */
	public void stopCurrentPlayer(int type) {
		if (players == null)
			return;
		if (activePlayer == -1)
			return;
		try {
			if (players[activePlayer] != null) {
				if (players[activePlayer].getState() == 400) {
					players[activePlayer].stop();
					while (players[activePlayer].getState() != 300) {
						Thread.currentThread();
						Thread.yield();
					}
				}
				if (players[activePlayer].getState() == 300) {
					players[activePlayer].deallocate();
					while (players[activePlayer].getState() != 200) {
						Thread.currentThread();
						Thread.yield();
					}
				}
			}
		} catch (Exception ex) {
		}
		// Cleared even when stopping failed, so later calls treat nothing as playing.
		activePlayer = -1;
	}

	public void stopAllPlayers() {
		setVolume(0, 0);
		setVolume(1, 0);
		stopCurrentPlayer(0);
		stopCurrentPlayer(1);
	}

	/**
	 * vibrating is 1 while a vibration runs. lastTime is the millisecond time after which
	 * checkVibration ends it.
	 */
	public int vibrating = 0;
	public long lastTime;

	public void stopVibration() {
		vibrating = 0;
		try {
			app.display.vibrate(0);
		} catch (Exception e) {
		}
	}

	/**
	 * Meant to be polled. It ends the vibration only after the clock passes lastTime.
	 */
	public void checkVibration() {
		if (vibrating == 1 && System.currentTimeMillis() > lastTime) {
			stopVibration();
		}
	}

	// =================
	// ==UTILIDADES==
	// =================

	// little-endian 32-bit value
	public static int readIntAt(byte[] data, int offset) {
		// The low three bytes are lifted into 0..255. The top byte stays signed because shifting
		// it by 24 keeps only its 8 bits. For example, bytes -1,0,0,0 give 255, not -1.
		int x = data[offset++];
		if (x < 0)
			x = 256 + x;
		int y = data[offset++];
		if (y < 0)
			y = 256 + y;
		y = y << 8;
		int z = data[offset++];
		if (z < 0)
			z = 256 + z;
		z = z << 16;
		int t = data[offset++];
		t = t << 24;
		return (x | y | z | t);
	}

	/**
	 * Stores the low byte first and returns offset + 4, so writes can be chained. For example,
	 * 0x01020304 is stored as 4,3,2,1.
	 */
	public static int writeInt(int value, byte[] data, int offset) {
		data[offset++] = (byte) (value & 255);
		value = value >> 8;
		data[offset++] = (byte) (value & 255);
		value = value >> 8;
		data[offset++] = (byte) (value & 255);
		value = value >> 8;
		data[offset++] = (byte) value;
		return offset;
	}

	public static short readShort(InputStream I) {
		short r = 0;
		try {
			// Low byte first: bytes 0x34, 0x12 give 0x1234. An exception leaves whatever was read
			// so far.
			r = (short) I.read();
			r |= I.read() << 8;
		} catch (Exception ex) {
		}
		return r;
	}

	public static int readInt(InputStream I) {
		int r = 0;
		try {
			// Four bytes, least significant first, each OR-ed into its own 8-bit slot.
			r = (short) I.read();
			r |= I.read() << 8;
			r |= I.read() << 16;
			r |= I.read() << 24;
		} catch (Exception ex) {
		}
		return r;
	}

	public static int saveRecord(String rmsName, int id, int size, byte[] data) {
		int ret;
		// Callers use 0-based ids, while RMS record ids start at 1.
		id++;
		try {
			RecordStore R = RecordStore.openRecordStore(rmsName, true);
			int currentRecords = R.getNumRecords();
			// Pads the store with empty records until record id exists. This relies on ids being
			// handed out in order from 1. For example, id 2 in an empty store adds three records
			// and then writes record 3.
			while (currentRecords < id) {
				R.addRecord(null, 0, 0);
				currentRecords++;
			}
			// Counts the old record's size as free, since setRecord replaces it. Returns size on
			// success and -1 on any failure.
			if (R.getSizeAvailable() + R.getRecordSize(id) < size) {
				R.closeRecordStore();
				return -1; // not enough space
			}
			R.setRecord(id, data, 0, size);
			ret = size;
			R.closeRecordStore();
		} catch (RecordStoreException RE) {
			ret = -1;
		}
		return ret;
	}

	public static byte[] loadRecord(String rmsName, int id) {
		byte[] data;
		id++;
		try {
			// Opens without creating, so a missing store throws and the method yields null. Too
			// few records also yields null.
			RecordStore R = RecordStore.openRecordStore(rmsName, false);
			if (R.getNumRecords() < id) return null;
			data = R.getRecord(id);
			R.closeRecordStore();
		} catch (RecordStoreException ex) {
			data = null;
		}
		return data;
	}

	// draws the text shifted around its position, giving an outline
	public static void drawStr(String s, Graphics g, int x, int y, int side) {
		// Draws nine copies at offsets -1..1 on both axes in the current colour. The caller then
		// draws the centre copy in another colour.
		for (int i = -1; i < 2; i++) {
			for (int j = -1; j < 2; j++) {
				g.drawString(s, x + i, y + j, side);
			}
		}
	}

	// Word-wrapped text: '@' ends a line, "&N" is replaced by menu[N - 1].
	// st bit 1 draws an outline in bordecol, st bit 2 measures first and
	// centres the block vertically on y. Returns the y after the last line.
	public static int drawStr(StringBuffer s, Graphics g, int x, int y,
			int side, int idx, int style, int height, int dist, int allowed,
			int bgcol, int st, int bordecol) {
		String str = s.toString();
		font = Font.getFont(idx, style, height);
		if (g != null) {
			g.setFont(font);
		}
		String sSubStr = "";
		// c is the scan position in str, c2 counts consumed characters to detect the end, and
		// substr builds the current line.
		int c = 0;
		int c2 = 0;
		int length = str.length();
		StringBuffer substr = new StringBuffer();
		fx = 0;
		int origy = y;
		if ((st & 2) != 0) {
			// When measuring, y starts at 0, so it ends as the total block height.
			y = 0;
		}
		while (c2 < length) {
			// With no space left, the last token runs to the end of the string.
			int at = str.indexOf(" ", c);
			if (at == -1) {
				at = str.length() - 1;
			}
			sSubStr = str.substring(c, at + 1);

			int ac = sSubStr.indexOf("@");
			if (ac != -1) {
				sSubStr = sSubStr.substring(0, ac);
				c2++;
			} else if (sSubStr.indexOf("&") != -1) {
				// Expects '&' to start the token. The characters after it are read as decimal
				// digits, and the token is replaced in str by menu[N-1]. Because c is unchanged,
				// the next pass scans the inserted text.
				int temp = 0;
				int len = 1;
				while (len < sSubStr.length()) {
					char cc = sSubStr.charAt(len);
					temp = temp * 10 + (cc - '0');
					len++;
				}

				StringBuffer temp2 = menu[temp - 1];
				str = str.substring(0, c) + temp2.toString()
						+ str.substring(c + len);
				c2 += len;
				length += temp2.length();
				sSubStr = "";
			} else {
				c += sSubStr.length();
			}

			// A line is emitted when the token would push it past allowed, when consumed
			// characters reach the length, or at '@'.
			if ((font.stringWidth(sSubStr + substr.toString()) + (substr.length() * 0) > allowed)
					|| (c2 + substr.length() >= length) || ac != -1) {
				// On '@', the text before it joins the line if it fits, and c jumps past the '@'.
				if (ac != -1) {
					if (font.stringWidth(sSubStr + substr.toString())
							+ (substr.length() * 0) < allowed) {
						substr.append(sSubStr);
						c += ac + 1;
					}
					sSubStr = "";
				}
				// While measuring, nothing is drawn and fx, the static widest line width, is left
				// as it was.
				if ((st & 2) == 0) {
					if (g != null) {
						int space = 0;
						if ((side & Graphics.HCENTER) != 0) {
							space = (substr.length() * 0) >> 1;
						}
						// The outline is drawn first in bordecol, and the body is drawn over it in
						// bgcol.
						if ((st & 1) != 0) {
							g.setColor(bordecol);
							drawStr(substr.toString(), g, x - space, y, side);
						}
						g.setColor(bgcol);
						g.drawString(substr.toString(), x - space, y, side);
					}
					int wt = font.stringWidth(substr.toString())
							+ (substr.length() * 0);
					if (wt > fx) {
						fx = wt;
					}
				}
				c2 += substr.length();
				substr.setLength(0);
				y += dist;
			}
			substr.append(sSubStr);
		}
		if ((st & 2) != 0) {
			// Redraws with bit 2 cleared, starting half the height above origy. For example, 4
			// lines with dist 12 measure 48, so drawing starts at origy - 24.
			return drawStr(s, g, x, origy - (y >> 1), side, idx, style, height,
					dist, allowed, bgcol, st & ~2, bordecol);
		}
		return y;
	}

	public static void drawProgressBar(int h, int a, int position, int h2,
			int hp, int t, int t2, int t3, Graphics g) {
		// The fill spans (position - 4) * hp / t pixels, inset 2 px inside a white box bordered in
		// t2. For example, position 104, hp 25 and t 100 fill 25 px. t must not be zero.
		int h3 = position - 4;
		g.setColor(0xFFFFFF);
		g.fillRect(h, a, position, h2);
		g.setColor(t2);
		g.drawRect(h, a, position - 1, h2 - 1);
		int os = h3 * hp / t;
		g.setColor(t3);
		g.fillRect(h + 2, a + 2, os, h2 - 4);
	}
}
