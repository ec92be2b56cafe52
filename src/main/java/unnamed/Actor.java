package unnamed;

/**
 * Base of the living sprites (player, enemies, demo people): stats, the script runner over
 * GameLoader.personFrames, facing, gravity and jump, body/attack/zone rects and tile tests.
 */
public abstract class Actor extends Sprite {

    public Actor() {
    }

    public void update() {
    }
}
