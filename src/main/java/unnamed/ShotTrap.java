package unnamed;

/**
 * Trap kind 13: shoots into the enemy bullet pool while active, on screen and not used up, every
 * row column 15 ticks; a hit delay holds its fire. The shot leaves from its centre in direction
 * column 13 (0..39, see EffectsRenderer.directionIndex) at speed column 14, with picture 1, action
 * column 16 and the trap's power as damage.
 */
public final class ShotTrap extends Monster {

    private int angle;
    private int speed;
    private int period;
    private int shotAction;
    private int timer;

    public void init(int row) {
        super.init(row);
        angle = data[13];
        speed = data[14];
        period = data[15];
        shotAction = data[16];
    }

    public void update() {
        super.update();
        if (!isActive() || isSpent() || getDelay() > 0 || !Sprite.rectsOverlap(getBorder(), game.getViewBox())) {
            return;
        }
        if (++timer >= period) {
            timer = 0;
            Bullet.fire(angle, speed, power, x + boxWidth / 2, y + boxHeight / 2, 1, shotAction, game.enemyBullets, 0, facing);
        }
    }
}
