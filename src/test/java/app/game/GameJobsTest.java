/*
 * Drives a started game through its jobs by queuing key presses and stepping drawFrame, then reads
 * the game's fields, the screen pixels and the record stores. Every test calls start, which builds
 * a new GameMidlet. With true it deletes every record store first, so the game sees a first
 * launch. With false it keeps the stores the previous game wrote, so a saved choice or record can
 * be read back at construction. The harness helpers throw when a page number is not reached, so
 * the page numbers in each test also act as checkpoints along the path.
 */
package app.game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** One test per job of the game, driven by keys through drawFrame as the game's loop calls it. */
public class GameJobsTest extends GameHarness {

    @Test
    public void startLoadsShowsLogosThenTitleWithMusic() throws Exception {
        start(true);
        // One frame before the loading phases shows that the game sits on page 1 while it loads.
        game.drawFrame(g);
        assertEquals("loading before any page", 1, game.currentPage);
        load();
        assertEquals(7, game.actionCode);
        assertNotNull("track 0's players", game.players[4]);
        // Each frame sleeps 10 ms so that real time passes. The check that at least 6000 ms have
        // elapsed shows the logo page is timed by the clock, not by a frame count. The 2000
        // iterations bound the wait to roughly 20 s plus frame time.
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 2000 && game.currentPage == 1; i++) {
            game.drawFrame(g);
            Thread.sleep(10);
        }
        assertTrue("three logos of 2 s each", System.currentTimeMillis() - t0 >= 6000);
        reach(2);
        // One interactive frame on the title is needed before activePlayer and the prompt text
        // hold their title values.
        frames(1);
        assertEquals("title music", 0, game.activePlayer);
        assertEquals("Press a key", game.text.toString());
        // UP is used to show that any key leaves the title, not only SELECT.
        press(UP);
        reach(10);
        assertEquals("music stopped", -1, game.activePlayer);

        // Byte 0 holds 130, the offset of the count, and byte 130 holds 2. Because (byte) 130 is
        // -126 in Java, the assertion only holds if getPartCount reads byte 0 as unsigned.
        byte[] bank = new byte[131];
        bank[0] = (byte) 130;
        bank[130] = 2;
        game.trackTable = bank;
        assertEquals("track record at offset 130", 2, game.getPartCount());
    }

    @Test
    public void languageChoiceIsAppliedSavedAndReadAtNextStart() throws Exception {
        start(true);
        toTitle();
        press(SELECT);
        reach(10);
        assertEquals("English", GameScreen.menuItems[0].toString());
        assertEquals("Italiano", GameScreen.menuItems[4].toString());
        // Two DOWN presses from English land on item 2, which the later checks show to be French.
        press(DOWN, DOWN, SELECT);
        reach(3);
        assertEquals(2, game.gameMode);
        assertEquals("French soft key", "Choisir", game.text.toString());
        // Byte 6 of record 0 in store S0 holds the language index that was just chosen.
        assertEquals(2, GameScreen.loadRecord("S0", 0)[6]);

        // The stores are kept, so the constructor already holds language 2 before any frame is
        // drawn.
        start(false);
        assertEquals(2, game.languageChoice);
        toTitle();
        assertEquals(2, game.gameMode);
        frames(1);
        assertEquals("Appuyez sur une touche", game.text.toString());
        press(SELECT);
        reach(10);
        assertEquals("saved choice focused", 2, game.focusIndex);

        // With groupFlags[0] at -2, loadAll still fills group 0 with the language list. Resetting
        // loadStep to 0 and clearing the group then makes the first advanceLoad step rebuild it.
        game.groupFlags[0] = -2;
        game.loadAll();
        assertEquals("startup block marked in slot 0", "English", game.textGroups[0][0].toString());
        game.loadStep = 0;
        game.textGroups[0] = null;
        game.advanceLoad();
        assertEquals("Italiano", game.textGroups[0][4].toString());
    }

    @Test
    public void mainMenuLeadsToEachPageAndBackToTitle() throws Exception {
        start(true);
        toMainMenu();
        assertEquals("Select", game.text.toString());
        assertEquals("Back", game.logBuffer.toString());
        // The assertion requires hudValues[3] to be at least hudValues[1] plus hudX[1], so the
        // later panel starts no earlier than the first one ends.
        assertTrue("panels stacked", game.hudValues[3] >= game.hudValues[1] + game.hudX[1]);
        // These are the pages the five main-menu items open, in item order. Each pass opens a
        // page, goes back with SOFT_RIGHT and moves down to the next item.
        int[] pages = { 17, 11, 5, 7, 12 };
        for (int i = 0; i < pages.length; i++) {
            press(SELECT);
            reach(pages[i]);
            press(SOFT_RIGHT);
            reach(3);
            press(DOWN);
        }
        press(SOFT_RIGHT);
        reach(2);
    }

    @Test
    public void singleRaceLevelChoiceWithRecordAndLockedLevel() throws Exception {
        start(true);
        toMainMenu();
        press(SELECT);
        reach(17);
        assertEquals("AAA --.--", GameScreen.menuItems[1].toString());
        // LEFT from level 0 wraps to 11, so the page holds twelve levels. The two RIGHT presses
        // then go 11 to 0 to 1.
        press(LEFT);
        assertEquals("wraps to the last level", 11, game.focusIndex);
        press(RIGHT, RIGHT);
        assertEquals(1, game.focusIndex);
        // Level 1 is locked on a fresh game, so SELECT opens page 15 instead of a race.
        press(SELECT);
        reach(15);
        assertEquals("locked level text", 0, game.lastKey);
        press(SELECT);
        reach(17);
        // LEFT steps back from level 1 to level 0.
        press(LEFT, SELECT);
        toRace();
        assertEquals("level 0's stage", 0, game.retryCount);
    }

    @Test
    public void raceRunsFromStartLightsThroughCheckpointsToTheFinish() throws Exception {
        startFirstLevelRace();
        final int[] seen = new int[16];
        // carState[14] rising after distance passes 2 is taken as a checkpoint refill. The lambda
        // runs after each drawFrame, so at that frame it checks the checkpoint sound and a full
        // timer.
        final int[] last = { game.carState[14] };
        drive(5000, () -> {
            if (game.carState[14] > last[0] && game.distance > 2) {
                seen[0]++;
                assertEquals("checkpoint sound", 2, game.activePlayer);
                assertEquals("refilled", game.sampleLength, game.carState[15]);
            }
            last[0] = game.carState[14];
            // The odd entries 1, 3, 5 and 7 of commands hold the four live events. The low four
            // bits of the byte at bit 16 give the kind, which indexes seen.
            for (int i = 1; i < 8; i += 2) {
                seen[game.commands[i] >> 16 & 0xF]++;
            }
        });
        assertTrue("a checkpoint refilled the timer", seen[0] >= 1);
        assertTrue("obstacles", seen[4] > 0);
        assertTrue("pickups", seen[5] > 0);
        assertTrue("puddles or water", seen[6] + seen[7] > 0);
        assertTrue("checkpoint gate", seen[8] > 0);
        assertTrue("finish gate", seen[9] > 0);
        assertEquals("result menu", 14, game.currentPage);
        assertEquals("finished", 1, game.raceOutcome);
        assertTrue(game.raceTime > 0);

        // An obstacle passed near the end of the loop shows one loop (512 units) ahead.
        Image shot = Image.createImage(176, 220);
        game.graphics = game.screenGraphics = shot.getGraphics();
        // The camera sits at 505 units (fixed point, shifted by 8). An event at 545 is 40 units
        // ahead of it, and 33 is the same spot one 512-unit loop later.
        game.cameraAngle = 505 << 8;
        Arrays.fill(game.commandTimers, Integer.MAX_VALUE);
        // The top byte gives a lateral position of 60 and the byte at bit 16 gives kind 4, the
        // kind the harness steers around.
        game.commands[1] = 60 << 24 | 0x40000;
        int[][] px = new int[3][176 * 220];
        int[] at = { 33, 33 + 512, 33 };
        for (int k = 0; k < 3; k++) {
            game.commands[0] = at[k];
            // The third render gives the event a timer of Integer.MAX_VALUE. Its pixels differing
            // from the first render shows that an event with a zero timer is drawn.
            game.commandTimers[0] = k < 2 ? 0 : Integer.MAX_VALUE;
            game.graphics.fillRect(0, 0, 176, 220);
            // The screen is refilled and the effect generator is reseeded before each render, so
            // the three images differ only through the event.
            game.effectRandom.setSeed(1);
            game.render();
            shot.getRGB(px[k], 0, 176, 0, 0, 176, 220);
        }
        assertArrayEquals("as the same event one loop ahead", px[1], px[0]);
        assertFalse("drawn", Arrays.equals(px[2], px[0]));
    }

    @Test
    public void pauseResumesWhereTheRaceStoppedOrQuits() throws Exception {
        startFirstLevelRace();
        drive(60);
        // '#' pauses at once and opens page 14 without an entering animation.
        press('#');
        assertEquals(14, game.currentPage);
        int travelled = game.carState[6];
        int time = game.raceTime;
        // Three paused frames must leave the distance in carState[6] and the race time unchanged.
        frames(3);
        assertEquals("stopped", travelled, game.carState[6]);
        assertEquals(time, game.raceTime);
        press(SELECT);
        assertEquals(0, game.currentPage);
        drive(20);
        assertTrue("resumed", game.carState[6] > travelled);
        press('#');
        // With no focused item, DOWN and SELECT must leave the menu where it is.
        game.focusIndex = -1;
        press(DOWN, SELECT);
        assertEquals("a menu without focus takes no keys", 14, game.currentPage);
        game.focusIndex = 0;
        // The second pause item leaves the race for the level page.
        press(DOWN, SELECT);
        reach(17);
    }

    @Test
    public void recordTimeAsksForANameAndShowsOnTheLevelPage() throws Exception {
        startFirstLevelRace();
        finishRace();
        int time = game.raceTime;
        press(SELECT);
        reach(13);
        // Three taps of '3' give F and three taps of '6' give O, each followed by RIGHT to move
        // on. On the third letter, DOWN steps A forward to B, which spells FOB.
        press('3', '3', '3', RIGHT, '6', '6', '6', RIGHT, DOWN, SELECT);
        reach(21);
        assertEquals("FOB ", GameScreen.menuItems[0].toString().substring(0, 4));
        press(SELECT);
        reach(17);
        assertEquals(time, game.bestScores2[0]);
        assertTrue(GameScreen.menuItems[1].toString().startsWith("FOB "));

        // A new game that keeps the stores must read the time and name back from them.
        start(false);
        toMainMenu();
        press(SELECT);
        reach(17);
        assertEquals(time, game.bestScores2[0]);
        assertTrue("read back", GameScreen.menuItems[1].toString().startsWith("FOB "));
    }

    @Test
    public void careerRunsTwelveLevelsWithStandingsAndSavedProgress() throws Exception {
        start(true);
        toMainMenu();
        // The second main-menu item starts a career, with AAA as the default name.
        press(DOWN, SELECT);
        reach(11);
        assertEquals("AAA", GameScreen.menuItems[0].toString());
        press(SELECT);
        reach(13);
        press(SELECT);
        reach(18);
        for (int level = 0; level < 12; level++) {
            // inputMode counts the career level being raced.
            assertEquals(level, game.inputMode);
            press(SELECT);
            // From level 1 onward, page 12 comes before the race and needs one more SELECT.
            if (level > 0) {
                reach(12);
                press(SELECT);
            }
            toRace();
            finishRace();
            // The run ends either with outcome 2 or with carState[6] >> 16 reaching finishStep.
            assertTrue("raced to the finish or failed", game.raceOutcome == 2 || game.carState[6] >> 16 >= game.finishStep);
            press(SELECT);
            // Any page other than the standings means the level was not passed. The test returns
            // to page 18 and, through level--, races the same level again.
            if (game.currentPage != 20) {
                reach(18);
                level--;
                continue;
            }
            reach(20);
            // inputSlot holds the player's place, shown on menu line place + 1 with the default
            // name.
            int place = game.inputSlot;
            assertTrue(GameScreen.menuItems[place + 1].toString().startsWith((place + 1) + " - AAA "));
            for (int i = 0; i < 9; i++) {
                // The booleans must match: nameOffsets[i] is at most bonus for each rival below
                // place and above it for each rival from place on.
                assertEquals("rivals ahead have no more than the player's total", i < place, game.nameOffsets[i] <= game.bonus);
            }
            press(SELECT);
            if (level < 11) {
                reach(19);
                press(SELECT);
                reach(18);
            }
        }
        reach(15);
        assertTrue(game.lastKey == 2 || game.lastKey == 3);
        byte[] progress = GameScreen.loadRecord("S1", 0);
        assertEquals(78, GameScreen.readIntAt(progress, 0));
        press(SELECT);
        reach(3);
        assertEquals("every level unlocked for single races", 12, game.flag);
    }

    @Test
    public void helpTopicsAndOptions() throws Exception {
        start(true);
        toMainMenu();
        // The third main-menu item opens help, and its second topic fills from offset 9.
        press(DOWN, DOWN, SELECT);
        reach(5);
        press(DOWN, SELECT);
        reach(6);
        assertEquals("second topic's text", 9, game.fillOffset);
        press(SOFT_RIGHT);
        reach(5);
        press(SOFT_RIGHT);
        reach(3);
        press(DOWN, SELECT);
        reach(7);
        press(SELECT);
        reach(10);
        assertEquals("Back", game.logBuffer.toString());
        press(SOFT_RIGHT);
        reach(7);
        press(DOWN, SELECT);
        reach(9);
        // Focus starts on item 1, the sound setting a fresh game begins with.
        assertEquals("sound on", 1, game.focusIndex);
        press(UP, SELECT);
        reach(7);
        assertEquals(0, game.currentChoice);
        // Byte 5 of record 0 in store S0 stores the sound choice that was just picked.
        assertEquals("saved", 0, GameScreen.loadRecord("S0", 0)[5]);
        press(DOWN, SELECT);
        reach(4);
        assertEquals("about text", 10, game.fillOffset);
        press(SOFT_RIGHT);
        reach(7);
    }

    @Test
    public void quitEndsTheLoopStopsSoundAndDestroysTheMidlet() throws Exception {
        start(true);
        toMainMenu();
        // UP from the first item wraps to the last, which opens the quit confirmation on page 12.
        press(UP, SELECT);
        reach(12);
        press(DOWN, SELECT);
        // Quitting sets the midlet state to 0, the condition that ends the game loop.
        assertEquals(0, midlet.state);
        loop.join(5000);
        assertFalse("loop ended", loop.isAlive());
        assertEquals(-1, game.activePlayer);
        // MIDlet keeps its destroyed flag private, so reflection is needed to read it.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(midlet));
    }

    @Test
    public void leavingStopsSoundAndReturningRedrawsTheScreen() throws Exception {
        start(true);
        toTitle();
        frames(1);
        assertEquals(0, game.activePlayer);
        game.hideNotify();
        assertEquals("sound stopped", -1, game.activePlayer);
        game.showNotify();
        // After showNotify and pauseApp, the first frame must clear the screen to white. The pixel
        // at (88, 99) is sampled to check this.
        midlet.pauseApp();
        Image screen = Image.createImage(176, 220);
        g = screen.getGraphics();
        game.drawFrame(g);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 88, 99, 1, 1);
        assertEquals("wiped", 0xFFFFFF, pixel[0] & 0xFFFFFF);
        frames(2);
        screen.getRGB(pixel, 0, 1, 88, 99, 1, 1);
        assertTrue("title drawn again", (pixel[0] & 0xFFFFFF) != 0xFFFFFF);
        assertEquals("music again", 0, game.activePlayer);
    }
}
