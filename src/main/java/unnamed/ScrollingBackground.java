package unnamed;

/**
 * A tile background that scrolls: a TileLayer one cell larger than the map on each side, filled
 * from getTile and filled again whenever the scroll crosses a cell. It sits in slot 0 of the
 * SpriteManager, which ticks it with the sprites. Positions are in pixels of the landscape view
 * and speeds in pixels a second; the layer is laid out rotated for GameLoop.orientation like the
 * sprites (its tile image is stored for the portrait screen of orientation 1).
 */
public abstract class ScrollingBackground
	implements TimeListener
{
	
	/**
	 * columns and rows count the cells of the layer, map plus padding. The map is scrolled to
	 * (x, y) and moves by (speedX, speedY); wraps lets it repeat past its edges, otherwise the
	 * scroll stops where the map's last cell meets the view's edge. respectsFocus keeps it fixed
	 * to the world, so that it scrolls as the view follows the focus sprite.
	 */
	protected
	ScrollingBackground( int columns, int rows, short imageIndex, int x, int y, int speedX, int speedY, int tileWidth, int tileHeight, boolean wraps, boolean respectsFocus )
	{
		this.columns = columns;
		this.rows = rows;
		this.x = x;
		this.y = y;
		this.speedX = speedX;
		this.speedY = speedY;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.wraps = wraps;
		this.respectsFocus = respectsFocus;
		
		// On the portrait screen the layer's columns are the map's rows and its tiles are turned.
		if( GameLoop.orientation == 0 )
		{
			layer = new TileLayer( columns, rows, imageIndex, tileWidth, tileHeight );
		}
		else
		{
			layer = new TileLayer( rows, columns, imageIndex, tileHeight, tileWidth );
		}
	}
	
	public abstract int getTile( int x, int y );
	
	/**
	 * Told of every map cell as it is written into the layer.
	 */
	public abstract void onCellTouched( int x, int y );
	
	public int getX()
	{
		return x;
	}
	
	public int getY()
	{
		return y;
	}
	
	/**
	 * Fills the layer for the view's top-left at map pixel (x, y): the layer starts one cell left
	 * of and above the cell under that pixel. The layer is then placed, and the map is ready.
	 */
	protected final void initTiles( int x, int y )
	{
		firstColumn = floorDiv( x, tileWidth ) - 1;
		firstRow = floorDiv( y, tileHeight ) - 1;
		
		for( int c = 0; c < columns; c++ )
		{
			for( int r = 0; r < rows; r++ )
			{
				setCell( c, r, getTile( firstColumn + c, firstRow + r ) );
				onCellTouched( firstColumn + c, firstRow + r );
			}
		}
		
		place( firstColumn * tileWidth - x, firstRow * tileHeight - y );
		ready = true;
	}
	
	/**
	 * Places the layer for the current view, moved by (dx, dy) pixels, filling it again when
	 * another cell has come under the view's top-left.
	 */
	public void refresh( int dx, int dy )
	{
		int sx = x + dx;
		int sy = y + dy;
		
		if( respectsFocus )
		{
			sx += Units.worldXToPixels( SpriteManager.viewportX );
			sy += Units.worldYToPixels( SpriteManager.viewportY );
		}
		
		if( (floorDiv( sx, tileWidth ) - 1 != firstColumn)
		||	(floorDiv( sy, tileHeight ) - 1 != firstRow) )
		{
			initTiles( sx, sy );
		}
		else
		{
			place( firstColumn * tileWidth - sx, firstRow * tileHeight - sy );
		}
	}
	
	public void onTick( long time )
	{
		if( (speedX == 0)
		&&	(speedY == 0) )
		{
			return;
		}
		
		// Whole pixels move now; the rest of the product carries to the next tick.
		final long moveX = speedX * time + restX;
		final long moveY = speedY * time + restY;
		
		x += (int)( moveX / 1000 );
		y += (int)( moveY / 1000 );
		restX = (int)( moveX % 1000 );
		restY = (int)( moveY % 1000 );
		
		// The view is 320 by 192 pixels; the map is the layer less its padding.
		if( !wraps )
		{
			x = Math.max( 0, Math.min( x, (columns - 2) * tileWidth - GameLoop.FULL_SIDE ) );
			y = Math.max( 0, Math.min( y, (rows - 2) * tileHeight - GameLoop.SHORT_SIDE ) );
		}
		
		refresh( 0, 0 );
	}
	
	/**
	 * The scroll speed along x, in pixels a second.
	 */
	public void setSpeed( int speed )
	{
		speedX = speed;
	}
	
	/**
	 * MIDP draws tiles opaque, so alpha 0 hides the background and any other value shows it.
	 */
	public void setAlpha( int alpha )
	{
		layer.layer.setVisible( alpha != 0 );
	}
	
	public boolean isReady()
	{
		return ready;
	}
	
	/**
	 * The layer the SpriteManager draws (paint) and shifts by the screen offsets (move).
	 */
	public TileLayer getLayer()
	{
		return layer;
	}
	
	/**
	 * Frees the tile image; the map is no longer ready.
	 */
	public void dispose()
	{
		layer.release();
		ready = false;
	}
	
	/**
	 * Map cell (c, r) of the layer into the turned layer. The tile image is turned a half more for
	 * any orientation but 1 (Resources.loadImage), which reverses the order of its tiles.
	 */
	private void setCell( int c, int r, int tile )
	{
		if( (GameLoop.orientation != 1)
		&&	(tile > 0) )
		{
			tile = layer.getTileCount() + 1 - tile;
		}
		
		if( GameLoop.orientation == 0 )
		{
			layer.setCell( c, r, tile );
		}
		else if( GameLoop.orientation == 1 )
		{
			layer.setCell( rows - 1 - r, c, tile );
		}
		else
		{
			layer.setCell( r, columns - 1 - c, tile );
		}
	}
	
	/**
	 * Puts the layer's top-left at (lx, ly) of the view, turned like AnimatedSprite's positions.
	 */
	private void place( int lx, int ly )
	{
		if( GameLoop.orientation == 0 )
		{
			layer.setPosition( lx, ly );
		}
		else if( GameLoop.orientation == 1 )
		{
			layer.setPosition( GameLoop.ROTATED_SIDE - ly - rows * tileHeight, lx );
		}
		else
		{
			layer.setPosition( ly, GameLoop.FULL_SIDE - lx - columns * tileWidth );
		}
	}
	
	private static int floorDiv( int a, int b )
	{
		return (a >= 0) ? a / b : -((b - 1 - a) / b);
	}
	
	private final TileLayer layer;
	private final int columns;
	private final int rows;
	private final int tileWidth;
	private final int tileHeight;
	private final boolean wraps;
	private final boolean respectsFocus;
	private int x;
	private int y;
	private int speedX;
	private int speedY;
	private int restX = 0;
	private int restY = 0;
	private int firstColumn;
	private int firstRow;
	private boolean ready = false;
}
