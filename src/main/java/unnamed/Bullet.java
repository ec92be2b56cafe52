package unnamed;

/**
 * One shot of a bullet pool: GameCanvas.bullets for the hero's side, enemyBullets for the enemies'.
 * It flies until something clears active or it leaves the screen, then frees its slot. As in every
 * pool, a set dead flag marks a slot in use: GameCanvas updates, draws and finds only those.
 */
public final class Bullet extends Sprite {

    /**
     * Cleared to end the shot; its next update frees the slot.
     */
    public boolean active;
    public int damage;
    /**
     * The launch values: 0 gravity (added to velY each tick), 1 and 2 start velocity, 3 damage,
     * 4 action, 5 what a hit does to it (0 ends a picture 1 shot outside action 7, 2 always ends
     * it, others pass through).
     */
    public short[] params = new short[6];

    /**
     * Shoots in direction angle (0..39, 0 right, 10 up, 20 left, 30 down) at speed; a negative
     * speed flies the opposite way. facing only mirrors the picture.
     */
    public static void fire(int angle, int speed, int damage, int x, int y, int pictureId, int action,
                            Bullet[] pool, int pierce, int facing) {
        Bullet bullet = fire(0, speed * GameLoader.cosTable[angle] >> 6, speed * GameLoader.cosTable[(angle + 10) % 40] >> 6,
                damage, x, y, pictureId, action, pool, pierce);
        if (bullet != null) {
            bullet.facing = (byte) facing;
        }
    }

    /**
     * Takes the first free slot of pool; returns null, firing nothing, when every slot is taken.
     */
    public static Bullet fire(int gravity, int velX, int velY, int damage, int x, int y, int pictureId, int action,
                              Bullet[] pool, int pierce) {
        Bullet bullet = (Bullet) game.findFreeSprite(pool);
        if (bullet == null) {
            return null;
        }
        bullet.x = x;
        bullet.y = y;
        bullet.velX = velX;
        bullet.velY = velY;
        bullet.damage = damage;
        bullet.pictureId = pictureId;
        bullet.actionState = (short) action;
        bullet.frameTick = 0;
        bullet.facing = 0;
        bullet.params[0] = (short) gravity;
        bullet.params[1] = (short) velX;
        bullet.params[2] = (short) velY;
        bullet.params[3] = (short) damage;
        bullet.params[4] = (short) action;
        bullet.params[5] = (short) pierce;
        bullet.active = true;
        bullet.dead = true;
        return bullet;
    }

    public void update() {
        if (active) {
            advanceFrame();
            velY += params[0];
            x += velX;
            y += velY;
            active = Sprite.rectsOverlap(getBorder(), game.getViewBox());
        }
        if (!active) {
            dead = false;
        }
    }
}
