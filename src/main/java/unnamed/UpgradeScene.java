/*
 * Draws and drives the weapon and equipment upgrade screens and the world-map level select. For
 * upgrades, the key handler moves upgrade points (player stat 20) into armProgress or
 * equipProgress while key 16 is held. updateArmLevel or updateEquipLevel then turns that progress
 * into a bar width and raises the level when the bar fills, and paintArmScreen or paintEquipScreen
 * draws the result; all three read the static state byte (0 upgrading, 1 level reached, 2
 * max-level hint). For the map, handleSelectKey moves selectedSlot and mapPrompt, and drawScene
 * paints them. The static game and resLoader fields are set only by the constructor, so an
 * instance must exist before any static method or draw call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Upgrade state lives in static fields shared by every instance, while the map-select animation
 * counters and layout tables belong to each instance.
 */
public final class UpgradeScene {

    // 外部引用
    public static GameCanvas game;
    /**
     * Read only by handleSelectKey, which loads screen resources through it before leaving the
     * map.
     */
    public static GameLoader resLoader;

    public static byte[] stateBytes = new byte[]{1, 0, 0, 0, 0, 0};

    public static boolean petMessagePending;

    public static int petMessageDelay;

    // 每个武器/装备的升级进度
    public static int[] armProgress = new int[4];
    /**
     * Holds the points put into each item's next level; the update methods compare it with the
     * total and set it back to 0 on a level-up.
     */
    public static int[] equipProgress = new int[4];
    public static int[] reserved = new int[4];

    // 每个武器/装备是否锁定（不能再升级）
    public static boolean[] armLocked = new boolean[4];
    /**
     * Set by a key handler only when a level-reached message is confirmed at the cap (6 for
     * weapons, 5 for equipment); while set, key 16 on the upgrade view opens the max-level hint in
     * state 2.
     */
    public static boolean[] equipLocked = new boolean[4];

    // 当前选择的武器索引
    public static int armIndex;

    // 当前选择的装备索引
    public static int equipIndex;

    // 武器升级进度条像素宽度
    public static int armBar;

    // 装备升级进度条像素宽度
    public static int equipBar;

    // 每次武器升级的经验增量
    public static int armStep;

    // 每次装备升级的经验增量
    public static int equipStep;

    // 武器升级所需总经验
    public static int armTotal;

    // 装备升级所需总经验
    public static int equipTotal;

    // 进度条最大宽度（像素）
    public static short barMax = 128;

    // 场景子状态机
    public static byte state;

    // 升级菜单图片裁剪区域 { srcX, srcY, width, height }
    public byte[][] menuRects = new byte[][] {
            {0, 0, 10, 10},
            {10, 0, 7, 10},
            {17, 0, 10, 7},
            {27, 0, 5, 5},
            {0, 10, 42, 68},
            {0, 78, 45, 15},
            {0, 93, 20, 15},
            {20, 93, 20, 15},
            {27, 5, 5, 5}
    };

    // 关卡选择按钮坐标
    public int[][] slotButtonPositions = new int[][] {
            {81, 221}, {27, 102}, {173, 193}, {23, 60}, {25, 267}, {165, 290}, {183, 57}, {194, 124}
    };

    // 地图上各关卡的坐标点
    public int[][] slotMarkPositions = new int[][] {
            {98, 208}, {11, 116}, {160, 193}, {68, 54}, {41, 253}, {152, 289}, {168, 57}, {179, 110}
    };

    public static byte[] tableBytes = new byte[]{2, 0, 0, 0, 0, 0, 0, 0};

    // 动画循环偏移

    public int pulseIndex;

    /**
     * Both panels advance this one shared counter, so the pulse phase carries over when switching
     * between the weapon and equipment screens.
     */
    public int[] pulseOffsets = new int[]{0, 1, 2, 1};

    // 关卡选择动画状态
    public int animFrame;
    /**
     * Horizontal nudge in pixels for the selected slot button, which drawSelectScene takes from
     * animTable on each paint.
     */
    public int animOffset;

    /**
     * animFrame counts 0 to 16 and then holds, and animFrame / 4 % 4 picks the entry: frames 0–3
     * give 4, 4–7 give 2, 8–11 give 6, 12–15 give 4, and 16 gives entry 0 again. After each move
     * the button shakes once and then rests 4 pixels to the right.
     */
    public int[] animTable = new int[]{4, 2, 6, 4};

    // 当前关卡标记的动画帧区域 { srcX, srcY, width, height }
    public int[][] spriteFrames = new int[][] {
            {0, 0, 13, 12},
            {13, 0, 13, 12},
            {26, 0, 14, 14},
            {40, 0, 20, 20}
    };

    // 图片裁剪区域列表
    public byte[][] upgradeCellRects = new byte[][] {
            {0, 0, 4, 59},
            {4, 0, 65, 10},
            {5, 10, 32, 8},
            {37, 10, 32, 8},
            {4, 18, 68, 6},
            {13, 24, 11, 11},
            {4, 24, 9, 9},
            {24, 24, 7, 7},
            {31, 24, 5, 7},
            {36, 24, 5, 7},
            {41, 24, 7, 5},
            {41, 29, 7, 5},
            {48, 24, 7, 19},
            {4, 35, 35, 3},
            {4, 43, 68, 3},
            {4, 51, 39, 1},
            {46, 47, 12, 12},
            {72, 0, 3, 59},
            {55, 24, 17, 16}
    };

    /**
     * Frame counter for the current-level marker: drawSelectScene steps it 0 to 9 and then wraps
     * it to 0. frame / 3 picks a row of spriteFrames, so frames 0–2, 3–5, 6–8 and 9 show rows 0,
     * 1, 2 and 3.
     */
    public int spriteIndex;

    /**
     * Counts paints of the locked-slot banner and is capped at 15; confirming a slot sets it back
     * to 0, so each refused confirm shows the banner for 15 paints.
     */
    public int warnTimer;

    /**
     * Cleared together with levelUpDelay at the end of applyLevelUp; no other method here writes
     * either field.
     */
    public static boolean levelUpPending = false;

    public static int levelUpDelay;

    // 每个关卡选项对应的关卡编号
    private byte[][] slotMapIds = new byte[][] {
            {0}, {3, 4, 5, 6}, {9, 10, 11, 12}, {13, 14, 15, 16}, {17, 18, 19, 20},
            {21, 22, 23, 24}, {25, 26, 27, 28}, {29, 30, 31}
    };

    /**
     * Highlighted map slot, kept in 0..7, which indexes slotButtonPositions, slotMarkPositions,
     * slotMapIds and GameCanvas.slotStates. initSceneSelect leaves it alone, so the map reopens on
     * the last slot.
     */
    public int selectedSlot;

    /**
     * Static, so it keeps its value across instances; initSceneSelect sets it back to 0.
     */
    public static byte mapPrompt;

    // 选中未开启的关卡时为 true
    public static boolean lockedWarning = false;

    /**
     * Advanced by tickAnimation in steps of 10 through 0, 10, … 50 and then wrapped to 0, giving a
     * six-step cycle.
     */
    public int tick;

    /**
     * Raised by 5 on each applyLevelUp call made while PlayerActor.hpBarLength is under 104;
     * nothing here lowers it.
     */
    public static int hudFrameTarget;

    /**
     * Besides zeroing the counters, this stores the GameCanvas and GameLoader singletons in the
     * static game and resLoader fields. Every draw method and the static reset() read those
     * fields, so none of them may run before an instance is built.
     */
    public UpgradeScene() {
        // 以下两组坐标未被使用
        int[][] levelMarkers = {{36, 11}, {7, 92}, {106, 65}, {167, 61}, {134, 126}, {122, 176}, {42, 156}, {25, 219}};
        int[][] routePoints = {{48, 57}, {41, 70}, {39, 83}, {32, 96}, {30, 109}, {40, 121}, {53, 124}, {66, 116}, {81, 111},
                {92, 99}, {104, 88}, {135, 93}, {151, 88}, {168, 87}, {177, 107}, {176, 124}, {184, 136}, {175, 147},
                {161, 151}, {148, 175}, {152, 187}, {144, 199}, {122, 204}, {109, 205}, {95, 198}, {83, 199}, {69, 191},
                {60, 204}, {53, 214}, {50, 228}, {53, 242}};
        animFrame = 0;
        spriteIndex = 0;
        warnTimer = 0;
        selectedSlot = 0;
        tick = 0;
        game = GameCanvas.getInstance();
        resLoader = GameLoader.getInstance();
    }

    /**
     * Each state repaints the top bar and the equipment panel in full and then adds an overlay:
     * none in state 0, the reached-level message for equipLevels[equipIndex] in state 1, and the
     * max-level hint in state 2. Any other state value draws nothing after resetting the clip.
     */
    public final void paintEquipScreen(Graphics g) {
        EffectsRenderer.resetClip(g);
        switch (state) {
            case 0:
                // 装备升级界面
                drawTopBar(g);
                drawArmorPanel(g);
                break;
            case 1:
                // 升级成功
                drawTopBar(g);
                drawArmorPanel(g);
                drawLevelReachedMessage(g, "装备", GameData.equipLevels[equipIndex]);
                break;
            case 2:
                // 等级已满
                drawTopBar(g);
                drawArmorPanel(g);
                drawMaxLevelHint(g);
                break;
        }
    }

    /**
     * Uses the same layering as paintEquipScreen, with the weapon's label and
     * PlayerActor.upgradeLevels in the message. dbg records the last step reached so the catch can
     * log where a failure happened.
     */
    public final void paintArmScreen(Graphics g) {
        int dbg = 0;
        try {
            EffectsRenderer.resetClip(g);
            switch (state) {
                case 0:
                    drawTopBar(g);
                    dbg = 1;
                    drawWeaponPanel(g);
                    break;
                case 1:
                    dbg = 2;
                    drawTopBar(g);
                    drawWeaponPanel(g);
                    drawLevelReachedMessage(g, GameCanvas.weaponLabels[armIndex], PlayerActor.upgradeLevels[armIndex]);
                    break;
                case 2:
                    dbg = 3;
                    drawTopBar(g);
                    drawWeaponPanel(g);
                    dbg = 4;
                    drawMaxLevelHint(g);
                    break;
            }
        } catch (Exception ex) {
            System.out.println("ex " + ex + ".Upgrade_State " + state + ", debug  " + dbg);
        }
    }

    /**
     * Centres a two-piece header on the 240-pixel width: the left half is effectImages[12] as it
     * is, and the right half is the same image mirrored (transform 2) placed right after it. For a
     * 60-pixel-wide image, left x is (240 − 120) / 2 = 60 and right x is 120, both at y 56 with
     * the top-left anchor 20.
     */
    public final void drawTopBar(Graphics g) {
        try {
            int hw = (game.effectImages[12].getWidth());
            int hh = game.effectImages[12].getHeight();
            int headerLeftX = (240 - hw - hw) >> 1;
            int headerRightX = headerLeftX + hw;
            g.drawImage(game.effectImages[12], headerLeftX, 56, 20);
            g.drawRegion(game.effectImages[12], 0, 0, hw, hh, 2, headerRightX, 56, 20);
        } catch (Exception ex) {
            System.out.println("drawLevelInterFace========e==" + ex);
        }
    }

    /**
     * Copies one rectangle of effectImages[1], given by menuRects[index] as {srcX, srcY, width,
     * height}, to (x, y). The clip is set to a cell-sized box at (x, y) before drawing, which
     * frames the copy only with the top-left anchor 20. The full-screen clip is then restored for
     * later drawing, and step tells the log how far the call got.
     */
    public final void drawMenuImg(Graphics g, int index, int transform, int x, int y, int anchor) {
        int step = 0;
        try {
            g.setClip(x, y, menuRects[index][2], menuRects[index][3]);
            step = 1;
            g.drawRegion(game.effectImages[1], menuRects[index][0],
                    menuRects[index][1], menuRects[index][2], menuRects[index][3], transform, x, y, anchor);
            step = 2;
            g.setClip(0, 0, 240, 320);
            step = 3;
        } catch (Exception ex) {
            System.out.println("   drawGameMenuImg er = " + ex + "     ,debug = " + step + "    , index  = " + index);
        }

    }

    /**
     * Follows the same clip, draw and restore sequence as drawMenuImg, but uses upgradeCellRects
     * and effectImages[13]. Example: index 2 copies the 32×8 block at (5, 10).
     */
    public final void drawUpgradeCell(Graphics g, int index, int transform, int x, int y, int anchor) {
        int step = 0;

        try {
            g.setClip(x, y, upgradeCellRects[index][2], upgradeCellRects[index][3]);
            step = 1;
            g.drawRegion(game.effectImages[13], upgradeCellRects[index][0],
                    upgradeCellRects[index][1], upgradeCellRects[index][2], upgradeCellRects[index][3], transform, x, y, anchor);
            step = 2;
            g.setClip(0, 0, 240, 320);
            step = 3;
        } catch (Exception ex) {
            System.out.println("   drawGameMenuImg er = " + ex + "     ,debug = " + step + "    , index  = " + index);
        }

    }

    /**
     * Paints the equipment screen from equipIndex, equipBar, equipProgress and equipTotal, which
     * updateEquipLevel must already have set. The title is drawn twice, first in black one pixel
     * down and right, then in white with an outline, to make a drop shadow. Frame cells 17, 4 and
     * 16 are drawn before the icon and labels and again after them, so they end up on top.
     */
    public final void drawArmorPanel(Graphics g) {
        try {
            GameCanvas.drawHeavyOutlinedText(g, "装备", 121, 73, 17, 0, 0);
            GameCanvas.drawHeavyOutlinedText(g, "装备", 120, 72, 17, 16777215, 4997748);
            drawUpgradeCell(g, 17, 0, 98, 110, 20);
            drawUpgradeCell(g, 4, 0, 38, 171, 20);
            drawUpgradeCell(g, 16, 0, 94, 167, 20);
            g.setClip(0, 0, 240, 320);
            int levelValue = 0;
            int statValue = 0;
            int barX = 0;
            int barY = 0;
            int frameX = 0;
            int frameY = 0;
            GameCanvas.drawHeavyOutlinedText(g, "等级", 107, 115, 20, 16777215, 4997748);
            GameCanvas.drawHeavyOutlinedText(g, "防御", 107, 142, 20, 16777215, 4997748);
            drawUpgradeCell(g, 13, 0, 150, 133, 20);
            drawUpgradeCell(g, 13, 0, 150, 160, 20);
            // pulseIndex advances on every paint and wraps after 3. The offsets 0, 1, 2, 1 pick
            // cells 5 to 7 and nudge them the same number of pixels to give a pulse.
            drawUpgradeCell(g, 5 + pulseOffsets[pulseIndex], 0, 42 + pulseOffsets[pulseIndex], 193 + pulseOffsets[pulseIndex++], 20);
            if (pulseIndex > 3) {
                pulseIndex = 0;
            }

            drawUpgradeCell(g, 1, 0, 56, 193, 20);
            drawUpgradeCell(g, 1, 2, 56 + upgradeCellRects[1][2], 193, 20);

            // Four 32-pixel cells tile the bar track from x 57 to 185, matching the 128-pixel
            // barMax.
            for (int i = 0; i < 4; ++i) {
                drawUpgradeCell(g, 2, 0, 57 + upgradeCellRects[2][2] * i, 194, 20);
            }

            // Inside the bar's 128×8 clip, black covers the part past equipBar, and the marker
            // (cell 12, 7 pixels wide) sits 4 pixels left of the filled end. Example: equipBar 64
            // blacks out x 121 to 184 and puts the marker at x 117.
            g.setClip(57, 194, 128, 8);
            g.setColor(0);
            g.fillRect(57 + equipBar, 194, 128 - equipBar, 8);
            drawUpgradeCell(g, 12, 0, 53 + equipBar, 189, 20);
            g.setClip(0, 0, 240, 320);
            GameCanvas.drawHeavyOutlinedText(g, "升级点", 45, 220, 20, 16777215, 4997748);
            GameCanvas.drawHeavyOutlinedText(g, "剩余点", 45, 242, 20, 16777215, 4997748);
            drawUpgradeCell(g, 14, 0, 106, 240, 20);
            drawUpgradeCell(g, 14, 0, 106, 262, 20);
            g.setClip(0, 0, 240, 320);
            // Unlike the weapon panel, this picture is fixed and does not change with the level.
            g.drawImage(game.effectImages[15], 50, 114, 20);
            drawUpgradeCell(g, 17, 0, 98, 110, 20);
            drawUpgradeCell(g, 4, 0, 38, 171, 20);
            drawUpgradeCell(g, 16, 0, 94, 167, 20);
            g.setColor(16777215);
            g.drawString("" + GameData.equipLevels[equipIndex], 162, 115, 20);
            g.drawString("" + PlayerActor.equipDefense[equipIndex], 162, 142, 20);
            // Equipment caps at level 5, where the progress reads 0/0, because updateEquipLevel
            // keeps progress equal to the total at that level.
            if (GameData.equipLevels[equipIndex] >= 5) {
                g.drawString("0/0", 116, 220, 20);
            } else {
                g.drawString(equipProgress[equipIndex] + "/" + equipTotal, 116, 220, 20);
            }

            // Remaining upgrade points, the pool that the key handler spends from.
            g.drawString("" + game.player.stats[20].value, 116, 242, 20);
        } catch (Exception ex) {
            System.out.println("drawEquip-------------e==========" + ex);
        }

    }

    /**
     * Mirrors drawArmorPanel for the weapon at armIndex, using armBar and armTotal, an attack
     * line, a level cap of 6, and a level picture in place of the fixed image.
     */
    public final void drawWeaponPanel(Graphics g) {
        try {
            GameCanvas.drawHeavyOutlinedText(g, "武器", 121, 73, 17, 0, 0);
            GameCanvas.drawHeavyOutlinedText(g, "武器", 120, 72, 17, 16777215, 4997748);
            drawUpgradeCell(g, 17, 0, 98, 110, 20);
            drawUpgradeCell(g, 4, 0, 38, 171, 20);
            drawUpgradeCell(g, 16, 0, 94, 167, 20);
            g.setClip(0, 0, 240, 320);
            int levelValue = 0;
            int statValue = 0;
            int barX = 0;
            int barY = 0;
            int frameX = 0;
            int frameY = 0;
            GameCanvas.drawHeavyOutlinedText(g, "等级", 107, 115, 20, 16777215, 4997748);
            GameCanvas.drawHeavyOutlinedText(g, "攻击", 107, 142, 20, 16777215, 4997748);
            drawUpgradeCell(g, 13, 0, 150, 133, 20);
            drawUpgradeCell(g, 13, 0, 150, 160, 20);
            drawUpgradeCell(g, 5 + pulseOffsets[pulseIndex], 0, 42 + pulseOffsets[pulseIndex], 193 + pulseOffsets[pulseIndex++], 20);
            if (pulseIndex > 3) {
                pulseIndex = 0;
            }

            drawUpgradeCell(g, 1, 0, 56, 193, 20);
            drawUpgradeCell(g, 1, 2, 56 + upgradeCellRects[1][2], 193, 20);

            for (int i = 0; i < 4; ++i) {
                drawUpgradeCell(g, 2, 0, 57 + upgradeCellRects[2][2] * i, 194, 20);
            }

            // Uses the same track layout as the equipment bar: black from 57 + armBar to 185, and
            // the marker at 53 + armBar.
            g.setClip(57, 194, 128, 8);
            g.setColor(0);
            g.fillRect(57 + armBar, 194, 128 - armBar, 8);
            drawUpgradeCell(g, 12, 0, 53 + armBar, 189, 20);
            g.setClip(0, 0, 240, 320);
            GameCanvas.drawHeavyOutlinedText(g, "升级点", 45, 220, 20, 16777215, 4997748);
            GameCanvas.drawHeavyOutlinedText(g, "剩余点", 45, 242, 20, 16777215, 4997748);
            drawUpgradeCell(g, 14, 0, 106, 240, 20);
            drawUpgradeCell(g, 14, 0, 106, 262, 20);
            g.setClip(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            // effectImages[14] is split into six equal columns, one for each level from 1 to 6,
            // and column level − 1 is drawn at (59, 115). For a 180-pixel-wide image each frame is
            // 30 wide, and level 3 copies from x 60.
            EffectsRenderer.drawFrameRegion(g, (PlayerActor.upgradeLevels[armIndex] - 1) * (game.effectImages[14].getWidth() / 6), 0, game.effectImages[14].getWidth() / 6, game.effectImages[14].getHeight(), 59, 115, 0, game.effectImages[14]);
            drawUpgradeCell(g, 17, 0, 98, 110, 20);
            drawUpgradeCell(g, 4, 0, 38, 171, 20);
            drawUpgradeCell(g, 16, 0, 94, 167, 20);
            g.setColor(16777215);
            g.drawString("" + PlayerActor.upgradeLevels[armIndex], 162, 115, 20);
            g.drawString("" + PlayerActor.attackBonuses[armIndex], 162, 142, 20);
            // Weapons cap at level 6, one level above equipment.
            if (PlayerActor.upgradeLevels[armIndex] >= 6) {
                g.drawString("0/0", 116, 220, 20);
            } else {
                g.drawString(armProgress[armIndex] + "/" + armTotal, 116, 220, 20);
            }

            g.drawString("" + game.player.stats[20].value, 116, 242, 20);
        } catch (Exception ex) {
            System.out.println("drawArm-------------e==========" + ex);
        }

    }

    /**
     * Draws the shared message background at screenHeight / 2 + 21 and resultTexts[0] at + 26,
     * both centred horizontally with anchor 17 (top | hcenter).
     */
    public final void drawMaxLevelHint(Graphics g) {
        g.drawImage(game.bgImages[0], game.screenWidth / 2, game.screenHeight / 2 + 36 - 15, 17);
        g.setColor(16777215);
        g.drawString(GameCanvas.resultTexts[0], game.screenWidth / 2, game.screenHeight / 2 - 10 + 36, 17);
    }

    /**
     * Builds name + resultTexts[1] + level + resultTexts[2], so callers pass the item's label and
     * its new level. The background sits where drawMaxLevelHint puts it, and the text is two
     * pixels lower.
     */
    public final void drawLevelReachedMessage(Graphics g, String name, byte value) {
        g.drawImage(game.bgImages[0], game.screenWidth / 2, game.screenHeight / 2 + 36 - 15, 17);
        g.setColor(16777215);
        g.drawString(name + GameCanvas.resultTexts[1] + value + GameCanvas.resultTexts[2],
                game.screenWidth / 2, game.screenHeight / 2 - 8 + 36, 17);
    }

    /**
     * Uses the same background-and-text layout as the level messages, but centred on the middle of
     * the screen, with the text 8 pixels below the background's top.
     */
    public final void drawCenterMessage(Graphics g, String text) {
        EffectsRenderer.resetClip(g);
        g.drawImage(game.bgImages[0], game.screenWidth / 2, game.screenHeight / 2, 17);
        g.setColor(16777215);
        g.drawString(text, game.screenWidth / 2, game.screenHeight / 2 + 8, 17);
    }

    /**
     * Fills a 61-pixel band from boxTop and outlines it in a second colour one pixel higher. It
     * then draws the shared background at the bottom edge, the hint centred at a fixed y of 50,
     * and the two key labels in the bottom corners. The hint's y does not follow boxTop; with the
     * callers' boxTop of 30 it lands inside the band, which covers rows 30 to 90.
     */
    public final void drawPromptDialog(Graphics g, String hint, String leftKeyLabel, String rightKeyLabel, int boxTop) {
        EffectsRenderer.resetClip(g);
        g.setClip(0, 0, 240, 320);
        g.setColor(4601897);
        g.fillRect(0, boxTop, 240, 61);
        g.setColor(7899236);
        g.drawRect(1, boxTop - 1, 240 - 2, 61);
        EffectsRenderer.resetClip(g);
        g.drawImage(game.bgImages[0], 0, 320 - game.bgImages[0].getHeight(), 20);
        g.setColor(15067600);
        g.drawString(hint, game.screenWidth / 2, 50, 17);
        g.setColor(16777215);
        g.drawString(leftKeyLabel, 5, 320 - game.lineHeight - 5, 20);
        // The right label starts charWidth + 5 pixels in from the right edge.
        g.drawString(rightKeyLabel, 240 - game.charWidth - 5, 320 - game.lineHeight - 5, 20);
    }

    /**
     * Draws a black band barHeight rows tall, framed above and below by three lines (colour,
     * black, colour). With btnBarY 261 and barHeight 30, the top lines use rows 261–263, the band
     * rows 264–293, and the bottom lines rows 294–296.
     */
    public final void drawSeparators(Graphics g, int btnBarY, int barHeight) {
        g.setClip(0, 0, 240, 320);
        g.setColor(13549893);
        g.drawLine(0, btnBarY, 240, btnBarY);
        g.setColor(0);
        g.drawLine(0, btnBarY + 1, 240, btnBarY + 1);
        g.setColor(13549893);
        g.drawLine(0, btnBarY + 2, 240, btnBarY + 2);
        g.setColor(0);
        g.fillRect(0, btnBarY + 3, 240, barHeight);
        g.setColor(13549893);
        g.drawLine(0, btnBarY + barHeight + 3, 240, btnBarY + barHeight + 3);
        g.setColor(0);
        g.drawLine(0, btnBarY + barHeight + 4, 240, btnBarY + barHeight + 4);
        g.setColor(13549893);
        g.drawLine(0, btnBarY + barHeight + 5, 240, btnBarY + barHeight + 5);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Always paints the map first, and mapPrompt then chooses the overlay: soft-key labels in
     * state 0, or a dialog with dialogLabels[1] in state 1 and dialogLabels[0] in state 2. Both
     * dialogs use labels 2 and 3 for the keys.
     */
    public final void drawScene(Graphics g) {
        switch (mapPrompt) {
            case 0:
                drawSelectScene(g);
                EffectsRenderer.resetClip(g);
                String leftLabel = GameLoader.uiTexts[9];
                String rightLabel = GameLoader.uiTexts[11];
                // Each label is drawn in black one pixel right and down, then in colour over it,
                // to make a shadow. The right label is right-aligned, so its coloured copy ends 8
                // pixels from the right edge.
                g.setColor(0);
                g.drawString(leftLabel, 11, 300, 20);
                g.setColor(14733480);
                g.drawString(leftLabel, 10, 299, 20);
                g.setColor(0);
                g.drawString(rightLabel, 240 - GameCanvas.stringWidth(rightLabel) - 10 + 2 + 1, 300, 20);
                g.setColor(14733480);
                g.drawString(rightLabel, 240 - GameCanvas.stringWidth(rightLabel) - 10 + 2, 299, 20);
                break;
            case 1:
                drawSelectScene(g);
                drawPromptDialog(g, GameCanvas.dialogLabels[1], GameCanvas.dialogLabels[2], GameCanvas.dialogLabels[3], 30);
                break;
            case 2:
                drawSelectScene(g);
                drawPromptDialog(g, GameCanvas.dialogLabels[0], GameCanvas.dialogLabels[2], GameCanvas.dialogLabels[3], 30);
        }

    }

    /**
     * Paints in layers: black fill, map background, all eight slot buttons, a bobbing pointer over
     * the selected slot's mark, a mark on each cleared slot, the animated current-level marker,
     * and the locked banner. Several counters (animFrame, game.animTick, spriteIndex, warnTimer)
     * advance inside this method, so the animation speed follows the paint rate.
     */
    private void drawSelectScene(Graphics g) {
        int dbg = 0;
        try {
            EffectsRenderer.resetClip(g);
            g.setColor(0);
            dbg = 1;
            g.fillRect(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            g.drawImage(game.worldMapImages[0], 0, 0, 20);
            // animFrame stops at 16 until a move key sets it back to 0, so the shake plays once
            // per move.
            if (animFrame < 16) {
                ++animFrame;
            }

            animOffset = animTable[animFrame / 4 % 4];

            for (int slot = 0; slot < slotButtonPositions.length; ++slot) {
                if (selectedSlot == slot) {
                    // Each slot has its own row in the eighth-height strip of worldMapImages[1]. The
                    // source y is fixed at slot × 17, so the rows line up only when that image is
                    // 8 × 17 = 136 pixels tall.
                    EffectsRenderer.drawFrameRegion(g, 0, slot * 17, game.worldMapImages[1].getWidth(), game.worldMapImages[1].getHeight() / 8,
                            slotButtonPositions[selectedSlot][0] + animOffset, slotButtonPositions[selectedSlot][1], 0, game.worldMapImages[1]);
                } else {
                    EffectsRenderer.drawFrameRegion(g, 0, slot * 17, game.worldMapImages[1].getWidth(), game.worldMapImages[1].getHeight() / 8,
                            slotButtonPositions[slot][0], slotButtonPositions[slot][1], 0, game.worldMapImages[1]);
                }
            }

            g.setClip(0, 0, 240, 320);
            int bobOffset;
            // game.animTick steps 0, 1, 2, 3 and is reset when it reaches 3, with offset 0 on that
            // paint, so the pointer's y offset cycles 0, 1, 2, 0 over four paints. The counter
            // lives on GameCanvas, so any other code that changes it alters this cycle.
            if (game.animTick <= 2) {
                bobOffset = game.animTick++;
            } else {
                bobOffset = 0;
                game.animTick = 0;
            }

            // The pointer sits 30 pixels above the selected slot's mark and moves down by
            // bobOffset.
            g.drawImage(game.worldMapImages[3], slotMarkPositions[selectedSlot][0], slotMarkPositions[selectedSlot][1] - 30 + bobOffset, 20);
            g.setClip(0, 0, 240, 320);
            if (GameCanvas.chapterIndex >= 1) {
                dbg = 6;

                // chapterIndex counts cleared levels. Each of the first chapterIndex targets gets
                // the plain 13×12 mark.
                for (int cleared = 0; cleared < GameCanvas.chapterIndex; ++cleared) {
                    dbg = 7;
                    EffectsRenderer.drawFrameRegion(g, 0, 0, 13, 12, slotMarkPositions[cleared][0], slotMarkPositions[cleared][1], 0, game.worldMapImages[2]);
                    dbg = 8;
                }
            }

            g.setClip(0, 0, 240, 320);
            int frame;
            if (spriteIndex <= 9) {
                frame = spriteIndex++;
            } else {
                frame = 0;
                spriteIndex = 0;
            }

            // Only the largest 20×20 frame is shifted, by 4 pixels up and left, so it covers
            // roughly the same centre as the 13×12 frames.
            byte[] frameShift = new byte[]{0, 0, 0, 4};
            // The current-level marker sits at slotMarkPositions[chapterIndex], so chapterIndex must
            // stay within 0..7. Past that, the index throws, the catch logs it, and the locked
            // warning is skipped for that paint.
            EffectsRenderer.drawFrameRegion(g, spriteFrames[frame / 3][0], spriteFrames[frame / 3][1], spriteFrames[frame / 3][2], spriteFrames[frame / 3][3],
                    slotMarkPositions[GameCanvas.chapterIndex][0] - frameShift[frame / 3], slotMarkPositions[GameCanvas.chapterIndex][1] - frameShift[frame / 3], 0, game.worldMapImages[2]);
            // The banner needs both a locked slot state (-1) and lockedWarning from a refused
            // confirm, and warnTimer limits it to 15 paints.
            if (GameCanvas.slotStates[selectedSlot] == -1 && lockedWarning) {
                if (warnTimer < 15) {
                    ++warnTimer;
                    EffectsRenderer.resetClip(g);
                    drawSeparators(g, 261, 30);
                    g.setColor(16777215);
                    g.drawString("未开启", 120, 267, 17);
                }
            }
        } catch (Exception ex) {
            System.out.println("drawSelectScene errror  " + ex + ",debug " + dbg);
        }

    }

    public final void drawLevelUpMessage(Graphics g) {
        EffectsRenderer.resetClip(g);
        g.drawImage(game.bgImages[0], game.screenWidth / 2, game.screenHeight / 2, 17);
        g.setColor(16777215);
        g.drawString(GameCanvas.resultTexts[7] + game.player.stats[7].value + GameCanvas.resultTexts[2],
                game.screenWidth / 2, game.screenHeight / 2 + 8, 17);
    }

    public final void drawRevivePointMessage(Graphics g) {
        EffectsRenderer.resetClip(g);
        g.drawImage(game.bgImages[0], game.screenWidth / 2, game.screenHeight / 2, 17);
        g.setColor(16777215);
        g.drawString(GameCanvas.resultTexts[8], game.screenWidth / 2, game.screenHeight / 2 + 8, 17);
    }

    public final void drawPetFoodMessage(Graphics g) {
        EffectsRenderer.resetClip(g);
        g.drawImage(game.bgImages[0], game.screenWidth / 2, game.screenHeight / 2, 17);
        g.setColor(16777215);
        g.drawString(GameCanvas.resultTexts[9], game.screenWidth / 2, game.screenHeight / 2 + 8, 17);
    }

    /**
     * Called with the key code of the current event, but in state 0 it also polls whether key 16
     * is held, so holding it spends points on every call even without a new press. Each such call
     * moves armStep points from stat 20 into armProgress[armIndex] while stat 20 is positive and
     * the weapon is below level 6. updateArmLevel then turns that progress into bar width and
     * level-ups.
     */
    public final void handleArmKey(int input) {
        switch (state) {
            case 0:
                if (GameCanvas.isKeyDown(16) && game.player.stats[20].value > 0 &&
                        PlayerActor.upgradeLevels[armIndex] < 6) {
                    armProgress[armIndex] += armStep;
                    game.player.stats[20].add(-armStep);
                }

                // Pressing 16 while the weapon is locked opens the max-level hint, and 8192 leaves
                // for scene 0 from states 0 and 1.
                switch (input) {
                    case 16:
                        if (armLocked[armIndex]) {
                            state = 2;
                        }
                        break;
                    case 8192:
                        game.changeScene((byte) 0);
                }
                break;
            case 1:
                // State 1 is the level-reached message. Confirming it either clears the bar for
                // the next level or, at level 6, locks the weapon and shows the hint.
                switch (input) {
                    case 16:
                        if (PlayerActor.upgradeLevels[armIndex] < 6) {
                            armProgress[armIndex] = 0;
                            armBar = 0;
                            state = 0;
                        } else {
                            armLocked[armIndex] = true;
                            state = 2;
                        }
                        break;
                    case 8192:
                        game.changeScene((byte) 0);
                }
                break;
            // From the hint, only key 16 returns to the upgrade view; 8192 is ignored here.
            case 2:
                switch (input) {
                    case 16:
                        state = 0;
                }
        }

    }

    /**
     * Follows the same flow as handleArmKey for equipIndex, using equipStep and a cap of level 5.
     */
    public final void handleEquipKey(int input) {
        switch (state) {
            case 0:
                if (GameCanvas.isKeyDown(16) && game.player.stats[20].value > 0 &&
                        GameData.equipLevels[equipIndex] < 5) {
                    equipProgress[equipIndex] += equipStep;
                    game.player.stats[20].add(-equipStep);
                }

                switch (input) {
                    case 16:
                        if (equipLocked[equipIndex]) {
                            state = 2;
                        }
                        break;
                    case 8192:
                        game.changeScene((byte) 0);
                }
                break;
            case 1:
                switch (input) {
                    case 16:
                        if (GameData.equipLevels[equipIndex] < 5) {
                            equipProgress[equipIndex] = 0;
                            equipBar = 0;
                            state = 0;
                        } else {
                            equipLocked[equipIndex] = true;
                            state = 2;
                        }
                        break;
                    case 8192:
                        game.changeScene((byte) 0);
                }
                break;
            case 2:
                switch (input) {
                    case 16:
                        state = 0;
                }
        }

    }

    /**
     * Map level selection input. mapPrompt 0 is the map, 1 is the back prompt, and 2 is a
     * two-choice prompt.
     */
    public final void handleSelectKey(int input) {
        int dbg = 0;
        try {
            dbg = 1;
            switch (mapPrompt) {
                case 0:
                    switch (input) {
                        case 1:
                        case 4:
                            // Keys 1 and 4 move back, and keys 2 and 8 move forward. The slot is
                            // clamped to 0..7, the range of slotButtonPositions and slotMarkPositions.
                            // Every move clears the locked warning and restarts the marker pulse.
                            if (selectedSlot > 0) {
                                --selectedSlot;
                                lockedWarning = false;
                                animFrame = 0;
                            } else {
                                selectedSlot = 0;
                                lockedWarning = false;
                                animFrame = 0;
                            }
                            break;
                        case 2:
                        case 8:
                            if (selectedSlot < 7) {
                                ++selectedSlot;
                                lockedWarning = false;
                                animFrame = 0;
                            } else {
                                selectedSlot = 7;
                                lockedWarning = false;
                                animFrame = 0;
                            }
                            break;
                        case 16:
                        case 4096:
                            warnTimer = 0;
                            // Only slot states 0 and 1 can be entered, and only the first level
                            // number of the slot's slotMapIds row is used. Any other state raises
                            // the warning and returns without leaving the map.
                            if (GameCanvas.slotStates[selectedSlot] == 0 || GameCanvas.slotStates[selectedSlot] == 1) {
                                // slotMapIds turns the slot into a level number stored in
                                // GameCanvas.gameState; for example, slot 2 starts level 9.
                                GameCanvas.gameState = slotMapIds[selectedSlot][0];
                                game.changeStage((byte) 0, (byte) 15);
                                break;
                            } else {
                                lockedWarning = true;
                                return;
                            }
                        case 8192:
                            // On the map, 8192 opens the back prompt instead of leaving directly.
                            mapPrompt = 1;
                    }
                    break;
                case 1:
                    switch (input) {
                        case 16:
                        case 4096:
                            // Confirming the back prompt loads screen resources 3 before switching
                            // to state 18.
                            resLoader.loadScreenRes(3, true);
                            game.setState((byte) 18, (byte) 3);
                            break;
                        case 8192:
                            mapPrompt = 0;
                    }
                    break;
                case 2:
                    switch (input) {
                        case 16:
                        case 4096:
                            // Prompt 2 chooses the level by key: confirm starts level 1 and 8192
                            // starts level 3, both after loading resource set 18.
                            GameCanvas.gameState = 1;
                            resLoader.loadScreenRes(18, false);
                            game.changeStage((byte) 0, (byte) 15);
                            break;
                        case 8192:
                            GameCanvas.gameState = 3;
                            resLoader.loadScreenRes(18, false);
                            game.changeStage((byte) 0, (byte) 15);
                    }
            }
        } catch (Exception ex) {
            System.out.println("ex1  " + ex + ",debug = " + dbg);
        }

    }

    /**
     * Does nothing outside state 0. It derives the target from the current level as armTotal =
     * level × armRates[armIndex], and the step as armTotal / 50, so about 50 steps fill the bar;
     * the division truncates, so a total under 50 gives a step of 0. Example: level 2 with rate
     * 100 gives a total of 200 and a step of 4, and progress 100 makes armBar 128 × 100 / 200 =
     * 64.
     */
    public final void updateArmLevel() {
        if (state == 0) {
            armTotal = PlayerActor.upgradeLevels[armIndex] * PlayerActor.armRates[armIndex];
            armStep = armTotal / 50;
            // At the cap, progress is pinned to the total, so the bar shows full and the level is
            // only held at 6, without entering state 1.
            if (PlayerActor.upgradeLevels[armIndex] >= 6) {
                armProgress[armIndex] = armTotal;
            }

            armBar = barMax * armProgress[armIndex] / armTotal;
            if (armBar >= barMax) {
                if (PlayerActor.upgradeLevels[armIndex] >= 6) {
                    PlayerActor.upgradeLevels[armIndex] = 6;
                } else {
                    // On a full bar below the cap, this shows the level-reached message, empties
                    // the bar, and raises attack by five times the new level; going from level 2
                    // to 3 adds 15.
                    state = 1;
                    armBar = 0;
                    armProgress[armIndex] = 0;
                    ++PlayerActor.upgradeLevels[armIndex];
                    PlayerActor.attackBonuses[armIndex] += PlayerActor.upgradeLevels[armIndex] * 5;
                }
            }
        }

    }

    /**
     * Equipment version of updateArmLevel, with a cap of 5 and early returns in place of nested
     * ifs. Example: level 3 with rate 60 gives a total of 180 and a step of 3.
     */
    public final void updateEquipLevel() {
        try {
            if (state != 0) {
                return;
            }

            equipTotal = GameData.equipLevels[equipIndex] * PlayerActor.equipRates[equipIndex];
            equipStep = equipTotal / 50;
            if (GameData.equipLevels[equipIndex] >= 5) {
                equipProgress[equipIndex] = equipTotal;
            }

            equipBar = barMax * equipProgress[equipIndex] / equipTotal;
            if (equipBar < barMax) {
                return;
            }

            if (GameData.equipLevels[equipIndex] >= 5) {
                GameData.equipLevels[equipIndex] = 5;
                return;
            }

            state = 1;
            equipBar = 0;
            equipProgress[equipIndex] = 0;
            ++GameData.equipLevels[equipIndex];
            // defenseBonus is overwritten rather than accumulated, set to (new level − 1) × 2 and
            // added to stat 4, while equipDefense grows by (new level − 1) × 3. Going from level 1
            // to 2 adds 2 to stat 4 and 3 to equipDefense; going from 4 to 5 adds 8 and 12.
            GameData.defenseBonus = (short) ((GameData.equipLevels[equipIndex] - 1) * 2);
            PlayerActor.equipDefense[equipIndex] += (GameData.equipLevels[equipIndex] - 1) * 3;
            game.player.stats[4].value += GameData.defenseBonus;
        } catch (Exception ex) {
            System.out.println("updateEquipLevel===========e=" + ex);
        }

    }

    public final void tickAnimation() {
        tick += 10;
        if (tick >= 60) {
            tick = 0;
        }

    }

    /**
     * Returns the upgrade view to weapon 0 in state 0 and resets the tab cursor and the effect
     * sequences. Because it reads game, an instance must have been built before it is called.
     */
    public static final void reset() {
        game.tabCursor = 0;
        armIndex = 0;
        EffectsRenderer.resetSequenceIndexes();
        state = 0;
    }

    /**
     * Calls addStat(7, 1), grants upgrade points, and then adjusts the HUD target, stat 5 and stat
     * 0 before clearing the pending level-up flags.
     */
    public final void applyLevelUp() {
        game.player.addStat(7, 1);
        // Each level-up gives 2 upgrade points (stat 20), which the weapon and equipment screens spend.
        game.player.addStat(20, 2);
        // PlayerActor.hpBarLength grows with the HUD frame and is clamped at 104.
        // hudFrameTarget rises by 5 only on calls made while it is still below that cap.
        if (PlayerActor.hpBarLength >= 104) {
            PlayerActor.hpBarLength = 104;
        } else {
            hudFrameTarget += 5;
        }

        // Stat 5 is reduced by levelThresholds at the index of stat 7's value minus one, read
        // after the addStat(7, 1) call, so that value must be at least 1 here.
        game.player.stats[5].value = (short) (game.player.stats[5].value - PlayerActor.levelThresholds[game.player.stats[7].value - 1]);
        game.player.addStatMax(0, 20);
        // Stat 0's maximum grows by 20 first, and stat 0 is then refilled to that new maximum.
        game.player.setStat(0, game.player.getStatMax(0));
        levelUpDelay = 0;
        levelUpPending = false;
    }

    /**
     * Puts the map back at its top level with both game cursors at 0, while the chosen slot and
     * the animation counters keep their values.
     */
    public final void initSceneSelect() {
        try {
            mapPrompt = 0;
            game.menuCursor = 0;
            game.tabCursor = 0;
        } catch (Exception ex) {
            System.out.println("initSceneSelect error = " + ex);
        }

    }
}
