package unnamed;

import javax.microedition.lcdui.game.Sprite;

/**
 * The layer of images and texts a sprite draws over its AnimatedSprite, at the top-left of its
 * Bounds on the screen. Positions are in pixels of the landscape view from that corner.
 * <ul>
 * <li>The parameters (a row of GameData.intArrays) hold the images, one id each (-1 for none),
 * drawn at the top-left. Image n is the slot n of setFrames and setAnimation, which replace its
 * id by a run of frames.</li>
 * <li>The label (a table of GameData.intTables) holds the texts, one row each: font
 * (BitmapFont.presets index), x, y, anchor (BitmapFont.ANCHOR_* bits, 0 for top left), index of
 * the first text in Resources.strings (-1 for none). Text n is the slot n of setText.</li>
 * </ul>
 */
public final class Picture {

    private final Level level;
    private final int[] images;
    private final int[][] frames; // per image: the ids shown in turn, or null for its own id
    private final int[][] times; // per image: how long each frame shows, in milliseconds
    private final int[] frame;
    private final int[] elapsed;
    private int[][] label = null;
    private String[] texts = null;

    public Picture(Level level, int[] params) {
        this.level = level;
        images = params;
        frames = new int[params.length][];
        times = new int[frames.length][];
        frame = new int[frames.length];
        elapsed = new int[frames.length];
    }

    /**
     * Replaces the texts by the rows given, each showing its first text.
     */
    public void setLabel(int[][] rows) {
        label = rows;
        texts = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            texts[i] = rows[i][4] >= 0 ? Resources.strings[rows[i][4]] : "";
        }
    }

    public void setText(int slot, String text) {
        texts[slot] = text;
    }

    /**
     * The image of the slot shows the ids in turn, rate frames a second, from the first.
     */
    public void setFrames(int slot, int rate, int[] ids) {
        int[] durations = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            durations[i] = 1000 / rate;
        }
        setAnimation(slot, ids, durations);
    }

    /**
     * The image of the slot shows ids[i] for durations[i] milliseconds, in turn, from the first.
     * Every duration must be above 0.
     */
    public void setAnimation(int slot, int[] ids, int[] durations) {
        frames[slot] = ids;
        times[slot] = durations;
        frame[slot] = 0;
        elapsed[slot] = 0;
    }

    public void onTick(long time) {
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null) {
                elapsed[i] += time;
                // The time left over passes to the next frame, so one long tick may pass several.
                while (elapsed[i] >= times[i][frame[i]]) {
                    elapsed[i] -= times[i][frame[i]];
                    frame[i] = (frame[i] + 1) % frames[i].length;
                }
            }
        }
    }

    public void draw(OrientedGraphics g) {
        int x = Units.worldXToPixels(level.bounds.getScreenX());
        int y = Units.worldYToPixels(level.bounds.getScreenY());
        for (int i = 0; i < frames.length; i++) {
            int id = frames[i] != null ? frames[i][frame[i]] : images[i];
            if (id >= 0) {
                g.drawImageById((short) id, x + GameScreen.offsetX, y + GameScreen.offsetY);
            }
        }
        if (label != null) {
            // BitmapFont adds the screen offsets itself.
            for (int i = 0; i < label.length; i++) {
                BitmapFont.presets[label[i][0]].drawAnchored(g, texts[i], x + label[i][1],
                        y + label[i][2], label[i][3]);
            }
        }
    }

    /**
     * Moves rectangles to where a MIDP transform (Sprite.TRANS_*: mirror first, then turn
     * clockwise) takes them inside a width by height box. points holds records of five values: a
     * tag, kept as it is, then x, y, w, h in half pixels (doubled, so that centres stay whole);
     * width and height are in pixels. The transforms that turn a quarter swap w and h, as the box
     * becomes height by width. The records go to result, or back into points when it is null.
     * Example: ROT90 in a 10 by 4 box takes (2, 0, 6, 2) to (6, 2, 2, 6), both doubled.
     */
    public static void transformPoints(int[] points, int transform, int width, int height, int[] result) {
        if (result == null) {
            result = points;
        }
        int w = width * 2;
        int h = height * 2;
        for (int i = 0; i + 4 < points.length; i += 5) {
            int x = points[i + 1];
            int y = points[i + 2];
            int rw = points[i + 3];
            int rh = points[i + 4];
            result[i] = points[i];
            switch (transform) {
            case Sprite.TRANS_MIRROR_ROT180:
                y = h - y - rh;
                break;
            case Sprite.TRANS_MIRROR:
                x = w - x - rw;
                break;
            case Sprite.TRANS_ROT180:
                x = w - x - rw;
                y = h - y - rh;
                break;
            case Sprite.TRANS_MIRROR_ROT270:
                result[i + 1] = y;
                result[i + 2] = x;
                result[i + 3] = rh;
                result[i + 4] = rw;
                continue;
            case Sprite.TRANS_ROT90:
                result[i + 1] = h - y - rh;
                result[i + 2] = x;
                result[i + 3] = rh;
                result[i + 4] = rw;
                continue;
            case Sprite.TRANS_ROT270:
                result[i + 1] = y;
                result[i + 2] = w - x - rw;
                result[i + 3] = rh;
                result[i + 4] = rw;
                continue;
            case Sprite.TRANS_MIRROR_ROT90:
                result[i + 1] = h - y - rh;
                result[i + 2] = w - x - rw;
                result[i + 3] = rh;
                result[i + 4] = rw;
                continue;
            }
            result[i + 1] = x;
            result[i + 2] = y;
            result[i + 3] = rw;
            result[i + 4] = rh;
        }
    }
}
