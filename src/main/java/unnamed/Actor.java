package unnamed;

/**
 * Base of the living sprites (PlayerActor, Enemy, DemoNpc, PlayerSprite): their stats, the script
 * runner over GameLoader.actorScripts, facing, gravity and jump, body/attack/zone rects {x, y, w,
 * h} and the tile tests against the map. Tiles come from GameCanvas.tileAt: |1| and 1000 (above
 * the map) are solid, |2| a ladder, |5| a platform that only holds from above.
 */
public abstract class Actor extends Sprite {

    /**
     * One row per stat slot, {base, value, max}; initDefaults loads them. Slots read by the code:
     * 0 health, 1 energy, 2 lives, 3 attack, 4 defence, 5 experience, 7 level. A max of 0 is no
     * upper limit.
     */
    public static final short[][] statDefs = {
        {100, 100, 100}, {100, 0, 100}, {3, 3, 0}, {10, 10, 0}, {5, 5, 0}, {0, 0, 0}, {0, 0, 0},
        {1, 1, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
        {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    /**
     * Counts demo-mode updates; GameCanvas leaves the demo after 270.
     */
    public static int demoTicks;
    /**
     * Per-frame (frameTick) vertical step and bob of the squares of Enemy.strikeHeroWithSquares. The code
     * gives no values: all 0 until the data is known.
     */
    public static final byte[] stepOffsets = new byte[64];
    public static final byte[] bobOffsets = new byte[64];

    /**
     * Allocated here; the subclasses put a Stat in each slot they use.
     */
    public Stat[] stats = new Stat[statDefs.length];
    public boolean active = true;
    public boolean enabled = true;
    /**
     * Row of GameLoader.formActionAnims this actor takes its actions from (the player's form, a
     * person's or companion's kind).
     */
    public byte form;
    /**
     * Script state: sequence (row of the script table), index of the current command, the
     * command itself and a wait that counts up to waitLimit.
     */
    public short sequenceId;
    public short scriptIndex = -1;
    public short[] command;
    public short waitCounter;
    public short waitLimit;
    /**
     * Camera target and limits set by script commands; -1 is none.
     */
    public int camTargetX = -1;
    public int camTargetY = -1;
    public int camLimitX = -1;
    public int camLimitY = -1;
    /**
     * 0 means damage can land; the player counts it up through its no-damage window.
     */
    public int noDamageTimer;
    public int score;
    public boolean hit;
    public boolean contact;
    public boolean hasCompanion;
    public Monster target;
    /**
     * The platform this actor stands on and is carried by, or null.
     */
    public MovingSprite ridingOn;
    /**
     * Gravity step used by computeJump and by rising jumps.
     */
    public int gravity;
    /**
     * Steps computeJump counted for the last jump, two per update of rise and fall.
     */
    public int stepCount = 0;

    public Actor() {
        dead = true;
    }

    public void setAction(byte action) {
        setActionFrames(action, GameLoader.formActionAnims[form]);
    }

    /**
     * Starts action from this actor's row of the action table: row[action] selects the animation
     * in GameLoader.pictureAnims for pictureId. Sets frameIndices, actionState and frameTick.
     */
    public final void setActionFrames(byte action, byte[] row) {
        frameIndices = GameLoader.pictureAnims[pictureId][row[action]];
        actionState = action;
        frameTick = 0;
    }

    /**
     * Facing is a bit per axis: bit 0 is the horizontal one (1 faces right, drawn mirrored), bit
     * 1 the vertical one.
     */
    public final byte getFacing(byte axis) {
        return (byte) ((facing >> axis) & 1);
    }

    public final void setFacing(byte axis, byte dir) {
        facing = (byte) ((facing & ~(1 << axis)) | ((dir & 1) << axis));
    }

    /**
     * speed pointed the way the actor faces: 6 gives 6 facing right and -6 facing left, whatever
     * the sign of speed.
     */
    public final int speedFor(int speed) {
        int n = Math.abs(speed);
        return getFacing((byte) 0) == 1 ? n : -n;
    }

    public final int getGravity() {
        return gravity;
    }

    public final void setGravity(int step) {
        gravity = step;
    }

    /**
     * Initial vertical speed (negative is up) to rise height pixels when the speed drops by accel
     * per update.
     */
    public final int computeJump(int accel, int height) {
        int y = 0;
        int jumpY = 0;
        stepCount = 0;
        // Velocity grows by accel each step until the summed distance reaches height. The result
        // is negative, meaning upward. For a height of 0 or less the loop is skipped and it
        // returns 0.
        while (jumpY < height) {
            y += accel;
            jumpY += y;
            stepCount += 2;
        }
        return -y;
    }

    public final void initDefaults() {
        for (int i = 0; i < statDefs.length; ++i) {
            stats[i].set(statDefs[i][0], statDefs[i][1], statDefs[i][2]);
        }
    }

    /**
     * The stat's full amount, its max.
     */
    public final int getStatMax(int i) {
        return stats[i].max;
    }

    /**
     * The stat's current value.
     */
    public final int getStatValue(int i) {
        return stats[i].value;
    }

    /**
     * Sets the current value, held within 0 and the max.
     */
    public final void setStat(int i, int v) {
        stats[i].value = 0;
        stats[i].add(v);
    }

    public final void addStatMax(int i, int delta) {
        stats[i].max += delta;
    }

    /**
     * Adds delta to the current value, held within 0 and the max, and returns the new value.
     */
    public final int addStat(int i, int delta) {
        return stats[i].add(delta);
    }

    public final boolean isHittable() {
        return noDamageTimer == 0;
    }

    /**
     * Script runner over GameLoader.actorScripts[sequenceId]: takes the next command. 100 waits
     * command[1] updates, 101 faces command[1], other non-negative codes are actions. Past the last
     * command scriptIndex goes back to -1.
     */
    public void nextDemoAction() {
        if (sequenceId < 0) {
            return;
        }
        ++scriptIndex;
        if (scriptIndex >= GameLoader.actorScripts[sequenceId].length) {
            scriptIndex = -1;
            return;
        }
        command = GameLoader.actorScripts[sequenceId][scriptIndex];
        switch (command[0]) {
            case 100:
                waitCounter = 1;
                waitLimit = command[1];
                break;
            case 101:
                setFacing((byte) 0, (byte) command[1]);
                break;
            default:
                if (command[0] >= 0) {
                    setAction((byte) command[0]);
                }
                break;
        }
    }

    /**
     * Starts script id of GameLoader.actorScripts from its first command.
     */
    public final void startScript(byte id) {
        sequenceId = id;
        scriptIndex = -1;
        nextDemoAction();
    }

    /**
     * Whether the current command is done; the base waits for the wait to pass its limit.
     */
    public boolean isDemoActionFinished() {
        return waitCounter > waitLimit;
    }

    /**
     * One script tick, run before the actor thinks or in the scripted scenes (playScene 4 and 16):
     * counts the wait up and takes the next command once the current one is done.
     */
    public final void tickScript() {
        ++waitCounter;
        if (command != null && isDemoActionFinished()) {
            nextDemoAction();
        }
    }

    /**
     * Body box from bodySizes (width and height at actionState * 2) and bodyOffsets (x offset) for
     * pictureId. The anchor is the feet; facing left mirrors the box about x.
     */
    public int[] getBodyRect(boolean useWorld) {
        int left = useWorld ? worldX : x;
        int top = useWorld ? worldY : y;
        int i = actionState << 1;
        int w = GameLoader.bodySizes[pictureId][i];
        int h = GameLoader.bodySizes[pictureId][i + 1];
        int dx = GameLoader.bodyOffsets[pictureId][i];
        return new int[]{getFacing((byte) 0) == 1 ? left + dx : left - dx - w, top - h, w, h};
    }

    /**
     * Attack box of the current frame from table set (a form or variant): attackBoxSets gives the box
     * set for the action, attackTickBoxes the box for the frame and attackBoxRects its {dx, dy, w, h}. Null
     * when the frame has none.
     */
    public final int[] getAttackRect(byte set) {
        if (GameLoader.attackBoxSets == null) {
            return null;
        }
        byte boxes = GameLoader.attackBoxSets[set][actionState];
        if (boxes == -1 || GameLoader.attackTickBoxes[set][boxes][frameTick] == -1) {
            return null;
        }
        byte box = GameLoader.attackTickBoxes[set][boxes][frameTick];
        short[] r = GameLoader.attackBoxRects[set][box];
        int rx = getFacing((byte) 0) == 0 ? x - r[0] - r[2] : x + r[0];
        return new int[]{rx, y + r[1], r[2], r[3]};
    }

    /**
     * Tile {column, row} of a probe point of the body box at worldX, worldY: 0 and 1 the left
     * edge at the top and bottom, 2 and 3 the right edge, 4 the centre, 5 under the feet, 6 the
     * head.
     */
    public final int[] getZoneCell(int zone) {
        int[] b = getBodyRect(true);
        int left = b[0];
        int right = b[0] + b[2] - 1;
        int top = b[1];
        int bottom = b[1] + b[3] - 1;
        int cx = b[0] + (b[2] >> 1);
        switch (zone) {
            case 0:
                return new int[]{left >> 4, top >> 4};
            case 1:
                return new int[]{left >> 4, bottom >> 4};
            case 2:
                return new int[]{right >> 4, top >> 4};
            case 3:
                return new int[]{right >> 4, bottom >> 4};
            case 4:
                return new int[]{cx >> 4, (b[1] + (b[3] >> 1)) >> 4};
            case 5:
                return new int[]{cx >> 4, (bottom + 1) >> 4};
            default:
                return new int[]{cx >> 4, top >> 4};
        }
    }

    /**
     * True when tile stops vertical motion at speed vel: solid tiles always, platforms only when
     * not rising.
     */
    public static final boolean blocksMove(int tile, int vel) {
        if (tile == 1000 || tile == 1 || tile == -1) {
            return true;
        }
        return vel >= 0 && (tile == 5 || tile == -5);
    }

    /**
     * True when tile stops actor sideways: solid tiles do, platforms and ladders do not.
     */
    public static final boolean blocksSideways(int tile, Actor actor) {
        return tile == 1000 || tile == 1 || tile == -1;
    }

    /**
     * Checks the move to worldX, worldY on one axis (0 sideways, 1 up or down) against the tiles.
     * On a hit worldX or worldY is set against the tile and true returned. With no vertical speed,
     * axis 1 reports whether the feet rest on a tile.
     */
    public final boolean checkWall(int axis) {
        if (axis == 0) {
            return pushOutOfWall(velX > 0 || velX == 0 && getFacing((byte) 0) == 1);
        }
        int[] b = getBodyRect(true);
        if (velY < 0) {
            int[] head = getZoneCell(6);
            if (blocksMove(game.tileAt(head[0], head[1]), velY)) {
                worldY = (head[1] + 1) * 16 + (worldY - b[1]);
                return true;
            }
            return false;
        }
        // A fast fall can cross a row in one update: the first blocking row from the old feet row
        // down to the new one is the one landed on. A platform holds a fall only when the feet
        // start above its top, so dropping from one (action 3 with the feet on its top) falls
        // through it.
        int[] feet = getZoneCell(5);
        for (int row = Math.min(y >> 4, feet[1]); row <= feet[1]; ++row) {
            int tile = game.tileAt(feet[0], row);
            if (velY > 0 && (tile == 5 || tile == -5) && y >= row << 4) {
                continue;
            }
            if (blocksMove(tile, velY)) {
                if (velY > 0) {
                    worldY = row * 16;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes worldX out of a wall on the side the actor faces. True when it was against one.
     */
    public final boolean pushFromFacingWall() {
        return pushOutOfWall(getFacing((byte) 0) == 1);
    }

    private boolean pushOutOfWall(boolean right) {
        int[] upper = getZoneCell(right ? 2 : 0);
        int[] lower = getZoneCell(right ? 3 : 1);
        int[] b = getBodyRect(true);
        for (int row = upper[1]; row <= lower[1]; ++row) {
            if (blocksSideways(game.tileAt(upper[0], row), this)) {
                worldX = right ? upper[0] * 16 - (b[0] + b[2] - worldX) : (upper[0] + 1) * 16 + (worldX - b[0]);
                return true;
            }
        }
        return false;
    }

    /**
     * True when the tile at zone is no ladder: climbing stops there.
     */
    public final boolean isOffLadder(byte zone) {
        int[] z = getZoneCell(zone);
        int tile = game.tileAt(z[0], z[1]);
        return tile != 2 && tile != -2;
    }

    /**
     * True when the feet rest on a platform of GameCanvas.movingPlatforms.
     */
    public final boolean feetOnMovingPlatform() {
        int[] b = getBodyRect(true);
        return game.findTouchedPlatform(new int[]{b[0], worldY, b[2], 2}) != null;
    }

    public final boolean isRiding() {
        return ridingOn != null;
    }

    /**
     * True for the actor the player controls.
     */
    public final boolean isPlayerControlled() {
        return game.player == this;
    }

    /**
     * Stands on platform, which then carries this actor; a fall onto it ends in action 0.
     */
    public final void landOn(MovingSprite platform) {
        if (ridingOn != null && ridingOn != platform) {
            stopRiding();
        }
        ridingOn = platform;
        platform.actor = this;
        if (velY > 0) {
            velY = 0;
            setAction((byte) 0);
        }
    }

    public final void stopRiding() {
        if (ridingOn == null) {
            return;
        }
        if (ridingOn.actor == this) {
            ridingOn.actor = null;
        }
        ridingOn = null;
    }

    /**
     * Resolves the body against the solid box {bx, by, bw, bh} of a trap it touches: coming from
     * above (prevY at or over the top) and not rising it stands on the top, otherwise it is pushed
     * out on the side it came from. kind is the trap's parameter and does not change the result.
     */
    public final void resolveTrapBox(int bx, int by, int bw, int bh, int kind) {
        if (prevY <= by && velY >= 0) {
            worldY = by;
            onPlatform = true;
            if (velY > 0) {
                velY = 0;
                setAction((byte) 0);
            }
            return;
        }
        int[] b = getBodyRect(true);
        if (prevX < bx + (bw >> 1)) {
            worldX -= b[0] + b[2] - bx;
        } else {
            worldX += bx + bw - b[0];
        }
    }

    /**
     * Moves by (dx, dy), as a carrying platform does.
     */
    public final void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
        worldX += dx;
        worldY += dy;
    }

    public final void setPosition(int px, int py) {
        x = worldX = prevX = px;
        y = worldY = prevY = py;
    }
}
