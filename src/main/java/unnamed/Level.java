package unnamed;

/**
 * Holds a type array and, depending on the factory used, a picture layer, bounds and an animated
 * sprite. Every instance takes a new serial from a shared counter.
 */
public final class Level implements TimeListener {

    /*
     * member attribute definition
     */
    public int serial;
    public Picture picture;
    public Bounds bounds;
    public boolean dirty = false;
    public short[] types;
    public AnimatedSprite sprite;

    /*
     * factory methods
     */
    public static Level createGrid(final short[] types,
            final int spriteId,
            final int animationId,
            final int width,
            final int height,
            final int x,
            final int y,
            final int sortKey,
            final int[] images,
            final boolean adjusted) {

        final Level level = new Level();
        level.types = types;

        /*
         * build the component of the level
         */
        final AnimatedSprite sprite = new AnimatedSprite(spriteId, animationId, level);
        // With no images no layer is built, and Bounds receives a null layer.
        final Picture layer = images != null ? new Picture(level, images) : null;
        // Sizes are scaled by 2880, so a width of 3 gives 8640. The int product wraps for widths
        // above 745654.
        final Bounds bounds = new Bounds(sprite, width * Units.TICKS_PER_UNIT,
                height * Units.TICKS_PER_UNIT,
                layer,
                adjusted);

        level.picture = layer;
        level.sprite = sprite;
        level.bounds = bounds;

        /* default configuration */
        level.bounds.setOffset(x, y);
        level.bounds.setLayer(sortKey);
        level.bounds.setFrame(0);
        level.bounds.setTransform(0);

        return level;
    }

    /**
     * A level with no bounds, layer or sprite, so onTick does nothing for it.
     */
    public static Level createEmpty(final short[] types) {
        final Level level = new Level();
        level.bounds = null;
        level.picture = null;
        level.sprite = null;
        level.types = types;
        return level;
    }

    public static Level createPlain(final short[] types,
            final int width,
            final int height,
            final int x,
            final int y,
            final int sortKey,
            final int[] images,
            final boolean adjusted) {

        final Level level = new Level();
        level.types = types;

        /*
         * build the component of the level
         */
        final Picture layer = new Picture(level, images);
        level.bounds = new Bounds(width * Units.TICKS_PER_UNIT, height * Units.TICKS_PER_UNIT,
                layer,
                adjusted);
        level.sprite = null;
        level.picture = layer;

        /* default configuration */
        level.bounds.setOffset(x, y);
        level.bounds.setLayer(sortKey);
        level.bounds.setFrame(0);
        level.bounds.setTransform(0);

        /* return the built level */
        return level;

    }

    /*
     * constructor
     */
    private Level() {
        // Pre-increment, so each level's serial is one past the counter value before construction.
        serial = ++Units.serialCounter;
    }

    /*
     * utility
     */
    public final boolean containsType(final short type) {
        // Linear scan; an empty array returns false and a null array throws.
        for (int i = 0; i < types.length; ++i) {
            if (types[i] == type) {
                return true;
            }
        }
        return false;
    }

    /*
     * processing
     */
    public final void onTick(final long time) {
        // Levels from createEmpty have no bounds and are skipped.
        if (bounds != null) {
            bounds.onTick(time);
        }
    }
}
