package app.game;

import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Starts the game as the emulator does (GameMidlet creates GameScreen, loadResources reads the
 * shipped data), on MicroEmulator's headless device with in-memory RMS. The canvas is not shown,
 * so the game's own loop idles and each test steps drawFrame itself.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static MIDlet launcher;

    protected GameMidlet midlet;
    protected GameScreen game;
    protected Thread loop;
    protected Graphics g;

    private static synchronized void emulator() {
        if (launcher == null) {
            Headless.main(new String[] { "--appclassloader", "system" });
            launcher = MIDletBridge.getCurrentMIDlet();
        }
    }

    /** A fresh game with empty record stores, or with the stores left by the previous one. */
    protected void start(boolean clearRecords) throws Exception {
        stopLoop();
        emulator();
        g = Image.createImage(176, 220).getGraphics();
        if (clearRecords && RecordStore.listRecordStores() != null) {
            for (String name : RecordStore.listRecordStores()) {
                RecordStore.deleteRecordStore(name);
            }
        }
        // The headless device reads images through the current MIDlet, as after the launcher.
        MIDletBridge.setCurrentMIDlet(launcher);
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new GameMidlet();
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.setCurrentMIDlet(midlet);
        game = midlet.game;
        for (int i = 0; i < 100 && loop == null; i++) {
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement e : t.getValue()) {
                    if (e.getMethodName().equals("run") && e.getClassName().equals(GameScreen.class.getName())) {
                        loop = t.getKey();
                    }
                }
            }
            Thread.sleep(10);
        }
    }

    @After
    public void stopLoop() throws Exception {
        if (midlet != null && midlet.state != 0) {
            midlet.state = 0;
            loop.join(5000);
        }
        loop = null;
    }

    protected void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.drawFrame(g);
        }
    }

    /** Steps until the page runs interactively (entering animation over). */
    protected void reach(int page) {
        for (int i = 0; i < 400 && !(game.currentPage == page && game.animMode == 1); i++) {
            game.drawFrame(g);
        }
        if (game.currentPage != page) {
            throw new AssertionError("page " + page + " not reached, at page " + game.currentPage);
        }
    }

    /** A key pressed and released, one frame each, as the menu pages read the key queue. */
    protected void press(int... keys) {
        for (int key : keys) {
            game.keyPressed(key);
            game.drawFrame(g);
            game.keyReleased(key);
            game.drawFrame(g);
        }
    }

    /** From a page that starts the race, through the stage loading to the running race. */
    protected void toRace() {
        for (int i = 0; i < 100 && !(game.currentPage == 0 && game.pendingState == -1); i++) {
            game.drawFrame(g);
        }
        if (game.currentPage != 0 || game.pendingState != -1) {
            throw new AssertionError("race not started, at page " + game.currentPage);
        }
    }

    /** A fresh game, from the main menu through the level page into level 0's race. */
    protected void startFirstLevelRace() throws Exception {
        start(true);
        toMainMenu();
        press(SELECT);
        reach(17);
        press(SELECT);
        toRace();
    }

    /** Drives the race to its end and lets page 14 (no entering animation) take keys. */
    protected void finishRace() {
        drive(8000);
        frames(2);
    }

    /** The loading phases: track 0's players, the sheets, the text groups. */
    protected void load() {
        for (int i = 0; i < 400 && game.actionCode != 7; i++) {
            game.drawFrame(g);
        }
    }

    /** Loading, then the logos marked as shown, then the title. */
    protected void toTitle() {
        load();
        frames(3);
        game.logoIndex = 3;
        reach(2);
    }

    /** From the title through the language page (first visit) to the main menu. */
    protected void toMainMenu() {
        toTitle();
        press(SELECT);
        reach(10);
        press(SELECT);
        reach(3);
    }

    private int held;

    private void hold(int key, boolean down) {
        int bit = 1 << -key;
        if (down && (held & bit) == 0) {
            game.keyPressed(key);
            held |= bit;
        } else if (!down && (held & bit) != 0) {
            game.keyReleased(key);
            held &= ~bit;
        }
    }

    /**
     * Drives the race until it leaves page 0: accelerates, shifts up near each gear's top speed
     * and steers past the obstacles ahead.
     */
    protected void drive(int maxFrames) {
        drive(maxFrames, null);
    }

    protected void drive(int maxFrames, Runnable eachFrame) {
        int[] top = { 768, 1536, 2304, 3072, 4096 };
        boolean shifting = false;
        held = 0;
        for (int n = 0; n < maxFrames && game.currentPage == 0; n++) {
            if (game.pendingState != -1) {
                game.drawFrame(g);
                continue;
            }
            int[] car = game.carState;
            if (shifting) {
                hold(UP, true);
                shifting = false;
            } else if (car[16] < 4 && car[5] >= top[car[16]] - 64 && (held & (1 << -UP)) != 0) {
                hold(UP, false);
                shifting = true;
            } else {
                hold(UP, true);
                int x = car[0] >> 8;
                int target = 0;
                for (int i = 0; i < 4; i++) {
                    int ahead = game.commands[i << 1] - (car[2] >> 8);
                    if (ahead < -128) {
                        ahead += 512;
                    }
                    int kind = game.commands[(i << 1) + 1] >> 16 & 0xFF;
                    if (game.commandTimers[i] - game.distance <= 0 && game.dictIndex[i] == 0 && kind == 4
                            && ahead > -4 && ahead < 48) {
                        int at = game.commands[(i << 1) + 1] >> 24;
                        target = at > 0 ? at - 58 : at + 58;
                    }
                }
                hold(LEFT, x > target + 6);
                hold(RIGHT, x < target - 6);
            }
            game.drawFrame(g);
            if (eachFrame != null) {
                eachFrame.run();
            }
        }
        hold(UP, false);
        hold(LEFT, false);
        hold(RIGHT, false);
    }
}
