package unnamed;

/**
 * Holds a tile array and, depending on the factory used, a picture layer, bounds and an animated
 * sprite. Every instance takes a new id from a shared counter.
 */
public final class Level implements TimeListener {

    /*
     * member attribute definition
     */
    public int id;
    public Picture mapLayer;
    public Bounds bounds;
    public boolean visible = false;
    public short[] tiles;
    public AnimatedSprite sprite;

    /*
     * factory methods
     */
    public static Level createGrid(final short[] tiles,
            final int nTiles,
            final int gridCount,
            final int roomTileWidth,
            final int roomTileHiehgt,
            final int frameWidth,
            final int frameHeight,
            final int spriteOrder,
            final int[] translation,
            final boolean synchro) {

        final Level level = new Level();
        level.tiles = tiles;

        /*
         * build the component of the level
         */
        final AnimatedSprite sprite = new AnimatedSprite(nTiles, gridCount, level);
        // With a null translation no layer is built, and Bounds receives a null layer.
        final Picture layer = translation != null ? new Picture(level, translation) : null;
        // Room sizes are scaled by 2880, so a room 3 tiles wide gives 8640. The int product wraps
        // for widths above 745654.
        final Bounds bounds = new Bounds(sprite, roomTileWidth * 2880,
                roomTileHiehgt * 2880,
                layer,
                synchro);

        level.mapLayer = layer;
        level.sprite = sprite;
        level.bounds = bounds;

        /* default configuration */
        level.bounds.setOffset(frameWidth, frameHeight);
        level.bounds.setLayer(spriteOrder);
        level.bounds.setFrame(0);
        level.bounds.setMode(0);

        return level;
    }

    /**
     * A level with no bounds, layer or sprite, so onTick does nothing for it.
     */
    public static Level createEmpty(final short[] tiles) {
        final Level level = new Level();
        level.bounds = null;
        level.mapLayer = null;
        level.sprite = null;
        level.tiles = tiles;
        return level;
    }

    public static Level createPlain(final short[] tiles,
            final int roomTileWidth,
            final int roomTileHiehgt,
            final int frameWidth,
            final int frameHeight,
            final int spriteOrder,
            final int[] translation,
            final boolean synchro) {

        final Level level = new Level();
        level.tiles = tiles;

        /*
         * build the component of the level
         */
        final Picture layer = new Picture(level, translation);
        final Bounds bounds = new Bounds(roomTileWidth * 2880, roomTileHiehgt * 2880,
                layer,
                synchro);

        level.bounds = bounds;
        level.sprite = null;
        level.mapLayer = layer;

        /* default configuration */
        level.bounds.setOffset(frameWidth, frameHeight);
        level.bounds.setLayer(spriteOrder);
        level.bounds.setFrame(0);
        level.bounds.setMode(0);

        /* return the built level */
        return level;

    }

    /*
     * constructor
     */
    private Level() {
        // Pre-increment, so each level's id is one past the counter value before construction.
        id = ++Units.counter;
    }

    /*
     * utility
     */
    public final boolean containsTile(final short code) {
        // Linear scan; an empty array returns false and a null array throws.
        for (int i = 0; i < tiles.length; ++i) {
            if (tiles[i] == code) {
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
