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
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The constructor overwrites the static instance field, so only the most recently built canvas is
 * reachable through getInstance and the static fields below.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int frameCounter = 0;
    public static int cursorX2;
    public static int cursorY2;
    /**
     * Column 1 of each row holds the level for one skill type; changeStateWith writes it, and the
     * constructor already calls that, so this array must be allocated before a canvas is built.
     */
    public static byte[][] skillLevels;
    public int pixelOffsetX;
    private int pendingAction;
    private int loadPhase;
    private int creditsTimer;
    private int animTimer2;
    public int spawnY;
    public int animTick;
    public int cameraX;
    public int cameraY;
    public int attackState;
    public int menuCursor;
    public int tick;
    public int fadeSteps = 15;
    public boolean paused;
    public int difficultyLevel = 0;
    private short currentItemId;
    /**
     * Both changeScene(0) and initOtherInfo reset this and hoverIndex to -1.
     */
    public short scrollCodeY = -1;
    public short hoverIndex = -1;
    /**
     * Starts at 320; changeScene(1) moves it to 245 and lowers fadeSpeed to 1.
     */
    private short creditsY = 320;
    private short fadeSpeed = 2;
    public static short focusX;
    public static short focusY;
    public short screenWidth;
    public short screenHeight;
    public short[] heightsTable;
    public short comboCount;
    public byte demoStep;
    public byte codeGroup;
    public String dialogText = null;
    private byte gameMode;
    public static byte activeSlot;
    public byte[] colorBuffer = new byte[4];
    /**
     * changeScene(4) hands this value to player.applyAction, so it should hold a valid action by
     * then.
     */
    public byte lastAction = -1;
    public static byte gameState;
    /**
     * Indexes GameLoader.cellIndexes in initPlayer; with the initial -1 that lookup throws, and
     * initPlayer's catch only prints the error.
     */
    public byte lastActionC = -1;
    public byte scene;
    public byte charWidth;
    public byte lineHeight;
    public byte armFrame;
    public boolean cameraFollowing = false;
    public static boolean gameOver;
    public boolean isMenuOpen = false;
    public boolean animating2;
    public boolean isSaving = false;
    public boolean autoAttack = false;
    private static Font font;
    public static GameCanvas instance;
    public Actor player;
    public PlayerActor hero;
    public Enemy[] enemies;
    public EffectsRenderer currentMap;
    public EventHandler battleManager;
    public GameLoader audio;
    public SlotScreen currentBattle;
    public UpgradeScene currentMenu;
    /**
     * Each entry starts with a two-letter code that getStateName strips off; entries need at least
     * two characters.
     */
    public static String[] itemNames;
    public static String currentText;
    private byte dialogLength;
    private byte dialogPos = 0;
    private byte dialogIndex;
    private boolean dialogDone = false;
    private boolean hidden = false;
    public int mainMenuIndex;
    public static boolean inZone;
    public int mainMenuScroll;
    public int mainMenuOffset;
    public boolean mainMenuShown;
    public boolean mainMenuLocked;
    public byte selectedOption;
    public int optionTimer;
    public static int effectTimer;
    public static int expCount;
    public byte eventStep;
    public String[] eventTexts;
    private int lastLinkState;
    private byte linkStep;
    public int linkState;
    public Effect[] effects;
    public short[][] encounterTable;
    public int slotIndex;
    public int[] encounterWeights;
    public String[][] skillNames;
    public String[][] chapterTexts;
    public int[][] costTable;
    public int[] costLevels;
    public PlayerActor heroSprite;
    public PlayerActor hudSprite;
    public String[] buttonLabels;
    public int commandCount;
    private int chapterLimit;
    /**
     * Filled by the constructor: indexes 0-10 hold 0, 11-43 count up 1-33, and 44-53 stay at 33,
     * so index 20 gives 10 and any index from 43 up gives 33.
     */
    private final byte[] animTable;
    /**
     * Each row is a run of four-value groups, with one, two or three groups per row; rows of
     * different length must not be read past their own end.
     */
    private final short[][] monsterData;
    /**
     * Eight rows of four shorts whose first two values are always 0; rows 0 and 7 are identical.
     */
    private final short[][] jumpTable;
    public int cloudIndex;
    public byte[] cloudSequence;
    public int scrollX;
    public int scrollY;
    public int scrollLimit;
    public int scrollStep;
    public int bonusCount;
    public int demoIndex;
    public int blinkTick;
    public boolean confirmed;
    public boolean autoLoadSave;
    public int bufferLevel;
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
        eventTexts = new String[]{"\u83b7\u5f97\u5929\u7075\u73e0", "\u83b7\u5f97\u5730\u715e\u73e0",
                "\u83b7\u5f97\u4eba\u8109\u73e0"};
        lastLinkState = 0;
        linkStep = 0;
        linkState = 0;
        effects = new Effect[5];
        int[] slotOrder = new int[4];
        slotOrder[1] = 1;
        slotOrder[2] = 2;
        slotOrder[3] = 1;
        int[] slotColors = {16773120, 65280, 65535, 65280};
        // Each row lists four x,y points forming the corners of an axis-aligned box; row 0, for
        // example, spans x 68-83 and y 137-150.
        encounterTable = new short[][]{{68, 137, 83, 137, 68, 150, 83, 150}, {83, 129, 99, 129, 83, 142, 99, 142},
                {97, 135, 112, 135, 97, 150, 112, 150}, {97, 177, 112, 177, 97, 191, 112, 191},
                {84, 184, 99, 184, 84, 198, 99, 198}, {69, 177, 84, 177, 69, 191, 84, 191}};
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
        heroSprite = new PlayerActor();
        hudSprite = new PlayerActor();
        buttonLabels = new String[]{"\u56de\u9b54", "\u56de\u8840"};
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
        monsterData = new short[][]{{4, 4, 13, 80, 2, 2, 64, 89, 3, 3, 116, 88}, {4, 4, 13, 80, 2, 2, 64, 97, 3, 3, 116, 91},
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
        confirmed = false;
        autoLoadSave = false;
        bufferLevel = 0;
        inMenu = true;
        setFullScreenMode(true);
        // Assigned before the subsystems are created, so getInstance already returns this object
        // to anything called from here on.
        instance = this;
        audio = new GameLoader();
        currentMap = new EffectsRenderer();
        currentMenu = new UpgradeScene();
        battleManager = new EventHandler(this);
        currentBattle = new SlotScreen();
        // Runs after currentMap and audio are created, so the context receives those new objects,
        // not null.
        Sprite.setContext(instance, currentMap, audio);
        font = Font.getFont(0, 0, 8);
        // Width of one glyph and the font height are cast to byte, so values above 127 would wrap
        // to negative.
        charWidth = (byte) font.stringWidth("\u5218");
        lineHeight = (byte) font.getHeight();
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        cursorX2 = 0;
        // Type 0 only writes skillLevels[0][1] and takes the default branch, so the still-null
        // player is never touched here.
        changeStateWith((byte) 0, (byte) 0);
        // The thread on this object is started before the loader is started and enabled.
        new Thread(this).start();
        audio.start();
        audio.setEnabled(true);
        audio.setActive(true);
    }

    public static final GameCanvas getInstance() {
        return instance;
    }

    /**
     * Returns the first element whose dead flag is false, scanning from index 0; returns null when
     * every element is dead or the array is empty, and a null element throws.
     */
    public final Sprite findActor(Sprite[] arr) {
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
    public final int[] getPlayerBox() {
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
    private int[] getHitBox(int dx, int dy) {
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
        animTimer2 = 0;
        creditsTimer = 0;
        switch (scene) {
            case 0:
                scrollCodeY = -1;
                hoverIndex = -1;
                break;
            case 1:
                creditsY = 245;
                fadeSpeed = 1;
                break;
            case 2:
                menuCursor = 0;
                audio.loadPanelImages(2, true);
                break;
            case 3:
                // Scenes 3, 4 and 8 use player, which must already exist when they are entered.
                player.setAction((byte) 0);
                audio.loadPanelImages(3, true);
                break;
            case 4:
                player.applyAction(lastAction);
                break;
            case 5:
                audio.loadPanelImages(5, true);
                break;
            case 7:
                audio.loadPanelImages(7, true);
                heroSprite.setAction((byte) 0);
                // The menu sprite copies the hero's current animId so it matches the hero.
                heroSprite.animId = hero.animId;
                gameMode = 0;
                menuCursor = 0;
                attackState = 0;
                break;
            case 8:
                clearCounter();
                pendingAction = 0;
                player.setAction((byte) 0);
                break;
            case 10:
                audio.loadPanelImages(7, true);
                armFrame = 0;
                break;
            case 11:
                audio.loadPanelImages(7, true);
                break;
            case 14:
                currentBattle.init();
                break;
            case 18:
                // Sets the stage to (18, 15) before the scene-select setup runs.
                changeStage((byte) 18, (byte) 15);
                currentMenu.initSceneSelect();
                break;
            case 19:
                audio.loadPanelImages(19, true);
                break;
            case 20:
            case 21:
                UpgradeScene.reset();
                break;
            case 23:
                currentMenu.finishUpgrade();
                break;
            case 24:
                UpgradeScene.initialized = false;
                UpgradeScene.pendingValue = 0;
                break;
            case 25:
                SlotScreen.started = false;
                break;
            case 26:
                PlayerActor.spawnCount = 0;
                PlayerActor.pickedUp = false;
                break;
            case 27:
                PlayerActor.unlockedAbility = false;
                break;
            default:
                break;
        }
        // Stored last, so the case bodies above still see the previous scene value.
        this.scene = scene;
    }

    // The first two characters of an entry encode the group and step as letters from 'a'.
    public final String getStateName(int idx) {
        // Side effects: currentText keeps the full entry, and codeGroup and demoStep are
        // overwritten. For "cbXYZ" the group is 2, the step is 1 and "XYZ" is returned.
        currentText = itemNames[idx];
        codeGroup = (byte) (currentText.charAt(0) - 'a');
        demoStep = (byte) (currentText.charAt(1) - 'a');
        return currentText.substring(2);
    }

    /**
     * Stores idx as the new level in column 1 of skillLevels[type]; the byte cast wraps values
     * above 127.
     */
    public final void changeStateWith(byte type, int idx) {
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
     * Starts a new dialog for an item: the text comes from getStateName, which also updates
     * codeGroup and demoStep, and all progress counters go back to 0.
     */
    public final void selectItem(int idx) {
        currentItemId = (short) idx;
        dialogText = getStateName(idx);
        dialogDone = true;
        dialogLength = 0;
        hidden = false;
        animTick = 0;
        animTimer2 = 0;
        dialogPos = 0;
        commandCount = 0;
        dialogIndex = 0;
    }

    public final void clearCounter() {
        tick = 0;
    }

    /**
     * Sets the world and the current coordinates together so both start from the same point.
     */
    public final void setPlayerPosition(int x, int y) {
        Sprite pBox = this.player;
        pBox.worldX = x;
        pBox.x = x;
        pBox.worldY = y;
        pBox.y = y;
    }

    /**
     * Places the player on the spawn cell chosen by lastActionC and picks the starting action from
     * gameState.
     */
    private void initPlayer() {
        int tag = 0;
        // tag records how far the method got, so the printed error shows the failing step.
        try {
            tag = 1;
            resetCamera2();
            tag = 2;
            // A spawn cell packs x in bits 21-31, y in bits 10-20 and the facing in bit 0.
            player.x = player.worldX = (GameLoader.cellIndexes[lastActionC] >> 21) & 0x7ff;
            player.worldY = spawnY = player.y = (GameLoader.cellIndexes[lastActionC] >> 10) & 0x7ff;
            player.setAction((byte) 0, (byte) (GameLoader.cellIndexes[lastActionC] & 0x01));
            tag = 3;
            // gameState 44 forces animId 0x12 and action 51; otherwise the hero's default animId
            // is used, with action 3 for gameState 5 and action 0 for any other state.
            if (gameState == 44) {
                tag = 6;
                player.animId = 0x12;
                player.setAction((byte) 51);
            } else {
                hero.underwater = false;
                player.animId = hero.defaultState;
                if (gameState == 5) {
                    player.setAction((byte) 3);
                } else {
                    tag = 5;
                    player.setAction((byte) 0);
                }
            }
            tag = 4;
            // The ghost sits 20 pixels behind the player's facing and 30 above: x - 20 when facing
            // is 1, x + 20 otherwise. With autoAttack it is first re-initialised, then it is moved
            // whenever it is active.
            if (autoAttack && hero.ghost.active) {
                hero.ghost.init(player.x - (player.facing == 1 ? 20 : -20), player.y - 30, 0x13,
                        hero.ghost.animId, 1, 0x25);
            }
            if (hero.ghost.active) {
                hero.setGhostPosition(player.x - (player.facing == 1 ? 20 : -20), player.y - 30);
            }
            tag = 5;
            // Final clean-up so the player starts visible, with no hit stun and load phase 0.
            player.visible = true;
            animating2 = false;
            player.hitStun = 0;
            loadPhase = 0;
        } catch (Exception e) {
            System.out.println("initPlayer = " + e + ",debug  = " + tag);
        }
    }

    /**
     * char_n goes to initActors and to initOtherInfo, where it chooses the view and action.
     */
    private void initGame(byte char_n) {
        int tag = 0;
        try {
            // The init calls run in this fixed order; the first one that throws skips every later
            // step, including the saves.
            initActors(char_n);
            tag = 1;
            initItems();
            tag = 2;
            initTraps();
            tag = 3;
            advanceLevel();
            initParticles();
            initEffects();
            tag = 4;
            initOtherInfo(char_n);
            // State 2 returns before any save is written.
            if (gameState == 2) {
                return;
            }
            // The scene info is saved first, then the player's point, then the player's own data.
            audio.saveSceneInfo();
            tag = 5;
            audio.savePoint(player);
            tag = 6;
            audio.savePerson(player);
            tag = 7;
        } catch (Exception e) {
            System.out.println("initGameing error  =  " + e + " debug = " + tag);
        }
    }

    /**
     * Clears per-fight counters and marks every spawned enemy as not spawned; null enemies and a
     * null array are skipped.
     */
    public final void afreshInfo() {
        int tag = 0;
        try {
            tag = 1;
            comboCount = 0;
            animTick = 0;
            battleManager.level = 0;
            if (enemies != null) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i].spawned) {
                        enemies[i].spawned = false;
                    }
                }
            }
            isSaving = false;
            // A mark of 2 for the active slot is kept; any other value is reset to -1.
            if (EffectsRenderer.unsetMarks[activeSlot] == 2) {
                return;
            }
            EffectsRenderer.unsetMarks[activeSlot] = -1;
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
            // gameOver is true only when type is 44.
            gameOver = (type == 44);
            inZone = false;
            confirmed = false;
            PlayerActor.pendingScript = null;
            EffectsRenderer.specialEffect = false;
            EffectsRenderer.effectDuration = 20;
            effectTimer = 0;
            demoIndex = 0;
            expCount = 0;
            scrollCodeY = -1;
            hoverIndex = -1;
            focusX = -1;
            focusY = -1;
            comboCount = 0;
            // activeSlot is reset to 0 first, so the unsetMarks check below always applies to slot
            // 0.
            activeSlot = 0;
            bonusCount = 0;
            battleManager.timer = 0;
            tick = 0;
            UpgradeScene.pendingResult = 0;
            UpgradeScene.pendingValue = 0;
            linkState = 0;
            lastLinkState = 0;
            linkStep = 0;
            EffectsRenderer.fadeLevel = 0;
            pixelOffsetX = 0;
            battleManager.level = 0;
            isMenuOpen = false;
            player.path = null;
            tag = 1;
            if (EffectsRenderer.unsetMarks[activeSlot] != 2) {
                EffectsRenderer.unsetMarks[activeSlot] = -1;
            }
            tag = 2;
            // heightsTable may still be null here, so it is zeroed only when present; colorBuffer
            // is always allocated and always zeroed.
            if (heightsTable != null) {
                for (int i = 0; i < heightsTable.length; i++) {
                    heightsTable[i] = 0;
                }
            }
            tag = 3;
            for (int i = 0; i < colorBuffer.length; i++) {
                colorBuffer[i] = 0;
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
}
