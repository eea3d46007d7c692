package unnamed;

/**
 * This interface is used to represent classes that "tick".
 * 
 */
public interface Tickable {

    /**
     * Advances by the given time; returns false once no further ticks are needed.
     * 
     */
    boolean tick(long deltaTime);

}
