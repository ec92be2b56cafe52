/*
 * Base for drawn game objects. Each sprite holds a committed position (x, y), a candidate position
 * (worldX, worldY), a facing and an animation state. The canvas and loader context is static, set
 * once by setContext for every sprite. draw reads the current frame through updateFrame, assembles
 * it from image parts and blits each part with the facing's transform. Hit boxes come as {x, y,
 * width, height} from getBorder and are compared with the overlap helpers. findGround tests the
 * candidate position against slope boxes and records the landed row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {

    public int x;
    public int y;
    /**
     * The candidate position for this step. findGround tests and may adjust it before it is copied
     * to x and y.
     */
    public int worldX;
    public int worldY;
    public int prevX;
    public int prevY;
    public int velX;
    public int velY;
    /**
     * 0 draws normally, 1 mirrors horizontally and 2 flips vertically; draw renders nothing for
     * any other value.
     */
    public byte facing = 0;
    public int pictureId;
    public int imageIndex;
    public short frameIndex;
    public short actionState;
    public int life;
    public short frameTick;
    public short boxWidth;
    public short boxHeight;
    public short boxFlags;
    public byte spriteIndex;
    public int groundY;
    /**
     * groundIndex is the slopeBoxes row last landed on, and onPlatform marks that a landing
     * happened. findGround sets both and uses them to keep a sprite on a slope after it walks off
     * the box.
     */
    public byte groundIndex;
    public boolean onPlatform = false;
    public boolean dead;
    public boolean visible = true;
    /**
     * Shared by all sprites; setContext must run before draw or any other method that reads game.
     */
    public static GameCanvas game;
    public static GameLoader data;
    /**
     * When set, updateFrame leaves frameIndex alone, and the subclass steps these frames itself.
     */
    public short[] frameIndices;
    public int drawX = 0;
    public int drawY = 0;

    public static final void setContext(GameCanvas canvas, EffectsRenderer renderer, GameLoader loader) {
        game = canvas;
        data = loader;
    }

    public static final boolean boxesOverlap(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) {
        return rectsOverlap(new int[]{x0, y0, w0, h0}, new int[]{x1, y1, w1, h1});
    }

    /**
     * Edges are exclusive, so boxes that only touch do not overlap: {0, 0, 10, 10} and {10, 0, 5,
     * 5} fail on 10 > 10. A null box counts as no overlap, which covers getBorder's null on
     * failure.
     */
    public static final boolean rectsOverlap(int[] a, int[] b) {
        if (a == null || b == null) {
            return false;
        }
        return a[0] < b[0] + b[2] && a[0] + a[2] > b[0]
                && a[1] < b[1] + b[3] && a[1] + a[3] > b[1];
    }

    public static final boolean overlaps(int x0, int y0, int w0, int h0, int[] rect) {
        if (rect == null) {
            return false;
        }
        return x0 < rect[0] + rect[2] && x0 + w0 > rect[0]
                && y0 < rect[1] + rect[3] && y0 + h0 > rect[1];
    }

    /**
     * Each actionState owns two entries in borderOffsets and borderSizes, so state 2 reads entries
     * 4 and 5. On any exception the error is printed and null is returned.
     */
    public int[] getBorder() {
        try {
            return new int[]{x + GameLoader.borderOffsets[pictureId][actionState << 1],
                y + GameLoader.borderOffsets[pictureId][(actionState << 1) + 1],
                GameLoader.borderSizes[pictureId][actionState << 1],
                GameLoader.borderSizes[pictureId][(actionState << 1) + 1]};
        } catch (Exception ex) {
            System.out.println("getBorder : " + ex + "   pic " + pictureId + " actionState" + actionState + "  IO.OBJ_FRAME_SIZE" + GameLoader.borderSizes[pictureId].length);
            return null;
        }
    }

    public void advanceFrame() {
        frameTick++;
    }

    /**
     * Zero counts as positive. draw uses the result as the dir for each part, taken from the signs
     * of the part's image and box fields.
     */
    public static final byte getDirection(int dx, int dy) {
        if (dx >= 0 && dy >= 0) {
            return 0;
        }
        if (dx >= 0 && dy < 0) {
            return 1;
        }
        if (dx < 0 && dy >= 0) {
            return 2;
        }
        return 3; // dx < 0 && dy < 0
    }

    /**
     * Restarts the animation and shows frame 0 of the new state at once.
     */
    public final void setAction(int actionState) {
        frameTick = 0;
        frameIndex = GameLoader.pictureAnims[pictureId][actionState][frameTick];
        this.actionState = (byte) actionState;
    }

    public final void updateFrame() {
        // Actors step their own frameIndices in update; this table is the other sprites'.
        if (frameIndices != null) {
            return;
        }
        // Wraps frameTick to 0 once advanceFrame pushes it past the last frame: with 4 frames,
        // tick 4 shows frame 0.
        if (frameTick > GameLoader.pictureAnims[pictureId][actionState].length - 1) {
            frameTick = 0;
        }
        frameIndex = GameLoader.pictureAnims[pictureId][actionState][frameTick];
    }

    public abstract void update();

    public short[] getClipFrames() {
        return null;
    }

    public void onFrameDraw() {
    }

    public void draw(Graphics g) {
        int debug = 0;
        try {
            debug = 1;
            updateFrame();
            debug = 4;
            short[] frameParts;

            // Picture ids 15 and 16 use drawLayerD; 9, 13 and 17 to 20 use drawLayerE; the rest
            // use pictureFrames.
            if (pictureId >= 15 && pictureId < 17) {
                frameParts = GameLoader.drawLayerD[pictureId][frameIndex];

            } else if (pictureId < 17 || pictureId > 20) {
                if (pictureId == 13 || pictureId == 9) {
                    frameParts = GameLoader.drawLayerE[pictureId][frameIndex];
                } else {
                    debug = 5;
                    frameParts = GameLoader.pictureFrames[pictureId][frameIndex];
                }
            } else {
                frameParts = GameLoader.drawLayerE[pictureId][frameIndex];
            }
            debug = 6;
            // Each part is four shorts: image, 1-based box index, x offset, y offset. The signs of
            // the first two choose dir and their absolute values are the indices. {-3, 2, 5, -4}
            // draws image 3 with partClips entry 1, dir 2, offset (5, -4).
            for (int i = 0; i < frameParts.length / 4; i++) {

                int idx = i << 2;

                debug = 7;
                // bankBoxes[2] and bankBoxes[3] serve as the part's width and height in the
                // mirrored and flipped cases below.
                short[] bankBoxes = GameLoader.partClips[pictureId][Math.abs(frameParts[idx + 1]) - 1];
                byte dir = getDirection(frameParts[idx], frameParts[idx + 1]);
                int imageNo = Math.abs(frameParts[idx]);
                debug = 8;
                imageIndex = frameParts[idx];
                debug = 9;
                Image image = game.monsterImages[imageNo];

                switch (facing) {
                    case 0:
                        // drawX and drawY are stored in fields before onFrameDraw, so that hook
                        // can read the part's screen position.
                        drawX = x + frameParts[idx + 2] - game.cameraX;
                        drawY = y + frameParts[idx + 3] - game.cameraY;
                        onFrameDraw();
                        // Only this facing uses getClipFrames; the mirrored and flipped cases
                        // always draw unclipped.
                        if (getClipFrames() == null) {
                            EffectsRenderer.drawSprite(g, bankBoxes,
                                    drawX,
                                    drawY, dir, image);
                        } else {
                            EffectsRenderer.drawSpriteClipped(g, bankBoxes,
                                    drawX,
                                    drawY, dir, image, getClipFrames());
                        }
                        break;
                    case 1:
                        // Offset and width are subtracted so the part mirrors about x. With x 100,
                        // offset 5, width 20 and camera 0, facing 0 covers 105 to 125 and facing 1
                        // covers 75 to 95.
                        drawX = x - frameParts[idx + 2] - bankBoxes[2] - game.cameraX;
                        drawY = y + frameParts[idx + 3] - game.cameraY;
                        onFrameDraw();
                        EffectsRenderer.drawSpriteMirrored(g, bankBoxes,
                                drawX,
                                drawY,
                                dir, image);
                        break;
                    case 2:
                        drawX = x + frameParts[idx + 2] - game.cameraX;
                        // The same mirroring on the y axis, using the box height.
                        drawY = y - frameParts[idx + 3] - bankBoxes[3] - game.cameraY;
                        onFrameDraw();
                        EffectsRenderer.drawSpriteUpsideDown(g, bankBoxes,
                                drawX,
                                drawY,
                                dir, image);
                        break;

                }

            }

            debug = 10;
            if (GameCanvas.debugTiles) {

                // The debug outline resets the clip to the full 240 by 320 area, so clipping from
                // the parts does not hide it.
                g.setClip(0, 0, 240, 320);
                g.setColor(0xff0000);
                int[] border = getBorder();
                g.drawRect(border[0] - game.cameraX, border[1] - game.cameraY, border[2], border[3]);

            }
        } catch (Exception ex) {
            System.out.println("draw err0r " + ex + "pic = " + pictureId + ",frameIndex " + frameIndex + ".testImageIndex " + imageIndex + "action " + actionState + ",debug " + debug);
        }
    }

    /**
     * Checks slopeBoxes rows {x, y, w, h, faceDir, shape}. The first row whose box contains (worldX,
     * worldY), edges included, decides and stops the scan. Returns 0 when landed there, otherwise
     * -1, and also -1 when there is no table.
     */
    public final int findGround() {
        if (GameLoader.slopeBoxes == null) {
            return -1;
        }

        int landedRow = -1;
        // groundY is cleared on each call and then holds the ground height of the containing box,
        // whether or not the landing turned out valid.
        groundY = 0;

        for (int i = 0; i < GameLoader.slopeBoxes.length; i++) {

            int px = GameLoader.slopeBoxes[i][0];
            int py = GameLoader.slopeBoxes[i][1];
            int pw = GameLoader.slopeBoxes[i][2];
            int ph = GameLoader.slopeBoxes[i][3];
            int faceDir = GameLoader.slopeBoxes[i][4];

            if (worldX < px || worldX > px + pw || worldY < py || worldY > py + ph) {

                // The point is outside this box, but this is the landed row and the sprite is not
                // rising. worldY snaps to the box edge on the side it left: leaving a faceDir 1
                // box to the right gives py + ph and to the left gives py, while faceDir 0 is the
                // reverse. The scan then goes on.
                if (velY >= 0 && onPlatform && groundIndex == i) {
                    if (worldX > px + pw) {
                        if (faceDir == 1) {
                            worldY = py + ph;
                        } else {
                            worldY = py;
                        }
                    } else if (worldX < px) {
                        if (faceDir == 1) {
                            worldY = py;
                        } else {
                            worldY = py + ph;
                        }
                    }
                }
                continue;
            }
            int shape = GameLoader.slopeBoxes[i][5];
            int dx;
            // Square boxes are 45-degree slopes; other boxes map the x offset through
            // slopeCurves[shape]. A square box at (100, 200), size 32, faceDir 0, with worldX 110
            // gives groundY = 200 + 32 - 10 = 222.
            if (pw == ph) {
                dx = worldX - px;
            } else {
                // dx indexes slopeCurves[shape], so each curve needs pw + 1 entries, since worldX
                // may equal px + pw.
                dx = worldX - px <= 0 ? 0 : worldX - px;
                dx = GameLoader.slopeCurves[shape][dx];
            }

            groundY = faceDir == 0 ? py + ph - dx : py + dx;
            boolean valid = false;
            // The point may sit up to 5 px above groundY when falling or still, and up to 13 px
            // when moving sideways without falling. With groundY 222 and worldY 210, walking lands
            // (210 >= 209), but falling does not, since it needs at least 217.
            if (velY > 0) {
                if (worldY >= groundY - 5) {
                    valid = true;
                }
            } else if (velX != 0) {
                if (worldY >= groundY - 13) {
                    valid = true;
                }
            } else {
                if (worldY >= groundY - 5) {
                    valid = true;
                }
            }
            if (valid) {
                landedRow = i;
                groundIndex = (byte) i;
                onPlatform = true;
            }
            // The first containing row ends the scan even when the landing fails, so later
            // overlapping rows are never checked.
            break;
        }
        return landedRow != -1 ? 0 : -1;
    }
}
