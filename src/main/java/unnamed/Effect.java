package unnamed;

/**
 * A pickup or scene object: the scene items of GameCanvas.sceneItems (sceneItemRows rows) and the
 * drops of killDrops. Its type selects a row of sequences. A set dead flag marks a slot in use.
 */
public final class Effect extends Sprite {

    /**
     * One row per type: (stat id, amount) pairs given to the hero on pickup, then the picture and
     * action the object is drawn with, then the Effects kind spawned when it is picked up. Types 7,
     * 8 and 9 are the items counted in ammo[0..2].
     * Every kill drop gives row 1 (PlayerActor.checkGoodsEffects): energy, experience (stat 5) and
     * upgrade points (stat 20). Type 10 is a ticket (stat 16); its pickup queues event 28. Type 11
     * is gold (stat 6).
     */
    public static short[][] sequences = {
            {0, 30, 11, 0, 1},
            {1, 10, 5, 20, 20, 5, 11, 1, 1},
            {12, 10, 11, 2, 1},
            {9, 1, 11, 3, 1},
            {10, 1, 11, 4, 1},
            {11, 1, 11, 5, 1},
            {0, 100, 11, 6, 1},
            {11, 7, 1},
            {11, 8, 1},
            {11, 9, 1},
            {16, 1, 11, 10, 1},
            {6, 60, 11, 11, 1}};
    /**
     * How many items of types 7, 8 and 9 were picked up.
     */
    public static int[] ammo = new int[3];
    /**
     * Set while it can be picked up.
     */
    public boolean active;
    /**
     * 1 the mode it was spawned with (3 once picked up), 2 its type; 0 is not used.
     */
    public short[] params = new short[3];
    /**
     * Set for a drop (spawn): each update brings it to rest on the ground. A scene item (place)
     * stays where it is put.
     */
    public boolean falls;

    /**
     * A scene item: spawned where the map puts it, and left there.
     */
    public void place(int x, int y, int type, int mode) {
        spawn(x, y, type, mode);
        falls = false;
    }

    /**
     * A drop of a defeated enemy: it settles on the ground below or above (x, y).
     */
    public void spawn(int x, int y, int type, int mode) {
        short[] row = sequences[type];
        this.x = x;
        this.y = y;
        params[1] = (short) mode;
        params[2] = (short) type;
        pictureId = row[row.length - 3];
        actionState = row[row.length - 2];
        frameTick = 0;
        boxWidth = GameLoader.borderSizes[pictureId][actionState << 1];
        boxHeight = GameLoader.borderSizes[pictureId][(actionState << 1) + 1];
        active = true;
        dead = true;
        falls = true;
        velY = 0;
    }

    /**
     * Picked up: counts types 7 to 9 in ammo and frees the slot.
     */
    public void finish() {
        if (params[2] >= 7 && params[2] <= 9) {
            ammo[params[2] - 7]++;
        }
        params[1] = 3;
        active = false;
        dead = false;
    }

    public void update() {
        advanceFrame();
        if (falls) {
            settle();
        }
    }

    /**
     * One step toward rest on the ground, y being the drop's bottom. Below the map it comes back
     * to the last row; inside a solid or platform tile it rises to that tile's top, one row a
     * tick; over a tile that holds nothing it falls, gaining speed, stopping at each row's top to
     * look at the tile there.
     */
    private void settle() {
        int bottom = game.mapRows << 4;
        if (y > bottom) {
            y = bottom;
        }
        int column = x >> 4;
        int row = (y - 1) >> 4;
        if (Actor.blocksMove(game.tileAt(column, row), 0)) {
            y = row << 4;
            velY = 0;
            return;
        }
        if (y >= bottom || Actor.blocksMove(game.tileAt(column, y >> 4), 1)) {
            velY = 0;
            return;
        }
        velY = Math.min(velY + 2, 12);
        y = Math.min(y + velY, ((y >> 4) + 1) << 4);
    }
}
