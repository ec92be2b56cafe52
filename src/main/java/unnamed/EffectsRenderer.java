/*
 * Draws screen effects for a 240x320 canvas and runs the frame cursors they depend on. The effects
 * are blitting image regions with flips, a field of drifting particles, rising drops, table-driven
 * part animations, a fading edge border, a fade-level counter and bitmap digits. Nearly everything
 * is static: the tables filled by the static initializer, the shared cursors and gameCanvas, which
 * the constructor sets and the drawing methods read. Most draw methods set their own clip and some
 * reset it to the full screen, so callers should not rely on a clip surviving a call.
 * initParticles sizes the particle arrays and should run before particlesActive makes
 * drawParticles do anything.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectsRenderer {
    /**
     * Shared by nextRandom, randomInRange and randomIntInclusive; the particle code draws from rng
     * instead.
     */
    public static Random random = new Random();
    public static GameCanvas gameCanvas;
    public static EffectsRenderer instance;
    /**
     * Zero until initParticles sets it to 200, so drawParticles' loops run no times before then.
     */
    private static int particleCount;
    private static final Random rng = new Random();

    static {
        String[] menuTitles = {"\u7cfb\u7edf", "\u4efb\u52a1", "\u5ba0\u7269", "\u72b6\u6001", "\u6280\u80fd"};
        int[][] iconPositions = new int[17][];
        iconPositions[8] = new int[]{544, 96, 624, 96, 112, 64, 736, 224, 816, 224, 1152, 48, 1232, 48};
        iconPositions[9] = new int[]{176, 240, 720, 240, 800, 240};
        iconPositions[10] = new int[]{320, 336, 400, 336};
        iconPositions[11] = new int[]{192, 624, 272, 624};
        iconPositions[12] = new int[]{448, 176};
        iconPositions[13] = new int[]{384, 128, 464, 128};
        iconPositions[14] = new int[]{80, 160, 192, 160, 272, 160};

        // Each row is a cycle read by nextBodyFrame, which returns these values directly, not
        // positions. Doubled or tripled entries hold a value for two or three calls, and the rows
        // running -2..2..-2 return signed offsets rather than frame numbers.
        animFrames = new byte[][]{
                {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5},
                {0, 0, 1, 1, 2, 2, 3, 3},
                {0, 0, 1, 1, 2, 2, 3, 3, 4, 4},
                {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4},
                {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6},
                {-2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 1, 1, 0, 0, -1, -1},
                {-2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 1, 1, 0, 0, -1, -1, -2, -2},
                {0, 1, 2, 1},
                {-2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 1, 1, 0, 0, -1, -1},
                {-2, -1, 0, 1, 2, 1, 0, -1, -2},
                {-2, -1, 0, 1, 2, 1, 0, -1, -2},
                {-1, -1, 0, 0, 1, 1, 0, 0},
                {1, 1, 0, 0, -1, -1, 0, 0},
                {0, 0, 1, 1},
                {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5},
                {-2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 1, 1, 0, 0, -1, -1, -2, -2},
                {-2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 1, 1, 0, 0, -1, -1, -2, -2},
                {-2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 1, 1, 0, 0, -1, -1, -2, -2}};
        keyLabels = new String[]{"7", "9", "0", "3", "5", "#", "4", "6", "*"};
        // One row per animation set used by drawAnimFrame. A row's length is the cycle length for
        // nextSequenceFrame, and its values index spriteParts[set]. Row 0's values 0..11 match the
        // 12 frames of spriteParts[0].
        frameSequences = new byte[][]{
                {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11},
                {0, 0, 1, 1, 2, 2, 3, 3},
                {0, 1, 2, 3},
                {0, 0, 1, 1, 2, 2, 3, 3},
                {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5},
                {0, 0, 1, 1, 2, 2, 3, 3},
                {0, 0, 1, 1},
                {0, 0, 1, 1, 2, 2, 3, 3},
                {0, 0, 1, 1, 2, 2, 3, 3},
                {0, 0, 1, 1, 2, 2, 3, 3},
                {0, 0, 1, 1}};
        // spriteParts[set][frame] is a flat run of four-short groups: a sign value, a 1-based
        // region number, an x offset and a y offset. Frames of eight shorts draw two parts. The
        // signs of the first two values choose the flip through quadrantOf.
        spriteParts = new short[][][]{
                {{3, 1, -9, -21}, {3, 2, -8, -21}, {3, 3, -6, -21}, {3, 4, -4, -21}, {3, 5, -6, -21},
                        {3, 6, -9, -21}, {3, 7, -10, -21}, {3, 8, -9, -21}, {3, 9, -6, -21}, {3, 10, -4, -21},
                        {3, 11, -6, -21}, {3, 12, -8, -21}},
                {{5, 1, 0, 0}, {5, 2, 0, 0}, {5, 3, 0, 0}, {5, 4, 0, 0}},
                {{1, 1, 0, 0, 1, 5, 15, 13}, {1, 2, 0, 0, 1, 5, 15, 14}, {1, 3, 0, 0, 1, 5, 15, 15},
                        {1, 4, 0, 0, 1, 5, 15, 14}},
                {{10, 1, 0, 0}, {10, 2, 0, 0}, {10, 3, 0, 0}, {10, 4, 0, 0}},
                {{2, 1, -2, -4}, {2, 2, -10, -4}, {2, 3, -7, -4}, {2, 1, -2, -4}, {2, 3, -7, -4}, {2, 4, -2, -4}},
                {{3, 1, 2, 2}, {3, 2, 0, 4}, {3, 3, 1, 0}, {3, 4, 1, 0}},
                {{2, 3, 0, 15, 2, 1, 4, 0}, {2, 4, 4, 1, 2, 2, 0, 17}},
                {{23, 1, -20, -27}, {23, 2, -14, -28}, {23, 3, -11, -27}, {23, 4, -15, -26}},
                {{23, 1, -13, -24}, {23, 2, -15, -33}, {23, 3, -15, -19}, {23, 4, -16, -20}},
                {{23, 1, -11, -17}, {23, 2, -11, -16}, {23, 3, -11, -17}, {23, 4, -10, -18}},
                {{23, 1, -16, -29}, {23, 2, -17, -28}}};
        // partRegions[set] holds source rectangles as flat srcX, srcY, width, height groups, found
        // by regionIndex * 4. For example, region 2 of set 0 is {34, 0, 12, 21}.
        partRegions = new short[][]{
                {0, 0, 18, 21, 18, 0, 16, 21, 34, 0, 12, 21, 46, 0, 7, 21, 53, 0, 11, 21, 64, 0, 18, 21,
                        82, 0, 19, 21, 101, 0, 17, 21, 118, 0, 11, 21, 129, 0, 7, 21, 136, 0, 12, 21, 148, 0, 16, 21},
                {0, 0, 130, 82, 0, 82, 130, 82, 0, 164, 130, 82, 0, 246, 130, 82},
                {0, 0, 41, 20, 0, 20, 41, 20, 0, 40, 41, 20, 0, 60, 41, 20, 0, 80, 10, 16},
                {0, 0, 28, 28, 28, 0, 28, 28, 56, 0, 28, 28, 84, 0, 28, 28},
                {0, 0, 4, 20, 4, 0, 20, 20, 24, 0, 14, 20, 38, 0, 8, 20},
                {16, 23, 14, 26, 16, 0, 16, 23, 0, 27, 15, 26, 0, 0, 16, 27},
                {0, 0, 12, 16, 12, 0, 19, 14, 12, 14, 19, 16, 0, 16, 12, 16},
                {81, 0, 40, 26, 25, 0, 27, 26, 92, 64, 21, 26, 52, 0, 29, 26},
                {24, 73, 28, 24, 0, 43, 23, 30, 42, 26, 28, 17, 92, 43, 28, 21},
                {0, 26, 21, 17, 21, 26, 21, 17, 88, 26, 21, 17, 70, 26, 18, 17},
                {0, 73, 24, 29, 67, 43, 25, 28, 45, 43, 22, 30, 0, 0, 25, 26, 67, 71, 24, 27, 23, 43, 22, 30}};
        // Three source rectangles in the same four-short layout, used for particle cells.
        regionTable = new short[]{0, 0, 13, 8, 13, 0, 6, 4, 14, 5, 4, 2};
        // Each cell is one part: image 5 of monsterImages, region 1, 2 or 3, no offset.
        cellParts = new short[][]{{5, 1, 0, 0}, {5, 2, 0, 0}, {5, 3, 0, 0}};
        // Every table has a single entry, so the cursor for each kind stays at 0 and kind k always
        // draws cell k.
        frameTables = new byte[][]{{0}, {1}, {2}};
        flashColors = new int[]{0, 0xFF0000, 0xFFFFFF};
        scrollStepsX = new byte[][]{
                {0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 0, 13, 0, 14, 0, 15,
                        0, 16, 0, 17, 0, 18},
                {0, -2, 0, -4, 0, -6, 0, -8, 0, -10},
                {0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6}};
        scrollStepsY = new byte[][]{
                {0, 2, 0, 4, 0, 6, 0, 8, 0, 2, 0, 4, 0, 6, 0, 8, 0, 2, 0, 4, 0, 6, 0, 8, 0, 2, 0, 4, 0, 6, 0, 8},
                {0, 2, 0, 4, 0, 6},
                {0, 1, 0, 4, 0, 7},
                {0, 2, 0, 4, 0, 6, 0, 8, 0, 10, 0, 12},
                {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1},
                {0, 2, 0, 4}};
        zoneMarks = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        mapEntryScripts = new byte[]{-1, 17, -1, -1, 1, -1, 3, -1, -1, -1, -1, -1, 5, -1, -1, -1, 7, -1, -1, -1, -1, -1,
                -1, -1, 10, -1, -1, -1, 13, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        burstPoints = new short[]{23, 305, 200, 266, 67, 314, 144, 272, 32, 228, 206, 310, 70, 274, 141, 233, 39, 305,
                224, 303, 175, 254, 121, 286, 42, 245, 195, 269, 67, 314, 145, 272, 31, 228, 207, 310, 70, 274, 140,
                233, 37, 305, 223, 303, 176, 254};
        scriptDoneFlags = new byte[38];
        byte[] slotMarks = new byte[]{0, -1, -1, -1, -1, -1, 35};
        lateDropTypes = new byte[]{2, 2, 2};
        // sine of 0..90 degrees, scaled by 10000
        int[] sineTable = new int[]{0, 174, 348, 523, 697, 871, 1045, 1218, 1391, 1564, 1736, 1908, 2079, 2249,
                2419, 2588, 2756, 2923, 3090, 3255, 3420, 3583, 3746, 3907, 4067, 4226, 4383, 4539, 4694, 4848, 5000,
                5150, 5299, 5446, 5591, 5735, 5877, 6018, 6156, 6293, 6427, 6560, 6691, 6819, 6946, 7071, 7193, 7313,
                7431, 7547, 7660, 7771, 7880, 7986, 8090, 8191, 8290, 8386, 8480, 8571, 8660, 8746, 8829, 8910, 8987,
                9063, 9135, 9205, 9271, 9335, 9396, 9455, 9510, 9563, 9612, 9659, 9702, 9743, 9781, 9816, 9848, 9876,
                9902, 9925, 9945, 9961, 9975, 9986, 9993, 9998, 10000};
    }

    /**
     * The static drawing methods read gameCanvas, so one instance must be built before they run.
     */
    public EffectsRenderer() {
        // Only the most recently constructed object is kept in instance.
        gameCanvas = GameCanvas.getInstance();
        instance = this;
    }

    /**
     * Maps a vector to a direction step from 0 to 39. The axes give +x 0, -y 10, -x 20 and +y 30,
     * and exact diagonals give 5, 15, 25 and 35. A zero vector returns 0. Other vectors are found
     * by searching GameLoader.cosTable within the five-step range between the nearest axis and
     * diagonal.
     */
    public static final int directionIndex(int deltaX, int deltaY) {
        if (deltaX == 0 && deltaY == 0) {
            return 0;
        } else if (deltaX == 0) {
            return deltaY < 0 ? 10 : 30;
        } else if (deltaY == 0) {
            return deltaX < 0 ? 20 : 0;
        } else {
            int absX = Math.abs(deltaX);
            int absY = Math.abs(deltaY);
            int endIndex;
            int startIndex;
            if (absX == absY) {
                if (deltaX > 0) {
                    return deltaY > 0 ? 35 : 5;
                } else {
                    return deltaY > 0 ? 25 : 15;
                }
            } else {
                // Chooses the five-step range that holds the answer. For (3, -1), x is positive, y
                // is negative and |x| > |y|, so the search runs over steps 0 to 5.
                if (deltaX > 0) {
                    if (deltaY > 0) {
                        if (absX > absY) {
                            startIndex = 35;
                            endIndex = 40;
                        } else {
                            startIndex = 30;
                            endIndex = 35;
                        }
                    } else if (absX > absY) {
                        startIndex = 0;
                        endIndex = 5;
                    } else {
                        startIndex = 5;
                        endIndex = 10;
                    }
                } else if (deltaY > 0) {
                    if (absX > absY) {
                        startIndex = 20;
                        endIndex = 25;
                    } else {
                        startIndex = 25;
                        endIndex = 30;
                    }
                } else if (absX > absY) {
                    startIndex = 15;
                    endIndex = 20;
                } else {
                    startIndex = 10;
                    endIndex = 15;
                }

                // search the table for the step whose squared value is closest to the scaled ratio
                long ratio = (absX * absX << 12) / ((absX * absX) + (absY * absY));
                long prevSquare = GameLoader.cosTable[startIndex] * GameLoader.cosTable[startIndex];
                int index = startIndex + 1;
                boolean beforeWrap = true;
                long square;
                do {
                    // Only the range starting at 35 reaches 40. The index wraps to 0, and
                    // beforeWrap ends the loop after that entry is checked.
                    if (index >= 40) {
                        index -= 40;
                        beforeWrap = false;
                    }

                    square = GameLoader.cosTable[index] * GameLoader.cosTable[index];
                    // The product is positive only when ratio lies strictly between the previous
                    // and current squares, so the loop stops at the first step past it.
                    if (ratio == square || (square - ratio) * (ratio - prevSquare) > 0L) {
                        break;
                    }

                    ++index;
                    prevSquare = square;
                } while (index <= endIndex && beforeWrap);

                // Steps back when the previous entry is nearer to ratio, so the nearer of the two
                // neighbours is returned.
                if (Math.abs(square - ratio) > Math.abs(prevSquare - ratio)) {
                    --index;
                }

                // Stepping back from a wrapped 0 gives -1, which becomes step 39.
                if (index < 0) {
                    index += 40;
                }

                return index;
            }
        }
    }

    public static final int nextRandom(int modulo) {
        // The unsigned shift clears the sign bit, so the result is in 0..modulo-1. A modulo of 0
        // throws ArithmeticException.
        return (random.nextInt() >>> 1) % modulo;
    }

    public static final int randomInRange(int min, int max) {
        // Masking the sign bit keeps the remainder non-negative, so the result is in min..max-1.
        // For example, (1, 3) gives 1 or 2. An equal min and max divides by zero.
        return (random.nextInt() & 2147483647) % (max - min) + min;
    }

    /**
     * The sprite array holds srcX, srcY, width and height, in that order.
     */
    public static final void drawSprite(Graphics graphics, short[] sprite, int x, int y, int flip, Image image) {
        drawFrameRegion(graphics, sprite[0], sprite[1], sprite[2], sprite[3], x, y, flip, image);
    }

    public static final void drawSpriteClipped(Graphics graphics, short[] sprite, int x, int y, int flip, Image image, short[] clip) {
        drawClippedRegion(graphics, sprite[0], sprite[1], sprite[2], sprite[3], x, y, flip, image, clip);
    }

    /**
     * Like drawFrameRegion, but the clip is the part of the destination rectangle that lies inside
     * clip, a {x, y, w, h} rectangle. Only flips 0 and 1 draw anything; 2, 3 and other codes draw
     * nothing.
     */
    public static final void drawClippedRegion(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY, int flip, Image image, short[] clip) {
        short[] outClip = new short[]{(short) dstX, (short) dstY, (short) width, (short) height};
        short[] visibleClip = intersectRect(clip, outClip);
        graphics.setClip(visibleClip[0], visibleClip[1], visibleClip[2], visibleClip[3]);
        switch (flip) {
            case 0:
                graphics.drawImage(image, dstX - srcX, dstY - srcY, 20);
                break;
            case 1:
                graphics.drawRegion(image, srcX, srcY, width, height, 2, dstX, dstY, 20);
            case 2:
            default:
        }
    }

    /**
     * Both inputs and the result are {x, y, w, h}. For example, {0, 0, 10, 10} and {5, 5, 10, 10}
     * give {5, 5, 5, 5}. Rectangles that do not overlap give a width or height of zero or less.
     */
    public static final short[] intersectRect(short[] a, short[] b) {
        int[] bounds = new int[]{Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.min(a[0] + a[2], b[0] + b[2]) - Math.max(a[0], b[0]),
                Math.min(a[1] + a[3], b[1] + b[3]) - Math.max(a[1], b[1])};
        return new short[]{(short) bounds[0], (short) bounds[1], (short) bounds[2], (short) bounds[3]};
    }

    /**
     * The table swaps flips 0 and 1 and swaps 2 and 3, which adds a horizontal mirror. align must
     * be 0..3.
     */
    public static final void drawSpriteMirrored(Graphics graphics, short[] sprite, int x, int y, int align, Image image) {
        byte[] flips = new byte[]{1, 0, 3, 2};
        drawFrameRegion(graphics, sprite[0], sprite[1], sprite[2], sprite[3], x, y, flips[align], image);
    }

    /**
     * The table swaps flips 0 and 2 and swaps 1 and 3, which adds a vertical flip.
     */
    public static final void drawSpriteUpsideDown(Graphics graphics, short[] sprite, int x, int y, int align, Image image) {
        byte[] flips = new byte[]{2, 3, 0, 1};
        drawFrameRegion(graphics, sprite[0], sprite[1], sprite[2], sprite[3], x, y, flips[align], image);
    }

    /**
     * Clips to the destination rectangle first. Flip 0 then draws the whole image shifted so that
     * (srcX, srcY) lands on (dstX, dstY), and the clip cuts away the rest. Flips 1, 2 and 3 use
     * the MIDP Sprite transforms MIRROR, MIRROR_ROT180 and ROT180. Anchor 20 is TOP | LEFT.
     */
    public static final void drawFrameRegion(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY, int flip, Image image) {
        graphics.setClip(dstX, dstY, width, height);
        switch (flip) {
            case 0:
                graphics.drawImage(image, dstX - srcX, dstY - srcY, 20);
                return;
            case 1:
                graphics.drawRegion(image, srcX, srcY, width, height, 2, dstX, dstY, 20);
                return;
            case 2:
                graphics.drawRegion(image, srcX, srcY, width, height, 1, dstX, dstY, 20);
                return;
            case 3:
                graphics.drawRegion(image, srcX, srcY, width, height, 3, dstX, dstY, 20);
            default:
        }
    }

    /**
     * Same as drawFrameRegion but sets no clip. With flip 0 the whole image is drawn unless the
     * caller has already clipped.
     */
    public static final void drawFramePart(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY, int flip, Image image) {
        switch (flip) {
            case 0:
                graphics.drawImage(image, dstX - srcX, dstY - srcY, 20);
                return;
            case 1:
                graphics.drawRegion(image, srcX, srcY, width, height, 2, dstX, dstY, 20);
                return;
            case 2:
                graphics.drawRegion(image, srcX, srcY, width, height, 1, dstX, dstY, 20);
                return;
            case 3:
                graphics.drawRegion(image, srcX, srcY, width, height, 3, dstX, dstY, 20);
            default:
        }
    }

    /**
     * Tiles are numbered row by row across the image. With an image 90 wide and tileW 9 there are
     * 10 per row, so tile 13 is column 3, row 1, and the image is drawn at (dstX - 27, dstY - 9).
     */
    public static final void drawTiledImage(Graphics target, int dstX, int dstY, int tileW, int tileH, int tileIdx, Image image) {
        int tilesPerRow = image.getWidth() / tileW;
        target.setClip(dstX, dstY, tileW, tileH);
        target.drawImage(image, dstX - tileIdx % tilesPerRow * tileW, dstY - tileIdx / tilesPerRow * tileH, 20);
    }

    public static final void resetClip(Graphics graphics) {
        // The full 240x320 screen.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Base speeds for particles; each particle gets a random spread around them.
     */
    private static int baseVx;
    private static int baseVy;
    /**
     * drawParticles draws only while this is set. flipRequested is used once and then cleared.
     */
    public static boolean particlesActive;
    public static boolean flipRequested;
    /**
     * Added to every particle's y when drawn. initParticles resets it to 0.
     */
    private static int offsetY = 0;
    /**
     * Counted down by drawParticles and refilled once it reaches 1.
     */
    private static int spawnTimer = 0;
    private static int[] particleX = null;
    private static int[] particleY = null;
    private static byte[] particleVy = null;
    private static byte[] particleVx = null;
    private static int[] particleKind = null;

    /**
     * Allocates new arrays on every call, which discards the previous particle state.
     */
    public static final void initParticles() {
        offsetY = 0;
        spawnTimer = 0;
        particleCount = 200;
        particleX = new int[particleCount];
        particleY = new int[particleCount];
        particleVy = new byte[particleCount];
        particleVx = new byte[particleCount];
        particleKind = new int[particleCount];
        baseVx = 20;
        baseVy = 18;

        for (int i = 0; i < particleCount; ++i) {
            // Java's % keeps the sign, so the starting x spans -237..237 and y spans -316..316.
            // drawParticles later brings negative x back by adding 240.
            particleX[i] = rng.nextInt() % 100 * 240 / 100;
            particleY[i] = rng.nextInt() % 100 * 320 / 100;
            // The spread term is -3..3 (99 * 4 / 100 = 3), so y speed starts at 15..21 and x speed
            // at 17..23.
            particleVy[i] = (byte) (baseVy + rng.nextInt() % 100 * 4 / 100);
            particleVx[i] = (byte) (baseVx + rng.nextInt() % 100 * 4 / 100);
            // Particles 0, 50, 100 and 150 are kind 0; every other particle is kind 1 or 2.
            if (i % 50 == 0) {
                particleKind[i] = 0;
            } else {
                particleKind[i] = (byte) randomInRange(1, 3);
            }
        }
    }

    /**
     * Thirty-five drops stored as interleaved (x, y) pairs, all starting at (0, 0).
     */
    public static short[] dropCoords = new short[70];
    public static int dropMoveTick;

    public static final void updateDrops(int mode) {
        // The drops move on every second call, because the tick resets after reaching 2.
        if (++dropMoveTick > 1) {
            dropMoveTick = 0;

            for (int i = (dropCoords.length >> 1) - 1; i >= 0; --i) {
                switch (mode) {
                    // Mode 1 moves a drop up by 2; mode 2 also moves it left by 2. A drop whose y
                    // goes negative is respawned. The x line must run before the y line because it
                    // tests y before y is replaced. Other modes leave the drops in place.
                    case 1:
                        dropCoords[(i << 1) + 1] -= 2;
                        dropCoords[i << 1] = dropCoords[(i << 1) + 1] >= 0 ? dropCoords[i << 1] : (short) randomIntInclusive(0, 240);
                        dropCoords[(i << 1) + 1] = dropCoords[(i << 1) + 1] >= 0 ? dropCoords[(i << 1) + 1] : (short) randomIntInclusive(320, 100);
                        break;
                    case 2:
                        dropCoords[i << 1] -= 2;
                        dropCoords[(i << 1) + 1] -= 2;
                        dropCoords[i << 1] = dropCoords[(i << 1) + 1] >= 0 ? dropCoords[i << 1] : (short) randomIntInclusive(240, 360);
                        dropCoords[(i << 1) + 1] = dropCoords[(i << 1) + 1] >= 0 ? dropCoords[(i << 1) + 1] : (short) randomIntInclusive(320, 100);
                }
            }
        }
    }

    public static final int randomIntInclusive(int min, int max) {
        // For min <= max this returns min..max inclusive; for example, (0, 240) gives 0..240.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Moves the drops, then draws each one as a 9x9 tile from monsterImages[35], offset by (-84,
     * -10). frameTables[0] has one entry, so tile 0 is always drawn. frameIndex[0] is shared with
     * the kind-0 particles.
     */
    public static final void drawDrops(Graphics graphics, int mode) {
        updateDrops(mode);
        resetClip(graphics);

        for (int i = (dropCoords.length >> 1) - 1; i >= 0; --i) {
            if (frameIndex[0] >= frameTables[0].length - 1) {
                frameIndex[0] = 0;
            } else {
                ++frameIndex[0];
            }

            resetClip(graphics);
            drawTiledImage(graphics, dropCoords[i << 1] - 84, dropCoords[(i << 1) + 1] - 10, 9, 9, frameTables[0][frameIndex[0]], gameCanvas.monsterImages[35]);
        }
    }

    public static final int imageWidth(Image image) {
        return image.getWidth();
    }

    public static final int imageHeight(Image image) {
        return image.getHeight();
    }

    public static final void drawParticles(Graphics graphics) {
        if (particlesActive) {
            if (flipRequested) {
                // A requested flip points every horizontal speed one way: non-positive when
                // player.facing is 0, non-negative otherwise.
                if (gameCanvas.player.facing == 0) {
                    for (int i = 0; i < particleCount; ++i) {
                        if (particleVx[i] > 0) {
                            particleVx[i] = (byte) (-particleVx[i]);
                        }
                    }
                } else {
                    for (int i = 0; i < particleCount; ++i) {
                        if (particleVx[i] < 0) {
                            particleVx[i] = (byte) (-particleVx[i]);
                        }
                    }
                }

                flipRequested = false;
            }

            int randomBits = 0;
            resetClip(graphics);
            // The refill is 200 plus -79..79, giving 121..279.
            if (spawnTimer > 1) {
                --spawnTimer;
            } else {
                spawnTimer = 200 + rng.nextInt() % 100 * 80 / 100;
            }

            for (int index = 0; index < particleCount; ++index) {
                // Draws one random int per nine particles and spends one decimal digit of it on
                // each particle.
                if (index % 9 == 0) {
                    randomBits = rng.nextInt();
                }

                particleY[index] += particleVy[index];
                // Wraps y past 320 back to 0, and x past 240 back to 0. A negative x is moved up
                // by 240.
                if (particleY[index] > 320) {
                    particleY[index] = 0;
                }

                particleX[index] += particleVx[index];
                if (particleX[index] > 240) {
                    particleX[index] = 0;
                }

                if (particleX[index] < 0) {
                    particleX[index] += 240;
                }

                // A digit above 8 speeds x up by one and a digit below 2 slows it by one; other
                // digits leave it unchanged.
                int digit = randomBits % 10;
                randomBits /= 10;
                if (digit > 8) {
                    ++particleVx[index];
                }

                if (digit < 2) {
                    --particleVx[index];
                }

                // Starting x speeds of 17..23 stay above 5 even after a nudge, so the first draw
                // sets them to 3.
                if (particleVx[index] > 5) {
                    particleVx[index] = 3;
                }

                // The cursor is per kind, not per particle, so it advances once for every particle
                // of that kind.
                if (frameIndex[particleKind[index]] >= frameTables[particleKind[index]].length - 1) {
                    frameIndex[particleKind[index]] = 0;
                } else {
                    ++frameIndex[particleKind[index]];
                }

                // Kind k reads frameTables[k][0] = k, so it uses cellParts[k], {5, k + 1, 0, 0}.
                // Kind 1 therefore draws region {13, 0, 6, 4} of monsterImages[5].
                byte cellIndex = frameTables[particleKind[index]][frameIndex[particleKind[index]]];
                short[] cellData = cellParts[cellIndex];
                int partRegionIndex = 0;
                int partBase = 0;
                int partImage = 0;
                int partDx = 0;

                for (int i = 0; i < cellData.length >> 2; ++i) {
                    partBase = i * 4;
                    partImage = cellData[partBase];
                    partRegionIndex = Math.abs(cellData[partBase + 1]) - 1;
                    partDx = cellData[partBase + 2];
                    int partDy = cellData[partBase + 3];
                    // All stored values are positive, so flip 0 is chosen.
                    byte flip = quadrantOf(cellData[partBase], cellData[partBase + 1]);
                    drawFrameRegion(graphics, regionTable[partRegionIndex * 4], regionTable[partRegionIndex * 4 + 1], regionTable[partRegionIndex * 4 + 2], regionTable[partRegionIndex * 4 + 3],
                            particleX[index] + partDx, particleY[index] + offsetY + partDy, flip, gameCanvas.monsterImages[partImage]);
                }
            }
        }
    }

    /**
     * Rewinds all 20 slots of both cursor arrays. frameIndex is not touched.
     */
    public static final void resetSequenceIndexes() {
        for (int i = 0; i < bodyFrameCursor.length; ++i) {
            bodyFrameCursor[i] = 0;
        }

        for (int i = 0; i < sequenceIndex.length; ++i) {
            sequenceIndex[i] = 0;
        }
    }

    /**
     * Advances the slot's cursor before reading, so the first call after a reset returns the
     * second entry. With offset 7, {0, 1, 2, 1}, the calls return 1, 2, 1, 0, 1 and so on. If the
     * slot is switched to a shorter row, a cursor past its end wraps to 0.
     */
    public static final int nextBodyFrame(int slot, int offset) {
        if (bodyFrameCursor[slot] >= animFrames[offset].length - 1) {
            bodyFrameCursor[slot] = 0;
        } else {
            ++bodyFrameCursor[slot];
        }

        return animFrames[offset][bodyFrameCursor[slot]];
    }

    /**
     * Returns the position, not the frame value. drawAnimFrame reads the value at this position
     * itself, so call this first to advance the animation.
     */
    public static final int nextSequenceFrame(int slot, int offset) {
        if (sequenceIndex[slot] >= frameSequences[offset].length - 1) {
            sequenceIndex[slot] = 0;
        } else {
            ++sequenceIndex[slot];
        }

        return sequenceIndex[slot];
    }

    /**
     * Draws the parts of the slot's current frame without advancing it. The image comes from the
     * set in the switch below, not from a part's first value. Any exception is printed and
     * swallowed, so the remaining parts of that frame are skipped and the caller carries on.
     */
    public static final void drawAnimFrame(Graphics graphics, int x, int y, int set, int slot) {
        // Records how far the drawing got, for the message in the catch block.
        int debugStep = 0;

        try {
            byte frame = frameSequences[set][sequenceIndex[slot]];
            debugStep = 1;
            short[] parts = spriteParts[set][frame];
            debugStep = 2;

            for (int i = 0; i < parts.length >> 2; ++i) {
                int base = i * 4;
                debugStep = 4;
                // Region numbers are stored 1-based, with their sign used for flipping. For
                // example, set 4 frame 1, {2, 2, -10, -4}, uses region 1, {4, 0, 20, 20}, drawn at
                // (x - 10, y - 4).
                int regionIndex = Math.abs(parts[base + 1]) - 1;
                debugStep = 5;
                int partX = parts[base + 2];
                int partY = parts[base + 3];
                byte flip = quadrantOf(parts[base], parts[base + 1]);
                debugStep = 6;
                Image image = null;
                switch (set) {
                    case 0:
                        debugStep = 7;
                        break;
                    case 1:
                        image = gameCanvas.menuImages[5];
                        debugStep = 8;
                        break;
                    case 2:
                        image = gameCanvas.worldMapImages[3];
                        debugStep = 9;
                        break;
                    case 3:
                        image = gameCanvas.armImages[10];
                        break;
                    case 4:
                        image = gameCanvas.monsterImages[2];
                        break;
                    case 5:
                        image = gameCanvas.monsterImages[3];
                        break;
                    case 6:
                        image = gameCanvas.bgImages[1];
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        image = gameCanvas.tileImages[23];
                }

                drawFrameRegion(graphics, partRegions[set][regionIndex * 4], partRegions[set][regionIndex * 4 + 1], partRegions[set][regionIndex * 4 + 2], partRegions[set][regionIndex * 4 + 3], x + partX, y + partY,
                        flip, image);
                debugStep = 10;
            }
        } catch (Exception e) {
            System.out.println("drawTempFrame ==== " + e + " debug === " + debugStep);
        }

    }

    // builds a fading strip once and draws it shrinking in from all four screen edges
    public static final void drawEdgeFade(Graphics graphics) {
        if (edgeFadeActive) {
            // In state 176 nothing is drawn and edgeFadeInset keeps its value, so the effect
            // resumes later from the same point.
            if (gameCanvas.currentState == 176) {
                return;
            }

            // edgeFadeInset counts from 20 down to 1 at one step per call, so the border is drawn
            // for 20 calls.
            if (edgeFadeInset > 0) {
                if (edgeFadeImage == null) {
                    // 6400 = 20 x 320 pixels for edgeFadeWidth 20. The row-0 index uses a literal 20
                    // and the copy uses edgeFadeWidth, so edgeFadeWidth, the literals and this size must
                    // change together.
                    int[] pixels = new int[6400];
                    for (int row = 0; row < 320; row++) {
                        if (row == 0) {
                            for (int col = 0; col < edgeFadeWidth; col++) {
                                // Alpha falls from 255 at column 0 to 255 - 255 * col / 20; column
                                // 10 gets 128. Red is fixed at 197 and green and blue at 0.
                                pixels[col + row * 20] = (255 - 255 * col / edgeFadeWidth & 0xff) << 24 | (197 - 0 * col / edgeFadeWidth & 0xff) << 16
                                        | (0 - 0 * col / edgeFadeWidth & 0xff) << 8 | 0 - 0 * col / edgeFadeWidth & 0xff;
                            }
                        } else {
                            // Copies row 0 into every later row, so all rows are identical.
                            System.arraycopy(pixels, 0, pixels, row * edgeFadeWidth, 20);
                        }
                    }
                    // Passing true keeps the alpha channel of the pixels.
                    edgeFadeImage = Image.createRGBImage(pixels, edgeFadeWidth, 320, true);
                }

                graphics.setClip(0, 0, 240, 320);
                // Each strip sits edgeFadeInset - edgeFadeWidth past its edge. At edgeFadeInset 20 it is
                // fully on screen; at 10 only its outer half shows. Transform 2 mirrors the right
                // strip, while 5 and 7 turn it 90 degrees for top and bottom, so their 240-pixel
                // length runs across the screen. Anchor 0 is TOP | LEFT.
                graphics.drawRegion(edgeFadeImage, 0, 0, edgeFadeWidth, 320, 0, edgeFadeInset - edgeFadeWidth, 0, 0);
                graphics.drawRegion(edgeFadeImage, 0, 0, edgeFadeWidth, 320, 2, 240 - edgeFadeInset, 0, 0);
                graphics.drawRegion(edgeFadeImage, 0, 0, edgeFadeWidth, 240, 5, 0, edgeFadeInset - edgeFadeWidth, 0);
                graphics.drawRegion(edgeFadeImage, 0, 0, edgeFadeWidth, 240, 7, 0, 320 - edgeFadeInset, 0);
                --edgeFadeInset;
                return;
            }

            // Once the strips have slid out, the effect turns off and edgeFadeInset is refilled for
            // the next start. edgeFadeImage stays cached.
            edgeFadeActive = false;
            edgeFadeInset = edgeFadeWidth;
        }
    }

    public static short[] regionTable;

    public static short[][] cellParts;
    public static byte[][] frameTables;
    public static final int[] flashColors;

    /**
     * Gives 0 when both values are non-negative, 1 when only the second is negative, 2 when only
     * the first is negative, and 3 when both are. Used as a flip code, this makes a negative
     * second value mirror horizontally, a negative first value flip vertically, and both rotate
     * the part 180 degrees.
     */
    public static final byte quadrantOf(int deltaX, int deltaY) {
        if (deltaX >= 0 && deltaY >= 0) {
            return 0;
        } else if (deltaX >= 0 && deltaY < 0) {
            return 1;
        } else {
            return (byte) (deltaX < 0 && deltaY >= 0 ? 2 : 3);
        }
    }

    public static final byte[][] scrollStepsX;
    public static final byte[][] scrollStepsY;
    public static byte[] zoneMarks;

    public static String[] keyLabels;
    public static final byte[] mapEntryScripts;
    public static final short[] burstPoints;

    public static byte[] lateDropTypes;

    public static byte[][] animFrames;

    public static byte[][] frameSequences;
    public static short[][][] spriteParts;
    public static short[][] partRegions;
    /**
     * One cursor per particle kind. Cursor 0 is also advanced by drawDrops.
     */
    public static int[] frameIndex = new int[3];
    /**
     * Per-slot cursors for nextBodyFrame and nextSequenceFrame; slot must be 0..19.
     */
    public static int[] bodyFrameCursor = new int[20];
    public static int[] sequenceIndex = new int[20];
    public static Image edgeFadeImage = null;
    /**
     * Starts equal to edgeFadeWidth, and the edge-fade code puts it back to that value each time
     * the effect ends.
     */
    public static int edgeFadeInset = 20;
    public static int edgeFadeWidth = 20;
    public static boolean edgeFadeActive = false;

    public static int fadeLevel;
    public static final byte[] scriptDoneFlags;

    /**
     * Draws nothing itself; it only steps fadeLevel by level and resets the clip. Fading in jumps
     * to 255 once the level is above 230. Fading out stops at 0 and clears fadeFlags entries 0
     * and 3.
     */
    public static final void stepFadeLevel(Graphics graphics, boolean fadeIn, int level) {
        if (fadeIn) {
            // At 228 with a level of 10 this gives 238, and the next call sets 255.
            if (fadeLevel <= 230) {
                fadeLevel += level;
            } else {
                fadeLevel = 255;
            }
        } else if (fadeLevel >= level) {
            fadeLevel -= level;
        } else {
            fadeLevel = 0;
            gameCanvas.fadeFlags[0] = 0;
            gameCanvas.fadeFlags[3] = 0;
        }

        resetClip(graphics);
    }

    /**
     * image is a strip of the digits 0..9, each digitW wide. Digits are drawn from right to left
     * with a 1-pixel gap, starting at drawX, the rightmost digit. Align 2 puts the leftmost digit
     * at x, align 1 roughly centres the number on x, and other values put the rightmost digit at
     * x.
     */
    public static final void drawNumber(Graphics graphics, Image image, int x, int y, int digitW, int digitH, int value, int align) {
        String numberText = new StringBuffer().append(value).toString();
        int drawX = x;
        if (align == 1) {
            // For three digits with digitW 8, drawX = x + 27 / 2 - 9 = x + 4, so the digits cover
            // x - 14 to x + 12.
            drawX = x + (digitW + 1) * numberText.length() / 2 - 1 - digitW;
        } else if (align == 2) {
            // For 345 with digitW 8, drawX = x + 18, so 5, 4 and 3 are drawn at x + 18, x + 9 and
            // x.
            drawX = x + (digitW + 1) * (numberText.length() - 1);
        } else if (align == 3) {
            drawX = x;
        }

        // The do-while draws at least one digit, so 0 is shown as "0".
        do {
            graphics.setClip(drawX, y, digitW, digitH);
            // Shifts the strip so that the cell for digit value % 10 lies in the one-digit clip.
            graphics.drawImage(image, drawX - value % 10 * digitW, y, 20);
            value /= 10;
            drawX -= digitW + 1;
        } while (value != 0);

        graphics.setClip(0, 0, 240, 320);
    }
}
