/*
 * Checks the mechanisms the job tests depend on by calling GameScreen's methods directly on a game
 * started with empty record stores. Most tests first run the loading phases, so the shipped data
 * is in place. Fields are set by hand to reach a case, then a single step such as updatePhysics,
 * advanceKeyQueue or a save followed by a load is run and its result checked. Name entry and menu
 * navigation are instead driven by keys through drawFrame.
 */
package app.game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on, on a started game with the shipped data. */
public class GameRulesTest extends GameHarness {

    private void loaded() throws Exception {
        start(true);
        load();
    }

    /**
     * runStage(level, 0, -1) starts the stage. Each later call is passed the step the previous
     * call returned, and the stage is built once a call returns the same step it was given.
     */
    private void stage(int level) {
        int step = game.runStage(level, 0, -1);
        for (int next; (next = game.runStage(level, 0, step)) != step;) {
            step = next;
        }
    }

    @Test
    public void keyQueueKeepsAPressReleasedBetweenFramesAndReportsItOnce() throws Exception {
        loaded();
        game.activeKeyMap = GameScreen.keyMapDefault;
        // resetInput clears whatever the loading frames left in the key state.
        game.resetInput();
        game.keyPressed(SELECT);
        game.keyReleased(SELECT);
        assertEquals("live state already clear", 0, game.keyState);
        // The press and release both happen before the first advance. The press shows up as bit
        // 0x10 on the second advance and is gone by the third, so a quick tap is reported once.
        game.advanceKeyQueue();
        game.advanceKeyQueue();
        assertEquals("the press comes through", 0x10, game.newKeys);
        game.advanceKeyQueue();
        assertEquals("and is gone with its release", 0, game.newKeys);
        assertEquals(0, game.heldKeys);

        game.keyPressed(UP);
        // updateKeyEdges reports UP (bit 4) in newKeys only on the first call. currentKeys keeps
        // it while the key is held.
        game.updateKeyEdges();
        assertEquals(4, game.newKeys);
        game.updateKeyEdges();
        assertEquals("held, no new edge", 0, game.newKeys);
        assertEquals(4, game.currentKeys);

        game.keyPressed('2');
        game.keyPressed('2');
        // Two taps of '2' followed by '3' switch keys, which resets charStep to 1.
        game.keyPressed('3');
        assertEquals("a new key restarts the count", 1, game.charStep);
        assertEquals(10, game.keyToSlot('*'));
        assertEquals(11, game.keyToSlot('#'));
        assertEquals(15, game.keyToSlot(SOFT_LEFT));
        assertEquals(16, game.keyToSlot(SOFT_RIGHT));
    }

    @Test
    public void littleEndianIntsAndRecordIds() throws Exception {
        loaded();
        byte[] b = new byte[8];
        // With offset 0 the call returns 4. The lowest byte is written first, so b[0] is 4 and
        // b[3] is 1.
        assertEquals(4, GameScreen.writeInt(0x01020304, b, 0));
        assertEquals(4, b[0]);
        assertEquals(1, b[3]);
        GameScreen.writeInt(-2, b, 4);
        assertEquals(-2, GameScreen.readIntAt(b, 4));
        assertEquals(0x01020304, GameScreen.readIntAt(b, 0));

        assertNull("no store", GameScreen.loadRecord("S9", 0));
        // Index 2 maps to record id 3. The store is created with ids 1 and 2 as filler, giving
        // three records.
        assertEquals(3, GameScreen.saveRecord("S9", 2, 3, new byte[] { 7, 8, 9 }));
        RecordStore store = RecordStore.openRecordStore("S9", false);
        assertEquals("ids 1 and 2 padded before 3", 3, store.getNumRecords());
        store.closeRecordStore();
        assertEquals(9, GameScreen.loadRecord("S9", 2)[2]);
        assertNull("beyond the last record", GameScreen.loadRecord("S9", 3));
    }

    @Test
    public void wrappedTextBreaksAtTheAtSignWidthAndReplacesPlaceholders() throws Exception {
        loaded();
        // Null graphics only measures the text. '@' forces a break, so two lines of height 17
        // return 34.
        assertEquals("two lines of 17", 34, GameScreen.drawStr(new StringBuffer("one@two"), null, 88, 0, 17, 0, 0, 0, 17, 166, 0, 0, 0));
        int narrow = GameScreen.drawStr(new StringBuffer("many short words in a row"), null, 88, 0, 17, 0, 0, 0, 17, 40, 0, 0, 0);
        assertTrue("wrapped to the width", narrow > 34);
        // After wrapping, GameScreen.fx is no wider than the 40-pixel limit.
        assertTrue(GameScreen.fx <= 40);
        GameScreen.menuItems[1] = new StringBuffer("XYZ");
        // "&2" is replaced by menuItems[1], so fx becomes the width of "XYZ".
        GameScreen.drawStr(new StringBuffer("&2"), null, 88, 0, 17, 0, 0, 0, 17, 166, 0, 0, 0);
        assertEquals(GameScreen.font.stringWidth("XYZ"), GameScreen.fx);
    }

    @Test
    public void stageReadsEveryRecordUpToTheFinishGate() throws Exception {
        loaded();
        stage(4);
        assertEquals(4, game.retryCount);
        assertEquals("three records", 3, game.ammoMax);
        // The finish step is the sum of the bytes at 0, 11 and 22 of dictBytes.
        int finish = game.dictBytes[0] + game.dictBytes[11] + game.dictBytes[22];
        int checkpoints = 0;
        boolean gate = false;
        for (int step = 1; step <= finish; step++) {
            // Steps alternate between channel 0, which fills command pairs 0 and 1, and channel 1,
            // which fills pairs 2 and 3. A timer of Integer.MAX_VALUE marks an empty pair.
            game.prepareChannel(step & 1, step << 8);
            for (int i = (step & 1) * 4; i < (step & 1) * 4 + 4; i += 2) {
                if (game.commandTimers[i >> 1] == Integer.MAX_VALUE) {
                    continue;
                }
                int kind = game.commands[i + 1] >> 16 & 0xFF;
                if (kind == 8) {
                    checkpoints++;
                }
                if (kind == 9) {
                    // gate stays true only if the last kind-9 event is met exactly at the finish
                    // step.
                    gate = step == finish;
                }
            }
        }
        assertEquals("all records read", 3, game.coinValue);
        assertEquals(finish, game.finishStep);
        assertEquals("a checkpoint at each later record", 2, checkpoints);
        assertTrue("finish gate at the end of the last record", gate);
        assertTrue(game.topSpeed > 0);
    }

    @Test
    public void physicsGearsHitsLandingCheckpointFinishAndTimeOut() throws Exception {
        loaded();
        stage(0);
        int[] car = game.carState;
        // Placing the checkpoint mark at 1 << 20 keeps any checkpoint from being reached during
        // the speed checks.
        game.checkpointPos = 1 << 20;
        // 4 is UP's bit, as the key test shows, so the car accelerates.
        game.currentKeys = 4;
        car[7] |= 8;
        car[7] &= ~4;
        for (int i = 0; i < 60; i++) {
            game.updatePhysics();
        }
        // 768 is the gear-0 top speed in the harness's shift table.
        assertTrue("gear 0 top speed", car[5] <= 768 && car[5] > 700);

        int speed = car[5];
        car[7] |= 0x200;
        game.bounceSpeed = 10;
        game.updatePhysics();
        assertEquals(1, game.bumpCount);
        // Starting from about 768, a hit must bring the speed below 512.
        assertTrue("side hit halves the speed", car[5] < speed * 2 / 3);

        // Raising car[1] to 2048 with car[4] at 0 must bring car[1] back to 0 within ten updates,
        // with bit 0x20 set.
        car[1] = 2048;
        car[4] = 0;
        for (int i = 0; i < 10 && (car[7] & 0x20) == 0; i++) {
            game.updatePhysics();
        }
        assertEquals("landed", 0, car[1]);
        assertTrue((car[7] & 0x20) != 0);

        game.finishStep = 40;
        // With the mark at the car's own position, the checkpoint counts at once. The mark moves
        // to 40 << 8 = 10240 and the timer refills.
        game.checkpointPos = car[6] >> 8;
        game.updatePhysics();
        assertEquals("checkpoint raises the mark to the finish", 40 << 8, game.checkpointPos);
        assertEquals(game.sampleLength, car[15]);
        assertEquals(0, game.raceOutcome);

        // carState[6] >> 16 gives 41, one past finishStep 40.
        car[6] = 41 << 16;
        game.updatePhysics();
        assertEquals("finished", 1, game.raceOutcome);
        assertTrue((car[7] & 4) != 0);

        stage(0);
        car = game.carState;
        car[7] &= ~4;
        game.checkpointPos = 1 << 20;
        car[5] = 1000;
        // With the timer at 0, a car at speed 1000 must coast to 0 within 100 updates and end with
        // outcome 2.
        car[14] = 0;
        for (int i = 0; i < 100 && game.raceOutcome == 0; i++) {
            game.updatePhysics();
        }
        assertEquals("out of time: coasts to a stop", 2, game.raceOutcome);
        assertEquals(0, car[5]);
    }

    @Test
    public void savedRecordsRoundTripAndFallBackOnAWrongLength() throws Exception {
        loaded();
        game.currentChoice = 0;
        game.languageChoice = 3;
        game.saveSettings();
        // selectedItem is set to -1 and currentChoice is changed before the load, so the asserted
        // values can only come from the store. loadedSlot and keysLoaded are reset to -1 for the
        // same reason before the later loads.
        game.selectedItem = -1;
        game.currentChoice = 1;
        game.loadSettings();
        assertEquals(0, game.currentChoice);
        assertEquals(3, game.languageChoice);

        game.charCount = 1;
        game.charBuffer = new char[] { 'X', 'Y', 'Z' };
        game.bonus = 1234;
        game.inputSlot = 4;
        game.nameOffsets[8] = 999;
        game.saveProgress();
        game.loadedSlot = -1;
        game.bonus = 0;
        game.loadProgress(1);
        assertEquals(1234, game.bonus);
        assertEquals(4, game.inputSlot);
        assertEquals(999, game.nameOffsets[8]);
        assertEquals('Y', game.charBuffer[1]);
        assertEquals(0, game.hintUsed);

        byte[] shortRecord = new byte[8];
        // An 8-byte record whose first int is 8 must be rejected by loadProgress, which then falls
        // back to a new career with bonus 0 and hintUsed 1.
        GameScreen.writeInt(8, shortRecord, 0);
        GameScreen.saveRecord("S2", 0, 8, shortRecord);
        game.loadProgress(2);
        assertEquals("new career", 0, game.bonus);
        assertEquals(1, game.hintUsed);

        game.bestScores2[5] = 321;
        game.bestNames[5] = new char[] { 'Q', 'R', 'S' };
        game.flag = 6;
        game.saveScores();
        game.keysLoaded = -1;
        game.bestScores2[5] = 0;
        game.loadScores();
        assertEquals(321, game.bestScores2[5]);
        assertEquals('R', game.bestNames[5][1]);
        assertEquals(6, game.flag);
        // The same short record in S4 makes loadScores report -1 for the best time.
        GameScreen.saveRecord("S4", 0, 8, shortRecord);
        game.keysLoaded = -1;
        game.loadScores();
        assertEquals("no records", -1, game.bestScores2[5]);
    }

    @Test
    public void nameEntryMultiTapAdvanceArrowsAndCancel() throws Exception {
        start(true);
        toMainMenu();
        press(DOWN, SELECT);
        reach(11);
        press(SELECT);
        reach(13);
        // Five taps of '9' cycle W, X, Y, Z and back to W.
        press('9', '9', '9', '9', '9');
        assertEquals("cycles WXYZ", 'W', game.editBuffer.charAt(0));
        // Twenty idle frames move the cursor on to the next letter.
        frames(20);
        assertEquals("advances after a pause", 1, game.cursorIndex);
        press(UP);
        assertEquals("steps back from A with wraparound", 'Z', game.editBuffer.charAt(1));
        // DOWN steps forward, so two presses take Z through A to B.
        press(DOWN, DOWN);
        assertEquals('B', game.editBuffer.charAt(1));
        press(SOFT_RIGHT);
        reach(11);
        assertEquals("cancel restores the letters", "AAA", new String(game.charBuffer));
    }

    @Test
    public void menuNavigationWrapsSkipsDisabledPanelsAndCancels() throws Exception {
        start(true);
        toMainMenu();
        press(UP);
        assertEquals("wraps to the last item", 4, game.focusIndex);
        press(DOWN);
        assertEquals(0, game.focusIndex);
        press(SOFT_RIGHT);
        reach(2);

        start(true);
        toMainMenu();
        // These fields force the standings page, page 20, to open with page 12 as the page behind
        // it. Fourteen frames let it settle before reach.
        game.loadState2 = 1;
        game.prevScreen = 12;
        game.requestedPage = 20;
        game.currentPage = 20;
        frames(14);
        reach(20);
        int focus = game.focusIndex;
        // Eleven DOWN presses run more than once around the list, and focus must never land on
        // item 0.
        for (int i = 0; i < 11; i++) {
            press(DOWN);
            assertTrue("header panel skipped", game.focusIndex != 0);
        }
        press(SOFT_RIGHT);
        reach(12);
        assertEquals("back to the race choice", 7, game.lastKey);
    }
}
