/*
 * Draws the in-game overlays and pop-up panels of a canvas laid out for a fixed 240x320 screen,
 * converting world positions to screen positions by subtracting cameraX and cameraY. drawPanel is
 * the entry point for pop-ups: drawPanelFrame first draws the game scene and the panel border,
 * which widens from the centre each frame, and then gameState2 and armState choose the content
 * drawn on top (equipment, skill, armament, title menu or a timed message from drawState). Several
 * counters live in fields and carry over between frames, so each call moves an animation one step.
 * animTimer2 and commandIndex record how far the panel has opened, and other drawing waits until
 * it is fully open. effectTimer and expCount are shared by the timed messages. Almost every step
 * resets or sets the clip, because an earlier step may have left a narrower one.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Starts at 4, so drawPanel with gameState2 0 shows the title banner until armState is
     * changed.
     */
    private byte armState = 4;
    public static int frameCounter = 0;
    public int[] skillProgress = new int[6];
    /**
     * Rows are indexed by skill. Column 1 is the level: it is shown as a number, gates the "not
     * open" text, and divides the progress bar width.
     */
    public static byte[][] skillLevels;
    /**
     * Accumulates the panel's opening half-width in steps of 8, and stops once it is within 8 of
     * the border image width. Nothing here resets it, so the opening plays only while it is below
     * that limit.
     */
    private int animTimer2;
    public int animTick;
    public int cameraX;
    public int cameraY;
    public int viewOffset;
    public int attackState;
    public int menuCursor;
    public int stateTimer;
    public int menuFadeOutHeight = 15;
    public boolean menuFadeOut;
    public int scrollX = 0;
    private short currentItemId;
    public short scrollCodeY = -1;
    public short hoverIndex = -1;
    public static short focusX;
    public static short focusY;
    public static short frameC;
    public short screenWidth;
    public short screenHeight;
    public short[] posX;
    public short[] posY;
    public short[] sizeW;
    public short[] sizeH;
    public short[] kinds;
    public String dialogText = null;
    private byte gameState2;
    public static byte gameState;
    public byte armIndex;
    public byte armFrame;
    public boolean isMenuOpen = false;
    private static Font font;
    public Character player;
    public PlayerActor hero;
    public Monster[] effectList2;
    public SlotScreen slotScreen;
    public UpgradeScene currentMenu;
    public Image[] bgImages = new Image[2];
    public Image[] monsterImages = new Image[122];
    public Image[] effectImages = new Image[16];
    public Image[] armImages = new Image[18];
    /**
     * Read with fixed indices 0 to 2 for the staged prompts and 4 + difficulty2 for the result
     * notice, so the array must be long enough to cover those.
     */
    public static final String[] dialogTexts;
    private boolean dialogDone = false;
    public int itemCursor = 0;
    public boolean fireHeld = false;
    public static boolean hpFull;
    public static boolean mpFull;
    public int effectFrame;
    /**
     * Static index into dirDx, cycled by drawState case 0, which gives the marker above the player
     * a vertical bob.
     */
    public static int frameSkip;
    public static final byte[] dirDx;
    public static final byte[] dirDy;
    /**
     * Shared by drawState cases 4 and 9: both raise their floating text by this many pixels and
     * clear it when it reaches 50. Only one of the two messages should run at a time.
     */
    public static int effectTimer;
    /**
     * Shared blink counter: its parity switches the floating text between red and white each
     * frame. It is reset when a timed message ends.
     */
    public static int expCount;
    public static byte[] progress;
    public byte difficulty2;
    public String[] eventTexts;
    /**
     * Combo value seen on the previous frame. drawLinkAttack compares against it to count frames
     * in which the combo did not grow.
     */
    private int lastLinkState;
    private int idleTicks;
    private byte tutorialCount2;
    /**
     * Combo count drawn at the top of the screen. Zero hides the display, and drawLinkAttack sets
     * it back to zero after 15 frames without change.
     */
    public int linkState;
    public Effect[] effects3;
    /**
     * Each row, indexed by itemCursor, holds eight screen coordinates: the up arrow image, its
     * small glyph, the down arrow image and its glyph, as x,y pairs in that order.
     */
    public short[][] skillOudoorId;
    public int animFrame2;
    public String[][] skillNames;
    public String[][] armamentNames;
    public PlayerActor hudSprite;
    public String[] buttonLabels;
    /**
     * Current half-width of the opening panel, copied from the animation step. drawTitleBanner and
     * drawAnimatedPanel draw content only when it has reached the full border width.
     */
    private int commandIndex;
    public boolean inZone;

    /**
     * Draws the transient message chosen by i, usually GameLoader.stringsD through drawPanel. Each
     * case draws only while its own flag or condition holds, and returns early once it has drawn.
     */
    private void drawState(Graphics g, int i) {
        switch (i) {
            case 0:
                if (inZone) {
                    EffectsRenderer.resetClip(g);
                    // Post-increment wrap: with four dirDx entries, frameSkip goes 1, 2, 3, then 3
                    // >= 3 sends it to 4 and back to 0. Every index used stays in range.
                    if (frameSkip++ >= dirDx.length - 1) {
                        frameSkip = 0;
                    }
                    // Source x is dirDy[effectFrame] * 29, so dirDy entries act as frame numbers
                    // in a strip of 29x29 frames. The marker sits 70px above the player, minus the
                    // bob offset.
                    g.drawRegion(monsterImages[66], dirDy[effectFrame] * 29, 0, 29, 29, Sprite.TRANS_NONE,
                            player.x - cameraX - 15, player.y - cameraY - 70 + dirDx[frameSkip],
                            Graphics.TOP | Graphics.LEFT);
                    // Cycles effectFrame 0, 1, 2, 3, 0, so dirDy needs at least four entries.
                    effectFrame = effectFrame > 2 ? 0 : effectFrame + 1;
                    return;
                }
                break;
            case 2:
                // Staged tutorial prompts, shown only in state 0 with arm 0. Each prompt depends
                // on how far the progress entries have advanced, so several prompts could overlap
                // in one frame if more than one condition holds.
                if (gameState == 0 && armIndex == 0) {
                    if (UpgradeScene.tableBytes[1] == 1 && progress[0] == 0) {
                        EffectsRenderer.resetClip(g);
                        g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - 40 - 78, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0xffffff);
                        g.drawString(dialogTexts[0], screenWidth / 2, screenHeight / 2 + 8 - 40 - 78, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (progress[0] == 2 && progress[1] != 2) {
                        EffectsRenderer.resetClip(g);
                        g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - 40 - 78, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0xffffff);
                        g.drawString(dialogTexts[1], screenWidth / 2, screenHeight / 2 + 8 - 40 - 78, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (progress[1] == 2 && progress[2] == 0) {
                        EffectsRenderer.resetClip(g);
                        g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - 40 - 78, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0xffffff);
                        g.drawString(dialogTexts[2], screenWidth / 2, screenHeight / 2 + 8 - 40 - 78, Graphics.TOP | Graphics.HCENTER);
                        // Only the third prompt returns at once. The first two fall through to the
                        // later checks.
                        return;
                    }
                }
                break;
            case 4:
                if (PlayerActor.unlockedAbility) {
                    EffectsRenderer.resetClip(g);
                    // Colour switches each frame by the parity of expCount, for example frame 0
                    // red, frame 1 white.
                    if (expCount++ % 2 == 0) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    // The text rises one pixel per frame. After effectTimer has counted from 0 to
                    // 50, that is 51 frames, the flag and both counters are cleared.
                    g.drawString("获得免费游戏入场卷", player.x - 50 - cameraX, player.y - 60 - effectTimer - cameraY, Graphics.TOP | Graphics.LEFT);
                    if (effectTimer >= 50) {
                        PlayerActor.unlockedAbility = false;
                        expCount = 0;
                        effectTimer = 0;
                        return;
                    }
                    effectTimer++;
                    return;
                }
                break;
            case 5:
                // Needs both the player flag and isDebugMode to be true. It draws the same banner
                // layout as the prompts, 40px above the vertical centre.
                if (PlayerActor.dirtyFlag && isDebugMode()) {
                    EffectsRenderer.resetClip(g);
                    g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - 40, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(0xffffff);
                    g.drawString("请进入传送阵返回主城", getWidth() / 2, getHeight() / 2 - 40 + 7, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                break;
            case 7:
                return;
            case 9:
                // Same rising, blinking text as case 4, plus a centred banner. Both texts are
                // picked by difficulty2, so eventTexts and dialogTexts[4 + difficulty2] must exist
                // for every value it takes.
                if (PlayerActor.tutorialCompleted) {
                    EffectsRenderer.resetClip(g);
                    if (expCount++ % 2 == 0) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    g.drawString(eventTexts[difficulty2], player.x - 50 - cameraX, player.y - 60 - effectTimer - cameraY, Graphics.TOP | Graphics.LEFT);
                    EffectsRenderer.resetClip(g);
                    g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - 40, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(0xffffff);
                    g.drawString(dialogTexts[4 + difficulty2], screenWidth / 2, screenHeight / 2 + 8 - 40, Graphics.TOP | Graphics.HCENTER);
                    if (effectTimer >= 50) {
                        PlayerActor.tutorialCompleted = false;
                        expCount = 0;
                        effectTimer = 0;
                        return;
                    }
                    // Rises two pixels per frame, so this message ends after about 26 frames
                    // instead of 51.
                    effectTimer += 2;
                }
                break;
            default:
                break;
        }
    }

    private void drawLeftPanel(Graphics g) {
        if (hero.ghost.visible)
            hero.ghost.draw(g);
    }

    private void drawRightPanel(Graphics g) {
        if (hero.mirror.visible)
            hero.mirror.draw(g);
    }

    /**
     * Each row of GameLoader.cellMapK is read as x, y, width and height in world coordinates,
     * drawn red and moved by the camera. A null map draws nothing.
     */
    public final void drawCollisionBoxes(Graphics g) {
        EffectsRenderer.resetClip(g);
        g.setColor(0xff0000);
        if (GameLoader.cellMapK != null) {
            for (int i = 0; i < GameLoader.cellMapK.length; i++) {
                g.drawRect(GameLoader.cellMapK[i][0] - cameraX, GameLoader.cellMapK[i][1] - cameraY,
                        GameLoader.cellMapK[i][2], GameLoader.cellMapK[i][3]);
            }
        }
        EffectsRenderer.resetClip(g);
    }

    /**
     * Draws only entries whose dead flag is set and whose hit box overlaps the player's box. Any
     * exception, such as a null entry, is logged and stops the loop for the rest of this frame.
     */
    private void drawHarmSprites(Graphics g) {
        if (effectList2 == null)
            return;

        try {
            for (int i = 0; i < effectList2.length; i++) {
                if (effectList2[i].dead && rectsOverlap(effectList2[i].getHitBox(), getPlayerBox())) {
                    effectList2[i].draw(g);
                }
            }
        } catch (Exception ex) {
            System.out.println(" ex = " + ex + " bug = " + -1 + "  harmCut.length = " + effectList2.length);
        }
    }

    /**
     * bug records how far the method got, so the catch log can show which step threw.
     */
    private void drawLinkAttack(Graphics g) {
        int bug = 0;
        try {
            if (linkState != 0) {
                // Full-screen clip, because earlier drawing may have left a narrow one.
                g.setClip(0, 0, 240, 320);
                bug = 1;
                // blink sequence for the combo marker
                byte[] biblereferences = new byte[] {
                        12,
                        12,
                        14,
                        14,
                        14,
                        12,
                        12
                };
                // For the first seven unchanged frames the marker blinks, following the table in
                // frame order. After that it stays on armImages[12].
                if (idleTicks < biblereferences.length) {
                    bug = 2;
                    byte frame;
                    // tutorialCount2 steps 0 to 6. At 7 it picks entry 0 and resets to 0, so entry
                    // 0 is shown twice in a row when the table wraps.
                    if (tutorialCount2 < biblereferences.length) {
                        frame = tutorialCount2++;
                    } else {
                        frame = 0;
                        tutorialCount2 = 0;
                    }

                    // An entry of 12 shows armImages[12] next to the number. Any other entry shows
                    // armImages[14]. The number is drawn the same way either way, with
                    // armImages[13] digits 16x16 centred at x 150.
                    if (biblereferences[frame] == 12) {
                        bug = 3;
                        EffectsRenderer.drawNumber(g, armImages[13], 150, 65, 16, 16, linkState,
                                Graphics.TOP | Graphics.HCENTER);
                        bug = 4;
                        g.drawImage(armImages[12], 170 + 3, 59, Graphics.TOP | Graphics.LEFT);
                    } else {
                        bug = 5;
                        EffectsRenderer.drawNumber(g, armImages[13], 150, 65, 16, 16, linkState,
                                Graphics.TOP | Graphics.HCENTER);
                        bug = 6;
                        g.drawImage(armImages[14], 170 + 3, 59, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    bug = 7;
                    EffectsRenderer.drawNumber(g, armImages[13], 150, 65, 16, 16, linkState,
                            Graphics.TOP | Graphics.HCENTER);
                    bug = 8;
                    g.drawImage(armImages[12], 170 + 3, 59, Graphics.TOP | Graphics.LEFT);
                }

                // While a menu is open, the idle count is frozen and lastLinkState is not updated,
                // so the combo never times out behind a menu.
                if (isMenuOpen) {
                    return;
                }
                if (lastLinkState == linkState) {
                    bug = 9;
                    idleTicks++;
                    // After 15 frames without a change, the combo is cleared. findFreeEffectSlot
                    // is called at this point, but its result is not used here.
                    if (idleTicks >= 15) {
                        findFreeEffectSlot();
                        bug = 10;
                        bug = 11;
                        idleTicks = 0;
                        linkState = 0;
                    }
                } else {
                    idleTicks = 0;
                }
            }
            lastLinkState = linkState;
        } catch (Exception ex) {
            System.out.println("    drawLinkAttack  er =" + ex + "        ,  debug  = " + bug);
        }
    }

    /**
     * 寻找空位，或创建新的位置;没有可用位置时返回-1.
     * @return int
     */
    public final int findFreeEffectSlot() {
        // Scans in order. A null slot is filled with a new Effect and returned. Otherwise the
        // first slot whose effect does not have dead set is returned. For example, with slots
        // [non-null dead, null], it returns 1 after creating the Effect.
        for (int i = 0; i < effects3.length; i++) {
            if (effects3[i] == null) {
                effects3[i] = new Effect();
                return i;
            }
            if (!effects3[i].dead) return i;
        }
        return -1; //-1为不可预缓存位置;
    }

    private void drawTitleBanner(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Waits until the opening panel reaches the full width of effectImages[0], so the menu
        // does not draw inside a half-open frame.
        if (commandIndex >= effectImages[0].getWidth()) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(effectImages[2], 120, 128, Graphics.TOP | Graphics.HCENTER);
            // Rows are 26px apart, so the highlight and the cursor frame follow menuCursor.
            // effectImages[3] holds four rows, one per cursor position, each a quarter of its
            // height.
            g.drawImage(effectImages[4], 120, 128 + 26 * menuCursor, Graphics.TOP | Graphics.HCENTER);
            EffectsRenderer.drawFrameRegion(g, 0,
                    effectImages[3].getHeight() / 4 * menuCursor, effectImages[3].getWidth(), effectImages[3].getHeight() / 4,
                    (240 - effectImages[3].getWidth()) / 2, 130 + 26 * menuCursor, 0, effectImages[3]);
        }
    }

    /**
     * Skill page for the skill under itemCursor. bug numbers the steps so the catch log shows
     * which draw failed.
     */
    private void drawGameSkill(Graphics g) {
        int bug = 0;
        try {
            g.setClip(0, 0, 240, 320);
            currentMenu.drawMenuImg(g, 4, 0, 72, 132, Graphics.TOP | Graphics.LEFT);
            bug = 1;
            g.drawImage(effectImages[7], 120, 196, Graphics.TOP | Graphics.HCENTER);
            EffectsRenderer.drawFrameRegion(g, 0, 78, 45, 15, 119, 204, 1, effectImages[1]);

            bug = 2;
            currentMenu.drawMenuImg(g, 5, 0, 74, 204, Graphics.TOP | Graphics.LEFT);
            currentMenu.drawMenuImg(g, 6, 0, 110, 214, Graphics.TOP | Graphics.LEFT);
            bug = 3;
            // Extra overlay shown only while fire is held.
            if (fireHeld) {
                currentMenu.drawMenuImg(g, 7, 0, 110, 214, Graphics.TOP | Graphics.LEFT);
                bug = 4;
            }

            // Counts up to 30 and stays there. It is not read in this method.
            if (animFrame2 < 30) {
                animFrame2++;
            }
            // arrow bob offset, cycles 0..12
            int b;
            // animTick runs 0 to 12 and then resets. b = animTick / 4 gives
            // 0,0,0,0,1,1,1,1,2,2,2,2,3. That makes the up arrow rise and the down arrow fall by
            // up to 3px, a bobbing pair.
            if (animTick > 12) {
                b = 0;
                animTick = 0;
            } else {
                b = animTick++;
            }
            b /= 4;

            bug = 5;
            currentMenu.drawMenuImg(g, 3, 0, skillOudoorId[itemCursor][0], skillOudoorId[itemCursor][1] - b,
                    Graphics.TOP | Graphics.LEFT);
            EffectsRenderer.drawFrameRegion(g, 27,
                    0, 5, 5, skillOudoorId[itemCursor][2], skillOudoorId[itemCursor][3] - b, 1, effectImages[1]);

            bug = 6;
            currentMenu.drawMenuImg(g, 8, 0, skillOudoorId[itemCursor][4], skillOudoorId[itemCursor][5] + b, Graphics.TOP | Graphics.LEFT);
            EffectsRenderer.drawFrameRegion(g, 27,
                    5, 5, 5, skillOudoorId[itemCursor][6], skillOudoorId[itemCursor][7] + b, 1, effectImages[1]);

            // progress bar clipped to the skill's progress
            g.setClip(80, 0, skillProgress[itemCursor] / (skillLevels[itemCursor][1] + 1), 320);
            g.drawImage(effectImages[11], 120, 210, Graphics.TOP | Graphics.HCENTER);

            EffectsRenderer.resetClip(g);
            g.setColor(0x0fffff);

            // Level 0 means the skill is locked, and only the locked label is drawn. Otherwise
            // four name fields and the level number are listed.
            if (skillLevels[itemCursor][1] != 0) {
                g.drawString(skillNames[itemCursor][0], 118, 129, Graphics.TOP | Graphics.LEFT);
                g.drawString(skillNames[itemCursor][1], 118, 147, Graphics.TOP | Graphics.LEFT);
                g.drawString(skillLevels[itemCursor][1] + "", 156, 147, Graphics.TOP | Graphics.LEFT);
                g.drawString(skillNames[itemCursor][2], 118, 165, Graphics.TOP | Graphics.LEFT);
                g.drawString(skillNames[itemCursor][3], 118, 183, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("未开启", 105, 160, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
            System.out.println("      drawGameSkill  er =  " + ex + "     ,  debug = " + bug);
        }
    }

    /**
     * Centres the border by drawing effectImages[0] and then a mirrored copy to its right. For
     * example, with a width of 90 the left half starts at x 30 and the right half at x 120.
     */
    private void drawSkillPanel(Graphics g) {
        g.setClip(0, 0, 240, 320);
        //画边框左
        g.drawImage(effectImages[0], (240 - effectImages[0].getWidth() * 2) / 2,
                (320 - effectImages[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        //画边框右
        g.drawRegion(effectImages[0], 0, 0, effectImages[0].getWidth(), effectImages[0].getHeight(),
                Sprite.TRANS_MIRROR,
                (240 - effectImages[0].getWidth() * 2) / 2 + effectImages[0].getWidth(),
                (320 - effectImages[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        //画分隔图
        EffectsRenderer.resetClip(g);
        // effectImages[5] is cut into six equal rows, and this panel always uses row 4 as its
        // separator.
        EffectsRenderer.drawFrameRegion(g, 0,
                4 * (effectImages[5].getHeight() / 6), effectImages[5].getWidth(), effectImages[5].getHeight() / 6, 102,
                106, 0, effectImages[5]);

        EffectsRenderer.resetClip(g);
        g.drawImage(effectImages[10], 82, 128, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xB9061F);

        // Entries 0 to 3 of armamentNames[frameCounter] go in a column at x 72, and entries 4 to 6
        // in a column at x 92. Each row must therefore hold at least seven strings.
        for (int i = 0; i < 4; i++) {
            g.drawString(armamentNames[frameCounter][i], 72, 142 + i * 20, Graphics.TOP | Graphics.LEFT);
        }

        for (int i = 0; i < 3; i++) {
            g.drawString(armamentNames[frameCounter][4 + i], 92, 130 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawEquipmentPanel(Graphics g) {
        EffectsRenderer.resetClip(g);
        // The HUD sprite is reset to a fixed mode, frame and flip, and placed at screen point
        // (93,172) with the camera offsets added, before it draws itself.
        hudSprite.hudMode = 0;
        hudSprite.x = 93 + cameraX;
        hudSprite.y = 172 + cameraY;
        hudSprite.hudFrame = 0;
        hudSprite.hudFlip = 1;
        hudSprite.draw(g);
        g.setClip(0, 0, 240, 320);
        g.drawImage(effectImages[8], 68, 130, Graphics.TOP | Graphics.LEFT);
        // effectImages[9] holds 26x13 labels stacked vertically, so label n starts at y 13n. Each
        // label is followed by an item count drawn with 5x10 digits from effectImages[6].
        EffectsRenderer.drawFrameRegion(g, 0, 0, 26, 13, 118, 140, 0, effectImages[9]);
        EffectsRenderer.drawNumber(g, effectImages[6], 158, 142, 5, 10, player.items[7].count, 1);
        EffectsRenderer.drawFrameRegion(g, 0, 13, 26, 13, 118, 160, 0, effectImages[9]);
        EffectsRenderer.drawNumber(g, effectImages[6], 158, 164, 5, 10, player.items[5].count, 1);
        EffectsRenderer.drawFrameRegion(g, 0, 26, 26, 13, 68, 190, 0, effectImages[9]);
        EffectsRenderer.drawNumber(g, effectImages[6], 106, 192, 5, 10, player.items[3].count, 1);
        EffectsRenderer.drawFrameRegion(g, 0, 39, 26, 13, 120, 190, 0, effectImages[9]);
        EffectsRenderer.drawNumber(g, effectImages[6], 156, 192, 5, 10, player.items[2].count, 1);
        EffectsRenderer.drawFrameRegion(g, 0, 52, 26, 13, 68, 210, 0, effectImages[9]);
        EffectsRenderer.drawNumber(g, effectImages[6], 106, 212, 5, 10, player.items[4].count, 1);
        EffectsRenderer.drawFrameRegion(g, 0, 65, 26, 13, 120, 210, 0, effectImages[9]);
        EffectsRenderer.drawNumber(g, effectImages[6], 156, 212, 5, 10, player.items[1].count, 1);
    }

    /**
     * Same opening border as drawPanelFrame, using separator row 5. Its content appears only after
     * the border reaches full width, so it starts on the frame after the opening completes.
     */
    private void drawAnimatedPanel(Graphics g) {
        int i;
        drawGaming(g);
        g.setClip(0, 0, 240, 320);
        // panel opens 8px per frame
        if (animTimer2 >= effectImages[0].getWidth() - 8) {
            i = effectImages[0].getWidth();
        } else {
            i = animTimer2 += 8;
        }
        commandIndex = i;
        // The clip spans 120 minus the half-width to 120 plus the half-width, so the frame opens
        // outward from the screen centre.
        g.setClip(120 - commandIndex, (320 - effectImages[0].getHeight()) >> 1,
                commandIndex << 1, effectImages[0].getHeight());

        //画边框左
        g.drawImage(effectImages[0], (240 - effectImages[0].getWidth() * 2) / 2,
                (320 - effectImages[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        //画边框右
        g.drawRegion(effectImages[0], 0, 0, effectImages[0].getWidth(), effectImages[0].getHeight(),
                Sprite.TRANS_MIRROR,
                (240 - effectImages[0].getWidth() * 2) / 2 + effectImages[0].getWidth(),
                (320 - effectImages[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        //画分隔图
        EffectsRenderer.drawFrameRegion(g, 0, 5 * (effectImages[5].getHeight() / 6),
                effectImages[5].getWidth(), effectImages[5].getHeight() / 6, 102, 106, 0, effectImages[5]);

        if (commandIndex < effectImages[0].getWidth()) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        for (i = 0; i < 3; i++) {
            g.drawImage(effectImages[7], 120, 140 + 22 * i, Graphics.TOP | Graphics.HCENTER);
        }
        // Cursor rows are 22px apart. armFrame selects the row.
        g.drawImage(effectImages[4], 120, 126 + armFrame * 22, Graphics.TOP | Graphics.HCENTER);

        // monsterImages[0] is split into left and right halves, used as icons for item counts 22
        // and 21. Both are skipped if the image has not been loaded.
        if (monsterImages[0] != null) {
            EffectsRenderer.resetClip(g);
            EffectsRenderer.drawFrameRegion(g, 0,
                    0,
                    monsterImages[0].getWidth() / 2, monsterImages[0].getHeight(), 72, 129, 0, monsterImages[0]);

            EffectsRenderer.resetClip(g);
            g.setColor(0xE368F1);
            g.drawString(buttonLabels[0] + " x " + player.items[22].count, 96, 129, Graphics.TOP | Graphics.LEFT);

            EffectsRenderer.resetClip(g);
            EffectsRenderer.drawFrameRegion(g, monsterImages[0].getWidth() / 2,
                    0,
                    monsterImages[0].getWidth() / 2, monsterImages[0].getHeight(), 72, 151, 0, monsterImages[0]);

            EffectsRenderer.resetClip(g);
            g.setColor(0xE368F1);
            g.drawString(buttonLabels[1] + " x " + player.items[21].count, 96, 151, Graphics.TOP | Graphics.LEFT);
        }

        // Full HP and full MP notices use the same position. If both flags are set, the MP notice
        // is drawn over the HP notice.
        if (hpFull) {
            EffectsRenderer.resetClip(g);
            g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - 80, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString("当前血值已满！", screenWidth / 2, screenHeight / 2 + 8 - 80, Graphics.TOP | Graphics.HCENTER);
        }
        if (mpFull) {
            EffectsRenderer.resetClip(g);
            g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - 80, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString("当前魔法值已满！", screenWidth / 2, screenHeight / 2 + 8 - 80, Graphics.TOP | Graphics.HCENTER);
        }

        g.setColor(0xE2F414);
        g.drawString("按 '5' 键使用", 120, 196, Graphics.TOP | Graphics.HCENTER);

        currentMenu.drawMenuImg(g, 0, 0, 74, 220, Graphics.TOP | Graphics.LEFT);
        EffectsRenderer.drawFrameRegion(g, 0, 104, 26, 13, 90, 218, 0, effectImages[9]);
        EffectsRenderer.drawNumber(g, effectImages[6], 130, 220, 5, 10, player.items[6].count, 1);
    }

    /**
     * Always draws the scene and the opening frame first, then the content. gameState2 picks the
     * page, and in state 0 armState picks between the menu, a drawState message and the title
     * banner.
     */
    private void drawPanel(Graphics g) {
        drawPanelFrame(g);
        switch (gameState2) {
            case 0:
                switch (armState) {
                    case 1:
                        drawMenu(g);
                        return;
                    case 2:
                        drawState(g, GameLoader.stringsD);
                        break;
                    case 4:
                        drawTitleBanner(g);
                        return;
                    default:
                        break;
                }
                return;
            case 5:
                drawEquipmentPanel(g);
                break;
            case 6:
                drawGameSkill(g);
                return;
            case 7:
                drawGameArmament(g);
                return;
            default:
                break;
        }
    }

    private void drawExitConfirm(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.drawString("确认退出游戏吗?", 120, 80, Graphics.TOP | Graphics.HCENTER);
        g.drawString("确定", 0, 300, Graphics.TOP | Graphics.LEFT);
        // The right label is placed two glyph widths from the right edge, so a two-character label
        // ends flush with x 240.
        g.drawString("取消", 240 - font.stringWidth("盖") * 2, 300, Graphics.TOP | Graphics.LEFT);
    }

    ////////////////////////////////////////////////////////////////////////////
    //游戏内弹出的武器信息界面
    //
    private void drawGameArmament(Graphics g) {
        int typeI = 0;
        try {
            // effectImages[14] is a strip of six columns, and the column is upgrade level minus
            // one. For example, level 3 draws the third column.
            EffectsRenderer.drawFrameRegion(g, (PlayerActor.upgradeLevels[UpgradeScene.armIndex] - 1) * (effectImages[14].getWidth() / 6), 0,
                    effectImages[14].getWidth() / 6, effectImages[14].getHeight(), 83,
                    125, 0, effectImages[14]);
            typeI = 1;
            g.setClip(0, 0, 240, 320);
            g.drawImage(effectImages[8], 68, 130, Graphics.TOP | Graphics.LEFT);
            typeI = 2;
            g.setColor(0xF886F9);
            g.drawString("落霞剑", 118, 140, Graphics.TOP | Graphics.LEFT);
            EffectsRenderer.drawFrameRegion(g, 0, 0, 26, 13, 118, 160, 0, effectImages[9]);
            typeI = 3;
            EffectsRenderer.drawNumber(g, effectImages[6], 158, 162, 5, 10,
                    PlayerActor.upgradeLevels[0], 1);
            typeI = 4;
            EffectsRenderer.drawFrameRegion(g, 0, 26, 26, 13, 82, 182, 0, effectImages[9]);
            typeI = 5;
            EffectsRenderer.drawNumber(g, effectImages[6], 124, 184, 5, 10,
                    PlayerActor.attackBonuses[UpgradeScene.armIndex], 1);
            typeI = 6;
            EffectsRenderer.drawFrameRegion(g, 0, 78, 26, 13, 82, 198, 0, effectImages[9]);
            typeI = 7;
            EffectsRenderer.drawNumber(g, effectImages[6], 124, 200, 5, 10, 0, 1);
            typeI = 8;
            EffectsRenderer.drawFrameRegion(g, 0, 91, 26, 13, 82, 214, 0, effectImages[9]);
            typeI = 9;
            EffectsRenderer.drawNumber(g, effectImages[6], 124, 216, 5, 10, 0, 1);
            typeI = 10;
        } catch (Exception ex) {
            System.out.println("    drawGameArmament  er = " + ex + "     , debug  = " + typeI);
        }
    }

    /**
     * Draws the game scene, then the border opening 8px a frame from the centre. The separator row
     * follows attackState, which should stay in 0 to 5 because effectImages[5] has six rows.
     */
    private void drawPanelFrame(Graphics g) {
        int i;
        drawGaming(g);
        g.setClip(0, 0, 240, 320);
        // panel opens 8px per frame
        if (animTimer2 >= effectImages[0].getWidth() - 8) {
            i = effectImages[0].getWidth();
        } else {
            i = animTimer2 += 8;
        }
        commandIndex = i;
        g.setClip(120 - commandIndex, (320 - effectImages[0].getHeight()) >> 1,
                commandIndex << 1, effectImages[0].getHeight());

        //画边框左
        g.drawImage(effectImages[0], (240 - effectImages[0].getWidth() * 2) / 2,
                (320 - effectImages[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        //画边框右
        g.drawRegion(effectImages[0], 0, 0, effectImages[0].getWidth(), effectImages[0].getHeight(),
                Sprite.TRANS_MIRROR,
                (240 - effectImages[0].getWidth() * 2) / 2 + effectImages[0].getWidth(),
                (320 - effectImages[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        //画分隔图
        EffectsRenderer.drawFrameRegion(g, 0, attackState * (effectImages[5].getHeight() / 6),
                effectImages[5].getWidth(), effectImages[5].getHeight() / 6, 102, 106, 0, effectImages[5]);

        // Left and right arrows get horizontal jitter from EffectsRenderer.shake, so they appear
        // to shake.
        EffectsRenderer.drawFrameRegion(g, 10, 0, 7, 10,
                90 + EffectsRenderer.shake(12, 12), 111, 1, effectImages[1]);

        currentMenu.drawMenuImg(g, 1, 0, 145 + EffectsRenderer.shake(12, 12), 111, Graphics.TOP | Graphics.LEFT);
    }

    private void drawHint(Graphics g) {
        // The hint is drawn only after the dialog has finished and while an item is selected.
        // currentItemId of -1 means no item.
        if (dialogDone && currentItemId != -1) {
            drawIntroduce(g, dialogText, 2, 268, 2, 21);
        }
    }
}
