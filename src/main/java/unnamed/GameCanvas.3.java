/*
 * Runs a MIDP game canvas that turns key events into bit flags, switches between screens and
 * builds each level's runtime objects from the GameLoader tables. keyPressed and keyReleased keep
 * cursorX2 as the code of the latest press and cursorY2 as the mask of held keys. handleInput
 * reads cursorX2 and dispatches on cameraZone, the value last passed to setState. Within gameplay
 * state 9 it dispatches again on armIndex. The init methods fill the actor, item, trap and bullet
 * arrays that the rest of the game walks each frame. pauseGame saves armIndex and cameraZone
 * before switching to state 16, and hideNotify triggers it when the canvas leaves the screen.
 */
package unnamed;

import act_02.Twin;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Set back to 4 when the right soft key leaves the state-28 screen.
     */
    private byte armState = 4;


    /**
     * Nine stage flags that start at -1. chooseAction and initActors look for the first index k
     * where entry k is 1 and entry k+1 is still -1.
     */
    public static byte[] slotStates = {-1, -1, -1, -1, -1, -1, -1, -1, -1};


    /**
     * Cleared by pauseGame2. chooseAction compares it with 1 and 2 to decide whether to disable
     * effectList[0].
     */
    public static int frameCounter = 0;

    /**
     * Logical code of the most recent press, or 0. keyReleased clears it, and handleInput calls
     * keyReleased(0) at its end so a press is acted on once.
     */
    public static int cursorX2;
    /**
     * Bitmask of every key now held. Presses OR their flag in and releases mask it out.
     */
    public static int cursorY2;

    /**
     * Unmapped device key code from the last press. pauseGame zeroes it, and keyReleased zeroes it
     * once pressCount has gone negative.
     */
    public static int rawKey;

    /**
     * Remembers the title menu cursor while states 4 to 7 are shown, so returning to state 3
     * restores the same entry.
     */
    private int playerMp;

    /**
     * Every setState except state 16 resets it to 0, so tickPhase waits until its eleventh call
     * before acting. State 15 presets it to 9, which shortens the wait to two calls.
     */
    private int creditsTimer;
    private int animTimer2;

    public int animTick;

    public int cameraX;
    public int cameraY;

    public int panelX;

    public int attackState;

    public int menuCursor;
    public int tick;
    public int fadeSteps = 15;

    public boolean paused;


    public int cursorIndex = 0;

    private short currentItemId;

    public short scrollCodeY = -1;
    public short hoverIndex = -1;
    /**
     * Reset to 320 whenever states 4 to 7 are entered.
     */
    private short creditsY = 320;


    public static short focusX;
    public static short focusY;

    public static short frameC;


    /**
     * The five arrays below are filled slot by slot by initRollMap, one slot per backdrop image.
     */
    public short screenWidth;
    public short screenHeight;
    public short[] enemyHpList;
    public short[] enemyAtkList;
    public short[] colTiles;
    public short[] itemTiles;
    public byte[] byteBuffer;


    public String dialogText = null;

    /**
     * pauseGame copies armIndex here and cameraZone into loadSlot before it switches to state 16.
     */
    private byte savedState = 0; //暂存状态
    private byte loadSlot = 0;

    /**
     * Used by initActors as the size of the blank enemies pool.
     */
    private byte fadeLevel = 8;


    /**
     * Holds the argument of the last setState(18, arg) call.
     */
    private byte dialogId;


    public byte[] objectLayer;

    public byte[] colorBuffer = new byte[4];

    /**
     * -1 means no action chosen. clearLevel resets it, and chooseAction sets it.
     */
    public byte lastAction = -1;


    public static byte gameState;


    public byte armIndex;
    /**
     * State last passed to setState; handleInput dispatches on it. The value 16 means paused,
     * which also stops pauseGame from saving again.
     */
    public byte cameraZone;

    public byte introPhase = -1;
    public byte questIndex;

    private boolean linkOpened = false;
    public boolean changed = false;
    private boolean needsRedraw = true;

    public static boolean gameOver;
    public boolean musicOn = false;
    public boolean animating2;
    public boolean autoAttack = false;


    /**
     * Built by initActors in a fixed order: matching O-table enemies, all L-table enemies, then
     * hero as the last entry.
     */
    public Character[] actors; //所有人物和怪物的总和
    public Character player;
    public Character camera;


    public PlayerActor hero;
    /**
     * Pool of fadeLevel blank Enemy objects, created only when GameLoader.trackHeights exists.
     */
    public Enemy[] enemies;
    public DemoNpc[] effectList;


    public GameLoader audio;
    /**
     * Filled with fresh objects by initParticles when state 0 is entered.
     */
    public Effects[] effects = new Effects[20];

    /**
     * This pool and bulletList are both refilled with new Bullet objects by advanceLevel.
     */
    public Bullet[] bullets = new Bullet[10];

    public Bullet[] bulletList = new Bullet[40];

    public Item[] coins;
    public Item[] gems;
    public Item[] keys;
    public Item[] powerups;
    public MovingSprite[] balloons;


    public Monster[] effectList2;


    public Effect[] effects2 = new Effect[20];

    public Hud currentBattle;
    public UpgradeScene currentMenu;
    public Effect[] activeEffects;
    public Image[] backdropImages;
    public static boolean debugEnabled;
    public static short[][] mapData;
    public int pressCount;
    private byte dialogLength;
    private byte dialogPos = 0;
    private byte dialogIndex;

    private boolean dialogDone = false;
    private boolean hidden = false;

    public byte actionType;

    public boolean inputReceived;
    public boolean confirmNewGame;

    public int cursorY;
    public boolean inMenu;
    public boolean confirmed;


    public static byte[] progress;


    public PlayerActor heroSprite;

    public int commandSelected;
    public byte commandMode;


    /**
     * Copies row j of mapData into the per-slot arrays. Slot i reads columns i+5, i+10, i+15, i+20
     * and i, so the row needs backdropImages.length + 20 entries. For example, with five images
     * slot 2 reads columns 7, 12, 17, 22 and 2. enemyHpList receives each backdrop image's width.
     * The byte casts keep only the low eight bits of the values put in objectLayer and byteBuffer.
     * step records the last assignment reached, so the printed error shows which array failed;
     * slots written before the failure keep their new values.
     */
    public final void initRollMap(int index, int j) {
        int step = 0;


        try {
            step = 1;

            for (int i = 0; i < backdropImages.length; i++) {

                step = 1;
                objectLayer[i] = (byte) mapData[j][i + 5];
                step = 2;
                enemyAtkList[i] = mapData[j][i + 10];

                step = 3;
                itemTiles[i] = mapData[j][i + 15];

                step = 4;
                byteBuffer[i] = (byte) mapData[j][i + 20];

                step = 5;
                colTiles[i] = mapData[j][i];

                step = 6;
                enemyHpList[i] = (short) backdropImages[i].getWidth();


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

            if (GameLoader.cellMapO != null) {
                // The boss count is cleared before any O-table enemy is built, so only bosses of
                // this level count.
                Enemy.activeBosses = 0;

                for (int index = 0; index < GameLoader.cellMapO.length; index++) {

                    // Column 5 of an O-table row selects the level it belongs to. Rows for other
                    // levels are skipped, while every L-table row is always added.
                    if (type == GameLoader.cellMapO[index][5])
                    {
                        vector.addElement(new Enemy(1, index, 0));
                    }

                }

            }

            stage = 3;
            if (GameLoader.cellMapL != null) {
                for (int index = 0; index < GameLoader.cellMapL.length; index++) {
                    vector.addElement(new Enemy(2, index, 0));
                }
            }


            stage = 31;


            // For level 0 the NPC range depends on stage progress: ids 0 to 4 when slot 1 is done
            // and slot 2 is not, otherwise ids 0 to 3. If level 0 has no H table, effectList is
            // left unchanged rather than cleared.
            if (type == 0) {
                if (GameLoader.cellMapH != null) {
                    if (slotStates[1] == 1 && slotStates[2] == -1) {
                        createNpcs(0, 4);
                    } else {
                        createNpcs(0, 3);
                    }

                }
            } else if (GameLoader.cellMapH != null) {
                effectList = new DemoNpc[GameLoader.cellMapH.length];

                for (int index = 0; index < effectList.length; index++) {
                    effectList[index] = new DemoNpc(index);
                }
            } else {
                effectList = null;
            }

            stage = 4;

            short[][][] tracks;

            if ((tracks = GameLoader.trackHeights) != null) {
                enemies = new Enemy[fadeLevel];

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

            actors = new Character[vector.size()];
            for (int index = 0; index < actors.length; index++) {

                actors[index] = (Character) vector.elementAt(index);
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

        effectList = new DemoNpc[end - start + 1];

        for (int index = start; index < end + 1; index++) {

            effectList[index - start] = new DemoNpc(index);

        }
    }

    /**
     * Clears the per-level flags and puts the camera back on player. It needs actors to be built
     * already.
     */
    public final void clearLevel() {
        dialogDone = false;
        animating2 = false;
        gameOver = false;
        changed = false;
        camera = player;
        lastAction = -1;
        for (int index = 0; index < actors.length; index++) {

            // Only enemies whose stats[22] is 3 are deactivated; all other actors keep their
            // active flag.
            if (actors[index] instanceof Enemy) {
                if (((Enemy) actors[index]).stats[22] == 3) {
                    actors[index].active = false;
                }
            }
        }

    }


    /**
     * Gives each item table one object per row, or sets the array to null when the table is
     * absent, so readers must check for null. The second Item argument differs per table: 4 for I,
     * 2 for F, 3 for J and 6 for P.
     */
    private void initItems() {
        if (GameLoader.cellMapI != null) {
            coins = new Item[GameLoader.cellMapI.length];

            for (int i = 0; i < coins.length; i++) {
                coins[i] = new Item(i, 4);
            }

        } else {
            coins = null;
        }

        if (GameLoader.cellMapF != null) {
            keys = new Item[GameLoader.cellMapF.length];

            for (int i = 0; i < keys.length; i++) {
                keys[i] = new Item(i, 2);
            }
        } else {
            keys = null;
        }

        if (GameLoader.cellMapJ != null) {
            gems = new Item[GameLoader.cellMapJ.length];

            for (int i = 0; i < gems.length; i++) {
                gems[i] = new Item(i, 3);
            }
        } else {
            gems = null;
        }

        if (GameLoader.cellMapN != null) {
            activeEffects = new Effect[GameLoader.cellMapN.length];

            for (int i = 0; i < activeEffects.length; i++) {
                activeEffects[i] = new Effect();

                // Columns 0 to 2 of each N-table row supply the placement values.
                activeEffects[i].place(GameLoader.cellMapN[i][0], GameLoader.cellMapN[i][1], GameLoader.cellMapN[i][2], 2);
            }
        } else {
            activeEffects = null;
        }

        if (GameLoader.cellMapP != null) {
            powerups = new Item[GameLoader.cellMapP.length];

            for (int i = 0; i < powerups.length; i++) {
                powerups[i] = new Item(i, 6);
            }
        } else {
            powerups = null;
        }

    }

    /**
     * Rebuilds traps from the A table, then sprites and balloons. All three steps share one try
     * block, so a failure in the traps skips the other two.
     */
    private void initTraps() {

        int stage = 0;

        try {
            // Traps from the previous build that report state 2 are deactivated before the array
            // is replaced.
            if (effectList2 != null) {
                for (int j = 0; j < effectList2.length; j++) {
                    if (effectList2[j].getState() == 2) {
                        effectList2[j].setActive(false);
                    }
                }
            }

            if (GameLoader.cellMapA != null) {
                effectList2 = new Monster[GameLoader.cellMapA.length];
                stage = 3;

                for (int j = 0; j < GameLoader.cellMapA.length; j++) {
                    // Column 3 chooses the trap class. A kind not listed leaves the slot null, so
                    // the init call that follows throws and is reported with stage 6.
                    short kind = GameLoader.cellMapA[j][3];

                    stage = 4;

                    switch (kind) {
                        case 9:
                            effectList2[j] = new WallTrap();
                            break;
                        case 7:
                        case 12:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            effectList2[j] = new BlockTrap();
                            break;
                        case 10:
                            stage = 5;
                            effectList2[j] = new FallTrap();
                            break;
                        case 13:
                            effectList2[j] = new ShotTrap();
                            break;
                    }

                    stage = 6;
                    effectList2[j].init(j);
                    stage = 7;
                }
            } else {
                effectList2 = null;
            }


            stage = 1;
            initSprites();

            stage = 2;
            initBalloons();
        } catch (Exception ex) {
            System.out.println("initTrap  ex = " + ex + " bug = " + stage);
        }
    }

    /**
     * One MovingSprite per K-table row, each built with 100 as its second argument, or null when
     * the table is absent.
     */
    private void initBalloons() {
        if (GameLoader.cellMapK != null) {
            balloons = new MovingSprite[GameLoader.cellMapK.length];

            for (int i = 0; i < balloons.length; i++) {
                balloons[i] = new MovingSprite(i, 100);
            }

        } else {
            balloons = null;
        }


    }

    /**
     * Replaces every bullet in both pools, 10 and 40 objects, with fresh instances.
     */
    public final void advanceLevel() {
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = new Bullet();
        }

        for (int i = 0; i < bulletList.length; i++) {
            bulletList[i] = new Bullet();
        }
    }

    private void initParticles() {
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Effects();
        }
    }

    private void initEffects() {
        for (int i = 0; i < effects2.length; i++) {
            effects2[i] = new Effect();
        }
    }

    /**
     * Switches the screen and runs that state's setup; cameraZone is always written last. States
     * without a case here, such as 16 and 19, only change cameraZone.
     */
    public final void setState(byte state, byte arg) {
        // Pausing to state 16 keeps the three timers, so animation resumes where it stopped.
        if (state != 16) {

            animTick = 0;
            animTimer2 = 0;
            creditsTimer = 0;
        }


        switch (state) {
            case 0:
                audio.loadScreen(0, true);
                GameLoader.loadGmMusic();
                initParticles();
                break;
            case 1:
                commandSelected = 0;
                // The random pick is bounded by the length of stringsB.
                commandMode = (byte) EffectsRenderer.nextRandom(GameLoader.stringsB.length);

                audio.loadScreen(1, true);
                break;
            case 2:
                audio.loadScreen(2, true);
                break;
            case 3:
                menuCursor = 0;
                confirmNewGame = false;

                audio.loadScreen(3, true);

                // Overwrites the 0 set above, so the cursor returns to the entry saved when states
                // 4 to 7 were opened.
                menuCursor = playerMp;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                // Saves the title cursor before it is reset for the sub-screen.
                playerMp = menuCursor;
                attackState = 0;
                menuCursor = 0;

                creditsY = 320;

                break;
            case 15:
                creditsTimer = 9;
                commandSelected = 0;

                heroSprite.underwater = true;
                heroSprite.setMode((byte) 1);

                commandMode = (byte) EffectsRenderer.nextRandom(GameLoader.stringsB.length);

                audio.loadScreen(15, true);
                break;
            case 18:
                dialogId = arg;
                break;
        }

        cameraZone = state;
    }

    /**
     * Rebuilds only the gem table, in the same way initItems does.
     */
    private void initGems() {
        if (GameLoader.cellMapJ != null) {
            gems = new Item[GameLoader.cellMapJ.length];

            for (int i = 0; i < gems.length; i++) {
                gems[i] = new Item(i, 3);
            }
        } else {
            gems = null;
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
            audio.stopMusic(false);
        }

        // The guard keeps a second pause from overwriting the saved state with 16 itself.
        if (cameraZone != 16) {
            savedState = armIndex;
            loadSlot = cameraZone;

            // Key state is cleared so that a key held when the game was hidden does not stay
            // pressed on resume.
            rawKey = cursorY2 = 0;
            cursorX2 = 0;

            setState((byte) 16, (byte) 16);
        }

    }

    /**
     * True when any flag in key is held. For example, isKeyDown(1 | 2) is true if either up or
     * down is held.
     */
    public static final boolean isKeyDown(int key) {
        if ((cursorY2 & key) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps the key, sets cursorX2 to this single press and adds it to the held mask. An unmapped
     * key gives 0, so only rawKey changes.
     */
    public final void keyPressed(int key) {
        int keyCode;


        rawKey = keyCode = key; //原始的按键值

        keyCode = getKeyCode(key);
        cursorX2 = keyCode;

        cursorY2 |= keyCode;

        pressCount = 1;

        needsRedraw = true;

    }

    /**
     * Clears the released key's flag. It is also called with 0 by handleInput: getKeyCode(0) is 0,
     * so the held mask stays, but cursorX2 is cleared and pressCount drops. For example, a press
     * sets pressCount to 1, handleInput drops it to 0 and the real release to -1; the next
     * keyReleased then finds it negative and clears rawKey.
     */
    public final void keyReleased(int key) {
        int keyCode = getKeyCode(key);
        cursorY2 &= ~keyCode;
        cursorX2 = 0;
        if (pressCount < 0) {
            rawKey = 0;
        }
        pressCount--;

    }

    /**
     * Maps both the negative device codes and the ASCII keypad codes, such as 50 for '2', to one
     * distinct power of two each, so the results can be ORed into cursorY2. Any other key maps to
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

                    // The test is dialogIndex + 1 < dialogLength. With a length of 3, index 1
                    // advances to 2, and the next press at index 2 marks the dialog hidden.
                    if (dialogIndex + 2 - 1 < dialogLength) {

                        dialogIndex++;
                        dialogPos++;

                        hidden = false;
                        return;
                    } else {
                        hidden = true;
                    }

                    // Closes mode-5 dialog only after the text is fully shown, that is, when
                    // animTimer2 equals the text length. It returns to mode 16 if gameState is 2,
                    // otherwise to mode 4.
                    if (armIndex == 5 && animTimer2 == dialogText.length() && hidden) {
                        dialogDone = false;
                        if (gameState == 2) {
                            armIndex = 16;
                        } else {
                            armIndex = 4;
                        }
                    }

                    if (armIndex == 3 && animTimer2 == dialogText.length() && hidden) {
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
     * Fires the scene change for actionType once creditsTimer has passed 10. Because of
     * short-circuiting, the timer does not count while dialogDone is true.
     */
    private void tickPhase() {
        if (!dialogDone && creditsTimer++ >= 10) {
            switch (actionType) {
                case 7:
                    // Leads to scene 0 when attribute 16 is at most 0 and attribute 6 is below
                    // 200, otherwise to scene 14.
                    if (player.attributes[16].value <= 0 && player.attributes[6].value < 200) {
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
     * For actionType 6 it steps to the next item id and leaves dialogDone unchanged; otherwise it
     * clears dialogDone.
     */
    public final void advanceDialog() {


        if (actionType == 6) {
            currentItemId++;
        } else {
            dialogDone = false;
        }
    }

    /**
     * Handles cursorX2 for the current cameraZone, then calls keyReleased(0) so the press is not
     * handled twice. The early returns in the state-3 confirmation and in sub-mode 0 of state 9
     * skip that call.
     */
    private void handleInput() {
        switch (cameraZone) {
            case 2:
                switch (cursorX2) {
                    case 1: {
                        byte value;

                        // Up and down both flip questIndex between its two values 0 and 1. From 0,
                        // up gives 1; from 1, up gives 0.
                        if (questIndex <= 0) {
                            value = 1;
                        } else {
                            questIndex = value = (byte) (questIndex - 1);
                        }

                        questIndex = value;
                        break;
                    }


                    case 2: {
                        byte value;
                        if (questIndex >= 1) {
                            value = 0;
                        } else {
                            questIndex = value = (byte) (questIndex + 1);
                        }

                        questIndex = value;
                        break;
                    }


                    case 16:
                    case 4096:
                        GameLoader.gmPlaying = true;
                        GameLoader.startGmMusic();

                        setState((byte) 19, (byte) 19);

                        break;

                    case 8192:
                        GameLoader.gmPlaying = false;
                        setState((byte) 19, (byte) 19);
                        break;
                }

                break;
            case 3:

                // Any key marks input as received, but keys only act once confirmed is true.
                if (cursorX2 != 0) {
                    inputReceived = true;
                    inMenu = true;
                }


                if (confirmed) {
                    int count = 0;

                    // While the new-game question is shown, confirm or the left soft key starts
                    // over and the right soft key cancels.
                    if (confirmNewGame) {
                        switch (cursorX2) {
                            case 16:
                            case 4096:
                                debugEnabled = true;
                                autoAttack = false;
                                resetLevel();
                                pauseGame2();
                                // A new game resets progress first and then loads row 1 of
                                // mapData.
                                initRollMap((byte) 16, (byte) 1);
                                return;
                            case 8192:
                                confirmNewGame = false;
                            default:
                                break;
                        }
                        return;
                    }


                    if (inputReceived) {

                        switch (cursorX2) {
                            case 1:
                            case 2:
                                moveCursor(0, 6, cursorX2);
                                break;
                            case 16:
                            case 4096:
                                switch (menuCursor) {
                                    case 0:
                                        // If a save exists, the player is asked before it is
                                        // replaced; otherwise the game starts at once.
                                        if (audio.hasSaveData()) {
                                            confirmNewGame = true;
                                            break;
                                        }

                                        autoAttack = false;
                                        debugEnabled = true;
                                        resetLevel();
                                        pauseGame2();
                                        initRollMap((byte) 16, (byte) 1);
                                        break;
                                    case 1:
                                        // autoAttack is set only when a save exists, but state 18
                                        // is entered in either case.
                                        if (audio.hasSaveData()) {
                                            clearImageCache();
                                            autoAttack = true;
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
                switch (cursorX2) {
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
                switch (cursorX2) {
                    case 1:
                    case 2:
                        // menuCursor is read right after moving, so music follows the newly chosen
                        // entry: entry 0 turns it on and entry 1 turns it off.
                        moveCursor(0, 1, cursorX2);
                        switch (menuCursor) {

                            case 0:
                                if (!musicOn) {
                                    audio.playMusic();
                                }
                                break;
                            case 1:
                                if (musicOn) {
                                    audio.stopMusic(true);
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
                switch (cursorX2) {
                    case 4:
                    case 8:
                        // The cursor range is 0 to 3 in state 6 and 0 to 1 in state 7.
                        if (cameraZone != 7) {
                            moveCursor(0, 3, cursorX2);
                        } else {
                            moveCursor(0, 1, cursorX2);
                        }


                        break;
                    case 8192:
                        setState((byte) 18, (byte) 3);
                        break;
                }

                break;
            case 8:
                switch (cursorX2) {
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
                switch (armIndex) {
                    case 0:
                        try {
                            handleSoftKey(cursorX2);

                            // Action 18 routes keys as new presses; any other action treats them
                            // as held.
                            if (player.action == 18) {
                                hero.handleKeyPressed(cursorX2);
                            } else {
                                hero.handleKeyHeld(cursorX2);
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
                        handleCancelKey(cursorX2);
                        break;
                    case 2:
                        handleActionKey(cursorX2);
                        break;
                    case 3:
                    case 5:
                    case 19:
                        updateDialog(cursorX2);
                        break;
                    case 7:
                        handleGameKeys(cursorX2);
                        break;
                    case 10:
                        handleMenuKey(cursorX2);
                        break;

                    case 11:
                        if (cursorX2 == 8192) {
                            changeScene((byte) 0);
                            audio.loadPanelImages(7, false);
                        }
                        break;
                    case 14:
                        currentBattle.handleKey(cursorX2);
                        break;
                    case 16:
                        handleDebugKey(cursorX2);
                        break;
                    case 18:
                        currentMenu.handleSceneKey(cursorX2);
                        break;
                    case 20:
                        currentMenu.handleListKey(cursorX2);
                        break;
                    case 21:
                        currentMenu.handleConfirmKey(cursorX2);
                        break;
                    case 28:
                        switch (cursorX2) {
                            default:
                            case 0:
                                break;
                            // The left soft key clears the data, reloads screens 6 and 3 and
                            // returns to the title menu state.
                            case 4096:
                                audio.resetData();

                                audio.loadScreen(6, true);

                                audio.loadScreen(3, true);

                                setState((byte) 18, (byte) 3);
                                break;
                            case 8192:

                                changeScene((byte) 7);
                                armState = 4;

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
                switch (cursorX2) {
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
                                audio.stopMusic(true);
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
                switch (cursorX2) {
                    case 0:
                    default:
                        break;
                    case 4096:
                        try {
                            ((MIDlet) Twin.instance).platformRequest("http://portal.example/more");

                            linkOpened = true;

                            if (musicOn) {
                                audio.stopMusic(true);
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
                            audio.stopMusic(true);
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
    public final void pauseGame2() {
        frameCounter = 0;

        hero.ghost.active = false;


        for (int temp_progress_i = 0; temp_progress_i < this.progress.length; temp_progress_i++) {
            this.progress[temp_progress_i] = 0;
        }

        for (int temp_ammoTotals_i = 0; temp_ammoTotals_i < PlayerActor.ammoTotals.length; temp_ammoTotals_i++) {
            PlayerActor.ammoTotals[temp_ammoTotals_i] = 0;
        }

        for (int mp = 0; mp < UpgradeScene.armLocked.length; mp++) {
            UpgradeScene.armLocked[mp] = false;
        }


        UpgradeScene.stateBytes = new byte[6];
        UpgradeScene.tableBytes = new byte[8];
        UpgradeScene.tableBytes[0] = 2;


        PlayerSprite.frameCounter = 0;


        for (int mp = 0; mp < EffectsRenderer.scratchFlags.length; mp++) {
            EffectsRenderer.scratchFlags[mp] = 0;
        }

        for (int mp = 0; mp < UpgradeScene.armProgress.length; mp++) {
            UpgradeScene.armProgress[mp] = 0;
        }

    }

    /**
     * Marks every entry of EffectsRenderer.unsetMarks as -1.
     */
    public final void clearSlots() {
        for (int temp_slots_i = 0; temp_slots_i < EffectsRenderer.unsetMarks.length; temp_slots_i++) {
            EffectsRenderer.unsetMarks[temp_slots_i] = -1;
        }
    }


    /**
     * Every code first sets colorBuffer[3] to 1, EffectsRenderer.fadeLevel to 255 and
     * PlayerActor.dirtyFlag to false. Most codes then take lastAction from lookupCodes[code], so
     * code must lie within that array.
     */
    public final void chooseAction(int code) {
        colorBuffer[3] = 1;
        EffectsRenderer.fadeLevel = 255;
        PlayerActor.dirtyFlag = false;

        switch (code) {
            case 0:
                player.attributes[0].value = player.attributes[0].max;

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
                lastAction = EffectsRenderer.lookupCodes[code];
                player.attributes[1].value = player.attributes[1].max;

                return;
            case 2:
                cameraX = 160;
                lastAction = EffectsRenderer.lookupCodes[code];
                return;
            case 4:
                gameOver = false;

                lastAction = EffectsRenderer.lookupCodes[code];
                return;
            case 5:
                // effectList[0] is disabled only when frameCounter is 1, and hero.underwater is
                // cleared in every case.
                if (frameCounter == 1) {
                    effectList[0].enabled = false;

                }

                hero.underwater = false;

                lastAction = EffectsRenderer.lookupCodes[code];
                return;
            case 12:
                // Here the NPC is disabled for any frameCounter except 2.
                if (frameCounter != 2) {
                    effectList[0].enabled = false;
                }

                lastAction = EffectsRenderer.lookupCodes[code];
                return;
            case 44: {
                lastAction = EffectsRenderer.lookupCodes[code];

                // Sets cameraX to player.posX - 80; for example, posX 400 gives 320.
                cameraX = player.posX + 160 - 240;

                hero.setAttribute(0, hero.attributes[0].max);


                return;
            }
            default:
                lastAction = EffectsRenderer.lookupCodes[code];
                break;
        } //switch

    }


}
