/*
 * Callback contract taking an elapsed time in milliseconds.
 */
package unnamed;

public interface TimeListener {
    void onTick(long elapsedTimeMs);
}
