/*
 * Runs two kinds of scripted enemy: category 1, whose commands come from
 * GameLoader.placedActorScripts, and category 2, whose commands come from
 * GameLoader.enemySequences or a per-enemy script. nextDemoAction loads the next command and turns
 * it into an action, setAction gives that action its velocity and frames, and isDemoActionFinished
 * reports when the current command is done. Each update first handles the animation wrap and
 * frame-timed attacks, then contact damage, moveOrder, moveStep and think when the scene allows,
 * and last the frame, ground and stun timers. hurt, takeHeroHit and checkBulletHits lower stat 0,
 * queue damage popups and lead to action 14 at zero. Static fields such as activeBosses, hurtLock,
 * pauseMark and attackIndex are shared by every enemy.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An enemy is made in one of two ways. The three-argument constructor builds a placed boss or a
 * scripted enemy from a table row. The no-argument constructor leaves a disabled shell that
 * spawnFromWave later fills as a wave enemy. placeFromWave only moves an existing enemy. Most
 * per-enemy AI state lives in aiSlots, while inherited fields such as sequenceId, scriptIndex,
 * command, waitCounter and frameTick hold the script position and the animation clock.
 */
public final class Enemy
extends Actor {
    /**
     * Slots as used here: 0 and 1 target x and y (1 starts as spawn y); 2 and 3 saved sequence and
     * index; 4 and 5 command speeds; 6 command target; 7 gravity step; 8 landing mode; 9 last
     * damage; 10 held at 3; 11 and 12 x bounds (-1 none); 13 drop count; 14 dropOffsets index; 15
     * walk speed; 16 spawn index; 17 type and statTable row; 18 repeat limit; 19 repeat count; 20
     * 1 from the constructor and 2 from spawnFromWave; 21 restart sequence; 22 hitBoxes and
     * GameLoader.enemySequences (demo paths) index; 23 command 2 direction.
     */
    public short[] aiSlots = new short[24];
    /**
     * 1 a boss (GameLoader.placedActorRows row), 2 a scripted enemy (GameLoader.trackEnemies row).
     */
    public byte category;
    /**
     * Row of the attack box tables, from statTable column 4.
     */
    public byte variant;
    /**
     * The three-argument constructor sets this true. Category 2 command 111 then sets it from
     * command[1], true for any nonzero argument. isDemoActionFinished reads it to decide whether
     * command 111 is done.
     */
    public boolean waiting;
    /**
     * Set when category 1 actions 20 or 21 end, when category 2 actions 31 or 32 end, when action
     * 35 lands, when sequence 2 runs out, and when action 38 reaches its repeat limit during
     * sequence 2. think clears it on contact, before switching to sequence 2. While set, standing
     * within 10 of the player, or losing contact in sequence 2, moves the enemy to another
     * sequence.
     */
    private boolean engaged = false;
    /**
     * handleVertical sets this when a category 2 enemy in action 39 lands. Command 39 waits on it
     * in isDemoActionFinished. spawnFromWave clears it so a reused enemy starts over.
     */
    private boolean finished = false;
    /**
     * Shared by every enemy. While true, every category 2 enemy skips think entirely. tickStun
     * clears it once this enemy's stunTimer counts down to zero.
     */
    public static boolean hurtLock = false;
    /**
     * Shared tick counter for the type 5 volley. setAction(1) on a category 1 enemy resets it, and
     * update adds one each tick while a type 5 enemy stays in action 1.
     */
    public static int volleyTicks = 0;
    /**
     * The constructor sets this to 0, and tickStun only acts while it is nonzero, counting it down
     * by one per tick.
     */
    private byte stunTimer;
    /**
     * -1 when idle; a bullet hit sets 20 and tickFrameAndTimers counts it down.
     */
    private byte bulletHitTimer = (byte)-1;
    /**
     * Stays null until the constructor, for category 2, or spawnFromWave assigns it.
     * nextDemoAction reads it only while sequenceId is 3.
     */
    private short[][] customScript = null;
    /**
     * Two commands for category 2's nextDemoAction: {36} starts action 36, a walk at the statTable
     * speed, and {100, 10} waits until waitCounter passes 10.
     */
    private static final short[][] defaultScript = new short[][]{{36}, {100, 10}};
    /**
     * One entry per spawnFrames entry. Type 7's action 15 adds entry aiSlots[14] to y on each
     * spawn frame.
     */
    private static final byte[] dropOffsets;
    /**
     * Each row is {dx, dy, width, height} relative to x and y, chosen by aiSlots[22]. getHitBox
     * mirrors dx when the enemy faces 0.
     */
    private static final short[][] hitBoxes;
    /**
     * Indexed by aiSlots[17] through lookupStat. With ten rows, only types 0 to 9 can be looked
     * up.
     */
    private static final short[][] statTable;
    /**
     * Command 56 sets this after it picks an attack, so it does not pick again while the attack
     * runs. It is cleared when that command's waitLimit runs out, or when type 8 finishes action
     * 15.
     */
    public boolean pendingAttack = false;
    /**
     * Command 56 sets this when it starts moving toward the player with action 2, and clears it
     * when it falls through to choosing an attack. update also sets it when a category 1 action 1
     * or 9 ends for types other than 4, 5, 6 and 9.
     */
    public boolean angry = false;
    /**
     * Shared by every enemy. It holds the waitCounter value at which action 10 or 11 last wrapped,
     * and -1 until that happens. Command 50 uses pauseMark + 1 as the tick to start the charge and
     * only limits x after that tick.
     */
    public static short pauseMark = -1;
    /**
     * Shared choice made by command 50 at waitCounter 2: 0 plays action 10 and then charges with
     * action 1, while 1 plays action 11 and then charges with action 9.
     */
    public static short attackIndex = 0;
    public static final byte[] attackRanges;
    /**
     * frameTick values at which type 7's action 15 lifts y and fires a bullet.
     */
    public static final byte[] spawnFrames;
    /**
     * frameTick values at which type 7's action 16 fires one bullet each.
     */
    public static final byte[] shotFrames;
    /**
     * x positions of the effects spawned near the end of actions 10 and 11, each drawn 11 to the
     * left.
     */
    public static final short[] bombX;
    /**
     * Shared count of live category 1 enemies. The three-argument constructor raises it, the
     * action 14 wrap lowers it, and releaseBullets runs when it reaches 0 or less. spawnFromWave
     * leaves it alone.
     */
    public static byte activeBosses;
    /**
     * Counts bounces of types 7 and 9 on landing in landing mode 0. A value above 1 after a
     * landing ends the command.
     */
    public byte bounces;
    /**
     * Set from command[1] by category 1 command 25, and selects which effect schedule action 25
     * plays in update.
     */
    public int phase;
    /**
     * Scratch {x, y, width, height} clip that drawSprite refills for each frame part from
     * GameLoader.enemyClips.
     */
    public short[] spriteRect = new short[4];
    /**
     * Image number of the last frame part drawn. The drawSprite error message prints it.
     */
    public int imageIndex;
    /**
     * Thirty damage popups, each {active flag, screen x, screen y, timer, value}. hurt fills one,
     * tickFrameAndTimers counts the timer down from 5 and clears the popup, and drawPopups draws
     * the value while the flag is nonzero.
     */
    public int[][] popups = new int[30][5];
    public int popupIndex = 0;

    static {
        dropOffsets = new byte[]{0, -30, -30, -30, -30};
        // the last slot stays empty on purpose: getHitBox returns null for it
        hitBoxes = new short[][]{
            {10, -40, 40, 31},
            {-130, -43, 260, 60},
            {15, -36, 80, 30},
            {-30, -20, 60, 150},
            {-130, -13, 260, 100},
            {10, -50, 20, 31},
            {-2, -32, 50, 32},
            {0, -30, 48, 31},
            {-10, -30, 50, 30},
            {10, -40, 90, 31},
            null};
        statTable = new short[][]{
            {22, 0, 1, 8, 3, 1, 5},
            {22, 0, 2, 20, 4, 1, 3},
            {26, 0, 3, 8, 5, 1, 3},
            {26, 0, 4, 5, 6, 1, 5},
            {20, 0, 5, -1, 7, -1, 10},
            {20, 0, 6, -1, 8, -1, 10},
            {35, 0, 7, -1, 9, -1, 10},
            {35, 0, 8, -1, 10, -1, 10},
            {55, 0, 9, -1, 11, -1, 10},
            {50, 0, 10, -1, 12, -1, 10}};
        // Pairs of (frameTick, horizontal range) used by think's command 50.
        attackRanges = new byte[]{4, 60, 10, 40, 16, 20, 22, 0, 25, -30};
        spawnFrames = new byte[]{18, 24, 30, 36, 42};
        shotFrames = new byte[]{16, 26, 36, 46, 56};
        bombX = new short[]{306, 226, 146, 76};
    }

    /**
     * The type is stored as a short in aiSlots[17] and narrowed to a byte here.
     */
    public final byte getType() {
        return (byte)this.aiSlots[17];
    }

    /**
     * The shell stays disabled, so update returns at once until spawnFromWave calls
     * setupFromTable, which sets enabled.
     */
    public Enemy() {
        this.enabled = false;
    }

    /**
     * type becomes category and chooses the table: 1 reads GameLoader.placedActorRows[index], and
     * 2 reads trackEnemies or, for a nonzero variantIndex, otherTrackEnemies. The row then
     * supplies position, stats and script. Any other type leaves table null, so reading table[0]
     * throws and the catch only logs it.
     */
    public Enemy(int type, int index, int variantIndex) {
        short[] table = null;
        // debug records how far construction got, and the catch prints it together with the
        // exception.
        int debug = 0;
        try {
            this.category = (byte)type;
            switch (type) {
                case 1: {
                    table = GameLoader.placedActorRows[index];
                    // In gameState 4 with EffectsRenderer.scriptDoneFlags[3] equal to 1, the boss
                    // starts on the script in column 7. Otherwise it starts on column 3, which
                    // setupFromTable also copies into aiSlots[22].
                    if (GameCanvas.gameState == 4) {
                        if (EffectsRenderer.scriptDoneFlags[3] == 1) {
                            this.sequenceId = table[7];
                        } else {
                            this.sequenceId = table[3];
                        }
                    } else {
                        this.sequenceId = table[3];
                    }
                    // table[6] is also copied into aiSlots[12] by setupFromTable. clampToBounds
                    // ignores bounds for category 1, so the shared column does not limit its
                    // movement.
                    this.aiSlots[21] = table[6];
                    this.facing = this.aiSlots[16] == 0 ? (byte)0 : (byte)1;
                    // Counted only here, so bosses made in other ways never raise activeBosses.
                    ++activeBosses;
                    break;
                }
                case 2: {
                    debug = 1;
                    table = variantIndex == 0 ? GameLoader.trackEnemies[index] : GameLoader.otherTrackEnemies[index];
                    debug = 2;
                    // customScript drives the script only while sequenceId is 3, which is set
                    // next.
                    this.customScript = variantIndex == 0 ? GameLoader.trackScripts[index] : GameLoader.otherTrackScripts[index];
                    debug = 3;
                    this.sequenceId = 3;
                }
            }
            // The index is narrowed to a byte before it is stored. Category 1 later uses it to
            // pick its deathShots row and a few spawn-specific attack rules.
            this.aiSlots[16] = (byte)index;
            // x and y must be set before setupFromTable, because it copies y into aiSlots[1].
            this.worldX = this.x = table[0];
            this.worldY = this.y = table[1];
            debug = 4;
            this.setupFromTable(table);
            debug = 5;
            // A value of 1 marks an enemy built here, and spawnFromWave stores 2. think reads it
            // to choose between sequences 3 or 6 and sequence 5.
            this.aiSlots[20] = 1;
            this.waiting = true;
            // This needs category and aiSlots[17] already set: velocity depends on category, and
            // frames are looked up by type.
            this.setAction((byte)0);
            // -1 so nextDemoAction starts the script at index 0.
            this.scriptIndex = -1;
            this.stunTimer = (byte)0;
            // The first call moves scriptIndex from -1 to 0 and loads that command.
            this.nextDemoAction();
            return;
        }
        catch (Exception exception) {
            // A failure only logs. The enemy keeps whatever fields were set before the exception.
            System.out.println("boss init error = " + exception + " type = " + type + " debug = " + debug + "index = " + index);
        }
    }

    /**
     * A fresh Stat object is created for every slot on each call, so reusing an enemy through
     * spawnFromWave discards its earlier stat values.
     */
    private void setupFromTable(short[] table) {
        for (int i = 0; i < super.stats.length; ++i) {
            super.stats[i] = new Stat();
        }
        // aiSlots[1] keeps the spawn y as a home height. Category 2's think and category 1's
        // action 13 drift compare y with it.
        this.aiSlots[1] = (short)this.y;
        // Only gameState 1 uses the raw health from column 2. Any other state adds 100, so a row
        // value of 50 gives 150 for both value and max.
        if (GameCanvas.gameState == 1) {
            super.stats[0].value = table[2];
            super.stats[0].max = table[2];
        } else {
            super.stats[0].value = (short)(table[2] + 100);
            super.stats[0].max = (short)(table[2] + 100);
        }
        // For category 1 this column is also the starting script, so the script number and the
        // hitBoxes and enemySequences row are the same value.
        this.aiSlots[22] = table[3];
        // aiSlots[17] must be set before the lookups below, since it selects the statTable row. It
        // must be 0 to 9.
        this.aiSlots[17] = table[4];
        // -1 in either column leaves that side of x unbounded in clampToBounds.
        this.aiSlots[11] = table[5];
        this.aiSlots[12] = table[6];
        // statTable columns map to: 0 stat 3, 1 stat 4, 2 pictureId, 3 aiSlots[18], 4 variant, 5
        // walk speed aiSlots[15], 6 drop count aiSlots[13]. Row 0 gives 22, 0, picture 1, threshold 8,
        // variant 3, speed 1, 5 drops.
        super.stats[3].value = this.lookupStat(0);
        super.stats[4].value = this.lookupStat(1);
        this.pictureId = this.lookupStat(2);
        this.aiSlots[18] = this.lookupStat(3);
        this.variant = (byte)this.lookupStat(4);
        this.aiSlots[15] = this.lookupStat(5);
        this.aiSlots[13] = this.lookupStat(6);
        // Enabling here is what lets the no-argument shell start updating after spawnFromWave.
        this.enabled = true;
        // The same value tickFrameAndTimers restores whenever no bullet hit is being counted.
        this.aiSlots[10] = 3;
    }

    /**
     * Row aiSlots[17], so the type must be set before any call. An out-of-range type throws here.
     */
    private short lookupStat(int column) {
        return statTable[this.aiSlots[17]][column];
    }

    /**
     * Column 0 of the spawn row picks placement. 3 puts the enemy at x spawn[1] on the camera's
     * top edge. 1 puts it left of the camera, 5 further left per index. 2 puts it right of the
     * camera at an offset of 245, 10 further right per index. Anything else uses spawn[0] and
     * spawn[1] directly. With cameraX 100 and index 2, mode 1 gives x 85 and mode 2 gives 365. The
     * same row then goes through setupFromTable, so its columns 2 to 6 are health, script row,
     * type and x bounds.
     */
    public final void spawnFromWave(short[][] spawns, int index) {
        short[] spawn;
        switch ((spawn = spawns[index])[0]) {
            case 3: {
                this.x = spawn[1];
                this.y = Sprite.game.cameraY;
                break;
            }
            case 1: {
                this.x = Sprite.game.cameraX - 5 - index * 5;
                this.y = spawn[1];
                break;
            }
            case 2: {
                this.x = Sprite.game.cameraX + 240 + 5 + index * 10;
                this.y = spawn[1];
                break;
            }
            default: {
                this.x = spawn[0];
                this.y = spawn[1];
            }
        }
        // customScript is read only while sequenceId is 3. With sequence 5 the script comes from
        // GameLoader.enemySequences.
        this.customScript = defaultScript;
        this.sequenceId = 5;
        // setupFromTable copies the new y into aiSlots[1], so the position has to be assigned
        // first, as it is above.
        this.setupFromTable(spawn);
        // Marks a wave enemy. Contact and closeness checks in think then send it to sequence 5
        // instead of 3 or 6.
        this.aiSlots[20] = 2;
        // category must be 2 before nextDemoAction and setAction, which branch on it.
        this.category = 2;
        this.scriptIndex = -1;
        // Clears the last-damage record left from the enemy's previous use.
        this.aiSlots[9] = 0;
        this.finished = false;
        this.nextDemoAction();
        // This runs after nextDemoAction, so the enemy starts in action 0 with zero velocity
        // whatever the first command chose.
        this.setAction((byte)0);
    }

    /**
     * This uses the same placement rules as spawnFromWave but only positions the enemy and fires the
     * effect. Stats, category and script are left as they were.
     */
    public final void placeFromWave(short[][] spawns, int index) {
        short[] spawn;
        switch ((spawn = spawns[index])[0]) {
            case 3: {
                this.x = spawn[1];
                this.y = Sprite.game.cameraY;
                break;
            }
            case 1: {
                this.x = Sprite.game.cameraX - 5 - index * 5;
                this.y = spawn[1];
                break;
            }
            case 2: {
                this.x = Sprite.game.cameraX + 240 + 5 + index * 10;
                this.y = spawn[1];
                break;
            }
            default: {
                this.x = spawn[0];
                this.y = spawn[1];
            }
        }
        // Only lastAction 17, 18 or 19 adds a screen shake and an effect at the new position, with
        // effect variant 0, 1 or 2. Any other value just moves the enemy.
        switch (Sprite.game.lastAction) {
            case 17: {
                Sprite.game.startShake(1, 1, EffectsRenderer.scrollStepsX[1].length - 1, EffectsRenderer.scrollStepsY[1].length - 1);
                Effects.spawn(this.x, this.y, 1, 13, 0, 0, 0, 17);
                break;
            }
            case 18: {
                Sprite.game.startShake(1, 1, EffectsRenderer.scrollStepsX[1].length - 1, EffectsRenderer.scrollStepsY[1].length - 1);
                Effects.spawn(this.x, this.y, 1, 13, 1, 0, 0, 18);
                break;
            }
            case 19: {
                Sprite.game.startShake(1, 1, EffectsRenderer.scrollStepsX[1].length - 1, EffectsRenderer.scrollStepsY[1].length - 1);
                Effects.spawn(this.x, this.y, 1, 13, 2, 0, 0, 19);
            }
        }
    }

    /**
     * Velocities depend on category and action, and the frames always come from
     * GameLoader.enemyActionAnims[type]. An enemy of any other category only gets new frames and
     * keeps its velocity. Several actions leave velY or velX as it was, so the previous motion
     * carries over into them.
     */
    public final void setAction(byte action) {
        switch (this.category) {
            case 1: {
                switch (action) {
                    case 1: {
                        // Type 6 keeps whatever velocity it already had when its action 1 starts.
                        if (this.aiSlots[17] != 6) {
                            this.velX = this.speedFor(10);
                            this.velY = this.aiSlots[5];
                        }
                        // Resetting here lets type 5's volley in update fire on the second tick of
                        // every new action 1.
                        volleyTicks = 0;
                        break;
                    }
                    case 2: {
                        // An aiSlots[23] of -1 reverses the random horizontal speed, matching the
                        // reversed arrival test in isDemoActionFinished.
                        this.velX = this.aiSlots[23] == -1 ? -this.speedFor(this.aiSlots[4]) : this.speedFor(this.aiSlots[4]);
                        this.velY = this.aiSlots[5];
                        break;
                    }
                    // Actions 3, 7 and 8 move with the speeds the last command stored. For jump
                    // command 7, aiSlots[5] holds the launch speed from computeJump.
                    case 3: 
                    case 7: 
                    case 8: {
                        this.velX = this.speedFor(this.aiSlots[4]);
                        this.velY = this.aiSlots[5];
                        break;
                    }
                    // Falls start at a downward speed of 2. applyGravity then adds 2 per tick up
                    // to 24.
                    case 4: 
                    case 18: {
                        this.velX = 0;
                        this.velY = 2;
                        break;
                    }
                    case 9: {
                        // Types 8 and 6 keep their current velocity for action 9. Type 21 is then
                        // stopped outright.
                        if (this.aiSlots[17] != 8 && this.aiSlots[17] != 6) {
                            this.velX = this.speedFor(10);
                            this.velY = this.aiSlots[5];
                        }
                        if (this.aiSlots[17] != 21) break;
                        this.velX = 0;
                        this.velY = 0;
                        break;
                    }
                    // Fixed speeds that are not passed through speedFor, unlike most actions here.
                    case 12: {
                        this.velX = 5;
                        this.velY = 10;
                        break;
                    }
                    case 13: {
                        // Types 8, 5 and 4 set only velX, so velY keeps its value from the
                        // previous action. For type 4, spawn indices 4, 0 and 6 stay in place
                        // horizontally.
                        switch (this.aiSlots[17]) {
                            case 8: {
                                this.velX = 0;
                                break;
                            }
                            case 5: {
                                this.velX = this.speedFor(5);
                                break;
                            }
                            case 4: {
                                if (this.aiSlots[16] != 4 && this.aiSlots[16] != 0 && this.aiSlots[16] != 6) {
                                    this.velX = this.speedFor(5);
                                    break;
                                }
                                this.velX = 0;
                                break;
                            }
                            default: {
                                this.velX = this.speedFor(3);
                                // Action 13's default drift heads toward aiSlots[1]: below it velY
                                // is -1 (up), otherwise 4.
                                if (this.y > this.aiSlots[1]) {
                                    this.velY = -1;
                                    break;
                                }
                                this.velY = 4;
                            }
                        }
                        break;
                    }
                    case 22: {
                        // The push goes away from the player: a player to the left, with a smaller
                        // x, gives +3.
                        this.velX = Sprite.game.player.x < this.x ? 3 : -3;
                        // hitsCeiling tests tiles using velY before this assignment, so it
                        // sees the previous vertical speed. It also moves worldY under any tile it
                        // hits.
                        this.velY = this.hitsCeiling() ? 0 : -10;
                        // The effect variant depends on the player's facing, 13 for facing 0 and
                        // 12 for facing 1. Any other facing spawns no effect.
                        switch (Sprite.game.player.facing) {
                            case 0: {
                                Effects.spawn(this.x - Sprite.game.player.speedFor(10), this.y - 10, 1, 13, 13, 0, 0, 11);
                                break;
                            }
                            case 1: {
                                Effects.spawn(this.x - Sprite.game.player.speedFor(10), this.y - 10, 1, 13, 12, 0, 0, 11);
                            }
                        }
                        break;
                    }
                    case 23: {
                        // Same direction rule as action 22, now at 4, with a downward speed of 2
                        // for the fall that follows the launch.
                        this.velX = Sprite.game.player.x < this.x ? 4 : -4;
                        this.velY = 2;
                        break;
                    }
                    case 19: {
                        this.velY = 0;
                        this.velX = 0;
                        break;
                    }
                    default: {
                        this.velY = 0;
                        this.velX = 0;
                    }
                }
                break;
            }
            case 2: {
                switch (action) {
                    case 0: {
                        this.velX = 0;
                        this.velY = 0;
                        break;
                    }
                    case 1: {
                        // Walks at the statTable speed for this type.
                        this.velX = this.speedFor(this.aiSlots[15]);
                        this.velY = 0;
                        break;
                    }
                    case 4: {
                        // The jump uses gravity step 3 and height 60. applyGravity then adds 4 per
                        // tick up to 20.
                        this.setGravity(3);
                        this.velX = this.speedFor(3);
                        this.velY = (short)this.computeJump(this.getGravity(), 60);
                        this.actionState = 4;
                        break;
                    }
                    // Death for category 2. The enemy stops updating at once, and the hit effect's
                    // mirror flag follows the player's facing.
                    case 14: {
                        this.velY = 0;
                        this.velX = 0;
                        this.enabled = false;
                        if (Sprite.game.player.facing == 1) {
                            Effects.spawn(this.x, this.y, 1, 15, 4, 0, 0, 13);
                        } else {
                            Effects.spawn(this.x, this.y, 1, 15, 4, 0, 1, 13);
                        }
                        // The first four drops are always type 2; later ones pick from
                        // EffectsRenderer.lateDropTypes. Drop i is offset i steps left and down, so i = 2 with
                        // steps 15 and 20 lands at x - 30, y + 40. None are made in gameState 2.
                        for (int i = 0; i < this.aiSlots[13]; ++i) {
                            int stepX = EffectsRenderer.randomInRange(10, 20);
                            int stepY = EffectsRenderer.randomInRange(10, 30);
                            byte dropType;
                            if (i > 3) {
                                dropType = EffectsRenderer.lateDropTypes[EffectsRenderer.nextRandom(3)];
                            } else {
                                dropType = 2;
                            }
                            if (GameCanvas.gameState != 2) {
                                Sprite.game.spawnDrop(this.x - i * stepX, this.y + i * stepY, dropType);
                            }
                        }
                        // This type 1 drop, 15 above the body, is made in every gameState, unlike
                        // the loop's drops.
                        Sprite.game.spawnDrop(this.x, this.y - 15, (byte)1);
                        break;
                    }
                    case 34: {
                        // Same away-from-player push and ceiling check as category 1's action 22,
                        // but with no effect spawned.
                        this.velX = Sprite.game.player.x < this.x ? 3 : -3;
                        this.velY = this.hitsCeiling() ? 0 : -10;
                        break;
                    }
                    case 35: {
                        this.velX = Sprite.game.player.x < this.x ? 4 : -4;
                        this.velY = 2;
                        break;
                    }
                    case 37: {
                        // Type 7 keeps its velocity. Other types move at the negated speedFor(4).
                        if (this.aiSlots[17] != 7) {
                            this.velX = -this.speedFor(4);
                            this.velY = 0;
                        }
                        break;
                    }
                    case 3: {
                        // A fall begins at speed 1. applyGravity adds 6 per tick until the cap of
                        // 28.
                        this.velX = 0;
                        this.velY = 1;
                        break;
                    }
                    case 11: {
                        // If the enemy faces the same way as the player, it turns around.
                        // Playscene 16 skips the turn, and velY is left unchanged.
                        if (Sprite.game.playScene != 16 && this.getFacing((byte)0) == Sprite.game.player.facing) {
                            if (this.getFacing((byte)0) == 1) {
                                this.setFacing((byte)0, (byte)0);
                            } else {
                                this.setFacing((byte)0, (byte)1);
                            }
                        }
                        this.velX = 0;
                        break;
                    }
                    case 39: {
                        // Fast drop for action 39. handleVertical sets finished when it lands.
                        this.velX = 0;
                        this.velY = 9;
                        break;
                    }
                    case 36: {
                        // Type 3 walks 5 faster than its statTable speed, type 7 stands still, and
                        // other types walk at the table speed.
                        switch (this.aiSlots[17]) {
                            case 3: {
                                this.velX = this.speedFor(this.aiSlots[15] + 5);
                                this.velY = 0;
                                break;
                            }
                            case 7: {
                                this.velX = 0;
                                this.velY = 0;
                                break;
                            }
                            default: {
                                this.velX = this.speedFor(this.aiSlots[15]);
                                this.velY = 0;
                            }
                        }
                        break;
                    }
                    case 38: {
                        // Entering action 38 restarts the repeat count that the action 38 wrap in
                        // update compares with aiSlots[18].
                        this.aiSlots[19] = 0;
                        this.velY = 0;
                        this.velX = 0;
                        break;
                    }
                    default: {
                        this.velY = 0;
                        this.velX = 0;
                    }
                }
            }
        }
        // Velocities set above stay even if frame setup throws, because the catch only logs.
        try {
            this.setActionFrames(action, GameLoader.enemyActionAnims[this.aiSlots[17]]);
        }
        catch (Exception exception) {
            System.out.println("changeFrame sssssssssssssssssss=  " + exception + " enemyType = " + this.aiSlots[17] + " action = " + action);
        }
    }

    private void tickStun() {
        // Only a nonzero timer counts. Reaching zero releases the shared hurtLock for every enemy.
        if (this.stunTimer != 0) {
            --this.stunTimer;
            if (this.stunTimer <= 0) {
                this.stunTimer = (byte)0;
                hurtLock = false;
            }
        }
    }

    /**
     * This checks the two tile rows ending at getZoneCell(6)'s row, in that zone's column. On a hit
     * it places worldY just below the tile row: row 5 gives 6 * 16 = 96 plus the action's vertical
     * offset. It returns true so the caller cancels the upward launch.
     */
    private boolean hitsCeiling() {
        int[] zone = this.getZoneCell(6);
        int firstRow = zone[1] - 1;
        int lastRow = zone[1];
        int column = zone[0];
        for (int row = firstRow; row <= lastRow; ++row) {
            int tile;
            if (!Actor.blocksMove(tile = Sprite.game.tileAt(column, row), this.velY)) continue;
            this.worldY = (row + 1) * 16 + GameLoader.bodySizes[this.pictureId][this.actionState * 2 + 1];
            return true;
        }
        return false;
    }

    /**
     * Category 1 cannot be hit in actions 14 and 22 to 24, and category 2 in its knocked
     * or dying actions. Any other category never can be.
     */
    public final boolean canBeHit() {
        switch (this.category) {
            case 1: {
                if (this.actionState == 14 || this.actionState == 22 || this.actionState == 23 || this.actionState == 24) break;
                return true;
            }
            case 2: {
                return this.actionState != 14 && this.actionState != 22 && this.actionState != 34 && this.actionState != 35 && this.actionState != 39 && this.actionState != 33;
            }
        }
        return false;
    }

    /**
     * The hero's melee hit. A category 2 enemy first turns to face the player and, if it is
     * patrolling in sequence 3, switches to sequence 1. The effect then depends on the player's
     * form, and hurt runs with source 1, which also rewards the player.
     */
    public final void takeHeroHit() {
        int debug = 0;
        try {
            switch (this.category) {
                case 2: {
                    if (Sprite.game.playScene != 16 && this.getFacing((byte)0) == Sprite.game.player.facing) {
                        if (this.getFacing((byte)0) == 1) {
                            this.setFacing((byte)0, (byte)0);
                        } else {
                            this.setFacing((byte)0, (byte)1);
                        }
                    }
                    if (this.sequenceId != 3) break;
                    this.startSequence(1);
                    break;
                }
            }
            // Forms 0 and 19 place the effect 20 lower than form 1 does. Both mirror it by facing.
            // Form 2 passes facing straight through as the mirror flag.
            switch (Sprite.game.player.form) {
                case 0: 
                case 19: {
                    if (Sprite.game.player.facing == 1) {
                        debug = 1;
                        Effects.spawn(this.x, this.y + 20, 1, 17, 1, 0, 0, 12);
                        break;
                    }
                    debug = 2;
                    Effects.spawn(this.x, this.y + 20, 1, 17, 1, 0, 1, 12);
                    break;
                }
                case 1: {
                    if (Sprite.game.player.facing == 1) {
                        debug = 1;
                        Effects.spawn(this.x, this.y, 1, 17, 0, 0, 0, 12);
                        break;
                    }
                    debug = 2;
                    Effects.spawn(this.x, this.y, 1, 17, 0, 0, 1, 12);
                    break;
                }
                case 2: {
                    Effects.spawn(this.x, this.y, 1, 19, 0, 0, Sprite.game.player.facing, 12);
                }
            }
            debug = 9;
            this.hurt(Sprite.game.hero.getAttackPower(Sprite.game.player.form), 1);
            return;
        }
        catch (Exception exception) {
            System.out.println("attack err-r " + exception + " bug = " + debug);
        }
    }

    /**
     * Category 2 does not think while knocked, hit, falling or dying, or while the shared hurtLock
     * is set. Category 1 skips its own list of actions. Both sides then stop after tickScript in
     * modes 16 and 19.
     */
    private void think() {
        int debug = 0;
        try {
            if (this.category == 2) {
                if (this.actionState == 34 || this.actionState == 35 || this.actionState == 22 || this.actionState == 11 || this.actionState == 3 || this.actionState == 14) {
                    return;
                }
                if (hurtLock) {
                    return;
                }
            } else if (this.category == 1 && (this.actionState == 17 || this.actionState == 14 || this.actionState == 22 || this.actionState == 23 || this.actionState == 24 || this.actionState == 14)) {
                return;
            }
            debug = 1;
            this.tickScript();
            if (Sprite.game.playScene == 16 || Sprite.game.playScene == 19) {
                return;
            }
            debug = 2;
            // Category 1 reacts to its current command number. Category 2 reacts to its current
            // sequence. A category 1 command outside 50 to 56 does nothing here.
            switch (this.category) {
                case 1: {
                    switch (this.command[0]) {
                        case 50: {
                            // waitCounter starts at 1 when command 50 loads, so the attack is
                            // chosen on its second tick.
                            if (this.waitCounter == 2) {
                                Enemy.attackIndex = (byte)EffectsRenderer.nextRandom(2);
                                switch (Enemy.attackIndex) {
                                    case 0: {
                                        this.setAction((byte)10);
                                        return;
                                    }
                                    case 1: {
                                        this.setAction((byte)11);
                                        return;
                                    }
                                }
                                return;
                            }
                            if (this.waitCounter == pauseMark + 1) {
                                this.velX = this.speedFor(10);
                                switch (Enemy.attackIndex) {
                                    case 0: {
                                        this.setAction((byte)1);
                                        return;
                                    }
                                    case 1: {
                                        this.setAction((byte)9);
                                        return;
                                    }
                                }
                                return;
                            }
                            if (this.actionState == 9 || this.actionState == 1) {
                                // attackRanges holds (frameTick, horizontal range) pairs, hence
                                // half the length and the i << 1 indexing. The frame values are
                                // distinct, so at most one pair fires per tick.
                                for (int i = 0; i < attackRanges.length >> 1; ++i) {
                                    if (this.frameTick != attackRanges[i << 1]) continue;
                                    if (this.frameTick == 25) {
                                        // Frame 25 uses the raw range instead of speedFor. Range
                                        // -30 gives offset -30 when facing 0, or -2 when facing 1,
                                        // so the hit lands at x + 30 or x + 2. Action 9 spawns an
                                        // effect there, and action 1 drops a bullet from the
                                        // camera top.
                                        int offset = this.facing == 1 ? attackRanges[(i << 1) + 1] + 28 : (int)attackRanges[(i << 1) + 1];
                                        if (this.actionState == 9) {
                                            Effects.spawn(this.x - offset, this.y, 1, 20, 0, 0, 0, 24);
                                            continue;
                                        }
                                        Bullet.fire(30, 18, 34, this.x - offset, Sprite.game.cameraY, 1, 14, Sprite.game.enemyBullets, 3, 0);
                                        continue;
                                    }
                                    if (this.actionState == 9) {
                                        if (this.facing == 0) {
                                            Effects.spawn(this.x - this.speedFor(attackRanges[(i << 1) + 1]), this.y, 1, 20, 0, 0, 0, 24);
                                            continue;
                                        }
                                        Effects.spawn(this.x - this.speedFor(attackRanges[(i << 1) + 1]) - 35, this.y, 1, 20, 0, 0, 0, 24);
                                        continue;
                                    }
                                    if (this.facing == 0) {
                                        Bullet.fire(30, 18, 34, this.x - this.speedFor(attackRanges[(i << 1) + 1]), Sprite.game.cameraY, 1, 14, Sprite.game.enemyBullets, 3, 0);
                                        continue;
                                    }
                                    Bullet.fire(30, 18, 34, this.x - this.speedFor(attackRanges[(i << 1) + 1]) - 35, Sprite.game.cameraY, 1, 14, Sprite.game.enemyBullets, 3, 0);
                                }
                            }
                            // Once the charge has started, reaching x 45 while facing 0, or x 299
                            // while facing 1, pins x there and moves to the next command.
                            if (pauseMark != -1 && this.waitCounter > pauseMark + 1) {
                                if (this.x < 45 && this.facing == 0) {
                                    this.x = 45;
                                    this.nextDemoAction();
                                }
                                if (this.x >= 299 && this.facing == 1) {
                                    this.x = 299;
                                    this.nextDemoAction();
                                    return;
                                }
                            }
                            return;
                        }
                        case 51: {
                            // Turns toward the player and advances in the same tick, so command 51
                            // never waits.
                            this.faceTarget(Sprite.game.player.x);
                            this.nextDemoAction();
                            return;
                        }
                        case 53: {
                            switch (this.waitCounter) {
                                case 3: {
                                    // On the third tick, an enemy right of x 125 starts action 15
                                    // and stays on this command. Otherwise the command ends at
                                    // once. After that it ends when waitCounter passes waitLimit,
                                    // 60.
                                    if (this.x > 125) {
                                        this.setAction((byte)15);
                                        return;
                                    }
                                    this.nextDemoAction();
                                    return;
                                }
                                default: {
                                    if (this.waitCounter > this.waitLimit) {
                                        this.nextDemoAction();
                                        return;
                                    }
                                }
                            }
                            return;
                        }
                        case 54: {
                            // Type 19 chooses at tick 3 between action 6, when the hero is within
                            // 30, and action 13. On any tick the hero within 40 sets action 6
                            // again. It keeps facing the hero until waitLimit passes.
                            if (this.aiSlots[17] == 19) {
                                switch (this.waitCounter) {
                                    case 3: {
                                        if (Math.abs(Sprite.game.hero.x - this.x) <= 30) {
                                            this.setAction((byte)6);
                                            break;
                                        }
                                        this.setAction((byte)13);
                                    }
                                }
                                if (Math.abs(Sprite.game.hero.x - this.x) <= 40) {
                                    this.setAction((byte)6);
                                }
                                this.faceTarget(Sprite.game.hero.x);
                                if (this.waitCounter > this.waitLimit) {
                                    this.nextDemoAction();
                                    return;
                                }
                                return;
                            }
                            switch (this.waitCounter) {
                                case 3: {
                                    this.setAction((byte)16);
                                    return;
                                }
                            }
                            if (this.waitCounter > this.waitLimit) {
                                this.nextDemoAction();
                                return;
                            }
                            return;
                        }
                        case 55: {
                            switch (this.waitCounter) {
                                case 2: {
                                    // The player's position at tick 2 becomes the target, so
                                    // action 13's vertical drift heads toward that y. The command
                                    // ends once y is within 25 of it.
                                    this.aiSlots[0] = (short)Sprite.game.player.x;
                                    this.aiSlots[1] = (short)Sprite.game.player.y;
                                    this.faceTarget(this.aiSlots[0]);
                                    this.setAction((byte)13);
                                    return;
                                }
                            }
                            if (Math.abs(this.y - this.aiSlots[1]) <= 25) {
                                this.nextDemoAction();
                                return;
                            }
                            return;
                        }
                        case 56: {
                            switch (this.waitCounter) {
                                case 2: {
                                    // Here the target y also replaces the spawn y kept in
                                    // aiSlots[1].
                                    this.aiSlots[6] = this.aiSlots[1] = (short)Sprite.game.player.y;
                                    this.aiSlots[0] = (short)Sprite.game.player.x;
                                    break;
                                }
                                default: {
                                    // The default branch repositions before attacking: more than
                                    // 25 off the target height, or more than 180 away
                                    // horizontally, starts action 2. Within 60 it starts action 1,
                                    // and within 180 action 15. Each attack is chosen once, until
                                    // pendingAttack clears.
                                    if (Math.abs(this.y - this.aiSlots[1]) > 25 && !this.angry) {
                                        if (this.x < 60) {
                                            this.velX = 5;
                                        } else if (this.x > 400) {
                                            this.velX = -5;
                                        } else {
                                            this.velX = this.speedFor(5);
                                            this.velY = 0;
                                        }
                                        this.setAction((byte)2);
                                        this.angry = true;
                                        break;
                                    }
                                    if (Math.abs(this.x - this.aiSlots[0]) > 180 && !this.angry) {
                                        this.faceTarget(Sprite.game.player.x);
                                        this.velX = this.speedFor(5);
                                        this.setAction((byte)2);
                                        this.angry = true;
                                        break;
                                    }
                                    if (this.pendingAttack) break;
                                    this.angry = false;
                                    this.setAction((byte)0);
                                    this.velX = 0;
                                    if (Math.abs(this.x - this.aiSlots[0]) < 60) {
                                        this.faceTarget(Sprite.game.player.x);
                                        this.aiSlots[4] = 5;
                                        this.velX = this.speedFor(5);
                                        this.setAction((byte)1);
                                    } else if (Math.abs(this.x - this.aiSlots[0]) < 180) {
                                        this.faceTarget(Sprite.game.player.x);
                                        this.setAction((byte)15);
                                    }
                                    this.pendingAttack = true;
                                }
                            }
                            // waitLimit is 30 for command 56, and pendingAttack is cleared along
                            // with the advance.
                            if (this.waitCounter > this.waitLimit) {
                                this.nextDemoAction();
                                this.pendingAttack = false;
                                return;
                            }
                            return;
                        }
                    }
                    return;
                }
                case 2: {
                    switch (this.sequenceId) {
                        case 1: 
                        case 3: {
                            // Sequence 1 chases: it faces the player every tick, and it gives up
                            // once 100 or more away.
                            if (this.sequenceId == 1) {
                                this.faceTarget(Sprite.game.player.x);
                                // In sequence 1, moving 100 or more from the player sends a
                                // aiSlots[20] = 1 enemy to sequence 3 and others to 5.
                                if (Math.abs(this.x - Sprite.game.player.x) >= 100) {
                                    if (this.aiSlots[20] == 1) {
                                        this.startSequence(3);
                                    } else {
                                        this.startSequence(5);
                                    }
                                }
                            }
                            // A y greater than the home height saved in aiSlots[1] sends the enemy
                            // to sequence 5, whichever of sequences 1 and 3 it was in.
                            if (this.y > this.aiSlots[1]) {
                                this.startSequence(5);
                            }
                            if (this.engaged && Math.abs(Sprite.game.player.x - this.x) <= 10) {
                                if (this.aiSlots[20] == 1) {
                                    this.startSequence(6);
                                } else {
                                    this.startSequence(5);
                                }
                            }
                            // getHitBox returns null during player actions 26 to 28 or for a null
                            // hitBoxes row, and then this contact test is skipped.
                            if (this.getHitBox() != null) {
                                debug = 4;
                                // Contact saves the current sequence and index in aiSlots[2] and
                                // aiSlots[3], so sequence 2 can resume it when it ends.
                                if (!Sprite.rectsOverlap(this.getHitBox(), Sprite.game.player.getBodyRect(true)) || !Sprite.game.player.visible) break;
                                this.faceTarget(Sprite.game.player.x);
                                this.engaged = false;
                                this.aiSlots[2] = this.sequenceId;
                                this.aiSlots[3] = this.scriptIndex;
                                this.startSequence(2);
                                return;
                            }
                            break;
                        }
                        case 2: {
                            switch (this.aiSlots[17]) {
                                case 0: 
                                case 5: {
                                    // Types 0 and 5 with aiSlots[20] = 1 switch to sequence 6 within
                                    // 50 of the player.
                                    if (Math.abs(Sprite.game.player.x - this.x) > 50 || this.aiSlots[20] != 1) break;
                                    this.startSequence(6);
                                }
                            }
                            if (this.getHitBox() != null) {
                                debug = 5;
                                // Losing contact after engaging returns an aiSlots[20] = 1 enemy to
                                // sequence 3 and others to 5.
                                if (!this.engaged || Sprite.rectsOverlap(this.getHitBox(), Sprite.game.player.getBodyRect(true))) break;
                                if (this.aiSlots[20] == 1) {
                                    this.startSequence(3);
                                    return;
                                }
                                this.startSequence(5);
                                return;
                            }
                            break;
                        }
                        case 5: {
                            // Turning only at a distance of 30 or more keeps the enemy from
                            // flipping back and forth while it overlaps the player.
                            if (Math.abs(this.x - Sprite.game.player.x) >= 30) {
                                this.faceTarget(Sprite.game.player.x);
                            }
                            debug = 6;
                            if (this.getHitBox() == null || !Sprite.rectsOverlap(this.getHitBox(), Sprite.game.player.getBodyRect(true)) || !Sprite.game.player.visible) break;
                            // The compare happens before the increment, so phase 2 starts on the
                            // overlapping tick where the counter already equals aiSlots[18]. With
                            // aiSlots[18] = 8 that is the ninth tick. statTable rows with -1 there
                            // trigger on the first tick, since 0 >= -1.
                            if (this.aiSlots[19]++ >= this.aiSlots[18]) {
                                this.aiSlots[19] = 0;
                                this.faceTarget(Sprite.game.player.x);
                                this.engaged = false;
                                this.aiSlots[2] = this.sequenceId;
                                this.aiSlots[3] = this.scriptIndex;
                                this.startSequence(2);
                                return;
                            }
                            // Below the threshold, an overlapping enemy just stands in action 0.
                            this.setAction((byte)0);
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                    return;
                }
            }
            return;
        }
        catch (Exception exception) {
            System.out.println(" thinking ex = " + exception + " debug = " + debug);
            return;
        }
    }

    /**
     * A tie faces 1: with x 100 and target 100, facing becomes 1.
     */
    private void faceTarget(int targetX) {
        if (this.x <= targetX) {
            this.setFacing((byte)0, (byte)1);
        } else {
            this.setFacing((byte)0, (byte)0);
        }
    }

    public final void update() {
        int bug = 0;
        try {
            if (!this.enabled) {
                return;
            }
            // lastFrame is taken before any setAction below swaps frameIndices. frameTick is
            // reset to 0 before such a swap, so the index at the frame read stays in range.
            int lastFrame = this.frameIndices.length - 1;
            switch (this.category) {
                case 1: {
                    // Only active is cleared, not enabled, so this boss keeps running update.
                    if (GameCanvas.gameState == 2 && this.aiSlots[17] == 6 && this.x >= 1111) {
                        this.active = false;
                    }
                    if (this.frameTick > lastFrame) {
                        this.frameTick = 0;
                        switch (this.actionState) {
                            case 1: 
                            case 9: {
                                // In gameState 2 the end of action 1 or 9 returns from update at
                                // once. That tick has no frame read, movement, think or timer
                                // advance.
                                if (GameCanvas.gameState == 2) {
                                    return;
                                }
                                switch (this.aiSlots[17]) {
                                    case 4: 
                                    case 5: 
                                    case 6: 
                                    case 9: {
                                        this.nextDemoAction();
                                        break;
                                    }
                                    default: {
                                        this.angry = true;
                                        this.nextDemoAction();
                                    }
                                }
                                break;
                            }
                            case 6: {
                                this.setAction((byte)0);
                                break;
                            }
                            case 7: {
                                this.nextDemoAction();
                                break;
                            }
                            case 10: 
                            case 11: {
                                // Records the tick at which the bomb action ended. Command 50
                                // charges on the next tick.
                                pauseMark = this.waitCounter;
                                break;
                            }
                            case 24: {
                                // The end of the knockback landing kills the enemy if stat 0 is
                                // gone, and otherwise returns it to standing.
                                if (super.stats[0].value <= 0) {
                                    this.setAction((byte)14);
                                    break;
                                }
                                this.setAction((byte)0);
                                break;
                            }
                            case 13: {
                                if (this.aiSlots[17] != 4 && this.aiSlots[17] != 5) break;
                                this.nextDemoAction();
                                break;
                            }
                            case 17: {
                                this.setAction((byte)0);
                                break;
                            }
                            case 16: {
                                this.nextDemoAction();
                                break;
                            }
                            case 22: {
                                this.setAction((byte)23);
                                break;
                            }
                            case 15: {
                                switch (this.aiSlots[17]) {
                                    case 5: {
                                        this.setAction((byte)0);
                                        this.nextDemoAction();
                                        break;
                                    }
                                    case 8: {
                                        this.pendingAttack = false;
                                        this.nextDemoAction();
                                        break;
                                    }
                                    case 7: {
                                        // Type 7 resets its lift index for the next action 15 and
                                        // falls back down through action 4.
                                        this.aiSlots[14] = 0;
                                        this.setAction((byte)4);
                                        break;
                                    }
                                    default: {
                                        this.nextDemoAction();
                                    }
                                }
                                break;
                            }
                            case 19: {
                                this.nextDemoAction();
                                break;
                            }
                            case 26: {
                                this.nextDemoAction();
                                break;
                            }
                            case 20: 
                            case 21: {
                                this.engaged = true;
                                this.setAction((byte)0);
                                this.nextDemoAction();
                                break;
                            }
                            case 14: {
                                // A defeat lowers the shared count before the drop loop, so
                                // releaseBullets runs only after the last one.
                                --Enemy.activeBosses;
                                int bossDebug = 0;
                                this.enabled = false;
                                this.active = false;
                                // The player gains stat 0 equal to this boss's maximum health. The
                                // switch below then applies progress flags that depend on type,
                                // chapter and gameState.
                                Sprite.game.player.addStat(0, super.stats[0].max);
                                switch (this.aiSlots[17]) {
                                    // Type 4 grants skills 0 and 1 only in chapter 1. In every
                                    // chapter it clears both zone bounds, frees the camera and
                                    // marks the hero's bossBeaten.
                                    case 4: {
                                        try {
                                            if (GameCanvas.chapterIndex == 1) {
                                                PlayerActor.pearlNotice = true;
                                                Sprite.game.orbIndex = 0;
                                                GameCanvas.floatTextRise = 0;
                                                GameCanvas.floatTextBlink = 0;
                                                Sprite.game.setSkillLevel((byte)0, 1);
                                                Sprite.game.setSkillLevel((byte)1, 1);
                                                Sprite.game.lastAction = 2;
                                            }
                                            GameCanvas.zoneRightBound = -1;
                                            GameCanvas.zoneLeftBound = -1;
                                            GameCanvas.cameraHeld = false;
                                            Sprite.game.hero.bossBeaten = true;
                                        }
                                        catch (Exception exception) {
                                            System.out.println("boss die  " + exception);
                                            break;
                                        }
                                        break;
                                    }
                                    case 5: {
                                        // In chapter 4 with gameState 20, or chapter 5 with
                                        // gameState 24, type 5 marks the chapter's slot done.
                                        // Chapter 5 also grants skills 2 and 3. Chapter 7 with
                                        // gameState 31 only sets lastAction 16. Every other case
                                        // enables trap 0.
                                        if (GameCanvas.chapterIndex == 4 && GameCanvas.gameState == 20 || GameCanvas.chapterIndex == 5 && GameCanvas.gameState == 24) {
                                            GameCanvas.slotStates[GameCanvas.chapterIndex] = 1;
                                            if (GameCanvas.chapterIndex == 5) {
                                                PlayerActor.pearlNotice = true;
                                                Sprite.game.orbIndex = 1;
                                                GameCanvas.floatTextRise = 0;
                                                GameCanvas.floatTextBlink = 0;
                                                Sprite.game.setSkillLevel((byte)2, 1);
                                                Sprite.game.setSkillLevel((byte)3, 1);
                                            }
                                            PlayerActor.portalHint = true;
                                            Sprite.game.mapTraps[0].setEnabled(true);
                                            break;
                                        }
                                        if (GameCanvas.chapterIndex == 7 && GameCanvas.gameState == 31) {
                                            Sprite.game.lastAction = 16;
                                            break;
                                        }
                                        PlayerActor.portalHint = true;
                                        Sprite.game.mapTraps[0].setEnabled(true);
                                        break;
                                    }
                                    case 6: {
                                        // Type 6 marks the slot and sets a chapter-specific
                                        // lastAction in chapters 2, 3 and 6 with their matching
                                        // gameState. Elsewhere it enables trap 0.
                                        if (GameCanvas.chapterIndex == 2 && GameCanvas.gameState == 12) {
                                            GameCanvas.slotStates[GameCanvas.chapterIndex] = 1;
                                            Sprite.game.lastAction = 6;
                                            break;
                                        }
                                        if (GameCanvas.chapterIndex == 3 && GameCanvas.gameState == 16) {
                                            GameCanvas.slotStates[GameCanvas.chapterIndex] = 1;
                                            Sprite.game.lastAction = 8;
                                            break;
                                        }
                                        if (GameCanvas.chapterIndex == 6 && GameCanvas.gameState == 28) {
                                            GameCanvas.slotStates[GameCanvas.chapterIndex] = 1;
                                            Sprite.game.lastAction = 14;
                                            break;
                                        }
                                        PlayerActor.portalHint = true;
                                        Sprite.game.mapTraps[0].setEnabled(true);
                                        break;
                                    }
                                }
                                try {
                                    bossDebug = 1;
                                    if (GameCanvas.gameState != 2) {
                                        // deathShots rows are (dx, dy, type) triples: (10, 0, 2)
                                        // fires type 2 at x + 10, y - 20.
                                        for (int i = 0; i < GameLoader.deathShots[this.aiSlots[16]].length / 3; ++i) {
                                            Sprite.game.spawnDrop(this.x + GameLoader.deathShots[this.aiSlots[16]][i * 3], this.y + GameLoader.deathShots[this.aiSlots[16]][i * 3 + 1] - 20, GameLoader.deathShots[this.aiSlots[16]][i * 3 + 2]);
                                        }
                                    }
                                    bossDebug = 2;
                                    if (Enemy.activeBosses <= 0) {
                                        bossDebug = 3;
                                        Sprite.game.releaseBullets();
                                        bossDebug = 4;
                                    }
                                    break;
                                }
                                catch (Exception exception) {
                                    System.out.println("update boss ex = " + exception + " debug = " + bossDebug);
                                    break;
                                }
                            }
                        }
                    }
                    bug = 3;
                    // The wrap above keeps frameTick no larger than lastFrame here.
                    this.frameIndex = this.frameIndices[this.frameTick];
                    bug = 4;
                    switch (this.actionState) {
                        case 1: {
                            switch (this.aiSlots[17]) {
                                case 9: {
                                    // Type 9's action 1 marks three columns with effects at tick
                                    // 8, drawn 11 to the left, and drops bullets from the camera
                                    // top at tick 12 along with a shake.
                                    short[] columns = new short[]{240, 336, 416};
                                    if (this.frameTick == 8) {
                                        for (int i = 0; i < columns.length; ++i) {
                                            Effects.spawn(columns[i] - 11, 266, 7, 20, 2, 0, 0, 23);
                                        }
                                        break;
                                    }
                                    if (this.frameTick != 12) break;
                                    for (int i = 0; i < columns.length; ++i) {
                                        Bullet.fire(30, 18, 45, columns[i], Sprite.game.cameraY, 1, 14, Sprite.game.enemyBullets, 3, 0);
                                    }
                                    Sprite.game.startShake(1, 1, EffectsRenderer.scrollStepsX[1].length - 1, EffectsRenderer.scrollStepsY[1].length - 1);
                                    break;
                                }
                                case 5: {
                                    // volleyTicks is reset when action 1 begins, so these four shots
                                    // at x 130, 210, 290 and 370 fire once, on the second tick.
                                    ++Enemy.volleyTicks;
                                    if (Enemy.volleyTicks != 2) break;
                                    for (int i = 0; i < 4; ++i) {
                                        Bullet.fire(30, 30, 28, 130 + i * 80, 80, 1, 14, Sprite.game.enemyBullets, 3, 0);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 6: {
                            switch (this.aiSlots[17]) {
                                case 4: {
                                    switch (this.frameTick) {
                                        case 17: {
                                            Sprite.game.startShake(1, -1, EffectsRenderer.scrollStepsX.length - 1, -1);
                                        }
                                    }
                                    // Type 4's action 6 lunges in fixed steps: frames 62, 66 and
                                    // 70 push 20 toward smaller x, and frames 64, 68 and 72 stop
                                    // it.
                                    if (this.frameIndex != 62 && this.frameIndex != 66 && this.frameIndex != 70) {
                                        if (this.frameIndex != 64 && this.frameIndex != 68 && this.frameIndex != 72) break;
                                        this.velX = 0;
                                        break;
                                    }
                                    this.velX = -20;
                                    this.velY = 0;
                                }
                            }
                            break;
                        }
                        case 9: {
                            switch (this.aiSlots[17]) {
                                case 6: {
                                    // Type 6 on script index 24 moves 7 against its facing during
                                    // ticks 1 to 22. In sequence 23 it uses speedFor(8), and
                                    // otherwise it stands.
                                    if (this.scriptIndex == 24 && this.frameTick > 0 && this.frameTick < 23) {
                                        if (this.facing == 1) {
                                            this.velX = -7;
                                            break;
                                        }
                                        this.velX = 7;
                                        break;
                                    }
                                    if (this.sequenceId == 23 && this.frameTick > 0 && this.frameTick < 23) {
                                        this.velX = this.speedFor(8);
                                        break;
                                    }
                                    this.velX = 0;
                                }
                            }
                            break;
                        }
                        case 10: 
                        case 11: {
                            // The effects go off five ticks before the end: with 20 frames, at
                            // tick 15.
                            if (this.frameTick != this.frameIndices.length - 5) break;
                            for (int i = 0; i < bombX.length; ++i) {
                                Effects.spawn(bombX[i] - 11, 266, 7, 20, 2, 0, 0, 23);
                            }
                            break;
                        }
                        case 15: {
                            switch (this.aiSlots[17]) {
                                case 5: {
                                    // Type 5's action 15 fires the same bullet every 10 ticks,
                                    // from tick 11 to 51, five shots in all.
                                    if (this.frameTick == 11) {
                                        Bullet.fire(0, this.speedFor(10), this.speedFor(6), 50, this.x + this.speedFor(60), this.y - 8, 1, 13, Sprite.game.enemyBullets, 0);
                                    }
                                    if (this.frameTick == 21) {
                                        Bullet.fire(0, this.speedFor(10), this.speedFor(6), 50, this.x + this.speedFor(60), this.y - 8, 1, 13, Sprite.game.enemyBullets, 0);
                                    }
                                    if (this.frameTick == 31) {
                                        Bullet.fire(0, this.speedFor(10), this.speedFor(6), 50, this.x + this.speedFor(60), this.y - 8, 1, 13, Sprite.game.enemyBullets, 0);
                                    }
                                    if (this.frameTick == 41) {
                                        Bullet.fire(0, this.speedFor(10), this.speedFor(6), 50, this.x + this.speedFor(60), this.y - 8, 1, 13, Sprite.game.enemyBullets, 0);
                                    }
                                    if (this.frameTick != 51) break;
                                    Bullet.fire(0, this.speedFor(10), this.speedFor(6), 50, this.x + this.speedFor(60), this.y - 8, 1, 13, Sprite.game.enemyBullets, 0);
                                    break;
                                }
                                case 7: {
                                    for (int i = 0; i < spawnFrames.length; ++i) {
                                        if (this.frameTick != spawnFrames[i]) continue;
                                        // aiSlots[14] must be 0 when action 15 starts for type 7,
                                        // because dropOffsets and spawnFrames both have five
                                        // entries. The first spawn frame does not move y; the next
                                        // four lift it by 30 each, 120 in total. Line 952 resets
                                        // the index for the next run.
                                        this.y += dropOffsets[this.aiSlots[14]];
                                        Bullet.fire(0, this.speedFor(10), this.speedFor(6), 15, this.x + this.speedFor(45), this.y - 28, 1, 10, Sprite.game.enemyBullets, 0);
                                        this.aiSlots[14]++;
                                    }
                                    break;
                                }
                                case 9: {
                                    // Type 9 fires three shots on frame 11. Each rises 14 higher
                                    // than the one before, with forward speeds 10, 18 and 26.
                                    if (this.frameIndex == 11 && this.frameTick == 5) {
                                        Bullet.fire(0, this.speedFor(10), 0, 16, this.x + this.speedFor(37), this.y - 14, 1, 2, Sprite.game.enemyBullets, 2);
                                    }
                                    if (this.frameIndex == 11 && this.frameTick == 16) {
                                        Bullet.fire(0, this.speedFor(18), 0, 16, this.x + this.speedFor(37), this.y - 28, 1, 2, Sprite.game.enemyBullets, 2);
                                    }
                                    if (this.frameIndex != 11 || this.frameTick != 27) break;
                                    Bullet.fire(0, this.speedFor(26), 0, 10, this.x + this.speedFor(37), this.y - 42, 1, 2, Sprite.game.enemyBullets, 2);
                                    break;
                                }
                                case 8: {
                                    if (this.frameIndex != 9 || this.frameTick != 12) break;
                                    Bullet.fire(0, this.speedFor(10), this.speedFor(6), 20, this.x + this.speedFor(43), this.y - 12, 1, 3, Sprite.game.enemyBullets, 0);
                                }
                            }
                            break;
                        }
                        case 26: {
                            switch (this.aiSlots[17]) {
                                case 4: {
                                    // Type 4's action 26 slides toward smaller x while x is above
                                    // 547 during the first 6 ticks, then parks at x 750. From tick
                                    // 6 on, every tick deactivates actors 2 and 0, shakes and
                                    // spawns an effect.
                                    if (this.x > 547 && this.frameTick <= 6) {
                                        this.velX = -28;
                                        this.velY = 5;
                                    } else {
                                        this.velX = 0;
                                        this.velY = 0;
                                        this.x = 750;
                                    }
                                    if (this.frameTick <= 5) break;
                                    Sprite.game.actors[2].active = false;
                                    Sprite.game.actors[0].active = false;
                                    Sprite.game.startShake(-1, 3, -1, 5);
                                    Effects.spawn(368, 14, 1, 22, 0, 0, 0, 15);
                                }
                            }
                            break;
                        }
                        case 16: {
                            bug = 10;
                            switch (this.aiSlots[17]) {
                                case 7: {
                                    for (int i = 0; i < shotFrames.length; ++i) {
                                        if (this.frameTick != shotFrames[i]) continue;
                                        Bullet.fire(0, -1, 12, 20, this.x + this.speedFor(45), this.y - 28, 1, 15, Sprite.game.enemyBullets, 5);
                                    }
                                    break;
                                }
                                case 4: {
                                    bug = 11;
                                    if (this.frameIndex == 40 && this.frameTick == 11) {
                                        // Five bullets whose first parameter steps by 2. Spawn
                                        // index 0 starts at 30 and the others at 20. The angle is
                                        // 30 for index 4, 45 for index 6 and 0 otherwise. Index 4
                                        // gives 20, 22, 24, 26 and 28 at angle 30.
                                        int speed = this.aiSlots[16] == 0 ? 30 : 20;
                                        int angle = 0;
                                        if (this.aiSlots[16] == 4) {
                                            angle = 30;
                                        } else if (this.aiSlots[16] == 6) {
                                            angle = 45;
                                        }
                                        bug = 12;
                                        for (int i = 0; i < 5; ++i) {
                                            Bullet.fire(i * 2 + speed, 10, angle, this.x + this.speedFor(55), this.y - 23 + 10, 1, 12, Sprite.game.enemyBullets, 3, 0);
                                        }
                                    }
                                    bug = 13;
                                }
                            }
                            break;
                        }
                        case 25: {
                            // phase comes from command 25. Phase 1 spawns four effects at ticks 10
                            // to 90. Phase 2 spawns effects at ticks 30 and 55 and drops three
                            // bullets at tick 70.
                            switch (this.phase) {
                                case 1: {
                                    switch (this.frameTick) {
                                        case 10: {
                                            Effects.spawn(10, 476, 7, 20, 2, 0, 0, 23);
                                            break;
                                        }
                                        case 50: {
                                            Effects.spawn(0, 446, 1, 12, 9, 0, 0, 33);
                                            break;
                                        }
                                        case 70: {
                                            Effects.spawn(0, 416, 1, 12, 9, 0, 0, 33);
                                            break;
                                        }
                                        case 90: {
                                            Effects.spawn(0, 436, 1, 12, 9, 0, 0, 33);
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    switch (this.frameTick) {
                                        case 30: {
                                            Effects.spawn(0, 240, 1, 12, 10, 0, 0, 34);
                                            break;
                                        }
                                        case 55: {
                                            Effects.spawn(110, 476, 3, 20, 2, 0, 0, 23);
                                            Effects.spawn(50, 476, 3, 20, 2, 0, 0, 23);
                                            Effects.spawn(170, 476, 3, 20, 2, 0, 0, 23);
                                            break;
                                        }
                                        case 70: {
                                            Bullet.fire(30, 18, 34, 110, Sprite.game.cameraY, 1, 14, Sprite.game.enemyBullets, 3, 0);
                                            Bullet.fire(30, 18, 34, 50, Sprite.game.cameraY, 1, 14, Sprite.game.enemyBullets, 3, 0);
                                            Bullet.fire(30, 18, 34, 170, Sprite.game.cameraY, 1, 14, Sprite.game.enemyBullets, 3, 0);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.frameTick > lastFrame) {
                        this.frameTick = 0;
                        switch (this.actionState) {
                            // Attack, hurt and landing actions return to standing when their
                            // animation ends. The knock-up action 34 moves into its fall, action
                            // 35.
                            case 8: 
                            case 11: 
                            case 13: 
                            case 33: {
                                this.setAction((byte)0);
                                break;
                            }
                            case 34: {
                                this.setAction((byte)35);
                                break;
                            }
                            case 38: {
                                // This uses the same post-increment count against aiSlots[18] as
                                // think's sequence 5. startSequence(1) runs whether or not the
                                // threshold was reached.
                                if (this.aiSlots[19]++ >= this.aiSlots[18]) {
                                    this.setAction((byte)0);
                                    if (this.sequenceId == 2) {
                                        this.engaged = true;
                                    }
                                }
                                this.startSequence(1);
                                break;
                            }
                            // Finishing action 31 or 32 marks the enemy engaged and advances its
                            // script.
                            case 31: 
                            case 32: {
                                this.engaged = true;
                                this.setAction((byte)0);
                                this.nextDemoAction();
                            }
                        }
                    }
                    bug = 10;
                    this.frameIndex = this.frameIndices[this.frameTick];
                    switch (this.actionState) {
                        case 9: {
                            // The death animation disables the enemy one frame before its last,
                            // with an effect 20 lower.
                            if (this.frameTick != lastFrame - 1) break;
                            this.enabled = false;
                            Effects.spawn(this.x, this.y + 20, 1, 12, 8, 0, 0, 26);
                            break;
                        }
                        case 13: {
                            switch (this.aiSlots[17]) {
                                // Type 2 fires at tick 4, with first parameter 35 when facing 1
                                // and 5 otherwise. Type 1 fires a different bullet at tick 8.
                                case 2: {
                                    if (this.frameTick != 4) break;
                                    int speed = 5;
                                    if (this.facing == 1) {
                                        speed = 35;
                                    }
                                    Bullet.fire(speed, this.speedFor(10), 28, this.x + this.speedFor(20), this.y + 10, 1, 4, Sprite.game.enemyBullets, 3, 0);
                                    break;
                                }
                                case 1: {
                                    if (this.frameTick != 8) break;
                                    Bullet.fire(0, this.speedFor(10), 0, 28, this.x + this.speedFor(16), this.y - 23, 1, 0, Sprite.game.enemyBullets, 0);
                                }
                            }
                        }
                    }
                    bug = 20;
                    this.strikeHero();
                }
            }
            bug = 11111;
            // Movement, contact and think run only outside modes 3 and 5 and with no pending
            // player script. tickFrameAndTimers below still advances frameTick every tick, so
            // animation keeps running while movement is held.
            if (Sprite.game.playScene != 3 && Sprite.game.playScene != 5 && PlayerActor.keyWaitCommand == null) {
                bug = 11110;
                if (GameCanvas.gameState != 2) {
                    this.strikeHero();
                }
                bug = 1112;
                // moveOrder computes worldX and worldY and resolves contact; moveStep commits them.
                // think runs last so its decisions use the committed position.
                this.moveOrder();
                bug = 1113;
                this.moveStep();
                bug = 4000;
                this.think();
            } else if (GameCanvas.gameState == 1 && this.actionState != 0) {
                this.setAction((byte)0);
            }
            bug = 5;
            // Timers and the ground check run every tick, even when movement and think were
            // skipped above.
            this.tickFrameAndTimers();
            bug = 6;
            this.checkGround();
            this.tickStun();
            return;
        }
        catch (Exception exception) {
            System.out.println("update error  enemey =  " + exception + "  debug =" + bug + " actionState = " + this.actionState + " frameTick = " + this.frameTick + " t.stat " + (this.frameIndices.length - 1));
        }
    }

    private void checkGround() {
        try {
            // Offset is the vertical body offset for the current action. Once y minus it reaches
            // mapRows * 16, for example 320 with 20 rows, the enemy has left the map.
            byte offset = GameLoader.bodySizes[this.pictureId][(this.actionState << 1) + 1];
            if (this.y - offset < Sprite.game.mapRows * 16) {
                return;
            }
            this.enabled = false;
            // A boss lost this way also releases bullets, but activeBosses is not lowered here.
            // Exceptions are ignored silently.
            if (this.category != 1) {
                return;
            }
            Sprite.game.releaseBullets();
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * This is the only place shown that advances frameTick. Popups count down and are cleared
     * at 0. aiSlots[10] is held at 3 whenever bulletHitTimer is not counting.
     */
    public final void tickFrameAndTimers() {
        ++this.frameTick;
        for (int i = 0; i < this.popups.length; ++i) {
            if (this.popups[i][0] == 0) continue;
            // A popup set to 5 counts down over five ticks and is cleared on the sixth. Clearing
            // also sets its timer back to 5 and its value to 0.
            if (this.popups[i][3] > 0) {
                this.popups[i][3]--;
                continue;
            }
            this.popups[i][0] = 0;
            this.popups[i][3] = 5;
            this.popups[i][4] = 0;
        }
        // After a bullet hit sets 20, this counts down to 0. On the next tick it goes back to -1
        // and aiSlots[10] returns to 3.
        if (this.bulletHitTimer > 0) {
            --this.bulletHitTimer;
            return;
        }
        this.aiSlots[10] = 3;
        this.bulletHitTimer = (byte)-1;
    }

    private void moveOrder() {
        // Velocity is added to a proposed position first. Bullet hits, ground snapping and bounds
        // may then change worldX and worldY before moveStep commits them.
        this.worldX = this.x + this.velX;
        this.worldY = this.y + this.velY;
        // prevX is kept for the crossing test in isDemoActionFinished.
        this.prevX = this.x;
        this.checkBulletHits();
        this.snapToGround();
        this.clampToBounds();
    }

    private void clampToBounds() {
        if (this.category == 1) {
            return;
        }
        // Only category 2 is bounded. aiSlots[11] and aiSlots[12] are a min and max x, with -1 meaning
        // no bound: a minimum of 100 and worldX 95 puts x at 100.
        if (this.aiSlots[11] != -1 && this.worldX <= this.aiSlots[11]) {
            this.x = this.worldX = this.aiSlots[11];
        }
        if (this.aiSlots[12] != -1 && this.worldX >= this.aiSlots[12]) {
            this.x = this.worldX = this.aiSlots[12];
        }
    }

    private void snapToGround() {
        // A result of 0 means ground was found. Action 4 and rising motion keep their own worldY;
        // otherwise the enemy snaps to groundY.
        if (this.findGround() == 0) {
            // Touching ground while falling in action 3 with no upward speed lands the enemy in
            // action 0.
            if (this.actionState == 3 && this.velY >= 0) {
                this.setAction((byte)0);
            }
            if (this.actionState == 4 || this.velY < 0) {
                return;
            }
            this.worldY = this.groundY;
        } else {
            // Without ground the enemy is no longer on any platform, so groundIndex is set to -1.
            this.groundIndex = -1;
            this.onPlatform = false;
        }
    }

    /**
     * Only active kind 7 effects with a set flag and a nonzero power cause hurt, using power as
     * the damage and source 2.
     */
    public final void checkHits(int[] rect) {
        if (Sprite.game.mapTraps == null) {
            return;
        }
        for (int i = 0; i < Sprite.game.mapTraps.length; ++i) {
            if (!Sprite.game.mapTraps[i].isActive() || !Sprite.rectsOverlap(Sprite.game.mapTraps[i].getBorder(), rect)) continue;
            switch (Sprite.game.mapTraps[i].getKind()) {
                case 7: {
                    if (Sprite.game.mapTraps[i].getHurtsEnemies() == 0 || Sprite.game.mapTraps[i].power == 0) break;
                    this.hurt(Sprite.game.mapTraps[i].power, 2);
                }
            }
        }
    }

    private boolean canTarget(Bullet bullet) {
        // Category 2 cannot be hit by bullets while dying, falling or in the knock actions 39 and
        // 33. Bullet pictures 1 and 3 are also blocked during hurt action 11 and action 22, so
        // they do not hit again while it is hurt. Category 1 uses the same action list as
        // canBeHit.
        switch (this.category) {
            case 2: {
                switch (bullet.pictureId) {
                    case 1: 
                    case 3: {
                        return this.actionState != 14 && this.actionState != 3 && this.actionState != 39 && this.actionState != 33 && this.actionState != 11 && this.actionState != 22;
                    }
                    default: {
                        return this.actionState != 14 && this.actionState != 3 && this.actionState != 39 && this.actionState != 33;
                    }
                }
            }
            case 1: {
                return this.actionState != 14 && this.actionState != 22 && this.actionState != 23 && this.actionState != 24;
            }
        }
        return false;
    }

    /**
     * Positions are committed only in subMode 9. In any other subMode, worldX and worldY are
     * computed but x and y stay put.
     */
    private void moveStep() {
        if (Sprite.game.subMode != 9) {
            return;
        }
        // applyGravity changes velY after worldY was already taken from the old velY in moveOrder,
        // so gravity shows up on the next tick.
        this.applyGravity();
        this.resolveTileCollisions();
        this.x = this.worldX;
        this.y = this.worldY;
    }

    private void resolveTileCollisions() {
        // gameState 2 and the type 4 boss skip tile collisions entirely and keep their computed
        // position.
        if (GameCanvas.gameState == 2) {
            return;
        }
        switch (this.category) {
            case 2: {
                switch (this.actionState) {
                    // Airborne actions resolve the vertical axis first, so a landing is known
                    // before the side scan. Other actions do the side scan first.
                    case 3: 
                    case 4: 
                    case 35: 
                    case 39: {
                        this.handleVertical();
                        this.handleHorizontal();
                        break;
                    }
                    default: {
                        this.handleHorizontal();
                        this.handleVertical();
                    }
                }
                break;
            }
            case 1: {
                if (this.aiSlots[17] == 4) {
                    return;
                }
                switch (this.actionState) {
                    case 4: 
                    case 18: 
                    case 22: 
                    case 23: {
                        this.handleVertical();
                        this.handleHorizontal();
                        break;
                    }
                    default: {
                        this.handleHorizontal();
                        this.handleVertical();
                    }
                }
            }
        }
    }

    private void handleHorizontal() {
        switch (this.category) {
            case 1: 
            case 2: {
                // Nothing is tested while velX is 0. A hit reported by checkWall(0) skips the
                // side-scan correction.
                if (this.velX == 0) break;
                if (this.checkWall(0)) {
                    return;
                }
                this.checkTileContact(0);
            }
        }
    }

    private void handleVertical() {
        switch (this.category) {
            case 1: {
                // Rising only tests for a ceiling. Falling into a floor ends the fall according to
                // the current action.
                if (this.velY < 0) {
                    this.checkWall(1);
                    return;
                }
                if (this.velY > 0) {
                    if (this.checkWall(1)) {
                        switch (this.actionState) {
                            // A landing knockback switches to action 24, whose end in update
                            // decides between death and standing.
                            case 23: {
                                this.setAction((byte)24);
                                this.velY = 0;
                                return;
                            }
                            case 4: 
                            case 7: {
                                if (this.aiSlots[16] == 0) {
                                    Sprite.game.startShake(-1, 1, -1, 5);
                                }
                                if (this.actionState == 7) {
                                    Sprite.game.startShake(-1, 1, -1, 5);
                                }
                                if (this.aiSlots[17] == 7) {
                                    // Types 7 and 9 in landing mode 0 bounce while y is within 20
                                    // of 288: speed 4 away from the facing side and 2 upward. The
                                    // command ends only after a landing that leaves bounces above
                                    // 1. A nonzero landing mode ends the command on the first
                                    // landing.
                                    switch (this.aiSlots[8]) {
                                        case 0: {
                                            if (Math.abs(288 - this.y) < 20) {
                                                if (this.facing == 0) {
                                                    this.velX = -4;
                                                    this.velY = -2;
                                                    ++this.bounces;
                                                } else {
                                                    this.velX = 4;
                                                    this.velY = -2;
                                                    ++this.bounces;
                                                }
                                            }
                                            if (this.bounces > 1) {
                                                this.nextDemoAction();
                                                return;
                                            }
                                            return;
                                        }
                                        default: {
                                            this.nextDemoAction();
                                            return;
                                        }
                                    }
                                }
                                if (this.aiSlots[17] == 9) {
                                    switch (this.aiSlots[8]) {
                                        case 0: {
                                            if (Math.abs(288 - this.y) < 20) {
                                                if (this.facing == 0) {
                                                    this.velX = -4;
                                                    this.velY = -2;
                                                    ++this.bounces;
                                                } else {
                                                    this.velX = 4;
                                                    this.velY = -2;
                                                    ++this.bounces;
                                                }
                                            }
                                            if (this.bounces > 1) {
                                                this.nextDemoAction();
                                                return;
                                            }
                                            return;
                                        }
                                        default: {
                                            this.nextDemoAction();
                                            return;
                                        }
                                    }
                                }
                                if (this.aiSlots[17] == 4) {
                                    this.nextDemoAction();
                                    return;
                                }
                                this.nextDemoAction();
                                return;
                            }
                        }
                        this.setAction((byte)0);
                        return;
                    }
                    break;
                }
                // This line is reached only when velY is exactly 0. A standing enemy then checks
                // its support through checkTileContact(1) and may start falling.
                this.checkTileContact(1);
                return;
            }
            case 2: {
                if (this.velY < 0) {
                    this.checkWall(1);
                }
                if (this.velY > 0) {
                    // On landing: action 3 stands, action 4 ends its command, action 39 marks
                    // finished, and action 35 stands and becomes engaged. Other actions only stop
                    // testing.
                    if (this.checkWall(1)) {
                        switch (this.actionState) {
                            case 3: {
                                this.setAction((byte)0);
                                this.velY = 0;
                                return;
                            }
                            case 4: {
                                this.nextDemoAction();
                                return;
                            }
                            case 39: {
                                this.finished = true;
                                this.velY = 0;
                                return;
                            }
                            case 35: {
                                this.setAction((byte)0);
                                this.engaged = true;
                                this.velY = 0;
                            }
                        }
                        return;
                    }
                    // Falling with no floor below starts action 3, unless the enemy is already in
                    // a fall, a knock or a jump.
                    if (this.actionState == 3 || this.actionState == 34 || this.actionState == 35 || this.actionState == 4) break;
                    this.setAction((byte)3);
                    return;
                }
                this.checkTileContact(1);
            }
        }
    }

    private void checkTileContact(int axis) {
        switch (this.category) {
            case 2: {
                if (axis == 0) {
                    int width = GameLoader.bodySizes[this.pictureId][this.actionState << 1] + GameLoader.bodyOffsets[this.pictureId][this.actionState << 1];
                    int[] upper;
                    int[] lower;
                    if (this.getFacing((byte)0) == 1) {
                        upper = this.getZoneCell(2);
                        lower = this.getZoneCell(3);
                    } else {
                        upper = this.getZoneCell(0);
                        lower = this.getZoneCell(1);
                    }
                    // The wall scan covers rows strictly below the upper zone, down to the lower
                    // zone, in the upper zone's column. A blocking tile sets worldX so the body
                    // edge rests against it.
                    for (int row = upper[1] + 1; row <= lower[1]; ++row) {
                        int tile;
                        if (!Actor.blocksSideways(tile = Sprite.game.tileAt(upper[0], row), this)) continue;
                        if (this.getFacing((byte)0) == 1) {
                            // For example, column 10 and width 12 give worldX = 160 - 12 + 1 = 149
                            // when facing 1. Facing 0 gives 160 + 16 + 12 - 2 = 186.
                            this.worldX = upper[0] * 16 - width + 1;
                            continue;
                        }
                        this.worldX = upper[0] * 16 + 16 + width - 2;
                    }
                    return;
                }
                if (axis == 1) {
                    switch (this.actionState) {
                        case 0: 
                        case 1: 
                        case 11: 
                        case 30: 
                        case 36: {
                            // A standing, walking or hurt enemy with no wall below, no platform
                            // and no moving platform under its feet starts to fall. Type 2 never
                            // starts a fall here.
                            if (this.checkWall(1) || this.onPlatform || this.feetOnMovingPlatform() || this.aiSlots[17] == 2 || this.checkWall(1) || this.onPlatform || this.feetOnMovingPlatform() || this.aiSlots[17] == 2) break;
                            this.setAction((byte)3);
                        }
                    }
                }
                break;
            }
            case 1: {
                if (axis == 0) {
                    int width = GameLoader.bodySizes[this.pictureId][this.actionState << 1] + GameLoader.bodyOffsets[this.pictureId][this.actionState << 1];
                    int[] upper;
                    int[] lower;
                    if (this.getFacing((byte)0) == 1) {
                        upper = this.getZoneCell(2);
                        lower = this.getZoneCell(3);
                    } else {
                        upper = this.getZoneCell(0);
                        lower = this.getZoneCell(1);
                    }
                    for (int row = upper[1] + 1; row <= lower[1]; ++row) {
                        int tile;
                        if (!Actor.blocksSideways(tile = Sprite.game.tileAt(upper[0], row), this)) continue;
                        if (this.getFacing((byte)0) == 1) {
                            this.worldX = upper[0] * 16 - width + 1;
                            continue;
                        }
                        this.worldX = upper[0] * 16 + 16 + width - 2;
                    }
                    return;
                }
                if (axis == 1) {
                    switch (this.actionState) {
                        // For a boss, only standing in action 0 with no floor or platform starts a
                        // fall, through action 4.
                        case 0: {
                            if (this.checkWall(1) || this.onPlatform || this.feetOnMovingPlatform()) {
                                return;
                            }
                            this.setAction((byte)4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies only the per-action gravity to velY. worldY was already
     * computed in moveOrder, so the change takes effect on the next tick.
     */
    private void applyGravity() {
        switch (this.category) {
            case 2: {
                switch (this.actionState) {
                    case 3: {
                        // A fall that starts at speed 1 goes 7, 13, 19, 25 and then holds at 28.
                        this.velY += 6;
                        if (this.velY < 28) break;
                        this.velY = 28;
                        return;
                    }
                    case 4: {
                        this.velY += 4;
                        if (this.velY < 20) break;
                        this.velY = 20;
                        return;
                    }
                    case 34: {
                        ++this.velY;
                        return;
                    }
                    case 35: {
                        this.velY += 3;
                    }
                }
                return;
            }
            case 1: {
                switch (this.actionState) {
                    case 7: {
                        // Action 7 adds the gravity step that jump command 7 stored in aiSlots[7],
                        // up to 16.
                        this.velY += this.aiSlots[7];
                        if (this.velY < 16) break;
                        this.velY = 16;
                        break;
                    }
                    case 18: 
                    case 4: {
                        this.velY += 2;
                        if (this.velY < 24) break;
                        this.velY = 24;
                        break;
                    }
                    case 22: {
                        ++this.velY;
                        break;
                    }
                    case 23: {
                        this.velY += 3;
                    }
                }
                // Type 4 skips pushFromFacingWall, matching its exit from resolveTileCollisions.
                if (this.aiSlots[17] == 4) {
                    return;
                }
                this.pushFromFacingWall();
            }
        }
    }

    public final void applyShake() {
        switch (this.category) {
            case 2: {
                switch (this.actionState) {
                    case 11: {
                        // Shakes the sprite by one pixel each frame while hurt. drawSprite calls
                        // this after it computes drawX, so the jiggle applies to each frame part.
                        if (this.frameTick % 2 == 0) {
                            ++this.drawX;
                        } else {
                            --this.drawX;
                        }
                    }
                }
            }
        }
    }

    public final void nextDemoAction() {
        switch (this.category) {
            case 1: {
                ++this.scriptIndex;
                // Running past the end sets scriptIndex back to -1. The boss then restarts at the
                // sequence in aiSlots[21] only in the listed gameStates.
                if (this.scriptIndex >= GameLoader.placedActorScripts[this.sequenceId].length) {
                    this.scriptIndex = -1;
                    // A category 1 script that runs out restarts at aiSlots[21] only in these
                    // gameState values. Elsewhere scriptIndex stays -1 and command keeps its last
                    // value.
                    switch (GameCanvas.gameState) {
                        case 5: 
                        case 12: 
                        case 16: 
                        case 20: 
                        case 24: 
                        case 28: 
                        case 31: {
                            this.startSequence(this.aiSlots[21]);
                            break;
                        }
                    }
                    return;
                }
                this.command = GameLoader.placedActorScripts[this.sequenceId][this.scriptIndex];
                // Commands 50 to 56 set the wait length read by think; 100, 104, 105 and 109 take
                // it from command[1]. 106 stores a camera target that isDemoActionFinished waits on.
                if (this.command[0] >= 0) {
                    switch (this.command[0]) {
                        // Commands 12, 51 and 110 load with no setup, leaving velocity and action
                        // as they were.
                        case 12: {
                            return;
                        }
                        case 50: {
                            this.waitCounter = 1;
                            this.waitLimit = 100;
                            return;
                        }
                        case 51: {
                            return;
                        }
                        case 53: {
                            this.waitCounter = 1;
                            this.waitLimit = 60;
                            return;
                        }
                        case 54: {
                            this.waitCounter = 1;
                            this.waitLimit = 60;
                            return;
                        }
                        case 55: 
                        case 56: {
                            this.waitCounter = 1;
                            this.waitLimit = 30;
                            return;
                        }
                        case 100: {
                            this.waitCounter = 1;
                            this.waitLimit = this.command[1];
                            return;
                        }
                        case 101: {
                            this.setFacing((byte)0, (byte)this.command[1]);
                            return;
                        }
                        case 104: {
                            EffectsRenderer.fadeLevel = 0;
                            this.waitCounter = 1;
                            this.waitLimit = this.command[1];
                            GameCanvas.cameraHeld = true;
                            return;
                        }
                        case 105: {
                            this.waitCounter = 1;
                            this.waitLimit = this.command[1];
                            return;
                        }
                        case 106: {
                            this.camTargetX = this.command[1];
                            this.camTargetY = this.command[2];
                            this.camLimitX = this.command[3];
                            this.camLimitY = this.command[4];
                            GameCanvas.cameraHeld = true;
                            return;
                        }
                        case 109: {
                            this.waitCounter = 1;
                            this.waitLimit = this.command[1];
                            Sprite.game.startShake(-1, 0, -1, 7);
                            return;
                        }
                        case 110: {
                            return;
                        }
                        default: {
                            switch (this.command[0]) {
                                // Move commands store a target in aiSlots[6] and speeds in
                                // aiSlots[4] and aiSlots[5], then face the target.
                                // isDemoActionFinished ends command 1 on arrival and command 3 on
                                // reaching height.
                                case 1: 
                                case 3: 
                                case 8: {
                                    this.aiSlots[6] = this.command[1];
                                    this.aiSlots[4] = this.command[2];
                                    this.aiSlots[5] = this.command[3];
                                    this.faceTarget(this.aiSlots[6]);
                                    break;
                                }
                                case 2: {
                                    // Command 2 moves with no vertical speed. A command[3] of -1
                                    // keeps the current facing, and setAction then runs it in
                                    // reverse.
                                    this.aiSlots[6] = this.command[1];
                                    this.aiSlots[4] = this.command[2];
                                    this.aiSlots[5] = 0;
                                    this.aiSlots[23] = this.command[3];
                                    if (this.aiSlots[23] == -1) break;
                                    this.faceTarget(this.aiSlots[6]);
                                    break;
                                }
                                case 5: {
                                    this.waitCounter = 1;
                                    this.waitLimit = this.command[1];
                                    break;
                                }
                                // Jump command: command[1] is the horizontal speed, command[2] the
                                // height passed through computeJump, command[3] the gravity step
                                // and frame set, and command[4] the landing mode.
                                case 7: {
                                    if (GameCanvas.gameState == 2) {
                                        this.waitCounter = 1;
                                    }
                                    this.aiSlots[4] = this.command[1];
                                    short jumpHeight = this.command[2];
                                    this.aiSlots[7] = this.command[3];
                                    this.setGravity(this.aiSlots[7]);
                                    this.aiSlots[5] = (short)this.computeJump(this.getGravity(), jumpHeight);
                                    this.velY = this.aiSlots[5];
                                    this.aiSlots[8] = this.command[4];
                                    break;
                                }
                                case 25: {
                                    // Stores the phase before action 25 starts, so update fires
                                    // the right effect schedule from the first tick.
                                    this.phase = this.command[1];
                                    break;
                                }
                            }
                            // Every command number not handled above is also used as the action
                            // number.
                            this.setAction((byte)this.command[0]);
                            return;
                        }
                    }
                }
                // Negative commands pick an item: -3 gives item 2. command[1] becomes the
                // portraitSide before the scene changes.
                int item = Math.abs(this.command[0]) - 1;
                Sprite.game.portraitSide = (byte)this.command[1];
                Sprite.game.changeScene((byte)5);
                Sprite.game.startDialogLine(item);
                return;
            }
            case 2: {
                ++this.scriptIndex;
                int bug = 0;
                try {
                    bug = 100;
                    // A script is finished once scriptIndex reaches its length. Sequence 3 reads
                    // customScript; every other sequence reads
                    // GameLoader.enemySequences[aiSlots[22]][sequenceId].
                    if (this.sequenceId != 3 && this.scriptIndex >= GameLoader.enemySequences[this.aiSlots[22]][this.sequenceId].length || this.sequenceId == 3 && this.scriptIndex >= this.customScript.length) {
                        bug = 2;
                        // When a script runs out: 6 goes to 3, 4 to 5, 3 to 0 and 0 to 3, so 0 and
                        // 3 alternate. Sequence 2 resumes the saved one, and any other sequence
                        // loops.
                        switch (this.sequenceId) {
                            case 6: {
                                this.startSequence(3);
                                return;
                            }
                            case 4: {
                                this.startSequence(5);
                                return;
                            }
                            case 2: {
                                this.engaged = true;
                                this.sequenceId = this.aiSlots[2];
                                // The saved index minus one, because the nested call adds one
                                // again. A saved index of 4 repeats command 4 of the resumed
                                // sequence.
                                this.scriptIndex = (short)(this.aiSlots[3] - 1);
                                bug = 3;
                                this.nextDemoAction();
                                return;
                            }
                            case 3: {
                                this.startSequence(0);
                                return;
                            }
                            case 0: {
                                this.startSequence(3);
                                return;
                            }
                            default: {
                                this.scriptIndex = -1;
                                bug = 4;
                                this.nextDemoAction();
                                return;
                            }
                        }
                    }
                    try {
                        bug = 10;
                        // For command 111 the script waits while waiting is true; isDemoActionFinished
                        // reports it done at once.
                        this.command = this.sequenceId == 3 ? this.customScript[this.scriptIndex] : GameLoader.enemySequences[this.aiSlots[22]][this.sequenceId][this.scriptIndex];
                        switch (this.command[0]) {
                            // Command 39 is both a wait and an action: it sets the wait length and
                            // starts action 39. Completion is then judged by finished.
                            case 39: {
                                this.waitCounter = 1;
                                this.waitLimit = this.command[1];
                                this.setAction((byte)this.command[0]);
                                return;
                            }
                            case 100: {
                                this.waitCounter = 1;
                                this.waitLimit = this.command[1];
                                return;
                            }
                            case 111: {
                                this.waiting = this.command[1] != 0;
                                return;
                            }
                            case 101: {
                                this.setFacing((byte)0, (byte)this.command[1]);
                                return;
                            }
                        }
                        bug = 11;
                        if (this.command[0] >= 0) {
                            this.setAction((byte)this.command[0]);
                            return;
                        }
                        // Category 2 dialog commands, unlike category 1's, do not set portraitSide
                        // before changing scene.
                        int item = Math.abs(this.command[0]) - 1;
                        Sprite.game.changeScene((byte)5);
                        Sprite.game.startDialogLine(item);
                        return;
                    }
                    catch (Exception exception) {
                        System.out.println("  FIND_WAY_DEMO ex " + exception + " ap = " + this.scriptIndex);
                        return;
                    }
                }
                catch (Exception exception) {
                    System.out.println(" ex1 = " + exception + " dp " + this.sequenceId + " demoType = " + this.aiSlots[22] + "  bug = " + bug + " ap = " + this.scriptIndex);
                }
            }
        }
    }

    private void strikeHero() {
        switch (this.category) {
            case 1: {
                switch (this.actionState) {
                    case 1: 
                    case 4: 
                    case 6: 
                    case 7: 
                    case 9: 
                    case 13: 
                    case 16: 
                    case 18: 
                    case 19: 
                    case 25: 
                    case 26: {
                        // Attack actions hurt the hero inside the variant's attack rect with
                        // damage from stat 3. Spawn index 6 uses a fixed 70 instead. They also
                        // damage NPCs in the same rect by 5.
                        if (this.aiSlots[16] == 6) {
                            Sprite.game.hurtHeroOnTouch(this.getAttackRect(this.variant), 70);
                            Sprite.game.damageNpcs(this.getAttackRect(this.variant), 5);
                            return;
                        }
                        Sprite.game.hurtHeroOnTouch(this.getAttackRect(this.variant), this.getStatValue(3));
                        Sprite.game.damageNpcs(this.getAttackRect(this.variant), 5);
                        return;
                    }
                    case 15: {
                        // During action 15, type 4 uses the column of squares below. Other types
                        // use the plain attack rect but do not hurt NPCs.
                        switch (this.aiSlots[17]) {
                            case 4: {
                                this.strikeHeroWithSquares();
                                return;
                            }
                            default: {
                                Sprite.game.hurtHeroOnTouch(this.getAttackRect(this.variant), this.getStatValue(3));
                                return;
                            }
                        }
                    }
                }
                return;
            }
            case 2: {
                int bug = 0;
                try {
                    switch (this.actionState) {
                        // Category 2 damages on touch during jump, attack, action 13 and walk
                        // action 36. Actions 31 and 32 pass the rect to interactPlayer instead.
                        case 4: 
                        case 8: 
                        case 13: 
                        case 36: {
                            Sprite.game.hurtHeroOnTouch(this.getAttackRect(this.variant), this.getStatValue(3));
                            bug = 1;
                            return;
                        }
                        case 31: 
                        case 32: {
                            bug = 3;
                            Sprite.game.interactPlayer(this.getAttackRect(this.variant));
                        }
                    }
                    return;
                }
                catch (Exception exception) {
                    System.out.println("attack   ex = " + exception + "   bug= " + bug);
                }
            }
        }
    }

    public final void strikeHeroWithSquares() {
        try {
            byte boxSet;
            // With no attackBoxSets table, or a -1 entry for this action or frame, no boxes are pushed
            // this tick.
            if (GameLoader.attackBoxSets != null && (boxSet = GameLoader.attackBoxSets[this.variant][this.actionState]) != -1 && GameLoader.attackTickBoxes[this.variant][boxSet][this.frameTick] != -1) {
                int[] rect = new int[4];
                byte box = GameLoader.attackTickBoxes[this.variant][boxSet][this.frameTick];
                // The box width divided by 25 gives the number of 25 by 25 squares, so a width of
                // 75 gives three. Each square is shifted down by i times 12 minus
                // Actor.stepOffsets[frameTick], plus Actor.bobOffsets[frameTick]. When facing 0,
                // each square is also mirrored and shifted by i * 25 - 150.
                for (int i = 0; i < GameLoader.attackBoxRects[this.variant][box][2] / 25; ++i) {
                    rect[0] = this.x + GameLoader.attackBoxRects[this.variant][box][0];
                    rect[1] = this.y + GameLoader.attackBoxRects[this.variant][box][1] + i * (12 - Actor.stepOffsets[this.frameTick]) + Actor.bobOffsets[this.frameTick];
                    rect[2] = 25;
                    rect[3] = 25;
                    if (this.getFacing((byte)0) == 0) {
                        rect[0] = this.x - GameLoader.attackBoxRects[this.variant][box][0] - rect[2] + i * 25 - 150;
                    }
                    Sprite.game.hurtHeroOnTouch(rect, 30);
                }
                return;
            }
            return;
        }
        catch (Exception exception) {
            System.out.println("LightAttackPlayer error  " + exception);
            return;
        }
    }

    public final int[] getHitBox() {
        // No contact box exists for bosses or during player actions 26 to 28. think's contact
        // tests then skip.
        if (Sprite.game.player.actionState == 27 || Sprite.game.player.actionState == 26 || Sprite.game.player.actionState == 28 || this.category == 1) {
            return null;
        }
        int[] rect = new int[4];
        if (hitBoxes[this.aiSlots[22]] != null) {
            rect[0] = this.x + hitBoxes[this.aiSlots[22]][0];
            rect[1] = this.y + hitBoxes[this.aiSlots[22]][1];
            rect[2] = hitBoxes[this.aiSlots[22]][2];
            rect[3] = hitBoxes[this.aiSlots[22]][3];
            // Mirrored around x for facing 0. Row 0, {10, -40, 40, 31}, covers x + 10 to x + 50
            // when facing 1 and x - 50 to x - 10 when facing 0.
            if (this.getFacing((byte)0) == 0) {
                rect[0] = this.x - hitBoxes[this.aiSlots[22]][0] - rect[2];
            }
            return rect;
        }
        return null;
    }

    public final void drawSprite(Graphics graphics) {
        int debug = 0;
        try {
            short[] frame;
            // pictureId 6 reads actorLayerC, 5 and above reads actorLayerB, and lower values read
            // actorLayerA.
            if (this.pictureId >= 5 && this.pictureId != 6) {
                frame = GameLoader.actorLayerB[this.pictureId][this.frameIndex];
            } else if (this.pictureId == 6) {
                frame = GameLoader.actorLayerC[this.pictureId][this.frameIndex];
            } else {
                frame = GameLoader.actorLayerA[this.pictureId][this.frameIndex];
            }
            debug = 1;
            int cameraX = Sprite.game.cameraX;
            int cameraY = Sprite.game.cameraY;
            // Each frame is a run of four shorts per part: signed image number, signed clip
            // number, dx and dy.
            for (int part = 0; part < frame.length / 4; ++part) {
                int base = part * 4;
                // The clip index in each frame part is 1-based and signed; its sign and the image
                // index's sign together give the draw transform. A value of -3 selects enemyClips
                // entries 8 to 11.
                int clip = (Math.abs(frame[base + 1]) - 1) * 4;
                for (int k = 0; k < 4; ++k) {
                    this.spriteRect[k] = GameLoader.enemyClips[this.pictureId][clip + k];
                }
                // Facing 1 draws at x + dx. Facing 0 mirrors the part to x - dx - width, so dx 10
                // and width 20 put its left edge at x - 30, before the camera offset.
                this.drawX = this.getFacing((byte)0) == 1 ? this.x + frame[base + 2] - cameraX : this.x - frame[base + 2] - this.spriteRect[2] - cameraX;
                this.drawY = this.y + frame[base + 3] - cameraY;
                byte transform = Sprite.getDirection(frame[base], frame[base + 1]);
                this.imageIndex = Math.abs(frame[base]);
                Image image = Sprite.game.tileImages[Math.abs(frame[base])];
                debug = 2;
                this.applyShake();
                debug = 3;
                if (this.getFacing((byte)0) == 1) {
                    debug = 4;
                    EffectsRenderer.drawSprite(graphics, this.spriteRect, this.drawX, this.drawY, transform, image);
                    continue;
                }
                debug = 5;
                EffectsRenderer.drawSpriteMirrored(graphics, this.spriteRect, this.drawX, this.drawY, transform, image);
            }
        }
        catch (Exception exception) {
            System.out.println("super pain error = " + exception + "pic =  " + this.pictureId + "imageIndex=  " + this.imageIndex + "       debug = " + debug);
            return;
        }
    }

    public final void draw(Graphics graphics) {
        this.drawSprite(graphics);
        // Damage numbers are hidden in playScene 16 and in gameState 2. The sprite is drawn either
        // way.
        if (((Sprite.game.playScene == 16 ? 1 : 0) | (GameCanvas.gameState == 2 ? 1 : 0)) != 0) {
            return;
        }
        this.drawPopups(graphics);
    }

    private void drawPopups(Graphics graphics) {
        for (int i = 0; i < this.popups.length; ++i) {
            if (this.popups[i][0] == 0) continue;
            // The number rises as the timer falls: timer 5 adds 20 to y, then 12, 6, 2 and 0. Each
            // glyph is one tenth of the image's width.
            EffectsRenderer.drawNumber(graphics, Sprite.game.armImages[9], this.popups[i][1], this.popups[i][2] + this.popups[i][3] * (this.popups[i][3] - 1) + 0, EffectsRenderer.imageWidth(Sprite.game.armImages[9]) / 10, EffectsRenderer.imageHeight(Sprite.game.armImages[9]), this.popups[i][4], 17);
        }
    }

    /**
     * Returns the first inactive popup slot, or -1 when all 30 are in use.
     */
    public final int findFreePopup() {
        for (int i = 0; i < this.popups.length; ++i) {
            if (this.popups[i][0] != 0) continue;
            return i;
        }
        return -1;
    }

    private void checkBulletHits() {
        Bullet bullet;
        // Only the first touching bullet is handled each tick, and only if canTarget accepts it.
        // Any hit, even on an immune boss, starts the 20-tick bullet timer and sets the player's
        // contact flag.
        if ((bullet = (Bullet)Sprite.game.findTouchingSprite(this.getBodyRect(true), Sprite.game.bullets)) != null && this.canTarget(bullet)) {
            this.bulletHitTimer = 20;
            Sprite.game.player.contact = true;
            // Bullet params[5] controls consumption: 0 removes picture 1 bullets not in action 7,
            // 2 always removes the bullet, and other values let it pass through.
            switch (bullet.params[5]) {
                case 0: {
                    if (bullet.pictureId == 1 && bullet.actionState != 7) {
                        bullet.active = false;
                    }
                    break;
                }
                case 2: {
                    bullet.active = false;
                }
            }
            switch (this.category) {
                case 1: {
                    // A boss in action 4 takes no bullet damage. Otherwise it passes the bullet's
                    // actionState as the source, while category 2 passes -1.
                    if (this.actionState == 4) break;
                    this.hurt(bullet.damage, bullet.actionState);
                    break;
                }
                case 2: {
                    this.hurt(bullet.damage, -1);
                }
            }
        }
        this.checkHits(this.getBodyRect(true));
    }

    public final boolean isDemoActionFinished() {
        switch (this.category) {
            case 1: {
                switch (this.command[0]) {
                    case 1: {
                        // In gameState 2 any type ends command 1 on reaching or passing the target
                        // x, snapping to it. Elsewhere types 4, 5, 6, 7 and 9 never end command 1
                        // here.
                        if (GameCanvas.gameState == 2 && (this.getFacing((byte)0) == 1 && this.x >= this.aiSlots[6] || this.getFacing((byte)0) == 0 && this.x <= this.aiSlots[6])) {
                            this.x = this.aiSlots[6];
                            this.setAction((byte)0);
                            return true;
                        }
                        if (this.aiSlots[17] != 4 && this.aiSlots[17] != 5 && this.aiSlots[17] != 6 && this.aiSlots[17] != 7 && this.aiSlots[17] != 9 && (this.getFacing((byte)0) == 1 && this.x >= this.aiSlots[6] || this.getFacing((byte)0) == 0 && this.x <= this.aiSlots[6])) {
                            this.x = this.aiSlots[6];
                            this.setAction((byte)0);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        switch (this.aiSlots[23]) {
                            case -1: {
                                if (this.getFacing((byte)0) == 0 && this.x >= this.aiSlots[6] || this.getFacing((byte)0) == 1 && this.x <= this.aiSlots[6]) {
                                    this.x = this.aiSlots[6];
                                    this.setAction((byte)0);
                                    return true;
                                }
                                break;
                            }
                            default: {
                                if (this.getFacing((byte)0) == 1 && this.x >= this.aiSlots[6] || this.getFacing((byte)0) == 0 && this.x <= this.aiSlots[6]) {
                                    this.x = this.aiSlots[6];
                                    this.setAction((byte)0);
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Command 3 ends once y is at or above the target row, with y at most
                        // aiSlots[6], and then switches to action 5.
                        if (this.y <= this.aiSlots[6]) {
                            this.setAction((byte)5);
                            return true;
                        }
                        break;
                    }
                    case 4: 
                    case 18: {
                        if (this.velY >= 0) {
                            // Falling ends only with velY at 0 or above, on a hit tile in the two
                            // rows of getZoneCell(5), on a platform, or with feetOnMovingPlatform.
                            int[] zone = this.getZoneCell(5);
                            int firstRow = zone[1] - 1;
                            int lastRow = zone[1];
                            int column = zone[0];
                            for (int row = firstRow; row <= lastRow; ++row) {
                                int tile;
                                if (Actor.blocksMove(tile = Sprite.game.tileAt(column, row), this.velY) || this.onPlatform || this.feetOnMovingPlatform()) {
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    case 5: 
                    // Plain waits end one tick after waitCounter passes waitLimit, as set when the
                    // command loaded.
                    case 100: 
                    case 104: 
                    case 105: {
                        if (this.waitCounter > this.waitLimit) {
                            return true;
                        }
                        break;
                    }
                    case 7: 
                    case 19: {
                        // Jump commands end here only for type 6 in gameState 2, once y reaches
                        // 200 and more than 5 ticks have passed. Other jumps end through
                        // handleVertical's landing.
                        if (GameCanvas.gameState == 2 && this.aiSlots[17] == 6 && this.y >= 200 && this.waitCounter > 5) {
                            this.setAction((byte)0);
                            return true;
                        }
                        break;
                    }
                    case 8: {
                        // Type 5 clears velY on reaching height command[1] and then advances its
                        // own script. This poll itself still returns false.
                        switch (this.aiSlots[17]) {
                            case 5: {
                                if (this.y <= this.command[1]) {
                                    this.velY = 0;
                                }
                                if (this.velY == 0 && this.y <= this.command[1]) {
                                    this.nextDemoAction();
                                }
                            }
                        }
                        break;
                    }
                    case 9: {
                        // The shift binds after the subtraction, so 21 frames finish type 6 at
                        // tick 10, halfway through. Type 8 jumps ahead to tick command[1] and ends
                        // at tick command[2].
                        if (GameCanvas.gameState == 2 && this.aiSlots[17] == 6 && this.frameTick >= this.frameIndices.length - 1 >> 1) {
                            return true;
                        }
                        if (GameCanvas.gameState == 2 && this.aiSlots[17] == 8) {
                            if (this.frameTick < this.command[1]) {
                                this.frameTick = this.command[1];
                            }
                            if (this.frameTick >= this.command[2]) {
                                return true;
                            }
                        }
                        break;
                    }
                    case 10: 
                    case 11: 
                    case 110: {
                        break;
                    }
                    case 12: {
                        // Command 12 ends once y reaches 200, with the enemy standing.
                        if (this.y >= 200) {
                            this.setAction((byte)0);
                            return true;
                        }
                        break;
                    }
                    // Think-driven commands never finish here; think calls nextDemoAction itself.
                    case 50: 
                    case 51: 
                    case 53: 
                    case 54: 
                    case 55: 
                    case 56: {
                        return false;
                    }
                    case 106: {
                        if (this.camTargetX == Sprite.game.cameraX && this.camTargetY == Sprite.game.cameraY) {
                            return true;
                        }
                        // If the previous and current camera x lie on opposite sides of camTargetX, or
                        // one equals it, the product is 0 or below and the camera snaps to the
                        // lock. For example, lock 200, previous 190, current 205 gives -10 * 5 =
                        // -50.
                        if (this.camTargetX != -1 && (Sprite.game.lastCameraX - this.camTargetX) * (Sprite.game.cameraX - this.camTargetX) <= 0) {
                            Sprite.game.cameraX = this.camTargetX;
                            this.camTargetX = -1;
                            this.camTargetY = -1;
                            return true;
                        }
                        if (this.camTargetY != -1 && (Sprite.game.lastCameraY - this.camTargetY) * (Sprite.game.cameraY - this.camTargetY) <= 0) {
                            Sprite.game.cameraY = this.camTargetY;
                            this.camTargetX = -1;
                            this.camTargetY = -1;
                            return true;
                        }
                        break;
                    }
                    case 109: {
                        // scrollCamera is called on every poll, and the command ends only when it
                        // returns true after the wait has expired.
                        if (Sprite.game.scrollCamera() && this.waitCounter > this.waitLimit) {
                            return true;
                        }
                        break;
                    }
                    default: {
                        // Any other command ends when its animation reaches the last frame.
                        if (this.frameTick >= this.frameIndices.length - 1) {
                            return true;
                        }
                    }
                }
                // If an action command dropped back to standing before it ended, it is restarted.
                // Commands 100, 101 and 110 are skipped because they are not actions.
                if (this.actionState == 0 && this.actionState != this.command[0] && this.command[0] != 100 && this.command[0] != 101 && this.command[0] != 110) {
                    this.setAction((byte)this.command[0]);
                }
                break;
            }
            case 2: {
                // While action 38 runs, no command of a category 2 enemy can end.
                if (this.actionState != 38) {
                    switch (this.command[0]) {
                        case 1: {
                            short target = this.command[1];
                            if (this.x == target) {
                                this.setAction((byte)0);
                                return true;
                            }
                            // The walk turns toward the target using the previous x. prevX 90 with
                            // target 100 while facing 0 turns the enemy to face 1.
                            if (this.prevX <= target && this.getFacing((byte)0) == 0) {
                                this.setFacing((byte)0, (byte)1);
                            } else if (this.prevX >= target && this.getFacing((byte)0) == 1) {
                                this.setFacing((byte)0, (byte)0);
                            }
                            this.velX = this.speedFor(this.velX);
                            if (this.actionState == 0) {
                                this.setAction((byte)1);
                            }
                            // A negative product means the target was crossed this tick. prevX 95,
                            // x 103 and target 100 give -5 * 3 = -15, so x snaps to 100.
                            if ((this.prevX - target) * (this.x - target) < 0) {
                                this.x = this.command[1];
                                this.setAction((byte)0);
                                return true;
                            }
                            break;
                        }
                        case 39: {
                            if (this.finished) {
                                return true;
                            }
                            return false;
                        }
                        case 100: {
                            if (this.waitCounter > this.waitLimit) {
                                return true;
                            }
                            break;
                        }
                        case 111: {
                            if (this.waiting) {
                                return true;
                            }
                            break;
                        }
                        default: {
                            if (this.frameTick >= this.frameIndices.length - 1) {
                                return true;
                            }
                        }
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Category 2 also drops to action 0 before loading. Category 1 keeps its current action until
     * the new command sets one.
     */
    private void startSequence(int newSequence) {
        switch (this.category) {
            case 2: {
                this.scriptIndex = -1;
                this.sequenceId = (short)newSequence;
                this.setAction((byte)0);
                this.nextDemoAction();
                break;
            }
            case 1: {
                this.scriptIndex = -1;
                this.sequenceId = (short)newSequence;
                this.nextDemoAction();
            }
        }
    }

    public final void hurt(int damage, int source) {
        if (damage > 0) {
            // Only source 1, the hero's melee, pays the player, and not during player actions 13
            // or 54. Forms 0 and 19 add twice skillLevels[3][1] to stat 0 and 6 to stat 1. Form 1
            // adds the same to stat 0 and 8 to stat 1. Form 2 adds 7 to stat 1 only.
            if (source == 1 && Sprite.game.player.actionState != 13 && Sprite.game.player.actionState != 54) {
                switch (Sprite.game.player.form) {
                    case 0: 
                    case 19: {
                        Sprite.game.player.addStat(0, 2 * GameCanvas.skillLevels[3][1]);
                        Sprite.game.player.addStat(1, 6);
                        break;
                    }
                    case 1: {
                        Sprite.game.player.addStat(0, 2 * GameCanvas.skillLevels[3][1]);
                        Sprite.game.player.addStat(1, 8);
                        break;
                    }
                    case 2: {
                        Sprite.game.player.addStat(1, 7);
                    }
                }
            }
            switch (this.category) {
                case 2: {
                    // With damage, category 2 is knocked up in action 34 while the hero is in
                    // action 53, except for type 2, and otherwise flinches in action 11. A damaged
                    // boss keeps its action.
                    if (Sprite.game.hero.actionState == 53 && this.aiSlots[17] != 2) {
                        this.setAction((byte)34);
                        break;
                    }
                    this.setAction((byte)11);
                    break;
                }
            }
        }
        // Every hit queues a popup 70 above the enemy, except trap damage, source 2, on category
        // 2.
        if (source != 2 || this.category == 1) {
            this.popupIndex = this.findFreePopup();
            this.popups[this.popupIndex][0] = 1;
            this.popups[this.popupIndex][1] = this.x - Sprite.game.cameraX;
            this.popups[this.popupIndex][2] = this.y - Sprite.game.cameraY - 70;
            this.popups[this.popupIndex][3] = 5;
            // Zero damage still shows a 0 popup and counts toward linkCombo below.
            this.aiSlots[9] = (short)damage;
            this.popups[this.popupIndex][4] = this.aiSlots[9];
        }
        // Death follows when adding -damage to stat 0 gives 0 or less, and on any hit in gameState
        // 2. It clears every popup and starts action 14. Outside gameState 2 a boss also gets a
        // death effect 30 lower.
        if (this.addStat(0, -damage) <= 0 || GameCanvas.gameState == 2) {
            for (int i = 0; i < this.popups.length; ++i) {
                for (int k = 0; k < this.popups[i].length; ++k) {
                    this.popups[i][k] = 0;
                }
            }
            switch (this.category) {
                case 2: {
                    this.setAction((byte)14);
                    break;
                }
                case 1: {
                    this.setAction((byte)14);
                    if (GameCanvas.gameState == 2) break;
                    Effects.spawn(this.x, this.y + 30, 1, 15, 6, 0, 0, 13);
                }
            }
        }
        // The combo counter rises on every call, including for zero damage and killing hits.
        Sprite.game.linkCombo++;
    }

    /**
     * Only a boss in sequence 16 reacts: event 5 on frameTick 6 puts the player into action 57.
     * Every other event is ignored.
     */
    public final void onAnimEvent(int event) {
        switch (this.category) {
            case 1: {
                switch (this.sequenceId) {
                    case 16: {
                        switch (event) {
                            case 5: {
                                switch (this.frameTick) {
                                    case 6: {
                                        Sprite.game.player.setAction((byte)57);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
