/*
 * Holds the state of the game screen as one MIDP Canvas: scalar fields for cursor, camera, fade,
 * dialog and battle progress, fixed-size pools of actors, bullets, effects and props, image slots
 * grouped by use, and tables of colours, Chinese UI strings and map rows. Fields marked static are
 * shared by every instance and last as long as the class is loaded, while the rest belong to a
 * single canvas. Arrays with an initializer are created when the canvas is constructed; arrays
 * declared without one stay null until something assigns them.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布。
 */
public final class GameCanvas extends Canvas implements Runnable {

    private byte armState = 4;

    /**
     * Nine slots, all starting at -1; being static, every canvas reads and writes the same array.
     */
    public static byte[] slotStates = {-1, -1, -1, -1, -1, -1, -1, -1, -1};

    public static int frameCounter = 0;

    public static int cursorX2;
    public static int cursorY2;
    public static int rawKey;

    public int[] skillProgress = new int[6];

    /**
     * Six pairs whose first byte equals the row index 0 to 5 and whose second byte starts at 0,
     * the same count as the six entries of skillProgress.
     */
    public static byte[][] skillLevels = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}};

    private int[] hitBox = new int[4];
    /**
     * Ten rows of three ints each, all zero until written.
     */
    public int[][] skillSlots = new int[10][3];
    public int playerLevel;
    private int cameraBase;
    public int activeCount;
    private int playerMp;
    public int pixelOffsetX;

    private int targetX;
    private int targetY;

    private int pendingAction;
    private int loadPhase;
    private int creditsTimer;

    private int animTimer2;
    public int goldAmount;

    private int autoScrollTicks;
    public int animTick;

    public int cameraX;
    public int cameraY;
    public int panelX;
    public int viewWidth;
    public int attackState;
    public int menuCursor;

    public int tick;
    public int introTimer = 0;
    public int fadeSteps = 15;

    public boolean paused;
    public int cursorIndex = 0;

    private short currentItemId;
    public short scrollCodeY = -1;
    public short hoverIndex = -1;
    private short cameraDir;
    /**
     * Starts at 320, the same figure as the width of frameBuffer's 320-by-240 area.
     */
    private short creditsY = 320;
    private short fadeSpeed = 2;
    private short savedLength;

    /**
     * These three statics start at -1 rather than 0, so 0 is not their unset value.
     */
    public static short focusX = -1;
    public static short focusY = -1;
    public static short frameC = -1;

    public short screenWidth;
    public short screenHeight;
    public short[] enemyHpList;
    public short[] enemyAtkList;
    public short[] colTiles;
    public short[] heightsTable;
    public short[] itemTiles;
    public byte[] byteBuffer;
    public short[] eventIds;
    public short mapX;
    public short comboCount;
    public short mapRows; // 地图行数
    public short mapCols; // 地图列数

    public byte demoStep;
    public byte extraByte;
    public byte difficulty;
    public String dialogText = null;
    private byte buttonState;
    private byte mapId;
    private byte pendingSelection = -1;
    private byte pendingTarget = -1;
    private byte inputMode;
    private byte queuedArg2;
    private byte savedState = 0;
    private byte loadSlot = 0;
    /**
     * fadeLevel starts at 8, next to fadeSteps at 15 and fadeSpeed at 2; any change to one should
     * be checked against the other two.
     */
    private byte fadeLevel = 8;
    private byte gameState2;
    private byte dialogId;
    public static byte tempByte;
    public static byte heldByte;
    public static byte activeSlot;
    public byte[][] demoData;
    public byte[] collisionMap;
    public byte[] mapLayer;
    public byte[] objectLayer;

    public byte[] colorBuffer = new byte[4];

    public byte lastAction = -1;

    public byte armorId = -1;

    /**
     * Static and starting at -1, so all canvases share one value of it.
     */
    public static byte gameState = -1;
    public byte lastActionC = -1;
    public byte armIndex;

    public byte bootsId;
    public byte cameraZone;
    public byte introPhase = -1;
    public byte charWidth;
    public byte lineHeight;

    public byte questIndex;
    public byte armFrame;

    private boolean linkOpened = false;
    public boolean cameraFollowing = false;
    public boolean changed = false;
    private boolean needsRedraw = true;
    public boolean animating = true;
    public static boolean gameOver;
    public static boolean musicPlaying;
    public static boolean fastLoad;
    public boolean musicOn = false;
    public boolean isMenuOpen = false;
    public boolean animating2;
    public boolean isSaving = false;
    public boolean autoAttack = false;
    private static Font font;
    /**
     * A static reference to one canvas; it is null until some code assigns it.
     */
    public static GameCanvas instance;

    public Actor[] actors;
    public Actor player;
    public Actor camera;
    public PlayerActor hero;
    public PlayerActor[] pets;
    public Enemy[] enemies;
    public DemoNpc[] effectList;
    public EffectsRenderer currentMap;
    public EventHandler battleManager;
    public GameLoader audio;
    /**
     * Fixed pool sizes: 20 effect slots, 10 and 40 bullet slots, and later 20 more effect slots;
     * the elements stay null until filled, so readers must check each entry.
     */
    public Effects[] effects = new Effects[20];
    public Bullet[] bullets = new Bullet[10];
    public Bullet[] bulletList = new Bullet[40];
    public Prop[] coins;
    public Prop[] gems;
    public Prop[] keys;
    public Prop[] powerups;
    public MovingSprite[] balloons;
    public MovingSprite[] buttonsAlt;
    public Monster[] effectList2;
    public Effect[] effects2 = new Effect[20];
    public SlotScreen currentBattle;
    public UpgradeScene currentMenu;
    public Effect[] activeEffects;
    public Image[] titleImages = new Image[2];
    public Image[] uiImagesB = new Image[4];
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
    public boolean isBusy;
    public boolean isReady;
    /**
     * Fourteen colours in 0xRRGGBB form with no alpha byte; entries 4 and 5 are equal, as are
     * entries 11 to 13.
     */
    public static final int[] levelColors = {
        0x99ccff, 0xff6600, 0x808000, 0xccffcc,
        0xff99cc, 0xff99cc, 0x1fefde, 0xde9883,
        0x3366ff, 0x800000, 0xffff33, 0xd68b58,
        0xd68b58, 0xd68b58
    };

    /**
     * Twelve red-only colours: red climbs 0x2F, 0x47, 0x5F, 0x77 in steps of 0x18, jumps to 0xDF,
     * falls back down to 0x2F, and the table ends in 0, which is black.
     */
    public static final int[] levelColorsAlt = {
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
    public static final String[] highlightWords = {
        "游戏描述", "操作说明", "人物介绍", "关于内容"
    };
    /**
     * Index 0 reads music on and index 1 music off.
     */
    public static final String[] menuItems = {"音乐开启", "音乐关闭"};
    public static final String[] weaponLabels = {"落霞剑", "青锋弓"};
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

    public static String[] itemNames;
    public static String currentText;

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
    private byte actionType = 0;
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
    public int[] levelIndices = new int[4];
    public boolean fireHeld = false;

    public static boolean hpFull;
    public static boolean isLost;

    public int animFrame;
    public int demoEndFrame;
    public static byte bgmTrack;
    public static boolean inputLocked;
    public static final short[] sizeTable = {432, 1744};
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
    public static int effectTimer;
    public static int expCount;
    public static byte[] progress = new byte[3];

    public byte difficulty2;
    public String[] eventTexts;
    private int lastLinkState;
    private int idleTicks;
    private byte eventStep;
    public int linkState;
    public Effect[] effects3;
    public short[][] encounterTable;
    public int animFrame2;
    public int[] encounterWeights;
    public String[][] skillNames;
    public String[][] armamentNames;
    public int[][] costTable;
    public int[] eventTimes;
    public PlayerActor heroSprite;
    public PlayerActor hudSprite;
    public String[] buttonLabels;
    private int commandIndex;
    public int commandCount;
    public int commandSelected;
    public byte commandMode;
    private int animTimer;
    public static int introCounter;
    /**
     * These final arrays have no initializer, so the Java language requires every constructor to
     * assign each of them exactly once.
     */
    private final byte[] animTable;
    private final short[][] monsterData;
    private final short[][] jumpTable;
    private int lastCommand2;
    /**
     * Of its nine entries, the first four are 0 and the last five are 1.
     */
    private static final byte[] blinkPattern = {0, 0, 0, 0, 1, 1, 1, 1, 1};
    public int cloudIndex;
    public byte[] cloudSequence;
    public boolean isInShop;
    public int bonusCounter;

    public int bonusLimit;
    public int hpRegen;
    public int mpRegen;
    public int atkBonus;
    public int defBonus;
    public int magBonus;
    public int expBonus;
    public int bonusCount;
    public int demoIndex;

    public static int colorIndex;

    public static short damageBase;

    /**
     * damagePending starts at -1, while damageBase and damageBonus start at 0.
     */
    public static short damagePending = -1;
    public static short damageBonus;

    public static int barFrame;

    public static byte musicVolume;

    public static int barFill;

    public int bufferLevel;
    public boolean inZone;

    public boolean inputLocked2;
    public int attackDirection;
    public int delayCounter;

    public boolean debugOverlay;
}
