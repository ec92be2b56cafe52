package unnamed;

/**
 * Trap kinds 7, 12 and 14 to 17: a block the hero touches (hazard, ledge, slope, pole). Opened, it
 * moves by (dx, dy) from its placed spot; closed, it moves back. Row columns 13 dx, 14 dy, 15 speed
 * in pixels per tick.
 */
public final class BlockTrap extends Monster {

    private int dx;
    private int dy;
    private int speed;

    public void init(int row) {
        super.init(row);
        dx = data[13];
        dy = data[14];
        speed = data[15];
    }

    public void update() {
        super.update();
        slide(dx, dy, speed);
    }
}
