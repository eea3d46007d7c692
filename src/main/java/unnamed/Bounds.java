package unnamed;

/**
 * The moving rectangle of a sprite: position, velocity, acceleration and paths come from
 * Component, in world units (7200 to a screen pixel, see Units.xToWorld). It carries the sprite's
 * drawn layers, its AnimatedSprite (null for the sprites of Level.createPlain) and its Picture
 * (null when Level.createGrid is given no parameters), keeps them at its screen position, and
 * holds the sort key of SpriteManager's draw list.
 */
public final class Bounds extends Component {

    /**
     * The animation state SpriteManager reads to keep its list of active sprites; null without an
     * AnimatedSprite.
     */
    public final Motion motion;

    private final AnimatedSprite sprite;
    private final Picture picture;
    private final int width; // size in world units
    private final int height;
    private int sortKey;
    private boolean enabled = true;
    private int alpha = 255;
    private long totalTime = 0; // time and number of ticks the bounds have run
    private int stepCount = 0;

    public Bounds(AnimatedSprite sprite, int width, int height, Picture picture, boolean adjusted) {
        super(adjusted);
        this.sprite = sprite;
        this.width = width;
        this.height = height;
        this.picture = picture;
        motion = sprite != null ? new Motion() : null;
    }

    public Bounds(int width, int height, Picture picture, boolean adjusted) {
        this(null, width, height, picture, adjusted);
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Sizes in blocks of 2880 world units, the unit the layouts give them in.
     */
    public final int getSpanX() {
        return width / Units.TICKS_PER_UNIT;
    }

    public final int getSpanY() {
        return height / Units.TICKS_PER_UNIT;
    }

    /**
     * Places the bounds at (x, y) and keeps that point as their origin (getOriginX/getOriginY).
     */
    public final void setOffset(int x, int y) {
        setOrigin(x, y);
        setPosition(x, y);
    }

    public final void setPosition(int x, int y) {
        setX(x);
        setY(y);
        refresh(0, 0);
    }

    public final void movePosition(int dx, int dy) {
        setPosition(getX() + dx, getY() + dy);
    }

    /**
     * The draw list is kept in ascending key order; SpriteManager.resortSprite re-sorts a sprite
     * after its key changes.
     */
    public final void setLayer(int sortKey) {
        this.sortKey = sortKey;
    }

    public final int getSortKey() {
        return sortKey;
    }

    /**
     * Shows the given frame of the current animation of the AnimatedSprite.
     */
    public final void setFrame(int frame) {
        if (sprite != null) {
            sprite.setFrame(frame);
        }
    }

    /**
     * Draws the AnimatedSprite under the given transform (a Sprite.TRANS_* value).
     */
    public final void setTransform(int transform) {
        if (sprite != null) {
            sprite.setTransform(transform);
        }
    }

    /**
     * A flag the game logic sets and reads through isEnabled; the bounds start enabled.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * MIDP draws sprites opaque, so alpha 0 hides the drawn layers and any other value shows them.
     */
    public final void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public final int getTotalTime() {
        return (int) totalTime;
    }

    public final int getStepCount() {
        return stepCount;
    }

    /**
     * Places the AnimatedSprite at the screen position of the bounds for the current view, moved
     * by (dx, dy) pixels. The Picture reads the position when it is drawn.
     */
    public final void refresh(int dx, int dy) {
        if (sprite != null) {
            sprite.setPosition(Units.worldXToPixels(getScreenX()) + dx, Units.worldYToPixels(getScreenY()) + dy);
        }
    }

    /**
     * Moves the bounds (paths, velocity, acceleration) and runs the Picture's frames. The
     * AnimatedSprite's frames run in SpriteManager.updateSprites through motion, for the sprites
     * in its active list.
     */
    public final void onTick(long time) {
        stepTime(time);
        refresh(0, 0);
        totalTime += time;
        stepCount++;
        if (picture != null) {
            picture.onTick(time);
        }
    }

    public final void draw(OrientedGraphics g) {
        if (alpha == 0) {
            return;
        }
        if (sprite != null) {
            sprite.paint(g);
        }
        if (picture != null) {
            picture.draw(g);
        }
    }

    /**
     * Rectangles overlap when they share an area; touching edges do not count. With precise set
     * and an AnimatedSprite on both sides, the sprites decide inside the shared rectangle, on
     * their per-frame rectangles or, where a sprite's descriptor asks for them, on pixel masks
     * (AnimatedSprite.collidesWith).
     */
    public final boolean overlaps(Bounds other, boolean precise) {
        if (getX() >= other.getX() + other.width || other.getX() >= getX() + width
                || getY() >= other.getY() + other.height || other.getY() >= getY() + height) {
            return false;
        }
        if (precise && sprite != null && other.sprite != null) {
            return sprite.collidesWith(other.sprite);
        }
        return true;
    }

    /**
     * Called once, when the sprite is destroyed: its MIDP sprites go back to the pools.
     */
    public final void release() {
        if (sprite != null) {
            sprite.dispose();
        }
    }

    /**
     * The AnimatedSprite's state as SpriteManager reads it. The sprite is in the active list while
     * its animation has more than one frame (getFrameCount) or a play-once animation runs
     * (playingOnce); update advances its frames and returns false once it no longer needs
     * ticking. While a play-once animation that may not be interrupted runs, isInterruptible is
     * false and no animation change is made.
     */
    public final class Motion {

        public boolean playingOnce = false;

        public boolean isInterruptible() {
            return sprite.isInterruptible();
        }

        public int getFrameCount() {
            return sprite.getFrameCount();
        }

        /**
         * Plays the animation once and then returns to the current one; mayInterrupt leaves it
         * open to the next change.
         */
        public void playOnce(int animation, boolean mayInterrupt) {
            sprite.playAnimationOnce(animation, mayInterrupt);
            sync();
        }

        /**
         * Makes the animation the one the sprite shows from now on.
         */
        public void restart(int animation) {
            sprite.restartAnimation(animation);
            sync();
        }

        public boolean update(long time) {
            boolean due = sprite.tick(time);
            sync();
            return due;
        }

        /**
         * Copies the sprite's play-once state into playingOnce.
         */
        public void sync() {
            playingOnce = sprite.playingOnce;
        }
    }
}
