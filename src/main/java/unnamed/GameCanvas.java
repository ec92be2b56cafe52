/*
 * Holds the state of the game screen as one MIDP Canvas: scalar fields for cursor, camera, fade,
 * dialog and battle progress, fixed-size pools of actors, bullets, effects and props, image slots
 * grouped by use, and tables of colours, Chinese UI strings and map rows. Fields marked static are
 * shared by every instance and last as long as the class is loaded, while the rest belong to a
 * single canvas. Arrays with an initializer are created when the canvas is constructed; arrays
 * declared without one stay null until something assigns them.
 */
package unnamed;
import act_02.Twin;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主画布。
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * In the pause menu, 4 means no row is open. Confirming a row copies menuCursor (0 to 3) into
     * this field, and each branch sets it back to 4 on exit.
     */
    private byte openMenuRow = 4;

    /**
     * Nine slots, all starting at -1; being static, every canvas reads and writes the same array.
     */
    public static byte[] slotStates = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Cleared by resetRunProgress. chooseAction compares it with 1 and 2 to decide whether to disable
     * mapNpcs[0].
     */
    public static int chapterIndex = 0;
    /**
     * Logical code of the most recent press, or 0. keyReleased clears it, and handleInput calls
     * keyReleased(0) at its end so a press is acted on once.
     */
    public static int pressedKey;
    /**
     * Mask of the logical keys held down: keyPressed ORs a key in and keyReleased clears it.
     */
    public static int heldKeys;
    /**
     * Unmapped device key code from the last press. pauseGame zeroes it, and keyReleased zeroes it
     * once pressCount has gone negative.
     */
    public static int rawKey;
    /**
     * One progress counter per skill row, indexed by itemCursor (0 to 5).
     */
    public int[] skillProgress = new int[6];

    /**
     * Six pairs whose first byte equals the row index 0 to 5 and whose second byte starts at 0,
     * the same count as the six entries of skillProgress.
     */
    public static byte[][] skillLevels = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}};
    /**
     * Four ints passed to Sprite.rectsOverlap as the rectangle the roaming camera must not touch.
     */
    private int[] freeCamGoal = new int[4];
    /**
     * Ten rows of three ints each, all zero until written.
     */
    public int[][] drawOrder = new int[10][3];
    /**
     * Holds the number of filled draw-order rows, as written by sortDrawOrder.
     */
    public int drawRowCount;
    private int cameraBase;
    public int activeCount;
    /**
     * Remembers the title menu cursor while states 4 to 7 are shown, so returning to state 3
     * restores the same entry.
     */
    private int titleMenuCursor;
    /**
     * Offset from cameraBase that eases 4 px per frame toward its target while cameraFollowing is
     * set. updateCamera clears the flag once the target is reached.
     */
    public int pixelOffsetX;

    private int targetX;
    private int targetY;

    private int pendingAction;
    /**
     * Set to 64 when the loading bar fills while screenMode is 1, and to 10 otherwise.
     */
    private int loadPhase;
    /**
     * Every setState except state 16 resets it to 0, so leaveDialogScene waits until its eleventh call
     * before acting. State 15 presets it to 9, which shortens the wait to two calls.
     */
    private int stateTicks;
    /**
     * Accumulates the panel's opening half-width in steps of 8, and stops once it is within 8 of
     * the border image width. Nothing here resets it, so the opening plays only while it is below
     * that limit.
     */
    private int sharedAnimTicks;
    public int parallaxBaseY;
    /**
     * Shared tick count for both speed-ramp zones of the auto-scroll. It is reset only by
     * resetCamera.
     */
    private int autoScrollTicks;
    /**
     * Step counter for the list page arrows. Through the code in drawListPage it produces the
     * offsets 0, 1, 2, 0 and then repeats.
     */
    public int animTick;

    public int cameraX;
    public int cameraY;
    /**
     * The camera position before the last updateCamera; scripts test whether the camera passed a
     * target between the two.
     */
    public int lastCameraX;
    public int lastCameraY;
    public int tabCursor;
    public int menuCursor;
    /**
     * Frame index into EffectsRenderer.flashColors for the colour-cycling flash in drawBackdropFlash.
     */
    public int tick;
    public int introTimer = 0;
    /**
     * Threshold that introFlashTicks must exceed before setIntroPhase applies a phase directly.
     */
    public int fadeSteps = 15;

    public boolean paused;
    public int introFlashTicks = 0;

    private short dialogLineIndex;
    /**
     * Countdown index into the horizontal shake row chosen by startShake. Any value below zero
     * means no horizontal shake is running.
     */
    public short shakeIndexX = -1;
    /**
     * Countdown index into the vertical shake row chosen by startShake. -1 means idle.
     */
    public short shakeIndexY = -1;
    /**
     * Horizontal lead of the camera in pixels, kept by updateCamera. With facing 1 the followed
     * actor sits at 240 - cameraLead from the left edge; otherwise it sits at cameraLead.
     */
    private short cameraLead;
    /**
     * Starts at 320, the same figure as the width of frameBuffer's 320-by-240 area.
     */
    private short creditsY = 320;
    private short creditsSpeed = 2;
    /**
     * Last reveal end index saved by revealDialogText, which it reuses once hidden latches.
     */
    private short savedLength;

    /**
     * These three statics start at -1 rather than 0, so 0 is not their unset value.
     */
    public static short zoneLeftBound = -1;
    public static short zoneRightBound = -1;
    public static short zoneWallY = -1;
    /**
     * The five arrays below are filled slot by slot by initRollMap, one slot per backdrop image.
     */
    public short screenWidth;
    public short screenHeight;
    public short[] layerSpacing;
    public short[] layerDrawX;
    public short[] layerY;
    public short[] layerScroll;
    public short[] layerPins;
    public byte[] layerAutoFlags;
    public short[] cellMetaIds;
    public short rollMapRow;
    public short spawnedCount;
    public short mapRows; // 地图行数
    public short mapCols; // 地图列数

    public byte portraitIndex;
    public byte extraByte;
    public byte portraitSide;
    public String dialogText = null;
    /**
     * Row of EffectsRenderer.scrollStepsX used by applyShakeStep; shakeRowY selects the row of
     * scrollStepsY in the same way.
     */
    private byte shakeRowX;
    private byte shakeRowY;
    private byte pendingSelection = -1;
    private byte pendingTarget = -1;
    private byte queuedStateArg;
    private byte queuedState;
    /**
     * pauseGame copies playScene here and screenMode into pausedScreenMode before it switches to state 16.
     */
    private byte pausedSubState = 0;
    //暂存状态
    private byte pausedScreenMode = 0;
    /**
     * Size of the enemies pool that initActors builds.
     */
    private byte enemyPoolSize = 8;
    private byte menuTabMode;
    /**
     * Holds the argument of the last setState(18, arg) call.
     */
    private byte loaderTask;
    public static byte tempByte;
    public static byte heldByte;
    public static byte activeZone;
    /**
     * Set by EventHandler.openZone from the battle zone's battleZones row: the battleWaves wave that
     * the zone spawns and that row's wave parameter.
     */
    public static byte waveIndex;
    public static byte waveParam;
    public byte[][] overlayPairs;
    public byte[] tileSheetCells;
    public byte[] metaTiles;
    public byte[] layerSpeeds;
    /**
     * Element 0 is passed to drawRoomFlash; element 3 is set to 1 by startCutscene.
     */
    public byte[] fadeFlags = new byte[4];
    /**
     * changeScene(4) hands this value to player.setAction, so it should hold a valid action by
     * then.
     */
    public byte lastAction = -1;

    public byte pendingMapId = -1;

    /**
     * Static and starting at -1, so all canvases share one value of it.
     */
    public static byte gameState = -1;
    /**
     * Indexes GameLoader.spawnPoints in initPlayer; with the initial -1 that lookup throws, and
     * initPlayer's catch only prints the error.
     */
    public byte spawnCellIndex = -1;
    public byte playScene;

    public byte tileSheetCols;
    /**
     * State last passed to setState; handleInput dispatches on it. The value 16 means paused,
     * which also stops pauseGame from saving again.
     */
    public byte screenMode;
    /**
     * Scene selector for drawCutscene, where values 0 to 4 choose a phase and any other value draws
     * only the skip label.
     */
    public byte introPhase = -1;
    public byte charWidth;
    public byte lineHeight;

    public byte soundAskCursor;
    public byte potionCursor;

    private boolean linkOpened = false;
    public boolean cameraFollowing = false;
    public boolean changed = false;
    private boolean needsRedraw = true;
    /**
     * Freezes the battle step (all but the effects) while set.
     */
    public boolean animating = false;
    public static boolean cameraHeld;
    public static boolean musicPlaying;
    public static boolean loadFinished;
    public boolean musicOn = false;
    public boolean isMenuOpen = false;
    public boolean fadeBarsClosing;
    public boolean isSaving = false;
    public boolean continueFromSave = false;
    private static Font font;
    /**
     * A static reference to one canvas; it is null until some code assigns it.
     */
    public static GameCanvas instance;
    /**
     * Built by initActors in a fixed order: matching placedActorRows enemies, all trackEnemies enemies, then
     * hero as the last entry.
     */
    public Actor[] actors;
    //所有人物和怪物的总和
    public Actor player;
    public Actor camera;
    public PlayerActor hero;
    public PlayerActor[] pets;
    /**
     * Pool of enemyPoolSize blank Enemy objects, created only when GameLoader.battleWaves exists.
     */
    public Enemy[] enemies;
    public DemoNpc[] mapNpcs;
    public EffectsRenderer effectsRenderer;
    public EventHandler eventHandler;
    public GameLoader gameLoader;
    /**
     * Fixed pool sizes: 20 effect slots, 10 and 40 bullet slots, and later 20 more effect slots;
     * the elements stay null until filled, so readers must check each entry.
     */
    public Effects[] effects = new Effects[20];
    /**
     * This pool and enemyBullets are both refilled with new Bullet objects by resetBulletPools.
     */
    public Bullet[] bullets = new Bullet[10];
    public Bullet[] enemyBullets = new Bullet[40];
    public Prop[] coins;
    public Prop[] candles;
    public Prop[] keys;
    public Prop[] mountProps;
    public MovingSprite[] tiledPlatforms;
    public MovingSprite[] movingPlatforms;
    public Monster[] mapTraps;
    public Effect[] killDrops = new Effect[20];
    public SlotScreen slotMachine;
    public UpgradeScene currentMenu;
    public Effect[] sceneItems;
    public Image[] titleImages = new Image[2];
    public Image[] worldMapImages = new Image[4];
    public Image[] iconImages = new Image[5];
    public Image[] bgImages = new Image[2];
    public Image[] menuImages = new Image[9];
    public Image[] logoImage = new Image[1];
    /**
     * The largest image table, with 122 slots; the other image arrays hold between 1 and 49 slots,
     * and backdropImages has no fixed size until it is assigned.
     */
    public Image[] monsterImages = new Image[122];
    public Image[] itemImages = new Image[11];
    public Image[] skillImages = new Image[5];
    public Image[] effectImages = new Image[16];
    public Image[] cursorImages = new Image[2];
    public Image[] tileImages = new Image[49];
    public Image[] armImages = new Image[18];
    public Image[] frameImages = new Image[2];
    public Image[] backdropImages;
    public Image[] buttonImages = new Image[2];
    public Image[] numberImages = new Image[3];
    public Image backImage;
    public boolean tabLeftPressed;
    public boolean tabRightPressed;
    /**
     * Fourteen colours in 0xRRGGBB form with no alpha byte; entries 4 and 5 are equal, as are
     * entries 11 to 13.
     */
    public static final int[] speakerNameColors = {
        0x99ccff, 0xff6600, 0x808000, 0xccffcc,
        0xff99cc, 0xff99cc, 0x1fefde, 0xde9883,
        0x3366ff, 0x800000, 0xffff33, 0xd68b58,
        0xd68b58, 0xd68b58
    };

    /**
     * Twelve red-only colours: red climbs 0x2F, 0x47, 0x5F, 0x77 in steps of 0x18, jumps to 0xDF,
     * falls back down to 0x2F, and the table ends in 0, which is black.
     */
    public static final int[] redFadeColors = {
        0x2F0000, 0x470000, 0x5F0000, 0x770000, 0xDF0000, 0xC70000, 0xAF0000,
        0x770000, 0x5F0000, 0x470000, 0x2F0000, 0
    };
    /**
     * Fifteen speaker names, each ending in a colon; unlike the tables below it this one is not
     * final, so the array reference can be replaced at run time.
     */
    public static String[] labels = {
        "陆 子 晨：", "金莲花：", "道法天尊：", "金     豹：",
        "大师兄：", "地狱判官：", "护法将军：", "地狱尊者：",
        "震世将军：", "游戏师：", "刀步快:", "衫布川:",
        "羽燕仙姑：", "陆景天:", "宠物商人："
    };
    /**
     * The first two entries are prompts (enter the tutorial level, return to the main screen),
     * followed by yes, no, confirm and cancel, and then two reward messages.
     */
    public static final String[] dialogLabels = {
        "是否进入教学关？", "是否返回主界面？",
        "是", "否", "确定", "取消",
        "获得小游戏的入场券", "获得新的宠物！"
    };
    /**
     * Four headings: game description, controls, character introductions and about.
     */
    public static final String[] helpHeadings = {
        "游戏描述", "操作说明", "人物介绍", "关于内容"
    };
    /**
     * Index 0 reads music on and index 1 music off.
     */
    public static final String[] musicOptions = {"音乐开启", "音乐关闭"};
    public static final String[] weaponLabels = {"落霞剑", "青锋弓"};
    /**
     * Read with fixed indices 0 to 2 for the staged prompts and 4 + orbIndex for the result
     * notice, so the array must be long enough to cover those.
     */
    public static final String[] dialogTexts = {
        "请与刀步快对话", "请与游戏师对话", "请在地图左下角按5键可以出城",
        "请用武器连续攻击机关", "降罚,回春属性已开启", "福咒,普度属性已开启",
        "放逐,天佑属性已开启"
    };
    /**
     * Some entries are fragments built into one line, e.g. entry 1 + "5" + entry 2 reads "raised
     * to level 5".
     */
    public static final String[] resultTexts = {
        "级别已升满", "已升至", "级", "再次挑战", "退出游戏",
        "地图", "选择了该宠物", "人物等级提升至", "新复活点开启", "获得宠物食物"
    };
    public static boolean debugEnabled;
    /**
     * Each entry starts with a two-letter code that readDialogEntry strips off; entries need at least
     * two characters.
     */
    public static String[] dialogLines;
    public static String dialogEntry;

    /**
     * Nine rows of exactly 25 shorts each, so any column from 0 to 24 is valid in every row; -1
     * shows up only in columns 15 to 24.
     */
    public static final short[][] mapData = {
        {0, 48, 126, 162, 262, 0, 2, 1, 1, 2, 0, 0, 0, 0, 125, -1, 0, 0, 0, 0, -1, 0, 0, 0, -1},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0},
        {128, 150, 88, 40, 0, 0, 2, 3, 2, 1, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, -1, -1, -1},
        {0, 55, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 128, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 55, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 87, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, -1, -1, -1},
        {0, 72, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1},
        {178, 138, 90, 50, 140, 0, 3, 2, 1, 2, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, -1, -1, -1, 0}
    };

    public int pressCount;

    public static boolean debugTiles;
    private byte evtIdx;
    public byte talkingNpcForm = 0;
    private byte eventParam;
    private boolean eventPending = false;
    private boolean eventHandled = false;

    public byte modeFlag;
    public boolean inputReceived;
    public boolean inputHandled;
    public int cursorX;
    public int cursorY;
    public int itemCursor = 0;

    public int debugStep;
    /**
     * Current level for each of the armament rows. It is capped at 4, so each costTable row needs
     * five entries.
     */
    public int[] levelIndices = new int[4];
    public boolean fireHeld = false;

    public static boolean hpFullNotice;
    public static boolean mpFullNotice;

    public int animFrame;
    public int demoEndFrame;
    /**
     * Used as the auto-scroll speed in pixels per frame, from 2 to 10. It is static, so it
     * persists between canvases.
     */
    public static byte autoScrollSpeed;
    public static boolean inputLocked;
    /**
     * Read only by updateAutoScroll: entry 0 is the camera x where the fixed 2 px scroll ends, and
     * entry 1 is where the speed cap rises from 6 to 10.
     */
    public static final short[] autoScrollMarks = {432, 1744};
    public int pointX;
    public int pointY;
    public boolean pointActive;
    public boolean pointReached;

    /**
     * One int per pixel of a 320-by-240 area, 76,800 entries or about 300 KB, allocated once when
     * the class loads because the field is static.
     */
    public static int[] frameBuffer = new int[320 * 240];

    public byte stepIndex;
    private int[] stepValues;
    public int stepX;
    public int stepY;
    public static int stepCount;
    /**
     * dirDx has nine entries running -2 up to 2 and back down, while dirDy has only four, so an
     * index shared between them must stay within 0 to 3.
     */
    public static final byte[] dirDx = {-2, -1, 0, 1, 2, 1, 0, -1, -2};
    public static final byte[] dirDy = {0, 1, 2, 1};
    /**
     * Shared by drawNotice cases 4 and 9: both raise their floating text by this many pixels and
     * clear it when it reaches 50. Only one of the two messages should run at a time.
     */
    public static int floatTextRise;
    /**
     * Shared blink counter: its parity switches the floating text between red and white each
     * frame. It is reset when a timed message ends.
     */
    public static int floatTextBlink;
    public static byte[] progress = new byte[3];

    public byte orbIndex;
    public String[] orbNoticeTexts;
    /**
     * Combo value seen on the previous frame. drawLinkAttack compares against it to count frames
     * in which the combo did not grow.
     */
    private int lastLinkCombo;
    private int idleTicks;
    private byte eventStep;
    /**
     * Combo count drawn at the top of the screen. Zero hides the display, and drawLinkAttack sets
     * it back to zero after 15 frames without change.
     */
    public int linkCombo;
    public Effect[] effects3;
    public short[][] skillArrowTable;
    public int animFrame2;
    public int[] encounterWeights;
    public String[][] skillNames;
    public String[][] armamentNames;
    public int[][] costTable;
    public int[] eventTimes;
    public PlayerActor menuHeroSprite;
    public PlayerActor equipHeroSprite;
    public String[] potionLabels;
    /**
     * Current half-width of the opening panel, copied from the animation step. drawTitleBanner and
     * drawAnimatedPanel draw content only when it has reached the full border width.
     */
    private int panelHalfWidth;
    public int portraitBandHeight;
    /**
     * Frame counter that lets paintOverlay advance the timer only once every ten frames after the
     * timer reaches 84.
     */
    public int loadBarSlowTicks;
    public byte loadingTipIndex;
    /**
     * Number of list items per page. It is used as a divisor and a multiplier in the list code, so
     * a zero value throws in drawListPage.
     */
    private int listPageSize = 2;
    /**
     * updateIntroWait leaves the first zone once this count passes 10.
     */
    public static int introCounter;
    /**
     * These final arrays have no initializer, so the Java language requires every constructor to
     * assign each of them exactly once.
     */
    private final byte[] animTable;
    /**
     * Each row is a run of four-value groups, with one, two or three groups per row; rows of
     * different length must not be read past their own end.
     */
    private final short[][] rollLogoFrames;
    /**
     * Eight rows of four shorts whose first two values are always 0; rows 0 and 7 are identical.
     */
    private final short[][] jumpTable;
    /**
     * Cursor into animTable for the intro logo animation, moved by nextRollIndex.
     */
    private int rollLogoCursor;
    /**
     * Of its nine entries, the first four are 0 and the last five are 1.
     */
    private static final byte[] blinkPattern = {0, 0, 0, 0, 1, 1, 1, 1, 1};
    public int cloudIndex;
    public byte[] cloudSequence;
    /**
     * Set by drawCandlesAndHero on each call; while it is true, drawActors skips every actor that is
     * not an Enemy.
     */
    public boolean heroDrawnEarly;
    /**
     * Scroll offset of the cloud strip. Both drawRollCloud and drawBackdrop advance it, each with
     * its own wrap range.
     */
    public int cloudScrollX;
    /**
     * Scroll offset of the water strip, cycling from 0 to 49.
     */
    public int waterScrollX;
    /**
     * X offset of the scrolling strip in drawRollMap; it decreases by one each frame and wraps back
     * by 250 + stripParallaxX once it falls below -200 relative to the camera.
     */
    public int rollStripX;
    public int mpRegen;
    public int parallaxRise1;
    public int parallaxRise2;
    public int parallaxRise3;
    public int parallaxRise4;
    public int bonusCount;
    public int demoIndex;
    /**
     * Index into redFadeColors; drawHud advances it once per frame until it reaches the last entry,
     * where it stays.
     */
    public static int redFadeIndex;
    /**
     * Gradual heal: while damagePending is not -1, it rises by 2 each frame and HP gains 2. Once it
     * reaches damageBase, HP is set to damageBase + damageBonus and damagePending goes back to -1.
     */
    public static short damageBase;

    /**
     * damagePending starts at -1, while damageBase and damageBonus start at 0.
     */
    public static short damagePending = -1;
    public static short damageBonus;
    /**
     * Which half of armImages[3] the full mana bar shows this frame: 0 or 1.
     */
    public static int barFrame;

    public static byte hudCounterOffset;
    /**
     * Current extra width of the HUD frame in pixels; it grows toward UpgradeScene.hudFrameTarget.
     */
    public static int barFill;
    /**
     * Frame counter for mana regeneration while charging, cycling from 0 to 100.
     */
    public int chargeRegenTicks;
    public boolean inZone;

    public boolean trapSnapLatched;
    public int slopeCase;
    /**
     * Counts hits on switch objects in checkSwitches and resets after every third hit. One counter
     * serves all switches, so hits on different switches add up together.
     */
    public int switchHitCount;

    public boolean debugOverlay;
    /**
     * Flags that PlayerActor writes as its actions start and end; mapVisible is set when
     * EventHandler opens the map.
     */
    public byte[] effectFlags = new byte[2];
    public boolean mapVisible;
    /**
     * EffectsRenderer.drawEdgeFade neither draws nor advances its fade while this is 176.
     */
    public int currentState;

    /*
     * Holds most of the game's shared state as fields, many of them static so other classes can read
     * them directly, and builds fixed lookup tables in the constructor. It also provides scene
     * switching, rectangle overlap tests, and the reset routines used when a level or the player is
     * set up again. The constructor publishes the single instance and creates the loader, renderer,
     * event handler and scene objects. It then wires them into Sprite.setContext, measures the font
     * and screen, starts a thread running this object and starts the loader. A level start goes
     * through initGame, which runs the init steps in a fixed order, clears counters through
     * initOtherInfo and, unless gameState is 2, saves through the loader. initPlayer places the player
     * from a packed spawn cell, and these routines catch and print their errors with a progress tag
     * instead of throwing.
     *
     * The constructor overwrites the static instance field, so only the most recently built canvas is
     * reachable through getInstance and the static fields below.
     */
    public int spawnY;
    public int difficultyLevel = 0;
    public byte speakerIndex;
    private byte gameMode;
    public byte scene;
    /**
     * Index of the last wrapped line produced by drawTextLines.
     */
    private byte lastWrappedLine;
    /**
     * Page offset of the dialog, counted in 13-character lines.
     */
    private byte dialogPos = 0;
    /**
     * First wrapped line that drawTextLines draws.
     */
    private byte firstShownLine;
    private boolean dialogDone = false;
    /**
     * Latches once the reveal has passed the page end. After that each call shows the full page at
     * once.
     */
    private boolean hidden = false;
    public int mainMenuIndex;
    public int mainMenuScroll;
    public int mainMenuOffset;
    public boolean mainMenuShown;
    public boolean mainMenuLocked;
    public byte selectedOption;
    public int optionTimer;
    private byte linkStep;
    public int slotIndex;
    public String[][] chapterTexts;
    public int[] costLevels;
    private int chapterLimit;
    public int scrollX;
    public int scrollY;
    public int scrollLimit;
    public int scrollStep;
    /**
     * Blink counter for the main-menu prompt, cycling 0 to 14.
     */
    public int blinkTick;
    public boolean menuKeysLive;
    public boolean autoLoadSave;
    public boolean inMenu;

    public GameCanvas() {
        int[][] offsetPairs = new int[8][];
        offsetPairs[0] = new int[2];
        offsetPairs[1] = new int[]{2, 1};
        offsetPairs[2] = new int[]{1, 1};
        int[] pair3 = new int[2];
        pair3[0] = 2;
        offsetPairs[3] = pair3;
        int[] pair4 = new int[2];
        pair4[0] = 1;
        offsetPairs[4] = pair4;
        offsetPairs[5] = new int[]{2, 2};
        offsetPairs[6] = new int[]{2, 3};
        int[] pair7 = new int[2];
        pair7[1] = 1;
        offsetPairs[7] = pair7;
        mainMenuIndex = 0;
        String[] menuLabels = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        mainMenuScroll = 0;
        mainMenuOffset = 0;
        mainMenuShown = false;
        mainMenuLocked = false;
        selectedOption = -1;
        optionTimer = 0;
        eventStep = 0;
        orbNoticeTexts = new String[]{"\u83b7\u5f97\u5929\u7075\u73e0", "\u83b7\u5f97\u5730\u715e\u73e0",
                "\u83b7\u5f97\u4eba\u8109\u73e0"};
        lastLinkCombo = 0;
        linkStep = 0;
        linkCombo = 0;
        effects3 = new Effect[5];
        int[] slotOrder = new int[4];
        slotOrder[1] = 1;
        slotOrder[2] = 2;
        slotOrder[3] = 1;
        int[] slotColors = {16773120, 65280, 65535, 65280};
        // Each row lists four x,y points forming the corners of an axis-aligned box; row 0, for
        // example, spans x 68-83 and y 137-150.
        skillArrowTable = new short[][]{{68, 137, 83, 137, 68, 150, 83, 150}, {83, 129, 99, 129, 83, 142, 99, 142},
                {97, 135, 112, 135, 97, 150, 112, 150}, {97, 177, 112, 177, 97, 191, 112, 191},
                {84, 184, 99, 184, 84, 198, 99, 198}, {69, 177, 84, 177, 69, 191, 84, 191}};
        skillArrowSpots = skillArrowTable;
        slotIndex = 0;
        encounterWeights = new int[]{4, 2, 6, 4};
        // Six rows of four strings; the second string is the same in every row, and row 3 ends
        // with an empty string.
        skillNames = new String[][]{{"\u964d\u7f5a", "\u7b49\u7ea7:", "\u589e\u52a0\u653b", "\u51fb\u529b"},
                {"\u56de\u6625", "\u7b49\u7ea7:", "\u589e\u52a0\u8840", "\u503c\u4e0a\u7ebf"},
                {"\u798f\u5492", "\u7b49\u7ea7:", "\u589e\u52a0\u7edd", "\u6280\u4f24\u5bb3"},
                {"\u666e\u5ea6", "\u7b49\u7ea7:", "\u5438\u8840", ""},
                {"\u653e\u9010", "\u7b49\u7ea7:", "\u589e\u52a0\u706b", "\u9f99\u4f24\u5bb3"},
                {"\u5929\u4f51", "\u7b49\u7ea7:", "\u589e\u52a0\u9632", "\u5fa1\u529b"}};
        // Row 0 has eleven empty strings and rows 1-7 have seven each, so chapterLimit of 7
        // matches the last row index.
        chapterTexts = new String[][]{{"", "", "", "", "", "", "", "", "", "", ""},
                {"\u8377", "\u85d5", "\u4e4b", "\u76d7", "\u53bb\u4ed9\u8e2a\u8c37\u5bfb",
                "\u627e\u4e22\u5931\u7684\u5343", "\u5e74\u8377\u85d5"},
                {"\u4e24", "\u754c", "\u8ff7", "\u79bb", "\u53bb\u9634\u9633\u754c\u67e5",
                "\u8be2\u6bcd\u4eb2\u4e0b\u843d", ""},
                {"\u8840", "\u53d6", "\u5929", "\u9f99", "\u524d\u5f80\u5929\u738b\u6bbf",
                "\u67e5\u8be2\u6bcd\u4eb2\u4e0b", "\u843d"},
                {"\u4e09", "\u5bfb", "\u4ee4", "\u724c", "\u53bb\u706b\u4e91\u5c94\u5bfb", "\u627e\u5730\u738b\u4ee4",
                ""},
                {"\u82e6", "\u6c42", "\u5730", "\u706b", "\u53bb\u960e\u7075\u5e9c\u5bfb", "\u627e\u5730\u715e\u73e0",
                ""},
                {"\u547d", "\u6362", "\u5b9d", "\u73e0", "\u524d\u5f80\u7d2b\u9704\u5bab", "\u627e\u4eba\u8109\u73e0",
                ""},
                {"\u5927", "\u5b5d", "\u6210", "\u4ec1", "\u524d\u5f80\u51b0\u6676\u5d16", "\u6551\u6bcd\u4eb2", ""}};
        // Three rows of five rising costs; costLevels has one slot per row.
        costTable = new int[][]{{100, 160, 240, 320, 400}, {1000, 1600, 2400, 3200, 4000}, {1000, 1600, 2400, 3200, 4000}};
        costLevels = new int[3];
        armamentPoints = costLevels;
        menuHeroSprite = new PlayerActor();
        equipHeroSprite = new PlayerActor();
        potionLabels = new String[]{"\u56de\u9b54", "\u56de\u8840"};
        chapterLimit = 7;
        // Java zero-fills the array, so only indexes 11 and above need setting.
        byte[] steps = new byte[54];
        steps[11] = 1;
        steps[12] = 2;
        steps[13] = 3;
        steps[14] = 4;
        steps[15] = 5;
        steps[16] = 6;
        steps[17] = 7;
        steps[18] = 8;
        steps[19] = 9;
        steps[20] = 10;
        steps[21] = 11;
        steps[22] = 12;
        steps[23] = 13;
        steps[24] = 14;
        steps[25] = 15;
        steps[26] = 16;
        steps[27] = 17;
        steps[28] = 18;
        steps[29] = 19;
        steps[30] = 20;
        steps[31] = 21;
        steps[32] = 22;
        steps[33] = 23;
        steps[34] = 24;
        steps[35] = 25;
        steps[36] = 26;
        steps[37] = 27;
        steps[38] = 28;
        steps[39] = 29;
        steps[40] = 30;
        steps[41] = 31;
        steps[42] = 32;
        steps[43] = 33;
        steps[44] = 33;
        steps[45] = 33;
        steps[46] = 33;
        steps[47] = 33;
        steps[48] = 33;
        steps[49] = 33;
        steps[50] = 33;
        steps[51] = 33;
        steps[52] = 33;
        steps[53] = 33;
        animTable = steps;
        rollLogoFrames = new short[][]{{4, 4, 13, 80, 2, 2, 64, 89, 3, 3, 116, 88}, {4, 4, 13, 80, 2, 2, 64, 97, 3, 3, 116, 91},
                {4, 4, 13, 92, 2, 2, 64, 106, 3, 3, 116, 100}, {4, 4, 13, 94, 2, 2, 64, 108, 3, 3, 116, 102},
                {4, 4, 300, 300, 2, 2, 300, 300, 3, 3, 300, 300}, {8, 8, 62, 73}, {7, 7, 67, 70}, {1, 1, 62, 72},
                {4, 4, 300, 300, 2, 2, 300, 300, 3, 3, 300, 300}, {8, 8, 62, 73}, {7, 7, 67, 70, 8, 8, 114, 73},
                {1, 1, 62, 72, 7, 7, 119, 70}, {8, 8, 10, 73, 1, 1, 114, 72}, {7, 7, 14, 70, 8, 8, 62, 73},
                {1, 1, 10, 72, 7, 7, 67, 70, 8, 8, 114, 73}, {1, 1, 62, 72, 7, 7, 119, 70},
                {8, 8, 10, 73, 1, 1, 114, 72}, {7, 7, 14, 70, 8, 8, 62, 73},
                {1, 1, 10, 72, 4, 4, 66, 94, 8, 8, 114, 73}, {4, 4, 66, 92, 7, 7, 119, 70},
                {8, 8, 10, 73, 4, 4, 66, 83, 1, 1, 114, 72}, {7, 7, 14, 70, 4, 4, 66, 79},
                {1, 1, 10, 72, 4, 4, 66, 75, 8, 8, 114, 73}, {4, 4, 66, 76, 7, 7, 119, 70},
                {6, 6, 12, 103, 4, 4, 66, 80, 1, 1, 114, 72}, {6, 6, 12, 101, 4, 4, 66, 80},
                {6, 6, 12, 92, 4, 4, 66, 80, 8, 8, 114, 73}, {6, 6, 12, 88, 4, 4, 66, 80, 7, 7, 119, 70},
                {6, 6, 12, 84, 4, 4, 66, 80, 1, 1, 114, 72}, {6, 6, 12, 83, 4, 4, 66, 80},
                {6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 102}, {6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 100},
                {6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 91}, {6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 88}};
        short[][] frames = new short[8][];
        short[] frame0 = new short[4];
        frame0[2] = 51;
        frame0[3] = 60;
        frames[0] = frame0;
        short[] frame1 = new short[4];
        frame1[2] = 49;
        frame1[3] = 29;
        frames[1] = frame1;
        short[] frame2 = new short[4];
        frame2[2] = 48;
        frame2[3] = 29;
        frames[2] = frame2;
        short[] frame3 = new short[4];
        frame3[2] = 48;
        frame3[3] = 46;
        frames[3] = frame3;
        short[] frame4 = new short[4];
        frame4[2] = 46;
        frame4[3] = 46;
        frames[4] = frame4;
        short[] frame5 = new short[4];
        frame5[2] = 47;
        frame5[3] = 30;
        frames[5] = frame5;
        short[] frame6 = new short[4];
        frame6[2] = 48;
        frame6[3] = 72;
        frames[6] = frame6;
        short[] frame7 = new short[4];
        frame7[2] = 51;
        frame7[3] = 60;
        frames[7] = frame7;
        jumpTable = frames;
        int[] textColors = {16763904, 16764159, 16764108};
        cloudIndex = 0;
        // Holds 0, 0, 1, 1, 2, 2, so each value appears for two consecutive indexes.
        byte[] sequence = new byte[6];
        sequence[2] = 1;
        sequence[3] = 1;
        sequence[4] = 2;
        sequence[5] = 2;
        cloudSequence = sequence;
        scrollX = 0;
        scrollY = 0;
        scrollLimit = 160;
        scrollStep = 0;
        blinkTick = 0;
        int[][] panelOffsets = new int[5][];
        panelOffsets[0] = new int[2];
        int[] offset1 = new int[2];
        offset1[0] = 60;
        panelOffsets[1] = offset1;
        panelOffsets[2] = new int[]{40, 20};
        panelOffsets[3] = new int[]{100, 20};
        panelOffsets[4] = new int[]{20, 20};
        menuKeysLive = false;
        autoLoadSave = false;
        chargeRegenTicks = 0;
        inMenu = true;
        setFullScreenMode(true);
        // Assigned before the subsystems are created, so getInstance already returns this object
        // to anything called from here on.
        instance = this;
        gameLoader = new GameLoader();
        effectsRenderer = new EffectsRenderer();
        currentMenu = new UpgradeScene();
        eventHandler = new EventHandler(this);
        slotMachine = new SlotScreen();
        // Runs after effectsRenderer and gameLoader are created, so the context receives those new objects,
        // not null.
        Sprite.setContext(instance, effectsRenderer, gameLoader);
        font = Font.getFont(0, 0, 8);
        // Width of one glyph and the font height are cast to byte, so values above 127 would wrap
        // to negative.
        charWidth = (byte) font.stringWidth("\u5218");
        lineHeight = (byte) font.getHeight();
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        pressedKey = 0;
        // The game opens on the logo screen, state 0.
        setState((byte) 0, (byte) 0);
        // The thread on this object is started before the loader reads the string, other and
        // actor tables that the screens before the title need.
        new Thread(this).start();
        gameLoader.loadStringData();
        gameLoader.loadOtherData(true);
        gameLoader.loadDrawActorData(true);
    }

    public static final GameCanvas getInstance() {
        return instance;
    }

    /**
     * Returns the first element whose dead flag is false, scanning from index 0; returns null when
     * every element is dead or the array is empty, and a null element throws.
     */
    public final Sprite findFreeSprite(Sprite[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (!arr[i].dead) {
                return arr[i];
            }
        }
        return null;
    }

    /**
     * Arrays are {x, y, width, height}; a null argument gives false.
     */
    public static final boolean rectsOverlap(int[] first, int[] second) {
        if (first != null && second != null) {
            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;
            // The comparisons are strict, so boxes that only share an edge do not overlap:
            // {0,0,10,10} and {10,0,5,5} fail at 0 + 10 > 10.
            if (first[0] < second[0] + second[2] && first[0] + first[2] > second[0] && first[1] < second[1] + second[3]
                    && first[1] + first[3] > second[1]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A 240 by 320 box anchored at the camera position.
     */
    public final int[] getViewBox() {
        return new int[]{cameraX, cameraY, 240, 320};
    }

    /**
     * The camera box grown by 100 on every side: the origin moves back 100, and the size grows by
     * 200 to 440 by 520.
     */
    public final int[] getCameraBox() {
        return new int[]{cameraX - 100, cameraY - 100, 440, 520};
    }

    public final int[] buildRect(int x, int y, int w, int h) {
        return new int[]{x, y, w, h};
    }

    /**
     * Picks one half of the 240 by 320 view from a direction; vertical movement is tested first,
     * so a diagonal direction always gets a vertical half.
     */
    private int[] getViewHalf(int dx, int dy) {
        // Negative dy gives the lower half, starting 160 below cameraY.
        if (dy < 0) {
            return new int[]{cameraX, cameraY + 160, 240, 160};
        }
        if (dy > 0) {
            return new int[]{cameraX, cameraY, 240, 160};
        }
        // Positive dx gives the left 120 columns, negative dx the right 120.
        if (dx > 0) {
            return new int[]{cameraX, cameraY, 120, 320};
        }
        if (dx < 0) {
            return new int[]{cameraX + 120, cameraY, 120, 320};
        }
        return new int[]{cameraX, cameraY, 240, 320};
    }

    /**
     * Both timers are cleared for every scene, and scenes with no case below get only that reset.
     */
    public final void changeScene(byte scene) {
        sharedAnimTicks = 0;
        stateTicks = 0;
        switch (scene) {
            case 0:
                shakeIndexX = -1;
                shakeIndexY = -1;
                break;
            case 1:
                creditsY = 245;
                creditsSpeed = 1;
                break;
            case 2:
                menuCursor = 0;
                gameLoader.loadGameRes(2, true);
                break;
            case 3:
                // Scenes 3, 4 and 8 use player, which must already exist when they are entered.
                player.setAction((byte) 0);
                gameLoader.loadGameRes(3, true);
                break;
            case 4:
                player.startScript(lastAction);
                break;
            case 5:
                gameLoader.loadGameRes(5, true);
                break;
            case 7:
                gameLoader.loadGameRes(7, true);
                menuHeroSprite.setAction((byte) 0);
                // The menu sprite copies the hero's current form so it matches the hero.
                menuHeroSprite.form = hero.form;
                gameMode = 0;
                menuCursor = 0;
                tabCursor = 0;
                break;
            case 8:
                resetFlashTick();
                pendingAction = 0;
                player.setAction((byte) 0);
                break;
            case 10:
                gameLoader.loadGameRes(7, true);
                potionCursor = 0;
                break;
            case 11:
                gameLoader.loadGameRes(7, true);
                break;
            case 14:
                slotMachine.init();
                break;
            case 18:
                // Sets the stage to (18, 15) before the scene-select setup runs.
                changeStage((byte) 18, (byte) 15);
                currentMenu.initSceneSelect();
                break;
            case 19:
                gameLoader.loadGameRes(19, true);
                break;
            case 20:
            case 21:
                UpgradeScene.reset();
                break;
            case 23:
                currentMenu.applyLevelUp();
                break;
            case 24:
                UpgradeScene.petMessagePending = false;
                UpgradeScene.petMessageDelay = 0;
                break;
            case 25:
                SlotScreen.ticketMessagePending = false;
                break;
            case 26:
                PlayerActor.mountedTicks = 0;
                PlayerActor.mounted = false;
                break;
            case 27:
                PlayerActor.ticketNotice = false;
                break;
            default:
                break;
        }
        // Stored last, so the case bodies above still see the previous scene value.
        this.playScene = scene;
    }

    // The first two characters of an entry encode the group and step as letters from 'a'.
    public final String readDialogEntry(int idx) {
        // Side effects: dialogEntry keeps the full entry, and speakerIndex and portraitIndex are
        // overwritten. For "cbXYZ" the group is 2, the step is 1 and "XYZ" is returned.
        dialogEntry = dialogLines[idx];
        speakerIndex = (byte) (dialogEntry.charAt(0) - 'a');
        portraitIndex = (byte) (dialogEntry.charAt(1) - 'a');
        return dialogEntry.substring(2);
    }

    /**
     * Stores idx as the new level in column 1 of skillLevels[type]; the byte cast wraps values
     * above 127.
     */
    public final void setSkillLevel(byte type, int idx) {
        if (skillLevels[type][1] != (byte) idx) {
            skillLevels[type][1] = (byte) idx;
        }
        switch (type) {
            // Only types 1 and 5 change a player stat. Level 3 gives stat 0 a value of 150 for
            // type 1, or stat 5 a value of 6 for type 5.
            case 1:
                player.setStat(0, skillLevels[1][1] * 50);
                return;
            case 5:
                player.setStat(5, skillLevels[5][1] * 2);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a new dialog for an item: the text comes from readDialogEntry, which also updates
     * speakerIndex and portraitIndex, and all progress counters go back to 0.
     */
    public final void startDialogLine(int idx) {
        dialogLineIndex = (short) idx;
        dialogText = readDialogEntry(idx);
        dialogDone = true;
        lastWrappedLine = 0;
        hidden = false;
        animTick = 0;
        sharedAnimTicks = 0;
        dialogPos = 0;
        portraitBandHeight = 0;
        firstShownLine = 0;
    }

    public final void resetFlashTick() {
        tick = 0;
    }

    /**
     * Sets the world and the current coordinates together so both start from the same point.
     */
    public final void setPlayerPosition(int x, int y) {
        Sprite placedSprite = this.player;
        placedSprite.worldX = x;
        placedSprite.x = x;
        placedSprite.worldY = y;
        placedSprite.y = y;
    }

    /**
     * Places the player on the spawn cell chosen by spawnCellIndex and picks the starting action from
     * gameState.
     */
    private void initPlayer() {
        int tag = 0;
        // tag records how far the method got, so the printed error shows the failing step.
        try {
            tag = 1;
            controlHero();
            tag = 2;
            // A spawn cell packs x in bits 21-31, y in bits 10-20 and the facing in bit 0.
            player.x = player.worldX = (GameLoader.spawnPoints[spawnCellIndex] >> 21) & 0x7ff;
            player.worldY = spawnY = player.y = (GameLoader.spawnPoints[spawnCellIndex] >> 10) & 0x7ff;
            player.setFacing((byte) 0, (byte) (GameLoader.spawnPoints[spawnCellIndex] & 0x01));
            tag = 3;
            // gameState 44 forces form 0x12 and action 51; otherwise the hero's default form
            // is used, with action 3 for gameState 5 and action 0 for any other state.
            if (gameState == 44) {
                tag = 6;
                player.form = 0x12;
                player.setAction((byte) 51);
            } else {
                hero.underwater = false;
                player.form = hero.landForm;
                if (gameState == 5) {
                    player.setAction((byte) 3);
                } else {
                    tag = 5;
                    player.setAction((byte) 0);
                }
            }
            tag = 4;
            // The ghost sits 20 pixels behind the player's facing and 30 above: x - 20 when facing
            // is 1, x + 20 otherwise. With continueFromSave it is first re-initialised, then it is moved
            // whenever it is active.
            if (continueFromSave && hero.ghost.active) {
                hero.ghost.init(player.x - (player.facing == 1 ? 20 : -20), player.y - 30, 0x13,
                        hero.ghost.form, 1, 0x25);
            }
            if (hero.ghost.active) {
                hero.setGhostPosition(player.x - (player.facing == 1 ? 20 : -20), player.y - 30);
            }
            tag = 5;
            // Final clean-up so the player starts visible, with no hit stun and load phase 0.
            player.visible = true;
            fadeBarsClosing = false;
            player.noDamageTimer = 0;
            loadPhase = 0;
        } catch (Exception e) {
            System.out.println("initPlayer = " + e + ",debug  = " + tag);
        }
    }

    /**
     * stageType goes to initActors and to initOtherInfo, where it chooses the view and action.
     */
    private void initGame(byte stageType) {
        int tag = 0;
        try {
            // The init calls run in this fixed order; the first one that throws skips every later
            // step, including the saves.
            initActors(stageType);
            tag = 1;
            initItems();
            tag = 2;
            initTraps();
            tag = 3;
            resetBulletPools();
            initParticles();
            initKillDrops();
            tag = 4;
            initOtherInfo(stageType);
            // State 2 returns before any save is written.
            if (gameState == 2) {
                return;
            }
            // The scene info is saved first, then the player's point, then the player's own data.
            gameLoader.saveSceneInfo();
            tag = 5;
            gameLoader.savePointInfo(player);
            tag = 6;
            gameLoader.savePersonInfo(player);
            tag = 7;
        } catch (Exception e) {
            System.out.println("initGameing error  =  " + e + " debug = " + tag);
        }
    }

    /**
     * Clears per-fight counters and marks every spawned enemy as not spawned; null enemies and a
     * null array are skipped.
     */
    public final void resetFightState() {
        int tag = 0;
        try {
            tag = 1;
            spawnedCount = 0;
            animTick = 0;
            eventHandler.wavesRun = 0;
            if (enemies != null) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i].waiting) {
                        enemies[i].waiting = false;
                    }
                }
            }
            isSaving = false;
            // A mark of 2 for the active slot is kept; any other value is reset to -1.
            if (EffectsRenderer.zoneMarks[activeZone] == 2) {
                return;
            }
            EffectsRenderer.zoneMarks[activeZone] = -1;
        } catch (Exception e) {
            System.out.println("afreshInfor error  = " + e + " debug =  " + tag);
        }
    }

    /**
     * Resets level-wide state before the view and action are chosen from type.
     */
    private void initOtherInfo(int type) {
        int tag = 0;
        try {
            cameraFollowing = false;
            // cameraHeld is true only when type is 44.
            cameraHeld = (type == 44);
            inZone = false;
            menuKeysLive = false;
            PlayerActor.keyWaitCommand = null;
            EffectsRenderer.edgeFadeActive = false;
            EffectsRenderer.edgeFadeInset = 20;
            floatTextRise = 0;
            demoIndex = 0;
            floatTextBlink = 0;
            shakeIndexX = -1;
            shakeIndexY = -1;
            zoneLeftBound = -1;
            zoneRightBound = -1;
            spawnedCount = 0;
            // activeZone is reset to 0 first, so the zoneMarks check below always applies to slot
            // 0.
            activeZone = 0;
            bonusCount = 0;
            eventHandler.idleChecks = 0;
            tick = 0;
            UpgradeScene.levelUpDelay = 0;
            UpgradeScene.petMessageDelay = 0;
            linkCombo = 0;
            lastLinkCombo = 0;
            linkStep = 0;
            // The draw table is rebuilt by the stage's first update; until then it draws nothing.
            drawRowCount = 0;
            EffectsRenderer.fadeLevel = 0;
            pixelOffsetX = 0;
            eventHandler.wavesRun = 0;
            isMenuOpen = false;
            player.command = null;
            tag = 1;
            if (EffectsRenderer.zoneMarks[activeZone] != 2) {
                EffectsRenderer.zoneMarks[activeZone] = -1;
            }
            tag = 2;
            // layerScroll may still be null here, so it is zeroed only when present; fadeFlags
            // is always allocated and always zeroed.
            if (layerScroll != null) {
                for (int i = 0; i < layerScroll.length; i++) {
                    layerScroll[i] = 0;
                }
            }
            tag = 3;
            for (int i = 0; i < fadeFlags.length; i++) {
                fadeFlags[i] = 0;
            }
            EffectsRenderer.initParticles();
            tag = 4;
            // Runs after every counter is cleared, so setPlayerView and chooseAction start from
            // the reset state.
            setPlayerView(type);
            tag = 5;
            chooseAction(type);
            tag = 6;
        } catch (Exception e) {
            System.out.println("initotherinfo  e  = " + e + " bug = " + tag);
        }
    }

    /*
     * Runs a MIDP game canvas that turns key events into bit flags, switches between screens and
     * builds each level's runtime objects from the GameLoader tables. keyPressed and keyReleased keep
     * pressedKey as the code of the latest press and heldKeys as the mask of held keys. handleInput
     * reads pressedKey and dispatches on screenMode, the value last passed to setState. Within gameplay
     * state 9 it dispatches again on playScene. The init methods fill the actor, item, trap and bullet
     * arrays that the rest of the game walks each frame. pauseGame saves playScene and screenMode
     * before switching to state 16, and hideNotify triggers it when the canvas leaves the screen.
     */
    public boolean confirmNewGame;


    /**
     * Copies row j of mapData into the per-slot arrays. Slot i reads columns i+5, i+10, i+15, i+20
     * and i, so the row needs backdropImages.length + 20 entries. For example, with five images
     * slot 2 reads columns 7, 12, 17, 22 and 2. layerSpacing receives each backdrop image's width.
     * The byte casts keep only the low eight bits of the values put in layerSpeeds and layerAutoFlags.
     * step records the last assignment reached, so the printed error shows which array failed;
     * slots written before the failure keep their new values.
     */
    public final void initRollMap(int index, int j) {
        int step = 0;


        try {
            step = 1;

            for (int i = 0; i < backdropImages.length; i++) {

                step = 1;
                layerSpeeds[i] = (byte) mapData[j][i + 5];
                step = 2;
                layerDrawX[i] = mapData[j][i + 10];

                step = 3;
                layerPins[i] = mapData[j][i + 15];

                step = 4;
                layerAutoFlags[i] = (byte) mapData[j][i + 20];

                step = 5;
                layerY[i] = mapData[j][i];

                step = 6;
                layerSpacing[i] = (short) backdropImages[i].getWidth();


            }
        } catch (Exception ex) {


            System.out.println("initRollMap error  " + ex + " debug " + step);
        }


    }

    /**
     * Collects the enemies, NPCs and hero for the level numbered type, then copies them into
     * actors. stage is printed with any exception so the failing phase can be found. A failure
     * before the final copy leaves actors as it was.
     */
    private void initActors(int type) {
        Vector vector = new Vector();

        int stage = 0; //构造所有敌人的Debug参数

        try {

            stage = 1;
            initPlayer();

            //构造敌人
            stage = 2;

            if (GameLoader.placedActorRows != null) {
                // The boss count is cleared before any placedActorRows enemy is built, so only bosses of
                // this level count.
                Enemy.activeBosses = 0;

                for (int index = 0; index < GameLoader.placedActorRows.length; index++) {

                    // Column 5 of a placedActorRows row selects the level it belongs to. Rows for other
                    // levels are skipped, while every trackEnemies row is always added.
                    if (type == GameLoader.placedActorRows[index][5])
                    {
                        vector.addElement(new Enemy(1, index, 0));
                    }

                }

            }

            stage = 3;
            if (GameLoader.trackEnemies != null) {
                for (int index = 0; index < GameLoader.trackEnemies.length; index++) {
                    vector.addElement(new Enemy(2, index, 0));
                }
            }


            stage = 31;


            // For level 0 the NPC range depends on stage progress: ids 0 to 4 when slot 1 is done
            // and slot 2 is not, otherwise ids 0 to 3. If level 0 has no H table, mapNpcs is
            // left unchanged rather than cleared.
            if (type == 0) {
                if (GameLoader.npcRows != null) {
                    if (slotStates[1] == 1 && slotStates[2] == -1) {
                        createNpcs(0, 4);
                    } else {
                        createNpcs(0, 3);
                    }

                }
            } else if (GameLoader.npcRows != null) {
                mapNpcs = new DemoNpc[GameLoader.npcRows.length];

                for (int index = 0; index < mapNpcs.length; index++) {
                    mapNpcs[index] = new DemoNpc(index);
                }
            } else {
                mapNpcs = null;
            }

            stage = 4;

            short[][][] tracks;

            if ((tracks = GameLoader.battleWaves) != null) {
                enemies = new Enemy[enemyPoolSize];

                for (int index = 0; index < enemies.length; index++) {

                    if (enemies[index] == null)
                        enemies[index] = new Enemy();

                }

            }

            stage = 5;

            // The hero is appended last, so it is always the final entry of actors.
            vector.addElement(hero);


            //撑满数组
            stage = 6;

            actors = new Actor[vector.size()];
            for (int index = 0; index < actors.length; index++) {

                actors[index] = (Actor) vector.elementAt(index);
            }

        } catch (Exception ex) {
            System.out.println(" init actor ex = " + ex + " bug = " + stage);
        }
        return;
    }




    /**
     * Builds NPCs for the inclusive id range start to end, stored from slot 0. For example, start
     * 0 and end 4 gives five NPCs with ids 0 to 4. end must be at least start - 1 or the array
     * size is negative.
     */
    public final void createNpcs(int start, int end) {

        mapNpcs = new DemoNpc[end - start + 1];

        for (int index = start; index < end + 1; index++) {

            mapNpcs[index - start] = new DemoNpc(index);

        }
    }

    /**
     * Clears the per-level flags and puts the camera back on player. It needs actors to be built
     * already.
     */
    public final void clearLevel() {
        dialogDone = false;
        fadeBarsClosing = false;
        cameraHeld = false;
        changed = false;
        camera = player;
        lastAction = -1;
        for (int index = 0; index < actors.length; index++) {

            // Only enemies whose aiSlots[22] is 3 are deactivated; all other actors keep their
            // active flag.
            if (actors[index] instanceof Enemy) {
                if (((Enemy) actors[index]).aiSlots[22] == 3) {
                    actors[index].active = false;
                }
            }
        }

    }


    /**
     * Gives each item table one object per row, or sets the array to null when the table is
     * absent, so readers must check for null. The second Item argument differs per table: 4 for
     * switchRows, 2 for keyRows, 3 for pickupRows and 6 for respawnRows.
     */
    private void initItems() {
        if (GameLoader.switchRows != null) {
            coins = new Prop[GameLoader.switchRows.length];

            for (int i = 0; i < coins.length; i++) {
                coins[i] = new Prop(i, 4);
            }

        } else {
            coins = null;
        }

        if (GameLoader.keyRows != null) {
            keys = new Prop[GameLoader.keyRows.length];

            for (int i = 0; i < keys.length; i++) {
                keys[i] = new Prop(i, 2);
            }
        } else {
            keys = null;
        }

        if (GameLoader.pickupRows != null) {
            candles = new Prop[GameLoader.pickupRows.length];

            for (int i = 0; i < candles.length; i++) {
                candles[i] = new Prop(i, 3);
            }
        } else {
            candles = null;
        }

        if (GameLoader.sceneItemRows != null) {
            sceneItems = new Effect[GameLoader.sceneItemRows.length];

            for (int i = 0; i < sceneItems.length; i++) {
                sceneItems[i] = new Effect();

                // Columns 0 to 2 of each sceneItemRows row supply the placement values.
                sceneItems[i].place(GameLoader.sceneItemRows[i][0], GameLoader.sceneItemRows[i][1], GameLoader.sceneItemRows[i][2], 2);
            }
        } else {
            sceneItems = null;
        }

        if (GameLoader.respawnRows != null) {
            mountProps = new Prop[GameLoader.respawnRows.length];

            for (int i = 0; i < mountProps.length; i++) {
                mountProps[i] = new Prop(i, 6);
            }
        } else {
            mountProps = null;
        }

    }

    /**
     * Rebuilds traps from the A table, then sprites and tiledPlatforms. All three steps share one try
     * block, so a failure in the traps skips the other two.
     */
    private void initTraps() {

        int stage = 0;

        try {
            // Traps from the previous build that report state 2 are deactivated before the array
            // is replaced.
            if (mapTraps != null) {
                for (int j = 0; j < mapTraps.length; j++) {
                    if (mapTraps[j].getState() == 2) {
                        mapTraps[j].setActive(false);
                    }
                }
            }

            if (GameLoader.trapRows != null) {
                mapTraps = new Monster[GameLoader.trapRows.length];
                stage = 3;

                for (int j = 0; j < GameLoader.trapRows.length; j++) {
                    // Column 3 chooses the trap class. A kind not listed leaves the slot null, so
                    // the init call that follows throws and is reported with stage 6.
                    short kind = GameLoader.trapRows[j][3];

                    stage = 4;

                    switch (kind) {
                        case 9:
                            mapTraps[j] = new WallTrap();
                            break;
                        case 7:
                        case 12:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            mapTraps[j] = new BlockTrap();
                            break;
                        case 10:
                            stage = 5;
                            mapTraps[j] = new FallTrap();
                            break;
                        case 13:
                            mapTraps[j] = new ShotTrap();
                            break;
                    }

                    stage = 6;
                    mapTraps[j].init(j);
                    stage = 7;
                }
            } else {
                mapTraps = null;
            }


            stage = 1;
            initMovingPlatforms();

            stage = 2;
            initTiledPlatforms();
        } catch (Exception ex) {
            System.out.println("initTrap  ex = " + ex + " bug = " + stage);
        }
    }

    /**
     * One MovingSprite per templateRows row, each built with 100 as its second argument, or null when
     * the table is absent.
     */
    private void initTiledPlatforms() {
        if (GameLoader.templateRows != null) {
            tiledPlatforms = new MovingSprite[GameLoader.templateRows.length];

            for (int i = 0; i < tiledPlatforms.length; i++) {
                tiledPlatforms[i] = new MovingSprite(i, 100);
            }

        } else {
            tiledPlatforms = null;
        }


    }

    /**
     * Replaces every bullet in both pools, 10 and 40 objects, with fresh instances.
     */
    public final void resetBulletPools() {
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = new Bullet();
        }

        for (int i = 0; i < enemyBullets.length; i++) {
            enemyBullets[i] = new Bullet();
        }
    }

    private void initParticles() {
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Effects();
        }
    }

    private void initKillDrops() {
        for (int i = 0; i < killDrops.length; i++) {
            killDrops[i] = new Effect();
        }
    }

    /**
     * Switches the screen and runs that state's setup; screenMode is always written last. States
     * without a case here, such as 16 and 19, only change screenMode.
     */
    public final void setState(byte state, byte arg) {
        // Pausing to state 16 keeps the three timers, so animation resumes where it stopped.
        if (state != 16) {

            animTick = 0;
            sharedAnimTicks = 0;
            stateTicks = 0;
        }


        switch (state) {
            case 0:
                gameLoader.loadScreenRes(0, true);
                GameLoader.loadTitleMusic();
                initParticles();
                break;
            case 1:
                loadBarSlowTicks = 0;
                // The random pick is bounded by the length of loadingTips.
                loadingTipIndex = (byte) EffectsRenderer.nextRandom(GameLoader.loadingTips.length);

                gameLoader.loadScreenRes(1, true);
                break;
            case 2:
                gameLoader.loadScreenRes(2, true);
                break;
            case 3:
                menuCursor = 0;
                confirmNewGame = false;

                gameLoader.loadScreenRes(3, true);

                // Overwrites the 0 set above, so the cursor returns to the entry saved when states
                // 4 to 7 were opened.
                menuCursor = titleMenuCursor;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                // Saves the title cursor before it is reset for the sub-screen.
                titleMenuCursor = menuCursor;
                tabCursor = 0;
                menuCursor = 0;

                creditsY = 320;

                break;
            case 15:
                stateTicks = 9;
                loadBarSlowTicks = 0;

                menuHeroSprite.underwater = true;
                menuHeroSprite.form = 1;

                loadingTipIndex = (byte) EffectsRenderer.nextRandom(GameLoader.loadingTips.length);

                gameLoader.loadScreenRes(15, true);
                break;
            case 18:
                loaderTask = arg;
                break;
        }

        screenMode = state;
    }

    /**
     * Rebuilds only the gem table, in the same way initItems does.
     */
    private void initCandles() {
        if (GameLoader.pickupRows != null) {
            candles = new Prop[GameLoader.pickupRows.length];

            for (int i = 0; i < candles.length; i++) {
                candles[i] = new Prop(i, 3);
            }
        } else {
            candles = null;
        }

    }

    /**
     * MIDP calls this when the canvas is hidden, for example by an incoming call, so the game
     * pauses.
     */
    public final void hideNotify() {
        pauseGame();
    }

    public final void pauseGame() {
        if (musicOn) {
            gameLoader.stopMusic(false);
        }

        // The guard keeps a second pause from overwriting the saved state with 16 itself.
        if (screenMode != 16) {
            pausedSubState = playScene;
            pausedScreenMode = screenMode;

            // Key state is cleared so that a key held when the game was hidden does not stay
            // pressed on resume.
            rawKey = heldKeys = 0;
            pressedKey = 0;

            setState((byte) 16, (byte) 16);
        }

    }

    /**
     * True when any flag in key is held. For example, isKeyDown(1 | 2) is true if either up or
     * down is held.
     */
    public static final boolean isKeyDown(int key) {
        if ((heldKeys & key) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps the key, sets pressedKey to this single press and adds it to the held mask. An unmapped
     * key gives 0, so only rawKey changes.
     */
    public final void keyPressed(int key) {
        int keyCode;


        rawKey = keyCode = key; //原始的按键值

        keyCode = getKeyCode(key);
        pressedKey = keyCode;

        heldKeys |= keyCode;

        pressCount = 1;

        needsRedraw = true;

    }

    /**
     * Clears the released key's flag. It is also called with 0 by handleInput: getKeyCode(0) is 0,
     * so the held mask stays, but pressedKey is cleared and pressCount drops. For example, a press
     * sets pressCount to 1, handleInput drops it to 0 and the real release to -1; the next
     * keyReleased then finds it negative and clears rawKey.
     */
    public final void keyReleased(int key) {
        int keyCode = getKeyCode(key);
        heldKeys &= ~keyCode;
        pressedKey = 0;
        if (pressCount < 0) {
            rawKey = 0;
        }
        pressCount--;

    }

    /**
     * Maps both the negative device codes and the ASCII keypad codes, such as 50 for '2', to one
     * distinct power of two each, so the results can be ORed into heldKeys. Any other key maps to
     * 0.
     */
    public final int getKeyCode(int key) {
        switch (key) {
            case -1:
            case 50:
                return 1; //上

            case -2:
            case 56:
                return 2; //下

            case -3:
            case 52:
                return 4; //左

            case -4:
            case 54:
                return 8; //右

            case 49:
                return 64; //左按键

            case 51:
                return 128; //右按键

            case 55:
                return 256; //左按键
            case 57:
                return 512; //右按键


            case -5:
            case 53:
                return 16; // 确定键

            case -21:
            case -6:
            case 21:
                return 4096; //左软键

            case -22:
            case -7:
            case 22:
                return 8192; //右软键

            case 48:
                return 32; //数字 0

            case 42:
                return 1024; //数字 *
            case 35:
                return 2048; //数字 #


            default:
                return 0;
        }
    }

    /**
     * Only up, down and confirm act. If another entry follows the current one, the index and
     * position advance and nothing else happens.
     */
    private void updateDialog(int type) {
        switch (type) {
            case 1:
            case 2:
            case 16:
                try {
                    int count = 0;

                    // The test is firstShownLine + 1 < lastWrappedLine. With a length of 3, index 1
                    // advances to 2, and the next press at index 2 marks the dialog hidden.
                    if (firstShownLine + 2 - 1 < lastWrappedLine) {

                        firstShownLine++;
                        dialogPos++;

                        hidden = false;
                        return;
                    } else {
                        hidden = true;
                    }

                    // Closes mode-5 dialog only after the text is fully shown, that is, when
                    // sharedAnimTicks equals the text length. It returns to mode 16 if gameState is 2,
                    // otherwise to mode 4.
                    if (playScene == 5 && sharedAnimTicks == dialogText.length() && hidden) {
                        dialogDone = false;
                        if (gameState == 2) {
                            playScene = 16;
                        } else {
                            playScene = 4;
                        }
                    }

                    if (playScene == 3 && sharedAnimTicks == dialogText.length() && hidden) {
                        advanceDialog();
                    }

                    return;
                } catch (Exception ex) {
                    // A null dialogText, for example, ends up here instead of stopping the loop.
                    System.out.println("updateDialog error = " + ex);
                }
                break;
        }

    }

    /**
     * Fires the scene change for talkingNpcForm once stateTicks has passed 10. Because of
     * short-circuiting, the timer does not count while dialogDone is true.
     */
    private void leaveDialogScene() {
        if (!dialogDone && stateTicks++ >= 10) {
            switch (talkingNpcForm) {
                case 7:
                    // Leads to scene 0 when attribute 16 is at most 0 and attribute 6 is below
                    // 200, otherwise to scene 14.
                    if (player.stats[16].value <= 0 && player.stats[6].value < 200) {
                        changeScene((byte) 0);
                    } else {
                        changeScene((byte) 14);
                    }

                    // Moves progress[1] from 1, which case 9 sets, to 2.
                    if (progress[1] == 1) {
                        progress[1] = 2;
                        return;
                    }


                    break;

                case 8:
                    changeScene((byte) 21);

                    return;
                case 9:
                    changeScene((byte) 20);
                    // progress[0] at 0 marks the first pass; it becomes 2, and progress[1] is
                    // armed for case 7.
                    if (progress[0] == 0) {
                        progress[0] = 2;
                        progress[1] = 1;
                        return;
                    }
                    break;
                // Scene 0 then falls through to default with no further work.
                case 11:
                    changeScene((byte) 0);
                default:
                    break;
            }

        }

    }

    /**
     * For talkingNpcForm 6 it steps to the next item id and leaves dialogDone unchanged; otherwise it
     * clears dialogDone.
     */
    public final void advanceDialog() {


        if (talkingNpcForm == 6) {
            dialogLineIndex++;
        } else {
            dialogDone = false;
        }
    }

    /**
     * Handles pressedKey for the current screenMode, then calls keyReleased(0) so the press is not
     * handled twice. The early returns in the state-3 confirmation and in sub-mode 0 of state 9
     * skip that call.
     */
    private void handleInput() {
        switch (screenMode) {
            case 2:
                switch (pressedKey) {
                    case 1: {
                        byte value;

                        // Up and down both flip soundAskCursor between its two values 0 and 1. From 0,
                        // up gives 1; from 1, up gives 0.
                        if (soundAskCursor <= 0) {
                            value = 1;
                        } else {
                            soundAskCursor = value = (byte) (soundAskCursor - 1);
                        }

                        soundAskCursor = value;
                        break;
                    }


                    case 2: {
                        byte value;
                        if (soundAskCursor >= 1) {
                            value = 0;
                        } else {
                            soundAskCursor = value = (byte) (soundAskCursor + 1);
                        }

                        soundAskCursor = value;
                        break;
                    }


                    case 16:
                    case 4096:
                        GameLoader.titleMusicOn = true;
                        GameLoader.startTitleMusic();

                        setState((byte) 19, (byte) 19);

                        break;

                    case 8192:
                        GameLoader.titleMusicOn = false;
                        setState((byte) 19, (byte) 19);
                        break;
                }

                break;
            case 3:

                // Any key marks input as received, but keys only act once menuKeysLive is true.
                if (pressedKey != 0) {
                    inputReceived = true;
                    inMenu = true;
                }


                if (menuKeysLive) {
                    int count = 0;

                    // While the new-game question is shown, confirm or the left soft key starts
                    // over and the right soft key cancels.
                    if (confirmNewGame) {
                        switch (pressedKey) {
                            case 16:
                            case 4096:
                                debugEnabled = true;
                                continueFromSave = false;
                                createHero();
                                resetRunProgress();
                                // A new game resets progress first and then loads the intro
                                // map through loader task 16.
                                changeStage((byte) 16, (byte) 1);
                                return;
                            case 8192:
                                confirmNewGame = false;
                            default:
                                break;
                        }
                        return;
                    }


                    if (inputReceived) {

                        switch (pressedKey) {
                            case 1:
                            case 2:
                                moveCursor(0, 6, pressedKey);
                                break;
                            case 16:
                            case 4096:
                                switch (menuCursor) {
                                    case 0:
                                        // If a save exists, the player is asked before it is
                                        // replaced; otherwise the game starts at once.
                                        if (gameLoader.loadSceneId()) {
                                            confirmNewGame = true;
                                            break;
                                        }

                                        continueFromSave = false;
                                        debugEnabled = true;
                                        createHero();
                                        resetRunProgress();
                                        changeStage((byte) 16, (byte) 1);
                                        break;
                                    case 1:
                                        // continueFromSave is set only when a save exists, but state 18
                                        // is entered in either case.
                                        if (gameLoader.loadSceneId()) {
                                            clearImageCache();
                                            continueFromSave = true;
                                        }

                                        setState((byte) 18, (byte) 4);
                                        break;
                                    case 2:
                                        setState((byte) 18, (byte) 20);
                                        break;
                                    case 3:
                                        setState((byte) 18, (byte) 5);
                                        break;
                                    case 4:
                                        setState((byte) 18, (byte) 6);
                                        break;
                                    case 5:
                                        setState((byte) 18, (byte) 7);
                                        break;
                                    case 6:
                                        setState((byte) 18, (byte) 8);
                                        break;
                                }
                                break;
                        }


                    }

                }

                break;
            case 4:
                switch (pressedKey) {
                    case 0:
                    default:
                        break;
                    case 8192:
                        setState((byte) 18, (byte) 3);
                        break;
                }
                break;
            case 5:
                //选择音乐和音效开关：
                switch (pressedKey) {
                    case 1:
                    case 2:
                        // menuCursor is read right after moving, so music follows the newly chosen
                        // entry: entry 0 turns it on and entry 1 turns it off.
                        moveCursor(0, 1, pressedKey);
                        switch (menuCursor) {

                            case 0:
                                if (!musicOn) {
                                    gameLoader.playMusic();
                                }
                                break;
                            case 1:
                                if (musicOn) {
                                    gameLoader.stopMusic(true);
                                }
                                break;
                        }
                        break;

                    case 8192:
                        setState((byte) 18, (byte) 3);
                        break;
                }
                break;
            case 6:
            case 7:
                switch (pressedKey) {
                    case 4:
                    case 8:
                        // The cursor range is 0 to 3 in state 6 and 0 to 1 in state 7.
                        if (screenMode != 7) {
                            moveCursor(0, 3, pressedKey);
                        } else {
                            moveCursor(0, 1, pressedKey);
                        }


                        break;
                    case 8192:
                        setState((byte) 18, (byte) 3);
                        break;
                }

                break;
            case 8:
                switch (pressedKey) {
                    case 0:
                    default:
                        break;

                    case 4096:
                        setState((byte) 18, (byte) 21);
                        break;

                    case 8192:
                        setState((byte) 18, (byte) 3);
                        break;
                }
                break;
            case 9:
                switch (playScene) {
                    case 0:
                        try {
                            handleSoftKey(pressedKey);

                            // Action 18 routes keys as new presses; any other action treats them
                            // as held.
                            if (player.form == 18) {
                                hero.handleKeyPressed(pressedKey);
                            } else {
                                hero.handleKeyHeld(pressedKey);
                            }


                            // In gameState 0 the method returns here and skips the final
                            // keyReleased call.
                            if (gameState != 0) {
                                break;
                            }
                            return;
                        } catch (Exception ex) {
                            System.out.println("     1389  er = " + ex);
                        }
                        break;


                    case 1:
                        handleCancelKey(pressedKey);
                        break;
                    case 2:
                        handleReviveKey(pressedKey);
                        break;
                    case 3:
                    case 5:
                    case 19:
                        updateDialog(pressedKey);
                        break;
                    case 7:
                        handleGameMenuKey(pressedKey);
                        break;
                    case 10:
                        handlePotionKey(pressedKey);
                        break;

                    case 11:
                        if (pressedKey == 8192) {
                            changeScene((byte) 0);
                            gameLoader.loadGameRes(7, false);
                        }
                        break;
                    case 14:
                        slotMachine.onKey(pressedKey);
                        break;
                    case 16:
                        handleCutsceneKey(pressedKey);
                        break;
                    case 18:
                        currentMenu.handleSelectKey(pressedKey);
                        break;
                    case 20:
                        currentMenu.handleArmKey(pressedKey);
                        break;
                    case 21:
                        currentMenu.handleEquipKey(pressedKey);
                        break;
                    case 28:
                        switch (pressedKey) {
                            default:
                            case 0:
                                break;
                            // The left soft key clears the data, reloads screens 6 and 3 and
                            // returns to the title menu state.
                            case 4096:
                                gameLoader.releaseMenuResources();

                                gameLoader.loadScreenRes(6, true);

                                gameLoader.loadScreenRes(3, true);

                                setState((byte) 18, (byte) 3);
                                break;
                            case 8192:

                                changeScene((byte) 7);
                                openMenuRow = 4;

                                cursorY = 0;
                                break;

                        }
                }
                break;

            case 16:
                // Any key while paused goes to restoreSavedState.
                restoreSavedState();
                break;

            case 20:
                switch (pressedKey) {
                    case 0:
                    default:
                        break;
                    case 4096:
                        // Opens a fixed web address through the MIDlet and stops music if it is
                        // playing. A failure of the request is printed and nothing else changes.
                        try {
                            ((MIDlet) Twin.instance).platformRequest("http://portal.example/more");

                            linkOpened = true;

                            if (musicOn) {
                                gameLoader.stopMusic(true);
                            }
                        } catch (Exception ex) {

                            System.out.println("MENU_MANY_GAME-input-e" + ex);
                        }
                        break;
                    case 8192:
                        setState((byte) 18, (byte) 3);
                        break;
                }
                break;
            case 21:
                switch (pressedKey) {
                    case 0:
                    default:
                        break;
                    case 4096:
                        try {
                            ((MIDlet) Twin.instance).platformRequest("http://portal.example/more");

                            linkOpened = true;

                            if (musicOn) {
                                gameLoader.stopMusic(true);
                            }
                        } catch (Exception ex) {

                            System.out.println("MENU_MANY_GAME-input-e" + ex);
                        }
                        break;
                    // Unlike state 20, the right soft key here makes no request and only marks the
                    // link opened and stops the music.
                    case 8192:

                        linkOpened = true;

                        if (musicOn) {
                            gameLoader.stopMusic(true);
                        }
                        break;
                }
                break;
        }


        keyReleased(0);
    }


    /**
     * Resets all per-run progress before a new game: progress flags, ammo totals, arm locks and
     * progress, scratch flags and the frame counters. It gives stateBytes six and tableBytes eight
     * fresh entries, with tableBytes[0] starting at 2. Both new-game paths call it before
     * initRollMap.
     */
    public final void resetRunProgress() {
        chapterIndex = 0;

        hero.ghost.active = false;


        for (int progressSlot = 0; progressSlot < this.progress.length; progressSlot++) {
            this.progress[progressSlot] = 0;
        }

        for (int ammoSlot = 0; ammoSlot < PlayerActor.ammoTotals.length; ammoSlot++) {
            PlayerActor.ammoTotals[ammoSlot] = 0;
        }

        for (int mp = 0; mp < UpgradeScene.armLocked.length; mp++) {
            UpgradeScene.armLocked[mp] = false;
            UpgradeScene.equipLocked[mp] = false;
        }


        UpgradeScene.stateBytes = new byte[6];
        UpgradeScene.tableBytes = new byte[8];
        UpgradeScene.tableBytes[0] = 2;


        PlayerSprite.savedAttackBonus = 0;


        for (int mp = 0; mp < EffectsRenderer.scriptDoneFlags.length; mp++) {
            EffectsRenderer.scriptDoneFlags[mp] = 0;
        }

        for (int mp = 0; mp < UpgradeScene.armProgress.length; mp++) {
            UpgradeScene.armProgress[mp] = 0;
        }

    }

    /**
     * Marks every entry of EffectsRenderer.zoneMarks as -1.
     */
    public final void resetZoneMarks() {
        for (int markSlot = 0; markSlot < EffectsRenderer.zoneMarks.length; markSlot++) {
            EffectsRenderer.zoneMarks[markSlot] = -1;
        }
    }


    /**
     * Every code first sets fadeFlags[3] to 1, EffectsRenderer.fadeLevel to 255 and
     * PlayerActor.portalHint to false. Most codes then take lastAction from mapEntryScripts[code], so
     * code must lie within that array.
     */
    public final void chooseAction(int code) {
        fadeFlags[3] = 1;
        EffectsRenderer.fadeLevel = 255;
        PlayerActor.portalHint = false;

        switch (code) {
            case 0:
                player.stats[0].value = player.stats[0].max;

                // Picks the first stage whose slot is done while the next slot is not. For
                // example, slotStates[1] = 1 and slotStates[2] = -1 give 4. If no pair matches,
                // lastAction is left unchanged.
                if (slotStates[1] == -1) {
                    lastAction = 0;
                    return;

                } else if (slotStates[1] == 1 && slotStates[2] == -1) {
                    lastAction = 4;
                    return;
                } else if (slotStates[3] == 1 && slotStates[4] == -1) {
                    lastAction = 9;
                    return;
                } else if (slotStates[4] == 1 && slotStates[5] == -1) {
                    lastAction = 11;
                    return;
                } else if (slotStates[5] == 1 && slotStates[6] == -1) {
                    lastAction = 12;
                    return;
                } else if (slotStates[6] == 1 && slotStates[7] == -1) {
                    lastAction = 15;
                    return;
                }
                break;
            case 1:
                lastAction = EffectsRenderer.mapEntryScripts[code];
                player.stats[1].value = player.stats[1].max;

                return;
            case 2:
                cameraX = 160;
                lastAction = EffectsRenderer.mapEntryScripts[code];
                return;
            case 4:
                cameraHeld = false;

                lastAction = EffectsRenderer.mapEntryScripts[code];
                return;
            case 5:
                // mapNpcs[0] is disabled only when chapterIndex is 1, and hero.underwater is
                // cleared in every case.
                if (chapterIndex == 1) {
                    mapNpcs[0].enabled = false;

                }

                hero.underwater = false;

                lastAction = EffectsRenderer.mapEntryScripts[code];
                return;
            case 12:
                // Here the NPC is disabled for any chapterIndex except 2.
                if (chapterIndex != 2) {
                    mapNpcs[0].enabled = false;
                }

                lastAction = EffectsRenderer.mapEntryScripts[code];
                return;
            case 44: {
                lastAction = EffectsRenderer.mapEntryScripts[code];

                // Sets cameraX to player.x - 80; for example, posX 400 gives 320.
                cameraX = player.x + 160 - 240;

                hero.setStat(0, hero.stats[0].max);


                return;
            }
            default:
                lastAction = EffectsRenderer.mapEntryScripts[code];
                break;
        } //switch

    }

    /*
     * Holds the game's screen state, reads key codes for each menu and screen, and advances the world
     * once per tick. Key handlers put key codes into pressedKey or move menuCursor, tabCursor and the
     * x, y and item cursors. They also set menuTabMode and openMenuRow, which the next call reads.
     * updateGame picks its work by screenMode and then by playScene, and many paths end in changeScene,
     * setState or changeStage. The counters stateTicks, sharedAnimTicks, introTimer and loadPhase are
     * shared between paths, so each reset matters to the path that reads it next.
     *
     * One Canvas instance holds the live fields; the key-state and mode flags it shares are static.
     */
	public static short frameTicks;
	public short bossHp;
	public byte subMode;
	/**
	 * The camera pan's cameraPans row, set by checkDemoTrigger and read by updateDemo.
	 */
	private byte panRow = -1;
	public static byte globalMode;
	public byte[][] demoFrames;
	public byte pendingIntroPhase;
	/**
	 * Points gathered toward the next level of each armament row; this goes back to 0 when a level
	 * is reached.
	 */
	public int[] armamentPoints;

	/**
	 * Drops every menu image reference before asking for a collection, so the images can be
	 * reclaimed.
	 */
	private void clearImageCache() {
		for (int i = 0; i < menuImages.length; i++) menuImages[i] = null;
		System.gc();
	}

	/**
	 * Does nothing unless a key code is pending. Otherwise it restores the two selectors that
	 * updateGame dispatches on from the values saved in pausedSubState and pausedScreenMode.
	 */
	private void restoreSavedState() {
		if (pressedKey != 0) {
			if (musicOn) gameLoader.playMusic();
			playScene = (byte) pausedSubState;  // 恢复 playScene (byte)
			screenMode = (byte) pausedScreenMode; // 恢复 screenMode (byte)
		}
	}

	private void handleCancelKey(int key) {
		if (key == 8192) openMainMenu();
	}

	/**
	 * On the revive prompt, confirm at row 0 revives the hero and resumes, and row 1 leaves to the
	 * main menu. Up and down clamp menuCursor to 0 or 1.
	 */
	private void handleReviveKey(int key) {
		switch (key) {
			case 4096: case 16:
				switch (menuCursor) {
					case 0: hero.revive(); changeScene((byte) 0); break;
					case 1: openMainMenu(); break;
				}
				break;
			case 1: case 2:
				moveCursor(0, 1, key);
				break;
		}
	}

	/**
	 * The stage is unloaded before the menu images load, so both sets are not held together.
	 */
	private void openMainMenu() {
		gameLoader.releaseMenuResources();
		gameLoader.loadScreenRes(3, true);
		setState((byte) 18, (byte) 3);
	}

	/**
	 * Acts only in the play and demo sub-states (4, 5, 8, 9). Other states ignore the request.
	 */
	private void returnToMenu(byte nextScene) {
		switch (playScene) {
			case 4: case 5: case 8: case 9:
				fadeBarsClosing = false;
				changeScene(nextScene);
				player.frameTick = 0;
				pendingAction = 0;
				clearLevel();
		}
	}

	/**
	 * Zeroing tabCursor also moves the top tab back to the first one.
	 */
	private void setMenuState(int state, int cursor) {
		menuTabMode = (byte) state;
		menuCursor = cursor;
		tabCursor = 0;
		animTick = 0;
	}

	/**
	 * Only the skill screen (6) clears the x and y cursors; other modes keep their old positions.
	 */
	private void setCursorMode(int mode) {
		menuTabMode = (byte) mode;
		switch (menuTabMode) {
			case 6:                         // 武学选择界面
				cursorY = 0;
				cursorX = 0;
				break;
		}
	}

	private void handleGameMenuKey(int key) {
		try {
			// 面板展开动画未完成时不响应按键
			if (sharedAnimTicks < effectImages[0].getWidth() - 8) return;

			// While settings or the list row is open, or fire is held, these top-level keys are
			// ignored.
			if (openMenuRow == 1 || openMenuRow == 2 || fireHeld) {
			} else {
				// Key 8 steps tabCursor down and key 4 steps it up, both wrapping through 0 to
				// 3. For example, tabCursor 0 with key 8 becomes 3.
				if (key == 8) {
					menuCursor = 0;
					tabRightPressed = true;
					moveCursor(0, 3, 4);
				} else if (key == 4) {
					menuCursor = 0;
					tabLeftPressed = true;
					moveCursor(0, 3, 8);
				} else if (key == 8192) {
					debugStep = 1;
					gameLoader.loadGameRes(7, false);
					debugStep = 2;
					menuCursor = 0;
					changeScene((byte) 0);
					debugStep = 3;
					pressedKey = 0;
				} else if ((key == 4096 || key == 16) && menuTabMode == 6) {
				debugStep = 4;
					if (!fireHeld) pressedKey = 0;      // 避免重复进入时重置 pressedKey
					fireHeld = true;
				}
			}

			// The flags set above are consumed here. The new tab picks menuTabMode: tab 0 gives
			// mode 0, 1 gives 5, 2 gives 7 and 3 gives 6.
			if (tabRightPressed || tabLeftPressed) {
				tabLeftPressed = tabRightPressed = false;
				switch (tabCursor) {
					case 0:
						debugStep = 5;
						System.out.println("GAME_SYSTEM.............");
						setCursorMode(0);
						break;
					case 1:
						System.out.println("GAME_ACTOR_STATE..............");
						debugStep = 6;
						setCursorMode(5);
						break;
					case 2:
						System.out.println("GAME_ARMAMENT.............");
						debugStep = 7;
						setCursorMode(7);
						break;
					case 3:
						System.out.println("GAME_SKILL..............");
						debugStep = 8;
						setCursorMode(6);
						break;
				}
			}

			switch (menuTabMode) {
				case 0:
					// Row moves and selection only happen while no row is open. Confirm copies the
					// highlighted row into openMenuRow.
					if (openMenuRow == 4) {
						switch (pressedKey) {
							case 1:
								moveCursor(0, 3, 1);
								break;
							case 2:
								moveCursor(0, 3, 2);
								break;
							case 16:
							case 4096:
								openMenuRow = (byte) menuCursor;
								pressedKey = 0;
								// 若进入设置，设置子项默认值
								if (openMenuRow == 1) {
									cursorX = (musicOn) ? 0 : 1;  // 0=音乐开, 1=音乐关
								}
								break;
							default:
								break;
						}
					}

					// This runs on every call, so an open row keeps handling pressedKey until its
					// back key sets openMenuRow to 4.
					switch (openMenuRow) {
						case 0:
							debugStep = 10;
							gameLoader.loadGameRes(7, false);
							openMenuRow = 4;
							changeScene((byte) 0);
							break;
						// Both arrow keys toggle cursorX between 0 and 1, because each helper
						// wraps the other way. Music is only started or stopped when its state
						// differs from the new choice.
						case 1:
							{
								debugStep = 11;
								openMenuRow = 1;
								switch (pressedKey) {
									case 1:
										decrementCursorX(1, 0);
										switch (cursorX) {
											case 0:     // 音乐开
												if (!musicOn) gameLoader.playMusic();
												break;
											case 1:     // 音乐关
												if (musicOn) gameLoader.stopMusic(true);
												break;
											default :
												break;
										}
										break;
									case 2:
										incrementCursorX(1, 0);
										switch (cursorX) {
											case 0:     // 音乐开
												if (!musicOn) gameLoader.playMusic();
												break;
											case 1:     // 音乐关
												if (musicOn) gameLoader.stopMusic(true);
												break;
											default :
												break;
										}
										break;
									case 8192:
										debugStep = 12;
										// Back keeps menuCursor on row 1, so the cursor stays on
										// the settings row.
										setMenuState(0, 1);
										openMenuRow = 4;
										cursorX = 0;
										break;
								}
							}
							break;
						case 2: {
							openMenuRow = 2;
							switch (pressedKey) {
								case 4:
									// cursorY wraps through 0 to 3 in both directions.
									decrementCursorY(0, 3);
									break;
								case 8:
									incrementCursorY(3, 0);
									break;
								case 8192:
									setMenuState(0, 2);
									openMenuRow = 4;
									cursorY = 0;
									break;
							}
							break;
						}
						case 3:
							debugStep = 13;
							openMenuRow = 4;
							setState((byte) 18, (byte) 9);
							changeScene((byte) 28);
							break;
					}
					break;
				case 6:
					debugStep = 15;
					// fireHeld follows the fire key on every call, and updateMenuTab reads it
					// to drive skill training.
					if (isKeyDown(16)) fireHeld = true;
					else fireHeld = false;;
					switch (pressedKey) {
						case 1:
							// itemCursor wraps through 0 to 5. Keys 8 and 2 both move it forward.
							decrementItemCursor(0, 5);
							break;
						case 8:
						case 2:
							incrementItemCursor(5, 0);
							break;
					}
					break;
				case 7:
					debugStep = 16;
					// Each call with the key held adds 10 to the row's points, but only while they
					// are below the current level's cost and the level is under 4. With a cost of
					// 30, three held ticks reach 30; the level then rises and the points go back
					// to 0.
					if (isKeyDown(16)) {
						if (player.stats[5].value > 0 &&
							armamentPoints[menuCursor] < costTable[menuCursor][levelIndices[menuCursor]] && levelIndices[menuCursor] < 4) {
							player.stats[5].add(-10);
							armamentPoints[menuCursor] += 10;
						}
							// The level only rises when the points equal the cost exactly.
							if (armamentPoints[menuCursor] == costTable[menuCursor][levelIndices[menuCursor]]) {
							if (levelIndices[menuCursor] < 4) levelIndices[menuCursor] ++;
							else levelIndices[menuCursor] = 4;
							armamentPoints[menuCursor] = 0;
						}
					}
					switch (pressedKey) {
						case 1:
						case 2:
							moveCursor(0, 2, key);
							break;
					}
					break;
			}
		} catch (Exception e1) {
			System.out.println("inputGameMenu = ex = "+e1);
			System.out.println("debug============"+ debugStep);
		}
	}

	private void handleCutsceneKey(int key) {
		if (key == 8192) {
			gameState = 1;
			changeStage((byte) 0, (byte) 15);
			gameLoader.loadCgImages(false);
		}
	}

	/**
	 * potionCursor wraps through 0 to 2. Confirm on row 0 or row 1 uses an item to restore a stat, and
	 * row 2 does nothing.
	 */
	private void handlePotionKey(int key) {
		if (key == 8192) {
			changeScene((byte) 0);
			return;
		}
		switch (key) {
			case 1:
				potionCursor = (potionCursor == 0) ? 3 - 1 : (byte)(potionCursor - 1);
				break;
			case 2:
				potionCursor = (potionCursor == 2) ? 0 : (byte)(potionCursor + 1);
				break;
			case 4096: case 16:
				switch (potionCursor) {
					case 0:       // 处理状态0的情况
						// If stats[1] is below max and stats[22] still has a charge, one charge is
						// used and half of max is restored, capped at max. With max 100 and value
						// 70, 70 + 50 = 120, so the value becomes 100. If the stat is already
						// full, mpFullNotice is toggled.
						if (player.stats[1].value < player.stats[1].max) {
							if (player.stats[22].value > 0) {
								player.stats[22].value--; // 减少状态22的值

								if (player.stats[1].value + player.stats[1].max/2 <= player.stats[1].max) {
									player.stats[1].value += player.stats[1].max/2;  // 增加上限的一半,最多不超过上限
								} else {
									player.stats[1].value = player.stats[1].max;
								}
							}
								break;
						} else {
							mpFullNotice = !mpFullNotice;  // 切换值
						}
						break;
					case 1:       // 处理状态1的情况
						// Same rule for stats[0], using a charge from stats[21]. hpFullNotice is toggled
						// when the stat is already full.
						if (player.stats[0].value < player.stats[0].max) {
						if (player.stats[21].value > 0) {
							player.stats[21].value--; // 减少状态21的值

							if (player.stats[0].value + player.stats[0].max/2 <= player.stats[0].max) {
								player.stats[0].value += player.stats[0].max/2;// 增加上限的一半,最多不超过上限
							} else {
								player.stats[0].value = player.stats[0].max;
							}
						}
							break;
						} else  hpFullNotice = !hpFullNotice;
						break;
				}
				break;
		}
	}

	/**
	 * Actions 1 and 2 clamp menuCursor to the range min to max. Actions 4 and 8 wrap tabCursor:
	 * stepping below min gives max, and stepping above max gives min.
	 */
	public final void moveCursor(int min, int max, int action) {
		switch (action) {
			case 1: menuCursor = (menuCursor > min) ? menuCursor - 1 : min; break;
			case 2: menuCursor = (menuCursor < max) ? menuCursor + 1 : max; break;
			case 4:
				tabCursor = (tabCursor > min) ? tabCursor - 1 : max;
				break;
			case 8:
				tabCursor = (tabCursor < max) ? tabCursor + 1 : min;
				break;
		}
	}

	private void decrementCursorY(int stop, int reset) {
		cursorY = (cursorY != stop)? cursorY - 1 : reset;
	}

	private void incrementCursorY(int stop, int reset) {
		cursorY = (cursorY != stop)? cursorY + 1 : reset;
	}

	/**
	 * This one compares against reset rather than stop. With (1, 0), cursorX 0 becomes 1 and
	 * cursorX 1 becomes 0.
	 */
	private void decrementCursorX(int stop, int reset) {
		cursorX = (cursorX != reset)? cursorX - 1 : stop;
	}

	private void incrementCursorX(int stop, int reset) {
		cursorX = (cursorX != stop)? cursorX + 1 : reset;
	}

	private void incrementItemCursor(int stop, int reset) {
		itemCursor = (itemCursor != stop)? itemCursor + 1 : reset;
	}

	/**
	 * With (0, 5), itemCursor 0 wraps to 5; any other value steps down by one.
	 */
	private void decrementItemCursor(int stop, int reset) {
		itemCursor = (itemCursor != stop) ? itemCursor - 1 : reset;
	}

	/**
	 * Each branch calls keyReleased(0) after changing scene. Back also clears the mpFullNotice and
	 * hpFullNotice toggles.
	 */
	private void handleSoftKey(int key) {
		switch (key) {
			case 4096:
				changeScene((byte) 7);
				keyReleased(0);
				break;
			case 8192:
				mpFullNotice = false;
				hpFullNotice = false;
				changeScene((byte) 10);
				keyReleased(0);
				break;
			case 32:
				changeScene((byte) 11);
				keyReleased(0);
		}
	}

	/**
	 * A new PlayerActor always replaces hero, and gameLoader.loadPersonInfo fills it only when continueFromSave
	 * is set. Errors are printed, not thrown.
	 */
	public final void createHero() {
		try {
			if(continueFromSave) {
				hero = new PlayerActor();
				gameLoader.loadPersonInfo(hero);
			} else {
				hero = new PlayerActor();
			}
		} catch (Exception e1) {
			System.out.println("createData error = "+e1);
		}
	}

	private void updateSprites() {
		updateArray(tiledPlatforms);
		updateArray(movingPlatforms);
		updateArray(actors);
		updateArray(effects);
		stepMapTraps();
		// The old value is compared before the increment. With demoEndFrame 5, the 7th call sets
		// fadeBarsClosing and restarts the count.
		if (stateTicks++ > demoEndFrame) {
			fadeBarsClosing = true;
			stateTicks = 0;
		}
	}

	private void updateGame() {
		try {
			// The mask reads the byte zone as unsigned.
			switch (screenMode & 0xff) {
				case 0:
					updateIntroWait();
					break;
				case 1:
					updateTransition();
					break;
				case 9:
					switch (playScene) {
						case 0: {
							updateBattleStep();
							eventHandler.processQueue();
							break;
						}

						case 1:
							updateCreditsScroll();
							break;

						case 3:
							leaveDialogScene();
							updateArray(mapNpcs);
							updateArray(actors);
							updateArray(candles);
							break;

						// step records the last stage reached, so the catch below can report where
						// an update failed.
						case 4: {
							int step = 0;
							try {
								step = 1;
								updateArray(actors);
								step = 4;
								updateCamera();

								step = 5;
								updateGhost();
								step = 51;
								updateMirror();
								step = 52;
								updateArray(bullets);
								step = 53;
								updateArray(effects3);
								step = 54;
								updateArray(effects);
								step = 56;
								updateArray(enemies);
								step = 6;
								updateArray(mapNpcs);
								updateArray(killDrops);
								stepMapTraps();
								loadPendingMap();
								updateArray(candles);
								eventHandler.processQueue();
								// 演示模式超时后回到主菜单
								if (gameState == 2 && Actor.demoTicks++ > 270) {
									Actor.demoTicks = 0;

									gameLoader.releaseMenuResources();
									gameLoader.releaseSceneResources();
									gameLoader.loadScreenRes(6, true);

									gameLoader.loadScreenRes(3, true);
									openMenuRow = 4;
									setState((byte) 18, (byte) 3);
								}
							} catch ( Exception e1) { System.out.println("updatedemoex "+e1+" debug "+ step); }
							break;
						}

						case 5:
							updateArray(mapNpcs);
							updateArray(actors);
							updateGhost();
							updateArray(candles);
							break;

						case 7:
							updateMenuTab(menuTabMode);
							break;

						case 8:
							updateArray(effects);
							updateDemo();
							break;

						case 9:
							updateSprites();
							updateArray(effects);
							updateArray(killDrops);
							updateDemo();
							break;

						case 10: break;

						case 14:
							slotMachine.update();
							break;
						case 16:
							updateIntroPhase();
							break;

						case 18:
							currentMenu.tickAnimation();
							break;
						case 20:
							currentMenu.updateArmLevel();
							break;
						case 21:
							currentMenu.updateEquipLevel();
							break;
						case 23:
						case 24:
						case 25:
						case 26:
						case 27:
							advanceAfterDelay();
							break;

					}
					break;
				case 15:
					updateLoadingScreen();
					break;

				case 18:
					dispatchLoaderTask();
			}
		} catch (Exception e1) {
			System.out.println("update error = "+e1+ "state "+ screenMode +"gameState= "+ playScene );
		}
	}

	/**
	 * stateTicks is shared with updateSprites. Starting from 0, the 41st call changes scene.
	 */
	private void advanceAfterDelay() {
		if (stateTicks++ >= 40) {
			stateTicks = 0;
			changeScene((byte) 0);
		}
	}

	private void updateMenuTab(int state) {
		switch (state) {
			case 5:
				menuHeroSprite.setAction((byte) 0);
				menuHeroSprite.facing = hero.facing;
				break;
			case 6:
				// While fire is held, each tick uses one point of stats[6] and adds one progress
				// point. At level 1, 78 × 2 = 156 ticks call setSkillLevel with the next level.
				if(player.stats[6].value > 0 && fireHeld && skillLevels[itemCursor][1] <= 2 && skillLevels[itemCursor][1] != 0){
					player.stats[6].value--;
					skillProgress[itemCursor]++;
					if(skillProgress[itemCursor] >= 78* (skillLevels[itemCursor][1] + 1)) {
						setSkillLevel((byte) itemCursor, (byte) (skillLevels[itemCursor][1] + 1));
						skillProgress[itemCursor] = 0;
					}
				}
				break;
			case 7:
				advanceAnimFrame();
				break;
		}
	}

	private void advanceAnimFrame() {
		// animFrame cycles through 0 to 6.
		animFrame = (animFrame < 6) ? animFrame + 1 : 0;
	}

	/**
	 * Returns false while a stepped scroll is still playing. In demo mode it returns true and
	 * leaves the camera alone.
	 */
	public final boolean scrollCamera() {
		if (gameState == 2) return true;
		// The camera sits 120 above its target and is clamped to the map. The upper clamp runs
		// last, so on a map under 20 rows cameraY ends negative.
		cameraY = camera.y - 120;
		if (cameraY < 0) cameraY = 0;
		if (cameraY > mapRows * 16 - 320) {
			cameraY = mapRows * 16 - 320;
		}
		// Each call applies one entry of scrollStepsY, counting shakeIndexY down. The player's
		// scrollOffset moves with the camera so the two stay aligned.
		if (shakeIndexY >= 0) {
			cameraY -= EffectsRenderer.scrollStepsY[shakeRowY][shakeIndexY];
			player.worldY-= EffectsRenderer.scrollStepsY[shakeRowY][shakeIndexY];
			shakeIndexY--;
			return false;
		}
		return true;
	}

	private void dispatchLoaderTask() {
		// Waits 8 ticks before acting. sharedAnimTicks is not reset here, so every later call runs the
		// branch again until the state changes.
		if (sharedAnimTicks < 8) {
			sharedAnimTicks++;
			return;
		}
		int step = 0;
		try {
			step = 1;
			if (loaderTask == 4) {
				// Id 4 with continueFromSave starts the saved game: it sets up particles, builds the hero
				// and enters stage 15.
				if (continueFromSave) {
					step = 2;
					initParticles();
					GameCanvas.debugEnabled = true;
					createHero();
					step = 4;
					spawnCellIndex = 0;
					step = 5;
					changeStage((byte) 0, (byte) 15);
					step = 6;
				} else setState(loaderTask, loaderTask);
			} else if (loaderTask == 16) {
				changeStage((byte) 16, (byte) 1);
			} else {
				setState(loaderTask, loaderTask);
			}
		} catch (Exception e1) {
			System.out.println("updateEffect error =  "+e1+"  debug = "+ step);
		}
	}

	private void updateCreditsScroll() {
		if (creditsY < -50) {
			openMainMenu();
		} else {
			creditsY -= creditsSpeed;
		}
	}

	private void updateTransition() {
		updateArray(effects);

		// loadPhase is not advanced here; this only waits until something else has raised it to
		// 20.
		if (loadPhase >= 20) {
			loadFinished = false;
			switch (loaderTask) {
				case 16:
					startCutscene(2);
					changeScene((byte) 16);
					break;
			}
			// The play screen is entered once the scene is set up: a repaint during the set-up
			// would draw a scene that is not there yet.
			setState((byte) 9, (byte) 9);
		}
	}

	private void updateLoadingScreen() {
		int step = 0;
		try {
			step = 1;
			updateArray(effects);

			step = 2;
			// Continues only when loadFinished is set and loadPhase is exactly 10. loadPhase is set
			// back to 0 afterwards.
			if (!loadFinished) return;
			step = 3;
			if (loadPhase != 10) return;
			loadFinished = false;
			setState((byte) 9, (byte) 9);
			switch (loaderTask) {
				case 0:
					initGame(gameState);
					changeScene((byte) 0);
					pendingMapId = -1;
					break;
			}
			loadPhase = 0;
		} catch ( Exception e1) { System.out.println("updateLoading ex=  "+e1+ ", debug  "+ step); }
	}

	private void checkDemoTrigger(int key) {
		// The key picks the row key - 1. Key 100 enters scene 8 at once, key 101 is ignored, and
		// any other key needs column 0 of its row to equal the key, so key 5 needs cameraPans[4][0]
		// to be 5.
		panRow = (byte) (key - 1); //对照表定位
		if (panRow == 100)	return;
		if (panRow == 99){
			changeScene((byte) 8);
			return;
		}
		if (GameLoader.cameraPans[panRow][0] == key) {
			changeScene((byte) 8);
		}

	}

	private boolean isOutsideMap() {
		// The 240 by 320 view must fit inside the map, which is 16 units per row or column.
		return cameraX < 0 || cameraY < 0 || cameraX + 240 > mapCols * 16 || cameraY + 320 > mapRows * 16;
	}

	private void updateDemo() {
		try {
			updateControls();
			if (panRow == 99) {
				if (playScene == 8) {
					// The free camera starts after its wait count passes 20. Each tick it moves
					// toward the target by a table entry times 6 shifted right by 6, so an entry
					// of 64 gives 6.
					if (sharedAnimTicks++ > 20) {
						int dirIndex = EffectsRenderer.directionIndex(targetX - player.x, targetY - player.y);
						int dx = 6 * GameLoader.cosTable[dirIndex] >> 6;
						// The y step reads the same table ten entries further on, wrapping at 40.
						int dy = 6 * GameLoader.cosTable[(dirIndex + 10) % 40] >> 6;
						cameraX += dx;
						cameraY += dy;
						// The camera leaves to scene 9 when it touches freeCamGoal or leaves the map.
						if (Sprite.rectsOverlap(getViewHalf(dx, dy), freeCamGoal) || isOutsideMap()) {
							changeScene((byte) 9);
						}
					}
				}
				return;
			}

			if (playScene != 8) return;
			// The row gives a per-tick shift, a start and end tick, and the end frame that
			// updateSprites later waits for. The camera moves only between start and end, and
			// reaching the end changes scene.
			byte panDx = GameLoader.cameraPans[panRow][1];
			byte panDy = GameLoader.cameraPans[panRow][2];
			byte startFrame = GameLoader.cameraPans[panRow][3];
			byte endFrame = GameLoader.cameraPans[panRow][4];
			demoEndFrame = GameLoader.cameraPans[panRow][5];
			sharedAnimTicks++;
			if (sharedAnimTicks >= startFrame && sharedAnimTicks <= endFrame) {
				cameraX += panDx;
				cameraY += panDy;
			}
			if (sharedAnimTicks >= endFrame) {
				changeScene((byte) 9);
				return;
			}

		} catch (Exception e1) {
			System.out.println("update demo error =  "+e1);
		}
	}

	private void updateIntroWait() {
		if (introCounter > 10) {
			gameState = 0;
			spawnCellIndex = 0;
			setState((byte) 2, (byte) 2);
		}
	}

	private void updateIntroPhase() {
		// Phases 0, 1 and 4 only count while paused. Phase 1 keeps the timer value from phase 0,
		// so it needs 61 more paused ticks after reaching 160.
		switch (introPhase) {
			case 0:
				if (paused) introTimer++;
				if (introTimer >= 160) {
					paused = false;
					setIntroPhase((byte) 1);
				}
				break;
			case 1:
				if (paused) introTimer++;
				if (introTimer > 220) {
					paused = false;
					introTimer = 0;
					gameLoader.loadCgImages(false);
					resetLevelState();
					setIntroPhase((byte) 3);
				}
				break;
			case 2:
				// With the default fadeSteps of 15, the 16th tick from 0 switches to the phase in
				// pendingIntroPhase.
				introFlashTicks++;
				if (introFlashTicks > fadeSteps) {
					setIntroPhase(pendingIntroPhase);
				}
				break;
			case 3:
			 	updateBattleStep();
			 	break;
			case 4:
				if (paused) introTimer++;
				if (introTimer > fadeSteps) {
					gameState = 1;
					changeStage((byte) 0, (byte) 15);
				}
				break;
		}
	}

	private void updatePets() {
		if (pets != null) {
			for (int i = 0; i < pets.length; i++) {
				// Only pets that are both visible and dead get an update. Every entry must be
				// non-null.
				if (pets[i].visible && pets[i].dead) {
					pets[i].update();
				}
			}
		}
	}

    /*
     * Runs one frame of the game and draws the current screen on a 240x320 MIDP canvas. Game state
     * lives in fields shared by every step. updateBattleStep ticks the entity arrays in a fixed order
     * and finishes with updateCamera, so the view follows positions from the same frame. Camera,
     * auto-scroll and shake all write cameraX and cameraY. render chooses what to draw from
     * screenState, and while playing from playState; the overlay, shop and menu objects read those
     * same fields. Queued actions and collisions are not acted on here: they become EventHandler
     * events, keyed by small integer codes, for later handling.
     */
    public static byte globalFlag;
    public byte playState;
    public byte screenState;
    public boolean altPage;
    public int speed = 15;
    /**
     * Scene queued by queueAction, or -1 when nothing is queued. dispatchQueued runs it once the
     * player is no longer busy.
     */
    private byte queuedScene = -1;

    private void updateBattleStep() {
        // Set before each stage so the catch can print which stage threw. Any exception ends the
        // frame's update at that point without reaching the caller.
        int currentMove = 0;
        try {
            currentMove = 1;
            if (gameState == 0) {
                // The draw order is rebuilt only in gameState 0; other states keep the last sorted
                // table.
                buildDrawOrder();
            }
            updateArray(effects);
            // While animating, only effects advance and everything after this line stays frozen
            // for the frame, including the camera.
            if(animating) return;
            currentMove = 2;
            updateControls();
            if (gameState == 2 && screenMode != 15) {
                updatePets();
            }
            currentMove = 3;
            updateArray(bullets);
            updateArray(enemyBullets);
            updateArray(mapNpcs);
            updateArray(keys);
            currentMove = 4;
            updateArray(actors);
            updateGhost();
            currentMove = 5;
            updateArray(killDrops);
            currentMove = 51;
            updateArray(enemies);
            currentMove = 52;
            stepMapTraps();
            currentMove = 53;
            updateArray(mountProps);
            currentMove = 54;
            updateArray(candles);
            currentMove = 55;
            updateArray(sceneItems);
            currentMove = 56;
            updateArray(effects3);
            currentMove = 57;
            updateArray(movingPlatforms);
            currentMove = 58;
            updateArray(tiledPlatforms);
            currentMove = 59;
            // The camera runs after every sprite array has moved, so it tracks this frame's
            // positions.
            updateCamera();
            currentMove = 511;
            // Runs last. Whenever pendingMapId is set outside gameState 2, it calls changeStage every
            // frame.
            loadPendingMap();
        } catch (Exception ex) {
            System.out.println("updateGaming error " + ex + " debug  " + currentMove);
        }
    }

    private void buildDrawOrder() {
        int slotCount = 0;

        // Each row's sort key is the entity's y, so after sorting, entities lower on screen come
        // later in the table.
        for (int i = 0; i < this.actors.length; i++) {
            this.setDrawSlot(slotCount, 1, i, this.actors[i].y);
            slotCount++;
        }

        for (int i = 0; i < this.mapNpcs.length; i++) {
            this.setDrawSlot(slotCount, 2, i, this.mapNpcs[i].y);
            slotCount++;
        }

        this.sortDrawOrder(slotCount);
    }

    public final void setDrawSlot(int slotIndex, int type, int id, int order) {
        this.drawOrder[slotIndex][0] = type;
        this.drawOrder[slotIndex][1] = id;
        this.drawOrder[slotIndex][2] = order;
    }

    /**
     * Bubble-sorts the used slots by their order value, swapping rows with XOR.
     */
    public final void sortDrawOrder(int count) {
        // The outer loop shrinks the range by one per pass, starting at count - 1, so comparisons
        // never reach row count. Rows with type 0 are never moved forward by their own key. The
        // XOR swap is valid because rows i and i + 1 are always different elements.
        this.drawRowCount = count;
        int last = count;

        while (--last >= 0) {
            for (int i = 0; i < last; i++) {
                if (this.drawOrder[i][0] != 0
                        && this.drawOrder[i][2] > this.drawOrder[i + 1][2]) {
                    this.drawOrder[i][0] = this.drawOrder[i][0] ^ this.drawOrder[i + 1][0];
                    this.drawOrder[i + 1][0] = this.drawOrder[i + 1][0] ^ this.drawOrder[i][0];
                    this.drawOrder[i][0] = this.drawOrder[i][0] ^ this.drawOrder[i + 1][0];
                    this.drawOrder[i][1] = this.drawOrder[i][1] ^ this.drawOrder[i + 1][1];
                    this.drawOrder[i + 1][1] = this.drawOrder[i + 1][1] ^ this.drawOrder[i][1];
                    this.drawOrder[i][1] = this.drawOrder[i][1] ^ this.drawOrder[i + 1][1];
                    this.drawOrder[i][2] = this.drawOrder[i][2] ^ this.drawOrder[i + 1][2];
                    this.drawOrder[i + 1][2] = this.drawOrder[i + 1][2] ^ this.drawOrder[i][2];
                    this.drawOrder[i][2] = this.drawOrder[i][2] ^ this.drawOrder[i + 1][2];
                }
            }
        }
    }

    private void updateGhost() {
        // Updates the hero's ghost only while it exists and is visible.
        if (this.hero.ghost != null && this.hero.ghost.visible) {
            this.hero.ghost.update();
        }
    }

    private void updateMirror() {
        if (this.hero.mirror != null && this.hero.mirror.visible) {
            this.hero.mirror.update();
        }
    }

    /**
     * Only fires when pendingMapId is something other than -1. It then switches to stage 15 unless the
     * game is already in gameState 2.
     */
    private void loadPendingMap() {
        if (pendingMapId != -1 && gameState != 2) {
            changeStage((byte) 0, (byte) 15);
        }
    }

    private void updateArray(Sprite[] queue) {
        // Skips null arrays and null slots. It calls update only on sprites whose dead flag is
        // true, so clearing that flag stops a sprite from being updated.
        if (queue != null) {
            for (int i = 0; i < queue.length; i++) {
                if (queue[i] != null && queue[i].dead) {
                    queue[i].update();
                }
            }
        }
    }

    private void stepMapTraps() {
        this.updateMapTraps();
    }

    public final void updateMapTraps() {
        // Unlike updateArray, this loop checks only the array for null and not its elements, so
        // every slot of mapTraps must be filled.
        if (this.mapTraps != null) {
            for (int i = 0; i < this.mapTraps.length; i++) {
                if (this.mapTraps[i].dead) {
                    this.mapTraps[i].update();
                }
            }
        }
    }

    public final void flipCameraLead() {
        // Mirrors the lead around the screen width. For example, 160 becomes 80, so if the
        // followed actor's facing flips in the same frame, its screen x stays at 80 in both cases.
        // The per-frame +8 in updateCamera then grows the lead back toward its cap.
        this.cameraLead = (short) (240 - this.cameraLead);
    }

    private void updateCamera() {
        this.lastCameraX = this.cameraX;
        this.lastCameraY = this.cameraY;
        // Auto-scroll stages own the camera entirely and skip the follow logic below.
        if (gameState == 44) {
            this.updateAutoScroll();
            return;
        }
        if (gameState == 2) {
            if (cameraHeld) {
                return;
            }
            if (musicPlaying) {
                // The lead grows 8 px per frame up to its cap: 160, or 120 when gameState is 0.
                this.cameraLead += 8;
                if (gameState != 0) {
                    if (this.cameraLead >= 160) {
                        this.cameraLead = 160;
                    }
                } else if (this.cameraLead >= 120) {
                    this.cameraLead = 120;
                }
                if (!this.cameraFollowing) {
                    if (this.camera.facing == 1) {
                        // Example: camera.x 500 with a lead of 160 gives cameraX 420, placing the
                        // actor 80 px from the left with 160 px of view ahead.
                        this.cameraX = this.camera.x + this.cameraLead - 240;
                    } else {
                        this.cameraX = this.camera.x - this.cameraLead;
                    }
                } else {
                    int target;
                    if (this.camera.facing == 1) {
                        target = this.camera.x + this.cameraLead - 240 - this.cameraBase;
                    } else {
                        target = this.camera.x - this.cameraLead - this.cameraBase;
                    }
                    // Steps 4 px toward the target and snaps when it gets there or passes it.
                    // Example: with target 10 and offset 0, the offset goes 4, 8, 12, and on the
                    // next frame it snaps to 10 and ends the follow.
                    if (target > 0) {
                        if (this.pixelOffsetX < target) {
                            this.pixelOffsetX += 4;
                        } else {
                            this.cameraFollowing = false;
                            this.pixelOffsetX = target;
                        }
                    } else if (this.pixelOffsetX > target) {
                        this.pixelOffsetX -= 4;
                    } else {
                        this.cameraFollowing = false;
                        this.pixelOffsetX = target;
                    }
                    this.cameraX = this.cameraBase + this.pixelOffsetX;
                }
            }
            if (this.cameraX < 0) {
                this.cameraX = 0;
            }
            // The right-edge clamp runs after the left one, so on a map narrower than 240 px it
            // wins and leaves cameraX negative.
            if (this.cameraX + 240 > this.mapCols * 16) {
                this.cameraX = this.mapCols * 16 - 240;
            }
            // Keeps the followed actor 120 px below the top of the 320 px view, clamped to the map
            // height in 16 px tiles.
            this.cameraY = this.camera.y - 120;
            if (this.cameraY < 0) {
                this.cameraY = 0;
            }
            if (this.cameraY + 320 > this.mapRows * 16) {
                this.cameraY = this.mapRows * 16 - 320;
            }
            // Shake is applied after clamping, so a shake step can briefly move the view past the
            // map edges.
            this.applyShakeStep();
        } else {
            if (cameraHeld) {
                return;
            }
            // Same lead and easing as the gameState 2 branch, but it runs whether or not music is
            // playing.
            this.cameraLead += 8;
            if (gameState != 0) {
                if (this.cameraLead >= 160) {
                    this.cameraLead = 160;
                }
            } else if (this.cameraLead >= 120) {
                this.cameraLead = 120;
            }
            if (!this.cameraFollowing) {
                if (this.camera.facing == 1) {
                    this.cameraX = this.camera.x + this.cameraLead - 240;
                } else {
                    this.cameraX = this.camera.x - this.cameraLead;
                }
            } else {
                int target;
                if (this.camera.facing == 1) {
                    target = this.camera.x + this.cameraLead - 240 - this.cameraBase;
                } else {
                    target = this.camera.x - this.cameraLead - this.cameraBase;
                }

                if (target > 0) {
                    if (this.pixelOffsetX < target) {
                        this.pixelOffsetX += 4;
                    } else {
                        this.cameraFollowing = false;
                        this.pixelOffsetX = target;
                    }
                } else if (this.pixelOffsetX > target) {
                    this.pixelOffsetX -= 4;
                } else {
                    this.cameraFollowing = false;
                    this.pixelOffsetX = target;
                }

                this.cameraX = this.cameraBase + this.pixelOffsetX;
            }

            if (this.cameraX < 0) {
                this.cameraX = 0;
            }

            if (this.cameraX + 240 > this.mapCols * 16) {
                this.cameraX = this.mapCols * 16 - 240;
            }

            this.cameraY = this.camera.y - 120;
            // these stages may scroll above the top of the map
            if (gameState != 2 && gameState != 3 && gameState != 4 && gameState != 21 && gameState != 25
                    && gameState != 27 && this.cameraY < 0) {
                this.cameraY = 0;
            }

            if (this.cameraY + 320 > this.mapRows * 16) {
                this.cameraY = this.mapRows * 16 - 320;
            }

            this.applyShakeStep();
        }

    }

    public final void resetCamera() {
        // Rewinds the auto-scroll only in gameState 44: the view returns to x 0, the speed returns
        // to 2 px per frame and is copied to the hero, and input is unlocked.
        if (gameState == 44) {
            this.cameraX = 0;
            autoScrollSpeed = 2;
            this.autoScrollTicks = 0;
            this.hero.velX = autoScrollSpeed;
            inputLocked = false;
        }
    }

    private void updateAutoScroll() {
        if (gameState == 44) {
            // While playState is 4, the scroll and push logic are skipped and the camera is only
            // clamped. Player states 14 and 22 skip the whole frame, clamping included.
            if (this.playScene != 4) {
                if (this.player.actionState == 14 || this.player.actionState == 22) {
                    return;
                }
                int step = 0;
                // Three speed zones: a fixed 2 px per frame before autoScrollMarks[0], then one more px
                // every 10 ticks up to 6 before autoScrollMarks[1], then up to 10. The tick test is true
                // on tick 0, so entering the ramp at speed 2 gives 3 at once, 4 at tick 10, and
                // reaches 6 at tick 30.
                if (this.cameraX < autoScrollMarks[0]) {
                    autoScrollSpeed = 2;
                    this.cameraX += autoScrollSpeed;
                } else if (this.cameraX < autoScrollMarks[1]) {
                    if (this.autoScrollTicks++ % 10 == 0) {
                        if (autoScrollSpeed < 6) {
                            ++autoScrollSpeed;
                        }
                    }

                    this.cameraX += autoScrollSpeed;
                } else {
                    if (this.autoScrollTicks++ % 10 == 0) {
                        if (autoScrollSpeed < 10) {
                            ++autoScrollSpeed;
                        }
                    }

                    this.cameraX += autoScrollSpeed;
                }

                // The player reads as touching the left edge when it is within 16 px of it.
                // Without input lock the hero is carried along at cameraX + 16. With the lock,
                // once the edge passes player.x + 16, the player is moved to 0,0 and given action
                // 14.
                if (this.player.x - 16 <= this.cameraX) {
                    if (!inputLocked) {
                        this.hero.x = this.cameraX + 16;
                    } else if (this.cameraX >= this.player.x + 16) {
                        this.player.setPosition(0, 0);
                        this.player.setAction((byte) 14);
                    }
                } else if (this.player.x + 16 >= this.cameraX + 240) {
                    // Keeps the hero from going past 16 px inside the right edge of the view.
                    this.hero.x = this.cameraX + 240 - 16;
                }
            }

            if (this.cameraX < 0) {
                this.cameraX = 0;
            }

            if (this.cameraX + 240 > this.mapCols * 16) {
                this.cameraX = this.mapCols * 16 - 240;
            }

            this.cameraY = this.camera.y - 120;
            if (this.cameraY < 0) {
                this.cameraY = 0;
            }

            if (this.cameraY + 320 > this.mapRows * 16) {
                this.cameraY = this.mapRows * 16 - 320;
            }

            this.applyShakeStep();
        }

    }

    private void updateRollMap() {
        try {
            if (this.backdropImages != null) {
                for (int i = 0; i < this.backdropImages.length; i++) {
                    // Layers with a nonzero flag scroll by themselves: layerSpeeds[i] is added
                    // each frame and the value wraps to 0 on reaching layerSpacing[i]. For example,
                    // step 3 with limit 10 gives 0, 3, 6, 9, 0. Other layers follow the camera by
                    // a right shift, so cameraX 400 with shift 2 gives 100.
                    if (this.layerAutoFlags[i] != 0) {
                        this.layerScroll[i] += this.layerSpeeds[i];
                        if (this.layerScroll[i] >= this.layerSpacing[i]) {
                            this.layerScroll[i] = 0;
                        }
                    } else {
                        this.layerScroll[i] = (short) (this.cameraX >> this.layerSpeeds[i]);
                    }
                }
                return;
            }

            return;
        } catch (Exception ex) {
            System.out.println("     updateRollMap er= " + ex);
            return;
        }
    }

    /**
     * Arms a screen shake. The first two arguments pick the rows of the X and Y shake tables, and
     * the last two are the starting indices. Each index must lie inside its row.
     */
    public final void startShake(int type, int index, int counter, int manager) {
        this.shakeRowX = (byte) type;
        this.shakeRowY = (byte) index;
        this.shakeIndexX = (short) counter;
        this.shakeIndexY = (short) manager;
    }

    public final void applyShakeStep() {
        // Uses one table entry per frame, counting the index down to 0. For example, a start index
        // of 3 applies entries 3, 2, 1, 0 over four frames and then stops at -1. The player's
        // offset is moved by the same amount as the camera.
        if (this.shakeIndexY >= 0) {
            this.cameraY -= EffectsRenderer.scrollStepsY[this.shakeRowY][this.shakeIndexY];
            this.player.worldY -= EffectsRenderer.scrollStepsY[this.shakeRowY][this.shakeIndexY];
            --this.shakeIndexY;
        }

        if (this.shakeIndexX >= 0) {
            this.cameraX -= EffectsRenderer.scrollStepsX[this.shakeRowX][this.shakeIndexX];
            this.player.worldX -= EffectsRenderer.scrollStepsX[this.shakeRowX][this.shakeIndexX];
            --this.shakeIndexX;
        }

    }

    private void setPlayerView(int type) {
        switch (type) {
            case 0:
                // A fixed start point is applied only while progress[0] is 0.
                if (progress[0] == 0) {
                    this.setPlayerPosition(352, 133);
                    this.player.facing = 1;
                }
                break;
            default:
                break;
        }
        this.camera = this.player;
        try {
            if (type == 0) {
                // Starts the lead at the cap updateCamera uses for its state. Example for type 0
                // with the start point: cameraX = 352 + 120 - 240 = 232 and cameraY = 133 - 120 =
                // 13, before clamping.
                this.cameraLead = 120;
            } else {
                this.cameraLead = 160;
            }
            if (this.camera.facing == 1) {
                this.cameraX = this.camera.x + this.cameraLead - 240;
            } else {
                this.cameraX = this.camera.x - this.cameraLead;
            }
            if (this.cameraX < 0) {
                this.cameraX = 0;
            }
            if (this.cameraX + 240 > this.mapCols * 16) {
                this.cameraX = this.mapCols * 16 - 240;
            }
            this.cameraY = this.camera.y - 120;
            if (this.cameraY < 0) {
                this.cameraY = 0;
            }
            if (this.cameraY > this.mapRows * 16 - 320) {
                this.cameraY = this.mapRows * 16 - 320;
            }
        } catch (Exception ex) {
            System.out.println("get poss ex " + ex);
        }
    }

    private void updateControls() {
        int currentMove = 0;
        try {
            currentMove = 1;
            // Order matters: collisions queue their events first, the enemy count is refreshed
            // before judgeSpawn, and queued scene changes are dispatched last.
            this.queueObjectEvents();
            currentMove = 2;
            this.updateCounts();
            currentMove = 3;
            this.dispatchQueued();
        } catch (Exception ex) {
            System.out.println("gameControlUpdate error ex = " + ex + " debug = " + currentMove);
        }
    }

    public final void queueAction(int type, int state, int reward) {
        // The scene type is stored twice. queuedScene is cleared when the scene runs, while panRow
        // becomes the pan's cameraPans row there. Event 8 is queued at once with that type.
        this.panRow = this.queuedScene = (byte) type;
        this.queuedState = (byte) state;
        this.queuedStateArg = (byte) reward;
        EventHandler.enqueueEvent(8, this.queuedScene, 0);
    }

    private void dispatchQueued() {
        // A queued scene waits until player.actionState is 0, then runs checkDemoTrigger and setState
        // exactly once.
        if (this.queuedScene != -1 && this.player.actionState == 0) {
            this.checkDemoTrigger(this.queuedScene);
            this.setState(this.queuedState, this.queuedStateArg);
            this.queuedScene = -1;
        }

        if (this.lastAction != -1) {
            // Nothing here clears lastAction, so event 17 is queued on every frame while
            // lastAction is set.
            EventHandler.enqueueEvent(17, this.lastAction, 0);
        }

        if (this.playScene == 0) {
            // Each counter advances only while its flag is true, and the old value is the one
            // compared. Starting from 0, the event first fires on the sixth frame, and on every
            // frame after that until the counter is reset elsewhere.
            if (UpgradeScene.levelUpPending && UpgradeScene.levelUpDelay++ >= 5) {
                EventHandler.enqueueEvent(18, 0, 0);
            }

            if (UpgradeScene.petMessagePending && UpgradeScene.petMessageDelay++ >= 6) {
                EventHandler.enqueueEvent(19, 0, 0);
            }

            if (SlotScreen.ticketMessagePending && SlotScreen.ticketMessageDelay++ >= 5) {
                EventHandler.enqueueEvent(20, 0, 0);
            }

            if (PlayerActor.mounted && PlayerActor.mountedTicks++ >= 5) {
                EventHandler.enqueueEvent(39, 0, 0);
            }
        }
    }

    private void updateCounts() {
        int currentMove = 0;
        try {
            currentMove = 5;
            // Recounted from zero each frame; only non-null enemies with enabled set (spawned and
            // not yet defeated) are counted.
            this.activeCount = 0;
            if (this.enemies != null) {
                for (int i = 0; i < this.enemies.length; i++) {
                    if (this.enemies[i] != null && this.enemies[i].enabled) {
                        ++this.activeCount;
                    }
                }
            }
            currentMove = 6;
            this.eventHandler.judgeSpawn();
            return;
        } catch (Exception ex) {
            System.out.println("generror=   " + ex + "debug  " + currentMove);
        }
    }

    private void queueObjectEvents() {
        int i;
        int[] border;
        if (this.mapTraps != null) {
            for (i = 0; i < this.mapTraps.length; i++) {
                if (!this.mapTraps[i].dead) {
                    this.mapTraps[i].getBorder();
                    this.getViewBox();
                }
            }
        }

        if (this.movingPlatforms != null) {
            for (i = 0; i < this.movingPlatforms.length; i++) {
                // Event 23 carries the index of a live moving platform whose box overlaps the view.
                // Event 24 is queued every frame for each live moving platform with behavior 11.
                if (!this.movingPlatforms[i].dead && rectsOverlap(this.movingPlatforms[i].getBorder(), this.getViewBox())) {
                    EventHandler.enqueueEvent(23, i, 0);
                }
            }
        }

        if (this.movingPlatforms != null) {
            for (i = 0; i < this.movingPlatforms.length; i++) {
                if (!this.movingPlatforms[i].dead && this.movingPlatforms[i].behavior == 11) {
                    EventHandler.enqueueEvent(24, i, 0);
                }
            }
        }

        if (this.tiledPlatforms != null) {
            for (i = 0; i < this.tiledPlatforms.length; i++) {
                if (!this.tiledPlatforms[i].dead) {
                    border = this.tiledPlatforms[i].getBorder();
                    // Event 25 is queued every frame while a live tiled platform's border overlaps the
                    // 240x320 view.
                    if (Sprite.boxesOverlap(border[0], border[1], border[2],
                            border[3], this.cameraX, this.cameraY, 240, 320)) {
                        EventHandler.enqueueEvent(25, i, 0);
                    }
                }
            }
        }

        if (this.keys != null) {
            for (i = 0; i < this.keys.length; i++) {
                if (this.keys[i].dead && rectsOverlap(this.keys[i].getBorder(), this.getViewBox())) {
                    // Clears the key's dead flag, which stops updateArray from updating it on
                    // later frames.
                    this.keys[i].dead = false;
                }
            }
        }
    }

    /**
     * Advances the transition timer and fills the screen, blinking between white and black.
     */
    public final void paintOverlay(Graphics g) {
        int blinkRate = 0;
        // Once the timer hits 114 it stays there, and loadPhase is set to 20 or 10 on every later
        // call.
        if (this.stateTicks >= 114) {
            this.stateTicks = 114;
            this.loadPhase = this.screenMode == 1 ? 20 : 10;
        } else {
            if (!loadFinished) {
                // Normal speed is +2 per frame up to 84, taking 42 frames, then +2 only every
                // tenth frame up to 114. Fast load adds 10 per frame and finishes within 12 calls.
                if (this.stateTicks >= 84) {
                    if (this.loadBarSlowTicks++ % 10 == 0) {
                        this.stateTicks += 2;
                    }
                } else {
                    this.stateTicks += 2;
                }
            } else {
                this.stateTicks += 10;
                if (this.stateTicks >= 114) {
                    this.stateTicks = 114;
                }
            }
        }
        blinkRate = this.stateTicks / 10;
        // Timer values 0 to 9, 50 to 59 and 100 to 109 paint white; all other values, including
        // 110 to 114, paint black.
        if (blinkRate % 5 == 0) {
            g.setColor(16777215);
        } else {
            g.setColor(0);
        }
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Render press-key hint text
     */
    public final void drawPressKeyHint(Graphics g) {
        EffectsRenderer.resetClip(g);
        int padY = 0;
        if (gameState == 1) {
            // In gameState 1 the hint sits 40 px higher than usual.
            padY = 40;
        }
        // Anchor 17 is HCENTER | TOP. The text is drawn 8 px below the image's top edge, with the
        // key name looked up from PlayerActor.keyWaitCommand[4].
        g.drawImage(this.bgImages[0], this.screenWidth / 2, this.screenHeight / 2 - 40 - padY, 17);
        g.setColor(16777215);
        g.drawString("请按" + EffectsRenderer.keyLabels[PlayerActor.keyWaitCommand[4]] + "键", this.screenWidth / 2, this.screenHeight / 2 + 8 - 40 - padY, 17);
    }

    /**
     * Draws the current screen, chosen by the screen state and, while playing, by the play state.
     */
    public final void render(Graphics graphics) {
        try {
            // Every screen is drawn with the shared font, and that font is also what sizes the
            // soft-key labels below.
            graphics.setFont(font);
            switch (this.screenMode) {
                case 0:
                    this.drawLogo(graphics);
                    return;
                case 1:
                    this.paintOverlay(graphics);
                    return;
                case 2:
                    this.drawSplash(graphics);
                    return;
                case 3:
                    // Screen 3 shows one of two pages, chosen by altPage.
                    if (!this.confirmNewGame) {
                        this.drawMainMenu(graphics);
                        return;
                    }
                    this.drawAskNote(graphics);
                    return;
                case 4:
                    this.drawTitleScreen(graphics);
                    return;
                case 5:
                    graphics.setColor(4274261);
                    graphics.fillRect(0, 0, 240, 320);
                    EffectsRenderer.resetClip(graphics);
                    this.drawSettingMenu(graphics);
                    return;
                case 6:
                    this.drawListPage(graphics, GameLoader.helpLines);
                    return;
                case 7:
                    this.drawListScreen(graphics, GameLoader.infoLines);
                    return;
                case 8:
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.drawString("\u786e\u5b9a\u9000\u51fa", 120, 106, 17);
                    graphics.drawString("\u662f", 10, 300, 20);
                    // The right soft-key label is placed by the width of one glyph, so it ends 10
                    // px from the right edge; screens 20 and 21 use twice that width for their
                    // two-glyph labels.
                    graphics.drawString("\u5426", 240 - font.stringWidth("\u738b") - 10, 300, 20);
                    return;
                case 9:
                    // Inside the game, most overlays paint the world first and then draw on top of
                    // it. Unlisted play states draw nothing, so the previous frame remains.
                    switch (this.playScene) {
                        case 0:
                        case 3:
                        case 4:
                        case 5:
                        case 8:
                        case 9:
                            this.drawGaming(graphics);
                            this.paintKeyHint(graphics);
                            return;
                        case 1:
                            this.drawCredits(graphics);
                            return;
                        case 2:
                            this.drawStartScreen(graphics);
                            return;
                        case 7:
                            this.drawPanel(graphics);
                            return;
                        case 10:
                            this.drawAnimatedPanel(graphics);
                            return;
                        case 11:
                            this.drawSkillPanel(graphics);
                            return;
                        case 14:
                            this.drawGaming(graphics);
                            this.slotMachine.paint(graphics);
                            return;
                        case 16:
                            this.drawCutscene(graphics);
                            return;
                        case 18:
                            this.currentMenu.drawScene(graphics);
                            return;
                        case 20:
                            this.drawGaming(graphics);
                            this.currentMenu.paintArmScreen(graphics);
                            return;
                        case 21:
                            this.drawGaming(graphics);
                            this.currentMenu.paintEquipScreen(graphics);
                            return;
                        case 23:
                            this.drawGaming(graphics);
                            this.currentMenu.drawLevelUpMessage(graphics);
                            return;
                        case 24:
                            this.drawGaming(graphics);
                            this.currentMenu.drawCenterMessage(graphics, dialogLabels[7]);
                            return;
                        case 25:
                            this.drawGaming(graphics);
                            this.currentMenu.drawCenterMessage(graphics, dialogLabels[6]);
                            return;
                        case 26:
                            this.currentMenu.drawRevivePointMessage(graphics);
                            return;
                        case 27:
                            this.currentMenu.drawPetFoodMessage(graphics);
                            return;
                        case 28:
                            this.drawExitConfirm(graphics);
                            return;
                        default:
                            return;
                    }
                case 15:
                    this.drawLoading(graphics);
                    return;
                case 16:
                    this.drawPressAnyKey(graphics);
                    return;
                case 18:
                    this.drawGrid(graphics);
                    return;
                case 19:
                    this.drawIntro(graphics);
                    return;
                case 20:
                    graphics.drawImage(GameLoader.logoImages[3], 0, 0, 20);
                    graphics.setColor(16777215);
                    graphics.drawString("\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f", 120, 57, 17);
                    graphics.drawString("\u9891\u9053\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", 120, 77, 17);
                    graphics.drawString("\u786e\u5b9a", 10, 300, 20);
                    graphics.drawString("\u8fd4\u56de", 240 - font.stringWidth("\u738b") * 2 - 10, 300, 20);
                    return;
                case 21:
                    graphics.drawImage(GameLoader.logoImages[3], 0, 0, 20);
                    graphics.setColor(16777215);
                    graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 57, 17);
                    graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 77, 17);
                    graphics.drawString("wap.portal.example", 120, 97, 17);
                    graphics.drawString("\u786e\u5b9a", 10, 300, 20);
                    graphics.drawString("\u9000\u51fa", 240 - font.stringWidth("\u738b") * 2 - 10, 300, 20);
                    return;
                default:
                    break;
            }
            return;
        } catch (Exception ex) {
            // Any drawing exception is caught here and printed with both states, so paint never
            // throws.
            System.out.println("paint error " + ex + " state = " + this.screenMode + ",gameState = " + this.playScene);
            return;
        }
    }

    public final void paint(Graphics screenGraphics) {
        this.render(screenGraphics);
    }

    private void paintKeyHint(Graphics g) {
        // The hint is drawn only when script entry 0 is 108 and entry 1 is nonzero.
        if (PlayerActor.keyWaitCommand != null && PlayerActor.keyWaitCommand[0] == 108 && PlayerActor.keyWaitCommand[1] != 0) {
            this.drawPressKeyHint(g);
        }
    }

    private void initCgPlayers() {
        int currentMove = 0;
        // The pets array needs at least three filled slots. Any failure is printed with the step
        // it reached, and the remaining setup is skipped.
        try {
            // Pets 0 and 2 start at the same point, 1192,200; pet 1 starts at 912,52.
            this.pets[0].x = 1192;
            this.pets[0].y = 200;
            this.pets[1].x = 912;
            this.pets[1].y = 52;
            this.pets[2].x = 1192;
            this.pets[2].y = 200;
            currentMove = 1;
            this.pets[0].facing = 0;
            this.pets[1].facing = 0;
            this.pets[2].facing = 0;
            currentMove = 2;
            this.pets[0].form = 20;
            this.pets[1].form = 21;
            this.pets[2].form = 22;
            currentMove = 3;
            this.pets[0].setAction((byte) 0);
            this.pets[1].setAction((byte) 0);
            this.pets[2].setAction((byte) 0);
            currentMove = 4;
            this.pets[0].visible = true;
            this.pets[1].visible = true;
            this.pets[2].visible = true;
            // dead is set to true, which is the flag updateArray requires before it will update a
            // sprite.
            this.pets[0].dead = true;
            this.pets[1].dead = true;
            this.pets[2].dead = true;
            // The script ids do not follow slot order: pet 0 runs 19, pet 1 runs 18 and pet 2
            // runs 20.
            this.pets[0].startScript((byte) 19);
            this.pets[1].startScript((byte) 18);
            this.pets[2].startScript((byte) 20);
            return;
        } catch (Exception ex) {
            System.out.println("initsssssssssssCgPlayer ex =" + ex + "  debug = " + currentMove);
            return;
        }
    }

    /*
     * Builds each level's actor and sprite arrays from the GameLoader cell-map tables, then draws a
     * 240x320 screen for menus, dialogs, credits, cutscenes and the game scene. resetLevelState
     * gathers pets and enemies into one Vector and copies them into actors; initMovingPlatforms and the
     * mapNpcs step build parallel arrays from other map tables. drawGaming paints every layer in a
     * fixed back-to-front order, and gameState picks which layers run; drawSprites culls entries
     * against viewBox, which drawGaming refreshes first. The static frameBuffer is shared by every
     * translucent overlay and is refilled only when its color changes. setState and drawCutscene share
     * introPhase, introTimer and introFlashTicks.
     */
  /**
   * Rebuilds pets, actors and mapNpcs for the current map tables; the local i records how far
   * setup got so the catch can report it.
   */
  private void resetLevelState()
  {
    int i = 0;
    try
    {
      Vector actorList = new Vector();
      // i moves through 1 to 5 as stages finish, so a logged debug value names the last stage
      // reached before an exception.
      i = 1;
      this.pets = new PlayerActor[3];
      for (int j = 0; j < 3; j++)
      {
        i = 2;
        this.pets[j] = new PlayerActor();
      }
      i = 3;
      // slot 0 holds the pets array itself and is left empty in actors
      actorList.addElement(this.pets);
      initCgPlayers();
      for (int j = 0; j < GameLoader.placedActorRows.length; j++) {
        // Only placedActorRows rows whose column 5 equals 2 spawn an Enemy, so an enemy's actors index is
        // its position in the Vector, not j; if rows 0 and 3 qualify they become actors[1] and
        // actors[2].
        if (2 == GameLoader.placedActorRows[j][5]) {
          actorList.addElement(new Enemy(1, j, 0));
        }
      }
      i = 4;
      if (GameLoader.npcRows != null)
      {
        // One DemoNpc per npcRows row, built with its row index, so mapNpcs indices match that
        // table's rows.
        this.mapNpcs = new DemoNpc[GameLoader.npcRows.length];
        for (int j = 0; j < this.mapNpcs.length; j++) {
          this.mapNpcs[j] = new DemoNpc(j);
        }
      }
      else
      {
        this.mapNpcs = null;
      }
      if (GameLoader.trackEnemies != null) {
        // trackEnemies enemies are appended after the placedActorRows ones, so their actors indices continue
        // from there.
        for (int j = 0; j < GameLoader.trackEnemies.length; j++) {
          actorList.addElement(new Enemy(2, j, 0));
        }
      }
      i = 5;
      // Length is 1 plus the qualifying placedActorRows rows plus the trackEnemies rows, because slot 0 is
      // counted.
      this.actors = new Actor[actorList.size()];
      for (int j = 0; j < this.actors.length; j++) {
        // Skipping index 0 is required: the element there is a PlayerActor[] array, and casting it
        // to Actor would throw ClassCastException.
        if (j != 0) {
          this.actors[j] = ((Actor)actorList.elementAt(j));
        }
      }
    }
    catch (Exception localException)
    {
      // If an exception occurs before actors is reassigned, the previous level's array stays in
      // place.
      System.out.println(new StringBuffer("initCgActor error =  ").append(localException).append("      , debug =").append(i).toString());
    }
  }
  
  /**
   * Points both camera and player at hero, so whatever actor held control before is dropped.
   */
  public final void controlHero()
  {
    this.camera = this.hero;
    this.player = this.hero;
  }
  
  /**
   * Runs the subsystem resets in order, loads the images for groupId, then places the camera at
   * (880, 0) and zeroes introPhase and introTimer. groupId is narrowed to a byte when stored in
   * gameState.
   */
  private void startCutscene(int groupId)
  {
    initParticles();
    resetBulletPools();
    initMovingPlatforms();
    initCandles();
    this.gameLoader.loadGameImages(groupId);
    this.cameraX = 880;
    this.cameraY = 0;
    this.fadeFlags[3] = 1;
    this.gameLoader.loadCgImages(true);
    this.paused = true;
    EffectsRenderer.fadeLevel = 0;
    this.introTimer = 0;
    gameState = (byte)groupId;
    this.introPhase = 0;
    cameraHeld = true;
  }
  
  /**
   * Builds one MovingSprite per platformRows row, or sets movingPlatforms to null when that table is
   * absent.
   */
  private void initMovingPlatforms()
  {
    if (GameLoader.platformRows != null)
    {
      this.movingPlatforms = new MovingSprite[GameLoader.platformRows.length];
      for (int i = 0; i < this.movingPlatforms.length; i++) {
        this.movingPlatforms[i] = new MovingSprite(i, 0);
      }
      return;
    }
    this.movingPlatforms = null;
  }
  
  /**
   * Fills a 16 by 21 grid of black squares on 16-pixel centers, each 2*sharedAnimTicks wide. At
   * sharedAnimTicks = 3 the first square starts at (5, 5) and is 6 pixels wide; at 8 the squares are 16
   * wide and cover the screen.
   */
  private void drawGrid(Graphics graphics)
  {
    graphics.setColor(0);
    for (int i = 0; i <= 15; i++) {
      for (int j = 0; j <= 20; j++) {
        graphics.fillRect(8 + i * 16 - this.sharedAnimTicks, 8 + j * 16 - this.sharedAnimTicks, 2 * this.sharedAnimTicks, 2 * this.sharedAnimTicks);
      }
    }
  }
  
  /**
   * Anchor 17 is HCENTER|TOP, so the text's top edge sits at mid-screen.
   */
  private void drawTitleScreen(Graphics graphics)
  {
    graphics.setColor(4274261);
    graphics.fillRect(0, 0, 240, 320);
    EffectsRenderer.resetClip(graphics);
    graphics.setColor(8026746);
    graphics.drawString(GameLoader.uiTexts[30], this.screenWidth / 2, this.screenHeight / 2, 17);
    drawSoftKeyIcon(graphics);
  }
  
  private void drawSettingMenu(Graphics graphics)
  {
    try
    {
      EffectsRenderer.resetClip(graphics);
      // The highlight follows musicOn rather than user movement: row 0 when music is on, row 1
      // when it is off.
      this.menuCursor = (this.musicOn ? 0 : 1);
      for (int i = 0; i < musicOptions.length; i++)
      {
        int j = i == this.menuCursor ? 16777215 : 6908779;
        // Rows are placed relative to effectImages[0]'s height: for height 100, row 0 sits at 110
        // + 76 = 186. The arrow below uses fixed coordinates and does not depend on that height.
        drawHeavyOutlinedText(graphics, musicOptions[i], this.screenWidth / 2, (320 - this.effectImages[0].getHeight() >> 1) + 76 + 36 * i, 17, 0, j);
      }
      graphics.drawImage(this.menuImages[2], 60, 167 + 36 * this.menuCursor, 20);
      drawSoftKeyIcon(graphics);
    }
    catch (Exception localException)
    {
      System.out.println(new StringBuffer("drawSetting =  ").append(localException).toString());
    }
  }
  
  /**
   * cursorX picks the white row; rows are 36 pixels apart from y 135, and the arrow sits 3 pixels
   * lower than its row.
   */
  private void drawMenu(Graphics graphics)
  {
    try
    {
      EffectsRenderer.resetClip(graphics);
      for (int i = 0; i < musicOptions.length; i++)
      {
        int j = i == this.cursorX ? 16777215 : 6908779;
        drawHeavyOutlinedText(graphics, musicOptions[i], this.screenWidth / 2, 135 + 36 * i, 17, 0, j);
      }
      graphics.drawImage(this.menuImages[2], 75, 138 + 36 * this.cursorX, 20);
    }
    catch (Exception localException)
    {
      System.out.println(new StringBuffer("drawSetting =  ").append(localException).toString());
    }
  }
  
  /**
   * Measures with the shared static font, which right-aligned layouts such as the credits prompt
   * depend on.
   */
  public static final int stringWidth(String text)
  {
    return font.stringWidth(text);
  }
  
  /**
   * Draws the main menu first so the confirmation band overlays it; the message reads that
   * restarting will overwrite the saved record.
   */
  private void drawAskNote(Graphics graphics)
  {
    int i = 0;
    try
    {
      drawMainMenu(graphics);
      i = 1;
      EffectsRenderer.resetClip(graphics);
      int k = 0;
      graphics.setClip(0, 0, 240, 320);
      fillFrameBuffer(-1442159884);
      // Only the first 240*61 pixels of frameBuffer are read, giving a translucent band from y 104
      // to 164 because processAlpha is true.
      graphics.drawRGB(frameBuffer, 0, 240, 0, 104, 240, 61, true);
      i = 2;
      graphics.setColor(15214349);
      graphics.drawRect(-1, 104, 242, 61);
      i = 3;
      EffectsRenderer.resetClip(graphics);
      graphics.drawImage(this.bgImages[0], 0, 320 - this.bgImages[0].getHeight(), 20);
      i = 4;
      graphics.setColor(15067600);
      graphics.drawString("重新开始游戏会覆盖原有记录", getWidth() / 2, 125, 17);
      graphics.setColor(16777215);
      graphics.drawString("确定", 5, 320 - font.getHeight() - 5, 20);
      // The right label's x comes from twice the width of one sample glyph, which right-aligns a
      // two-character label 5 pixels from the edge.
      graphics.drawString("取消", 240 - font.stringWidth("刘") * 2 - 5, 320 - font.getHeight() - 5, 20);
      i = 5;
    }
    catch (Exception localException)
    {
      System.out.println(new StringBuffer("     drawAskNote er = ").append(localException).append("    , debug = ").append(i).toString());
    }
  }
  
  private void drawMainMenu(Graphics graphics)
  {
    try
    {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(this.frameImages[0], 0, 0, 20);
      // blinkTick cycles 0 to 14 only outside the menu, which keeps the prompt blink frozen while
      // the menu is open.
      if (!this.inMenu)
      {
        if (this.blinkTick < 14) {
          this.blinkTick += 1;
        } else {
          this.blinkTick = 0;
        }
      }
      EffectsRenderer.resetClip(graphics);
      if (this.inMenu)
      {
        EffectsRenderer.resetClip(graphics);
        fillFrameBuffer(-1442840576);
        graphics.drawRGB(frameBuffer, 0, 240, 0, 0, 240, 320, true);
        graphics.drawImage(this.menuImages[3], 120, 30, 17);
        graphics.drawImage(this.menuImages[5], 120, 231, 17);
        for (int i = 0; i < 7; i++) {
          // Each of the 7 rows copies a 15-pixel strip from menuImages[1] and places it 26 pixels
          // apart from y 52.
          EffectsRenderer.drawFrameRegion(graphics, 0, 15 * i, this.menuImages[1].getWidth(), 15, 92, 52 + i * 26, 0, this.menuImages[1]);
        }
        EffectsRenderer.resetClip(graphics);
        graphics.drawImage(this.menuImages[8], 120, 46 + this.menuCursor * 26, 17);
        // The selected row is redrawn from the highlighted strips starting at source y 106; with
        // menuCursor 2 the source is y 136 and the row lands at y 104.
        EffectsRenderer.drawFrameRegion(graphics, 0, 106 + 15 * this.menuCursor, this.menuImages[1].getWidth(), 15, 92, 52 + this.menuCursor * 26, 0, this.menuImages[1]);
      }
      EffectsRenderer.nextSequenceFrame(0, 1);
      if (!this.inMenu)
      {
        EffectsRenderer.resetClip(graphics);
        graphics.drawImage(this.menuImages[0], 120, 10, 17);
        graphics.drawImage(this.menuImages[5], 120, 182, 17);
        // Shows the prompt on 3 of every 5 ticks: remainders 0, 1 and 2.
        if (this.blinkTick % 5 <= 2)
        {
          EffectsRenderer.resetClip(graphics);
          graphics.drawImage(this.menuImages[4], 120, 278, 17);
        }
      }
      if ((this.inputReceived) && (!this.menuKeysLive))
      {
        // menuOpenDelay steps 0, 5, 10 and sets menuKeysLive only once it reaches 10, so confirmation
        // lands on the second frame after input from zero.
        this.menuOpenDelay = (this.menuOpenDelay < 10 ? this.menuOpenDelay + 5 : 10);
        if (this.menuOpenDelay != 10) {
          return;
        }
        this.menuKeysLive = true;
      }
    }
    catch (Exception localException)
    {
      System.out.println(new StringBuffer("draw main menu ex=  ").append(localException).toString());
    }
  }
  
  /**
   * Splits on '&' and keeps only pieces that end in '&': "ab&cd&e" gives {"ab", "cd"} and drops
   * "e". Consecutive '&' give empty strings, no '&' gives an empty array, and a null text is
   * caught and returns null.
   */
  public static final String[] splitString(String text)
  {
    try
    {
      int j = 0;
      int k = 0;
      Vector pieceList = new Vector();
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '&')
        {
          pieceList.addElement(text.substring(j, i));
          j = i + 1;
        }
      }
      String[] str = new String[pieceList.size()];
      pieceList.copyInto(str);
      return str;
    }
    catch (Exception localException)
    {
      System.out.println(new StringBuffer("retunStr error  = ").append(localException).toString());
    }
    return null;
  }
  
  private void drawCredits(Graphics graphics)
  {
    // stateTicks counts up and stops at 56 once creditsY is 220 or less.
    if (this.creditsY <= 220) {
      if (this.stateTicks++ >= 56) {
        this.stateTicks = 56;
      }
    }
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    EffectsRenderer.drawDrops(graphics, 2);
    EffectsRenderer.resetClip(graphics);
    graphics.setColor(16777215);
    for (int i = 0; i < GameLoader.creditLines.length; i++) {
      graphics.drawString(GameLoader.creditLines[i], this.screenWidth / 2, i * 20 + this.creditsY, 17);
    }
    // The black bars hide the top and bottom 80 rows, so scrolling lines show only between the red
    // lines at y 80 and 239.
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 80);
    graphics.setColor(0);
    graphics.fillRect(0, 240, 240, 80);
    graphics.setColor(16711680);
    graphics.fillRect(0, 239, 240, 1);
    graphics.fillRect(0, 80, 240, 1);
    graphics.setColor(16777215);
    // sharedAnimTicks walks blinkPattern cyclically; it is the same counter drawGrid uses for square
    // size.
    if (this.sharedAnimTicks < blinkPattern.length - 1) {
      this.sharedAnimTicks += 1;
    } else {
      this.sharedAnimTicks = 0;
    }
    if (blinkPattern[this.sharedAnimTicks] == 1) {
      // Right-aligns the prompt 10 pixels from the edge using stringWidth.
      graphics.drawString(GameLoader.uiTexts[25], 240 - stringWidth(GameLoader.uiTexts[25]) - 10, 297, 20);
    }
  }
  
  private void drawStartScreen(Graphics graphics)
  {
    // The game scene is drawn first so the dialog image and two texts overlay it; the cursor moves
    // 30 pixels per menuCursor step.
    drawGaming(graphics);
    EffectsRenderer.resetClip(graphics);
    graphics.drawImage(this.titleImages[0], this.screenWidth / 2, this.screenHeight / 2, 3);
    graphics.setColor(16777215);
    graphics.drawString(resultTexts[3], this.screenWidth / 2, this.screenHeight / 2 - 15, 17);
    graphics.drawString(resultTexts[4], this.screenWidth / 2, this.screenHeight / 2 + 15, 17);
    graphics.drawImage(this.titleImages[1], 57, 145 + this.menuCursor * 30, 20);
  }
  
  private void drawPressAnyKey(Graphics graphics)
  {
    EffectsRenderer.resetClip(graphics);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16777215);
    // Centers the "press any key to continue" message on the screen.
    graphics.drawString("按任意键继续", this.screenWidth >> 1, this.screenHeight >> 1, 17);
  }
  
  /**
   * Draws the text four times, shifted 1 pixel in each direction, in the outline color, then once
   * on top. Anchor 0 is treated as TOP|LEFT in MIDP, matching the final anchor of 20.
   */
  public static final void drawOutlinedString(Graphics graphics, String text, int x, int y, int outlineColor, int textColor)
  {
    if (text == null) {
      return;
    }
    graphics.setColor(outlineColor);
    graphics.drawString(text, x - 1, y, 0);
    graphics.drawString(text, x + 1, y, 0);
    graphics.drawString(text, x, y - 1, 0);
    graphics.drawString(text, x, y + 1, 0);
    graphics.setColor(textColor);
    graphics.drawString(text, x, y, 20);
  }
  
  public static final void fillFrameBuffer(int color)
  {
    // Only element 0 is checked, so the buffer must always hold a single color. Writing it except
    // through this method would leave stale pixels that a later call skips.
    if (frameBuffer[0] != color)
    {
      for (int i = 0; i < frameBuffer.length; i++) {
        frameBuffer[i] = color;
      }
    }
  }
  
  public final void drawCutscene(Graphics graphics)
  {
    // introPhase selects the scene; every phase ends by drawing the skip label at (200, 295).
    switch (this.introPhase)
    {
    case 0: 
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        EffectsRenderer.resetClip(graphics);
        int i;
        // The image slides left one pixel per introTimer tick and stops at x -120. The second
        // image rises at half speed: introTimer 60 gives x -60 and y 290.
        if ((i = -this.introTimer) <= -120) {
          i = -120;
        }
        graphics.drawImage(this.numberImages[0], i, 48, 20);
        graphics.drawImage(this.numberImages[2], 120, 320 + i / 2, 17);
        // For the first 5 ticks the whole screen is dimmed; after that only 3-pixel bands at y 48
        // and 239 remain.
        if (this.introTimer < 5)
        {
          fillFrameBuffer(-1442840576);
          graphics.drawRGB(frameBuffer, 0, 240, 0, 0, 240, 320, true);
        }
        else
        {
          fillFrameBuffer(-1442840576);
          graphics.drawRGB(frameBuffer, 0, 240, 0, 48, 240, 3, true);
          graphics.drawRGB(frameBuffer, 0, 240, 0, 239, 240, 3, true);
        }
        break;
      }
    case 1: 
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        EffectsRenderer.resetClip(graphics);
        int i;
        if ((i = -this.introTimer) < -120) {
          i = -120;
        }
        graphics.drawImage(this.numberImages[1], i, 48, 20);
        // Story lines start at y 310 + 25j and scroll up with introTimer, visible only inside the
        // clip from y 240 to 299.
        graphics.setClip(0, 240, 240, 60);
        graphics.setColor(16776084);
        for (int j = 0; j < GameLoader.introLines.length; j++) {
          graphics.drawString(GameLoader.introLines[j], 15, 310 + j * 25 - this.introTimer, 20);
        }
        EffectsRenderer.resetClip(graphics);
        if (this.introTimer < 5)
        {
          fillFrameBuffer(-1442840576);
          graphics.drawRGB(frameBuffer, 0, 240, 0, 0, 240, 320, true);
        }
        else
        {
          fillFrameBuffer(-1442840576);
          graphics.drawRGB(frameBuffer, 0, 240, 0, 48, 240, 3, true);
          graphics.drawRGB(frameBuffer, 0, 240, 0, 239, 240, 3, true);
        }
        break;
      }
    case 2: 
      // Flashes: black when introFlashTicks is a multiple of 5, white otherwise.
      if (this.introFlashTicks % 5 == 0) {
        graphics.setColor(0);
      } else {
        graphics.setColor(16777215);
      }
      graphics.fillRect(0, 0, 240, 320);
      break;
    case 3: 
      drawGaming(graphics);
      break;
    case 4: 
      {
        int i = 0;
        try
        {
          graphics.setColor(0);
          i = 1;
          graphics.fillRect(0, 0, 240, 320);
          i = 2;
          EffectsRenderer.resetClip(graphics);
          i = 3;
          graphics.setColor(16777215);
          i = 4;
          // Shows the centered "sixteen years later" caption on black.
          graphics.drawString("十六年后......", 120, 160, 17);
        }
        catch (Exception localException)
        {
          System.out.println(new StringBuffer("      4836  er  = ").append(localException).append("    , debug = ").append(i).toString());
        }
        break;
      }
    default: 
      break;
    }
    EffectsRenderer.resetClip(graphics);
    graphics.setColor(16777215);
    graphics.drawString("跳过", 200, 295, 20);
  }
  
  /**
   * Paints only visible pets, and expects every entry to be non-null, as resetLevelState builds
   * them.
   */
  public final void drawPets(Graphics graphics)
  {
    if (this.pets != null) {
      for (int i = 0; i < this.pets.length; i++) {
        if (this.pets[i].visible) {
          this.pets[i].draw(graphics);
        }
      }
    }
  }
  
  public final void setIntroPhase(byte state)
  {
    // With introFlashTicks past fadeSteps (15 by default) the new phase starts at once with its
    // counters reset. Otherwise the state is parked in pendingIntroPhase and phase 2, the flashing
    // screen, runs instead; for example, introFlashTicks 3 with state 4 gives introPhase 2 and
    // pendingIntroPhase 4.
    if (this.introFlashTicks > this.fadeSteps)
    {
      this.introPhase = state;
      this.paused = true;
      this.introTimer = 0;
      this.introFlashTicks = 0;
      return;
    }
    this.pendingIntroPhase = state;
    this.introPhase = 2;
  }
  
  private void drawGaming(Graphics graphics)
  {
    int i = 0;
    try
    {
      i = 2000;
      // viewBox must be refreshed before any culling, because drawSprites compares every
      // entry's bounds against it.
      this.viewBox = getViewBox();
      i = 2001;
      drawScene(graphics);
      i = 20022;
      i = 1;
      drawPickups(graphics, this.candles);
      i = 2;
      drawSprites(graphics, this.sceneItems);
      drawSprites(graphics, this.effects3);
      drawSprites(graphics, this.mountProps);
      i = 3;
      i = 333;
      drawSprites(graphics, this.tiledPlatforms);
      i = 3334;
      // Layers are painted back to front, so moving a call changes what covers what. gameState 0
      // uses the drawOrder list, other states draw actors and mapNpcs, and state 2 adds pets
      // while hiding movingPlatforms, the link attack and the dialog icon.
      if (gameState != 2) {
        drawSprites(graphics, this.movingPlatforms);
      }
      drawSpecialSprites(graphics, this.candles);
      i = 4;
      i = 5;
      drawSprites(graphics, this.keys);
      i = 6;
      i = 17;
      if (gameState != 0) {
        drawTraps(graphics);
      }
      i = 18;
      drawHazards(graphics, this.candles);
      i = 19;
      i = 8;
      if (gameState != 0)
      {
        drawBackdropFlash(graphics);
        drawRoomFlash(graphics, this.fadeFlags[0], 25);
      }
      drawBossEnemies(graphics, this.effects);
      i = 11;
      drawNpcs(graphics);
      i = 12;
      if (gameState == 0)
      {
        i = 121;
        drawSprites(graphics);
      }
      else
      {
        i = 122;
        drawActors(graphics);
        i = 123;
        drawNpcsInView(graphics, this.mapNpcs);
      }
      if (gameState == 2) {
        drawPets(graphics);
      }
      i = 124;
      drawHeroGhost(graphics);
      i = 125;
      drawHeroMirror(graphics);
      i = 126;
      drawCandlesAndHero(graphics, this.candles);
      i = 127;
      drawItems(graphics, this.candles);
      i = 128;
      drawNotice(graphics, 0);
      drawNotice(graphics, 9);
      i = 129;
      drawNotice(graphics, 4);
      i = 130;
      drawNotice(graphics, 5);
      i = 131;
      drawNotice(graphics, 7);
      i = 132;
      drawNotice(graphics, 8);
      i = 13;
      drawFarSprites(graphics, this.enemyBullets);
      i = 14;
      drawSprites(graphics, this.bullets);
      i = 15;
      drawSprites(graphics, this.killDrops);
      i = 16;
      drawEnemies(graphics, this.effects);
      i = 10;
      drawHud(graphics);
      i = 17;
      drawFadeBars(graphics);
      i = 21;
      i = 22;
      EffectsRenderer.drawDrops(graphics, 2);
      i = 23;
      drawDemoEffect(graphics);
      drawHint(graphics);
      EffectsRenderer.drawEdgeFade(graphics);
      i = 24;
      i = 25;
      i = 27;
      if ((gameState != 2) && (this.player.actionState != 1)) {
        drawLinkAttack(graphics);
      }
      i = 30;
      if (gameState != 2) {
        drawScriptFade(graphics);
      }
      i = 31;
      drawNotice(graphics, 2);
      i = 32;
      EffectsRenderer.drawParticles(graphics);
      i = 33;
      // In gameState 41, elapsedTime counts frames and the outlined skip label appears on every
      // fourth one.
      if (gameState == 41)
      {
        i = 34;
        this.elapsedTime += 1;
        i = 35;
        if (this.elapsedTime % 4 == 0)
        {
          i = 36;
          drawOutlinedString(graphics, "跳过", 196, 290, 16249870, 16204814);
          i = 37;
        }
      }
      i = 38;
      // Collision boxes are drawn last, and only while debugTiles is set.
      if (!debugTiles) {
        return;
      }
      i = 39;
      drawCollisionBoxes(graphics);
      i = 40;
    }
    catch (Exception localException)
    {
      System.out.println(new StringBuffer("drawGaming error").append(localException).append(" debug =  ").append(i).toString());
    }
  }
  
  public final void drawSprites(Graphics graphics)
  {
    // Reads the first drawRowCount rows of drawOrder, so drawRowCount must not exceed 10. Column 0
    // chooses the array (1 for actors, 2 for mapNpcs), and column 1 is the index, so row {1, 4,
    // x} targets actors[4].
    for (int i = 0; i < this.drawRowCount; i++) {
      switch (this.drawOrder[i][0])
      {
      case 1: 
        if ((this.actors[this.drawOrder[i][1]] != null) && (this.actors[this.drawOrder[i][1]].active) && (this.actors[this.drawOrder[i][1]].visible))
        {
          this.debugStep = 3;
          if ((this.actors[this.drawOrder[i][1]] instanceof Enemy))
          {
            this.debugStep = 10;
            // An Enemy is also painted when only its hit box overlaps the visible area, even if
            // its bounds do not.
            if ((rectsOverlap(this.actors[this.drawOrder[i][1]].getBodyRect(false), this.viewBox)) || (rectsOverlap(((Enemy)this.actors[this.drawOrder[i][1]]).getHitBox(), this.viewBox)))
            {
              this.debugStep = 4;
              this.actors[this.drawOrder[i][1]].draw(graphics);
            }
          }
          else if (rectsOverlap(this.actors[this.drawOrder[i][1]].getBodyRect(false), this.viewBox))
          {
            this.debugStep = 40;
            // Non-enemy actors are hidden while heroDrawnEarly is set, even when on screen.
            if (!this.heroDrawnEarly) {
              this.actors[this.drawOrder[i][1]].draw(graphics);
            }
          }
        }
        break;
      case 2: 
        if ((this.mapNpcs[this.drawOrder[i][1]].enabled) && (this.mapNpcs[this.drawOrder[i][1]].visible) && (rectsOverlap(this.mapNpcs[this.drawOrder[i][1]].getBounds(), this.viewBox))) {
          this.mapNpcs[this.drawOrder[i][1]].draw(graphics);
        }
        break;
      }
    }
  }
  public static int mapOffset;
  public int panelY;
  public int attackCooldown;
  public byte playerX;
  public static byte sceneType;
  public byte lifeCount;
  public int menuOpenDelay;
  /**
   * Visible-area rectangle from getViewBox, refreshed at the start of each drawGaming call.
   */
  private int[] viewBox;
  public int elapsedTime;

    /*
     * Draws the in-game overlays and pop-up panels of a canvas laid out for a fixed 240x320 screen,
     * converting world positions to screen positions by subtracting cameraX and cameraY. drawPanel is
     * the entry point for pop-ups: drawPanelFrame first draws the game scene and the panel border,
     * which widens from the centre each frame, and then menuTabMode and openMenuRow choose the content
     * drawn on top (equipment, skill, armament, title menu or a timed message from drawNotice). Several
     * counters live in fields and carry over between frames, so each call moves an animation one step.
     * sharedAnimTicks and panelHalfWidth record how far the panel has opened, and other drawing waits until
     * it is fully open. floatTextRise and floatTextBlink are shared by the timed messages. Almost every step
     * resets or sets the clip, because an earlier step may have left a narrower one.
     */
    public int viewOffset;
    public int stateTimer;
    public int menuFadeOutHeight = 15;
    public boolean menuFadeOut;
    public short[] posX;
    public short[] posY;
    public short[] sizeW;
    public short[] sizeH;
    public short[] kinds;
    public SlotScreen slotScreen;
    public int markerFrame;
    /**
     * Static index into dirDx, cycled by drawNotice case 0, which gives the marker above the player
     * a vertical bob.
     */
    public static int markerBobIndex;
    private byte comboBlinkIndex;
    /**
     * Each row, indexed by itemCursor, holds eight screen coordinates: the up arrow image, its
     * small glyph, the down arrow image and its glyph, as x,y pairs in that order.
     */
    public short[][] skillArrowSpots;

    /**
     * Draws the transient message chosen by i, usually GameLoader.helpLines through drawPanel. Each
     * case draws only while its own flag or condition holds, and returns early once it has drawn.
     */
    private void drawNotice(Graphics g, int i) {
        switch (i) {
            case 0:
                if (inZone) {
                    EffectsRenderer.resetClip(g);
                    // Post-increment wrap: with four dirDx entries, markerBobIndex goes 1, 2, 3, then 3
                    // >= 3 sends it to 4 and back to 0. Every index used stays in range.
                    if (markerBobIndex++ >= dirDx.length - 1) {
                        markerBobIndex = 0;
                    }
                    // Source x is dirDy[markerFrame] * 29, so dirDy entries act as frame numbers
                    // in a strip of 29x29 frames. The marker sits 70px above the player, minus the
                    // bob offset.
                    g.drawRegion(monsterImages[66], dirDy[markerFrame] * 29, 0, 29, 29, javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                            player.x - cameraX - 15, player.y - cameraY - 70 + dirDx[markerBobIndex],
                            Graphics.TOP | Graphics.LEFT);
                    // Cycles markerFrame 0, 1, 2, 3, 0, so dirDy needs at least four entries.
                    markerFrame = markerFrame > 2 ? 0 : markerFrame + 1;
                    return;
                }
                break;
            case 2:
                // Staged tutorial prompts, shown only in state 0 with arm 0. Each prompt depends
                // on how far the progress entries have advanced, so several prompts could overlap
                // in one frame if more than one condition holds.
                if (gameState == 0 && playScene == 0) {
                    if (UpgradeScene.tableBytes[1] == 1 && progress[0] == 0) {
                        EffectsRenderer.resetClip(g);
                        g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - 40 - 78, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0xffffff);
                        g.drawString(dialogTexts[0], screenWidth / 2, screenHeight / 2 + 8 - 40 - 78, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (progress[0] == 2 && progress[1] != 2) {
                        EffectsRenderer.resetClip(g);
                        g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - 40 - 78, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0xffffff);
                        g.drawString(dialogTexts[1], screenWidth / 2, screenHeight / 2 + 8 - 40 - 78, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (progress[1] == 2 && progress[2] == 0) {
                        EffectsRenderer.resetClip(g);
                        g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - 40 - 78, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0xffffff);
                        g.drawString(dialogTexts[2], screenWidth / 2, screenHeight / 2 + 8 - 40 - 78, Graphics.TOP | Graphics.HCENTER);
                        // Only the third prompt returns at once. The first two fall through to the
                        // later checks.
                        return;
                    }
                }
                break;
            case 4:
                if (PlayerActor.ticketNotice) {
                    EffectsRenderer.resetClip(g);
                    // Colour switches each frame by the parity of floatTextBlink, for example frame 0
                    // red, frame 1 white.
                    if (floatTextBlink++ % 2 == 0) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    // The text rises one pixel per frame. After floatTextRise has counted from 0 to
                    // 50, that is 51 frames, the flag and both counters are cleared.
                    g.drawString("获得免费游戏入场卷", player.x - 50 - cameraX, player.y - 60 - floatTextRise - cameraY, Graphics.TOP | Graphics.LEFT);
                    if (floatTextRise >= 50) {
                        PlayerActor.ticketNotice = false;
                        floatTextBlink = 0;
                        floatTextRise = 0;
                        return;
                    }
                    floatTextRise++;
                    return;
                }
                break;
            case 5:
                // Needs both the player flag and isBossMap to be true. It draws the same banner
                // layout as the prompts, 40px above the vertical centre.
                if (PlayerActor.portalHint && isBossMap()) {
                    EffectsRenderer.resetClip(g);
                    g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - 40, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(0xffffff);
                    g.drawString("请进入传送阵返回主城", getWidth() / 2, getHeight() / 2 - 40 + 7, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                break;
            case 7:
                return;
            case 9:
                // Same rising, blinking text as case 4, plus a centred banner. Both texts are
                // picked by orbIndex, so orbNoticeTexts and dialogTexts[4 + orbIndex] must exist
                // for every value it takes.
                if (PlayerActor.pearlNotice) {
                    EffectsRenderer.resetClip(g);
                    if (floatTextBlink++ % 2 == 0) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    g.drawString(orbNoticeTexts[orbIndex], player.x - 50 - cameraX, player.y - 60 - floatTextRise - cameraY, Graphics.TOP | Graphics.LEFT);
                    EffectsRenderer.resetClip(g);
                    g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - 40, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(0xffffff);
                    g.drawString(dialogTexts[4 + orbIndex], screenWidth / 2, screenHeight / 2 + 8 - 40, Graphics.TOP | Graphics.HCENTER);
                    if (floatTextRise >= 50) {
                        PlayerActor.pearlNotice = false;
                        floatTextBlink = 0;
                        floatTextRise = 0;
                        return;
                    }
                    // Rises two pixels per frame, so this message ends after about 26 frames
                    // instead of 51.
                    floatTextRise += 2;
                }
                break;
            default:
                break;
        }
    }

    private void drawHeroGhost(Graphics g) {
        if (hero.ghost.visible)
            hero.ghost.draw(g);
    }

    private void drawHeroMirror(Graphics g) {
        if (hero.mirror.visible)
            hero.mirror.draw(g);
    }

    /**
     * Each row of GameLoader.templateRows is read as x, y, width and height in world coordinates,
     * drawn red and moved by the camera. A null map draws nothing.
     */
    public final void drawCollisionBoxes(Graphics g) {
        EffectsRenderer.resetClip(g);
        g.setColor(0xff0000);
        if (GameLoader.templateRows != null) {
            for (int i = 0; i < GameLoader.templateRows.length; i++) {
                g.drawRect(GameLoader.templateRows[i][0] - cameraX, GameLoader.templateRows[i][1] - cameraY,
                        GameLoader.templateRows[i][2], GameLoader.templateRows[i][3]);
            }
        }
        EffectsRenderer.resetClip(g);
    }

    /**
     * Draws only entries whose dead flag is set and whose hit box overlaps the view. Any
     * exception, such as a null entry, is logged and stops the loop for the rest of this frame.
     */
    private void drawTraps(Graphics g) {
        if (mapTraps == null)
            return;

        try {
            for (int i = 0; i < mapTraps.length; i++) {
                if (mapTraps[i].dead && rectsOverlap(mapTraps[i].getBorder(), getViewBox())) {
                    mapTraps[i].draw(g);
                }
            }
        } catch (Exception ex) {
            System.out.println(" ex = " + ex + " bug = " + -1 + "  harmCut.length = " + mapTraps.length);
        }
    }

    /**
     * bug records how far the method got, so the catch log can show which step threw.
     */
    private void drawLinkAttack(Graphics g) {
        int bug = 0;
        try {
            if (linkCombo != 0) {
                // Full-screen clip, because earlier drawing may have left a narrow one.
                g.setClip(0, 0, 240, 320);
                bug = 1;
                // blink sequence for the combo marker
                byte[] comboBlinkFrames = new byte[] {
                        12,
                        12,
                        14,
                        14,
                        14,
                        12,
                        12
                };
                // For the first seven unchanged frames the marker blinks, following the table in
                // frame order. After that it stays on armImages[12].
                if (idleTicks < comboBlinkFrames.length) {
                    bug = 2;
                    byte frame;
                    // comboBlinkIndex steps 0 to 6. At 7 it picks entry 0 and resets to 0, so entry
                    // 0 is shown twice in a row when the table wraps.
                    if (comboBlinkIndex < comboBlinkFrames.length) {
                        frame = comboBlinkIndex++;
                    } else {
                        frame = 0;
                        comboBlinkIndex = 0;
                    }

                    // An entry of 12 shows armImages[12] next to the number. Any other entry shows
                    // armImages[14]. The number is drawn the same way either way, with
                    // armImages[13] digits 16x16 centred at x 150.
                    if (comboBlinkFrames[frame] == 12) {
                        bug = 3;
                        EffectsRenderer.drawNumber(g, armImages[13], 150, 65, 16, 16, linkCombo,
                                Graphics.TOP | Graphics.HCENTER);
                        bug = 4;
                        g.drawImage(armImages[12], 170 + 3, 59, Graphics.TOP | Graphics.LEFT);
                    } else {
                        bug = 5;
                        EffectsRenderer.drawNumber(g, armImages[13], 150, 65, 16, 16, linkCombo,
                                Graphics.TOP | Graphics.HCENTER);
                        bug = 6;
                        g.drawImage(armImages[14], 170 + 3, 59, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    bug = 7;
                    EffectsRenderer.drawNumber(g, armImages[13], 150, 65, 16, 16, linkCombo,
                            Graphics.TOP | Graphics.HCENTER);
                    bug = 8;
                    g.drawImage(armImages[12], 170 + 3, 59, Graphics.TOP | Graphics.LEFT);
                }

                // While a menu is open, the idle count is frozen and lastLinkCombo is not updated,
                // so the combo never times out behind a menu.
                if (isMenuOpen) {
                    return;
                }
                if (lastLinkCombo == linkCombo) {
                    bug = 9;
                    idleTicks++;
                    // After 15 frames without a change, the combo is cleared. findFreeEffectSlot
                    // is called at this point, but its result is not used here.
                    if (idleTicks >= 15) {
                        findFreeEffectSlot();
                        bug = 10;
                        bug = 11;
                        idleTicks = 0;
                        linkCombo = 0;
                    }
                } else {
                    idleTicks = 0;
                }
            }
            lastLinkCombo = linkCombo;
        } catch (Exception ex) {
            System.out.println("    drawLinkAttack  er =" + ex + "        ,  debug  = " + bug);
        }
    }

    /**
     * 寻找空位，或创建新的位置;没有可用位置时返回-1.
     * @return int
     */
    public final int findFreeEffectSlot() {
        // Scans in order. A null slot is filled with a new Effect and returned. Otherwise the
        // first slot whose effect does not have dead set is returned. For example, with slots
        // [non-null dead, null], it returns 1 after creating the Effect.
        for (int i = 0; i < effects3.length; i++) {
            if (effects3[i] == null) {
                effects3[i] = new Effect();
                return i;
            }
            if (!effects3[i].dead) return i;
        }
        return -1; //-1为不可预缓存位置;
    }

    private void drawTitleBanner(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Waits until the opening panel reaches the full width of effectImages[0], so the menu
        // does not draw inside a half-open frame.
        if (panelHalfWidth >= effectImages[0].getWidth()) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(effectImages[2], 120, 128, Graphics.TOP | Graphics.HCENTER);
            // Rows are 26px apart, so the highlight and the cursor frame follow menuCursor.
            // effectImages[3] holds four rows, one per cursor position, each a quarter of its
            // height.
            g.drawImage(effectImages[4], 120, 128 + 26 * menuCursor, Graphics.TOP | Graphics.HCENTER);
            EffectsRenderer.drawFrameRegion(g, 0,
                    effectImages[3].getHeight() / 4 * menuCursor, effectImages[3].getWidth(), effectImages[3].getHeight() / 4,
                    (240 - effectImages[3].getWidth()) / 2, 130 + 26 * menuCursor, 0, effectImages[3]);
        }
    }

    /**
     * Skill page for the skill under itemCursor. bug numbers the steps so the catch log shows
     * which draw failed.
     */
    private void drawGameSkill(Graphics g) {
        int bug = 0;
        try {
            g.setClip(0, 0, 240, 320);
            currentMenu.drawMenuImg(g, 4, 0, 72, 132, Graphics.TOP | Graphics.LEFT);
            bug = 1;
            g.drawImage(effectImages[7], 120, 196, Graphics.TOP | Graphics.HCENTER);
            EffectsRenderer.drawFrameRegion(g, 0, 78, 45, 15, 119, 204, 1, effectImages[1]);

            bug = 2;
            currentMenu.drawMenuImg(g, 5, 0, 74, 204, Graphics.TOP | Graphics.LEFT);
            currentMenu.drawMenuImg(g, 6, 0, 110, 214, Graphics.TOP | Graphics.LEFT);
            bug = 3;
            // Extra overlay shown only while fire is held.
            if (fireHeld) {
                currentMenu.drawMenuImg(g, 7, 0, 110, 214, Graphics.TOP | Graphics.LEFT);
                bug = 4;
            }

            // Counts up to 30 and stays there. It is not read in this method.
            if (animFrame2 < 30) {
                animFrame2++;
            }
            // arrow bob offset, cycles 0..12
            int b;
            // animTick runs 0 to 12 and then resets. b = animTick / 4 gives
            // 0,0,0,0,1,1,1,1,2,2,2,2,3. That makes the up arrow rise and the down arrow fall by
            // up to 3px, a bobbing pair.
            if (animTick > 12) {
                b = 0;
                animTick = 0;
            } else {
                b = animTick++;
            }
            b /= 4;

            bug = 5;
            currentMenu.drawMenuImg(g, 3, 0, skillArrowSpots[itemCursor][0], skillArrowSpots[itemCursor][1] - b,
                    Graphics.TOP | Graphics.LEFT);
            EffectsRenderer.drawFrameRegion(g, 27,
                    0, 5, 5, skillArrowSpots[itemCursor][2], skillArrowSpots[itemCursor][3] - b, 1, effectImages[1]);

            bug = 6;
            currentMenu.drawMenuImg(g, 8, 0, skillArrowSpots[itemCursor][4], skillArrowSpots[itemCursor][5] + b, Graphics.TOP | Graphics.LEFT);
            EffectsRenderer.drawFrameRegion(g, 27,
                    5, 5, 5, skillArrowSpots[itemCursor][6], skillArrowSpots[itemCursor][7] + b, 1, effectImages[1]);

            // progress bar clipped to the skill's progress
            g.setClip(80, 0, skillProgress[itemCursor] / (skillLevels[itemCursor][1] + 1), 320);
            g.drawImage(effectImages[11], 120, 210, Graphics.TOP | Graphics.HCENTER);

            EffectsRenderer.resetClip(g);
            g.setColor(0x0fffff);

            // Level 0 means the skill is locked, and only the locked label is drawn. Otherwise
            // four name fields and the level number are listed.
            if (skillLevels[itemCursor][1] != 0) {
                g.drawString(skillNames[itemCursor][0], 118, 129, Graphics.TOP | Graphics.LEFT);
                g.drawString(skillNames[itemCursor][1], 118, 147, Graphics.TOP | Graphics.LEFT);
                g.drawString(skillLevels[itemCursor][1] + "", 156, 147, Graphics.TOP | Graphics.LEFT);
                g.drawString(skillNames[itemCursor][2], 118, 165, Graphics.TOP | Graphics.LEFT);
                g.drawString(skillNames[itemCursor][3], 118, 183, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("未开启", 105, 160, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
            System.out.println("      drawGameSkill  er =  " + ex + "     ,  debug = " + bug);
        }
    }

    /**
     * Centres the border by drawing effectImages[0] and then a mirrored copy to its right. For
     * example, with a width of 90 the left half starts at x 30 and the right half at x 120.
     */
    private void drawSkillPanel(Graphics g) {
        g.setClip(0, 0, 240, 320);
        //画边框左
        g.drawImage(effectImages[0], (240 - effectImages[0].getWidth() * 2) / 2,
                (320 - effectImages[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        //画边框右
        g.drawRegion(effectImages[0], 0, 0, effectImages[0].getWidth(), effectImages[0].getHeight(),
                javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                (240 - effectImages[0].getWidth() * 2) / 2 + effectImages[0].getWidth(),
                (320 - effectImages[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        //画分隔图
        EffectsRenderer.resetClip(g);
        // effectImages[5] is cut into six equal rows, and this panel always uses row 4 as its
        // separator.
        EffectsRenderer.drawFrameRegion(g, 0,
                4 * (effectImages[5].getHeight() / 6), effectImages[5].getWidth(), effectImages[5].getHeight() / 6, 102,
                106, 0, effectImages[5]);

        EffectsRenderer.resetClip(g);
        g.drawImage(effectImages[10], 82, 128, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xB9061F);

        // Entries 0 to 3 of chapterTexts[chapterIndex] go in a column at x 72, and entries 4 to 6
        // in a column at x 92. Each row must therefore hold at least seven strings.
        for (int i = 0; i < 4; i++) {
            g.drawString(chapterTexts[chapterIndex][i], 72, 142 + i * 20, Graphics.TOP | Graphics.LEFT);
        }

        for (int i = 0; i < 3; i++) {
            g.drawString(chapterTexts[chapterIndex][4 + i], 92, 130 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawEquipmentPanel(Graphics g) {
        EffectsRenderer.resetClip(g);
        // equipHeroSprite is reset to a fixed mode, frame and flip, and placed at screen point
        // (93,172) with the camera offsets added, before it draws itself.
        equipHeroSprite.form = 0;
        equipHeroSprite.x = 93 + cameraX;
        equipHeroSprite.y = 172 + cameraY;
        equipHeroSprite.frameTick = 0;
        equipHeroSprite.facing = 1;
        equipHeroSprite.draw(g);
        g.setClip(0, 0, 240, 320);
        g.drawImage(effectImages[8], 68, 130, Graphics.TOP | Graphics.LEFT);
        // effectImages[9] holds 26x13 labels stacked vertically, so label n starts at y 13n. Each
        // label is followed by an item count drawn with 5x10 digits from effectImages[6].
        EffectsRenderer.drawFrameRegion(g, 0, 0, 26, 13, 118, 140, 0, effectImages[9]);
        EffectsRenderer.drawNumber(g, effectImages[6], 158, 142, 5, 10, player.stats[7].value, 1);
        EffectsRenderer.drawFrameRegion(g, 0, 13, 26, 13, 118, 160, 0, effectImages[9]);
        EffectsRenderer.drawNumber(g, effectImages[6], 158, 164, 5, 10, player.stats[5].value, 1);
        EffectsRenderer.drawFrameRegion(g, 0, 26, 26, 13, 68, 190, 0, effectImages[9]);
        EffectsRenderer.drawNumber(g, effectImages[6], 106, 192, 5, 10, player.stats[3].value, 1);
        EffectsRenderer.drawFrameRegion(g, 0, 39, 26, 13, 120, 190, 0, effectImages[9]);
        EffectsRenderer.drawNumber(g, effectImages[6], 156, 192, 5, 10, player.stats[2].value, 1);
        EffectsRenderer.drawFrameRegion(g, 0, 52, 26, 13, 68, 210, 0, effectImages[9]);
        EffectsRenderer.drawNumber(g, effectImages[6], 106, 212, 5, 10, player.stats[4].value, 1);
        EffectsRenderer.drawFrameRegion(g, 0, 65, 26, 13, 120, 210, 0, effectImages[9]);
        EffectsRenderer.drawNumber(g, effectImages[6], 156, 212, 5, 10, player.stats[1].value, 1);
    }

    /**
     * Same opening border as drawPanelFrame, using separator row 5. Its content appears only after
     * the border reaches full width, so it starts on the frame after the opening completes.
     */
    private void drawAnimatedPanel(Graphics g) {
        int i;
        drawGaming(g);
        g.setClip(0, 0, 240, 320);
        // panel opens 8px per frame
        if (sharedAnimTicks >= effectImages[0].getWidth() - 8) {
            i = effectImages[0].getWidth();
        } else {
            i = sharedAnimTicks += 8;
        }
        panelHalfWidth = i;
        // The clip spans 120 minus the half-width to 120 plus the half-width, so the frame opens
        // outward from the screen centre.
        g.setClip(120 - panelHalfWidth, (320 - effectImages[0].getHeight()) >> 1,
                panelHalfWidth << 1, effectImages[0].getHeight());

        //画边框左
        g.drawImage(effectImages[0], (240 - effectImages[0].getWidth() * 2) / 2,
                (320 - effectImages[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        //画边框右
        g.drawRegion(effectImages[0], 0, 0, effectImages[0].getWidth(), effectImages[0].getHeight(),
                javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                (240 - effectImages[0].getWidth() * 2) / 2 + effectImages[0].getWidth(),
                (320 - effectImages[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        //画分隔图
        EffectsRenderer.drawFrameRegion(g, 0, 5 * (effectImages[5].getHeight() / 6),
                effectImages[5].getWidth(), effectImages[5].getHeight() / 6, 102, 106, 0, effectImages[5]);

        if (panelHalfWidth < effectImages[0].getWidth()) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        for (i = 0; i < 3; i++) {
            g.drawImage(effectImages[7], 120, 140 + 22 * i, Graphics.TOP | Graphics.HCENTER);
        }
        // Cursor rows are 22px apart. potionCursor selects the row.
        g.drawImage(effectImages[4], 120, 126 + potionCursor * 22, Graphics.TOP | Graphics.HCENTER);

        // monsterImages[0] is split into left and right halves, used as icons for item counts 22
        // and 21. Both are skipped if the image has not been loaded.
        if (monsterImages[0] != null) {
            EffectsRenderer.resetClip(g);
            EffectsRenderer.drawFrameRegion(g, 0,
                    0,
                    monsterImages[0].getWidth() / 2, monsterImages[0].getHeight(), 72, 129, 0, monsterImages[0]);

            EffectsRenderer.resetClip(g);
            g.setColor(0xE368F1);
            g.drawString(potionLabels[0] + " x " + player.stats[22].value, 96, 129, Graphics.TOP | Graphics.LEFT);

            EffectsRenderer.resetClip(g);
            EffectsRenderer.drawFrameRegion(g, monsterImages[0].getWidth() / 2,
                    0,
                    monsterImages[0].getWidth() / 2, monsterImages[0].getHeight(), 72, 151, 0, monsterImages[0]);

            EffectsRenderer.resetClip(g);
            g.setColor(0xE368F1);
            g.drawString(potionLabels[1] + " x " + player.stats[21].value, 96, 151, Graphics.TOP | Graphics.LEFT);
        }

        // Full HP and full MP notices use the same position. If both flags are set, the MP notice
        // is drawn over the HP notice.
        if (hpFullNotice) {
            EffectsRenderer.resetClip(g);
            g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - 80, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString("当前血值已满！", screenWidth / 2, screenHeight / 2 + 8 - 80, Graphics.TOP | Graphics.HCENTER);
        }
        if (mpFullNotice) {
            EffectsRenderer.resetClip(g);
            g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - 80, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString("当前魔法值已满！", screenWidth / 2, screenHeight / 2 + 8 - 80, Graphics.TOP | Graphics.HCENTER);
        }

        g.setColor(0xE2F414);
        g.drawString("按 '5' 键使用", 120, 196, Graphics.TOP | Graphics.HCENTER);

        currentMenu.drawMenuImg(g, 0, 0, 74, 220, Graphics.TOP | Graphics.LEFT);
        EffectsRenderer.drawFrameRegion(g, 0, 104, 26, 13, 90, 218, 0, effectImages[9]);
        EffectsRenderer.drawNumber(g, effectImages[6], 130, 220, 5, 10, player.stats[6].value, 1);
    }

    /**
     * Always draws the scene and the opening frame first, then the content. menuTabMode picks the
     * page, and in state 0 openMenuRow picks between the menu, a drawNotice message and the title
     * banner.
     */
    private void drawPanel(Graphics g) {
        drawPanelFrame(g);
        switch (menuTabMode) {
            case 0:
                switch (openMenuRow) {
                    case 1:
                        drawMenu(g);
                        return;
                    case 2:
                        drawListPage(g, GameLoader.helpLines);
                        break;
                    case 4:
                        drawTitleBanner(g);
                        return;
                    default:
                        break;
                }
                return;
            case 5:
                drawEquipmentPanel(g);
                break;
            case 6:
                drawGameSkill(g);
                return;
            case 7:
                drawGameArmament(g);
                return;
            default:
                break;
        }
    }

    private void drawExitConfirm(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.drawString("确认退出游戏吗?", 120, 80, Graphics.TOP | Graphics.HCENTER);
        g.drawString("确定", 0, 300, Graphics.TOP | Graphics.LEFT);
        // The right label is placed two glyph widths from the right edge, so a two-character label
        // ends flush with x 240.
        g.drawString("取消", 240 - font.stringWidth("盖") * 2, 300, Graphics.TOP | Graphics.LEFT);
    }

    ////////////////////////////////////////////////////////////////////////////
    //游戏内弹出的武器信息界面
    //
    private void drawGameArmament(Graphics g) {
        int drawStep = 0;
        try {
            // effectImages[14] is a strip of six columns, and the column is upgrade level minus
            // one. For example, level 3 draws the third column.
            EffectsRenderer.drawFrameRegion(g, (PlayerActor.upgradeLevels[UpgradeScene.armIndex] - 1) * (effectImages[14].getWidth() / 6), 0,
                    effectImages[14].getWidth() / 6, effectImages[14].getHeight(), 83,
                    125, 0, effectImages[14]);
            drawStep = 1;
            g.setClip(0, 0, 240, 320);
            g.drawImage(effectImages[8], 68, 130, Graphics.TOP | Graphics.LEFT);
            drawStep = 2;
            g.setColor(0xF886F9);
            g.drawString("落霞剑", 118, 140, Graphics.TOP | Graphics.LEFT);
            EffectsRenderer.drawFrameRegion(g, 0, 0, 26, 13, 118, 160, 0, effectImages[9]);
            drawStep = 3;
            EffectsRenderer.drawNumber(g, effectImages[6], 158, 162, 5, 10,
                    PlayerActor.upgradeLevels[0], 1);
            drawStep = 4;
            EffectsRenderer.drawFrameRegion(g, 0, 26, 26, 13, 82, 182, 0, effectImages[9]);
            drawStep = 5;
            EffectsRenderer.drawNumber(g, effectImages[6], 124, 184, 5, 10,
                    PlayerActor.attackBonuses[UpgradeScene.armIndex], 1);
            drawStep = 6;
            EffectsRenderer.drawFrameRegion(g, 0, 78, 26, 13, 82, 198, 0, effectImages[9]);
            drawStep = 7;
            EffectsRenderer.drawNumber(g, effectImages[6], 124, 200, 5, 10, 0, 1);
            drawStep = 8;
            EffectsRenderer.drawFrameRegion(g, 0, 91, 26, 13, 82, 214, 0, effectImages[9]);
            drawStep = 9;
            EffectsRenderer.drawNumber(g, effectImages[6], 124, 216, 5, 10, 0, 1);
            drawStep = 10;
        } catch (Exception ex) {
            System.out.println("    drawGameArmament  er = " + ex + "     , debug  = " + drawStep);
        }
    }

    /**
     * Draws the game scene, then the border opening 8px a frame from the centre. The separator row
     * follows tabCursor, which should stay in 0 to 5 because effectImages[5] has six rows.
     */
    private void drawPanelFrame(Graphics g) {
        int i;
        drawGaming(g);
        g.setClip(0, 0, 240, 320);
        // panel opens 8px per frame
        if (sharedAnimTicks >= effectImages[0].getWidth() - 8) {
            i = effectImages[0].getWidth();
        } else {
            i = sharedAnimTicks += 8;
        }
        panelHalfWidth = i;
        g.setClip(120 - panelHalfWidth, (320 - effectImages[0].getHeight()) >> 1,
                panelHalfWidth << 1, effectImages[0].getHeight());

        //画边框左
        g.drawImage(effectImages[0], (240 - effectImages[0].getWidth() * 2) / 2,
                (320 - effectImages[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        //画边框右
        g.drawRegion(effectImages[0], 0, 0, effectImages[0].getWidth(), effectImages[0].getHeight(),
                javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                (240 - effectImages[0].getWidth() * 2) / 2 + effectImages[0].getWidth(),
                (320 - effectImages[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        //画分隔图
        EffectsRenderer.drawFrameRegion(g, 0, tabCursor * (effectImages[5].getHeight() / 6),
                effectImages[5].getWidth(), effectImages[5].getHeight() / 6, 102, 106, 0, effectImages[5]);

        // Left and right arrows get horizontal jitter from EffectsRenderer.nextBodyFrame, so they
        // appear to shake.
        EffectsRenderer.drawFrameRegion(g, 10, 0, 7, 10,
                90 + EffectsRenderer.nextBodyFrame(12, 12), 111, 1, effectImages[1]);

        currentMenu.drawMenuImg(g, 1, 0, 145 + EffectsRenderer.nextBodyFrame(12, 12), 111, Graphics.TOP | Graphics.LEFT);
    }

    private void drawHint(Graphics g) {
        // The hint is drawn only after the dialog has finished and while an item is selected.
        // dialogLineIndex of -1 means no item.
        if (dialogDone && dialogLineIndex != -1) {
            revealDialogText(g, dialogText, 2, 268, 2, 21);
        }
    }

    /*
     * Draws the canvas screens that sit around gameplay, along with their text helpers. These cover
     * the dialog box that reveals its text a few characters at a time, the loading bar, paged list
     * menus, the intro logo animation, the splash screens, and the layering of each scene by gameState
     * with scrolling cloud and water strips. Dialog drawing runs from revealDialogText into
     * drawTextLines, and both list screens share drawListItems. Most draw methods also step shared
     * counters such as sharedAnimTicks, stateTicks, introCounter, rollLogoCursor, cloudScrollX, waterScrollX
     * and cloudIndex, so each call is one animation frame and the methods expect to be called once per
     * repaint. Most of them catch any exception, print it with a debug step number and return without
     * drawing the rest.
     */
    public byte labelIndex;
    public static byte fieldV;

    /**
     * Reveals one more character per call, up to the end of the current page, then hands the
     * prefix to drawTextLines. For example, with lineCount 3 and dialogPos 1 the page end is
     * 3*13+13 = 52. For a 40-character text that end is clamped to 39, so sharedAnimTicks climbs to 40
     * and the whole string shows. On the next call hidden latches and sharedAnimTicks is pinned to
     * savedLength+1.
     */
    private void revealDialogText(Graphics g, String content, int x, int y, int lineCount, int lineHeight) {
        int debug = 0;
        try {
            if (hidden) {
                sharedAnimTicks = savedLength + 1;
            } else {
                int end;
                // The end index is inclusive, so substring(0, end+1) is the longest prefix this
                // page can show.
                if ((end = lineCount * 13 + dialogPos * 13) >= content.length()) {
                    end = content.length() - 1;
                }
                // The counter can go one past end. That is the value that shows character end
                // itself, and the following call sets hidden.
                if (sharedAnimTicks <= end) {
                    sharedAnimTicks++;
                } else {
                    hidden = true;
                }
                savedLength = (short) end;
            }
            debug = 1;
            String text = content.substring(0, sharedAnimTicks);
            debug = 2;
            drawTextLines(g, x, y, text, lineCount, lineHeight);
            return;
        } catch (Exception e) {
            System.out.println("revealDialogText error = " + e + " debug = " + debug + " count = "
                    + sharedAnimTicks + " legth = " + content.length() + "beginKey = " + hidden + "temp_key " + dialogPos + "saveFontNum = "
                    + savedLength);
            return;
        }
    }

    /**
     * Draws the dialog box. It paints the speaker portrait in 10-pixel bands that grow taller each
     * frame, blends a bar across the bottom 62 rows, and then wraps s into lines. From lines
     * firstShownLine onward it draws lineCount of them with a one-pixel black shadow.
     */
    private void drawTextLines(Graphics g, int x, int y, String s, int lineCount, int lineHeight) {
        int debug = 0;
        try {
            g.setClip(0, 0, 240, 320);
            // Holds at most 30 wrapped lines. Longer text throws, and the catch below swallows the
            // exception.
            String[] lines = new String[30];
            debug = 1;
            int count = 0;
            // portraitIndex 25 and 5 show no portrait. Any other value must be a valid index into
            // itemImages and speakerNameColors.
            if (portraitIndex != 25 && portraitIndex != 5) {
                debug = 2;
                int height = itemImages[portraitIndex].getHeight();
                int rowOffset = 0;
                debug = 3;
                int rows = height / 10;
                int width = itemImages[portraitIndex].getWidth();
                // When portraitSide is 1, the portrait is right-aligned against the 240-pixel width.
                int left = portraitSide == 1 ? 240 - itemImages[portraitIndex].getWidth() : 0;
                // portraitBandHeight is the height of each 10-pixel band, capped at 10. The portrait
                // therefore opens band by band over its first ten frames, for example 1, 2, ... 10
                // pixels per band.
                if (++portraitBandHeight >= 10) {
                    portraitBandHeight = 10;
                }
                debug = 2;
                for (int row = 0; row < rows; row++) {
                    // Each band copies rows row*10 onward from the portrait and places them so
                    // that the image's bottom sits at y 261.
                    EffectsRenderer.drawFrameRegion(g, 0, row * 10, width, portraitBandHeight,
                            left, 261 - height + row * 10, portraitSide, itemImages[portraitIndex]);
                }
            }
            debug = 3;
            g.setClip(0, 0, 240, 320);
            // frameBuffer must hold at least 240*62 pixels, because drawRGB reads 62 rows at a
            // scan length of 240. Alpha processing is on, so the fill blends over the portrait and
            // scene beneath it.
            fillFrameBuffer(-1442840576);
            g.drawRGB(frameBuffer, 0, 240, 0, 258, 240, 62, true);
            g.setColor(13637127);
            g.drawLine(0, 258, 240, 258);
            debug = 4;
            EffectsRenderer.resetClip(g);
            EffectsRenderer.nextSequenceFrame(6, 6);
            EffectsRenderer.drawAnimFrame(g, 110, 232, 6, 6);
            int index = 0;
            lastWrappedLine = 0;
            int len = 0;
            debug = 5;
            // The first line is shortened by the width of the speaker's name.
            for (int pos = 0; pos < s.length(); pos++) {
                if (lastWrappedLine == 0) {
                    if (len == 13 - font.stringWidth(labels[speakerIndex]) / font.stringWidth("\u4efb")) {
                        lastWrappedLine++;
                        index = pos;
                        len = 0;
                    }
                } else if (len == 13) {
                    lastWrappedLine++;
                    index = pos;
                    len = 0;
                }
                // Rewrites the current line with one more character each pass, so when the loop
                // ends every line holds its complete slice.
                lines[lastWrappedLine] = s.substring(index, pos + 1);
                len++;
            }
            debug = 7;
            g.setClip(0, 0, 240, 320);
            int nameWidth = font.stringWidth(labels[speakerIndex]);
            for (int line = 0; line < lineCount; line++) {
                if (lines[firstShownLine + line] != null) {
                    // Only the very first wrapped line is prefixed with the speaker name, and its
                    // text is shifted right by nameWidth.
                    if (firstShownLine + line == 0) {
                        g.setColor(0);
                        g.drawString(labels[speakerIndex], x + 1, y + line * lineHeight + 1, 20);
                        if (portraitIndex != 25) {
                            g.setColor(speakerNameColors[portraitIndex]);
                            g.drawString(labels[speakerIndex], x, y + line * lineHeight, 20);
                        } else {
                            g.setColor(10079487);
                            g.drawString(labels[speakerIndex], x, y + line * lineHeight, 20);
                        }
                        g.setColor(0);
                        g.drawString(lines[firstShownLine + line], x + 1 + nameWidth, y + line * lineHeight + 1, 20);
                        g.setColor(12306175);
                        g.drawString(lines[firstShownLine + line], x + nameWidth, y + line * lineHeight, 20);
                    } else {
                        g.setColor(0);
                        g.drawString(lines[firstShownLine + line], x + 1, y + line * lineHeight + 1, 20);
                        g.setColor(12306175);
                        g.drawString(lines[firstShownLine + line], x, y + line * lineHeight, 20);
                    }
                }
            }
            return;
        } catch (Exception e) {
            System.out.println("draw leni " + e + ",debug = " + debug + "   ,roleHeadIndex = " + portraitIndex);
            return;
        }
    }

    /**
     * Draws one frame of the loading screen. The bar grows, the loading tip for loadingTipIndex is
     * shown, the hero is animated at a fixed spot, and the caption color cycles. When the bar
     * reaches 214 it picks the next loadPhase.
     */
    private void drawLoading(Graphics g) {
        try {
            EffectsRenderer.resetClip(g);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(frameImages[0], 0, 0, 20);
            g.drawImage(frameImages[1], 8, 269, 20);
            g.setClip(10 + stateTicks, 250, 214 - stateTicks, 57);
            int i = 0;
            g.setColor(16777215);
            if (stateTicks >= 214) {
                stateTicks = 214;
                loadPhase = screenMode == 1 ? 64 : 10;
            } else if (!loadFinished) {
                if (stateTicks >= 184) {
                    if (loadBarSlowTicks++ % 10 == 0) {
                        stateTicks += 2;
                    }
                } else {
                    stateTicks += 2;
                }
            } else {
                stateTicks += 10;
                if (stateTicks >= 214) {
                    stateTicks = 214;
                }
            }
            debugStep = 42;
            EffectsRenderer.resetClip(g);
            String[] lines = splitString(GameLoader.loadingTips[loadingTipIndex]);
            g.setColor(0);
            // loaderTask 18 replaces the tip from loadingTips with a fixed two-line message.
            // splitString breaks lines at the & marks.
            if (loaderTask == 18) {
                String[] upgradeHintLines = splitString("可以通过大地图返回主城来&升级武器&");
                for (i = 0; i < upgradeHintLines.length; i++) {
                    g.drawString(upgradeHintLines[i], getWidth() / 2, 70 + i * 20, 17);
                }
            } else {
                for (i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], getWidth() / 2, 70 + i * 20, 17);
                }
            }
            debugStep = 43;
            // Places the hero at a fixed point and zeroes the camera first, so that draw
            // draws it at (100, 200) whatever the current map scroll is.
            menuHeroSprite.x = 100;
            menuHeroSprite.y = 200;
            menuHeroSprite.pictureId = 0;
            cameraX = 0;
            cameraY = 0;
            menuHeroSprite.facing = 1;
            // The hero runs once the loader has read the draw tables and the hero's sheet (a
            // Continue straight after the start shows this screen before the loader's first task).
            if (GameLoader.pictureAnims != null && monsterImages[0] != null) {
                if (menuHeroSprite.frameIndices == null) {
                    menuHeroSprite.setAction((byte) 0);
                }
                menuHeroSprite.draw(g);
                menuHeroSprite.advanceFrame();
            }
            menuHeroSprite.visible = true;
            EffectsRenderer.resetClip(g);
            drawOutlinedText(g, "加载中...", 120, 230, 17,
                    (new int[]{16776960, 65535, 16711680})[stateTicks / 25 % 3], 16777215);
            g.setColor(13382400);
            g.fillRect(14, 275, stateTicks, 6);
            return;
        } catch (Exception e) {
            System.out.println("drawLoading  error =  " + e + ",debug " + debugStep);
            return;
        }
    }

    /**
     * Draws txt with a black drop shadow, then with the four side neighbours in the outline color,
     * then with fg at the exact position.
     */
    public static final void drawOutlinedText(Graphics g, String txt, int cx, int cy, int anchor, int outline, int fg) {
        g.setColor(0);
        g.drawString(txt, cx + 1, cy + 1, anchor);
        g.drawString(txt, cx + 2, cy + 1, anchor);
        g.drawString(txt, cx + 1, cy + 2, anchor);
        // These offsets form the pairs (-1,0), (1,0), (0,-1) and (0,1), which are the four side
        // neighbours of the text.
        byte[] offsets = new byte[8];
        offsets[0] = -1;
        offsets[2] = 1;
        offsets[5] = -1;
        offsets[7] = 1;
        byte[] outlineOffsets = offsets;
        // This loop reads overlapping offsets. It shadows again at (1,2), (2,1) and (1,1), which
        // the three draws above already painted.
        for (int k = 1; k < 4; k++) {
            g.drawString(txt, cx + outlineOffsets[k] + 1, cy + outlineOffsets[k + 1] + 1, anchor);
        }

        for (int k = 0; k < outlineOffsets.length / 2; k++) {
            g.setColor(outline);
            g.drawString(txt, cx + outlineOffsets[k * 2], cy + outlineOffsets[k * 2 + 1], anchor);
        }

        g.setColor(fg);
        g.drawString(txt, cx, cy, anchor);
    }

    /**
     * Draws a paged list for screenMode 6 or 9 and nothing for any other zone. The two cases
     * differ only in the page index: tabCursor for zone 6 and cursorY for zone 9.
     */
    private void drawListPage(Graphics g, String[] items) {
        switch (screenMode) {
            case 6: // '\006'
                g.setColor(4274261);
                g.fillRect(0, 0, 240, 320);
                EffectsRenderer.resetClip(g);
                drawHeavyOutlinedText(g, GameLoader.uiTexts[47], screenWidth / 2, 33, 17, 16777215, 4997748);
                drawListItems(g, items, tabCursor);
                g.setColor(16777215);
                g.drawString(String.valueOf(tabCursor + 1), 108, 287, 20);
                g.drawString("/", 120, 287, 20);
                // The total page count is items.length divided by listPageSize, rounded up. For
                // example, 7 items at 3 per page gives 7/3 + 1 = 3 pages.
                g.drawString(String.valueOf(items.length % listPageSize != 0 ? items.length / listPageSize
                        + 1 : items.length / listPageSize), 130, 287, 20);
                int count;
                if (animTick <= 2) {
                    count = animTick++;
                } else {
                    count = 0;
                    animTick = 0;
                }
                // The arrow offset x moves the two arrows outward by 0, 1, 2 and then 0 pixels in
                // a four-frame cycle.
                int x = count;
                // The left arrow is the 18x21 region of menuImages[6] drawn with flag 1. The right
                // arrow is the same image drawn plainly.
                EffectsRenderer.drawFrameRegion(g, 0, 0, 18, 21,
                        66 - x, 287, 1, menuImages[6]);
                g.setClip(0, 0, 240, 320);
                g.drawImage(menuImages[6], 156 + x, 287, 20);
                drawSoftKeyIcon(g);
                return;

            case 9: // '\t'
                EffectsRenderer.resetClip(g);
                g.setColor(4274261);
                g.fillRect(0, 0, 240, 320);
                EffectsRenderer.resetClip(g);
                drawHeavyOutlinedText(g, GameLoader.uiTexts[47], screenWidth / 2, 33, 17, 16777215, 4997748);
                drawListItems(g, items, cursorY);
                g.setColor(16777215);
                g.drawString(String.valueOf(cursorY + 1), 108, 287, 20);
                g.drawString("/", 120, 287, 20);
                g.drawString(String.valueOf(items.length % listPageSize != 0 ? items.length / listPageSize
                        + 1 : items.length / listPageSize), 130, 287, 20);
                int arrowStep;
                if (animTick <= 2) {
                    arrowStep = animTick++;
                } else {
                    arrowStep = 0;
                    animTick = 0;
                }
                // The same arrow bounce as zone 6, sharing the animTick counter.
                int arrowShift = arrowStep;
                EffectsRenderer.drawFrameRegion(g, 0, 0, 18, 21,
                        66 - arrowShift, 287, 1, menuImages[6]);
                g.setClip(0, 0, 240, 320);
                g.drawImage(menuImages[6], 156 + arrowShift, 287, 20);
                drawSoftKeyIcon(g);
                return;
        }
    }

    /**
     * Draws a single titled list using tabCursor as the page index, with no page counter or
     * arrows.
     */
    private void drawListScreen(Graphics g, String[] items) {
        g.setColor(4274261);
        g.fillRect(0, 0, 240, 320);
        EffectsRenderer.resetClip(g);
        drawHeavyOutlinedText(g, GameLoader.uiTexts[48], screenWidth / 2, 33, 17, 16777215, 4997748);
        drawListItems(g, items, tabCursor);
        drawSoftKeyIcon(g);
    }

    /**
     * The presence check tests menuImages[5], but the image drawn is menuImages[7]. That image is
     * aligned 4 pixels in from the right edge.
     */
    public final void drawSoftKeyIcon(Graphics g) {
        if (menuImages[5] != null) {
            g.drawImage(menuImages[7], 240 - menuImages[7].getWidth() - 4,
                    290, 20);
        }
    }

    /**
     * Clears the screen and centers the first logo at the top. The second image is centered below
     * it at 20 plus the logo height plus 50.
     */
    private void drawSplashBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(GameLoader.logoImages[0], 120, 15, 17);
        g.drawImage(GameLoader.rollLogoImages[3], 120,
                20 + GameLoader.logoImages[0].getHeight() + 50, 17);
    }

    /**
     * Advances introCounter on every frame that the logo screen is shown.
     */
    private void drawLogo(Graphics g) {
        try {
            introCounter++;
            drawSplashBackground(g);
            return;
        } catch (Exception e) {
            System.out.println("draw logo ex=  " + e);
            return;
        }
    }

    /**
     * Plays the roll-logo animation while introCounter is at most animTable.length - 1. On the
     * first frame past that, it moves the music from the gm track to the game track, changes
     * state, releases the logo images and resets the counter.
     */
    private void drawIntro(Graphics g) {
        introCounter++;
        // introCounter only counts how many frames the intro lasts. The frame drawn comes from
        // rollLogoCursor through nextRollIndex.
        if (introCounter <= animTable.length - 1) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            g.drawImage(GameLoader.logoImages[2], 120, 40, 17);
            drawRollLogo(g);
            return;
        }
        if (GameLoader.titleMusicOn) {
            GameLoader.stopTitleMusic();
            gameLoader.playMusic();
            GameLoader.titleMusicOn = false;
        }
        setState((byte) 3, (byte) 3);
        // Every logoImages entry except the last one is released, along with all rollLogoImages
        // entries.
        for (int i = 0; i < GameLoader.logoImages.length - 1; i++) {
            GameLoader.logoImages[i] = null;
        }

        for (int j = 0; j < GameLoader.rollLogoImages.length; j++) {
            GameLoader.rollLogoImages[j] = null;
        }

        introCounter = 0;
    }

    /**
     * Moves the cursor before reading and wraps past the end. Starting from 0, the first call
     * therefore returns animTable[1].
     */
    private int nextRollIndex() {
        rollLogoCursor++;
        if (rollLogoCursor > animTable.length - 1) {
            rollLogoCursor = 0;
        }
        return animTable[rollLogoCursor];
    }

    /**
     * Region indices are 1-based and their sign is ignored. Both 3 and -3 select jumpTable[2].
     */
    private short[] getRollEntry(int idx) {
        return jumpTable[Math.abs(idx) - 1];
    }

    /**
     * Draws the next animation frame. A negative value from nextRollIndex means nothing is drawn
     * this frame.
     */
    private void drawRollLogo(Graphics g) {
        int x = 0;
        int y = 0;
        int imgIdx = 0;
        try {
            int seq;
            if ((seq = nextRollIndex()) >= 0) {
                // Each frame entry holds four values: image index, region index, x and y offset.
                short[] rollFrame = rollLogoFrames[seq];
                for (int i = 0; i < rollFrame.length / 4; i++) {
                    // The entry supplies the source x, y, width and height passed to
                    // drawFrameRegion, and the piece is drawn at its offset plus (32, 39).
                    short[] entry = getRollEntry(rollFrame[i * 4 + 1]);
                    short dx = rollFrame[i * 4 + 2];
                    short dy = rollFrame[i * 4 + 3];
                    // Image indices are 1-based, and slots already released to null are skipped.
                    imgIdx = rollFrame[i * 4] - 1;
                    if (GameLoader.rollLogoImages[imgIdx] != null) {
                        EffectsRenderer.drawFrameRegion(g, entry[0], entry[1],
                                entry[2], entry[3], dx + 32, dy + 39, 0,
                                GameLoader.rollLogoImages[imgIdx]);
                    }
                }
                return;
            }
            return;
        } catch (Exception e) {
            System.out.println("drawRollLogo er: " + e);
            return;
        }
    }

    /**
     * Draws the splash background with logoImages[1] centered and bottom-aligned to the 320-pixel
     * height.
     */
    private void drawSplash(Graphics g) {
        drawSplashBackground(g);
        g.drawImage(GameLoader.logoImages[1], 120, 320 - GameLoader.logoImages[1].getHeight(), 17);
    }

    /**
     * Draws txt in bg at all eight neighbouring offsets, then once in fg at the exact position,
     * which gives a one-pixel border all around.
     */
    public static final void drawHeavyOutlinedText(Graphics g, String txt, int cx, int cy, int anchor, int fg, int bg) {
        // Read in pairs, these offsets are (-1,-1), (-1,0), (-1,1), (0,1), (1,1), (1,0), (1,-1)
        // and (0,-1).
        byte[] offsets = new byte[16];
        offsets[0] = -1;
        offsets[1] = -1;
        offsets[2] = -1;
        offsets[4] = -1;
        offsets[5] = 1;
        offsets[7] = 1;
        offsets[8] = 1;
        offsets[9] = 1;
        offsets[10] = 1;
        offsets[12] = 1;
        offsets[13] = -1;
        offsets[15] = -1;
        byte[] outlineOffsets = offsets;
        g.setColor(bg);
        for (int k = 0; k < outlineOffsets.length >> 1; k++) {
            g.drawString(txt, cx + outlineOffsets[k << 1], cy + outlineOffsets[(k << 1) + 1], anchor);
        }

        g.setColor(fg);
        g.drawString(txt, cx, cy, anchor);
    }

    /**
     * Draws the items on one page, listPageSize per page, 30 pixels apart starting at y 70, each with
     * a black shadow one pixel down and right.
     */
    private void drawListItems(Graphics g, String[] items, int page) {
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        // The last page can be short. For example, with 7 items, 3 per page and page 2, end is 7
        // rather than 9.
        int end = (page + 1) * listPageSize > items.length ? items.length : (page + 1) * listPageSize;
        for (int row = page * listPageSize; row < end; row++) {
            g.setColor(0);
            g.drawString(items[row], screenWidth / 2 + 1, 71 + (row - page * listPageSize) * 30, 17);
            g.setColor(16777215);
            g.drawString(items[row], screenWidth / 2, 70 + (row - page * listPageSize) * 30, 17);
        }

        // Redraw every occurrence of a highlight word over the line in the highlight color.
        for (int row = page * listPageSize; row < end; row++) {
            for (int word = 0; word < helpHeadings.length; word++) {
                for (int pos = 0; pos <= items[row].length() - helpHeadings[word].length(); pos++) {
                    String prefix = items[row].substring(0, pos);
                    if (items[row].substring(pos, pos + helpHeadings[word].length()).equals(helpHeadings[word])) {
                        g.setColor(6293241);
                        // The base line is centered with anchor 17. The highlight uses anchor 20
                        // at (240 - line width)/2 plus the prefix width, so it only lands on the
                        // base text when both are centered on a 240-pixel width.
                        g.drawString(items[row].substring(pos, pos + helpHeadings[word].length()), (240 - font.stringWidth(items[row])) / 2 + font.stringWidth(prefix) + 1, 71 + (row - page * listPageSize) * 30, 20);
                        g.setColor(16777215);
                        g.drawString(items[row].substring(pos, pos + helpHeadings[word].length()), (240 - font.stringWidth(items[row])) / 2 + font.stringWidth(prefix), 70 + (row - page * listPageSize) * 30, 20);
                    }
                }
            }
        }
    }

    /**
     * Chooses which layers to draw for each gameState group. Roll-map states call updateRollMap
     * before drawBackground. Only states 1 to 6 add the water strip, and the states listed below
     * add clouds. Values outside the listed cases, such as 7 and 8, fall through to the
     * background, roll map and normal map drawn under a try block.
     */
    private void drawScene(Graphics g) {
        switch (gameState) {
            case 0: // '\0'
                int debug = 0;
                try {
                    debug = 1;
                    updateRollMap();
                    drawBackground(g);
                    debug = 2;
                    drawRollMap(g);
                    debug = 3;
                    return;
                } catch (Exception e) {
                    System.out.println("debug 2  " + debug + ",ex1  " + e);
                    return;
                }

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                updateRollMap();
                drawBackground(g);
                drawRollMap(g);
                drawNormalMap(g);
                // State 1 also calls drawRollWater, which advances the water offset but draws only
                // for states 2 to 6.
                drawRollCloud(g);
                drawRollWater(g);
                return;

            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
                drawBackground(g);
                drawNormalMap(g);
                drawRollCloud(g);
                return;

            case 13: // '\r'
            case 14: // '\016'
            case 15: // '\017'
            case 16: // '\020'
                updateRollMap();
                drawBackground(g);
                drawRollMap(g);
                drawNormalMap(g);
                drawRollCloud(g);
                return;

            case 17: // '\021'
            case 18: // '\022'
            case 19: // '\023'
            case 20: // '\024'
                drawBackground(g);
                drawNormalMap(g);
                return;

            case 21: // '\025'
            case 22: // '\026'
            case 23: // '\027'
            case 24: // '\030'
                drawBackground(g);
                drawNormalMap(g);
                return;

            case 25: // '\031'
            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
                drawBackground(g);
                drawNormalMap(g);
                drawRollCloud(g);
                return;

            case 29: // '\035'
            case 30: // '\036'
            case 31: // '\037'
                drawBackground(g);
                drawNormalMap(g);
                drawRollCloud(g);
                return;
        }
        int debug = 0;
        try {
            debug = 1;
            updateRollMap();
            drawBackground(g);
            debug = 3;
            drawRollMap(g);
            debug = 4;
            drawNormalMap(g);
            debug = 5;
            return;
        } catch (Exception ex) {
            System.out.println("drawMap  error ex  " + ex + ",debug " + debug);
            return;
        }
    }

    /**
     * Scrolls six copies of the water tile left by waterScrollX and keeps them 40 pixels below a
     * point that moves with cameraY.
     */
    public final void drawRollWater(Graphics g) {
        try {
            EffectsRenderer.resetClip(g);
            int x = buttonImages[0].getWidth();
            // waterScrollX runs from 0 to 49 and then restarts at 0. It advances even in states
            // where nothing is drawn.
            if (waterScrollX > 48) {
                waterScrollX = 0;
            } else {
                waterScrollX++;
            }
            if (gameState != 2 && gameState != 3 && gameState != 4 && gameState != 5 && gameState != 6) {
                return;
            }
            for (int i = 0; i < 6; i++) {
                g.drawImage(buttonImages[0],
                        i * x - waterScrollX, 320 - buttonImages[0].getHeight() - cameraY + 40,
                        20);
            }
            return;
        } catch (Exception e) {
            System.out.println("  drawRollWater er = " + e);
            return;
        }
    }

    /**
     * Scrolls three cloud tiles left across y 45, one pixel per call.
     */
    public final void drawRollCloud(Graphics g) {
        try {
            EffectsRenderer.resetClip(g);
            int x = buttonImages[0].getWidth();
            // Once the strip's offset passes three tile widths plus 24, it jumps to -200. The
            // strip then reappears 200 pixels right of its starting x and drifts back across the
            // screen.
            if (cloudScrollX > 3 * buttonImages[1].getWidth() + 24) {
                cloudScrollX = -200;
            } else {
                cloudScrollX++;
            }
            for (int i = 0; i < 3; i++) {
                g.drawImage(buttonImages[1],
                        24 + i * buttonImages[1].getWidth() + -cloudScrollX,
                        45, 20);
            }
            return;
        } catch (Exception e) {
            System.out.println("  drawRollCloud er = " + e);
            return;
        }
    }

    /**
     * Draws a two-color ground and sky, a backdrop image pair, and the current cloud frame twice.
     * All of them shift left by cameraX/26, so a cameraX of 520 moves them 20 pixels.
     */
    private void drawBackdrop(Graphics g) {
        int i = cameraX / 26;
        int j = 0;
        cloudIndex++;
        // Steps through cloudSequence one entry per call and wraps. Every entry must be a valid
        // index into backdropImages.
        if (cloudIndex >= cloudSequence.length) {
            cloudIndex = 0;
        }
        // This range, from -352 to 352, differs from the one in drawRollCloud. The two methods
        // alternately push the shared offset into each other's ranges.
        cloudScrollX++;
        if (cloudScrollX > 352) {
            cloudScrollX = -352;
        }
        g.setColor(6280);
        g.fillRect(0, 0, 240, 290);
        g.setColor(2125928);
        g.fillRect(0, 290, 240, 30);
        g.setClip(0, 0, 240, 320);
        // backdropImages[3] is drawn twice: whole at 176 - i, and as its top-left 176x304 region
        // with flag 1 at -i.
        g.drawImage(backdropImages[3], 176 - i, 0, 20);
        EffectsRenderer.drawFrameRegion(g, 0, 0, 176, 304, 0 - i, 0, 1,
                backdropImages[3]);
        EffectsRenderer.drawFrameRegion(g, 0, 0, 148, 244, 3 - i, 59, 1,
                backdropImages[cloudSequence[cloudIndex]]);
        EffectsRenderer.drawFrameRegion(g, 0, 0, 148, 244, 201 - i, 59, 0,
                backdropImages[cloudSequence[cloudIndex]]);
        g.setClip(0, 0, 240, 320);
    }

    /*
     * Renders one frame of a 240x320 game screen: a backdrop chosen by the static gameState, either a
     * scrolling parallax backdrop or a tiled map clipped to the camera, then sprite and actor lists,
     * screen fades and bars, and a status HUD. Most sprite lists are filtered by their flags and
     * actionState and then by a rectsOverlap test against viewBox, so each list draws only its own
     * category. Frame-to-frame animation lives in counters on this object (tick, fadeBarHeight, demoOpenSteps,
     * rollStripX, barFill, chargeRegenTicks), which each draw call advances by one step. Most drawing methods
     * catch every Exception and print it with a progress marker, so one failed layer does not stop the
     * rest of the frame.
     */
  public static int globalCounter;
  /**
   * Height in pixels of each black bar drawn by drawFadeBars: it grows by 4 up to 32 while opening
   * and shrinks by 8 to 0 while closing.
   */
  private int fadeBarHeight;
  public int baseStep = 15;
  public byte currentLevel;
  public byte currentScene;
  public byte currentOption;
  public String messageText = null;
  public static byte menuSelection;
  public static byte menuPage;
  public static byte menuMode;
  public byte[] tileFlags;
  /**
   * Quarter of cameraX, recomputed each frame in drawRollMap as the parallax shift of the bottom
   * strip.
   */
  public int stripParallaxX;

  /**
   * Picks the full-screen backdrop from gameState. States 9-20 and 25-28 draw backdropImages[0] at
   * the top-left corner (anchor 20 is Graphics.TOP | Graphics.LEFT). States 29-31 also draw
   * backdropImages[1] with its bottom edge on the screen's bottom. States 21-24 hand over to
   * drawRollScene. Any other state resets the clip and fills the whole screen with one solid
   * colour.
   */
  public final void drawBackground(Graphics g)
  {
    switch (gameState)
    {
      case 9:
      case 10:
      case 11:
      case 12:
        g.setClip(0, 0, 240, 320);
        g.drawImage(backdropImages[0], 0, 0, 20);
        return;
      case 17:
      case 18:
      case 19:
      case 20:
        g.setClip(0, 0, 240, 320);
        g.drawImage(backdropImages[0], 0, 0, 20);
        return;
      case 21:
      case 22:
      case 23:
      case 24:
        drawBackdrop(g);
        return;
      case 25:
      case 26:
      case 27:
      case 28:
        g.setClip(0, 0, 240, 320);
        g.drawImage(backdropImages[0], 0, 0, 20);
        return;
      case 29:
      case 30:
      case 31:
        g.setClip(0, 0, 240, 320);
        g.drawImage(backdropImages[0], 0, 0, 20);
        g.drawImage(backdropImages[1], 0, 320 - backdropImages[1].getHeight(), 20);
        return;
    }
    EffectsRenderer.resetClip(g);
    g.setColor(1081584);
    g.fillRect(0, 0, 240, 320);
  }

  /**
   * Draws every non-null entry whose dead flag is set and whose border passes rectsOverlap against
   * viewBox; a null array draws nothing.
   */
  private void drawSprites(Graphics g, Sprite[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if (arr[i] != null)
          if ((arr[i]).dead)
            if (rectsOverlap(arr[i].getBorder(),
                             viewBox))
              arr[i].draw(g);
  }

  /**
   * Draws flagged entries whose actionState is anything but 27; drawBossEnemies draws exactly the
   * rest, so together they draw each entry once. The entries themselves are not null-checked here,
   * so every slot must hold an object.
   */
  private void drawEnemies(Graphics g, Effects[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if ( (arr[i]).dead)
          if ( (arr[i]).actionState != 27)
            if (rectsOverlap(arr[i].getBorder(),
                             viewBox))
              arr[i].draw(g);
  }

  private void drawBossEnemies(Graphics g, Effects[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if ( (arr[i]).dead)
          if ( (arr[i]).actionState == 27)
            if (rectsOverlap(arr[i].getBorder(),
                             viewBox))
              arr[i].draw(g);
  }

  /**
   * Skips actionState 1 and 2 because drawItems and drawCandlesAndHero draw those states, each at
   * its own point in the frame.
   */
  private void drawPickups(Graphics g, Sprite[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if ( (arr[i]).dead)
          if ( (arr[i]).visible)
            if (rectsOverlap(arr[i].getBorder(),
                             viewBox))
              if ( (arr[i]).actionState != 1)
                if ( (arr[i]).actionState != 2)
                  (arr[i]).draw(g);
  }

  /**
   * Draws only visible, flagged entries in states 27, 5, 25, 28 or 24 that pass the overlap test.
   */
  private void drawSpecialSprites(Graphics g, Sprite[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if ( (arr[i]).dead)
          if ( (arr[i]).visible)
            if (rectsOverlap(arr[i].getBorder(),
                             viewBox))
              if ( (arr[i]).actionState == 27 ||
                  (arr[i]).actionState == 5 || (arr[i]).actionState == 25 ||
                  (arr[i]).actionState == 28 || (arr[i]).actionState == 24)
                (arr[i]).draw(g);
  }

  /**
   * Draws the actionState 2 entries and remembers the index of the last one drawn in act; if none
   * is drawn, act stays 0 and arr[0] is the entry tested below. The whole draw loop is skipped
   * when playScene is 4.
   */
  private void drawCandlesAndHero(Graphics g, Sprite[] arr)
  {
    int act = 0;
    if (playScene != 4)
      if (arr != null)
        for (int i = 0; i < arr.length; i++)
          if ( (arr[i]).dead)
            if ( (arr[i]).visible)
              if (rectsOverlap(arr[i].getBorder(),
                               viewBox))
                if ( (arr[i]).actionState == 2)
                {
                  act = i;
                  (arr[i]).draw(g);
                }
    // Only in gameState 0, when that entry is in state 2 and the hero stands at y >= 260 and x <=
    // 130, the hero is drawn here and heroDrawnEarly becomes true. That hides the non-enemy actors in
    // drawActors. Every other path sets heroDrawnEarly back to false.
    if (gameState == 0)
    {

      if ( (arr[act]).actionState == 2)
      {
        if (hero.y >= 260 && hero.x <= 130)
        {
          heroDrawnEarly = true;
          hero.draw(g);
        }
        else
        {
          heroDrawnEarly = false;
        }
      }
      else
      {
        heroDrawnEarly = false;
      }

    }
    else
    {
      heroDrawnEarly = false;
    }
  }

  /**
   * Same filter as drawCandlesAndHero, but for actionState 1 entries and without drawing the hero.
   */
  private void drawItems(Graphics g, Sprite[] arr)
  {
    if (playScene != 4)
      if (arr != null)
        for (int i = 0; i < arr.length; i++)
          if ( (arr[i]).dead)
            if ( (arr[i]).visible)
              if (rectsOverlap(arr[i].getBorder(),
                               viewBox))
                if ( (arr[i]).actionState == 1)
                  (arr[i]).draw(g);
  }

  private void drawHazards(Graphics g, Sprite[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if ( (arr[i]).dead)
          if ( (arr[i]).visible)
            if (rectsOverlap(arr[i].getBorder(),
                             viewBox))
              if ( (arr[i]).actionState == 15)
                (arr[i]).draw(g);
  }

  private void drawNpcsInView(Graphics g, DemoNpc[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if ( (arr[i]).dead)
          if (rectsOverlap( (arr[i]).getBodyRect(
              false), viewBox))
            arr[i].draw(g);
  }

  /**
   * Uses a fixed rectangle instead of viewBox: its arguments are 100 less than the camera
   * position, 340 = 240 + 100 wide and 420 = 320 + 100 tall.
   */
  private void drawFarSprites(Graphics g, Sprite[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if ( (arr[i]).dead)
          if (rectsOverlap(arr[i].getBorder(),
                           buildRect(cameraX - 100, cameraY - 100,
                                     340, 420)))
          {
            (arr[i]).draw(g);
          }
  }

  /**
   * Walks actors in array order, so later actors are drawn over earlier ones. act records how far
   * the loop got (1, 2, 3, 10, 4 or 40) and is printed if an exception ends the loop early.
   */
  private void drawActors(Graphics g)
  {
    int act = 0;
    try
    {
      act = 1;
      for (int i = 0; i < actors.length; i++)
      {
        act = 2;
        if (actors[i] != null)
        {
          if ( (actors[i]).active)
          {
            if ( (actors[i]).visible)
            {
              act = 3;
              if (actors[i] instanceof Enemy)
              {
                act = 10;
                // In gameState 2, enemies are drawn without the overlap test; otherwise an enemy
                // is drawn if either its border or its hit box passes the test.
                if (gameState == 2)
                {
                  (actors[i]).draw(g);
                }
                else if (rectsOverlap( (actors[i]).getBodyRect(false),
                                      viewBox) ||
                         rectsOverlap( ( (Enemy) actors[i]).getHitBox(),
                                      viewBox))
                {

                  act = 4;
                  (actors[i]).draw(g);
                }
              }
              else
              {
                if (rectsOverlap( (actors[i]).getBodyRect(false),
                                 viewBox))
                {
                  act = 40;
                  if (!heroDrawnEarly)
                    (actors[i]).draw(g);
                }
              }
            }
          }
        }

      }
    }
    catch (Exception ex)
    {
      System.out.println("drawAct error  " + ex + " debug = " + act);

    }
  }

  /**
   * Passes true to getBorder, while drawActors passes false for the same kind of test.
   */
  private void drawNpcs(Graphics g)
  {
    if (enemies != null)
      for (int i = 0; i < enemies.length; i++)
        if (enemies[i] != null)
          if (enemies[i].active)
            if (enemies[i].visible)
            {
              if (rectsOverlap(enemies[i].getBodyRect(true),
                               viewBox))
              {
                enemies[i].draw(g);
              }
            }

  }

  /**
   * fadeFlags[1] selects the mode: 1 fills the screen with EffectsRenderer.flashColors[tick] and
   * advances tick; 2 fills it with black; any other value draws nothing.
   */
  private void drawBackdropFlash(Graphics g)
  {
    if (fadeFlags[1] == 1 || fadeFlags[1] == 2) {
      g.setClip(0, 0, 240, 320);
      if (fadeFlags[1] == 1) {
        if (tick <= EffectsRenderer.flashColors.length - 1) {
          g.setColor(EffectsRenderer.flashColors[tick]);
          g.fillRect(0, 0, 240, 320);
          tick++;
        }else{
          tick=0;

        }
      }
      else if (fadeFlags[1] == 2)
      {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
      }
    }
  }


  /**
   * Calls stepFadeLevel only when step is 1; isSaving is passed through as the fade's flag.
   */
  private void drawRoomFlash(Graphics g, int step, int time)
  {
    if (step == 1)
    {
      EffectsRenderer.stepFadeLevel(g, isSaving, time);
    }
  }

  /**
   * Parallax backdrop for the scrolling states. Layer i is tiled horizontally every layerSpacing[i]
   * pixels, starting from -(layerScroll[i] % layerSpacing[i]) so the pattern scrolls smoothly.
   * Example: layerScroll 250 and spacing 100 give a start of -50 and copies at -50, 50 and 150;
   * the loop stops at 250. A spacing of 0 throws ArithmeticException, which the catch prints.
   */
  private void drawRollMap(Graphics g)
  {
    try
    {
      switch (gameState)
      {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 14:
        case 16:
          // Vertical shifts come from hero.y - parallaxBaseY; layers further back use larger
          // divisors, so they move less. Example: 120 gives 10, 8, 6 and 6.
          parallaxRise1 = (hero.y - parallaxBaseY) / 12;
          parallaxRise2 = (hero.y - parallaxBaseY) / 14;
          parallaxRise3 = (hero.y - parallaxBaseY) / 18;
          parallaxRise4 = (hero.y - parallaxBaseY) / 20;
          // Offset per layer: layer 0 does not move vertically, and layers 1 to 3 rise by
          // parallaxRise1, parallaxRise2 and parallaxRise3.
          int[] test =
              new int[]
              {
              0, parallaxRise1, parallaxRise2, parallaxRise3};
          //大背景
          g.drawImage(backdropImages[0],
                      backdropImages[0].getWidth() * 2, 0,
                      20);
          int column = backdropImages[0].getWidth();
          int imageHeight = backdropImages[0].getHeight();
          int totalMapWidth = backdropImages[0].getWidth();
          EffectsRenderer.drawFrameRegion(g, 0, 0, column,
                                          imageHeight, totalMapWidth, 0, 1,
                                          backdropImages[0]);
          EffectsRenderer.resetClip(g);

          for (int i = 0; i < 4; i++)
          {
            layerDrawX[i] = (short) - (layerScroll[i] % layerSpacing[i]);

            while (layerDrawX[i] < 240)
            {

              // An layerPins entry of -1 pins that layer at x = 0 for every pass of the loop, but
              // layerDrawX still advances, so the loop still ends.
              if (layerPins[i] == -1)
              {
                g.drawImage(backdropImages[i], 0,
                            layerY[i] -
                            test[i], 20);
              }
              else
              {
                g.drawImage(backdropImages[i], layerDrawX[i],
                            layerY[i] -
                            test[i], 20);
              }

              layerDrawX[i] += layerSpacing[i];
            }
          }

          EffectsRenderer.resetClip(g);
          // >> 2 divides by 4 and rounds toward negative infinity, so negative camera positions
          // still give an even shift.
          stripParallaxX = cameraX >> 2;
          if (rollStripX - stripParallaxX < -200)
          {
            // Wrap: stripParallaxX is cleared so this frame draws at rollStripX itself. Example: cameraX 400
            // gives stripParallaxX 100; rollStripX -101 gives -201 < -200, so rollStripX becomes 350 and the
            // strip is drawn at 350 and 510.
            rollStripX = 250 + stripParallaxX;
            stripParallaxX = 0;
          }
          else
          {
            rollStripX--;
          }

          for (int i = 0; i < 2; i++)
          {
            // Two copies 160 pixels apart, raised by parallaxRise4.
            g.drawImage(backdropImages[4], i * 160 + rollStripX - stripParallaxX,
                        262 - parallaxRise4, 20);
          }
          break;
        // Same layering as the states above, but with no vertical parallax: layers sit at
        // layerY[i] and the strip stays at y = 262.
        case 13:
        case 15:

          //大背景
          g.drawImage(backdropImages[0],
                      backdropImages[0].getWidth() * 2, 0,
                      20);

          int column2 = backdropImages[0].getWidth();
          int imageHeight2 = backdropImages[0].getHeight();
          int totalMapWidth2 = backdropImages[0].getWidth();
          EffectsRenderer.drawFrameRegion(g, 0, 0, column2, imageHeight2,
                                          totalMapWidth2, 0, 1,
                                          backdropImages[0]);

          EffectsRenderer.resetClip(g);

          for (int i = 0; i < 4; i++)
          {
            layerDrawX[i] = (short) -(layerScroll[i] % layerSpacing[i]);

            while (layerDrawX[i] < 240)
            {

              if (layerPins[i] == -1)
              {
                g.drawImage(backdropImages[i], 0, layerY[i],
                            20);
              }
              else
              {
                g.drawImage(backdropImages[i], layerDrawX[i],
                            layerY[i], 20);
              }

              layerDrawX[i] +=
                  layerSpacing[i];
            }

          }

          EffectsRenderer.resetClip(g);
          stripParallaxX = cameraX >> 2;
          if (rollStripX - stripParallaxX < -200)
          {
            rollStripX = 250 + stripParallaxX;
            stripParallaxX = 0;
          }
          else
          {
            rollStripX--;
          }

          for (int i = 0; i < 2; i++)
          {
            g.drawImage(backdropImages[4], i * 160 + rollStripX - stripParallaxX,
                        262, 20);
          }

      }
    }
    catch (Exception ex)
    {
      System.out.println("   drawRollMap er = " + ex);

    }
  }

  /**
   * Converts the camera position into a range of 16-pixel tiles, clamped to the map. Each end gets
   * + 1 so that a partly visible tile at the right or bottom edge is still drawn. Example: cameraX
   * 100 gives columns 6 up to 340 / 16 + 1 = 22, or mapCols if that is smaller.
   */
  private void drawNormalMap(Graphics g)
  {

    try
    {
      drawTileMap(g,
                  cameraX / 16 < 0 ? 0 : cameraX / 16,
                  cameraY / 16 < 0 ? 0 : cameraY / 16,
                  (cameraX + 240) / 16 + 1 > mapCols ? mapCols :
                  (cameraX + 240) / 16 + 1,
                  (cameraY + 320) / 16 + 1 > mapRows ? mapRows :
                  (cameraY + 320) / 16 + 1);

    }
    catch (Exception ex)
    {
      System.out.println("     drawNormalMap er = " + ex);

    }

  }

  /**
   * Draws tiles in rows [startRow, endRow) and columns [startCol, endCol), placed relative to the
   * camera. Ranges outside the map are refused without drawing anything. debug records the last
   * step reached, for the error print.
   */
  private void drawTileMap(Graphics g, int startCol, int startRow, int endCol,
                           int endRow)
  {

    int debug = 0;
    try
    {
      if (startCol < 0 || endCol > mapCols || startRow < 0 || endRow > mapRows)
      {
        return;
      }
      for (int i = startRow; i < endRow; i++)
      {
        int worldRenderY = i * 16 - cameraY;
        for (int j = startCol; j < endCol; j++)
        {
          int worldRenderX = j * 16 - cameraX;
          debug = 1;
          // cellMetaIds is row-major with mapCols tiles per row. Its value v selects the pair
          // metaTiles[2*(|v|-1)] (tile layer) and metaTiles[2*(|v|-1)+1] (debug type). v must be
          // non-zero, because 0 would read metaTiles[-2] and throw, and the catch would end the
          // whole map draw.
          short index = cellMetaIds[ (i * mapCols + j)];

          debug = 2;
          // The sign of the event id carries over to the layer value; drawTileAt draws a negative
          // value with the flipped transform.
          int layer = index >= 0 ? metaTiles[ (index - 1) << 1] :
                      -metaTiles[ (absolute(index) - 1) << 1];
          debug = 3;
          // Uses the non-short-circuit & operator, so both conditions are always evaluated. A zero
          // layer, or a positive layer at or above tileSheetCells.length, draws nothing.
          if ( (absolute(layer) < tileSheetCells.length) &
              (layer != 0))
          {
            debug = 4;
            drawTileAt(g, layer, worldRenderX, worldRenderY);
          }
          else if (layer <= -tileSheetCells.length)
          { //绘制overlay
            // Large negative layers select a two-tile overlay from overlayPairs, with the second tile
            // drawn over the first. Example: tileSheetCells.length 100 and layer -120 give idx 7.
            int idx = 127 - absolute(layer);
            debug = 5;
            drawTileAt(g, overlayPairs[idx][0], worldRenderX, worldRenderY);
            debug = 6;
            drawTileAt(g, overlayPairs[idx][1], worldRenderX, worldRenderY);

          }
          // Debug view: tints each tile by the odd metaTiles entry of its pair; values not listed
          // in the switch are left untinted.
          if (debugTiles)
          {
            short debugMetaId = cellMetaIds[ (i * mapCols + j)];

            switch (metaTiles[ (absolute(debugMetaId) - 1) << 1 | 1])
            {
              case -1:
                g.setColor(0xff, 0, 0);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
              case -2:
                g.setColor(0, 0xff, 0);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
              case 1:
                g.setColor(0, 0xff, 0xff);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
              case 2:
                g.setColor(0, 0, 0xff);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
              case 4:
                g.setColor(0x30, 0xac, 0x30);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
              case 5:
                g.setColor(0xff, 0xff, 0xff);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
              case -5:
                g.setColor(0xff, 0, 0xff);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
              case -6:
                g.setColor(0xc2, 0x67, 0xb7);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
            }
          }

        }
      }
    }
    catch (Exception ex)
    {
      System.out.println("  drawMeta er = " + ex + "   , " + "debug = " + debug);
    }

  }

  /**
   * tileSheetCells maps a tile index to a 1-based cell in backImage, a sheet tileSheetCols tiles wide made
   * of 16x16 cells. Example: tileSheetCols 8 and a cell value of 11 give cell 10, which is column 2, row
   * 1, so the source is (32, 16). Positive indices use transform 0.
   */
  private void drawTileAt(Graphics g,
                          int tileIndex, int worldX, int worldY)
  {
    int srcX = 0;
    int srcY = 0;
    if (tileIndex > 0)
    {
      EffectsRenderer.drawFrameRegion(g,
                                      (tileSheetCells[tileIndex] - 1) % tileSheetCols * 16,
                                      (tileSheetCells[tileIndex] - 1) / tileSheetCols * 16,
                                      16, 16, worldX, worldY, 0,
                                      backImage);
      return;
    }
    // negative indices are drawn with the flipped transform
    EffectsRenderer.drawFrameRegion(g,
                                    (tileSheetCells[absolute(tileIndex)] - 1) % tileSheetCols * 16,
                                    (tileSheetCells[absolute(tileIndex)] - 1) / tileSheetCols * 16,
                                    16, 16, worldX, worldY, 1,
                                    backImage);
  }


  /**
   * Only active when playScene is 8 or 9. Opening adds 4 per frame from 0 up to 32, which takes 8
   * frames. Once fadeBarsClosing is set, the bars shrink by 8 per frame, and reaching exactly 0 calls
   * returnToMenu(0). Both step sizes only land exactly on 32 and 0 if fadeBarHeight starts at a multiple
   * of 4.
   */
  private void drawFadeBars(Graphics g)
  {
    if (playScene == 8||playScene==9)
    {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, fadeBarHeight);
      g.fillRect(0, 320 - fadeBarHeight, 240, fadeBarHeight);

      if (fadeBarsClosing)
      {
        if (fadeBarHeight == 0)
        {
          returnToMenu( (byte) 0);
          return;
        }
        fadeBarHeight -= 8;
      }
      if (fadeBarHeight == 32)
        return;

      if (!fadeBarsClosing)
      {
        fadeBarHeight += 4;
      }
    }
  }

  /**
   * Nothing is drawn unless camera.command exists and its first code is 0x68 or 0x69. The two codes
   * pass opposite flags to a 25-step stepFadeLevel.
   */
  private void drawScriptFade(Graphics g)
  {
    if (camera.command == null)
      return;
    if (camera.command[0] == 0x68||camera.command[0] == 0x69) //fade
    {
      EffectsRenderer.stepFadeLevel(g, camera.command[0] == 0x68, 25);
    }

  }

  /**
   * Upper bound for effectPage is 15, the length of the local cmd array minus one.
   */
  public int effectPage;
  /**
   * Open/close counter for drawDemoEffect: it rises by 6 from 0 to 30, then falls by 10 (30, 20,
   * 10, 0) before returnToMenu(0).
   */
  public int demoOpenSteps;

  private void drawDemoEffect(Graphics g)
  {
    int debugRun = 0;
    try
    {
      // gameState 0x2c runs only the counter, and only when playScene is 4. Other states continue
      // only when playScene is 4 or 5.
      if (gameState == 2 || gameState == 0)
        return;
      if (gameState == 0x2c)
      {
        if (playScene == 4)
        {
          if (fadeBarsClosing)
          {
            if (demoOpenSteps == 0)
            {
              returnToMenu( (byte) 0);
              return;
            }
            demoOpenSteps -= 10;
          }
          if (demoOpenSteps == 30)
            return;

          if (!fadeBarsClosing)
          {
            demoOpenSteps += 6;
          }
        }
        return;
      }
      else if (playScene != 4&&playScene != 5)
        return;
      g.setColor(0xffffff);

      g.setClip(0, 0, 240, 320);
      if (isBossMap())
      {
        if (gameState != 0x04)
        {
          // effectPage advances one step per frame while the player is on the last command of its
          // script, that command is 100 and waitCounter is at most 20. It stops at 15.
          if (player.scriptIndex == GameLoader.actorScripts[player.sequenceId].length - 1) {
            byte[] cmd=new byte[]{1,0,(byte)1,0,(byte)1,0,(byte)1,0,(byte)1,0,(byte)1,0,(byte)1,0,(byte)1,0};
            if (player.command[0]==(100))
            {
	             if(player.waitCounter<=20)
	             {
		            if (effectPage < cmd.length-1)
		            {
		              effectPage++;
		            }else{
		            	effectPage=cmd.length-1;
		            }
	             }
            }

          }
        }
      }
      if (fadeBarsClosing)
      {
        if (demoOpenSteps == 0)
        {
          returnToMenu( (byte) 0);
          return;
        }
        demoOpenSteps -= 10;
      }
      if (demoOpenSteps == 30)
        return;

      if (!fadeBarsClosing)
      {
        demoOpenSteps += 6;
      }

    }
    catch (Exception ex)
    {
      System.out.println("drawDemoEffect error =  " + ex +
                         "debug = " + debugRun);
    }

  }

  /**
   * Draws the status HUD, except in gameState 2. Besides drawing, it advances the HUD animations
   * and changes player stats: mana regeneration while charging, and the gradual heal. Each bar
   * below is scaled by value * length / max, so a max of 0 throws, and the catch prints the last
   * debug marker.
   */
  private void drawHud(Graphics g)
  {
    int debug = 0;
    try
    {

      if (gameState == 2)
      {
        return;
      }
      g.setFont(font);
      EffectsRenderer.resetClip(g);
      EffectsRenderer.drawFrameRegion(g, 0, 0, 147, 64, 0, 0, 0,
                                      armImages[0]);
      EffectsRenderer.drawFrameRegion(g, 0, 64, 79, 11, barFill + 64, 12, 0,
                                      armImages[0]);

      EffectsRenderer.drawNumber(g, armImages[6], 60, 4, 4, 6,
                                 player.stats[7].value,
                                 1);

      // barFill widens the frame by one pixel per frame up to UpgradeScene.hudFrameTarget. Each
      // step also adds 1 to PlayerActor.hpBarLength, which scales the HP bar below.
      for (int i = 0; i < barFill; i++)
      {
        EffectsRenderer.drawFrameRegion(g, 84, 7, 1, 11, 85 + i, 7, 0,
                                        armImages[0]);

      }
      if (barFill < UpgradeScene.hudFrameTarget)
      {
        barFill++;
        PlayerActor.hpBarLength++;
      }
      EffectsRenderer.resetClip(g);

      debug = 1;
      if (PlayerActor.currentProjectile != -1)
      {
        EffectsRenderer.drawNumber(g, armImages[8], 217, 296,
                                   armImages[8].getWidth() / 10,
                                   armImages[8].getHeight(),
                                   PlayerActor.ammoTotals[PlayerActor.
                                   currentProjectile],
                                   3);
      }

      // Reset to 50 on every call, so the two icon-and-number pairs always sit at x = 190 and x =
      // 180.
      hudCounterOffset = 50;

      EffectsRenderer.nextSequenceFrame(4, 4);
      EffectsRenderer.drawAnimFrame(g, 240-hudCounterOffset, 3, 4,
                     4);
      EffectsRenderer.drawNumber(g, armImages[4],
                                 240 - hudCounterOffset + 30, 7,
                                 7, 8,
                                 player.stats[6].value, 1);

      EffectsRenderer.nextSequenceFrame(5, 5);
      EffectsRenderer.drawAnimFrame(g, 240-hudCounterOffset - 10, 20, 5,
                     5);
      EffectsRenderer.drawNumber(g, armImages[4],
                                 240 - hudCounterOffset + 30, 33,
                                 7, 8,
                                 player.stats[20].value, 1);

      int oldDamageValue = 0;
      int s2 = 0;
      int bonusLevel = 0;
      EffectsRenderer.resetClip(g);

      // hpBarEmpty is the empty part of the HP bar in pixels. Example: hpBarLength 90, HP 50 of 100 gives 90
      // - 45 = 45, so the clip is 45 + barFill wide.
      int hpBarEmpty = PlayerActor.hpBarLength - player.stats[0].value *
                  PlayerActor.hpBarLength /
                  player.stats[0].max;
      debug = 3;
      g.setColor(0);
      g.setClip(50, 14, 90 + barFill - hpBarEmpty, 8);
      EffectsRenderer.drawFramePart(g, 0, 0, 44, 8, 62, 14, 0, armImages[16]);
      EffectsRenderer.drawFramePart(g, 0, 8, 76, 8, 64 + barFill, 14, 0,
                                    armImages[16]);
      EffectsRenderer.resetClip(g);

      int mpValue = 0;
      int mpLevelValue = 11;
      int namanRate = 0;
      int naman = 0;
      debug = 4;
      // While charging, chargeRegenTicks cycles 0 to 100, and at 0 and 50 mana gains 1% of its max,
      // capped at max. That is two gains every 101 frames; with max 300, each gain is 3.
      if (hero.ghost.summoned)
      {
        if (chargeRegenTicks == 100)
          chargeRegenTicks = 0;
        else
          chargeRegenTicks++;
        if (chargeRegenTicks%50 == 0)
        {
          if (player.stats[1].value + player.stats[1].max/100
              <= player.stats[1].max)
            player.stats[1].value += player.stats[1].max/100;
          else
            player.stats[1].value = player.stats[1].max;
        }
      }
      EffectsRenderer.resetClip(g);

      int mpBarFill;
      // The mana bar is up to 82 pixels wide. Example: 41 of 100 gives 3362 / 100 = 33. When full,
      // barFrame alternates between the two halves of armImages[3] every frame to make it flash.
      if ( (mpBarFill = player.stats[1].value * 82 / player.stats[1].max) > 0)
      {
        if (player.stats[1].value >= player.stats[1].max)
        {
          barFrame = barFrame >= 1 ? 0 : barFrame + 1;
          EffectsRenderer.drawFrameRegion(g, 0, barFrame * (armImages[3].getHeight()/2),
                          armImages[3].getWidth(),
                          armImages[3].getHeight()/2,
                          62, 24, 1, armImages[3]);
        }
        else{
        EffectsRenderer.drawTiledImage(g, 62, 24, mpBarFill, armImages[3].getHeight()/2, 0,
                       armImages[3]);
        }
      }

      if (redFadeIndex >= redFadeColors.length - 1)
      {
        redFadeIndex = redFadeColors.length - 1;

      }
      else
      {
        redFadeIndex++;
      }
      debug = 13;
      g.setColor(redFadeColors[redFadeIndex]);

      debug = 10;
      // Example: damagePending 0 and damageBase 10 give +2 HP on four frames (pending 2, 4, 6, 8);
      // on the fifth frame pending reaches 10 and HP is set to 10 + damageBonus. Both paths are
      // then capped at max HP.
      if (damagePending != -1)
      {
        if ( (damagePending += 2) < damageBase)
        {
          player.stats[0].value += 2;
        }
        else
        {
          debug = 11;
          player.stats[0].value = (short) (damageBase + damageBonus);
          damagePending = -1;
        }
        debug = 12;
        if (player.stats[0].value >= player.stats[0].max)
          player.stats[0].value = player.stats[0].max;
      }

      int magicValue = 5;
      debug = 6;

      EffectsRenderer.resetClip(g);
      g.drawImage(armImages[17], 77, 300, 20);
      g.drawImage(armImages[5], 0, 320 - armImages[5].getHeight(), 20);
      // The experience bar width is stats[5] scaled against the threshold for the current level,
      // stats[7]. Example: an image 120 wide, 30 of 100 gives 36 pixels.
      if (player.stats[5].value > 0)
      {
        debug = 7;
        int v = player.stats[5].value * armImages[1].getWidth() /
                PlayerActor.levelThresholds[player.stats[7].value];
        debug = 8;
        EffectsRenderer.drawFrameRegion(g,
                        0, 0, v, armImages[1].getHeight(),
                        57,
                        319 - armImages[1].getHeight(),
                        0, armImages[1]);
        debug = 9;
      }

      drawBossHealthBars(g);
    }
    catch (Exception ex1)
    {
      System.out.println("------------->ex1=  " + ex1 + " debug= " + debug);

    }
  }

    /*
     * Runs the game canvas for this MIDlet: a fixed-rate loop on its own thread reads input, updates
     * the world and repaints, and a set of collision helpers lets actors, bullets and triggers act on
     * each other. Most helpers take a four-int box and test it with Sprite.rectsOverlap against the
     * actors, enemies, npcs, bDoors, doors or effects pools, then hit, open, move or retarget whatever
     * overlaps. They share mutable state: the static gameState, progress and slotStates, plus
     * per-instance counters and flags such as switchHitCount, trapSnapLatched, jump and slopeCase.
     * The map arrays (cellMetaIds, metaTiles, mapCols, mapRows) must be loaded before tileAt is called.
     */
    /**
     * Box, x and bottom y of the last object toggled by triggerEvent cases 0 and 1.
     */
    private int[] toggledBox = new int[4];
    private int toggledX;
    private int toggledBottomY;
    /**
     * Starts true so run performs one full frame even when needsRedraw is false; run clears it after
     * that frame.
     */
    private boolean firstFramePending = true;
    private boolean _status = false;
    public byte[] TilesTableD = new byte[4];
    public DemoNpc[] npcs;
    public GameLoader jScr;
    public MovingSprite[] mplatforms, doors;
    public Monster[] bDoors;
    public Effect[] _bullets;
    public Image[] images = new Image[18];
    /**
     * When set, tryHitEnemy with type 2 uses it up on the first enemy it hurts, so each jump deals
     * that damage once.
     */
    public boolean jump;

    /**
     * Returns true only when gameState equals one of the seven values listed below. drawBossHealthBars and
     * other callers use it to decide whether to act.
     */
    public static final boolean isBossMap() {
        byte[] bossMaps = {5, 12, 16, 20, 24, 28, 31};
        for (int i = 0; i < bossMaps.length; i++) {
            if (bossMaps[i] == gameState) {
                return true;
            }
        }
        return false;
    }

    // draws a vertical bar for the first health entry of each enemy actor
    private void drawBossHealthBars(Graphics graphics) {
        int debug = 0;
        try {
            debug = 1;
            if (isBossMap()) {
                for (int i = 0; i < this.actors.length; i++) {
                    if (this.actors[i] instanceof Enemy && this.actors[i].stats[0].value > 0) {
                        EffectsRenderer.resetClip(graphics);
                        debug = 2;
                        // In state 23 the method stops at the second actor, so no bar is drawn for
                        // index 1 or for any later index.
                        if (gameState == 23 && i == 1) {
                            return;
                        }
                        graphics.drawRegion(this.armImages[15], 10, 0, 16, 180, 0, 224, 64 + i * 30, 20);
                        debug = 3;
                        graphics.drawRegion(this.armImages[15], 0, 0, 10, this.actors[i].stats[0].value * 144 / this.actors[i].stats[0].max, 0, 227,
                                81 + i * 30 + 144 - this.actors[i].stats[0].value * 144 / this.actors[i].stats[0].max, 20);
                    }
                }
            }
        } catch (Exception exception) {
            // The debug value names the last step reached before the exception: 1 is the loop, 2
            // is after prepare, 3 is after the frame draw.
            System.out.println(new StringBuffer("drawBossHealthBars error  ").append(exception).append(",debug ").append(debug).toString());
        }
    }

    /**
     * Integer division truncates toward zero, so negative inputs get one subtracted. For example
     * 40 gives 2 and -5 gives 0 - 1 = -1.
     */
    public final int getItemCost(int pixelCoord) {
        if (pixelCoord < 0) {
            return pixelCoord / 16 - 1;
        }
        return pixelCoord / 16;
    }

    /**
     * Same arithmetic as getItemCost: 33 gives 2, and -20 gives -1 - 1 = -2.
     */
    public final int getCooldown(int pixelCoord) {
        if (pixelCoord < 0) {
            return pixelCoord / 16 - 1;
        }
        return pixelCoord / 16;
    }

    public final int absolute(int signedValue) {
        return Math.abs(signedValue);
    }

    /**
     * Cell lookup by column tileCol and row tileRow. A negative row returns 1000 except in
     * state 44. Other out-of-range cells return 0. Otherwise the cell's cellMetaIds entry s, sign
     * ignored, selects the odd entry metaTiles[(|s|-1)*2+1]. For example, with mapCols 10, cell
     * (3,2) reads cellMetaIds[23]; if that holds -4, the result is metaTiles[7].
     */
    public final int tileAt(int tileCol, int tileRow) {
        if (gameState != 44 && tileRow < 0) {
            return 1000;
        } else if (tileCol < 0 || tileCol >= this.mapCols || tileRow < 0 || tileRow >= this.mapRows) {
            return 0; // Return default tile if out of bounds
        } else {
            short s = this.cellMetaIds[tileRow * this.mapCols + tileCol];
            return this.metaTiles[(absolute(s) - 1) * 2 + 1];
        }
    }

    /**
     * Checks every overlapping, targetable Enemy that canBeHit in actors, then in enemies, and
     * calls takeHeroHit on each one rather than only the first. Any hit sets player.hit and
     * makes the result true. The enemies pool is only scanned when GameLoader.battleWaves is
     * non-null. An exception logs the step reached and returns false.
     */
    public final boolean attackEnemy(int[] touchBox) {
        boolean bool;
        int i = 0;
        try {
            i = 1;
            i = 3;
            bool = false;
            i = 4;
            if (this.actors != null) {
                for (int j = 0; j < this.actors.length; j++) {
                    if (this.actors[j] != null && Sprite.rectsOverlap(this.actors[j].getBodyRect(true), touchBox) &&
                            this.actors[j] instanceof Enemy && this.actors[j].enabled && ((Enemy) this.actors[j]).canBeHit()) {
                        bool = true;
                        this.player.hit = true;
                        ((Enemy) this.actors[j]).takeHeroHit();
                    }
                }
            }
            if (GameLoader.battleWaves != null && this.enemies != null) {
                for (int j = 0; j < this.enemies.length; j++) {
                    if (this.enemies[j] != null && this.enemies[j].enabled && Sprite.rectsOverlap(this.enemies[j].getBodyRect(true), touchBox) &&
                            this.enemies[j].canBeHit()) {
                        bool = true;
                        this.player.hit = true;
                        this.enemies[j].takeHeroHit();
                    }
                }
            }
        } catch (Exception exception) {
            System.out.println(new StringBuffer("attackEnemy error  = ").append(exception).append(" debug = ").
                    append(i).toString());
            return false;
        }
        i = 6;
        return bool;
    }

    /**
     * The test uses player's box and hittable state, but the damage is applied through
     * hero.applyHit.
     */
    public final void hurtHeroOnTouch(int[] touchBox, int hitDamage) {
        if (this.player.isHittable() && Sprite.rectsOverlap(this.player.getBodyRect(true), touchBox)) {
            this.hero.applyHit(hitDamage);
        }
    }

    /**
     * Only runs in game states 0 and 2. It damages every overlapping npc whose mode is not 3, so
     * npcs in mode 3 take no damage.
     */
    public final void damageNpcs(int[] touchBox, int npcDamage) {
        if (this.mapNpcs != null && (gameState == 0 || gameState == 2)) {
            for (int i = 0; i < this.mapNpcs.length; i++) {
                if (this.mapNpcs[i].actionState != 3 && Sprite.rectsOverlap(this.mapNpcs[i].getBodyRect(true), touchBox)) {
                    this.mapNpcs[i].damage(npcDamage);
                }
            }
        }
    }

    public final void interactPlayer(int[] touchBox) {
        // ⭐️ check if player's hitbox overlaps argument rect and the player is currently hittable
        if (this.player.isHittable() && Sprite.rectsOverlap(this.player.getBodyRect(true), touchBox)) {
            // Action 26 is forced on the player when the given box touches them.
            this.player.setAction((byte) 26);
        }
    }

    /**
     * Runs setState with nextState for both arguments before starting task loaderTaskId on the
     * loader, then stores loaderTaskId in loaderTask.
     */
    public final void changeStage(byte loaderTaskId, byte nextState) {
        setState(nextState, nextState);
        this.gameLoader.startTask(loaderTaskId);
        this.loaderTask = loaderTaskId;

    }

    /**
     * Only acts while playScene is 0 or 4. Each row of GameLoader.exitZones holds a box in columns
     * 0-3 and target values in columns 4 and 5. The first overlapping row decides the outcome and
     * ends the method. Each row checked before it, which did not overlap, clears inZone.
     */
    public final void checkZone(int[] touchBox) {
        if (this.playScene == 0 || this.playScene == 4) {
            if (GameLoader.exitZones != null) {
                for (int i = 0; i < GameLoader.exitZones.length; i++) {
                    // A fresh four-int box is built per row, because rectsOverlap takes an int[4]
                    // and the row has extra columns.
                    int[] zoneBox = new int[4];
                    for (int j = 0; j < 4; j++) {
                        zoneBox[j] = GameLoader.exitZones[i][j];
                    }
                    if (Sprite.rectsOverlap(touchBox, zoneBox)) {
                        if (gameState == 0) {
                            if (progress[1] == 2) {
                                this.inZone = true;
                                // pressedKey is static, so this check reads the shared value even
                                // though it is accessed through this.
                                if (this.pressedKey == 16) {
                                    slotStates[0] = 1;
                                    changeScene((byte) 18);
                                    progress[2] = 2;
                                }
                            }
                        } else {
                            // In state 5, unless the chapter is 1, the zone sends play back to state
                            // 0 and stage 15 rather than applying the row's values.
                            if (gameState == 5 && chapterIndex != 1) {
                                gameState = 0;
                                changeStage((byte) 0, (byte) 15);
                            } else {
                                // gameState and pendingMapId both take column 4 of the row, and
                                // spawnCellIndex takes column 5. The player's target is dropped so it
                                // does not carry over into the new state.
                                gameState = this.pendingMapId = (byte) GameLoader.exitZones[i][4];
                                this.spawnCellIndex = (byte) GameLoader.exitZones[i][5];
                                this.player.target = null;
                            }
                        }
                        return;
                    }
                    this.inZone = false;
                }
            }
        }
    }

    public final void checkTriggers(int[] touchBox) {
        // ⭐️ handles contact between the given box and every active trigger object,
        // ⭐️ depending on the object's kind; also clears the player's target
        // ⭐️ when the player no longer touches it
        if (this.mapTraps != null) {
            // Every mapTraps entry is dereferenced without a null check, so a non-null
            // mapTraps array must be filled in full.
            for (int i = 0; i < this.mapTraps.length; i++) {
                if (this.mapTraps[i].isActive()) {
                    if (Sprite.rectsOverlap(this.mapTraps[i].getBorder(), touchBox)) {
                        switch (this.mapTraps[i].getKind()) {
                            case 7:
                                // Kind 7 only hurts when its param is non-zero and the player's
                                // noDamageTimer is 0.
                                if (this.mapTraps[i].getParam() != 0 && this.player.noDamageTimer == 0) {
                                    this.hero.applyHit(this.mapTraps[i].power);
                                }
                                break;
                            case 8:
                                // Kind 8 requires the object to touch the player's own box as well
                                // as the given box, and to have a target other than -1. It fires
                                // scene 14 only once, because it is marked open first.
                                if (Sprite.rectsOverlap(this.mapTraps[i].getBorder(), this.player.getBodyRect(true)) &&
                                        this.mapTraps[i].getTarget() != -1) {
                                    if (!this.mapTraps[i].isOpen()) {
                                        this.mapTraps[i].setOpen(true);
                                        changeScene((byte) 14);
                                    }
                                }
                                break;
                            case 9:
                                if (this.player.target == null) {
                                    this.player.target = this.mapTraps[i];
                                }
                                // Kind 9 passes the object's bounds and param to player.resolveTrapBox
                                // every frame of contact. The target is only taken if the player
                                // has none yet.
                                this.player.resolveTrapBox(this.mapTraps[i].getX(), this.mapTraps[i].getY(), this.mapTraps[i].getWidth(), this.mapTraps[i].getHeight(), this.mapTraps[i].getParam());
                                break;
                            case 10:
                            case 13:
                                break;
                            case 12:
                                if (this.hero.noDamageTimer == 0 && this.mapTraps[i].getSubtype() != 12 &&
                                        this.mapTraps[i].getSubtype() != 14) {
                                    this.hero.applyHit(this.mapTraps[i].power);
                                } else if (!this.trapSnapLatched && this.mapTraps[i].getSubtype() == 12) {
                                    // The vertical offset comes from bodySizes, row pictureId,
                                    // column 1 + actionState*2. With getY 100 and an offset of
                                    // -20, action state 4 puts the hero at y 80, and states 5 and
                                    // 12 put it at 83. prevY is set too, so the move is not seen
                                    // as motion.
                                    byte heroFootY = GameLoader.bodySizes[this.player.pictureId][1 + (this.player.actionState << 1)];
                                    if (this.hero.actionState == 4) {
                                        this.hero.prevY = this.hero.worldY = this.mapTraps[i].getY() + heroFootY;
                                    } else if (this.hero.actionState == 5 || this.hero.actionState == 12) {
                                        this.hero.prevY = this.hero.worldY = this.mapTraps[i].getY() + heroFootY + 3;
                                    }
                                    // Input is locked in the states listed here, which include 21,
                                    // although the snap above only happens for 4, 5 and 12.
                                    if (this.hero.actionState == 4 || this.hero.actionState == 5 || this.hero.actionState == 12 || this.hero.actionState == 21) {
                                        this.trapSnapLatched = true;
                                    }
                                } else if (this.mapTraps[i].getSubtype() == 14) {
                                    gameState = 0;
                                    changeStage((byte) 0, (byte) 15);
                                }
                                break;
                            case 14: {

                                // Facing direction 1 targets this object. Direction 0 targets the
                                // previous entry in mapTraps, and at index 0 there is none.
                                if (this.player.facing == 1) {
                                    if (this.player.target == null) {
                                        this.player.target = this.mapTraps[i];
                                    }
                                } else if (this.player.facing == 0) {
                                    if (i > 0) {
                                        this.player.target = this.mapTraps[i - 1];
                                    }
                                }
                                // State 0 and any other state both use resolveTrapBox with the same
                                // bounds.
                                if (gameState == 0) {
                                    this.player.resolveTrapBox(this.mapTraps[i].getX(), this.mapTraps[i].getY(), this.mapTraps[i].getWidth(), this.mapTraps[i].getHeight(), this.mapTraps[i].getParam());
                                } else {
                                    this.player.resolveTrapBox(this.mapTraps[i].getX(), this.mapTraps[i].getY(), this.mapTraps[i].getWidth(), this.mapTraps[i].getHeight(), this.mapTraps[i].getParam());
                                }
                                if (this.player.noDamageTimer == 0) {
                                    this.hero.applyHit(this.mapTraps[i].power);
                                }
                            }
                            break;
                            case 15: {
                                this.player.target = this.mapTraps[i];
                                // Kind 15 picks one of four slopeCase cases. When param is
                                // at least 45 it picks 2 or 3 from facing 0; otherwise it picks 0
                                // or 1 from facing 1. Each case sets the hero's y from its
                                // horizontal distance to one edge of the object, rising or falling
                                // one pixel per pixel.
                                if (this.mapTraps[i].getParam() >= 45) {
                                    if (this.hero.getFacing((byte) 0) == 0) {
                                        this.slopeCase = 2;
                                    } else {
                                        this.slopeCase = 3;
                                    }
                                } else if (this.hero.getFacing((byte) 0) == 1) {
                                    this.slopeCase = 0;
                                } else {
                                    this.slopeCase = 1;
                                }
                                byte heroFootY = GameLoader.bodySizes[this.player.pictureId][1 + (this.player.actionState << 1)];
                                switch (this.slopeCase) {
                                    case 0: {
                                        // Case 0 example: an object at x 50, y 100 with the hero
                                        // at worldX 60 and offset -10 gives y = 100 + 10 - 10 =
                                        // 100.
                                        int slopeRise = this.hero.worldX - this.mapTraps[i].getX();
                                        this.hero.y = this.hero.worldY = this.mapTraps[i].getY() + slopeRise + heroFootY;
                                    }
                                    break;
                                    case 1: {
                                        int slopeRise = this.mapTraps[i].getX() + this.mapTraps[i].getWidth() - this.hero.worldX;
                                        this.hero.y = this.hero.worldY = this.mapTraps[i].getY() + this.mapTraps[i].getHeight() - slopeRise + heroFootY;
                                    }
                                    break;
                                    case 2: {
                                        int slopeRise = this.mapTraps[i].getX() + this.mapTraps[i].getWidth() - this.hero.worldX;
                                        this.hero.y = this.hero.worldY = this.mapTraps[i].getY() + slopeRise + heroFootY;
                                    }
                                    break;
                                    case 3: {
                                        int slopeRise = this.hero.worldX - this.mapTraps[i].getX();
                                        this.hero.y = this.hero.worldY = this.mapTraps[i].getY() + this.mapTraps[i].getHeight() - slopeRise + heroFootY;
                                    }
                                    break;
                                }
                                // Action 48 starts with velocity 8 only for slopeCase 0 and
                                // -8 for the other three. trapSnapLatched stays set until other code
                                // clears it.
                                if (this.hero.actionState == 4 || this.hero.actionState == 5 || this.hero.actionState == 12 || this.hero.actionState == 1) {
                                    this.hero.setAction((byte) 48);
                                    this.hero.velX = this.slopeCase == 0 ? 8 : -8;
                                    this.trapSnapLatched = true;
                                }
                            }
                            break;
                            case 17:
                                // Kind 17 needs hero.form other than 1. When regrabBlocked is clear
                                // and the hero is in state 4, 5 or 12, it snaps hero x to the
                                // object, stores the object's index in attachIndex, sets action 18
                                // and stops horizontal motion.
                                if (this.hero.form != 1) {
                                    this.player.target = this.mapTraps[i];
                                    if (!PlayerActor.regrabBlocked && (this.hero.actionState == 4 ||
                                            this.hero.actionState == 5 || this.hero.actionState == 12)) {
                                        this.hero.x = this.hero.worldX = this.mapTraps[i].getX();
                                        this.hero.attachIndex = (byte) i;
                                        this.hero.setAction((byte) 18);
                                        this.hero.velX = 0;
                                        this.trapSnapLatched = true;
                                    }
                                }
                                break;
                            default:
                                if (this.player.noDamageTimer == 0) {
                                    this.hero.applyHit(this.mapTraps[i].power);
                                }
                                break;
                        }
                    } else if (this.player.target != null && this.player.target == this.mapTraps[i]) {
                        this.player.target = null;
                    }
                }
            }
        }
    }

    public final void checkSwitches(int[] touchBox) {
        int debug = 0;
        try {
            if (this.mapTraps != null) {
                debug = 1;
                for (int i = 0; i < this.mapTraps.length; i++) {
                    debug = 2;
                    if (this.mapTraps[i].isActive()) {
                        debug = 3;
                        if (Sprite.rectsOverlap(this.mapTraps[i].getBorder(), touchBox)) {
                            debug = 4;
                            boolean bool = false;
                            int k = 0;
                            // Only kinds 10 and 13 can open here. With form 0 or 19, each
                            // call counts a hit, spawns an effect (skipped when param is 2) and
                            // sets a delay of 20. Other forms open the object only when its
                            // switch kind is 3 and ammo can be spent.
                            if (this.mapTraps[i].getKind() == 10 || this.mapTraps[i].getKind() == 13) {
                                if (this.player.form == 0 || this.player.form == 19) {
                                    this.switchHitCount++;
                                    if (this.mapTraps[i].getParam() != 2) {
                                        Effects.spawn(this.mapTraps[i].getX(), this.mapTraps[i].getY() + this.mapTraps[i].getHeight() / 4, 1, 15, 1, 0, 0, 3);
                                    }
                                    this.mapTraps[i].setDelay(20);
                                    if (this.switchHitCount == 3) { // ⭐️ every third hit raises the level by one
                                        int trapLevel = this.mapTraps[i].getLevel();

                                        this.mapTraps[i].setLevel(++trapLevel);
                                        this.switchHitCount = 0;
                                    }
                                    // The level cannot exceed 4. Three hits move it from 3 to 4,
                                    // and further hits keep it at 4.
                                    if (this.mapTraps[i].getLevel() >= 4) {
                                        this.mapTraps[i].setLevel(4);
                                    }
                                    bool = true;
                                } else {
                                    if (this.mapTraps[i].getSwitchKind() == 3) {
                                        // Takes one unit of ammo[0] for the first bullet in
                                        // sceneItems whose params[2] is 7, and marks the object used.
                                        // If no bullet matches, nothing is spent and bool stays
                                        // false.
                                        do {
                                            if (k >= this.sceneItems.length) break;
                                            if (this.sceneItems[k].params[2] == 7 && Effect.ammo[0] > 0) {
                                                Effect.ammo[0] -= 1;
                                                bool = true;
                                                this.mapTraps[i].setUsed(true);
                                                break;
                                            }
                                            k++;
                                        } while (true);
                                    }
                                }
                            }
                            // Kinds other than 10 and 13 leave bool false, so this call only opens
                            // objects handled above.
                            debug = 6;
                            if (bool) {
                                this.mapTraps[i].setOpen(true);
                            }
                        }
                    }
                }
                return;
            }
        } catch (Exception exception) {
            System.out.println(new StringBuffer("checkSwitch   ex = ").append(exception).append("  bug= ").append(debug).toString());
        }
    }

    /**
     * Returns false unless at least one of ammo[0..2] is positive. The first active object that
     * overlaps is then opened and true is returned. ammo[0] is only spent, and the object only
     * marked used, when an object with params[2] of 7 exists. An opening can still happen when only
     * ammo[1] or ammo[2] is non-zero.
     */
    public final boolean tryUnlock(int[] touchBox) {
        int i = 0;
        try {
            if (this.mapTraps != null) {
                if (Effect.ammo[0] > 0 || Effect.ammo[1] > 0 || Effect.ammo[2] > 0) {
                    for (int j = 0; j < this.mapTraps.length; j++) {
                        // ⭐️ skip inactive doors
                        if (!this.mapTraps[j].isActive()) continue;
                        if (Sprite.rectsOverlap(this.mapTraps[j].getBorder(), touchBox)) {
                            for (int k = 0; k < this.sceneItems.length; k++) {
                                if (this.sceneItems[k].params[2] == 7 && Effect.ammo[0] > 0) {
                                    Effect.ammo[0]--;
                                    this.mapTraps[j].setUsed(true);
                                    break;
                                }
                            }
                            this.mapTraps[j].setOpen(true);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            System.out.println(new StringBuffer("checkSwitch   ex = ").append(exception).append("  bug= ").append(i).toString());
        }
        return false;
    }

    /**
     * A null pool returns null. Null slots and sprites without the dead flag are skipped.
     */
    public final Sprite findTouchingSprite(int[] touchBox, Sprite[] spritePool) {
        // ⭐️ returns the first flagged sprite of the pool that overlaps touchBox
        if (spritePool != null) {
            for (int i = 0; i < spritePool.length; i++) {
                if (spritePool[i] != null && spritePool[i].dead &&
                        Sprite.rectsOverlap(touchBox, spritePool[i].getBorder())) {
                    return spritePool[i];
                }
            }
        }
        return null;
    }

    public final Effects findEffect(int[] touchBox, int effectKind) {
        // ⭐️ returns the first active effect of kind effectKind that overlaps touchBox, or null
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i] != null && this.effects[i].active && this.effects[i].kind == effectKind &&
                    Sprite.rectsOverlap(touchBox, this.effects[i].getBorder())) {
                return this.effects[i];
            }
        }
        return null;
    }

    /**
     * Only platforms whose dead flag is set and whose border exists can match. The four border values
     * are passed to Sprite.overlaps separately, with the given box as the last argument.
     */
    public final MovingSprite findTouchedPlatform(int[] touchBox) {
        if (this.movingPlatforms != null) {
            for (int i = 0; i < this.movingPlatforms.length; i++) {
                if (this.movingPlatforms[i] != null) {
                    int[] platformBox = this.movingPlatforms[i].getBorder();
                    if (platformBox != null &&
                            this.movingPlatforms[i].dead &&
                            Sprite.overlaps(platformBox[0], platformBox[1], platformBox[2], platformBox[3], touchBox)) {
                        return this.movingPlatforms[i];
                    }
                }
            }

        }
        return null;
    }

    /**
     * Does nothing while playScene is 16 or when dropKind is -1. The Effect comes from findFreeSprite
     * on killDrops. Kinds other than 1 spawn with last argument 1 and return at once; kind 1 spawns
     * with last argument 2. With every slot busy nothing is spawned.
     */
    public final void spawnDrop(int dropX, int dropY, byte dropKind) {
        if (this.playScene == 16) {
            return;
        }
        if (dropKind != -1) {
            Effect freeDrop;
            if ((freeDrop = (Effect) findFreeSprite(this.killDrops)) != null && dropKind != 1) {
                freeDrop.spawn(dropX, dropY, dropKind, 1);
                return;
            }
            if (dropKind == 1 && freeDrop != null) {
                freeDrop.spawn(dropX, dropY, dropKind, 2);
            }
        }
    }

    public final void triggerEvent(int eventKind, int targetIndex) {
        // A targetIndex of -1 means no target index, and the whole call is ignored.
        if (targetIndex != -1) {
            switch (eventKind) {
                case 0: {
                    // Case 0 toggles the object's open flag and records its x, its bottom y and
                    // its box in toggledX, toggledBottomY and toggledBox.
                    this.mapTraps[targetIndex].setOpen(!this.mapTraps[targetIndex].isOpen());
                    this.toggledX = this.mapTraps[targetIndex].getX();
                    this.toggledBottomY = this.mapTraps[targetIndex].getY() + this.mapTraps[targetIndex].getHeight();
                    this.toggledBox = this.mapTraps[targetIndex].getBorder();
                    break;
                }
                case 1:
                    // Case 1 only changes halted when it is already true, so halted always ends up
                    // false.
                    if (this.movingPlatforms[targetIndex].halted) {
                        this.movingPlatforms[targetIndex].halted = this.movingPlatforms[targetIndex].halted == false;
                    }
                    this.toggledX = this.movingPlatforms[targetIndex].x;
                    this.toggledBottomY = this.movingPlatforms[targetIndex].y + this.movingPlatforms[targetIndex].boxHeight;
                    this.toggledBox = this.movingPlatforms[targetIndex].getBorder();
                    break;
                case 2: {
                    // Case 2 reverses a moving platform. Direction 0 becomes 1, and any other
                    // value becomes 0.
                    this.tiledPlatforms[targetIndex].direction = (byte) (this.tiledPlatforms[targetIndex].direction == 0 ? 1 : 0);
                    break;
                }
                case 3:
                case 6:
                case 12:
                case 13:
                    System.out.println(new StringBuffer("           autoId  = ").append(targetIndex).toString()); // log
                    this.mapTraps[targetIndex].setVisible(true);
                    break;
                case 5:
                    this.mapTraps[targetIndex].setAction(5);
                    break;
                case 7:
                    this.mapTraps[targetIndex].setAction(1);
                    break;
                case 8:
                    // Case 8 passes the object's current mode back to setMode.
                    this.mapTraps[targetIndex].setAction(this.mapTraps[targetIndex].actionState);
                    break;
                case 9: {
                    // ⭐️ targetIndex holds the first index in its high bits and the last index in its low 4 bits
                    int i = targetIndex >> 4;
                    // Example: targetIndex 0x25 (37) gives first index 2 and last index 5. Objects 2
                    // to 5 move down by 200, 300, 400 and 500, since each shift is its index times
                    // 100.
                    int slopeRise = targetIndex & 0xf;
                    for (int j = i; j <= slopeRise; j++) {
                        this.mapTraps[j].setY(this.mapTraps[j].getY() + j * 100);
                    }
                    break;
                }
                case 10:
                    // Case 10 steps the door's frame and wraps it between pathPoints[0] and
                    // pathPoints[1]. With {2, 5}, frame 5 goes back to 2, and frame 3 becomes 4.
                    if (this.movingPlatforms[targetIndex].frameIndex >= this.movingPlatforms[targetIndex].pathPoints[1]) {
                        this.movingPlatforms[targetIndex].frameIndex = this.movingPlatforms[targetIndex].pathPoints[0];
                        break;
                    }
                    this.movingPlatforms[targetIndex].frameIndex++;
                    break;
                case 11:
                    // Case 11 sets the extra flag only on index 5 in state 1; otherwise it just
                    // shows the object.
                    if (targetIndex == 5 && gameState == 1) {
                        this.mapTraps[targetIndex].setHurtsEnemies(true);
                    }
                    this.mapTraps[targetIndex].setVisible(true);
                    break;
            }
        }
    }

    /**
     * Returns true at the first overlapping targetable enemy, checking actors before enemies;
     * enemies is only searched when GameLoader.battleWaves is non-null. Types 0, 1 and 3 only
     * report the contact. Type 2 also spawns an effect and calls hurt(5, 4), but only while jump
     * is set.
     */
    public final boolean tryHitEnemy(int[] boxCollision, int type) {
        // ⭐️ Check if the given box intersects with an active, targetable enemy.
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null &&
                        Sprite.rectsOverlap(actors[i].getBodyRect(true), boxCollision) &&
                        actors[i].enabled &&
                        actors[i] instanceof Enemy) {
                    switch (type) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            if (jump) {
                                Effects.spawn(actors[i].x, actors[i].y, 1, 19, 2, 0, actors[i].facing, 29);
                                ((Enemy) actors[i]).hurt(5, 4);
                                jump = false;
                            }
                            break;
                        case 3:
                            break;
                    }
                    return true;
                }
            }
        }
        if (GameLoader.battleWaves != null && enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null &&
                        enemies[i].enabled &&
                        Sprite.rectsOverlap(enemies[i].getBodyRect(true), boxCollision)) {
                    switch (type) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            if (jump) {
                                Effects.spawn(enemies[i].x, enemies[i].y, 1, 19, 2, 0, enemies[i].facing, 29);
                                enemies[i].hurt(5, 4);
                                jump = false;
                            }
                            break;
                        case 3:
                            break;
                    }
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Clears the dead flag on all 10 slots of bullets. Every slot must already hold a Bullet, since
     * none is checked for null.
     */
    public final void releaseBullets() {
        for (int idx = 0; idx < bullets.length; idx++) {
            bullets[idx].dead = false;
        }
    }

    /**
     * Each pass targets 50 ms. If input, update and paint took 30 ms, the thread sleeps 20 ms; if
     * they took 60 ms, it sleeps 1 ms. After the first frame, work is only done while needsRedraw is
     * true, but the loop keeps timing either way.
     */
    public final void run() {
        long t0 = 0L;
        long elapsedMs;
        int wait = 50;
        try {
            while (!linkOpened) {
                t0 = System.currentTimeMillis();
                if (firstFramePending || needsRedraw) {
                    handleInput();
                    updateGame();
                    repaint();
                    // serviceRepaints blocks until paint has run, so the next update cannot
                    // overlap the current frame's drawing.
                    serviceRepaints();
                    Thread.yield();
                    firstFramePending = false;
                }
                if ((elapsedMs = System.currentTimeMillis() - t0) < (long) wait) {
                    Thread.sleep((long) wait - elapsedMs);
                } else {
                    Thread.sleep(1L);
                }
            }
        } catch (InterruptedException e) {
            System.out.println(new StringBuffer("run error = ").append(e).toString());
        }
        // Reached when linkOpened becomes true or after an interrupt is logged; either way the MIDlet
        // is destroyed unconditionally.
        Twin.instance.destroyApp(true);
    }
}
