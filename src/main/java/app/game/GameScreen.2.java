/*
 * A MIDP game canvas that turns key events into bit flags queued through two 16-entry ring
 * buffers. It loads one level from the "D0" resource in numbered steps and builds the level's
 * objects piece by piece from a seeded random generator. Key callbacks only write the queues;
 * advanceKeyQueue folds one queued entry into the held state per call and derives the newly
 * pressed bits. runStage must be stepped upward from -1, because later steps use sheet ids and
 * record tables read in step 0, and step 8 seeds the first channel through prepareChannel.
 * releaseResources drops every table the loader allocated.
 */
package app.game;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * MIDP游戏画布
 */
public class GameScreen extends GameCanvas implements Runnable {
    
    public long startTime;
    public long delay;
    public long currentTime;
    public StringBuffer text = null;
    public int clearIndex = 0;
    /** 画布 */
    public Graphics graphics;
    public int frameCounter = 0;
    public byte activeSlot = 0;
    public byte menuCount;
    public byte inputMode;
    public byte[] flags;
    public StringBuffer[] labels;
    public int menuState = 0;
    /** 按键队列读取位置 */
    public int cursor;
    /** 按键队列写入位置 */
    public int wrapX;
    /**
     * Live OR of the flags of keys currently down, updated straight from the key callbacks,
     * whereas heldKeys changes only when the queue is drained.
     */
    public int keyState;
    public int heldKeys;
    /** 按下按键队列 */
    public int[] charWidths;
    /** 释放按键队列 */
    public int[] charHeights;
    /**
     * charOffset holds the key flags of the latest sample, cursorY the bits that became set since
     * the previous sample, and lastKeys that previous sample; updateKeyEdges and advanceKeyQueue
     * both refresh all three.
     */
    public int charOffset;
    public int lastKeys;
    public int cursorY;
    /**
     * Last raw key code pressed; charStep counts how many times in a row that same code was
     * pressed, starting at 1 for a new code.
     */
    public int keyCode;
    public int lastFrame;
    public int charStep;
    /** 逻辑键到按键标志的映射 */
    public int[] activeKeyMap;
    /**
     * 随机数
     */
    public Random random;
    public int barWidth;
    public byte[] slopeTable;
    public byte[] waveTable;
    public byte[] amplitudeTable;
    public int[] animTable;
    public int[] colorTable;
    public int[] amplitudes;
    public int retryCount;
    public int distance;
    public int dialogCount;
    public int pendingFlag;
    public int cameraPos;
    public int cameraAngle;
    public int bonusValue;
    public int bonusCount;
    public int itemIndex;
    public int scoreValue;
    public int bumpCount;
    public int obstacleOffset;
    public int gravityValue;
    public int jumpValue;
    public int fallValue;
    public int fillColor;
    public int desnivel;
    public int layerOffsetC;
    public int cameraX;
    public int cameraY;
    public int ammoValue;
    /**
     * ammoMax is the number of 11-byte segment records read for the level, coinValue the index of
     * the next record prepareChannel will consume, and sheetPos the position, in steps of 256,
     * where that record begins.
     */
    public int ammoMax;
    public int coinValue;
    public int sheetPos;
    public int keyCount;
    /**
     * Seventeen ints of car state set up in runStage step 8; positions there wrap at 131072.
     */
    public int[] carState;
    public int[] envelopeLevels;
    public int[] envelopeStep;
    public int[] envelopeTargets;
    public int hitCount;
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
    public int[] commands;
    public int[] commandTimers;
    /**
     * Per object slot; Integer.MAX_VALUE marks the slot as empty and zero as freshly set.
     */
    public int[] dictIndex;
    public int dictCount;
    public int[] dictValues;
    /**
     * Channel last prepared. prepareChannel ignores a request for this same channel, so runStage
     * sets it to -1 before the first call.
     */
    public int currentChannel;
    public int stageCount;
    public int stageTimer;
    public int sampleLength;
    public int nextTick;
    public int mapHeight;
    public int markerCount;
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
        // keyState changes at once. The pressed bits also go into the ring slot at wrapX, so
        // advanceKeyQueue can replay them one entry per call and a press followed by a release
        // between two frames is not lost.
        keyState |= keyFlags;
        int[] charArray1 = charWidths;
        // The post-increment writes the current slot, then the mask wraps the index into 0..15; a
        // write at 15 leaves wrapX at 0. Releases share this write index, so each press or release
        // takes its own entry, in order.
        int index = wrapX++;
        charArray1[index] |= keyFlags;
        wrapX &= 15;
    }
    
    /**
     * 将释放的键加入队列
     * @param keyFlags 键标志
     */
    public void queueReleased(int keyFlags) {
        // -1 - keyFlags equals ~keyFlags, so only the released bits are cleared from the live
        // state.
        keyState &= -1 - keyFlags;
        int[] charArray1 = charHeights;
        int index = wrapX++;
        charArray1[index] |= keyFlags;
        wrapX &= 15;
    }
    
    /**
     * 更新键盘边缘状态
     */
    public void updateKeyEdges() {
        // Samples the live keyState directly, bypassing the queue. cursorY keeps the bits that are
        // set now but were not set last time: last 0b0101 and now 0b0110 gives 0b0010.
        charOffset = keyState;
        cursorY = (charOffset ^ lastKeys) & charOffset;
        lastKeys = charOffset;
    }
    
    /**
     * 推进键盘状态
     */
    public void advanceKeyQueue() {
        // Releases in the entry are removed before presses are added, so an entry holding both for
        // the same flag leaves that flag held.
        heldKeys &= -1 - charHeights[cursor];
        heldKeys |= charWidths[cursor];
        int[] charArray1 = charHeights;
        int index2 = cursor;
        // Both queue entries at cursor are cleared after reading, so the writers can reuse the
        // slot; x ^= x below is simply zero.
        charWidths[cursor] = 0;
        int x = charArray1[index2];
        charArray1[index2] = x ^= x;
        // The read cursor advances only while it has not caught up with the write index. After
        // resetInput, cursor is 15 and wrapX is 0, so the first call reads the empty slot 15 and
        // then moves to 0.
        if(cursor != wrapX) {
            cursor = cursor + 1 & 15;
        }
        // Edge detection here runs on the queue-driven heldKeys, so a press is reported once even
        // if its release was queued before this call.
        charOffset = heldKeys;
        cursorY = (charOffset ^ lastKeys) & charOffset;
        lastKeys = charOffset;
    }
    
    /**
     * 重置键盘状态
     */
    public void resetInput() {
        // The clearIndex field doubles as the loop counter, so it ends at 16.
        clearIndex = 0;
        while(clearIndex < 16) {
            charHeights[clearIndex] = charWidths[clearIndex] = 0;
            clearIndex++;
        }
        charStep = lastFrame = keyCode = cursorY = lastKeys = charOffset = heldKeys = keyState = wrapX = 0;
        cursor = 15;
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
                    keyCount = sheetPos << 8;
                    // Record byte 0 is the segment length in steps, so sheetPos moves on to where
                    // the following record starts.
                    sheetPos += (int) dictBytes[coinValue * 11 + 0];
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
        byte[][] types = channelTypes;
        channelTypes[1] = null;
        types[0] = null;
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
        dictValues = null;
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
            pendingFlag = 0;
            return mode + 1;
        } else if(mode == 0) {
            animTable = new int[221];
            colorTable = new int[221];
            amplitudes = new int[221];
            hitCount = -1;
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
                // the 65 dictValues come first and are shared by all levels.
                loopStep.skip(11490);
                waveTable = new byte[256];
                loopStep.read(waveTable, 0, 256);
                dictValues = new int[65];
                int index;
                for(index = 0; index < 65; dictValues[index++] = loopStep.read()) { }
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
                // Header order: barWidth, three sheet ids kept in gravityValue, jumpValue and
                // fallValue, two 24-bit big-endian values less 3158064, and the obstacle sheet id.
                barWidth = (int) loopStep.read();
                gravityValue = (int) loopStep.read();
                jumpValue = (int) loopStep.read();
                fallValue = (int) loopStep.read();
                cameraX = cameraY = (loopStep.read() << 16 | loopStep.read() << 8 | loopStep.read()) - 3158064;
                ammoValue = (loopStep.read() << 16 | loopStep.read() << 8 | loopStep.read()) - 3158064;
                obstacleOffset = (int) loopStep.read();
                ammoMax = 0;
                // 每段 11 字节，以 255 结束
                for(index = (int) loopStep.read(); (index != 255) && (index != -1); index = (int) loopStep.read()) {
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
            ensureSheet(fallValue);
            return mode + 1;
        } else if(mode == 3) {
            ensureSheet(gravityValue);
            return mode + 1;
        } else if(mode == 4) {
            ensureSheet(jumpValue);
            // Once every sheet is loaded, the ids become 16.16 fixed-point values; id 6 becomes
            // 393216, which is why the colour checks below compare shifted values.
            gravityValue <<= 16;
            jumpValue <<= 16;
            fallValue <<= 16;
            layerOffsetC = getHeightAt(fallValue) - getFrame(fallValue);
            desnivel = layerOffsetC + (getHeightAt(jumpValue) - getFrame(jumpValue));
            // Only gravity sheet ids 6 to 9 set a fill colour; any other id keeps the previous
            // fillColor.
            if(gravityValue == 393216) {
                fillColor = 6195906;
            }
            if(gravityValue == 458752) {
                fillColor = 14482428;
            }
            if(gravityValue == 524288) {
                fillColor = 5342141;
            }
            if(gravityValue == 589824) {
                fillColor = 7778807;
            }
            return mode + 1;
        } else if(mode == 5) {
            ensureSheet(1);
            return mode + 1;
        } else if(mode == 6) {
            ensureSheet(obstacleOffset);
            return mode + 1;
        } else if(mode == 7) {
            ensureLoaded(2);
            return mode + 1;
        } else if(mode == 8) {
            obstacleOffset <<= 16;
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
            // Finds the first zero in dictValues, or its length if there is none; dictCount is
            // that index times 64, so a zero at index 3 gives 192.
            for(index = 0; (index < dictValues.length) && (dictValues[index] != 0); index++) { }
            dictCount = index << 6;
            dialogCount = 0;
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
}
