package unnamed;

public interface TileVisitor {

	/**
	 * These have the same bit values as the matching TileManager flags.
	 */
	public final static int FLAG_100 = 0x100;
	public final static int FLAG_4 = 0x04;
	public final static int FLAG_20 = 0x20;
	
    public void visit( MenuEntry mapEntry, int entry);

}
