package unnamed;

/**
 * This interface is used to represent classes that "tick".
 * 
 */
public interface Tickable {

    /**
     * Returns a flag for the given tick count.
     * 
     */
    boolean isDue(long tickCount);

}
