/*
 * Runs one frame of the game and draws the current screen on a 240x320 MIDP canvas. Game state
 * lives in fields shared by every step. updateBattleStep ticks the entity arrays in a fixed order
 * and finishes with updateCamera, so the view follows positions from the same frame. Camera,
 * auto-scroll and shake all write cameraX and cameraY. render chooses what to draw from
 * screenState, and while playing from playState; the overlay, shop and menu objects read those
 * same fields. Queued actions and collisions are not acted on here: they become EventHandler
 * events, keyed by small integer codes, for later handling.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final String[] dialogLabels;
    public static short frameC;
    public static byte globalFlag;
    public static byte globalMode;
    public static byte activeSlot;
    public static byte gameState;
    public static boolean gameOver;
    public static boolean musicPlaying;
    public static boolean fastLoad;
    private static Font font;
    public static boolean inputLocked;
    /**
     * Read only by updateAutoScroll: entry 0 is the camera x where the fixed 2 px scroll ends, and
     * entry 1 is where the speed cap rises from 6 to 10.
     */
    public static final short[] sizeTable;
    public static int frameCounter = 0;
    public static int cursorY2;

    /**
     * Draw-order table with one row per entity, holding {type, index, sort key}; type 1 marks
     * actors and type 2 marks effectList entries. buildDrawOrder writes one row for every actor
     * and effectList entry, so their combined count must stay within the 10 rows.
     */
    public int[][] skillSlots = new int[10][3];
    public Effects[] effects = new Effects[20];
    public Bullet[] bullets = new Bullet[10];
    public Bullet[] bulletList = new Bullet[40];
    public Prop[] gems;
    public Prop[] keys;
    public Prop[] powerups;
    public MovingSprite[] balloons;
    public Effect[] activeEffects;
    public Image[] bgImages = new Image[2];
    public Image[] backdropImages;
    public byte[][] demoData;
    public byte[] collisionMap;
    public byte[] mapLayer;
    public byte[] objectLayer;
    public byte[] colorBuffer = new byte[4];


    public Effect[] effects2 = new Effect[20];
    public int activeCount;
    /**
     * Holds the number of filled draw-order rows, as written by sortSlots.
     */
    public int playerLevel;
    /**
     * Countdown index into the horizontal shake row chosen by startBoss. Any value below zero
     * means no horizontal shake is running.
     */
    public short scrollCodeY = -1;
    /**
     * Countdown index into the vertical shake row chosen by startBoss. -1 means idle.
     */
    public short hoverIndex = -1;
    public short screenWidth;
    public short screenHeight;
    public short[] enemyHpList;
    public short[] enemyAtkList;
    public short[] heightsTable;
    public byte[] byteBuffer;
    public short mapX;
    public short comboCount;
    public short mapRows;
    public short mapCols;
    public PlayerActor[] pets;
    public DemoNpc[] effectList;
    public byte lastAction = -1;
    public byte armorId = -1;
    public byte lastActionC = -1;
    public byte playState;
    public byte bootsId;
    public byte screenState;
    public Actor[] actors;
    public PlayerActor hero;
    public EventHandler battleManager;
    public boolean altPage;
    public String dialogText = null;
    /**
     * Offset from cameraBase that eases 4 px per frame toward its target while cameraFollowing is
     * set. updateCamera clears the flag once the target is reached.
     */
    public int pixelOffsetX;
    public boolean cameraFollowing = false;
    private int loadPhase;
    /**
     * Progress of the blinking overlay, from 0 to 114. Only paintOverlay advances it.
     */
    private int creditsTimer;
    /**
     * Shared tick count for both speed-ramp zones of the auto-scroll. It is reset only by
     * resetCamera.
     */
    private int autoScrollTicks;
    private int cameraBase;
    /**
     * Frame counter that lets paintOverlay advance the timer only once every ten frames after the
     * timer reaches 84.
     */
    public int commandSelected;
    public int tick;
    public int animTick;
    public int cameraX;
    public int cameraY;
    public int panelX;
    public int menuCursor;
    public int attackState;
    public int speed = 15;
    public Actor player;
    public Actor camera;
    public boolean animating = false;
    public boolean isMenuOpen = true;
    public Enemy[] enemies;
    public Monster[] effectList2;
    /**
     * Row of EffectsRenderer.shakeOffsetsX used by applyScrollSteps; mapId selects the row of
     * shakeOffsetsY in the same way.
     */
    private byte buttonState;
    private byte mapId;
    /**
     * Scene queued by queueAction, or -1 when nothing is queued. dispatchQueued runs it once the
     * player is no longer busy.
     */
    private byte demoStep2 = -1;
    private byte lastMenu = -1;
    private byte inputMode;
    private byte queuedArg2;
    /**
     * Used as the auto-scroll speed in pixels per frame, from 2 to 10. It is static, so it
     * persists between canvases.
     */
    public static byte bgmTrack;

    public MovingSprite[] buttonsAlt;
    public SlotScreen currentBattle;
    public UpgradeScene currentMenu;
    public Effect[] effects3;
    /**
     * Horizontal lead of the camera in pixels, kept by updateCamera. With facing 1 the followed
     * actor sits at 240 - cameraDir from the left edge; otherwise it sits at cameraDir.
     */
    private short cameraDir;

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
            if (gameState == 2 && screenState != 15) {
                updateStageScene();
            }
            currentMove = 3;
            updateArray(bullets);
            updateArray(bulletList);
            updateArray(effectList);
            updateArray(keys);
            currentMove = 4;
            updateArray(actors);
            updateBullets();
            currentMove = 5;
            updateArray(effects2);
            currentMove = 51;
            updateArray(enemies);
            currentMove = 52;
            updateEffects2();
            currentMove = 53;
            updateArray(powerups);
            currentMove = 54;
            updateArray(gems);
            currentMove = 55;
            updateArray(activeEffects);
            currentMove = 56;
            updateArray(effects3);
            currentMove = 57;
            updateArray(buttonsAlt);
            currentMove = 58;
            updateArray(balloons);
            currentMove = 59;
            // The camera runs after every sprite array has moved, so it tracks this frame's
            // positions.
            updateCamera();
            currentMove = 511;
            // Runs last. Whenever armorId is set outside gameState 2, it calls changeStage every
            // frame.
            updateEffects();
        } catch (Exception ex) {
            System.out.println("updateGaming error " + ex + " debug  " + currentMove);
        }
    }

    private void buildDrawOrder() {
        int slotCount = 0;

        // Each row's sort key is the entity's y, so after sorting, entities lower on screen come
        // later in the table.
        for (int i = 0; i < this.actors.length; i++) {
            this.setSlot(slotCount, 1, i, this.actors[i].y);
            slotCount++;
        }

        for (int i = 0; i < this.effectList.length; i++) {
            this.setSlot(slotCount, 2, i, this.effectList[i].y);
            slotCount++;
        }

        this.sortSlots(slotCount);
    }

    public final void setSlot(int slotIndex, int type, int id, int order) {
        this.skillSlots[slotIndex][0] = type;
        this.skillSlots[slotIndex][1] = id;
        this.skillSlots[slotIndex][2] = order;
    }

    /**
     * Bubble-sorts the used slots by their order value, swapping rows with XOR.
     */
    public final void sortSlots(int count) {
        // The outer loop shrinks the range by one per pass, starting at count - 1, so comparisons
        // never reach row count. Rows with type 0 are never moved forward by their own key. The
        // XOR swap is valid because rows i and i + 1 are always different elements.
        this.playerLevel = count;
        int last = count;

        while (--last >= 0) {
            for (int i = 0; i < last; i++) {
                if (this.skillSlots[i][0] != 0
                        && this.skillSlots[i][2] > this.skillSlots[i + 1][2]) {
                    this.skillSlots[i][0] = this.skillSlots[i][0] ^ this.skillSlots[i + 1][0];
                    this.skillSlots[i + 1][0] = this.skillSlots[i + 1][0] ^ this.skillSlots[i][0];
                    this.skillSlots[i][0] = this.skillSlots[i][0] ^ this.skillSlots[i + 1][0];
                    this.skillSlots[i][1] = this.skillSlots[i][1] ^ this.skillSlots[i + 1][1];
                    this.skillSlots[i + 1][1] = this.skillSlots[i + 1][1] ^ this.skillSlots[i][1];
                    this.skillSlots[i][1] = this.skillSlots[i][1] ^ this.skillSlots[i + 1][1];
                    this.skillSlots[i][2] = this.skillSlots[i][2] ^ this.skillSlots[i + 1][2];
                    this.skillSlots[i + 1][2] = this.skillSlots[i + 1][2] ^ this.skillSlots[i][2];
                    this.skillSlots[i][2] = this.skillSlots[i][2] ^ this.skillSlots[i + 1][2];
                }
            }
        }
    }

    private void updateBullets() {
        // Updates the hero's ghost only while it exists and is visible.
        if (this.hero.ghost != null && this.hero.ghost.visible) {
            this.hero.ghost.update();
        }
    }

    private void updateItems() {
        if (this.hero.mirror != null && this.hero.mirror.visible) {
            this.hero.mirror.update();
        }
    }

    /**
     * Only fires when armorId is something other than -1. It then switches to stage 15 unless the
     * game is already in gameState 2.
     */
    private void updateEffects() {
        if (armorId != -1 && gameState != 2) {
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

    private void updateEffects2() {
        this.updateEffectList();
    }

    public final void updateEffectList() {
        // Unlike updateArray, this loop checks only the array for null and not its elements, so
        // every slot of effectList2 must be filled.
        if (this.effectList2 != null) {
            for (int i = 0; i < this.effectList2.length; i++) {
                if (this.effectList2[i].dead) {
                    this.effectList2[i].update();
                }
            }
        }
    }

    public final void flipCameraDir() {
        // Mirrors the lead around the screen width. For example, 160 becomes 80, so if the
        // followed actor's facing flips in the same frame, its screen x stays at 80 in both cases.
        // The per-frame +8 in updateCamera then grows the lead back toward its cap.
        this.cameraDir = (short) (240 - this.cameraDir);
    }

    private void updateCamera() {
        // Auto-scroll stages own the camera entirely and skip the follow logic below.
        if (gameState == 44) {
            this.updateAutoScroll();
            return;
        }
        if (gameState == 2) {
            if (gameOver) {
                return;
            }
            if (musicPlaying) {
                // The lead grows 8 px per frame up to its cap: 160, or 120 when gameState is 0.
                this.cameraDir += 8;
                if (gameState != 0) {
                    if (this.cameraDir >= 160) {
                        this.cameraDir = 160;
                    }
                } else if (this.cameraDir >= 120) {
                    this.cameraDir = 120;
                }
                if (!this.cameraFollowing) {
                    if (this.camera.facing == 1) {
                        // Example: camera.x 500 with a lead of 160 gives cameraX 420, placing the
                        // actor 80 px from the left with 160 px of view ahead.
                        this.cameraX = this.camera.x + this.cameraDir - 240;
                    } else {
                        this.cameraX = this.camera.x - this.cameraDir;
                    }
                } else {
                    int target;
                    if (this.camera.facing == 1) {
                        target = this.camera.x + this.cameraDir - 240 - this.cameraBase;
                    } else {
                        target = this.camera.x - this.cameraDir - this.cameraBase;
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
            this.applyScrollSteps();
        } else {
            if (gameOver) {
                return;
            }
            // Same lead and easing as the gameState 2 branch, but it runs whether or not music is
            // playing.
            this.cameraDir += 8;
            if (gameState != 0) {
                if (this.cameraDir >= 160) {
                    this.cameraDir = 160;
                }
            } else if (this.cameraDir >= 120) {
                this.cameraDir = 120;
            }
            if (!this.cameraFollowing) {
                if (this.camera.facing == 1) {
                    this.cameraX = this.camera.x + this.cameraDir - 240;
                } else {
                    this.cameraX = this.camera.x - this.cameraDir;
                }
            } else {
                int target;
                if (this.camera.facing == 1) {
                    target = this.camera.x + this.cameraDir - 240 - this.cameraBase;
                } else {
                    target = this.camera.x - this.cameraDir - this.cameraBase;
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

            this.applyScrollSteps();
        }

    }

    public final void resetCamera() {
        // Rewinds the auto-scroll only in gameState 44: the view returns to x 0, the speed returns
        // to 2 px per frame and is copied to the hero, and input is unlocked.
        if (gameState == 44) {
            this.cameraX = 0;
            bgmTrack = 2;
            this.autoScrollTicks = 0;
            this.hero.speedLevel = bgmTrack;
            inputLocked = false;
        }
    }

    private void updateAutoScroll() {
        if (gameState == 44) {
            // While playState is 4, the scroll and push logic are skipped and the camera is only
            // clamped. Player states 14 and 22 skip the whole frame, clamping included.
            if (this.playState != 4) {
                if (this.player.state == 14 || this.player.state == 22) {
                    return;
                }
                int step = 0;
                // Three speed zones: a fixed 2 px per frame before sizeTable[0], then one more px
                // every 10 ticks up to 6 before sizeTable[1], then up to 10. The tick test is true
                // on tick 0, so entering the ramp at speed 2 gives 3 at once, 4 at tick 10, and
                // reaches 6 at tick 30.
                if (this.cameraX < sizeTable[0]) {
                    bgmTrack = 2;
                    this.cameraX += bgmTrack;
                } else if (this.cameraX < sizeTable[1]) {
                    if (this.autoScrollTicks++ % 10 == 0) {
                        if (bgmTrack < 6) {
                            ++bgmTrack;
                        }
                    }

                    this.cameraX += bgmTrack;
                } else {
                    if (this.autoScrollTicks++ % 10 == 0) {
                        if (bgmTrack < 10) {
                            ++bgmTrack;
                        }
                    }

                    this.cameraX += bgmTrack;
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

            this.applyScrollSteps();
        }

    }

    private void updateRollMap() {
        try {
            if (this.backdropImages != null) {
                for (int i = 0; i < this.backdropImages.length; i++) {
                    // Layers with a nonzero flag scroll by themselves: objectLayer[i] is added
                    // each frame and the value wraps to 0 on reaching enemyHpList[i]. For example,
                    // step 3 with limit 10 gives 0, 3, 6, 9, 0. Other layers follow the camera by
                    // a right shift, so cameraX 400 with shift 2 gives 100.
                    if (this.byteBuffer[i] != 0) {
                        this.heightsTable[i] += this.objectLayer[i];
                        if (this.heightsTable[i] >= this.enemyHpList[i]) {
                            this.heightsTable[i] = 0;
                        }
                    } else {
                        this.heightsTable[i] = (short) (this.cameraX >> this.objectLayer[i]);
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
    public final void startBoss(int type, int index, int counter, int manager) {
        this.buttonState = (byte) type;
        this.mapId = (byte) index;
        this.scrollCodeY = (short) counter;
        this.hoverIndex = (short) manager;
    }

    public final void applyScrollSteps() {
        // Uses one table entry per frame, counting the index down to 0. For example, a start index
        // of 3 applies entries 3, 2, 1, 0 over four frames and then stops at -1. The player's
        // offset is moved by the same amount as the camera.
        if (this.hoverIndex >= 0) {
            this.cameraY -= EffectsRenderer.shakeOffsetsY[this.mapId][this.hoverIndex];
            this.player.offsetY -= EffectsRenderer.shakeOffsetsY[this.mapId][this.hoverIndex];
            --this.hoverIndex;
        }

        if (this.scrollCodeY >= 0) {
            this.cameraX -= EffectsRenderer.shakeOffsetsX[this.buttonState][this.scrollCodeY];
            this.player.worldX -= EffectsRenderer.shakeOffsetsX[this.buttonState][this.scrollCodeY];
            --this.scrollCodeY;
        }

    }

    private void setPlayerView(int type) {
        switch (type) {
            case 0:
                // A fixed start point is applied only while EffectsRenderer.progress[0] is 0.
                if (EffectsRenderer.progress[0] == 0) {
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
                this.cameraDir = 120;
            } else {
                this.cameraDir = 160;
            }
            if (this.camera.facing == 1) {
                this.cameraX = this.camera.x + this.cameraDir - 240;
            } else {
                this.cameraX = this.camera.x - this.cameraDir;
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
            this.updateWorld();
            currentMove = 2;
            this.updateCounts();
            currentMove = 3;
            this.dispatchQueued();
        } catch (Exception ex) {
            System.out.println("gameControlUpdate error ex = " + ex + " debug = " + currentMove);
        }
    }

    public final void queueAction(int type, int state, int reward) {
        // The scene type is stored twice. demoStep2 is cleared when the scene runs, while lastMenu
        // keeps the type. Event 8 is queued at once with that type.
        this.demoStep2 = this.lastMenu = (byte) type;
        this.queuedArg2 = (byte) state;
        this.inputMode = (byte) reward;
        EventHandler.enqueueEvent(8, this.lastMenu, 0);
    }

    private void dispatchQueued() {
        // A queued scene waits until player.busy is 0, then runs switchScene and changeStateWith
        // exactly once.
        if (this.demoStep2 != -1 && this.player.busy == 0) {
            this.switchScene(this.demoStep2);
            this.changeStateWith(this.queuedArg2, this.inputMode);
            this.demoStep2 = -1;
        }

        if (this.lastAction != -1) {
            // Nothing here clears lastAction, so event 17 is queued on every frame while
            // lastAction is set.
            EventHandler.enqueueEvent(17, this.lastAction, 0);
        }

        if (this.playState == 0) {
            // Each counter advances only while its flag is true, and the old value is the one
            // compared. Starting from 0, the event first fires on the sixth frame, and on every
            // frame after that until the counter is reset elsewhere.
            if (UpgradeScene.hasPending && UpgradeScene.pendingResult++ >= 5) {
                EventHandler.enqueueEvent(18, 0, 0);
            }

            if (UpgradeScene.initialized && UpgradeScene.pendingValue++ >= 6) {
                EventHandler.enqueueEvent(19, 0, 0);
            }

            if (SlotScreen.started && SlotScreen.counter++ >= 5) {
                EventHandler.enqueueEvent(20, 0, 0);
            }

            if (PlayerActor.pickedUp && PlayerActor.spawnCount++ >= 5) {
                EventHandler.enqueueEvent(39, 0, 0);
            }
        }
    }

    private void updateCounts() {
        int currentMove = 0;
        try {
            currentMove = 5;
            // Recounted from zero each frame; only non-null enemies with alive set are counted.
            this.activeCount = 0;
            if (this.enemies != null) {
                for (int i = 0; i < this.enemies.length; i++) {
                    if (this.enemies[i] != null && this.enemies[i].alive) {
                        ++this.activeCount;
                    }
                }
            }
            currentMove = 6;
            this.battleManager.judgeSpawn();
            return;
        } catch (Exception ex) {
            System.out.println("generror=   " + ex + "debug  " + currentMove);
        }
    }

    private void updateWorld() {
        int i;
        int[] border;
        if (this.effectList2 != null) {
            for (i = 0; i < this.effectList2.length; i++) {
                if (!this.effectList2[i].dead) {
                    this.effectList2[i].getBorder();
                    this.getPlayerBox();
                }
            }
        }

        if (this.buttonsAlt != null) {
            for (i = 0; i < this.buttonsAlt.length; i++) {
                // Event 23 carries the index of a live button whose box overlaps the player's box.
                // Event 24 is queued every frame for each live button with behavior 11.
                if (!this.buttonsAlt[i].dead && rectsOverlap(this.buttonsAlt[i].getBorder(), this.getPlayerBox())) {
                    EventHandler.enqueueEvent(23, i, 0);
                }
            }
        }

        if (this.buttonsAlt != null) {
            for (i = 0; i < this.buttonsAlt.length; i++) {
                if (!this.buttonsAlt[i].dead && this.buttonsAlt[i].behavior == 11) {
                    EventHandler.enqueueEvent(24, i, 0);
                }
            }
        }

        if (this.balloons != null) {
            for (i = 0; i < this.balloons.length; i++) {
                if (!this.balloons[i].dead) {
                    border = this.balloons[i].getBorder();
                    // Event 25 is queued every frame while a live balloon's border overlaps the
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
                if (!this.keys[i].dead && rectsOverlap(this.keys[i].getBorder(), this.getPlayerBox())) {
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
        if (this.creditsTimer >= 114) {
            this.creditsTimer = 114;
            this.loadPhase = this.screenState == 1 ? 20 : 10;
        } else {
            if (!fastLoad) {
                // Normal speed is +2 per frame up to 84, taking 42 frames, then +2 only every
                // tenth frame up to 114. Fast load adds 10 per frame and finishes within 12 calls.
                if (this.creditsTimer >= 84) {
                    if (this.commandSelected++ % 10 == 0) {
                        this.creditsTimer += 2;
                    }
                } else {
                    this.creditsTimer += 2;
                }
            } else {
                this.creditsTimer += 10;
                if (this.creditsTimer >= 114) {
                    this.creditsTimer = 114;
                }
            }
        }
        blinkRate = this.creditsTimer / 10;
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
        // key name looked up from PlayerActor.pendingScript[4].
        g.drawImage(this.bgImages[0], this.screenWidth / 2, this.screenHeight / 2 - 40 - padY, 17);
        g.setColor(16777215);
        g.drawString("请按" + EffectsRenderer.keyNames[PlayerActor.pendingScript[4]] + "键", this.screenWidth / 2, this.screenHeight / 2 + 8 - 40 - padY, 17);
    }

    /**
     * Draws the current screen, chosen by the screen state and, while playing, by the play state.
     */
    public final void render(Graphics graphics) {
        try {
            // Every screen is drawn with the shared font, and that font is also what sizes the
            // soft-key labels below.
            graphics.setFont(font);
            switch (this.screenState) {
                case 0:
                    this.paintLogo(graphics);
                    return;
                case 1:
                    this.paintOverlay(graphics);
                    return;
                case 2:
                    this.paintMainMenu(graphics);
                    return;
                case 3:
                    // Screen 3 shows one of two pages, chosen by altPage.
                    if (!this.altPage) {
                        this.paintPage(graphics);
                        return;
                    }
                    this.paintAltPage(graphics);
                    return;
                case 4:
                    this.paintAbout(graphics);
                    return;
                case 5:
                    graphics.setColor(4274261);
                    graphics.fillRect(0, 0, 240, 320);
                    EffectsRenderer.resetClip(graphics);
                    this.paintStageSelect(graphics);
                    return;
                case 6:
                    this.paintListPage(graphics, Assets.listPages);
                    return;
                case 7:
                    this.paintTextPage(graphics, Assets.textPages);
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
                    switch (this.playState) {
                        case 0:
                        case 3:
                        case 4:
                        case 5:
                        case 8:
                        case 9:
                            this.paintWorld(graphics);
                            this.paintKeyHint(graphics);
                            return;
                        case 1:
                            this.paintPauseMenu(graphics);
                            return;
                        case 2:
                            this.paintItemMenu(graphics);
                            return;
                        case 7:
                            this.paintGameOver(graphics);
                            return;
                        case 10:
                            this.paintShop(graphics);
                            return;
                        case 11:
                            this.paintStageClear(graphics);
                            return;
                        case 14:
                            this.paintWorld(graphics);
                            this.currentBattle.draw(graphics);
                            return;
                        case 16:
                            this.paintDialog(graphics);
                            return;
                        case 18:
                            this.currentMenu.drawBase(graphics);
                            return;
                        case 20:
                            this.paintWorld(graphics);
                            this.currentMenu.drawOverlay(graphics);
                            return;
                        case 21:
                            this.paintWorld(graphics);
                            this.currentMenu.drawPanel(graphics);
                            return;
                        case 23:
                            this.paintWorld(graphics);
                            this.currentMenu.drawResult(graphics);
                            return;
                        case 24:
                            this.paintWorld(graphics);
                            this.currentMenu.drawMessage(graphics, dialogLabels[7]);
                            return;
                        case 25:
                            this.paintWorld(graphics);
                            this.currentMenu.drawMessage(graphics, dialogLabels[6]);
                            return;
                        case 26:
                            this.currentMenu.drawSummary(graphics);
                            return;
                        case 27:
                            this.currentMenu.drawDetails(graphics);
                            return;
                        case 28:
                            this.paintTutorial(graphics);
                            return;
                        default:
                            return;
                    }
                case 15:
                    this.paintPauseScreen(graphics);
                    return;
                case 16:
                    this.paintRanking(graphics);
                    return;
                case 18:
                    this.paintSettings(graphics);
                    return;
                case 19:
                    this.paintCredits(graphics);
                    return;
                case 20:
                    graphics.drawImage(Assets.panels[3], 0, 0, 20);
                    graphics.setColor(16777215);
                    graphics.drawString("\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f", 120, 57, 17);
                    graphics.drawString("\u9891\u9053\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", 120, 77, 17);
                    graphics.drawString("\u786e\u5b9a", 10, 300, 20);
                    graphics.drawString("\u8fd4\u56de", 240 - font.stringWidth("\u738b") * 2 - 10, 300, 20);
                    return;
                case 21:
                    graphics.drawImage(Assets.panels[3], 0, 0, 20);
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
            System.out.println("paint error " + ex + " state = " + this.screenState + ",gameState = " + this.playState);
            return;
        }
    }

    public final void paint(Graphics var1) {
        this.render(var1);
    }

    private void paintKeyHint(Graphics g) {
        // The hint is drawn only when script entry 0 is 108 and entry 1 is nonzero.
        if (PlayerActor.pendingScript != null && PlayerActor.pendingScript[0] == 108 && PlayerActor.pendingScript[1] != 0) {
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
            this.pets[0].roleId = 20;
            this.pets[1].roleId = 21;
            this.pets[2].roleId = 22;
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
            // The sprite ids do not follow slot order: pet 0 loads 19, pet 1 loads 18 and pet 2
            // loads 20.
            this.pets[0].loadSprite(19);
            this.pets[1].loadSprite(18);
            this.pets[2].loadSprite(20);
            return;
        } catch (Exception ex) {
            System.out.println("initsssssssssssCgPlayer ex =" + ex + "  debug = " + currentMove);
            return;
        }
    }

}
