/*
 * Draws one frame of the game on a 176 by 220 screen and advances the page state machine as it
 * does so. drawFrame first runs the three loading phases tracked in actionCode and draws a
 * progress bar. Once those are done, it either runs the menu page chosen by currentPage or, for
 * page 0, steps the race and draws the road, sky layers and HUD. A menu page asks for another page
 * by writing that page's number into musicEnabled; the shared code then plays a short leaving
 * animation and copies the number into currentPage. lastScreen keeps the page that was left, so
 * each page can react to where it was entered from.
 */
package app.game;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Per-frame drawing: the loading progress, the menu screens and the road view with its HUD.
public class GameScreen extends GameCanvas implements Runnable {
    public long startTime;
    public long delay;
    public long currentTime;
    public boolean paused = false;
    public StringBuffer logBuffer = null;
    public StringBuffer text = null;
    /**
     * Frames drawn on the current page. It is increased at the start of each frame and zeroed on a
     * page change, so 0 marks a page's first frame; code that wants the next frame to count as a
     * first frame sets it to -1. Its low bits time the HUD blinking and the repeated warning
     * sounds.
     */
    public int frameIndex = 0;
    public Graphics graphics;
    public Graphics screenGraphics;
    /**
     * Loading progress as a bit mask: 1 once loadNextPiece reports completion, 2 after
     * loadNextSheet, 4 after advanceLoad. The value 7 means loading is finished and the pages may
     * run.
     */
    public int actionCode = 0;
    /**
     * Step shown by the loading bar, counted against the sum of getFrameCount, getSheetCount and
     * getStateCount.
     */
    public int frameCounter = 0;
    /**
     * Passed as the third argument of every playSound call, and chosen on page 9.
     */
    public int currentChoice = 1;
    public byte[] imageData;
    public byte[] flags;
    public short[] shortTable;
    public Player[] players;
    public long lastTime;
    public int state = 0;
    public static Font font;
    public static StringBuffer[] menuItems;
    public int cursor;
    public int cursorY;
    public int lastFrame;
    /**
     * Key table in force: keyMapDefault while a menu page runs, defaultKeyMap during the race.
     */
    public int[] activeKeyMap;
    public Random random;
    public int barWidth;
    public int baseHeight;
    public int sampleHeight;
    /**
     * Topmost screen row written so far by the road projection; rows from it down to 219 hold road
     * data. It starts each frame at 221, one past the screen, so the first visible sample always
     * passes the occlusion test.
     */
    public int firstVisibleIndex;
    /**
     * Sample index of the last projected point that rose higher on screen before the first hidden
     * sample. bufferSize holds its row.
     */
    public int nearLimit;
    public byte[] slopeTable;
    public byte[] waveTable;
    public byte[] amplitudeTable;
    public int bufferSize;
    /**
     * Running minimum screen row during projection. It is set to -10000 once a sample falls back
     * below it, which freezes bufferSize and nearLimit for the rest of the frame.
     */
    public int animStep2;
    /**
     * Per-row road data indexed by screen row: animTable holds the road's left x, colorTable its
     * width in pixels (0 marks a row not yet filled), and amplitudes the track position the row
     * shows.
     */
    public int[] animTable;
    public int[] colorTable;
    public int[] amplitudes;
    /**
     * Samples left before the next 256-unit track block, 1 to 256. Beyond that boundary the next
     * block's slope applies.
     */
    public int flatDistance;
    /**
     * Lateral rate reached at the block boundary; areaOffset is the lateral offset accumulated up
     * to it. Depths past the boundary continue from these two.
     */
    public int levelCount;
    public int areaOffset;
    /**
     * Row range hidden by a type 7 object. 220 and -1 mean there is none, and then nothing is
     * hidden.
     */
    public int clipStart;
    public int bottomLine;
    public int retryCount;
    public int distance;
    /**
     * Race time in frames, shown on the HUD at 3 per second; it is compared with the records and
     * added to bonus.
     */
    public int dialogCount;
    /**
     * Race outcome read by page 14. 0 lets the race timer and warning sounds run; 1 and 2 choose
     * different result menus.
     */
    public int dataOffset;
    public int cameraPos;
    /**
     * Camera position along the track, kept in 0 to 131071. >> 8 gives the segment 0 to 511, and
     * >> 16 gives the half 0 or 1.
     */
    public int cameraAngle;
    public int bonusCount;
    /**
     * Screen row of the horizon, the projected row of sample 95. The sky and background layers are
     * placed relative to it.
     */
    public int energyValue;
    /**
     * Sum of the camera's forward steps, passed to drawTrackside as (scrollTotal >> 8) + 256.
     */
    public int scrollTotal;
    /**
     * Horizontal scroll of the background layers, reduced by carState[3] each race frame.
     */
    public int scrollOffset = 0;
    public int bounceSpeed;
    public int bumpCount;
    public int gravityValue;
    public int jumpValue;
    public int fallValue;
    public int fillColor;
    public int extent;
    public int layerOffsetC;
    public int cameraX;
    public int ammoValue;
    public int keyState2;
    /**
     * Car values read here: [0] feeds cameraPos, [2] is the position the camera follows, [3]
     * drives background scroll, [5] feeds the speed bar and look-ahead, [7] holds flag bits 0x4
     * and 0x100, [14] out of [15] fills the right gauge, and [16] picks a HUD sprite.
     */
    public int[] carState;
    public byte[][] channelTypes;
    public byte[] keyBytes;
    public byte[] dictBytes;
    /**
     * Track objects as pairs. The even entry is a track position; the odd entry packs the extent
     * along the track in bits 0-7, the type in bits 16-23 and a signed lateral offset in the top
     * byte.
     */
    public int[] commands;
    /**
     * One entry per object pair; an object counts only once distance has reached its entry.
     */
    public int[] commandTimers;
    /**
     * Speed scale. It is the most the camera turns toward its target before easing, and the speed
     * that fills the speed bar.
     */
    public int dictCount;
    public int coinCount;
    /**
     * -1 once the race stage is loaded. Otherwise it is the step runStage is still working
     * through, drawn as progress out of 9.
     */
    public int pendingState;
    /**
     * 37 bit values; compared with keyMapDefault it differs only at indices 0, 10, 11, 15 and 16.
     */
    public static int[] defaultKeyMap = {512, 512, 4, 512, 1, 16, 2, 512, 8, 512, 512, 128, 512, 512, 512, 512, 512, 512, 4, 8, 1,
            2, 16, 4, 8, 1, 2, 16, 16, 512, 512, 512, 16, 16, 128, 128, 512};
    public StringBuffer[][] labels;
    /**
     * Index of the logo shown on page 1; reaching 3 ends the sequence.
     */
    public byte textAlign = 0;
    public char[] charBuffer;
    public char[] charBuffer2;
    public char[] boardLetters;
    public int charCount;
    /**
     * Selected level on pages 17, 18 and 20, and the row of bestNames and bestScores2 that gets
     * written. In career play it reaches 12 after the last level.
     */
    public byte inputMode = 0;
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
    public int bonus;
    public byte hintUsed;
    public byte bestBonus;
    /**
     * Pairs of x and y offsets per level, used for the marker sprite on the map of pages 17 and
     * 18.
     */
    public int[] bestScores;
    /**
     * Pairs per level: rival i gets the first value plus i sevenths of the gap to the second.
     */
    public int[] bestTimes;
    public byte nameEntered = 0;
    public byte loadState2 = 0;
    /**
     * Record time per level in frames; -1 means no record yet.
     */
    public int[] bestScores2;
    public char[][] bestNames;
    /**
     * Running totals of the nine rivals, in the same frame units as dialogCount and bonus.
     */
    public int[] nameOffsets;
    /**
     * Three-letter names of the nine rivals, drawn at random from cardWords for each new career.
     */
    public char[][] cardLabels;
    public long phaseStart;
    public Random menuRandom;
    /**
     * Page being run; 0 is the race.
     */
    public byte currentPage = 1;
    /**
     * Page seen on the previous frame, used only to detect a page change.
     */
    public byte prevScreen = 0;
    /**
     * Page requested by the current page. While it equals currentPage nothing happens; once it
     * differs, the leaving animation runs and the page then switches to it.
     */
    public byte musicEnabled = 1;
    /**
     * Page the current one was entered from.
     */
    public byte lastScreen;
    public int phaseCount = 1;
    /**
     * 0 entering, 1 interactive, 2 leaving.
     */
    public byte animMode = 0;
    /**
     * Set by pages that read cursorY themselves; the entering mode ends only when it is 1.
     */
    public byte exitFlag = 0;
    public byte hintFlag = 0;
    /**
     * Frames since the current animation mode began; leaving ends when it reaches 5.
     */
    public int animStep = 0;
    public int fillOffset = 0;
    /**
     * Highlighted item. lastHighlight holds its value from the end of the previous frame, so
     * panels are rebuilt only when it moves.
     */
    public int focusIndex = 1;
    public int lastHighlight = 1;
    /**
     * Top of a page's clip area when flag 0x800 is absent; pages 17 and 18 force it to 6.
     */
    public int hintValue = 0;
    public int hintCount = 0;
    public int[] hudValues;
    public int[] drawPos;
    public Image[] hudImages;
    public int[] hudX;
    /**
     * Indexed by page. The leaving step stores focusIndex here, and some pages preset it on entry.
     */
    public int[] hudY;
    public int hudWidth;
    public int hudHeight;
    /**
     * Chooses the word list on page 12 and the start index on page 15, and tells those pages which
     * case they serve.
     */
    public int lastKey = 0;
    public int keyRepeat = 2;
    /**
     * Vertical offset added to the arrows on page 17, halved on each leaving frame.
     */
    public int bounce;
    /**
     * Per-page flags copied from keyCodes: 0x1 header sprite, 0x2 background fill, 0x80 entering
     * may end early, 0x100 leaving may be cut short, 0x200 no soft-key bar, 0x800 clip from row 0
     * instead of hintValue. The race sets 0x400.
     */
    public int drawFlags = 0;
    /**
     * Flag words indexed by page number 0 to 21. For example, page 1 has 2944 = 0xB80, which sets
     * 0x800, 0x200, 0x100 and 0x80.
     */
    public int[] keyCodes = {1024, 2944, 2432, 35, 106, 35, 106, 35, 35, 35, 35, 35, 35, 43, 32, 107, 32, 42, 42, 58, 50,
            43};
    public int cursorIndex;
    public StringBuffer editBuffer;
    public static int[] keyMapDefault = {32, 512, 4, 512, 1, 16, 2, 512, 8, 512, 16, 512, 512, 512, 512, 16, 128, 512, 4, 8, 1, 2,
            16, 4, 8, 1, 2, 16, 16, 512, 512, 512, 16, 16, 128, 128, 512};
    private GameMidlet app;
    /**
     * When true on a frame after loading, the screen is cleared and input reset.
     */
    public boolean appStarted = false;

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
            int total_steps = getSheetCount() + getStateCount() + getFrameCount();
            if ((actionCode & 1) == 0) {
                if (loadNextPiece()) {
                    frameCounter = getFrameCount() - 1;
                    actionCode |= 1;
                }
            } else {
                if ((actionCode & 2) == 0) {
                    if (frameCounter < getFrameCount()) {
                        frameCounter = getFrameCount();
                    }
                    if (loadNextSheet()) {
                        frameCounter = getSheetCount() - 1;
                        frameCounter += getFrameCount();
                        actionCode |= 2;
                    }
                } else {
                    if ((actionCode & 4) == 0) {
                        if (frameCounter < getFrameCount() + getSheetCount()) {
                            frameCounter = getFrameCount() + getSheetCount();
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
                    setGameMode(hintFlag);
                    animStep = 0;
                    exitFlag = 0;
                    animMode = 0;
                }

                if (animMode == 0) { // 0 = entering the screen
                    drawFlags = keyCodes[currentPage];
                    // Entering ends once the page has set exitFlag and either more than ten steps
                    // have passed, a key bit is in cursorY, or the page's flags include 0x80.
                    // cursorY is cleared so the page does not handle the same press again.
                    if (exitFlag == 1 &&
                            (animStep > 10 || cursorY != 0 || (drawFlags & 0x80) != 0)) {
                        resetInput();
                        animMode = 1;
                        cursorY = 0;
                    }
                } else if (animMode == 2) { // 2 = leaving the screen
                    // Leaving lasts until animStep reaches 5. A key or flag 0x100 jumps straight
                    // to 5, so the switch happens on this frame.
                    if (animStep == 5 ||
                            cursorY != 0 || (drawFlags & 0x100) != 0) {
                        animStep = 5;
                        cursorY = 0;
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

                    if (textAlign == 3) { // all logos shown
                        ensureSheet(20);
                        textAlign = 0;
                        // Requests page 2; the switch goes through the leaving animation.
                        musicEnabled = 2;
                    } else if (animStep == 1 && animMode == 0) {
                        setTexts(null, null);

                        drawClippedSprite(88, 110, 0x130003, this.graphics, screenGraphics);
                        drawClippedSprite(88, 110, 0x130000 + textAlign, this.graphics, screenGraphics);
                        phaseStart = System.currentTimeMillis();
                        // Logos 1 and 2 add extra sprites at the top and bottom edges.
                        if (0x130000 + textAlign == 0x130001) {
                            drawClippedSprite(88, 10, 0x130005, this.graphics, screenGraphics);
                            drawClippedSprite(88, 210, 0x130004, this.graphics, screenGraphics);
                        } else if (0x130000 + textAlign == 0x130002) {
                            drawClippedSprite(88, 210, 0x130006, this.graphics, screenGraphics);
                        }
                    } else if (animStep > 0) { // wait 2 seconds
                        if (System.currentTimeMillis() - phaseStart >= 2000L) {
                            textAlign++;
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
                    if (cursorY != 0) {
                        setVolume(0, 0);
                        stopCurrentPlayer(0);
                        if (lastScreen == 3) {
                            musicEnabled = 3;
                        } else {
                            musicEnabled = 10;
                        }
                        phaseCount = 1;
                    }
                } else if (currentPage == 10) {

                    // First frame: sheets 21 and 22 are loaded unless arriving from page 7, the
                    // stored focus for this page is set to hintFlag, and the five labels become
                    // the menu text.
                    if (animStep == 0 && animMode == 0) {
                        if (lastScreen != 7) {
                            ensureSheet(21);
                            ensureSheet(22);
                        }
                        hudY[currentPage] = hintFlag;
                        loadStartup();

                        for (int index = 0; index < 5; index++) {
                            menuItems[index] = (new StringBuffer()).append(labels[0][index]);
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
                    int choice = selectMenuItem(this.graphics, getWordList(19), 0, 5, 1);
                    if (choice == -1 && lastScreen == 7) {
                        musicEnabled = 7;
                    } else if ((choice & 0x80) == 0) {
                        // The low seven bits are the chosen index.
                        hintFlag = (byte) (choice & 0x7F);
                        setGameMode(hintFlag);
                        if (lastScreen == 7) {
                            musicEnabled = 7;
                        } else {
                            musicEnabled = 3;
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

                    int choice = selectMenuItem(this.graphics, getWordList(0), 0,
                            getWordList(0).length, 1);
                    if (choice == -1) {
                        musicEnabled = 2;
                    } else if (choice == 0) {
                        // Single-race play: loadState2 0, starting at level 0.
                        loadState2 = 0;
                        inputMode = 0;
                        musicEnabled = 17;
                    } else if (choice == 1) {
                        // Career play: each level whose getSlotState is 1 gets charBuffer copied
                        // into its three-letter row of boardLetters; level 2, for example, fills
                        // indices 6 to 8.
                        loadState2 = 1;
                        for (int level = 0; level < 3; level++) {
                            if (getSlotState(level) == 1) {
                                for (int i = level * 3; i < 3 * (1 + level); ++i) {
                                    boardLetters[i] = charBuffer[i - level * 3];
                                }
                            }
                        }
                        musicEnabled = 11;
                    } else if (choice == 2) {
                        musicEnabled = 5;
                    } else if (choice == 3) {
                        musicEnabled = 7;
                    } else if (choice == 4) {
                        // lastKey 3 selects page 12's word list, and page 12, reached from page 3,
                        // handles choice 1 by setting app.appStarted to 0.
                        lastKey = 3;
                        musicEnabled = 12;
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
                        if ((cursorY & 4) != 0) {
                            focusIndex--;
                        } else if ((cursorY & 8) != 0) {
                            focusIndex++;
                        } else if ((cursorY & 0x10) != 0) {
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
                            musicEnabled = 18;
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
                        if ((cursorY & 0x10) != 0) {
                            musicEnabled = 17;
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
                        appendTime(dialogCount, 0);

                        y += 4;
                        int y2 = y + buildPanel(this.graphics, 65594, 1, y, 1, 166, 176);
                        y2 += 8;

                        if (nameEntered == 1) {
                            buildPanel(this.graphics, 65562, 2, y2, 1, 166, 176);
                        }
                    }

                    // Also tested on every frame outside mode 1, so a press during the entering
                    // animation leaves too.
                    if ((cursorY & 0x10) != 0) {
                        musicEnabled = 17;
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

                    int choice = selectMenuItem(this.graphics, getWordList(19), 0, 3, 1);
                    if (choice == -1) {
                        musicEnabled = 3;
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
                            musicEnabled = 12;
                        } else {
                            musicEnabled = 13;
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
                    int choice = selectMenuItem(this.graphics, getWordList(lastKey), 0,
                            getWordList(lastKey).length, 1);
                    // From page 3: choice 1 sets app.appStarted to 0; choice 0 or back returns to
                    // page 3.
                    if (lastScreen == 3) {
                        if (choice == 1) {
                            app.appStarted = 0;
                        } else if (choice == 0 || choice == -1) {
                            musicEnabled = 3;
                        }
                    } else if (lastScreen == 11) {
                        // From page 11: back returns there, choice 0 resumes at highRow through
                        // page 18, and choice 1 backs up the letters and opens page 13.
                        if (choice == -1) {
                            musicEnabled = 11;
                        } else if (choice == 0) {
                            inputMode = highRow;
                            musicEnabled = 18;
                        } else if (choice == 1) {
                            for (int i = 0; i < 3; ++i) {
                                charBuffer2[i] = charBuffer[i];
                            }
                            musicEnabled = 13;
                        }
                    } else if (lastScreen == 18 || lastScreen == 20) {
                        // From page 18 or 20: choice 0 starts the race, 1 shows page 20, and back
                        // goes to page 18.
                        if (choice == 0) {
                            musicEnabled = 0;
                        } else if (choice == 1) {
                            musicEnabled = 20;
                        } else if (choice == -1) {
                            musicEnabled = 18;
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
                            musicEnabled = 21;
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

                            // Nine distinct rows out of the 20 in cardWords are picked by retrying
                            // until column 1 is not '-'. A taken row is then marked with '-'; at
                            // most eight rows are marked when a pick is made, so a free row always
                            // remains.
                            for (int i = 0; i < 9; ++i) {
                                nameOffsets[i] = 0;
                                int slot;
                                for (slot = Math.abs(menuRandom.nextInt() % 20);
                                     this.cardWords[slot][1] == '-'; slot =
                                              Math.abs(menuRandom.nextInt() % 20)) {
                                }
                                for (int j = 0; j < 3; ++j) {
                                    this.cardLabels[i][j] = this.cardWords[slot][j];
                                }
                                this.cardWords[slot][1] = '-'; // mark as taken
                            }
                            for (int i = 0; i < 20; ++i) {
                                this.cardWords[i][1] = '.'; // clear the marks
                            }
                            saveProgress();
                            musicEnabled = 18;
                        } else if (choice == -1) {
                            for (int i = 0; i < 3; ++i) { // restore
                                charBuffer[i] = charBuffer2[i];
                                boardLetters[i + charCount * 3] = charBuffer2[i];
                            }
                            musicEnabled = 11;
                        }
                    }
                } else if (currentPage == 14) {
                    // Menu reached from the race. dataOffset picks which one: 2 and 1 are result
                    // menus, and any other value gives the pause menu.
                    if (animStep == 0) {
                        setTexts(getText(3), null);
                        focusIndex = 0;
                    }

                    if (this.dataOffset != 2) {
                        // dataOffset 1: after item 0, career play goes to page 20. A single race
                        // goes to page 21 when dialogCount is no better than a stored record;
                        // otherwise the new record is stored and page 13 asks for a name.
                        if (this.dataOffset == 1) {
                            if (drawMenu(this.graphics, getWordList(16)) == 0) {
                                releaseResources();
                                System.gc();
                                if (loadState2 == 1) {
                                    // currentPage is set together with musicEnabled, so the page
                                    // changes at once with no leaving animation.
                                    musicEnabled = 20;
                                    currentPage = 20;
                                } else {
                                    if (dialogCount >= bestScores2[this.inputMode] && bestScores2[this.inputMode] != -1) {
                                        currentPage = 21;
                                        musicEnabled = 21;
                                    } else {
                                        bestScores2[this.inputMode] = dialogCount;
                                        nameEntered = 1;
                                        currentPage = 13;
                                        musicEnabled = 13;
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
                                this.musicEnabled = 0;
                                this.currentPage = 0;
                            } else if (choice == 1) {
                                releaseResources();
                                System.gc();
                                if (loadState2 == 1) {
                                    musicEnabled = 3;
                                    currentPage = 3;
                                } else {
                                    musicEnabled = 17;
                                    currentPage = 17;
                                }
                            }
                        }
                    } else {
                        // dataOffset 2: the word list depends on bumpCount reaching 7 or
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
                                musicEnabled = 18;
                                currentPage = 18;
                            } else {
                                musicEnabled = 17;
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
                        if ((cursorY & 0x80) != 0) {
                            musicEnabled = 3;
                        } else if ((cursorY & 0x1) != 0 || (cursorY & 0x4) != 0) {
                            focusIndex--;
                            inputMode = (byte) focusIndex;
                        } else if ((cursorY & 0x2) != 0 || (cursorY & 0x8) != 0) {
                            focusIndex++;
                            inputMode = (byte) focusIndex;
                        } else if ((cursorY & 0x10) != 0) {
                            // An unlocked level starts a single race on page 0.
                            if (focusIndex <= flag) {
                                nameEntered = 0;
                                loadState2 = 0;
                                inputMode = (byte) focusIndex;
                                musicEnabled = 0;
                            } else {
                                inputMode = (byte) focusIndex;
                                lastKey = 0;
                                musicEnabled = 15;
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
                        if ((cursorY & 0x10) != 0) {
                            if (this.inputMode == 0) {
                                musicEnabled = 0;
                            } else {
                                lastKey = 7;
                                musicEnabled = 12;
                            }
                        } else if ((cursorY & 0x80) != 0) {
                            musicEnabled = 3;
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
                            if (dialogCount < bestScores2[this.inputMode]
                                    || bestScores2[this.inputMode] == -1) {
                                bestScores2[this.inputMode] = dialogCount;
                                for (int i = 0; i < 3; ++i) {
                                    this.bestNames[this.inputMode][i] = this.charBuffer[i];
                                }
                                saveScores();
                            }

                            this.bonus += dialogCount;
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
                    // keys are read from cursorY below.
                    selectMenuItem(this.graphics, getWordList(19), 0, 11, 1);
                    if (lastScreen == 14) {
                        if (animStep == 0 && animMode == 0) {
                            setTexts(getText(3), null);
                        }
                        if ((cursorY & 0x10) != 0) {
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
                                musicEnabled = 15;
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
                                         cardWords[slot][1] == '-'; slot =
                                                  Math.abs(menuRandom.nextInt() % 20)) {
                                    }
                                    for (int j = 0; j < 3; ++j) {
                                        cardLabels[i][j] = cardWords[slot][j];
                                    }
                                    cardWords[slot][1] = '-'; // mark as taken
                                }
                                for (int i = 0; i < 20; ++i) {
                                    cardWords[i][1] = '.'; // clear the marks
                                }
                                saveProgress();
                            } else {
                                musicEnabled = 19;
                            }
                        }
                    } else if (lastScreen == 12) {
                        if ((animStep == 0 && animMode == 0)) {
                            setTexts(null, getText(4));
                        }
                        // Reached from page 12, bit 0x80 returns there with lastKey 7.
                        if ((cursorY & 0x80) != 0) {
                            lastKey = 7;
                            musicEnabled = 12;
                        }
                    }
                } else if (currentPage == 15) {
                    // Text page: lastKey is the start index into word list 5. Leaving goes to page
                    // 3 for lastKey 2 or 3 and to page 17 otherwise.
                    if (animStep == 0 && animMode == 0) {
                        setTexts(getText(3), null);
                    }

                    int choice = selectMenuItem(this.graphics, getWordList(5),
                            this.lastKey, 1, 1);
                    if (choice == 0 || (cursorY & 0x10) != 0) {
                        if (lastKey == 2) {
                            musicEnabled = 3;
                        } else if (lastKey == 3) {
                            musicEnabled = 3;
                        } else {
                            musicEnabled = 17;
                        }
                    }
                } else if (currentPage == 16) {
                    // Picture page; bit 0x10 returns to page 3.
                    if (animStep == 0 && animMode == 0) {
                        setTexts(getText(3), null);
                        drawClippedSprite(88, 110, 0x160000, this.graphics, screenGraphics);
                    }

                    if ((cursorY & 0x10) != 0) {
                        musicEnabled = 3;
                    }
                } else if (currentPage == 7) {
                    // Options: 0 leads to page 10, 1 to page 9, 2 to page 4, and back to page 3.
                    if (animStep == 0 && animMode == 0) {
                        setTexts(getText(3), getText(4));
                    }

                    int choice = selectMenuItem(this.graphics, getWordList(2), 0,
                            getWordList(2).length, 1);
                    if (choice == -1) {
                        musicEnabled = 3;
                    } else if (choice == 0) {
                        musicEnabled = 10;
                    } else if (choice == 1) {
                        musicEnabled = 9;
                    } else if (choice == 2) {
                        musicEnabled = 4;
                    }
                } else if (currentPage == 5) {
                    // Topic list: choice c stores 8 + c in fillOffset, the word list that page 6
                    // then shows.
                    if (animStep == 0 && animMode == 0) {
                        setTexts(getText(3), getText(4));
                    }

                    int choice = selectMenuItem(this.graphics, getWordList(1), 0,
                            getWordList(1).length, 1);
                    if (choice == -1) {
                        musicEnabled = 3;
                    } else if ((choice & 0x80) == 0) {
                        fillOffset = (8 + (choice & 0x7F));
                        musicEnabled = 6;
                    }

                } else if (currentPage == 9) {
                    // The stored focus starts at currentChoice, and a pick copies focusIndex into
                    // it before saving.
                    if (animStep == 0 && animMode == 0) {
                        setTexts(getText(3), getText(4));

                        hudY[9] = this.currentChoice;
                    }

                    int choice = selectMenuItem(this.graphics, getWordList(13), 0,
                            getWordList(13).length, 1);
                    if (choice == -1) {
                        musicEnabled = 7;
                    } else if ((choice & 0x80) == 0) {
                        currentChoice = focusIndex;
                        musicEnabled = 7;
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

                    if (selectMenuItem(this.graphics, getWordList(fillOffset), 0, 1, 1)
                            == -1) {
                        if (currentPage == 4) {
                            musicEnabled = 7;
                        } else {
                            musicEnabled = 5;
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
                        this.currentPage = musicEnabled;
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

                        font = Font.getFont(0, 0, 8);
                        this.graphics.setFont(font);
                    }
                    if (this.logBuffer != null) {
                        this.graphics.drawString(this.logBuffer.toString(), 174, 201, 24);
                    }
                    if (this.text != null) {
                        this.graphics.drawString(this.text.toString(), 2, 201, 20);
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
                    if (musicEnabled != currentPage) { // exit current state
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
                    if ((cursorY & 0x80) != 0) {
                        currentPage = 14;
                        musicEnabled = 14;
                    }
                    updatePhysics();
                    // Positions wrap at 131072, and the camera's target sits 2560 behind
                    // carState[2]. When the forward gap is above dictCount and below 24576, the
                    // camera moves dictCount plus a quarter of the rest; dictCount 300 and gap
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
                    if (angleDiff > this.dictCount && angleDiff < 24576) {
                        targetAngle = this.cameraAngle
                                + this.dictCount
                                + (angleDiff - this.dictCount) / 4;
                    }
                    this.cameraPos = this.carState[0] >> 1;
                    this.cameraAngle = (targetAngle + 131072) % 131072;
                    this.bonusCount = this.carState[5];
                    // Forward step with wrap-around: going from 131000 to 100 gives 100 + 72 =
                    // 172. scrollTotal sums these steps.
                    int deltaAngle = this.cameraAngle - prevAngle;
                    if (deltaAngle < 0) {
                        deltaAngle = this.cameraAngle + (131072 - prevAngle);
                    }
                    this.scrollTotal += deltaAngle;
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
                    this.graphics.fillRect(0, 0, 176, this.energyValue - (this.extent + getFrame(this.gravityValue)));
                    drawClippedSprite(-176 + (this.scrollOffset >> 10) % 176, this.energyValue - this.extent,
                            this.gravityValue, this.graphics, screenGraphics);
                    drawClippedSprite((this.scrollOffset >> 10) % 176, this.energyValue - this.extent,
                            this.gravityValue, this.graphics, screenGraphics);
                    drawClippedSprite(176 + (this.scrollOffset >> 10) % 176, this.energyValue - this.extent,
                            this.gravityValue, this.graphics, screenGraphics);
                    drawClippedSprite(-176 + (this.scrollOffset >> 9) % 176, this.energyValue - this.extent,
                            this.jumpValue, this.graphics, screenGraphics);
                    drawClippedSprite((this.scrollOffset >> 9) % 176, this.energyValue - this.extent,
                            this.jumpValue, this.graphics, screenGraphics);
                    drawClippedSprite(176 + (this.scrollOffset >> 9) % 176, this.energyValue - this.extent,
                            this.jumpValue, this.graphics, screenGraphics);
                    drawClippedSprite(-176 + (this.scrollOffset >> 8) % 176, this.energyValue - this.layerOffsetC,
                            this.fallValue, this.graphics, screenGraphics);
                    drawClippedSprite((this.scrollOffset >> 8) % 176, this.energyValue - this.layerOffsetC,
                            this.fallValue, this.graphics, screenGraphics);
                    drawClippedSprite(176 + (this.scrollOffset >> 8) % 176, this.energyValue - this.layerOffsetC,
                            this.fallValue, this.graphics, screenGraphics);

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
                                    this.graphics.setColor(this.ammoValue + shade);
                                    this.graphics.drawLine(xMin, i, xMin + span, i);
                                    this.graphics.setColor(this.cameraX + shade);
                                    this.graphics.drawLine(0, i, xMin, i);
                                    this.graphics.drawLine(xMin + span, i, 176, i);
                                    // Positions with bit 2 clear, four in every eight, get a
                                    // darker dash of length span >> 6 at a random place across the
                                    // road.
                                    if ((this.amplitudes[i] & 4) == 0) {
                                        this.graphics.setColor(this.ammoValue + shade - 0x202020);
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
                    // drawTrackside gets the half other than the camera's and the scroll sum.
                    drawTrackside(((this.cameraAngle >> 16) + 1) % 2, (this.scrollTotal >> 8) + 256);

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
                    // sound plays every 64 frames while dataOffset is 0.
                    if (this.bumpCount >= 6) {
                        if ((frameIndex & 2) == 0) {
                            drawClippedSprite(2, 2, 4, this.graphics, screenGraphics);
                        }
                        if ((frameIndex & 63) == 0 && this.dataOffset == 0) {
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
                        if ((frameIndex & 63) == 0 && this.dataOffset == 0) {
                            playSound(1, 0, this.currentChoice, 1);
                        }
                    }

                    drawClippedSprite(88, 2, 8, this.graphics, screenGraphics);
                    drawClippedSprite(2, 34, 9, this.graphics, screenGraphics);

                    // Speed bar in steps of 5, reaching 35 pixels when carState[5] equals
                    // dictCount; half of dictCount gives 3 * 5 = 15.
                    int speedBar = 5 * (this.carState[5] * 7 / this.dictCount);

                    drawSpriteClipped(2, 34, 10, this.graphics, screenGraphics, 0, 0, speedBar, 9);

                    // elapsed time as m:ss
                    int minutes = dialogCount / 180;
                    // dialogCount counts 3 per second, so 500 gives 2 minutes and 140 / 3 = 46
                    // seconds. Digits are drawn right to left from x 166 in steps of 7 as sprite
                    // 11 + digit, with sprite 23 between minutes and seconds, and the tens of
                    // minutes are left out when 0.
                    int seconds = dialogCount % 180 / 3;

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
                    // and runs only while dataOffset is 0.
                    this.distance++;
                    if (this.distance >= 15 && this.dataOffset == 0) {
                        this.dialogCount++;
                    }

                    // A set dataOffset with the car stopped opens page 14, which picks its result
                    // menu from dataOffset.
                    if (this.dataOffset != 0 && this.carState[5] == 0) {
                        this.currentPage = 14;
                        this.musicEnabled = 14;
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
