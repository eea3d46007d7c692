package unnamed;

/**
 * A TimerQueue timer: kind selects the handler, id and serial name the sprite it belongs to (the
 * entry is dropped when the id's sprite has another serial), and time is when it fires, relative
 * to the last tick.
 */
public final class RegionEntry {

    public int kind;
    public int id;
    public int serial;
    public long time;

    public RegionEntry(int kind, int id, int serial, long time) {
        this.kind = kind;
        this.id = id;
        this.serial = serial;
        this.time = time;
    }
}
