/*
 * A GameCanvas that runs its own render loop: it draws a frame, flushes it and waits out the rest
 * of each delay-millisecond period until the midlet's state becomes 0, then stops audio and
 * destroys the midlet. Audio is built from tracks. Each track's record in trackTable lists stream
 * ids, and each stream is a slice of the single resource S0, located through streamRanges and
 * played by one Player in the players array. Only the player in activePlayer sounds at a time. Static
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
	 * of trackTable.
	 */
	public byte currentTrack;
	public byte activeSlot = 0;
	/**
	 * Upper bound on track indices; loadTrack ignores any track at or above it.
	 */
	public byte trackCount;
	public byte[] trackTable;
	public byte labelCount;
	/**
	 * streamTypes maps a stream id to an index in contentTypes, whose text is passed to
	 * Manager.createPlayer as the content type.
	 */
	public byte[] streamTypes;
	public StringBuffer[] contentTypes;
	/**
	 * Holds two shorts per stream: at id*2 the byte offset into resource S0, at id*2+1 the
	 * stream's size.
	 */
	public short[] streamRanges;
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
	public int newKeys;
	public int scrollX;
	public int scrollY;
	public int rows;
	public int columns;
	public int[] widths;
	/**
	 * loadResources installs this as activeKeyMap. editName checks by reference whether altKeyMap
	 * is already active.
	 */
	public static int[] startKeyMap = { 32, 5, 4, 6, 1, 16, 2, 9, 8, 10, 16, 128, 16, 128, 128, 16, 128, 80, 4, 8, 1, 2,
			16, 4, 8, 1, 2, 80, 16, 16, 16, 16, 16, 16, 128, 128, 512 };
	public static int[] menuAnchors = { 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 16, 128, 16, 128, 2, 16, 128,
			512, 4, 8, 1, 2, 16, 4, 8, 1, 2, 16, 512, 512, 512, 512, 512 };
    /**
     * 随机数
     */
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
    /**
     * Live OR of the flags of keys currently down, updated straight from the key callbacks,
     * whereas heldKeys changes only when the queue is drained.
     */
	public int keyState = 0;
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
    /**
     * Pairs of x and y offsets per level, used for the marker sprite on the map of pages 17 and
     * 18.
     */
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
	public static StringBuffer[] menuItems;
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
    /**
     * Chooses the word list on page 12 and the start index on page 15, and tells those pages which
     * case they serve.
     */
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
    /**
     * When true on a frame after loading, the screen is cleared and input reset.
     */
	public boolean appStarted = false;

	public void run() {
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

	public int getPartCount() {
		if (currentTrack == -1)
			return 0;
		// A track's entry is two bytes at index track*2, low byte first, giving the offset of its
		// record. For example, bytes 10 and 1 give offset 10 + 256 = 266. The record's first byte
		// is its stream count.
		int o = (trackTable[currentTrack << 1] & 255)
				+ (trackTable[(currentTrack << 1) + 1] << 8);
		return trackTable[o];
	}

	public boolean loadNextPiece() {
		if (currentTrack == -1)
			return true;
		int o = (trackTable[currentTrack << 1] & 255)
				+ (trackTable[(currentTrack << 1) + 1] << 8);
		// Stream ids follow the count byte, so part k of the track sits at o + 1 + k.
		byte streamId = trackTable[o + 1 + trackPart];
		try {
			// The stream is skipped forward to its offset inside S0 before the player reads it.
			InputStream I = getClass().getResourceAsStream("S0");
			I.skip(streamRanges[streamId << 1]);
			createPlayer(streamId, I, streamRanges[1 + (streamId << 1)]);
			// trackPart advances only when creation did not throw, so a failed part is tried again
			// on the next call.
			trackPart++;
		} catch (Exception ex) {
		}
		// Returns true once every part has been created. It also returns true at once when no
		// track is loaded.
		return trackPart == getPartCount();
	}

	public void loadTrack(int track) {
		if (currentTrack == track)
			return;
		// Asking for the current track, or for one at or beyond trackCount, leaves everything
		// unchanged.
		if (track >= trackCount)
			return;
		if (currentTrack != -1) {
			unloadTrack(false);
		}
		int o = (trackTable[track << 1] & 255)
				+ (trackTable[(track << 1) + 1] << 8);
		try {
			int i = 0;
			int c = trackTable[o++];
			// If an exception stops this loop, the remaining streams get no players, but the track
			// is still recorded as current below.
			while (c > 0) {
				byte streamId = trackTable[o++];
				InputStream I = getClass().getResourceAsStream("S0");
				I.skip(streamRanges[streamId << 1]);
				createPlayer(streamId, I, streamRanges[1 + (streamId << 1)]);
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
		int o = (trackTable[currentTrack << 1] & 255)
				+ (trackTable[(currentTrack << 1) + 1] << 8);
		int c = trackTable[o++];
		while (c != 0) {
			byte streamId = trackTable[o++];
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
				contentTypes[streamTypes[streamId]].toString());
		players[streamId].realize();
		// Spins until the player reports REALIZED, so callers receive a player ready
		// for prefetch.
		while (players[streamId].getState() != Player.REALIZED) {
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
			// new one. Replaying the active stream only stops it, which leaves it PREFETCHED.
			if (streamId != activePlayer) {
				stopCurrentPlayer(type);
				players[streamId].prefetch();
			} else
				players[streamId].stop();
			while (players[streamId].getState() != Player.PREFETCHED) {
				Thread.yield();
			}
			// Under the MMAPI rules, a loop count of -1 repeats without end.
			players[streamId].setLoopCount(times);
			players[streamId].start();
			while (players[streamId].getState() != Player.STARTED) {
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
				if (players[streamId].getState() == Player.STARTED) {
					players[streamId].stop();
					while (players[streamId].getState() != Player.PREFETCHED) {
						Thread.yield();
					}
				}
				if (players[streamId].getState() == Player.PREFETCHED) {
					players[streamId].deallocate();
					while (players[streamId].getState() != Player.REALIZED) {
						Thread.yield();
					}
				}
				if (players[streamId].getState() == Player.REALIZED) {
					players[streamId].close();
					while (players[streamId].getState() != Player.CLOSED) {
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
				if (players[activePlayer].getState() == Player.STARTED) {
					players[activePlayer].stop();
					while (players[activePlayer].getState() != Player.PREFETCHED) {
						Thread.yield();
					}
				}
				if (players[activePlayer].getState() == Player.PREFETCHED) {
					players[activePlayer].deallocate();
					while (players[activePlayer].getState() != Player.REALIZED) {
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
			if (R.getNumRecords() < id) {
				R.closeRecordStore();
				return null;
			}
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

	// Word-wrapped text: '@' ends a line, "&N" is replaced by menuItems[N - 1].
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
				// digits, and the token is replaced in str by menuItems[N-1]. Because c is unchanged,
				// the next pass scans the inserted text.
				int temp = 0;
				int len = 1;
				while (len < sSubStr.length()) {
					char cc = sSubStr.charAt(len);
					temp = temp * 10 + (cc - '0');
					len++;
				}

				StringBuffer temp2 = menuItems[temp - 1];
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

	/*
	 * A MIDP game canvas that turns key events into bit flags queued through two 16-entry ring
	 * buffers. It loads one level from the "D0" resource in numbered steps and builds the level's
	 * objects piece by piece from a seeded random generator. Key callbacks only write the queues;
	 * advanceKeyQueue folds one queued entry into the held state per call and derives the newly
	 * pressed bits. runStage must be stepped upward from -1, because later steps use sheet ids and
	 * record tables read in step 0, and step 8 seeds the first channel through prepareChannel.
	 * releaseResources drops every table the loader allocated.
	 */
	/**
	 * MIDP游戏画布
	 */
    public int clearIndex = 0;
    /** 画布 */
    public Graphics graphics;
    /**
     * Step shown by the loading bar, counted against the sum of getPartCount, getSheetCount and
     * getStateCount.
     */
    public int frameCounter = 0;
    /**
     * Selected level on pages 17, 18 and 20, and the row of bestNames and bestScores2 that gets
     * written. In career play it reaches 12 after the last level.
     */
    public byte inputMode;
    public StringBuffer[] labels;
    public int menuState = 0;
    /** 按键队列读取位置 */
    public int queueRead;
    /** 按键队列写入位置 */
    public int queueWrite;
    public int heldKeys;
    /** 按下按键队列 */
    public int[] pressQueue;
    /** 释放按键队列 */
    public int[] releaseQueue;
    /**
     * currentKeys holds the key flags of the latest sample, newKeys the bits that became set since
     * the previous sample, and lastKeys that previous sample; updateKeyEdges and advanceKeyQueue
     * both refresh all three.
     */
    public int currentKeys;
    public int lastKeys;
    /**
     * Last raw key code pressed; charStep counts how many times in a row that same code was
     * pressed, starting at 1 for a new code.
     */
    public int keyCode;
    public int lastFrame;
    public int charStep;
    /** 逻辑键到按键标志的映射 */
    /**
     * Key table in force: keyMapDefault while a menu page runs, defaultKeyMap during the race.
     */
    public int[] activeKeyMap;
    public int barWidth;
	/**
	 * Per-parity slope added at each depth step; indexed by carIndex, so it needs at least two
	 * entries.
	 */
    public byte[] slopeTable;
	/**
	 * Indexed by bits 8..15 of a track position, so it needs 256 entries.
	 */
    public byte[] waveTable;
    public byte[] amplitudeTable;
    /**
     * Per-row road data indexed by screen row: animTable holds the road's left x, colorTable its
     * width in pixels (0 marks a row not yet filled), and amplitudes the track position the row
     * shows.
     */
    public int[] animTable;
    public int[] colorTable;
    /**
     * Track unit shown on each screen row; values fall from firstVisibleIndex down to row 219,
     * which the span drawing in render relies on.
     */
    public int[] amplitudes;
    public int retryCount;
    public int distance;
    /**
     * Race time in frames, shown on the HUD at 3 per second; it is compared with the records and
     * added to bonus.
     */
    public int raceTime;
    public int pendingFlag;
	/**
	 * Subtracted from every projected curve after >>8, so a larger value shifts the whole scene
	 * left.
	 */
    public int cameraPos;
	/**
	 * Camera position along the track, in the same units as the angle argument; depths are
	 * measured from its >>8 value.
	 */
    /**
     * Camera position along the track, kept in 0 to 131071. >> 8 gives the segment 0 to 511, and
     * >> 16 gives the half 0 or 1.
     */
    public int cameraAngle;
    public int bonusValue;
    public int itemIndex;
    public int scoreValue;
    public int bumpCount;
    public int obstacleSheet;
    public int skySheet;
    public int midSheet;
    public int nearSheet;
    public int fillColor;
    public int desnivel;
    public int layerOffsetC;
    public int vergeColor;
    public int cameraY;
    public int roadColor;
    /**
     * ammoMax is the number of 11-byte segment records read for the level, coinValue the index of
     * the next record prepareChannel will consume, and sheetPos the position, in steps of 256,
     * where that record begins.
     */
    public int ammoMax;
    public int coinValue;
    public int sheetPos;
    public int checkpointPos;
    /**
     * Seventeen ints of car state set up in runStage step 8; positions there wrap at 131072.
     */
    /**
     * Slots as used here: 0 lateral position and 3 lateral velocity, 1 height and 4 vertical
     * velocity, 2 wrapped track position, 5 speed, 6 unwrapped distance, 7 event flags, 8 and 9
     * lowest and highest road height with 10 and 11 where they were seen, 12 steering within plus
     * or minus 512, 13 grip 0 to 256, 14 and 15 timers, 16 gear 0 to 4.
     */
	/**
	 * The code here reads index 0 (lateral offset), 1 (height above ground, 0 when grounded), 2
	 * (track position), 5 (scales shake and wheel cropping), 7 (flag bits 0x10, 0x20, 0x40, 0x80)
	 * and 12 (tilt correction).
	 */
    /**
     * Car values read here: [0] feeds cameraPos, [2] is the position the camera follows, [3]
     * drives background scroll, [5] feeds the speed bar and look-ahead, [7] holds flag bits 0x4
     * and 0x100, [14] out of [15] fills the right gauge, and [16] picks a HUD sprite.
     */
    public int[] carState;
    /**
     * Roadside items regenerated by render, 24 entries in left/right pairs: envelopeLevels holds
     * track positions, envelopeStep lateral offsets and envelopeTargets types taken from
     * channelTypes.
     */
    public int[] envelopeLevels;
    public int[] envelopeStep;
    public int[] envelopeTargets;
    /**
     * Block index the roadside items were last generated for; render rebuilds them only when the
     * block changes.
     */
    public int roadsideBlock;
    /**
     * Two 128-entry tables, one per record parity (coinValue & 1), filled with codes 0, 1, 2 or
     * the empty code 3.
     */
    public byte[][] channelTypes;
    /**
     * 128 pick slots holding object kinds 7, 4 and 6, or -1 for nothing; prepareChannel draws one
     * slot at random per object, so the share of filled slots sets the odds of each kind.
     */
    public byte[] keyBytes;
    /**
     * Segment records of the current level, 11 bytes each, with room for ten records in the
     * 110-byte array.
     */
    public byte[] dictBytes;
    /**
     * Two ints per object slot and four slots, two per channel. The first int is the slot's
     * position, channel times 256 plus 0 or 128; the second packs a kind code in bits 16 to 23,
     * with per-kind parameters around it.
     */
    /**
     * Two ints per event: start unit, then a packed word with length in bits 0-7, width in bits
     * 8-15, type in bits 16-23 and a signed lateral offset in bits 24-31.
     */
    /**
     * Track objects as pairs. The even entry is a track position; the odd entry packs the extent
     * along the track in bits 0-7, the type in bits 16-23 and a signed lateral offset in the top
     * byte.
     */
    public int[] commands;
    /**
     * An event slot takes part only once commandTimers[i] - distance is zero or less.
     */
    /**
     * One entry per object pair; an object counts only once distance has reached its entry.
     */
    public int[] commandTimers;
    /**
     * Per object slot; Integer.MAX_VALUE marks the slot as empty and zero as freshly set.
     */
    /**
     * Nonzero once a slot has been hit, which keeps it from colliding again.
     */
    public int[] dictIndex;
    /**
     * Speed scale. It is the most the camera turns toward its target before easing, and the speed
     * that fills the speed bar.
     */
    public int topSpeed;
    /**
     * Speed gained per step while accelerating, indexed by speed in steps of 64.
     */
    public int[] speedGains;
    /**
     * Channel last prepared. prepareChannel ignores a request for this same channel, so runStage
     * sets it to -1 before the first call.
     */
    public int currentChannel;
    public int stageCount;
    public int stageTimer;
    public int sampleLength;
    public int nextTick;
    public int markerCount;
    /**
     * -1 once the race stage is loaded. Otherwise it is the step runStage is still working
     * through, drawn as progress out of 9.
     */
    public int pendingState;
    public byte bestBonus;
    public byte loadState2 = 0;
    
    /**
     * 将键盘按键映射到逻辑键索引
     * @param key 键盘按键
     * @return 逻辑键索引
     */
    public int keyToSlot(int key) {
        // Digit keys map to 0..9, '*' to 10 and '#' to 11, and codes 32768..32771 map to 32..35.
        // The negative codes -1..-4 and -6..-8 are matched literally before any game action is
        // asked for.
        if(key == '0') {
            return 0;
        } else if(key == '1') {
            return 1;
        } else if(key == '2') {
            return 2;
        } else if(key == '3') {
            return 3;
        } else if(key == '4') {
            return 4;
        } else if(key == '5') {
            return 5;
        } else if(key == '6') {
            return 6;
        } else if(key == '7') {
            return 7;
        } else if(key == '8') {
            return 8;
        } else if(key == '9') {
            return 9;
        } else if(key == '*') {
            return 10;
        } else if(key == '#') {
            return 11;
        } else if(key == 32768) {
            return 32;
        } else if(key == 32769) {
            return 33;
        } else if(key == 32770) {
            return 34;
        } else if(key == 32771) {
            return 35;
        } else if(key == -3) {
            return 20;
        } else if(key == -4) {
            return 21;
        } else if(key == -1) {
            return 18;
        } else if(key == -2) {
            return 19;
        } else {
            if(key == -6) {
                return 15;
            } else if(key == -7) {
                return 16;
            } else if(key == -8) {
                return 14;
            } else {
                // Only codes that matched none of the literal cases reach the platform's game
                // action mapping, so a code such as -1 yields 18 even where getGameAction would
                // report UP for it.
                int gameAction = getGameAction(key);
                if(gameAction == UP) {
                    return 23;
                } else if(gameAction == DOWN) {
                    return 24;
                } else if(gameAction == LEFT) {
                    return 25;
                } else if(gameAction == RIGHT) {
                    return 26;
                } else if(gameAction == FIRE) {
                    return 27;
                } else if(gameAction == GAME_A) {
                    return 28;
                } else if(gameAction == GAME_B) {
                    return 29;
                } else if(gameAction == GAME_C) {
                    return 30;
                } else if(gameAction == GAME_D) {
                    return 31;
                } else {
                    // 36 is the catch-all result, so activeKeyMap is indexed with values up to 36.
                    return 36;
                }
            }
        }
    }
    
    /**
     * 按键释放事件处理
     * @param key 释放的按键
     */
    public void keyReleased(int key) {
        // The queue stores the logical flag from activeKeyMap, not the raw key code.
        queueReleased(activeKeyMap[keyToSlot(key)]);
    }
    
    /**
     * 按键按下事件处理
     * @param key 按下的按键
     */
    public void keyPressed(int key) {
        lastFrame = clearIndex;
        // A repeat of the same code counts up: pressing '2' three times in a row leaves charStep
        // at 3, and pressing '3' next resets it to 1.
        if(keyCode == key) {
            charStep++;
        } else {
            charStep = 1;
        }
        keyCode = key;
        queuePressed(activeKeyMap[keyToSlot(key)]);
    }
    
    /**
     * 将按下的键加入队列
     * @param keyFlags 按键标志
     */
    public void queuePressed(int keyFlags) {
        // keyState changes at once. The pressed bits also go into the ring slot at queueWrite, so
        // advanceKeyQueue can replay them one entry per call and a press followed by a release
        // between two frames is not lost.
        keyState |= keyFlags;
        // The post-increment writes the current slot, then the mask wraps the index into 0..15; a
        // write at 15 leaves queueWrite at 0. Releases share this write index, so each press or
        // release takes its own entry, in order.
        pressQueue[queueWrite++] |= keyFlags;
        queueWrite &= 15;
    }
    
    /**
     * 将释放的键加入队列
     * @param keyFlags 键标志
     */
    public void queueReleased(int keyFlags) {
        // -1 - keyFlags equals ~keyFlags, so only the released bits are cleared from the live
        // state.
        keyState &= -1 - keyFlags;
        releaseQueue[queueWrite++] |= keyFlags;
        queueWrite &= 15;
    }
    
    /**
     * 更新键盘边缘状态
     */
    public void updateKeyEdges() {
        // Samples the live keyState directly, bypassing the queue. newKeys keeps the bits that are
        // set now but were not set last time: last 0b0101 and now 0b0110 gives 0b0010.
        currentKeys = keyState;
        newKeys = (currentKeys ^ lastKeys) & currentKeys;
        lastKeys = currentKeys;
    }
    
    /**
     * 推进键盘状态
     */
    public void advanceKeyQueue() {
        // Releases in the entry are removed before presses are added, so an entry holding both for
        // the same flag leaves that flag held.
        heldKeys &= -1 - releaseQueue[queueRead];
        heldKeys |= pressQueue[queueRead];
        // Both queue entries at queueRead are cleared after reading, so the writers can reuse the
        // slot.
        pressQueue[queueRead] = 0;
        releaseQueue[queueRead] = 0;
        // The read index advances only while it has not caught up with the write index. After
        // resetInput, queueRead is 15 and queueWrite is 0, so the first call reads the empty slot 15
        // and then moves to 0.
        if(queueRead != queueWrite) {
            queueRead = queueRead + 1 & 15;
        }
        // Edge detection here runs on the queue-driven heldKeys, so a press is reported once even
        // if its release was queued before this call.
        currentKeys = heldKeys;
        newKeys = (currentKeys ^ lastKeys) & currentKeys;
        lastKeys = currentKeys;
    }
    
    /**
     * 重置键盘状态
     */
    public void resetInput() {
        // The clearIndex field doubles as the loop counter, so it ends at 16.
        clearIndex = 0;
        while(clearIndex < 16) {
            releaseQueue[clearIndex] = pressQueue[clearIndex] = 0;
            clearIndex++;
        }
        charStep = lastFrame = keyCode = newKeys = lastKeys = currentKeys = heldKeys = keyState = queueWrite = 0;
        queueRead = 15;
    }
    
    /**
     * 按段生成关卡对象，随机种子由关卡编号和段位置决定
     * @param channel 槽位号
     * @param value 段位置
     */
    public void prepareChannel(int channel, int value) {
        if(currentChannel != channel) {
            boolean linked = false;
            boolean muted = false;
            int type;
            // Seeding with retryCount plus the position rounded down to a multiple of 256 gives
            // the same objects for the same level and step every time. For example, retryCount 2
            // and value 0x305 seed 0x302.
            random.setSeed(retryCount + (value & ~0xFF));
            // A new record is consumed only when the step (value >> 8) reaches sheetPos, the start
            // of the next unread record.
            if((value >> 8) == sheetPos) {
                if(coinValue < ammoMax) {
                    checkpointPos = sheetPos << 8;
                    // Record byte 0 is the segment length in steps, so sheetPos moves on to where
                    // the following record starts; finishStep follows it, so once the last record
                    // is read it is the finish.
                    sheetPos += dictBytes[coinValue * 11 + 0];
                    finishStep = sheetPos;
                    // Every record after the first sets linked, which gives the first object slot
                    // at that boundary the 0x80000 command below.
                    if(coinValue != 0) {
                        linked = true;
                    }
                    sampleLength = dictBytes[coinValue * 11 + 0] * dictBytes[coinValue * 11 + 1];
                    stageTimer = dictBytes[coinValue * 11 + 6] + 1;
                    stageCount = dictBytes[coinValue * 11 + 7] + 1;
                    markerCount = dictBytes[coinValue * 11 + 2];
                    // Markers are spread evenly over the segment. With length 12 and 2 markers,
                    // mapHeight is 12 / 3 = 4 and the first marker falls 4 steps in; the clamp
                    // keeps mapHeight at 1 when markers outnumber the length.
                    mapHeight = dictBytes[coinValue * 11 + 0] / (markerCount + 1);
                    if(mapHeight < 1) {
                        mapHeight = 1;
                    }
                    nextTick = (value >> 8) + mapHeight;
                    // Resets this parity's table to the empty code 3 before scattering the counts
                    // in bytes 3, 4 and 5 as codes 0, 1 and 2.
                    for(type = 0; type < 128; channelTypes[coinValue & 1][type++] = 3) { }
                    for(type = 0; type < dictBytes[coinValue * 11 + 3]; type++) {
                        int start;
                        // Takes a random start in 0..127 from the top bits of nextInt and probes
                        // forward, wrapping at 128, to the first empty entry. The start < 128 test
                        // is always true after the mask.
                        for(start = random.nextInt() >> 23 & 0x7F; (start < 128) && (channelTypes[coinValue & 1][start] != 3); start = (start + 1) & 0x7F) { }
                        channelTypes[coinValue & 1][start] = 0;
                    }
                    for(type = 0; type < dictBytes[coinValue * 11 + 4]; type++) {
                        int start;
                        for(start = random.nextInt() >> 23 & 0x7F; (start < 128) && (channelTypes[coinValue & 1][start] != 3); start = (start + 1) & 0x7F) { }
                        channelTypes[coinValue & 1][start] = 1;
                    }
                    for(type = 0; type < dictBytes[coinValue * 11 + 5]; type++) {
                        int start;
                        for(start = random.nextInt() >> 23 & 0x7F; (start < 128) && (channelTypes[coinValue & 1][start] != 3); start = (start + 1) & 0x7F) { }
                        channelTypes[coinValue & 1][start] = 2;
                    }
                    // The same scatter for the pick table: -1 means nothing, and bytes 8, 9 and 10
                    // give the counts of kinds 7, 4 and 6.
                    for(type = 0; type < 128; keyBytes[type++] = -1) { }
                    for(type = 0; type < dictBytes[coinValue * 11 + 8]; type++) {
                        int start;
                        for(start = random.nextInt() >> 23 & 0x7F; (start < 128) && (keyBytes[start] != -1); start = (start + 1) & 0x7F) { }
                        keyBytes[start] = 7;
                    }
                    for(type = 0; type < dictBytes[coinValue * 11 + 9]; type++) {
                        int start;
                        for(start = random.nextInt() >> 23 & 0x7F; (start < 128) && (keyBytes[start] != -1); start = (start + 1) & 0x7F) { }
                        keyBytes[start] = 4;
                    }
                    for(type = 0; type < dictBytes[coinValue * 11 + 10]; type++) {
                        int start;
                        for(start = random.nextInt() >> 23 & 0x7F; (start < 128) && (keyBytes[start] != -1); start = (start + 1) & 0x7F) { }
                        keyBytes[start] = 6;
                    }
                    coinValue++;
                } else {
                    // Past the last record both ranges become 1, so the modulos below give 0, and
                    // muted leaves this channel with only the 0x90000 command.
                    stageCount = 1;
                    stageTimer = 1;
                    muted = true;
                }
            }
            currentChannel = channel;
            // nextInt can be negative, so for a range n these offsets fall between -(n-1) and n-1.
            amplitudeTable[channel] = (byte) (random.nextInt() % stageCount);
            slopeTable[channel] = (byte) (random.nextInt() % stageTimer);
            // On the last step before the end of the final record, both object slots stay empty.
            if(((value >> 8) + 1 == sheetPos) && (coinValue >= ammoMax)) {
                for(type = 0; type < 2; type++) {
                    dictIndex[type + channel * 2] = commandTimers[type + channel * 2] = Integer.MAX_VALUE;
                }
            } else {
                byte type2;
                for(type = 0; type < 2; type++) {
                    // Each of the channel's two slots draws its own kind. The slot index is type +
                    // channel * 2, and its command pair starts at (type << 1) + channel * 4.
                    type2 = keyBytes[random.nextInt() >> 23 & 0x7F];
                    dictIndex[type + channel * 2] = 0;
                    // At position 0 the first slot stays empty and the channel's offsets are
                    // zeroed.
                    if(muted || ((value == 0) && (type == 0))) {
                        amplitudeTable[channel] = slopeTable[channel] = 0;
                        if(muted && (type == 0)) {
                            commandTimers[type + channel * 2] = 0;
                            commands[(type << 1) + 0 + channel * 2 * 2] = (channel << 8) + 0;
                            commands[(type << 1) + 1 + channel * 2 * 2] = 589824;
                        } else {
                            dictIndex[type + channel * 2] = commandTimers[type + channel * 2] = Integer.MAX_VALUE;
                        }
                    } else {
                        // Priority order is segment boundary, then a due marker, then the drawn
                        // kind 6, 7 or 4; a drawn -1 leaves the slot empty. linked is cleared at
                        // once so only one slot gets it.
                        if(linked) {
                            linked = false;
                            commandTimers[type + channel * 2] = 0;
                            commands[(type << 1) + 0 + channel * 2 * 2] = (channel << 8) + 0;
                            commands[(type << 1) + 1 + channel * 2 * 2] = 524288;
                        } else if((markerCount > 0) && (nextTick == (value >> 8))) {
                            markerCount--;
                            nextTick += mapHeight;
                            commandTimers[type + channel * 2] = 0;
                            commands[(type << 1) + 0 + channel * 2 * 2] = (channel << 8) + (type * 128);
                            // Packs a horizontal offset into the top byte. nextInt() % 2 is -1, 0
                            // or 1, multiplied by half of barWidth - 40, so barWidth 120 gives
                            // -40, 0 or 40.
                            commands[(type << 1) + 1 + channel * 2 * 2] = (((random.nextInt() % 2) * ((barWidth - 40) >> 1)) << 24) | 0x50000;
                        } else if(type2 == 6) {
                            commandTimers[type + channel * 2] = 0;
                            commands[(type << 1) + 0 + channel * 2 * 2] = (channel << 8) + (type * 128);
                            // The kind 6 offset lies strictly between minus and plus half of
                            // barWidth - 50, alongside the fixed low fields 0x64 and 0x14.
                            commands[(type << 1) + 1 + channel * 2 * 2] = ((random.nextInt() % ((barWidth - 50) >> 1)) << 24) | 0x60000 | 0x6400 | 0x14;
                        } else if(type2 == 7) {
                            commandTimers[type + channel * 2] = 0;
                            commands[(type << 1) + 0 + channel * 2 * 2] = (channel << 8) + (type * 128);
                            // Kind 7 carries a random low value from 32 to 63 and zeroes this
                            // channel's amplitude offset.
                            commands[(type << 1) + 1 + channel * 2 * 2] = 0x70000 | (32 + (random.nextInt() & 0x1F));
                            amplitudeTable[channel] = 0;
                        } else if(type2 == 4) {
                            commandTimers[type + channel * 2] = 0;
                            commands[(type << 1) + 0 + channel * 2 * 2] = (channel << 8) + (type * 128);
                            commands[(type << 1) + 1 + channel * 2 * 2] = (((random.nextInt() % 2) * ((barWidth - 40) >> 1)) << 24) | 0x40000;
                        } else {
                            dictIndex[type + channel * 2] = commandTimers[type + channel * 2] = Integer.MAX_VALUE;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 释放游戏资源
     * 释放所有游戏使用的内存资源
     */
    public void releaseResources() {
        // Both parity rows are dropped before the outer array, then every table that runStage
        // steps 0 and 8 allocated is released.
        channelTypes[1] = null;
        channelTypes[0] = null;
        channelTypes = null;
        amplitudeTable = null;
        slopeTable = null;
        waveTable = null;
        dictBytes = null;
        keyBytes = null;
        amplitudes = null;
        colorTable = null;
        animTable = null;
        carState = null;
        commands = null;
        dictIndex = null;
        commandTimers = null;
        speedGains = null;
        envelopeStep = null;
        envelopeLevels = null;
        envelopeTargets = null;
        // Uses the same group number as the ensureLoaded(2) call in runStage step 7.
        releaseGroup(2);
        releaseAll();
    }
    
    /**
     * 分步加载关卡
     * @param stationList 关卡编号
     * @param initialPhase 未使用
     * @param mode 当前步骤
     * @return 下一步骤；加载失败或步骤未知时返回当前步骤
     */
    public int runStage(int stationList, int initialPhase, int mode) {
        // Step -1 records the level number as retryCount, which later seeds prepareChannel, and
        // clears the pending state. The caller keeps passing back the returned step.
        if(mode == -1) {
            pendingState = 0;
            retryCount = stationList;
            raceOutcome = 0;
            return mode + 1;
        } else if(mode == 0) {
            animTable = new int[221];
            colorTable = new int[221];
            amplitudes = new int[221];
            roadsideBlock = -1;
            envelopeLevels = new int[24];
            envelopeStep = new int[24];
            envelopeTargets = new int[24];
            channelTypes = new byte[][] { new byte[128], new byte[128] };
            keyBytes = new byte[128];
            dictBytes = new byte[110];
            // Any exception while reading returns step 0 again, so the caller repeats the whole
            // read, and the arrays allocated above are replaced on that retry.
            try {
                InputStream loopStep = getClass().getResourceAsStream("D0");
                // Level data starts at a fixed offset in the resource; the 256-byte wave table and
                // the 65 speedGains come first and are shared by all levels.
                loopStep.skip(11490);
                waveTable = new byte[256];
                loopStep.read(waveTable, 0, 256);
                speedGains = new int[65];
                int index;
                for(index = 0; index < 65; speedGains[index++] = loopStep.read()) { }
                // 跳过前面各关卡的数据
                for(index = 0; index < stationList; index++) {
                    // Each earlier level is an 11-byte header followed by 11-byte records whose
                    // first byte is not 255, ended by a 255 byte or by the end of the stream.
                    loopStep.read();
                    loopStep.read();
                    loopStep.read();
                    loopStep.read();
                    loopStep.read();
                    loopStep.read();
                    loopStep.read();
                    loopStep.read();
                    loopStep.read();
                    loopStep.read();
                    loopStep.read();
                    for(int type = loopStep.read(); (type != 255) && (type != -1); type = loopStep.read()) {
                        loopStep.read();
                        loopStep.read();
                        loopStep.read();
                        loopStep.read();
                        loopStep.read();
                        loopStep.read();
                        loopStep.read();
                        loopStep.read();
                        loopStep.read();
                        loopStep.read();
                    }
                }
                // Header order: barWidth, three sheet ids kept in skySheet, midSheet and
                // nearSheet, two 24-bit big-endian values less 3158064, and the obstacle sheet id.
                barWidth = loopStep.read();
                skySheet = loopStep.read();
                midSheet = loopStep.read();
                nearSheet = loopStep.read();
                vergeColor = cameraY = (loopStep.read() << 16 | loopStep.read() << 8 | loopStep.read()) - 3158064;
                roadColor = (loopStep.read() << 16 | loopStep.read() << 8 | loopStep.read()) - 3158064;
                obstacleSheet = loopStep.read();
                ammoMax = 0;
                // 每段 11 字节，以 255 结束
                for(index = loopStep.read(); (index != 255) && (index != -1); index = loopStep.read()) {
                    // The byte already read for the loop test is record byte 0, the segment
                    // length.
                    dictBytes[ammoMax * 11 + 0] = (byte) index;
                    dictBytes[ammoMax * 11 + 1] = (byte) loopStep.read();
                    dictBytes[ammoMax * 11 + 2] = (byte) loopStep.read();
                    dictBytes[ammoMax * 11 + 3] = (byte) loopStep.read();
                    dictBytes[ammoMax * 11 + 4] = (byte) loopStep.read();
                    dictBytes[ammoMax * 11 + 5] = (byte) loopStep.read();
                    dictBytes[ammoMax * 11 + 6] = (byte) loopStep.read();
                    dictBytes[ammoMax * 11 + 7] = (byte) loopStep.read();
                    dictBytes[ammoMax * 11 + 8] = (byte) loopStep.read();
                    dictBytes[ammoMax * 11 + 9] = (byte) loopStep.read();
                    dictBytes[ammoMax * 11 + 10] = (byte) loopStep.read();
                    ammoMax++;
                }
                loopStep.close();
            } catch(Exception e) {
                return mode;
            }
            return mode + 1;
        } else if(mode == 1) {
            // Steps 1 to 6 load one sheet per call, and the ids are still raw bytes at this point.
            ensureSheet(0);
            return mode + 1;
        } else if(mode == 2) {
            ensureSheet(nearSheet);
            return mode + 1;
        } else if(mode == 3) {
            ensureSheet(skySheet);
            return mode + 1;
        } else if(mode == 4) {
            ensureSheet(midSheet);
            // Once every sheet is loaded, the ids become 16.16 fixed-point values; id 6 becomes
            // 393216, which is why the colour checks below compare shifted values.
            skySheet <<= 16;
            midSheet <<= 16;
            nearSheet <<= 16;
            layerOffsetC = getHeightAt(nearSheet) - getFrame(nearSheet);
            desnivel = layerOffsetC + (getHeightAt(midSheet) - getFrame(midSheet));
            // Only gravity sheet ids 6 to 9 set a fill colour; any other id keeps the previous
            // fillColor.
            if(skySheet == 393216) {
                fillColor = 6195906;
            }
            if(skySheet == 458752) {
                fillColor = 14482428;
            }
            if(skySheet == 524288) {
                fillColor = 5342141;
            }
            if(skySheet == 589824) {
                fillColor = 7778807;
            }
            return mode + 1;
        } else if(mode == 5) {
            ensureSheet(1);
            return mode + 1;
        } else if(mode == 6) {
            ensureSheet(obstacleSheet);
            return mode + 1;
        } else if(mode == 7) {
            ensureLoaded(2);
            return mode + 1;
        } else if(mode == 8) {
            obstacleSheet <<= 16;
            slopeTable = new byte[2];
            amplitudeTable = new byte[2];
            commandTimers = new int[4];
            dictIndex = new int[4];
            commands = new int[8];
            // All four slots start empty, at positions 0, 128, 256 and 384, which match channel *
            // 256 plus 0 or 128.
            for(int slot = 0; slot < 4; slot++) {
                dictIndex[slot] = commandTimers[slot] = Integer.MAX_VALUE;
                commands[(slot << 1) + 0] = (slot * 128);
            }
            coinValue = 0;
            sheetPos = 0;
            // Forcing -1 makes prepareChannel run for channel 0 at position 0, which consumes the
            // first segment record.
            currentChannel = -1;
            prepareChannel(0, 0);
            carState = new int[17];
            carState[0] = 0;
            carState[6] = 5120;
            // 5120 already lies in 0..131071, so carState[2] is 5120.
            carState[2] = (carState[6] + 131072) % 131072;
            carState[7] |= 4;
            carState[5] = 0;
            carState[12] = 0;
            carState[13] = 256;
            carState[15] = carState[14] = 1;
            carState[16] = 0;
            if(loadState2 == 1) {
                bumpCount = bestBonus;
            } else {
                bumpCount = 0;
            }
            carState[8] = 32512;
            carState[11] = carState[10] = carState[9] = 0;
            int index;
            // Finds the first zero in speedGains, or its length if there is none; topSpeed is
            // that index times 64, so a zero at index 3 gives 192.
            for(index = 0; (index < speedGains.length) && (speedGains[index] != 0); index++) { }
            topSpeed = index << 6;
            raceTime = 0;
            distance = 0;
            bonusCount = 0;
            bonusValue = 0;
            // Starts 2560 behind carState[2] and wraps below zero by adding 131072; with
            // carState[2] at 5120, both itemIndex and cameraAngle become 2560.
            index = carState[2] - 2560;
            if(index < 0) {
                index += 131072;
            }
            itemIndex = cameraAngle = (index + 131072) % 131072;
            cameraPos = carState[0];
            return mode + 1;
        } else {
            // Steps 9 and above come back unchanged, so a returned value equal to the input marks
            // either completion or a step that must be retried.
            return mode;
        }
    }

	/*
	 * Advances a car one step per updatePhysics call and draws one frame per render call, with both
	 * working on the shared carState array and on the commands/commandTimers list of track events.
	 * updatePhysics turns the key bits in currentKeys and newKeys into steering, speed and gear
	 * changes, then applies side bumps, gravity, road bumps and event hits, leaving per-step results
	 * as flag bits in carState[7] and side hits in bounceSpeed for the next step. render draws
	 * background rows, then row-by-row spans of type 6 events, then track events and 24 seeded
	 * roadside items from far to near, and the car last. Most quantities carry 8 fractional bits, and
	 * track position wraps at 512 units.
	 */
    /**
     * Passed as the third argument of every playSound call, and chosen on page 9.
     */
    public int currentChoice = 1;
    public Random effectRandom;
    /**
     * Topmost screen row written so far by the road projection; rows from it down to 219 hold road
     * data. It starts each frame at 221, one past the screen, so the first visible sample always
     * passes the occlusion test.
     */
    public int firstVisibleIndex;

    public int bestScore;
    public int bottomLine;
    /**
     * Race outcome read by page 14. 0 lets the race timer and warning sounds run; 1 and 2 choose
     * different result menus.
     */
    public int raceOutcome;
    public int hitIndex;
    /**
     * Overlap depth of the last side hit, written by the collision scan and applied to lateral
     * position at the start of the next step.
     */
    public int bounceSpeed;
    public int finishStep;
    /**
     * Indexed by text group and holding the slot the group lives in, or -1 when it is not loaded;
     * entry 0 may also be -2, which asks for the startup block.
     */
    public byte[] loadState;

    /**
     * Runs one simulation step; an obstacle hit returns early, so the remaining event slots are
     * not checked until the next step.
     */
    public void updatePhysics() {
        int i;

        // Clears the one-step flags 0x2, 0x10, 0x20, 0x40, 0x80 and 0x100 while keeping 0x4, 0x8
        // and the side-hit bits 0x200/0x400 set by the previous step.
        carState[7] &= ~0x1f2;

        // checkpointPos works as a distance threshold: the first time it is reached it is raised to
        // finishStep << 8 and the timers are refilled; reaching that raised value ends the run.
        if (carState[6] >> 8 >= checkpointPos) {
            // Finish: flag 0x4 blocks all further input handling and 0x10 marks braking.
            if (checkpointPos == (finishStep << 8)) {
                if (raceOutcome != 1) {
                    playSound(4, 0, currentChoice, 1);
                }
                raceOutcome = 1;
				carState[7] |= 0x14;
                carState[13] = 0;
				// Steers back toward the centre, since positive steering drives lateral position
				// up.
				if(carState[0]<0) carState[12] += carState[5] >> 4;
				else carState[12] -= carState[5] >> 4;
                // The shift binds after the subtraction, so braking is ((topSpeed - speed) >> 3)
                // + 64: with topSpeed 4096 and speed 2048 that removes 320.
                carState[5] -= (topSpeed - carState[5] >> 3) + 64;
            } else {
                if (checkpointPos != 0) {
                    playSound(2, 0, currentChoice, 1);
                }
                checkpointPos = (finishStep << 8);
                carState[14] = carState[15] = sampleLength;
            }
        }

        // side collision pushes the car sideways and halves its speed
        if ((carState[7] & 0x600) != 0) {
            // Exactly 0x200 pushes the car toward positive x by bounceSpeed pixels; 0x400 or both
            // bits push it toward negative x.
            if ((carState[7] & 0x600) == 512) {
                carState[3] = bounceSpeed;
                carState[0] += (bounceSpeed << 8);
                carState[12] -= carState[5] >> 1;
            } else {
                carState[3] = -bounceSpeed;
                carState[0] -= (bounceSpeed << 8);
                carState[12] += carState[5] >> 1;
            }
            bumpCount++;
            carState[7] &= ~0x600;
            carState[13] = 0;
            // A side hit halves speed and turns 1.5 times the old speed into upward velocity, e.g.
            // speed 2000 gives vertical velocity 3000 and speed 1000; grip restarts at 0.
            carState[4] = carState[5] + (carState[5] >> 1);
            carState[5] = carState[5] >> 1;
        } else {
            if ((carState[7] & 4) == 0) {
                // gear changes
                if ((newKeys == 8) && (carState[16] > 0)) {
                    carState[16]--;
                    carState[7] |= 0x100;
                } else if (carState[5] != 0 && (newKeys == 4) && (carState[16] < 4)) {
                    carState[16]++;
                    carState[7] |= 0x100;
                }

                if ((currentKeys & 0x10) != 0) {
                    carState[7] |= 0x10;
                }
                if (carState[1] <= 0) {

                    // Any of the three low key bits sets the accelerate flag 0x8, which then stays
                    // set until speed reaches 0 with none held.
                    if ((currentKeys & 0x7) != 0) {
                        carState[7] |= 0x8;
                    } else if (carState[5] <= 0) {
                        carState[7] &= ~8;
                    }

                    // Bit 1 steers negative and bit 2 positive by speed >> 3, clamped at plus or
                    // minus 512; with neither, steering decays toward 0 by speed >> 4 without
                    // crossing it.
                    if ((currentKeys & 1) != 0) {
                        carState[12] -= carState[5] >> 3;
                        if (carState[12] < -512) {
                            carState[12] = -512;
                        }
                    } else {
                        if ((currentKeys & 2) != 0) {
                            carState[12] += carState[5] >> 3;
                            if (carState[12] > 512) {
                                carState[12] = 512;
                            }
                        } else if (carState[12] > 0) {
                            carState[12] -= carState[5] >> 4;
                            if (carState[12] < 0) {
                                carState[12] = 0;
                            }
                        } else if (carState[12] < 0) {
                            carState[12] += carState[5] >> 4;
                            if (carState[12] > 0) {
                                carState[12] = 0;
                            }
                        }
                    }

                    if ((currentKeys & 0x10) != 0) {
                        carState[5] -= ((topSpeed - carState[5] >> 3) + 64);
                    }
                    // each gear has its own top speed
                    if (carState[14] > 0 && bumpCount < 7) {
                        if (((carState[16] == 0) && carState[5] > 768)
                                || ((carState[16] == 1) && carState[5] > 1536)
                                || ((carState[16] == 2) && carState[5] > 2304)
                                || ((carState[16] == 3) && carState[5] > 3072)
                                || ((carState[16] == 4) && carState[5] > 4096)) {
                            carState[5] -= 64;
                        } else if ((carState[7] & 0x8) != 0
                                && carState[5] >= 0
                                && (carState[5] >> 6) < speedGains.length
                                && ((carState[16] == 0 && carState[5] < 768)
                                || (carState[16] == 1 && carState[5] < 1536)
                                || (carState[16] == 2 && carState[5] < 2304)
                                || (carState[16] == 3 && carState[5] < 3072)
                                || (carState[16] == 4 && carState[5] < 4096))) {
                            carState[5] += speedGains[carState[5] >> 6];
                        }
                    } else {
                        // With the timer empty or after seven bumps the car coasts down by 32 per
                        // step, and raceOutcome becomes 2 once it has stopped.
                        if (carState[5] <= 0) {
							raceOutcome = 2;
                        }
                        carState[5] -= 8 << 2;
                    }
                }
            }
        }

        // On the ground, speed above topSpeed loses 32 per step on top of any other change.
        if (carState[1] <= 0 && carState[5] > topSpeed) {
            carState[5] -= 8 << 2;
        }
        if (carState[5] < 0) {
            carState[5] = 0;
        }

        if (carState[1] == 0) {
            // Target lateral velocity is ((steering * speed * 2 / 512) * grip) >> 8; steering 512,
            // speed 2048 and full grip give 4096. Velocity then moves toward it by at most 1024
            // per step.
            i = carState[12] * carState[5] * 2 / 512 * (carState[13]) >> 8;
            if (carState[3] < i) {
                carState[3] += 1024;
                if (carState[3] > i) {
                    carState[3] = i;
                }
            } else if (carState[3] > i) {
                carState[3] -= 1024;
                if (carState[3] < i) {
                    carState[3] = i;
                }
            }
        }

        carState[0] += carState[3];

        if (carState[1] == 0) {
            // Grip returns 16 per step, so after a reset full steering authority comes back in 16
            // grounded steps.
            carState[13] += 16;
            if (carState[13] > 256) {
                carState[13] = 256;
            }
        }

        // Track position is kept below 131072, so (carState[2] >> 16) picks one of the two loop
        // halves, whose slopeTable entry drifts the car sideways in proportion to speed.
        i = slopeTable[(carState[2] >> 16) % 2] * carState[5] / 16;
        carState[0] -= i;

        // Clamps lateral position to the edge at (barWidth / 2 + 36) pixels and zeroes any
        // velocity pushing further out.
        if (carState[0] > ((barWidth >> 1) + 36) << 8) {
            carState[0] = ((barWidth >> 1) + 36) << 8;
            if (carState[3] > 0) {
                carState[3] = 0;
            }
        } else if (carState[0] < -(((barWidth >> 1) + 36) << 8)) {
            carState[0] = -(((barWidth >> 1) + 36) << 8);
            if (carState[3] < 0) {
                carState[3] = 0;
            }
        }

        // x >> 7 is twice the pixel offset, so this fires when the car is more than barWidth / 2
        // pixels out; flag 0x2 is set, and above 1536 speed drops by 128 * speed / topSpeed, 64
        // at speed 2048 with topSpeed 4096.
        if (Math.abs(carState[0] >> 7) > barWidth) {
            carState[7] |= 0x2;
            if (carState[5] > 1536) {
                carState[5] -= ((128 * carState[5]) / topSpeed);
            }
        }

        // The height before this step tells a landing from resting on the ground, so 0x20 is set
        // only on the step that touches down.
        i = carState[1];                    
        carState[4] -= 1024;            
        carState[1] += carState[4];

        if (carState[1] < 0) {
            carState[1] = 0;
            // Negation happens before the shift, so a landing rebounds upward at half the downward
            // speed.
            carState[4] = -carState[4] >> 1;
            if (i != 0) {
                carState[7] |= 0x20;
            }
        }

        if (carState[5] < 0) {
            carState[5] = 0;
        }
        carState[6] += carState[5];

        // Adding 131072 before the modulo keeps the wrapped position in 0 to 131071 for any sum
        // not below -131072.
        carState[2] = (carState[6] + 131072) % 131072;

        // Road height here: (position >> 8) & 0xff indexes the 256-entry wave within the current
        // half, scaled by that half's amplitude.
        i = waveTable[carState[2] >> 8 & 0xff] * amplitudeTable[(carState[2] >> 16) % 2];

        // bumps in the road make the car jump
        if (carState[8] >= i) {
            carState[8] = i;
            carState[10] = carState[6];
        } else if (carState[9] < i) {
            carState[9] = i;
            carState[11] = carState[6];
        } else if (carState[11] > carState[10]) {
            // After a rise followed by a fall, the car is launched with speed times slope, where
            // slope is (high - low) << 8 over the distance between them: a rise of 20 over 512
            // gives slope 10, and at speed 2048 vertical velocity 5120.
            i = ((carState[9] - carState[8] << 8) / (carState[11] - carState[10]));
            carState[4] = (carState[5] * i >> 2);
            carState[10] = carState[11];
            carState[8] = carState[9];
            carState[9] = 0;
        }

        // The timer drains only once distance is at least 15 and while raceOutcome is 0.
        if ((distance >= 15) && (raceOutcome == 0)) {
            carState[14]--;
            if (carState[14] < 0) {
                carState[14] = 0;
            }
        }

        for (i = 0; i < 4; i++) {
            if (commandTimers[i] - distance <= 0 &&
                    (dictIndex[i] == 0)) {
                int k3 = (commands[(i << 1) + 1] & 255);
                // Units from the car to the event start, wrapped: anything below -128 is taken as
                // one 512-unit loop ahead.
                int j3 = (commands[(i << 1) + 0] - (carState[2] >> 8));
                if (j3 < -128) {
                    j3 += 512;
                }
                // The check window reaches 4 + (speed >> 9) units ahead and 5 units behind the
                // span end, so at speed 2048 it looks 8 units ahead.
                if (!(j3 < 4 + (carState[5] >> 9) && j3 + k3 > -5)) {
                    continue;
                }
                // Arithmetic shift keeps the top byte signed, giving a lateral offset in -128 to
                // 127.
                int l2 = (commands[(i << 1) + 1] >> 24);
                int k2 = (commands[(i << 1) + 1] >> 16 & 0xff);
                // Type 7 sets both wheel flags and slows by 256 * speed / topSpeed above 1536
                // regardless of lateral position.
                if (k2 == 7) {
                    carState[7] |= 0xc0;
                    if (carState[5] > 1536) {
                        carState[5] -= ((128 * carState[5] * 2) / topSpeed);
                    }
                    if (carState[5] < 0) {
                        carState[5] = 0;
                    }
                } else if (k2 == 6 && carState[1] == 0) {
                    int j2 = (commands[(i << 1) + 1] >> 8 & 0xff);
                    // Type 6 checks each side 22 pixels from the centre against the span l2 to l2
                    // + width, and each side inside sets its own flag and slows the car, so both
                    // can apply.
                    if (((carState[0] >> 8) - 22) > l2
                            && ((carState[0] >> 8) - 22) < l2 + j2) {
                        carState[7] |= 0x40;
                        if (carState[5] > 1536) {
                            carState[5] -= (128 * carState[5]) / topSpeed;
                        }
                        if (carState[5] < 0) {
                            carState[5] = 0;
                        }
                    }
                    if ((carState[0] >> 8) + 22 > l2
                            && ((carState[0] >> 8) + 22) < l2 + j2) {
                        carState[7] |= 0x80;
                        if (carState[5] > 1536) {
                            carState[5] -= (128 * carState[5]) / topSpeed;
                        }
                        if (carState[5] < 0) {
                            carState[5] = 0;
                        }
                    }
                } else if (k2 == 4 && (carState[1] >> 8) < getHeightAt(obstacleSheet + k2 * 7) >> 1) {
                    // Type 4 counts only while the car is below half of getHeightAt; the car is
                    // taken as 76 pixels wide, plus or minus 38 around its centre.
                    int l3 = l2 - getOffsetX(obstacleSheet + k2 * 7);
                    int i3 = getWidthAt(obstacleSheet + k2 * 7);
                    // When the car covers the obstacle or lies inside it, the side is chosen by
                    // whether l3 + getOffsetX lies right of the car centre; partial overlaps below
                    // push out by the depth past the nearer edge.
                    if (((carState[0] >> 8) - 38) < l3
                            && ((carState[0] >> 8) + 38) > l3 + i3
                            || ((carState[0] >> 8) - 38) > l3
                            && ((carState[0] >> 8) + 38) < l3 + i3) {
                        hitIndex = i;
                        dictIndex[i]++;
                        if (l3 + getOffsetX(obstacleSheet + k2 * 7) > (carState[0] >> 8)) {
                            carState[7] |= 0x200;
                            bounceSpeed = (l3 + i3) - ((carState[0] >> 8) - 38);
                            return;
                        }
                        carState[7] |= 0x400;
                        bounceSpeed = ((carState[0] >> 8) + 38) - l3;
                        return;
                    } else {
                        if (((carState[0] >> 8) - 38) > l3
                                && ((carState[0] >> 8) - 38) < l3 + i3) {
                            carState[7] |= 0x200;
                            hitIndex = i;
                            dictIndex[i]++;
                            bounceSpeed = (l3 + i3) - ((carState[0] >> 8) - 38);
                            return;
                        }
                        if (((carState[0] >> 8) + 38) > l3
                                && ((carState[0] >> 8) + 38) < l3 + i3) {
                            carState[7] |= 0x400;
                            hitIndex = i;
                            dictIndex[i]++;
                            bounceSpeed = ((carState[0] >> 8) + 38) - l3;
                            return;
                        }
                    }

                } else if (k2 == 5 && (carState[1] >> 8) < 22) {
                    // Type 5 is a 19-pixel span from l2 - 8, reached only below height 22; any
                    // overlap counts.
                    int i1 = l2 - 8;
                    byte byte0 = 19;
                    if (((carState[0] >> 8) - 38) < i1
                            && ((carState[0] >> 8) + 38) > i1
                            || ((carState[0] >> 8) - 38) < i1 + byte0
                            && ((carState[0] >> 8) + 38) > i1 + byte0
                            || ((carState[0] >> 8) - 38) < i1
                            && ((carState[0] >> 8) + 38) > i1 + byte0
                            || ((carState[0] >> 8) - 38) > i1
                            && ((carState[0] >> 8) + 38) < i1 + byte0) {
                        // Setting both the timer and the hit mark to the int maximum keeps this
                        // slot out of later checks and out of drawing while distance stays far
                        // below it.
                        dictIndex[i] = commandTimers[i] = Integer.MAX_VALUE;
                        if (bumpCount > 0) {
                            bumpCount--;
                        }
                        playSound(3, 0, currentChoice, 1);
                    }
                }
            }
        }
    }

    /**
     * Draws one frame; the roadside items are rebuilt first so that the far-to-near pass can merge
     * them with the events.
     */
    public void render() {
        int i;
        // Each background row gets a base colour brightened on all three channels by half of its
        // distance from the camera, plus one random light pixel.
        for (i = clipStart; i <= bottomLine; i++) {
            int xOffset = amplitudes[i] - (cameraAngle >> 8);
            graphics.setColor(8042191 + (xOffset >> 1 << 16 | xOffset >> 1 << 8 | xOffset >> 1));
            graphics.drawLine(0, i, 176, i);
            int l6En = (effectRandom.nextInt() & 0x3f) + 192;
            graphics.setColor(l6En << 16 | l6En << 8 | 0xff);
            int k1 = effectRandom.nextInt() % 176;
            graphics.drawLine(k1, i, k1, i);
        }

        // Only events of type 6 with a nonzero length are drawn here, as horizontal bars row by
        // row; zero-length events are drawn later as objects.
        for (i = 0; i < commands.length; i += 2) {
            if ((commands[i + 1] & 255) != 0
                    && commandTimers[i >> 1] - distance <= 0
                    && (commands[i + 1] & 16711680) == 393216) {
                int j1 = commands[i];
                int i2 = commands[i + 1] & 255;
                int yOffset = (commands[i + 1] >> 24);
                int j2 = commands[i + 1] >> 8 & 0xff;
                int k2 = yOffset + (j2 >> 1);
                // The first branch draws a span overlapping the visible rows directly, the second
                // draws it one loop (512 units) later.
                if (j1 < amplitudes[firstVisibleIndex]
                        && j1 + i2 > amplitudes[219]) {
                    int k3 = firstVisibleIndex;

                    // Skips rows farther than the span end; the next loop then draws until a row
                    // falls before the span start.
                    for (; k3 < 220; k3++) {
                        if (amplitudes[k3] <= (j1 + i2)) {
                            break;
                        }
                    }
                    for (int color = amplitudes[k3]; k3 < 220; k3++) {
                        if (amplitudes[k3] < j1) {
                            break;
                        }

                        int i3 = amplitudes[k3]
                                - (cameraAngle >> 8);
                        graphics.setColor(8042191 - (i3 >> 1 << 16 | i3 >> 1 << 8 | i3 >> 1));
                        int height = k2 * colorTable[k3] / barWidth;
                        int width = j2 * colorTable[k3] / barWidth;
                        // l2 is how many units this row lies from the span's far end; rows 0 to 3
                        // get widths 1/4 to 4/4, and for length 20 rows 17 to 20 shrink from 4/4
                        // to 1/4.
                        int l2 = color - amplitudes[k3];
                        // narrow the first and last rows of the puddle
                        if (l2 < 4) {
                            l2++;
                        } else if (l2 > i2 - 4) {
                            l2 = i2 - l2 + 1;
                        } else {
                            l2 = 4;
                        }
                        width = width * l2 / 4;
                        int x1 = height - (width >> 1);
                        // Jitter range is the distance of the row's low 4 bits from 8, at least 1,
                        // scaled by perspective like the width.
                        l2 = 8 - (amplitudes[k3] & 0xf);
                        if (l2 < 0) {
                            l2 = -l2;
                        } else if (l2 == 0) {
                            l2 = 1;
                        }
                        int x = effectRandom.nextInt() % l2
                                * colorTable[k3] / barWidth;
                        x1 = x1 + (animTable[k3]
                                + (colorTable[k3] >> 1))
                                + x;
                        graphics.drawLine(x1, k3, x1 + width, k3);

                        // Light pixels are added at both ends, one pixel wider at random, and at
                        // one random point inside the bar.
                        int l3sub = (effectRandom.nextInt() & 0x3f) + 192;
                        graphics.setColor(l3sub << 16 | l3sub << 8 | 0xff);
                        int i3sub = effectRandom.nextInt() & 1;
                        graphics.drawLine(x1, k3, x1 + i3sub, k3);
                        graphics.drawLine(x1 + width - i3sub, k3, x1 + width, k3);
                        int abs = Math.abs(effectRandom.nextInt() % width);
                        graphics.drawLine(x1 + abs, k3, x1 + abs, k3);
                    }

                } else if (j1 + 512 < amplitudes[firstVisibleIndex]
                        && j1 + i2 + 512 > amplitudes[219]) {
                    // same puddle seen across the wrap of the track loop
                    int k3 = firstVisibleIndex;

                    for (; k3 < 220; k3++) {
                        if (amplitudes[k3] <= j1 + i2 + 512) {
                            break;
                        }
                    }
                    int l3 = amplitudes[k3];
                    for (; k3 < 220; k3++) {
                        if (amplitudes[k3] < j1 + 512) {
                            break;
                        }

                        int l2 = amplitudes[k3] - (cameraAngle >> 8);
                        graphics.setColor(8042191 - (l2 >> 1 << 16 | l2 >> 1 << 8 | l2 >> 1));
                        int height = k2 * colorTable[k3] / barWidth;
                        int width = j2 * colorTable[k3] / barWidth;
                        l2 = l3 - amplitudes[k3];
                        if (l2 < 4) {
                            l2++;
                        } else if (l2 > i2 - 4) {
                            l2 = i2 - l2 + 1;
                        } else {
                            l2 = 4;
                        }
                        width = width * l2 / 4;
                        int x1 = height - (width >> 1);
                        l2 = 8 - (amplitudes[k3] & 0xf);
                        if (l2 < 0) {
                            l2 = -l2;
                        } else if (l2 == 0) {
                            l2 = 1;
                        }
                        int x = effectRandom.nextInt() % l2
                                * colorTable[k3] / barWidth;
                        x1 = x1 + (animTable[k3]
                                + (colorTable[k3] >> 1))
                                + x;
 
                        graphics.drawLine(x1, k3, x1 + width, k3);
                        int l3sub = (effectRandom.nextInt() & 0x3f) + 192;
                        graphics.setColor(l3sub << 16 | l3sub << 8 | 0xff);
                        int i3sub = effectRandom.nextInt() & 1;
                        graphics.drawLine(x1, k3, x1 + i3sub, k3);
                        graphics.drawLine(x1 + width - i3sub, k3, x1 + width, k3);
                        int abs = Math.abs(effectRandom.nextInt() % width);
                        graphics.drawLine(x1 + abs, k3, x1 + abs, k3);
                    }

                }
            }
        }

        // roadside scenery is regenerated from a seed each time a new 8-unit block is reached
        int k = (itemIndex >> 8) / 8;

        // Items cover 12 blocks of 8 units from block k on, as left/right pairs, and are reseeded
        // from retryCount and the block, so a block looks the same each time it is reached in the
        // same retry.
        if (k != roadsideBlock) {
            roadsideBlock = k;
            for (i = 0; i < 24;) {
                random.setSeed((retryCount << 11) + k);
				// Position is the block start plus 4 to 7 units, wrapped to the 512-unit loop.
				int choose = (k << 3) + (8 >> 1) + Math.abs(random.nextInt() >> 11) % (8 >> 1);
				choose =choose%512;
                int i4;
                // The item table follows coinValue's low bit, flipped for positions before
                // checkpointPos; the second item of a pair reuses this choice.
                if (choose < checkpointPos) {
                    i4 = (coinValue & 1)^1;
                } else {
                    i4 = coinValue & 1;
                }
                envelopeLevels[i] = choose << 8;
                // The shift applies to the whole sum: the offset is a random 0 to 3 * barWidth - 1
                // plus half the road plus 73 pixels, positive for the first item and negative for
                // the second.
                envelopeStep[i] = Math.abs(random.nextInt() >> 17) % (barWidth * 24 / 8) + ((barWidth >> 1) + 36 + 37) << 8;
                envelopeTargets[i] = channelTypes[i4][random.nextInt() >> 23 & 0x7f];
                choose = (k << 3) + (8 >> 1) + Math.abs(random.nextInt() >> 11) % (8 >> 1);
                choose =choose%512;
                envelopeLevels[i + 1] = choose << 8;
                envelopeStep[i + 1] = -(Math.abs(random.nextInt() >> 17) % (barWidth * 24 / 8)) - ((barWidth >> 1) + 36 + 37) << 8;
                envelopeTargets[i + 1] = channelTypes[i4][random.nextInt() >> 23 & 0x7f];
                i += 2;
                k++;
            }

        }


        // Walks back from the last event past those starting more than 96 units ahead of the
        // camera.
        for (i = commands.length - 2; i >= 0 && commands[i] > (cameraAngle >> 8) + 96; i -= 2) ;
		
        int j = 0;
		// Items are held near to far by index, so counting down from 23 gives them in far-to-near
		// order to merge with the events.
		int h = 23;
        // draw obstacles and scenery from far to near
        while (i >= 0) {
            // For an event already behind the camera, steps back past those that, moved one loop
            // ahead, would still end more than 96 units beyond the camera.
            if (commands[i] + (commands[i + 1] & 255) < (cameraAngle >> 8)) {
                for (; i > 0 && commands[i] + 512 + (commands[i + 1] & 255) - 96 >= (cameraAngle >> 8); i -= 2) ;
            }
            if ((commands[i + 1] & 255) == 0 && commandTimers[i >> 1] - distance <= 0) {
                int pos = commands[i] << 8;
                if (pos < cameraAngle) {
                    pos += 512 << 8;
                }
                // A farther item is drawn before the current event, and the same event is checked
                // again against the next item.
                if (h >= 0 && envelopeLevels[h] > pos) {
                    drawObstacle(envelopeStep[h], 0, envelopeLevels[h], envelopeTargets[h]);
                    h--;
                    continue;
                }
                drawObstacle(commands[i + 1] >> 24 << 8, (commands[i + 1] >> 8 & 0xff) << 8, pos, commands[i + 1] >> 16 & 0xff);
                i -= 2;
                continue;
            }
            i -= 2;
        }
		
		// Items nearer than every drawn event come last, before the car.
		for (; h >= 0; h--) {
            drawObstacle(envelopeStep[h], 0, envelopeLevels[h], envelopeTargets[h]);
        }

        drawCar(0);
        setViewport(0, 0, 176, 220);

    }

	/*
	 * Draws a road scene on a canvas: obstacles and bars are projected from their track position to
	 * the screen, and the car is drawn as a stack of part sprites tilted by the slope between its rear
	 * and front points. Every sprite is named by a packed id whose high half picks one of 23 sheets
	 * and whose low half picks an entry. levelBytes maps each sheet to a slot that holds the sheet's
	 * image and six per-entry short tables. Lookups load a missing sheet into slot 0 on demand;
	 * loadNextSheet walks all sheets in order, and releaseSheet and releaseAll free them.
	 */
	// Game canvas: draws the road obstacles and the car with its wheels, and loads and frees
	// the sprite sheets they use.
	public long			frameTime;
	public Graphics		screenGraphics;
	public byte			streamCount;
	public int  		baseHeight;
	public int  		renderDepth;
	public int  		bufferSize;
    /**
     * Samples left before the next 256-unit track block, 1 to 256. Beyond that boundary the next
     * block's slope applies.
     */
	public int  		flatDistance;
    /**
     * Lateral rate reached at the block boundary; areaOffset is the lateral offset accumulated up
     * to it. Depths past the boundary continue from these two.
     */
	public int  		levelCount;
	public int  		areaOffset;
	/**
	 * Kept between frames: drawCar only recomputes it while carState[1] is 0, so an airborne car
	 * keeps its last value.
	 */
	public int  		bounceState;
	/**
	 * Maps sheet index to slot, or -1 when the sheet is not loaded; the per-slot arrays below are
	 * indexed by that slot.
	 */
	public byte[]		levelBytes;
    /**
     * The per-sheet tables below are indexed [sheet][frame], where the sheet comes from
     * levelBytes; hitData and heightsA hold width and height in their low 15 bits.
     */
	public short[][]	frameData;
	public short[][]	animData;
	public short[][]	hitData;
	public short[][]	heightsA;
	public short[][]	collisionData;
	public short[][]	frameIndices;
	public Image[]	    spriteImages;
	public int  		viewportX;
	public int  		viewportY;
	public int  		viewportW;
	public int  		viewportH;
	/**
	 * Next sheet for loadNextSheet; reaches 23 once every sheet has been visited.
	 */
	public int  		loadCount = 0;

	public void drawObstacle(int distance, int speed, int angle, int index) {
		if(index != 8 && index != 9)
		{
			// Depth is the distance ahead of the camera in steps of 256 units, wrapped modulo 512
			// so a track that loops past the camera still gives a positive value; only depths
			// below 96 are drawn.
			int position = angle >> 8;
			int cameraStep = cameraAngle >> 8;
			int depth = position - cameraStep;
			if(depth < 0) {
				depth += 512;
			}
			if(depth < 96) {
				// Picks one of 7 size frames, e.g. depth 40 gives 2; this matches the stride of 7
				// entries per obstacle type below.
				int width = depth / 16;
				if(width > 6) {
					width = 6;
				}
				int carIndex = (angle >> 16) % 2;
				int waveIndex = angle >> 8 & 0xff;
				int height = ((waveTable[waveIndex] * amplitudeTable[carIndex]) >> 4) + baseHeight;
				// Projects ground height to a screen row from the bottom edge 220; e.g. height 40
				// at depth 16 gives 220 - 640/32 = 200, and greater depth lifts the row.
				int screenY = 220 - (height * depth) / (depth + 16);
				int offsetX = distance >> 8;
				int curve;
				// The curve is a running sum of slopes: up to flatDistance it is slope*d*(d+1)/2,
				// and beyond it areaOffset plus levelCount per step adds to a fresh triangular
				// sum.
				if(depth < flatDistance) {
					curve = (slopeTable[carIndex] * depth * (depth + 1)) >> 1;
				} else {
					int pastNext = depth + 1 - flatDistance;
					int pastFlat = depth - flatDistance;
					curve = areaOffset + levelCount * (depth - flatDistance);
					curve += ((slopeTable[carIndex] * pastFlat * pastNext) >> 1);
				}
				// 88 is the centre of the 176-pixel-wide view; curve>>10 gives pixels, and the
				// lateral offset shrinks by 16/(depth+16).
				int screenX = 88 + ((curve >> 10) - (cameraPos >> 8) + (offsetX * 16) / (depth + 16));
				// Objects beyond nearLimit get a viewport cut at row bufferSize, while nearer
				// ones get the full 176x220 view; the check on viewportY only skips a call that
				// would change nothing.
				if(((depth > nearLimit) && (viewportY != bufferSize))) {
					setViewport(0, 0, 176, bufferSize - 0);
				}
				else if(viewportY != 220) {
					setViewport(0, 0, 176, 220);
				}
				// Type 5 always uses entries 43..49; other types start at obstacleSheet +
				// index*7.
				if(index == 5) {
					drawClippedSprite(screenX, screenY, 43 + width, graphics, screenGraphics);
				} else {
					drawClippedSprite(screenX, screenY, obstacleSheet + index * 7 + width, graphics, screenGraphics);
				}
			}
		}
		else {
			int position = angle >> 8;
			int cameraStep = cameraAngle >> 8;
			int depth = position - cameraStep;
			if(depth < 0) {
				depth += 512;
			}
			if(depth < 96) {
				int carIndex = (angle >> 16) % 2;
				int waveIndex = angle >> 8 & 0xff;
				int height = ((waveTable[waveIndex] * amplitudeTable[carIndex]) >> 4) + baseHeight;
				int screenY = 220 - (height * depth) / (depth + 16);
				// Bar height shrinks with depth, e.g. depth 16 gives 64 pixels, a top stripe of
				// 64/6+1 = 11 and a half stripe of 5.
				int barHeight = 2048 / (depth + 16);
				int stripeHeight = barHeight / 6 + 1;
				int halfStripe = stripeHeight >> 1;
				// Beyond nearLimit, a base below row bufferSize is raised to that row and the
				// bar shortened by the same amount, so a bar lying wholly below it ends with a
				// height of zero or less and is skipped.
				if(((depth > nearLimit) && (screenY > bufferSize))) {
					barHeight -= screenY - bufferSize;
					screenY = bufferSize;
				}
				if(barHeight > 0) {
					int leftOffset = -barWidth >> 1;
					int curve = 0;
					if(depth < flatDistance) {
						curve = (slopeTable[carIndex] * depth * (depth + 1)) >> 1;
					} else {
						int pastNext = depth + 1 - flatDistance;
						int pastFlat = depth - flatDistance;
						curve = areaOffset + levelCount * (depth - flatDistance);
						curve += ((slopeTable[carIndex] * pastFlat * pastNext) >> 1);
					}
					int screenX = 88 + ((curve >> 10) - (cameraPos >> 8) + (leftOffset * 16) / (depth + 16));
					int scaledWidth = (barWidth * 16) / (depth + 16);
					// If the shortened bar is no taller than its stripe, the stripe fills the
					// whole bar.
					if(((depth > nearLimit) && ((screenY - barHeight + stripeHeight) > bufferSize))) {
						stripeHeight = barHeight;
					}
					if(index == 9) {
						graphics.setColor(0xffffff);
					} else {
						graphics.setColor(0xffff00);
					}
					graphics.fillRect(screenX, screenY - barHeight, scaledWidth, stripeHeight);
					graphics.setColor(0);
					// The clip is saved here so the pattern can be limited to the stripe and the
					// caller's clip put back afterwards.
					int clipX = graphics.getClipX();
					int clipY = graphics.getClipY();
					int clipWidth = graphics.getClipWidth();
					int clipHeight = graphics.getClipHeight();
					// A stripe starting above the screen is clipped from row 0 instead of a
					// negative row.
					if((screenY - barHeight) < 0) {
						graphics.setClip(screenX, 0, scaledWidth, stripeHeight);
					}
					else {
						graphics.setClip(screenX, screenY - barHeight, scaledWidth, stripeHeight);
					}
					// Checkered pattern on the top stripe of the bar
					for (int step = 0; step < scaledWidth; step += scaledWidth / 8) {
						graphics.fillRect(screenX + step, screenY - barHeight, scaledWidth / 16, halfStripe);
						graphics.fillRect(screenX + step + scaledWidth / 16, (screenY - barHeight) + halfStripe, scaledWidth / 16, halfStripe + 1);
					}
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					// The two posts run from the base to the top of the bar on its left and right
					// edges.
					graphics.drawLine(screenX, screenY, screenX, screenY - barHeight);
					graphics.drawLine(screenX + scaledWidth, screenY, screenX + scaledWidth, screenY - barHeight);
				}
			}
		}
	}

	public void drawCar(int distance) {
		// The car is sampled at two points 512 units behind and ahead of carState[2]; their screen
		// spacing gives the tilt.
		int rear = carState[2] - 512;
		int depth = (rear >> 8) - (cameraAngle >> 8);
		if(depth < 0) {
			depth += 512;
		}
		if(depth < 96) {
			int carIndex = (rear >> 16) % 2;
			// Java's % keeps the sign, so a negative position gives -1, which is moved to 1 to
			// index the two-entry tables.
			if(carIndex < 0) {
				carIndex += 2;
			}
			int waveIndex = 0xff & (rear >> 8);
			int height = ((waveTable[waveIndex] * amplitudeTable[carIndex]) >> 4) + baseHeight;
			// The shadow uses the ground height alone, while carY adds the car's height above
			// ground from carState[1].
			int shadowY = 220 - (height * depth) / (depth + 16);
			height += carState[1] >> 8;
			int carY = 220 - (height * depth) / (depth + 16);
			int offsetX = carState[0] >> 8;
			int curve;
			if(depth < flatDistance) {
				curve = (slopeTable[carIndex] * depth * (depth + 1)) >> 1;
			} else {
				int pastNext = depth + 1 - flatDistance;
				int pastFlat = depth - flatDistance;
				curve = areaOffset + levelCount * (depth - flatDistance);
				curve += ((slopeTable[carIndex] * pastFlat * pastNext) >> 1);
			}
			int rearX = 88 + ((curve >> 10) - (cameraPos >> 8) + (offsetX * 16) / (depth + 16));
			// The same projection is repeated for the front point, reusing depth, carIndex, height
			// and curve.
			depth = ((carState[2] + 512) >> 8) - (cameraAngle >> 8);
			if(depth < 0) {
				depth += 512;
			}
			carIndex = (((carState[2] + 512) >> 16) & 0xffff) % 2;
			waveIndex = 0xff & ((carState[2] + 512) >> 8);
			height = ((waveTable[waveIndex] * amplitudeTable[carIndex]) >> 4) + baseHeight;
			int frontShadowY = 220 - (height * depth) / (depth + 16);
			height += carState[1] >> 8;
			int frontCarY = 220 - (height * depth) / (depth + 16);
			offsetX = carState[0] >> 8;
			if(depth < flatDistance) {
				curve = (slopeTable[carIndex] * depth * (depth + 1)) >> 1;
			} else {
				int pastNext = depth + 1 - flatDistance;
				int pastFlat = depth - flatDistance;
				curve = areaOffset + levelCount * (depth - flatDistance);
				curve += ((slopeTable[carIndex] * pastFlat * pastNext) >> 1);
			}
			int frontX = 88 + ((curve >> 10) - (cameraPos >> 8) + (offsetX * 16) / (depth + 16));
			setViewport(0, 0, 176, 220);
			int bodyY = carY;
			// On the ground the height gap between the rear and front shadows picks the body
			// frame: 7 or more gives 2, under 6 gives 0, exactly 6 gives 1.
			if(carState[1] == 0) {
				bounceState = 1;
				if(shadowY - frontShadowY >= 7) {
					bounceState = 2;
				} else if(shadowY - frontShadowY < 6) {
					bounceState = 0;
				}
			}
			int upperY = carY;
			int lowerY = carY;
			if(bounceState == 0)
			{
				upperY--;
				lowerY++;
				shadowY--;
			} else if(bounceState == 2)
			{
				upperY += 2;
				lowerY--;
				shadowY += 2;
			}
			// sideY and extraY copy upperY after the bounce shift but before the air and shake
			// adjustments below.
			int sideY = upperY;
			int extraY = upperY;
			if(carState[1] > 0) {
				lowerY++;
				sideY++;
				upperY++;
			} else if((carState[7] & 0x20) != 0)
			{
				bodyY++;
			} else {
				// Shake the car parts by speed
				int shake = carState[5] >> 9;
				if(shake > 3) {
					int amount = 1;
					lowerY -= amount * (effectRandom.nextInt() % 2);
					sideY -= amount * (effectRandom.nextInt() % 2);
					upperY -= amount * (effectRandom.nextInt() % 2);
				} else {
					if(shake > 1) {
						shake = 1;
					}
					lowerY -= shake * (effectRandom.nextInt() & 1);
					sideY -= shake * (effectRandom.nextInt() & 1);
					upperY -= shake * (effectRandom.nextInt() & 1);
				}
			}
			int tilt = 0;
			// The horizontal gap between the rear and front points is bucketed into tilt -5..5,
			// e.g. a gap of 12 gives 3 and a gap of -7 gives -2.
			if(rearX - frontX > 0) {
				if(rearX - frontX >= 21) {
					tilt = 5;
				}
				else if(rearX - frontX >= 15) {
					tilt = 4;
				}
				else if(rearX - frontX >= 11) {
					tilt = 3;
				}
				else if(rearX - frontX >= 6) {
					tilt = 2;
				}
				else if(rearX - frontX >= 2) {
					tilt = 1;
				}
			}
			else {
				if(frontX - rearX >= 21) {
					tilt = -5;
				}
				else if(frontX - rearX >= 15) {
					tilt = -4;
				}
				else if(frontX - rearX >= 11) {
					tilt = -3;
				}
				else if(frontX - rearX >= 6) {
					tilt = -2;
				}
				else if(frontX - rearX >= 2) {
					tilt = -1;
				}
			}
			// carState[12] shifts the tilt, e.g. 512 turns 3 into 1; the result is clamped so the
			// part ids below stay within their 11-entry groups.
			tilt = tilt - (carState[12] >> 8);
			if(tilt > 5) {
				tilt = 5;
			} else if(tilt < -5) {
				tilt = -5;
			}
			int upperWheelX = 0;
			int sideWheelX = 0;
			int lowerWheelX = 0;
			int upperWheelY = 0;
			int sideWheelY = 0;
			int lowerWheelY = 0;
			int leftWheel = 0;
			int leftCrop = 0;
			int rightWheel = 0;
			int rightCrop = 0;
			// 65563 is sheet 1, entry 27; with tilt -5..5 it picks entries 22..32. Each part group
			// below is 11 entries apart.
			int upperPart = 65563 + tilt;
			if(tilt >= 0) {
				// For positive tilt the wheel anchors on the part's left edge, and for negative
				// tilt on its right edge, found by adding the part's width.
				upperWheelX = rearX - getOffsetX(upperPart);
			} else {
				upperWheelX = (rearX - getOffsetX(upperPart)) + getWidthAt(upperPart);
			}
			// The wheel's row is the part's row minus its vertical offset plus its height, i.e.
			// the bottom edge of that part.
			upperWheelY = upperY - getFrame(upperPart) + getHeightAt(upperPart);
			int sidePart = 65574 + tilt;
			if(tilt >= 0) {
				sideWheelX = (rearX - getOffsetX(sidePart)) + getWidthAt(sidePart);
			} else {
				sideWheelX = rearX - getOffsetX(sidePart);
			}
			sideWheelY = sideY - getFrame(sidePart) + getHeightAt(sidePart);
			int lowerPart = 65552 + tilt;
			if(tilt >= 0) {
				lowerWheelX = rearX - getOffsetX(lowerPart);
			} else {
				lowerWheelX = (rearX - getOffsetX(lowerPart)) + getWidthAt(lowerPart);
			}
			lowerWheelY = lowerY - getFrame(lowerPart) + getHeightAt(lowerPart);
			if((carState[7] & 0x40) != 0)
			{
				// Wheel sprites come from sheet 0: 35/36 when flag 0x40 is set, otherwise 39/40,
				// alternating with the parity of clearIndex; the right wheel uses the same pair
				// plus 2.
				leftWheel = 35 + (clearIndex & 1);
				// The crop is the wheel height less a carState[5]-based amount (>>6 with the flag,
				// >>7 without); it is clamped to 0 below so no rows are added.
				leftCrop = getHeightAt(leftWheel) - (carState[5] >> 6);
			} else
			{
				leftWheel = 39 + (clearIndex & 1);
				leftCrop = getHeightAt(leftWheel) - (carState[5] >> 7);
			}
			if((carState[7] & 0x80) != 0)
			{
				rightWheel = 35 + (clearIndex & 1);
				rightCrop = getHeightAt(rightWheel) - (carState[5] >> 6);
			} else
			{
				rightWheel = 39 + (clearIndex & 1);
				rightCrop = getHeightAt(rightWheel) - (carState[5] >> 7);
			}
			if(rightCrop < 0) {
				rightCrop = 0;
			}
			if(leftCrop < 0) {
				leftCrop = 0;
			}
			// Parts are drawn back to front: shadow, lower part (only when tilted), upper, side,
			// then the body frame, which sits 11 entries further on for each bounceState step.
			drawClippedSprite(rearX, shadowY, 65541 + tilt, graphics, screenGraphics);
			if(tilt != 0)
			{
				drawClippedSprite(rearX, lowerY, 65552 + tilt, graphics, screenGraphics);
			}
			drawClippedSprite(rearX, upperY, 65563 + tilt, graphics, screenGraphics);
			drawClippedSprite(rearX, sideY, 65574 + tilt, graphics, screenGraphics);
			drawClippedSprite(rearX, bodyY, 65585 + tilt + bounceState * 11, graphics, screenGraphics);
			// Flag 0x10 adds two more part layers at the unshaken row.
			if((carState[7] & 0x10) != 0)
			{
				drawClippedSprite(rearX, extraY, 65618 + tilt, graphics, screenGraphics);
				drawClippedSprite(rearX, extraY, 65629 + tilt, graphics, screenGraphics);
			}
			// Wheels are drawn only when carState[1] is 0 or less; each is shifted down by its
			// crop and has that many top rows cut off.
			if(carState[1] <= 0)
			{
				if(tilt >= 0) {
					drawSpriteClipped(sideWheelX, sideWheelY + rightCrop, rightWheel + 2, graphics, screenGraphics, 0, rightCrop, 256, 256);
				} else {
					drawSpriteClipped(sideWheelX, sideWheelY + leftCrop, leftWheel, graphics, screenGraphics, 0, leftCrop, 256, 256);
				}
				if(tilt >= 0) {
					drawSpriteClipped(upperWheelX, upperWheelY + leftCrop, leftWheel, graphics, screenGraphics, 0, leftCrop, 256, 256);
				} else {
					drawSpriteClipped(upperWheelX, upperWheelY + rightCrop, rightWheel + 2, graphics, screenGraphics, 0, rightCrop, 256, 256);
				}
				// The lower wheel is drawn only when tilted, matching the lower part drawn above.
				if(tilt > 0)
				{
					drawSpriteClipped(lowerWheelX, lowerWheelY + leftCrop, leftWheel, graphics, screenGraphics, 0, leftCrop, 256, 256);
				} else
				if(tilt < 0)
				{
					drawSpriteClipped(lowerWheelX, lowerWheelY + rightCrop, rightWheel + 2, graphics, screenGraphics, 0, rightCrop, 256, 256);
				}
			}
		}
	}

	public int getSheetCount() {
		return 23;
	}

	public boolean loadNextSheet() {
		// A sheet with a non-negative slot is loaded into that slot; sheets marked -1 are skipped
		// but still counted.
		if(levelBytes[loadCount] >= 0) {
			loadSheet(loadCount, levelBytes[loadCount]);
		}
		loadCount++;
		// Returns true on the 23rd call, once every sheet has been visited.
		return loadCount == 23;
	}

	public void releaseAll() {
		// i serves both as slot for the per-slot arrays and as sheet index for levelBytes, so
		// every slot and every mapping is cleared.
		for(int i = 0; i < 23; i++) {
			spriteImages[i] = null;
			frameData[i] = null;
			animData[i] = null;
			hitData[i] = null;
			heightsA[i] = null;
			collisionData[i] = null;
			frameIndices[i] = null;
			levelBytes[i] = -1;
		}
		System.gc();
	}

	public void releaseSheet(int index) {
		// levelBytes gives the slot; only the slot's data and this sheet's mapping are cleared.
		byte slot = levelBytes[index];
		if(slot >= 0) {
			spriteImages[slot] = null;
			frameData[slot] = null;
			animData[slot] = null;
			hitData[slot] = null;
			heightsA[slot] = null;
			collisionData[slot] = null;
			frameIndices[slot] = null;
			levelBytes[index] = -1;
			System.gc();
		}
	}

	public int ensureSheet(int index) {
		// A sheet already mapped to slot 1 or higher is returned as is.
		if(levelBytes[index] > 0) {
			return levelBytes[index];
		}
		// The first empty slot from 1 to 22 is used; if none is free, slot 0 is reused.
		for(int i = 1; i < 23; i++) {
			if(spriteImages[i] == null) {
				return loadSheet(index, i);
			}
		}
		return loadSheet(index, 0);
	}

	// Loads sheet "index" into "slot", retrying until it succeeds.
	public int loadSheet(int index, int slot) {
		// Returns at once when the sheet is already in this slot with its image present.
		if(levelBytes[index] == (byte) slot && spriteImages[slot] != null) {
			return slot;
		}
		for(boolean flag = false; !flag;) {
			// Any sheet that held this slot loses its mapping before the slot is refilled.
			for(int other = 0; other < 23; other++) {
				if(levelBytes[other] == slot) {
					levelBytes[other] = -1;
				}
			}
			spriteImages[slot] = null;
			frameData[slot] = null;
			animData[slot] = null;
			hitData[slot] = null;
			heightsA[slot] = null;
			collisionData[slot] = null;
			frameIndices[slot] = null;
			System.gc();
			try {
				// After a 436-byte header: one 16-bit entry count per sheet, then 12-byte entries
				InputStream inputstream = getClass().getResourceAsStream("D0");
				inputstream.skip(436L);
				int entriesBefore = 0;
				// Counts are little-endian 16-bit values; summing those of earlier sheets gives
				// how many entries to skip.
				for(int i = 0; i < index; i++) {
					int count = (inputstream.read() | inputstream.read() << 8);
					entriesBefore += count;
				}
				int entryCount = (inputstream.read() | inputstream.read() << 8);
				// Skips the counts of later sheets, two bytes each; e.g. index 2 skips (23-2-1)*2
				// = 40 bytes.
				for(int i = 0; i < (23 - index - 1) * 2; i++) {
					inputstream.read();
				}
				// If sheets 0 and 1 hold 10 and 5 entries, sheet 2's entries start 15*12 = 180
				// bytes further on.
				inputstream.skip(entriesBefore * 12);
				frameData[slot] = new short[entryCount];
				animData[slot] = new short[entryCount];
				hitData[slot] = new short[entryCount];
				heightsA[slot] = new short[entryCount];
				collisionData[slot] = new short[entryCount];
				frameIndices[slot] = new short[entryCount];
				// Each 12-byte entry holds six little-endian shorts in the order of the six
				// arrays.
				for(int entry = 0; entry < entryCount; entry++) {
					frameData[slot][entry] = (short) inputstream.read();
					frameData[slot][entry] |= inputstream.read() << 8;
					animData[slot][entry] = (short) inputstream.read();
					animData[slot][entry] |= inputstream.read() << 8;
					hitData[slot][entry] = (short) inputstream.read();
					hitData[slot][entry] |= inputstream.read() << 8;
					heightsA[slot][entry] = (short) inputstream.read();
					heightsA[slot][entry] |= inputstream.read() << 8;
					collisionData[slot][entry] = (short) inputstream.read();
					collisionData[slot][entry] |= inputstream.read() << 8;
					frameIndices[slot][entry] = (short) inputstream.read();
					frameIndices[slot][entry] |= inputstream.read() << 8;
				}
				inputstream.close();
				spriteImages[slot] = Image.createImage("/Z/BS" + index + ".png");
				flag = true;
				// The mapping is set only after the image has loaded, so a failed attempt leaves
				// the sheet unmapped.
				levelBytes[index] = (byte)slot;
			}
			catch(Exception e) {
				flag = false;
			}
		}
		return slot;
	}

	// Sprite ids hold the sheet in the high 16 bits and the entry in the low 16 bits.
	public int getOffsetX(int scalableImageIndex) {
		int sheetIndex = scalableImageIndex >> 16;
		int objectIndex = scalableImageIndex & 0xffff;
		int slotindex = levelBytes[sheetIndex];
		if(slotindex < 0) {
			// A missing sheet is loaded into slot 0, evicting whichever sheet was there.
			slotindex = loadSheet(sheetIndex, 0);
		}
		return collisionData[slotindex][objectIndex];
	}

	/**
	 * Returns the entry's vertical offset, which drawCar subtracts from a row.
	 */
	public int getFrame(int scalableImageIndex) {
		int sheetIndex = scalableImageIndex >> 16;
		int objectIndex = scalableImageIndex & 0xffff;
		int index = levelBytes[sheetIndex];
		if(index < 0) {
			index = loadSheet(sheetIndex, 0);
		}
		return frameIndices[index][objectIndex];
	}

	public int getWidthAt(int scalableImageIndex) {
		int sheetIndex = scalableImageIndex >> 16;
		int objectIndex = scalableImageIndex & 0xffff;
		int index = levelBytes[sheetIndex];
		if(index < 0) {
			index = loadSheet(sheetIndex, 0);
		}
		// Bit 15 is kept as a flag, so only the low 15 bits are the width.
		int width = hitData[index][objectIndex] & 0x7fff;
		return width;
	}

	public int getHeightAt(int scalableImageIndex) {
		int sheetIndex = scalableImageIndex >> 16;
		int objectIndex = scalableImageIndex & 0xffff;
		int index = levelBytes[sheetIndex];
		if(index < 0) {
			index = loadSheet(sheetIndex, 0);
		}
		int height = heightsA[index][objectIndex] & 0x7fff;
		return height;
	}

	/**
	 * Only records the rectangle; drawObstacle compares viewportY against it before calling again.
	 */
	public void setViewport(int x, int y, int width, int height) {
		viewportX = x;
		viewportY = y;
		viewportW = width;
		viewportH = height;
	}

	// Crops the sprite entry for one draw, then restores it.
	public void drawSpriteClipped(int screenX, int screenY, int packedIndex,
			Graphics graphics, Graphics target, int offsetX, int offsetY,
			int maxWidth, int maxHeight) {
		int sheetIndex = packedIndex >> 16;
		int objectIndex = packedIndex & 0xffff;
		int slotIndex = levelBytes[sheetIndex];
		if(slotIndex < 0) {
			slotIndex = loadSheet(sheetIndex, 0);
		}
		// Negative offsets are treated as 0, so the sprite can only be cropped, never grown.
		if(offsetX < 0) {
			offsetX = 0;
		}
		if(offsetY < 0) {
			offsetY = 0;
		}
		short w = hitData[slotIndex][objectIndex];
		short h = heightsA[slotIndex][objectIndex];
		// The source origin moves by the offset and the size shrinks by it, keeping bit 15; e.g. a
		// height of 20 with offsetY 6 starts 6 rows lower and is 14 high.
		frameData[slotIndex][objectIndex] += offsetX;
		animData[slotIndex][objectIndex] += offsetY;
		hitData[slotIndex][objectIndex] = (short) ((hitData[slotIndex][objectIndex] & 0x8000) | (hitData[slotIndex][objectIndex] & 0x7fff) - offsetX);
		heightsA[slotIndex][objectIndex] = (short) ((heightsA[slotIndex][objectIndex] & 0x8000) | (heightsA[slotIndex][objectIndex] & 0x7fff) - offsetY);
		if((hitData[slotIndex][objectIndex] & 0x7fff) > maxWidth) {
			hitData[slotIndex][objectIndex] = (short) ((hitData[slotIndex][objectIndex] & 0x8000) | maxWidth);
		}
		if((heightsA[slotIndex][objectIndex] & 0x7fff) > maxHeight) {
			heightsA[slotIndex][objectIndex] = (short) ((heightsA[slotIndex][objectIndex] & 0x8000) | maxHeight);
		}
		drawClippedSprite(screenX, screenY, packedIndex, graphics, target);
		// The entry tables are shared by every draw, so they must be restored right after this
		// one; the saved w and h restore width and height exactly.
		frameData[slotIndex][objectIndex] -= offsetX;
		animData[slotIndex][objectIndex] -= offsetY;
		hitData[slotIndex][objectIndex] = w;
		heightsA[slotIndex][objectIndex] = h;
	}


	/*
	 * Draws packed sprite frames clipped to a rectangle, loads zero-terminated string blocks and word
	 * tables from the D resources into three text slots, stores settings, save-game progress and high
	 * scores as length-prefixed records, and builds and animates the sliding text panels. getText and
	 * buildPanel pull strings through loadTextGroup, which keeps groupFlags and textGroups in step.
	 * Each save method writes its byte length into the first four bytes, and each load method treats
	 * any other stored length as "no data" and falls back to defaults. buildPanel must run for a panel
	 * before drawPanel, because it fills the rest, start and size arrays that drawPanel interpolates
	 * between.
	 */
	// Game canvas. These members cover clipped sprite drawing, lazy loading of text blocks from the
	// resources, saving of settings, progress and scores, and the sliding text panels.
    public StringBuffer args = null;
    public int stageIndex = 0;
    public static int panelWidth;
    public int[] valueTable;
    /**
     * Horizontal scroll of the background layers, reduced by carState[3] each race frame.
     */
    public int scrollOffset;
    public int coinCount;
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public StringBuffer[][] textGroups;
    public char[] charBuffer;
    public int charCount;
    /**
     * Highest unlocked level; page 17 starts a race only for levels up to it.
     */
    public byte flag;
    /**
     * Highest level reached in the current career; page 12 copies it back into inputMode.
     */
    public byte highRow;
    /**
     * Player's place index 0 to 9, used to insert the player into the standings on page 20.
     */
    public byte inputSlot;
    public byte hintUsed;
    /**
     * Record time per level in frames; -1 means no record yet.
     */
    public int[] bestScores2;
    /**
     * Running totals of the nine rivals, in the same frame units as raceTime and bonus.
     */
    public int[] nameOffsets;
    /**
     * Three-letter names of the nine rivals, drawn at random from defaultInitials for each new career.
     */
    public char[][] cardLabels;
    public Random menuRandom;
    /**
     * Page being run; 0 is the race.
     */
    public byte currentPage = 1;
    // 0 enter, 1 wait, 2 exit
    /**
     * 0 entering, 1 interactive, 2 leaving.
     */
    public byte animMode = 0;
    public byte languageChoice = 0;
    /**
     * Frames since the current animation mode began; leaving ends when it reaches 5.
     */
    public int animStep = 0;
    /**
     * Highlighted item. lastHighlight holds its value from the end of the previous frame, so
     * panels are rebuilt only when it moves.
     */
    public int focusIndex = 1;
    /**
     * Two entries per panel (x, y): the resting position set by buildPanel.
     */
    public int[] hudValues;
    /**
     * Two entries per panel: the position actually used by the last drawPanel call, without the
     * bounce offset.
     */
    public int[] drawPos;
    public Image[] hudImages;
    /**
     * Two entries per panel: the image width and height.
     */
    public int[] hudX;
    public int hudWidth;
    public int hudHeight;
    // side a panel slides from or to: 0 top, 1 bottom, 2 left, 3 right
    public int keyRepeat = 2;
    /**
     * Two entries per panel: the off-screen position the panel slides from and back to.
     */
    public int[] itemOffsetsX;
    /**
     * Vertical offset added to the arrows on page 17, halved on each leaving frame.
     */
    public int bounce;
    /**
     * Per-page flags copied from pageFlags: 0x1 header sprite, 0x2 background fill, 0x80 entering
     * may end early, 0x100 leaving may be cut short, 0x200 no soft-key bar, 0x800 clip from row 0
     * instead of hintValue. The race sets 0x400.
     */
    public int drawFlags = 0;
    public int selectedItem = -1;
    public int loadedSlot = -1;
    public int menuOffset = 0;
    public int keysLoaded = -1;


    // draw image indexed by (groupIdx, imgSlot) with clipping
    public void drawClippedSprite(int posX2, int posY2, int indices, Graphics dst, Graphics skinG) {
        // The argument is packed as group << 16 | frame, so 0x30005 selects frame 5 of group 3.
        int groupIdx = (indices >> 16);
        int imgSlot = (indices & 0xFFFF);

        // A negative sheet number means the group's sheet is not loaded yet, and loadSheet
        // supplies it.
        int ii3 = levelBytes[groupIdx];
        // ensure loaded
        if (ii3 < 0) ii3 = loadSheet(groupIdx, 0);

        int bufW2 = 0;
        // The high bit of the width marks a horizontally mirrored frame; 2 is the MIDP
        // TRANS_MIRROR transform passed to drawRegion.
        if ((hitData[ii3][imgSlot] & 0x8000) != 0) bufW2 = 2;

        // The per-frame anchor offsets are subtracted, so (posX2, posY2) is the frame's anchor
        // point rather than its top-left corner. rx2 and ry2 keep the unclipped corner.
        int rx1 = posX2 - collisionData[ii3][imgSlot];
        int ry1 = posY2 - frameIndices[ii3][imgSlot];
        int rx2 = rx1;
        int ry2 = ry1;
        int rw2 = (hitData[ii3][imgSlot] & 0x7FFF);
        int rh2 = (heightsA[ii3][imgSlot] & 0x7FFF);
        // The right and bottom edges are trimmed first, then the left and top edges, which also
        // move the destination corner. When nothing is left, nothing is drawn.
        if (rx1 + rw2 > viewportX + viewportW) rw2 = viewportX + viewportW - rx1;
        if (ry1 + rh2 > viewportY + viewportH) rh2 = viewportY + viewportH - ry1;
        if (rx1 < viewportX) {rw2 -= viewportX - rx1;rx1 = viewportX;}
        if (ry1 < viewportY) {rh2 -= viewportY - ry1;ry1 = viewportY;}
        if (rw2 > 0 && rh2 > 0) {
            if (bufW2 != 0) {
                // A mirrored frame is flipped, so trimming its left on screen removes columns from
                // the right of the source. Example: width 20 with 5 cut at the left gives rw2 15
                // and a source shift of 20 - 5 - 15 = 0; cutting 4 at the right only gives a shift
                // of 20 - 0 - 16 = 4.
                dst.drawRegion(spriteImages[ii3], frameData[ii3][imgSlot] + ((hitData[ii3][imgSlot] & 0x7FFF) - rx1 + rx2 - rw2), animData[ii3][imgSlot] + ry1 - ry2, rw2, rh2, bufW2, rx1, ry1, 0);
            } else {
                dst.drawRegion(spriteImages[ii3], frameData[ii3][imgSlot] + rx1 - rx2, animData[ii3][imgSlot] + ry1 - ry2, rw2, rh2, bufW2, rx1, ry1, 0);
            }
        }
    }


    public int getStateCount() {
        return 3;
    }

    /**
     * Incremental form of loadAll that does one group per call, returning true after the third
     * call so loading can be spread over frames; loadStep must start at 0.
     */
    public boolean advanceLoad() {
        if (groupFlags[loadStep] >= 0) {
            loadTextGroup(loadStep, groupFlags[loadStep]);
        }
        if (loadStep == 0 && groupFlags[0] == -2) loadStartup();
        loadStep++;
        return loadStep == 3;
    }

    
    /**
     * Drops all three slots and runs the collector. groupFlags is left unchanged, so loadTextGroup
     * recreates the array on the next request.
     */
    public void releaseTexts() {
        if (textGroups == null) return;
        for (int idx = 0; idx < 3; ++idx) {
            if (textGroups[idx] == null) continue;
            for (int i = 0; i < textGroups[idx].length; ++i) {
                textGroups[idx][i] = null;
            }
            textGroups[idx] = null;
        }
        textGroups = null;
        System.gc();
    }

    public void loadAll() {
        for (int idx = 0; idx < 3; ++idx) {
            if (groupFlags[idx] >= 0) loadTextGroup(idx, groupFlags[idx]);
        }
        if (groupFlags[0] == -2) loadStartup();
    }

    /**
     * The group's slot is looked up through groupFlags, so the slot and not the group number is
     * emptied.
     */
    public void releaseGroup(int grp) {
        byte slot = groupFlags[grp];
        if (slot != -1) {
            for (int i = 0; i < textGroups[slot].length; ++i) textGroups[slot][i] = null;
            textGroups[slot] = null;
            groupFlags[grp] = -1;
        }
        System.gc();
    }

    // loads the startup text block into slot 0
    public int loadStartup() {
        loadTextGroup(-2, 0);
        return 5;
    }

    // fetch a string by packed (blk<<16|idx); load block if needed
    public StringBuffer getText(int code) {
        // The packing matches getWordList's output: the block is in the high 16 bits and the
        // string index in the low 16.
        int blk = code >> 16;
        int slot = groupFlags[blk];
        if (slot < 0) slot = loadTextGroup(blk, 0);
        return textGroups[slot][code & 0xFFFF];
    }

    // returns the slot holding the group, loading it into a free slot (or slot 0) if needed
    public int ensureLoaded(int grp) {
        // Only a slot above 0 counts as already loaded here. Otherwise the first empty slot among
        // 1 and 2 is used, and slot 0 is overwritten only when both are taken.
        if (groupFlags[grp] > 0) return groupFlags[grp];
        for (int s = 1; s < 3; ++s)
            if (textGroups == null || textGroups[s] == null) return loadTextGroup(grp, s);
        return loadTextGroup(grp, 0);
    }

    // loads text block blk (-2: startup block) into slot; the strings are zero-terminated
    // and stored in resource D<n> at the offset found in the index in D0
    public int loadTextGroup(int blk, int slot) {
        if (textGroups == null) textGroups = new StringBuffer[3][];
        // Every group that pointed at this slot is marked unloaded before the slot is replaced, so
        // no stale entry in groupFlags still points at new strings.
        for (int s = 0; s < 3; ++s) if (groupFlags[s] == slot) groupFlags[s] = -1;   // groups that held this slot are no longer loaded
        if (textGroups[slot] != null) { for (int i = 0; i < textGroups[slot].length; ++i) textGroups[slot][i] = null; textGroups[slot] = null; System.gc(); }
        try {
            // index entry per block: string count, then resource number and offset for each of 5 variants
            int bid = 4298, off = 4298, cnt = 5;
            InputStream is = getClass().getResourceAsStream("D0");
            // Skips to the block index inside D0. For a normal block one byte is skipped, then
            // entries 0..blk are walked; each entry is a count byte followed by five 3-byte
            // records (resource number, little-endian 16-bit offset).
            is.skip(11309L);
            if (blk != -2) { is.read();
            // The inner loop overwrites bid and off up to k == gameMode, so the variant for the
            // current game mode is kept and the remaining records are skipped. The startup block
            // reads only a resource number and keeps the initial offset and the count of 5.
            for (int g = 0; g <= blk; ++g) { cnt = is.read(); int k = 0; for (; k <= gameMode; ++k) { bid = is.read(); off = is.read() | (is.read() << 8); } for (; k < 5; ++k) { is.read(); is.read(); is.read(); } } } else { bid = is.read(); }
            is.close();
            InputStream bs = getClass().getResourceAsStream("D" + Integer.toString(bid));
            bs.skip(off);
            textGroups[slot] = new StringBuffer[cnt];
            for (int i = 0; i < cnt; ++i) {
                textGroups[slot][i] = new StringBuffer();
                // Each byte is widened to a char up to the zero terminator, so only single-byte
                // characters come through.
                for (int c = bs.read(); c != 0; c = bs.read()) textGroups[slot][i].append((char) c);
            }
            bs.close();
        } catch (Exception e) {}
        // The startup block (-2) is never recorded in groupFlags.
        if (blk >= 0) groupFlags[blk] = (byte) slot;
        return slot;
    }

    public int[][] messageLines;
    // reads the 20 word tables from D0 on first use
    public int[] getWordList(int r) {
        if (messageLines == null) {
            messageLines = new int[20][];
            try {
                InputStream is = getClass().getResourceAsStream("D0");
                is.skip(11358L);
                for (int b = 0; b < 20; ++b) {
                    // Each table is a little-endian 16-bit count followed by that many 16-bit
                    // keys.
                    int n = is.read() | (is.read() << 8);
                    messageLines[b] = new int[n];
                    for (int i = 0; i < n; ++i) {
                        int key = is.read() | (is.read() << 8);
                        // A key holds a 6-bit block above a 10-bit index and is repacked into
                        // getText's block << 16 | index form. Example: key 0x0C05 has block 3 and
                        // index 5 and becomes 0x30005.
                        messageLines[b][i] = ((key & 0xFC00) << 6) | (key & 0x03FF);
                    }
                }
                is.close();
            } catch (Exception e) {}
        }
        return messageLines[r];
    }

    // "S0" settings; layout: [0..3]=record length, [4]=stage, [5]=choice, [6]=language.
    public void saveSettings() {
        byte[] v = new byte[7];
        v[5] = (byte) currentChoice;
        v[4] = (byte) stageIndex;
        v[6] = languageChoice;
        writeInt(7, v, 0);
        // If the full write does not store 7 bytes, a 4-byte record with length 0 is written, so
        // loadSettings rejects it and uses defaults.
        if (saveRecord("S0", 0, 7, v) != 7) {
            writeInt(0, v, 0);
            saveRecord("S0", 0, 4, v);
        }
    }

    public void loadSettings() {
        // Reads settings only once; later calls return at once.
        if (selectedItem == 1) return;
        selectedItem = 1;
        byte[] buf = loadRecord("S0", 0);
        if (buf != null && readIntAt(buf, 0) == 7) {
            currentChoice = buf[5];
            stageIndex = buf[4];
            languageChoice = buf[6];
        } else {
            currentChoice = 1;
            stageIndex = 0;
        }
    }
    
    
    // saves progress to "S<charCount+1>"
    public void saveProgress() {
        // Layout: [0..3] length 78, [4] 0, [5..7] initials, [8] inputMode, [9] inputSlot, [10]
        // bestBonus, [11..14] bonus, [15..50] nine ints from nameOffsets, [51..77] nine 3-char
        // card labels (51 + 27 = 78).
        byte[] buf = new byte[78];
        buf[4] = (byte) 0;
        for (int i = 0; i < 3; ++i) buf[5 + i] = (byte) charBuffer[i];
        int n = 8;
        buf[n++] = inputMode;
        buf[n++] = inputSlot;
        buf[n++] = bestBonus;
        writeInt(bonus, buf, n);
        n += 4;
        for (int i = 0; i < 9; ++i) {
            writeInt(nameOffsets[i], buf, n);
            n += 4;
        }
        n = 0;
        for (int r = 0; r < 9; ++r) {
            for (int i = 0; i < 3; ++i) buf[51 + n * 3 + i] = (byte) cardLabels[r][i];
            n++;
        }
        writeInt(78, buf, 0);
        // Slot 0 maps to record "S1", so charCount selects the save slot.
        StringBuffer key = new StringBuffer().append("S").append(charCount + 1);
        if (saveRecord(key.toString(), 0, 78, buf) != 78) {
            writeInt(0, buf, 0);
            saveRecord(key.toString(), 0, 4, buf);
        }
    }

    // slot -> "S<slot+1>"; without a valid record a new game is set up
    public void loadProgress(int recId) {
        // The slot already in memory is not read again; loadedSlot is updated before reading, even
        // when the record turns out to be missing.
        if (recId == loadedSlot) return;
        StringBuffer key = new StringBuffer().append("S").append(recId + 1);
        loadedSlot = recId;
        byte[] buf = loadRecord(key.toString(), 0);
        if (buf == null || readIntAt(buf, 0) != 78) {
            inputMode = 0;
            highRow = inputMode;
            hintUsed = 1;
            inputSlot = 1;
            bestBonus = 0;
            bonus = 0;
            menuRandom.setSeed(System.currentTimeMillis());
            for (int g = 0; g < 9; ++g) {
                nameOffsets[g] = 0;
                // Math.abs of the remainder keeps the index in 0..19. Entries whose second char is
                // '-' are rejected, and nine picks are copied into the card labels, repeats
                // allowed.
                int id = Math.abs(menuRandom.nextInt() % 20);
                while (defaultInitials[id][1] == '-') id = Math.abs(menuRandom.nextInt() % 20);
                for (int d = 0; d < 3; ++d) cardLabels[g][d] = defaultInitials[id][d];
            }
            // After dealing, every entry's second char becomes '.', so a later new game can pick
            // any of the 20.
            for (int g = 0; g < 20; ++g) defaultInitials[g][1] = '.';
            return;
        }
        for (int d = 0; d < 3; ++d) charBuffer[d] = (char) buf[5 + d];
        hintUsed = buf[4];
        highRow = buf[8];
        inputSlot = buf[9];
        bestBonus = buf[10];
        bonus = readIntAt(buf, 11);
        for (int g = 0; g < 9; ++g) {
            nameOffsets[g] = readIntAt(buf, 15 + g * 4);
        }
        int g = 0;
        for (int s = 0; s < 9; ++s) {
            for (int d = 0; d < 3; ++d) cardLabels[s][d] = (char) buf[51 + g + d];
            g += 3;
        }
    }

    
    // reads the initials stored in save slot recId; does nothing after three calls
    public int loadSlotInitials(int recId) {
        // menuOffset counts calls, so at most three slots are read, one per call. Missing or
        // invalid slots show "AAA".
        if (menuOffset == 3) return 0;
        StringBuffer key = new StringBuffer().append("S").append(recId + 1);
        ++menuOffset;
        byte[] buf = loadRecord(key.toString(), 0);
        if (buf == null || readIntAt(buf, 0) != 78) {
            charBuffer[0] = 'A';
            charBuffer[1] = 'A';
            charBuffer[2] = 'A';
            return 1;
        }
        for (int d = 0; d < 3; ++d) charBuffer[d] = (char) buf[5 + d];
        return 1;
    }

    // high scores are kept in "S4"
    public void saveScores() {
        // Layout: [0..3] length 92, [4..6] initials, [7..54] twelve int scores, [55..90] twelve
        // 3-char names, [91] flag.
        byte[] buf = new byte[92];
        for (int d = 0; d < 3; ++d) buf[4 + d] = (byte) charBuffer[d];
        int g = 0;
        for (int s = 0; s < 12; ++s) {
            writeInt(bestScores2[s], buf, 7 + s * 4);
            for (int d = 0; d < 3; ++d) buf[55 + g + d] = (byte) bestNames[s][d];
            g += 3;
        }
        buf[91] = flag;
        writeInt(92, buf, 0);
        StringBuffer key = new StringBuffer().append("S").append(4);
        if (saveRecord(key.toString(), 0, 92, buf) != 92) {
            writeInt(0, buf, 0);
            saveRecord(key.toString(), 0, 4, buf);
        }
    }

    public void loadScores() {
        // Runs once; keysLoaded stays 1 after the first call.
        if (keysLoaded == 1) return;
        keysLoaded = 1;
        StringBuffer key = new StringBuffer().append("S").append(4);
        byte[] buf = loadRecord(key.toString(), 0);
        if (buf == null || readIntAt(buf, 0) != 92) {
            for (int s = 0; s < 12; ++s) {
                // Without a valid record each score becomes -1 and each name "AAA".
                bestScores2[s] = -1;
                for (int d = 0; d < 3; ++d) {
                    charBuffer[d] = bestNames[s][d] = 'A';
                }
            }
            return;
        }
        for (int d = 0; d < 3; ++d) charBuffer[d] = (char) buf[4 + d];
        flag = buf[91];
        int g = 0;
        for (int s = 0; s < 12; ++s) {
            bestScores2[s] = readIntAt(buf, 7 + s * 4);
            for (int d = 0; d < 3; ++d) bestNames[s][d] = (char) buf[55 + g + d];
            g += 3;
        }
    }

    // releases the 15 panel images
    public void clearPanels() {
        for (int r = 0; r < 15; ++r) hudImages[r] = null;
        System.gc();
    }

    // One wrapped text block -> one image; returns its height.
    public int buildPanel(Graphics g, int strIdx, int highSlot, int startY, int centered, int centeredVert, int screenH) {
        // The first pass draws into no Graphics and only measures. Height is that result plus 4,
        // so textOff is always (4 >> 1) = 2 and text starts 3 pixels down.
        int rows = drawStr(getText(strIdx), null, 88, 0, 17, 0, 0, 0, 17, centeredVert, -1, 0, 0) + 1;
        int height = rows + 4;
        int textOff = (height - rows) >> 1;
        // fx plus 6 is rounded up to a multiple of 8, for example 100 gives 112. It is
        // widened to at least 176 minus two widths of the hudWidth sprite.
        int width = ((fx + 6 + 7) >> 3) << 3;
        if (width < 176 - 2 * getWidthAt(hudWidth)) width = 176 - 2 * getWidthAt(hudWidth);
        // 0: left, 2: right, else centred
        if (centered == 0) hudValues[highSlot << 1] = 15;
        else if (centered == 2) hudValues[highSlot << 1] = 166 - width - 5;
        else hudValues[(highSlot) << 1] = (screenH - width) >> 1;
        hudValues[(highSlot << 1) + 1] = startY;
        hudImages[highSlot] = Image.createImage(width, height);
        Graphics gp = hudImages[highSlot].getGraphics();
        gp.setColor(14865017);
        gp.fillRect(0, 0, hudImages[highSlot].getWidth(), hudImages[highSlot].getHeight());
        gp.setColor(0);
        gp.drawRect(0, 0, hudImages[highSlot].getWidth() - 1, hudImages[highSlot].getHeight() - 1);
        // The highlight colour is used only for the panel at inputSlot + 1, and only while
        // currentPage is 20.
        int hlColor = (highSlot == inputSlot + 1) ? 16711680 : 0;
        if (currentPage != 20) hlColor = 0;
        drawStr(getText(strIdx), gp, hudImages[highSlot].getWidth() >> 1, textOff + 1, 17, 0, 0, 0, 17, centeredVert, hlColor, 1, -1);
        // The start position begins as the rest position; keyRepeat then moves one axis off
        // screen, and any other value leaves the panel to appear in place.
        itemOffsetsX[highSlot << 1] = hudValues[highSlot << 1];
        itemOffsetsX[(highSlot << 1) + 1] = hudValues[(highSlot << 1) + 1];
        if (keyRepeat == 3) itemOffsetsX[highSlot << 1] = screenH + 10;     // off-screen to the right
        else if (keyRepeat == 2) itemOffsetsX[highSlot << 1] = -width;                 // off-screen to the left
        else if (keyRepeat == 0) itemOffsetsX[(highSlot << 1) + 1] = -height; // off-screen above
        else if (keyRepeat == 1) itemOffsetsX[(highSlot << 1) + 1] = 199;     // off-screen below
        hudX[highSlot << 1] = width;
        hudX[(highSlot << 1) + 1] = height;
        return height;
    }

    // Draws panel n, sliding in from its off-screen position (animMode 0) or out to it (animMode 2);
    // the focused panel gets a sprite at each side.
    public void drawPanel(int n) {
        int x = hudValues[n << 1], yp = hudValues[(n << 1) + 1];
        if (animMode == 0) {
            // Entering runs over ten animStep values from the start to the rest position. Example:
            // start x -112, rest 15, step 5 gives -112 + 5 * 127 / 10 = -49.
            x = itemOffsetsX[n << 1] + animStep * (x - itemOffsetsX[n << 1]) / 10;
            yp = itemOffsetsX[(n << 1) + 1] + animStep * (yp - itemOffsetsX[(n << 1) + 1]) / 10;
        } else if (animMode == 2) {
            // Exiting runs over five steps from the rest position back to the start position; any
            // other animMode draws at rest.
            x = x + animStep * (itemOffsetsX[n << 1] - x) / 5;
            yp = yp + animStep * (itemOffsetsX[(n << 1) + 1] - yp) / 5;
        }
        graphics.drawImage(hudImages[n], x, yp + bounce, 0);
        drawPos[n << 1] = x;
        drawPos[(n << 1) + 1] = yp;
        if (n == focusIndex && (drawFlags & 8) == 0) {
            // The markers follow the panel's horizontal displacement and wobble by animStep & 3.
            // Bit 8 of drawFlags hides them, and while exiting each is dropped once the panel
            // passes its side of the 176-pixel width.
            if ((animMode != 2 || drawPos[n << 1] < 172)) drawClippedSprite(getWidthAt(hudWidth) / 2 + (animStep & 3) + (drawPos[n << 1] - hudValues[n << 1]), yp + (hudImages[n].getHeight() >> 1) + bounce, hudWidth, graphics, screenGraphics);
            if ((animMode != 2 || drawPos[n << 1] + hudX[n << 1] > 4)) drawClippedSprite(176 - getWidthAt(hudHeight) / 2 - (animStep & 3) + (drawPos[n << 1] - hudValues[n << 1]), yp + (hudImages[n].getHeight() >> 1) + bounce, hudHeight, graphics, screenGraphics);
        }
    }


	/*
	 * Runs a MIDP game canvas whose menus and name entry advance one frame per call.
	 * drawMenuSelection, drawMenu and editName each return 128 while still open, -1 on cancel, or a
	 * result. They read key bits from newKeys, where 0x80 cancels, 0x10 selects, and 8 and 4 step
	 * forward and back. editName swaps activeKeyMap to altKeyMap while editing and restores the map
	 * saved in keyHeld when it exits. loadResources must run first, because it allocates the hud, menu
	 * and score arrays these methods index. hideNotify and showNotify pause and resume the loop.
	 */
	public int notifyState = 0;
	public byte loadStatus;
	public static int[] altKeyMap = {512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 16, 128, 16, 128, 2, 16, 128, 512, 4, 8,
			1, 2, 16, 4, 8, 1, 2, 16, 512, 512, 512, 512, 512};
	public byte[] dataBuffer;
	public byte[] groupFlags;
	public char[] charBuffer2;
	public char[] boardLetters;
	public int points;
    /**
     * Pairs per level: rival i gets the first value plus i sevenths of the gap to the second.
     */
	public int[] bestTimes;
    /**
     * Set by pages that read newKeys themselves; the entering mode ends only when it is 1.
     */
	public byte exitFlag = 0;
    /**
     * Top of a page's clip area when flag 0x800 is absent; pages 17 and 18 force it to 6.
     */
	public int hintValue = 0;
	public int hintCount = 0;
    /**
     * Indexed by page. The leaving step stores focusIndex here, and some pages preset it on entry.
     */
	public int hudY[];
	public int enabledMask = 0;
	public int keyLimit;
	public int cursorIndex;
	public StringBuffer editBuffer;
	public int editStartFrame;
	/**
	 * Holds the key map that editName replaced, so it can be put back on cancel or confirm.
	 */
	public int[] keyHeld;
	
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
			if ((newKeys & 0x80) != 0)
				return -1;
			if ((newKeys & 8) != 0)
				dir++;
			else if ((newKeys & 4) != 0)
				dir--;
			else if ((newKeys & 0x10) != 0)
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
		// With flag 0x40 the view scrolls instead: newKeys moves keyLimit by 8, the same bits in
		// currentKeys move it by 2, and any other key cancels.
		if ((newKeys & 4) != 0)
			keyLimit += 8;
		else if ((newKeys & 8) != 0)
			keyLimit -= 8;
		else if ((currentKeys & 4) != 0)
			keyLimit += 2;
		else if ((currentKeys & 8) != 0)
			keyLimit -= 2;
		else if (newKeys != 0)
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
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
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
				drawStr(getText(items[k]), graphics, titleX, hudValues[k], 17, 0, 0, 0, 17, 176, 16777215, 0, 0);
			}
		}
		else
		{
			// Later frames repaint only the 21 px strip that holds the cursor sprite, leaving the
			// labels drawn on the first frame.
			graphics.fillRect(titleX - (hudX[0] >> 1), top, 21, hudX[1]);
		}
		if (count > 1 && focusIndex != -1)
			drawClippedSprite(titleX - (hudX[0] >> 1) + 8, hudValues[focusIndex] + 8, 1376261, graphics, screenGraphics);
		// A focusIndex of -1 ignores input. Otherwise focus wraps at both ends.
		if (focusIndex != -1)
		{
			if ((newKeys & 0x80) != 0)
				return -1;
			if ((newKeys & 8) != 0)
				focusIndex++;
			else if ((newKeys & 4) != 0)
				focusIndex--;
			else if ((newKeys & 0x10) != 0)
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
		// Counts the leading thresholds in nameOffsets that bonus reaches, giving 0 to 9. With
		// thresholds 10, 20, 30 and bonus 25 the result is 2.
		for (level = 0; level < 9 && bonus >= nameOffsets[level]; level++)
			;
		return level;
	}
	
	// Name entry: digit keys cycle through letters, arrows move or change the current letter
	public int editName(char[] chars, int maxLen)
	{
		// The first call copies chars into editBuffer, clears the pending letter (lastKey also
		// carries the pages' word list numbers) and saves the current map. It skips the save if
		// altKeyMap is already active, so the saved map is not overwritten.
		if (animStep == 0 && animMode == 0)
		{
			editStartFrame = 0;
			cursorIndex = 0;
			lastKey = 0;
			editBuffer = new StringBuffer().append(chars);
			if (activeKeyMap != altKeyMap)
			{
				resetInput();
				keyHeld = activeKeyMap;
				activeKeyMap = altKeyMap;
			}
			return 0;
		}
		if (newKeys != 0)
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
			if ((newKeys & 0x80) != 0)
			{
				resetInput();
				activeKeyMap = keyHeld;
				return -1;
			}
			if ((newKeys & 0x10) != 0)
			{
				resetInput();
				activeKeyMap = keyHeld;
				return 1;
			}
			// Bits 1 and 2 move the cursor, kept within 0..maxLen-1.
			if (cursorIndex > 0 && (newKeys & 1) != 0)
				cursorIndex--;
			if (cursorIndex < maxLen - 1 && (newKeys & 2) != 0)
				cursorIndex++;
			if ((newKeys & 0xc) != 0)
			{
				String chars2 = getText(65570).toString();
				int pos = chars2.indexOf(editBuffer.charAt(cursorIndex));
				// Adding 1, then subtracting 2 when newKeys is exactly 4, steps one either way
				// with wraparound. A letter missing from the set (-1) becomes the first letter, or
				// the last when stepping back.
				pos++;
				if (newKeys == 4)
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
			InputStream stream = getClass().getResourceAsStream("SB");
			trackCount = (byte)stream.read();
			short size = readShort(stream);
			trackTable = new byte[size];
			for (int index = 0; index < size; index++)
			{
				trackTable[index] = (byte)stream.read();
			}
			streamCount = (byte)stream.read();
			streamTypes = new byte[streamCount];
			for (int index = 0; index < streamCount; index++)
			{
				streamTypes[index] = (byte)stream.read();
			}
			streamRanges = new short[streamCount << 1];
			for (int index = 0; index < streamCount << 1; index++)
			{
				streamRanges[index] = readShort(stream);
			}
			int count = stream.read();
			contentTypes = new StringBuffer[count];
			for (int index = 0; index < count; index++)
			{
				contentTypes[index] = new StringBuffer();
				for (int ch = stream.read(); ch != 0; ch = stream.read())
				{
					contentTypes[index].append((char)ch);
				}
			}
			stream.close();
		}
		catch (Exception e)
		{
		}
		// Runs whether or not parsing finished, using whatever streamCount was read.
		allocatePlayers(2, streamCount);
		activeKeyMap = startKeyMap;
		pressQueue = new int[16];
		releaseQueue = new int[16];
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
		try
		{
			InputStream stream = getClass().getResourceAsStream("D0");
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

	/*
	 * Draws one frame of the game on a 176 by 220 screen and advances the page state machine as it
	 * does so. drawFrame first runs the three loading phases tracked in actionCode and draws a
	 * progress bar. Once those are done, it either runs the menu page chosen by currentPage or, for
	 * page 0, steps the race and draws the road, sky layers and HUD. A menu page asks for another page
	 * by writing that page's number into requestedPage; the shared code then plays a short leaving
	 * animation and copies the number into currentPage. lastScreen keeps the page that was left, so
	 * each page can react to where it was entered from.
	 */
	// Per-frame drawing: the loading progress, the menu screens and the road view with its HUD.
    /**
     * Frames drawn on the current page. It is increased at the start of each frame and zeroed on a
     * page change, so 0 marks a page's first frame; code that wants the next frame to count as a
     * first frame sets it to -1. Its low bits time the HUD blinking and the repeated warning
     * sounds.
     */
    public int frameIndex = 0;
    /**
     * Loading progress as a bit mask: 1 once loadNextPiece reports completion, 2 after
     * loadNextSheet, 4 after advanceLoad. The value 7 means loading is finished and the pages may
     * run.
     */
    public int actionCode = 0;
    public int state = 0;
    public int sampleHeight;
    /**
     * Sample index of the last projected point that rose higher on screen before the first hidden
     * sample. bufferSize holds its row.
     */
    public int nearLimit;
    /**
     * Running minimum screen row during projection. It is set to -10000 once a sample falls back
     * below it, which freezes bufferSize and nearLimit for the rest of the frame.
     */
    public int animStep2;
    /**
     * Row range hidden by a type 7 object. 220 and -1 mean there is none, and then nothing is
     * hidden.
     */
    public int clipStart;
    /**
     * Screen row of the horizon, the projected row of sample 95. The sky and background layers are
     * placed relative to it.
     */
    public int energyValue;
    /**
     * Sum of the camera's forward steps, passed to prepareChannel as (scrollTotal >> 8) + 256.
     */
    public int scrollTotal;
    public int extent;
    /**
     * 37 bit values; compared with keyMapDefault it differs only at indices 0, 10, 11, 15 and 16.
     */
    public static int[] defaultKeyMap = {512, 512, 4, 512, 1, 16, 2, 512, 8, 512, 512, 128, 512, 512, 512, 512, 512, 512, 4, 8, 1,
            2, 16, 4, 8, 1, 2, 16, 16, 512, 512, 512, 16, 16, 128, 128, 512};
    /**
     * Index of the logo shown on page 1; reaching 3 ends the sequence.
     */
    public byte logoIndex = 0;
    public byte nameEntered = 0;
    public long phaseStart;
    /**
     * Page seen on the previous frame, used only to detect a page change.
     */
    public byte prevScreen = 0;
    /**
     * Page requested by the current page. While it equals currentPage nothing happens; once it
     * differs, the leaving animation runs and the page then switches to it.
     */
    public byte requestedPage = 1;
    /**
     * Page the current one was entered from.
     */
    public byte lastScreen;
    public int phaseCount = 1;
    public int fillOffset = 0;
    public int lastHighlight = 1;
    /**
     * Flag words indexed by page number 0 to 21. For example, page 1 has 2944 = 0xB80, which sets
     * 0x800, 0x200, 0x100 and 0x80.
     */
    public int[] pageFlags = {1024, 2944, 2432, 35, 106, 35, 106, 35, 35, 35, 35, 35, 35, 43, 32, 107, 32, 42, 42, 58, 50,
            43};
    public static int[] keyMapDefault = {32, 512, 4, 512, 1, 16, 2, 512, 8, 512, 16, 512, 512, 512, 512, 16, 128, 512, 4, 8, 1, 2,
            16, 4, 8, 1, 2, 16, 16, 512, 512, 512, 16, 16, 128, 128, 512};

    /**
     * Draws one frame into graphics and advances the current page. graphics is held in the
     * graphics and screenGraphics fields only while the call runs, so the helpers draw through
     * them.
     */
    public void drawFrame(Graphics graphics) {
        // Counted before the page-change test, so a change still leaves frameIndex at 0 for this
        // frame.
        frameIndex++;
        this.graphics = graphics;
        screenGraphics = graphics;
        // Branches below narrow the clip, so every frame starts from the full screen.
        this.graphics.setClip(0, 0, 176, 220);
        // A page switch detected here clears input and restarts frameIndex, which makes the new
        // page run its first-frame setup.
        if (prevScreen != currentPage) {
            resetInput();
            lastScreen = prevScreen;
            prevScreen = currentPage;
            frameIndex = 0;
        }
        if (currentPage == 0) {
            updateKeyEdges();
        } else {
            advanceKeyQueue();
        }

        // Loading runs its three phases in order, one call per frame, until actionCode is 7.
        // frameCounter is floored at the start of each phase's share of total_steps. With 5
        // frames, 3 sheets and 4 states (total 12), the bar reaches 5 when the first phase ends, 8
        // when the second ends and 12 at the end.
        if (actionCode != 7) {  // Show loading progress
            // The first loading frame clears the screen to white once; later frames only redraw
            // the bar.
            if (frameIndex == 0) {
                this.graphics.setColor(0xFFFFFF);
                this.graphics.fillRect(0, 0, 176, 220);
            }
            delay = 0;
            int total_steps = getSheetCount() + getStateCount() + getPartCount();
            if ((actionCode & 1) == 0) {
                if (loadNextPiece()) {
                    frameCounter = getPartCount() - 1;
                    actionCode |= 1;
                }
            } else {
                if ((actionCode & 2) == 0) {
                    if (frameCounter < getPartCount()) {
                        frameCounter = getPartCount();
                    }
                    if (loadNextSheet()) {
                        frameCounter = getSheetCount() - 1;
                        frameCounter += getPartCount();
                        actionCode |= 2;
                    }
                } else {
                    if ((actionCode & 4) == 0) {
                        if (frameCounter < getPartCount() + getSheetCount()) {
                            frameCounter = getPartCount() + getSheetCount();
                        }
                        if (advanceLoad()) {
                            actionCode |= 4;
                        }
                    }
                }
            }
            // Finished: the bar is forced full, and frameIndex -1 becomes 0 on the next frame, so
            // the first page starts with its setup.
            if (actionCode == 7) {
                frameCounter = total_steps - 1;
                frameIndex = -1;
                delay = 250;
            }
            frameCounter++;
            drawProgressBar(0, 200, 176, 20, frameCounter, total_steps, 0, 0, this.graphics);
        } else {
            // A raised appStarted wipes the screen and restarts the page's first-frame handling.
            if (appStarted) {
                this.graphics.setColor(0xFFFFFF);
                this.graphics.fillRect(0, 0, 176, 220);
                resetInput();
                frameIndex = 0;
            }

            if (currentPage != 0) { // 0 = racing game, other values = menu screens
                int popupPage = 0;
                activeKeyMap = keyMapDefault;

                delay = 55;
                // On each page's first frame, setGameMode is applied again and the entering
                // animation restarts.
                if (frameIndex == 0) {
                    setGameMode(languageChoice);
                    animStep = 0;
                    exitFlag = 0;
                    animMode = 0;
                }

                if (animMode == 0) { // 0 = entering the screen
                    drawFlags = pageFlags[currentPage];
                    // Entering ends once the page has set exitFlag and either more than ten steps
                    // have passed, a key bit is in newKeys, or the page's flags include 0x80.
                    // newKeys is cleared so the page does not handle the same press again.
                    if (exitFlag == 1 &&
                            (animStep > 10 || newKeys != 0 || (drawFlags & 0x80) != 0)) {
                        resetInput();
                        animMode = 1;
                        newKeys = 0;
                    }
                } else if (animMode == 2) { // 2 = leaving the screen
                    // Leaving lasts until animStep reaches 5. A key or flag 0x100 jumps straight
                    // to 5, so the switch happens on this frame.
                    if (animStep == 5 ||
                            newKeys != 0 || (drawFlags & 0x100) != 0) {
                        animStep = 5;
                        newKeys = 0;
                    }
                }

                // Without 0x800 or 0x200, the bottom 21 rows (199 to 219) are kept for the
                // soft-key bar.
                int clipHeight = 220;
                if ((drawFlags & 0x800 | drawFlags & 0x200) == 0) {
                    clipHeight = 199;
                }
                setViewport(0, 0, 176, clipHeight);
                this.graphics.setClip(0, 0, 176, clipHeight);
                // Flag 0x2 paints the background colour and centres sprite 0x160000 at 88, 110,
                // the middle of the screen.
                if ((drawFlags & 0x2) != 0) {
                    this.graphics.setColor(0xF7E28F);
                    this.graphics.fillRect(0, 0, 176, clipHeight);
                    drawClippedSprite(88, 110, 0x160000, this.graphics, screenGraphics);
                }

                if ((drawFlags & 0x1) != 0) {
                    drawClippedSprite(88, 2, 0x150004, this.graphics, screenGraphics);
                }

                // Second clip, for the page content: flag 0x800 starts it at row 0, otherwise it
                // starts at hintValue. For example, hintValue 6 without 0x200 gives rows 6 to 198,
                // height 193.
                if ((drawFlags & 0x800) != 0) {
                    clipHeight = 220;
                    if ((drawFlags & 0x200) == 0) {
                        clipHeight -= 21;
                    }
                    this.graphics.setClip(0, 0, 176, clipHeight);
                    setViewport(0, 0, 176, clipHeight);
                } else {
                    clipHeight = 220 - hintValue;
                    if ((drawFlags & 0x200) == 0) {
                        clipHeight -= 21;
                    }
                    this.graphics.setClip(0, hintValue, 176, clipHeight);
                    setViewport(0, hintValue, 176, clipHeight);
                }

                if (currentPage == 1) {

                    // hudWidth and hudHeight are sprite ids drawn later as the left and right
                    // selection arrows.
                    if (animStep == 0) {
                        hudWidth = 0x150005;
                        hudHeight = 0x150006;
                        ensureSheet(19);
                    }

                    if (logoIndex == 3) { // all logos shown
                        ensureSheet(20);
                        logoIndex = 0;
                        // Requests page 2; the switch goes through the leaving animation.
                        requestedPage = 2;
                    } else if (animStep == 1 && animMode == 0) {
                        setTexts(null, null);

                        drawClippedSprite(88, 110, 0x130003, this.graphics, screenGraphics);
                        drawClippedSprite(88, 110, 0x130000 + logoIndex, this.graphics, screenGraphics);
                        phaseStart = System.currentTimeMillis();
                        // Logos 1 and 2 add extra sprites at the top and bottom edges.
                        if (0x130000 + logoIndex == 0x130001) {
                            drawClippedSprite(88, 10, 0x130005, this.graphics, screenGraphics);
                            drawClippedSprite(88, 210, 0x130004, this.graphics, screenGraphics);
                        } else if (0x130000 + logoIndex == 0x130002) {
                            drawClippedSprite(88, 210, 0x130006, this.graphics, screenGraphics);
                        }
                    } else if (animStep > 0) { // wait 2 seconds
                        if (System.currentTimeMillis() - phaseStart >= 2000L) {
                            logoIndex++;
                            animStep = 0;
                        }
                    }
                } else if (currentPage == 2) {

                    // exitFlag is set on the first frame. Because this page's flags include 0x80,
                    // entering turns into mode 1 on the next frame (animStep 1), and the title
                    // below is drawn then.
                    if (animStep == 0 && animMode == 0) {
                        exitFlag = 1;
                    }

                    if (animStep == 1 && animMode == 1) {
                        this.graphics.setColor(0xF7E28F);
                        this.graphics.fillRect(0, 0, 176, 220);
                        drawClippedSprite(88, 110, 0x130003, this.graphics, screenGraphics);
                        drawClippedSprite(88, 99, 0x140000, this.graphics, screenGraphics);
                        setTexts(getText(1), null);
                        if (phaseCount == 1) {
                            loadTrack(0);
                            playSound(0, 0, currentChoice, 1);
                        }
                    }

                    // Any key leaves the title: music stops, and the next page is 3 if the title
                    // was entered from page 3, otherwise 10.
                    if (newKeys != 0) {
                        setVolume(0, 0);
                        stopCurrentPlayer(0);
                        if (lastScreen == 3) {
                            requestedPage = 3;
                        } else {
                            requestedPage = 10;
                        }
                        phaseCount = 1;
                    }
                } else if (currentPage == 10) {

                    // First frame: sheets 21 and 22 are loaded unless arriving from page 7, the
                    // stored focus for this page is set to languageChoice, and the five labels become
                    // the menu text.
                    if (animStep == 0 && animMode == 0) {
                        if (lastScreen != 7) {
                            ensureSheet(21);
                            ensureSheet(22);
                        }
                        hudY[currentPage] = languageChoice;
                        loadStartup();

                        for (int index = 0; index < 5; index++) {
                            menuItems[index] = (new StringBuffer()).append(textGroups[0][index]);
                        }
                        if (lastScreen == 7) {
                            setTexts(getText(3), getText(4));
                        } else {
                            setTexts(getText(3), null);
                        }
                    }

                    // Values with bit 0x80 set are not taken as a choice, and -1 has that bit too,
                    // so -1 is tested first. Arriving from anywhere but page 7, back therefore
                    // does nothing here.
                    int choice = drawMenuSelection(this.graphics, getWordList(19), 0, 5, 1);
                    if (choice == -1 && lastScreen == 7) {
                        requestedPage = 7;
                    } else if ((choice & 0x80) == 0) {
                        // The low seven bits are the chosen index.
                        languageChoice = (byte) (choice & 0x7F);
                        setGameMode(languageChoice);
                        if (lastScreen == 7) {
                            requestedPage = 7;
                        } else {
                            requestedPage = 3;
                        }
                        saveSettings();
                    }
                } else if (currentPage == 3) {

                    // Main menu: choices 0 to 4 lead to pages 17, 11, 5, 7 and 12, and back
                    // returns to page 2.
                    if (animStep == 0 && animMode == 0) {
                        // Arriving from page 14, sheets 21 and 22 are loaded again, because the
                        // race page releases them.
                        if (lastScreen == 14) {
                            ensureSheet(21);
                            ensureSheet(22);
                        }
                        loadScores();
                        setTexts(getText(3), getText(4));
                    }

                    int choice = drawMenuSelection(this.graphics, getWordList(0), 0,
                            getWordList(0).length, 1);
                    if (choice == -1) {
                        requestedPage = 2;
                    } else if (choice == 0) {
                        // Single-race play: loadState2 0, starting at level 0.
                        loadState2 = 0;
                        inputMode = 0;
                        requestedPage = 17;
                    } else if (choice == 1) {
                        // Career play: each level whose loadSlotInitials is 1 gets charBuffer copied
                        // into its three-letter row of boardLetters; level 2, for example, fills
                        // indices 6 to 8.
                        loadState2 = 1;
                        for (int level = 0; level < 3; level++) {
                            if (loadSlotInitials(level) == 1) {
                                for (int i = level * 3; i < 3 * (1 + level); ++i) {
                                    boardLetters[i] = charBuffer[i - level * 3];
                                }
                            }
                        }
                        requestedPage = 11;
                    } else if (choice == 2) {
                        requestedPage = 5;
                    } else if (choice == 3) {
                        requestedPage = 7;
                    } else if (choice == 4) {
                        // lastKey 3 selects page 12's word list, and page 12, reached from page 3,
                        // handles choice 1 by setting app.state to 0.
                        lastKey = 3;
                        requestedPage = 12;
                    }
                } else if (currentPage == 19) {

                    // Two-choice page reached from the career standings; choice 0 adds 30 to bonus
                    // and works out the player's place again.
                    int line = 0;
                    int top = hintValue;
                    int slot = 0;

                    if (animStep == 0 && animMode == 0) {
                        keyRepeat = Math.abs(menuRandom.nextInt() % 4);
                        setTexts(getText(3), null);
                        focusIndex = 0;
                        exitFlag = 1;
                    }

                    // Bits 4 and 8 move the focus and bit 0x10 confirms; both choices continue to
                    // page 18.
                    if (animMode == 1) {
                        if ((newKeys & 4) != 0) {
                            focusIndex--;
                        } else if ((newKeys & 8) != 0) {
                            focusIndex++;
                        } else if ((newKeys & 0x10) != 0) {
                            if (focusIndex == 0) {
                                bestBonus = 0;
                                bonus += 30;
                                int level;
                                // inputSlot becomes the count of leading nameOffsets entries that
                                // are at least bonus. With totals 50, 40, 20 and bonus 30 the loop
                                // stops at 2; it reaches 9 when every entry is at least bonus.
                                for (level = 0; level < 9 && bonus <= nameOffsets[level]; level++) {
                                }
                                inputSlot = (byte) level;
                                saveProgress();
                            }
                            requestedPage = 18;
                        }
                        // wrap the selection
                        if (focusIndex < 0) {
                            focusIndex = 1;
                        } else if (focusIndex == 2) {
                            focusIndex = 0;
                        }
                    }

                    // First frame builds the panels: a title, then two lines whose text is a space
                    // and whose item ids are 65594 + line. The value buildPanel returns is added
                    // to y, so each panel sits below the previous one.
                    if (animStep == 0 && animMode == 0) {
                        int y = top + buildPanel(this.graphics, 65556, line++, top, 1, 166, 176);
                        y += 8;
                        for (int j = 0; j < 2; ++j) {
                            menuItems[line] = (new StringBuffer()).append(" ");
                            y += 4;
                            y += 12;
                            y += buildPanel(this.graphics, 65594 + line, line, y, 1, 166, 176);
                            line++;
                        }
                    }

                    // The choice panel in slot 3 is rebuilt on the first frame and whenever
                    // focusIndex moved. It shows item 65558 for choice 0 and 65557 for choice 1,
                    // and is narrower than the screen by twice the arrow sprite's width.
                    if ((animStep == 0 && animMode == 0) || lastHighlight != focusIndex) {
                        int y = hudValues[5] + hudX[5] + 12;
                        y += 8;
                        int item = focusIndex == 0 ? 65558 : 65557;
                        buildPanel(this.graphics, item, 3, y, 1, 176 - 2 * getWidthAt(hudWidth), 176);
                    }

                    // The sprites take panel 0's offset between drawPos and hudValues, so they
                    // keep their place relative to that panel while it moves.
                    int imageOffX = drawPos[0] - hudValues[0];
                    if (animMode != 2) {
                        for (int i = 0; i <= 3; ++i) {
                            drawPanel(i);
                        }

                        if (animStep > 0) {
                            drawClippedSprite(88 + imageOffX, drawPos[3] + hudX[3] / 2, 0x150000, this.graphics, screenGraphics);
                            drawClippedSprite(88 + imageOffX, drawPos[5] + hudX[5] / 2, 0x120000, this.graphics, screenGraphics);
                        }
                    }

                    if (animMode == 1) { // arrows beside the selected line
                        // The arrows sway by animStep & 3 pixels. The row entry used is
                        // (focusIndex + 1) * 2 + 1, which is 3 for choice 0 and 5 for choice 1.
                        drawClippedSprite(getWidthAt(hudWidth) / 2 + (
                                        animStep & 3), hudValues[(focusIndex + 1) * 2 + 1] + hudX[(focusIndex + 1) * 2 + 1] / 2, hudWidth,
                                this.graphics, screenGraphics);
                        drawClippedSprite(176 - getWidthAt(hudHeight) / 2 - (
                                        animStep & 3), hudValues[(focusIndex + 1) * 2 + 1] + hudX[(focusIndex + 1) * 2 + 1] / 2, hudHeight,
                                this.graphics, screenGraphics);
                    }
                } else if (currentPage == 21) {

                    // Result of a single race: the time, plus the name when one was entered. The
                    // 0x10 bit leads to page 17.
                    int line = 0;
                    int top = hintValue;

                    if (animStep == 0 && animMode == 0) {
                        if (lastScreen == 14) {
                            ensureSheet(21);
                            ensureSheet(22);
                        }

                        // With the header sprite (flag 0x1) the panels start lower, at row 51.
                        if ((drawFlags & 0x1) != 0) {
                            top = 51;
                        }
                        setTexts(getText(3), null);

                        exitFlag = 1;
                    }

                    if (animMode == 1) {
                        if ((newKeys & 0x10) != 0) {
                            requestedPage = 17;
                        }
                    }

                    if (animStep == 0 && animMode == 0) {
                        int y = top + buildPanel(this.graphics, 65563, 0, top, 1, 166, 176);
                        y += 16;

                        // entered name and total time
                        menuItems[0] = (new StringBuffer());
                        if (nameEntered == 1) {
                            (menuItems[0]).append(editBuffer).append(" ");
                        }
                        appendTime(raceTime, 0);

                        y += 4;
                        int y2 = y + buildPanel(this.graphics, 65594, 1, y, 1, 166, 176);
                        y2 += 8;

                        if (nameEntered == 1) {
                            buildPanel(this.graphics, 65562, 2, y2, 1, 166, 176);
                        }
                    }

                    // Also tested on every frame outside mode 1, so a press during the entering
                    // animation leaves too.
                    if ((newKeys & 0x10) != 0) {
                        requestedPage = 17;
                    }
                    // Panel 2 exists only when a name was entered, so only then are three panels
                    // drawn.
                    if (nameEntered == 1) {
                        for (int i = 0; i < 3; ++i) {
                            drawPanel(i);
                        }
                    } else {
                        for (int i = 0; i < 2; ++i) {
                            drawPanel(i);
                        }
                    }
                } else if (currentPage == 11) {

                    // Save-slot choice: each of the three items is a three-letter row of
                    // boardLetters.
                    if (animStep == 0 && animMode == 0) {
                        setTexts(getText(3), getText(4));
                        for (int i = 0; i < 3; ++i) {
                            menuItems[i] = new StringBuffer();
                            for (int j = 0; j < 3; ++j) {
                                menuItems[i].append(boardLetters[i * 3 + j]);
                            }
                        }
                    }

                    int choice = drawMenuSelection(this.graphics, getWordList(19), 0, 3, 1);
                    if (choice == -1) {
                        requestedPage = 3;
                    } else if (0 <= choice && choice < 3) {
                        // Choosing a different slot restarts at level 0 before loadProgress reads
                        // that slot.
                        if (charCount != choice) {
                            inputMode = 0;
                            charCount = choice;
                        }
                        loadProgress(charCount);
                        // charBuffer takes the slot's letters from its menu text.
                        for (int i = 0; i < 3; ++i) {
                            charBuffer[i] = menuItems[charCount].charAt(i);
                        }

                        // Without hintUsed the page goes to page 12 with lastKey 4. Otherwise it
                        // goes straight to name entry on page 13, keeping a copy in charBuffer2
                        // that page 13 restores on cancel.
                        if (hintUsed == 0) {
                            lastKey = 4;
                            requestedPage = 12;
                        } else {
                            requestedPage = 13;
                            for (int i = 0; i < 3; ++i) {
                                charBuffer2[i] = charBuffer[i];
                            }
                        }
                    }
                } else if (currentPage == 12) {

                    // Question page whose word list comes from lastKey and whose answers depend on
                    // the page it came from.
                    if (animStep == 0 && animMode == 0) {
                        setTexts(getText(3), getText(4));
                        hudY[currentPage] = 0;
                        keyRepeat = 0;
                    }

                    // lastKey selects the word list shown
                    int choice = drawMenuSelection(this.graphics, getWordList(lastKey), 0,
                            getWordList(lastKey).length, 1);
                    // From page 3: choice 1 sets app.state to 0; choice 0 or back returns to
                    // page 3.
                    if (lastScreen == 3) {
                        if (choice == 1) {
                            app.state = 0;
                        } else if (choice == 0 || choice == -1) {
                            requestedPage = 3;
                        }
                    } else if (lastScreen == 11) {
                        // From page 11: back returns there, choice 0 resumes at highRow through
                        // page 18, and choice 1 backs up the letters and opens page 13.
                        if (choice == -1) {
                            requestedPage = 11;
                        } else if (choice == 0) {
                            inputMode = highRow;
                            requestedPage = 18;
                        } else if (choice == 1) {
                            for (int i = 0; i < 3; ++i) {
                                charBuffer2[i] = charBuffer[i];
                            }
                            requestedPage = 13;
                        }
                    } else if (lastScreen == 18 || lastScreen == 20) {
                        // From page 18 or 20: choice 0 starts the race, 1 shows page 20, and back
                        // goes to page 18.
                        if (choice == 0) {
                            requestedPage = 0;
                        } else if (choice == 1) {
                            requestedPage = 20;
                        } else if (choice == -1) {
                            requestedPage = 18;
                        }
                    }
                } else if (currentPage == 13) { // Name-entry dialog

                    // Sheets 21 and 22 are loaded again when coming from page 14.
                    if ((animStep == 0 && lastScreen == 14)) {
                        ensureSheet(21);
                        ensureSheet(22);
                    }

                    // editName works on charBuffer with three letters. A result without bit 0x80
                    // means editing ended, and the first three characters of editBuffer are then
                    // copied out.
                    int choice = editName(charBuffer, 3);
                    if ((choice & 0x80) == 0) {
                        for (int i = 0; i < 3; ++i) {
                            charBuffer[i] = editBuffer.charAt(i);
                            // Single races store the name for level inputMode's record; career
                            // play stores it in the slot's row of boardLetters.
                            if (loadState2 == 0) {
                                bestNames[inputMode][i] = editBuffer.charAt(i);
                            } else {
                                boardLetters[i + (
                                        charCount) * 3] = editBuffer.charAt(i);
                            }
                        }
                        keyRepeat = 1;
                        // menuItems[0] now refers to editBuffer itself, so the panel built at row
                        // 99 shows its current text.
                        menuItems[0] = editBuffer;
                        buildPanel(this.graphics, 65594, 0, 99, 1, 166, 176);

                        exitFlag = 1;
                    }
                    drawPanel(0);
                    if (animMode == 1) {
                        if ((animStep & 2) == 2) { // blinking cursor box
                            // The text is centred in panel 0. Its left edge is (hudX[0] - len) >>
                            // 1, since minus binds tighter than shift, plus hudValues[0] - 1. The
                            // box starts at that edge plus the width of the text before
                            // cursorIndex, and is as wide as the character under it plus 2; the 0
                            // * terms add nothing.
                            int len = font.stringWidth(this.editBuffer.toString()) + 0 * this.editBuffer.length();
                            int cursorX = font.stringWidth(this.editBuffer.toString()
                                    .substring(0, this.cursorIndex)) + 0 * this.cursorIndex + ((
                                    hudX[0] - len >> 1) + hudValues[0] - 1);

                            this.graphics.setColor(0xFFFFFF);
                            this.graphics.drawRect(cursorX, 99, font.stringWidth(this.editBuffer.toString()
                                    .substring(this.cursorIndex,
                                            this.cursorIndex + 1)) + 0 * (this.cursorIndex +
                                    1) + 2, hudX[1] - 2);
                        }
                    }
                    // After a race (from page 14), confirming saves the scores and shows page 21.
                    if (lastScreen == 14) {
                        if (animStep == 0) {
                            setTexts(getText(3), null);
                        }
                        if (choice == 1) {
                            saveScores();
                            requestedPage = 21;
                        }
                    } else {
                        if (animStep == 0) {
                            setTexts(getText(3), getText(4));
                        }
                        if (choice == 1) { // New game
                            bestBonus = 0;
                            highRow = 0;
                            inputMode = 0;
                            hintUsed = 0;
                            inputSlot = 1;
                            bonus = 0;
                            // Seeding from the clock makes each new career draw different rivals.
                            menuRandom.setSeed(System.currentTimeMillis());

                            // Nine distinct rows out of the 20 in defaultInitials are picked by retrying
                            // until column 1 is not '-'. A taken row is then marked with '-'; at
                            // most eight rows are marked when a pick is made, so a free row always
                            // remains.
                            for (int i = 0; i < 9; ++i) {
                                nameOffsets[i] = 0;
                                int slot;
                                for (slot = Math.abs(menuRandom.nextInt() % 20);
                                     this.defaultInitials[slot][1] == '-'; slot =
                                              Math.abs(menuRandom.nextInt() % 20)) {
                                }
                                for (int j = 0; j < 3; ++j) {
                                    this.cardLabels[i][j] = this.defaultInitials[slot][j];
                                }
                                this.defaultInitials[slot][1] = '-'; // mark as taken
                            }
                            for (int i = 0; i < 20; ++i) {
                                this.defaultInitials[i][1] = '.'; // clear the marks
                            }
                            saveProgress();
                            requestedPage = 18;
                        } else if (choice == -1) {
                            for (int i = 0; i < 3; ++i) { // restore
                                charBuffer[i] = charBuffer2[i];
                                boardLetters[i + charCount * 3] = charBuffer2[i];
                            }
                            requestedPage = 11;
                        }
                    }
                } else if (currentPage == 14) {
                    // Menu reached from the race. raceOutcome picks which one: 2 and 1 are result
                    // menus, and any other value gives the pause menu.
                    if (animStep == 0) {
                        setTexts(getText(3), null);
                        focusIndex = 0;
                    }

                    if (this.raceOutcome != 2) {
                        // raceOutcome 1: after item 0, career play goes to page 20. A single race
                        // goes to page 21 when raceTime is no better than a stored record;
                        // otherwise the new record is stored and page 13 asks for a name.
                        if (this.raceOutcome == 1) {
                            if (drawMenu(this.graphics, getWordList(16)) == 0) {
                                releaseResources();
                                System.gc();
                                if (loadState2 == 1) {
                                    // currentPage is set together with requestedPage, so the page
                                    // changes at once with no leaving animation.
                                    requestedPage = 20;
                                    currentPage = 20;
                                } else {
                                    if (raceTime >= bestScores2[this.inputMode] && bestScores2[this.inputMode] != -1) {
                                        currentPage = 21;
                                        requestedPage = 21;
                                    } else {
                                        bestScores2[this.inputMode] = raceTime;
                                        nameEntered = 1;
                                        currentPage = 13;
                                        requestedPage = 13;
                                    }
                                }
                            }
                        } else {
                            // Pause menu: choice 0 resumes. With lastScreen 14 the race page skips
                            // its background redraw and runStage, so the race continues where it
                            // stopped. Choice 1 quits to page 3 in career play and to page 17
                            // otherwise.
                            int choice = drawMenu(this.graphics, getWordList(14));
                            if (choice == 0) {
                                setTexts(getText(0), null);
                                resetInput();
                                this.lastScreen = 14;
                                this.requestedPage = 0;
                                this.currentPage = 0;
                            } else if (choice == 1) {
                                releaseResources();
                                System.gc();
                                if (loadState2 == 1) {
                                    requestedPage = 3;
                                    currentPage = 3;
                                } else {
                                    requestedPage = 17;
                                    currentPage = 17;
                                }
                            }
                        }
                    } else {
                        // raceOutcome 2: the word list depends on bumpCount reaching 7 or
                        // carState[14] falling to 0 or below. Item 0 continues to page 18 in
                        // career play and to page 17 otherwise.
                        int key;
                        int visible;
                        if (bumpCount == 7) {
                            key = 18;
                            visible = 0;
                        } else if (this.carState[14] <= 0) {
                            key = 17;
                            visible = 0;
                        } else {
                            key = 15;
                            visible = 0;
                        }

                        if (drawMenu(this.graphics, getWordList(key)) == visible) {
                            releaseResources();
                            System.gc();
                            if (loadState2 == 1) {
                                requestedPage = 18;
                                currentPage = 18;
                            } else {
                                requestedPage = 17;
                                currentPage = 17;
                            }
                        }
                    }
                } else if (currentPage == 17) {

                    // Level choice over 12 levels, 0 to 11 with wrap-around. Levels above flag
                    // show the next marker sprite (offsetY 1) and lead to page 15 instead of the
                    // race.
                    int offsetY = 0;
                    int slot = 0;

                    if (focusIndex > flag) {
                        offsetY = 1;
                    }

                    if (animStep == 0 && animMode == 0) {
                        if (lastScreen == 14) {
                            ensureSheet(21);
                            ensureSheet(22);
                        }
                        setTexts(getText(3), getText(4));
                        focusIndex = inputMode;
                        exitFlag = 1;
                    }

                    hintValue = 6;
                    if (animMode == 1) {
                        // Bit 0x80 goes back to page 3. Bits 1 or 4 move to the previous level and
                        // bits 2 or 8 to the next, with inputMode following the focus.
                        if ((newKeys & 0x80) != 0) {
                            requestedPage = 3;
                        } else if ((newKeys & 0x1) != 0 || (newKeys & 0x4) != 0) {
                            focusIndex--;
                            inputMode = (byte) focusIndex;
                        } else if ((newKeys & 0x2) != 0 || (newKeys & 0x8) != 0) {
                            focusIndex++;
                            inputMode = (byte) focusIndex;
                        } else if ((newKeys & 0x10) != 0) {
                            // An unlocked level starts a single race on page 0.
                            if (focusIndex <= flag) {
                                nameEntered = 0;
                                loadState2 = 0;
                                inputMode = (byte) focusIndex;
                                requestedPage = 0;
                            } else {
                                inputMode = (byte) focusIndex;
                                lastKey = 0;
                                requestedPage = 15;
                            }
                        }
                        if (focusIndex < 0) {
                            focusIndex = 11;
                        } else if (focusIndex == 12) {
                            focusIndex = 0;
                        }
                    }

                    if (animMode != 2) {
                        // Panels are rebuilt when the focus moves: the level title, then the
                        // record holder's name with its time, or --.-- when bestScores2 holds -1.
                        if ((animStep == 0 && animMode == 0) || lastHighlight != focusIndex) {
                            buildPanel(this.graphics, 65538 + focusIndex, slot, hintValue, 1, 166,
                                    176);

                            slot++;
                            menuItems[slot] = (new StringBuffer())
                                    .append(this.bestNames[focusIndex]).append(" ");
                            if (bestScores2[focusIndex] != -1) {
                                appendTime(this.bestScores2[focusIndex], slot);
                            } else {
                                menuItems[slot].append("--.--");
                            }

                            buildPanel(this.graphics, 65595, slot, hudValues[1] + hudImages[0].getHeight() + 2, 1, 166,
                                    176);
                        }

                        for (int i = 0; i < 2; ++i) {
                            drawPanel(i);
                        }

                        // The arrows and map follow panel 0's drawPos offset. The map is centred
                        // halfway between drawPos[3] plus the height of hudImages[0] and row 199.
                        // The level marker is placed at the level's bestScores pair, measured from
                        // 49 left of and 58 above that centre.
                        int imagePY = drawPos[1] + hudImages[0].getHeight() / 2 + bounce;

                        drawClippedSprite(getWidthAt(hudWidth) + (
                                        animStep & 3) + (
                                        drawPos[0] - hudValues[0]), imagePY, 0x150006,
                                this.graphics, screenGraphics);
                        drawClippedSprite(176 - getWidthAt(hudWidth) - (
                                        animStep & 3) + (drawPos[0] -
                                        hudValues[0]), imagePY, 0x150005, this.graphics, screenGraphics);
                        drawClippedSprite(88 + (
                                        drawPos[0] - hudValues[0]), (199 + drawPos[3] + hudImages[0].getHeight()) / 2,
                                0x150001, this.graphics, screenGraphics);
                        drawClippedSprite(bestScores[focusIndex * 2] + 88 + (
                                        drawPos[0] - hudValues[0]) -
                                        49, bestScores[focusIndex * 2 + 1] +
                                        (199 + drawPos[3] + hudImages[0].getHeight()) / 2 - 58, 0x150002 + offsetY, this.graphics,
                                screenGraphics);
                    }

                } else if (currentPage == 18) {

                    // Level preview before a race. Confirming starts the race for level 0 and
                    // sends other levels through page 12 with lastKey 7; bit 0x80 returns to page
                    // 3.
                    if (animStep == 0 && animMode == 0) {
                        if (lastScreen == 14) {
                            ensureSheet(21);
                            ensureSheet(22);
                        }

                        setTexts(getText(3), getText(4));
                        exitFlag = 1;
                    }
                    hintValue = 6;
                    if (animMode == 1) {
                        if ((newKeys & 0x10) != 0) {
                            if (this.inputMode == 0) {
                                requestedPage = 0;
                            } else {
                                lastKey = 7;
                                requestedPage = 12;
                            }
                        } else if ((newKeys & 0x80) != 0) {
                            requestedPage = 3;
                        }
                    }

                    if (animMode != 2) {
                        if ((animStep == 0 && animMode == 0)) {
                            buildPanel(this.graphics, 65538 + this.inputMode, 0, hintValue,
                                    1, 166, 176);
                        }

                        drawPanel(0);

                        drawClippedSprite(88 + (
                                        drawPos[0] - hudValues[0]), (199 + drawPos[1] + hudImages[0].getHeight()) / 2 + (
                                        drawPos[1] - hudValues[1]), 0x150001,
                                this.graphics, screenGraphics);
                        drawClippedSprite(bestScores[this.inputMode * 2] + 88 + (drawPos[0] - hudValues[0]) - 49,
                                bestScores[this.inputMode
                                        * 2 + 1] + (199 + drawPos[1] + hudImages[0].getHeight()) / 2 -
                                        58 + (drawPos[1] -
                                        hudValues[1]), 0x150002, this.graphics, screenGraphics);
                    }
                } else if (currentPage == 20) {
                    // Career standings. On entry from page 14 the finished race is booked:
                    // bumpCount under 7 goes into bestBonus, a better or first time becomes the
                    // level record, the time is added to bonus, and every rival's total grows.
                    if (animStep == 0 && animMode == 0 && !appStarted) {

                        if (lastScreen == 14) {
                            ensureSheet(21);
                            ensureSheet(22);
                            if (bumpCount < 7) {
                                this.bestBonus = (byte) bumpCount;
                            }
                            if (raceTime < bestScores2[this.inputMode]
                                    || bestScores2[this.inputMode] == -1) {
                                bestScores2[this.inputMode] = raceTime;
                                for (int i = 0; i < 3; ++i) {
                                    this.bestNames[this.inputMode][i] = this.charBuffer[i];
                                }
                                saveScores();
                            }

                            this.bonus += raceTime;
                            // Rival i adds the level's first bestTimes value, plus i sevenths of
                            // the gap to the second, plus 0 to 15 at random. With 100 and 170,
                            // rival 0 gets 100 to 115 and rival 8 gets 180 to 195.
                            for (int i = 0; i < 9; ++i) {
                                nameOffsets[i] += bestTimes[this.inputMode << 1] +
                                        i *
                                                (bestTimes[(this.inputMode << 1) + 1] - bestTimes[this.inputMode << 1])
                                        /
                                        7 + Math.abs(menuRandom.nextInt() % 16);
                            }

                            // The career moves on to the next level, raising highRow and flag when
                            // it passes them.
                            inputMode++;
                            if (this.highRow < this.inputMode) {
                                this.highRow = this.inputMode;
                            }
                            if (this.flag < this.inputMode) {
                                this.flag = this.inputMode;
                            }
                            saveScores();
                            saveProgress();
                        }

                        this.inputSlot = getLevelIndex();
                        hudY[currentPage] = this.inputSlot + 1;
                        menuItems[0] = (new StringBuffer()).append(getText(65563));
                        int pos = 0;
                        for (int i = 1; i <= 9; i++) {

                            if (i == this.inputSlot + 1) {
                                menuItems[i] = (new StringBuffer()).append(i).append(" - ").append(this.charBuffer).append(" ");
                                appendTime(bonus, i);
                                menuItems[i + 1] = (new StringBuffer()).append(i + 1).append(" - ").append(this.cardLabels[i - 1]).append(" ");
                                appendTime(nameOffsets[i - 1], i + 1);
                                pos = 1;
                            } else {
                                if (this.inputSlot == 9 && i == 9) {
                                    menuItems[i] = (new StringBuffer()).append(i).append(" - ").append(this.cardLabels[i - 1]).append(" ");
                                    appendTime(nameOffsets[i - 1], i);
                                    menuItems[i + 1] = (new StringBuffer()).append(i + 1).append(" - ").append(this.charBuffer).append(" ");
                                    appendTime(bonus, i + 1);
                                    pos = 1;
                                } else {
                                    menuItems[i + pos] = (new StringBuffer()).append(i + pos).append(" - ").append(this.cardLabels[i - 1]).append(" ");
                                    appendTime(nameOffsets[i - 1], i + pos);
                                }
                            }
                        }
                    }
                    // The list has 11 items, header included. Its return value is not used; the
                    // keys are read from newKeys below.
                    drawMenuSelection(this.graphics, getWordList(19), 0, 11, 1);
                    if (lastScreen == 14) {
                        if (animStep == 0 && animMode == 0) {
                            setTexts(getText(3), null);
                        }
                        if ((newKeys & 0x10) != 0) {
                            // After the twelfth level the career ends: page 15 is shown with
                            // lastKey 3 when inputSlot is 0 and 2 otherwise, and a fresh career
                            // with new rivals is set up and saved. Before that point, confirming
                            // goes to page 19.
                            if (this.inputMode == 12) {
                                if (inputSlot == 0) {
                                    lastKey = 3;
                                } else {
                                    lastKey = 2;
                                }
                                requestedPage = 15;
                                bestBonus = 0;
                                highRow = 0;
                                inputMode = 0;
                                inputSlot = 1;
                                bonus = 0;
                                menuRandom.setSeed(System.currentTimeMillis());
                                for (int i = 0; i < 9; ++i) {
                                    nameOffsets[i] = 0;
                                    int slot;
                                    for (slot = Math.abs(menuRandom.nextInt() % 20);
                                         defaultInitials[slot][1] == '-'; slot =
                                                  Math.abs(menuRandom.nextInt() % 20)) {
                                    }
                                    for (int j = 0; j < 3; ++j) {
                                        cardLabels[i][j] = defaultInitials[slot][j];
                                    }
                                    defaultInitials[slot][1] = '-'; // mark as taken
                                }
                                for (int i = 0; i < 20; ++i) {
                                    defaultInitials[i][1] = '.'; // clear the marks
                                }
                                saveProgress();
                            } else {
                                requestedPage = 19;
                            }
                        }
                    } else if (lastScreen == 12) {
                        if ((animStep == 0 && animMode == 0)) {
                            setTexts(null, getText(4));
                        }
                        // Reached from page 12, bit 0x80 returns there with lastKey 7.
                        if ((newKeys & 0x80) != 0) {
                            lastKey = 7;
                            requestedPage = 12;
                        }
                    }
                } else if (currentPage == 15) {
                    // Text page: lastKey is the start index into word list 5. Leaving goes to page
                    // 3 for lastKey 2 or 3 and to page 17 otherwise.
                    if (animStep == 0 && animMode == 0) {
                        setTexts(getText(3), null);
                    }

                    int choice = drawMenuSelection(this.graphics, getWordList(5),
                            this.lastKey, 1, 1);
                    if (choice == 0 || (newKeys & 0x10) != 0) {
                        if (lastKey == 2) {
                            requestedPage = 3;
                        } else if (lastKey == 3) {
                            requestedPage = 3;
                        } else {
                            requestedPage = 17;
                        }
                    }
                } else if (currentPage == 16) {
                    // Picture page; bit 0x10 returns to page 3.
                    if (animStep == 0 && animMode == 0) {
                        setTexts(getText(3), null);
                        drawClippedSprite(88, 110, 0x160000, this.graphics, screenGraphics);
                    }

                    if ((newKeys & 0x10) != 0) {
                        requestedPage = 3;
                    }
                } else if (currentPage == 7) {
                    // Options: 0 leads to page 10, 1 to page 9, 2 to page 4, and back to page 3.
                    if (animStep == 0 && animMode == 0) {
                        setTexts(getText(3), getText(4));
                    }

                    int choice = drawMenuSelection(this.graphics, getWordList(2), 0,
                            getWordList(2).length, 1);
                    if (choice == -1) {
                        requestedPage = 3;
                    } else if (choice == 0) {
                        requestedPage = 10;
                    } else if (choice == 1) {
                        requestedPage = 9;
                    } else if (choice == 2) {
                        requestedPage = 4;
                    }
                } else if (currentPage == 5) {
                    // Topic list: choice c stores 8 + c in fillOffset, the word list that page 6
                    // then shows.
                    if (animStep == 0 && animMode == 0) {
                        setTexts(getText(3), getText(4));
                    }

                    int choice = drawMenuSelection(this.graphics, getWordList(1), 0,
                            getWordList(1).length, 1);
                    if (choice == -1) {
                        requestedPage = 3;
                    } else if ((choice & 0x80) == 0) {
                        fillOffset = (8 + (choice & 0x7F));
                        requestedPage = 6;
                    }

                } else if (currentPage == 9) {
                    // The stored focus starts at currentChoice, and a pick copies focusIndex into
                    // it before saving.
                    if (animStep == 0 && animMode == 0) {
                        setTexts(getText(3), getText(4));

                        hudY[9] = this.currentChoice;
                    }

                    int choice = drawMenuSelection(this.graphics, getWordList(13), 0,
                            getWordList(13).length, 1);
                    if (choice == -1) {
                        requestedPage = 7;
                    } else if ((choice & 0x80) == 0) {
                        currentChoice = focusIndex;
                        requestedPage = 7;
                        saveSettings();
                    }
                } else if (currentPage == 6 || currentPage == 4) {
                    // Pages 4 and 6 show the single word list fillOffset, and page 4 always uses
                    // list 10. Back returns to page 7 from page 4 and to page 5 from page 6.
                    if (animStep == 0 && animMode == 0) {
                        if (currentPage == 4) {
                            fillOffset = 10;
                        } else {
                            setTexts(getText(3), getText(4));
                        }
                    }

                    if (drawMenuSelection(this.graphics, getWordList(fillOffset), 0, 1, 1)
                            == -1) {
                        if (currentPage == 4) {
                            requestedPage = 7;
                        } else {
                            requestedPage = 5;
                        }
                    }
                }
                // While leaving, bounce halves each frame, for example 12, 6, 3, 1, 0.
                if (animMode == 2) {
                    this.bounce >>= 1;

                    if (animStep == 5) { // switch to the next screen
                        this.bounce = 0;
                        this.exitFlag = 0;
                        // lastScreen records the page that was left. The animStep reset here is
                        // raised to 1 by the end-of-frame increment, but the page change seen next
                        // frame zeroes frameIndex, and the first-frame code then sets animStep
                        // back to 0.
                        this.lastScreen = currentPage;
                        this.currentPage = requestedPage;
                        animStep = 0;
                        animMode = 0;
                        this.hintCount = 0;
                        // Java's % keeps the sign of the dividend, so the negation maps the result
                        // into 0 to 3.
                        this.keyRepeat = this.random.nextInt() % 4;
                        if (this.keyRepeat < 0) {
                            this.keyRepeat = -this.keyRepeat;
                        }
                    }
                }

                // soft key labels
                if ((this.drawFlags & 0x200) == 0 && (animStep == 0 || animStep == 1)) {
                    // Labels are drawn only on a page's first two steps, on a white band over rows
                    // 199 to 219. Font 0, 0, 8 is the system face, plain style, small size.
                    // logBuffer is right-aligned at x 174 (anchor 24, RIGHT | TOP) and text is
                    // left-aligned at x 2 (anchor 20, LEFT | TOP).
                    if (this.logBuffer != null || this.text != null) {
                        this.graphics.setColor(0xFFFFFF);
                        this.graphics.setClip(0, 199, 176, 220);
                        this.graphics.fillRect(0, 199, 176, 21);
                        this.graphics.setColor(0);

                        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        this.graphics.setFont(font);
                    }
                    if (this.logBuffer != null) {
                        this.graphics.drawString(this.logBuffer.toString(), 174, 201, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (this.text != null) {
                        this.graphics.drawString(this.text.toString(), 2, 201, Graphics.TOP | Graphics.LEFT);
                    }
                }

                animStep++;
                if (currentPage == 0) { // racing game state
                    // Switching to the race releases the menu sheets and panels and stops the
                    // music. Unless resuming from page 14, the background is drawn once,
                    // prevScreen is set to 0 so no page change is seen next frame, runStage is
                    // called for level inputMode with -1, and frameIndex -1 becomes 0.
                    drawFlags = 0x400;
                    this.graphics.setClip(0, 0, 176, 220);
                    setViewport(0, 0, 176, 220);
                    if (lastScreen != 14) {
                        this.graphics.setColor(0xF7E28F);
                        this.graphics.fillRect(0, 0, 176, 220);

                        drawClippedSprite(88, 110, 0x160000, this.graphics, screenGraphics);
                        drawClippedSprite(88, 2, 0x150004, this.graphics, screenGraphics);
                        setTexts(null, null);
                    }

                    stopCurrentPlayer(0);
                    clearPanels();
                    releaseSheet(19);
                    releaseSheet(20);
                    releaseSheet(21);
                    releaseSheet(22);
                    if (lastScreen != 14) {
                        prevScreen = 0;
                        runStage(inputMode, 0, -1);
                        frameIndex = -1;
                    }
                } else {
                    if (requestedPage != currentPage) { // exit current state
                        // The focus is kept in hudY for this page, and mode 2 is entered only
                        // once, so animStep keeps counting towards 5.
                        hudY[currentPage] = focusIndex;
                        if (animMode != 2) {
                            animMode = 2;
                            animStep = 0;
                        }
                    } else if (focusIndex != lastHighlight) {
                        lastHighlight = focusIndex;
                    }
                }
            } else // currentPage == 0
            {
                activeKeyMap = defaultKeyMap;

                // pendingState -1 means the stage is ready and the race runs; otherwise the stage
                // is still loading, step by step below.
                if (pendingState == -1) {
                    if (appStarted) {
                        setTexts(getText(0), null);
                    }
                    delay = 100;
                    // Bit 0x80 opens page 14. Both page fields change together, so the next frame
                    // runs page 14 directly.
                    if ((newKeys & 0x80) != 0) {
                        currentPage = 14;
                        requestedPage = 14;
                    }
                    updatePhysics();
                    // Positions wrap at 131072, and the camera's target sits 2560 behind
                    // carState[2]. When the forward gap is above topSpeed and below 24576, the
                    // camera moves topSpeed plus a quarter of the rest; topSpeed 300 and gap
                    // 1500 give a step of 600. In every other case it jumps straight to the
                    // target.
                    int prevAngle = this.cameraAngle;
                    int targetAngle = this.carState[2] - 2560;
                    if (targetAngle < 0) {
                        targetAngle += 131072;
                    }
                    int angleDiff = targetAngle - this.cameraAngle;
                    if (angleDiff < 0) {
                        angleDiff += 131072;
                    }
                    // the camera lags behind the car
                    if (angleDiff > this.topSpeed && angleDiff < 24576) {
                        targetAngle = this.cameraAngle
                                + this.topSpeed
                                + (angleDiff - this.topSpeed) / 4;
                    }
                    this.cameraPos = this.carState[0] >> 1;
                    this.cameraAngle = (targetAngle + 131072) % 131072;
                    this.bonusCount = this.carState[5];
                    // Forward step with wrap-around: going from 131000 to 100 gives 100 + 72 =
                    // 172. itemIndex sums these steps.
                    int deltaAngle = this.cameraAngle - prevAngle;
                    if (deltaAngle < 0) {
                        deltaAngle = this.cameraAngle + (131072 - prevAngle);
                    }
                    this.itemIndex += deltaAngle;
                    int nearStep = 1;
                    int midStep = 2;
                    int farStep = 3;
                    int farthestStep = 4;
                    // colorTable is cleared so that rows no sample reaches stay 0 and are
                    // interpolated later.
                    int row = 0;
                    while (row < 220) {
                        this.colorTable[row++] = 0;
                    }
                    // firstVisibleIndex starts one past the last row so the first sample is always
                    // accepted; animStep2 and bufferSize start there too.
                    this.firstVisibleIndex = 221;
                    this.nearLimit = 106;
                    this.animStep2 = this.bufferSize = this.firstVisibleIndex;
                    // Hill height at the camera: waveTable at its place within the 256 block,
                    // times the amplitude of its half, >> 4. Samples are measured against 54 minus
                    // this value.
                    this.baseHeight = 54 - (this.waveTable[this.cameraAngle >> 8 & 0xFF]
                            * this.amplitudeTable[(this.cameraAngle >> 16) % 2] >> 4);
                    // Segments 0 to 511 form two halves of 256, each with its own slope and
                    // amplitude. flatDistance counts the samples left in the camera's half.
                    // levelCount and areaOffset are the rate and offset reached at that boundary;
                    // areaOffset is the sum slope * 1 + ... + slope * flatDistance.
                    int segment = this.cameraAngle >> 8;
                    this.flatDistance = 256 - (segment & 0xFF);
                    this.levelCount = this.flatDistance * this.slopeTable[(segment >> 8) % 2];
                    this.areaOffset = (this.flatDistance + 1)
                            * (this.flatDistance * this.slopeTable[(segment >> 8) % 2]) >> 1;
                    int sample = 0;
                    int sampleInRange = 0;
                    // project road samples to screen rows, with coarser steps further away
                    for (; sample < 24; sample += nearStep) {
                        // Each sample's row is 220 - sample * height / (sample + 16). With height
                        // 54, sample 16 lands on row 193, and far samples approach row 220 -
                        // height.
                        int half = (sample + segment >> 8) % 2;
                        this.sampleHeight = (this.waveTable[sample + segment & 0xFF] * this.amplitudeTable[half] >> 4)
                                + this.baseHeight;
                        int screenY = 220 - sample * this.sampleHeight / (sample + 16);
                        // animStep2 follows the highest row reached. The first sample that drops
                        // back below it, hidden behind a rise, sets it to -10000, so bufferSize
                        // and nearLimit keep the last rising point.
                        if (screenY < this.animStep2) {
                            this.animStep2 = screenY;
                            this.bufferSize = screenY;
                            this.nearLimit = sample;
                        } else if (screenY > this.animStep2) {
                            this.animStep2 = -10000;
                        }
                        // Only samples higher than every earlier one are written, which hides road
                        // behind hills. depth is the lateral shift from the accumulated slope:
                        // slope 4 at sample 10 gives 11 * 40 >> 1 = 220. Past flatDistance it
                        // continues from areaOffset and levelCount, using the next half's slope.
                        if (screenY >= 0 && this.firstVisibleIndex > screenY) {
                            int depth;
                            if (sample < this.flatDistance) {
                                depth = (sample + 1) * (sample * this.slopeTable[half]) >> 1;
                            } else {
                                depth = ((sample + 1 - this.flatDistance)
                                        * ((sample - this.flatDistance) * this.slopeTable[half]) >> 1)
                                        + this.areaOffset + this.levelCount * (sample - this.flatDistance);
                            }
                            this.firstVisibleIndex = screenY;
                            // Road width shrinks with distance: barWidth at sample 0, half of it
                            // at sample 16. The left edge is the screen centre 88, shifted by
                            // depth >> 10 and cameraPos >> 8, minus half the width.
                            this.colorTable[screenY] = this.barWidth * 16 / (sample + 16);
                            this.animTable[screenY] = 88
                                    + ((depth >> 10) - (this.cameraPos >> 8) - (this.colorTable[screenY] >> 1));
                            this.amplitudes[screenY] = sample + segment;
                        }
                    }
                    // Same projection with step 2 for samples 24 to 35. The later loops use step 3
                    // (36 to 47) and step 4 (48 to 92), so far road costs fewer samples.
                    for (; sample < 36; sample += midStep) {
                        int half = (sample + segment >> 8) % 2;
                        this.sampleHeight = (this.waveTable[sample + segment & 0xFF] * this.amplitudeTable[half] >> 4)
                                + this.baseHeight;
                        int screenY = 220 - sample * this.sampleHeight / (sample + 16);
                        if (screenY < this.animStep2) {
                            this.animStep2 = screenY;
                            this.bufferSize = screenY;
                            this.nearLimit = sample;
                        } else if (screenY > this.animStep2) {
                            this.animStep2 = -10000;
                        }
                        if (screenY >= 0 && this.firstVisibleIndex > screenY) {
                            int depth;
                            if (sample < this.flatDistance) {
                                depth = (sample + 1) * (sample * this.slopeTable[half]) >> 1;
                            } else {
                                depth = ((sample + 1 - this.flatDistance)
                                        * ((sample - this.flatDistance) * this.slopeTable[half]) >> 1)
                                        + this.areaOffset + this.levelCount * (sample - this.flatDistance);
                            }
                            this.firstVisibleIndex = screenY;
                            this.colorTable[screenY] = this.barWidth * 16 / (sample + 16);
                            this.animTable[screenY] = 88
                                    + ((depth >> 10) - (this.cameraPos >> 8) - (this.colorTable[screenY] >> 1));
                            this.amplitudes[screenY] = sample + segment;
                        }
                    }
                    for (; sample < 48; sample += farStep) {
                        int half = (sample + segment >> 8) % 2;
                        this.sampleHeight = (this.waveTable[sample + segment & 0xFF] * this.amplitudeTable[half] >> 4)
                                + this.baseHeight;
                        int screenY = 220 - sample * this.sampleHeight / (sample + 16);
                        if (screenY < this.animStep2) {
                            this.animStep2 = screenY;
                            this.bufferSize = screenY;
                            this.nearLimit = sample;
                        } else if (screenY > this.animStep2) {
                            this.animStep2 = -10000;
                        }
                        if (screenY >= 0 && this.firstVisibleIndex > screenY) {
                            int depth;
                            if (sample < this.flatDistance) {
                                depth = (sample + 1) * (sample * this.slopeTable[half]) >> 1;
                            } else {
                                depth = ((sample + 1 - this.flatDistance)
                                        * ((sample - this.flatDistance) * this.slopeTable[half]) >> 1)
                                        + this.areaOffset + this.levelCount * (sample - this.flatDistance);
                            }
                            this.firstVisibleIndex = screenY;
                            this.colorTable[screenY] = this.barWidth * 16 / (sample + 16);
                            this.animTable[screenY] = 88
                                    + ((depth >> 10) - (this.cameraPos >> 8) - (this.colorTable[screenY] >> 1));
                            this.amplitudes[screenY] = sample + segment;
                        }
                    }
                    for (; sample < 96; sample += farthestStep) {
                        int half = (sample + segment >> 8) % 2;
                        this.sampleHeight = (this.waveTable[sample + segment & 0xFF] * this.amplitudeTable[half] >> 4)
                                + this.baseHeight;
                        int screenY = 220 - sample * this.sampleHeight / (sample + 16);
                        if (screenY < this.animStep2) {
                            this.animStep2 = screenY;
                            this.bufferSize = screenY;
                            this.nearLimit = sample;
                        } else if (screenY > this.animStep2) {
                            this.animStep2 = -10000;
                        }
                        if (screenY >= 0 && this.firstVisibleIndex > screenY) {
                            int depth;
                            if (sample < this.flatDistance) {
                                depth = (sample + 1) * (sample * this.slopeTable[half]) >> 1;
                            } else {
                                depth = ((sample + 1 - this.flatDistance)
                                        * ((sample - this.flatDistance) * this.slopeTable[half]) >> 1)
                                        + this.areaOffset + this.levelCount * (sample - this.flatDistance);
                            }
                            this.firstVisibleIndex = screenY;
                            this.colorTable[screenY] = this.barWidth * 16 / (sample + 16);
                            this.animTable[screenY] = 88
                                    + ((depth >> 10) - (this.cameraPos >> 8) - (this.colorTable[screenY] >> 1));
                            this.amplitudes[screenY] = sample + segment;
                        }
                    }

                    // the farthest sample gives the horizon line
                    int lastSample = 95;
                    int lastHalf = (lastSample + segment >> 8) % 2;
                    this.sampleHeight = (this.waveTable[lastSample + segment & 0xFF] * this.amplitudeTable[lastHalf] >> 4)
                            + this.baseHeight;
                    // Sample 95 is projected after the loops, whose last sample is 92. Its row
                    // becomes energyValue even when it is hidden.
                    int result = 220 - lastSample * this.sampleHeight / (lastSample + 16);
                    if (result < this.animStep2) {
                        this.animStep2 = result;
                        this.bufferSize = result;
                        this.nearLimit = lastSample;
                    } else if (result > this.animStep2) {
                        this.animStep2 = -10000;
                    }
                    if (result >= 0 && this.firstVisibleIndex > result) {
                        int depth;
                        if (lastSample < this.flatDistance) {
                            depth = (lastSample + 1) * (lastSample * this.slopeTable[lastHalf]) >> 1;
                        } else {
                            depth = ((lastSample + 1 - this.flatDistance)
                                    * ((lastSample - this.flatDistance) * this.slopeTable[lastHalf]) >> 1)
                                    + this.areaOffset + this.levelCount * (lastSample - this.flatDistance);
                        }
                        this.firstVisibleIndex = result;
                        this.colorTable[result] = this.barWidth * 16 / (lastSample + 16);
                        this.animTable[result] = 88
                                + ((depth >> 10) - (this.cameraPos >> 8) - (this.colorTable[result] >> 1));
                        this.amplitudes[result] = lastSample + segment;
                    }
                    this.energyValue = result;

                    // fill the rows between projected samples by interpolation
                    for (int yy = this.firstVisibleIndex; yy < 220; yy++) {
                        // A run of zero rows is filled linearly from the row above it to endY.
                        // Rows 150 and 154 with widths 40 and 48 give 42, 44, 46 for rows 151 to
                        // 153, with sampleHeight reused as the divisor 4.
                        if (this.colorTable[yy] == 0) {
                            int endY;
                            for (endY = yy + 1; endY < 220 && this.colorTable[endY] == 0; endY++) {
                            }
                            this.sampleHeight = endY - yy + 1;
                            int deltaColor = this.colorTable[endY] - this.colorTable[yy - 1];
                            int startColor = this.colorTable[yy - 1];
                            int deltaY = this.animTable[endY] - this.animTable[yy - 1];
                            int deltaDist = this.amplitudes[endY] - this.amplitudes[yy - 1];
                            int startYValue = this.animTable[yy - 1];
                            int startDist = this.amplitudes[yy - 1];

                            int rel = 1;
                            int i = yy;
                            while (i < endY) {
                                this.amplitudes[i] = startDist + deltaDist * rel / this.sampleHeight;
                                this.animTable[i] = startYValue + deltaY * rel / this.sampleHeight;
                                this.colorTable[i] = startColor + deltaColor * rel / this.sampleHeight;
                                i++;
                                rel++;
                            }

                            // The outer loop resumes at endY, after the filled run.
                            yy = i - 1;
                        }
                    }
                    // The background layers scroll by carState[3] each frame.
                    this.scrollOffset -= this.carState[3];

                    // rows hidden by an active object of type 7
                    this.clipStart = 220;
                    this.bottomLine = -1;
                    // Row positions fall from the horizon down to row 219. The first scan
                    // therefore finds the first row at or nearer than the object's far end, and
                    // the second finds the first row nearer than its start; rows from clipStart to
                    // bottomLine are skipped. The +512 test repeats this one wrap further on,
                    // since row positions can exceed 511.
                    for (int i = 0; i < this.commands.length; i += 2) {
                        if ((this.commands[i + 1] & 0xFF) != 0 && this.commandTimers[i >> 1] - this.distance <= 0
                                && (this.commands[i + 1] & 0xFF0000) == 0x70000) {
                            int obX = this.commands[i];
                            int obRadius = this.commands[i + 1] & 0xFF;
                            if (obX < this.amplitudes[this.firstVisibleIndex]
                                    && obX + obRadius > this.amplitudes[219]) {
                                int bl;
                                for (bl = this.firstVisibleIndex; bl < 220 && this.amplitudes[bl] > obX + obRadius; bl++) {
                                }
                                this.clipStart = bl;
                                for (; bl < 220 && this.amplitudes[bl] >= obX; bl++) {
                                }
                                this.bottomLine = bl;
                            } else if (obX + 512 < this.amplitudes[this.firstVisibleIndex]
                                    && obX + obRadius + 512 > this.amplitudes[219]) {
                                int el;
                                for (el = this.firstVisibleIndex; el < 220 && this.amplitudes[el] > obX + obRadius + 512; el++) {
                                }
                                this.clipStart = el;
                                for (; el < 220 && this.amplitudes[el] >= obX + 512; el++) {
                                }
                                this.bottomLine = el;
                            }
                        }
                    }

                    // sky and three parallax layers
                    this.graphics.setColor(this.fillColor);
                    // The sky fills down to the top of the far layer. Each layer is drawn three
                    // times, 176 apart, because % keeps the sign and gives offsets from -175 to
                    // 175. Shifts of 10, 9 and 8 bits make the farther layers scroll at a quarter
                    // and half the speed of the near one.
                    this.graphics.fillRect(0, 0, 176, this.energyValue - (this.desnivel + getFrame(this.skySheet)));
                    drawClippedSprite(-176 + (this.scrollOffset >> 10) % 176, this.energyValue - this.desnivel,
                            this.skySheet, this.graphics, screenGraphics);
                    drawClippedSprite((this.scrollOffset >> 10) % 176, this.energyValue - this.desnivel,
                            this.skySheet, this.graphics, screenGraphics);
                    drawClippedSprite(176 + (this.scrollOffset >> 10) % 176, this.energyValue - this.desnivel,
                            this.skySheet, this.graphics, screenGraphics);
                    drawClippedSprite(-176 + (this.scrollOffset >> 9) % 176, this.energyValue - this.desnivel,
                            this.midSheet, this.graphics, screenGraphics);
                    drawClippedSprite((this.scrollOffset >> 9) % 176, this.energyValue - this.desnivel,
                            this.midSheet, this.graphics, screenGraphics);
                    drawClippedSprite(176 + (this.scrollOffset >> 9) % 176, this.energyValue - this.desnivel,
                            this.midSheet, this.graphics, screenGraphics);
                    drawClippedSprite(-176 + (this.scrollOffset >> 8) % 176, this.energyValue - this.layerOffsetC,
                            this.nearSheet, this.graphics, screenGraphics);
                    drawClippedSprite((this.scrollOffset >> 8) % 176, this.energyValue - this.layerOffsetC,
                            this.nearSheet, this.graphics, screenGraphics);
                    drawClippedSprite(176 + (this.scrollOffset >> 8) % 176, this.energyValue - this.layerOffsetC,
                            this.nearSheet, this.graphics, screenGraphics);

                    // road rows, drawn block by block of 256 distance units
                    int blockStart = this.amplitudes[this.firstVisibleIndex] & ~0xFF;
                    // blockStart tracks the 256-unit block of the rows gathered so far. When a row
                    // enters another block, or the bottom is passed (imgUnloaded set, curRow
                    // stepped back to 219), rows yy up to the current row are drawn.
                    int yy = this.firstVisibleIndex;
                    int imgUnloaded = 0;
                    int curRow = this.firstVisibleIndex;
                    while (imgUnloaded == 0) {
                        if (curRow >= 220) {
                            curRow--;
                            imgUnloaded = 1;
                        }
                        if (imgUnloaded != 0 || blockStart != (this.amplitudes[curRow] & ~0xFF)) {
                            for (int i = yy; i < curRow + imgUnloaded; i++) {
                                if (i < this.clipStart || i > this.bottomLine) {
                                    // Seeding with the row's position gives each track position
                                    // the same jitter every frame, so the texture stays put as the
                                    // road moves. tilt is -9 to 9, scaled by the row's share of
                                    // barWidth. shade repeats relDepth >> 1 in all three colour
                                    // bytes.
                                    this.random.setSeed(this.amplitudes[i] / 2);
                                    int tilt = this.random.nextInt() % 10 * this.colorTable[i] / this.barWidth;
                                    int relDepth = this.amplitudes[i] - (this.cameraAngle >> 8);
                                    int shade = relDepth >> 1 << 16 | relDepth >> 1 << 8 | relDepth >> 1;
                                    int xMin = this.animTable[i] + tilt;
                                    int span = this.colorTable[i];
                                    this.graphics.setColor(this.roadColor + shade);
                                    this.graphics.drawLine(xMin, i, xMin + span, i);
                                    this.graphics.setColor(this.vergeColor + shade);
                                    this.graphics.drawLine(0, i, xMin, i);
                                    this.graphics.drawLine(xMin + span, i, 176, i);
                                    // Positions with bit 2 clear, four in every eight, get a
                                    // darker dash of length span >> 6 at a random place across the
                                    // road.
                                    if ((this.amplitudes[i] & 4) == 0) {
                                        this.graphics.setColor(this.roadColor + shade - 0x202020);
                                        int holeX = Math.abs(this.random.nextInt()) % this.barWidth * span / this.barWidth;
                                        this.graphics.drawLine(xMin + holeX, i, xMin + holeX + (span >> 6), i);
                                    }
                                }
                            }
                            blockStart = this.amplitudes[curRow] & ~0xFF;
                            yy = curRow;
                        }
                        curRow++;
                    }
                    render();
                    // prepareChannel gets the half other than the camera's and the scroll sum.
                    prepareChannel(((this.cameraAngle >> 16) + 1) % 2, (this.itemIndex >> 8) + 256);

                    // Start lights by race frame: one lamp at frames 0 to 4, then two, then three,
                    // then four of sprite 0 at frames 15 to 19. The 0x4 bit of carState[7] plays
                    // sound 2 once and is then cleared.
                    if (this.distance < 5) {
                        drawClippedSprite(88, 110, 1, this.graphics, screenGraphics);
                    } else if (this.distance < 10) {
                        drawClippedSprite(78, 110, 1, this.graphics, screenGraphics);
                        drawClippedSprite(98, 110, 1, this.graphics, screenGraphics);
                    } else if (this.distance < 15) {
                        drawClippedSprite(67, 110, 1, this.graphics, screenGraphics);
                        drawClippedSprite(88, 110, 1, this.graphics, screenGraphics);
                        drawClippedSprite(109, 110, 1, this.graphics, screenGraphics);
                    } else if (this.distance < 20) {
                        drawClippedSprite(58, 110, 0, this.graphics, screenGraphics);
                        drawClippedSprite(78, 110, 0, this.graphics, screenGraphics);
                        drawClippedSprite(98, 110, 0, this.graphics, screenGraphics);
                        drawClippedSprite(118, 110, 0, this.graphics, screenGraphics);
                        if ((this.carState[7] & 0x4) != 0) {
                            playSound(2, 0, this.currentChoice, 1);
                        }
                        this.carState[7] &= ~4;
                    }

                    drawClippedSprite(2, 2, 2, this.graphics, screenGraphics);

                    // Left gauge from bumpCount, 3 pixels per bump up to 20. bumpCount 4 gives val
                    // 12, drawn at y 10 with 20 - val = 8 and val = 12 as its last arguments.
                    int val = this.bumpCount * 3;
                    if (val > 20) {
                        val = 20;
                    }

                    drawSpriteClipped(2, 22 - val, 3, this.graphics, screenGraphics, 0, 20 - val, 8,
                            val);

                    // From 6 bumps the gauge flashes, two frames on and two off, and a warning
                    // sound plays every 64 frames while raceOutcome is 0.
                    if (this.bumpCount >= 6) {
                        if ((frameIndex & 2) == 0) {
                            drawClippedSprite(2, 2, 4, this.graphics, screenGraphics);
                        }
                        if ((frameIndex & 63) == 0 && this.raceOutcome == 0) {
                            playSound(1, 0, this.currentChoice, 1);
                        }
                    }

                    drawClippedSprite(174, 2, 5, this.graphics, screenGraphics);

                    // The right gauge is carState[14] out of carState[15] in 23 steps; 30 of 120
                    // gives 5. Below a sixth it flashes and warns like the left gauge.
                    int spriteValue = this.carState[14] * 23 / this.carState[15];

                    drawSpriteClipped(174, 25 - spriteValue, 6, this.graphics, screenGraphics, 0, 23 - spriteValue, 14, spriteValue);

                    if (this.carState[14] < this.carState[15] / 6) {
                        if ((frameIndex & 2) == 0) {
                            drawClippedSprite(174, 2, 7, this.graphics, screenGraphics);
                        }
                        if ((frameIndex & 63) == 0 && this.raceOutcome == 0) {
                            playSound(1, 0, this.currentChoice, 1);
                        }
                    }

                    drawClippedSprite(88, 2, 8, this.graphics, screenGraphics);
                    drawClippedSprite(2, 34, 9, this.graphics, screenGraphics);

                    // Speed bar in steps of 5, reaching 35 pixels when carState[5] equals
                    // topSpeed; half of topSpeed gives 3 * 5 = 15.
                    int speedBar = 5 * (this.carState[5] * 7 / this.topSpeed);

                    drawSpriteClipped(2, 34, 10, this.graphics, screenGraphics, 0, 0, speedBar, 9);

                    // elapsed time as m:ss
                    int minutes = raceTime / 180;
                    // raceTime counts 3 per second, so 500 gives 2 minutes and 140 / 3 = 46
                    // seconds. Digits are drawn right to left from x 166 in steps of 7 as sprite
                    // 11 + digit, with sprite 23 between minutes and seconds, and the tens of
                    // minutes are left out when 0.
                    int seconds = raceTime % 180 / 3;

                    int posX = 166;
                    int posY = 34;

                    drawClippedSprite(posX, posY, 11 + seconds % 10, this.graphics, screenGraphics);
                    posX -= 7;
                    drawClippedSprite(posX, posY, 11 + seconds / 10, this.graphics, screenGraphics);
                    posX -= 7;
                    drawClippedSprite(posX, posY, 23, this.graphics, screenGraphics);
                    posX -= 7;
                    drawClippedSprite(posX, posY, 11 + minutes % 10, this.graphics, screenGraphics);
                    posX -= 7;

                    int digit = minutes / 10;

                    if (digit != 0) {
                        drawClippedSprite(posX, posY, 11 + digit, this.graphics, screenGraphics);
                    }

                    // Bit 0x100 of carState[7] picks sprite 24 or 25; carState[16] offsets sprite
                    // 12.
                    if ((this.carState[7] & 0x0100) != 0) {
                        drawClippedSprite(2, 195, 24, this.graphics, screenGraphics);
                    } else {
                        drawClippedSprite(2, 195, 25, this.graphics, screenGraphics);
                    }
                    drawClippedSprite(16, 201, 12 + this.carState[16], this.graphics, screenGraphics);

                    // warning signs for the road ahead
                    int curve = 0;
                    int angle = 0;
                    int hill = 0;
                    int type = 0;
                    // Signs look ahead by carState[5] >> 4 positions, at most 239, and read the
                    // amplitude and slope of the half found there. Amplitude above 8 sets 0x1
                    // (above 12 the curve sprite + 4). Slope above 8 sets 0x20, below -8 sets
                    // 0x10, and beyond 12 either way selects the hill sprite + 4.
                    int lookAhead = this.carState[5] >> 4;
                    if (lookAhead > 239) {
                        lookAhead = 239;
                    }
                    int index = ((this.carState[2] >> 8) + lookAhead >> 8) % 2;
                    if (this.amplitudeTable[index] > 8) {
                        type |= 1;
                    }
                    if (this.amplitudeTable[index] > 12) {
                        curve = 4;
                    }
                    if (this.slopeTable[index] > 8) {
                        type |= 0x20;
                    }
                    if (this.slopeTable[index] < -8) {
                        type |= 0x10;
                    }
                    if (this.slopeTable[index] > 12 || this.slopeTable[index] < -12) {
                        hill = 4;
                    }
                    int closestX = lookAhead;
                    // The first four objects count when they are ahead within the look-ahead, with
                    // positions wrapped by 512. The nearest type 4 object replaces the 0x1C0 bits
                    // with one for its offset: 0x100 above a quarter of barWidth, 0x40 below minus
                    // a quarter, 0x80 between. Every type 5 object adds 0x8, 0x2 or 0x4 the same
                    // way.
                    for (int i = 0; i < 4; i++) {
                        if (this.commandTimers[i] - this.distance <= 0) {
                            int obX = this.commands[(i << 1) + 0] - (this.carState[2] >> 8);
                            if (obX < -128) {
                                obX += 512;
                            }
                            if (obX > 0 && obX < lookAhead) {
                                int obZ = this.commands[(i << 1) + 1] >> 24;
                                int objectType = this.commands[(i << 1) + 1] >> 16 & 0xFF;
                                if (objectType == 4 && obX < closestX) {
                                    closestX = obX;
                                    angle = 4;
                                    int cleared = type & ~0x1C0;
                                    if (obZ > this.barWidth >> 2) {
                                        type = cleared | 0x100;
                                    } else if (obZ < -(this.barWidth >> 2)) {
                                        type = cleared | 0x40;
                                    } else {
                                        type = cleared | 0x80;
                                    }
                                } else if (objectType == 5) {
                                    if (obZ > this.barWidth >> 2) {
                                        type |= 8;
                                    } else if (obZ < -(this.barWidth >> 2)) {
                                        type |= 2;
                                    } else {
                                        type |= 4;
                                    }
                                }
                            }
                        }
                    }

                    posY = 60;
                    // Each side group has three bits; left is 0x52 = 0x40 | 0x10 | 0x02. One bit
                    // shows its sign alone, and two bits alternate every two frames, so 80 = 0x50
                    // switches between the hill and object signs. All three cycle every two frames
                    // through (frameIndex >> 1) % 3.
                    if ((type & 0x52) != 0) { // left side
                        posX = 15;
                        if ((type & 0x52) == 16) {
                            drawClippedSprite(posX, posY, 27 + hill, this.graphics, screenGraphics);
                        } else if ((type & 0x52) == 64) {
                            drawClippedSprite(posX, posY, 30 + angle, this.graphics, screenGraphics);
                        } else if ((type & 0x52) == 2) {
                            drawClippedSprite(posX, posY, 26, this.graphics, screenGraphics);
                        } else if ((type & 0x52) == 80) {
                            if ((frameIndex & 2) == 0) {
                                drawClippedSprite(posX, posY, 27 + hill, this.graphics, screenGraphics);
                            } else {
                                drawClippedSprite(posX, posY, 30 + angle, this.graphics, screenGraphics);
                            }
                        } else if ((type & 0x52) == 18) {
                            if ((frameIndex & 2) == 0) {
                                drawClippedSprite(posX, posY, 27 + hill, this.graphics, screenGraphics);
                            } else {
                                drawClippedSprite(posX, posY, 26, this.graphics, screenGraphics);
                            }
                        } else if ((type & 0x52) == 66) {
                            if ((frameIndex & 2) == 0) {
                                drawClippedSprite(posX, posY, 30 + angle, this.graphics, screenGraphics);
                            } else {
                                drawClippedSprite(posX, posY, 26, this.graphics, screenGraphics);
                            }
                        } else if ((frameIndex >> 1) % 3 == 0) {
                            drawClippedSprite(posX, posY, 27 + hill, this.graphics, screenGraphics);
                        } else if ((frameIndex >> 1) % 3 == 1) {
                            drawClippedSprite(posX, posY, 30 + angle, this.graphics, screenGraphics);
                        } else if ((frameIndex >> 1) % 3 == 2) {
                            drawClippedSprite(posX, posY, 26, this.graphics, screenGraphics);
                        }
                    }
                    // The right group 0x128 = 0x100 | 0x20 | 0x08 works like the left one, at x
                    // 159.
                    if ((type & 0x128) != 0) { // right side
                        posX = 159;
                        if ((type & 0x128) == 32) {
                            drawClippedSprite(posX, posY, 28 + hill, this.graphics, screenGraphics);
                        } else if ((type & 0x128) == 256) {
                            drawClippedSprite(posX, posY, 30 + angle, this.graphics, screenGraphics);
                        } else if ((type & 0x128) == 8) {
                            drawClippedSprite(posX, posY, 26, this.graphics, screenGraphics);
                        } else if ((type & 0x128) == 288) {
                            if ((frameIndex & 2) == 0) {
                                drawClippedSprite(posX, posY, 28 + hill, this.graphics, screenGraphics);
                            } else {
                                drawClippedSprite(posX, posY, 30 + angle, this.graphics, screenGraphics);
                            }
                        } else if ((type & 0x128) == 40) {
                            if ((frameIndex & 2) == 0) {
                                drawClippedSprite(posX, posY, 28 + hill, this.graphics, screenGraphics);
                            } else {
                                drawClippedSprite(posX, posY, 26, this.graphics, screenGraphics);
                            }
                        } else if ((type & 0x128) == 264) {
                            if ((frameIndex & 2) == 0) {
                                drawClippedSprite(posX, posY, 30 + angle, this.graphics, screenGraphics);
                            } else {
                                drawClippedSprite(posX, posY, 26, this.graphics, screenGraphics);
                            }
                        } else if ((frameIndex >> 1) % 3 == 0) {
                            drawClippedSprite(posX, posY, 28 + hill, this.graphics, screenGraphics);
                        } else if ((frameIndex >> 1) % 3 == 1) {
                            drawClippedSprite(posX, posY, 30 + angle, this.graphics, screenGraphics);
                        } else if ((frameIndex >> 1) % 3 == 2) {
                            drawClippedSprite(posX, posY, 26, this.graphics, screenGraphics);
                        }
                    }
                    // The centre group 0x85 = 0x80 | 0x04 | 0x01 is drawn at x 88, where 0x1 shows
                    // the curve sign.
                    if ((type & 0x85) != 0) { // centre
                        posX = 88;
                        if ((type & 0x85) == 128) {
                            drawClippedSprite(posX, posY, 30 + angle, this.graphics, screenGraphics);
                        } else if ((type & 0x85) == 1) {
                            drawClippedSprite(posX, posY, 29 + curve, this.graphics, screenGraphics);
                        } else if ((type & 0x85) == 4) {
                            drawClippedSprite(posX, posY, 26, this.graphics, screenGraphics);
                        } else if ((type & 0x85) == 5) {
                            if ((frameIndex & 2) == 0) {
                                drawClippedSprite(posX, posY, 29 + curve, this.graphics, screenGraphics);
                            } else {
                                drawClippedSprite(posX, posY, 26, this.graphics, screenGraphics);
                            }
                        } else if ((type & 0x85) == 132) {
                            if ((frameIndex & 2) == 0) {
                                drawClippedSprite(posX, posY, 30 + angle, this.graphics, screenGraphics);
                            } else {
                                drawClippedSprite(posX, posY, 26, this.graphics, screenGraphics);
                            }
                        } else if ((type & 0x85) == 129) {
                            if ((frameIndex & 2) == 0) {
                                drawClippedSprite(posX, posY, 29 + curve, this.graphics, screenGraphics);
                            } else {
                                drawClippedSprite(posX, posY, 30 + angle, this.graphics, screenGraphics);
                            }
                        } else if ((frameIndex >> 1) % 3 == 0) {
                            drawClippedSprite(posX, posY, 30 + angle, this.graphics, screenGraphics);
                        } else if ((frameIndex >> 1) % 3 == 1) {
                            drawClippedSprite(posX, posY, 29 + curve, this.graphics, screenGraphics);
                        } else if ((frameIndex >> 1) % 3 == 2) {
                            drawClippedSprite(posX, posY, 26, this.graphics, screenGraphics);
                        }
                    }

                    // distance counts race frames. The timer starts at frame 15, after the lights,
                    // and runs only while raceOutcome is 0.
                    this.distance++;
                    if (this.distance >= 15 && this.raceOutcome == 0) {
                        this.raceTime++;
                    }

                    // A set raceOutcome with the car stopped opens page 14, which picks its result
                    // menu from raceOutcome.
                    if (this.raceOutcome != 0 && this.carState[5] == 0) {
                        this.currentPage = 14;
                        this.requestedPage = 14;
                    }
                } else {
                    // Loading the stage takes one runStage step per frame, with the bar showing
                    // pendingState out of 9. When runStage returns the step it was given, loading
                    // is done.
                    delay = 1;
                    drawProgressBar(2, 197, 172, 21, pendingState, 9, 0xFFFFFF, 0, this.graphics);
                    int stage = runStage(this.retryCount, 0, pendingState);
                    if (stage == pendingState) {
                        pendingState = -1;
                        setTexts(getText(0), null);
                    } else {
                        pendingState = stage;
                    }
                }
            }

            // Cleared on every frame after loading, so a raised appStarted affects one frame only.
            appStarted = false;
        }
        checkVibration();
        // The Graphics references are dropped so that none is kept after the call.
        this.graphics = null;
        screenGraphics = null;
    }
}
