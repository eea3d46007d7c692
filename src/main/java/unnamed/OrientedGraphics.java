/*
 * Maps drawing in a logical, possibly rotated coordinate space onto a real MIDP Graphics target,
 * choosing the mapping from GameLoop.orientation on every call. With orientation 1 a logical point
 * (x, y) lands on device point (width - y, x); with orientation 2 it lands on (y, height - x).
 * Rectangles, arcs, clips and images also swap their width and height, and they shift their corner
 * by their own size so that the same pixels are covered. The width and height fields describe the
 * device surface, so an instance must be made through a factory that sets them to match its
 * target. Changing GameLoop.orientation between calls changes the mapping of all later calls on
 * every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Wraps a Graphics object and rotates drawing coordinates according to
 * GameLoop.orientation (0 draws unrotated, 1 and 2 rotate by a quarter turn).
 */

public final class OrientedGraphics {
    /**
     * A single instance reused by useShared, so any caller that still holds it sees its target
     * change on the next useShared call.
     */
    static final OrientedGraphics SHARED = new OrientedGraphics();

    /**
     * Only the target is replaced; the shared width and height stay as they are, which are the
     * GameLoop defaults unless something has set them.
     */
    public static final OrientedGraphics useShared(Graphics target) {
        SHARED.graphics = target;
        return SHARED;
    }

    /**
     * Gives a separate instance with the default width and height, for drawing that must not
     * disturb the shared one.
     */
    public static final OrientedGraphics wrap(Graphics target) {
        OrientedGraphics result = new OrientedGraphics();
        result.graphics = target;
        return result;
    }

    /**
     * Takes width and height from the image, so rotated coordinates are mirrored against the
     * image's own edges rather than the screen defaults.
     */
    public static final OrientedGraphics fromImage(Image image) {
        OrientedGraphics result = new OrientedGraphics();
        result.graphics = image.getGraphics();
        result.width = image.getWidth();
        result.height = image.getHeight();
        return result;
    }

    /**
     * Instances come only from the three factories, which keep graphics and the size fields
     * matched.
     */
    private OrientedGraphics() {
    }

    public void fillRotatedRect(int x, int y, int width, int height) {
        if (GameLoop.orientation == 0) {
            graphics.fillRect(x, y, width, height);
        } else if (GameLoop.orientation == 1) {
            // Example with width 240: a logical rect at (10, 20) sized 30x40 becomes device x 240
            // - 20 - 40 = 180, y 10, size 40x30, covering device x 180 to 220, which is width - y
            // for y from 20 to 60.
            graphics.fillRect(this.width - y - height, x, height,
                    width);
        } else {
            graphics.fillRect(y, this.height - x - width, height,
                    width);
        }
    }

    public int getClipLeft() {
        if (GameLoop.orientation == 0) {
            return graphics.getClipX();
        } else if (GameLoop.orientation == 1) {
            return graphics.getClipY();
        } else {
            // In orientation 2 the logical x grows as device y shrinks, so the left edge comes
            // from the bottom of the device clip.
            return height
                    - graphics.getClipY()
                    - graphics.getClipHeight();
        }
    }

    public final int getClipTop() {
        if (GameLoop.orientation == 0) {
            return graphics.getClipY();
        } else if (GameLoop.orientation == 1) {
            // In orientation 1 the logical y grows as device x shrinks, so the top edge comes from
            // the right side of the device clip.
            return width - graphics.getClipX()
                    - graphics.getClipWidth();
        } else {
            return graphics.getClipX();
        }
    }

    public final int getClipHeightOriented() {
        if (GameLoop.orientation == 0) {
            return graphics.getClipHeight();
        } else {
            // In both rotated modes the logical height runs along the device x axis.
            return graphics.getClipWidth();
        }
    }

    public int getClipWidthOriented() {
        if (GameLoop.orientation == 0) {
            return graphics.getClipWidth();
        } else {
            return graphics.getClipHeight();
        }
    }

    public void drawRotatedRect(int x, int y, int width, int height) {
        if (GameLoop.orientation == 0) {
            // MIDP drawRect outlines a box one pixel wider and taller than its arguments, so
            // subtracting 1 makes the outline cover exactly width by height pixels like the
            // matching fill.
            graphics.drawRect(x, y, width - 1, height - 1);
        } else if (GameLoop.orientation == 1) {
            graphics.drawRect(this.width - y - height, x,
                    height - 1, width - 1);
        } else {
            graphics.drawRect(y, this.height - x - width,
                    height - 1, width - 1);
        }
    }

    public int getColor() {
        return graphics.getColor();
    }

    public void setColor(int color24) {
        graphics.setColor(color24);
    }

    public void setColor(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    /**
     * Intersects with the current device clip, unlike setClipRotated, which replaces it.
     */
    public final void clipRotatedRect(int x, int y, int width, int height) {
        if (GameLoop.orientation == 0) {
            graphics.clipRect(x, y, width, height);
        } else if (GameLoop.orientation == 1) {
            graphics.clipRect(this.width - y - height, x, height,
                    width);
        } else {
            graphics.clipRect(y, this.height - x - width, height,
                    width);
        }
    }

    public final void setClipRotated(int x, int y, int width, int height) {
        if (GameLoop.orientation == 0) {
            graphics.setClip(x, y, width, height);
        } else if (GameLoop.orientation == 1) {
            graphics.setClip(this.width - y - height, x, height,
                    width);
        } else {
            graphics.setClip(y, this.height - x - width, height,
                    width);
        }
    }

    public final void drawImageOriented(Image image, int x, int y) {
        if (GameLoop.orientation == 0) {
            graphics.drawImage(image, x, y, 0);
        } else if (GameLoop.orientation == 1) {
            graphics.drawImage(image, width - y - image.getWidth(), x,
                    0);
        } else {
            graphics.drawImage(image, y, height - x - image.getHeight(),
                    0);
        }
    }

    /** Draws an image with a given id. */
    public final void drawImageById(short id, int x, int y) {
        // The image is released right after each draw, so every call loads it again.
        Image image = Resources.loadImage(id, "images", true);
        drawImageOriented(image, x, y);
        Resources.releaseImage(id);
    }

    public final void fillRoundRectOriented(int x, int y, int width, int height,
                                            int arcWidth, int arcHeight) {
        if (GameLoop.orientation == 0) {
            graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        } else if (GameLoop.orientation == 1) {
            // The arc sizes swap along with the rect sizes, because the horizontal rounding
            // becomes vertical after a quarter turn.
            graphics.fillRoundRect(this.width - y - height, x, height, width, arcHeight,
                    arcWidth);
        } else {
            graphics.fillRoundRect(y, this.height - x - width, height, width, arcHeight,
                    arcWidth);
        }
    }

    public final void drawRoundRectOriented(int x, int y, int width, int height,
                                            int arcWidth, int arcHeight) {
        if (GameLoop.orientation == 0) {
            graphics.drawRoundRect(x, y, width - 1, height - 1, arcWidth, arcHeight);
        } else if (GameLoop.orientation == 1) {
            graphics.drawRoundRect(this.width - y - height, x, height - 1, width - 1,
                    arcHeight, arcWidth);
        } else {
            graphics.drawRoundRect(y, this.height - x - width, height - 1, width - 1,
                    arcHeight, arcWidth);
        }
    }

    public final void fillTriangleOriented(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (GameLoop.orientation == 0) {
            graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        } else if (GameLoop.orientation == 1) {
            // Points map one by one with the point formula, so no size term is subtracted as it is
            // for rectangles.
            graphics.fillTriangle(width - y1, x1, width - y2, x2, width - y3, x3);
        } else {
            graphics.fillTriangle(y1, height - x1, y2, height - x2, y3, height - x3);
        }
    }

    public final void drawLineOriented(int x1, int y1, int x2, int y2) {
        if (GameLoop.orientation == 0) {
            graphics.drawLine(x1, y1, x2, y2);
        } else if (GameLoop.orientation == 1) {
            graphics.drawLine(width - y1, x1, width - y2, x2);
        } else {
            graphics.drawLine(y1, height - x1, y2, height - x2);
        }
    }

    public final void drawArcOriented(int x, int y, int width, int height,
                                      int startAngle, int arcAngle) {
        if (GameLoop.orientation == 0) {
            graphics.drawArc(x, y, width - 1, height - 1, startAngle, arcAngle);
        } else if (GameLoop.orientation == 1) {
            // A quarter turn moves every angle by the same amount, so only the start angle is
            // offset and the sweep passes through unchanged, since a rotation keeps the direction
            // of travel.
            graphics.drawArc(this.width - y - height, x, height - 1, width - 1, (270 +
                    startAngle) % 360, arcAngle);
        } else {
            graphics.drawArc(y, this.height - x - width, height - 1, width - 1, (90 +
                    startAngle) % 360, arcAngle);
        }
    }

    public final void fillArcOriented(int x, int y, int width, int height,
                                      int startAngle, int arcAngle) {
        if (GameLoop.orientation == 0) {
            graphics.fillArc(x, y, width, height, startAngle, arcAngle);
        } else if (GameLoop.orientation == 1) {
            graphics.fillArc(this.width - y - height, x, height, width, (270 +
                    startAngle) % 360, arcAngle);
        } else {
            graphics.fillArc(y, this.height - x - width, height, width, (90 +
                    startAngle) % 360, arcAngle);
        }
    }

    /**
     * A move has no origin, so it maps with the point formula minus its constant term: (dx, dy)
     * becomes (-dy, dx) in orientation 1 and (dy, -dx) in orientation 2.
     */
    public final void translateOriented(int x, int y) {
        if (GameLoop.orientation == 0) {
            graphics.translate(x, y);
        } else if (GameLoop.orientation == 1) {
            graphics.translate(-y, x);
        } else {
            graphics.translate(y, -x);
        }
    }

    /**
     * A translation is a move, not a point: this inverts translateOriented, without the width or
     * height that the point mapping adds.
     */
    public final int getTranslateX() {
        if (GameLoop.orientation == 0) {
            return graphics.getTranslateX();
        } else if (GameLoop.orientation == 1) {
            return graphics.getTranslateY();
        } else {
            return -graphics.getTranslateY();
        }
    }

    /**
     * Inverts the y part of translateOriented: in orientation 1 a logical dy went into device x
     * negated, and in orientation 2 it went into device x unchanged.
     */
    public int getTranslateY() {
        if (GameLoop.orientation == 0) {
            return graphics.getTranslateY();
        } else if (GameLoop.orientation == 1) {
            return -graphics.getTranslateX();
        } else {
            return graphics.getTranslateX();
        }
    }

    /**
     * Orientation 1 swaps MIRROR_ROT180 with MIRROR and MIRROR_ROT270 with MIRROR_ROT90.
     * Orientation 2 swaps NONE with ROT180 and ROT90 with ROT270. Other values pass through
     * unchanged.
     */
    public static int rotateTransform(int transform) {
        if (GameLoop.orientation == 0) {
            return transform;
        } else if (GameLoop.orientation == 1) {
            switch (transform) {
                case Sprite.TRANS_MIRROR_ROT180:
                    return Sprite.TRANS_MIRROR;
                case Sprite.TRANS_MIRROR:
                    return Sprite.TRANS_MIRROR_ROT180;
                case Sprite.TRANS_MIRROR_ROT270:
                    return Sprite.TRANS_MIRROR_ROT90;
                case Sprite.TRANS_MIRROR_ROT90:
                    return Sprite.TRANS_MIRROR_ROT270;
                default:
                    return transform;
            }
        } else {
            switch (transform) {
                case Sprite.TRANS_NONE:
                    return Sprite.TRANS_ROT180;
                case Sprite.TRANS_ROT180:
                    return Sprite.TRANS_NONE;
                case Sprite.TRANS_ROT90:
                    return Sprite.TRANS_ROT270;
                case Sprite.TRANS_ROT270:
                    return Sprite.TRANS_ROT90;
                default:
                    return transform;
            }
        }
    }

    /**
     * Device width used by every orientation 1 mapping; orientation 2 never reads it.
     */
    int width = GameLoop.ROTATED_SIDE;
    /**
     * Device height used by every orientation 2 mapping; orientation 1 never reads it.
     */
    int height = GameLoop.FULL_SIDE;

    /** The wrapped graphics object. */
    public Graphics graphics;
}
