/*
 * Runs a MIDlet platform game on one worker thread. The constructor builds the canvas and starts
 * that thread. run then loops about every 40 ms: readKeys, then updateState, then a blocking
 * repaint. updateState is a numeric state machine that moves through the intro, the cover, stage
 * loading, play, game over and the ending; state 900 hosts menus and state 1000 is a timed wait.
 * Play objects sit in fixed-capacity pools of slot arrays, and each references a sprite in the
 * shared sprites pool. The tiles map is read by the collision queries and rewritten by TileStamp
 * animations. loadStage must run before updateFrame, and clearObjects tears a stage down.
 */
package Sabotage;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Also acts as the Runnable whose run method drives every frame. The inner classes reach straight
 * into this object's pools, map and player fields.
 */
public class Game extends MIDlet implements Runnable {

    /**
     * The OptionMenu-owning canvas. It is created in the constructor and supplies key events,
     * sounds and image loading.
     */
    GameCanvas canvas;
    Thread thread;
    /**
     * A nonzero value ends the run loop at the top of its next pass. destroyApp and menu action 9
     * set it.
     */
    int stopped = 0;

    /**
     * Frame timing: frameStart is sampled before input and update. frameDelay is the sleep that
     * pads the frame to about 40 ms.
     */
    long frameStart;
    int frameDelay;

    /**
     * An easing curve of 91 entries that rises from 0 to 256. runIntro reads it as a fixed-point
     * factor over 256 and clamps its indices at 90, the last entry.
     */
    int[] easeTable = new int[]{
        0, 4, 9, 13, 18, 22, 27, 31, 36, 40,
        44, 49, 53, 58, 62, 66, 71, 75, 79, 83,
        88, 92, 96, 100, 104, 108, 112, 116, 120, 124,
        128, 132, 136, 139, 143, 147, 150, 154, 158, 161,
        165, 168, 171, 175, 178, 181, 184, 187, 190, 193,
        196, 199, 202, 204, 207, 210, 212, 215, 217, 219,
        222, 224, 226, 228, 230, 232, 234, 236, 237, 239,
        241, 242, 243, 245, 246, 247, 248, 249, 250, 251,
        252, 253, 254, 254, 255, 255, 255, 256, 256, 256,
        256
    };

    /**
     * Input decoded by the latest key event. These values persist between events, so a held key
     * keeps its direction until a release event clears it.
     */
    int dirX;
    int dirY;
    int action;
    /**
     * prev* holds this frame's input and older* the previous frame's. A test such as prevAction ==
     * 5 && olderAction != 5 therefore fires on the first frame of a press only.
     */
    int prevDirX;
    int prevDirY;
    int prevAction;
    int olderDirX;
    int olderDirY;
    int olderAction;

    /**
     * Menu and message overlay, sized to the play area in setupView. offsetX and offsetY centre
     * that area on displays larger than the game size.
     */
    OptionMenu screen;
    int offsetX = 0;
    int offsetY = 0;

    /**
     * Placeholders replaced in setupView by the canvas size, which is clamped to gameW by gameH
     * (176 by 144).
     */
    int screenW = 96;
    int screenH = 96;
    int gameW = 176;
    int gameH = 144;

    /**
     * The current updateState state: 0 startup, 10-12 cover, 20-24 play, 30-31 game over, 50-51
     * ending, 80-81 intro, 900 menu, 1000 timed wait.
     */
    int state = 0;
    int soundOn = 1;
    int vibrateOn = 1;
    /**
     * Ending handshake: state 51 keeps finalPaints at 1 until finalDone turns nonzero, then leaves
     * the ending.
     */
    int finalPaints = 0;
    int finalDone = 0;
    int coverShown;
    int clearColor;
    /**
     * Set to 1, with clearColor 0, on entering states 20, 50 and 80. Nothing in this class sets it
     * back.
     */
    int clearScreen = 0;
    int lives;
    int stage;

    /**
     * Map geometry: 31 by 31 cells of 8 pixels, so 248 pixels square. levelResult is 0 while
     * playing, 1 when the stage is cleared and 2 when the player has died; state 24 branches on
     * it.
     */
    int mapLoaded = 0;
    int mapCols = 31;
    int mapRows = 31;
    int levelResult;
    /**
     * Tile ids, one byte per cell, stored row-major. They index tileFlags for collision. loadStage
     * fills the array from the stage file, and TileStamp and checkSwitch rewrite it.
     */
    byte[] tiles = new byte[mapCols * mapRows];

    /**
     * Extra idle delays, in updates, for the looping tile-22 animations. loadStage hands them out
     * in order and wraps. spawnIndex is never reset, so the next stage continues the sequence
     * where the last one stopped.
     */
    int[] spawnFrames = new int[]{
        400, 294, 569, 280, 120, 750, 200, 376,
        160, 483, 812, 436, 275, 476
    };
    int spawnIndex;
    /**
     * Per-frame y steps for the effects that loadStage creates from -1 cells. They are handed out
     * in rotation and wrap like spawnFrames.
     */
    int[] riseSpeeds = new int[]{1, 3, 2};
    int riseSpeedIndex;

    byte[] buffer;
    /**
     * Cell index written by every tileAt call. checkSwitch and handleClimb read it back to learn
     * which cell the last probe hit.
     */
    int tileIndex;

    /**
     * Flag bits for each tile id. Bit value 1 is solid, which terrainHit callers test with mask 1.
     * Value 2 marks a ladder for isLadder. The upper nibble marks pickups: checkSwitch grants ammo
     * for 16 and a life for 32.
     */
    final short[] tileFlags = new short[]{
        0, 0, 0, 1, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        3, 3, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 32,
        48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    int playerX = 16;
    int playerY = 208;
    /**
     * playerState codes: 0 idle, 1 crouch, 2 jump, 3 climb, 4 fall, 5 melee attack, 6 throw, 7
     * dying. playerId is the player's slot in sprites.
     */
    int playerState;
    int playerId;
    int lastAnim;
    /**
     * 0 when facing toward +x and 1 toward -x. It selects sprite frames through frameTable and
     * sets the bullet direction.
     */
    int facing = 0;
    /**
     * Outputs of standingOnPlatform: the horizontal carry for this frame and the player y that
     * rests the feet on the platform.
     */
    int platformDx;
    int platformY;
    /**
     * Ammo counter. Throwing needs it nonzero, pickups add 5 up to a cap of 9, and resetAmmo sets
     * it to 3.
     */
    int ammo;

    /**
     * First sprite tile for each pose, indexed by playerState * 2 + facing: 8 states times 2
     * facings gives 16 entries.
     */
    int[] frameTable = new int[]{0, 12, 57, 69, 24, 36, 72, 84, 28, 40, 51, 63, 48, 60, 29, 41};
    /**
     * Per-frame y change for a jump. It sums to -51, so a full jump rises 51 pixels over 16
     * updates before startFall.
     */
    int[] jumpDeltas = new int[]{-8, -8, -7, -6, -5, -4, -3, -3, -2, -2, -1, -1, -1, 0, 0, 0};
    int jumpIndex = 0;
    int climbMode;
    /**
     * Fall acceleration. handleFall holds the index at the last entry, so the speed tops out at 6
     * pixels per frame.
     */
    int[] fallSpeeds = new int[]{1, 1, 1, 2, 2, 3, 4, 5, 6};
    int fallSpeedIndex = 0;
    /**
     * Sprite id of the melee slash while it exists, -1 otherwise. hitsAttack counts only while
     * this is set and the state is 5.
     */
    int hitId = -1;
    int attackTimer;
    int dieTimer;

    final int spriteW;
    final int spriteH;

    /**
     * Animation sheet of 84 tile ids, 12 wide by 7 rows (spriteW by spriteH). TileStamp copies
     * blocks from it into the map.
     */
    byte[] anims;

    final int tileSlots;

    /**
     * Pool pattern, shared by every pool below. The slots array is a permutation of slot numbers,
     * and its first count entries are the live ones. Adding takes slots[count++]. Removing swaps
     * the freed slot with the last live one and decrements count.
     */
    int animCount;
    int[] animSlots;
    TileStamp[] tileAnims;

    final int maxSprites;

    /**
     * Shared sprite pool. Each game object stores a spriteId into this array instead of its own
     * position.
     */
    int spriteCount;
    int[] spriteSlots;
    TileAnim[] sprites;

    /**
     * Downward drift per frame for bullets. It sums to 22 pixels over 17 frames, then Hopper holds
     * it at 5 per frame.
     */
    int[] hopDeltas;

    final int maxBullets;

    int bulletCount;
    int[] bulletSlots;
    Hopper[] bullets;

    final int maxEffects;

    int effectCount;
    int[] effectSlots;
    Bubble[] effects;

    final int maxEnemies;

    int enemyCount;
    int[] enemySlots;
    Spawner[] enemies;

    final int maxWalkers;

    int walkerCount;
    int[] walkerSlots;
    Patroller[] walkers;

    final int maxShots;

    int shotCount;
    int[] shotSlots;
    Slider[] shots;

    final int maxGuards;

    int guardCount;
    int[] guardSlots;
    Guard[] guards;

    /**
     * Vertical arc for fallers: the first entries are negative, so a faller rises by 10 pixels
     * before it drops. It ends held at 5 per frame.
     */
    int[] fallGravity;

    final int maxFallers;

    int fallerCount;
    int[] fallerSlots;
    Faller[] fallers;

    /**
     * Moving platform: liftLeft and liftRight are sprite ids, or -1 when a stage has no lift.
     * liftDir is +1 or -1 pixels per frame. liftPeriod is the number of updates between reversals.
     */
    int liftLeft;
    int liftX;
    int liftY;
    int liftRight;
    int liftDir;
    int liftPeriod;
    int liftTimer;

    /**
     * Boss state. bossWait counts the hitting frames it can still take. bossTL, bossTR, bossBL,
     * bossBR and the two arm fields are sprite ids, or -1 when no boss exists. bossBob is the arm
     * platform's vertical offset, 0 to 24.
     */
    int bossWait;
    int bossPhase;
    int bossFrame;
    int bossTL;
    int bossTR;
    int bossBL;
    int bossBR;
    int bossX;
    int bossY;
    int bossDir;
    int bossSavedDir;
    int bossTimer;
    int bossArmL;
    int bossArmR;
    int bossBobDir;
    int bossBob;

    /**
     * Intro animation positions and phase counters. initIntro sets them, runIntro advances them,
     * and the canvas reads them while introPaints is nonzero.
     */
    int introPhase;
    int introTimer;
    int introPaints = 0;
    int logoSpeed;
    int logoX;
    int logoY;
    int logoShadowX;
    int logoShadowY;
    int ninjaX;
    int ninjaY;
    int ninjaEntry;
    int scrollX;
    int scrollY;
    int scrollRange;
    int scrollIndex;
    int scrollBase;
    int titleX;
    int titleBaseY;
    int titleRange;
    int easeIndex;
    int titleTop;
    /**
     * Set when the intro is skipped with the soft key, so the cover opens the main menu on its
     * first frame.
     */
    int menuRequested = 0;
    int hudShown;
    /**
     * Menu bookkeeping: subState is the active screen id. prevSubState is the screen to return to
     * after credits or controls. returnState is the game state that restoreMenu restores.
     */
    int menuOpen;
    int subState;
    int changed;
    int prevSubState;
    int returnState;
    int controlsShown = 0;
    long waitUntil;
    /**
     * Target state and deadline for the timed-wait state 1000.
     */
    int nextState;
    /**
     * Stored settings, sound then vibrate. They default to on and are persisted under the record
     * store name used in loadSettings.
     */
    byte[] prefs = new byte[]{1, 1};
    /**
     * While nonzero, startDie returns at once. checkCheats toggles it between 0 and -1.
     */
    int cheatMask = 0;

    /**
     * Sets the pool capacities and animation tables, then shows the canvas. It starts the game
     * thread here, so run may already be looping before startApp is called.
     */
    public Game() {
        spriteW = 12;
        spriteH = 7;
        anims = new byte[84];
        tileSlots = 32;
        maxSprites = 128;
        hopDeltas = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 3, 4, 5};
        maxBullets = 5;
        maxEffects = 8;
        maxEnemies = 8;
        maxWalkers = 8;
        maxShots = 12;
        maxGuards = 8;
        fallGravity = new int[]{-3, -2, -2, -1, -1, -1, 0, -1, 0, 0, 0, 1, 1, 1, 2, 2, 3, 4, 5};
        maxFallers = 8;
        System.gc();
        canvas = new GameCanvas(this);
        System.gc();
        Display.getDisplay(this).setCurrent(canvas);
        thread = new Thread(this);
        System.gc();
        thread.start();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    /**
     * Flags the loop to stop and saves settings before notifying the platform. run also ends by
     * calling this method after its own save.
     */
    public void destroyApp(boolean unconditional) {
        stopped = 1;
        saveSettings();
        notifyDestroyed();
    }

    /**
     * Frame loop. serviceRepaints blocks until painting finishes, so drawing counts toward the 40
     * ms budget. Example: 15 ms of work gives a 25 ms sleep. 55 ms of work gives -15, which is
     * clamped to a 1 ms sleep.
     */
    public void run() {
        setupView();
        System.gc();
        do {
            if (stopped != 0) {
                break;
            }
            frameStart = System.currentTimeMillis();
            readKeys();
            updateState();
            canvas.repaint();
            canvas.serviceRepaints();
            frameDelay = 40 - (int) (System.currentTimeMillis() - frameStart);
            if (frameDelay < 1) {
                frameDelay = 1;
            }
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException ex) {
            }
        } while (true);
        saveSettings();
        System.gc();
        destroyApp(true);
    }

    /**
     * Fills data with a single read of the named resource. Any exception is swallowed, and the
     * unread part of the array keeps its previous contents.
     */
    void loadResource(byte[] data, String path) {
        InputStream resourceAsStream = getClass().getResourceAsStream(path);
        try {
            resourceAsStream.read(data, 0, data.length);
            resourceAsStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Decodes at most one pending canvas event per frame. keyState 2 clears all input and keyState
     * 1 decodes canvas.lastKey. Both reset keyState to 0, so each event is decoded once while its
     * result persists.
     */
    public void readKeys() {
        if (canvas.keyState == 2) {
            dirX = 0;
            dirY = 0;
            action = 0;
            canvas.keyState = 0;
        } else if (canvas.keyState == 1) {
            dirX = 0;
            dirY = 0;
            action = 0;
            canvas.keyState = 0;
            // Game actions give plain directions first. The key-code switch below then overrides
            // them, so keypad digits carry both an action number and their keypad direction,
            // including diagonals.
            switch (canvas.getGameAction(canvas.lastKey)) {
                case Canvas.UP:
                    dirY = -1;
                    dirX = 0;
                    break;
                case Canvas.LEFT:
                    dirX = -1;
                    dirY = 0;
                    break;
                case Canvas.RIGHT:
                    dirX = 1;
                    dirY = 0;
                    break;
                case Canvas.DOWN:
                    dirY = 1;
                    dirX = 0;
                    break;
                default:
                    break;
            }
            switch (canvas.lastKey) {
                // Soft keys and digits 0 and 5 are aliases: -6 or '0' gives action 10, which opens
                // the menu, and -5 or '5' gives action 5, which fires or selects.
                case -6:
                case '0':
                    action = 10;
                    break;
                case -5:
                case '5':
                    action = 5;
                    break;
                case '1':
                    action = 1;
                    dirX = -1;
                    dirY = -1;
                    break;
                case '2':
                    action = 2;
                    dirY = -1;
                    dirX = 0;
                    break;
                case '3':
                    action = 3;
                    dirX = 1;
                    dirY = -1;
                    break;
                case '4':
                    action = 4;
                    dirX = -1;
                    dirY = 0;
                    break;
                case '6':
                    action = 6;
                    dirX = 1;
                    dirY = 0;
                    break;
                case '7':
                    action = 7;
                    dirX = -1;
                    dirY = 1;
                    break;
                case '8':
                    action = 8;
                    dirY = 1;
                    dirX = 0;
                    break;
                case '9':
                    action = 9;
                    dirX = 1;
                    dirY = 1;
                    break;
                default:
                    break;
            }
        }
        // keep the last two frames of input so presses can be detected as edges
        olderDirX = prevDirX;
        olderDirY = prevDirY;
        olderAction = prevAction;
        prevDirX = dirX;
        prevDirY = dirY;
        prevAction = action;
    }

    /**
     * Loads settings and sounds, then centres a play area no larger than 176 by 144. Example: a
     * 240 by 320 display gives offsetX 32 and offsetY 88, with screenW 176 and screenH 144.
     * Smaller displays keep their own size and zero offsets.
     */
    public void setupView() {
        loadSettings();
        canvas.loadSounds();
        screenW = canvas.getWidth();
        screenH = canvas.getHeight();
        if (screenW <= gameW) {
            offsetX = 0;
        } else {
            offsetX = (screenW - gameW) / 2;
            screenW = gameW;
        }
        if (screenH <= gameH) {
            offsetY = 0;
        } else {
            offsetY = (screenH - gameH) / 2;
            screenH = gameH;
        }
        screen = new OptionMenu(screenW, screenH);
    }

    public void saveSettings() {
        writeRecord();
    }

    /**
     * Advances one step of the state machine per frame. Cases 10, 21 and 50 have no break, so
     * their setup and the following state run in the same frame.
     */
    public void updateState() {
        switch (state) {
            case 0:
                canvas.initScreenBuffer();
                state = 80;
                break;
            case 10:
                canvas.loadCover();
                state++;
            case 11:
                coverShown = 1;
                // Any newly pressed action, or a request carried over from the intro, opens the
                // main menu. setScreen then saves 11 as the state to return to.
                if (menuRequested == 1 || (prevAction != 0 && olderAction == 0)) {
                    menuRequested = 0;
                    setScreen(0);
                }
                break;
            // Reached through menu action 1 (start). It frees the cover image and begins a new
            // game.
            case 12:
                coverShown = 0;
                canvas.unloadCover();
                state = 20;
                break;
            case 20:
                canvas.loadSprites();
                clearColor = 0;
                clearScreen = 1;
                resetGame();
                loadAnims();
                state++;
                break;
            case 21:
                // Entered after losing a life, so ammo refills. A stage cleared in state 24 jumps
                // to 22 instead and keeps the current ammo.
                resetAmmo();
                state++;
            case 22:
                // Loads the stage and shows its level label. It then waits 2000 ms in state 1000
                // before play starts at 23.
                loadStage();
                drawMessage(0);
                waitThenGo(2000, state + 1);
                break;
            case 23:
                clearText();
                updateFrame();
                checkCheats();
                // The soft key (action 10) opens the in-game menu, which saves state 23 as its
                // return state, so a stage that ends on the same frame moves on once it closes.
                if (prevAction == 10 && olderAction != 10) {
                    setScreen(30);
                } else if (levelResult != 0) {
                    state++;
                }
                break;
            // Tears the stage down and picks the next state. Example: with 3 lives, a death leaves
            // 2 and restarts the same stage through 21. A death with 0 lives goes to game over at
            // 30. Clearing stage 5 makes stage 6, which resets to 1 and goes to the ending at 50.
            case 24:
                clearObjects();
                if (levelResult == 1) {
                    if (++stage > 5) {
                        stage = 1;
                        canvas.unloadSprites();
                        state = 50;
                        break;
                    }
                } else if (levelResult == 2) {
                    if (lives == 0) {
                        state = 30;
                        break;
                    }
                    lives--;
                    state = 21;
                    break;
                }
                state = 22;
                break;
            // Game over shows its message for 3000 ms, then state 31 clears it and returns to the
            // cover.
            case 30:
                drawMessage(2);
                waitThenGo(3000, state + 1);
                break;
            case 31:
                clearText();
                state = 10;
                canvas.unloadSprites();
                break;
            case 50:
                canvas.loadFinal();
                canvas.playSound(1, 1);
                finalDone = 0;
                clearColor = 0;
                clearScreen = 1;
                state++;
            case 51:
                // Waits here until paintFinal sets finalDone. Until then finalPaints stays
                // raised.
                if (finalDone == 0) {
                    finalPaints = 1;
                    break;
                }
                canvas.stopSound();
                canvas.unloadFinal();
                state = 10;
                break;
            // The intro runs from startup. runIntro returns true when the intro finishes or is
            // skipped, and the cover follows.
            case 80:
                clearColor = 0;
                clearScreen = 1;
                initIntro();
                state++;
                break;
            case 81:
                if (runIntro()) {
                    endIntro();
                    state = 10;
                }
                break;
            // State 900 feeds input to the open menu. State 1000 switches to nextState once
            // waitUntil has passed.
            case 900:
                handleScreenInput();
                break;
            case 1000:
                checkWait();
                break;
            default:
                break;
        }
    }

    public void resetGame() {
        stage = 1;
        lives = 3;
    }

    public void resetAmmo() {
        ammo = 3;
    }

    public void updateFrame() {
        updateObjects();
    }

    public void loadAnims() {
        loadResource(anims, "/data/Anims.map");
    }

    /**
     * Resets every pool and adds the stage's scripted walkers, guards, lift, boss and player.
     * Sprite-using objects rely on initSprites having emptied the pool first. It then scans the
     * map for marker tiles and turns them into effects, tile animations and spawners.
     */
    public void loadStage() {
        mapLoaded = 1;
        levelResult = 0;
        loadResource(tiles, "/data/Stage" + stage + ".map");
        initSprites();
        initTileAnims();
        initBullets();
        initEffects();
        initEnemies();
        initWalkers();
        initShots();
        initGuards();
        initFallers();
        resetLift();
        resetBoss();
        spawnStageEnemies();
        initPlayer();
        for (int cell = 0; cell < mapCols * mapRows; ++cell) {
            switch (tiles[cell]) {
                // A -1 marker becomes tile 34 plus an effect at the cell's pixel position.
                // Example: cell 100 is column 7, row 3, which gives x 56 and y 28 (3 * 8 + 4).
                case -1:
                    tiles[cell] = 34;
                    addEffect(cell % mapCols * 8, cell / mapCols * 8 + 4, riseSpeeds[riseSpeedIndex++]);
                    if (riseSpeedIndex == riseSpeeds.length) {
                        riseSpeedIndex = 0;
                    }
                    break;
                // A tile-22 animation is 2 by 2 cells when the next cell holds 23 and 3 by 2
                // otherwise. Each plays 4 frames back to back, then idles for its spawnFrames
                // delay before looping.
                case 22:
                    if (tiles[cell + 1] == 23) {
                        addTileAnimWithValue(cell, 0, 2, 2, 2, 4, 0, 1, spawnFrames[spawnIndex++]);
                    } else {
                        addTileAnimWithValue(cell, 0, 0, 3, 2, 4, 0, 1, spawnFrames[spawnIndex++]);
                    }
                    if (spawnIndex == spawnFrames.length) {
                        spawnIndex = 0;
                    }
                    break;
                // A one-cell, two-frame loop that changes frame every 9 updates (delay 8).
                case 31:
                    addTileAnim(cell, 0, 4, 1, 1, 2, 8, 1);
                    break;
                // Spawner placement: tile 35 puts one 6 pixels right of the cell with kind 2, and
                // tile 36 puts one 14 pixels left with kind 0.
                case 35:
                    addEnemy(cell % mapCols * 8 + 6, cell / mapCols * 8, 2);
                    break;
                case 36:
                    addEnemy(cell % mapCols * 8 - 14, cell / mapCols * 8, 0);
            }
        }
    }

    /**
     * Scripted enemy layout for each stage, in map pixel coordinates. The lift and the boss appear
     * only on the stages that call their setup.
     */
    public void spawnStageEnemies() {
        switch (stage) {
            case 1:
                addWalker(144, 208, 1);
                addWalker(128, 160, -1);
                addWalker(192, 112, 1);
                addWalker(48, 112, 1);
                addWalker(136, 64, -1);
                addGuard(160, 64, -1);
                addGuard(8, 64, 1);
                break;
            case 2:
                addWalker(144, 208, -1);
                addWalker(96, 16, -1);
                addWalker(144, 64, -1);
                addWalker(176, 160, 1);
                addGuard(216, 16, -1);
                addGuard(48, 112, 1);
                break;
            case 3:
                addWalker(96, 208, -1);
                addWalker(184, 88, 1);
                addGuard(96, 88, -1);
                addGuard(8, 144, 1);
                addGuard(216, 16, -1);
                setupLift(48, 120, 112);
                break;
            case 4:
                addWalker(184, 208, 1);
                addWalker(80, 136, 1);
                addGuard(8, 16, 1);
                setupLift(200, 48, 184);
                break;
            case 5:
                addGuard(8, 56, 1);
                addGuard(216, 56, -1);
                setupLift(48, 224, 0);
                initBoss(160, 88);
        }
    }

    /**
     * Releases a finished stage. The lift and boss sprites are marked with resetSprite before
     * clearSprites drops the whole sprite pool. After this call, mapLoaded is 0 and every pool
     * count is 0.
     */
    public void clearObjects() {
        mapLoaded = 0;
        clearBullets();
        clearEffects();
        clearEnemies();
        clearWalkers();
        clearShots();
        clearGuards();
        clearFallers();
        clearLift();
        clearBoss();
        onUpdate();
        clearSprites();
        clearTileAnims();
    }

    /**
     * Sprites animate first, so objects see this frame's animation state, such as a hold reaching
     * -1. The player updates last, so collisions test enemies at their new positions.
     */
    public void updateObjects() {
        updateSprites();
        updateTileAnims();
        updateBullets();
        updateEffects();
        updateEnemies();
        updateWalkers();
        updateShots();
        updateGuards();
        updateFallers();
        updateLift();
        updateBoss();
        updatePlayer();
    }

    /**
     * Clamps the point to the map, so off-map probes read border cells. Example: (-5, 300) clamps
     * to (0, 240), which gives cell 30 * 31 + 0 = 930. The result is that cell's tileFlags, and
     * tileIndex is also set as a side effect.
     */
    public int tileAt(int x, int y) {
        if (y < 0) {
            y = 0;
        } else if (y >= mapRows * 8) {
            y = (mapRows - 1) * 8;
        }
        if (x < 0) {
            x = 0;
        } else if (x >= mapCols * 8) {
            x = (mapCols - 1) * 8;
        }
        tileIndex = y / 8 * mapCols + x / 8;
        return tileFlags[tiles[tileIndex]];
    }

    /**
     * Returns the OR of the flags of every cell that the inclusive box from (x, y) to (x + width,
     * y + height) touches, masked. Width or height 0 tests a line. A box past the bottom or right
     * edge collapses to the last row or column.
     */
    public int terrainHit(int x, int y, int width, int height, int mask) {
        if (y < 0) {
            y = 0;
        } else if (y + height >= mapRows * 8) {
            y = (mapRows - 1) * 8;
            height = 1;
        }
        if (x < 0) {
            x = 0;
        } else if (x + width >= mapCols * 8) {
            x = (mapCols - 1) * 8;
            width = 1;
        }
        int cellIndex = y / 8 * mapCols + x / 8;
        // Counts of extra cells spanned, which the loops run down to zero. Example: x 10 and width
        // 11 give cols = 21 / 8 - 10 / 8 = 1, so two columns are tested.
        int cols = (x + width) / 8 - x / 8;
        int rows = (y + height) / 8 - y / 8;
        int flags = 0;
        for (; rows > -1; rows--) {
            for (int col = cols; col > -1; --col) {
                flags |= tileFlags[tiles[cellIndex + col]];
            }
            cellIndex += mapCols;
        }
        return flags & mask;
    }

    /**
     * Recreates the player sprite, flags 33 meaning held and looping, then applies each stage's
     * start position and facing. Stage 3 starts on a ladder.
     */
    public void initPlayer() {
        hitId = -1;
        playerState = 0;
        facing = 0;
        playerId = addSprite(-1, 30, 30, frameTable[playerState * 2 + facing], 12, 1, 33);
        switch (stage) {
            case 1:
                playerX = 16;
                playerY = 208;
                break;
            case 2:
                playerX = 64;
                playerY = 208;
                facing = 1;
                sprites[playerId].tileIndex = frameTable[playerState * 2 + facing];
                break;
            case 3:
                playerX = 16;
                playerY = 8;
                startClimb(0);
                break;
            case 4:
                playerX = 16;
                playerY = 208;
                break;
            case 5:
                playerX = 56;
                playerY = 192;
                break;
        }
        sprites[playerId].x = playerX;
        sprites[playerId].y = playerY;
    }

    public void onUpdate() {
    }

    /**
     * Uses a hitbox 12 pixels wide, offset 2 pixels from the sprite. The stage is cleared by
     * walking off the right edge (x at least 248), rising to y -24 or above, or dropping below the
     * map.
     */
    public void updatePlayer() {
        // The crouching pose (state 1) uses a shorter hitbox that starts 4 pixels lower. The dying
        // state is skipped so death is not retriggered.
        if (playerState != 7 && hitsEnemy(playerX + 2, playerY + ((playerState == 1) ? 12 : 8), 12, ((playerState == 1) ? 18 : 22))) {
            startDie();
        }
        updatePlayerState();
        checkSwitch();
        if (playerX >= mapCols * 8 || playerY <= -24 || playerY >= mapRows * 8) {
            levelResult = 1;
        }
        sprites[playerId].x = playerX;
        sprites[playerId].y = playerY;
    }

    /**
     * Overlap test of a box against every harmful object, each with its own hitbox offsets
     * relative to its sprite. Touching a shot also sets its moveTimer to 0, so that shot
     * is removed on its next update.
     */
    public boolean hitsEnemy(int x, int y, int width, int height) {
        int spriteId;
        for (int idx = 0; idx < shotCount; ++idx) {
            spriteId = shots[shotSlots[idx]].spriteId;
            if (sprites[spriteId].x + 1 <= x + width && sprites[spriteId].x + 6 >= x
                    && sprites[spriteId].y + 3 <= y + height && sprites[spriteId].y + 6 >= y) {
                shots[shotSlots[idx]].moveTimer = 0;
                return true;
            }
        }
        for (int idx = 0; idx < fallerCount; ++idx) {
            if (fallers[fallerSlots[idx]].phase == 1) {
                spriteId = fallers[fallerSlots[idx]].spriteId;
                if (sprites[spriteId].x + 4 <= x + width && sprites[spriteId].x + 12 >= x
                        && sprites[spriteId].y + 4 <= y + height && sprites[spriteId].y + 12 >= y) {
                    return true;
                }
            }
        }
        for (int idx = 0; idx < enemyCount; ++idx) {
            if (enemies[enemySlots[idx]].spriteId != -1) {
                spriteId = enemies[enemySlots[idx]].spriteId;
                if (sprites[spriteId].x + 2 <= x + width && sprites[spriteId].x + 14 >= x
                        && sprites[spriteId].y + 2 <= y + height && sprites[spriteId].y + 10 >= y) {
                    return true;
                }
            }
        }
        for (int idx = 0; idx < effectCount; ++idx) {
            if (effects[effectSlots[idx]].state == 1) {
                spriteId = effects[effectSlots[idx]].spriteId;
                if (sprites[spriteId].x + 5 <= x + width && sprites[spriteId].x + 5 >= x
                        && sprites[spriteId].y + 2 <= y + height && sprites[spriteId].y + 8 >= y) {
                    return true;
                }
            }
        }
        if (bossTL != -1 && sprites[bossTL].x + 8 <= x + width && sprites[bossTL].x + 44 >= x
                && sprites[bossTL].y + 32 <= y + height && sprites[bossTL].y + 48 >= y) {
            return true;
        }
        return false;
    }

    /**
     * Probes the cell under the feet centre at (x + 8, y + 26). Tiles 68 and 69 are the left and
     * right halves of a 2 by 2 block. Either one turns the block into tiles 72-75 and stamps a
     * one-shot 5-cell animation at cell 25.
     */
    public void checkSwitch() {
        int switchBits = tileAt(playerX + 8, playerY + 26) & 0xF0;
        if (tiles[tileIndex] == 68) {
            tiles[tileIndex] = 72;
            tiles[tileIndex + 1] = 73;
            tiles[tileIndex + mapCols] = 74;
            tiles[tileIndex + mapCols + 1] = 75;
            addTileAnim(25, 7, 4, 5, 1, 1, 1, 0);
        } else if (tiles[tileIndex] == 69) {
            tiles[tileIndex - 1] = 72;
            tiles[tileIndex] = 73;
            tiles[tileIndex + mapCols - 1] = 74;
            tiles[tileIndex + mapCols] = 75;
            addTileAnim(25, 7, 4, 5, 1, 1, 1, 0);
        }
        // Any pickup bit consumes the tile by turning it into 21, then plays the sound. Example:
        // ammo 7 plus 5 is capped at 9, and a life pickup also stops at 9.
        if (switchBits == 0) {
            return;
        }
        tiles[tileIndex] = 21;
        if (switchBits == 16) {
            ammo += 5;
            if (ammo > 9) {
                ammo = 9;
            }
        }
        if (switchBits == 32) {
            ++lives;
            if (lives > 9) {
                lives = 9;
            }
        }
        canvas.playSound(2, 1);
    }

    /**
     * Runs the handler for the current state. It then carries the player with a lift or boss
     * unless jumping, but only when the shifted body column is free of solid tiles.
     */
    public void updatePlayerState() {
        switch (playerState) {
            case 0:
                handleIdle();
                break;
            case 1:
                handleCrouch();
                break;
            case 2:
                handleJump();
                break;
            case 3:
                handleClimb();
                break;
            case 4:
                handleFall();
                break;
            case 5:
                handleAttack();
                break;
            case 6:
                handleThrow();
                break;
            case 7:
                handleDie();
                break;
        }
        if (standingOnPlatform() && playerState != 2 && terrainHit(playerX + 2 + platformDx, platformY, 11, 31, 1) == 0) {
            playerY = platformY;
            playerX += platformDx;
        }
    }

    /**
     * Returns to the standing pose. Off platforms, y is snapped down to a multiple of 8 so the
     * feet align with a tile row. Example: 213 becomes 208.
     */
    public void setIdle() {
        playerState = 0;
        addSprite(playerId, playerX, playerY, frameTable[playerState * 2 + facing], 12, 1, 33);
        if (!standingOnPlatform()) {
            playerY &= ~7;
        }
    }

    /**
     * Inputs are checked in priority order: fire, then lack of ground, then up, then down, then
     * left or right. Up climbs when a ladder is at mid-body and jumps otherwise. Down climbs when
     * a ladder is under the feet and crouches otherwise.
     */
    public void handleIdle() {
        if (prevAction == 5 && olderAction != 5) {
            if (ammo != 0) {
                startThrow();
            } else {
                startAttack();
            }
        } else if (terrainHit(playerX + 2, playerY + 32, 11, 0, 1) == 0 && !standingOnPlatform()) {
            startFall();
        } else if (prevDirY == -1 && olderDirY != -1) {
            if (isLadder(playerX, playerY + 16)) {
                startClimb(0);
            } else {
                startJump();
            }
        } else if (prevDirY == 1 && olderDirY != 1) {
            if (isLadder(playerX, playerY + 32)) {
                startClimb(2);
            } else {
                startCrouch();
            }
        } else if (prevDirX == -1 && terrainHit(playerX, playerY, 0, 31, 1) == 0) {
            facing = 1;
            --playerX;
            --playerX;
            sprites[playerId].tileIndex = frameTable[playerState * 2 + facing];
            sprites[playerId].hold = 1;
        } else if (prevDirX == 1 && terrainHit(playerX + 14, playerY, 0, 31, 1) == 0) {
            facing = 0;
            ++playerX;
            ++playerX;
            sprites[playerId].tileIndex = frameTable[playerState * 2 + facing];
            sprites[playerId].hold = 1;
        }

    }

    /**
     * State 2 is the jump. Its sprite plays while jumpDeltas carries the player upward.
     */
    public void startJump() {
        playerState = 2;
        addSprite(playerId, playerX, playerY, frameTable[playerState * 2 + facing], 4, 1, 2);
        jumpIndex = 0;
    }

    /**
     * During a jump the player may fire and steer 2 pixels per frame. The jump turns into a fall
     * when the table runs out or the head row hits a solid tile.
     */
    public void handleJump() {
        if (prevAction == 5 && olderAction != 5 && ammo != 0) {
            fireBullet(playerX + 6 - 6 * facing, playerY + 12);
        }
        if (prevDirX == -1 && terrainHit(playerX, playerY, 0, 31, 1) == 0) {
            --playerX;
            --playerX;
        } else if (prevDirX == 1 && terrainHit(playerX + 14, playerY, 0, 31, 1) == 0) {
            ++playerX;
            ++playerX;
        }
        playerY += jumpDeltas[jumpIndex];
        if (++jumpIndex == jumpDeltas.length) {
            startFall();
        } else if (terrainHit(playerX + 2, playerY, 11, 0, 1) != 0) {
            startFall();
        }
    }

    public void startCrouch() {
        playerState = 1;
        addSprite(playerId, playerX, playerY, frameTable[playerState * 2 + facing], 3, 0, 2);
    }

    public void handleCrouch() {
        if (prevDirY != 1) {
            setIdle();
        }
    }

    /**
     * climbMode 0 is on the ladder. Mode 1 is the animation of climbing over the top, and mode 2
     * the animation of climbing down from the top. Mode 1 keeps the current sprite, which is set
     * elsewhere before switching.
     */
    public void startClimb(int mode) {
        playerState = 3;
        if (mode == 0) {
            addSprite(playerId, playerX, playerY, frameTable[playerState * 2], 10, 1, 33);
        } else if (mode == 2) {
            addSprite(playerId, playerX, playerY, 84, 11, 0, 18);
        }
        climbMode = mode;
    }

    public void handleClimb() {
        switch (climbMode) {
            case 0:
                if (prevDirY == -1) {
                    if (isLadder(playerX, playerY + 10)) {
                        --playerY;
                        --playerY;
                        sprites[playerId].hold = 1;
                    } else if (tiles[tileIndex] != 3) {
                        addSprite(playerId, playerX, playerY, 84, 11, 0, 2);
                        climbMode = 1;
                    }
                } else if (prevDirY == 1) {
                    if (isLadder(playerX, playerY + 32)) {
                        ++playerY;
                        ++playerY;
                        sprites[playerId].hold = 1;
                    } else {
                        setIdle();
                    }
                }
                if (prevDirX == -1) {
                    facing = 1;
                    if (isLadder(playerX - 2, playerY + 10)) {
                        --playerX;
                        --playerX;
                        sprites[playerId].hold = 1;
                    } else if (terrainHit(playerX, playerY, 0, 31, 1) == 0) {
                        --playerX;
                        --playerX;
                        startFall();
                    }
                } else if (prevDirX == 1) {
                    facing = 0;
                    if (isLadder(playerX + 2, playerY + 10)) {
                        ++playerX;
                        ++playerX;
                        sprites[playerId].hold = 1;
                    } else if (terrainHit(playerX + 14, playerY, 0, 31, 1) == 0) {
                        ++playerX;
                        ++playerX;
                        startFall();
                    }
                }
                break;
            // Modes 1 and 2 move 2 pixels per frame while their animation plays. Pressing the
            // opposite direction flips the sprite's stepDir and mode, so the animation runs
            // backwards from the current frame.
            case 1:
                if (sprites[playerId].hold == -1) {
                    setIdle();
                } else {
                    --playerY;
                    --playerY;
                    if (prevDirY == 1) {
                        sprites[playerId].stepDir = -1;
                        climbMode = 2;
                    }
                }
                break;
            case 2:
                if (sprites[playerId].hold == -1) {
                    startClimb(0);
                } else {
                    ++playerY;
                    ++playerY;
                    if (prevDirY == -1) {
                        sprites[playerId].stepDir = 1;
                        climbMode = 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both probes, 4 and 10 pixels in from the sprite edge, must hit flag 2, so the player has to
     * be roughly centred on a ladder column.
     */
    public boolean isLadder(int x, int y) {
        return (tileAt(x + 4, y) & 2) == 2 && (tileAt(x + 10, y) & 2) == 2;
    }

    public void startFall() {
        playerState = 4;
        addSprite(playerId, playerX, playerY, frameTable[playerState * 2 + facing], 1, 1, 1);
        fallSpeedIndex = 0;
    }

    /**
     * Up over a ladder catches the player mid-fall. Landing on ground under the feet (y + 32) or
     * on a platform returns to idle, which snaps y to the tile grid.
     */
    public void handleFall() {
        if (prevAction == 5 && olderAction != 5 && ammo != 0) {
            fireBullet(playerX + 6 - 6 * facing, playerY + 12);
        }
        if (prevDirY == -1 && isLadder(playerX, playerY + 16)) {
            startClimb(0);
        } else if (prevDirX == -1 && terrainHit(playerX, playerY, 0, 31, 1) == 0) {
            --playerX;
            --playerX;
        } else if (prevDirX == 1 && terrainHit(playerX + 14, playerY, 0, 31, 1) == 0) {
            ++playerX;
            ++playerX;
        }
        playerY += fallSpeeds[fallSpeedIndex];
        if (++fallSpeedIndex == fallSpeeds.length) {
            --fallSpeedIndex;
        }
        if (terrainHit(playerX + 2, playerY + 32, 11, 0, 1) != 0 || standingOnPlatform()) {
            setIdle();
        }
    }

    public void startAttack() {
        playerState = 5;
        addSprite(playerId, playerX, playerY, frameTable[playerState * 2 + facing], 3, 1, 2);
        attackTimer = 0;
    }

    public void handleAttack() {
        // On the third update, from attackTimer 2, the slash sprite is spawned 16 pixels ahead of
        // the player. The attack ends at attackTimer 8, so hitsAttack can succeed for about 5
        // frames.
        if (attackTimer++ == 2) {
            hitId = addSprite(-1, playerX + 16 - 32 * facing, playerY, 54 + facing * 12, 3, 1, 0);
        } else if (attackTimer == 8) {
            hitId = -1;
            setIdle();
        }
    }

    /**
     * The melee box spans x from playerX + 8 to + 28 when facing 0, or from - 12 to + 12 when
     * facing 1, and y from playerY + 8 to + 24. It is tested against the caller's inclusive box.
     */
    public boolean hitsAttack(int x, int y, int width, int height) {
        if (playerState == 5 && hitId != -1) {
            if (playerX + ((facing == 0) ? 8 : -12) <= x + width && playerX + ((facing == 0) ? 28 : 12) >= x
                    && playerY + 8 <= y + height && playerY + 24 >= y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flags 18 play the throw animation backwards once and then hold. handleThrow waits for that
     * hold before releasing the bullet.
     */
    public void startThrow() {
        playerState = 6;
        addSprite(playerId, playerX, playerY, frameTable[playerState * 2 + facing], 3, 0, 18);
    }

    public void handleThrow() {
        if (sprites[playerId].hold == -1) {
            fireBullet(playerX + 6 - 6 * facing, playerY + 12);
            setIdle();
        }
    }

    /**
     * When cheatMask is zero, it starts the dying animation and a 70-step timer. handleDie drops
     * the player to the ground and sets levelResult 2 after 71 updates.
     */
    public void startDie() {
        if (cheatMask != 0) {
            return;
        }
        playerState = 7;
        addSprite(playerId, playerX, playerY, frameTable[playerState * 2 + facing], 7, 2, 2);
        dieTimer = 70;
        canvas.playSound(0, 1);
    }

    public void handleDie() {
        if (terrainHit(playerX + 2, playerY + 32, 11, 0, 1) == 0) {
            ++playerY;
            ++playerY;
        }
        if (--dieTimer < 0) {
            levelResult = 2;
        }
    }

    /**
     * Returns -1 when all 32 slots are used. Frames lie side by side in the 12-wide sheet.
     * Example: srcX 0 and srcY 4 give srcOffset 48, and frame k of a 2-wide block starts at 48 +
     * 2k.
     */
    public int addTileAnim(int cell, int srcX, int srcY, int width, int height, int frameCount, int delay, int mode) {
        if (animCount == tileSlots) {
            return -1;
        }
        int slot = animSlots[animCount++];
        tileAnims[slot] = new TileStamp();
        tileAnims[slot].dstOffset = cell;
        // the animation sheet is 12 tiles wide
        tileAnims[slot].srcOffset = srcY * 12 + srcX;
        tileAnims[slot].width = width;
        tileAnims[slot].height = height;
        tileAnims[slot].frameCount = frameCount;
        tileAnims[slot].frameLen = frameCount;
        tileAnims[slot].frame = 0;
        tileAnims[slot].delay = delay;
        tileAnims[slot].timer = 0;
        tileAnims[slot].mode = mode;
        return slot;
    }

    /**
     * Same as addTileAnim, and also stores the extra idle time that mode 1 adds after each loop,
     * but only when a slot was allocated.
     */
    public int addTileAnimWithValue(int cell, int srcX, int srcY, int width, int height, int frameCount, int delay,
            int mode, int loopDelta) {
        int slot = addTileAnim(cell, srcX, srcY, width, height, frameCount, delay, mode);
        if (slot != -1) {
            tileAnims[slot].loopDelta = loopDelta;
        }
        return slot;
    }

    public void initTileAnims() {
        animCount = 0;
        animSlots = new int[tileSlots];
        tileAnims = new TileStamp[tileSlots];
        for (int idx = 0; idx < tileSlots; ++idx) {
            animSlots[idx] = idx;
        }
    }

    public void clearTileAnims() {
        for (int idx = 0; idx < tileSlots; ++idx) {
            tileAnims[idx] = null;
        }
        animCount = 0;
    }

    /**
     * Removes a finished entry by swapping in the last live slot and stepping idx back, so the
     * swapped entry is still updated this frame. Example: slots [4, 7, 2] with count 3, where slot
     * 4 finishes, become [2, 7, 4] with count 2, and 2 runs next.
     */
    public void updateTileAnims() {
        for (int idx = 0; idx < animCount; ++idx) {
            if (tileAnims[animSlots[idx]].update()) {
                int slot = animSlots[idx];
                tileAnims[slot] = null;
                animSlots[idx] = animSlots[--animCount];
                animSlots[animCount] = slot;
                --idx;
            }
        }
    }

    /**
     * A negative index allocates a new sprite, returning -1 when the pool is full. Otherwise the
     * existing sprite is reinitialised in place, which changes an object's animation while keeping
     * its id. speed is the number of idle updates between frame steps.
     */
    public int addSprite(int index, int x, int y, int firstTile, int frameCount, int speed, int flags) {
        if (index < 0) {
            if (spriteCount == maxSprites) {
                return -1;
            }
            index = spriteSlots[spriteCount++];
            sprites[index] = new TileAnim();
        }
        sprites[index].x = x;
        sprites[index].y = y;
        sprites[index].tileIndex = firstTile;
        sprites[index].frameCount = frameCount;
        sprites[index].frame = 0;
        sprites[index].speed = speed;
        sprites[index].delay = speed;
        sprites[index].loopMode = flags;
        // bit 5: start held, bits 8-11: rows, bit 4: play backwards
        sprites[index].hold = (flags & 0x20) == 0 ? 0 : -1;
        // Example flags: 257 is 0x101, one row looping. 290 is 0x122, one row, held,
        // clamp-and-hold. 274 is 0x112, one row, backwards, clamp-and-hold.
        sprites[index].rows = flags >> 8 & 0xF;
        if ((flags & 0x10) == 0) {
            sprites[index].stepDir = 1;
        } else {
            sprites[index].stepDir = -1;
            sprites[index].frame = frameCount - 1;
        }
        return index;
    }

    public void initSprites() {
        spriteCount = 0;
        spriteSlots = new int[maxSprites];
        sprites = new TileAnim[maxSprites];
        for (int idx = 0; idx < maxSprites; ++idx) {
            spriteSlots[idx] = idx;
        }
    }

    /**
     * frameCount 0 with hold 0 makes the next TileAnim.update return true, so updateSprites frees
     * the slot on its next pass.
     */
    public void resetSprite(int id) {
        sprites[id].frameCount = 0;
        sprites[id].hold = 0;
    }

    public void clearSprites() {
        for (int idx = 0; idx < maxSprites; ++idx) {
            sprites[idx] = null;
        }
        spriteCount = 0;
    }

    public void updateSprites() {
        for (int idx = 0; idx < spriteCount; ++idx) {
            if (sprites[spriteSlots[idx]].update()) {
                int slot = spriteSlots[idx];
                sprites[slot] = null;
                spriteSlots[idx] = spriteSlots[--spriteCount];
                spriteSlots[spriteCount] = slot;
                --idx;
            }
        }
    }

    /**
     * Returns -1 when five bullets are live or no sprite is free. The bullet moves 6 pixels per
     * frame in the facing direction.
     */
    public int fireBullet(int x, int y) {
        if (bulletCount == maxBullets) {
            return -1;
        }
        if (ammo > 0) {
            --ammo;
        }
        int spriteIdx = addSprite(-1, x, y, 82, 2, 2, 1);
        if (spriteIdx == -1) {
            return -1;
        }
        int slot = bulletSlots[bulletCount++];
        bullets[slot] = new Hopper();
        bullets[slot].spriteId = spriteIdx;
        bullets[slot].dirX = (facing == 0) ? 6 : -6;
        return slot;
    }

    /**
     * The first overlapping bullet is consumed: hopTimer 0 makes its next update remove it. One
     * call therefore uses up at most one bullet.
     */
    public boolean hitsBullet(int x, int y, int width, int height) {
        for (int idx = 0; idx < bulletCount; ++idx) {
            int spriteId = bullets[bulletSlots[idx]].spriteId;
            if (sprites[spriteId].x + 2 <= x + width && sprites[spriteId].x + 6 >= x
                    && sprites[spriteId].y + 2 <= y + height && sprites[spriteId].y + 6 >= y) {
                bullets[bulletSlots[idx]].hopTimer = 0;
                return true;
            }
        }
        return false;
    }

    public void initBullets() {
        bulletCount = 0;
        bulletSlots = new int[maxBullets];
        bullets = new Hopper[maxBullets];
        for (int idx = 0; idx < maxBullets; ++idx) {
            bulletSlots[idx] = idx;
        }
    }

    public void onBulletHit(int idx) {
    }

    public void clearBullets() {
        for (int idx = 0; idx < maxBullets; ++idx) {
            bullets[idx] = null;
        }
        bulletCount = 0;
    }

    public void updateBullets() {
        for (int idx = 0; idx < bulletCount; ++idx) {
            if (bullets[bulletSlots[idx]].update()) {
                int slot = bulletSlots[idx];
                bullets[slot] = null;
                bulletSlots[idx] = bulletSlots[--bulletCount];
                bulletSlots[bulletCount] = slot;
                --idx;
            }
        }
    }

    /**
     * Only records position and speed. The Bubble creates its own sprite on its first update.
     */
    public int addEffect(int x, int y, int riseSpeed) {
        if (effectCount == maxEffects) {
            return -1;
        }
        int slot = effectSlots[effectCount++];
        effects[slot] = new Bubble();
        effects[slot].x = x;
        effects[slot].y = y;
        effects[slot].riseSpeed = riseSpeed;
        return slot;
    }

    public void initEffects() {
        effectCount = 0;
        effectSlots = new int[maxEffects];
        effects = new Bubble[maxEffects];
        for (int idx = 0; idx < maxEffects; ++idx) {
            effectSlots[idx] = idx;
        }
    }

    public void onEffectEnd(int idx) {
    }

    public void clearEffects() {
        for (int idx = 0; idx < maxEffects; ++idx) {
            effects[idx] = null;
        }
        effectCount = 0;
    }

    public void updateEffects() {
        for (int idx = 0; idx < effectCount; ++idx) {
            if (effects[effectSlots[idx]].update()) {
                int slot = effectSlots[idx];
                effects[slot] = null;
                effectSlots[idx] = effectSlots[--effectCount];
                effectSlots[effectCount] = slot;
                --idx;
            }
        }
    }

    public int addEnemy(int x, int y, int kind) {
        if (enemyCount == maxEnemies) {
            return -1;
        }
        int slot = enemySlots[enemyCount++];
        enemies[slot] = new Spawner();
        enemies[slot].x = x;
        enemies[slot].y = y;
        enemies[slot].kind = kind;
        return slot;
    }

    public void initEnemies() {
        enemyCount = 0;
        enemySlots = new int[maxEnemies];
        enemies = new Spawner[maxEnemies];
        for (int idx = 0; idx < maxEnemies; ++idx) {
            enemySlots[idx] = idx;
        }
    }

    public void onEnemyKill(int idx) {
    }

    public void clearEnemies() {
        for (int idx = 0; idx < maxEnemies; ++idx) {
            enemies[idx] = null;
        }
        enemyCount = 0;
    }

    public void updateEnemies() {
        for (int idx = 0; idx < enemyCount; ++idx) {
            if (enemies[enemySlots[idx]].update()) {
                int slot = enemySlots[idx];
                enemies[slot] = null;
                enemySlots[idx] = enemySlots[--enemyCount];
                enemySlots[enemyCount] = slot;
                --idx;
            }
        }
    }

    public int addWalker(int x, int y, int dir) {
        if (walkerCount == maxWalkers) {
            return -1;
        }
        // Walkers use a six-frame walk loop, starting at tile 0 when heading +x and at tile 12
        // otherwise.
        int spriteIdx = addSprite(-1, x, y, (dir == 1) ? 0 : 12, 6, 2, 257);
        if (spriteIdx == -1) {
            return -1;
        }
        int slot = walkerSlots[walkerCount++];
        walkers[slot] = new Patroller();
        walkers[slot].spriteId = spriteIdx;
        walkers[slot].dir = dir;
        return slot;
    }

    public void initWalkers() {
        walkerCount = 0;
        walkerSlots = new int[maxWalkers];
        walkers = new Patroller[maxWalkers];
        for (int idx = 0; idx < maxWalkers; ++idx) {
            walkerSlots[idx] = idx;
        }
    }

    public void onWalkerEnd(int idx) {
    }

    public void clearWalkers() {
        for (int idx = 0; idx < maxWalkers; ++idx) {
            walkers[idx] = null;
        }
        walkerCount = 0;
    }

    public void updateWalkers() {
        for (int idx = 0; idx < walkerCount; ++idx) {
            if (walkers[walkerSlots[idx]].update()) {
                int slot = walkerSlots[idx];
                walkers[slot] = null;
                walkerSlots[idx] = walkerSlots[--walkerCount];
                walkerSlots[walkerCount] = slot;
                --idx;
            }
        }
    }

    public int addShot(int x, int y, int dir) {
        if (shotCount == maxShots) {
            return -1;
        }
        // The shot sprite plays 4 frames and then holds, forwards for dir 1 and backwards
        // otherwise. Slider does not move until that hold is reached.
        int spriteIdx = addSprite(-1, x, y, (dir == 1) ? 48 : 52, 4, 0, (dir == 1) ? 258 : 274);
        if (spriteIdx == -1) {
            return -1;
        }
        int slot = shotSlots[shotCount++];
        shots[slot] = new Slider();
        shots[slot].spriteId = spriteIdx;
        shots[slot].dir = dir;
        return slot;
    }

    public void initShots() {
        shotCount = 0;
        shotSlots = new int[maxShots];
        shots = new Slider[maxShots];
        for (int idx = 0; idx < maxShots; ++idx) {
            shotSlots[idx] = idx;
        }
    }

    public void onShotEnd(int idx) {
    }

    public void clearShots() {
        for (int idx = 0; idx < maxShots; ++idx) {
            shots[idx] = null;
        }
        shotCount = 0;
    }

    public void updateShots() {
        for (int idx = 0; idx < shotCount; ++idx) {
            if (shots[shotSlots[idx]].update()) {
                int slot = shotSlots[idx];
                shots[slot] = null;
                shotSlots[idx] = shotSlots[--shotCount];
                shotSlots[shotCount] = slot;
                --idx;
            }
        }
    }

    public int addGuard(int x, int y, int dir) {
        if (guardCount == maxGuards) {
            return -1;
        }
        // Flags 291 (0x123) start the guard held. When released, it plays its 9 frames once,
        // rewinds to frame 0 and holds again.
        int spriteIdx = addSprite(-1, x, y, (dir == 1) ? 24 : 36, 9, 1, 291);
        if (spriteIdx == -1) {
            return -1;
        }
        int slot = guardSlots[guardCount++];
        guards[slot] = new Guard();
        guards[slot].spriteId = spriteIdx;
        guards[slot].facingDir = dir;
        return slot;
    }

    public void initGuards() {
        guardCount = 0;
        guardSlots = new int[maxGuards];
        guards = new Guard[maxGuards];
        for (int idx = 0; idx < maxGuards; ++idx) {
            guardSlots[idx] = idx;
        }
    }

    public void onGuardEnd(int idx) {
    }

    public void clearGuards() {
        for (int idx = 0; idx < maxGuards; ++idx) {
            guards[idx] = null;
        }
        guardCount = 0;
    }

    public void updateGuards() {
        for (int idx = 0; idx < guardCount; ++idx) {
            if (guards[guardSlots[idx]].update()) {
                int slot = guardSlots[idx];
                guards[slot] = null;
                guardSlots[idx] = guardSlots[--guardCount];
                guardSlots[guardCount] = slot;
                --idx;
            }
        }
    }

    public int addFaller(int x, int y, int dir, int distance) {
        if (fallerCount == maxFallers) {
            return -1;
        }
        // Fallers use a looping 4-frame spin, reversed when thrown toward -x.
        int spriteIdx = addSprite(-1, x, y, 108, 4, 1, (dir == 1) ? 1 : 17);
        if (spriteIdx == -1) {
            return -1;
        }
        int slot = fallerSlots[fallerCount++];
        fallers[slot] = new Faller();
        fallers[slot].spriteId = spriteIdx;
        fallers[slot].baseX = x;
        fallers[slot].swayScale = dir;
        // Fixed point with 8 fractional bits. Faller.update divides this back down while swaying.
        fallers[slot].swayRange = distance * 256;
        return slot;
    }

    public void initFallers() {
        fallerCount = 0;
        fallerSlots = new int[maxFallers];
        fallers = new Faller[maxFallers];
        for (int idx = 0; idx < maxFallers; ++idx) {
            fallerSlots[idx] = idx;
        }
    }

    public void onFallerEnd(int idx) {
    }

    public void clearFallers() {
        for (int idx = 0; idx < maxFallers; ++idx) {
            fallers[idx] = null;
        }
        fallerCount = 0;
    }

    public void updateFallers() {
        for (int idx = 0; idx < fallerCount; ++idx) {
            if (fallers[fallerSlots[idx]].update()) {
                int slot = fallerSlots[idx];
                fallers[slot] = null;
                fallerSlots[idx] = fallerSlots[--fallerCount];
                fallerSlots[fallerCount] = slot;
                --idx;
            }
        }
    }

    public void resetLift() {
        liftLeft = -1;
        liftRight = -1;
    }

    public void setupLift(int x, int y, int period) {
        liftX = x;
        liftY = y;
        // Two held one-frame sprites, 24 pixels apart. standingOnPlatform treats them as one
        // 40-pixel-wide surface.
        liftLeft = addSprite(-1, liftX, liftY, 56, 1, 1, 290);
        liftRight = addSprite(-1, liftX + 24, liftY, 57, 1, 1, 290);
        liftPeriod = period;
        liftTimer = period;
        liftDir = 1;
    }

    public void clearLift() {
        if (liftLeft != -1) {
            resetSprite(liftLeft);
        }
        if (liftRight != -1) {
            resetSprite(liftRight);
        }
        liftLeft = -1;
        liftRight = -1;
    }

    /**
     * Moves 1 pixel per update and reverses on the update its timer expires, without moving that
     * frame. Example: period 120 gives 119 pixels each way. Stage 5 passes 0, so the direction
     * flips every update and the lift stays still.
     */
    public void updateLift() {
        if (liftLeft == -1) {
            return;
        }
        if (--liftTimer < 1) {
            liftTimer = liftPeriod;
            liftDir *= -1;
        } else {
            liftY += liftDir;
            sprites[liftLeft].y = liftY;
            sprites[liftRight].y = liftY;
        }
    }

    /**
     * The feet band, y + 28 to y + 36, must overlap the platform top, and the player box, x to x +
     * 16, must overlap its span. platformY = liftY - 32 then rests the feet (y + 32) exactly on
     * the lift.
     */
    public boolean standingOnPlatform() {
        if (liftLeft != -1 && liftX + 0 <= playerX + 16 && liftX + 40 >= playerX
                && liftY + 0 <= playerY + 36 && liftY + 4 >= playerY + 28) {
            platformDx = 0;
            platformY = liftY - 32;
            return true;
        }
        // The boss offers two surfaces: its top, 20 to 40 pixels from bossX, and the bobbing arm
        // ahead of it. Both carry the player by bossDir per frame.
        if (bossTL != -1) {
            if (bossX + 20 <= playerX + 16 && bossX + 40 >= playerX && bossY + 8 <= playerY + 36
                    && bossY + 12 >= playerY + 28) {
                platformDx = bossDir;
                platformY = bossY - 24;
                return true;
            }
            if (bossX - 14 <= playerX + 16 && bossX - 8 >= playerX
                    && bossY + bossBob + 17 <= playerY + 36 && bossY + bossBob + 20 >= playerY + 28) {
                platformDx = bossDir;
                platformY = bossY + bossBob - 32 + 18;
                return true;
            }
        }
        return false;
    }

    public void resetBoss() {
        bossTL = -1;
        bossTR = -1;
        bossBL = -1;
        bossBR = -1;
        bossArmL = -1;
        bossArmR = -1;
    }

    /**
     * Builds the 2 by 2 body from tiles at bossFrame, +1, +12 and +13, since the sheet is 12 wide,
     * plus two arm sprites. If any allocation fails, the whole boss is removed. stepDir 2 makes
     * the body animation advance two frames per step.
     */
    public void initBoss(int x, int y) {
        bossWait = 30;
        bossX = x;
        bossY = y;
        bossDir = 1;
        bossPhase = 0;
        bossFrame = 60;
        bossTimer = 230;
        bossTL = addSprite(-1, bossX, bossY, bossFrame, 4, 1, 257);
        bossTR = addSprite(-1, bossX + 24, bossY, bossFrame + 1, 4, 1, 257);
        bossBL = addSprite(-1, bossX, bossY + 32, bossFrame + 12, 4, 1, 257);
        bossBR = addSprite(-1, bossX + 24, bossY + 32, bossFrame + 13, 4, 1, 257);
        bossBob = 0;
        bossBobDir = 1;
        bossArmL = addSprite(-1, bossX - 48 + 8, bossY, 58, 1, 1, 290);
        bossArmR = addSprite(-1, bossX - 24 + 8, bossY, 59, 1, 1, 290);
        if (bossTL == -1 || bossTR == -1 || bossBL == -1 || bossBR == -1 || bossArmL == -1 || bossArmR == -1) {
            clearBoss();
        } else {
            sprites[bossTL].stepDir = 2;
            sprites[bossTR].stepDir = 2;
            sprites[bossBL].stepDir = 2;
            sprites[bossBR].stepDir = 2;
        }
    }

    public void clearBoss() {
        if (bossTL != -1) {
            resetSprite(bossTL);
        }
        if (bossTR != -1) {
            resetSprite(bossTR);
        }
        if (bossBL != -1) {
            resetSprite(bossBL);
        }
        if (bossBR != -1) {
            resetSprite(bossBR);
        }
        if (bossArmL != -1) {
            resetSprite(bossArmL);
        }
        if (bossArmR != -1) {
            resetSprite(bossArmR);
        }
        resetBoss();
    }

    public void updateBoss() {
        if (bossTL == -1) {
            return;
        }
        // Each frame with a bullet or slash overlapping costs one bossWait, so 31 hitting frames
        // defeat it. A slash lasting several frames counts once per frame.
        if ((hitsBullet(bossX, bossY + 8, 48, 32) || hitsAttack(bossX, bossY + 8, 48, 32)) && --bossWait < 0) {
            canvas.playSound(4, 1);
            clearBoss();
            levelResult = 1;
            return;
        }
        switch (bossPhase) {
            case 0:
                bossX += bossDir;
                // Patrols between x 32 and 186, one pixel per frame, reversing and swapping the
                // walking frames at either end. The arm bobs between 0 and 24.
                if (bossX <= 32 || bossX >= 186) {
                    bossDir *= -1;
                    bossFrame = (bossDir == 1) ? 64 : 60;
                }
                bossBob += bossBobDir;
                if (bossBob < 1 || bossBob > 23) {
                    bossBobDir *= -1;
                }
                if (--bossTimer > 0) {
                    break;
                }
                bossTimer = 0;
                // Once the 230-frame timer (64 on later cycles) expires, the boss attacks as soon
                // as the player's centre is within 32 pixels on its -x side. It freezes movement,
                // saves its direction and holds all four body sprites.
                if (playerX + 8 >= bossX - 32 && playerX + 8 <= bossX) {
                    bossSavedDir = bossDir;
                    bossDir = 0;
                    bossFrame = 68;
                    sprites[bossTL].frame = 0;
                    sprites[bossTL].hold = -1;
                    sprites[bossTR].frame = 0;
                    sprites[bossTR].hold = -1;
                    sprites[bossBL].frame = 0;
                    sprites[bossBL].hold = -1;
                    sprites[bossBR].frame = 0;
                    sprites[bossBR].hold = -1;
                    bossTimer = 6;
                    ++bossPhase;
                }
                break;
            case 1:
                if (--bossTimer > 0) {
                    break;
                }
                bossFrame = 70;
                bossTimer = 5;
                ++bossPhase;
                break;
            // Phases 2 to 4 each fire one shot leftward, 5 frames apart. Phase 5 restores the
            // saved direction and walking frames and waits 64 frames before the next attack.
            case 2: {
                if (--bossTimer > 0) {
                    break;
                }
                addShot(bossX + 2, bossY + 9, -1);
                bossTimer = 5;
                ++bossPhase;
                break;
            }
            case 3: {
                if (--bossTimer > 0) {
                    break;
                }
                addShot(bossX + 2, bossY + 9, -1);
                bossTimer = 5;
                ++bossPhase;
                break;
            }
            case 4: {
                if (--bossTimer > 0) {
                    break;
                }
                addShot(bossX + 2, bossY + 9, -1);
                bossTimer = 5;
                ++bossPhase;
                break;
            }
            case 5:
                if (--bossTimer > 0) {
                    break;
                }
                bossDir = bossSavedDir;
                bossFrame = (bossDir == 1) ? 64 : 60;
                sprites[bossTL].hold = 0;
                sprites[bossTR].hold = 0;
                sprites[bossBL].hold = 0;
                sprites[bossBR].hold = 0;
                bossTimer = 64;
                bossPhase = 0;
                break;
        }
        // Writes the logical position and frame into the six sprites every frame. The arms follow
        // bossBob, which standingOnPlatform also reads.
        sprites[bossTL].x = bossX;
        sprites[bossTR].x = bossX + 24;
        sprites[bossBL].x = bossX;
        sprites[bossBR].x = bossX + 24;
        sprites[bossTL].tileIndex = bossFrame;
        sprites[bossTR].tileIndex = bossFrame + 1;
        sprites[bossBL].tileIndex = bossFrame + 12;
        sprites[bossBR].tileIndex = bossFrame + 13;
        sprites[bossArmL].x = bossX - 48 + 8;
        sprites[bossArmR].x = bossX - 24 + 8;
        sprites[bossArmL].y = bossY + bossBob;
        sprites[bossArmR].y = bossY + bossBob;
    }

    /**
     * Lays out the intro relative to the play area. Example: screenW 176 puts the logo at -184 and
     * its shadow at 90. introPaints -1 marks the intro as running.
     */
    public void initIntro() {
        canvas.loadIntroImages();
        logoX = screenW - 360;
        logoY = (screenH - 80) / 2;
        logoShadowX = screenW - 66 - 20;
        logoShadowY = logoY + 18;
        scrollX = (screenW - 88) / 2;
        titleX = (screenW - 83) / 2;
        titleBaseY = screenH + 20;
        titleTop = titleBaseY;
        titleRange = titleBaseY - (screenH - 22) / 2;
        scrollY = -112;
        scrollBase = scrollY;
        scrollRange = (screenH - 112) / 2 - scrollY;
        ninjaX = (screenW - 96) / 2;
        ninjaY = (screenH - 64) / 2;
        introPhase = 0;
        logoSpeed = 0;
        introPaints = -1;
        canvas.playSound(1, 1);
    }

    public void endIntro() {
        canvas.stopSound();
        introPaints = 0;
        canvas.unloadIntroImages();
    }

    /**
     * Moves the logo in timed phases, accelerates it away, then runs the six-step reveal and eases
     * the title in. Fall-through lets one call run several phase setups. A new fire press skips to
     * the end; the soft key also requests the menu.
     */
    public boolean runIntro() {
        switch (introPhase) {
            case 0:
                introTimer = 96;
                ++introPhase;
            case 1:
                // 95 updates of moving the logo and shadow toward -x, then 23 updates back, then a
                // 15-update pause before phase 6.
                if (--introTimer > 0) {
                    --logoX;
                    --logoShadowX;
                } else {
                    introTimer = 24;
                    ++introPhase;
                }
                break;
            case 2:
                if (--introTimer > 0) {
                    ++logoX;
                    ++logoShadowX;
                } else {
                    introTimer = 16;
                    ++introPhase;
                }
                break;
            case 3:
                if (--introTimer > 0) {
                    break;
                }
                introPhase = 6;
                break;
            case 6:
                // logoSpeed grows by 1 each frame up to 16. The logo and its shadow part in
                // opposite directions until the logo reaches screenW.
                if (logoShadowX + 86 > 0) {
                    logoShadowX -= logoSpeed;
                }
                if (logoX < screenW) {
                    logoX += logoSpeed;
                    if (++logoSpeed > 16) {
                        logoSpeed = 16;
                    }
                    break;
                }
                introPhase = 10;
            case 10:
                ninjaEntry = 0;
                ++introPhase;
            // Phases 11 to 13 repeat six times (ninjaEntry 0 to 144 in steps of 24), each a
            // 16-frame wait that asks the canvas to draw on ticks 15 and 5.
            case 11:
                introTimer = 16;
                ++introPhase;
            case 12:
                if (--introTimer > 0) {
                    if (introTimer != 5 && introTimer != 15) {
                        break;
                    }
                    introPaints = 1;
                    break;
                } else {
                    ++introPhase;
                }
            case 13:
                ninjaEntry += 24;
                if (ninjaEntry < 144) {
                    introPhase = 11;
                    break;
                }
                introPhase = 20;
                break;
            case 20:
                introTimer = 16;
                ++introPhase;
            case 21:
                if (--introTimer > 0) {
                    break;
                }
                ++introPhase;
            case 22:
                // ease the title and scroller into place using the fixed-point table
                titleBaseY = titleTop - easeTable[easeIndex] * titleRange / 256;
                scrollY = scrollBase + easeTable[scrollIndex] * scrollRange / 256;
                // Example with screenH 144: titleTop 164 and titleRange 103. easeIndex 46 reads
                // 184, giving 164 - 74 = 90. At index 90 the title rests at 61. Both indices reach
                // 90 after 45 frames, and phase 23 then waits 79 more.
                easeIndex += 2;
                if (easeIndex > 90) {
                    easeIndex = 90;
                }
                scrollIndex += 2;
                if (scrollIndex > 90) {
                    scrollIndex = 90;
                    ++introPhase;
                }
                introPaints = 1;
                introTimer = 80;
                break;
            case 23:
                if (--introTimer > 0) {
                    break;
                }
                return true;
        }
        if (prevAction == 5 && olderAction != 5) {
            return true;
        }
        if (prevAction == 10 && olderAction != 10) {
            menuRequested = 1;
            return true;
        }
        return false;
    }

    public void clearHud() {
        hudShown = 0;
    }

    /**
     * Replaces the overlay with one message: type 0 shows the level label with the stage number,
     * and type 2 shows game over. clearText removes it.
     */
    public void drawMessage(int msgType) {
        hudShown = 1;
        screen.reset();
        switch (msgType) {
            case 0:
                screen.addOption(273, ScreenTexts.levelLabel + " " + stage);
                break;
            case 2:
                screen.addOption(273, ScreenTexts.gameOverLabel);
                break;
        }
        screen.show();
    }

    public void clearText() {
        if (hudShown != 0) {
            screen.clear();
            hudShown = 0;
        }
    }

    /**
     * Builds the requested menu and switches to state 900, saving the current state to return to.
     * When called from state 900, restoreMenu has already put the old state back, so returnState
     * is kept. Unknown ids return without any change of state.
     */
    public void setScreen(int screenId) {
        changed = 1;
        prevSubState = subState;
        subState = screenId;
        switch (screenId) {
            case 0:
                // On displays narrower than 160, the controls screen appears once before the first
                // main menu. Without it, execution falls through to case 10 with subState set to
                // 10.
                if (controlsShown == 0 && screenW < 160) {
                    controlsShown = 1;
                    ScreenTexts.showMenuControls(screen);
                    break;
                }
                subState = 10;
            case 10:
                screen.reset();
                // The third argument is the action id that screen.handleKey returns for that line,
                // and runAction acts on it. The fourth is the current on/off value of a toggle
                // option.
                screen.addOption(17, ScreenTexts.startLabel, 1);
                screen.addOption(17, ScreenTexts.soundOptions, 2, soundOn);
                if (screenW < 160) {
                    screen.addOption(17, ScreenTexts.vibrateOptions, 3, vibrateOn);
                }
                screen.addOption(17, ScreenTexts.controlsLabel, 5);
                screen.addOption(17, ScreenTexts.creditsLabel, 4);
                screen.addOption(17, ScreenTexts.exitLabel, 9);
                screen.showHighlighted();
                break;
            case 20:
                ScreenTexts.showCredits(screen);
                break;
            case 30:
                screen.reset();
                screen.addOption(17, ScreenTexts.continueLabel, 0);
                screen.addOption(17, ScreenTexts.soundOptions, 2, soundOn);
                if (screenW < 160) {
                    screen.addOption(17, ScreenTexts.vibrateOptions, 3, vibrateOn);
                }
                screen.addOption(17, ScreenTexts.controlsLabel, 5);
                screen.addOption(17, ScreenTexts.tryAgainLabel, 7);
                screen.addOption(17, ScreenTexts.restartLabel, 6);
                screen.addOption(17, ScreenTexts.exitLabel, 9);
                screen.showHighlighted();
                break;
            case 40:
                ScreenTexts.showControls(screen);
                break;
            case 50:
                screen.reset();
                screen.showHighlighted();
                break;
            default:
                return;
        }
        returnState = state;
        state = 900;
        menuOpen = 1;
    }

    /**
     * Substate 0 is the one-time controls screen, left by any new press. Substates 21 and 41 come
     * from runAction(-2) on the credits and controls screens, and they return to the menu stored
     * in prevSubState.
     */
    public void handleScreenInput() {
        switch (subState) {
            case 0:
                if (prevAction != 0 && olderAction == 0) {
                    restoreMenu();
                    setScreen(10);
                    return;
                }
                break;
            case 21:
                restoreMenu();
                setScreen(prevSubState);
                break;
            case 41:
                restoreMenu();
                setScreen(prevSubState);
                break;
            default:
                break;
        }
        // The soft key closes any menu and returns to the saved game state.
        if (prevAction == 10 && olderAction != 10) {
            restoreMenu();
            return;
        }
        int key = 0;
        if (prevDirY == -1 && olderDirY != -1) {
            key = 2;
        }
        if (prevDirY == 1 && olderDirY != 1) {
            key = 8;
        }
        if (prevAction == 5 && olderAction != 5) {
            key = 5;
        }
        // When the menu reports state 2, any new press is consumed as -2 instead of being passed
        // to handleKey.
        if (prevAction != 0 && olderAction == 0 && screen.state == 2) {
            runAction(-2);
            return;
        }
        runAction(screen.handleKey(key));
    }

    /**
     * -2 advances the substate, and -1 means nothing was chosen. Action 1 sets state 12 after
     * restoreMenu, overriding the restored state.
     */
    public void runAction(int action) {
        switch (action) {
            case -2:
                clearMenuScreen();
                ++subState;
                return;
            case -1:
                return;
            case 0:
                restoreMenu();
                break;
            case 1:
                restoreMenu();
                state = 12;
                break;
            case 2:
                soundOn = screen.getSelectedOption();
                break;
            case 3:
                vibrateOn = screen.getSelectedOption();
                break;
            case 4:
                restoreMenu();
                setScreen(20);
                break;
            case 5:
                restoreMenu();
                setScreen(40);
                break;
            // Restart zeroes lives and reports a death. Back in state 23, the 23 to 24 path then
            // sends the game to game over.
            case 6:
                restoreMenu();
                lives = 0;
                levelResult = 2;
                break;
            // Try again kills the player in place, costing a life, unless cheatMask is set.
            case 7:
                restoreMenu();
                startDie();
                break;
            case 9:
                stopped = 1;
                break;
            default:
                break;
        }
    }

    public void clearMenuScreen() {
        screen.clear();
    }

    public void restoreMenu() {
        screen.clear();
        state = returnState;
        menuOpen = 0;
    }

    public void setWait(int delay, int targetState) {
        nextState = targetState;
        waitUntil = System.currentTimeMillis() + delay;
    }

    public void waitForInput() {
        state = 1000;
    }

    /**
     * Like setWait, but it also enters state 1000 at once. checkWait switches only once the
     * deadline has strictly passed.
     */
    public void waitThenGo(int delay, int targetState) {
        nextState = targetState;
        waitUntil = System.currentTimeMillis() + delay;
        state = 1000;
    }

    public void checkWait() {
        if (waitUntil < System.currentTimeMillis()) {
            state = nextState;
        }
    }

    /**
     * Opens or creates the store. A new store gets the defaults as its first record; otherwise
     * record 1 is read. If any step throws, the current prefs array is used.
     */
    public void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("SabotPrefs", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(prefs, 0, prefs.length);
            } else {
                prefs = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        soundOn = prefs[0];
        vibrateOn = prefs[1];
    }

    /**
     * Copies the settings into prefs and writes them to record 1, or adds the record when the
     * store is empty. Exceptions are ignored.
     */
    public void writeRecord() {
        prefs[0] = (byte) soundOn;
        prefs[1] = (byte) vibrateOn;
        try {
            RecordStore store = RecordStore.openRecordStore("SabotPrefs", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(prefs, 0, prefs.length);
            } else {
                store.setRecord(1, prefs, 0, prefs.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * During play, a new action 9 (key '9') clears the stage. A new action 7 flips cheatMask
     * between 0 and -1, turning death on or off.
     */
    public void checkCheats() {
        if (prevAction == 9 && olderAction != 9) {
            levelResult = 1;
        }
        if (prevAction == 7 && olderAction != 7) {
            cheatMask ^= -1;
        }
    }

    /**
     * A projectile thrown by a Guard. It sways sideways toward its target and follows the
     * fallGravity arc. On landing it becomes a splash, which hitsEnemy treats as harmful (phase 1)
     * until the animation ends.
     */
    public class Faller {

        int spriteId;
        int baseX;
        int swayScale;
        int swayRange;
        int swayStep = 0;
        int fallIndex = 0;
        int phase = 0;

        public boolean update() {
            switch (phase) {
                case 0:
                    if (swayStep <= 32) {
                        // Example: distance 40 gives swayRange 10240, and 10240 / 32 = 320 per
                        // step. Step 16 gives 20 pixels and step 32 gives 40, so the faller
                        // settles 40 pixels from baseX in the swayScale direction.
                        sprites[spriteId].x = baseX + swayRange / 32 * swayStep++ / 256 * swayScale;
                    }
                    sprites[spriteId].y += fallGravity[fallIndex];
                    if (++fallIndex == fallGravity.length) {
                        --fallIndex;
                    }
                    if (terrainHit(sprites[spriteId].x, sprites[spriteId].y + 6, 7, 0, 1) != 0) {
                        addSprite(spriteId, sprites[spriteId].x - 4, sprites[spriteId].y - 4, 96, 9, 1, 2);
                        ++phase;
                    }
                    break;
                case 1:
                    if (sprites[spriteId].hold == -1) {
                        resetSprite(spriteId);
                        return true;
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * A stationary thrower. When hit it plays a death animation and is removed. Otherwise it waits
     * out a cooldown, watches for the player ahead and throws a Faller partway through its throw
     * animation.
     */
    public class Guard {

        int spriteId;
        int facingDir;
        int state = 0;
        int cooldown = 60;
        int throwDistance = 0;

        public boolean update() {
            if (hitsBullet(sprites[spriteId].x + ((facingDir == 1) ? 4 : 8), sprites[spriteId].y + 2, 12, 28)
                    || hitsAttack(sprites[spriteId].x + ((facingDir == 1) ? 4 : 8), sprites[spriteId].y + 2, 12, 28)) {
                canvas.playSound(3, 1);
                addSprite(spriteId, sprites[spriteId].x, sprites[spriteId].y, (facingDir == 1) ? 33 : 45, 3, 2, 256);
                return true;
            }
            switch (state) {
                case 0:
                    // The cooldown is 60 frames at first and 32 after each throw. The player must
                    // be within a vertical band and 24 to 116 pixels ahead of the guard's centre.
                    if (cooldown > 0) {
                        --cooldown;
                    } else if (sprites[spriteId].y + 0 < playerY + 32 && sprites[spriteId].y + 32 > playerY - 48
                            && ((facingDir == 1 && sprites[spriteId].x + 12 + 24 < playerX + 8 && sprites[spriteId].x + 12 + 116 > playerX + 8)
                            || (facingDir == -1 && sprites[spriteId].x + 12 - 24 > playerX + 8 && sprites[spriteId].x + 12 - 116 < playerX + 8))) {
                        throwDistance = ((facingDir == 1) ? (playerX + 8 - sprites[spriteId].x) : (sprites[spriteId].x - playerX + 8));
                        if (throwDistance < 0) {
                            throwDistance *= -1;
                        }
                        sprites[spriteId].hold = 0;
                        ++state;
                        cooldown = 32;
                    }
                    break;
                case 1:
                    // Releasing hold plays the throw once. The Faller is created when the
                    // animation reaches frame 7, with a target distance 8 pixels past the measured
                    // gap.
                    if (sprites[spriteId].frame != 7) {
                        break;
                    }
                    addFaller(sprites[spriteId].x + ((facingDir == 1) ? 16 : 0), sprites[spriteId].y, facingDir, throwDistance + 8);
                    state = 0;
                    break;
            }
            return false;
        }
    }

    /**
     * An enemy shot. It waits until its spawn animation holds, then moves 4 pixels per frame. It
     * is removed when its timer runs out, when a solid tile lies ahead, or one frame after
     * hitsEnemy zeroes moveTimer.
     */
    public class Slider {

        int spriteId;
        int dir;
        int moveTimer = 50;

        public boolean update() {
            if (sprites[spriteId].hold != -1) {
                return false;
            }
            // The timer starts at 50, so an unblocked shot moves 50 times, 200 pixels, before it
            // is removed.
            if (--moveTimer < 0 || (tileAt(sprites[spriteId].x + ((dir == 1) ? 8 : -2), sprites[spriteId].y) & 0x1) != 0) {
                resetSprite(spriteId);
                return true;
            }
            sprites[spriteId].x += dir * 4;
            return false;
        }
    }

    /**
     * A walking shooter. Bullets and slashes kill it. It walks 1 pixel per frame, turns after 100
     * frames or at walls, and checks for the player every 26 frames to run a turn-aim-shoot
     * sequence through phases 1 to 4.
     */
    public class Patroller {

        int spriteId;
        int dir;
        int walkTimer = 100;
        int phase = 0;
        int turnCount = 0;

        public boolean update() {
            if (hitsBullet(sprites[spriteId].x + ((dir == 1) ? 2 : 10), sprites[spriteId].y + 2, 12, 28)
                    || hitsAttack(sprites[spriteId].x + ((dir == 1) ? 2 : 10), sprites[spriteId].y + 2, 12, 28)) {
                canvas.playSound(3, 1);
                addSprite(spriteId, sprites[spriteId].x, sprites[spriteId].y, (dir == 1) ? 6 : 18, 3, 2, 256);
                return true;
            }
            switch (phase) {
                case 0:
                    // Turning shifts the sprite 8 pixels, so the flipped art stays over the same
                    // ground.
                    if (--walkTimer <= 0 || terrainHit(sprites[spriteId].x + ((dir == 1) ? 24 : -1), sprites[spriteId].y, 0, 31, 1) != 0) {
                        dir *= -1;
                        walkTimer = 100;
                        sprites[spriteId].x += ((dir == 1) ? 8 : -8);
                        sprites[spriteId].tileIndex = ((dir == 1) ? 0 : 12);
                    } else {
                        sprites[spriteId].x += dir;
                        if (turnCount != 0) {
                            --turnCount;
                        } else {
                            turnCount = 25;
                        }
                        // The check needs the player within a 16-pixel vertical overlap and 60
                        // pixels of the walker's centre. If the player is behind, the walker turns
                        // first, then starts the firing phases.
                        if (turnCount == 0 && sprites[spriteId].y + 8 < playerY + 24 && sprites[spriteId].y + 24 > playerY + 8
                                && sprites[spriteId].x + 12 - 60 < playerX + 8 && sprites[spriteId].x + 12 + 60 > playerX + 8) {
                            if ((dir == 1 && sprites[spriteId].x + 12 > playerX + 8) || (dir == -1 && sprites[spriteId].x + 12 < playerX + 8)) {
                                dir *= -1;
                                walkTimer = 100;
                                sprites[spriteId].x += ((dir == 1) ? 8 : -8);
                                sprites[spriteId].tileIndex = ((dir == 1) ? 0 : 12);
                            }
                            ++phase;
                        }
                    }
                    break;
                case 1:
                    // Phase 1 plays the aim animation forwards, phase 2 fires when it holds, and
                    // phase 3 plays it backwards before walking resumes in phase 4.
                    addSprite(spriteId, sprites[spriteId].x, sprites[spriteId].y, (dir == 1) ? 9 : 21, 3, 2, 258);
                    ++phase;
                    break;
                case 2:
                    if (sprites[spriteId].hold != -1) {
                        break;
                    }
                    addShot(sprites[spriteId].x + ((dir == 1) ? 24 : -8), sprites[spriteId].y + 4, dir);
                    ++phase;
                    break;
                case 3:
                    addSprite(spriteId, sprites[spriteId].x, sprites[spriteId].y, (dir == 1) ? 9 : 21, 3, 2, 274);
                    ++phase;
                    break;
                case 4:
                    if (sprites[spriteId].hold != -1) {
                        break;
                    }
                    walkTimer = 100;
                    // After firing, the walker reverses unless the player is more than 40 pixels
                    // ahead in its walking direction, then restarts the walk loop.
                    if ((dir == 1 && sprites[spriteId].x + 12 + 40 > playerX + 8) || (dir == -1 && sprites[spriteId].x + 12 - 40 < playerX + 8)) {
                        dir *= -1;
                        sprites[spriteId].x += ((dir == 1) ? 8 : -8);
                        sprites[spriteId].tileIndex = ((dir == 1) ? 0 : 12);
                    }
                    addSprite(spriteId, sprites[spriteId].x, sprites[spriteId].y, (dir == 1) ? 0 : 12, 6, 2, 257);
                    phase = 0;
                    break;
            }
            return false;
        }
    }

    /**
     * A blinking hazard at a fixed spot. It shows a two-frame looping sprite for about 60 updates,
     * frees it, then waits about 40 updates before respawning. hitsEnemy counts it only while
     * spriteId is not -1.
     */
    public class Spawner {

        int spriteId = -1;
        int x;
        int y;
        int state = 0;
        int kind;
        int timer;

        public boolean update() {
            switch (state) {
                case 0:
                    spriteId = addSprite(-1, x, y, 112 + kind, 2, 1, 1);
                    timer = 100;
                    ++state;
                    break;
                case 1:
                    // timer counts down from 100. The sprite is freed at 40, and the cycle
                    // restarts when the timer goes below 0.
                    if (--timer < 0) {
                        state = 0;
                    } else if (timer == 40) {
                        if (spriteId != -1) {
                            resetSprite(spriteId);
                        }
                        spriteId = -1;
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * A dripping hazard. Its sprite appears held at (x, y) and moves down riseSpeed pixels per
     * frame until solid ground. There it snaps to the tile, plays its 3 frames once and vanishes,
     * and it respawns after 50 updates. hitsEnemy counts it only while it moves (state 1).
     */
    public class Bubble {

        int spriteId;
        int state = 0;
        int x;
        int y;
        int riseSpeed;
        int timer = 50;

        public boolean update() {
            switch (state) {
                case 0:
                    spriteId = addSprite(-1, x, y, 105, 3, 1, 32);
                    if (spriteId == -1) {
                        state = 2;
                        break;
                    }
                    ++state;
                    break;
                case 1:
                    sprites[spriteId].y += riseSpeed;
                    // Probes 7 pixels below the sprite top for a solid tile. Releasing the hold
                    // with delay 0 starts the one-shot animation on the next sprite update.
                    if ((tileAt(sprites[spriteId].x, sprites[spriteId].y + 7) & 0x1) != 0) {
                        sprites[spriteId].y &= ~7;
                        sprites[spriteId].hold = 0;
                        sprites[spriteId].delay = 0;
                        ++state;
                    }
                    break;
                case 2:
                    if (--timer < 0) {
                        timer = 50;
                        state = 0;
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * The player's bullet. It moves dirX per frame and drops per hopDeltas. It is removed after 31
     * updates or on entering a solid tile, and hitsBullet zeroes hopTimer to remove it on its next
     * update.
     */
    public class Hopper {

        int spriteId;
        int dirX;
        int hopTimer = 30;
        int hopIndex = 0;

        public boolean update() {
            if (--hopTimer < 0 || terrainHit(sprites[spriteId].x + 1, sprites[spriteId].y + 1, 5, 6, 1) != 0) {
                resetSprite(spriteId);
                return true;
            }
            sprites[spriteId].x += dirX;
            sprites[spriteId].y += hopDeltas[hopIndex];
            if (++hopIndex == hopDeltas.length) {
                --hopIndex;
            }
            return false;
        }
    }

    /**
     * One animated sprite in the shared pool. tileIndex is the first frame's tile, and the frames
     * are consecutive. The animation starts held when flag bit 5 is set.
     */
    public class TileAnim {

        int x;
        int y;
        int tileIndex;
        int frameCount;
        int frame;
        int speed;
        int delay = 0;
        int loopMode;
        int stepDir;
        int hold = 0;
        int rows;

        /**
         * hold -1 freezes the sprite. hold 1 allows one more step and then freezes. frameCount 0
         * tells the owner pool to free the slot. Example: speed 1 advances the frame every second
         * update.
         */
        public boolean update() {
            if (hold != 0) {
                if (hold == -1) {
                    return false;
                }
                hold = -1;
            }
            if (frameCount == 0) {
                return true;
            }
            if (delay > 0) {
                --delay;
                return false;
            }
            delay = speed;
            frame += stepDir;
            if (frame >= 0 && frame < frameCount) {
                return false;
            }
            // Out of range, loop mode 0 ends and frees the sprite, and mode 1 wraps in either
            // direction. Mode 2 steps back to the last valid frame and holds, and mode 3 rewinds
            // to frame 0 and holds. Example: 4 frames in mode 2 stop on frame 3.
            switch (loopMode & 0x3) {
                case 0:
                    return true;
                case 1:
                    if (frame < 0) {
                        frame = frameCount - 1;
                        break;
                    }
                    frame = 0;
                    break;
                case 2:
                    frame -= stepDir;
                    hold = -1;
                    break;
                case 3:
                    frame = 0;
                    hold = -1;
                    break;
            }
            return false;
        }
    }

    /**
     * An animation that rewrites map cells. Each step copies a width by height block of sheet
     * tiles into the map at dstOffset, so it changes both the drawing and the collision of those
     * cells.
     */
    public class TileStamp {

        int srcOffset;
        int dstOffset;
        int width;
        int height;
        int frameCount;
        int frameLen;
        int frame = 0;
        int delay;
        int timer = 0;
        int mode;
        int dirStep = 1;
        int loopDelta = 0;

        /**
         * Waits delay updates between steps. In mode 0 it plays the frames once, leaves the last
         * frame in the map and is freed. In mode 1 it loops, waiting loopDelta extra updates after
         * each pass.
         */
        public boolean update() {
            if (timer > 0) {
                --timer;
                return false;
            }
            timer = delay;
            // copy the current frame from the animation sheet into the map
            int srcOff = srcOffset + width * frame;
            int dstOff = dstOffset;
            for (int row = 0; row < height; ++row) {
                for (int col = 0; col < width; ++col) {
                    tiles[dstOff + col] = anims[srcOff + col];
                }
                srcOff += 12;
                dstOff += mapCols;
            }
            switch (mode) {
                case 0:
                    ++frame;
                    if (--frameCount == 0) {
                        return true;
                    }
                    break;
                case 1:
                    ++frame;
                    if (--frameCount == 0) {
                        frameCount = frameLen;
                        frame = 0;
                        timer += loopDelta;
                    }
                    break;
                // Mode 2 plays forwards and back once, then is freed. Example: 3 frames copy 0, 1,
                // 2, 1, 0. The turn sets frame to 3 - 2 = 1 and frameCount to 2.
                case 2:
                    frame += dirStep;
                    if (--frameCount == 0) {
                        if (dirStep == 1) {
                            frameCount = frameLen - 1;
                            frame -= 2;
                            dirStep = -1;
                            break;
                        }
                        return true;
                    }
                    break;
                // Mode 3 repeats the same ping-pong forever. At each return it restarts from frame
                // 1, so frame 0 is not shown twice in a row.
                case 3:
                    frame += dirStep;
                    if (--frameCount == 0) {
                        if (dirStep == 1) {
                            frameCount = frameLen - 1;
                            frame -= 2;
                            dirStep = -1;
                            break;
                        }
                        frameCount = frameLen - 1;
                        frame = 1;
                        dirStep = 1;
                    }
                    break;
            }
            return false;
        }
    }
}
