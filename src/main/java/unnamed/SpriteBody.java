/*
 * Adds image drawing to a collision body. setHorizontalFrames, setGridFrames and setTiledImage cut
 * a strip image into frames and pick renderMode, and drawAtTime draws the body centered on its
 * centroid, choosing the animation frame from the static elapsedTime shared by every sprite. In
 * the rotational mode it also picks a pre-rotated row and a quarter-turn transform from the angle;
 * draw supplies the body's own rotation.
 */
package unnamed;

import common.ResultPanel;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteBody extends Body {
    /*
     *	This class represents a collision body with its sprite image
     */

    public int renderMode = 0;
    //0 = vector outline only
    //1 = horizontal frame sequence (index of array = frame number) RECTANGULAR PLATFORM ORDY
    //2 = grid rotational (index X = number of different frames, index Y = variation in angle) PIECE
    //3 = tiled background

    public Image[][] frames = null;
    private boolean visible = false;
    private int frameOffset = 0;
    /**
     * elapsedTime units per animation frame; drawAtTime divides by it whenever a mode has more
     * than one frame, so it must not be zero then.
     */
    private int frameDelay = 1;
    public int frameWidth = 0;
    public int frameHeight = 0;
    public int offsetX = 0;
    public int offsetY = 0;

    private boolean reversed = false;

    /**
     * Shared by all sprites, so their animations stay in step; nothing in this class advances it.
     */
    public static long elapsedTime = 0;

    /**
     * Runs the base constructor on model's points, so both bodies hold the same points array and
     * vertex objects; centroid, radii and inertia are recomputed from the current shape, while
     * velocity and rotation start at zero.
     */
    public SpriteBody(Body model) {
        super(model.points, model.mass);
    }

    public SpriteBody(Point2[] points, long mass) {
        super(points, mass);
    }

    public SpriteBody(SpriteBody other) {
        super(other);
        this.renderMode = other.renderMode;
        this.frames = other.frames;
        this.frameWidth = other.frameWidth;
        this.frameHeight = other.frameHeight;
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
        this.reversed = other.reversed;
        this.frameDelay = other.frameDelay;
    }

    public void setHorizontalFrames(Image image, int frameCount, int frameDelay) {
        //splits a horizontal image sequence (with frameCount frames) into separate images
        this.renderMode = 1;
        this.frames = new Image[1][frameCount];
        this.frameDelay = frameDelay;
        if (frameCount == 1) {
            this.frames[0][0] = image;
            this.frameWidth = image.getWidth();
            this.frameHeight = image.getHeight();
        } else {
            // Integer division drops leftover columns. Example: 100 pixels with 3 frames gives
            // 33-pixel frames cut at 0, 33 and 66.
            this.frameWidth = image.getWidth() / frameCount;
            this.frameHeight = image.getHeight();
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                this.frames[0][frameIndex] = Image.createImage(image, frameIndex * this.frameWidth, 0, this.frameWidth, this.frameHeight, 0);
            }
        }
    }

    /**
     * Rows are rotations and columns animation frames: row 0 holds the source frames and row r
     * each frame turned r / nFramesY of a quarter turn, so with nFramesY 3 the rows are 0, 30 and
     * 60 degrees. drawAtTime covers the remaining three quarters with 90-degree transforms.
     */
    public void setGridFrames(Image image, int nFramesY, int nFramesX, int frameDelay) {
        //splits a horizontal sequence of object images, each for a 90 degrees rotation sequence
        this.renderMode = 2;
        this.frames = new Image[nFramesY][nFramesX];
        this.frameDelay = frameDelay;
        if (nFramesX == 1) {
            this.frameWidth = image.getWidth();
            this.frameHeight = image.getHeight();
            this.frames[0][0] = image;
            for (int rotIndex = 1; rotIndex < nFramesY; rotIndex++) {
                this.frames[rotIndex][0] = ResultPanel.rotateImage(image, (FixedMath.PI_VALUE >> 1) * rotIndex / nFramesY);
            }
        } else {
            this.frameWidth = image.getWidth() / nFramesX;
            this.frameHeight = image.getHeight();
            for (int frameIndex = 0; frameIndex < nFramesX; frameIndex++) {
                this.frames[0][frameIndex] = Image.createImage(image, frameIndex * this.frameWidth, 0, this.frameWidth, this.frameHeight, 0);
                for (int rotIndex = 1; rotIndex < nFramesY; rotIndex++) {
                    this.frames[rotIndex][frameIndex] = ResultPanel.rotateImage(this.frames[0][frameIndex], (FixedMath.PI_VALUE >> 1) * rotIndex / nFramesY);
                }
            }
        }
    }

    /**
     * imgW and imgH give the area to fill, not the tile size; the tile is the whole image or, with
     * several frames, an equal-width column of it.
     */
    public void setTiledImage(Image image, int imgW, int imgH, int nFrames, int frameDelay) {
        this.renderMode = 3;
        this.frameDelay = frameDelay;
        this.frames = new Image[1][nFrames];
        this.frameWidth = imgW;
        this.frameHeight = imgH;
        if (nFrames == 1) {
            this.frames[0][0] = image;
        } else {
            int frameW = image.getWidth() / nFrames;
            for (int frameIndex = 0; frameIndex < nFrames; frameIndex++) {
                this.frames[0][frameIndex] = Image.createImage(image, frameIndex * frameW, 0, frameW, image.getHeight(), 0);
            }
        }
    }

    /**
     * frames[0] is read before the switch, so frames must be non-null in every mode, vector
     * outline included. angle only matters in mode 2.
     */
    public final void drawAtTime(Graphics graphics, long angle, int dx, int dy) {
        int frameIndex = 0;
        // The frame index is (elapsedTime / frameDelay) mod frame count. Example: elapsedTime 25,
        // frameDelay 4 and 3 frames give 6 mod 3, frame 0.
        if (this.frames[0].length > 1) {
            frameIndex = (int) ((elapsedTime) / this.frameDelay % (long) this.frames[0].length);
        }
        //DRAW A FRAME OF THIS SPRITE
        switch (this.renderMode) {
            case 0: //vector outline only
                graphics.setColor(0x00ffffff);
                // lastIdx starts at the last vertex so the closing edge is drawn too.
                for (int i = 0, lastIdx = this.points.length - 1; i < this.points.length; lastIdx = i++) {
                    graphics.drawLine(
                        FixedMath.toInt(this.points[i].x) + dx,
                        FixedMath.toInt(this.points[i].y) + dy,
                        FixedMath.toInt(this.points[lastIdx].x) + dx,
                        FixedMath.toInt(this.points[lastIdx].y) + dy
                    );
                }
                break;
            case 1: //horizontal frame sequence
                // The frame is centered on the centroid, then moved left by offsetX and up by
                // offsetY.
                graphics.drawImage(this.frames[0][frameIndex], FixedMath.toInt(this.centroid.x) - this.offsetX - (this.frames[0][frameIndex]).getWidth() / 2 + dx, FixedMath.toInt(this.centroid.y) - this.offsetY - (this.frames[0][frameIndex]).getHeight() / 2 + dy, 0);
                break;
            case 2: //grid rotational
                // With n rows, a full turn splits into 4n slots of a quarter turn over n; adding
                // half a slot before wrapping rounds to the nearest slot, and refs is the slot
                // index. Example: n 3 gives 30-degree slots, so 100 degrees becomes 115, times 3
                // over 90 is 3.8, refs 3.
                int refs = FixedMath.toInt(FixedMath.div(FixedMath.wrapAnglepositive(angle + FixedMath.PI_VALUE / (this.frames.length << 2)) * this.frames.length, FixedMath.PI_VALUE >> 1));
                // refs mod n picks the row and the range of refs picks the quarter-turn transform;
                // refs equal to 4n is a full turn and keeps TRANS_NONE. In the example, row 0 with
                // TRANS_ROT90.
                int rotIndex = refs % this.frames.length;
                int transform = Sprite.TRANS_NONE;
                if (refs >= this.frames.length && refs != (this.frames.length << 2)) {
                    if (refs < (this.frames.length << 1)) {
                        transform = Sprite.TRANS_ROT90;
                    } else if (refs < this.frames.length * 3) {
                        transform = Sprite.TRANS_ROT180;
                    } else {
                        transform = Sprite.TRANS_ROT270;
                    }
                }

                // Mirroring reflects the row index to n - rotIndex and swaps in the matching
                // mirrored transform. Row 0 keeps its rotation, drawn mirrored.
                if (this.reversed) {
                    if (rotIndex > 0) {
                        rotIndex = this.frames.length - rotIndex;
                        switch (transform) {
                            case Sprite.TRANS_NONE:
                                transform = Sprite.TRANS_MIRROR_ROT90;
                                break;
                            case Sprite.TRANS_ROT180:
                                transform = Sprite.TRANS_MIRROR_ROT270;
                                break;
                            case Sprite.TRANS_ROT90:
                                transform = Sprite.TRANS_MIRROR_ROT180;
                                break;
                            case Sprite.TRANS_ROT270:
                                transform = Sprite.TRANS_MIRROR;
                                break;
                            default:
                                break;
                        }
                    } else if (transform == Sprite.TRANS_ROT180) {
                        transform = Sprite.TRANS_MIRROR_ROT180;
                    } else if (transform == Sprite.TRANS_ROT270) {
                        transform = Sprite.TRANS_MIRROR_ROT270;
                    } else {
                        transform |= Sprite.TRANS_MIRROR;
                    }
                }

                // An untransformed frame is drawn with drawImage; otherwise drawRegion applies the
                // transform over the whole frame, both anchored at the center.
                if (transform == Sprite.TRANS_NONE) {
                    graphics.drawImage(this.frames[rotIndex][frameIndex], FixedMath.toInt(this.centroid.x) + dx, FixedMath.toInt(this.centroid.y) + dy, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.drawRegion(this.frames[rotIndex][frameIndex], 0, 0, (this.frames[rotIndex][frameIndex]).getWidth(), (this.frames[rotIndex][frameIndex]).getHeight(), transform, FixedMath.toInt(this.centroid.x) + dx, FixedMath.toInt(this.centroid.y) + dy, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 3: //tiled background
                // The caller's clip is saved so tiles can be clipped to the frameWidth by
                // frameHeight box centered on the centroid, then restored.
                int oClipX = graphics.getClipX();
                int oClipY = graphics.getClipY();
                int oClipW = graphics.getClipWidth();
                int oClipH = graphics.getClipHeight();
                int cBaseX = FixedMath.toInt(this.centroid.x) - this.frameWidth / 2 + dx;
                int cBaseY = FixedMath.toInt(this.centroid.y) - this.frameHeight / 2 + dy;
                graphics.setClip(cBaseX, cBaseY, this.frameWidth, this.frameHeight);
                int frameW = (this.frames[0][frameIndex]).getWidth();
                int frameH = (this.frames[0][frameIndex]).getHeight();
                // The loop bounds add a spare tile in each direction and the clip trims the
                // overflow. Example: a 100-pixel box with 32-pixel tiles draws columns 0 to 4.
                for (int xLoop = 0; xLoop <= this.frameWidth / frameW + 1; xLoop++)
                    for (int frameYIndex = 0; frameYIndex <= this.frameHeight / frameH + 1; frameYIndex++)
                        graphics.drawImage(this.frames[0][frameIndex], cBaseX + frameW * xLoop, cBaseY + frameH * frameYIndex, 0);
                graphics.setClip(oClipX, oClipY, oClipW, oClipH);
                break;
            default:
                ;
        }
    }

    public final void draw(Graphics graphics, int dx, int dy) {
        this.drawAtTime(graphics, this.rotation, dx, dy);
    }

}
