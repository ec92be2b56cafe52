package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One trap of GameCanvas.mapTraps, built from one GameLoader.trapRows row.
 * GameCanvas decides what touching it does by its kind; the subclass moves and animates it.
 *
 * Row columns: 0 x, 1 y, 2 action, 3 kind, 4 picture, 5 width, 6 height, 7 param, 8 power,
 * 9 subtype, 10 switch kind, 11 target (-1 none), 12 flags (1 starts inactive, 2 starts hidden,
 * 4 also hurts enemies, 8 animation starts stopped, 16 animation plays once); columns from 13 on
 * belong to the subclass.
 */
public abstract class Monster extends Sprite {

    /**
     * Damage dealt to whoever it hurts: the hero on contact and, with hurtsEnemies set, enemies.
     */
    public int power;
    protected short[] data;
    protected int homeX;
    protected int homeY;
    private short kind;
    private short param;
    private short subtype;
    private short switchKind;
    private short target;
    private boolean active;
    private boolean open;
    private boolean used;
    private boolean hurtsEnemies;
    private boolean enabled;
    private boolean loop;
    private int level;
    private int delay;

    public void init(int row) {
        data = GameLoader.trapRows[row];
        homeX = x = data[0];
        homeY = y = data[1];
        actionState = data[2];
        kind = data[3];
        pictureId = data[4];
        boxWidth = data[5];
        boxHeight = data[6];
        param = data[7];
        power = data[8];
        subtype = data[9];
        switchKind = data[10];
        target = data[11];
        active = (data[12] & 1) == 0;
        visible = (data[12] & 2) == 0;
        hurtsEnemies = (data[12] & 4) != 0;
        enabled = (data[12] & 8) == 0;
        loop = (data[12] & 16) == 0;
        dead = true;
    }

    /**
     * The trap box {x, y, width, height}: contact, hits and culling all test it.
     */
    public int[] getBorder() {
        return new int[]{x, y, boxWidth, boxHeight};
    }

    /**
     * While enabled the animation runs; at its end it starts over when looping, else it stops on
     * the last frame. A hit delay runs down here; when it ends the trap closes again.
     */
    public void update() {
        if (enabled) {
            advanceFrame();
            int last = GameLoader.pictureAnims[pictureId][actionState].length - 1;
            if (frameTick > last) {
                if (loop) {
                    frameTick = 0;
                } else {
                    frameTick = (short) last;
                    enabled = false;
                }
            }
        }
        if (delay > 0 && --delay == 0) {
            open = false;
        }
    }

    public void draw(Graphics g) {
        if (visible) {
            super.draw(g);
        }
    }

    /**
     * Shakes the trap by one pixel while a hit delay runs.
     */
    public void onFrameDraw() {
        if (delay > 0) {
            drawX += (delay & 2) - 1;
        }
    }

    /**
     * Moves at most speed pixels per axis toward its placed spot moved by (dx, dy) while open, and
     * back toward the placed spot while closed.
     */
    protected final void slide(int dx, int dy, int speed) {
        x += step((open ? homeX + dx : homeX) - x, speed);
        y += step((open ? homeY + dy : homeY) - y, speed);
    }

    private static int step(int distance, int speed) {
        return distance > speed ? speed : distance < -speed ? -speed : distance;
    }

    /**
     * Used up: opened with an item, or hit up to level 4.
     */
    protected final boolean isSpent() {
        return used || level >= 4;
    }

    /**
     * 0 idle, 1 open, 2 used up.
     */
    public int getState() {
        return isSpent() ? 2 : open ? 1 : 0;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Moves the trap and its placed spot together.
     */
    public void setY(int y) {
        homeY += y - this.y;
        this.y = y;
    }

    public int getWidth() {
        return boxWidth;
    }

    public int getHeight() {
        return boxHeight;
    }

    public int getKind() {
        return kind;
    }

    public int getParam() {
        return param;
    }

    public void setParam(int param) {
        this.param = (short) param;
    }

    public int getSubtype() {
        return subtype;
    }

    public int getSwitchKind() {
        return switchKind;
    }

    public int getTarget() {
        return target;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 1 when the trap also hurts enemies, else 0.
     */
    public int getHurtsEnemies() {
        return hurtsEnemies ? 1 : 0;
    }

    public void setHurtsEnemies(boolean hurtsEnemies) {
        this.hurtsEnemies = hurtsEnemies;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * Jumps the animation to tick frame of the current action.
     */
    public void setFrame(int frame) {
        frameTick = (short) frame;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    protected final int getDelay() {
        return delay;
    }
}
