/*
 * A tile background built from a rectangular grid of tile indices, indexed as cells[x][y]. create
 * checks the grid before construction, and getTile wraps both coordinates so the grid repeats in
 * every direction.
 */
package unnamed;

import java.io.IOException;

public final class TileMap
	extends ScrollingBackground
{
	
	/**
	 * A grid whose rows differ in length is rejected with IllegalArgumentException.
	 */
	public static TileMap create( short imageIndex, int x, int y, int speedX, int speedY, int tileWidth, int tileHeight, int[][] source, boolean wraps, boolean respectsFocus )
		throws IOException
	{
		if( !isRectangular( source ) )
		{
			throw new IllegalArgumentException();
		}
		
		return new TileMap( imageIndex, x, y, speedX, speedY, tileWidth, tileHeight, source, wraps, respectsFocus );		
	}
	
	private static boolean isRectangular( int[][] source )
	{
		final int len = source[0].length;
		
		for( int i = 1; i < source.length; i++ )
		{
			if( len != source[i].length )
			{
				return false;
			}
		}
		
		return true;
	}
	
	
	protected
	TileMap( short imageIndex, int x, int y, int speedX, int speedY, int tileWidth, int tileHeight, int[][] source, boolean wraps, boolean respectsFocus )
	{
		// dimensions padded by two along the x-axis as well as the y-axis
		super( source.length + 2, source[0].length + 2, imageIndex, x, y, speedX, speedY, tileWidth, tileHeight, wraps, respectsFocus );
		
		// The array is kept as passed, without a copy.
		cells = source;
		
		initTiles( getX(), getY() );
	}
	
	public
	void onCellTouched( int x, int y )
	{
		return;
	}
	
	public
	int getTile( int x, int y )
	{
		// Negative coordinates wrap too: with 4 columns, x = -1 gives n = 1 and (4-1)%4 = 3, and x
		// = -4 gives n = 0 and x = 0.
		if( x >= 0 )
		{
			x %= cells.length;
		}
		else
		{
			final int n = ( -x % cells.length );
			
			x = ( cells.length - n ) % cells.length;
		}
		
		if( y >= 0 )
		{
			y %= cells[0].length;
		}
		else
		{
			final int n = ( -y % cells[0].length );
			
			y = ( cells[0].length - n ) % cells[0].length;
		}
		
		return cells[x][y];
	}
	
	// x-index-> <- y-index
	private int[][] cells;
}
