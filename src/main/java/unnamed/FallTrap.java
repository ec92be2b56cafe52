package unnamed;

/**
 * Trap kind 10: a block that falls once it is used up (hit to level 4 or opened with an item),
 * speeding up by 1 each tick until it has dropped by row column 13 pixels.
 */
public final class FallTrap extends Monster {

    private int drop;

    public void init(int row) {
        super.init(row);
        drop = data[13];
    }

    public void update() {
        super.update();
        if (isSpent() && y < homeY + drop) {
            velY++;
            y = Math.min(y + velY, homeY + drop);
        }
    }
}
