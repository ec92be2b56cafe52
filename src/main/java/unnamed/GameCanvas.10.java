/*
 * Runs the game canvas for this MIDlet: a fixed-rate loop on its own thread reads input, updates
 * the world and repaints, and a set of collision helpers lets actors, bullets and triggers act on
 * each other. Most helpers take a four-int box and test it with Sprite.rectsOverlap against the
 * actors, enemies, npcs, bDoors, doors or effects pools, then hit, open, move or retarget whatever
 * overlaps. They share mutable state: the static gameState, progress and slotStates, plus
 * per-instance counters and flags such as delayCounter, inputLocked2, jump and attackDirection.
 * The map arrays (eventIds, mapLayer, mapCols, mapRows) must be loaded before tileAt is called.
 */
package unnamed;

import act_02.Twin;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Nine slots that all start at -1; checkZone sets slot 0 to 1 when its zone condition is met.
     */
    public static byte[] slotStates = {-1,-1,-1,-1,-1,-1,-1,-1,-1};
    public static int global_i = 0, cursorX2;
    public static int cursorY2;
    /**
     * Box, x and bottom y of the last object toggled by triggerEvent cases 0 and 1.
     */
    private int[] hitBox2 = new int[4];
    private int platform2X;
    private int platform2Y;
    public int tick;
    /**
     * Starts true so run performs one full frame even when animating is false; run clears it after
     * that frame.
     */
    private boolean flag = true;
    public boolean animating = true;
    private boolean _status = false;
    public byte armIndex;
    public short mapRows, mapCols;
    public short[] heightsTable, eventIds;
    public byte[] mapLayer;
    private byte dialogId;
    public byte[] TilesTableD = new byte[4];
    public byte armorId = -1;
    /**
     * Shared by every instance and read by almost every helper; checkZone and checkTriggers can
     * overwrite it.
     */
    public static byte gameState;
    public byte lastActionC = -1;
    public boolean inZone, inputLocked2;
    public short screenWidth;
    public Actor[] actors;
    public Actor player;
    public PlayerActor hero;
    public Enemy[] enemies;
    public DemoNpc[] npcs;
    public Effects[] effects = new Effects[20];
    public GameLoader jScr;
    public Bullet[] bullets = new Bullet[40];
    public MovingSprite[] mplatforms, doors;
    public Monster[] bDoors;
    public Effect[] effects2 = new Effect[20];
    public Effect[] _bullets;
    public Image[] images = new Image[18];
    public static byte[] progress;
    public int attackDirection;
    /**
     * Counts hits on switch objects in checkSwitches and resets after every third hit. One counter
     * serves all switches, so hits on different switches add up together.
     */
    public int delayCounter;
    /**
     * When set, tryHitEnemy with type 2 uses it up on the first enemy it hurts, so each jump deals
     * that damage once.
     */
    public boolean jump;

    /**
     * Returns true only when gameState equals one of the seven values listed below. drawBlood and
     * other callers use it to decide whether to act.
     */
    public static final boolean isDebugMode() {
        byte[] debugModes = {5, 12, 16, 20, 24, 28, 31};
        for (int i = 0; i < debugModes.length; i++) {
            if (debugModes[i] == gameState) {
                return true;
            }
        }
        return false;
    }

    // draws a vertical bar for the first health entry of each enemy actor
    private void drawBlood(Graphics graphics) {
        int debug = 0;
        try {
            debug = 1;
            if (isDebugMode()) {
                for (int i = 0; i < this.actors.length - 1; i++) {
                    if (this.actors[i] instanceof Enemy && this.actors[i].health[0].current > 0) {
                        Painter.prepare(graphics);
                        debug = 2;
                        // In state 23 the method stops at the second actor, so no bar is drawn for
                        // index 1 or for any later index.
                        if (gameState == 23 && i == 1) {
                            return;
                        }
                        graphics.drawRegion(this.images[15], 10, 0, 16, 180, 0, 224, 64 + i * 30, 20);
                        debug = 3;
                        graphics.drawRegion(this.images[15], 0, 0, 10, this.actors[i].health[0].current * 144 / this.actors[i].health[0].max, 0, 227,
                                81 + i * 30 + 144 - this.actors[i].health[0].current * 144 / this.actors[i].health[0].max, 20);
                    }
                }
            }
        } catch (Exception exception) {
            // The debug value names the last step reached before the exception: 1 is the loop, 2
            // is after prepare, 3 is after the frame draw.
            System.out.println(new StringBuffer("drawBlood error  ").append(exception).append(",debug ").append(debug).toString());
        }
    }

    /**
     * Integer division truncates toward zero, so negative inputs get one subtracted. For example
     * 40 gives 2 and -5 gives 0 - 1 = -1.
     */
    public final int getItemCost(int paramInt) {
        if (paramInt < 0) {
            return paramInt / 16 - 1;
        }
        return paramInt / 16;
    }

    /**
     * Same arithmetic as getItemCost: 33 gives 2, and -20 gives -1 - 1 = -2.
     */
    public final int getCooldown(int paramInt) {
        if (paramInt < 0) {
            return paramInt / 16 - 1;
        }
        return paramInt / 16;
    }

    public final int absolute(int paramInt) {
        return Math.abs(paramInt);
    }

    /**
     * Cell lookup by column paramInt1 and row paramInt2. A negative row returns 1000 except in
     * state 44. Other out-of-range cells return 0. Otherwise the cell's eventIds entry s, sign
     * ignored, selects the odd entry mapLayer[(|s|-1)*2+1]. For example, with mapCols 10, cell
     * (3,2) reads eventIds[23]; if that holds -4, the result is mapLayer[7].
     */
    public final int tileAt(int paramInt1, int paramInt2) {
        if (gameState != 44 && paramInt2 < 0) {
            return 1000;
        } else if (paramInt1 < 0 || paramInt1 >= this.mapCols || paramInt2 < 0 || paramInt2 >= this.mapRows) {
            return 0; // Return default tile if out of bounds
        } else {
            short s = this.eventIds[paramInt2 * this.mapCols + paramInt1];
            return this.mapLayer[(absolute(s) - 1) * 2 + 1];
        }
    }

    /**
     * Checks every overlapping, targetable, interruptible Enemy in actors, then in enemies, and
     * calls performAttack on each one rather than only the first. Any hit sets player.hit and
     * makes the result true. The enemies pool is only scanned when GameLoader.trackHeights is
     * non-null. An exception logs the step reached and returns false.
     */
    public final boolean attackEnemy(int[] paramArrayOfInt) {
        boolean bool;
        int i = 0;
        try {
            i = 1;
            i = 3;
            bool = false;
            i = 4;
            if (this.actors != null) {
                for (int j = 0; j < this.actors.length; j++) {
                    if (this.actors[j] != null && Sprite.rectsOverlap(this.actors[j].getBox(true), paramArrayOfInt) &&
                            this.actors[j] instanceof Enemy && this.actors[j].targetable && ((Enemy) this.actors[j]).isInterruptible()) {
                        bool = true;
                        this.player.hit = true;
                        ((Enemy) this.actors[j]).performAttack();
                    }
                }
            }
            if (GameLoader.trackHeights != null && this.enemies != null) {
                for (int j = 0; j < this.enemies.length; j++) {
                    if (this.enemies[j] != null && this.enemies[j].targetable && Sprite.rectsOverlap(this.enemies[j].getBox(true), paramArrayOfInt) &&
                            this.enemies[j].isInterruptible()) {
                        bool = true;
                        this.player.hit = true;
                        this.enemies[j].performAttack();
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
    public final void pushHero(int[] paramArrayOfInt, int paramInt) {
        if (this.player.isHittable() && Sprite.rectsOverlap(this.player.getBox(true), paramArrayOfInt)) {
            this.hero.applyHit(paramInt);
        }
    }

    /**
     * Only runs in game states 0 and 2. It damages every overlapping npc whose mode is not 3, so
     * npcs in mode 3 take no damage.
     */
    public final void triggerTraps(int[] paramArrayOfInt, int paramInt) {
        if (this.npcs != null && (gameState == 0 || gameState == 2)) {
            for (int i = 0; i < this.npcs.length; i++) {
                if (this.npcs[i].mode != 3 && Sprite.rectsOverlap(this.npcs[i].getBox(true), paramArrayOfInt)) {
                    this.npcs[i].damage(paramInt);
                }
            }
        }
    }

    public final void interactPlayer(int[] paramArrayOfInt) {
        // ⭐️ check if player's hitbox overlaps argument rect and the player is currently hittable
        if (this.player.isHittable() && Sprite.rectsOverlap(this.player.getBox(true), paramArrayOfInt)) {
            // Action 26 is forced on the player when the given box touches them.
            this.player.setAction((byte) 26);
        }
    }

    /**
     * Runs changeStateWith with paramByte2 for both arguments before starting task paramByte1 on
     * jScr, then stores paramByte1 in dialogId.
     */
    public final void changeStage(byte paramByte1, byte paramByte2) {
        changeStateWith(paramByte2, paramByte2);
        this.jScr.startTask(paramByte1);
        this.dialogId = paramByte1;

    }

    /**
     * Only acts while armIndex is 0 or 4. Each row of GameLoader.cellMapD holds a box in columns
     * 0-3 and target values in columns 4 and 5. The first overlapping row decides the outcome and
     * ends the method. Each row checked before it, which did not overlap, clears inZone.
     */
    public final void checkZone(int[] paramArrayOfInt) {
        if (this.armIndex == 0 || this.armIndex == 4) {
            if (GameLoader.cellMapD != null) {
                for (int i = 0; i < GameLoader.cellMapD.length; i++) {
                    // A fresh four-int box is built per row, because rectsOverlap takes an int[4]
                    // and the row has extra columns.
                    int[] arrayOfInt = new int[4];
                    for (int j = 0; j < 4; j++) {
                        arrayOfInt[j] = GameLoader.cellMapD[i][j];
                    }
                    if (Sprite.rectsOverlap(paramArrayOfInt, arrayOfInt)) {
                        if (gameState == 0) {
                            if (progress[1] == 2) {
                                this.inZone = true;
                                // cursorX2 is static, so this check reads the shared value even
                                // though it is accessed through this.
                                if (this.cursorX2 == 16) {
                                    slotStates[0] = 1;
                                    changeScene((byte) 18);
                                    progress[2] = 2;
                                }
                            }
                        } else {
                            // In state 5, unless global_i is 1, the zone sends play back to state
                            // 0 and stage 15 rather than applying the row's values.
                            if (gameState == 5 && global_i != 1) {
                                gameState = 0;
                                changeStage((byte) 0, (byte) 15);
                            } else {
                                // gameState and armorId both take column 4 of the row, and
                                // lastActionC takes column 5. The player's target is dropped so it
                                // does not carry over into the new state.
                                gameState = this.armorId = (byte) GameLoader.cellMapD[i][4];
                                this.lastActionC = (byte) GameLoader.cellMapD[i][5];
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

    public final void checkTriggers(int[] paramArrayOfInt) {
        // ⭐️ handles contact between the given box and every active trigger object,
        // ⭐️ depending on the object's kind; also clears the player's target
        // ⭐️ when the player no longer touches it
        if (this.bDoors != null) {
            // Every bDoors entry is dereferenced without a null check, so a non-null bDoors array
            // must be filled in full.
            for (int i = 0; i < this.bDoors.length; i++) {
                if (this.bDoors[i].isActive()) {
                    if (Sprite.rectsOverlap(this.bDoors[i].getBox(), paramArrayOfInt)) {
                        switch (this.bDoors[i].getKind()) {
                            case 7:
                                // Kind 7 only hurts when its param is non-zero and the player's
                                // statusFlag is 0.
                                if (this.bDoors[i].getParam() != 0 && this.player.statusFlag == 0) {
                                    this.hero.applyHit(this.bDoors[i].power);
                                }
                                break;
                            case 8:
                                // Kind 8 requires the object to touch the player's own box as well
                                // as the given box, and to have a target other than -1. It fires
                                // scene 14 only once, because it is marked open first.
                                if (Sprite.rectsOverlap(this.bDoors[i].getBox(), this.player.getBox(true)) &&
                                        this.bDoors[i].getTarget() != -1) {
                                    if (!this.bDoors[i].isOpen()) {
                                        this.bDoors[i].setOpen(true);
                                        changeScene((byte) 14);
                                    }
                                }
                                break;
                            case 9:
                                if (this.player.target == null) {
                                    this.player.target = this.bDoors[i];
                                }
                                // Kind 9 passes the object's bounds and param to player.setBox
                                // every frame of contact. The target is only taken if the player
                                // has none yet.
                                this.player.setBox(this.bDoors[i].getX(), this.bDoors[i].getY(), this.bDoors[i].getWidth(), this.bDoors[i].getHeight(), this.bDoors[i].getParam());
                                break;
                            case 10:
                            case 13:
                                break;
                            case 12:
                                if (this.hero.statusFlag == 0 && this.bDoors[i].getSubtype() != 12 &&
                                        this.bDoors[i].getSubtype() != 14) {
                                    this.hero.applyHit(this.bDoors[i].power);
                                } else if (!this.inputLocked2 && this.bDoors[i].getSubtype() == 12) {
                                    // The vertical offset comes from byteGridE, row pictureId,
                                    // column 1 + actionState*2. With getY 100 and an offset of
                                    // -20, action state 4 puts the hero at y 80, and states 5 and
                                    // 12 put it at 83. prevY is set too, so the move is not seen
                                    // as motion.
                                    byte b8 = GameLoader.byteGridE[this.player.pictureId][1 + (this.player.actionState << 1)];
                                    if (this.hero.actionState == 4) {
                                        this.hero.prevY = this.hero.worldY = this.bDoors[i].getY() + b8;
                                    } else if (this.hero.actionState == 5 || this.hero.actionState == 12) {
                                        this.hero.prevY = this.hero.worldY = this.bDoors[i].getY() + b8 + 3;
                                    }
                                    // Input is locked in the states listed here, which include 21,
                                    // although the snap above only happens for 4, 5 and 12.
                                    if (this.hero.actionState == 4 || this.hero.actionState == 5 || this.hero.actionState == 12 || this.hero.actionState == 21) {
                                        this.inputLocked2 = true;
                                    }
                                } else if (this.bDoors[i].getSubtype() == 14) {
                                    gameState = 0;
                                    changeStage((byte) 0, (byte) 15);
                                }
                                break;
                            case 14: {

                                // Facing direction 1 targets this object. Direction 0 targets the
                                // previous entry in bDoors, and at index 0 there is none.
                                if (this.player.direction == 1) {
                                    if (this.player.target == null) {
                                        this.player.target = this.bDoors[i];
                                    }
                                } else if (this.player.direction == 0) {
                                    if (i > 0) {
                                        this.player.target = this.bDoors[i - 1];
                                    }
                                }
                                // State 0 uses checkBox and any other state uses checkBoxAlt with
                                // the same bounds.
                                if (gameState == 0) {
                                    this.player.checkBox(this.bDoors[i].getX(), this.bDoors[i].getY(), this.bDoors[i].getWidth(), this.bDoors[i].getHeight(), this.bDoors[i].getParam());
                                } else {
                                    this.player.checkBoxAlt(this.bDoors[i].getX(), this.bDoors[i].getY(), this.bDoors[i].getWidth(), this.bDoors[i].getHeight(), this.bDoors[i].getParam());
                                }
                                if (this.player.statusFlag == 0) {
                                    this.hero.applyHit(this.bDoors[i].power);
                                }
                            }
                            break;
                            case 15: {
                                this.player.target = this.bDoors[i];
                                // Kind 15 picks one of four attackDirection cases. When param is
                                // at least 45 it picks 2 or 3 from facing 0; otherwise it picks 0
                                // or 1 from facing 1. Each case sets the hero's y from its
                                // horizontal distance to one edge of the object, rising or falling
                                // one pixel per pixel.
                                if (this.bDoors[i].getParam() >= 45) {
                                    if (this.hero.getFacing((byte) 0) == 0) {
                                        this.attackDirection = 2;
                                    } else {
                                        this.attackDirection = 3;
                                    }
                                } else if (this.hero.getFacing((byte) 0) == 1) {
                                    this.attackDirection = 0;
                                } else {
                                    this.attackDirection = 1;
                                }
                                byte b5 = GameLoader.byteGridE[this.player.pictureId][1 + (this.player.actionState << 1)];
                                switch (this.attackDirection) {
                                    case 0: {
                                        // Case 0 example: an object at x 50, y 100 with the hero
                                        // at worldX 60 and offset -10 gives y = 100 + 10 - 10 =
                                        // 100.
                                        int i2 = this.hero.worldX - this.bDoors[i].getX();
                                        this.hero.y = this.hero.worldY = this.bDoors[i].getY() + i2 + b5;
                                    }
                                    break;
                                    case 1: {
                                        int i2 = this.bDoors[i].getX() + this.bDoors[i].getWidth() - this.hero.worldX;
                                        this.hero.y = this.hero.worldY = this.bDoors[i].getY() + this.bDoors[i].getHeight() - i2 + b5;
                                    }
                                    break;
                                    case 2: {
                                        int i2 = this.bDoors[i].getX() + this.bDoors[i].getWidth() - this.hero.worldX;
                                        this.hero.y = this.hero.worldY = this.bDoors[i].getY() + i2 + b5;
                                    }
                                    break;
                                    case 3: {
                                        int i2 = this.hero.worldX - this.bDoors[i].getX();
                                        this.hero.y = this.hero.worldY = this.bDoors[i].getY() + this.bDoors[i].getHeight() - i2 + b5;
                                    }
                                    break;
                                }
                                // Action 48 starts with velocity 8 only for attackDirection 0 and
                                // -8 for the other three. inputLocked2 stays set until other code
                                // clears it.
                                if (this.hero.actionState == 4 || this.hero.actionState == 5 || this.hero.actionState == 12 || this.hero.actionState == 1) {
                                    this.hero.setAction((byte) 48);
                                    this.hero.velX = this.attackDirection == 0 ? 8 : -8;
                                    this.inputLocked2 = true;
                                }
                            }
                            break;
                            case 17:
                                // Kind 17 needs hero.actionCode other than 1. When the hero is not
                                // stunned and is in state 4, 5 or 12, it snaps hero x to the
                                // object, stores the object's index in attachIndex, sets action 18
                                // and stops horizontal motion.
                                if (this.hero.actionCode != 1) {
                                    this.player.target = this.bDoors[i];
                                    if (!PlayerActor.stunned && (this.hero.actionState == 4 ||
                                            this.hero.actionState == 5 || this.hero.actionState == 12)) {
                                        this.hero.x = this.hero.worldX = this.bDoors[i].getX();
                                        this.hero.attachIndex = (byte) i;
                                        this.hero.setAction((byte) 18);
                                        this.hero.velX = 0;
                                        this.inputLocked2 = true;
                                    }
                                }
                                break;
                            default:
                                if (this.player.statusFlag == 0) {
                                    this.hero.applyHit(this.bDoors[i].power);
                                }
                                break;
                        }
                    } else if (this.player.target != null && this.player.target == this.bDoors[i]) {
                        this.player.target = null;
                    }
                }
            }
        }
    }

    public final void checkSwitches(int[] paramArrayOfInt) {
        int debug = 0;
        try {
            if (this.bDoors != null) {
                debug = 1;
                for (int i = 0; i < this.bDoors.length; i++) {
                    debug = 2;
                    if (this.bDoors[i].isActive()) {
                        debug = 3;
                        if (Sprite.rectsOverlap(this.bDoors[i].getBox(), paramArrayOfInt)) {
                            debug = 4;
                            boolean bool = false;
                            int k = 0;
                            // Only kinds 10 and 13 can open here. With actionCode 0 or 19, each
                            // call counts a hit, spawns an effect (skipped when param is 2) and
                            // sets a delay of 20. Other action codes open the object only when its
                            // switch kind is 3 and ammo can be spent.
                            if (this.bDoors[i].getKind() == 10 || this.bDoors[i].getKind() == 13) {
                                if (this.player.actionCode == 0 || this.player.actionCode == 19) {
                                    this.delayCounter++;
                                    if (this.bDoors[i].getParam() != 2) {
                                        Effects.spawn(this.bDoors[i].getX(), this.bDoors[i].getY() + this.bDoors[i].getHeight() / 4, 1, 15, 1, 0, 0, 3);
                                    }
                                    this.bDoors[i].setDelay(20);
                                    if (this.delayCounter == 3) { // ⭐️ every third hit raises the level by one
                                        int i1 = this.bDoors[i].getLevel();

                                        this.bDoors[i].setLevel(++i1);
                                        this.delayCounter = 0;
                                    }
                                    // The level cannot exceed 4. Three hits move it from 3 to 4,
                                    // and further hits keep it at 4.
                                    if (this.bDoors[i].getLevel() >= 4) {
                                        this.bDoors[i].setLevel(4);
                                    }
                                    bool = true;
                                } else {
                                    if (this.bDoors[i].getSwitchKind() == 3) {
                                        // Takes one unit of ammo[0] for the first bullet in
                                        // _bullets whose args[2] is 7, and marks the object used.
                                        // If no bullet matches, nothing is spent and bool stays
                                        // false.
                                        do {
                                            if (k >= this._bullets.length) break;
                                            if (this._bullets[k].args[2] == 7 && Effect.ammo[0] > 0) {
                                                Effect.ammo[0] -= 1;
                                                bool = true;
                                                this.bDoors[i].setUsed(true);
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
                                this.bDoors[i].setOpen(true);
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
     * marked used, when a bullet with args[2] of 7 exists. An opening can still happen when only
     * ammo[1] or ammo[2] is non-zero.
     */
    public final boolean isBufferReady(int[] paramArrayOfInt) {
        int i = 0;
        try {
            if (this.bDoors != null) {
                if (Effect.ammo[0] > 0 || Effect.ammo[1] > 0 || Effect.ammo[2] > 0) {
                    for (int j = 0; j < this.bDoors.length; j++) {
                        // ⭐️ skip inactive doors
                        if (!this.bDoors[j].isActive()) continue;
                        if (Sprite.rectsOverlap(this.bDoors[j].getBox(), paramArrayOfInt)) {
                            for (int k = 0; k < this._bullets.length; k++) {
                                if (this._bullets[k].args[2] == 7 && Effect.ammo[0] > 0) {
                                    Effect.ammo[0]--;
                                    this.bDoors[j].setUsed(true);
                                    break;
                                }
                            }
                            this.bDoors[j].setOpen(true);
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
    public final Sprite findItem(int[] paramArrayOfInt, Sprite[] paramArrayOfSprite) {
        // ⭐️ returns the first flagged sprite of the pool that overlaps paramArrayOfInt
        if (paramArrayOfSprite != null) {
            for (int i = 0; i < paramArrayOfSprite.length; i++) {
                if (paramArrayOfSprite[i] != null && paramArrayOfSprite[i].dead &&
                        Sprite.rectsOverlap(paramArrayOfInt, paramArrayOfSprite[i].getBorder())) {
                    return paramArrayOfSprite[i];
                }
            }
        }
        return null;
    }

    public final Effects findEffect(int[] paramArrayOfInt, int paramInt) {
        // ⭐️ returns the first active effect of kind paramInt that overlaps paramArrayOfInt, or null
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i] != null && this.effects[i].active && this.effects[i].kind == paramInt &&
                    Sprite.rectsOverlap(paramArrayOfInt, this.effects[i].getBox())) {
                return this.effects[i];
            }
        }
        return null;
    }

    /**
     * Only doors whose dead flag is set and whose border exists can match. The four border values
     * are passed to Sprite.overlaps separately, with the given box as the last argument.
     */
    public final MovingSprite findDoor(int[] paramArrayOfInt) {
        if (this.doors != null) {
            for (int i = 0; i < this.doors.length; i++) {
                if (this.doors[i] != null) {
                    int[] arrayOfInt = this.doors[i].getBorder();
                    if (arrayOfInt != null &&
                            this.doors[i].dead &&
                            Sprite.overlaps(arrayOfInt[0], arrayOfInt[1], arrayOfInt[2], arrayOfInt[3], paramArrayOfInt)) {
                        return this.doors[i];
                    }
                }
            }

        }
        return null;
    }

    /**
     * Does nothing while armIndex is 16 or when paramByte is -1. The Effect comes from findActor
     * on effects2. Kinds other than 1 spawn with last argument 1 and return at once; kind 1 spawns
     * with last argument 2.
     */
    public final void fireProjectile(int paramInt1, int paramInt2, byte paramByte) {
        if (this.armIndex == 16) {
            return;
        }
        if (paramByte != -1) {
            Effect localEffect;
            if ((localEffect = (Effect) findActor(this.effects2)) != null && paramByte != 1) {
                localEffect.spawn(paramInt1, paramInt2, paramByte, 1);
                return;
            }
            if (paramByte == 1) {
                localEffect.spawn(paramInt1, paramInt2, paramByte, 2);
            }
        }
    }

    public final void triggerEvent(int paramInt1, int paramInt2) {
        // A paramInt2 of -1 means no target index, and the whole call is ignored.
        if (paramInt2 != -1) {
            switch (paramInt1) {
                case 0: {
                    // Case 0 toggles the object's open flag and records its x, its bottom y and
                    // its box in platform2X, platform2Y and hitBox2.
                    this.bDoors[paramInt2].setOpen(!this.bDoors[paramInt2].isOpen());
                    this.platform2X = this.bDoors[paramInt2].getX();
                    this.platform2Y = this.bDoors[paramInt2].getY() + this.bDoors[paramInt2].getHeight();
                    this.hitBox2 = this.bDoors[paramInt2].getBox();
                    break;
                }
                case 1:
                    // Case 1 only changes done when it is already true, so done always ends up
                    // false.
                    if (this.doors[paramInt2].done) {
                        this.doors[paramInt2].done = this.doors[paramInt2].done == false;
                    }
                    this.platform2X = this.doors[paramInt2].x;
                    this.platform2Y = this.doors[paramInt2].y + this.doors[paramInt2].height;
                    this.hitBox2 = this.doors[paramInt2].getBorder();
                    break;
                case 2: {
                    // Case 2 reverses a moving platform. Direction 0 becomes 1, and any other
                    // value becomes 0.
                    this.mplatforms[paramInt2].direction = (byte) (this.mplatforms[paramInt2].direction == 0 ? 1 : 0);
                    break;
                }
                case 3:
                case 6:
                case 12:
                case 13:
                    System.out.println(new StringBuffer("           autoId  = ").append(paramInt2).toString()); // log
                    this.bDoors[paramInt2].setVisible(true);
                    break;
                case 5:
                    this.bDoors[paramInt2].setMode(5);
                    break;
                case 7:
                    this.bDoors[paramInt2].setMode(1);
                    break;
                case 8:
                    // Case 8 passes the object's current mode back to setMode.
                    this.bDoors[paramInt2].setMode(this.bDoors[paramInt2].getMode());
                    break;
                case 9: {
                    // ⭐️ paramInt2 holds the first index in its high bits and the last index in its low 4 bits
                    int i = paramInt2 >> 4;
                    // Example: paramInt2 0x25 (37) gives first index 2 and last index 5. Objects 2
                    // to 5 move down by 200, 300, 400 and 500, since each shift is its index times
                    // 100.
                    int i2 = paramInt2 & 0xf;
                    for (int j = i; j <= i2; j++) {
                        this.bDoors[j].setY(this.bDoors[j].getY() + j * 100);
                    }
                    break;
                }
                case 10:
                    // Case 10 steps the door's frame and wraps it between pathPoints[0] and
                    // pathPoints[1]. With {2, 5}, frame 5 goes back to 2, and frame 3 becomes 4.
                    if (this.doors[paramInt2].frame >= this.doors[paramInt2].pathPoints[1]) {
                        this.doors[paramInt2].frame = this.doors[paramInt2].pathPoints[0];
                        break;
                    }
                    this.doors[paramInt2].frame++;
                    break;
                case 11:
                    // Case 11 sets the extra flag only on index 5 in state 1; otherwise it just
                    // shows the object.
                    if (paramInt2 == 5 && gameState == 1) {
                        this.bDoors[paramInt2].setFlag(true);
                    }
                    this.bDoors[paramInt2].setVisible(true);
                    break;
            }
        }
    }

    /**
     * Returns true at the first overlapping targetable enemy, checking actors before enemies;
     * enemies is only searched when GameLoader.trackHeights is non-null. Types 0, 1 and 3 only
     * report the contact. Type 2 also spawns an effect and calls hurt(5, 4), but only while jump
     * is set.
     */
    public final boolean tryHitEnemy(int[] boxCollision, int type) {
        // ⭐️ Check if the given box intersects with an active, targetable enemy.
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null &&
                        Sprite.rectsOverlap(actors[i].getBox(true), boxCollision) &&
                        actors[i].targetable &&
                        actors[i] instanceof Enemy) {
                    switch (type) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            if (jump) {
                                Effects.spawn(actors[i].x, actors[i].y, 1, 19, 2, 0, actors[i].direction, 29);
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
        if (GameLoader.trackHeights != null && enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null &&
                        enemies[i].targetable &&
                        Sprite.rectsOverlap(enemies[i].getBox(true), boxCollision)) {
                    switch (type) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            if (jump) {
                                Effects.spawn(enemies[i].x, enemies[i].y, 1, 19, 2, 0, enemies[i].direction, 29);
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
     * Clears the dead flag on all 40 bullet slots. Every slot must already hold a Bullet, since
     * none is checked for null.
     */
    public final void clearHitFlags() {
        for (int idx = 0; idx < bullets.length; idx++) {
            bullets[idx].dead = false;
        }
    }

    /**
     * Each pass targets 50 ms. If input, update and paint took 30 ms, the thread sleeps 20 ms; if
     * they took 60 ms, it sleeps 1 ms. After the first frame, work is only done while animating is
     * true, but the loop keeps timing either way.
     */
    public final void run() {
        long t0 = 0L;
        long t1;
        int wait = 50;
        try {
            while (!_status) {
                t0 = System.currentTimeMillis();
                if (flag || animating) {
                    handleInput();
                    updateGame();
                    repaint();
                    // serviceRepaints blocks until paint has run, so the next update cannot
                    // overlap the current frame's drawing.
                    serviceRepaints();
                    Thread.yield();
                    flag = false;
                }
                if ((t1 = System.currentTimeMillis() - t0) < (long) wait) {
                    Thread.sleep((long) wait - t1);
                } else {
                    Thread.sleep(1L);
                }
            }
        } catch (InterruptedException e) {
            System.out.println(new StringBuffer("run error = ").append(e).toString());
        }
        // Reached when _status becomes true or after an interrupt is logged; either way the MIDlet
        // is destroyed unconditionally.
        Twin.instance.destroyApp(true);
    }


}
