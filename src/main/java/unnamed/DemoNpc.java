/*
 * A scripted NPC actor built from one row of GameLoader.npcRows and driven by a command list from
 * GameLoader.actorScripts. The constructor loads its position, form and health and fetches the
 * first command. Each update advances the animation, calls tickScript in play scenes 4 and 16, and
 * writes a proposed move into worldX/worldY. That move becomes x/y only when screenMode is 9.
 * isDemoActionFinished tests the current command against prevX/prevY, and nextDemoAction loads the
 * following one, so callers alternate the two. While the player is in state 0 or 8, the NPC opens
 * dialogue or sets a shared reward flag according to its form, and draw adds a marker or name
 * label and a shadow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 演示/剧情中出现的NPC角色。
 */
public final class DemoNpc extends Actor {

    /**
     * Read by checkInteraction, where forms 7, 8, 9 and 11 need it before opening dialogue, and by
     * drawLabel, which shows a marker when it is true and a name label when it is false.
     */
    public boolean active = false;

    /**
     * Lowered by applyDamage. Reaching 0 or below switches to state 4.
     */
    public short health;

    /**
     * The Y value where a command-5 fall ends. nextDemoAction sets it from command[1].
     */
    public short stopY;

    /**
     * Static, so it is shared by every DemoNpc and stays set for as long as the class is loaded.
     */
    public static boolean rewardGiven = false;

    /**
     * Half-width of the airborne shadow. It is kept between frames so drawShadow can change it by
     * 1 per frame and clamp it. It starts at 0.
     */
    public int shadowHalfWidth;

    /**
     * Passed to computeJump when entering state 4. That state overwrites it with 2.
     */
    public int speed;

    public byte speedX;

    /*
     * 0,1: (x,y) <- npcRows[_][0,1]
     * 2: actionState <- npcRows[_][2]
     * 3: pictureId <- npcRows[_][3]
     * 4: sequenceId <- npcRows[_][4]
     * 5: facing <- npcRows[_][5]
     * 6: form <- npcRows[_][6]
     * 7: speedX <- npcRows[_][7]
     * 8: health <- npcRows[_][8]
     */
    public DemoNpc(int index) {
        // Each npcRows row is read column by column. The byte casts keep only the low 8 bits, so
        // a stored value above 127 wraps negative, and that includes health.
        short[] map = GameLoader.npcRows[index];
        x = map[0];
        y = map[1];
        actionState = (byte) map[2];
        pictureId = map[3];
        sequenceId = (byte) map[4];
        facing = (byte) map[5];
        form = (byte) map[6];
        speedX = (byte) map[7];
        health = (byte) map[8];
        // Starting at -1 means the increment in nextDemoAction makes the first command index 0.
        scriptIndex = -1;
        // In game state 13 the NPC is created hidden. Only a command 6 in the script shows it
        // again.
        if (GameCanvas.gameState == 13) {
            visible = false;
        }

        // dead set to true means the NPC is live. update does nothing once it is false.
        dead = true;
        // Zeroes velocity and loads the idle frames for this form before the script begins.
        setState((byte) 0);
        // Loads the first scripted action so isDemoActionFinished has a command from the first frame.
        nextDemoAction();
    }

    public final void update() {

        // Once state 4 has finished and cleared dead, the NPC stops animating, moving and running
        // its script.
        if (!dead) return;

        // This runs when the animation has played through. Hurt (2) and state 3 return to idle,
        // and state 4 ends the NPC by clearing dead.
        if (frameTick >= frameIndices.length) {
            // Resetting the tick loops the animation. On this frame frameIndex keeps its last
            // value.
            frameTick = 0;
            switch (actionState) {
                case 2:
                    setState((byte) 0);
                    break;
                case 3:
                    setState((byte) 0);
                    break;

                case 4:
                    dead = false;
                    break;
            }
        } else {
            frameIndex = frameIndices[frameTick];
        }// end: else


            if (Sprite.game.playScene == 4) {
                tickScript();
            } else if (Sprite.game.playScene == 16)
                tickScript();

        // Stores the proposed move in worldX/worldY and the current spot in prevX/prevY. The
        // prevX/prevY values are what isDemoActionFinished compares against targets.
        proposeMove();

        syncPosition();

        // The tick advances after the move, so the end-of-animation check above sees the new value
        // on the next frame.
        frameTick++;
    }

    /**
     * Sets velocity by state, then loads that state's frames. States 0, 2, 3 and 8 stand still.
     * State 1 walks with velX 8, which command 1 then replaces with speedFor. State 4 jumps back
     * with computeJump(2, 40). State 5 uses the same (-5, 8) fall velocity as command 5. Any other
     * state keeps its current velocity and only changes frames.
     */
    public final void setState(byte state) {
        switch (state) {
            case 0:
                velY = 0;
                velX = 0;
                break;
            case 1:
                velX = 8;
                velY = 0;
                break;
            case 2:
                velY = 0;
                velX = 0;
                break;

            case 3:
                velY = 0;
                velX = 0;
                break;

            case 4:
                // speed is overwritten here, so a value stored with setSpeed is lost once the NPC
                // enters state 4.
                speed = 2;
                velX = -speedFor(4);
                velY = computeJump(speed, 40);
                break;

            case 5:
                System.out.println(" 1111111111111111111");
                velX = -5;
                velY = 8;
                break;

            case 8:
                velY = 0;
                velX = 0;
                break;

        }

        // The frames come from this form's row of the action table.
        setActionFrames(state, GameLoader.formActionAnims[form]);
    }


    /**
     * step records how far the method got, for the error print.
     */
    private void proposeMove() {
        int step = 0;
        try {
            worldX = x + velX;
            worldY = y + velY;
            prevX = x;
            prevY = y;
            step = 1;
            // In game state 2 the move is still proposed, but player interaction is skipped.
            if (GameCanvas.gameState == 2) return;
            checkInteraction();
        } catch (Exception er) {
            System.out.println("checkOthers " +
                    "ERROR=  " + er + "debug=  " + step);
        }
    }

    // 玩家处于状态0或8时，检测与该NPC的交互
    public final void checkInteraction() {
        // Any other player state skips every form case, including the reward forms.
        if (Sprite.game.player.actionState != 0
                && Sprite.game.player.actionState != 8) return;


        switch (form) {

            case 6:
                // rewardGiven is static, so one form 6 or form 10 NPC sets it for every instance.
                if (!rewardGiven) rewardGiven = true;
                break;

            case 7:
                // Kinds 7, 8 and 9 open scene 3 on an item counted from the end of dialogLines: the
                // last, third-last and fourth-last. This needs the NPC to be active and pressedKey
                // to be 16.
                if (active && GameCanvas.pressedKey == 16) {

                    int index = GameCanvas.dialogLines.length - 1;
                    Sprite.game.changeScene((byte) 3);
                    Sprite.game.startDialogLine(index);
                    // Opening dialogue also puts the player back into action 0.
                    Sprite.game.player.setAction((byte) 0);

                }
                break;

            case 8:
                if (active && GameCanvas.pressedKey == 16) {
                    int index = GameCanvas.dialogLines.length - 3;
                    Sprite.game.changeScene((byte) 3);
                    Sprite.game.startDialogLine(index);
                    Sprite.game.player.setAction((byte) 0);
                }
                break;

            case 9:
                if (active && GameCanvas.pressedKey == 16) {
                    int index = GameCanvas.dialogLines.length - 4;
                    Sprite.game.changeScene((byte) 3);
                    Sprite.game.startDialogLine(index);
                    Sprite.game.player.setAction((byte) 0);
                }
                break;


            case 10:
                if (!rewardGiven) rewardGiven = true;
                break;

            case 11:
                if (active && GameCanvas.pressedKey == 16) {
                    int index = 0;
                    // slotStates[1] equal to 1 selects item 162. Any other value selects 163.
                    if (GameCanvas.slotStates[1] != 1)
                        index = 163;
                    else index = 162;

                    Sprite.game.changeScene((byte) 3);
                    Sprite.game.startDialogLine(index);
                    Sprite.game.player.setAction((byte) 0);
                }

        }// switch

    }


    /**
     * Widens the body rectangle by 10 on each side and by 10 in height, keeping the same top. For
     * example, body {100, 50, 30, 40} gives {90, 50, 50, 50}.
     */
    public final int[] getBounds() {
        int[] bodyRect = null;
        bodyRect = getBodyRect(false);
        int[] bounds = {
                bodyRect[0] - 10,//x
                bodyRect[1],//y
                bodyRect[2] + 20,//width
                bodyRect[3] + 10//height
        };

        return bounds;
    }

    public final void setAppearance(int appearance) {
        // Sets the game's talkingNpcForm and this NPC's form together.
        Sprite.game.talkingNpcForm = form = (byte) appearance;
    }

    /**
     * In any screen mode other than 9, x and y stay unchanged, so prevX equals x on the next check
     * in isDemoActionFinished.
     */
    private void syncPosition() {
        if (Sprite.game.screenMode != 9) return;

        x = worldX;
        y = worldY;
    }

    @Override
    public final void draw(Graphics g) {

        // number records the drawing stage, for the error print.
        int number = 0;

        try {
            number = 1;
            if (visible) {
                number = 2;
                super.draw(g);
                number = 3;
                drawLabel(g);
            }

        } catch (Exception drawError) {
            System.out.println("draw " +

                    "npc " + "error " + drawError + ",debug " + number);

        }

        // The shadow is drawn after the sprite and label, and outside the try block. Only forms 7
        // and 11 get one, and only in game state 0.
        if (GameCanvas.gameState == 0) {
            if (form == 7 ||
                    form == 11) {
                drawShadow(g, 20, 0);
            }
        }


    }

    public final void drawShadow(Graphics g, int shadowSpan, int shadowShift) {
        // Resets the clip before drawing, so the shadow is not cut by a clip left from an earlier
        // draw.
        EffectsRenderer.resetClip(g);

            g.setColor(0);
            // While y is negative the shadow width changes by 1 per frame. It grows while velY is
            // positive, up to shadowSpan/2, and otherwise shrinks, down to 10. With the 20 passed from
            // draw, both bounds are 10, so it stays at 10.
            if (y < 0) {
                if (velY > 0) {

                    if ((shadowHalfWidth += 1) > (shadowSpan >> 1))
                        shadowHalfWidth = (shadowSpan >> 1);

                } else {

                    if ((shadowHalfWidth -= 1) < 10)
                        shadowHalfWidth = 10;
                }

                // The airborne ellipse is 4 high and 2 × shadowHalfWidth wide, centred on x. For
                // example, x 100, cameraX 20 and half-width 10 give left edge 70 and width 20.
                g.fillArc(x - Sprite.game.cameraX - shadowHalfWidth - shadowShift,
                        y - 3 - Sprite.game.cameraY - shadowShift // Y
                        , shadowHalfWidth * 2, 4, 0, 360);

            } else {
                // On the ground the shadow is a fixed ellipse, shadowSpan wide and 6 high, centred on x.
                g.fillArc(x - shadowSpan / 2 - Sprite.game.cameraX - shadowShift,
                        y - 3 - Sprite.game.cameraY + shadowShift,
                        shadowSpan, 6, 0, 360);

            }
    }


    public final void drawLabel(Graphics g) {

        // Labels and markers are drawn only in game state 0.
        if (GameCanvas.gameState != 0) return;

        EffectsRenderer.resetClip(g);
        int[] bodyRect = getBodyRect(false);

        if (active) {

            if (form != 6 &&
                    form != 10) {
                // anim is always 7, so every conditional below resolves to 29. The source region
                // is then 29 × frame across, 29 wide and 29 high; frame 2 gives source x 58.
                // Anchor 20 is TOP|LEFT in MIDP Graphics. The marker sits 20 above the body
                // height, moved by a second bob value.
                int anim = 7, trans = 0, frame = EffectsRenderer.nextBodyFrame(7, 7);
                g.drawRegion(Sprite.game.monsterImages[66],
                        (anim == 0) ? (24 * frame) :
                                ((anim == 1) ? (19 * frame) :
                                        ((anim == 2) ? (26 * frame) :
                                                ((anim == 3) ? (29 * frame) :
                                                        ((anim == 4) ? (25 * frame) : (29 * frame))))),
                        0, (anim == 1)
                                ? 19 : ((anim == 2)
                                ? 26 : ((anim == 3)
                                ? 29 : ((anim == 4)
                                ? 25 : 29))),

                        (anim == 0) ? 24
                                : ((anim == 1) ? 19
                                : (
                                (anim == 2) ? 26
                                        : ((anim == 3) ? 29 : ((anim == 4) ? 25 : 29))))
                        , trans, x - Sprite.game.cameraX - bodyRect[2] / 2 + 1 + 0,
                        y - Sprite.game.cameraY - bodyRect[3] - 20 +
                                EffectsRenderer.nextBodyFrame(6, 6), 20);
            }
        }

        // Inactive NPCs show a name label instead. Each form bobs with a different frame counter.
        if (!active) {

            // All four counters are queried each frame, whatever the form, and each label uses
            // only its own.
            int bobForm7 = EffectsRenderer.nextBodyFrame(6, 6);
            int bobForm9 = EffectsRenderer.nextBodyFrame(7, 15);
            int bobForm11 = EffectsRenderer.nextBodyFrame(8, 16);
            int bobForm8 = EffectsRenderer.nextBodyFrame(9, 17);

            g.setColor(0xff0000);
            EffectsRenderer.resetClip(g);

            switch (form) {

                case 7:
                    // Each name sits 70 above y, with a horizontal offset per form, and is drawn
                    // through GameCanvas.drawHeavyOutlinedText with its two colours.
                    GameCanvas.drawHeavyOutlinedText(g,
                            "游戏师",
                            x - Sprite.game.cameraX - 23,
                            y - Sprite.game.cameraY - 70 +
                                    bobForm7, 20, 0x6006f9, 0xffffff);
                    break;

                case 8:
                    GameCanvas.drawHeavyOutlinedText(g,
                            "衫布川",
                            x - Sprite.game.cameraX - 13,
                            y - Sprite.game.cameraY - 70 + bobForm8
                            , 20, 0x6006f9, 0xffffff);
                    break;

                case 9:
                    GameCanvas.drawHeavyOutlinedText(g,
                            "刀步快",
                            x - Sprite.game.cameraX - 22,
                            y - Sprite.game.cameraY - 70 +
                                    bobForm9
                            , 20, 0x6006f9, 0xffffff);
                    break;

                case 11:
                    GameCanvas.drawHeavyOutlinedText(g,
                            "师傅",
                            x - Sprite.game.cameraX - 13,
                            y - Sprite.game.cameraY - 70 +
                                    bobForm11
                            , 20, 0x6006f9, 0xffffff);
                    break;
            }// end: switch


        }// end: if

    }


    /**
     * Delegates to applyDamage.
     */
    public final void damage(int healthPower) {
        applyDamage(healthPower);
    }

    private void applyDamage(int healthPower) {
        // Every hit first enters state 3. When health reaches 0 or below, state 4 follows, and
        // update clears dead once that animation finishes.
        setState((byte) 3);

        // Health is a short, and the compound subtraction narrows the result. Health 5 hit by 8
        // gives -3, so state 4 replaces the state 3 just set.
        if ((health -= healthPower) <= 0)
            setState((byte) 4);

    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final int getSpeed() {
        return speed;
    }

    // 执行当前演示动作，完成时返回true
    public final boolean isDemoActionFinished() {
        // i becomes 1 when the current command is complete, and the method returns true only then.
        int i = 0;
        switch (command[0]) {


            case 100:
                // waitCounter starts at 1 in nextDemoAction, so a waitLimit of 0 finishes on the
                // first check.
                if (waitCounter > waitLimit)
                    return true;
                break;

            case 1: {
                int destX = command[1];
                if (x == destX) {
                    setState((byte) 0);
                    i = 1;
                } else {

                    // Faces toward the target: facing 1 when the target is to the right, 0 when it
                    // is to the left.
                    if ((prevX < destX) && getFacing((byte) 0) != 1) {
                        setFacing((byte) 0, (byte) 1);
                    } else if (prevX > destX && getFacing((byte) 0) != 0) {
                        setFacing((byte) 0, (byte) 0);
                    }

                    velX = speedFor(velX);
                    // Only an idle NPC starts the walk state. Otherwise the current state is kept.
                    if (actionState == 0) {
                        setState((byte) 1);
                    }
                }
                // A product below zero means prevX and x are on opposite sides of destX, so the
                // step overshot, and x snaps to the target. For example, prevX 96, x 104 and destX
                // 100 give -4 × 4 = -16.
                if (i == 0
                        && (prevX - destX) * (x - destX) < 0) {
                    x = command[1];
                    setState((byte) 0);
                    i = 1;
                }
                break;
            }


            case 5: {
                // In game state 2 the fall ends when the next step would reach stopY. Otherwise it
                // ends once prevY has reached stopY, and until then y is held at 63 below the
                // first map trap's Y.
                if (GameCanvas.gameState == 2) {
                    if (prevY + velY >= stopY) {

                        // Landing snaps y to command[1], the same value nextDemoAction stored in
                        // stopY.
                        worldY = command[1];
                        y = worldY;
                        setState((byte) 0);
                        i = 1;
                    }
                } else {
                    if (prevY >= stopY) {
                        worldY = command[1];
                        y = worldY;
                        setState((byte) 0);
                        i = 1;
                    } else {

                        worldY = prevY = y = 63 + Sprite.game.mapTraps[0].getY();
                    }
                }
                break;
            }

            case 7: {
                int destX = command[1];
                int destY = command[2];
                // A -1 on an axis means that axis is ignored. Both -1 switches to state 8 at once.
                if (destX == -1 && destY == -1) {
                    setState((byte) 8);
                    i = 1;
                } else if (destX == -1) {

                    velY = (prevY > destY) ? -5 : 5;

                    // Arrival tolerance is 5, the step size. For example, prevY 103 with destY 100
                    // is arrived.
                    if (Math.abs(prevY - destY) <= 5) {
                        setState((byte) 8);
                        i = 1;
                    }

                } else if (destY == -1) {

                    if ((prevX < destX) && getFacing((byte) 0) != 1) {
                        setFacing((byte) 0, (byte) 1);
                    } else if (prevX > destX && getFacing((byte) 0) != 0) {
                        setFacing((byte) 0, (byte) 0);
                    }
                    velX = speedFor(5);
                    if (Math.abs(prevX - destX) <= 5) {
                        setState((byte) 8);
                        i = 1;
                    }
                } else {

                    velY = (prevY > destY) ? -5 : 5;

                    // This branch sets facing directly: 0 when moving right or already level with
                    // destX, 1 when moving left.
                    if (prevX <= destX) {

                        facing = 0;
                        velX = 5;
                    } else {

                        facing = 1;
                        velX = -5;
                    }
                    boolean arrivedY = false;
                    boolean arrivedX = false;
                    if (Math.abs(prevY - destY) <= 5) {
                        arrivedY = true;
                        velY = 0;
                    }
                    if (Math.abs(prevX - destX) <= 5) {
                        arrivedX = true;
                        velX = 0;
                    }
                    // Each axis stops on its own, and the command ends only when both are within
                    // 5.
                    if (arrivedY && arrivedX) {

                        setState((byte) 8);
                        i = 1;
                    }
                }
                break;
            }

            default:
                // Negative dialogue codes finish at once. Any other state finishes on the last
                // frame of its animation.
                if (command[0] < 0) {
                    i = 1;
                } else if (frameTick >= frameIndices.length - 1) {
                    i = 1;
                }
                break;
        }// end: switch


        return i != 0;
    }

    public final void nextDemoAction() {

        // A sequenceId of -1 means no script, so nothing is loaded.
        if (sequenceId == -1) return;

        try {
            scriptIndex++;
            // Past the last command, the index returns to -1 so the sequence restarts. In game
            // states 6, 10 and 26, sequences 7, 14 and 17 are switched off instead.
            if (scriptIndex >= GameLoader.actorScripts[sequenceId].length) {
                scriptIndex = -1;
                switch (GameCanvas.gameState) {

                    case 6:
                    case 10:
                    case 26:
                        switch (sequenceId) {

                            case 7:
                            case 14:
                            case 17:
                                sequenceId = -1;
                                break;
                        }
                        break;
                }// switch
            } else {
                command = GameLoader.actorScripts[sequenceId][scriptIndex];
                switch (command[0]) {
                    case 5:
                        // Action 5 starts a fall toward stopY. isDemoActionFinished then snaps y to the same
                        // value when the fall ends.
                        stopY = command[1];
                        velX = -5;
                        velY = 8;

                        break;

                    case 101:
                        // Action 101 only sets the facing, from the value in command[1].
                        setFacing((byte) 0, (byte) command[1]);
                        return;

                    case 6:
                        // Any nonzero argument shows the NPC, and zero hides it.
                        visible = command[1] != 0;
                        break;

                    case 100:
                        // The count starts at 1 and the limit comes from the script.
                        // isDemoActionFinished compares the two.
                        waitCounter = 1;
                        waitLimit = command[1];
                        break;

                    default:
                        if (command[0] >= 0) {
                            // Other non-negative codes are state numbers.
                            setState((byte) command[0]);
                            break;
                        }

                        // A negative code -n selects item n-1 in scene 5, with portraitSide from the
                        // next value. For example, -3 selects item 2.
                        int id = Math.abs(command[0]) - 1;
                        Sprite.game.portraitSide = (byte) command[1];
                        Sprite.game.changeScene((byte) 5);
                        Sprite.game.startDialogLine(id);
                }// switch

            }
        } catch (Exception scriptError) {
            // Any exception, such as a sequenceId outside actorScripts, is printed and swallowed,
            // and the current command is kept.
            System.out.println("nextDemoAction error = " + scriptError);
        }

    }

    /**
     * Does nothing for this NPC.
     */
    public final void onIdle(int index) {
    }

}
