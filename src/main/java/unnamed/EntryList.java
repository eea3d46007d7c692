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
     * size and count are the same number: the entries held, active or not.
     */
    public int size;
    public int count;
    private int scans;

    public EntryList(SpriteManager manager) {
        this.manager = manager;
    }

    public EntryList copy() {
        EntryList list = new EntryList(manager);
        list.ids = new int[Math.max(size, 4)];
        list.sprites = new Level[list.ids.length];
        System.arraycopy(ids, 0, list.ids, 0, size);
        System.arraycopy(sprites, 0, list.sprites, 0, size);
        list.size = list.count = size;
        return list;
    }

    public void add(int id) {
        if (size == ids.length) {
            int[] newIds = new int[size * 2];
            Level[] newSprites = new Level[size * 2];
            System.arraycopy(ids, 0, newIds, 0, size);
            System.arraycopy(sprites, 0, newSprites, 0, size);
            ids = newIds;
            sprites = newSprites;
        }
        ids[size] = id;
        sprites[size] = manager.getSprite(id);
        size = ++count;
    }

    public void reset() {
        for (int i = 0; i < size; i++) {
            sprites[i] = null;
        }
        size = count = 0;
    }

    /**
     * Opens a walk. The outermost one first drops the entries that are no longer active, so
     * indexes stay fixed until the matching end().
     */
    public void begin() {
        if (scans == 0) {
            int kept = 0;
            for (int i = 0; i < size; i++) {
                if (isActive(i)) {
                    ids[kept] = ids[i];
                    sprites[kept++] = sprites[i];
                }
            }
            for (int i = kept; i < size; i++) {
                sprites[i] = null;
            }
            size = count = kept;
        }
        scans++;
    }

    public void end() {
        if (scans > 0) {
            scans--;
        }
    }

    public void beginScan() {
        begin();
    }

    public void endScan() {
        end();
    }

    public void open() {
        begin();
    }

    public void close() {
        end();
    }

    public int count() {
        return size;
    }

    public int size() {
        return size;
    }

    /**
     * True while entry i's sprite is still the one added and is not scheduled for removal.
     */
    public boolean isActive(int i) {
        Level sprite = manager.getSprite(ids[i]);
        return sprite != null && sprite == sprites[i] && !SpriteManager.removals.contains(ids[i]);
    }

    public boolean isSelected(int i) {
        return isActive(i);
    }

    public int valueAt(int i) {
        return ids[i];
    }

    public int get(int i) {
        return ids[i];
    }
}
