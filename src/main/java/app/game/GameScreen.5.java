/*
 * Draws packed sprite frames clipped to a rectangle, loads zero-terminated string blocks and word
 * tables from the D resources into three text slots, stores settings, save-game progress and high
 * scores as length-prefixed records, and builds and animates the sliding text panels. getText and
 * buildPanel pull strings through loadTextGroup, which keeps loadState and textGroups in step.
 * Each save method writes its byte length into the first four bytes, and each load method treats
 * any other stored length as "no data" and falls back to defaults. buildPanel must run for a panel
 * before drawPanel, because it fills the rest, start and size arrays that drawPanel interpolates
 * between.
 */
package app.game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Game canvas. These members cover clipped sprite drawing, lazy loading of text blocks from the
// resources, saving of settings, progress and scores, and the sliding text panels.
// Members declared elsewhere in the class that are used here:
//   public char[][] creditPairs
//   public static int readIntAt(byte[] bytes, int offset)
//   public static int writeInt(int value, byte[] bytes, int offset)
//   public int loadSheet(int sheet, int variant)
//   public int getWidthAt(int index)
//   saveRecord, loadRecord, drawWrappedText
public class GameScreen extends GameCanvas implements Runnable {

    public StringBuffer args = null;
    public Graphics graphics;
    public Graphics screenGraphics;
    public int frameCounter = 0;
    public int currentChoice = 1;
    public byte[] imageData;
    public StringBuffer[] labels;
    public short[] shortTable;
    public Player[] players;
    public int stageIndex = 0;
    public long lastTime;
    public static Font font;
    public static int panelWidth;
    public static StringBuffer[] labels2;
    public int menuIndex;
    public int[] valueTable;
    public int scrollOffset;
    public int lastFrame;
    public Random random;
    public byte[] amplitudeTable;
    public int[] colorTable;
    public int cameraPos;
    public int pageIndex;
    public byte[] keyBytes;
    public byte[] dictBytes;
    public int coinCount;
    public byte[] levelBytes;
    /**
     * The per-sheet tables below are indexed [sheet][frame], where the sheet comes from
     * levelBytes; hitData and heightsA hold width and height in their low 15 bits.
     */
    public short[][] frameData;
    public short[][] animData;
    public short[][] hitData;
    public short[][] heightsA;
    public short[][] collisionData;
    public short[][] frameIndices;
    public Image[] spriteImages;
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public byte gameMode;
    /**
     * Indexed by text group and holding the slot the group lives in, or -1 when it is not loaded;
     * entry 0 may also be -2, which asks for the startup block.
     */
    public byte[] loadState;
    public StringBuffer[][] textGroups;
    public int loadStep = 0;
    public char[] charBuffer;
    public int charCount;
    public byte inputMode = 0;
    public byte flag;
    public byte highRow;
    public byte inputSlot;
    public int bonus;
    public byte hintUsed;
    public byte bestBonus;
    public int[] bestScores2;
    public char[][] bestNames;
    public int[] nameOffsets;
    public char[][] cardLabels;
    public Random menuRandom;
    public byte currentPage = 1;
    // 0 enter, 1 wait, 2 exit
    public byte animMode = 0;
    public byte hintFlag = 0;
    public int animStep = 0;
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
    public int bounce;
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
        if (rx1 + rw2 > clipX + clipW) rw2 = clipX + clipW - rx1;
        if (ry1 + rh2 > clipY + clipH) rh2 = clipY + clipH - ry1;
        if (rx1 < clipX) {rw2 -= clipX - rx1;rx1 = clipX;}
        if (ry1 < clipY) {rh2 -= clipY - ry1;ry1 = clipY;}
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
        if (loadState[loadStep] != -1) {
            loadTextGroup(loadStep, loadState[loadStep]);
        }
        if (loadStep == 0 && loadState[0] == -2) loadStartup();
        loadStep++;
        return loadStep == 3;
    }

    

    /**
     * Drops all three slots and runs the collector. loadState is left unchanged, so loadTextGroup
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
            if (loadState[idx] != -1) loadTextGroup(idx, loadState[idx]);
        }
        if (loadState[0] == -2) loadStartup();
    }

    /**
     * The group's slot is looked up through loadState, so the slot and not the group number is
     * emptied.
     */
    public void releaseGroup(int grp) {
        byte slot = loadState[grp];
        if (slot != -1) {
            for (int i = 0; i < textGroups[slot].length; ++i) textGroups[slot][i] = null;
            textGroups[slot] = null;
            loadState[grp] = -1;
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
        int slot = loadState[blk];
        if (slot < 0) slot = loadTextGroup(blk, 0);
        return textGroups[slot][code & 0xFFFF];
    }

    // returns the slot holding the group, loading it into a free slot (or slot 0) if needed
    public int ensureLoaded(int grp) {
        // Only a slot above 0 counts as already loaded here. Otherwise the first empty slot among
        // 1 and 2 is used, and slot 0 is overwritten only when both are taken.
        if (loadState[grp] > 0) return loadState[grp];
        for (int s = 1; s < 3; ++s)
            if (textGroups == null || textGroups[s] == null) return loadTextGroup(grp, s);
        return loadTextGroup(grp, 0);
    }

    // loads text block blk (-2: startup block) into slot; the strings are zero-terminated
    // and stored in resource D<n> at the offset found in the index in D0
    public int loadTextGroup(int blk, int slot) {
        if (textGroups == null) textGroups = new StringBuffer[3][];
        // Every group that pointed at this slot is marked unloaded before the slot is replaced, so
        // no stale entry in loadState still points at new strings.
        for (int s = 0; s < 3; ++s) if (loadState[s] == slot) loadState[s] = -1;   // groups that held this slot are no longer loaded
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
            bs.skip((long) off);
            textGroups[slot] = new StringBuffer[cnt];
            for (int i = 0; i < cnt; ++i) {
                textGroups[slot][i] = new StringBuffer();
                // Each byte is widened to a char up to the zero terminator, so only single-byte
                // characters come through.
                for (int c = bs.read(); c != 0; c = bs.read()) textGroups[slot][i].append((char) c);
            }
            bs.close();
        } catch (Exception e) {}
        // The startup block (-2) is never recorded in loadState.
        if (blk >= 0) loadState[blk] = (byte) slot;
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

    // "S0" settings; layout: [0..3]=record length, [4]=stage, [5]=choice, [6]=hint flag.
    public void saveSettings() {
        byte[] v = new byte[7];
        v[5] = (byte) currentChoice;
        v[4] = (byte) stageIndex;
        v[6] = hintFlag;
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
            hintFlag = buf[6];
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
        buf[n++] = (byte) inputMode;
        buf[n++] = (byte) inputSlot;
        buf[n++] = (byte) bestBonus;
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
                while (creditPairs[id][1] == '-') id = Math.abs(menuRandom.nextInt() % 20);
                for (int d = 0; d < 3; ++d) cardLabels[g][d] = creditPairs[id][d];
            }
            // After dealing, every entry's second char becomes '.', so a later new game can pick
            // any of the 20.
            for (int g = 0; g < 20; ++g) creditPairs[g][1] = '.';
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
                    charBuffer[d] = bestNames[s][d] = (char) 65;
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
    public int buildPanel(Graphics g, int strIdx, int highSlot, int centered, int startY, int centeredVert, int screenH) {
        // The first pass draws into no Graphics and only measures. Height is that result plus 4,
        // so textOff is always (4 >> 1) = 2 and text starts 3 pixels down.
        int rows = drawWrappedText(getText(strIdx), null, 88, 0, 17, 0, 0, 0, 17, centeredVert, -1, 0, 0) + 1;
        int height = rows + 4;
        int textOff = (height - rows) >> 1;
        // panelWidth plus 6 is rounded up to a multiple of 8, for example 100 gives 112. It is
        // widened to at least 176 minus two widths of the hudWidth sprite.
        int width = ((panelWidth + 6 + 7) >> 3) << 3;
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
        drawWrappedText(getText(strIdx), gp, hudImages[highSlot].getWidth() >> 1, textOff + 1, 17, 0, 0, 0, 17, centeredVert, hlColor, 1, -1);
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

}
