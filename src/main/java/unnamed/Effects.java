package unnamed;

/**
 * One visual effect of GameCanvas.effects (sparks, flashes, warnings): plays its action a number
 * of times, then frees its slot. kind tells effects apart, e.g. findEffect looks for the harmful
 * kinds 24, 26, 33 and 34. A set dead flag marks a slot in use.
 */
public final class Effects extends Sprite {

    public boolean active;
    public int kind;
    private int loops;

    /**
     * Takes the first free slot; does nothing when every slot is taken. The effect plays action
     * of picture loops times, moving speedY pixels down each tick.
     */
    public static void spawn(int x, int y, int loops, int pictureId, int action, int speedY, int facing, int kind) {
        Effects effect = (Effects) game.findFreeSprite(game.effects);
        if (effect == null) {
            return;
        }
        effect.x = x;
        effect.y = y;
        effect.loops = loops;
        effect.pictureId = pictureId;
        effect.actionState = (short) action;
        effect.frameTick = 0;
        effect.velY = speedY;
        effect.facing = (byte) facing;
        effect.kind = kind;
        effect.active = true;
        effect.dead = true;
    }

    public void update() {
        advanceFrame();
        y += velY;
        if (frameTick > GameLoader.pictureAnims[pictureId][actionState].length - 1) {
            frameTick = 0;
            if (--loops <= 0) {
                active = false;
            }
        }
        if (!active) {
            dead = false;
        }
    }
}
