/*
 * Runs the player character for one game update. update runs the scene triggers, then advances the
 * action state machine, predicts the next position from velocity, and handles pickups, hazards,
 * platforms and zones. It then resolves that prediction against tiles, ticks the no-damage timer
 * and the special charges, and checks for a fall off the map. Most action changes go through
 * setAction, which sets the starting velocity for an action, recomputes the form and loads the
 * animation row; key handlers, collision checks, animation ends and scripts all call it. Scripted
 * scenes drive the same actor with nextDemoAction, which loads one command, and
 * isDemoActionFinished, which is polled until that command ends. Much state is static, such as the
 * pending follow-up flags, charge slots, upgrade levels and statTable, so every instance shares
 * it, and the constructor resets part of it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerActor
extends Actor {

    /**
     * The tiled platform the actor is holding, or null when free. attachTo and releaseAttachment
     * set and clear it together with the platform's back link. checkAttachment releases it once
     * the body rectangle stops overlapping the platform border.
     */
    private MovingSprite linkedObject = null;
    /**
     * Companion sprite that follows the actor's life cycle. handleRespawn hides it with the actor,
     * revive may place it again through setGhostPosition, and draw paints it first in gameState 0
     * outside screen mode 15. flushBloodEffect drains its hpEffectPending[0] flag.
     */
    public PlayerSprite ghost;
    public PlayerSprite mirror = new PlayerSprite();
    public byte followUpWindow = 20;
    public byte airAttackCount = 0;
    private byte maxAirAttacks = 3;
    /**
     * Static, so every PlayerActor shares it. Holding key 2 while standing over a tile of type 5
     * sets it to 1 and starts a fall, and revive clears it.
     */
    public static int dropThroughTicks = 0;
    /**
     * Chooses the action that follows action 24 when its animation ends: 0 gives 5, 1 gives 4 and
     * 2 gives 12, and any other value leaves action 24 looping. The side-jump keys set 1 and a
     * bounce platform sets 2.
     */
    private byte jumpKind;
    private byte frameHoldCount = 1;
    /**
     * Only checkScene reads it here. While it is false, reaching x 200 in gameState 5 locks the
     * zone again on every update.
     */
    public boolean bossBeaten;
    /**
     * Static but written through this in command 111, so all PlayerActor instances share one phase
     * value. isDemoActionFinished branches on it when polling command 111.
     */
    public static byte demoPhase;
    /**
     * Limit for the kind-17 trap the actor hangs on. Climbing in action 18 raises the trap's
     * actionState by one per call until it equals ladderSteps + 1 (5 by default) or 6.
     */
    public byte ladderSteps = 4;
    /**
     * The form setAction restores whenever the actor is not underwater and gameState is not 2. The
     * form-19 upgrade rule can still override it.
     */
    public byte landForm = 0;
    /**
     * Selects the water forms in setAction: 18 in gameState 4 outside screen modes 15 and 1,
     * otherwise 1. revive clears it.
     */
    public boolean underwater;
    public static boolean regrabBlocked;
    public static int regrabDelay = 4;
    private static boolean chainQueued = false;
    /**
     * While set, both key handlers return at once and checkOtherObjects stops right after the
     * ground update, so no pickups, hazards or platforms are processed. revive clears it.
     */
    public static boolean paused = false;
    /**
     * setAction raises the four pending flags for actions 8, 9, 10 and 52, unless the form at
     * entry is 1. Key 16 in actions 0 and 1 consumes them in the order A, B, C, D to start 9, 10,
     * 52 or 53.
     */
    public static boolean pendingSpecialA = false;
    public static boolean pendingSpecialB = false;
    public static boolean pendingSpecialC = false;
    public static boolean pendingSpecialD = false;
    /**
     * The command stored by opcode 108. isDemoActionFinished compares its element 1 with
     * GameCanvas.rawKey and sets this back to null on a match; case 108 reads it on every poll, so
     * it must be set before that case runs.
     */
    public static short[] keyWaitCommand;
    /**
     * Every constructor call writes 78 here.
     */
    public static short hpBarLength;
    /**
     * Entries read here: 0 and 1 for the wrapping counters actionTimers[5] and [6], and 5 for
     * noDamageTimer.
     */
    public static final short[] timerLimits = {4, 4, 3, 6, 20, 30, 200};
    /**
     * Experience needed per level. checkGoodsEffects indexes it by stat 7 and compares the entry
     * with stat 5. With ten entries, stat 7 must stay between 0 and 9; otherwise the lookup throws
     * and the catch there swallows the exception.
     */
    public static final short[] levelThresholds = {0, 200, 500, 1400, 2500, 3700, 5000, 6500, 8000, 9999};
    /**
     * Shared counters. Index 0 counts jump presses in action 5 and picks the jump velocity of
     * action 4. Index 3 is cleared by revive. Index 4 counts down by one per update and is zeroed
     * by weapon pickups. Indices 5 and 6 wrap while the actor is idle.
     */
    public static short[] actionTimers = new short[7];
    /**
     * Flat attack bonus per attack id, read by getAttackPower. The constructor replaces the whole
     * array with 5, 20, 30.
     */
    public static byte[] attackBonuses = {5, 20, 30};
    public static byte[] equipDefense = {5};
    public static short[] armRates = {100, 200, 300};
    public static short[] equipRates = {200};
    /**
     * Upgrade level per arm, read with UpgradeScene.armIndex in setAction. A level above 1 turns
     * ordinary land forms into 19, and the constructor resets all three to 1.
     */
    public static byte[] upgradeLevels = new byte[3];
    public static byte[] reloadStates = new byte[3];
    public static byte[] ammoCounts = new byte[3];
    public static short spawnOffset;
    /**
     * Ammunition per projectile type. A pickup of a different type than lastProjectile zeroes that
     * type's total before adding its increment. The total is a byte, so it wraps past 127: seven
     * pickups of 20 give 140, stored as -116.
     */
    public static byte[] ammoTotals = new byte[3];
    public static byte[] ammoIncrements = {20, 10, 30};
    /**
     * Shot speed per projectile type, passed through speedFor in shootProjectile.
     */
    public static final byte[] projectileSpeeds = {3, 15, 10};
    /**
     * Charge machine per special slot. A slot in state 1 counts rechargeTicks up to
     * rechargeLimits, then gains one charge and starts counting again. When charges reach
     * chargeCap minus getChargeCap, the slot switches to state 2 and stops; resetWeapon puts it
     * back to 0 in state 1.
     */
    public static short[] rechargeTicks = new short[5];
    public static short[] rechargeLimits = {10, 20, 10, 8, 1};
    public static byte[] rechargeStates = new byte[5];
    public static byte[] charges = new byte[5];
    /**
     * Charge ceiling before the per-slot cap is subtracted. With statTable[1][1] at 1, slot 3 is
     * full at 20 - 1 = 19.
     */
    public static byte chargeCap = 20;
    /**
     * Projectile type 0 to 2 chosen by the last weapon pickup (kinds 9 to 11 minus 9), or -1
     * before any pickup. shootProjectile fires only for 0, 1 and 2.
     */
    public static byte currentProjectile = -1;
    /**
     * Type of the previous weapon pickup. checkGoods compares it with the new type to decide
     * whether the total starts again from 0.
     */
    public static byte lastProjectile = -1;
    public static boolean ticketNotice;
    public static boolean pearlNotice;
    public static int[] hitboxOffsets = {-40, -5, 80, 10};
    /**
     * Vertical speed of scripted falls. Command 11 seeds it from computeJump with gravity 4.
     * Commands 11 and 35 then add gravity on each poll until y reaches 448 while falling, when it
     * returns to 0.
     */
    public static int fallSpeed = 0;
    /**
     * Sideways drift of scripted falls, applied as -speedFor(fallDriftSpeed). It is taken from
     * element 3 of the command whenever the command has more than one element.
     */
    public static int fallDriftSpeed = 0;
    /**
     * Set to true by checkMount when the actor boards a free seat of a mount prop.
     */
    public static boolean mounted;
    public static int mountedTicks;
    public int jumpHoldCount;
    public boolean floatyJump;
    public static boolean portalHint = false;
    /**
     * Current half-width of the airborne shadow. renderShadow steps it by one per draw and holds
     * it between 10 and half the shadow span.
     */
    public int shadowHalfWidth;
    /**
     * Static ground line for the shadow. updateGroundState copies the snapped ground y here, so
     * the shadow stays on the floor while the actor is in the air.
     */
    public static int shadowY;
    /**
     * Animation id looked up in GameLoader.formActionAnims by setAction. updateAction also prints
     * it when it fails.
     */
    public short actionIndex = 0;
    public int slot;
    /**
     * Set, revive puts the ghost back beside the actor.
     */
    public boolean ghostOnRevive;
    /**
     * Holds frameTick for one extra update; see advanceFrameTick.
     */
    public boolean frameDelayed;
    /**
     * While walking in form 18: -1 when no vertical key is held, then counts vertical and
     * horizontal key updates.
     */
    public int verticalKeyTicks;
    public int horizontalKeyTicks;
    public int airSteerTicks;
    /**
     * Index in mapTraps of the kind-17 object the actor hangs on.
     */
    public byte attachIndex;
    public static byte selectedSlot = 0;
    /**
     * Rows 0 and 1 hold two values and row 2 holds four. getChargeCap, applyHit and getAttackPower
     * read fixed positions in them.
     * Row 1 holds the charge caps of the charged specials, '#' (slot 4) and '*' (slot 3). Nothing
     * but a loaded save writes them, so both start at 1: usable once charged.
     */
    public static byte[][] statTable = {{1, 0}, {1, 1}, {0, 0, 0, 0}};

    /**
     * Sets up the per-instance stats and ghost, but also resets static tables shared by the whole
     * game. Creating another PlayerActor therefore sets upgrade levels back to 1, restores
     * attackBonuses and puts every recharge slot back into counting.
     */
    public PlayerActor() {
        this.slot = 0;
        this.pictureId = 0;
        this.form = 0;
        this.score = 0;
        hpBarLength = 78;
        this.ghostOnRevive = false;
        // One Stat per entry of Actor.statDefs, so the stats array must be at least that long.
        for (int idx = 0; idx < Actor.statDefs.length; ++idx) {
            this.stats[idx] = new Stat();
        }
        this.initDefaults();
        attackBonuses = new byte[]{5, 20, 30};
        for (int idx = 0; idx < upgradeLevels.length; ++idx) {
            upgradeLevels[idx] = 1;
        }
        for (int idx = 0; idx < ammoCounts.length; ++idx) {
            ammoCounts[idx] = 1;
        }
        for (int idx = 0; idx < reloadStates.length; ++idx) {
            reloadStates[idx] = 1;
        }
        // State 1 resumes counting from whatever rechargeTicks and charges already hold; only
        // resetWeapon clears those two.
        for (int idx = 0; idx < rechargeStates.length; ++idx) {
            rechargeStates[idx] = 1;
        }
        this.ghost = new PlayerSprite();
    }

    /**
     * Position triggers: in gameState 3 on stage 1, x past 480 (only at y 288) and x past 1300 set
     * lastAction. In gameState 5, passing x 200 while not bossBeaten sets focus and camera and ends
     * the game.
     */
    public final void checkScene() {
        switch (GameCanvas.gameState) {
            case 3: {
                // The first trigger needs y of exactly 288, so it fires only while the actor
                // stands on that line. Past x 1300 both conditions can hold in one update, and the
                // later write of 23 wins.
                if (this.x > 480 && this.y == 288 && GameCanvas.chapterIndex == 1) {
                    Sprite.game.lastAction = 22;
                }
                if (this.x > 1300 && GameCanvas.chapterIndex == 1) {
                    Sprite.game.lastAction = 23;
                }
                break;
            }
            case 5: {
                if (this.x >= 200 && !this.bossBeaten) {
                    // clampPosition uses these bounds to keep x between 120 and 360, each inset by
                    // the body width. revive sets both back to -1 and releases the camera.
                    GameCanvas.zoneLeftBound = 120;
                    GameCanvas.zoneRightBound = 360;
                    Sprite.game.cameraX = 120;
                    GameCanvas.cameraHeld = true;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    public final void update() {
        // debugStep records the last stage reached, so the catch can print where the update
        // failed. An exception skips every stage after that point for this update.
        int debugStep = 0;
        try {
            debugStep = 2;
            // Order matters here. checkOtherObjects predicts worldX and worldY from the velocity
            // that updateAction and the key handlers left. resolveMovement later corrects that
            // prediction against tiles and commits it.
            this.checkScene();
            this.updateAction();
            debugStep = 3;
            this.checkOtherObjects();
            if (Sprite.game.playScene == 4 || Sprite.game.playScene == 16) {
                debugStep = 10;
                // Runs only in play scenes 4 and 16, after checkOtherObjects has already predicted
                // the position.
                this.tickScript();
                debugStep = 11;
            }
            debugStep = 4;
            this.resolveMovement();
            debugStep = 5;
            this.tickNoDamageTimer();
            debugStep = 6;
            this.rechargeWeapons();
            debugStep = 7;
            this.advanceFrameTick();
            debugStep = 8;
            this.checkDeath();
            // actionTimers[4] counts down to 0 and stays there: from 3 it reads 2, 1 and 0 on the
            // next three updates. A weapon pickup sets it straight to 0.
            if (actionTimers[4] == 0) {
                return;
            }
            actionTimers[4] -= (short) 1;
            if (actionTimers[4] > 0) {
                return;
            }
            actionTimers[4] = 0;
        } catch (Exception ex) {
            System.out.println("update error ex  " + ex + "debug = " + debugStep);
        }
    }

    /**
     * Wraps before reading, so a frameTick at or past the end starts the cycle again. With 4
     * frames and frameTick 4, it shows frameIndices[0] and leaves frameTick at 1.
     */
    public final void advanceFrame() {
        if (this.frameTick >= this.frameIndices.length) {
            this.frameTick = 0;
        }
        this.frameIndex = this.frameIndices[this.frameTick];
        ++this.frameTick;
    }

    /**
     * Each of the five slots in state 1 needs rechargeLimits + 1 updates per charge. Slot 0, with
     * limit 10, counts for 10 updates and gains its charge on the eleventh; slot 4, with limit 1,
     * gains one every second update.
     */
    private void rechargeWeapons() {
        for (int idx = 0; idx < rechargeStates.length; ++idx) {
            if (rechargeStates[idx] != 1) continue;
            if (rechargeTicks[idx] < rechargeLimits[idx]) {
                short[] tickSlots = rechargeTicks;
                int n = idx;
                tickSlots[n] = (short) (tickSlots[n] + 1);
                continue;
            }
            byte[] chargeSlots = charges;
            int n = idx;
            chargeSlots[n] = (byte) (chargeSlots[n] + 1);
            rechargeTicks[idx] = 0;
            // Stops once the charge reaches chargeCap - getChargeCap(idx) and clamps any
            // overshoot. A cap of 0 lets the slot fill to 20 and a cap of 1 to 19; state 2 then
            // ends the ticking.
            if (charges[idx] < chargeCap - PlayerActor.getChargeCap(idx)) continue;
            charges[idx] = (byte) (chargeCap - PlayerActor.getChargeCap(idx));
            rechargeStates[idx] = 2;
        }
    }

    /**
     * Empties a slot and sets it charging again. Specials 55 and 58 call it when they spend slot 3
     * or 4.
     */
    private void resetWeapon(int n) {
        rechargeTicks[n] = 0;
        charges[n] = 0;
        rechargeStates[n] = 1;
    }

    private void checkDeath() {
        // The death line is 48 px below the bottom of the map: with 20 rows of 16 px it lies at y
        // 368.
        if (this.y < Sprite.game.mapRows * 16 + 48) {
            return;
        }
        this.velY = 0;
        this.velX = 0;
        // Health is reduced by its own current value, which brings it to 0. An actor whose max
        // health is 0 or less is only stopped. This check repeats on every update below the line,
        // and handleRespawn's visible test keeps one fall from costing several lives.
        if (this.getStatMax(0) > 0) {
            this.addStat(0, -this.getStatValue(0));
            this.handleRespawn();
            System.out.println("=================ActorDead");
        }
    }

    /**
     * Acts once per death: hiding the actor makes later calls return early until revive shows it
     * again.
     */
    private void handleRespawn() {
        if (!this.visible) {
            return;
        }
        this.visible = false;
        this.ghost.visible = false;
        // Takes one from stat 2 and compares the value addStat returns. A result of 0 or below
        // queues event 15; anything above queues event 16.
        if (this.addStat(2, -1) <= 0) {
            EventHandler.enqueueEvent(15, 0, 0);
            return;
        }
        EventHandler.enqueueEvent(16, 0, 0);
    }

    /**
     * Restores the player after a lost life. It clears pause, input lock, focus limits (-1 means
     * none) and the game-over flag, adds max health, and sets noDamageTimer to 1, so damage is
     * ignored until tickNoDamageTimer returns it to 0.
     */
    public final void revive() {
        // n is the debug marker the catch prints.
        int n = 0;
        try {
            n = 2;
            this.visible = true;
            dropThroughTicks = 0;
            this.onPlatform = false;
            paused = false;
            Sprite.game.inputLocked = false;
            this.underwater = false;
            this.noDamageTimer = 1;
            GameCanvas.cameraHeld = false;
            GameCanvas.zoneRightBound = -1;
            GameCanvas.zoneLeftBound = -1;
            // Adds the whole max to health instead of setting health to the max.
            this.addStat(0, this.stats[0].max);
            actionTimers[3] = 0;
            // setAction(0) runs after underwater is cleared, so the form is recomputed from
            // landForm. It also zeroes velocity and the jump counter.
            this.setAction((byte) 0);
            // The ghost is placed after loadSavePointInfo runs, so it uses the position that call
            // leaves in x and y.
            Sprite.data.loadSavePointInfo(this);
            if (this.ghostOnRevive) {
                this.setGhostPosition(this.x, this.y);
            }
            Sprite.game.resetCamera();
            Sprite.game.resetFightState();
        } catch (Exception ex) {
            System.out.println("playerReive error ex=  " + ex + " debug = " + n);
        }
    }

    /**
     * A delayed frame holds frameTick for one extra update. frameHoldCount goes from 1 to 0 (hold),
     * then to -1, which advances the tick and resets the counter to 1.
     */
    public final void advanceFrameTick() {
        if (this.frameDelayed) {
            --this.frameHoldCount;
            if (this.frameHoldCount < 0) {
                this.frameDelayed = false;
                this.frameHoldCount = 1;
                ++this.frameTick;
                return;
            }
            return;
        }
        ++this.frameTick;
    }

    /**
     * noDamageTimer 0 means damage can land. Any other value counts up to timerLimits[5] (30) and
     * then returns to 0. Set to 1, it blocks hits for 29 updates, because checkEnemyAndItems
     * applies hits only while it is 0.
     */
    private void tickNoDamageTimer() {
        if (this.noDamageTimer == 0) {
            return;
        }
        ++this.noDamageTimer;
        if (this.noDamageTimer < (int) timerLimits[5]) {
            return;
        }
        this.noDamageTimer = 0;
    }

    /**
     * Sets the starting velocity for an action, then recomputes form (outside gameState 2) and
     * loads the animation row for that form and action, so action must be a valid column of
     * GameLoader.formActionAnims[form]. A form written directly before this call is replaced unless
     * gameState is 2.
     */
    public final void setAction(byte action) {
        // The velocity switch below tests this.form before the form is recomputed at the end, so
        // it uses the form of the previous action. A caller that changes underwater or landForm
        // gets the new velocity rules only from the next setAction.
        switch (action) {
            case 0: {
                if (this.form == 18) {
                    // In form 18 the idle actor keeps moving at the auto-scroll speed, except in
                    // play scene 4, where it stops.
                    if (Sprite.game.playScene != 4) {
                        this.velX = GameCanvas.autoScrollSpeed;
                    } else {
                        this.velX = 0;
                    }
                    this.velY = 0;
                } else {
                    this.velY = 0;
                    this.velX = 0;
                }
                this.floatyJump = false;
                Sprite.game.effectFlags[1] = 0;
                Sprite.game.effectFlags[0] = 0;
                // Zeroing actionTimers[0] makes the next jump a full computed jump and allows
                // action 5 again. airAttackCount is cleared along with it.
                actionTimers[0] = 0;
                this.airAttackCount = 0;
                break;
            }
            case 1: {
                // Run speed depends on the previous form: speedFor(13) in form 22, speedFor(10) in
                // form 18 and speedFor(6) otherwise.
                if (this.form != 18 && this.form != 22) {
                    this.velX = this.speedFor(6);
                    this.velY = 0;
                    break;
                }
                if (this.form == 22) {
                    this.velX = this.speedFor(13);
                    this.velY = 0;
                    break;
                }
                this.velX = this.speedFor(10);
                this.velY = 0;
                break;
            }
            case 3: {
                // A fall keeps a sideways speed of speedFor(3) only when the actor was already
                // moving sideways, and it starts velY at 1.
                if (this.velX != 0) {
                    this.velX = this.speedFor(3);
                } else {
                    this.velX = 0;
                }
                this.velY = 1;
                Sprite.game.resetFlashTick();
                break;
            }
            case 4: {
                // The first jump from rest uses computeJump with gravity 4 and height 60, or
                // height 80 in play scene 4 during gameState 4. With actionTimers[0] non-zero, it
                // uses a fixed -25 in play scene 4 and -12 elsewhere.
                if (actionTimers[0] == 0) {
                    this.velX = this.speedFor(6);
                    this.setGravity(4);
                    if (Sprite.game.playScene == 4 && GameCanvas.gameState == 4) {
                        this.velY = this.computeJump(this.getGravity(), 80);
                    } else {
                        this.velY = this.computeJump(this.getGravity(), 60);
                    }
                } else {
                    this.velX = this.speedFor(6);
                    if (Sprite.game.playScene == 4) {
                        this.velY = -25;
                    } else {
                        this.velY = -12;
                    }
                }
                Sprite.game.jump = false;
                break;
            }
            case 5: {
                // Each call raises actionTimers[0]. The call that makes it 1 starts the jump;
                // calls that make it 2 or more return at once and leave actionState, form and
                // animation as they were. A second jump therefore needs setAction(0) to zero the
                // counter first.
                if (++actionTimers[0] > 2) {
                    return;
                }
                if (actionTimers[0] == 2) {
                    return;
                }
                if (actionTimers[0] == 1) {
                    this.setGravity(4);
                    this.velY = this.computeJump(this.getGravity(), 60);
                } else {
                    this.velY = -8;
                }
                this.actionState = action;
                Sprite.game.jump = false;
                break;
            }
            case 6: {
                this.velX = this.speedFor(0);
                this.velY = 0;
                break;
            }
            case 7: {
                this.velX = this.speedFor(5);
                this.velY = 0;
                break;
            }
            case 8: {
                // Attack stages 8, 9, 10 and 52 stop the actor and raise the matching pending
                // flag, unless the form before this call is 1.
                this.velY = 0;
                this.velX = 0;
                if (this.form != 1) {
                    pendingSpecialA = true;
                }
                break;
            }
            case 9: {
                this.velY = 0;
                this.velX = 0;
                if (this.form != 1) {
                    pendingSpecialB = true;
                }
                break;
            }
            case 10: {
                this.velY = 0;
                this.velX = 0;
                if (this.form != 1) {
                    pendingSpecialC = true;
                }
                break;
            }
            case 11: {
                // Hurt reaction: noDamageTimer 1 starts the no-damage window. Forms 18 and 1 are
                // knocked back without the hop.
                this.noDamageTimer = 1;
                GameCanvas.redFadeIndex = 0;
                Sprite.game.resetFlashTick();
                // The knockback velocity is the negated speedFor(5).
                this.velX = -this.speedFor(5);
                if (this.form != 18 && this.form != 1) {
                    this.setGravity(2);
                    this.velY = this.computeJump(this.getGravity(), 25);
                    break;
                }
                this.velY = 0;
                break;
            }
            case 12: {
                // Bounce jump: air attacks are reset and the jump uses gravity 2 with height 120.
                // In play scene 4 it also moves 8 px per update to the side.
                this.airAttackCount = 0;
                if (Sprite.game.playScene == 4) {
                    this.velX = 8;
                }
                this.setGravity(2);
                this.velY = this.computeJump(this.getGravity(), 120);
                Sprite.game.jump = false;
                break;
            }
            case 13: {
                this.velY = 0;
                this.velX = 0;
                Sprite.game.effectFlags[1] = 1;
                break;
            }
            case 14: {
                Sprite.game.resetFlashTick();
                // A wall in front cancels the knockback. Otherwise the actor is pushed by the
                // negated speedFor(4) and, outside form 18, hops with gravity 2 and height 40.
                this.velX = this.pushFromFacingWall() ? 0 : -this.speedFor(4);
                if (this.form != 18) {
                    this.setGravity(2);
                    this.velY = this.computeJump(this.getGravity(), 40);
                } else {
                    this.velY = 0;
                }
                if (this.ridingOn != null) {
                    this.stopRiding();
                }
                break;
            }
            case 15: {
                this.velX = this.speedFor(7);
                this.velY = 1;
                Sprite.game.resetFlashTick();
                break;
            }
            case 22: {
                this.velY = 0;
                this.velX = 0;
                break;
            }
            case 26: {
                break;
            }
            case 46: {
                this.velX = this.speedFor(15);
                this.velY = 0;
                break;
            }
            case 47: {
                this.velX = this.speedFor(8);
                this.velY = 0;
                break;
            }
            case 52: {
                this.velY = 0;
                this.velX = 0;
                if (this.form != 1) {
                    pendingSpecialD = true;
                }
                break;
            }
            case 53: {
                // Action 53 hops 2 px forward in the facing direction and 3 px up. From tick 4,
                // updateAction takes over its velocity.
                this.velX = this.facing == 1 ? 2 : -2;
                this.velY = -3;
                break;
            }
            case 54:
            case 55: {
                // Actions 54 and 55 advance with speedFor(2) only in gameState 2 and stand still
                // elsewhere; both raise effectFlags[1].
                if (GameCanvas.gameState == 2) {
                    this.velX = this.speedFor(2);
                    this.velY = 0;
                } else {
                    this.velY = 0;
                    this.velX = 0;
                }
                this.setFacing((byte) 1, (byte) 0);
                Sprite.game.effectFlags[1] = 1;
                break;
            }
            case 56: {
                this.velX = 6;
                this.velY = -5;
                break;
            }
            case 57: {
                this.velX = 5;
                this.velY = 10;
                break;
            }
            case 58: {
                this.velY = 0;
                this.velX = 0;
                break;
            }
            case 59: {
                this.velX = 0;
                this.velY = 10;
                break;
            }
            default: {
                this.velY = 0;
                this.velX = 0;
                break;
            }
        }
        // Form rules: underwater gives 18 in gameState 4 except on maps 15 and 1, and 1 otherwise;
        // on land it is landForm. An upgrade level above 1 for the current arm turns any form
        // other than 18 and 1 into 19, outside maps 15 and 1.
        if (GameCanvas.gameState != 2) {
            if (this.underwater) {
                if (GameCanvas.gameState == 4 && Sprite.game.screenMode != 15 && Sprite.game.screenMode != 1) {
                    this.form = 18;
                } else {
                    this.form = 1;
                }
            } else {
                this.form = this.landForm;
            }
            if (upgradeLevels[UpgradeScene.armIndex] > 1 && this.form != 18 && Sprite.game.screenMode != 15 && Sprite.game.screenMode != 1 && this.form != 1) {
                this.form = 19;
            }
        }
        // The new form selects the animation row, so GameLoader.formActionAnims needs a row for
        // every form reached here, including 18, 19 and the values of landForm.
        this.actionIndex = GameLoader.formActionAnims[this.form][action];
        this.setActionFrames(action, GameLoader.formActionAnims[this.form]);
    }

    /**
     * Runs only in screen mode 9. In other modes, x and y stay as they were and the worldX and
     * worldY prediction is not committed.
     */
    private void resolveMovement() {
        if (Sprite.game.screenMode != 9) {
            return;
        }
        // Gravity changes velY after checkOtherObjects has already predicted worldY from the old
        // velY, so the new value moves the actor on the next update. Terrain resolution edits
        // worldX and worldY, which are committed to x and y before clampPosition reads them.
        this.applyActionGravity();
        this.resolveTerrain();
        this.x = this.worldX;
        this.y = this.worldY;
        this.clampPosition();
    }

    /**
     * When the animation has run out, the first half picks the follow-up action. The second half
     * reads the current frame and runs the per-frame work of the action now active, such as hit
     * boxes and scripted velocities.
     */
    private void updateAction() {
        int debugStep = 0;
        try {
            debugStep = 3;
            if (this.frameTick >= this.frameIndices.length) {
                debugStep = 4;
                // Actions without a transition below, such as 11 in most forms or 14 outside form
                // 18, simply replay their animation from tick 0.
                this.frameTick = 0;
                switch (this.actionState) {
                    case 6:
                    case 13:
                    case 54:
                    case 55:
                    case 58: {
                        this.setAction((byte) 0);
                        Sprite.game.effectFlags[1] = 0;
                        break;
                    }
                    case 8: {
                        // In forms 0, 18 and 19 a queued press continues to action 9. Forms 1 and
                        // 2 return to idle, and any other form keeps looping action 8.
                        switch (this.form) {
                            case 0:
                            case 18:
                            case 19: {
                                // chainQueued is set by key 16 during the move and chains 8 to 9
                                // to 10 to 52 to 53. The flag is cleared at each link, so one
                                // press advances one step.
                                if (chainQueued) {
                                    this.setAction((byte) 9);
                                    chainQueued = false;
                                    break;
                                }
                                this.setAction((byte) 0);
                                break;
                            }
                            case 1:
                            case 2: {
                                this.setAction((byte) 0);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 9: {
                        // Form 18 is not listed for action 9, so in that form action 9 loops until
                        // something else changes the action.
                        switch (this.form) {
                            case 0:
                            case 19: {
                                if (chainQueued) {
                                    this.setAction((byte) 10);
                                    chainQueued = false;
                                    break;
                                }
                                this.setAction((byte) 0);
                                break;
                            }
                            case 1:
                            case 2: {
                                this.setAction((byte) 0);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 10: {
                        if (this.form == 1) {
                            this.setAction((byte) 0);
                            break;
                        }
                        if (chainQueued) {
                            this.setAction((byte) 52);
                            chainQueued = false;
                            break;
                        }
                        this.setAction((byte) 0);
                        break;
                    }
                    // Forms other than 18 and 1 keep looping the hurt animation while airborne;
                    // landing in resolveVerticalMove then switches to 23.
                    case 11: {
                        if (this.form != 18 && this.form != 1) {
                            break;
                        }
                        this.setAction((byte) 0);
                        break;
                    }
                    // Outside form 18 the knockdown loops until resolveVerticalMove lands it into
                    // action 22.
                    case 14: {
                        if (this.form == 18) {
                            this.setAction((byte) 22);
                        }
                        break;
                    }
                    case 16: {
                        if (chainQueued) {
                            this.setAction((byte) 9);
                            chainQueued = false;
                            break;
                        }
                        this.setAction((byte) 2);
                        break;
                    }
                    // Actions 20 and 29 lead into 25, which keeps repeating itself.
                    case 20:
                    case 25:
                    case 29: {
                        this.setAction((byte) 25);
                        break;
                    }
                    case 21: {
                        this.setAction((byte) 3);
                        break;
                    }
                    // The end of action 22 costs the life. handleRespawn's visible test keeps
                    // later passes from costing another.
                    case 22: {
                        this.handleRespawn();
                        break;
                    }
                    case 23:
                    case 40: {
                        this.setAction((byte) 0);
                        break;
                    }
                    // Action 24 is a lead-in, and jumpKind chooses the jump that follows it.
                    case 24: {
                        switch (this.jumpKind) {
                            case 0: {
                                this.setAction((byte) 5);
                                break;
                            }
                            case 1: {
                                this.setAction((byte) 4);
                                break;
                            }
                            case 2: {
                                this.setAction((byte) 12);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 28: {
                        // Action 28 costs 10 health at the end of each pass. If the result is
                        // still above 0, the actor returns to idle; otherwise it stays in 28 and
                        // loses 10 more on every further pass.
                        if (this.addStat(0, -10) > 0) {
                            this.setAction((byte) 0);
                        }
                        break;
                    }
                    case 41: {
                        this.setAction((byte) 2);
                        break;
                    }
                    case 44: {
                        this.setAction((byte) 0);
                        break;
                    }
                    case 45: {
                        // With playScene 4 this returns before the frame for this update is read.
                        if (Sprite.game.playScene == 4) {
                            return;
                        }
                        this.setAction((byte) 0);
                        break;
                    }
                    case 49: {
                        // Outside play scene 4 the form cycles 0, 1, 2 and back to 0. setAction(0)
                        // then recomputes the form unless gameState is 2, so the cycled value
                        // lasts only in gameState 2.
                        if (Sprite.game.playScene != 4) {
                            this.form++;
                            if (this.form > 2) {
                                this.form = 0;
                            }
                        }
                        this.setAction((byte) 0);
                        break;
                    }
                    case 50: {
                        this.setAction((byte) 0);
                        break;
                    }
                    case 52: {
                        if (chainQueued && this.form != 1) {
                            this.setAction((byte) 53);
                            chainQueued = false;
                            break;
                        }
                        this.setAction((byte) 0);
                        break;
                    }
                    case 53: {
                        this.setAction((byte) 0);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            debugStep = 15;
            // The frame is read after the transitions, so a newly set action shows its own frame
            // in this update.
            this.frameIndex = this.frameIndices[this.frameTick];
            debugStep = 17;
            switch (this.actionState) {
                case 0: {
                    // Once started, actionTimers[5] and [6] count up to timerLimits[0] and [1]
                    // (both 4) and wrap to 0, reading 1, 2, 3, 4, 0. A timer at zero stays at
                    // zero.
                    if (actionTimers[5] != 0) {
                        actionTimers[5] = actionTimers[5] >= timerLimits[0] ? (short) 0 : (short) (actionTimers[5] + 1);
                    }
                    if (actionTimers[6] != 0) {
                        actionTimers[6] = actionTimers[6] >= timerLimits[1] ? (short) 0 : (short) (actionTimers[6] + 1);
                        return;
                    }
                    break;
                }
                // The charged specials hit with their attack box like the chain.
                case 55:
                case 58:
                case 8:
                case 9:
                case 10:
                case 16:
                case 21:
                case 52: {
                    // Only forms 0, 1, 2 and 19 strike with an attack box in these actions; other
                    // forms play them without hitting.
                    switch (this.form) {
                        case 0:
                        case 1:
                        case 2:
                        case 19: {
                            this.strikeAttackBox();
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                case 13: {
                    this.strikeAttackBox();
                    // Action 13 timeline: ticks up to 5 hop forward 2 px and up 4, ticks 6 to 10
                    // come down 4 px, tick 11 adds an impact effect and a shake, and later ticks
                    // stand still.
                    if (this.frameTick <= 5) {
                        this.velX = this.facing == 1 ? 2 : -2;
                        this.velY = -4;
                    } else if (this.frameTick <= 10) {
                        this.velX = this.facing == 1 ? 1 : -1;
                        this.velY = 4;
                    } else {
                        if (this.frameTick == 11) {
                            Effects.spawn(this.x, this.y, 1, 3, 0, 0, 0, 8);
                            Sprite.game.startShake(-1, 0, -1, 7);
                        }
                        this.velY = 0;
                        this.velX = 0;
                    }
                    this.specialFrameCues();
                    return;
                }
                case 44: {
                    this.shootProjectile();
                    return;
                }
                case 45: {
                    // Action 45 is the unlock that tryUnlock starts in handleKeyHeld. Each frame
                    // it tests switches against the body rectangle.
                    Sprite.game.checkSwitches(this.getBodyRect(true));
                    return;
                }
                case 47: {
                    int[] attackBox = this.getAttackRect(this.form);
                    Sprite.game.attackEnemy(attackBox);
                    return;
                }
                case 53: {
                    // From tick 4 the actor drops forward at 10 px per update. From tick 6 it
                    // stops, and startShake is called on every later frame of this action.
                    if (this.frameTick > 3) {
                        this.velX = this.facing == 1 ? 2 : -2;
                        this.velY = 10;
                    }
                    if (this.frameTick >= 6) {
                        this.velY = 0;
                        this.velX = 0;
                        Sprite.game.startShake(0, 0, 4, 4);
                    }
                    this.strikeAttackBox();
                    return;
                }
                case 54: {
                    this.strikeAttackBox();
                    // Action 54 timeline: ticks 0 to 6 stand, 7 to 14 rise forward, and 15 to 30
                    // hover while spawning bursts. Ticks 31 to 38 drop forward 2 px per update,
                    // and from 39 the actor stands, with the impact at tick 42.
                    if (this.frameTick > 6 && this.frameTick <= 14) {
                        this.velX = this.facing == 1 ? 2 : -2;
                        this.velY = -3;
                    } else if (this.frameTick <= 30) {
                        // Bursts start at tick 16 and use frameTick % 16 as a pair index into
                        // burstPoints. Those points are screen positions, so the camera offset is
                        // added back; tick 17 reads elements 2 and 3. Only pair indices below half
                        // the array length spawn a burst.
                        if (this.frameTick >= 16 && this.frameTick % 16 < EffectsRenderer.burstPoints.length / 2) {
                            Effects.spawn(EffectsRenderer.burstPoints[this.frameTick % 16 << 1] + Sprite.game.cameraX, EffectsRenderer.burstPoints[(this.frameTick % 16 << 1) + 1] + Sprite.game.cameraY - 20, 1, 2, 0, 0, 0, 25);
                        }
                        this.velY = 0;
                        this.velX = 0;
                    } else if (this.frameTick <= 38) {
                        this.velX = this.facing == 1 ? 2 : -2;
                        this.velY = 2;
                    } else {
                        if (this.frameTick == 42) {
                            Effects.spawn(this.x, this.y, 1, 3, 0, 0, 0, 8);
                            Sprite.game.startShake(-1, 0, -1, 7);
                        }
                        this.velY = 0;
                        this.velX = 0;
                    }
                    this.specialFrameCues();
                    return;
                }
                case 59: {
                    return;
                }
                default: {
                    return;
                }
            }
        } catch (Exception ex) {
            System.out.println("actionUpdate error " + ex + " actionState = " + this.actionState + " debug = " + debugStep + " actionIndex= " + this.actionIndex);
        }
    }

    /**
     * Fires only on frameTick 2 of the shooting action, from a point 20 px ahead of x in the
     * facing direction.
     */
    private void shootProjectile() {
        int n = this.facing == 1 ? 20 : -20;
        switch (currentProjectile) {
            case 0: {
                if (this.frameTick == 2) {
                    // Type 0 passes 25 plus stat 17 and starts 33 px above y. Types 1 and 2 pass 9
                    // plus stat 17 and start 12 and 22 px above y.
                    Bullet.fire(0, this.speedFor(projectileSpeeds[currentProjectile]), -15, 25 + this.stats[17].value, this.x + n, this.y - 33, 1, 8, Sprite.game.bullets, 2);
                    return;
                }
                break;
            }
            case 1:
            case 2: {
                if (this.frameTick == 2) {
                    int muzzleHeight = currentProjectile == 2 ? 22 : 12;
                    int bulletKind = currentProjectile == 2 ? 9 : 7;
                    Bullet.fire(0, this.speedFor(projectileSpeeds[currentProjectile]), 9 + this.stats[17].value, this.x + n, this.y - muzzleHeight, 1, bulletKind, Sprite.game.bullets, 0, this.facing);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * At most one cue fires per tick, checked in the order tick 2, tick 10, then four frames
     * before the end. With 14 frames the last cue also falls on tick 10, so the tick-10 branch
     * runs and the fade never starts.
     */
    private void specialFrameCues() {
        if (this.frameTick == 2) {
            Sprite.game.startShake(-1, 0, -1, 7);
            return;
        }
        if (this.frameTick == 10) {
            Sprite.game.effectFlags[1] = 2;
            return;
        }
        if (this.frameTick == this.frameIndices.length - 4) {
            Sprite.game.effectFlags[1] = 0;
            Sprite.game.effectFlags[0] = 1;
            EffectsRenderer.fadeLevel = 255;
        }
    }

    /**
     * Looks up the body's zone-6 cell and tests it with blocksMove for the current vertical
     * direction.
     */
    private boolean isHeadBlocked() {
        int[] headCell = this.getZoneCell(6);
        int tile = Sprite.game.tileAt(headCell[0], headCell[1]);
        if (Actor.blocksMove(tile, this.velY)) {
            return true;
        }
        return false;
    }

    private void resolveTerrain() {
        // Action 59 and gameStates 0 and 2 keep the predicted position unchanged.
        if (this.actionState == 59 || GameCanvas.gameState == 0 || GameCanvas.gameState == 2) {
            return;
        }
        switch (this.actionState) {
            // Falling, hurt and similar airborne states settle vertical contact before walls.
            // Actions 4 and 28 resolve walls first unless the head cell is blocked, in which case
            // the ceiling goes first. All other actions resolve walls first.
            case 2:
            case 3:
            case 5:
            case 14:
            case 15:
            case 20: {
                this.resolveVerticalMove();
                this.resolveHorizontalMove();
                return;
            }
            case 4:
            case 28: {
                if (this.isHeadBlocked()) {
                    this.resolveVerticalMove();
                    this.resolveHorizontalMove();
                    return;
                }
                this.resolveHorizontalMove();
                this.resolveVerticalMove();
                return;
            }
            default: {
                this.resolveHorizontalMove();
                this.resolveVerticalMove();
                break;
            }
        }
    }

    private void resolveHorizontalMove() {
        // A sideways wall hit resolves the vertical axis again here, so in the vertical-first
        // order the vertical step can run twice in one update.
        if (this.velX != 0 && this.checkWall(0)) {
            this.resolveVerticalMove();
        }
        this.checkGroundContact(0);
    }

    private void resolveVerticalMove() {
        // Rising into a ceiling turns jumps 4 and 5 into a fall by setting velY to 1. Other rising
        // actions keep their velocity.
        if (this.velY < 0) {
            if (this.checkWall(1)) {
                switch (this.actionState) {
                    case 4:
                    case 5: {
                        this.velY = 1;
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
        } else if (this.velY > 0) {
            // On landing while falling, airborne actions go to 23, action 7 goes to 2 and
            // knockdown 14 goes to 22. Other actions continue unchanged.
            if (this.checkWall(1)) {
                switch (this.actionState) {
                    case 3:
                    case 4:
                    case 5:
                    case 11:
                    case 12:
                    case 15: {
                        this.setAction((byte) 23);
                        return;
                    }
                    case 7: {
                        this.setAction((byte) 2);
                        break;
                    }
                    case 14: {
                        this.setAction((byte) 22);
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
        } else if (this.form != 18) {
            this.checkGroundContact(1);
        }
    }

    /**
     * n selects the test: 0 pushes the predicted x out of blocking side tiles, and 1 starts a fall
     * when support has gone. Other values do nothing.
     */
    private void checkGroundContact(int n) {
        if (n == 0) {
            // bodyReach is the body width plus offset for this body and action, taken from the pair
            // at index actionState * 2.
            int bodyReach = GameLoader.bodySizes[this.pictureId][this.actionState << 1] + GameLoader.bodyOffsets[this.pictureId][this.actionState << 1];
            // Facing right, the rows from zone 2 to zone 3 of the column at zone 2 are tested.
            // Facing left, zones 0 and 1 give the rows and the column.
            int top = this.getZoneCell(2)[1];
            int bottom = this.getZoneCell(3)[1];
            int rightColumn = this.getZoneCell(2)[0];
            if (this.facing == 1) {
                for (int rightRow = top; rightRow <= bottom; ++rightRow) {
                    int rightTile = Sprite.game.tileAt(rightColumn, rightRow);
                    if (Actor.blocksSideways(rightTile, this)) {
                        // Snaps against the left side of the column: column 10 with bodyReach =
                        // 12 gives 160 - 12 = 148. The loop keeps going, but every hit in the
                        // column gives the same value.
                        this.worldX = rightColumn * 16 - bodyReach;
                    }
                }
                return;
            }
            int leftTop = this.getZoneCell(0)[1];
            int leftBottom = this.getZoneCell(1)[1];
            int leftColumn = this.getZoneCell(0)[0];
            for (int leftRow = leftTop; leftRow <= leftBottom; ++leftRow) {
                int leftTile = Sprite.game.tileAt(leftColumn, leftRow);
                if (Actor.blocksSideways(leftTile, this)) {
                    // Snaps against the right side of the column: column 10 with bodyReach = 12
                    // gives 11 * 16 + 12 = 188.
                    this.worldX = (leftColumn + 1) * 16 + bodyReach;
                }
            }
            return;
        }
        if (n == 1) {
            switch (this.actionState) {
                case 0:
                case 1:
                case 2:
                case 6:
                case 7:
                case 22:
                case 48: {
                    int[] feetCell = this.getZoneCell(5);
                    // A ground action falls only when every support fails. That means no platform
                    // flag, no floor hit, no moving platform under the feet, neither riding nor
                    // hanging, and a feet cell that is not tile 5 or -5.
                    if (!this.onPlatform && !this.checkWall(1) && !this.feetOnMovingPlatform() && !this.isRiding() && !this.isAttached() && Sprite.game.tileAt(feetCell[0], feetCell[1]) != 5
                            && Sprite.game.tileAt(feetCell[0], feetCell[1]) != -5) {
                        this.setAction((byte) 3);
                    }
                    break;
                }
                default:
                    break;
            }
            switch (this.actionState) {
                case 0:
                case 2: {
                    // A ground state also starts falling when the zone-6 tile satisfies blocksMove
                    // while isRiding holds; tiles 5 and -5 are excluded.
                    int[] headCell = this.getZoneCell(6);
                    int headTile = Sprite.game.tileAt(headCell[0], headCell[1]);
                    if (headTile != 5 && headTile != -5 && Actor.blocksMove(headTile, this.velY) && this.isRiding()) {
                        this.setAction((byte) 3);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void clampVelocity() {
        // Falling speed is capped at 20 px per update in every gravity branch.
        if (this.velY > 20) {
            this.velY = 20;
        }
    }

    /**
     * Gravity per action: falls +3, jumps +3 (or +2 once floatyJump is set), hurt +2. Action 12
     * uses getGravity while rising and +6 while falling.
     */
    private void applyActionGravity() {
        // For example, a jump starting at velY -20 under +3 per update reads -17, -14, -11, -8,
        // -5, -2 and then 1, so it starts falling after seven updates.
        switch (this.actionState) {
            case 3:
            case 14:
            case 15: {
                this.velY += 3;
                this.clampVelocity();
                break;
            }
            case 4:
            case 5: {
                if (!this.floatyJump) {
                    this.velY += 3;
                } else {
                    this.velY += 2;
                }
                this.clampVelocity();
                break;
            }
            case 11: {
                this.velY += 2;
                this.clampVelocity();
                break;
            }
            case 12: {
                if (this.velY < 0) {
                    this.velY += this.getGravity();
                } else {
                    this.velY += 6;
                }
                this.clampVelocity();
                break;
            }
            default:
                break;
        }
        // pushFromFacingWall is skipped in gameState 0 and runs after gravity in every other
        // state.
        if (GameCanvas.gameState == 0) {
            return;
        }
        this.pushFromFacingWall();
    }

    /**
     * Advances this actor's script by one command. Past the last command, the scene is ended
     * according to gameState and sequenceId. Otherwise element 0 of the command is the opcode and
     * the rest are its arguments. Wait opcodes set waitCounter to 1 along with waitLimit, which
     * isDemoActionFinished compares.
     */
    public final void nextDemoAction() {
        int debugStep = 0;
        try {
            ++this.scriptIndex;
            // Every branch of this end-of-script switch returns, so an exhausted script never
            // reads a command. gameState 4 ends its scene without setting scriptDoneFlags.
            if (this.scriptIndex >= GameLoader.actorScripts[this.sequenceId].length) {
                switch (GameCanvas.gameState) {
                    case 0: {
                        switch (this.sequenceId) {
                            case 0: {
                                debugStep = 101;
                                // Sequence 0 ends by summoning the ghost, advancing the chapter,
                                // and clearing slot 1 along with the new chapter's slot.
                                this.ghost.summon(12, (byte) 2);
                                Sprite.game.clearLevel();
                                // chapterIndex, the chapter, is advanced before the flag is
                                // cleared, so the reset applies to the stage being entered.
                                GameCanvas.chapterIndex++;
                                GameCanvas.slotStates[GameCanvas.chapterIndex] = 0;
                                GameCanvas.slotStates[1] = 0;
                                UpgradeScene.tableBytes[1] = 1;
                                Sprite.game.changeScene((byte) 0);
                                EffectsRenderer.scriptDoneFlags[this.sequenceId] = 1;
                                return;
                            }
                            case 4: {
                                // Sequence 4 deactivates actors[4] before the scene changes.
                                Sprite.game.actors[4].active = false;
                                GameCanvas.chapterIndex++;
                                GameCanvas.slotStates[GameCanvas.chapterIndex] = 0;
                                Sprite.game.clearLevel();
                                Sprite.game.changeScene((byte) 0);
                                EffectsRenderer.scriptDoneFlags[this.sequenceId] = 1;
                                return;
                            }
                            case 9:
                            case 11:
                            case 12:
                            case 15: {
                                GameCanvas.chapterIndex++;
                                GameCanvas.slotStates[GameCanvas.chapterIndex] = 0;
                                Sprite.game.clearLevel();
                                Sprite.game.changeScene((byte) 0);
                                EffectsRenderer.scriptDoneFlags[this.sequenceId] = 1;
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    case 2: {
                        // In gameState 2 only sequence 18 has an ending. It moves the intro to
                        // phase 4 and leaves scriptDoneFlags alone.
                        if (this.sequenceId == 18) {
                            // Enemy slots are set to null, not just deactivated, so code that
                            // reads enemies after this must allow null entries. A new game comes
                            // to the intro with no enemy pool yet.
                            for (int i = 0; Sprite.game.enemies != null && i < Sprite.game.enemies.length; ++i) {
                                Sprite.game.enemies[i].active = false;
                                Sprite.game.enemies[i] = null;
                            }
                            Sprite.game.setIntroPhase((byte) 4);
                            return;
                        }
                        return;
                    }
                    case 1:
                    case 3: {
                        Sprite.game.clearLevel();
                        Sprite.game.changeScene((byte) 0);
                        EffectsRenderer.scriptDoneFlags[this.sequenceId] = 1;
                        return;
                    }
                    case 4: {
                        Sprite.game.clearLevel();
                        Sprite.game.changeScene((byte) 0);
                        return;
                    }
                    case 5: {
                        Sprite.game.clearLevel();
                        Sprite.game.changeScene((byte) 0);
                        EffectsRenderer.scriptDoneFlags[this.sequenceId] = 1;
                        return;
                    }
                    case 6: {
                        // Slot 1 goes from 0 to 1 here; any other value is kept.
                        if (GameCanvas.slotStates[1] == 0) {
                            GameCanvas.slotStates[1] = 1;
                        }
                        Sprite.game.clearLevel();
                        // gameState is set to 0 before changeStage, so the stage loads in that
                        // state.
                        GameCanvas.gameState = 0;
                        Sprite.game.changeStage((byte) 0, (byte) 15);
                        EffectsRenderer.scriptDoneFlags[this.sequenceId] = 1;
                        return;
                    }
                    case 12: {
                        switch (this.sequenceId) {
                            case 5: {
                                Sprite.game.actors[0].visible = false;
                                Sprite.game.clearLevel();
                                Sprite.game.changeScene((byte) 0);
                                EffectsRenderer.scriptDoneFlags[this.sequenceId] = 1;
                                return;
                            }
                            case 6: {
                                Sprite.game.clearLevel();
                                GameCanvas.chapterIndex++;
                                GameCanvas.slotStates[GameCanvas.chapterIndex] = 0;
                                GameCanvas.gameState = 0;
                                Sprite.game.changeStage((byte) 0, (byte) 15);
                                EffectsRenderer.scriptDoneFlags[this.sequenceId] = 1;
                                break;
                            }
                            default:
                                break;
                        }
                        return;
                    }
                    case 16: {
                        switch (this.sequenceId) {
                            case 7: {
                                Sprite.game.clearLevel();
                                Sprite.game.changeScene((byte) 0);
                                EffectsRenderer.scriptDoneFlags[this.sequenceId] = 1;
                                return;
                            }
                            case 8: {
                                Sprite.game.clearLevel();
                                GameCanvas.gameState = 0;
                                Sprite.game.changeStage((byte) 0, (byte) 15);
                                EffectsRenderer.scriptDoneFlags[this.sequenceId] = 1;
                                break;
                            }
                            default:
                                break;
                        }
                        return;
                    }
                    case 24: {
                        Sprite.game.clearLevel();
                        Sprite.game.changeScene((byte) 0);
                        EffectsRenderer.scriptDoneFlags[this.sequenceId] = 1;
                        return;
                    }
                    case 28: {
                        switch (this.sequenceId) {
                            case 13: {
                                Sprite.game.clearLevel();
                                Sprite.game.changeScene((byte) 0);
                                EffectsRenderer.scriptDoneFlags[this.sequenceId] = 1;
                                return;
                            }
                            case 14: {
                                Sprite.game.clearLevel();
                                GameCanvas.gameState = 0;
                                Sprite.game.changeStage((byte) 0, (byte) 15);
                                EffectsRenderer.scriptDoneFlags[this.sequenceId] = 1;
                                break;
                            }
                            default:
                                break;
                        }
                        return;
                    }
                    case 31: {
                        Sprite.game.clearLevel();
                        Sprite.game.changeScene((byte) 1);
                        EffectsRenderer.scriptDoneFlags[this.sequenceId] = 1;
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
            debugStep = 1;
            this.command = GameLoader.actorScripts[this.sequenceId][this.scriptIndex];
            debugStep = 2;
            // Element 0 is the opcode, and each case reads a fixed number of arguments. A command
            // shorter than its case expects throws, and the catch prints the script position.
            switch (this.command[0]) {
                case 1: {
                    // Walk-to target x in element 1: starting left of it, the actor walks with
                    // speedFor(6), otherwise with speedFor(0). isDemoActionFinished then steers,
                    // faces and stops at the target; the action itself is not changed here.
                    if (this.x < this.command[1]) {
                        this.velX = this.speedFor(6);
                        this.velY = 0;
                        return;
                    }
                    this.velX = this.speedFor(0);
                    this.velY = 0;
                    return;
                }
                case 4: {
                    debugStep = 13;
                    // Opcode 4 is the jump action. An optional element 1 adds a time limit, so
                    // isDemoActionFinished can end the command before landing.
                    this.setAction((byte) this.command[0]);
                    if (this.command.length > 1) {
                        this.waitCounter = 1;
                        this.waitLimit = this.command[1];
                        return;
                    }
                    return;
                }
                case 11: {
                    // Element 1 sets the facing and element 2 the height of a scripted fall arc.
                    // Its speed lives in the static fallSpeed, and isDemoActionFinished integrates
                    // it.
                    this.setFacing((byte) 0, (byte) this.command[1]);
                    this.setGravity(4);
                    fallSpeed = (short) this.computeJump(this.getGravity(), this.command[2]);
                    return;
                }
                case 13: {
                    debugStep = 14;
                    this.setAction((byte) this.command[0]);
                    return;
                }
                case 56: {
                    this.velX = 6;
                    this.velY = -5;
                    return;
                }
                // Plain waits. isDemoActionFinished also requires scrollCamera to report true
                // before they end.
                case 100:
                case 120: {
                    debugStep = 3;
                    this.waitCounter = 1;
                    this.waitLimit = this.command[1];
                    debugStep = 4;
                    return;
                }
                case 101: {
                    debugStep = 20;
                    this.setFacing((byte) 0, (byte) this.command[1]);
                    debugStep = 21;
                    this.waitCounter = 1;
                    debugStep = 210;
                    this.waitLimit = this.command[2];
                    debugStep = 22;
                    return;
                }
                case 104: {
                    debugStep = 11;
                    // Fade level 0 is set at the start of this timed wait.
                    EffectsRenderer.fadeLevel = 0;
                    this.waitCounter = 1;
                    this.waitLimit = this.command[1];
                    return;
                }
                case 105: {
                    debugStep = 12;
                    this.waitCounter = 1;
                    // Opcode 105 sets a wait limit, but its finish test looks only at fadeLevel
                    // reaching 0.
                    this.waitLimit = this.command[1];
                    return;
                }
                case 106: {
                    debugStep = 9;
                    // Camera targets and limits come from elements 1 to 4. The command ends when
                    // the camera passes the x target or, failing that, the y target.
                    this.camTargetX = this.command[1];
                    this.camTargetY = this.command[2];
                    this.camLimitX = this.command[3];
                    this.camLimitY = this.command[4];
                    GameCanvas.cameraHeld = true;
                    return;
                }
                case 107: {
                    System.out.println(" 111111111111111");
                    debugStep = 10;
                    this.waitCounter = 1;
                    this.waitLimit = this.command[1];
                    GameCanvas.cameraHeld = true;
                    return;
                }
                case 108: {
                    debugStep = 8;
                    // The whole command is kept so the key wait can read element 1 on later polls.
                    keyWaitCommand = this.command;
                    return;
                }
                case 109: {
                    debugStep = 7;
                    this.waitCounter = 1;
                    this.waitLimit = this.command[1];
                    Sprite.game.startShake(0, 0, 4, 4);
                    return;
                }
                case 111: {
                    debugStep = 5;
                    // Writes the shared demoPhase and waitLimit but does not start waitCounter.
                    // The phase acts once, when isDemoActionFinished polls it.
                    this.demoPhase = (byte) this.command[1];
                    this.waitLimit = this.command[2];
                    return;
                }
                case 112: {
                    debugStep = 6;
                    // mapTraps[2] is switched on, looping from frame 1.
                    Sprite.game.mapTraps[2].setEnabled(true);
                    Sprite.game.mapTraps[2].setLoop(true);
                    Sprite.game.mapTraps[2].setFrame(1);
                    return;
                }
                case 113: {
                    debugStep = 15;
                    // Only a kind-4 trap reacts. Its param is set from element 2, and actors[0]
                    // restarts at once with sequence element 2. scriptIndex -1 lets the increment
                    // at the top of nextDemoAction land on command 0; when actors[0] is this
                    // actor, the call nests inside this one.
                    switch (Sprite.game.mapTraps[this.command[1]].getKind()) {
                        case 4: {
                            Sprite.game.mapTraps[this.command[1]].setParam(this.command[2]);
                            Sprite.game.actors[0].sequenceId = (byte) this.command[2];
                            Sprite.game.actors[0].scriptIndex = -1;
                            Sprite.game.actors[0].nextDemoAction();
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                case 114: {
                    debugStep = 16;
                    // Restarts the script of actors[0] with the sequence in element 1, only in
                    // gameStates 10 and 13.
                    if (GameCanvas.gameState != 10 && GameCanvas.gameState != 13) {
                        return;
                    }
                    Sprite.game.actors[0].sequenceId = (byte) this.command[1];
                    Sprite.game.actors[0].scriptIndex = -1;
                    Sprite.game.actors[0].nextDemoAction();
                    return;
                }
                case 115: {
                    // Opcode 115 only starts the counter. It ends when x reaches element 1, moving
                    // at element 2 per update.
                    this.waitCounter = 1;
                    return;
                }
                default: {
                    debugStep = 3;
                    // Unlisted non-negative opcodes are action numbers. Negative ones switch state
                    // through showScriptDialog.
                    if (this.command[0] >= 0) {
                        debugStep = 4;
                        this.setAction((byte) this.command[0]);
                        return;
                    }
                    debugStep = 5;
                    this.showScriptDialog();
                    break;
                }
            }
        } catch (Exception ex) {
            System.out.println("nextdemoAction error = " + ex + "  ap  = " + this.scriptIndex + " dp = " + this.sequenceId + ",debug " + debugStep);
        }
    }

    private void showScriptDialog() {
        // A negative opcode -n shows dialog line n - 1, so -3 gives startDialogLine(2). Element 1 becomes
        // the portraitSide.
        int temp = Math.abs(this.command[0]) - 1;
        Sprite.game.portraitSide = (byte) this.command[1];
        Sprite.game.changeScene((byte) 5);
        Sprite.game.startDialogLine(temp);
    }

    private void strikeAttackBox() {
        // Sends the attack rectangle for the current form to attackEnemy on every frame of an
        // attack. Only the chain actions 8, 9, 10, 16, 52 and 53 also test switches with it.
        int[] attackBox = this.getAttackRect(this.form);
        Sprite.game.attackEnemy(attackBox);
        switch (this.actionState) {
            case 8:
            case 9:
            case 10:
            case 16:
            case 52:
            case 53: {
                Sprite.game.checkSwitches(attackBox);
                break;
            }
            default:
                break;
        }
    }

    public final void checkNpcOverlaps() {
        // Skipped when there is no NPC list and in gameStates 1 and 2.
        if (Sprite.game.mapNpcs == null || GameCanvas.gameState == 1 || GameCanvas.gameState == 2) {
            return;
        }
        for (int idx = 0; idx < Sprite.game.mapNpcs.length; ++idx) {
            // Sends 35 or 36 for every NPC on every call, so each one learns on each update
            // whether it overlaps. No entry of mapNpcs may be null.
            if (Sprite.game.mapNpcs[idx].enabled && ((Actor) Sprite.game.mapNpcs[idx]).active && Sprite.rectsOverlap(this.getBodyRect(true), Sprite.game.mapNpcs[idx].getBodyRect(false))) {
                EventHandler.enqueueEvent(35, idx, 0);
                continue;
            }
            EventHandler.enqueueEvent(36, idx, 0);
        }
    }

    /**
     * Damage is reduced by stat 4 plus statTable[2][0], and anything below that still costs 1.
     * Form 1 subtracts 15 more, down to 1, so damage 30 against a defence of 10 costs 20, or 5 in
     * form 1.
     * Zero damage and gameState 2 are ignored.
     */
    public final void applyHit(int damage) {
        int damageTaken;
        if (damage == 0 || GameCanvas.gameState == 2) {
            return;
        }
        // Event 37 is queued for every non-zero hit outside gameState 2, even when the hit only
        // knocks the actor back.
        EventHandler.enqueueEvent(37, 0, 0);
        // A difference of exactly 0 counts as not below the defence, so outside form 1 it costs 0:
        // damage 10 against a defence of 10 leaves health unchanged. In form 1 the same case costs
        // 1.
        if (damage - (this.stats[4].value + statTable[2][0]) >= 0) {
            if (this.form == 1) {
                damageTaken = Math.max(1, damage - (this.stats[4].value + statTable[2][0] + 15));
            } else {
                damageTaken = Math.abs(damage - (this.stats[4].value + statTable[2][0]));
            }
        } else {
            damageTaken = 1;
        }
        // With playScene 16 a hit only knocks the actor into action 14; health is not reduced.
        if (Sprite.game.playScene == 16) {
            this.setAction((byte) 14);
            return;
        }
        // Action 11 sets noDamageTimer to 1, so later hits wait until tickNoDamageTimer clears it.
        this.setAction((byte) 11);
        if (this.addStat(0, -damageTaken) <= 0) {
            // A fatal hit replaces action 11 with 14, or with 22 when actionState reads 28. Action
            // 14 later lands into 22, whose end calls handleRespawn.
            if (this.actionState == 28) {
                this.setAction((byte) 22);
            } else {
                this.setAction((byte) 14);
            }
            // Clearing noDamageTimer after a fatal hit ends the no-damage window that action 11
            // opened.
            this.noDamageTimer = 0;
        }
    }

    /**
     * Runs in this order each update: predict the new position, settle ground contact, then
     * process interactions, many of which use the predicted body rectangle.
     */
    private void checkOtherObjects() {
        int n = 0;
        try {
            // In town, a predicted position inside an obstacle rectangle cancels the move for this
            // update.
            if (this.isInSafeZone() && GameCanvas.gameState == 0) {
                this.velX = 0;
                this.velY = 0;
            }
            this.worldX = this.x + this.velX;
            this.worldY = this.y + this.velY;
            n = 1;
            // prevX and prevY hold the position from before this update; the scripted walk test
            // compares them with the prediction.
            this.prevX = this.x;
            this.prevY = this.y;
            n = 2;
            this.flushBloodEffect();
            this.updateGroundState();
            // Knocked-down, dying or paused actors skip every interaction below, so they pick
            // nothing up and take no further hits.
            if (this.actionState == 14 || this.actionState == 22 || paused) {
                return;
            }
            this.checkNpcOverlaps();
            this.checkGoods();
            this.checkLevelZones();
            n = 8;
            this.checkGoodsEffects();
            n = 9;
            this.checkPlatforms();
            n = 101;
            this.checkAttachment();
            n = 102;
            this.touchSwitches();
            this.checkEnemyAndItems();
            n = 11;
            Sprite.game.checkZone(this.getBodyRect(true));
            n = 13;
            this.checkMount();
            n = 15;
        } catch (Exception ex) {
            System.out.println("checkother erro =  " + ex + " debug =  " + n);
        }
    }

    /**
     * Each time the ghost raises hpEffectPending[0], spawns one blood effect at the actor using
     * the player's facing, then lowers the flag.
     */
    public final void flushBloodEffect() {
        try {
            if (!this.ghost.hpEffectPending[0]) {
                return;
            }
            Effects.spawn(this.x, this.y, 1, 19, 0, 0, Sprite.game.player.facing, 28);
            this.ghost.hpEffectPending[0] = false;
        } catch (Exception ex) {
            System.out.println("addBlood : " + ex);
        }
    }

    // Area limited after move
    private void clampPosition() {
        // zoneLeftBound and zoneRightBound of -1 disable the limit. zoneRightBound serves as the right bound and zoneLeftBound
        // as the left, each inset by the body width plus offset, and only one side can clamp per
        // update.
        if (GameCanvas.zoneLeftBound != -1 || GameCanvas.zoneRightBound != -1) {
            int offsetX = GameLoader.bodySizes[this.pictureId][this.actionState << 1] + GameLoader.bodyOffsets[this.pictureId][this.actionState << 1];
            if (this.x >= GameCanvas.zoneRightBound - offsetX) {
                this.worldX = GameCanvas.zoneRightBound - offsetX;
                this.x = GameCanvas.zoneRightBound - offsetX;
            } else if (this.x <= GameCanvas.zoneLeftBound + offsetX) {
                this.worldX = GameCanvas.zoneLeftBound + offsetX;
                this.x = GameCanvas.zoneLeftBound + offsetX;
            }
        }
        // In form 18, outside gameState 5, y is held between 226 and 280.
        if (this.form == 18 && GameCanvas.gameState != 5) {
            if (this.y <= 226) {
                this.worldY = 226;
                this.y = 226;
                return;
            }
            if (this.y >= 280) {
                this.worldY = 280;
                this.y = 280;
            }
        }
    }

    /**
     * Boards a mount prop whose seat at spriteIndex is free and whose actionState is 0. The actor
     * is placed at the prop's horizontal centre, 8 px below its bottom; the seat is then taken and
     * the prop starts action 1.
     */
    private void checkMount() {
        Prop prop;
        if (Sprite.game.mountProps != null && (prop = (Prop) Sprite.game.findTouchingSprite(this.getBodyRect(true), Sprite.game.mountProps)) != null && !prop.seatTaken[prop.spriteIndex] && prop.actionState == 0) {
            this.x = prop.x + prop.boxWidth / 2;
            this.y = prop.y + prop.boxHeight + 8;
            prop.seatTaken[prop.spriteIndex] = true;
            prop.setAction(1);
            mounted = true;
            prop.attach(this);
        }
    }

    /**
     * Any coin touched by the current body rectangle is attached to the actor. checkEnemyAndItems
     * uses the same coin list for contact damage.
     */
    public final void touchSwitches() {
        Prop prop;
        if (Sprite.game.coins != null && (prop = (Prop) Sprite.game.findTouchingSprite(this.getBodyRect(false), Sprite.game.coins)) != null) {
            prop.attach(this);
        }
    }

    /**
     * When findGround() is 0, a fall or jump that is no longer rising ends in action 0, and the
     * predicted y snaps to Sprite.groundY; shadowY keeps that value for the shadow. Action 4 is left out
     * of the snap. Otherwise the ground tile and anchoring are cleared.
     */
    private void updateGroundState() {
        if (this.findGround() == 0) {
            if ((this.actionState == 3 || this.actionState == 15 || this.actionState == 4 || this.actionState == 5) && this.velY >= 0) {
                this.setAction((byte) 0);
            }
            if (this.actionState != 4 && this.velY >= 0) {
                this.worldY = super.groundY;
                shadowY = this.worldY;
                return;
            }
        } else {
            this.groundIndex = -1;
            this.onPlatform = false;
        }
    }

    /**
     * Foot box, 14 px tall, used for platform tests. Its width comes from bodySizes. Facing right
     * it starts bodyOffsets to the right of x; facing left it starts width plus offset to the left.
     * The vertical shift is 9 in actions 41, 2, 7 and 40, 30 in action 3, 40 in action 4, and 25
     * otherwise.
     */
    public final int[] getFootBox(boolean useWorld) {
        int left = useWorld ? this.worldX : this.x;
        int top = useWorld ? this.worldY : this.y;
        int offsetX = this.getFacing((byte) 0) == 1 ? GameLoader.bodyOffsets[this.pictureId][this.actionState << 1] : -(GameLoader.bodySizes[this.pictureId][this.actionState << 1] + GameLoader.bodyOffsets[this.pictureId][this.actionState << 1]);
        int offsetY = 25;
        if (this.actionState != 41 && this.actionState != 2 && this.actionState != 7 && this.actionState != 40) {
            if (this.actionState == 3) {
                offsetY = 30;
            } else if (this.actionState == 4) {
                offsetY = 40;
            }
        } else {
            offsetY = 9;
        }
        return new int[]{left + offsetX, top - GameLoader.bodySizes[this.pictureId][(this.actionState << 1) + 1] + offsetY, GameLoader.bodySizes[this.pictureId][this.actionState << 1], 14};
    }

    /**
     * Returns true only when the actor lands on a platform in this update. The riding and walking
     * cases return false.
     */
    private boolean checkPlatforms() {
        try {
            if (this.actionState == 27 || this.actionState == 26 || this.actionState == 28) {
                return false;
            }
            if (Sprite.game.movingPlatforms == null) {
                return false;
            }
            if (!this.isRiding()) {
                MovingSprite platform;
                if ((platform = Sprite.game.findTouchedPlatform(this.getFootBox(true))) != null) {
                    // Landing needs all three conditions: the actor is not rising, its body does
                    // not already overlap the band starting 5 px below the platform top, and y is
                    // at most 5 px below the top. With a top of 200, y 204 passes and y 206 fails.
                    int falling = this.velY >= 0 ? 1 : 0;
                    int outside = Sprite.overlaps(platform.getBorder()[0], platform.getBorder()[1] + 5, platform.getBorder()[2], platform.getBorder()[3], this.getBodyRect(false)) ? 0 : 1;
                    int above = this.y <= platform.getBorder()[1] + 5 ? 1 : 0;
                    if (falling != 0 && outside != 0 && above != 0) {
                        this.landOn(platform);
                        switch (platform.behavior) {
                            // Behaviour 1 bounces: the feet go 1 px below the top, jumpKind
                            // becomes 2, the bounce jump starts, and the platform advances one
                            // animation step.
                            case 1: {
                                this.worldY = platform.getBorder()[1] + 1;
                                actionTimers[0] = 0;
                                this.jumpKind = 2;
                                this.setAction((byte) 12);
                                platform.setAction(platform.actionState + 1);
                                return true;
                            }
                            case 11: {
                                // Behaviour 11 stops carrying once its actionState is 18. Before
                                // that, mode 1 becomes 2 and advances the platform, and state 1
                                // shakes the screen.
                                if (platform.actionState != 18) {
                                    if (platform.mode == 1) {
                                        platform.mode = 2;
                                        if (platform.actionState != 18) {
                                            platform.setAction(platform.actionState + 1);
                                        }
                                    }
                                    if (platform.actionState == 1) {
                                        Sprite.game.startShake(-1, 4, -1, 11);
                                    }
                                    this.landOn(platform);
                                    this.worldY = platform.getBorder()[1] + 1;
                                }
                                return true;
                            }
                            default: {
                                this.landOn(platform);
                                this.worldY = platform.getBorder()[1] + 1;
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            // While riding and walking, every platform under the feet is claimed with its index,
            // set to mode 2 and moved from state 8 to 9. Any platform not under the feet can
            // release the ridden one when the feet have left it or are more than 5 px below its
            // top.
            if (this.actionState == 1) {
                for (int i = 0; i < Sprite.game.movingPlatforms.length; ++i) {
                    if (Sprite.rectsOverlap(Sprite.game.movingPlatforms[i].getBorder(), this.getFootBox(true))) {
                        Sprite.game.movingPlatforms[i].platformSlot = (short) i;
                        Sprite.game.movingPlatforms[i].mode = 2;
                        if (Sprite.game.movingPlatforms[i].actionState == 8) {
                            Sprite.game.movingPlatforms[i].setAction(Sprite.game.movingPlatforms[i].actionState + 1);
                        }
                        this.landOn(Sprite.game.movingPlatforms[i]);
                    } else if (this.ridingOn != null && (!Sprite.rectsOverlap(this.getFootBox(true), this.ridingOn.getBorder()) || this.y > this.ridingOn.getBorder()[1] + 5)) {
                        this.stopRiding();
                    }
                }
                return false;
            }
            if (this.ridingOn == null) {
                return false;
            }
            // Standing on a ridden platform ends when the feet leave its border or y drops more
            // than 5 px below its top.
            if (!Sprite.rectsOverlap(this.getFootBox(true), this.ridingOn.getBorder()) || this.y > this.ridingOn.getBorder()[1] + 5) {
                this.stopRiding();
            }
            return false;
        } catch (Exception ex) {
            System.out.println("get trans =  " + ex);
            return false;
        }
    }

    private void checkEnemyAndItems() {
        // Only the player-controlled actor takes these hits.
        if (!this.isPlayerControlled()) {
            return;
        }
        int debugStep = 0;
        try {
            debugStep = 1;
            int[] objBox = this.getBodyRect(true);
            // Bullets, hazard coins and effects hurt only while noDamageTimer is 0, and coins do not
            // hurt during action 11. Body contact is checked either way.
            if (this.noDamageTimer == 0) {
                Prop hazardCoin;
                Bullet hitBullet;
                debugStep = 2;
                if ((hitBullet = (Bullet) Sprite.game.findTouchingSprite(objBox, Sprite.game.enemyBullets)) != null) {
                    debugStep = 3;
                    this.applyHit(hitBullet.damage);
                }
                debugStep = 4;
                if (Sprite.game.coins != null) {
                    debugStep = 5;
                    if ((hazardCoin = (Prop) Sprite.game.findTouchingSprite(objBox, Sprite.game.coins)) != null && this.actionState != 11) {
                        debugStep = 7;
                        this.applyHit(hazardCoin.contactDamage);
                    }
                }
                debugStep = 8;
                this.checkEffectHurt(objBox);
            }
            debugStep = 9;
            // Triggers are checked even during the no-damage window.
            Sprite.game.checkTriggers(objBox);
        } catch (Exception ex) {
            System.out.println(" actor checkOther = " + ex + "  bug = " + debugStep);
        }
    }

    /**
     * Effects 24, 26, 33 and 34 deal 30, 45, 50 and 50. Each is tested separately and applyHit
     * does not look at noDamageTimer, so overlapping two of them in one call applies two hits.
     */
    public final void checkEffectHurt(int[] hurtBox) {
        int n = 0;
        try {
            n = 1;
            Effects hurtEffect = Sprite.game.findEffect(hurtBox, 24);
            if (hurtEffect != null) {
                this.applyHit(30);
            }
            if ((hurtEffect = Sprite.game.findEffect(hurtBox, 26)) != null) {
                this.applyHit(45);
            }
            if ((hurtEffect = Sprite.game.findEffect(hurtBox, 33)) != null) {
                this.applyHit(50);
            }
            if ((hurtEffect = Sprite.game.findEffect(hurtBox, 34)) == null) {
                return;
            }
            this.applyHit(50);
        } catch (Exception ex) {
            System.out.println(" checkEffectHurt ex = " + ex + " bug = " + n);
        }
    }

    private void checkAttachment() {
        if (Sprite.game.tiledPlatforms == null) {
            return;
        }
        if (!this.isAttached()) {
            MovingSprite grabbedPlatform;
            // A tiled platform is grabbed only from at or above its y. A fall or jump in progress
            // then ends in action 0.
            if ((grabbedPlatform = (MovingSprite) Sprite.game.findTouchingSprite(this.getBodyRect(true), Sprite.game.tiledPlatforms)) != null && this.y <= grabbedPlatform.y) {
                this.attachTo(grabbedPlatform);
                if (this.actionState == 3 || this.actionState == 15 || this.actionState == 4 || this.actionState == 5) {
                    this.setAction((byte) 0);
                }
            }
        } else if (!Sprite.rectsOverlap(this.getBodyRect(false), this.linkedObject.getBorder())) {
            this.releaseAttachment();
        }
    }

    // Player key input
    public final void handleKeyPressed(int key) {
        // While paused, no key reaches the actor.
        if (paused) {
            return;
        }
        switch (this.actionState) {
            case 0: {
                // From idle, keys 1, 2, 4 and 8 all start action 1, and handleKeyHeld then sets
                // the velocity.
                if (GameCanvas.isKeyDown(1)) {
                    this.setAction((byte) 1);
                    return;
                }
                if (GameCanvas.isKeyDown(2)) {
                    this.setAction((byte) 1);
                    return;
                }
                if (GameCanvas.isKeyDown(4)) {
                    this.setAction((byte) 1);
                    return;
                }
                if (GameCanvas.isKeyDown(8)) {
                    this.setAction((byte) 1);
                    return;
                }
                break;
            }
            case 1: {
                // Action 1 here steers with the auto-scroll speed. Key 1 gives velY of
                // -(autoScrollSpeed + 4) and key 2 gives autoScrollSpeed + 4; key 4 gives velX of
                // -autoScrollSpeed / 2 and key 8 gives autoScrollSpeed + 10. With a speed of 6,
                // that is -10, 10, -3 and 16.
                this.verticalKeyTicks = -1;
                if (GameCanvas.isKeyDown(1)) {
                    this.velY = -GameCanvas.autoScrollSpeed - 4;
                    ++this.verticalKeyTicks;
                    this.horizontalKeyTicks = -1;
                    return;
                }
                if (GameCanvas.isKeyDown(2)) {
                    this.velY = GameCanvas.autoScrollSpeed + 4;
                    ++this.verticalKeyTicks;
                    this.horizontalKeyTicks = -1;
                    return;
                }
                if (GameCanvas.isKeyDown(4)) {
                    this.velX = -GameCanvas.autoScrollSpeed / 2;
                    ++this.horizontalKeyTicks;
                    // The vertical branches return, so verticalKeyTicks is still -1 here and a
                    // horizontal key zeroes velY.
                    if (this.verticalKeyTicks == -1) {
                        this.velY = 0;
                        return;
                    }
                    break;
                }
                if (GameCanvas.isKeyDown(8)) {
                    this.velX = GameCanvas.autoScrollSpeed + 10;
                    ++this.horizontalKeyTicks;
                    if (this.verticalKeyTicks == -1) {
                        this.velY = 0;
                        return;
                    }
                }
                break;
            }
            case 8: {
                // During the first attack stage, key 16 queues the next stage and lowers
                // pendingSpecialA.
                switch (key) {
                    case 16: {
                        pendingSpecialA = false;
                        chainQueued = true;
                        return;
                    }
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    public final void handleKeyHeld(int key) {
        if (paused) {
            return;
        }
        // dropThroughTicks, once set to 1, lasts three calls. It reads 1, 2 and 3, then passes 3 and
        // returns to 0.
        if (dropThroughTicks != 0 && dropThroughTicks++ >= 3) {
            dropThroughTicks = 0;
        }
        switch (this.actionState) {
            case 0: {
                switch (key) {
                    case 1: {
                        // In town (gameState 0), key 1 walks up 6 px per update unless the
                        // predicted point lies in an obstacle rectangle. Elsewhere it jumps with
                        // action 5.
                        if (GameCanvas.gameState == 0) {
                            this.velX = 0;
                            this.velY = -6;
                            if (this.isInSafeZone()) {
                                this.setAction((byte) 0);
                                break;
                            }
                            this.setAction((byte) 1);
                            break;
                        }
                        this.setAction((byte) 5);
                        break;
                    }
                    case 2: {
                        if (GameCanvas.gameState == 0) {
                            this.velX = 0;
                            this.velY = 6;
                            if (this.isInSafeZone()) {
                                this.setAction((byte) 0);
                                break;
                            }
                            this.setAction((byte) 1);
                            break;
                        }
                        // Outside town, key 2 over a feet tile of type 5 drops through it: the
                        // fall starts and dropThroughTicks begins its three-call count.
                        int[] feetCell = this.getZoneCell(5);
                        if (Sprite.game.tileAt(feetCell[0], feetCell[1]) == 5) {
                            this.setAction((byte) 3);
                            dropThroughTicks = 1;
                        }
                        break;
                    }
                    case 16: {
                        // A pending follow-up is used only while followUpWindow is above 0. Until
                        // then the flag stays set, and the countdown below eventually clears it.
                        if (pendingSpecialA) {
                            if (this.followUpWindow > 0) {
                                this.setAction((byte) 9);
                                pendingSpecialA = false;
                            }
                            break;
                        }
                        if (pendingSpecialB) {
                            if (this.followUpWindow > 0) {
                                this.setAction((byte) 10);
                                pendingSpecialB = false;
                            }
                            break;
                        }
                        // With no pending follow-up, key 16 first tries to unlock something at the
                        // body rectangle and attacks with action 8 only if that fails.
                        if (Sprite.game.tryUnlock(this.getBodyRect(true))) {
                            this.setAction((byte) 45);
                            break;
                        }
                        this.setAction((byte) 8);
                        break;
                    }
                    case 64: {
                        if (GameCanvas.gameState != 0) {
                            if (this.getFacing((byte) 0) == 1) {
                                this.setFacing((byte) 0, (byte) 0);
                            }
                            // Outside town, side jumps turn the actor toward the key's side and
                            // use jumpKind 1.
                            this.jumpKind = 1;
                            this.setAction((byte) 4);
                        }
                        break;
                    }
                    case 128: {
                        if (GameCanvas.gameState != 0) {
                            if (this.getFacing((byte) 0) == 0) {
                                this.setFacing((byte) 0, (byte) 1);
                            }
                            this.jumpKind = 1;
                            this.setAction((byte) 4);
                        }
                        break;
                    }
                    case 256: {
                        // Special 54 needs stat 1 at its max and a form other than 1; it does not
                        // spend stat 1 here.
                        if (GameCanvas.gameState != 0 && this.form != 1 && this.stats[1].value >= this.stats[1].max) {
                            this.setAction((byte) 54);
                        }
                        break;
                    }
                    case 512: {
                        // Special 13 costs 50 of stat 1.
                        if (GameCanvas.gameState != 0 && this.form != 1 && this.stats[1].value >= 50) {
                            this.stats[1].value -= 50;
                            this.setAction((byte) 13);
                        }
                        break;
                    }
                    case 1024: {
                        // The charged specials need the slot's cap above 0 and the slot full
                        // (state 2); 55 also needs stat 1 at its max. Firing empties the slot
                        // through resetWeapon.
                        if (GameCanvas.gameState != 0 && PlayerActor.isChargeReady(3) && rechargeStates[3] == 2 && this.stats[1].value >= this.stats[1].max) {
                            this.resetWeapon(3);
                            this.setAction((byte) 55);
                        }
                        break;
                    }
                    case 2048: {
                        if (GameCanvas.gameState != 0 && PlayerActor.isChargeReady(4) && rechargeStates[4] == 2) {
                            this.resetWeapon(4);
                            this.setAction((byte) 58);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // These held-key checks run after the key switch, so their setAction overrides one
                // made above in the same call: pressing 16 while holding 4 ends in action 1, not
                // 8.
                if (GameCanvas.isKeyDown(4)) {
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFacing((byte) 0, (byte) 0);
                    }
                    // Form 18 moves 10 px per update sideways; other forms move 6.
                    if (this.form == 18) {
                        this.velX = -10;
                    } else {
                        this.velX = -6;
                    }
                    if (this.isInSafeZone() && GameCanvas.gameState == 0) {
                        this.setAction((byte) 0);
                        break;
                    }
                    this.setAction((byte) 1);
                    break;
                }
                if (GameCanvas.isKeyDown(8)) {
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFacing((byte) 0, (byte) 1);
                    }
                    if (this.form == 18) {
                        this.velX = 10;
                    } else {
                        this.velX = 6;
                    }
                    if (this.isInSafeZone() && GameCanvas.gameState == 0) {
                        this.setAction((byte) 0);
                        break;
                    }
                    this.setAction((byte) 1);
                }
                break;
            }
            case 1: {
                // In town, action 1 walks in four directions at 6 px per update. It falls back to
                // idle on entering an obstacle rectangle or when no direction key is held.
                if (GameCanvas.gameState == 0) {
                    if (GameCanvas.isKeyDown(1)) {
                        this.velX = 0;
                        this.velY = -6;
                        if (this.isInSafeZone()) {
                            this.setAction((byte) 0);
                        }
                    } else if (GameCanvas.isKeyDown(2)) {
                        this.velX = 0;
                        this.velY = 6;
                        if (this.isInSafeZone()) {
                            this.setAction((byte) 0);
                        }
                    } else if (GameCanvas.isKeyDown(4)) {
                        if (this.getFacing((byte) 0) == 1) {
                            this.setFacing((byte) 0, (byte) 0);
                        }
                        this.velX = -6;
                        if (this.isInSafeZone()) {
                            this.setAction((byte) 0);
                        }
                    } else if (GameCanvas.isKeyDown(8)) {
                        // Form 3 ignores key 8 and returns before the key switch below.
                        if (this.form == 3) {
                            return;
                        }
                        if (this.getFacing((byte) 0) == 0) {
                            this.setFacing((byte) 0, (byte) 1);
                        }
                        this.velX = 6;
                        if (this.isInSafeZone()) {
                            this.setAction((byte) 0);
                        }
                    } else {
                        this.setAction((byte) 0);
                    }
                } else if (GameCanvas.isKeyDown(4)) {
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFacing((byte) 0, (byte) 0);
                    }
                    if (this.form == 18) {
                        this.velX = -10;
                    } else {
                        this.velX = -6;
                    }
                } else if (GameCanvas.isKeyDown(8)) {
                    if (this.form == 3) {
                        return;
                    }
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFacing((byte) 0, (byte) 1);
                    }
                    if (this.form == 18) {
                        this.velX = 10;
                    } else {
                        this.velX = 6;
                    }
                } else {
                    this.setAction((byte) 0);
                }
                // The key switch runs after steering, so a jump or attack replaces the walk action
                // in the same call.
                switch (key) {
                    case 1: {
                        if (GameCanvas.gameState == 0) {
                            if (this.isInSafeZone()) {
                                break;
                            }
                            this.velX = 0;
                            this.velY = -6;
                            break;
                        }
                        this.setAction((byte) 5);
                        break;
                    }
                    case 16: {
                        // Follow-ups are consumed in the order A, B, C, D. A flag that is set
                        // while its window is not above 0 blocks the flags after it and the plain
                        // attack.
                        if (pendingSpecialA) {
                            if (this.followUpWindow > 0) {
                                this.setAction((byte) 9);
                                pendingSpecialA = false;
                            }
                            break;
                        }
                        if (pendingSpecialB) {
                            if (this.followUpWindow > 0) {
                                this.setAction((byte) 10);
                                pendingSpecialB = false;
                            }
                            break;
                        }
                        if (pendingSpecialC) {
                            if (this.followUpWindow > 0) {
                                this.setAction((byte) 52);
                                pendingSpecialC = false;
                            }
                            break;
                        }
                        if (pendingSpecialD) {
                            if (this.followUpWindow > 0) {
                                this.setAction((byte) 53);
                                pendingSpecialD = false;
                            }
                            break;
                        }
                        this.setAction((byte) 8);
                        break;
                    }
                    case 64: {
                        if (GameCanvas.gameState != 0) {
                            if (this.getFacing((byte) 0) == 1) {
                                this.setFacing((byte) 0, (byte) 0);
                            }
                            this.jumpKind = 1;
                            this.setAction((byte) 4);
                        }
                        break;
                    }
                    case 128: {
                        if (GameCanvas.gameState != 0) {
                            if (this.getFacing((byte) 0) == 0) {
                                this.setFacing((byte) 0, (byte) 1);
                            }
                            this.jumpKind = 1;
                            this.setAction((byte) 4);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // In action 2, key 1 returns to idle unless the centre cell is tile 2 or -2, in which
            // case the call ends there. Key 2 drops off a ridden platform by starting a fall.
            case 2: {
                switch (key) {
                    case 1: {
                        int[] centreCell = this.getZoneCell(4);
                        if (Sprite.game.tileAt(centreCell[0], centreCell[1]) != 2 && Sprite.game.tileAt(centreCell[0], centreCell[1]) != -2) {
                            this.setAction((byte) 0);
                            break;
                        }
                        return;
                    }
                    case 2: {
                        if (this.isRiding()) {
                            this.setAction((byte) 3);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // A held 4 or 8 turns into action 7, and a held 16 into action 16.
                if (GameCanvas.isKeyDown(4)) {
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFacing((byte) 0, (byte) 0);
                    }
                    this.setAction((byte) 7);
                    break;
                }
                if (GameCanvas.isKeyDown(8)) {
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFacing((byte) 0, (byte) 1);
                    }
                    this.setAction((byte) 7);
                    break;
                }
                if (GameCanvas.isKeyDown(16)) {
                    this.setAction((byte) 16);
                }
                break;
            }
            case 3:
            case 4:
            case 5:
            case 15:
            case 24: {
                // Air steering moves 6 px per update and stops at a wall the actor faces.
                if (GameCanvas.isKeyDown(4)) {
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFacing((byte) 0, (byte) 0);
                    }
                    this.velX = this.pushFromFacingWall() ? 0 : -6;
                }
                if (GameCanvas.isKeyDown(8)) {
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFacing((byte) 0, (byte) 1);
                    }
                    this.velX = this.pushFromFacingWall() ? 0 : 6;
                }
                // Each call with key 64, 128 or 1 held adds one to jumpHoldCount, once per key,
                // so holding two of them reaches 2 in a single call. At 2, floatyJump lowers
                // jump gravity to +2. A call with none of them held resets the count, and
                // setAction(0) clears floatyJump.
                int tapped = 0;
                if (GameCanvas.isKeyDown(64)) {
                    if (!this.floatyJump) {
                        ++this.jumpHoldCount;
                        if (this.jumpHoldCount >= 2) {
                            this.floatyJump = true;
                            this.jumpHoldCount = 0;
                        }
                    }
                    tapped = 1;
                }
                if (GameCanvas.isKeyDown(128)) {
                    if (!this.floatyJump) {
                        ++this.jumpHoldCount;
                        if (this.jumpHoldCount >= 2) {
                            this.floatyJump = true;
                            this.jumpHoldCount = 0;
                        }
                    }
                    tapped = 2;
                }
                if (GameCanvas.isKeyDown(1)) {
                    if (!this.floatyJump) {
                        ++this.jumpHoldCount;
                        if (this.jumpHoldCount >= 2) {
                            this.floatyJump = true;
                            this.jumpHoldCount = 0;
                        }
                    }
                    tapped = 3;
                }
                if (tapped == 0) {
                    this.jumpHoldCount = 0;
                }
                switch (key) {
                    case 16: {
                        // At most maxAirAttacks (3) air attacks per jump. airAttackCount resets
                        // on actions 0 and 12.
                        if (this.airAttackCount >= this.maxAirAttacks) {
                            return;
                        }
                        this.setAction((byte) 21);
                        ++this.airAttackCount;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Action 7 moves 5 px per update while 4 or 8 is held and returns to 2 when neither
            // is. Key 1 switches to action 40 unless the centre cell is tile 2 or -2.
            case 7: {
                switch (key) {
                    case 1: {
                        int[] centreCell = this.getZoneCell(4);
                        if (Sprite.game.tileAt(centreCell[0], centreCell[1]) != 2 && Sprite.game.tileAt(centreCell[0], centreCell[1]) != -2) {
                            this.setAction((byte) 40);
                            break;
                        }
                        return;
                    }
                    default:
                        break;
                }
                if (GameCanvas.isKeyDown(4)) {
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFacing((byte) 0, (byte) 0);
                    }
                    this.velX = -5;
                    break;
                }
                if (GameCanvas.isKeyDown(8)) {
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFacing((byte) 0, (byte) 1);
                    }
                    this.velX = 5;
                    break;
                }
                this.setAction((byte) 2);
                break;
            }
            // During stages 8, 9, 10 and 52, a key 16 press queues the next stage and clears that
            // stage's own pending flag.
            case 8: {
                switch (key) {
                    case 16: {
                        pendingSpecialA = false;
                        chainQueued = true;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 9: {
                switch (key) {
                    case 16: {
                        pendingSpecialB = false;
                        chainQueued = true;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 10: {
                switch (key) {
                    case 16: {
                        pendingSpecialC = false;
                        chainQueued = true;
                        break;
                    }
                    default:
                        break;
                }
                // In stage 10 a held direction key cancels the stage into a run.
                if (GameCanvas.isKeyDown(4)) {
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFacing((byte) 0, (byte) 0);
                    }
                    this.setAction((byte) 1);
                    break;
                }
                if (GameCanvas.isKeyDown(8)) {
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFacing((byte) 0, (byte) 1);
                    }
                    this.setAction((byte) 1);
                }
                break;
            }
            case 12: {
                if (GameCanvas.isKeyDown(4)) {
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFacing((byte) 0, (byte) 0);
                    }
                    // airSteerTicks climbs by 1 per held update up to 4. It drops to 0 when no
                    // direction is held or an attack starts.
                    this.airSteerTicks += 1;
                    if (this.airSteerTicks >= 4) {
                        this.airSteerTicks = 4;
                    }
                    this.velX = this.pushFromFacingWall() ? 0 : -5;
                } else if (GameCanvas.isKeyDown(8)) {
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFacing((byte) 0, (byte) 1);
                    }
                    this.airSteerTicks += 1;
                    if (this.airSteerTicks >= 4) {
                        this.airSteerTicks = 4;
                    }
                    this.velX = this.pushFromFacingWall() ? 0 : 5;
                } else {
                    this.velX = 0;
                    this.airSteerTicks = 0;
                }
                switch (key) {
                    case 16: {
                        if (this.airAttackCount >= this.maxAirAttacks) {
                            return;
                        }
                        this.setAction((byte) 21);
                        ++this.airAttackCount;
                        this.airSteerTicks = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 18: {
                // While hanging in action 18, a vertical key starts climbing (19) and steps the
                // kind-17 trap at attachIndex. The loop visits every trap, but only that index can
                // change.
                if (GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(1)) {
                    this.setAction((byte) 19);
                    for (int i = 0; i < Sprite.game.mapTraps.length; ++i) {
                        if (Sprite.game.mapTraps[i].getKind() == 17 && i == this.attachIndex && Sprite.game.mapTraps[i].actionState != this.ladderSteps + 1 && Sprite.game.mapTraps[i].actionState != 6) {
                            Sprite.game.mapTraps[i].actionState++;
                        }
                    }
                }
                switch (key) {
                    // Jumping off the hang sets facing directly and starts action 4 without
                    // changing jumpKind.
                    case 64: {
                        this.facing = 0;
                        // regrabBlocked makes the next 4 calls return early at the end. The fifth call
                        // clears it and sets regrabDelay back to 4.
                        regrabBlocked = true;
                        this.setAction((byte) 4);
                        break;
                    }
                    case 128: {
                        regrabBlocked = true;
                        this.facing = 1;
                        this.setAction((byte) 4);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 19: {
                // Climbing moves 3 px per update. At the top edge (isOffLadder 2) key 1 holds
                // still, and at the bottom (3) key 2 falls off. With no vertical key the actor
                // hangs again, or falls if it is past the bottom.
                if (GameCanvas.isKeyDown(1)) {
                    if (this.isOffLadder((byte) 2)) {
                        this.velX = 0;
                        this.velY = 0;
                        return;
                    }
                    this.velY = -3;
                    this.velX = 0;
                    break;
                }
                if (GameCanvas.isKeyDown(2)) {
                    if (this.isOffLadder((byte) 3)) {
                        this.setAction((byte) 3);
                    }
                    this.velY = 3;
                    this.velX = 0;
                    break;
                }
                if (this.isOffLadder((byte) 2)) {
                    this.setAction((byte) 18);
                    break;
                }
                if (this.isOffLadder((byte) 3)) {
                    this.setAction((byte) 3);
                    break;
                }
                this.setAction((byte) 18);
                break;
            }
            case 52: {
                switch (key) {
                    case 16: {
                        pendingSpecialD = false;
                        chainQueued = true;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        // Only specials A and B expire. Each call with the flag set lowers followUpWindow, so
        // starting from 20 the follow-up must come within 20 calls. At -1 the flag clears and the
        // timer goes back to 20. With both flags set it drops by 2 per call, and using the
        // follow-up does not refill it.
        if (pendingSpecialA) {
            --this.followUpWindow;
            if (this.followUpWindow < 0) {
                pendingSpecialA = false;
                this.followUpWindow = 20;
            }
        }
        if (pendingSpecialB) {
            --this.followUpWindow;
            if (this.followUpWindow < 0) {
                pendingSpecialB = false;
                this.followUpWindow = 20;
            }
        }
        if (regrabBlocked) {
            if (regrabDelay > 0) {
                --regrabDelay;
                return;
            }
            regrabBlocked = false;
            regrabDelay = 4;
        }
    }

    /**
     * In town the ghost is drawn before the actor, so the actor covers it; the debug overlay and
     * the shadow are drawn on top.
     */
    public final void draw(Graphics g) {
        if (GameCanvas.gameState == 0 && Sprite.game.screenMode != 15) {
            this.ghost.draw(g);
        }
        super.draw(g);
        if (GameCanvas.debugTiles) {
            this.renderDebug(g);
        }
        // No shadow is drawn in town, in screen mode 15, play scene 7 or gameState 2, while
        // riding, or in the airborne, climbing and hanging actions listed.
        if (Sprite.game.screenMode != 15 && GameCanvas.gameState != 0 && Sprite.game.playScene != 7 && GameCanvas.gameState != 2
                && this.actionState != 4
                && this.actionState != 5
                && this.actionState != 12
                && this.actionState != 3
                && this.actionState != 21
                && this.actionState != 57
                && this.actionState != 59
                && this.actionState != 18
                && this.actionState != 19
                && !this.isRiding()) {
            this.renderShadow(g, 20, 0);
        }
    }

    /**
     * Forms 1 and 18 get a fixed 74 by 10 ellipse at the actor's feet. Other forms draw at
     * shadowY; while y is negative, the half-width grows when falling and shrinks when rising,
     * clamped between 10 and shadowSpan/2. From draw, shadowSpan is 20, so both limits are 10 and
     * the ellipse stays 20 px wide.
     */
    public final void renderShadow(Graphics g, int shadowSpan, int shadowShift) {
        EffectsRenderer.resetClip(g);
        g.setColor(0);
        if (this.form == 1 || this.form == 18) {
            // The clip is set to the 240 by 320 screen around the fixed ellipse.
            g.setClip(0, 0, 240, 320);
            g.setColor(3881787);
            g.fillArc(this.x - Sprite.game.cameraX - 37, this.y - Sprite.game.cameraY - 6, 74, 10, 0, 360);
            g.setClip(0, 0, 240, 320);
            return;
        }
        if (this.y < 0) {
            if (this.velY > 0) {
                ++this.shadowHalfWidth;
                if (this.shadowHalfWidth > shadowSpan >> 1) {
                    this.shadowHalfWidth = shadowSpan >> 1;
                }
            } else {
                --this.shadowHalfWidth;
                if (this.shadowHalfWidth < 10) {
                    this.shadowHalfWidth = 10;
                }
            }
            g.fillArc(this.x - Sprite.game.cameraX - this.shadowHalfWidth - shadowShift, shadowY - 3 - Sprite.game.cameraY - shadowShift, this.shadowHalfWidth * 2, 4, 0, 360);
        } else {
            g.fillArc(this.x - shadowSpan / 2 - Sprite.game.cameraX - shadowShift, shadowY - 3 - Sprite.game.cameraY + shadowShift, shadowSpan, 6, 0, 360);
        }
    }

    /**
     * Debug overlay: body box in red, foot box in white, the zone-5 cell, the zone-6 cell in
     * yellow, the attack box of the current tick, and, in gameState 0, the town obstacles.
     */
    private void renderDebug(Graphics g) {
        int debugStep = 0;
        try {
            g.setClip(0, 0, 240, 320);
            int[] objBox = this.getBodyRect(true);
            g.setColor(255, 0, 0);
            g.drawRect(objBox[0] - Sprite.game.cameraX, objBox[1] - Sprite.game.cameraY, objBox[2], objBox[3]);
            int[] a = this.getFootBox(true);
            g.setColor(255, 255, 255);
            g.drawRect(a[0] - Sprite.game.cameraX, a[1] - Sprite.game.cameraY, a[2], a[3]);
            g.drawString("x =" + this.x, 20, 20, 20);
            g.drawString("y = " + this.y + " , sceneIndex = " + GameCanvas.gameState, 20, 60, 20);
            int[] zoneCell = this.getZoneCell(5);
            g.drawRect(zoneCell[0] * 16 - Sprite.game.cameraX, zoneCell[1] * 16 - Sprite.game.cameraY, 16, 16);
            zoneCell = this.getZoneCell(6);
            g.setColor(16776960);
            g.drawRect(zoneCell[0] * 16 - Sprite.game.cameraX, zoneCell[1] * 16 - Sprite.game.cameraY, 16, 16);
            byte b;
            if (GameLoader.attackBoxSets != null && (b = GameLoader.attackBoxSets[Sprite.game.player.form][this.actionState]) != -1 && GameLoader.attackTickBoxes[Sprite.game.player.form][b][this.frameTick] != -1) {
                byte box = GameLoader.attackTickBoxes[Sprite.game.player.form][b][this.frameTick];
                int[] shownAttackBox = new int[4];
                shownAttackBox[0] = this.x + GameLoader.attackBoxRects[Sprite.game.player.form][box][0];
                shownAttackBox[1] = this.y + GameLoader.attackBoxRects[Sprite.game.player.form][box][1];
                shownAttackBox[2] = GameLoader.attackBoxRects[Sprite.game.player.form][box][2];
                shownAttackBox[3] = GameLoader.attackBoxRects[Sprite.game.player.form][box][3];
                // Facing 0 mirrors the box around x: an offset of 10 and a width of 30 span x - 40
                // to x - 10 instead of x + 10 to x + 40.
                if (this.getFacing((byte) 0) == 0) {
                    shownAttackBox[0] = this.x - GameLoader.attackBoxRects[Sprite.game.player.form][box][0] - shownAttackBox[2];
                }
                g.setColor(1633314);
                g.drawRect(shownAttackBox[0] - Sprite.game.cameraX, shownAttackBox[1] - Sprite.game.cameraY, shownAttackBox[2], shownAttackBox[3]);
            }
            if (GameCanvas.gameState == 0) {
                EffectsRenderer.resetClip(g);
                g.setColor(16711680);
                for (int i = 0; i < GameLoader.townObstacles.length; ++i) {
                    g.drawRect(GameLoader.townObstacles[i][0] - Sprite.game.cameraX, GameLoader.townObstacles[i][1] - Sprite.game.cameraY, GameLoader.townObstacles[i][2], GameLoader.townObstacles[i][3]);
                }
                return;
            }
        } catch (Exception ex) {
            System.out.println("painterro =  " + ex + "debug = " + debugStep);
        }
    }

    /**
     * Pickup from killDrops: applies the (stat, amount) pairs of Effect.sequences[1], leaving out
     * the last 2 entries, so a sequence of 6 values gives 2 pairs. Effects with params[1] 3 are
     * ignored.
     */
    private void checkGoodsEffects() {
        int debugStep = 0;
        try {
            if (Sprite.game.killDrops == null) {
                return;
            }
            // Only the one drop returned for the body rectangle is collected per update.
            Effect effect = (Effect) Sprite.game.findTouchingSprite(this.getBodyRect(false), Sprite.game.killDrops);
            debugStep = 1;
            if (effect != null && effect.params[1] != 3) {
                debugStep = 2;
                short[] statPairs = Effect.sequences[1];
                debugStep = 21;
                int n = statPairs.length - 2;
                debugStep = 5;
                for (int pairNo = 0; pairNo < n >> 1; ++pairNo) {
                    this.addStat(statPairs[pairNo << 1], statPairs[(pairNo << 1) + 1]);
                }
                // Experience at the current level's threshold starts the level-up (notice 23).
                UpgradeScene.levelUpPending |= this.stats[5].value >= levelThresholds[this.stats[7].value];
                // The pickup effect spawns at the player's predicted position.
                Effects.spawn(Sprite.game.player.x + Sprite.game.player.velX, Sprite.game.player.y + Sprite.game.player.velY, 1, 11, 3, 0, 0, 1);
                debugStep = 7;
                effect.finish();
                debugStep = 8;
            }
        } catch (Exception ex) {
            System.out.println("   checkGoods er = " + ex + "    ,debug = " + debugStep);
        }
    }

    private void checkGoods() {
        int n = 0;
        try {
            n = 1;
            if (Sprite.game.sceneItems != null) {
                for (int i = 0; i < Sprite.game.sceneItems.length; ++i) {
                    // Skips inactive items, items not under the body and items whose params[1] is
                    // 3.
                    if (!Sprite.game.sceneItems[i].active || !Sprite.rectsOverlap(this.getBodyRect(false), Sprite.game.sceneItems[i].getBorder()) || Sprite.game.sceneItems == null || Sprite.game.sceneItems[i].params[1] == 3) continue;
                    n = 2;
                    // The item's params[2] picks its sequence. The last three values are left out
                    // and the rest are read as (kind, amount) pairs, so 7 values give 2 pairs.
                    short[] pickupPairs = Effect.sequences[Sprite.game.sceneItems[i].params[2]];
                    n = 3;
                    int pairValueCount = pickupPairs.length - 3;
                    n = 4;
                    for (int j = 0; j < pairValueCount >> 1; ++j) {
                        n = 7;
                        switch (pickupPairs[j << 1]) {
                            // Kind 0 queues event 27 with current health and the amount. Kind 6
                            // and unlisted kinds queue event 32 with the kind and the amount.
                            case 0: {
                                EventHandler.enqueueEvent(27, this.stats[0].value, pickupPairs[(j << 1) + 1]);
                                break;
                            }
                            case 6: {
                                n = 8;
                                EventHandler.enqueueEvent(32, pickupPairs[j << 1], pickupPairs[(j << 1) + 1]);
                                break;
                            }
                            case 9:
                            case 10:
                            case 11: {
                                n = 9;
                                // Kinds 9 to 11 select projectile 0 to 2. For example, kind 10
                                // selects 1 and, if the last pickup was type 0, restarts
                                // ammoTotals[1] at 0 before adding 10.
                                currentProjectile = (byte) (pickupPairs[j << 1] - 9);
                                if (currentProjectile != lastProjectile) {
                                    ammoTotals[currentProjectile] = 0;
                                }
                                ammoTotals[currentProjectile] += ammoIncrements[currentProjectile];
                                lastProjectile = currentProjectile;
                                actionTimers[4] = 0;
                                EventHandler.enqueueEvent(31, 0, 0);
                                break;
                            }
                            case 12:
                            case 13:
                            case 14: {
                                // Kinds 12 to 14 add 10 to the player's score and restart the
                                // floating text.
                                Sprite.game.player.score += 10;
                                GameCanvas.floatTextBlink = 0;
                                GameCanvas.floatTextRise = 0;
                                break;
                            }
                            case 15: {
                                EventHandler.enqueueEvent(30, i, 0);
                                break;
                            }
                            case 16: {
                                EventHandler.enqueueEvent(28, 0, 0);
                                EventHandler.enqueueEvent(32, pickupPairs[j << 1], pickupPairs[(j << 1) + 1]);
                                break;
                            }
                            default: {
                                EventHandler.enqueueEvent(32, pickupPairs[j << 1], pickupPairs[(j << 1) + 1]);
                                break;
                            }
                        }
                    }
                    // Event 29 is queued once per collected item, after all of its pairs.
                    EventHandler.enqueueEvent(29, i, 0);
                }
            }
        } catch (Exception ex) {
            System.out.println("check goods ex= " + ex + n);
        }
    }

    /**
     * Returns the first battleZones row of the current gameState whose rectangle overlaps, or -1 when
     * none does.
     */
    public final byte findZoneIndex(int[] probeBox) {
        for (int i = 0; i < GameLoader.battleZones.length; ++i) {
            if (GameLoader.battleZones[i][0] != GameCanvas.gameState || !Sprite.rectsOverlap(probeBox, new int[]{GameLoader.battleZones[i][1], GameLoader.battleZones[i][2], GameLoader.battleZones[i][3], GameLoader.battleZones[i][4]})) continue;
            return (byte) i;
        }
        return -1;
    }

    public final boolean isInSafeZone() {
        for (int i = 0; i < GameLoader.townObstacles.length; ++i) {
            // Tests the predicted point x + velX, y + velY against each obstacle rectangle, edges
            // included.
            if (this.x + this.velX < GameLoader.townObstacles[i][0] || this.x + this.velX > GameLoader.townObstacles[i][0] + GameLoader.townObstacles[i][2] || this.y + this.velY < GameLoader.townObstacles[i][1] || this.y + this.velY > GameLoader.townObstacles[i][1] + GameLoader.townObstacles[i][3]) continue;
            return true;
        }
        return false;
    }

    private void checkLevelZones() {
        if (Sprite.game.playScene != 0 && Sprite.game.playScene != 4) {
            return;
        }
        int n = 0;
        try {
            byte by;
            // The zone index comes from the predicted body rectangle.
            if ((by = this.findZoneIndex(this.getBodyRect(true))) == -1) {
                return;
            }
            // Only in arms 0 and 4, and only a zone whose mark is still -1, triggers events 6, 21
            // and 22.
            if (EffectsRenderer.zoneMarks[by] != -1) {
                return;
            }
            EventHandler.enqueueEvent(6, by, 0);
            EventHandler.enqueueEvent(21, 0, 0);
            EventHandler.enqueueEvent(22, 0, 0);
        } catch (Exception ex) {
            System.out.println("checkGene error =  " + ex + " debug = " + n);
        }
    }

    /**
     * Polled while a script command runs; returns true once the current command has finished.
     * Several cases also drive movement or the camera along the way.
     */
    public final boolean isDemoActionFinished() {
        int debugStep = 0;
        byte[] arrowCodes = new byte[]{-1, -3, -4, -2};
        try {
            debugStep = 10;
            switch (this.command[0]) {
                case 0: {
                    debugStep = 15;
                    // Opcode 0 with arguments ends at once. Otherwise it ends on the last frame of
                    // the idle animation, through the break below that reaches the final return.
                    if (this.command.length > 1) {
                        return true;
                    }
                    if (this.command[0] < 0) {
                        return true;
                    }
                    debugStep = 111;
                    if (this.frameTick >= this.frameIndices.length - 1) {
                        break;
                    }
                    return false;
                }
                case 1:
                case 7:
                case 46: {
                    debugStep = 2;
                    short target = this.command[1];
                    // Walks to element 1. It stops on an exact hit, and also when the target is
                    // crossed in this update, shown by worldX and prevX lying on opposite sides of
                    // it. With prevX 95, target 100 and worldX 103, the product is 3 × -5 = -15,
                    // so x snaps to 100.
                    if (this.x == target) {
                        this.setAction((byte) 0);
                        return true;
                    }
                    if (this.prevX < target && this.getFacing((byte) 0) != 1) {
                        this.setFacing((byte) 0, (byte) 1);
                    } else if (this.prevX > target && this.getFacing((byte) 0) != 0) {
                        this.setFacing((byte) 0, (byte) 0);
                    }
                    this.velX = this.speedFor(this.velX);
                    if (this.actionState == 0) {
                        this.setAction((byte) 1);
                    }
                    if ((this.worldX - target) * (this.prevX - target) < 0) {
                        this.x = this.command[1];
                        this.setAction((byte) 0);
                        return true;
                    }
                    return false;
                }
                case 3:
                case 4:
                case 5:
                case 15: {
                    debugStep = 12;
                    // Jumps and falls end on returning to idle or, when the command carried a
                    // limit, once waitCounter passes it.
                    if (this.actionState == 0) {
                        return true;
                    }
                    if (this.command.length > 1 && this.waitCounter > this.waitLimit) {
                        return true;
                    }
                    return false;
                }
                case 11:
                case 35: {
                    debugStep = 7;
                    // Element 3 is read whenever the command has more than one element, so such
                    // commands need four elements.
                    if (this.command.length > 1) {
                        fallDriftSpeed = this.command[3];
                    }
                    fallSpeed += this.getGravity();
                    this.velY = fallSpeed;
                    this.velX = -this.speedFor(fallDriftSpeed);
                    // The fall ends when y reaches 448 or more while falling, and both speeds are
                    // cleared.
                    if (this.y >= 448 && fallSpeed > 0) {
                        this.velY = 0;
                        this.velX = 0;
                        fallSpeed = 0;
                        fallDriftSpeed = 0;
                        return true;
                    }
                    return false;
                }
                case 56: {
                    // Action 56 continues while x is left of element 1 and y is below element 2;
                    // reaching either limit ends it in idle.
                    if (this.x < this.command[1] && this.y > this.command[2]) {
                        return false;
                    }
                    this.setAction((byte) 0);
                    return true;
                }
                case 57: {
                    debugStep = 11;
                    // Action 57 ends at y 200, and action 59 ends when the predicted y reaches
                    // 200.
                    if (this.y >= 200) {
                        this.setAction((byte) 0);
                        return true;
                    }
                    return false;
                }
                case 59: {
                    if (this.y + this.velY >= 200) {
                        this.setAction((byte) 0);
                        return true;
                    }
                    return false;
                }
                case 100:
                case 107:
                case 109:
                case 120: {
                    debugStep = 13;
                    // Timed waits also wait for scrollCamera to report true.
                    if (Sprite.game.scrollCamera() && this.waitCounter >= this.waitLimit) {
                        return true;
                    }
                    return false;
                }
                case 101: {
                    debugStep = 15;
                    if (this.waitCounter >= this.waitLimit) {
                        return true;
                    }
                    return false;
                }
                case 104: {
                    debugStep = 5;
                    if (this.waitCounter >= this.waitLimit) {
                        return true;
                    }
                    return false;
                }
                case 105: {
                    debugStep = 4;
                    // Ends when fadeLevel has fallen to 0.
                    if (EffectsRenderer.fadeLevel <= 0) {
                        return true;
                    }
                    return false;
                }
                case 106: {
                    debugStep = 6;
                    // A target above 0 is passed when the last and current camera positions lie on
                    // opposite sides of it or one of them equals it. The camera then snaps to the
                    // target and both targets reset to -1.
                    if (this.camTargetX > 0 && (Sprite.game.lastCameraX - this.camTargetX) * (Sprite.game.cameraX - this.camTargetX) <= 0) {
                        Sprite.game.cameraX = this.camTargetX;
                        this.camTargetX = -1;
                        this.camTargetY = -1;
                        return true;
                    }
                    if (this.camTargetY > 0 && (Sprite.game.lastCameraY - this.camTargetY) * (Sprite.game.cameraY - this.camTargetY) <= 0) {
                        Sprite.game.cameraY = this.camTargetY;
                        this.camTargetX = -1;
                        this.camTargetY = -1;
                        return true;
                    }
                    return false;
                }
                case 108: {
                    debugStep = 3;
                    // Values 50, 52, 54 and 56 pick table entries 0 to 3 via value % 50 / 2 (54
                    // gives 2), and such a command accepts that entry or the raw value itself. Any
                    // other value must match rawKey exactly. A match clears both rawKey and
                    // keyWaitCommand.
                    if (keyWaitCommand[1] != 50 && keyWaitCommand[1] != 52 && keyWaitCommand[1] != 54 && keyWaitCommand[1] != 56 || GameCanvas.rawKey != arrowCodes[keyWaitCommand[1] % 50 / 2]) {
                        if (keyWaitCommand[1] == GameCanvas.rawKey) {
                            GameCanvas.rawKey = 0;
                            keyWaitCommand = null;
                            return true;
                        }
                        return false;
                    }
                    GameCanvas.rawKey = 0;
                    keyWaitCommand = null;
                    return true;
                }
                case 110: {
                    // Opcode 110 never reports finished here.
                    return false;
                }
                case 111: {
                    debugStep = 16;
                    switch (this.demoPhase) {
                        case 0: {
                            // Phase 0 sets cameraHeld from waitLimit, where non-zero means true.
                            GameCanvas.cameraHeld = this.waitLimit != 0;
                            return true;
                        }
                        case 1: {
                            // Phase 1 switches form to waitLimit and plays action 49, with the
                            // effect offset 26 px when facing 0.
                            this.form = (byte) this.waitLimit;
                            Effects.spawn(this.facing == 0 ? this.x + 26 : this.x, this.y + 3, 1, 16, 0, 0, 0, 6);
                            this.setAction((byte) 49);
                            return true;
                        }
                        case 2: {
                            // Phase 2 ends the command-111 wait of actors[1], the first enemy.
                            ((Enemy) Sprite.game.actors[1]).waiting = true;
                            return true;
                        }
                        default:
                            return true;
                    }
                }
                case 115: {
                    debugStep = 14;
                    // Moves at element 2 per update until x reaches element 1.
                    if (this.x >= this.command[1]) {
                        this.velX = 0;
                        return true;
                    }
                    this.velX = this.command[2];
                    return false;
                }
                default: {
                    debugStep = 16;
                    // Negative opcodes, which are dialogs, end at once. Other actions end on their
                    // second-to-last frame.
                    if (this.command[0] < 0) {
                        return true;
                    }
                    debugStep = 111;
                    if (this.frameTick >= this.frameIndices.length - 1) {
                        debugStep = 21;
                        return true;
                    }
                    return false;
                }
            }
        } catch (Exception ex) {
            System.out.println("demoActionFinish error = " + ex + "debug= " + debugStep);
            return false;
        }
        debugStep = 21;
        return true;
    }

    /**
     * Phase events of the running sequence. Sequences 2, 3, 4 and 6 show, hide or turn actors;
     * sequence 11 adds 2 to the player's stat 7 at phase 4, and sequence 14 raises skill levels 4
     * and 5 at phase 1.
     */
    public final void onPhaseEvent(int n) {
        switch (this.sequenceId) {
            case 2: {
                if (n == 2) {
                    Sprite.game.actors[0].active = true;
                    return;
                }
                if (n == 4) {
                    Sprite.game.actors[0].active = false;
                    return;
                }
                break;
            }
            case 3: {
                if (n == 8) {
                    Sprite.game.actors[1].facing = 1;
                    return;
                }
                if (n == 15) {
                    Sprite.game.actors[1].facing = 0;
                    return;
                }
                break;
            }
            case 4: {
                if (n == 4) {
                    Sprite.game.actors[4].facing = 0;
                    return;
                }
                break;
            }
            case 6: {
                if (n == 1) {
                    Sprite.game.actors[0].visible = true;
                    Sprite.game.actors[0].facing = 0;
                    return;
                }
                break;
            }
            case 11: {
                if (n == 4) {
                    Sprite.game.player.stats[7].value += 2;
                    return;
                }
                break;
            }
            case 14: {
                if (n == 1) {
                    pearlNotice = true;
                    Sprite.game.orbIndex = 2;
                    GameCanvas.floatTextRise = 0;
                    GameCanvas.floatTextBlink = 0;
                    Sprite.game.setSkillLevel((byte) 4, 1);
                    Sprite.game.setSkillLevel((byte) 5, 1);
                }
                break;
            }
            default:
                break;
        }
    }

    private void releaseAttachment() {
        // linkedObject and its actor are set and cleared together, and isAttached checks only
        // linkedObject.
        this.linkedObject.actor = null;
        this.linkedObject = null;
    }

    private boolean isAttached() {
        if (this.linkedObject != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets both ends of the link, and releaseAttachment clears both.
     */
    private void attachTo(MovingSprite grabbedPlatform) {
        this.linkedObject = grabbedPlatform;
        grabbedPlatform.actor = this;
    }

    /**
     * The base is stat 3 plus the bonus for the id. Ids 0 and 19 use attackBonuses[0] and add 50
     * plus stat 18 and five per skill level in action 13, 30 plus stat 18 and the skill term in
     * action 54, or otherwise 30 plus PlayerSprite.savedAttackBonus. Ids 1 and 2 add 40, so id 1 gives
     * stat 3 + 20 + statTable[0][1] + 40. Ids above 2 index past attackBonuses, and the catch
     * returns 0.
     */
    public final int getAttackPower(int actionId) {
        try {
            int n;
            switch (actionId) {
                case 0:
                case 19: {
                    switch (this.actionState) {
                        case 13: {
                            return this.stats[3].value + attackBonuses[0] + 50 + this.stats[18].value + GameCanvas.skillLevels[2][1] * 5;
                        }
                        case 54: {
                            return this.stats[3].value + attackBonuses[0] + 30 + this.stats[18].value + GameCanvas.skillLevels[4][1] * 5;
                        }
                        default: {
                            return this.stats[3].value + attackBonuses[0] + 30 + PlayerSprite.savedAttackBonus + statTable[0][1] + GameCanvas.skillLevels[0][1] * 5;
                        }
                    }
                }
                case 1:
                case 2: {
                    return this.stats[3].value + attackBonuses[actionId] + statTable[0][1] + 40;
                }
                default: {
                    n = this.stats[3].value + attackBonuses[actionId] + statTable[0][1];
                    break;
                }
            }
            return n;
        } catch (Exception ex) {
            System.out.println("    getAttack er = " + ex);
            return 0;
        }
    }

    /**
     * Places the ghost 20 px left of and 30 px above the anchor and shows it.
     */
    public final void setGhostPosition(int anchorX, int anchorY) {
        this.ghost.x = anchorX - 20;
        this.ghost.y = anchorY - 30;
        this.ghost.visible = true;
    }

    /**
     * A slot is ready when its cap from statTable is above 0; slots outside 0 to 4 are never
     * ready.
     */
    public static final boolean isChargeReady(int n) {
        if (PlayerActor.getChargeCap(n) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Slots map to statTable cells: 0 to [0][0], 1 to [2][3], 2 to [2][2], 3 to [1][1] and 4 to
     * [1][0]. Any other slot gives 0.
     */
    public static final byte getChargeCap(int n) {
        switch (n) {
            case 0: {
                return statTable[0][0];
            }
            case 1: {
                return statTable[2][3];
            }
            case 2: {
                return statTable[2][2];
            }
            case 3: {
                return statTable[1][1];
            }
            case 4: {
                return statTable[1][0];
            }
            default:
                return 0;
        }
    }
}
