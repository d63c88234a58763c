/*
 * Runs a game's display and main loop as a state machine held in the int field state. The
 * constructor loads the HUD icons, builds the HUD bar image, shows the canvas and creates the
 * level's LevelLayerManager. run() loads the player and then loops: it calls map.updateFrame while
 * playing, repaints, and sleeps to a 55 ms frame. paint() picks a draw method by state, and most
 * of those methods also read the static key flags and timers and switch state themselves, so
 * nearly every screen change happens while painting. keyPressed and keyReleased keep the held-key
 * flags, and consumeKey makes the user release a key before another press counts. Moves into play
 * go through switchState, which shows a loading screen and then passes to returnState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Built with key events not suppressed, so the platform delivers presses and releases to
 * keyPressed and keyReleased, which set the static flags the rest of the class polls.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * A value of 1 starts a new game: the constructor resets level, stage and scores, and
     * drawLoading shows the story intro after the first room load and then sets this to -1 so the
     * intro appears once.
     */
    public int mode;
    /**
     * The constructor replaces this at once through switchState(STATE_MAIN_MENU).
     */
    public int state = STATE_LOADING;
    public static Image lifeIcon;
    public static Image background;
    public static Image treepIcon;
    public static Image perlIcon;
    public static Image moneyIcon;
    public static Image hudBar;
    public static Image checkImage;
    public static Image weaponIcon;
    public Image shopImage;
    public Image[] itemImages;
    public static Image endImage;
    public int menuIndex = 0;
    /**
     * Each held flag is set by keyPressed and cleared by keyReleased, so it stays true as long as
     * any mapped key is down.
     */
    public static boolean upHeld;
    public static boolean downHeld;  
    public static boolean rightHeld;
    public static boolean leftHeld;
    public static boolean selectHeld;
    public static boolean nineHeld;
    /**
     * The volatile flags are written on the key event thread and polled in the run() loop while
     * suspended, where no paint runs.
     */
    public static volatile boolean hashHeld;
    public static volatile boolean starHeld;
    /**
     * True only for a pause taken with the pound key; run() then skips frame updates and
     * repainting and just polls star and pound.
     */
    public static volatile boolean suspended = false;
    /**
     * drawShop repaints its whole panel only when this is set; on other frames it redraws just the
     * animated arrows.
     */
    public static boolean needRedraw = true;
    /**
     * Set after a press has been acted on; keyReleased clears it on any key release, and run()
     * clears it once before the loop starts.
     */
    public static volatile boolean consumeKey; // Ensures the user has to release a key before pressing again.
    /**
     * map.reset() is called only while this is false; in this class it is set only to true, in the
     * constructor.
     */
    public static boolean mapEmpty = true;
    public LevelLayerManager map;
    /**
     * Ends the run() loop; the third main menu option sets it.
     */
    public static boolean stopRequested = false;
    /**
     * Set by the star key during a pound pause; drawGameOver then skips its panel, bonus and save
     * and returns to the main menu.
     */
    public static boolean restartRequested = false;
    /**
     * The loading screens wait for this as well as their timer; switchState clears it, and run()
     * and the Play option set it.
     */
    public static boolean loadComplete = false;
    public long frameStartTime = 0, waitTime = 0, deltaTime = 0L;
    /**
     * The state that the loading screen hands over to, recorded by switchState.
     */
    public int returnState;
    /**
     * For the timed overlays, zero means the overlay has not been drawn yet: the first paint
     * records the time and draws it once, and later paints only check how long it has been up.
     */
    public long stateTimer = 0L, loadStartTime = 0L;
    /**
     * True while the shop's EXIT line is selected instead of an item.
     */
    public static boolean confirmExit = false;
    /**
     * Makes drawNameEntry draw its panel and load the end image only on its first paint.
     */
    public static boolean initializedEnding = false;
    /**
     * 0 to 3 point at a letter of initialsBuffer; 4 is the slot past the last letter, where select
     * saves the name.
     */
    public byte nameCursorIndex = 0;
    /**
     * Holds character codes that the up and down keys keep in the range 32 to 90.
     */
    public byte[] initialsBuffer = { 'A', 'A', 'A', 'A' };
    public long animationTimer;
    /**
     * Toggles between 0 and 1 about every 90 ms, moving the menu and shop arrows one pixel back
     * and forth.
     */
    public int animationOffset;
    /**
     * Subtitle such as "section 2", shown under the garden name on the menu and room loading
     * screens.
     */
    public String worldNamePopup = "";
    /**
     * State codes for the state field; paint() dispatches on them, and STATE_NAME_ENTRY (11) is
     * declared further down.
     */
    private static final int STATE_WIN = 0;
    private static final int STATE_LEVEL_COMPLETE = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_GAME_OVER = 3;
    private static final int STATE_LOADING = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_SHOP = 6;
    private static final int STATE_MAIN_MENU = 7;
    private static final int STATE_SCORE_ADD = 8;
    private static final int STATE_LOADING_ROOM = 9;
    private static final int STATE_STORY_INTRO = 10;

    /**
     * Initializes the game screen, loads core UI assets, and prepares the level.
     */
    public GameScreen(MyMidlet midlet, int loadingMode) {
        // false keeps key events coming to keyPressed and keyReleased as well as to getKeyStates.
        super(false);
        mapEmpty = true;
        // This puts state at STATE_LOADING with loadComplete false; because run() sets
        // loadComplete, the main menu appears only after the loop thread has started and 500 ms
        // have passed.
        switchState(STATE_MAIN_MENU);
        this.mode = loadingMode;

        // Initialize Icons (Global for HUD)
        try {
            // All three loads share one try, so one failure leaves that icon and the ones after it
            // null.
            treepIcon = Image.createImage("/data/treep_icon.png");
            perlIcon = Image.createImage("/data/perl_icon.png");
            moneyIcon = Image.createImage("/data/money_icon.png");
        } catch (Exception e) {}

        Display display = Display.getDisplay(midlet);
        setFullScreenMode(true);
        display.setCurrent(this);

        try { Thread.sleep(500); } catch (Exception e) {}

        // Create the HUD bar background once during initialization
        hudBar = Image.createImage(GameData.screenWidth, 20);
        Graphics g = hudBar.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, hudBar.getWidth(), hudBar.getHeight());
        g.setColor(195, 150, 146);
        // A lighter rounded rectangle inset 1 px over a black fill, then a darker one inset 4 px,
        // leave a thin light border.
        g.fillRoundRect(1, 1, hudBar.getWidth() - 2, hudBar.getHeight() - 2, 4, 4);
        g.setColor(155, 110, 106);
        g.fillRoundRect(4, 4, hudBar.getWidth() - 5, hudBar.getHeight() - 5, 4, 4);
        
        // Pre-draw icons on the static HUD bar
        g.drawImage(moneyIcon, GameData.screenWidth - 42, 4, Graphics.LEFT | Graphics.TOP);
        g.drawImage(perlIcon, GameData.screenWidth/2 - 9, 4, Graphics.LEFT | Graphics.TOP);
        g.drawImage(treepIcon, 8, 4, Graphics.LEFT | Graphics.TOP);

        try {
            lifeIcon = Image.createImage("/data/imgvita.png");
        } catch (Exception e) {}

        // The map exists from here on, but its player is loaded later, at the start of run().
        map = new LevelLayerManager();

        // Only a new-game start resets progress; other modes keep the level and stage already in
        // GameData.
        if (this.mode == 1) {
            GameData.currentLevel = 1;
            GameData.currentStage = 1;
            GameData.score = 0;
            GameData.currentScore = 0;
        }

        // Lives go back to 3 every time the screen is built, whatever the mode.
        GameData.maxLives = 3;
        stopRequested = false;
        System.gc(); // Cleanup after screen init
    }

    /**
     * Primary rendering routine. Dispatches drawing tasks based on the current game state.
     */
    public final void paint(Graphics g) {
        // Draw methods that change state take effect on the next paint, since each case returns
        // after drawing.
        switch (state) {
            case STATE_WIN:
                drawCongratulations(g);
                return;

            case STATE_LEVEL_COMPLETE:
                drawHud(g);
                // Level 3 stage 4 is treated as the last stage: reaching it skips the Well done
                // panel and moves to STATE_WIN, which the next paint draws.
                if (GameData.currentLevel != 3 || GameData.currentStage != 4) {
                    drawLevelComplete(g);
                    return;
                } else {
                    state = STATE_WIN;
                    return;
                }

            case STATE_PLAYING:
                // Background first, then the map layers, then the HUD over both.
                g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                map.paint(g, 0, 0); 
                drawHud(g);
                return;

            case STATE_GAME_OVER:
                drawHud(g);
                drawGameOver(g);
                return;

            case STATE_LOADING:
            case STATE_LOADING_ROOM:
                drawLoading(g);
                return;

            case STATE_PAUSED:
                drawPause(g);
                return;

            case STATE_SHOP:
                drawShop(g);
                return;

            case STATE_MAIN_MENU:
                drawMainMenu(g);
                return;

            case STATE_SCORE_ADD:
                drawScoreTally(g);
                return;

            case STATE_STORY_INTRO:
                // Syncing the LayerManager camera with the player's new spawn point before drawing.
                g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                // The camera is offset from the spawn point by the map's screenWidth and
                // screenHeight, then clamped to the map's limits; with a spawn x of 100 and a map
                // screenWidth of 120, cameraX becomes -20 and is raised to minCameraX if that is
                // larger.
                LevelLayerManager.cameraX = map.player.mInitPx - map.screenWidth;
                LevelLayerManager.cameraY = map.player.mInitPy - map.screenHeight;

                // Enforce boundary limits to prevent viewing empty space.
                if (LevelLayerManager.cameraX < LevelLayerManager.minCameraX) LevelLayerManager.cameraX = LevelLayerManager.minCameraX;
                else if (LevelLayerManager.cameraX > LevelLayerManager.maxCameraX) LevelLayerManager.cameraX = LevelLayerManager.maxCameraX;

                if (LevelLayerManager.cameraY > LevelLayerManager.maxCameraY) LevelLayerManager.cameraY = LevelLayerManager.maxCameraY;
                else if (LevelLayerManager.cameraY < LevelLayerManager.minCameraY) LevelLayerManager.cameraY = LevelLayerManager.minCameraY;

                // The view window has to be set before map.paint, or the map would be drawn from
                // its earlier camera position.
                map.setViewWindow(LevelLayerManager.cameraX, LevelLayerManager.cameraY, GameData.screenWidth, GameData.screenHeight);
                map.paint(g, 0, 0);
                
                drawHud(g);

                // Populates the intro overlay with mission objectives.
                g.setColor(0, 0, 0);
                // A black rounded box with a 143 by 112 coloured box inset 4 px inside it forms
                // the intro panel.
                g.fillRoundRect(GameData.screenWidth / 2 - 74, GameData.screenHeight / 2 - 70, 151, 120, 4, 4);
                g.setColor(153, 167, 239);
                g.fillRoundRect(GameData.screenWidth / 2 - 70, GameData.screenHeight / 2 - 66, 143, 112, 4, 4);

                GameData.drawText("Free the garden", g, GameData.screenWidth / 2, GameData.screenHeight / 2 - 60, 2);
                GameData.drawText("from the", g, GameData.screenWidth / 2, GameData.screenHeight / 2 - 45, 2);
                GameData.drawText("voracious", g, GameData.screenWidth / 2, GameData.screenHeight / 2 - 30, 2);
                GameData.drawText("treeppets with", g, GameData.screenWidth / 2, GameData.screenHeight / 2 - 15, 2);
                GameData.drawText("your powerful", g, GameData.screenWidth / 2, GameData.screenHeight / 2, 2);
                GameData.drawText("treeppet-sucker", g, GameData.screenWidth / 2, GameData.screenHeight / 2 + 15, 2);

                // Select ends the intro straight into play without setting consumeKey.
                if (selectHeld) {
                    state = STATE_PLAYING;
                    return;
                }
                break;

            case STATE_NAME_ENTRY:
                drawNameEntry(g);
                break;
        }
    }

    /**
     * Main game loop. Handles logic updates and frame throttling.
     */
    public final void run() {
        // A failed player load is ignored, and loadComplete is still set so the screen leaves the
        // loading state.
        try {
            map.loadPlayer();
        } catch (Exception e) {}

        loadComplete = true;
        consumeKey = false;

        while (!stopRequested) {
            frameStartTime = System.currentTimeMillis();
            // While suspended the loop neither repaints nor sleeps; it keeps polling the flags
            // until star or pound changes them.
            if (!suspended) {
                try {
                    // The pound key pauses the game.
                    if (hashHeld && state == STATE_PLAYING && !consumeKey) {
                        consumeKey = true;
                        state = STATE_PAUSED;
                        suspended = true;
                    }

                    if (state == STATE_PLAYING) {
                        // updateFrame returns the next state, so the level logic can end play by
                        // moving to game over or level complete. A pause that hideNotify sets while
                        // the frame runs stays; the frame after it finds the same end again.
                        int next = map.updateFrame();
                        // showNotify and hideNotify are synchronized on this object, so this check
                        // and write cannot interleave with them; a pause set during updateFrame
                        // makes the state differ from STATE_PLAYING and the result is dropped.
                        synchronized (this) {
                            if (state == STATE_PLAYING) state = next;
                        }
                    }

                    // serviceRepaints waits until paint has finished, so any state change made by
                    // a draw method is done before the frame's sleep begins.
                    repaint();
                    serviceRepaints();

                    // Keep a fixed frame time.
                    Thread.sleep(frameDelay());
                } catch (Throwable t) {}
            } else {
                // While suspended, poll the star and pound keys.
                if (starHeld) {
                    restartRequested = true;
                    consumeKey = true;
                    suspended = false;
                    state = STATE_PLAYING;
                    getKeyStates();
                } else if (hashHeld && !consumeKey) {
                    state = STATE_PLAYING;
                    consumeKey = true;
                    suspended = false;
                    try { Thread.sleep(100); } catch (Exception e) {}
                }
            }
        }
        // Release resources once the loop ends.
        lifeIcon = null;
        background = null;
        treepIcon = null;
        perlIcon = null;
        moneyIcon = null;
        hudBar = null;
        checkImage = null;
        weaponIcon = null;

        map.player = null;
        map.spriteImage = null;
        LevelLayerManager.tileLayer = null;
        map.tempImage = null;
        map = null;

        System.gc();
    }

    /**
     * Manages input event processing. Maps hardware keys to internal state flags.
     */
    public final void keyPressed(int keyCode) {
        // Several physical keys share one flag. keyUp and keyNavUp both set upHeld,
        // which the menus read as "previous".
        if (keyCode == GameData.keyUp || keyCode == GameData.keyNavUp) {
            upHeld = true;
        } else if (keyCode == GameData.keyDown || keyCode == GameData.keyNavDown) {
            downHeld = true;
        } else if (keyCode == GameData.keyLeft || keyCode == GameData.keyNavLeft) {
            leftHeld = true;
        } else if (keyCode == GameData.keyRight || keyCode == GameData.keyNavRight) {
            rightHeld = true;
        } else if (keyCode == GameData.keyFire || keyCode == GameData.keyNavFire) {
            selectHeld = true;
        } else if (keyCode == Canvas.KEY_NUM3) {
            upHeld = true;
            rightHeld = true;
        } else if (keyCode == Canvas.KEY_NUM1) {
            upHeld = true;
            leftHeld = true;
        } else if (keyCode == Canvas.KEY_NUM9) {
            nineHeld = true;
        }
        // Star and pound are checked apart from the chain above, so they are recorded whatever
        // else the key matched.
        if (keyCode == Canvas.KEY_STAR)  starHeld  = true;
        if (keyCode == Canvas.KEY_POUND) hashHeld = true;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == GameData.keyUp || keyCode == GameData.keyNavUp) {
            upHeld = false;
            // Releasing any key that sets upHeld also clears Player2.grabbing.
            Player2.grabbing = false;
        }
        if (keyCode == GameData.keyDown || keyCode == GameData.keyNavDown) {
            downHeld = false;
        }
        if (keyCode == GameData.keyLeft || keyCode == GameData.keyNavLeft) {
            leftHeld = false;
        }
        if (keyCode == GameData.keyRight || keyCode == GameData.keyNavRight) {
            rightHeld = false;
        }
        if (keyCode == GameData.keyFire || keyCode == GameData.keyNavFire) {
            selectHeld = false;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            nineHeld = false;
            // Releasing 9 re-arms Player2.isActionKey, so one press of 9 gives one action.
            Player2.isActionKey = false;
        }
        // Releasing 3 or 1 clears both halves of the diagonal and the grab, as releasing up does.
        if (keyCode == Canvas.KEY_NUM3) {
            upHeld = false;
            rightHeld = false;
            Player2.grabbing = false;
        } else if (keyCode == Canvas.KEY_NUM1) {
            upHeld = false;
            leftHeld = false;
            Player2.grabbing = false;
        }
        if (keyCode == Canvas.KEY_STAR)  starHeld  = false;
        if (keyCode == Canvas.KEY_POUND) hashHeld = false;
        // Any release re-arms input, so letting go of an unrelated key also allows the next press
        // to count.
        consumeKey = false;
    }

    private void drawLevelComplete(Graphics g) {
        // The first paint draws the panel and saves progress. The save goes to stage 1 of the next
        // level after a stage 4, or to the next stage otherwise; level 2 stage 4 saves (3, 1), and
        // level 1 stage 2 saves (1, 3).
        if (stateTimer == 0L) {
            stateTimer = System.currentTimeMillis();
            g.setColor(0, 0, 0);
            g.fillRoundRect(GameData.screenWidth / 2 - 70, GameData.screenHeight / 2 - 50, 140, 120, 4, 4);
            g.setColor(153, 167, 239);
            g.fillRoundRect(GameData.screenWidth / 2 - 66, GameData.screenHeight / 2 - 46, 132, 112, 4, 4);
            try {
                Image m = Image.createImage("/data/well_done.png");
                g.drawImage(m, GameData.screenWidth / 2 + 25, GameData.screenHeight / 2 - 45, Graphics.LEFT | Graphics.TOP);
            } catch (Exception e) {}
            GameData.drawText("Well done!", g, GameData.screenWidth / 2, GameData.screenHeight / 2 - 10, 2);
            GameData.drawText("You caught all", g, GameData.screenWidth / 2, GameData.screenHeight / 2 + 10, 2);
            GameData.drawText("the Treeppets", g, GameData.screenWidth / 2, GameData.screenHeight / 2 + 30, 2);
            
            if (GameData.currentLevel != 3 || GameData.currentStage != 4) {
                if (GameData.currentStage == 4) {
                    MyMidlet.saveData(GameData.currentLevel + 1, 1, false, null);
                } else {
                    MyMidlet.saveData(GameData.currentLevel, GameData.currentStage + 1, false, null);
                }
            }
        } else if (System.currentTimeMillis() - stateTimer > 3000L && selectHeld) {
            // The bonus adds 2 per pending item, 50 per reset and 10 per spare; with 5, 2 and 3
            // that is 10 + 100 + 30 = 140. The whole of score is then added to currentScore.
            GameData.score += LevelLayerManager.pendingCount * 2;
            GameData.score += LevelLayerManager.resetCounter * 50;
            GameData.score += LevelLayerManager.spareCount * 10;
            GameData.currentScore += GameData.score;
            
            if (GameData.currentLevel != 3 || GameData.currentStage != 4) {
                GameData.currentStage++;
            }
            
            // Stage 5 rolls over to stage 1 of the next level, and clearing background makes
            // drawMainMenu load the new level's picture.
            if (GameData.currentStage > 4 && GameData.currentLevel != 3) {
                GameData.currentLevel++;
                GameData.currentStage = 1;
                background = null;
            }
            
            worldNamePopup = "section " + GameData.currentStage;
            
            // Every item in all 12 shop slots is given up between stages.
            for (int k = 0; k < 12; k++) GameData.itemOwned[k] = false;
            
            stateTimer = 0L;
            // Clearing stateTimer makes the score tally draw its panel on its first paint.
            state = STATE_SCORE_ADD;
            System.gc();
        }
    }

    /**
     * Renders the score tally overlay.
     */
    private void drawScoreTally(Graphics g) {
        // The panel lists each counter next to the multiplier used for the bonus in
        // drawLevelComplete, drawGameOver and drawCongratulations.
        if (stateTimer == 0L) {
            stateTimer = System.currentTimeMillis();
            g.setColor(0, 0, 0);
            g.fillRoundRect(GameData.screenWidth / 2 - 70, GameData.screenHeight / 2 - 50, 140, 120, 4, 4);
            g.setColor(153, 167, 239);
            g.fillRoundRect(GameData.screenWidth / 2 - 66, GameData.screenHeight / 2 - 46, 132, 112, 4, 4);
            g.drawImage(moneyIcon, GameData.screenWidth / 2 - 60, GameData.screenHeight / 2 - 38, Graphics.LEFT | Graphics.TOP);
            g.drawImage(perlIcon, GameData.screenWidth / 2 - 60, GameData.screenHeight / 2 - 18, Graphics.LEFT | Graphics.TOP);
            g.drawImage(treepIcon, GameData.screenWidth / 2 - 60, GameData.screenHeight / 2 + 2, Graphics.LEFT | Graphics.TOP);
            GameData.drawText(LevelLayerManager.spareCount + "", g, GameData.screenWidth / 2 - 40, GameData.screenHeight / 2 - 38, 0);
            GameData.drawText(LevelLayerManager.pendingCount + "", g, GameData.screenWidth / 2 - 40, GameData.screenHeight / 2 - 18, 0);
            GameData.drawText(LevelLayerManager.resetCounter + "", g, GameData.screenWidth / 2 - 40, GameData.screenHeight / 2 + 2, 0);
            GameData.drawText("  x 10", g, GameData.screenWidth / 2 - 26, GameData.screenHeight / 2 - 38, 0);
            GameData.drawText("  x 2", g, GameData.screenWidth / 2 - 26, GameData.screenHeight / 2 - 18, 0);
            GameData.drawText("  x 50", g, GameData.screenWidth / 2 - 26, GameData.screenHeight / 2 + 2, 0);
            GameData.drawText("Total: " + GameData.score, g, GameData.screenWidth / 2 - 60, GameData.screenHeight / 2 + 32, 0);
            GameData.drawText("Score: " + GameData.currentScore, g, GameData.screenWidth / 2 - 60, GameData.screenHeight / 2 + 50, 0);
        } else if (System.currentTimeMillis() - stateTimer > 1000L && selectHeld) {
            state = STATE_MAIN_MENU;
            menuIndex = 0;
            stateTimer = 0L;
            System.gc();
            consumeKey = true;
        }
    }

    /**
     * Renders the main menu UI.
     */
    private void drawMainMenu(Graphics g) {
        // animationTimer minus now is below -90 once more than 90 ms have passed since the last
        // toggle.
        if (animationTimer - System.currentTimeMillis() < -90L) {
            animationTimer = System.currentTimeMillis();
            animationOffset = (animationOffset + 1) % 2;
        }
        // A null background means the level changed or the screen is new; level 2, for example,
        // loads /data/bg2.png.
        if (background == null) {
            try { background = Image.createImage("/data/bg" + GameData.currentLevel + ".png"); } catch (Exception e) {}
            try { Thread.sleep(200L); } catch (Exception e) {}
            worldNamePopup = "section " + GameData.currentStage;
        }
        // Music is created only once and only while the volume is above 0; the volume also sets
        // its level. It loops forever until Play closes it.
        if (GameData.music == null && GameData.musicVolume > 0) {
            try {
                GameData.music = Manager.createPlayer(getClass().getResourceAsStream("/data/music.mid"), "audio/midi");
                GameData.music.realize();
                GameData.music.setLoopCount(-1);
                GameData.volumeControl = (VolumeControl) GameData.music.getControl("VolumeControl");
                GameData.volumeControl.setLevel(GameData.musicVolume);
                GameData.music.start();
                System.gc();
            } catch (Exception e) {}
        }
        if (!consumeKey) {
            if (downHeld) {
                // The three items wrap around: down from 2 goes to 0 and up from 0 goes to 2.
                menuIndex = menuIndex < 2 ? menuIndex + 1 : 0;
                consumeKey = true;
            } else if (upHeld) {
                menuIndex = menuIndex > 0 ? menuIndex - 1 : 2;
                consumeKey = true;
            } else if (selectHeld) {
                // Play stops and releases the music, clears latched keys, and goes through the
                // room loading screen; setting loadComplete here means that screen waits only for
                // its 3 second timer.
                if (menuIndex == 0) {
                    if (GameData.music != null) {
                        GameData.music.close();
                        GameData.music = null;
                        GameData.volumeControl = null;
                        System.gc();
                    }
                    getKeyStates();
                    switchState(STATE_PLAYING);
                    consumeKey = false;
                    loadComplete = true;
                } else if (menuIndex == 1) {
                    state = STATE_LOADING;
                    g.setColor(113, 127, 199);
                    g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                    GameData.drawText("Loading...", g, GameData.screenWidth / 2, GameData.screenHeight / 2, 2);
                    repaint();
                    state = STATE_SHOP;
                } else {
                    stopRequested = true;
                    state = STATE_LOADING;
                    repaint();
                    if (!mapEmpty) map.reset();
                }
                consumeKey = true;
            }
        }
        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (GameData.currentLevel == 1) {
            GameData.drawText("The Magic Garden", g, GameData.screenWidth / 2, 5, 2);
        } else if (GameData.currentLevel == 2) {
            GameData.drawText("The Ice Garden", g, GameData.screenWidth / 2, 5, 2);
        } else if (GameData.currentLevel == 3) {
            GameData.drawText("The", g, GameData.screenWidth / 2, 5, 2);
            GameData.drawText("Japanese Garden", g, GameData.screenWidth / 2, 20, 2);
        }
        GameData.drawText(worldNamePopup, g, GameData.screenWidth / 2, 40, 2);
        // The menu items are skipped on the frame in which a choice has already moved state
        // elsewhere.
        if (state != STATE_LOADING_ROOM && state != STATE_LOADING && state != STATE_SHOP) {
            if (GameData.arrowRight != null) {
                // The arrow's y is screenHeight/2 + 40 * menuIndex, which matches the item rows at
                // +0, +40 and +80.
                g.drawImage(GameData.arrowRight, GameData.screenWidth / 2 - 60 + animationOffset, GameData.screenHeight / 2 + 40 * menuIndex, Graphics.LEFT | Graphics.TOP);
            }
            GameData.drawText("Play!", g, GameData.screenWidth / 2, GameData.screenHeight / 2, 2);
            GameData.drawText("Shopping", g, GameData.screenWidth / 2, GameData.screenHeight / 2 + 40, 2);
            GameData.drawText("Menu'", g, GameData.screenWidth / 2, GameData.screenHeight / 2 + 80, 2);
        }
    }

    private void drawGameOver(Graphics g) {
        if (stateTimer == 0L) {
            stateTimer = System.currentTimeMillis();
            // After a star restart the panel is not drawn, and the next paint takes the branch
            // below at once because restartRequested is true.
            if (!restartRequested) {
                g.setColor(0, 0, 0);
                g.fillRoundRect(GameData.screenWidth / 2 - 70, GameData.screenHeight / 2 - 50, 140, 120, 4, 4);
                g.setColor(153, 167, 239);
                g.fillRoundRect(GameData.screenWidth / 2 - 66, GameData.screenHeight / 2 - 46, 132, 112, 4, 4);
                try {
                    Image m = Image.createImage("/data/game_over.png");
                    g.drawImage(m, GameData.screenWidth / 2 + 20, GameData.screenHeight / 2 - 45, Graphics.LEFT | Graphics.TOP);
                } catch (Exception e) {}
                // No lives left means the player ran out of energy; otherwise the other loss text
                // is shown.
                if (GameData.maxLives == 0) {
                    GameData.drawText("OOOPS!", g, GameData.screenWidth / 2, GameData.screenHeight / 2 - 38, 2);
                    GameData.drawText("You lost", g, GameData.screenWidth / 2, GameData.screenHeight / 2 - 8, 2);
                    GameData.drawText("too much", g, GameData.screenWidth / 2, GameData.screenHeight / 2 + 12, 2);
                    GameData.drawText("energy", g, GameData.screenWidth / 2, GameData.screenHeight / 2 + 32, 2);
                } else {
                    GameData.drawText("OOOPS!", g, GameData.screenWidth / 2, GameData.screenHeight / 2 - 38, 2);
                    GameData.drawText("Treeppets", g, GameData.screenWidth / 2, GameData.screenHeight / 2 - 8, 2);
                    GameData.drawText("eat too", g, GameData.screenWidth / 2, GameData.screenHeight / 2 + 12, 2);
                    GameData.drawText("many pearls", g, GameData.screenWidth / 2, GameData.screenHeight / 2 + 32, 2);
                }
            }
        } else if ((System.currentTimeMillis() - stateTimer > 3000L && selectHeld) || restartRequested) {
            // A restart skips the bonus and the save and goes to the main menu; a normal loss adds
            // the bonus, saves the same level and stage so it can be replayed, and shows the score
            // tally.
            if (!restartRequested) {
                GameData.score += LevelLayerManager.pendingCount * 2;
                GameData.score += LevelLayerManager.resetCounter * 50;
                GameData.score += LevelLayerManager.spareCount * 10;
                GameData.currentScore += GameData.score;
            }
            GameData.maxLives = 3;
            for (int n = 0; n < 12; n++) GameData.itemOwned[n] = false;
            stateTimer = 0L;
            state = restartRequested ? STATE_MAIN_MENU : STATE_SCORE_ADD;
            if (!restartRequested) MyMidlet.saveData(GameData.currentLevel, GameData.currentStage, false, null);
            // Cleared here so the next game over is handled normally.
            restartRequested = false;
            System.gc();
        }
    }


    private void drawCongratulations(Graphics g) {
        if (stateTimer == 0L) {
            stateTimer = System.currentTimeMillis();
            try {
                Image m = Image.createImage("/data/medaglia.png");
                GameData.drawText("CONGRATULATIONS!", g, GameData.screenWidth / 2, GameData.screenHeight / 2 - m.getHeight() / 2 - 20, 2);
                g.drawImage(m, GameData.screenWidth / 2 - m.getWidth() / 2, GameData.screenHeight / 2 - m.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            } catch (Exception e) {}
            // Save rolls to the next level when the stage counter is past 4; otherwise it keeps
            // this stage, the last one, which has no next stage.
            if (GameData.currentStage > 4) {
                MyMidlet.saveData(GameData.currentLevel + 1, 1, false, null);
            } else {
                MyMidlet.saveData(GameData.currentLevel, GameData.currentStage, false, null);
            }
        } else if (System.currentTimeMillis() - stateTimer > 10000L && selectHeld) {
            GameData.score += LevelLayerManager.pendingCount * 2;
            GameData.score += LevelLayerManager.resetCounter * 50;
            GameData.score += LevelLayerManager.spareCount * 10;
            GameData.currentScore += GameData.score;
            for (int p = 0; p < 12; p++) GameData.itemOwned[p] = false;
            stateTimer = 0L;
            state = STATE_NAME_ENTRY;
            System.gc();
        }
    }

    private void drawPause(Graphics g) {
        // The map and HUD are drawn with no background image, and the pause text is drawn over
        // them.
        map.paint(g, 0, 0);
        drawHud(g);
        GameData.drawText("PAUSE", g, GameData.screenWidth / 2, GameData.screenHeight / 2 - 20, 2);
        GameData.drawText("# - Back to Game", g, GameData.screenWidth / 2, GameData.screenHeight / 2, 2);
        GameData.drawText("* - Back to Menu", g, GameData.screenWidth / 2, GameData.screenHeight / 2 + 20, 2);
    }

    private void drawLoading(Graphics g) {
        // The plain loading screen hands over after 500 ms once loadComplete is set.
        if (state == STATE_LOADING) {
            g.setColor(113, 127, 199);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            GameData.drawText("Loading...", g, GameData.screenWidth / 2, GameData.screenHeight / 2, 2);
            if (System.currentTimeMillis() - loadStartTime > 500L && loadComplete) {
                state = returnState;
            }
        } else {
            // The room loading screen keeps the menu's background and titles, since it does not
            // fill the screen.
            if (GameData.currentLevel == 1) {
                GameData.drawText("The Magic Garden", g, GameData.screenWidth / 2, 5, 2);
            } else if (GameData.currentLevel == 2) {
                GameData.drawText("The Ice Garden", g, GameData.screenWidth / 2, 5, 2);
            } else if (GameData.currentLevel == 3) {
                GameData.drawText("The", g, GameData.screenWidth / 2, 5, 2);
                GameData.drawText("Japanese Garden", g, GameData.screenWidth / 2, 20, 2);
            }
            GameData.drawText(worldNamePopup, g, GameData.screenWidth / 2, 40, 2);
            GameData.drawText("Loading...", g, GameData.screenWidth / 2, GameData.screenHeight / 2, 2);
            // After 3 seconds the level is reset when needed and built by initLevel, then the
            // story intro is shown once for a new game, or the returnState otherwise.
            if (System.currentTimeMillis() - loadStartTime > 3000L && loadComplete) {
                if (!mapEmpty) map.reset();
                try { map.initLevel(); } catch (Exception e) {}
                if (mode == 1) {
                    state = STATE_STORY_INTRO;
                    mode = -1;
                } else {
                    state = returnState;
                }
                System.gc();
            }
        }
    }

    private void drawShop(Graphics g) {
        if (animationTimer - System.currentTimeMillis() < -90L) {
            animationTimer = System.currentTimeMillis();
            animationOffset = (animationOffset + 1) % 2;
        }
        // Shop images are loaded on the first paint and released on exit; the four item pictures
        // come from the names for the current level, for example names 4 to 7 on level 2.
        if (itemImages == null) {
            menuIndex = 0;
            itemImages = new Image[4];
            try {
                shopImage = Image.createImage("/data/shop.png");
                checkImage = Image.createImage("/data/check.png");
                for (int i = 0; i < 4; i++) itemImages[i] = Image.createImage("/data/" + GameData.itemImageNames[i + 4 * (GameData.currentLevel - 1)]);
            } catch (Exception e) {}
            needRedraw = true;
        }
        if (!consumeKey) {
            // Moving between items is locked while the exit prompt is active; down selects exit
            // and up clears it.
            if (leftHeld && menuIndex > 0 && !confirmExit) {
                menuIndex--;
                consumeKey = true;
                needRedraw = true;
            } else if (rightHeld && menuIndex < 3 && !confirmExit) {
                menuIndex++;
                consumeKey = true;
                needRedraw = true;
            } else if (downHeld) {
                confirmExit = true;
                consumeKey = true;
                needRedraw = true;
            } else if (upHeld) {
                confirmExit = false;
                consumeKey = true;
                needRedraw = true;
            } else if (selectHeld) {
                // Select on EXIT releases the shop images and returns to the menu; the sleep and
                // getKeyStates keep the same press from reaching the menu.
                if (confirmExit) {
                    confirmExit = false;
                    state = STATE_MAIN_MENU;
                    for (int j = 0; j < 4; j++) itemImages[j] = null;
                    itemImages = null;
                    checkImage = null;
                    shopImage = null;
                    menuIndex = 0;
                    getKeyStates();
                    try { Thread.sleep(300L); } catch (Exception e) {}
                    System.gc();
                } else if (!GameData.itemOwned[menuIndex + 4 * (GameData.currentLevel - 1)]) {
                    if (GameData.score >= GameData.prices[menuIndex + 4 * (GameData.currentLevel - 1)]) {
                        GameData.score -= GameData.prices[menuIndex + 4 * (GameData.currentLevel - 1)];
                        GameData.itemOwned[menuIndex + 4 * (GameData.currentLevel - 1)] = true;
                    }
                } else {
                    GameData.itemOwned[menuIndex + 4 * (GameData.currentLevel - 1)] = false;
                    GameData.score += GameData.prices[menuIndex + 4 * (GameData.currentLevel - 1)];
                }
                consumeKey = true;
                needRedraw = true;
            }
        }
        if (needRedraw) {
            // The panel is repainted only after a change, so the shop's cost, money, description
            // and check mark stay as they were until the next input.
            g.setColor(7434609);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(8559233);
            g.fillRect(0, GameData.screenHeight - 60, GameData.screenWidth, GameData.screenHeight);
            g.setColor(0, 0, 0);
            g.fillRoundRect(GameData.screenWidth / 2 - 70, GameData.screenHeight - 180, 140, 80, 4, 4);
            g.setColor(6055837);
            g.fillRoundRect(GameData.screenWidth / 2 - 66, GameData.screenHeight - 176, 132, 72, 4, 4);
            if (shopImage != null) g.drawImage(shopImage, GameData.screenWidth / 2 - 88, GameData.screenHeight - 116, Graphics.LEFT | Graphics.TOP);
            if (itemImages != null) g.drawImage(itemImages[menuIndex], GameData.screenWidth / 2 - 10, GameData.screenHeight - 80, Graphics.LEFT | Graphics.TOP);
            GameData.drawText("Cost:" + GameData.prices[menuIndex + 4 * (GameData.currentLevel - 1)], g, GameData.screenWidth / 2 - 46, GameData.screenHeight - 50, 0);
            GameData.drawText("Money: " + GameData.score, g, 10, 10, 0);
            // Each line of the item's description is drawn 14 px below the one before.
            for (int k = 0; k < GameData.itemDescriptions[menuIndex + 4 * (GameData.currentLevel - 1)].length; k++) {
                GameData.drawText(GameData.itemDescriptions[menuIndex + 4 * (GameData.currentLevel - 1)][k], g, GameData.screenWidth / 2, GameData.screenHeight - 170 + k * 14, 2);
            }
            if (GameData.itemOwned[menuIndex + 4 * (GameData.currentLevel - 1)] && checkImage != null) {
                g.drawImage(checkImage, GameData.screenWidth / 2 + 50, GameData.screenHeight - 190, Graphics.LEFT | Graphics.TOP);
            }
            GameData.drawText("EXIT", g, GameData.screenWidth / 2, GameData.screenHeight - 20, 2);
            needRedraw = false;
        }
        // The arrows are drawn every frame so they animate even when the panel is not repainted.
        if (menuIndex > 0 && GameData.arrowLeft != null && !confirmExit) {
            g.drawImage(GameData.arrowLeft, 10 + animationOffset, GameData.screenHeight - 80, Graphics.LEFT | Graphics.TOP);
        }
        if (menuIndex < 3 && GameData.arrowRight != null && !confirmExit) {
            g.drawImage(GameData.arrowRight, GameData.screenWidth - 20 - animationOffset, GameData.screenHeight - 80, Graphics.LEFT | Graphics.TOP);
        }
        // While EXIT is selected, two arrows point at it from both sides and move toward each
        // other.
        if (confirmExit) {
            g.drawImage(GameData.arrowRight, GameData.screenWidth / 2 - 40 - GameData.arrowRight.getWidth() + animationOffset, GameData.screenHeight - 20, Graphics.LEFT | Graphics.TOP);
            g.drawImage(GameData.arrowLeft, GameData.screenWidth / 2 + 40 - animationOffset, GameData.screenHeight - 20, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Sleeps for what is left of a 55 ms frame, at least 1 ms: a 20 ms frame sleeps 35 ms, and a
     * 70 ms frame sleeps 1 ms.
     */
    private long frameDelay() {
        waitTime = 1L;
        deltaTime = System.currentTimeMillis() - frameStartTime;
        if (deltaTime < 55L) waitTime = 55L - deltaTime;
        return waitTime;
    }

    /**
     * Returning to view resumes play that hiding paused; a pause taken with the pound key stays.
     */
    public final synchronized void showNotify() {
        // suspended is true only for a pound pause, so a pause made by hiding the canvas ends here
        // while a pound pause stays.
        if (state == STATE_PAUSED && !suspended) state = STATE_PLAYING;
    }

    /**
     * Hiding the canvas during play pauses it; every other state stays as it is.
     */
    public final synchronized void hideNotify() {
        if (state == STATE_PLAYING) state = STATE_PAUSED;
    }




    private void drawHud(Graphics g) {
        // The prebuilt bar with its icons covers the bottom 20 px, and the counts are drawn over
        // it.
        g.drawImage(hudBar, 0, GameData.screenHeight - 20, Graphics.LEFT | Graphics.TOP);
        if (lifeIcon != null) {
            // The life icons come from maxLives, and the weapon icons count by level: glue
            // charges, snowballs or potions.
            for (int i = 0; i < GameData.maxLives; i++) {
                // Life icons run from x 5 at 12 px spacing; with 3 lives they sit at 5, 17 and 29.
                g.drawImage(lifeIcon, 5 + 12 * i, 5, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (weaponIcon != null) {
            switch (GameData.currentLevel) {
                case 1:
                    for (int i = 0; i < Player2.rangedpower; i++) {
                        // Weapon icons run right to left at 10 px spacing; on a 240 px screen, 3
                        // charges sit at 215, 205 and 195.
                        g.drawImage(weaponIcon, GameData.screenWidth - 25 - 10 * i, 5, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case 2:
                    for (int i = 0; i < Player2.snowballCount; i++) {
                        g.drawImage(weaponIcon, GameData.screenWidth - 25 - 10 * i, 5, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case 3:
                    for (int i = 0; i < Player2.potionCount; i++) {
                        g.drawImage(weaponIcon, GameData.screenWidth - 25 - 10 * i, 5, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
            }
        }
        // Each count is drawn just to the right of its icon in the bar.
        drawNumberSprite(LevelLayerManager.treeCount,   g, 23, GameData.screenHeight - 15);
        drawNumberSprite(LevelLayerManager.spareCount,  g, GameData.screenWidth - 27, GameData.screenHeight - 15);
        drawNumberSprite(LevelLayerManager.pendingCount, g, GameData.screenWidth / 2 + 5, GameData.screenHeight - 15);
    }

    /**
     * Helper to render 1-2 digit HUD numbers.
     */
    private static void drawNumberSprite(int number, Graphics g, int x, int y) {
        // Digits are 12 by 14 cells in the font image's second row, at x = digit * 12; 37 draws
        // the cells at x 36 and 84 side by side.
        if (number > 9) {
            // Draw first digit
            g.drawRegion(GameData.fontImage, (number / 10) * 12, 14, 12, 14, 0, x, y, Graphics.TOP | Graphics.LEFT);
            // Draw second digit
            g.drawRegion(GameData.fontImage, (number % 10) * 12, 14, 12, 14, 0, x + 12, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // Negative values are shown as 0.
            g.drawRegion(GameData.fontImage, (number < 0 ? 0 : number) * 12, 14, 12, 14, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows a loading screen that switches to the given state once loading is done.
     */
    private void switchState(int newState) {
        // Play goes through STATE_LOADING_ROOM, which builds the level; any other target uses the
        // plain loading screen. Both wait for loadComplete and their own timer.
        loadStartTime = System.currentTimeMillis();
        loadComplete = false;
        state = (newState == STATE_PLAYING) ? STATE_LOADING_ROOM : STATE_LOADING;
        returnState = newState;
    }
    /**
     * Renders the high score entry screen.
     */
    private static final int STATE_NAME_ENTRY = 11;
    /**
     * The panel and end image are set up once per visit through initializedEnding; on each later
     * paint only the letter strip and underline are redrawn.
     */
    private void drawNameEntry(Graphics g) {
        if (!initializedEnding) {
            // Draw high-score entry UI panel.
            g.setColor(0, 0, 0);
            g.fillRoundRect(GameData.screenWidth / 2 - 70, GameData.screenHeight / 2 - 50, 140, 100, 4, 4);
            g.setColor(153, 167, 239);
            g.fillRoundRect(GameData.screenWidth / 2 - 66, GameData.screenHeight / 2 - 46, 132, 92, 4, 4);
            GameData.drawText("SCORE: " + GameData.currentScore, g, GameData.screenWidth / 2 - 60, GameData.screenHeight / 2 - 40, 0);
            GameData.drawText("Insert", g, GameData.screenWidth / 2, GameData.screenHeight / 2 - 20, 2);
            GameData.drawText("your name!", g, GameData.screenWidth / 2, GameData.screenHeight / 2 - 5, 2);
            initializedEnding = true;
            try { endImage = Image.createImage("/data/end.png"); } catch (Exception e) {}
        }
        if (selectHeld && !consumeKey) {
            // Select saves only when the cursor is on the fifth slot; it saves level 1 stage 1
            // together with the four letters, then returns to the menu.
            if (nameCursorIndex == 4) {
                MyMidlet.saveData(1, 1, true, new String(initialsBuffer));
                endImage = null;
                state = STATE_MAIN_MENU;
                menuIndex = 0;
                initializedEnding = false;
                System.gc();
            }
            consumeKey = true;
        }
        if (downHeld && !consumeKey && nameCursorIndex < 4) {
            // Down steps the code up and wraps from 90 to 32; up steps it down and wraps from 32
            // to 90. Both are ignored on the confirm slot.
            initialsBuffer[nameCursorIndex] = (initialsBuffer[nameCursorIndex] < 90) ? (byte)(initialsBuffer[nameCursorIndex] + 1) : (byte)32;
            consumeKey = true;
        }
        if (upHeld && !consumeKey && nameCursorIndex < 4) {
            initialsBuffer[nameCursorIndex] = (initialsBuffer[nameCursorIndex] > 32) ? (byte)(initialsBuffer[nameCursorIndex] - 1) : (byte)90;
            consumeKey = true;
        }
        if (leftHeld && nameCursorIndex > 0 && !consumeKey) { nameCursorIndex--; consumeKey = true; }
        // The cursor moves between 0 and 4, and 4 is the end image slot.
        if (rightHeld && nameCursorIndex < 4 && !consumeKey) { nameCursorIndex++; consumeKey = true; }
        g.setColor(153, 167, 239);
        // The strip behind the letters is cleared each paint so changed letters do not overlap the
        // old ones.
        g.fillRect(GameData.screenWidth / 2 - 36, GameData.screenHeight / 2 + 15, 80, 20);
        g.setColor(255, 255, 255);
        // Draw focus underline indicator.
        g.drawLine(GameData.screenWidth / 2 - 24 + 12 * nameCursorIndex, GameData.screenHeight / 2 + 30,
                GameData.screenWidth / 2 - 24 + 12 * nameCursorIndex + 12, GameData.screenHeight / 2 + 30);
        // The end image sits in the fifth slot, 48 px right of the first letter, where the
        // underline goes when the cursor is at 4.
        if (endImage != null) g.drawImage(endImage, GameData.screenWidth / 2 - 24 + 48, GameData.screenHeight / 2 + 15, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < initialsBuffer.length; i++) {
            // The font image holds 16 glyphs per row of 12 by 14 cells, starting at code 32: 'A'
            // (65) gives index 33, so column 1 and row 2, at x 12 and y 28. Digits fall in row 1,
            // which is where drawNumberSprite reads them.
            g.drawRegion(GameData.fontImage, (initialsBuffer[i] - 32) % 16 * 12, (initialsBuffer[i] - 32) / 16 * 14, 12, 14, 0,
                    GameData.screenWidth / 2 - 24 + 12 * i, GameData.screenHeight / 2 + 15, Graphics.LEFT | Graphics.TOP);
        }
    }
}
