package unnamed;

/**
 * Trap kind 9: a wall that blocks the way. Opened, it slides up by its own height; closed, it
 * slides back. Row column 13 is the slide speed in pixels per tick.
 */
public final class WallTrap extends Monster {

    private int speed;

    public void init(int row) {
        super.init(row);
        speed = data[13];
    }

    public void update() {
        super.update();
        slide(0, -boxHeight, speed);
    }
}
