/*
 * Runs the whole game on one full-screen canvas whose own thread, started by the constructor,
 * ticks about every 80 ms. Each tick, dispatchState turns the latest key into menu or play
 * actions, updateState advances the world, and repaintNow paints synchronously. The state field
 * picks the screen for both dispatch and paint, while switchState loads or frees what a screen
 * needs before callers change state. Play objects live in shared vectors that the update methods
 * change and drawSprites renders against the static camera. Key callbacks on the UI thread only
 * write keyAction, which the game thread reads and mostly resets to -1.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Both the game loop and the drawing live here. run() executes on the thread the constructor
 * starts, while paint and the key and visibility callbacks run on the UI thread. The two sides
 * share the public fields, and no method here is synchronized. repaintNow makes the loop wait for
 * each paint it requests to finish before it goes on.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Map for the current level. It is created once here, emptied by resetLevel and refilled by
     * tileMap.load in switchState(3). Spawn scans, solid tests and drawWorld all read it through
     * currentMap.
     */
    public TileMap tileMap;
    /**
     * Raw key codes that keyToAction maps to action 4096, which confirms in menus and opens the
     * pause menu during play. They are tested only after every digit, star, hash and game-action
     * check has failed, so a code that also matches one of those gets that action instead.
     */
    public static final int[] leftKeyCodes = {-6, 21, -21};
    /**
     * Raw key codes that keyToAction maps to action 8192, which acts as back on the help, pause,
     * text and music screens; updateGameplay has no case for it.
     */
    public static final int[] rightKeyCodes = {-7, 22, -22};

    /**
     * Top-left corner of the view in map pixels. drawWorld translates by it, and the culling in
     * drawSprites compares against it. Horizontal scrolling goes through setCameraX, moveCamera
     * and updateCamera; in this class cameraY is only ever reset to 0.
     */
    public static int cameraX, cameraY;
    /**
     * Viewport size in pixels. drawWorld clips to it, and updateCamera keeps cameraX no larger
     * than the map width minus viewWidth, so the view stays inside the map.
     */
    public int viewWidth = 240;
    public int viewHeight = 208;

    public static int textWidth = 228;
    public static int textHeight = 196;
    /**
     * The text box is centred on the 240-by-208 play area: (240 - 228) / 2 = 6 and (208 - 196) / 2
     * = 6, so the text panels start 6 pixels in from each edge.
     */
    public static int offsetX = (240 - textWidth) / 2;
    public static int offsetY = (208 - textHeight) / 2;

    //text
    public Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Shared by the about, help and level intro screens. It is built with the font's line height,
     * filled by load or loadWithParam, split into pages by layout, and read back through pages,
     * isDone and draw. reset clears it before another screen reuses it.
     */
    public TextPanel textPanel = new TextPanel(font.getHeight(), 1);
    /**
     * pageIndex counts pages from 1. The text-screen handlers clamp it to 1..pageCount, and
     * pageCount is copied from textPanel.pages right after each layout.
     */
    public int pageIndex, pageCount;

    public MainMidlet midlet;
    /**
     * Condition of the loop in run(). The title menu's Exit item clears it; the loop then finishes
     * its current tick, and the midlet is told it has been destroyed.
     */
    public boolean running;
    /**
     * paint draws nothing until this is set. The constructor sets it just before starting the game
     * thread, after the splash image and the save data are loaded.
     */
    public boolean ready;
    /**
     * Screen code read by dispatchState, updateState and paint: 0 splash, 1 title, 2 loading, 3
     * play, 4 help menu, 5 pause, 20 about text, 21 help text, 22 level intro, 23 mission
     * complete, 24 ending, 25 dying, 27 score tally, 104 music setting, 111 resume prompt.
     * switchState prepares resources, but callers assign this field themselves.
     */
    public byte state;
    /**
     * Latest key as one bit value from keyToAction, or -1 for none. keyPressed and keyReleased
     * write it on the UI thread, and the game thread reads it once per tick. Menu handlers reset
     * it after acting, so each press acts once. Play keeps the walk, jump, climb, down and fire
     * keys until keyReleased clears them, so holding one of those keys repeats its action every
     * tick.
     */
    public short keyAction;
    /**
     * run() records when each tick begins and how long its work took, then sleeps for the rest of
     * the 80 ms.
     */
    public long frameStart, frameTime;

    /**
     * Frame tables read by loadFrames from the .sid resources. Each row is {source x, source y,
     * width, height} inside a sheet image, the order drawFrame passes to drawRegion. They are
     * loaded on the first level build and kept for later levels.
     */
    public short[][] playerFrames, jumpFrames, hudFrames, badgeFrames;
    public short[][] digitFrames, monsterFrames, itemFrames, endingFrames;
    /**
     * Sheet images used by drawFrame and passed to Projectile. A null heroSheet marks the first
     * build in switchState(3), which also replaces the enemySheet loaded for the loading screen
     * with the tile map's image 2.
     */
    public Image altSheet, heroSheet, itemSheet, digitSheet, effectSheet, enemySheet, logoImage;
    /**
     * Holds the splash image loaded by switchState(0). switchState(1) drops the whole array once
     * the title appears, so drawSplash can only run before that.
     */
    public Image[] splashImages = new Image[1];
    /**
     * Ending images loaded by switchState(24); resetLevel sets both to null.
     */
    public Image endBanner, endWords;

    /**
     * Live play objects, all emptied by resetLevel. enemies holds Sprite copies; projectiles,
     * blocks and items hold Projectile objects; fxActors holds effect Sprite copies until their
     * animation finishes.
     */
    public Vector enemies, projectiles, fxActors, blocks, items;

    /**
     * Template sprites built once through SpriteLoader on the first level. Enemies and effects are
     * made from them with copy, the hero template is the player itself, and drawScoreScreen also
     * poses them directly.
     */
    public Sprite hero, turtle, bat, helper, trap, effect;
    /**
     * Row of slots whose weapon the hero holds. Rows 0 and 1 are reachable by cycling, and row 2
     * joins the cycle only while slots[2][0] holds a timed weapon.
     */
    public byte activeSlot;
    /**
     * turtleCount is the number of live type-3 enemies and goalCount the number of switch cells
     * left; checkLevelGoal waits for each to reach 0.
     */
    public byte turtleCount, goalCount;
    /**
     * Five {value, counter} rows set by initSlots. Rows 0 to 2 hold weapon numbers, and row 2's
     * counter holds the shots left for a picked-up weapon. A counter of -100 is hidden on the HUD.
     * Rows 3 and 4 hold the key items 2 and 3 used on switch cells, and -111 marks an empty row.
     */
    public byte[][] slots = new byte[5][2];

    /**
     * Cursors into mainMenuItems, HelpMenuItems and pauseMenuItems; the level index, 0 to 4, or 5
     * once the last level is cleared; the splash image shown; and the row of endingFrames drawn by
     * drawEndScreen, which is 0 after the last level and 1 after the hero dies.
     */
    public byte menuIndex, optionIndex, pauseIndex, level, splashIndex, endingIndex;
    /**
     * 0 while the hero has the +2 walking speed granted for holding slot 0, -1 otherwise. Checking
     * it before each change keeps the bonus from being added twice, or removed when it was never
     * added.
     */
    public byte heroBonusFlag = -1;
    /**
     * Number of live helpers that came from spawnNearby. A summon needs fewer than 3, and a
     * helper's death lowers the count.
     */
    public byte activeSpawns = 0;
    /**
     * Milliseconds each splash image stays up; updateState sleeps on the game thread for this
     * long.
     */
    public short splashDelay = 1500;
    /**
     * Title entries as codes: 0 new game, 1 continue, 101 scores, 99 settings, 2 help, 3 about, 4
     * exit. updateTitleMenu acts on the code at menuIndex and drawTitleMenu shows that one label,
     * so reordering this array reorders the menu.
     */
    public byte[] mainMenuItems = {0, 1, 101, 99, 2, 3, 4};
    /**
     * Switch operation in progress as {progress 0 to 100, hero x, hero y, key number 2 or 3}. The
     * down key fills it, updateHero adds 5 progress per tick, and letting go of the key zeroes it.
     */
    public int[] pendingAttack = new int[4];
    /**
     * Percent shown by drawLoading's bar. switchState(3) raises it in steps and repaints after
     * each step.
     */
    public byte loadProgress;
    /**
     * Looping background music. It is null when createPlayer fails, and SoundStat and the resume
     * paths check for that before use.
     */
    public Player player;
    /**
     * Save store opened in the constructor and left open; saveProgress writes record 1 of it.
     */
    public RecordStore rs;
    /**
     * Ticks since the loop started. The HUD, title and score screen toggle their blink when it is
     * divisible by 3 or 5.
     */
    public long tickCount;
    /**
     * Blink phase shared by the HUD exit marker, the title arrows and the score screen arrow.
     */
    public boolean blinkOn;
    /**
     * Ticks spent in the dying state 25. At 30, about 2.4 seconds at 80 ms per tick, the ending
     * screen starts.
     */
    public byte deathTimer;
    /**
     * Set by checkExitReached once the level's kill or switch goal has been met. While it is set,
     * drawHud blinks two frames at the right of the view. resetLevel clears it.
     */
    public boolean gameok;
    /**
     * Pixels risen so far in the current jump; updateHero ends the rise once this reaches 35.
     */
    public byte jumpProgress;
    /**
     * Pixels left to climb while action is 0, positive for up and negative for down. Up and down
     * add or subtract 16 for each stacked layer-2 cell, and updateHero spends it at the hero's
     * speed.
     */
    public int scrollOffset;
    /**
     * Pixels the camera still has to pan, positive to the right. Turning around sets it, and
     * updateCamera spends it 8 pixels per tick; walking waits until it is 0.
     */
    public int cameraVelocity;
    public Image watchIcon;
    /**
     * High score screen created by switchState(26); resetLevel sets the field back to null.
     */
    public HighScoreCanvas scoreScreen;
    //分数
    public int initialScore = 104, saveScore;

    /**
     * Wall-clock time when the level intro was dismissed by a key; computeScore turns the time
     * since then into seconds.
     */
    public long levelStartTime;
    /**
     * Running score for the whole game. Kills and broken blocks add to it during play,
     * computeScore adds the time bonus at each level end, and Continue restores it from saveScore.
     */
    public int score;
    /**
     * Tally shown by drawScoreScreen: [0] seconds for the level, [1] plain blocks broken, [2] type
     * 4 and type -1 enemies killed, [3] type 3 enemies, [4] type 5 enemies, [5] kills while the
     * hero held weapon 0. resetLevel zeroes it.
     */
    public int[] statCounts = new int[6];
    /**
     * Ticks before the score screen accepts a key and shows its blinking arrow; set to 30 at each
     * level end.
     */
    public int resultDelay;
    /**
     * Single generator behind randomRange, used for spawn facing, drops, summons and attack
     * choices.
     */
    public static final Random random = new Random();

    /**
     * Level given to the player's VolumeControl, on its 0 to 100 scale.
     */
    public int volume = 70;
    /**
     * Music setting chosen in the music menu. SoundStat plays only when this flag and its argument
     * are both true.
     */
    public boolean soundon;

    /**
     * Level stored in the save record, or -1 when there is none. Continue does nothing while it is
     * -1, and drawTitleMenu shows that entry in a different colour.
     */
    public byte savedLevel = -1;
    /**
     * Help entries as codes 5 to 8. updateHelpMenu maps each code to a section of word.txt, and
     * drawBriefingMenu maps it to a label.
     */
    public byte[] HelpMenuItems = {5, 6, 7, 8};
    /**
     * Pause entries as codes: 1 continue, 99 settings, 98 back to the title.
     */
    public byte[] pauseMenuItems = {1, 99, 98};
    /**
     * Where the music menu returns on back: 0 for the title, 1 for the pause menu.
     */
    public int settingOpenedFrom = 0;
    /**
     * State saved by hideNotify for the resume prompt to restore, or -1 when nothing is pending.
     * Only the first hide records it, so a second hide before resuming keeps the earlier state.
     */
    public byte resumeState = -1;
    /**
     * Set when the splash ends; showNotify switches to the resume prompt only after that.
     */
    public boolean started = false;

    /**
     * Sets up the music, the play vectors and the saved progress, then loads the splash image and
     * starts the game thread. Sound and storage failures are caught, so construction goes on
     * without them.
     */
    public GameScreen(MainMidlet midlet) {
        try {
            // The player must be realized before getControl can return its VolumeControl, and
            // prefetch readies it so that start has less work left to do.
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/music.mid"), "audio/midi");
            this.player.realize();
            this.player.prefetch();
            ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(this.volume);
            // A loop count of -1 makes the player repeat indefinitely.
            this.player.setLoopCount(-1);
            this.soundon = true;
            // Both flags are true at this point, so this call starts playback at once.
            this.SoundStat(this.soundon);
        } catch (IOException ignored) {
        } catch (MediaException ignored) {
        }
        this.midlet = midlet;
        tileMap = new TileMap();
        enemies = new Vector();
        projectiles = new Vector();
        fxActors = new Vector();
        blocks = new Vector();
        items = new Vector();
        try {
            // The second argument creates the store if it does not exist yet, so a first run finds
            // it empty and savedLevel stays -1.
            this.rs = RecordStore.openRecordStore("Save", true);
            // Only record 1 is read. If reading fails, savedLevel stays -1 and Continue is
            // greyed out.
            if (this.rs.getNumRecords() != 0) {
                // Record IDs start at 1, and saveProgress adds a record only when the store is
                // empty, so the save is record 1. The read order, a level byte then a score int,
                // must match what saveProgress writes.
                byte[] data = rs.getRecord(1);
                DataInputStream saveStream = new DataInputStream(
                        new ByteArrayInputStream(data));
                this.savedLevel = saveStream.readByte();
                this.saveScore = saveStream.readInt();
            }
        } catch (RecordStoreException ignored) {
        } catch (IOException ignored) {
        }
        // The splash image is loaded before the thread starts so the first tick can draw it. ready
        // is set just before the thread starts, so paint draws nothing until these fields are in
        // place.
        switchState(0);
        state = 0;
        ready = true;
        running = true;
        new Thread(this).start();
    }

    /**
     * Starts the player when both the argument and the soundon setting are true, and stops it in
     * every other case. hideNotify passes false to silence music while hidden. The resume paths
     * pass true, and the music still stays off when the setting is off. Media errors are ignored.
     */
    public final void SoundStat(boolean soundon) {
        if (this.player != null) {
            try {
                if ((soundon) && (this.soundon)) {
                    this.player.start();
                } else {
                    this.player.stop();
                }
            } catch (MediaException ignored) {
            }
        }
    }

    /**
     * Drops everything that belongs to the current level: the SpriteLoader registry, all play
     * vectors, the map contents, counters, camera, slots, the pending switch, the score table and
     * the tally. The hero and template sprites and the frame tables survive, so switchState(3) can
     * re-register the templates without reloading them. keyAction is cleared so that a key held
     * across the change does not act on the next screen.
     */
    public final void resetLevel() {
        endWords = null;
        endBanner = null;
        SpriteLoader.sprites.removeAllElements();
        enemies.removeAllElements();
        projectiles.removeAllElements();
        fxActors.removeAllElements();
        blocks.removeAllElements();
        items.removeAllElements();
        this.tileMap.clear();
        this.activeSpawns = 0;
        this.goalCount = 0;
        this.turtleCount = 0;
        this.activeSlot = 0;
        this.jumpProgress = 0;
        this.cameraVelocity = 0;
        scrollOffset = 0;
        cameraY = 0;
        cameraX = 0;
        this.gameok = false;
        this.heroBonusFlag = -1;
        for (int i = 0; i < slots.length; i++) {
            for (int j = 0; j < slots[i].length; j++) {
                slots[i][j] = 0;
            }
        }
        for (int i = 0; i < pendingAttack.length; i++) {
            this.pendingAttack[i] = 0;
        }
        this.scoreScreen = null;
        for (int i = 0; i < statCounts.length; i++) {
            this.statCounts[i] = 0;
        }
        this.keyAction = -1;
        System.gc();
    }

    /**
     * Loads or frees what a screen needs; the caller sets state afterwards. Case 0 loads the
     * splash image, 1 sets up the title (freeing the splash and resetting the level), 2 loads
     * images for the loading screen, 3 builds a full level, 24 loads the ending images and 26
     * creates the high score table. Other values do nothing.
     */
    public final void switchState(int state) {
        switch (state) {
            case 0:
                try {
                    for (int i = 0; i < this.splashImages.length; i++) {
                        splashImages[i] = Image.createImage("/logo_3.png");
                    }
                } catch (IOException ignored) {
                }
                break;

            case 1:
                // The splash array is released once the title is reached; after this drawSplash
                // has no image to draw, so state 0 must not come back.
                if (this.splashImages != null) {
                    this.splashImages = null;
                    System.gc();
                }
                resetLevel();
                try {
                    logoImage = Image.createImage("/logo_cs.png");
                } catch (IOException ignored) {
                }
                loadFrames("/7.sid");
                menuIndex = 0;
                break;

            case 2:
                // The title logo is dropped when a game starts; returning to the title reloads it
                // through switchState(1).
                if (logoImage != null) {
                    logoImage = null;
                    System.gc();
                }
                try {
                    // drawLoading draws from enemySheet and itemSheet, so they are loaded here if
                    // missing, before state 2 is painted.
                    if (enemySheet == null) {
                        enemySheet = Image.createImage("/jiguan.png");
                    }
                    if (itemSheet == null) {
                        itemSheet = Image.createImage("/daoju.png");
                    }
                } catch (IOException ignored) {
                }
                break;
            case 3:
                // This case runs on the game thread inside updateState, so the loop's own repaint
                // would come only after the whole build. repaintNow after each step paints the
                // loading bar at once.
                loadProgress = 0;
                repaintNow();
                resetLevel();
                loadProgress = 10;
                repaintNow();
                // The frame tables are loaded once and kept for later levels; a null playerFrames
                // marks the first build.
                if (this.playerFrames == null) {
                    playerFrames = loadFrames("/3.sid");
                    jumpFrames = loadFrames("/4.sid");
                    hudFrames = loadFrames("/0.sid");
                    badgeFrames = loadFrames("/1.sid");
                    this.digitFrames = loadFrames("/2.sid");
                    this.monsterFrames = loadFrames("/5.sid");
                    this.itemFrames = loadFrames("/6.sid");
                    loadProgress = 10;
                    repaintNow();
                }
                // Levels 0 to 4 load map files 1 to 5, with the same other arguments for each; any
                // other level value loads no map.
                switch (level) {
                    case 0:
                        this.tileMap.load("/1.m10", 17, 3, 1);
                        break;
                    case 1:
                        this.tileMap.load("/2.m10", 17, 3, 1);
                        break;
                    case 2:
                        this.tileMap.load("/3.m10", 17, 3, 1);
                        break;
                    case 3:
                        this.tileMap.load("/4.m10", 17, 3, 1);
                        break;
                    case 4:
                        this.tileMap.load("/5.m10", 17, 3, 1);
                        break;
                }
                this.textPanel.reset();
                // Intro text for the level: section 5 of word.txt with the level number counted
                // from 1 as its parameter. State 22 shows it after the build.
                this.textPanel.loadWithParam("/word.txt", 5, Integer.toString(this.level + 1));
                this.textPanel.layout(this.font, 4, textWidth, textHeight);
                this.pageIndex = 1;
                loadProgress = 40;
                repaintNow();
                // Template sprites are built once. Later levels re-register them in the loader
                // registry, because resetLevel emptied it.
                if (this.hero == null) {
                    SpriteLoader.loadImage("/zhujiao_jl.png");
                    SpriteLoader.loadImage("/zhujiao_jl1.png");
                    SpriteLoader.loadImage("/zhujiao_jl_1.png");
                    SpriteLoader.loadImage("/zhujiao_jl1_1.png");
                    SpriteLoader.loadImage("/paota.png");
                    this.hero = SpriteLoader.loadSprite("/zhujiao.sfb");
                    this.turtle = SpriteLoader.loadSprite("/di_1.sfb");
                    this.bat = SpriteLoader.loadSprite("/di_2.sfb");
                    this.helper = SpriteLoader.loadSprite("/di_3.sfb");
                    this.trap = SpriteLoader.loadSprite("/paota_fix.sfb");
                    this.effect = SpriteLoader.loadSprite("/effect.sfb");
                    SpriteLoader.endLoading();
                } else {
                    SpriteLoader.sprites.addElement(this.hero);
                    SpriteLoader.sprites.addElement(this.turtle);
                    SpriteLoader.sprites.addElement(this.bat);
                    SpriteLoader.sprites.addElement(this.helper);
                    SpriteLoader.sprites.addElement(this.trap);
                    SpriteLoader.sprites.addElement(this.effect);
                }
                loadProgress = 60;
                repaintNow();
                // heroSheet is null only before the first build. At that point enemySheet switches
                // from the image loaded for the loading screen to the tile map's image 2, which
                // blocks and monster frames are drawn from, and the play sheets are looked up
                // through SpriteLoader.getImage.
                if (this.heroSheet == null) {
                    enemySheet = null;
                    this.enemySheet = this.tileMap.tileImage(2);
                    this.heroSheet = SpriteLoader.getImage("/zhujiao_jl.png");
                    this.effectSheet = SpriteLoader.getImage("/paota.png");
                    this.altSheet = SpriteLoader.getImage("/zhujiao_jl_1.png");
                    try {
                        itemSheet = Image.createImage("/daoju.png");
                        this.digitSheet = Image.createImage("/zi.png");
                        this.watchIcon = Image.createImage("/watch.png");
                    } catch (IOException ignored) {
                    }
                    loadProgress = 80;
                    repaintNow();
                }
                // Order matters here. initSlots must run before setupHero, which reads slots[1].
                // spawnMonsters and spawnBlocks scan the freshly loaded map, and countGoals reads
                // its switch layers for the level goal.
                initSlots();
                spawnMonsters();
                spawnBlocks();
                setupHero();
                countGoals();
                loadProgress = 90;
                repaintNow();
                // Requests a collection after the previous level's objects and the temporary load
                // data have been dropped.
                System.gc();
                loadProgress = 100;
                repaintNow();
                break;
            case 24:
                resetLevel();
                try {
                    endBanner = Image.createImage("/end.png");
                    endWords = Image.createImage("/endWords.png");
                } catch (IOException ignored) {
                }
                // endingFrames is loaded only once; later endings reuse it.
                if (this.endingFrames == null) {
                    endingFrames = loadFrames("/8.sid");
                    break;
                }
                break;
            case 26:
                resetLevel();
                // The table is built for the midlet's Display; updateTitleMenu and updateEndScreen
                // use it right after this call.
                this.scoreScreen = new HighScoreCanvas(Display.getDisplay(this.midlet), this);
                break;
        }
    }

    /**
     * Puts weapon 0 in slot 0 and weapon 1 in slot 1, both with no counter shown, and empties the
     * timed slot and both key slots with -111. Slot 2's counter stays -100 until a pickup sets it.
     */
    public final void initSlots() {
        this.slots[0][0] = 0;
        this.slots[0][1] = -100;
        this.slots[1][0] = 1;
        this.slots[1][1] = -100;
        this.slots[2][0] = -111;
        this.slots[2][1] = -100;
        this.slots[3][0] = (this.slots[4][0] = -111);
    }

    public final void setupHero() {
        // hp 127 is the maximum of the byte field and the full value of the HUD bar.
        // speed 5 is the base walk speed. action 49 makes the hero fall onto the ground at the
        // start.
        this.hero.hp = 127;
        this.hero.speed = 5;
        // The hero starts at x 25, at y 0 at the top of the map, on side 0 and facing right (2);
        // its state 1 becomes 0 when the initial fall lands.
        this.hero.setPosition(25, 0);
        this.hero.side = 0;
        this.hero.facing = 2;
        // Slot 1 is selected, so the hero starts with weapon 1. heroBonusFlag stays -1 because the
        // +2 speed is granted only when slot 0 is chosen.
        this.activeSlot = 1;
        this.hero.weapon = this.slots[this.activeSlot][0];
        this.hero.action = 49;
        this.hero.state = 1;
        this.hero.jumpStep = 10;
        this.hero.dead = false;
        // The animation is chosen from facing, weapon and action; action 49 shares the idle
        // animation.
        setHeroAnim(this.hero.facing, this.hero.weapon, this.hero.action);
    }

    /**
     * Adds a type -1 enemy copied from the helper template at column x. It starts at y -30, above
     * the map, so its falling action 49 brings it down onto the ground. Its patrol and idle values
     * match what resetPatrolBudget and resetIdleTimer restore for type -1.
     */
    public final void spawnHelper(int x, byte layer, byte facing) {
        Sprite sprite;
        (sprite = this.helper.copy()).hp = 30;
        sprite.type = -1;
        sprite.patrolBudget = 50;
        sprite.idleTimer = 30;
        sprite.sightRange = 100;
        sprite.speed = 2;
        sprite.posX = x;
        sprite.posY = -30;
        sprite.side = layer;
        sprite.action = 49;
        sprite.facing = facing;
        sprite.state = 1;
        applyAnimFor(sprite.type, facing, sprite.action, sprite);
        this.enemies.addElement(sprite);
    }

    // counts the switch tiles (layers 11 and 12) that must be triggered
    public final void countGoals() {
        this.goalCount = 0;
        for (int i = 0; i < tileMap.rowsOf(tileMap.currentMap); i++) {
            for (int j = 0; j < tileMap.colsOf(tileMap.currentMap); j++) {
                for (int layer = 11; layer <= 12; layer++) {
                    if (tileMap.hasTile(i, j, layer)) {
                        this.goalCount++;
                    }
                }
            }
        }
    }

    /**
     * Builds stacks of breakable blocks from the map. A base cell on layer 0 or 1 starts a stack
     * when its upper neighbour has bits set in 0x3C0, or a layer-10 tile for the explosive kind.
     * The stack runs upward to the first row without them, every cell of that run becomes a block,
     * and the base layer becomes the blocks' side.
     */
    public final void spawnBlocks() {
        // One-frame strips whose source x and y come from monster frame rows 2, 1, 5 and 4; the
        // width and height from the same rows are passed to Projectile separately.
        byte[][] topFrames = {{(byte) monsterFrames[2][0],
            (byte) monsterFrames[2][1]}};
        byte[][] bodyFrames = {{(byte) monsterFrames[1][0],
            (byte) monsterFrames[1][1]}};
        byte[][] bombTopFrames = {{(byte) monsterFrames[5][0],
            (byte) monsterFrames[5][1]}};
        byte[][] bombBodyFrames = {{(byte) monsterFrames[4][0],
            (byte) monsterFrames[4][1]}};
        for (int i = 0; i < tileMap.rowsOf(tileMap.currentMap); i++) {
            for (int j = 0; j < tileMap.colsOf(tileMap.currentMap); j++) {
                // Layers 0 and 1 are the two base layers; the two cases below differ only in the
                // side they give the blocks.
                for (int layer = 0; layer <= 1; layer++) {
                    if (tileMap.hasTile(i, j, layer)) {
                        Projectile block;
                        switch (layer) {
                            case 0:
                                if ((tileMap.tileAt(i - 1, j) & 0x3C0) != 0) {
                                    int k;
                                    // k climbs to the first row without the bits, so the run holds
                                    // k - 1 cells. For example, a base at row 10 with bits in rows
                                    // 9, 8 and 7 but not in row 6 gives k = 4.
                                    for (k = 1; (tileMap.tileAt(i - k, j) & 0x3C0) != 0; k++) {
                                    }
                                    // n runs from k down to 2 and places a block in row i - n + 1.
                                    // With k = 4 that is row 7 first (the top, variant 0, drawn
                                    // from monster row 2), then rows 8 and 9 (variant 1, from row
                                    // 1). n = 2 is the cell right above the base, and it is the
                                    // one that gets capped.
                                    for (int n = k; n > 1; n--) {
                                        if (n == k) {
                                            (block = new Projectile(
                                                    this.enemySheet,
                                                    monsterFrames[2][2],
                                                    monsterFrames[2][3],
                                                    topFrames)).variant = 0;
                                        } else {
                                            (block = new Projectile(
                                                    this.enemySheet,
                                                    monsterFrames[1][2],
                                                    monsterFrames[1][3],
                                                    bodyFrames)).variant = 1;
                                        }
                                        // The block's type is the first of layers 6 to 9 found in
                                        // its cell; when none is present it is not set here.
                                        // updateBlocks reads the type to choose what the block
                                        // drops.
                                        for (int t = 6; t <= 9; t++) {
                                            if (tileMap.hasTile(i - n + 1,
                                                    j, t)) {
                                                block.type = (byte) t;
                                                break;
                                            }
                                        }
                                        // Plain blocks get 30 hp; explosive ones below get 20.
                                        block.hp = 30;
                                        // Positions are tile coordinates times 16, so blocks line
                                        // up with the map grid and hitsBlock can treat each one as
                                        // a 16-by-16 box.
                                        block.setPosition(
                                                j * 16, (i - n + 1) * 16);
                                        block.side = 0;
                                        // capped marks the lowest block of the stack. drawSprites
                                        // draws an extra frame under a capped block, and
                                        // updateBlocks passes the mark up when that block is
                                        // destroyed.
                                        if (n == 2) {
                                            block.capped = true;
                                        }
                                        this.blocks.addElement(
                                                block);
                                    }
                                    break;
                                }
                                // Explosive stacks use the same layout with variants 2 (top) and 3
                                // (body), type 10 and 20 hp. Because of the break above, a base
                                // cell with a bit run above it never also builds an explosive
                                // stack.
                                if (tileMap.hasTile(i - 1, j, 10)) {
                                    int k;
                                    for (k = 1; tileMap.hasTile(i - k, j, 10); k++) {
                                    }
                                    for (int n = k; n > 1; n--) {
                                        if (n == k) {
                                            (block = new Projectile(
                                                    this.enemySheet,
                                                    monsterFrames[5][2],
                                                    monsterFrames[5][3],
                                                    bombTopFrames)).variant = 2;
                                        } else {
                                            (block = new Projectile(
                                                    this.enemySheet,
                                                    monsterFrames[4][2],
                                                    monsterFrames[4][3],
                                                    bombBodyFrames)).variant = 3;
                                        }
                                        block.type = 10;
                                        block.hp = 20;
                                        block.setPosition(
                                                j * 16, (i - n + 1) * 16);
                                        block.side = 0;
                                        if (n == 2) {
                                            block.capped = true;
                                        }
                                        this.blocks.addElement(
                                                block);
                                    }
                                }
                                break;
                            case 1:
                                // Same build as for layer 0, with the blocks placed on side 1.
                                if ((tileMap.tileAt(i - 1, j) & 0x3C0) != 0) {
                                    int k;
                                    for (k = 1; (tileMap.tileAt(i - k, j) & 0x3C0) != 0; k++) {
                                    }
                                    for (int n = k; n > 1; n--) {
                                        if (n == k) {
                                            (block = new Projectile(
                                                    this.enemySheet,
                                                    monsterFrames[2][2],
                                                    monsterFrames[2][3],
                                                    topFrames)).variant = 0;
                                        } else {
                                            (block = new Projectile(
                                                    this.enemySheet,
                                                    monsterFrames[1][2],
                                                    monsterFrames[1][3],
                                                    bodyFrames)).variant = 1;
                                        }
                                        for (int t = 6; t <= 9; t++) {
                                            if (tileMap.hasTile(i - n + 1,
                                                    j, t)) {
                                                block.type = (byte) t;
                                                break;
                                            }
                                        }
                                        block.hp = 30;
                                        block.setPosition(
                                                j * 16, (i - n + 1) * 16);
                                        block.side = 1;
                                        if (n == 2) {
                                            block.capped = true;
                                        }
                                        this.blocks.addElement(
                                                block);
                                    }
                                    break;
                                }
                                if (tileMap.hasTile(i - 1, j, 10)) {
                                    int k;
                                    for (k = 1; tileMap.hasTile(i - k, j, 10); k++) {
                                    }
                                    for (int n = k; n > 1; n--) {
                                        if (n == k) {
                                            (block = new Projectile(
                                                    this.enemySheet,
                                                    monsterFrames[5][2],
                                                    monsterFrames[5][3],
                                                    bombTopFrames)).variant = 2;
                                        } else {
                                            (block = new Projectile(
                                                    this.enemySheet,
                                                    monsterFrames[4][2],
                                                    monsterFrames[4][3],
                                                    bombBodyFrames)).variant = 3;
                                        }
                                        block.type = 10;
                                        block.hp = 20;
                                        block.setPosition(
                                                j * 16, (i - n + 1) * 16);
                                        block.side = 1;
                                        if (n == 2) {
                                            block.capped = true;
                                        }
                                        this.blocks.addElement(
                                                block);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates enemies from map layers 3 (type 3, from turtle), 4 (type 4, from bat) and 5 (type 5,
     * from trap), with the stats that resetPatrolBudget and resetIdleTimer later restore. Each one
     * starts in the falling action 49 with a random facing. turtleCount counts the type-3 enemies
     * for goal 2.
     */
    public final void spawnMonsters() {
        this.turtleCount = 0;
        for (int i = 0; i < tileMap.rowsOf(tileMap.currentMap); i++) {
            for (int j = 0; j < tileMap.colsOf(tileMap.currentMap); j++) {
                for (int layer = 3; layer <= 5; layer++) {
                    if (tileMap.hasTile(i, j, layer)) {
                        Sprite sprite;
                        switch (layer) {
                            case 3:
                                this.turtleCount++;
                                (sprite = this.turtle.copy()).hp = 80;
                                sprite.type = 3;
                                sprite.patrolBudget = 100;
                                sprite.idleTimer = 10;
                                sprite.sightRange = 120;
                                sprite.speed = 3;
                                break;
                            case 4:
                                (sprite = this.bat.copy()).hp = 50;
                                sprite.type = 4;
                                sprite.patrolBudget = 50;
                                sprite.idleTimer = 30;
                                sprite.sightRange = 100;
                                sprite.speed = 2;
                                break;
                            case 5:
                                (sprite = this.trap.copy()).hp = 127;
                                sprite.type = 5;
                                sprite.patrolBudget = -1;
                                sprite.idleTimer = 40;
                                sprite.sightRange = 127;
                                sprite.speed = 0;
                                // Each trap starts in attack mode 0 or 1 at even odds.
                                if (randomRange(0, 99) < 50) {
                                    sprite.attackMode = 0;
                                } else {
                                    sprite.attackMode = 1;
                                }
                                break;
                            default:
                                return;
                        }
                        // posX is the enemy's centre and posY its feet: hit boxes span posX - 10
                        // to posX + 10 and posY - 30 to posY. With 16-pixel tiles, column 3 and
                        // row 5 give posX 56 and posY 86.
                        sprite.posX = (j * tileMap.tileWidthOf(tileMap.currentMap) + 8);
                        sprite.posY = (i * tileMap.tileHeightOf(tileMap.currentMap) + 5 + 1);
                        // An enemy stands on side 0 when its cell also has a layer-0 tile,
                        // otherwise on side 1. Shots, explosions and sight checks compare this
                        // side with the other party's side.
                        if (tileMap.hasTile(i, j, 0)) {
                            sprite.side = 0;
                        } else {
                            sprite.side = 1;
                        }
                        sprite.action = 49;
                        if (randomRange(0, 99) < 50) {
                            sprite.facing = 1;
                        } else {
                            sprite.facing = 2;
                        }
                        this.enemies.addElement(sprite);
                    }
                }
            }
        }
    }

    // filled bar showing value out of max; a negative value draws only the background
    public static final void drawBar(Graphics g, int backColor, int barColor, int x, int y, int width, int height, int max, int value) {
        // The clip is left set to the bar's rectangle, so callers set their own clip before
        // drawing anything else.
        g.setClip(x, y, width, height);
        g.setColor(backColor);
        g.fillRect(x, y, width, height);
        if (value >= 0) {
            if (value > max) {
                value = max;
            }
            // Integer math: with max 127, width 50 and value 64, 64 * 100 / 127 = 50 and 50 * 50 /
            // 100 = 25 filled pixels. value is capped at max above, and max must not be 0.
            int filled = value * 100 / max * width / 100;
            g.setColor(barColor);
            g.fillRect(x, y, filled, height);
        }
    }

    /**
     * Draws the 16-pixel strip above the world view: the hp bar out of 127, the held weapon's icon
     * and shot counter, the key items held, and the blinking exit marker once gameok is set. It
     * also draws the score at the bottom of the play area.
     */
    public final void drawHud(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 16);
        g.fillRect(0, 0, 240, 16);
        drawFrame(g, this.itemSheet, 1, 0, hudFrames[7], 20);
        drawBar(g, 16777215, 15748096, 15, 4, 50, 8, 127, this.hero.hp);
        // Weapon icons: weapons 0, 1 and 3 come from heroSheet's badge frames and weapon 2 from
        // itemSheet; other values draw no icon.
        switch (slots[this.activeSlot][0]) {
            case 0:
                drawFrame(g, this.heroSheet, 70, 3, badgeFrames[0], 20);
                break;
            case 1:
                drawFrame(g, this.heroSheet, 70, 3, badgeFrames[1], 20);
                break;
            case 2:
                drawFrame(g, this.itemSheet, 70, 3, hudFrames[2], 20);
                break;
            case 3:
                drawFrame(g, this.heroSheet, 70, 3, badgeFrames[2], 20);
                break;
        }
        // Counter digits start at x 108 because j is advanced by 8 before each digit. Only
        // counters other than -100 are drawn, which in practice means slot 2's shots left.
        int j = 100;
        if (slots[this.activeSlot][1] != -100) {
            byte[] digits = this.digitsOf(slots[this.activeSlot][1]);
            for (int i = 0; i < digits.length; i++) {
                if (digits[i] != -1) {
                    j += 8;
                    drawFrame(g, this.digitSheet,
                            j, 5, this.digitFrames[digits[i]], 20);
                }
            }
        }
        // Key items show a shared frame at x 130, plus one marker each for key 2 and key 3.
        if ((slots[3][0] == 2) || (slots[4][0] == 3)) {
            drawFrame(g, this.heroSheet, 130, 5, badgeFrames[3], 20);
        }
        if (slots[3][0] == 2) {
            drawFrame(g, this.digitSheet, 150, 5, this.itemFrames[0], 20);
        }
        if (slots[4][0] == 3) {
            drawFrame(g, this.digitSheet, 157, 5, this.itemFrames[1], 20);
        }
        if (this.gameok) {
            // Toggles on every third tick, so the marker is on for three ticks and off for three,
            // 240 ms each at 80 ms per tick.
            if (this.tickCount % 3L == 0L) {
                this.blinkOn = (!this.blinkOn);
            }
            if (this.blinkOn) {
                // Both frames are placed by their centres (anchor 3) measured from x 235. Frame 10
                // sits at 235 minus half of frame 9's width, and frame 9 sits further left by its
                // own width, plus 2, plus half of frame 10's width.
                drawFrame(g, this.itemSheet, 235 - this.hudFrames[9][2] / 2, 84, this.hudFrames[10], 3);
                drawFrame(g, this.itemSheet, 235 - this.hudFrames[9][2] - 2 - this.hudFrames[10][2] / 2, 84, this.hudFrames[9], 3);
            }
        }
        // Score digits sit at y 200 in play-area coordinates, below the world view.
        drawDigits(g, 105, 200, this.score);
    }

    /**
     * Draws the map and HUD without sprites, then a black box that holds the pause entries and an
     * arrow at pauseIndex.
     */
    public final void drawPauseMenu(Graphics g) {
        drawWorld(g, 0, 16);
        drawHud(g);
        // Centres the list. With 3 entries and, for example, a 12-pixel font, the block is 3 * 12
        // + 2 * 5 = 46 pixels tall, so top = (208 - 46) / 2 = 81. The box below extends 15 pixels
        // beyond the list above and below.
        int top = (208 - (this.pauseMenuItems.length * this.font.getHeight() + (
                this.pauseMenuItems.length - 1) * 5)) / 2;
        g.setClip(0, 0, 240, 208);
        g.setColor(0);
        g.fillRect(
                0, top - 15, 240, this.pauseMenuItems.length * this.font.getHeight() + (
                this.pauseMenuItems.length - 1) * 5 + 30);
        // The arrow's x is where 'Main Menu' would start when centred at 120, so the arrow does
        // not move between entries; its y is the middle of the selected line.
        int j = 120 - this.font.stringWidth("Main Menu") / 2 - 5;
        int i = top + this.pauseIndex * (this.font.getHeight() + 5) + this.font.getHeight() / 2;
        g.setClip(0, 0, 240, 208);
        g.setColor(16733440);
        g.fillTriangle(
                j, i, j - 5, i - 5, j - 5, i + 5);
        i = top;
        g.setColor(64883);
        for (int n = 0; n < this.pauseMenuItems.length; n++) {
            switch (this.pauseMenuItems[n]) {
                case 1:
                    g.drawString("Continue", 120, i, 17);
                    break;
                case 98:
                    g.drawString("Main Menu", 120, i, 17);
                    break;
                case 99:
                    g.drawString("Setting", 120, i, 17);
                    break;
            }
            i += this.font.getHeight() + 5;
        }
    }

    /**
     * Saves the caller's clip, clips to the viewport at (left, top), and translates so that map
     * pixel (cameraX, cameraY) lands at that corner before drawing every layer. Translation and
     * clip are undone afterwards, so paint keeps its own 56-pixel translation.
     */
    public final void drawWorld(Graphics g, int left, int top) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(left, top, this.viewWidth,
                this.viewHeight);
        g.translate(left - cameraX, top - cameraY);
        for (int layer = 0; layer < this.tileMap.layerCount; layer++) {
            this.tileMap.drawLayer(g, layer);
        }
        g.translate(-(left - cameraX), -(top - cameraY));
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draw order sets the layering: shots, visible blocks, items, side-0 enemies, the hero, side-1
     * enemies, then effects. Side-1 enemies therefore cover the hero, and the hero covers side-0
     * enemies.
     */
    public final void drawSprites(Graphics g) {
        for (int i = 0; i < this.projectiles.size(); i++) {
            // Type 0 is the weapon-0 strike box, which updateProjectiles removes on its first
            // update; it is not drawn.
            if (((Projectile) this.projectiles.elementAt(i)).type != 0) {
                ((Projectile) this.projectiles.elementAt(i)).draw(g);
            }
        }
        for (int i = 0; i < this.blocks.size(); i++) {
            Projectile block;
            // Only blocks that overlap the view horizontally are drawn; each block is 16 pixels
            // wide from its x.
            if (((block = (Projectile) this.blocks.elementAt(i)).x + 16 >= cameraX) && (block.x <= cameraX + this.viewWidth)) {
                block.drawAnimated(g);
                if (block.capped) {
                    if ((block.variant == 1) || (block.variant == 0)) {
                        // Block coordinates are map pixels, so the screen y is y - cameraY plus
                        // the 16-pixel offset that drawWorld also uses. Adding the block's height
                        // puts the extra frame right under the capped block.
                        drawFrame(g, this.enemySheet,
                                block.x - cameraX,
                                block.y - cameraY + 16 + block.height,
                                this.monsterFrames[0], 20);
                    } else if ((block.variant == 3) || (block.variant == 2)) {
                        drawFrame(g, this.enemySheet,
                                block.x - cameraX,
                                block.y - cameraY + 16 + block.height,
                                this.monsterFrames[3], 20);
                    }
                }
            }
        }
        for (int i = 0; i < this.items.size(); i++) {
            ((Projectile) this.items.elementAt(i)).drawAnimated(g);
        }
        for (int i = 0; i < this.enemies.size(); i++) {
            // Enemies are culled horizontally with a 10-pixel margin on each side, the same as
            // their hit box's half-width.
            if ((((Sprite) this.enemies.elementAt(i)).posX + 10 >= cameraX) && (((Sprite) this.enemies.elementAt(i)).posX - 10 <= cameraX + this.viewWidth) && (((Sprite) this.enemies.elementAt(i)).side == 0)) {
                ((Sprite) this.enemies.elementAt(i)).drawSprite(
                        g, this.hudFrames, this.itemSheet);
            }
        }
        this.hero.drawSprite(g, this.hudFrames, this.itemSheet);
        for (int i = 0; i < this.enemies.size(); i++) {
            if ((((Sprite) this.enemies.elementAt(i)).posX + 10 >= cameraX) && (((Sprite) this.enemies.elementAt(i)).posX - 10 <= cameraX + this.viewWidth) && (((Sprite) this.enemies.elementAt(i)).side == 1)) {
                ((Sprite) this.enemies.elementAt(i)).drawSprite(
                        g, this.hudFrames, this.itemSheet);
            }
        }
        for (int i = 0; i < this.fxActors.size(); i++) {
            ((Sprite) this.fxActors.elementAt(i)).drawSprite(g, null, null);
        }
    }

    public final void setCameraX(int x) {
        cameraX = x;
    }

    public final void moveCamera(int dx) {
        cameraX += dx;
    }

    //摄像头更新
    public final void updateCamera() {
        if (this.cameraVelocity > 0) {
            moveCamera(8);
            this.cameraVelocity -= 8;
            if (this.cameraVelocity < 0) {
                this.cameraVelocity = 0;
            }
        } else if (this.cameraVelocity < 0) {
            moveCamera(-8);
            this.cameraVelocity += 8;
            if (this.cameraVelocity > 0) {
                this.cameraVelocity = 0;
            }
        }
        //左右边界处理
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > this.tileMap.widthOf(this.tileMap.currentMap) - this.viewWidth) {
            cameraX = (this.tileMap.widthOf(this.tileMap.currentMap) - this.viewWidth);
        }
    }

    /**
     * Creates one shot. type becomes its kind (0 hero, 1 enemy), var selects the shot and becomes
     * its type, and state becomes its mode, 1 for travelling left and 2 for right. Frame strips
     * come from playerFrames and jumpFrames. Var 3 uses heroSheet when moving right, and altSheet
     * with two fixed source positions otherwise.
     */
    public final void spawnProjectile(byte type, byte side, byte var, byte state,
            int X, int Y) {
        byte[][] B1 = {{(byte) playerFrames[2][0],
            (byte) playerFrames[2][1]}};
        byte[][] B2 = {{(byte) playerFrames[0][0],
            (byte) playerFrames[0][1]},
            {(byte) playerFrames[1][0], (byte) playerFrames[1][1]}};
        byte[][] B3 = {{(byte) playerFrames[3][0],
            (byte) playerFrames[3][1]}};
        byte[][] B4 = {{(byte) jumpFrames[0][0],
            (byte) jumpFrames[0][1]}};
        byte[][] B5 = {{(byte) jumpFrames[1][0],
            (byte) jumpFrames[1][1]}};
        byte[][] B6 = {{4, 77}, {19, 77}};
        Projectile projectile = null;
        // Each var sets damage, lifetime in pixels of travel, and pixels per tick. Var 1, at speed
        // 5 with lifetime 90, lasts 18 ticks before updateProjectiles drops it. Var 0 gets a fixed
        // 28-by-7 box and no lifetime, because it is removed after one update whether it hits or
        // not.
        switch (var) {
            case 0:
                projectile = new Projectile(this.heroSheet, 28, 7, B1);
                projectile.damage = 50;
                break;
            case 1:
                projectile = new Projectile(this.heroSheet,
                        playerFrames[2][2], playerFrames[2][3], B1);
                projectile.damage = 8;
                projectile.lifetime = 90;
                projectile.speed = 5;
                break;
            case 2:
                projectile = new Projectile(this.heroSheet,
                        playerFrames[2][2], playerFrames[2][3], B1);
                projectile.damage = 15;
                projectile.lifetime = 120;
                projectile.speed = 7;
                break;
            // Var 3 deals its damage over an area when it hits; see updateProjectiles.
            case 3:
                if (state == 2) {
                    projectile = new Projectile(this.heroSheet,
                            playerFrames[0][2], playerFrames[0][3], B2);
                } else {
                    projectile = new Projectile(this.altSheet,
                            playerFrames[0][2], playerFrames[0][3], B6);
                }
                projectile.damage = 100;
                projectile.lifetime = 120;
                projectile.speed = 5;
                break;
            // Vars 50 to 54 are enemy shots: 50 from type 3, 51 from type 4, 52 from type -1, and
            // 53 and 54 from type 5's two attack modes.
            case 50:
                projectile = new Projectile(this.heroSheet,
                        playerFrames[3][2], playerFrames[3][3], B3);
                projectile.damage = 20;
                projectile.lifetime = 70;
                projectile.speed = 6;
                break;
            case 51:
                projectile = new Projectile(this.heroSheet,
                        playerFrames[3][2], playerFrames[3][3], B3);
                projectile.damage = 10;
                projectile.lifetime = 60;
                projectile.speed = 5;
                break;
            case 52:
                projectile = new Projectile(this.heroSheet,
                        playerFrames[3][2], playerFrames[3][3], B3);
                projectile.damage = 10;
                projectile.lifetime = 50;
                projectile.speed = 5;
                break;
            case 53:
                projectile = new Projectile(this.effectSheet,
                        jumpFrames[0][2], jumpFrames[0][3], B4);
                projectile.damage = 50;
                projectile.lifetime = 70;
                projectile.speed = 5;
                break;
            case 54:
                projectile = new Projectile(this.effectSheet,
                        jumpFrames[1][2], jumpFrames[1][3], B5);
                projectile.damage = 20;
                projectile.lifetime = 70;
                projectile.speed = 4;
                break;
        }
        // An unknown var leaves projectile null, and nothing is added.
        if (projectile != null) {
            projectile.kind = type;
            projectile.side = side;
            projectile.type = var;
            projectile.mode = state;
            projectile.setPosition(X, Y);
            this.projectiles.addElement(projectile);
        }
    }

    /**
     * Creates a pickup. Type 0 refills hp, 1 gives a timed weapon, 2 and 3 are key items, and 100
     * is the marker left by a finished switch, which collectItems has no case for. fallState 49
     * makes updateItems drop the item until it lands.
     */
    public final void spawnItem(int X, int Y, byte side, byte type) {
        byte[][] B1 = {{(byte) hudFrames[3][0],
            (byte) hudFrames[3][1]}};
        byte[][] B2 = {{(byte) hudFrames[4][0],
            (byte) hudFrames[4][1]}};
        byte[][] B3 = {{(byte) hudFrames[5][0],
            (byte) hudFrames[5][1]}};
        byte[][] B4 = {{(byte) hudFrames[6][0],
            (byte) hudFrames[6][1]}};
        byte[][] B5 = {{(byte) badgeFrames[3][0],
            (byte) badgeFrames[3][1]}};
        Projectile projectile = null;
        switch (type) {
            case 0:
                projectile = new Projectile(this.itemSheet,
                        hudFrames[3][2], hudFrames[3][3], B1);
                break;
            case 1:
                projectile = new Projectile(this.itemSheet,
                        hudFrames[4][2], hudFrames[4][3], B2);
                break;
            case 2:
                projectile = new Projectile(this.itemSheet,
                        hudFrames[5][2], hudFrames[5][3], B3);
                break;
            case 3:
                projectile = new Projectile(this.itemSheet,
                        hudFrames[6][2], hudFrames[6][3], B4);
                break;
            case 100:
                projectile = new Projectile(this.heroSheet,
                        badgeFrames[3][2], badgeFrames[3][3], B5);
                break;
        }
        if (projectile != null) {
            projectile.setPosition(X, Y);
            projectile.side = side;
            projectile.type = type;
            projectile.fallState = 49;
            this.items.addElement(projectile);
        }
    }

    /**
     * spawnFx stores the key in type of the copy.
     */
    public final void spawnFx(Sprite sprite, int X, int Y, byte key) {
        Sprite copy;
        (copy = sprite.copy()).type = key;
        // The copy stays in fxActors until its finished flag is set, and then removeDeadFx drops
        // it; applyAnim maps the keys to effect animations.
        applyAnim(key, copy);
        copy.setPosition(X, Y);
        this.fxActors.addElement(copy);
    }

    /**
     * Drops effects whose animation has finished; called once per play or dying tick.
     */
    public final void removeDeadFx() {
        for (int i = 0; i < this.fxActors.size(); i++) {
            if (((Sprite) this.fxActors.elementAt(i)).finished) {
                this.fxActors.removeElementAt(i);
            }
        }
    }

    /**
     * Processes at most one destroyed block per call. The first block with hp at or below 0 has
     * its stack repaired and its drop or explosion applied, and is removed; then the method
     * returns, so other broken blocks wait for later ticks.
     */
    public final void updateBlocks() {
        // Top-block strips for plain stacks (monster row 2) and explosive stacks (row 5), used
        // when the block below takes over as the top.
        byte[][] B2 = {{(byte) monsterFrames[2][0],
            (byte) monsterFrames[2][1]}};
        byte[][] B3 = {{(byte) monsterFrames[5][0],
            (byte) monsterFrames[5][1]}};
        for (int i = 0; i < this.blocks.size(); i++) {
            Projectile projectile;
            if ((projectile = (Projectile) this.blocks.elementAt(i)).hp <= 0) {
                switch (projectile.variant) {
                    case 0:
                        // When a top block falls and was not also the capped bottom, the block
                        // directly below it on the same side gets the top art and variant.
                        if (!projectile.capped) {
                            for (int k = 0; k < this.blocks.size(); k++) {
                                Projectile projectile2 = (Projectile) this.blocks.elementAt(k);
                                if ((projectile.side == projectile2.side) && (projectile2.y == projectile.y + 16) && (projectile2.x == projectile.x)) {
                                    projectile2.setSheet(this.enemySheet,
                                            monsterFrames[2][2],
                                            monsterFrames[2][3], B2);
                                    projectile2.variant = 0;
                                    break;
                                }
                            }
                        }
                        // Only plain blocks count toward the tally and the 3 points; explosive
                        // ones score nothing here.
                        this.statCounts[1] += 1;
                        this.score += 3;
                        break;
                    case 1: {
                        // Losing a body block makes the blocks above drop one cell. The search
                        // steps n = 1, 2, ... rows upward and moves each body block it finds 16
                        // pixels down, until it finds and moves the top block. For rows 7 (top), 8
                        // and 9 (capped), destroying row 9 moves row 8 to 9 and gives it the cap,
                        // then moves row 7 to 8.
                        boolean searching = true;
                        for (int n = 1; searching; n++) {
                            for (int j = 0; j < this.blocks.size(); j++) {
                                Projectile projectile2 = (Projectile) this.blocks.elementAt(j);
                                if ((projectile.side == projectile2.side) && (projectile2.x == projectile.x) && (projectile2.y == projectile.y - 16 * n)) {
                                    if (projectile2.variant == 0) {
                                        projectile2.translate(0, 16);
                                        searching = false;
                                    } else if (projectile2.variant == 1) {
                                        projectile2.translate(0, 16);
                                    }
                                    if ((n == 1) && (projectile.capped)) {
                                        projectile2.capped = true;
                                    }
                                    break;
                                }
                            }
                        }
                        this.statCounts[1] += 1;
                        this.score += 3;
                        break;
                    }
                    case 2:
                        if (!projectile.capped) {
                            for (int k = 0; k < this.blocks.size(); k++) {
                                Projectile projectile2 = (Projectile) this.blocks.elementAt(k);
                                if ((projectile.side == projectile2.side) && (projectile2.y == projectile.y + 16) && (projectile2.x == projectile.x)) {
                                    projectile2.setSheet(this.enemySheet,
                                            monsterFrames[5][2],
                                            monsterFrames[5][3], B3);
                                    projectile2.variant = 2;
                                    break;
                                }
                            }
                        }
                        break;
                    // The same collapse for explosive stacks, using variants 2 and 3.
                    case 3: {
                        boolean searching = true;
                        for (int n = 1; searching; n++) {
                            for (int j = 0; j < this.blocks.size(); j++) {
                                Projectile projectile2 = (Projectile) this.blocks.elementAt(j);
                                if ((projectile.side == projectile2.side) && (projectile2.x == projectile.x) && (projectile2.y == projectile.y - 16 * n)) {
                                    if (projectile2.variant == 2) {
                                        projectile2.translate(0, 16);
                                        searching = false;
                                    } else if (projectile2.variant == 3) {
                                        projectile2.translate(0, 16);
                                    }
                                    if ((n == 1) && (projectile.capped)) {
                                        projectile2.capped = true;
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The block's type comes from the tile layer found under it when the level was
                // built. Types 7 to 9 always drop an item of type 1 to 3, and type 6 drops a
                // type-0 item about 20% of the time (roll 0 to 19 of 0 to 99).
                switch (projectile.type) {
                    case 6:
                        if (randomRange(0, 99) <= 19) {
                            spawnItem(projectile.x, projectile.y, projectile.side, (byte) 0);
                        }
                        break;
                    case 7:
                        spawnItem(projectile.x, projectile.y, projectile.side, (byte) 1);
                        break;
                    case 8:
                        spawnItem(projectile.x, projectile.y, projectile.side, (byte) 2);
                        break;
                    case 9:
                        spawnItem(projectile.x, projectile.y, projectile.side, (byte) 3);
                        break;
                    case 10:
                        // Explosion: every enemy and block on the same side that overlaps the box
                        // x - 20 to x + 40, y - 20 to y + 20 around the block's corner loses 100
                        // hp; this is a 60-by-40 area. Other explosive blocks caught in it reach 0
                        // and blow up on later ticks, one per tick.
                        for (int j = 0; j < this.enemies.size(); j++) {
                            Sprite sprite = (Sprite) this.enemies.elementAt(j);
                            if (rectOverlap(projectile.x - 20, projectile.x + 40, projectile.y - 20, projectile.y + 20, sprite.posX - 10, sprite.posX + 10, sprite.posY - 30,
                                    sprite.posY) && (projectile.side == sprite.side)) {
                                sprite.hp -= 100;
                            }
                        }
                        for (int j = 0; j < this.blocks.size(); j++) {
                            Projectile projectile2 = (Projectile) this.blocks.elementAt(j);
                            if (rectOverlap(projectile.x - 20, projectile.x + 40, projectile.y - 20, projectile.y + 20, projectile2.x, projectile2.x + 16, projectile2.y, projectile2.y + 16) && (projectile2.side == projectile.side)) {
                                projectile2.hp -= 100;
                            }
                        }
                        // Effect 2 is centred horizontally on the block and placed at its bottom
                        // edge.
                        spawnFx(this.effect,
                                projectile.x + projectile.width / 2,
                                projectile.y + projectile.height, (byte) 2);
                        break;
                    default:
                        break;
                }
                // The method returns right after this removal, so the loop never continues with
                // indexes shifted by it.
                this.blocks.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Called once per shot of weapons 2 and 3. While slot 2 holds a weapon, its counter drops by
     * one per call; at 0 the slot empties and the hero goes back to slot 1. Weapon 2 arrives with
     * 60 shots and weapon 3 with 7, so weapon 3 runs out after 7 shots.
     */
    public final void tickSlotTimer() {
        if (this.slots[2][0] != -111) {
            this.slots[2][1] -= 1;
        }
        if (this.slots[2][1] == 0) {
            this.slots[2][0] = -111;
            this.activeSlot = 1;
            this.hero.weapon = this.slots[1][0];
        }
    }

    //子弹轨迹更新
    public final void updateProjectiles() {
        // Moves shots, applies their hits and drops spent ones. The label lets a hero shot that
        // hits an enemy skip the rest of its handling, including the update call at the bottom.
        nextProjectile:
        for (int i = 0; i < this.projectiles.size(); i++) {
            Projectile projectile = (Projectile) this.projectiles.elementAt(i);
            byte kind = projectile.kind;
            byte type = projectile.type;
            // Values are copied once per shot. The moves below write to the projectile itself, so
            // these copies keep the values from the start of this tick.
            short lifetime = projectile.lifetime;
            byte side = projectile.side;
            byte damage = projectile.damage;
            byte mode = projectile.mode;
            int x = projectile.x;
            int y = projectile.y;
            byte speed = projectile.speed;
            // Kind 0 is the hero's shots, which hit enemies and blocks. Kind 1 is enemy shots,
            // which hit only the hero, and only while the hero's dead flag is clear.
            switch (kind) {
                case 0: {
                    // A hero shot first looks for an overlapping enemy on the same side. The while
                    // loop scans k upward, and only when no enemy matches does the k >= size
                    // branch handle travel, walls and blocks.
                    int k = 0;
                    while (true) {
                        if (k >= this.enemies.size()) {
                            switch (mode) {
                                case 1:
                                    // Moving left tests the shot's left edge against the map, and
                                    // case 2 below tests x + width when moving right. On a clear
                                    // path the shot moves by speed and spends the same amount of
                                    // lifetime. A type-0 strike that found nothing is removed
                                    // instead.
                                    if (!this.tileMap.isSolid(x, y, side) && !hitsBlock(x, x + projectile.width, y, y + projectile.height, side)) {
                                        if (type == 0) {
                                            this.projectiles.removeElementAt(i);
                                        } else if (lifetime <= 0) {
                                            this.projectiles.removeElementAt(i);
                                        } else {
                                            projectile.x -= speed;
                                            projectile.lifetime -= speed;
                                        }
                                        break;
                                    }
                                    // Var 3 damages everything on its side in the 60-by-40 box x -
                                    // 20..x + 40, y - 20..y + 20, while other shots damage only
                                    // the first overlapping block. Either way, the shot then shows
                                    // an impact effect and is removed.
                                    if (type == 3) {
                                        for (int m = 0; m < this.enemies.size(); m++) {
                                            Sprite target = (Sprite) this.enemies.elementAt(m);
                                            if (rectOverlap(x - 20, x + 40, y - 20, y + 20, target.posX - 10, target.posX + 10, target.posY - 30,
                                                    target.posY) && (side == target.side)) {
                                                target.hp -= damage;
                                            }
                                        }
                                        for (int m = 0; m < this.blocks.size(); m++) {
                                            Projectile block = (Projectile) this.blocks.elementAt(m);
                                            if (rectOverlap(x - 20, x + 40, y - 20, y + 20, block.x, block.x + 16, block.y, block.y + 16) && (block.side == side)) {
                                                block.hp -= damage;
                                            }
                                        }
                                    } else {
                                        for (int m = 0; m < this.blocks.size(); m++) {
                                            Projectile block = (Projectile) this.blocks.elementAt(m);
                                            if (block.side == side && rectOverlap(x, x + projectile.width, y, y + projectile.height,
                                                    block.x, block.x + 16, block.y, block.y + 16)) {
                                                block.hp -= damage;
                                                break;
                                            }
                                        }
                                    }
                                    switch (type) {
                                        case 1:
                                        case 2:
                                            spawnFx(this.effect, x, y + this.playerFrames[2][3], (byte) 1);
                                            break;
                                        case 3:
                                            spawnFx(this.effect, x, y + this.playerFrames[0][3], (byte) 2);
                                            break;
                                    }
                                    this.projectiles.removeElementAt(i);
                                    break;
                                case 2:
                                    if (!this.tileMap.isSolid(x + projectile.width, y, side) && !hitsBlock(x, x + projectile.width, y, y + projectile.height, side)) {
                                        if (type == 0) {
                                            this.projectiles.removeElementAt(i);
                                        } else if (lifetime <= 0) {
                                            this.projectiles.removeElementAt(i);
                                        } else {
                                            projectile.x += speed;
                                            projectile.lifetime -= speed;
                                        }
                                        break;
                                    }
                                    if (type == 3) {
                                        for (int m = 0; m < this.enemies.size(); m++) {
                                            Sprite target = (Sprite) this.enemies.elementAt(m);
                                            if (rectOverlap(x - 20, x + 40, y - 20, y + 20, target.posX - 10, target.posX + 10, target.posY - 30,
                                                    target.posY) && (side == target.side)) {
                                                target.hp -= damage;
                                            }
                                        }
                                        for (int m = 0; m < this.blocks.size(); m++) {
                                            Projectile block = (Projectile) this.blocks.elementAt(m);
                                            if (rectOverlap(x - 20, x + 40, y - 20, y + 20, block.x, block.x + 16, block.y, block.y + 16) && (block.side == side)) {
                                                block.hp -= damage;
                                            }
                                        }
                                    } else {
                                        for (int m = 0; m < this.blocks.size(); m++) {
                                            Projectile block = (Projectile) this.blocks.elementAt(m);
                                            if (block.side == side && rectOverlap(x, x + projectile.width, y, y + projectile.height,
                                                    block.x, block.x + 16, block.y, block.y + 16)) {
                                                block.hp -= damage;
                                                break;
                                            }
                                        }
                                    }
                                    switch (type) {
                                        case 1:
                                        case 2:
                                            spawnFx(this.effect, x + this.playerFrames[2][2], y + this.playerFrames[2][3], (byte) 1);
                                            break;
                                        case 3:
                                            spawnFx(this.effect, x + this.playerFrames[0][2], y + this.playerFrames[0][3], (byte) 2);
                                            break;
                                    }
                                    this.projectiles.removeElementAt(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Enemy hit boxes are 20 by 30: posX - 10 to posX + 10 and posY - 30 to
                        // posY.
                        Sprite sprite = (Sprite) this.enemies.elementAt(k);
                        if (rectOverlap(x, x + projectile.width, y, y + projectile.height, sprite.posX - 10, sprite.posX + 10, sprite.posY - 30,
                                sprite.posY) && (side == sprite.side)) {
                            // Var 3 uses the same area damage as it does against walls, so the
                            // enemy it touched takes damage through the area pass. Other shots
                            // damage only this enemy.
                            if (type == 3) {
                                for (int m = 0; m < this.enemies.size(); m++) {
                                    Sprite target = (Sprite) this.enemies.elementAt(m);
                                    if (rectOverlap(x - 20, x + 40, y - 20, y + 20, target.posX - 10, target.posX + 10, target.posY - 30,
                                            target.posY) && (side == target.side)) {
                                        target.hp -= damage;
                                    }
                                }
                                for (int m = 0; m < this.blocks.size(); m++) {
                                    Projectile block = (Projectile) this.blocks.elementAt(m);
                                    if (rectOverlap(x - 20, x + 40, y - 20, y + 20, block.x, block.x + 16, block.y, block.y + 16) && (block.side == side)) {
                                        block.hp -= damage;
                                    }
                                }
                            } else {
                                sprite.hp -= damage;
                            }
                            switch (mode) {
                                case 1:
                                    switch (type) {
                                        case 1:
                                        case 2:
                                            // Hits on type 5 use effect 1, and other hits use
                                            // a direction-specific effect (3 or 4).
                                            if (sprite.type == 5) {
                                                spawnFx(this.effect, x, y + this.playerFrames[2][3], (byte) 1);
                                            } else {
                                                spawnFx(this.effect, x, y + this.playerFrames[2][3], (byte) 3);
                                            }
                                            break;
                                        case 3:
                                            spawnFx(this.effect, x, y + this.playerFrames[0][3], (byte) 2);
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (type) {
                                        case 1:
                                        case 2:
                                            if (sprite.type == 5) {
                                                spawnFx(this.effect, x + this.playerFrames[2][2], y + this.playerFrames[2][3], (byte) 1);
                                            } else {
                                                spawnFx(this.effect, x + this.playerFrames[2][2], y + this.playerFrames[2][3], (byte) 4);
                                            }
                                            break;
                                        case 3:
                                            spawnFx(this.effect, x + this.playerFrames[0][2], y + this.playerFrames[0][3], (byte) 2);
                                            break;
                                    }
                                    break;
                            }
                            // Removed here, and the labelled continue skips projectile.update for
                            // this shot.
                            this.projectiles.removeElementAt(i);
                            continue nextProjectile;
                        }
                        k++;
                    }
                    break;
                }
                case 1:
                    // Enemy shots hit the hero's box, posX - 10..posX + 10 and posY - 30..posY,
                    // only on the same side and only while hero.dead is false.
                    if ((rectOverlap(x, x + projectile.width, y, y + projectile.height, this.hero.posX - 10, this.hero.posX + 10, this.hero.posY - 30, this.hero.posY)) && (side == this.hero.side) && (!this.hero.dead)) {
                        this.hero.hp -= damage;
                        switch (mode) {
                            case 1:
                                switch (type) {
                                    case 50:
                                    case 51:
                                    case 52:
                                    case 53:
                                        spawnFx(this.effect, x, y + this.playerFrames[3][3], (byte) 3);
                                        break;
                                    case 54:
                                        spawnFx(this.effect, x - 5, y + this.playerFrames[3][3] + 20, (byte) 2);
                                        break;
                                }
                                break;
                            case 2:
                                switch (type) {
                                    case 50:
                                    case 51:
                                    case 52:
                                    case 53:
                                        spawnFx(this.effect, x + this.playerFrames[3][2], y + this.playerFrames[3][3], (byte) 4);
                                        break;
                                    case 54:
                                        spawnFx(this.effect, x + 20, y + this.playerFrames[3][3] + 20, (byte) 2);
                                        break;
                                }
                                break;
                        }
                        this.projectiles.removeElementAt(i);
                        continue;
                    }
                    // An enemy shot that missed moves and expires like a hero shot. Moving right,
                    // it tests x plus the width of playerFrames[2] rather than its own width.
                    switch (mode) {
                        case 1:
                            if (this.tileMap.isSolid(x, y, side)) {
                                this.projectiles.removeElementAt(i);
                            } else if (lifetime <= 0) {
                                this.projectiles.removeElementAt(i);
                            } else {
                                projectile.x -= speed;
                                projectile.lifetime -= speed;
                            }
                            break;
                        case 2:
                            if (this.tileMap.isSolid(x + this.playerFrames[2][2], y, side)) {
                                this.projectiles.removeElementAt(i);
                            } else if (lifetime <= 0) {
                                this.projectiles.removeElementAt(i);
                            } else {
                                projectile.x += speed;
                                projectile.lifetime -= speed;
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
            projectile.update();
        }
    }

    /**
     * Restores the pixels an enemy may patrol before idling, using the spawn value for its type;
     * other types are left unchanged.
     */
    public final void resetPatrolBudget(Sprite sprite, byte type) {
        switch (type) {
            case -1:
                sprite.patrolBudget = 50;
                break;
            case 3:
                sprite.patrolBudget = 100;
                break;
            case 4:
                sprite.patrolBudget = 50;
                break;
            case 5:
                sprite.patrolBudget = -1;
                break;
        }
    }

    /**
     * Restores the idle countdown to the spawn value for the enemy's type; other types are left
     * unchanged.
     */
    public final void resetIdleTimer(Sprite sprite, byte type) {
        switch (type) {
            case -1:
                sprite.idleTimer = 30;
                break;
            case 3:
                sprite.idleTimer = 10;
                break;
            case 4:
                sprite.idleTimer = 30;
                break;
            case 5:
                sprite.idleTimer = 40;
                break;
        }
    }

    /**
     * Drops falling items (fallState 49) 10 pixels per tick until the map is solid 5 pixels above
     * their bottom edge, then marks them landed (50). Only the map is checked here, not blocks.
     */
    public final void updateItems() {
        for (int i = 0; i < this.items.size(); i++) {
            Projectile projectile = (Projectile) this.items.elementAt(i);
            byte fall = projectile.fallState;
            int x = projectile.x;
            int bottom = projectile.y + projectile.height;
            byte side = projectile.side;
            switch (fall) {
                case 49:
                    if (this.tileMap.isSolid(x, bottom - 5, side)) {
                        projectile.fallState = 50;
                    } else {
                        projectile.fallState = 49;
                        // When the next 10 pixels would reach solid ground, the item moves just
                        // far enough to put bottom - 5 at the top of the next 16-pixel row. A
                        // bottom of 100 gives 95 % 16 = 15 and a 1-pixel move, and on the
                        // following tick the row at 96 is solid and the item lands.
                        if (!this.tileMap.isSolid(x, bottom - 5 + 10, side)) {
                            projectile.translate(0, 10);
                        } else {
                            projectile.translate(0, 16 - (bottom - 5) % 16);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The Sprite fields that hold enemy data: type (-1, 3, 4, 5), action (49 falling, 50 idle, 51
     * patrol, 52 attack), facing (1 left, 2 right), side (the layer), sightRange, speed, hp and
     * cooldown.
     */
    public final void updateEnemies() {
        for (int i = 0; i < this.enemies.size(); i++) {
            Sprite sprite = (Sprite) this.enemies.elementAt(i);
            byte type = sprite.type;
            byte action = sprite.action;
            byte facing = sprite.facing;
            int x = sprite.posX;
            int y = sprite.posY;
            byte layer = sprite.side;
            byte range = sprite.sightRange;
            byte speed = sprite.speed;
            byte hp = sprite.hp;
            byte cooldown = sprite.cooldown;
            // Enemies more than 120 pixels outside the view horizontally are skipped entirely;
            // they do not fall, move, fire or get removed until the camera comes near.
            if ((x < cameraX - 120) || (x > cameraX + this.viewWidth + 120)) {
                continue;
            }
            switch (action) {
                case 49:
                    // Falling tests the map and blocks at y - 5, with the same 10-pixel drop and
                    // row snap as items plus one more pixel, so y - 5 ends 1 pixel inside the row
                    // below.
                    if (!this.tileMap.isSolid(x, y - 5, layer) && !hitsBlock(x - 7, x + 7, y - 5, y - 5, layer)) {
                        sprite.action = 49;
                        if (!this.tileMap.isSolid(x, y - 5 + 10, layer) && !hitsBlock(x - 7, x + 7, y - 5 + 10, y - 5 + 10, layer)) {
                            sprite.translate(0, 10);
                        } else {
                            sprite.translate(0, 16 - (y - 5) % 16 + 1);
                        }
                        break;
                    }
                    // On landing the enemy idles in state 0; the animation call still passes the
                    // action read at the start of this tick.
                    sprite.action = 50;
                    sprite.state = 0;
                    applyAnimFor(type, facing, action, sprite);
                    break;
                default:
                    switch (type) {
                        case -1:
                        case 3:
                        case 4:
                        case 5:
                            // A dead enemy scores by type, counts toward the tally and shows a
                            // death effect copied from its own template, with the key chosen by
                            // its facing; type 5 uses the shared effect 2 instead.
                            if (hp <= 0) {
                                switch (type) {
                                    case -1:
                                        this.activeSpawns--;
                                        if (facing == 1) {
                                            spawnFx(this.helper, x, y, (byte) 54);
                                        } else {
                                            spawnFx(this.helper, x, y, (byte) 55);
                                        }
                                        this.statCounts[2] += 1;
                                        this.score += 5;
                                        break;
                                    case 3:
                                        this.turtleCount--;
                                        if (facing == 1) {
                                            spawnFx(this.turtle, x, y, (byte) 50);
                                        } else {
                                            spawnFx(this.turtle, x, y, (byte) 51);
                                        }
                                        this.statCounts[3] += 1;
                                        this.score += 8;
                                        break;
                                    case 4:
                                        if (facing == 1) {
                                            spawnFx(this.bat, x, y, (byte) 52);
                                        } else {
                                            spawnFx(this.bat, x, y, (byte) 53);
                                        }
                                        this.statCounts[2] += 1;
                                        this.score += 5;
                                        break;
                                    case 5:
                                        spawnFx(this.effect, x, y, (byte) 2);
                                        this.statCounts[4] += 1;
                                        this.score += 15;
                                        break;
                                }
                                // The bonus checks the weapon the hero holds when the enemy dies,
                                // not which shot killed it. A type-3 kill while weapon 0 is held
                                // scores 8 + 10 = 18.
                                if (this.hero.weapon == 0) {
                                    this.statCounts[5] += 1;
                                    this.score += 10;
                                }
                                // Loot: with slot 0 selected there is a 20% chance of a drop,
                                // otherwise 5%. A drop is a heal (0) or a timed weapon (1) at even
                                // odds, placed 10 pixels left of and 30 above the enemy's feet.
                                if (this.activeSlot == 0) {
                                    if (randomRange(0, 99) < 20) {
                                        if (randomRange(0, 99) < 50) {
                                            spawnItem(x - 10, y - 30, layer, (byte) 0);
                                        } else {
                                            spawnItem(x - 10, y - 30, layer, (byte) 1);
                                        }
                                    }
                                } else if (randomRange(0, 99) < 5) {
                                    if (randomRange(0, 99) < 50) {
                                        spawnItem(x - 10, y - 30, layer, (byte) 0);
                                    } else {
                                        spawnItem(x - 10, y - 30, layer, (byte) 1);
                                    }
                                }
                                // Only one enemy is removed per call, and the return keeps the
                                // loop from running on with shifted indexes.
                                this.enemies.removeElementAt(i);
                                return;
                            }
                            switch (action) {
                                case 50:
                                    // In idle and patrol, sight is checked before anything else,
                                    // and seeing the hero switches straight to attack.
                                    if (canSeeHero(x, y, facing, layer, range) && !this.hero.dead) {
                                        sprite.action = 52;
                                        continue;
                                    }
                                    // Idle stage: idleTimer counts ticks down from its per-type
                                    // value, for example 10 for type 3. At zero it is reloaded,
                                    // the enemy turns around, and it starts patrolling.
                                    sprite.idleTimer--;
                                    applyAnimFor(type, facing, action, sprite);
                                    if (sprite.idleTimer == 0) {
                                        resetIdleTimer(sprite, type);
                                        sprite.action = 51;
                                        if (facing == 1) {
                                            sprite.facing = 2;
                                            continue;
                                        }
                                        sprite.facing = 1;
                                    }
                                    continue;
                                case 51:
                                    if (canSeeHero(x, y, facing, layer, range) && !this.hero.dead) {
                                        sprite.action = 52;
                                        continue;
                                    }
                                    // A patrol step needs three things: no wall at head height 10
                                    // pixels ahead, ground two steps ahead at foot level or a
                                    // block under the next step, and no block 10 to 20 pixels
                                    // above the feet just ahead. If any of them fails, the enemy
                                    // idles, and idling turns it round, so enemies pace between
                                    // obstacles and edges.
                                    switch (facing) {
                                        case 1:
                                            if (!this.tileMap.isSolid(x - 10, y - 10, layer)
                                                    && (this.tileMap.isSolid(x - speed * 2, y, layer)
                                                    || hitsBlock(x - 10 - speed, x + 10 - speed, y - 5, y - 5, layer))
                                                    && !hitsBlock(x - 10, x - 10, y - 20, y - 10, layer)) {
                                                sprite.translate(-speed, 0);
                                                applyAnimFor(type, facing, action, sprite);
                                                // patrolBudget is counted in pixels. Type 3
                                                // walks 100 px at speed 3, which is about 34 steps,
                                                // before idling.
                                                sprite.patrolBudget -= speed;
                                                if (sprite.patrolBudget < 0) {
                                                    resetPatrolBudget(sprite, type);
                                                    sprite.action = 50;
                                                }
                                                continue;
                                            }
                                            resetPatrolBudget(sprite, type);
                                            sprite.action = 50;
                                            continue;
                                        case 2:
                                            if (!this.tileMap.isSolid(x + 10, y - 10, layer)
                                                    && (this.tileMap.isSolid(x + speed * 2, y, layer)
                                                    || hitsBlock(x - 10 + speed, x + 10 + speed, y - 5, y - 5, layer))
                                                    && !hitsBlock(x + 10, x + 10, y - 20, y - 10, layer)) {
                                                sprite.translate(speed, 0);
                                                applyAnimFor(type, facing, action, sprite);
                                                sprite.patrolBudget -= speed;
                                                if (sprite.patrolBudget < 0) {
                                                    resetPatrolBudget(sprite, type);
                                                    sprite.action = 50;
                                                }
                                                continue;
                                            }
                                            resetPatrolBudget(sprite, type);
                                            sprite.action = 50;
                                            continue;
                                        default:
                                            continue;
                                    }
                                case 52:
                                    // While the hero's dead flag is set, every attacking enemy
                                    // drops back to patrol. The sight checks also skip the hero in
                                    // that case.
                                    if (this.hero.dead) {
                                        sprite.action = 51;
                                        sprite.state = 0;
                                        applyAnimFor(type, facing, sprite.action, sprite);
                                        sprite.frameIndex = 0;
                                        if (type == 5) {
                                            resetIdleTimer(sprite, type);
                                        }
                                        continue;
                                    }
                                    // The enemy loses its target when the hero is out of sight;
                                    // type 5 loses it only when its cooldown is also running. If
                                    // the hero is then visible behind it, the enemy turns round
                                    // and stays in attack; otherwise it returns to patrol.
                                    if (!canSeeHero(x, y, facing, layer, range) && type != 5
                                            || !canSeeHero(x, y, facing, layer, range) && type == 5 && cooldown > 0) {
                                        if (!canSeeHero(x, y, oppositeFacing(facing), layer, range) && !this.hero.dead) {
                                            sprite.action = 51;
                                            sprite.state = 0;
                                            applyAnimFor(type, facing, sprite.action, sprite);
                                            sprite.frameIndex = 0;
                                            if (type == 5) {
                                                resetIdleTimer(sprite, type);
                                            }
                                            continue;
                                        }
                                        sprite.facing = oppositeFacing(facing);
                                        continue;
                                    }
                                    // Attack rhythm for types -1, 3 and 4: while cooldown is above
                                    // 0, the attack animation is held at frame 0 and cooldown
                                    // counts down. Once it reaches 0 the animation runs, a shot is
                                    // fired on frame 1, and cooldown restarts at 10 for type -1, 5
                                    // for type 3 and 20 for type 4.
                                    applyAnimFor(type, facing, action, sprite);
                                    switch (type) {
                                        case -1:
                                            if (cooldown > 0) {
                                                applyAnimFor(type, facing, action, sprite);
                                                sprite.frameIndex = 0;
                                                sprite.cooldown--;
                                                continue;
                                            }
                                            if (sprite.frameIndex == 1) {
                                                // Left shots are placed so their right edge is 18
                                                // pixels left of the enemy (x - 18 minus the shot's
                                                // width); right shots start 18 pixels to its right.
                                                switch (facing) {
                                                    case 1:
                                                        spawnProjectile((byte) 1, layer, (byte) 52, (byte) 1,
                                                                x - 18 - playerFrames[3][2],
                                                                y - 23 + 2);
                                                        break;
                                                    case 2:
                                                        spawnProjectile((byte) 1, layer, (byte) 52, (byte) 2,
                                                                x + 18, y - 23 + 2);
                                                        break;
                                                }
                                                sprite.cooldown = 10;
                                            }
                                            continue;
                                        case 3:
                                            // State 2 is the rest after summoning. It shows the
                                            // idle animation (pose 99 for type 4) until restTimer,
                                            // set to 50, runs out.
                                            if (sprite.state == 2) {
                                                applyAnimFor(type, facing, 50, sprite);
                                                if (--sprite.restTimer <= 0) {
                                                    sprite.state = 0;
                                                }
                                                continue;
                                            }
                                            // Each attack tick in state 0 has a 2% chance (1% for
                                            // type 4 below) of summoning a helper, as long as
                                            // fewer than 3 summoned helpers are alive.
                                            if ((randomRange(0, 99) < 2) && (this.activeSpawns < 3) && (sprite.state == 0)) {
                                                spawnNearby(x, facing, layer);
                                                this.activeSpawns++;
                                                sprite.restTimer = 50;
                                                sprite.state = 2;
                                                continue;
                                            }
                                            if (cooldown > 0) {
                                                applyAnimFor(type, facing, action, sprite);
                                                sprite.frameIndex = 0;
                                                sprite.cooldown--;
                                                continue;
                                            }
                                            if (sprite.frameIndex == 1) {
                                                switch (facing) {
                                                    case 1:
                                                        spawnProjectile((byte) 1, layer, (byte) 50, (byte) 1,
                                                                x - 18 - playerFrames[3][2],
                                                                y - 23);
                                                        break;
                                                    case 2:
                                                        spawnProjectile((byte) 1, layer, (byte) 50, (byte) 2,
                                                                x + 18, y - 23);
                                                        break;
                                                }
                                                sprite.cooldown = 5;
                                            }
                                            continue;
                                        case 4:
                                            if (sprite.state == 2) {
                                                applyAnimFor(type, facing, 99, sprite);
                                                if (--sprite.restTimer <= 0) {
                                                    sprite.state = 0;
                                                }
                                                continue;
                                            }
                                            if ((randomRange(0, 99) < 1) && (this.activeSpawns < 3) && (sprite.state == 0)) {
                                                spawnNearby(x, facing, layer);
                                                this.activeSpawns++;
                                                sprite.restTimer = 50;
                                                sprite.state = 2;
                                                continue;
                                            }
                                            if (cooldown > 0) {
                                                applyAnimFor(type, facing, action, sprite);
                                                sprite.frameIndex = 0;
                                                sprite.cooldown--;
                                                continue;
                                            }
                                            if (sprite.frameIndex == 1) {
                                                switch (facing) {
                                                    case 1:
                                                        spawnProjectile((byte) 1, layer, (byte) 51, (byte) 1,
                                                                x - 18 - playerFrames[3][2],
                                                                y - 23);
                                                        break;
                                                    case 2:
                                                        spawnProjectile((byte) 1, layer, (byte) 51, (byte) 2,
                                                                x + 18, y - 23);
                                                        break;
                                                }
                                                sprite.cooldown = 20;
                                            }
                                            continue;
                                        case 5:
                                            // attackMode picks the trap's attack. Mode 0 fires
                                            // one shot on frame 3 and re-rolls on frame 4. Mode 1
                                            // fires a burst. After each attack there is a 74%
                                            // chance of mode 0 with a 30-tick wait, otherwise mode
                                            // 1 with a 40-tick wait.
                                            switch (sprite.attackMode) {
                                                case 0:
                                                    if (cooldown > 0) {
                                                        applyAnimFor(type, facing, 50, sprite);
                                                        sprite.cooldown--;
                                                        continue;
                                                    }
                                                    if (sprite.frameIndex == 3) {
                                                        switch (facing) {
                                                            case 1:
                                                                spawnProjectile((byte) 1, layer, (byte) 53, (byte) 1,
                                                                        x - 18 - jumpFrames[0][2],
                                                                        y - 23);
                                                                // Key 100 plays a one-off effect copied from the
                                                                // trap template at the shot's starting point.
                                                                spawnFx(this.trap, x - 18, y - 23, (byte) 100);
                                                                break;
                                                            case 2:
                                                                spawnProjectile((byte) 1, layer, (byte) 53, (byte) 2,
                                                                        x + 18, y - 23);
                                                                spawnFx(this.trap, x + 18, y - 23, (byte) 100);
                                                                break;
                                                        }
                                                    }
                                                    if (sprite.frameIndex == 4) {
                                                        if (randomRange(0, 99) < 74) {
                                                            sprite.attackMode = 0;
                                                            sprite.cooldown = 30;
                                                            continue;
                                                        }
                                                        sprite.attackMode = 1;
                                                        sprite.cooldown = 40;
                                                    }
                                                    continue;
                                                case 1:
                                                    if (cooldown > 0) {
                                                        applyAnimFor(type, facing, 50, sprite);
                                                        // While waiting, frame 2 of the idle animation is
                                                        // held; the burst then holds frame 3.
                                                        sprite.frameIndex = 2;
                                                        sprite.cooldown--;
                                                        continue;
                                                    }
                                                    sprite.frameIndex = 3;
                                                    // Burst: cooldown runs from 0 down to -99, with a
                                                    // shot whenever it is divisible by 4, that is at 0,
                                                    // -4, ..., -96. That gives 25 shots over 100 ticks,
                                                    // and at -100 the mode is re-rolled as in mode 0.
                                                    if (cooldown <= 0 && cooldown > -100) {
                                                        if (cooldown % 4 == 0) {
                                                            switch (facing) {
                                                                case 1:
                                                                    spawnProjectile((byte) 1, layer, (byte) 54, (byte) 1,
                                                                            x - 18 - jumpFrames[1][2],
                                                                            y - 23 - 2);
                                                                    break;
                                                                case 2:
                                                                    spawnProjectile((byte) 1, layer, (byte) 54, (byte) 2,
                                                                            x + 18, y - 23 - 2);
                                                                    break;
                                                            }
                                                        }
                                                        sprite.cooldown--;
                                                        continue;
                                                    }
                                                    if (randomRange(0, 99) < 74) {
                                                        sprite.attackMode = 0;
                                                        sprite.cooldown = 30;
                                                        continue;
                                                    }
                                                    sprite.attackMode = 1;
                                                    sprite.cooldown = 40;
                                                    continue;
                                                default:
                                                    continue;
                                            }
                                        default:
                                            continue;
                                    }
                                default:
                                    continue;
                            }
                        default:
                            continue;
                    }
            }
        }
    }

    /**
     * Places a summoned helper near the hero using a roll of 0 to 9. For a summoner facing left
     * (1), rolls 0-2 put it 10 to 50 pixels left of the hero facing right, 3-6 between the hero's
     * x + 10 and the summoner facing left, and 7-9 up to 50 pixels right of the summoner facing
     * left. Facing right mirrors this with splits 0-3, 4-6 and 7-9. randomRange accepts its bounds
     * in either order.
     */
    public final void spawnNearby(int x, byte facing, byte layer) {
        int roll = randomRange(0, 9);
        switch (facing) {
            case 1:
                if (roll < 3) {
                    spawnHelper(randomRange(this.hero.posX - 50,
                            this.hero.posX - 10), layer, (byte) 2);
                } else if (roll < 7) {
                    spawnHelper(randomRange(this.hero.posX + 10,
                            x), layer, (byte) 1);
                } else {
                    spawnHelper(randomRange(x, x + 50),
                            layer, (byte) 1);
                }
                break;
            case 2:
                if (roll < 4) {
                    spawnHelper(randomRange(this.hero.posX + 10,
                            this.hero.posX + 50), layer, (byte) 1);
                } else if (roll < 7) {
                    spawnHelper(randomRange(x, this.hero.posX - 10),
                            layer, (byte) 2);
                } else {
                    spawnHelper(randomRange(x - 50, x),
                            layer, (byte) 2);
                }
                break;
        }
    }

    /**
     * hero.action: 0 climb, 1 jump rise, 2 fall after jump, 3 landing, 4 operating a switch, 49
     * initial fall, 50 idle, 51 walk, 52 shoot.
     */
    public final void updateHero() {
        switch (this.hero.action) {
            case 0:
                // Climbing moves at most speed pixels per tick until scrollOffset is spent. 32 at
                // speed 5 moves 5 pixels six times and then 2, reaching 0 and idling on the
                // seventh tick.
                if (this.scrollOffset > 0) {
                    if (this.scrollOffset > this.hero.speed) {
                        this.hero.translate(0, -this.hero.speed);
                    } else {
                        this.hero.translate(0, -this.scrollOffset);
                    }
                    this.scrollOffset -= this.hero.speed;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                } else if (this.scrollOffset < 0) {
                    if (-this.scrollOffset > this.hero.speed) {
                        this.hero.translate(0, this.hero.speed);
                    } else {
                        this.hero.translate(0, -this.scrollOffset);
                    }
                    this.scrollOffset += this.hero.speed;
                    if (this.scrollOffset > 0) {
                        this.scrollOffset = 0;
                    }
                }
                if (this.scrollOffset == 0) {
                    this.hero.action = 50;
                }
                break;
            case 1:
                // The rise slows as it goes. Steps of 10, 9, 8, 7 and 6 give 40 pixels over five
                // ticks and leave jumpStep at 5; the next tick sees 40 >= 35 and switches to the
                // fall, whose steps grow back toward 10.
                if (this.jumpProgress < 35) {
                    this.hero.translate(0, -this.hero.jumpStep);
                    this.jumpProgress += this.hero.jumpStep;
                    if (this.hero.jumpStep > 4) {
                        this.hero.jumpStep--;
                    }
                } else {
                    this.jumpProgress = 0;
                    this.hero.action = 2;
                }
                break;
            case 2:
                // The fall ends when the map or a block is found 5 pixels above the feet. Until
                // then the hero drops jumpStep pixels, growing by 1 up to 10, or snaps to the next
                // row, as enemies do, when the next step would land.
                if (!this.tileMap.isSolid(this.hero.posX, this.hero.posY - 5, this.hero.side) && !hitsBlock(this.hero.posX - 7, this.hero.posX + 7, this.hero.posY - 5, this.hero.posY - 5, this.hero.side)) {
                    this.hero.action = 2;
                    if (!this.tileMap.isSolid(this.hero.posX, this.hero.posY - 5 + this.hero.jumpStep, this.hero.side) && !hitsBlock(this.hero.posX - 7, this.hero.posX + 7, this.hero.posY - 5 + this.hero.jumpStep, this.hero.posY - 5 + this.hero.jumpStep, this.hero.side)) {
                        this.hero.translate(0, this.hero.jumpStep);
                        if (this.hero.jumpStep < 10) {
                            this.hero.jumpStep++;
                        }
                    } else {
                        this.hero.translate(0, 16 - (this.hero.posY - 5) % 16 + 1);
                    }
                } else {
                    this.hero.action = 3;
                    setHeroAnim(this.hero.facing, this.hero.weapon, this.hero.action);
                }
                break;
            case 3:
                // Landing plays once and gives way to idle when it reaches frame 2.
                if (this.hero.frameIndex == 2) {
                    this.hero.action = 50;
                }
                break;
            case 4:
                // A switch needs 20 ticks of holding (progress +5 per tick up to 100). It then
                // breaks the tile, lowers goalCount, spawns marker item 100 and uses up the key
                // item for that layer.
                if (this.pendingAttack[0] >= 100) {
                    this.goalCount--;
                    spawnItem(this.pendingAttack[1],
                            this.pendingAttack[2], this.hero.side,
                            (byte) 100);
                    this.tileMap.breakTile(this.pendingAttack[1],
                            this.pendingAttack[2],
                            this.pendingAttack[3]);
                    if (this.pendingAttack[3] == 2) {
                        this.slots[3][0] = -111;
                    } else if (this.pendingAttack[3] == 3) {
                        this.slots[4][0] = -111;
                    }
                    // hero.state 10 marks an operation in progress; it is set back to 0 when the
                    // switch completes.
                    this.hero.state = 0;
                    this.hero.action = 50;
                } else {
                    this.hero.state = 10;
                    this.pendingAttack[0] += 5;
                    // progress copies the switch counter into the hero as a byte, 0 to 100.
                    this.hero.progress = ((byte) this.pendingAttack[0]);
                }
                break;
            case 49:
                // The initial fall drops a steady 10 pixels per tick, with no acceleration, until
                // the hero lands and idles.
                if (!this.tileMap.isSolid(this.hero.posX, this.hero.posY - 5, this.hero.side) && !hitsBlock(this.hero.posX - 7, this.hero.posX + 7, this.hero.posY - 5, this.hero.posY - 5, this.hero.side)) {
                    this.hero.action = 49;
                    if (!this.tileMap.isSolid(this.hero.posX, this.hero.posY - 5 + 10, this.hero.side) && !hitsBlock(this.hero.posX - 7, this.hero.posX + 7, this.hero.posY - 5 + 10, this.hero.posY - 5 + 10, this.hero.side)) {
                        this.hero.translate(0, 10);
                    } else {
                        this.hero.translate(0, 16 - (this.hero.posY - 5) % 16 + 1);
                    }
                } else {
                    this.hero.action = 50;
                    this.hero.state = 0;
                    setHeroAnim(this.hero.facing, this.hero.weapon, this.hero.action);
                }
                break;
            case 52:
                switch (this.hero.weapon) {
                    case 0:
                        // Weapon 0 strikes once on frame 3 and returns to idle. The 28-pixel
                        // strike box spans posX - 25 to posX + 3 facing left and posX - 6 to posX
                        // + 22 facing right, starting 23 pixels above the feet.
                        if (this.hero.frameIndex == 3) {
                            switch (this.hero.facing) {
                                case 1:
                                    spawnProjectile((byte) 0, this.hero.side, (byte) 0, (byte) 1, this.hero.posX - 18 - 7, this.hero.posY - 23);
                                    break;
                                case 2:
                                    spawnProjectile((byte) 0, this.hero.side, (byte) 0, (byte) 2, this.hero.posX - 18 + 7 + 5, this.hero.posY - 23);
                                    break;
                            }
                            this.hero.action = 50;
                        }
                        break;
                    case 1:
                        // cooldown is the hero's shot cooldown in ticks: 3 for weapon 1, 2 for
                        // weapon 2 and 12 for weapon 3. Weapon 0 has none and returns to idle
                        // after its swing.
                        if (this.hero.cooldown > 0) {
                            setHeroAnim(this.hero.facing, this.hero.weapon, this.hero.action);
                            this.hero.frameIndex = 0;
                            this.hero.cooldown -= 1;
                        } else if (this.hero.frameIndex == 1) {
                            switch (this.hero.facing) {
                                case 1:
                                    spawnProjectile((byte) 0, this.hero.side, (byte) 1, (byte) 1, this.hero.posX - 18 - this.playerFrames[2][2], this.hero.posY - 23);
                                    break;
                                case 2:
                                    spawnProjectile((byte) 0, this.hero.side, (byte) 1, (byte) 2, this.hero.posX + 18, this.hero.posY - 23);
                                    break;
                            }
                            this.hero.cooldown = 3;
                        }
                        break;
                    case 2:
                        if (this.hero.cooldown > 0) {
                            setHeroAnim(this.hero.facing, this.hero.weapon, this.hero.action);
                            this.hero.frameIndex = 0;
                            this.hero.cooldown -= 1;
                        } else if ((this.hero.frameIndex == 3) || (this.hero.frameIndex == 1)) {
                            switch (this.hero.facing) {
                                case 1:
                                    spawnProjectile((byte) 0, this.hero.side, (byte) 2, (byte) 1, this.hero.posX - 18 - this.playerFrames[2][2], this.hero.posY - 23 + 3);
                                    break;
                                case 2:
                                    spawnProjectile((byte) 0, this.hero.side, (byte) 2, (byte) 2, this.hero.posX + 18, this.hero.posY - 23 + 3);
                                    break;
                            }
                            tickSlotTimer();
                            this.hero.cooldown = 2;
                        }
                        break;
                    case 3:
                        if (this.hero.cooldown > 0) {
                            setHeroAnim(this.hero.facing, this.hero.weapon, this.hero.action);
                            this.hero.frameIndex = 0;
                            this.hero.cooldown -= 1;
                        } else if (this.hero.frameIndex == 1) {
                            switch (this.hero.facing) {
                                case 1:
                                    spawnProjectile((byte) 0, this.hero.side, (byte) 3, (byte) 1, this.hero.posX - 18 - this.playerFrames[0][2], this.hero.posY - 23 + 2);
                                    break;
                                case 2:
                                    spawnProjectile((byte) 0, this.hero.side, (byte) 3, (byte) 2, this.hero.posX + 18, this.hero.posY - 23 + 2);
                                    break;
                            }
                            tickSlotTimer();
                            this.hero.cooldown = 12;
                        }
                        break;
                }
                // Re-applied on every tick of this action. After a weapon-0 strike, action is
                // already 50, so this switches straight to the idle animation.
                setHeroAnim(this.hero.facing, this.hero.weapon, this.hero.action);
                break;
        }
    }

    /**
     * Advances the current screen by one tick, after dispatchState has handled keys. Play (3)
     * updates everything, dying (25) updates everything but the hero, and the other states only
     * count down or change screens.
     */
    public final void updateState() {
        switch (this.state) {
            case 0:
                // The splash is shown by sleeping on the game thread, so each image is held for
                // splashDelay milliseconds inside a single tick, and no key handler runs during
                // it.
                for (int k = 0; k < this.splashImages.length; k++) {
                    this.splashIndex = ((byte) k);
                    repaintNow();
                    try {
                        Thread.sleep(this.splashDelay);
                    } catch (Exception ignored) {
                    }
                }
                switchState(1);
                this.state = 1;
                this.started = true;
                break;
            case 1:
                break;
            case 2:
                // The menu sets state 2 earlier in the same tick. switchState(3) then builds the
                // level, and its repaintNow calls paint the loading screen because state is still
                // 2; the intro (22) follows.
                switchState(3);
                this.state = 22;
                break;
            case 3:
                // Order: camera, blocks, items, shots, hero, enemies. Shot damage lands before
                // updateEnemies checks hp in the same tick, while blocks broken by shots are
                // handled by updateBlocks on the next tick.
                updateCamera();
                updateBlocks();
                updateItems();
                updateProjectiles();
                updateHero();
                updateEnemies();
                removeDeadFx();
                // Death is checked only outside the jump rise and fall, so a hero at 0 hp finishes
                // the airborne part first. The death animation is chosen by facing, and the dying
                // state runs the world for 30 more ticks.
                if ((this.hero.hp <= 0) && (this.hero.action != 2) && (this.hero.action != 1)) {
                    switch (this.hero.facing) {
                        case 1:
                            this.hero.setAnimation(56, Sprite.MODE_ONCE,
                                    1);
                            break;
                        case 2:
                            this.hero.setAnimation(55, Sprite.MODE_ONCE,
                                    1);
                            break;
                    }
                    this.hero.dead = true;
                    this.deathTimer = 0;
                    this.state = 25;
                } else {
                    // Level goals: levels 0 and 3 need every type-3 enemy dead, and levels 1 and 2
                    // need every switch done; then checkExitReached waits for the hero to reach
                    // the right edge. Level 4 needs only the right edge.
                    switch (this.level) {
                        case 0:
                            if (checkLevelGoal((byte) 2)) {
                                checkExitReached();
                            }
                            break;
                        case 1:
                            if (checkLevelGoal((byte) 4)) {
                                checkExitReached();
                            }
                            break;
                        case 2:
                            if (checkLevelGoal((byte) 4)) {
                                checkExitReached();
                            }
                            break;
                        case 3:
                            if (checkLevelGoal((byte) 2)) {
                                checkExitReached();
                            }
                            break;
                        case 4:
                            if (checkLevelGoal((byte) 1)) {
                                this.state = 23;
                            }
                            break;
                    }
                }
                break;
            case 22:
                // The intro also ends when the text panel reports that it is done; updateIntro
                // ends it on a key.
                if (this.textPanel.isDone()) {
                    this.textPanel.reset();
                    this.state = 3;
                }
                break;
            case 25:
                updateBlocks();
                updateItems();
                updateProjectiles();
                updateEnemies();
                removeDeadFx();
                SpriteLoader.advanceAll();
                this.deathTimer++;
                // At 80 ms per tick, 30 ticks is about 2.4 seconds of dying before the ending
                // screen with frame 1.
                if (this.deathTimer >= 30) {
                    switchState(24);
                    this.endingIndex = 1;
                    this.state = 24;
                }
                break;
            case 27:
                // Counts down the 30-tick wait before updateScoreScreen accepts a key.
                if (this.resultDelay > 0) {
                    this.resultDelay -= 1;
                }
                break;
        }
    }

    /**
     * Marks the goal as met, which starts the HUD marker, and moves to mission complete (23) once
     * the hero is within 16 pixels of the map's right edge.
     */
    public final void checkExitReached() {
        this.gameok = true;
        if (checkLevelGoal((byte) 1)) {
            this.state = 23;
        }
    }

    /**
     * Keeps the hero's centre at least 10 pixels from the left edge. At posX 13 with speed 5, it
     * moves 3 to reach exactly 10.
     */
    public final void moveHeroLeft() {
        if (this.hero.posX > this.hero.speed + 10) {
            this.hero.translate(-this.hero.speed, 0);
        } else if (this.hero.posX > 10) {
            this.hero.translate(-(this.hero.posX - 10), 0);
        }
    }

    /**
     * Keeps the centre at least 10 pixels from the map's right edge, taking a shorter last step as
     * on the left.
     */
    public final void moveHeroRight() {
        if (this.hero.posX < this.tileMap.widthOf(this.tileMap.currentMap) - 10 - this.hero.speed) {
            this.hero.translate(this.hero.speed, 0);
        } else if (this.hero.posX < this.tileMap.widthOf(this.tileMap.currentMap) - 10) {
            this.hero.translate(this.tileMap.widthOf(this.tileMap.currentMap) - 10 - this.hero.posX, 0);
        }
    }

    /**
     * Boxes are given as x1, x2, y1, y2, not x, y, width, height. The tests are strict, so boxes
     * that only touch do not overlap: x ranges 0..16 and 16..32 fail on 16 > 16. A zero-height box
     * with y1 = y2 = 90 still overlaps a block spanning 80..96.
     */
    public final boolean rectOverlap(int x1b, int x2b, int y1b, int y2b,
            int x1a, int x2a, int y1a, int y2a) {
        if ((y2b > y1a) && (y1b < y2a) && (x2b > x1a) && (x1b < x2a)) {
            return true;
        }
        return false;
    }

    /**
     * Picks up at most one item per tick: the first one that overlaps the hero box posX - 7..posX
     * + 7, posY - 25..posY. Pickup does not compare sides.
     */
    public final void collectItems() {
        for (int i = 0; i < this.items.size(); i++) {
            Projectile item = (Projectile) this.items.elementAt(i);
            if (rectOverlap(this.hero.posX - 7, this.hero.posX + 7, this.hero.posY - 25, this.hero.posY,
                    item.x, item.x + item.width,
                    item.y, item.y + item.height)) {
                switch (item.type) {
                    case 0:
                        this.hero.hp = 127;
                        this.items.removeElementAt(i);
                        return;
                    case 1:
                        // Timed weapon: even odds of weapon 2 with 60 shots or weapon 3 with 7,
                        // put in slot 2 and selected at once. Leaving slot 0 this way removes its
                        // +2 speed bonus if the bonus was active.
                        if (randomRange(0, 9) < 5) {
                            this.slots[2][0] = 2;
                            this.slots[2][1] = 60;
                        } else {
                            this.slots[2][0] = 3;
                            this.slots[2][1] = 7;
                        }
                        this.activeSlot = 2;
                        this.hero.weapon = this.slots[this.activeSlot][0];
                        if (this.heroBonusFlag == 0) {
                            this.hero.speed -= 2;
                            this.heroBonusFlag = -1;
                        }
                        this.items.removeElementAt(i);
                        return;
                    case 2:
                        // Key items fill slots 3 and 4, which updateGameplay requires before
                        // starting a switch on layer 11 or 12.
                        this.slots[3][0] = 2;
                        this.items.removeElementAt(i);
                        return;
                    case 3:
                        this.slots[4][0] = 3;
                        this.items.removeElementAt(i);
                        return;
                }
            }
        }
    }

    /**
     * Up (4) and down (256) move the cursor with wrap-around. Fire or a leftKeyCodes key (32,
     * 4096) selects, and a rightKeyCodes key (8192) resumes play.
     */
    public final void updatePauseMenu() {
        switch (this.keyAction) {
            case 4:
                this.pauseIndex--;
                if (this.pauseIndex < 0) {
                    this.pauseIndex = ((byte) (this.pauseMenuItems.length - 1));
                }
                break;
            case 32:
            case 4096:
                switch (this.pauseMenuItems[this.pauseIndex]) {
                    case 1:
                        this.state = 3;
                        // Only restarts music when there is a player and it is not already started.
                        if ((this.player != null) && (this.player.getState() != Player.STARTED)) {
                            SoundStat(true);
                        }
                        this.keyAction = -1;
                        return;
                    case 98:
                        // Going back to the title through switchState(1) resets the level, so only
                        // what was last saved can be continued.
                        switchState(1);
                        this.state = 1;
                        this.keyAction = -1;
                        return;
                    case 99:
                        // Opens the music menu and records that back should return to this pause
                        // menu.
                        this.state = 104;
                        this.settingOpenedFrom = 1;
                        this.keyAction = -1;
                        return;
                }
                this.keyAction = -1;
                return;
            case 256:
                this.pauseIndex++;
                if (this.pauseIndex == this.pauseMenuItems.length) {
                    this.pauseIndex = 0;
                }
                break;
            case 8192:
                this.state = 3;
                // Resuming restarts the music unless the player is already started; SoundStat
                // still keeps it off when the setting is off.
                if ((this.player != null) && (this.player.getState() != Player.STARTED)) {
                    SoundStat(true);
                }
                break;
        }
        this.keyAction = -1;
    }

    /**
     * Up and down move the help cursor with wrap-around. Selecting loads a section of word.txt
     * (codes 5, 6, 7 and 8 give sections 6, 7, 8 and 2), lays it out and opens the help text state
     * 21. Back returns to the title.
     */
    public final void updateHelpMenu() {
        switch (this.keyAction) {
            case 4:
                this.optionIndex--;
                if (this.optionIndex < 0) {
                    this.optionIndex = ((byte) (this.HelpMenuItems.length - 1));
                }
                break;
            case 32:
            case 4096:
                switch (this.HelpMenuItems[this.optionIndex]) {
                    case 5:
                        this.textPanel.load("/word.txt", 6);
                        this.textPanel.layout(this.font, 1, textWidth,
                                textHeight);
                        this.pageIndex = 1;
                        this.pageCount = this.textPanel.pages;
                        this.state = 21;
                        break;
                    case 6:
                        this.textPanel.load("/word.txt", 7);
                        this.textPanel.layout(this.font, 1, textWidth,
                                textHeight);
                        this.pageIndex = 1;
                        this.pageCount = this.textPanel.pages;
                        this.state = 21;
                        break;
                    case 7:
                        this.textPanel.load("/word.txt", 8);
                        this.textPanel.layout(this.font, 1, textWidth,
                                textHeight);
                        this.pageIndex = 1;
                        this.pageCount = this.textPanel.pages;
                        this.state = 21;
                        break;
                    case 8:
                        this.textPanel.load("/word.txt", 2);
                        this.textPanel.layout(this.font, 1, textWidth, textHeight);
                        this.pageIndex = 1;
                        this.pageCount = this.textPanel.pages;
                        this.state = 21;
                        break;
                    case 102:
                        this.textPanel.load("/word.txt", 9);
                        this.textPanel.layout(this.font, 1, textWidth, textHeight);
                        this.pageIndex = 1;
                        this.pageCount = this.textPanel.pages;
                        this.state = 21;
                        break;
                }
                break;
            case 256:
                this.optionIndex++;
                if (this.optionIndex == this.HelpMenuItems.length) {
                    this.optionIndex = 0;
                }
                break;
            case 8192:
                this.state = 1;
                break;
        }
        this.keyAction = -1;
    }

    /**
     * Pages with up and down, clamped to 1..pageCount. Back clears the panel and returns to the
     * help menu.
     */
    public final void updateHelpText() {
        switch (this.keyAction) {
            case 4:
                this.pageIndex = ((this.pageIndex - 1 > 0) ? this.pageIndex - 1 : 1);
                break;
            case 256:
                this.pageIndex = ((this.pageIndex + 1 > this.pageCount) ? this.pageCount : this.pageIndex + 1);
                break;
            case 8192:
                this.textPanel.reset();
                this.state = 4;
                break;
        }
        this.keyAction = -1;
    }

    /**
     * The same paging as the help text, except that back returns to the title.
     */
    public final void updateAboutText() {
        switch (this.keyAction) {
            case 4:
                this.pageIndex = ((this.pageIndex - 1 > 0) ? this.pageIndex - 1 : 1);
                break;
            case 256:
                this.pageIndex = ((this.pageIndex + 1 > this.pageCount) ? this.pageCount : this.pageIndex + 1);
                break;
            case 8192:
                this.textPanel.reset();
                this.state = 1;
                break;
        }
        this.keyAction = -1;
    }

    /**
     * Acts on the code stored at menuIndex rather than on the index itself.
     */
    public final void updateTitleMenu() {
        switch (this.keyAction) {
            case 4:
                this.menuIndex--;
                if (this.menuIndex < 0) {
                    this.menuIndex = ((byte) (this.mainMenuItems.length - 1));
                }
                break;
            case 32:
            case 4096:
                switch (this.mainMenuItems[this.menuIndex]) {
                    case 0:
                        // switchState(2) loads the loading screen images now, and the level is
                        // built later in this same tick when updateState sees state 2.
                        switchState(2);
                        this.level = 0;
                        this.state = 2;
                        this.score = 0;
                        break;
                    case 1:
                        // Continue needs a save: it restores the saved level and its score;
                        // without one the key does nothing.
                        if (this.savedLevel != -1) {
                            switchState(2);
                            this.level = this.savedLevel;
                            this.state = 2;
                            this.score = this.saveScore;
                        }
                        break;
                    case 2:
                        this.optionIndex = 0;
                        this.state = 4;
                        break;
                    case 3:
                        this.textPanel.load("/word.txt", 1);
                        this.textPanel.layout(this.font, 1, textWidth, textHeight);
                        this.pageIndex = 1;
                        this.pageCount = this.textPanel.pages;
                        this.state = 20;
                        break;
                    case 4:
                        this.running = false;
                        break;
                    case 99:
                        this.state = 104;
                        this.settingOpenedFrom = 0;
                        break;
                    case 101:
                        // switchState(26) creates scoreScreen, which is used right away.
                        switchState(26);
                        this.scoreScreen.showScores(this.initialScore);
                        break;
                }
                break;
            case 256:
                this.menuIndex++;
                if (this.menuIndex == this.mainMenuItems.length) {
                    this.menuIndex = 0;
                }
                break;
        }
        this.keyAction = -1;
    }

    /**
     * Fire or a leftKeyCodes key ends the intro and starts the level clock used by computeScore.
     */
    public final void updateIntro() {
        switch (this.keyAction) {
            case 32:
            case 4096:
                this.textPanel.reset();
                this.state = 3;
                this.levelStartTime = System.currentTimeMillis();
                break;
        }
        this.keyAction = -1;
    }

    /**
     * Adds the level's time bonus to score. Up to 180 seconds it is 100 plus 5 per full 10 seconds
     * under 180, so 95 seconds gives 8 * 5 + 100 = 140. Beyond 180 it is 100 minus 1 per full 10
     * seconds over, so 400 seconds gives 100 - 22 = 78. The total is floored at 0, and the seconds
     * go to the tally.
     */
    public final void computeScore() {
        long seconds = (System.currentTimeMillis() - this.levelStartTime) / 1000L;
        this.statCounts[0] = (int) seconds;
        if (seconds <= 180L) {
            this.score = ((int) (this.score + ((180L - seconds) / 10L * 5L + 100L)));
        } else {
            this.score = ((int) (this.score + (-((seconds - 180L) / 10L * 1L) + 100L)));
        }
        if (this.score <= 0) {
            this.score = 0;
        }
    }

    /**
     * Runs on the mission complete screen. Fire advances level; after the fifth level it only
     * scores, and otherwise it also saves the next level and the new score to record 1. Either way
     * the score screen follows, with a 30-tick wait.
     */
    public final void saveProgress() {
        switch (this.keyAction) {
            case 32:
            case 4096:
                this.level++;
                if (this.level == 5) {
                    computeScore();
                    this.resultDelay = 30;
                    this.state = 27;
                } else {
                    computeScore();
                    this.saveScore = this.score;
                    this.savedLevel = this.level;
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out;
                        (out = new DataOutputStream(
                                bytes)).writeByte(this.savedLevel);
                        out.writeInt(this.score);
                        byte[] data = bytes.toByteArray();
                        // The first save adds the record, which gets ID 1, and later saves
                        // overwrite record 1. If storage fails, the progress in memory is still
                        // updated but the record is not.
                        if (this.rs.getNumRecords() == 0) {
                            this.rs.addRecord(data, 0, data.length);
                        } else {
                            this.rs.setRecord(
                                    1, data, 0, data.length);
                        }
                    } catch (RecordStoreException ignored) {
                    } catch (IOException ignored) {
                    }
                    this.resultDelay = 30;
                    this.state = 27;
                }
                break;
        }
    }

    /**
     * While layer 13 is solid at the hero's feet, the hero loses 5 hp per tick, so a full 127 runs
     * out in 26 ticks. Entering from state 0 slows the hero by 3 and sets state 3, and leaving
     * restores the speed. hero.state 3 keeps the slowdown from stacking.
     */
    public final void updateHazardWater() {
        if (this.tileMap.isSolid(this.hero.posX, this.hero.posY, 13)) {
            if (this.hero.state == 0) {
                this.hero.speed -= 3;
            }
            this.hero.state = 3;
            this.hero.hp -= 5;
        } else if (this.hero.state == 3) {
            this.hero.speed += 3;
            this.hero.state = 0;
        }
    }

    /**
     * Applies the current key to the hero. Then, on every tick, it collects items, applies the
     * layer-13 damage and advances all registered sprite animations.
     */
    public final void updateGameplay() {
        switch (this.keyAction) {
            case -1:
                // Releasing the key during a switch (action 4) cancels it and throws away its
                // progress, so the key must be held the whole time.
                if (this.hero.action == 4) {
                    for (int i = 0; i < this.pendingAttack.length; i++) {
                        this.pendingAttack[i] = 0;
                    }
                    this.hero.state = 0;
                    this.hero.progress = 0;
                    this.hero.action = 50;
                    setHeroAnim(this.hero.facing, this.hero.weapon, 50);
                }
                // Releasing fire during a cooldown returns the hero to idle; otherwise the
                // shooting animation finishes on its own.
                if ((this.hero.action == 52) && (this.hero.cooldown > 0)) {
                    this.hero.action = 50;
                }
                if (this.hero.action == 50) {
                    setHeroAnim(this.hero.facing, this.hero.weapon, 50);
                }
                break;
            // Key 1 cycles slots 0 and 1, or 0 to 2 while a timed weapon is held. Entering slot 0
            // adds 2 to speed and leaving it removes them, tracked by heroBonusFlag. keyAction is
            // cleared so that a held key changes slot only once.
            case 2:
                if (this.slots[2][0] == -111) {
                    this.activeSlot = ((byte) ((this.activeSlot + 1) % 2));
                } else {
                    this.activeSlot = ((byte) ((this.activeSlot + 1) % 3));
                }
                if ((this.activeSlot == 0) && (this.heroBonusFlag != 0)) {
                    this.hero.speed += 2;
                    this.heroBonusFlag = 0;
                } else if ((this.activeSlot != 0) && (this.heroBonusFlag == 0)) {
                    this.hero.speed -= 2;
                    this.heroBonusFlag = -1;
                }
                this.hero.weapon = this.slots[this.activeSlot][0];
                this.keyAction = -1;
                break;
            case 4:
                //跳
                if (!this.tileMap.isSolid(this.hero.posX, this.hero.posY - 16, 2)) {
                    if (this.hero.action == 50) {
                        this.hero.action = 1;
                        this.hero.jumpStep = 10;
                        setHeroAnim(this.hero.facing, this.hero.weapon, this.hero.action);
                    }
                } else if (this.hero.action != 0) {
                    this.hero.side = 0;
                    this.hero.action = 0;
                    setHeroAnim(this.hero.facing, this.hero.weapon, 51);
                    for (int j = this.hero.posY - 16; this.tileMap.isSolid(this.hero.posX, j, 2); j -= 16) {
                        this.scrollOffset += 16;
                    }
                }
                break;
            // Left, while already facing left with the camera settled, walks the hero. It does not
            // walk if a wall or block is at head height 10 pixels ahead, or while the hero is
            // climbing, landing or shooting. Walking from idle off a ledge starts the fall (action
            // 2).
            case 16:
                if ((this.cameraVelocity == 0) && (this.hero.facing == 1)) {
                    if ((!this.tileMap.isSolid(this.hero.posX - 10, this.hero.posY - 10, this.hero.side)) && (!hitsBlock(this.hero.posX - 10, this.hero.posX - 10, this.hero.posY - 20, this.hero.posY - 10, this.hero.side)) && (this.hero.action != 0) && (this.hero.action != 3) && (this.hero.action != 52)) {
                        if (this.hero.action == 50) {
                            setHeroAnim(this.hero.facing, this.hero.weapon, 51);
                            moveHeroLeft();
                            if (!this.tileMap.isSolid(this.hero.posX, this.hero.posY - 5, this.hero.side) && !hitsBlock(this.hero.posX - 7, this.hero.posX + 7, this.hero.posY - 5, this.hero.posY - 5, this.hero.side)) {
                                this.hero.action = 2;
                                setHeroAnim(this.hero.facing, this.hero.weapon, this.hero.action);
                            }
                        } else {
                            moveHeroLeft();
                        }
                    }
                    // While facing left, the camera follows so the hero stays 160 pixels from the
                    // view's left edge, as long as posX is between 160 and map width - 80.
                    if ((this.hero.posX <= this.tileMap.widthOf(this.tileMap.currentMap) - 80) && (this.hero.posX >= 160)) {
                        setCameraX(this.hero.posX - 160);
                    }
                } else if (this.hero.facing == 2) {
                    // Pressing left while facing right only turns the hero. The camera is set to
                    // pan from the 80-pixel framing to the 160-pixel one: a hero at 400 with
                    // cameraX 320 gives cameraVelocity 240 - 320 = -80, ten 8-pixel ticks, and
                    // walking waits until that is done.
                    if ((this.hero.posX <= this.tileMap.widthOf(this.tileMap.currentMap) - 80) && (this.hero.posX >= 160)) {
                        this.cameraVelocity = this.hero.posX - 160 - cameraX;
                    } else if (this.hero.posX < 160) {
                        this.cameraVelocity = -cameraX;
                    }
                    this.hero.facing = 1;
                    if ((this.hero.action != 3) && (this.hero.action != 1) && (this.hero.action != 2) && (this.hero.action != 49)) {
                        this.hero.action = 50;
                        setHeroAnim(this.hero.facing, this.hero.weapon, 50);
                    }
                }
                break;

            case 64:
                if ((this.cameraVelocity == 0) && (this.hero.facing == 2)) {
                    if ((!this.tileMap.isSolid(this.hero.posX + 10, this.hero.posY - 10, this.hero.side)) && (!hitsBlock(this.hero.posX + 10, this.hero.posX + 10, this.hero.posY - 20, this.hero.posY - 10, this.hero.side)) && (this.hero.action != 0) && (this.hero.action != 3) && (this.hero.action != 52)) {
                        if (this.hero.action == 50) {
                            setHeroAnim(this.hero.facing, this.hero.weapon, 51);
                            moveHeroRight();
                            if (!this.tileMap.isSolid(this.hero.posX, this.hero.posY - 5, this.hero.side) && !hitsBlock(this.hero.posX - 7, this.hero.posX + 7, this.hero.posY - 5, this.hero.posY - 5, this.hero.side)) {
                                this.hero.action = 2;
                                setHeroAnim(this.hero.facing, this.hero.weapon, this.hero.action);
                            }
                        } else {
                            moveHeroRight();
                        }
                    }
                    // Mirror of left: facing right keeps the hero 80 pixels from the view's left
                    // edge, while posX is between 80 and map width - 160.
                    if ((this.hero.posX >= 80) && (this.hero.posX <= this.tileMap.widthOf(this.tileMap.currentMap) - 160)) {
                        setCameraX(this.hero.posX - 80);
                    }
                } else if (this.hero.facing == 1) {
                    if ((this.hero.posX >= 80) && (this.hero.posX <= this.tileMap.widthOf(this.tileMap.currentMap) - 160)) {
                        this.cameraVelocity = this.hero.posX - 80 - cameraX;
                    } else if (this.hero.posX > this.tileMap.widthOf(this.tileMap.currentMap) - 160) {
                        // Near the right end of the map, the target is the last camera position,
                        // map width minus 240, which equals viewWidth.
                        this.cameraVelocity = this.tileMap.widthOf(this.tileMap.currentMap) - 240 - cameraX;
                    }
                    this.hero.facing = 2;
                    if ((this.hero.action != 3) && (this.hero.action != 1) && (this.hero.action != 2) && (this.hero.action != 49)) {
                        this.hero.action = 50;
                        setHeroAnim(this.hero.facing, this.hero.weapon, 50);
                    }
                }
                break;

            // Fire starts shooting from idle with no cooldown, so the first shot comes as soon as
            // the weapon reaches its firing frame.
            case 32:
                if (this.hero.action == 50) {
                    this.hero.cooldown = 0;
                    this.hero.action = 52;
                }
                break;
            case 256:
                // Down on a layer-11 cell with key 2 held, or a layer-12 cell with key 3, starts a
                // switch operation at the hero's position. Otherwise, from idle above a layer-2
                // cell, it starts a climb down on side 1, taking 16 pixels for each consecutive
                // cell below.
                if ((this.tileMap.isSolid(this.hero.posX, this.hero.posY, 11)) && (this.slots[3][0] != -111) && (this.hero.action != 4)) {
                    this.pendingAttack[0] = 0;
                    this.pendingAttack[1] = this.hero.posX;
                    this.pendingAttack[2] = this.hero.posY;
                    this.pendingAttack[3] = 2;
                    this.hero.action = 4;
                    setHeroAnim(this.hero.facing, this.hero.weapon, this.hero.action);
                } else if ((this.tileMap.isSolid(this.hero.posX, this.hero.posY, 12)) && (this.slots[4][0] != -111) && (this.hero.action != 4)) {
                    this.pendingAttack[0] = 0;
                    this.pendingAttack[1] = this.hero.posX;
                    this.pendingAttack[2] = this.hero.posY;
                    this.pendingAttack[3] = 3;
                    this.hero.action = 4;
                    setHeroAnim(this.hero.facing, this.hero.weapon, this.hero.action);
                } else if ((this.tileMap.isSolid(this.hero.posX, this.hero.posY + 16, 2)) && (this.hero.action == 50)) {
                    this.hero.side = 1;
                    this.hero.action = 0;
                    setHeroAnim(this.hero.facing, this.hero.weapon, 51);
                    for (int j = this.hero.posY + 16; this.tileMap.isSolid(this.hero.posX, j, 2); j += 16) {
                        this.scrollOffset -= 16;
                    }
                }
                break;
            case 2048:
            case 4096:
                //菜单
                this.pauseIndex = 0;
                // The hash key or a leftKeyCodes key opens the pause menu on its first entry.
                // keyAction is cleared because updatePauseMenu treats 4096 as select, and the same
                // press would otherwise pick Continue on the next tick.
                this.state = 5;
                this.keyAction = -1;
                break;
        }
        // These run on every play tick, whatever the key.
        collectItems();
        updateHazardWater();
        SpriteLoader.advanceAll();
    }

    /**
     * Picks the hero's animation index from facing, weapon 0 to 3 and action. Facing right (2):
     * idle and initial fall 0, walk 8, shoot 16, jump rise 24, landing 28, jump fall 32, each plus
     * the weapon number. Facing left adds 4 to idle, walk and shoot and 12 to the jump group, so
     * left, weapon 2, walking gives 14. Action 4 maps to 48 for every weapon. Rise, fall and
     * landing play once and the rest loop. Climbing (0) has no entry, so callers pass 51.
     */
    public final void setHeroAnim(int facing, int weapon, int action) {
        switch (facing) {
            case 1:
                switch (weapon) {
                    case 0:
                        switch (action) {
                            case 1:
                                this.hero.setAnimation(36, Sprite.MODE_ONCE, 1);
                                return;
                            case 2:
                                this.hero.setAnimation(44, Sprite.MODE_ONCE, -1);
                                return;
                            case 3:
                                this.hero.setAnimation(40, Sprite.MODE_ONCE, 1);
                                return;
                            case 4:
                                this.hero.setAnimation(48, Sprite.MODE_LOOP, -1);
                                return;
                            case 49:
                            case 50:
                                this.hero.setAnimation(4, Sprite.MODE_LOOP, -1);
                                return;
                            case 51:
                                this.hero.setAnimation(12, Sprite.MODE_LOOP, -1);
                                return;
                            case 52:
                                this.hero.setAnimation(20, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (action) {
                            case 1:
                                this.hero.setAnimation(37, Sprite.MODE_ONCE, 1);
                                return;
                            case 2:
                                this.hero.setAnimation(45, Sprite.MODE_ONCE, -1);
                                return;
                            case 3:
                                this.hero.setAnimation(41, Sprite.MODE_ONCE, 1);
                                return;
                            case 4:
                                this.hero.setAnimation(48, Sprite.MODE_LOOP, -1);
                                return;
                            case 49:
                            case 50:
                                this.hero.setAnimation(5, Sprite.MODE_LOOP, -1);
                                return;
                            case 51:
                                this.hero.setAnimation(13, Sprite.MODE_LOOP, -1);
                                return;
                            case 52:
                                this.hero.setAnimation(21, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (action) {
                            case 1:
                                this.hero.setAnimation(38, Sprite.MODE_ONCE, 1);
                                return;
                            case 2:
                                this.hero.setAnimation(46, Sprite.MODE_ONCE, -1);
                                return;
                            case 3:
                                this.hero.setAnimation(42, Sprite.MODE_ONCE, 1);
                                return;
                            case 4:
                                this.hero.setAnimation(48, Sprite.MODE_LOOP, -1);
                                return;
                            case 49:
                            case 50:
                                this.hero.setAnimation(6, Sprite.MODE_LOOP, -1);
                                return;
                            case 51:
                                this.hero.setAnimation(14, Sprite.MODE_LOOP, -1);
                                return;
                            case 52:
                                this.hero.setAnimation(22, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                return;
                        }
                    case 3:
                        switch (action) {
                            case 1:
                                this.hero.setAnimation(39, Sprite.MODE_ONCE, 1);
                                return;
                            case 2:
                                this.hero.setAnimation(47, Sprite.MODE_ONCE, -1);
                                return;
                            case 3:
                                this.hero.setAnimation(43, Sprite.MODE_ONCE, 1);
                                return;
                            case 4:
                                this.hero.setAnimation(48, Sprite.MODE_LOOP, -1);
                                return;
                            case 49:
                            case 50:
                                this.hero.setAnimation(7, Sprite.MODE_LOOP, -1);
                                return;
                            case 51:
                                this.hero.setAnimation(15, Sprite.MODE_LOOP, -1);
                                return;
                            case 52:
                                this.hero.setAnimation(23, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 2:
                switch (weapon) {
                    case 0:
                        switch (action) {
                            case 1:
                                this.hero.setAnimation(24, Sprite.MODE_ONCE, 1);
                                return;
                            case 2:
                                this.hero.setAnimation(32, Sprite.MODE_ONCE, -1);
                                return;
                            case 3:
                                this.hero.setAnimation(28, Sprite.MODE_ONCE, 1);
                                return;
                            case 4:
                                this.hero.setAnimation(48, Sprite.MODE_LOOP, -1);
                                return;
                            case 49:
                            case 50:
                                this.hero.setAnimation(0, Sprite.MODE_LOOP, -1);
                                return;
                            case 51:
                                this.hero.setAnimation(8, Sprite.MODE_LOOP, -1);
                                return;
                            case 52:
                                this.hero.setAnimation(16, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (action) {
                            case 1:
                                this.hero.setAnimation(25, Sprite.MODE_ONCE, 1);
                                return;
                            case 2:
                                this.hero.setAnimation(33, Sprite.MODE_ONCE, -1);
                                return;
                            case 3:
                                this.hero.setAnimation(29, Sprite.MODE_ONCE, 1);
                                return;
                            case 4:
                                this.hero.setAnimation(48, Sprite.MODE_LOOP, -1);
                                return;
                            case 49:
                            case 50:
                                this.hero.setAnimation(1, Sprite.MODE_LOOP, -1);
                                return;
                            case 51:
                                this.hero.setAnimation(9, Sprite.MODE_LOOP, -1);
                                return;
                            case 52:
                                this.hero.setAnimation(17, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (action) {
                            case 1:
                                this.hero.setAnimation(26, Sprite.MODE_ONCE, 1);
                                return;
                            case 2:
                                this.hero.setAnimation(34, Sprite.MODE_ONCE, -1);
                                return;
                            case 3:
                                this.hero.setAnimation(30, Sprite.MODE_ONCE, 1);
                                return;
                            case 4:
                                this.hero.setAnimation(48, Sprite.MODE_LOOP, -1);
                                return;
                            case 49:
                            case 50:
                                this.hero.setAnimation(2, Sprite.MODE_LOOP, -1);
                                return;
                            case 51:
                                this.hero.setAnimation(10, Sprite.MODE_LOOP, -1);
                                return;
                            case 52:
                                this.hero.setAnimation(18, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                return;
                        }
                    case 3:
                        switch (action) {
                            case 1:
                                this.hero.setAnimation(27, Sprite.MODE_ONCE, 1);
                                return;
                            case 2:
                                this.hero.setAnimation(35, Sprite.MODE_ONCE, -1);
                                return;
                            case 3:
                                this.hero.setAnimation(31, Sprite.MODE_ONCE, 1);
                                return;
                            case 4:
                                this.hero.setAnimation(48, Sprite.MODE_LOOP, -1);
                                return;
                            case 49:
                            case 50:
                                this.hero.setAnimation(3, Sprite.MODE_LOOP, -1);
                                return;
                            case 51:
                                this.hero.setAnimation(11, Sprite.MODE_LOOP, -1);
                                return;
                            case 52:
                                this.hero.setAnimation(19, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * On fire from the ending screen, builds the high score table, returns to the title and offers
     * the final score to the table.
     */
    public final void updateEndScreen() {
        switch (this.keyAction) {
            case 32:
            case 4096:
                switchState(26);
                // A negative score is offered as 0.
                if (this.score <= 0) {
                    this.score = 0;
                }
                // The title is set before the table covers the game, so hideNotify remembers it.
                HighScoreCanvas table = this.scoreScreen;
                // The table is kept in a local because switchState(1) calls resetLevel, which sets
                // scoreScreen to null.
                switchState(1);
                this.state = 1;
                table.showNewScore(this.initialScore, this.score);
                break;
        }
        this.keyAction = -1;
    }

    /**
     * After the 30-tick wait, fire continues: to the ending with frame 0 after the fifth level,
     * otherwise to the next level, which is built when updateState sees state 2. Sprite animations
     * keep advancing for the figures posed on this screen.
     */
    public final void updateScoreScreen() {
        if (this.resultDelay <= 0) {
            switch (this.keyAction) {
                case 32:
                case 4096:
                    if (this.level == 5) {
                        //游戏胜利
                        switchState(24);
                        this.endingIndex = 0;
                        this.state = 24;
                    } else {
                        switchState(2);
                        this.state = 2;
                    }
                    break;
            }
        }
        SpriteLoader.advanceAll();
        this.keyAction = -1;
    }

    /**
     * Fixed-rate loop. Each tick runs key handling, the state update and a synchronous repaint,
     * then sleeps for what is left of 80 ms. A tick that took 30 ms sleeps 50; one that took 80 ms
     * or more starts the next at once.
     */
    public final void run() {
        while (this.running) {
            this.frameStart = System.currentTimeMillis();
            this.tickCount += 1L;
            dispatchState();
            updateState();
            repaintNow();
            this.frameTime = (System.currentTimeMillis() - this.frameStart);
            if (this.frameTime < 80L) {
                try {
                    Thread.sleep(80L - this.frameTime);
                } catch (InterruptedException ignored) {
                }
            }
        }
        // Exit clears running, which ends the loop, and the midlet is then told it has been
        // destroyed.
        this.midlet.notifyDestroyed();
    }

    /**
     * Draws two fixed regions from enemySheet and itemSheet and a bar showing loadProgress out of
     * 100.
     */
    public final void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 208);
        drawRegion(g, this.enemySheet, 97, 72, 0, 0, 45, 32, 20);
        drawRegion(g, this.itemSheet, 107, 131, 64, 26, 25, 5, 20);
        drawBar(g, 16777215, 65280, 92, 122, 55, 5, 100, loadProgress);
    }

    /**
     * Shows only the selected title entry, at y 156, with arrows above and below it that move 3
     * pixels whenever the blink flips, every fifth tick. Continue is drawn in another colour when
     * there is no save.
     */
    public final void drawTitleMenu(Graphics g) {
        fillScreen(g, 0);
        drawRegion(g, this.logoImage, 0, 0, 0, 0, this.logoImage.getWidth(), this.logoImage.getHeight(), 20);
        g.setClip(0, 0, 240, 208);
        g.setColor(64883);
        switch (this.mainMenuItems[this.menuIndex]) {
            case 0:
                g.drawString("New Game", 120, 156, 17);
                break;
            case 1:
                if (this.savedLevel == -1) {
                    g.setColor(4880730);
                    g.drawString("Continue", 120, 156, 17);
                    g.setColor(64883);
                } else {
                    g.drawString("Continue", 120, 156, 17);
                }
                break;
            case 2:
                g.drawString("Help", 120, 156, 17);
                break;
            case 3:
                g.drawString("About", 120, 156, 17);
                break;
            case 4:
                g.drawString("Exit", 120, 156, 17);
                break;
            case 99:
                g.drawString("Setting", 120, 156, 17);
                break;
            case 101:
                g.drawString("Score", 120, 156, 17);
                break;
        }

        g.setClip(0, 0, 240, 208);
        if (this.tickCount % 5L == 0L) {
            this.blinkOn = (!this.blinkOn);
        }
        // i is the top of the lower arrow, 2 pixels below the text line, and l is its tip, 5
        // pixels lower; the upper arrow's tip is at y 149, above the text.
        int i = 156 + font.getHeight() + 2;  //2 行间距
        int l = 156 + this.font.getHeight() + 5 + 2;
        g.setClip(0, 0, 240, 208);
        g.setColor(16733440);
        if (this.blinkOn) {
            g.fillTriangle(120, 149, 115, 154, 125, 154);
            g.fillTriangle(115, i, 125, i, 120, l);
        } else {
            g.fillTriangle(120, 146, 115, 151, 125, 151);
            g.fillTriangle(115, i + 3, 125, i + 3, 120, l + 3);
        }
    }

    /**
     * Draws a white background with the current splash image centred on the play area.
     */
    public final void drawSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 208);
        drawRegion(g, this.splashImages[this.splashIndex], 120,
                104, 0, 0,
                this.splashImages[this.splashIndex].getWidth(),
                this.splashImages[this.splashIndex].getHeight(), 3);
        if (this.splashIndex == 1) {
            drawRegion(g, this.splashImages[3], 0, 0, 0, 0,
                    this.splashImages[3].getWidth(),
                    this.splashImages[3].getHeight(), 20);
        }
    }

    public final void drawTextPanel(Graphics g) {
        fillScreen(g, 0);
        g.setClip(0, 0, 240, 208);
        g.setColor(65280);
        this.textPanel.draw(g, this.pageIndex, offsetX,
                offsetY, 3);
    }

    public final void drawTextPanelFull(Graphics g) {
        g.setClip(0, 0, 240, 208);
        g.setColor(0);
        g.fillRect(0, 0, 240, 208);
        g.setColor(65280);
        this.textPanel.draw(g, this.pageIndex, offsetX,
                offsetY, 4);
    }

    public final void drawBriefingMenu(Graphics g) {
        fillScreen(g, 0);
        g.setColor(64883);
        int lineY;
        int top = lineY = (208 - (this.HelpMenuItems.length * this.font.getHeight() + (this.HelpMenuItems.length - 1) * 5)) / 2 + 5;
        for (int n = 0; n < this.HelpMenuItems.length; n++) {
            switch (this.HelpMenuItems[n]) {
                case 5:
                    g.drawString("Game Briefing", 120, lineY, 17);
                    break;
                case 6:
                    g.drawString("Game Guidance", 120, lineY, 17);
                    break;
                case 7:
                    g.drawString("Operation", 120, lineY, 17);
                    break;
                case 8:
                    g.drawString("Stuff", 120, lineY, 17);
                    break;
            }
            lineY += this.font.getHeight() + 5;
        }
        int j = 120 - this.font.stringWidth("Game Guidance") / 2 - 5;
        int arrowY = top + this.optionIndex * (this.font.getHeight() + 5) + this.font.getHeight() / 2;
        g.setClip(0, 0, 240, 208);
        g.setColor(16733440);
        g.fillTriangle(j, arrowY, j - 5, arrowY - 5, j - 5, arrowY + 5);
    }

    /**
     * Shows the level's map and HUD under a black band, with the text centred on baseline y 104.
     */
    public final void drawMissionComplete(Graphics g) {
        drawWorld(g, 0, 16);
        drawHud(g);
        g.setClip(0, 0, 240, 208);
        g.setColor(0);
        g.fillRect(0, 84, 240, 30);
        g.setColor(65280);
        g.drawString("Mission Completed", 120, 104, 65);
    }

    /**
     * The banner is centred at (120, 119), and the ending words frame is centred so its bottom
     * sits 10 pixels above the banner's top: centre y = 119 - bannerHeight / 2 - 10 - frameHeight
     * / 2. Row 0's height is used for both rows of endingFrames.
     */
    public final void drawEndScreen(Graphics g) {
        fillScreen(g, 0);
        drawRegion(g, this.endBanner, 120, 119, 0, 0,
                this.endBanner.getWidth(), this.endBanner.getHeight(), 3);
        drawFrame(g, this.endWords,
                120, 119 - this.endBanner.getHeight() / 2 - 10 - this.endingFrames[0][3] / 2,
                this.endingFrames[this.endingIndex], 3);
    }

    public final void fillScreen(Graphics g, int color) {
        g.setClip(0, 0, 240, 208);
        g.setColor(color);
        g.fillRect(0, 0, 240, 208);
    }

    /**
     * Draws the box frame at (x, y) and the value's digits on it, starting at x + 8.
     */
    public final void drawScoreBox(Graphics g, int x, int y, int value) {
        drawFrame(g, this.digitSheet, x, y, this.itemFrames[2], 20);
        drawDigits(g, x, y, value);
    }

    /**
     * Draws the decimal digits of value left to right, 8 pixels apart, starting at x + 8; 305 puts
     * 3, 0 and 5 at x + 8, x + 16 and x + 24.
     */
    public final void drawDigits(Graphics g, int x, int y, int value) {
        byte[] digits = digitsOf(value);
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] != -1) {
                x += 8;
                drawFrame(g, this.digitSheet, x,
                        y, this.digitFrames[digits[i]], 20);
            }
        }
    }

    /**
     * Level tally on a coloured background: the time beside the watch icon, plain blocks beside a
     * block frame, type 4 and type -1 kills beside the posed bat and helper, then type 3, type 5
     * and weapon-0 kills beside their own poses, and the total score at the bottom. The arrow
     * blinks once the wait is over.
     */
    public final void drawScoreScreen(Graphics g) {
        fillScreen(g, 6031637);
        drawRegion(g, this.watchIcon, 10, 20, 0, 0,
                this.watchIcon.getWidth(), this.watchIcon.getHeight(), 20);
        drawDigits(g, 10 + this.watchIcon.getWidth() + 10,
                27, this.statCounts[0]);
        drawFrame(g, this.digitSheet,
                60, 27, this.itemFrames[3], 20);
        drawFrame(g, this.enemySheet,
                125, 20, this.monsterFrames[2], 20);
        drawFrame(g, this.enemySheet, 125, 20 + this.monsterFrames[2][3], this.monsterFrames[0], 20);
        drawScoreBox(g, 125 + this.monsterFrames[2][2] + 10,
                27, this.statCounts[1]);
        // The template sprites are given the pose shown here by applyAnimFor and setHeroAnim, and
        // each draws one frame.
        applyAnimFor(4, 2, 50, this.bat);
        applyAnimFor(-1, 2, 51, this.helper);
        this.bat.drawFrame(15, 90, g);
        this.helper.drawFrame(35, 90, g);
        drawScoreBox(g, 55, 72, this.statCounts[2]);
        applyAnimFor(3, 2, 52, this.turtle);
        this.turtle.drawFrame(135, 90, g);
        drawScoreBox(g, 160, 72, this.statCounts[3]);
        applyAnimFor(5, 2, 52, this.trap);
        this.trap.drawFrame(21, 147, g);
        drawScoreBox(g, 47, 122, this.statCounts[4]);
        setHeroAnim(2, 0, 52);
        this.hero.drawFrame(135, 145, g);
        drawScoreBox(g, 160, 127, this.statCounts[5]);
        drawDigits(g, 105, 188, this.score);
        g.setClip(0, 0, 240, 208);
        if (this.resultDelay <= 0) {
            if (this.tickCount % 5L == 0L) {
                this.blinkOn = (!this.blinkOn);
            }
            if (this.blinkOn) {
                g.setClip(0, 0, 240, 208);
                g.setColor(16733440);
                g.fillTriangle(7, 206, 2, 201, 12, 201);
            }
        }
    }

    /**
     * Draws nothing until ready is set. Everything else is drawn into a 240-by-208 area moved 56
     * pixels down. Afterwards the 56-pixel bands above and below are filled, white during the
     * splash to match its background and black otherwise. States without a case draw only the
     * bands.
     */
    public final void paint(Graphics g) {
        g.setFont(this.font);
        if (this.ready) {
            g.setClip(0, 56, 240, 208);
            g.translate(0, 56);
            switch (this.state) {
                case 0:
                    drawSplash(g);
                    break;
                case 1:
                    drawTitleMenu(g);
                    break;
                case 2:
                    drawLoading(g);
                    break;
                case 3:
                case 25:
                    drawWorld(g, 0, 16);
                    drawSprites(g);
                    drawHud(g);
                    break;
                case 4:
                    drawBriefingMenu(g);
                    break;
                case 5:
                    drawPauseMenu(g);
                    break;
                case 20:
                case 21:
                    drawTextPanel(g);
                    break;
                case 22:
                    drawTextPanelFull(g);
                    break;
                case 23:
                    drawMissionComplete(g);
                    break;
                case 24:
                    drawEndScreen(g);
                    break;
                case 27:
                    drawScoreScreen(g);
                    break;
                case 104:
                    drawMusicMenu(g);
                    break;
                case 111:
                    fillScreen(g, 0);
                    g.setColor(65280);
                    g.drawString("press key 5", 120, 104,
                            65);
                    break;
            }

            g.translate(0, -56);
            if (this.state == 0) {
                g.setColor(16777215);
            } else {
                g.setColor(0);
            }
            g.setClip(0, 0, 240, 56);
            g.fillRect(0, 0, 240, 56);
            g.setClip(0, 0, 0, 320);
            g.fillRect(0, 0, 0, 320);
            g.setClip(240, 0, 0, 320);
            g.fillRect(240, 0, 0, 320);
            g.setClip(0, 264, 240,
                    56);
            g.fillRect(0, 264, 240, 56);
        }
    }

    /**
     * serviceRepaints blocks until the requested paint has run, so each tick, and each loading
     * step, is on screen before the game thread continues.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Only the newest key is kept; pressing a second key replaces the first.
     */
    public final void keyPressed(int keyCode) {
        this.keyAction = keyToAction(keyCode);
    }

    /**
     * Any release clears the action, even if another key is still held.
     */
    public final void keyReleased(int keyCode) {
        this.keyAction = -1;
    }

    /**
     * When the canvas returns, a paused game stays paused with the cursor reset and nothing
     * pending. Any other screen, once the splash is over, switches to the resume prompt (111).
     * Because hideNotify turns play into the pause state, an interrupted game comes back to the
     * pause menu.
     */
    public final void showNotify() {
        this.keyAction = -1;
        if (this.state == 5) {
            this.pauseIndex = 0;
            this.state = 5;
            this.resumeState = -1;
        } else if (this.started) {
            this.state = 111;
        }
    }

    /**
     * Records the current state for the resume prompt unless one is already pending, stops the
     * music, and turns play into the pause menu. If hidden during play, resumeState becomes 3 and
     * state 5; showNotify then keeps the pause menu and drops the pending 3.
     */
    public final void hideNotify() {
        this.keyAction = -1;
        if (this.resumeState == -1) {
            this.resumeState = this.state;
        }
        SoundStat(false);
        if (this.state == 3) {
            this.pauseIndex = 0;
            this.state = 5;
        }
    }

    /**
     * The unsigned shift makes the random value non-negative, so the result lies between the two
     * ends inclusive, given in either order. randomRange(0, 99) gives 0 to 99.
     */
    public static final int randomRange(int min, int max) {
        return (random.nextInt() >>> 1) % (Math.abs(max - min) + 1) + Math.min(min, max);
    }

    /**
     * Maps a key to one action bit, and the first match wins. Digit keys use their standard codes
     * ('0' is 48 up to '9' at 57, '*' is 42, '#' is 35). The game actions UP, LEFT, FIRE, RIGHT
     * and DOWN share bits 4, 16, 32, 64 and 256 with keys 2, 4, 5, 6 and 8. The leftKeyCodes and
     * rightKeyCodes codes are checked last, and anything else gives -1.
     */
    public final short keyToAction(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == 48) {
            return 1;
        }
        if (keyCode == 49) {
            return 2;
        }
        if ((keyCode == 50) || (action == 1)) {
            return 4;
        }
        if (keyCode == 51) {
            return 8;
        }
        if ((keyCode == 52) || (action == 2)) {
            return 16;
        }
        if ((keyCode == 53) || (action == 8)) {
            return 32;
        }
        if ((keyCode == 54) || (action == 5)) {
            return 64;
        }
        if (keyCode == 55) {
            return 128;
        }
        if ((keyCode == 56) || (action == 6)) {
            return 256;
        }
        if (keyCode == 57) {
            return 512;
        }
        if (keyCode == 42) {
            return 1024;
        }
        if (keyCode == 35) {
            return 2048;
        }
        for (int j = 0; j < leftKeyCodes.length; j++) {
            if (keyCode == leftKeyCodes[j]) {
                return 4096;
            }
        }
        for (int j = 0; j < rightKeyCodes.length; j++) {
            if (keyCode == rightKeyCodes[j]) {
                return 8192;
            }
        }
        return -1;
    }

    /**
     * Reads a table: a count byte, then for each entry one skipped byte and four shorts read by
     * SpriteLoader.readShort. On a failure it returns null, or a partly filled table if the
     * failure comes after the allocation. The count is a signed byte, so there are at most 127
     * entries.
     */
    public final short[][] loadFrames(String path) {
        short[][] frames = null;
        try {
            DataInputStream in;
            byte count = (in = new DataInputStream(
                    getClass().getResourceAsStream(path))).readByte();
            frames = new short[count][4];
            for (int i = 0; i < count; i++) {
                in.readByte();
                for (int k = 0; k < 4; k++) {
                    frames[i][k] = SpriteLoader.readShort(in);
                }
            }
            in.close();
        } catch (Exception ignored) {
        }
        return frames;
    }

    /**
     * Any facing other than 1 gives 1.
     */
    public final byte oppositeFacing(byte facing) {
        if (facing == 1) {
            return 2;
        }
        return 1;
    }

    // scans up to range/16 tiles in the facing direction for the hero on the same layer
    public final boolean canSeeHero(int X, int Y, byte facing, byte layer, byte range) {
        if (layer != this.hero.side) {
            return false;
        }
        switch (facing) {
            case 1:
                if (this.hero.posX > X) {
                    return false;
                }
                break;
            case 2:
                if (this.hero.posX < X) {
                    return false;
                }
                break;
        }
        int steps = range / 16;
        int i = X;
        int k = Y - 25;
        for (int m = 0; m < steps; m++) {
            if ((this.tileMap.isSolid(i, k, layer))
                    || (hitsBlock(i, i + 10, k, k, layer))) {
                return false;
            }
            switch (facing) {
                case 1:
                    if ((i < this.hero.posX) && (k < this.hero.posY) && (k > this.hero.posY - 30)) {
                        return true;
                    }
                    i -= 16;
                    break;
                case 2:
                    if ((i > this.hero.posX) && (k < this.hero.posY) && (k > this.hero.posY - 30)) {
                        return true;
                    }
                    i += 16;
                    break;
            }
        }
        return false;
    }

    /**
     * Splits value into decimal digits in a 32-entry array padded with -1, which the drawing code
     * skips: 305 gives 3, 0, 5 and then -1s.
     */
    public final byte[] digitsOf(int value) {
        char[] chars = Integer.toString(value).toCharArray();
        byte[] digits = new byte[32];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = -1;
        }
        for (int i = 0; i < chars.length; i++) {
            digits[i] = ((byte) (chars[i] - '0'));
        }
        return digits;
    }

    /**
     * True when the box overlaps a 16-by-16 block on the same side. Callers often pass y1 equal to
     * y2, a zero-height line, which counts when it lies strictly inside a block's rows.
     */
    public final boolean hitsBlock(int x1, int x2, int y1, int y2, byte side) {
        for (int i = 0; i < this.blocks.size(); i++) {
            Projectile block;
            if ((side == (block = (Projectile) this.blocks.elementAt(
                    i)).side) && (rectOverlap(x1, x2, y1, y2, block.x,
                    block.x + 16, block.y, block.y + 16))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the width-by-height region at (srcX, srcY) of image by clipping to the destination and
     * drawing the whole image shifted back by the source offset. Anchor 20 (TOP | LEFT) puts the
     * region's corner at (x, y), anchor 3 (HCENTER | VCENTER) centres it there, and other anchors
     * draw nothing. The clip is left set. For example, srcX 32 at x 100 draws the image at x 68
     * inside a clip starting at 100.
     */
    public static final void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        switch (anchor) {
            case 3:
                g.setClip(x - width / 2, y - height / 2, width, height);
                g.drawImage(image, x - width / 2 - srcX, y - height / 2 - srcY, 20);
                break;
            case 20:
                g.setClip(x, y, width, height);
                g.drawImage(image, x - srcX, y - srcY, anchor);
                break;
        }
    }

    /**
     * Draws one frame row, {srcX, srcY, width, height}, from a frame table.
     */
    public static final void drawFrame(Graphics g, Image image, int x, int y, short[] frame, int anchor) {
        drawRegion(g, image, x, y, frame[0], frame[1], frame[2], frame[3], anchor);
    }

    /**
     * Left selects ON and right selects OFF, and the back key returns to the screen recorded in
     * settingOpenedFrom.
     */
    public final void drawMusicMenu(Graphics g) {
        fillScreen(g, 0);
        g.setColor(64883);
        // Anchor 24 (TOP | RIGHT) ends 'Music' at x 115. 'ON', '/' and 'OFF' follow from x 125,
        // spaced by the font's string widths. The active choice uses the menu colour and the other
        // uses the colour drawTitleMenu gives an unavailable Continue.
        g.drawString("Music", 115, 30, 24);
        g.drawString("/", 125 + this.font.stringWidth("ON "), 30, 20);
        int onColor;
        int offColor;
        if (this.soundon) {
            onColor = 64883;
            offColor = 4880730;
        } else {
            onColor = 4880730;
            offColor = 64883;
        }
        g.setColor(onColor);
        g.drawString("ON", 125, 30, 20);
        g.setColor(offColor);
        g.drawString("OFF", 125 + this.font.stringWidth("ON / "), 30, 20);
    }

    /**
     * A key that matches the current setting does nothing, so SoundStat runs only when the setting
     * flips; keyAction is reset afterwards, so a held key acts once.
     */
    public final void updateMusicMenu() {
        switch (this.keyAction) {
            case 16:
                if (!this.soundon) {
                    this.soundon = true;
                    SoundStat(this.soundon);
                }
                break;
            case 64:
                if (this.soundon) {
                    this.soundon = false;
                    SoundStat(this.soundon);
                }
                break;
            case 8192:
                if (this.settingOpenedFrom == 0) {
                    this.state = 1;
                } else {
                    this.state = 5;
                }
                break;
        }
        this.keyAction = -1;
    }

    /**
     * Routes the tick's key to the handler for the current state. States 0, 2 and 25 have no
     * handler, so a key pressed in them stays in keyAction until it is released or a later handler
     * uses it.
     */
    public final void dispatchState() {
        switch (this.state) {
            case 1:
                updateTitleMenu();
                break;
            case 3:
                updateGameplay();
                break;
            case 4:
                updateHelpMenu();
                break;
            case 5:
                updatePauseMenu();
                break;
            case 20:
                updateAboutText();
                break;
            case 21:
                updateHelpText();
                break;
            case 22:
                updateIntro();
                break;
            case 23:
                saveProgress();
                break;
            case 24:
                updateEndScreen();
                break;
            case 27:
                updateScoreScreen();
                break;
            case 104:
                updateMusicMenu();
                break;
            case 111:
                // Resume prompt: fire or a leftKeyCodes key restores the state saved by
                // hideNotify, if there is one, and restarts the music subject to the setting.
                switch (this.keyAction) {
                    case 32:
                    case 4096:
                        if (this.resumeState != -1) {
                            this.state = this.resumeState;
                            this.resumeState = -1;
                        }
                        SoundStat(true);
                        break;
                }
                this.keyAction = -1;
                break;
        }
    }

    /**
     * Goal codes: 1 is met when the hero's x is within 16 pixels of the map's right edge, 2 when
     * no type-3 enemy is left, and 4 when no switch is left. Any other code returns false.
     */
    public final boolean checkLevelGoal(byte goal) {
        switch (goal) {
            case 1:
                if (this.hero.posX >= this.tileMap.widthOf(this.tileMap.currentMap) - 16) {
                    return true;
                }
                break;
            case 2:
                if (this.turtleCount == 0) {
                    return true;
                }
                break;
            case 4:
                if (this.goalCount == 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Maps an effect key to an animation index of the copied sprite, held on its last frame with
     * MODE_HOLD. Keys 1 to 4 are the impact effects used by updateProjectiles and updateBlocks, 50
     * to 55 are the death effects chosen by enemy type and facing, and 100 is the trap's shot
     * effect. Unknown keys leave the animation unchanged.
     */
    public final void applyAnim(int key, Sprite sprite) {
        switch (key) {
            case 1:
                sprite.setAnimation(0, Sprite.MODE_HOLD, 1);
                break;
            case 2:
                sprite.setAnimation(1, Sprite.MODE_HOLD, 1);
                break;
            case 3:
                sprite.setAnimation(3, Sprite.MODE_HOLD, 1);
                break;
            case 4:
                sprite.setAnimation(2, Sprite.MODE_HOLD, 1);
                break;
            case 50:
                sprite.setAnimation(7, Sprite.MODE_HOLD, 1);
                break;
            case 51:
                sprite.setAnimation(6, Sprite.MODE_HOLD, 1);
                break;
            case 52:
                sprite.setAnimation(20, Sprite.MODE_HOLD, 1);
                break;
            case 53:
                sprite.setAnimation(19, Sprite.MODE_HOLD, 1);
                break;
            case 54:
                sprite.setAnimation(18, Sprite.MODE_HOLD, 1);
                break;
            case 55:
                sprite.setAnimation(17, Sprite.MODE_HOLD, 1);
                break;
            case 56:
                sprite.setAnimation(56, Sprite.MODE_HOLD, 1);
                break;
            case 57:
                sprite.setAnimation(55, Sprite.MODE_HOLD, 1);
                break;
            case 100:
                sprite.setAnimation(0, Sprite.MODE_HOLD, 1);
                break;
        }
    }

    /**
     * Picks an enemy animation from type, facing (1 left, 2 right) and action. Type -1 also maps
     * the falling action 49 to idle, type 4 has a rest pose for 99, and types 3 and 4 leave 49
     * unchanged. Type 5 uses one animation per facing for every action and resets frameIndex
     * except during attack (52), so the frames 3 and 4 that updateEnemies fires and re-rolls on
     * can be reached.
     */
    public final void applyAnimFor(int type, int facing, int action, Sprite sprite) {
        switch (type) {
            case -1:
                switch (facing) {
                    case 1:
                        switch (action) {
                            case 49:
                            case 50:
                                sprite.setAnimation(1, Sprite.MODE_LOOP, -1);
                                return;
                            case 51:
                                sprite.setAnimation(3, Sprite.MODE_LOOP, -1);
                                return;
                            case 52:
                                sprite.setAnimation(5, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (action) {
                            case 49:
                            case 50:
                                sprite.setAnimation(0, Sprite.MODE_LOOP, -1);
                                return;
                            case 51:
                                sprite.setAnimation(2, Sprite.MODE_LOOP, -1);
                                return;
                            case 52:
                                sprite.setAnimation(4, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 3:
                switch (facing) {
                    case 1:
                        switch (action) {
                            case 50:
                                sprite.setAnimation(2, Sprite.MODE_LOOP, -1);
                                return;
                            case 51:
                                sprite.setAnimation(5, Sprite.MODE_LOOP, -1);
                                return;
                            case 52:
                                sprite.setAnimation(3, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (action) {
                            case 50:
                                sprite.setAnimation(0, Sprite.MODE_LOOP, -1);
                                return;
                            case 51:
                                sprite.setAnimation(4, Sprite.MODE_LOOP, -1);
                                return;
                            case 52:
                                sprite.setAnimation(1, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 4:
                switch (facing) {
                    case 1:
                        switch (action) {
                            case 50:
                                sprite.setAnimation(5, Sprite.MODE_LOOP, -1);
                                return;
                            case 51:
                                sprite.setAnimation(3, Sprite.MODE_LOOP, -1);
                                return;
                            case 52:
                                sprite.setAnimation(7, Sprite.MODE_LOOP, -1);
                                return;
                            case 99:
                                sprite.setAnimation(1, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (action) {
                            case 50:
                                sprite.setAnimation(4, Sprite.MODE_LOOP, -1);
                                return;
                            case 51:
                                sprite.setAnimation(2, Sprite.MODE_LOOP, -1);
                                return;
                            case 52:
                                sprite.setAnimation(6, Sprite.MODE_LOOP, -1);
                                return;
                            case 99:
                                sprite.setAnimation(0, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 5:
                switch (facing) {
                    case 1:
                        switch (action) {
                            case 50:
                                sprite.setAnimation(1, Sprite.MODE_LOOP, -1);
                                sprite.frameIndex = 0;
                                return;
                            case 52:
                                sprite.setAnimation(1, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                sprite.setAnimation(1, Sprite.MODE_LOOP, -1);
                                sprite.frameIndex = 0;
                                return;
                        }
                    case 2:
                        switch (action) {
                            case 50:
                                sprite.setAnimation(4, Sprite.MODE_LOOP, -1);
                                sprite.frameIndex = 0;
                                return;
                            case 52:
                                sprite.setAnimation(4, Sprite.MODE_LOOP, -1);
                                return;
                            default:
                                sprite.setAnimation(4, Sprite.MODE_LOOP, -1);
                                sprite.frameIndex = 0;
                                return;
                        }
                    default:
                        return;
                }
            default:
                break;
        }
    }
}
