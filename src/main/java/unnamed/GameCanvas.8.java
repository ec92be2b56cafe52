/*
 * Draws the canvas screens that sit around gameplay, along with their text helpers. These cover
 * the dialog box that reveals its text a few characters at a time, the loading bar, paged list
 * menus, the intro logo animation, the splash screens, and the layering of each scene by gameState
 * with scrolling cloud and water strips. Dialog drawing runs from drawIntroduce into
 * drawTextLines, and both list screens share drawListItems. Most draw methods also step shared
 * counters such as animTimer2, creditsTimer, introCounter, lastCommand2, bonusCounter, bonusLimit
 * and cloudIndex, so each call is one animation frame and the methods expect to be called once per
 * repaint. Most of them catch any exception, print it with a debug step number and return without
 * drawing the rest.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file is one section of the game canvas class. It draws the loading, intro, splash,
// logo, roll-map and scene screens and the outlined text helpers. These members are used
// here but declared in other sections of the class:
//   public static final void fillFrameBuffer(int i1)
//   public final void drawBackground(Graphics graphics)
//   private void updateRollMap()
//   private void drawRollMap(Graphics graphics)
//   private void drawNormalMap(Graphics graphics)
//   public final void setState(byte b1, int i1)
//   String[] splitString(String s1)
public final class GameCanvas extends Canvas implements Runnable {
    public static int frameCounter = 0;
    /**
     * Set to 64 when the loading bar fills while cameraZone is 1, and to 10 otherwise.
     */
    private int loadPhase;
    /**
     * Width in pixels of the loading bar, from 0 up to the clamp value 214.
     */
    private int creditsTimer;
    /**
     * Number of dialog characters revealed so far. It is passed to substring, so it must stay at
     * or below the content length.
     */
    private int animTimer2;
    /**
     * Step counter for the list page arrows. Through the code in drawListPage it produces the
     * offsets 0, 1, 2, 0 and then repeats.
     */
    public int animTick;
    public int cameraX;
    public int cameraY;
    public int attackState;
    public int tick;
    public int cursorIndex = 0;
    /**
     * Last reveal end index saved by drawIntroduce, which it reuses once hidden latches.
     */
    private short savedLength;
    public short screenWidth;
    public byte[] byteBuffer;
    public short[] eventIds;
    public short mapX;
    public short comboCount;
    public short mapRows;
    public short mapCols;
    public byte demoStep;
    public byte labelIndex;
    public byte difficulty;
    private byte dialogId;
    public static byte fieldV;
    public static byte activeSlot;
    public byte lastAction = -1;
    public static byte gameState;
    public byte cameraZone;
    public byte charWidth;
    public static boolean fastLoad;
    private static Font font;
    public GameLoader audio;
    public Image[] menuImages = new Image[9];
    public Image[] itemImages = new Image[11];
    public Image[] frameImages = new Image[2];
    public Image[] backdropImages;
    public Image[] buttonImages = new Image[2];
    /**
     * Speaker name colors indexed by demoStep. demoStep 25 uses a fixed color instead.
     */
    public static final int[] levelColors;
    public static String[] labels;
    /**
     * Words that drawListItems repaints in the highlight color wherever they appear in a list
     * line.
     */
    public static final String[] highlightWords;
    /**
     * Index of the last wrapped line produced by drawTextLines.
     */
    private byte dialogLength;
    /**
     * Page offset of the dialog, counted in 13-character lines.
     */
    private byte dialogPos = 0;
    /**
     * First wrapped line that drawTextLines draws.
     */
    private byte dialogIndex;
    /**
     * Latches once the reveal has passed the page end. After that each call shows the full page at
     * once.
     */
    private boolean hidden = false;
    public int cursorY;
    public int debugStep;
    public static int[] frameBuffer;
    public PlayerActor heroSprite;
    public int commandCount;
    public int commandSelected;
    public byte commandMode;
    /**
     * Number of list items per page. It is used as a divisor and a multiplier in the list code, so
     * a zero value throws in drawListPage.
     */
    private int animTimer;
    public static int introCounter;
    private final byte[] animTable;
    private final short[][] monsterData;
    private final short[][] jumpTable;
    /**
     * Cursor into animTable for the intro logo animation, moved by nextRollIndex.
     */
    private int lastCommand2;
    public int cloudIndex;
    public byte[] cloudSequence;
    /**
     * Scroll offset of the cloud strip. Both drawRollCloud and drawBackdrop advance it, each with
     * its own wrap range.
     */
    public int bonusCounter;
    /**
     * Scroll offset of the water strip, cycling from 0 to 49.
     */
    public int bonusLimit;

    /**
     * Reveals one more character per call, up to the end of the current page, then hands the
     * prefix to drawTextLines. For example, with lineCount 3 and dialogPos 1 the page end is
     * 3*13+13 = 52. For a 40-character text that end is clamped to 39, so animTimer2 climbs to 40
     * and the whole string shows. On the next call hidden latches and animTimer2 is pinned to
     * savedLength+1.
     */
    private void drawIntroduce(Graphics g, String content, int x, int y, int lineCount, int lineHeight) {
        int debug = 0;
        try {
            if (hidden) {
                animTimer2 = savedLength + 1;
            } else {
                int end;
                // The end index is inclusive, so substring(0, end+1) is the longest prefix this
                // page can show.
                if ((end = lineCount * 13 + dialogPos * 13) >= content.length()) {
                    end = content.length() - 1;
                }
                // The counter can go one past end. That is the value that shows character end
                // itself, and the following call sets hidden.
                if (animTimer2 <= end) {
                    animTimer2++;
                } else {
                    hidden = true;
                }
                savedLength = (short) end;
            }
            debug = 1;
            String text = content.substring(0, animTimer2);
            debug = 2;
            drawTextLines(g, x, y, text, lineCount, lineHeight);
            return;
        } catch (Exception e) {
            System.out.println("drawIntroduce error = " + e + " debug = " + debug + " count = "
                    + animTimer2 + " legth = " + content.length() + "beginKey = " + hidden + "temp_key " + dialogPos + "saveFontNum = "
                    + savedLength);
            return;
        }
    }

    /**
     * Draws the dialog box. It paints the speaker portrait in 10-pixel bands that grow taller each
     * frame, blends a bar across the bottom 62 rows, and then wraps s into lines. From lines
     * dialogIndex onward it draws lineCount of them with a one-pixel black shadow.
     */
    private void drawTextLines(Graphics g, int x, int y, String s, int lineCount, int lineHeight) {
        int debug = 0;
        try {
            g.setClip(0, 0, 240, 320);
            // Holds at most 30 wrapped lines. Longer text throws, and the catch below swallows the
            // exception.
            String[] lines = new String[30];
            debug = 1;
            int count = 0;
            // demoStep 25 and 5 show no portrait. Any other value must be a valid index into
            // itemImages and levelColors.
            if (demoStep != 25 && demoStep != 5) {
                debug = 2;
                int height = itemImages[demoStep].getHeight();
                int rowOffset = 0;
                debug = 3;
                int rows = height / 10;
                int width = itemImages[demoStep].getWidth();
                // When difficulty is 1, the portrait is right-aligned against the 240-pixel width.
                int left = difficulty == 1 ? 240 - itemImages[demoStep].getWidth() : 0;
                // commandCount is the height of each 10-pixel band, capped at 10. The portrait
                // therefore opens band by band over its first ten frames, for example 1, 2, ... 10
                // pixels per band.
                if (++commandCount >= 10) {
                    commandCount = 10;
                }
                debug = 2;
                for (int row = 0; row < rows; row++) {
                    // Each band copies rows row*10 onward from the portrait and places them so
                    // that the image's bottom sits at y 261.
                    EffectsRenderer.drawFrameRegion(g, 0, row * 10, width, commandCount,
                            left, 261 - height + row * 10, difficulty, itemImages[demoStep]);
                }
            }
            debug = 3;
            g.setClip(0, 0, 240, 320);
            // frameBuffer must hold at least 240*62 pixels, because drawRGB reads 62 rows at a
            // scan length of 240. Alpha processing is on, so the fill blends over the portrait and
            // scene beneath it.
            fillFrameBuffer(-1442840576);
            g.drawRGB(frameBuffer, 0, 240, 0, 258, 240, 62, true);
            g.setColor(13637127);
            g.drawLine(0, 258, 240, 258);
            debug = 4;
            EffectsRenderer.resetClip(g);
            EffectsRenderer.nextSequenceFrame(6, 6);
            EffectsRenderer.drawAnimFrame(g, 110, 232, 6, 6);
            int index = 0;
            dialogLength = 0;
            int len = 0;
            debug = 5;
            // The first line is shortened by the width of the speaker's name.
            for (int pos = 0; pos < s.length(); pos++) {
                if (dialogLength == 0) {
                    if (len == 13 - font.stringWidth(labels[labelIndex]) / font.stringWidth("\u4efb")) {
                        dialogLength++;
                        index = pos;
                        len = 0;
                    }
                } else if (len == 13) {
                    dialogLength++;
                    index = pos;
                    len = 0;
                }
                // Rewrites the current line with one more character each pass, so when the loop
                // ends every line holds its complete slice.
                lines[dialogLength] = s.substring(index, pos + 1);
                len++;
            }
            debug = 7;
            g.setClip(0, 0, 240, 320);
            int nameWidth = font.stringWidth(labels[labelIndex]);
            for (int line = 0; line < lineCount; line++) {
                if (lines[dialogIndex + line] != null) {
                    // Only the very first wrapped line is prefixed with the speaker name, and its
                    // text is shifted right by nameWidth.
                    if (dialogIndex + line == 0) {
                        g.setColor(0);
                        g.drawString(labels[labelIndex], x + 1, y + line * lineHeight + 1, 20);
                        if (demoStep != 25) {
                            g.setColor(levelColors[demoStep]);
                            g.drawString(labels[labelIndex], x, y + line * lineHeight, 20);
                        } else {
                            g.setColor(10079487);
                            g.drawString(labels[labelIndex], x, y + line * lineHeight, 20);
                        }
                        g.setColor(0);
                        g.drawString(lines[dialogIndex + line], x + 1 + nameWidth, y + line * lineHeight + 1, 20);
                        g.setColor(12306175);
                        g.drawString(lines[dialogIndex + line], x + nameWidth, y + line * lineHeight, 20);
                    } else {
                        g.setColor(0);
                        g.drawString(lines[dialogIndex + line], x + 1, y + line * lineHeight + 1, 20);
                        g.setColor(12306175);
                        g.drawString(lines[dialogIndex + line], x, y + line * lineHeight, 20);
                    }
                }
            }
            return;
        } catch (Exception e) {
            System.out.println("draw leni " + e + ",debug = " + debug + "   ,roleHeadIndex = " + demoStep);
            return;
        }
    }

    /**
     * Draws one frame of the loading screen. The bar grows, the loading tip for commandMode is
     * shown, the hero is animated at a fixed spot, and the caption color cycles. When the bar
     * reaches 214 it picks the next loadPhase.
     */
    private void drawLoading(Graphics g) {
        try {
            EffectsRenderer.resetClip(g);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(frameImages[0], 0, 0, 20);
            g.drawImage(frameImages[1], 8, 269, 20);
            g.setClip(10 + creditsTimer, 250, 214 - creditsTimer, 57);
            int i = 0;
            g.setColor(16777215);
            if (creditsTimer >= 214) {
                creditsTimer = 214;
                loadPhase = cameraZone == 1 ? 64 : 10;
            } else if (!fastLoad) {
                if (creditsTimer >= 184) {
                    if (commandSelected++ % 10 == 0) {
                        creditsTimer += 2;
                    }
                } else {
                    creditsTimer += 2;
                }
            } else {
                creditsTimer += 10;
                if (creditsTimer >= 214) {
                    creditsTimer = 214;
                }
            }
            debugStep = 42;
            EffectsRenderer.resetClip(g);
            String[] lines = splitString(GameLoader.stringsB[commandMode]);
            g.setColor(0);
            // dialogId 18 replaces the tip from stringsB with a fixed two-line message.
            // splitString breaks lines at the & marks.
            if (dialogId == 18) {
                String[] lines1 = splitString("可以通过大地图返回主城来&升级武器&");
                for (i = 0; i < lines1.length; i++) {
                    g.drawString(lines1[i], getWidth() / 2, 70 + i * 20, 17);
                }
            } else {
                for (i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], getWidth() / 2, 70 + i * 20, 17);
                }
            }
            debugStep = 43;
            // Places the hero at a fixed point and zeroes the camera first, so that renderActor
            // draws it at (100, 200) whatever the current map scroll is.
            heroSprite.x = 100;
            heroSprite.y = 200;
            heroSprite.pictureId = 0;
            cameraX = 0;
            cameraY = 0;
            heroSprite.direction = 1;
            heroSprite.renderActor(g);
            heroSprite.advanceFrame();
            heroSprite.visible = 1;
            EffectsRenderer.resetClip(g);
            drawOutlinedText(g, "加载中...", 120, 230, 17,
                    (new int[]{16776960, 65535, 16711680})[creditsTimer / 25 % 3], 16777215);
            g.setColor(13382400);
            g.fillRect(14, 275, creditsTimer, 6);
            return;
        } catch (Exception e) {
            System.out.println("drawLoading  error =  " + e + ",debug " + debugStep);
            return;
        }
    }

    /**
     * Draws txt with a black drop shadow, then with the four side neighbours in the outline color,
     * then with fg at the exact position.
     */
    public static final void drawOutlinedText(Graphics g, String txt, int cx, int cy, int anchor, int outline, int fg) {
        g.setColor(0);
        g.drawString(txt, cx + 1, cy + 1, anchor);
        g.drawString(txt, cx + 2, cy + 1, anchor);
        g.drawString(txt, cx + 1, cy + 2, anchor);
        // These offsets form the pairs (-1,0), (1,0), (0,-1) and (0,1), which are the four side
        // neighbours of the text.
        byte[] offsets = new byte[8];
        offsets[0] = -1;
        offsets[2] = 1;
        offsets[5] = -1;
        offsets[7] = 1;
        byte[] offArray = offsets;
        // This loop reads overlapping offsets. It shadows again at (1,2), (2,1) and (1,1), which
        // the three draws above already painted.
        for (int k = 1; k < 4; k++) {
            g.drawString(txt, cx + offArray[k] + 1, cy + offArray[k + 1] + 1, anchor);
        }

        for (int k = 0; k < offArray.length / 2; k++) {
            g.setColor(outline);
            g.drawString(txt, cx + offArray[k * 2], cy + offArray[k * 2 + 1], anchor);
        }

        g.setColor(fg);
        g.drawString(txt, cx, cy, anchor);
    }

    /**
     * Draws a paged list for cameraZone 6 or 9 and nothing for any other zone. The two cases
     * differ only in the page index: attackState for zone 6 and cursorY for zone 9.
     */
    private void drawListPage(Graphics g, String[] items) {
        switch (cameraZone) {
            case 6: // '\006'
                g.setColor(4274261);
                g.fillRect(0, 0, 240, 320);
                EffectsRenderer.resetClip(g);
                drawHeavyOutlinedText(g, GameLoader.stringsC[47], screenWidth / 2, 33, 17, 16777215, 4997748);
                drawListItems(g, items, attackState);
                g.setColor(16777215);
                g.drawString(String.valueOf(attackState + 1), 108, 287, 20);
                g.drawString("/", 120, 287, 20);
                // The total page count is items.length divided by animTimer, rounded up. For
                // example, 7 items at 3 per page gives 7/3 + 1 = 3 pages.
                g.drawString(String.valueOf(items.length % animTimer != 0 ? items.length / animTimer
                        + 1 : items.length / animTimer), 130, 287, 20);
                int count;
                if (animTick <= 2) {
                    count = animTick++;
                } else {
                    count = 0;
                    animTick = 0;
                }
                // The arrow offset x moves the two arrows outward by 0, 1, 2 and then 0 pixels in
                // a four-frame cycle.
                int x = count;
                // The left arrow is the 18x21 region of menuImages[6] drawn with flag 1. The right
                // arrow is the same image drawn plainly.
                EffectsRenderer.drawFrameRegion(g, 0, 0, 18, 21,
                        66 - x, 287, 1, menuImages[6]);
                g.setClip(0, 0, 240, 320);
                g.drawImage(menuImages[6], 156 + x, 287, 20);
                drawSoftKeyIcon(g);
                return;

            case 9: // '\t'
                EffectsRenderer.resetClip(g);
                g.setColor(4274261);
                g.fillRect(0, 0, 240, 320);
                EffectsRenderer.resetClip(g);
                drawHeavyOutlinedText(g, GameLoader.stringsC[47], screenWidth / 2, 33, 17, 16777215, 4997748);
                drawListItems(g, items, cursorY);
                g.setColor(16777215);
                g.drawString(String.valueOf(cursorY + 1), 108, 287, 20);
                g.drawString("/", 120, 287, 20);
                g.drawString(String.valueOf(items.length % animTimer != 0 ? items.length / animTimer
                        + 1 : items.length / animTimer), 130, 287, 20);
                int arrowStep;
                if (animTick <= 2) {
                    arrowStep = animTick++;
                } else {
                    arrowStep = 0;
                    animTick = 0;
                }
                // The same arrow bounce as zone 6, sharing the animTick counter.
                int arrowShift = arrowStep;
                EffectsRenderer.drawFrameRegion(g, 0, 0, 18, 21,
                        66 - arrowShift, 287, 1, menuImages[6]);
                g.setClip(0, 0, 240, 320);
                g.drawImage(menuImages[6], 156 + arrowShift, 287, 20);
                drawSoftKeyIcon(g);
                return;
        }
    }

    /**
     * Draws a single titled list using attackState as the page index, with no page counter or
     * arrows.
     */
    private void drawListScreen(Graphics g, String[] items) {
        g.setColor(4274261);
        g.fillRect(0, 0, 240, 320);
        EffectsRenderer.resetClip(g);
        drawHeavyOutlinedText(g, GameLoader.stringsC[48], screenWidth / 2, 33, 17, 16777215, 4997748);
        drawListItems(g, items, attackState);
        drawSoftKeyIcon(g);
    }

    /**
     * The presence check tests menuImages[5], but the image drawn is menuImages[7]. That image is
     * aligned 4 pixels in from the right edge.
     */
    public final void drawSoftKeyIcon(Graphics g) {
        if (menuImages[5] != null) {
            g.drawImage(menuImages[7], 240 - menuImages[7].getWidth() - 4,
                    290, 20);
        }
    }

    /**
     * Clears the screen and centers the first logo at the top. The second image is centered below
     * it at 20 plus the logo height plus 50.
     */
    private void drawSplashBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(GameLoader.logoImages[0], 120, 15, 17);
        g.drawImage(GameLoader.logoNewImages[3], 120,
                20 + GameLoader.logoImages[0].getHeight() + 50, 17);
    }

    /**
     * Advances introCounter on every frame that the logo screen is shown.
     */
    private void drawLogo(Graphics g) {
        try {
            introCounter++;
            drawSplashBackground(g);
            return;
        } catch (Exception e) {
            System.out.println("draw logo ex=  " + e);
            return;
        }
    }

    /**
     * Plays the roll-logo animation while introCounter is at most animTable.length - 1. On the
     * first frame past that, it moves the music from the gm track to the game track, changes
     * state, releases the logo images and resets the counter.
     */
    private void drawIntro(Graphics g) {
        introCounter++;
        // introCounter only counts how many frames the intro lasts. The frame drawn comes from
        // lastCommand2 through nextRollIndex.
        if (introCounter <= animTable.length - 1) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            g.drawImage(GameLoader.logoImages[2], 120, 40, 17);
            drawRollLogo(g);
            return;
        }
        if (GameLoader.gmPlaying) {
            GameLoader.stopGmMusic();
            audio.playMusic();
            GameLoader.gmPlaying = false;
        }
        setState((byte) 3, (byte) 3);
        // Every logoImages entry except the last one is released, along with all logoNewImages
        // entries.
        for (int i = 0; i < GameLoader.logoImages.length - 1; i++) {
            GameLoader.logoImages[i] = null;
        }

        for (int j = 0; j < GameLoader.logoNewImages.length; j++) {
            GameLoader.logoNewImages[j] = null;
        }

        introCounter = 0;
    }

    /**
     * Moves the cursor before reading and wraps past the end. Starting from 0, the first call
     * therefore returns animTable[1].
     */
    private int nextRollIndex() {
        lastCommand2++;
        if (lastCommand2 > animTable.length - 1) {
            lastCommand2 = 0;
        }
        return animTable[lastCommand2];
    }

    /**
     * Region indices are 1-based and their sign is ignored. Both 3 and -3 select jumpTable[2].
     */
    private short[] getRollEntry(int idx) {
        return jumpTable[Math.abs(idx) - 1];
    }

    /**
     * Draws the next animation frame. A negative value from nextRollIndex means nothing is drawn
     * this frame.
     */
    private void drawRollLogo(Graphics g) {
        int x = 0;
        int y = 0;
        int imgIdx = 0;
        try {
            int seq;
            if ((seq = nextRollIndex()) >= 0) {
                // Each frame entry holds four values: image index, region index, x and y offset.
                short[] rollFrame = monsterData[seq];
                for (int i = 0; i < rollFrame.length / 4; i++) {
                    // The entry supplies the source x, y, width and height passed to
                    // drawFrameRegion, and the piece is drawn at its offset plus (32, 39).
                    short[] entry = getRollEntry(rollFrame[i * 4 + 1]);
                    short dx = rollFrame[i * 4 + 2];
                    short dy = rollFrame[i * 4 + 3];
                    // Image indices are 1-based, and slots already released to null are skipped.
                    imgIdx = rollFrame[i * 4] - 1;
                    if (GameLoader.logoNewImages[imgIdx] != null) {
                        EffectsRenderer.drawFrameRegion(g, entry[0], entry[1],
                                entry[2], entry[3], dx + 32, dy + 39, 0,
                                GameLoader.logoNewImages[imgIdx]);
                    }
                }
                return;
            }
            return;
        } catch (Exception e) {
            System.out.println("drawRollLogo er: " + e);
            return;
        }
    }

    /**
     * Draws the splash background with logoImages[1] centered and bottom-aligned to the 320-pixel
     * height.
     */
    private void drawSplash(Graphics g) {
        drawSplashBackground(g);
        g.drawImage(GameLoader.logoImages[1], 120, 320 - GameLoader.logoImages[1].getHeight(), 17);
    }

    /**
     * Draws txt in bg at all eight neighbouring offsets, then once in fg at the exact position,
     * which gives a one-pixel border all around.
     */
    public static final void drawHeavyOutlinedText(Graphics g, String txt, int cx, int cy, int anchor, int fg, int bg) {
        // Read in pairs, these offsets are (-1,-1), (-1,0), (-1,1), (0,1), (1,1), (1,0), (1,-1)
        // and (0,-1).
        byte[] offsets = new byte[16];
        offsets[0] = -1;
        offsets[1] = -1;
        offsets[2] = -1;
        offsets[4] = -1;
        offsets[5] = 1;
        offsets[7] = 1;
        offsets[8] = 1;
        offsets[9] = 1;
        offsets[10] = 1;
        offsets[12] = 1;
        offsets[13] = -1;
        offsets[15] = -1;
        byte[] offArray = offsets;
        g.setColor(bg);
        for (int k = 0; k < offArray.length >> 1; k++) {
            g.drawString(txt, cx + offArray[k << 1], cy + offArray[(k << 1) + 1], anchor);
        }

        g.setColor(fg);
        g.drawString(txt, cx, cy, anchor);
    }

    /**
     * Draws the items on one page, animTimer per page, 30 pixels apart starting at y 70, each with
     * a black shadow one pixel down and right.
     */
    private void drawListItems(Graphics g, String[] items, int page) {
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        // The last page can be short. For example, with 7 items, 3 per page and page 2, end is 7
        // rather than 9.
        int end = (page + 1) * animTimer > items.length ? items.length : (page + 1) * animTimer;
        for (int row = page * animTimer; row < end; row++) {
            g.setColor(0);
            g.drawString(items[row], screenWidth / 2 + 1, 71 + (row - page * animTimer) * 30, 17);
            g.setColor(16777215);
            g.drawString(items[row], screenWidth / 2, 70 + (row - page * animTimer) * 30, 17);
        }

        // Redraw every occurrence of a highlight word over the line in the highlight color.
        for (int row = page * animTimer; row < end; row++) {
            for (int word = 0; word < highlightWords.length; word++) {
                for (int pos = 0; pos <= items[row].length() - highlightWords[word].length(); pos++) {
                    String prefix = items[row].substring(0, pos);
                    if (items[row].substring(pos, pos + highlightWords[word].length()).equals(highlightWords[word])) {
                        g.setColor(6293241);
                        // The base line is centered with anchor 17. The highlight uses anchor 20
                        // at (240 - line width)/2 plus the prefix width, so it only lands on the
                        // base text when both are centered on a 240-pixel width.
                        g.drawString(items[row].substring(pos, pos + highlightWords[word].length()), (240 - font.stringWidth(items[row])) / 2 + font.stringWidth(prefix) + 1, 71 + (row - page * animTimer) * 30, 20);
                        g.setColor(16777215);
                        g.drawString(items[row].substring(pos, pos + highlightWords[word].length()), (240 - font.stringWidth(items[row])) / 2 + font.stringWidth(prefix), 70 + (row - page * animTimer) * 30, 20);
                    }
                }
            }
        }
    }

    /**
     * Chooses which layers to draw for each gameState group. Roll-map states call updateRollMap
     * before drawBackground. Only states 1 to 6 add the water strip, and the states listed below
     * add clouds. Values outside the listed cases, such as 7 and 8, fall through to the
     * background, roll map and normal map drawn under a try block.
     */
    private void drawScene(Graphics g) {
        switch (gameState) {
            case 0: // '\0'
                int debug = 0;
                try {
                    debug = 1;
                    updateRollMap();
                    drawBackground(g);
                    debug = 2;
                    drawRollMap(g);
                    debug = 3;
                    return;
                } catch (Exception e) {
                    System.out.println("debug 2  " + debug + ",ex1  " + e);
                    return;
                }

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                updateRollMap();
                drawBackground(g);
                drawRollMap(g);
                drawNormalMap(g);
                // State 1 also calls drawRollWater, which advances the water offset but draws only
                // for states 2 to 6.
                drawRollCloud(g);
                drawRollWater(g);
                return;

            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
                drawBackground(g);
                drawNormalMap(g);
                drawRollCloud(g);
                return;

            case 13: // '\r'
            case 14: // '\016'
            case 15: // '\017'
            case 16: // '\020'
                updateRollMap();
                drawBackground(g);
                drawRollMap(g);
                drawNormalMap(g);
                drawRollCloud(g);
                return;

            case 17: // '\021'
            case 18: // '\022'
            case 19: // '\023'
            case 20: // '\024'
                drawBackground(g);
                drawNormalMap(g);
                return;

            case 21: // '\025'
            case 22: // '\026'
            case 23: // '\027'
            case 24: // '\030'
                drawBackground(g);
                drawNormalMap(g);
                return;

            case 25: // '\031'
            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
                drawBackground(g);
                drawNormalMap(g);
                drawRollCloud(g);
                return;

            case 29: // '\035'
            case 30: // '\036'
            case 31: // '\037'
                drawBackground(g);
                drawNormalMap(g);
                drawRollCloud(g);
                return;
        }
        int debug = 0;
        try {
            debug = 1;
            updateRollMap();
            drawBackground(g);
            debug = 3;
            drawRollMap(g);
            debug = 4;
            drawNormalMap(g);
            debug = 5;
            return;
        } catch (Exception ex) {
            System.out.println("drawMap  error ex  " + ex + ",debug " + debug);
            return;
        }
    }

    /**
     * Scrolls six copies of the water tile left by bonusLimit and keeps them 40 pixels below a
     * point that moves with cameraY.
     */
    public final void drawRollWater(Graphics g) {
        try {
            EffectsRenderer.resetClip(g);
            int x = buttonImages[0].getWidth();
            // bonusLimit runs from 0 to 49 and then restarts at 0. It advances even in states
            // where nothing is drawn.
            if (bonusLimit > 48) {
                bonusLimit = 0;
            } else {
                bonusLimit++;
            }
            if (gameState != 2 && gameState != 3 && gameState != 4 && gameState != 5 && gameState != 6) {
                return;
            }
            for (int i = 0; i < 6; i++) {
                g.drawImage(buttonImages[0],
                        i * x - bonusLimit, 320 - buttonImages[0].getHeight() - cameraY + 40,
                        20);
            }
            return;
        } catch (Exception e) {
            System.out.println("  drawRollWater er = " + e);
            return;
        }
    }

    /**
     * Scrolls three cloud tiles left across y 45, one pixel per call.
     */
    public final void drawRollCloud(Graphics g) {
        try {
            EffectsRenderer.resetClip(g);
            int x = buttonImages[0].getWidth();
            // Once the strip's offset passes three tile widths plus 24, it jumps to -200. The
            // strip then reappears 200 pixels right of its starting x and drifts back across the
            // screen.
            if (bonusCounter > 3 * buttonImages[1].getWidth() + 24) {
                bonusCounter = -200;
            } else {
                bonusCounter++;
            }
            for (int i = 0; i < 3; i++) {
                g.drawImage(buttonImages[1],
                        24 + i * buttonImages[1].getWidth() + -bonusCounter,
                        45, 20);
            }
            return;
        } catch (Exception e) {
            System.out.println("  drawRollCloud er = " + e);
            return;
        }
    }

    /**
     * Draws a two-color ground and sky, a backdrop image pair, and the current cloud frame twice.
     * All of them shift left by cameraX/26, so a cameraX of 520 moves them 20 pixels.
     */
    private void drawBackdrop(Graphics g) {
        int i = cameraX / 26;
        int j = 0;
        cloudIndex++;
        // Steps through cloudSequence one entry per call and wraps. Every entry must be a valid
        // index into backdropImages.
        if (cloudIndex >= cloudSequence.length) {
            cloudIndex = 0;
        }
        // This range, from -352 to 352, differs from the one in drawRollCloud. The two methods
        // alternately push the shared offset into each other's ranges.
        bonusCounter++;
        if (bonusCounter > 352) {
            bonusCounter = -352;
        }
        g.setColor(6280);
        g.fillRect(0, 0, 240, 290);
        g.setColor(2125928);
        g.fillRect(0, 290, 240, 30);
        g.setClip(0, 0, 240, 320);
        // backdropImages[3] is drawn twice: whole at 176 - i, and as its top-left 176x304 region
        // with flag 1 at -i.
        g.drawImage(backdropImages[3], 176 - i, 0, 20);
        EffectsRenderer.drawFrameRegion(g, 0, 0, 176, 304, 0 - i, 0, 1,
                backdropImages[3]);
        EffectsRenderer.drawFrameRegion(g, 0, 0, 148, 244, 3 - i, 59, 1,
                backdropImages[cloudSequence[cloudIndex]]);
        EffectsRenderer.drawFrameRegion(g, 0, 0, 148, 244, 201 - i, 59, 0,
                backdropImages[cloudSequence[cloudIndex]]);
        g.setClip(0, 0, 240, 320);
    }
}
