package unnamed;

/**
 * A sprite's list of linked sprite ids. Each id is kept with the sprite it named when added, so
 * an entry whose sprite was removed, or whose id was reused by another sprite, stops being active.
 * Callers never change a non-empty list in place: they store a copy() in its map first, so a walk
 * bracketed by begin() and end() keeps the contents it started with.
 */
public final class EntryList {

    private final SpriteManager manager;
    private int[] ids = new int[4];
    private Level[] sprites = new Level[4];
    /**
     * The entries held, active or not.
     */
    public int count;
    private int scans;

    public EntryList(SpriteManager manager) {
        this.manager = manager;
    }

    public EntryList copy() {
        EntryList list = new EntryList(manager);
        list.ids = new int[Math.max(count, 4)];
        list.sprites = new Level[list.ids.length];
        System.arraycopy(ids, 0, list.ids, 0, count);
        System.arraycopy(sprites, 0, list.sprites, 0, count);
        list.count = count;
        return list;
    }

    public void add(int id) {
        if (count == ids.length) {
            int[] newIds = new int[count * 2];
            Level[] newSprites = new Level[count * 2];
            System.arraycopy(ids, 0, newIds, 0, count);
            System.arraycopy(sprites, 0, newSprites, 0, count);
            ids = newIds;
            sprites = newSprites;
        }
        ids[count] = id;
        sprites[count] = manager.getSprite(id);
        count++;
    }

    public void reset() {
        for (int i = 0; i < count; i++) {
            sprites[i] = null;
        }
        count = 0;
    }

    /**
     * Opens a walk. The outermost one first drops the entries that are no longer active, so
     * indexes stay fixed until the matching end().
     */
    public void begin() {
        if (scans == 0) {
            int kept = 0;
            for (int i = 0; i < count; i++) {
                if (isActive(i)) {
                    ids[kept] = ids[i];
                    sprites[kept++] = sprites[i];
                }
            }
            for (int i = kept; i < count; i++) {
                sprites[i] = null;
            }
            count = kept;
        }
        scans++;
    }

    public void end() {
        if (scans > 0) {
            scans--;
        }
    }

    /**
     * True while entry i's sprite is still the one added and is not scheduled for removal.
     */
    public boolean isActive(int i) {
        Level sprite = manager.getSprite(ids[i]);
        return sprite != null && sprite == sprites[i] && !SpriteManager.removals.contains(ids[i]);
    }

    public int valueAt(int i) {
        return ids[i];
    }
}
