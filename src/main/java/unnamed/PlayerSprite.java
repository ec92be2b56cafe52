package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite that hovers beside game.player. In action 4 it spends a full energy bar to add to
 * game.hero's stats 0 and 1.
 */
public final class PlayerSprite extends Actor {

    public boolean[] hpEffectPending = new boolean[4];
    /**
     * Holds one pair per attackPattern. Entry [2p] is used when the player has facing 1 and
     * [2p+1] otherwise, so pattern 0 sits 10 px off on one side and 15 px on the other.
     */
    public static final byte[] PLAYER_OFFSETS = new byte[]{10, 15, 10, 15, 10, 15, 10, 15, 10, 15, 10, 15};
    public int energyTick = 0;
    /**
     * rechargeEnergy refills this, capped at maxEnergy. Every stat-granting attack needs energy >=
     * maxEnergy and then drops it to 0.
     */
    public int energy = 12;
    public int maxEnergy = 12;
    public byte attackPattern = -1;
    public static byte time = 60;
    public byte[] hpRates = new byte[2];
    public boolean summoned;
    public static int step;
    /**
     * Attack bonus kept with the save (PlayerActor.getAttackPower adds it); a new game clears it.
     */
    public static byte savedAttackBonus;

    public PlayerSprite() {
        super();
        visible = false;
        dead = false;
        summoned = false;
    }

    public final void init(int px, int py, int picId, int kind, int facingDir, int life) {
        this.x = px;
        this.y = py;
        pictureId = picId;

        this.form = (byte) kind;
        // Kinds 12 to 15 set the rates. Any other kind keeps the previous hpRates.
        switch (this.form) {
            case 12:
                this.hpRates[0] = 5;
                this.hpRates[1] = 5;
                break;
            case 13:
                this.hpRates[0] = 2;
                this.hpRates[1] = 4;
                break;
            case 14:
                this.hpRates[0] = 4;
                this.hpRates[1] = 2;
                break;
            case 15:
                this.hpRates[0] = 4;
                this.hpRates[1] = 2;
                break;
            default:
                break;
        }

        // Kinds 12 to 15 map to patterns 0 to 3. The pattern picks the action-4 branch, the
        // PLAYER_OFFSETS pair and the getBodyRect table block.
        this.attackPattern = (byte) (this.form - 12);

        this.facing = (byte) facingDir;
        this.visible = true;
        this.life = life;
        this.dead = true;
        summoned = true;
        game.player.hasCompanion = true;
        // Action 2 is the only state in which checkEnemyCollide looks for targets.
        changeAction((byte) 2);
    }

    /**
     * energyTick runs 0 to 101 and wraps. +3 energy lands when it reaches 100 and again at the
     * wrap to 0, so from 0 energy and a fresh counter, 12 is reached on the 204th call.
     */
    public final void rechargeEnergy() {

        if (energyTick > 100) {
            energyTick = 0;
        } else {
            energyTick++;
        }
        if (energyTick % 100 == 0) {
            energy += 3;
            if (energy > this.maxEnergy) {
                energy = this.maxEnergy;
            }
        }

    }

    public final boolean isLock() {
        return false;
    }

    /**
     * Pattern 0 shows its effect only when energy is full. Patterns 1 to 3 always show it but
     * grant stats only when full. The bonus is the hero companion's restoreFactors, not this
     * sprite's, times this sprite's hpRates[0]. Any exception is printed with the last debug step
     * and swallowed.
     */
    public final void changeAction(byte newAction) {
        int debug = 0;
        try {
            setActionFrames(newAction, GameLoader.formActionAnims[this.form]);
            debug = 1;
            switch (newAction) {
                case 4:
                    debug = 2;

                    switch (this.attackPattern) {
                        case 0:
                            if (energy >= maxEnergy) {
                                hpEffectPending[0] = true;
                                Effects.spawn(this.x, this.y, 1, 18, 1, 0, game.player.facing, 28);
                                game.hero.addStat(0, GameConfig.restoreFactors[game.hero.ghost.form
                                        - 12] * hpRates[0]);
                                game.hero.addStat(1, GameConfig.restoreFactors[game.hero.ghost.form
                                        - 12] * hpRates[0]);

                                energy = 0;
                            }
                            debug = 4;
                            break;
                        case 1:
                            Effects.spawn(this.x, this.y, 1, 18, 2, 0, game.player.facing, 28);
                            if (energy >= maxEnergy) {
                                game.hero.addStat(0, GameConfig.restoreFactors[game.hero.ghost.form - 12] * hpRates[0]);
                                game.hero.addStat(1, GameConfig.restoreFactors[game.hero.ghost.form - 12] * hpRates[0]);
                                energy = 0;
                            }
                            break;
                        case 2:
                            Effects.spawn(this.x, this.y, 1, 18, 3, 0, game.player.facing, 28);
                            if (energy >= maxEnergy) {
                                game.hero.addStat(0, GameConfig.restoreFactors[game.hero.ghost.form
                                        - 12] * hpRates[0]);
                                game.hero.addStat(1, GameConfig.restoreFactors[game.hero.ghost.form
                                        - 12] * hpRates[0]);

                                energy = 0;
                            }
                            break;
                        case 3:
                            Effects.spawn(this.x, this.y, 1, 18, 4, 0, game.player.facing, 28);
                            debug = 10;
                            if (game.player.facing == 1) {
                                // The first argument depends on the player's facing. The bullet
                                // itself takes this sprite's facing.
                                Bullet.fire(35, 18, 10, x, y, 3, 1, game.bullets, 3, this.facing);
                            } else {
                                Bullet.fire(25, 18, 10, x, y, 3, 1, game.bullets, 3, this.facing);
                            }

                            if (energy >= maxEnergy) {
                                game.hero.addStat(0, GameConfig.restoreFactors[game.hero.ghost.form
                                        - 12] * hpRates[0]);
                                game.hero.addStat(1, GameConfig.restoreFactors[game.hero.ghost.form
                                        - 12] * hpRates[0]);
                                energy = 0;
                            }

                            debug = 11;
                            break;
                        default:
                            break;
                    }

                    break;
                default:
                    break;
            }

            // Runs after every action change, not only action 4: player stat 1 above its limit is
            // pulled back to the limit.
            if (game.player.stats[1].value < game.player.stats[1].max) {
                return;
            } else {
                game.player.stats[1].value = game.player.stats[1].max;
            }
        } catch (Exception ex) {
            System.out.println("changeACtion  ex===" + ex + " dbug ===" + debug);
        }

    }

    /**
     * kind and attackPattern are set first so setActionFrames and the pattern switch see the new
     * kind. init then calls changeAction(2), so the action passed here is replaced at once.
     * The sprite is placed 20 px behind the player's facing and 30 px above.
     */
    public final void summon(int kind, byte action) {
        this.form = (byte) kind;
        this.attackPattern = (byte) (this.form - 12);
        changeAction(action);
        init(game.player.x - (20 * (game.player.facing == 1 ? 1 : -1)), game.player.y - 30, 19, this.form, 1, 37);
    }

    /**
     * Each tick computes a candidate position from velocity, checks collisions there, commits it,
     * and then computes a new velocity. Velocity set in updateMovement therefore moves the sprite
     * on the next tick. An exception skips the remaining steps for this tick.
     */
    public final void update() {

        int debug = 0;
        try {
            debug = 1;
            updateActionFrame();
            debug = 2;
            updatePosition();
            debug = 3;
            commitPosition();
            debug = 4;
            updateMovement();
            debug = 5;
            advanceFrame();
            rechargeEnergy();
        } catch (Exception ex) {
            System.out.println("11111111111ex=  " + ex + " debug  =" + debug);
        }
    }

    public final void handleDie() {

    }

    private void commitPosition() {
        this.x = worldX;
        this.y = worldY;

    }

    /**
     * prevX and prevY keep the position from before this tick's move.
     */
    private void updatePosition() {

        worldX = x + velX;
        worldY = y + velY;

        prevX = x;
        prevY = y;
        checkEnemyCollide();

    }

    /**
     * Non-zero patterns attack only when the body rect at the candidate position hits an enemy.
     * Pattern 0 attacks without contact whenever player stat 0 is not at its limit and energy is
     * full.
     */
    private void checkEnemyCollide() {
        int debug = 0;
        try {
            if (actionState != 2) {
                return;
            }
            if (this.attackPattern != 0) {

                debug = 1;
                int[] weapon = getBodyRect(true);
                if (game.tryHitEnemy(weapon, attackPattern)) {
                    debug = 2;
                    changeAction((byte) 4);
                    debug = 3;
                    return;
                }
                return;

            } else {
                debug = 4;
            }
            debug = 55;
            if (this.attackPattern == 1) {
                return;
            }
            if (game.player.stats[0].value == game.player.stats[0].max) {
                return;
            }
            if (this.energy != this.maxEnergy) {
                return;
            }

            debug = 5;
            changeAction((byte) 4);
            debug = 6;


        } catch (Exception e) {
            System.out.println("checkWithEnemyCollide  ex" + e + "  debug == " + debug);
        }
    }

    /**
     * Past the last frame the tick wraps. Action 4 plays once and then returns to action 2.
     */
    private void updateActionFrame() {

        if (frameTick >= frameIndices.length) {
            frameTick = 0;

            switch (actionState) {

                case 4:

                    changeAction((byte) 2);

                    break;
                default:
                    break;
            }

        }

        frameIndex = frameIndices[frameTick];
    }

    /**
     * Returns {x, y, width, height}, using the candidate worldX and worldY when atCandidate is set.
     * Each pattern owns 8 table entries, one width/height pair per action: pattern 2, action 1
     * reads entries 18 and 19. The box sits above the anchor. When not in facing state 1 it is
     * mirrored: offset 5 and width 20 give x+5..x+25 one way and x-25..x-5 the other.
     */
    public final int[] getBodyRect(boolean atCandidate) {
        int extraTop = 0;
        int extraLeft = 0;
        // horizontal offset depends on which way the sprite faces
        int k = getFacing((byte) 0) == 1
                ? GameLoader.bodySizes[pictureId][(attackPattern << 3) + (actionState << 1)]
                : -(GameLoader.bodyOffsets[pictureId][(attackPattern << 3) + (actionState << 1)]
                        + GameLoader.bodySizes[pictureId][(attackPattern << 3) + (actionState << 1)]);

        return new int[]{(atCandidate ? worldX : x) + k + extraLeft,
                    (atCandidate ? worldY : y) - GameLoader.bodyOffsets[pictureId][(attackPattern << 3) + (actionState << 1) + 1] - extraTop,
                    GameLoader.bodyOffsets[pictureId][(attackPattern << 3) + (actionState << 1)],
                    GameLoader.bodyOffsets[pictureId][(attackPattern << 3) + (actionState << 1) + 1]};
    }

    public final void draw(Graphics g) {
        super.draw(g);
        if (GameCanvas.debugTiles) {
            int[] rect = getBodyRect(true);
            g.setColor(0xffff00);
            EffectsRenderer.resetClip(g);
            g.drawRect(rect[0] - game.cameraX, rect[1] - game.cameraY, rect[2], rect[3]);
        }
    }

    public final void onEvent(int event) {
    }

    /**
     * Action 0 leaves velocity unchanged. Action 1 keeps its own facing; other actions copy the
     * player's.
     */
    private void updateMovement() {

        if (actionState == 0) {
            return;
        }
        if (actionState != 1) {
            facing = game.player.facing;
        }

        // target position beside the player
        int hoverX = game.player.x - (game.player.facing == 1 ? PLAYER_OFFSETS[attackPattern << 1] : -PLAYER_OFFSETS[(attackPattern << 1) + 1]);
        int hoverY = game.player.y - 50;

        // Sets both the ground probe height and the band the sprite bobs within at the target.
        boxHeight = 10;

        // Steers toward the target until the body overlaps the probe there. The step is 3 px in
        // action 1 or within 54 by 30 px of the target, else 10 px.
        if (!Sprite.rectsOverlap(game.buildRect(hoverX, hoverY, 10, boxHeight), getBodyRect(true)) && hoverY != y) {
            int dir = EffectsRenderer.directionIndex(hoverX - x, hoverY - y);
            int step;
            if (actionState == 1) {
                step = 3;
            } else {
                if (Math.abs(hoverX - x) < 54 && Math.abs(hoverY - y) < 30) {
                    step = 3;

                } else {
                    step = 10;
                }
            }
            // (dir + 10) % 40 reads the same 40-entry table a quarter turn on. >> 6 divides by 64,
            // so an entry of 64 gives the full step; the shift floors negative products.
            velX = (step * GameLoader.cosTable[dir]) >> 6;
            velY = (step * GameLoader.cosTable[(dir + 10) % 40]) >> 6;
            return;
        }
        // At the target, a vertical speed of ±1 with no horizontal motion bobs y between hoverY and hoverY
        // + boxHeight.
        if (velY <= 0 && y <= hoverY) {
            velY = 1;
            velX = 0;
        }
        if (velY >= 0) {
            if (y >= hoverY + boxHeight) {
                velY = -1;
                velX = 0;
                return;
            }
            velY = 1;
            velX = 0;
        }
    }
}
