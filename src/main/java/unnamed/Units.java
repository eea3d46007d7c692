package unnamed;

public final class Units
{
	/**
	 * Number of ticks per unit.
	 */
	public static final int TICKS_PER_UNIT = 2880;
	
	/**
	 * Equals 2880 squared.
	 */
	public static final long TICKS_PER_CYCLE = 8294400L;	

	/**
	 * Rounds half away from zero: 1440 gives 1, -1440 gives -1, 1439 gives 0.
	 */
	public static final int roundDiv( long what )
	{
		return (int)( ( what + ( ( what > 0 ) ? ( TICKS_PER_UNIT / 2) : ( -TICKS_PER_UNIT / 2 ) ) ) / TICKS_PER_UNIT );
	}
	
	public static final long roundDivLong( long what )
	{
		return ( what + ( ( what > 0 ) ? ( TICKS_PER_UNIT / 2) : ( -TICKS_PER_UNIT / 2 ) ) ) / TICKS_PER_UNIT ;
	}
	
	public static final int remainder( long what )
	{
		return (int)( Math.abs( what ) % TICKS_PER_UNIT );
	}
	
	public static final String toDisplayString( long what )
	{
		// The fraction is truncated to two digits of hundredths: 4320 gives "1.50", 3024 "1.05"
		// and -1440 "-0.50".
		final int r = (int)( Math.abs( what % TICKS_PER_UNIT ) );
		
		if( r != 0 )
			return ((what < 0 && what > -TICKS_PER_UNIT) ? "-" : "") + (what / TICKS_PER_UNIT) + "."
					+ Integer.toString( 100 + r * 100 / TICKS_PER_UNIT ).substring( 1 );
		else
			return Long.toString( what / TICKS_PER_UNIT );
	}
	
	public static final int xToWorld( int x )
	{
		// One pixel is 7200 world units on both axes; the int product overflows for x beyond about
		// 932.
		return x * GameLoop.VIEW_WORLD_WIDTH / GameLoop.FULL_SIDE;
	}
	
	public static final int yToWorld( int y )
	{
		return y * GameLoop.VIEW_WORLD_HEIGHT / GameLoop.SHORT_SIDE;
	}
	
	/**
	 * turns a world x-coordinate into screen pixels
	 */
	public static final int worldXToPixels( int worldX )
	{
		// The long product avoids overflow; 7200 world units are 2880 ticks, rounding to 1 pixel.
		return roundDiv( (long)worldX * GameLoop.FULL_SIDE * TICKS_PER_UNIT / GameLoop.VIEW_WORLD_WIDTH );
	}
	
	/**
	 * turns a world x-coordinate into screen pixels with an offset of remainder
	 */
	public static final int worldXToPixelsOffset( int worldX, int remainderX )
	{
		return roundDiv( (long)worldX * GameLoop.FULL_SIDE * TICKS_PER_UNIT / GameLoop.VIEW_WORLD_WIDTH + remainderX );
	}
	
	/**
	 * worldX's remainder below one screen pixel
	 */
	public static final int worldXRemainder( int worldX )
	{
		return roundDiv( (long)worldX * GameLoop.FULL_SIDE * TICKS_PER_UNIT % GameLoop.VIEW_WORLD_WIDTH );
	}
	
	/**
	 * turns a world y-coordinate into screen pixels
	 */
	public static final int worldYToPixels( int worldY )
	{
		return roundDiv( (long)worldY * GameLoop.SHORT_SIDE * TICKS_PER_UNIT / GameLoop.VIEW_WORLD_HEIGHT );
	}
	
	/**
	 * turns a world y-coordinate into screen pixels with an offset of remainder
	 */
	public static final int worldYToPixelsOffset( int worldY, int remainderY )
	{
		return roundDiv( (long)worldY * GameLoop.SHORT_SIDE * TICKS_PER_UNIT / GameLoop.VIEW_WORLD_HEIGHT + remainderY );
	}
	
	/**
	 * worldY's remainder below one screen pixel
	 */
	public static final int worldYRemainder( int worldY )
	{
		return roundDiv( (long)worldY * GameLoop.SHORT_SIDE * TICKS_PER_UNIT % GameLoop.VIEW_WORLD_HEIGHT );
	}
	
	public static int serialCounter = 0;
	
	final public static int	SCALE_KILO	= 1000;
	final public static int	SCALE_KILO_2	= 1000;
	final public static int	SCALE_MEGA	= (int)(SCALE_KILO_2*1e3);

	public static boolean inputEnabled = true;
	public static int counterA = 0;
	public static int counterB = 0;
	
	public final static int MODE_NONE	= 0;
	public final static int MODE_ONE	= 1;
	public final static int MODE_TWO	= 2;
	public final static int MODE_THREE	= 3;
	public final static int MODE_FOUR	= 4;
	
	public static final int DEFAULT_MODE	= 1;
	
	public static final boolean FLAG_OFF	= false;
	
	public static boolean debugFlag = false;
	
	public static String signature = "00000000-0000-0000-0000-000000000000";

	public static int flags = 0;
	public static int prevFlags = 0;
	public static boolean showScores = true;
	public static boolean applyPending = false;
	public static boolean soundEnabled = true;
	public static int unitCount = 0;
	public static int turnCount = 0;
}
