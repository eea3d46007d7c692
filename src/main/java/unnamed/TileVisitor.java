/*
 * Declares one callback that receives a menu entry and an int event.
 */
package unnamed;

public interface TileVisitor {

    public void visit( MenuEntry entry, int event);

}
