/*
 * Keeps the game's sprites in numbered slots and runs their drawing, animation ticking and
 * removal, plus a view that follows a focus sprite. A vector sorted by each sprite's bounds sort
 * key sets the draw order. Freed slot ids are kept for reuse, and activeIds lists the slots whose
 * animations need stepping. Removals and dirty marks are queued by id and applied later by
 * flushRemovals and processDirty, not at the time of the call. onTick updates the shared cell
 * index, ticks the slots, advances the active animations and then compacts the id groups, while
 * the viewport lives in static fields that getViewX and getViewY move to keep the focus inside
 * margins.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

final public class SpriteManager implements TimeListener
{
	
	/**
	 * Draws one frame: it clips to the screen rectangle at the current offset and fills it with
	 * backgroundColor when there is no background or the background reports ready. It then paints
	 * the background layer and draws each sprite's bounds in sorted-list order, so higher sort
	 * keys are drawn over lower ones.
	 */
	final
	public void render( OrientedGraphics g, int backgroundColor )
	{
		final GameScreen s = GameScreen.instance;
		
		g.setClipRotated( s.offsetX, s.offsetY, GameLoop.FULL_SIDE, GameLoop.SHORT_SIDE );
		
		if( (background == null)
		||	(background.isReady()) )
		{
			g.setColor( backgroundColor );
			g.fillRotatedRect( s.offsetX, s.offsetY, GameLoop.FULL_SIDE, GameLoop.SHORT_SIDE );
		}
		
		if( background != null )
		{
			if( (s.offsetX == 0)
			&&	(s.offsetY == 0) )
			{
				background.getLayer().paint( g );
			}
			else
			{
				// With a nonzero offset the layer is shifted by the rotated offset only for this
				// paint and shifted back by the same amount right after, so its stored position
				// ends unchanged.
				background.getLayer().move( s.rotatedX, s.rotatedY ); 
				background.getLayer().paint( g );
				background.getLayer().move( -s.rotatedX, -s.rotatedY ); 
			}
		}
		
		final int count = sprites.size();
		for( int i = 0; i < count; i++ )
		{
			Level sprite = ( Level )sprites.elementAt( i );
			
			sprite.bounds.draw( g );	
		}
	}
	
	public static void debugLog( String s )
	{
	}
	
	
	/**
	 * Re-inserts the specified sprite at its sorted position in the list
	 * @param sprite
	 */
	final
	public void resortSprite( Level sprite )
	{
		// Call this after a sprite's sort key changes; removing first keeps the sprite from being
		// listed twice, and reinsertion puts it after sprites with an equal key.
		sprites.removeElement( sprite );
		insertSorted( sprite );
	}
	
	
	/**
	 * Inserts a sprite  in sorted order
	 */
	final
	private void insertSorted( Level addSprite )
	{
		// A key of Integer.MAX_VALUE is appended without a search.
		if( (sprites.size() == 0)
		||	(addSprite.bounds.getSortKey() == Integer.MAX_VALUE) )
		{
			sprites.addElement( addSprite );
		}
		else
		{
			int max = sprites.size();
			int min = 0;
			int idx = 0;
			int key = 0;

			int addKey = addSprite.bounds.getSortKey();
			
			// Keys below the first go to the front and keys equal to or above the last are
			// appended, so only keys in between are searched, and the search always has a larger
			// key somewhere after it.
			if( addKey < ((Level)sprites.elementAt(0)).bounds.getSortKey() )
			{
				sprites.insertElementAt( addSprite, 0 );
			}
			else if( addKey < ((Level)sprites.elementAt(sprites.size()-1)).bounds.getSortKey() )
			{				
				// Example with keys 1,3,3,5 and addKey 3: idx 2 holds 3 and the next element holds
				// 5, so the loop breaks, idx becomes 3 and the list is 1,3,3,3,5. With addKey 4:
				// idx 2 (key 3) sets min to 3, then idx 3 (key 5) sets max to 3, and the loop ends
				// with key 5 and idx 3.
				while( min < max ) 
				{
					idx = (min + max) / 2;
					key=  ((Level)sprites.elementAt(idx)).bounds.getSortKey();
					
					if( addKey < key ) 
					{
						max = idx;
						continue;
					}
		
					if( addKey > key ) 
					{
						min = idx + 1;
						continue;
					}						
					
					// The last key is greater than addKey in this branch, so idx+1 is always within
					// the list.
					if( addKey != ((Level)sprites.elementAt(idx+1)).bounds.getSortKey() )
					{
					  break;
					}
				  
					// want to find the LAST instance of the key
					min = idx + 1;
				}
		
				// want to insert one after idx
				if( addKey >= key )
				{
					idx++;
				}
			
				// key is the last probed key; when addKey is not below it the sprite goes one past
				// idx, otherwise idx already marks the first larger key.
				sprites.insertElementAt( addSprite, idx );
			}
			else
			{
				sprites.addElement( addSprite );
			}
		}
	}
	
	/**
	 * Plays the animation once or makes it the sprite's animation, and keeps the sprite in the
	 * active list while it needs ticking
	 */
	final
	public void changeAnimation( Level sprite, int animation, boolean playOnce, boolean mayInterrupt )
	{
		// A motion that refuses interruption keeps its animation, and the active list is left as
		// it is.
		if( !sprite.bounds.motion.isInterruptible() )
		{
			return;
		}
		
		// Playing once always makes the sprite active; otherwise it stays active only while the
		// animation has more than one frame. activeIds changes only when this state flips.
		boolean bWasActive = (sprite.bounds.motion.getFrameCount() > 1) || (sprite.bounds.motion.playingOnce);
		boolean bIsActive = false;
		
		if( playOnce )
		{
			sprite.bounds.motion.playOnce( animation, mayInterrupt );
			bIsActive = true;
		}
		else
		{
			sprite.bounds.motion.restart( animation );
			bIsActive = (sprite.bounds.motion.getFrameCount() > 1);
		}
		
		// The active list is keyed by slot id, found by a linear search of the slots; it changes
		// only on a state flip, so a listed sprite is not added twice.
		if( bWasActive
		&&	(!bIsActive) )
		{
			activeIds.removeValue( indexOf( sprite ) );
		}
		else if( (!bWasActive)
		&& 		 bIsActive )
		{
			addToActiveList( indexOf(sprite) );
		}
	}

	/**
	 * Adds a sprite to a free slot and returns the slot id
	 */
	final
	public int addSprite( Level addSprite )
	{
		int id;

		// Freed ids are reused from the end of freeSlots before the slot vector grows. Slot 0 is
		// held for the background by reset and setBackground, so sprite ids start at 1.
		if( freeSlots.count == 0 )
		{
			slots.addElement( addSprite );
			id = slots.size() - 1;
		}
		else
		{
			// The most recently freed id is reused first.
			id = freeSlots.values[ freeSlots.size -1 ];
			freeSlots.removeAt( freeSlots.size -1 );
			slots.setElementAt( addSprite, id );
			// A lookup of the freed id may have cached its empty slot.
			if( id == cacheIndex )
			{
				cacheSprite = addSprite;
			}
		}
		
		// Sprites without bounds get a slot but enter neither the sorted list nor the active list,
		// so they are not drawn by render or stepped by updateSprites.
		if( addSprite.bounds != null )
		{
			insertSorted( addSprite );
			
			if( (addSprite.bounds.motion != null)
			&&	(addSprite.bounds.motion.getFrameCount() > 1) )
			{
				addToActiveList( id );
			}
		}

		// Types are walked from last to first, the same order destroySprite uses to undo them.
		for( int i = (addSprite.types.length - 1); i >= 0; i-- )
		{
			short type = addSprite.types[i];

			// typeFlags is indexed by type code, and grouped types also index groups, which has 41
			// entries.
			if( (typeFlags[type] & SpriteManager.FLAG_GROUPED) != 0 )
			{
				if( groups[ type ] == null )
				{
					groups[ type ] = new ObjectGroup( 32 );
				}
				
				// A positive count sends the add to a fresh copy of the group and resets the
				// count, leaving the previous group object unchanged.
				if( groupRefCounts[type] > 0 )
				{
					groups[ type ] = groups[ type ].copy();
					groupRefCounts[type] = 0;
				}
				
				groups[ type ].add( id );				
			}

			if( (typeFlags[type] & SpriteManager.FLAG_EFFECT) != 0 )
			{
				LevelBuilder.applyEffects( type, id, addSprite );
			}
		}

		// A new id gets a placeholder entry in the static cell index; an entry already present for
		// a reused id is kept.
		if( !SpriteManager.cellIndex.containsKey(id) )
		{
			cellIndex.put( id, NO_VALUE );
		}
		
		return id;
	}
	
	/**
	 * Shared placeholder value for cell index entries.
	 */
	private static Object	NO_VALUE = new Object();
	
	final
	private void addToActiveList( int i )
	{
		activeIds.add( i );
	}
	
	

	/**
	 * Tells whether slot id still holds the sprite with this serial, so a stored id can be checked
	 * after its slot may have been freed and reused. An empty slot gives false, and an id past the
	 * end makes Vector.elementAt throw.
	 */
	final
	public boolean matchesSerial( int id, int serial )
	{
		Level sprite = ((Level) slots.elementAt( id ) );
		
		if( sprite == null )
		{
			return false;
		}
		
		return sprite.serial == serial;
	}

	/**
	 * Removes all sprites and disposes the background
	 */
	final
	public void reset()
	{
		if( background != null )
		{
			background.dispose();
			background = null;
		}
		
		// Starts at 1 because slot 0 holds the background, disposed above.
		for( int i = 1; i < slots.size(); i++ )
		{
			// destroySprite also undoes group membership, effects and timers; the ids it adds to
			// freeSlots are dropped by the clear below.
			if( slots.elementAt( i ) != null )
			{
				destroySprite( i );
			}
		}
		
		slots.removeAllElements();

		freeSlots.clear();
		activeIds.clear();
		removals.clear();
		
		// Puts back the slot 0 placeholder for the background.
		slots.addElement( null );
		
		// destroySprite leaves the cache holding a sprite whose slot is now gone, so the cache is
		// cleared.
		cacheSprite = null;
		cacheIndex = -1;
	}
	
	/**
	 * Schedules the sprite id for removal.
	 */
	public void scheduleRemoval( int id )
	{
		// Once values[0] holds the remove-all marker, further ids are dropped because the flush
		// will reset everything; otherwise an id already queued is not added again.
		if( removals.count == 0 )
			removals.add( id );
		else if( ( removals.values[0] != Integer.MAX_VALUE )
		&&		 !removals.contains( id ) )
			removals.add( id );
	}
	
	/**
	 * marks the sprite id as dirty
	 * @param id
	 */
	public void markDirty( int id )
	{
		// Each id stays queued at most once until processDirty or clearDirty empties the queue.
		if( !dirtyIds.contains( id ) )
		{
			dirtyIds.add( id );
		}
	}
	
	/**
	 * Schedules the removal of all sprites. 
	 */
	final
	public void scheduleRemoveAll()
	{
		// The marker overwrites the first queued id; the other ids stay, but flushRemovals looks
		// only at values[0] and resets all slots.
		if( removals.count > 0 )
			removals.values[0] = Integer.MAX_VALUE;
		else
			removals.add( Integer.MAX_VALUE );
	}
	
	public void flushRemovals()
	{
		if( removals.count > 0 )
		{
			if( removals.values[0] == Integer.MAX_VALUE )
			{
				reset();			
			}
			else
			{
				for( int i = 0; i < removals.size; i++ )
				{
					// Entries of -1 are skipped, as in the other loops over ObjectGroup values.
					if( removals.values[i] != -1 )
					{
						destroySprite( removals.values[i] );
					}
				}
			}
		}
		
		removals.clear();
		
		// getSprite inside destroySprite caches the slot being destroyed before it is nulled, so
		// without this the cache would keep returning a removed sprite.
		cacheSprite = null;
		cacheIndex = -1;
	}

	final
	public void processDirty()
	{
		// processing is true only while this method runs.
		processing = true;
		
		// All queued sprites are flagged dirty before any type handler runs.
		for( int i = 0; i < dirtyIds.size; i++ )
		{
			int id = dirtyIds.values[i];
			
			if( id != -1 )
				getSprite( id ).dirty = true;
		}

		// GameData.currentSlot is overwritten for each sprite and restored after the loop.
		int savedSlot = GameData.currentSlot;

		for( int i = 0; i < dirtyIds.size; i++ )
		{
			if( dirtyIds.values[i] == -1 )
			{
				continue;
			}
			
			if( dirtyIds.values[i] == -1 )
			{
				continue;
			}

			int id = dirtyIds.values[i];

			Level currentSprite = getSprite( id );
			currentSprite.dirty = true;
			
			// GameData.currentSlot and currentLevel are set to this sprite before each type is
			// handled, so GameData names it while the handler runs; type 8 fires
			// ChartScheduler.triggerExpired.
			for( int j = (currentSprite.types.length - 1); j >= 0; j-- )
			{
				GameData.currentSlot = id;
				GameData.currentLevel = currentSprite;
				
				switch( currentSprite.types[j] )
				{					
				case 8:
					ChartScheduler.triggerExpired();
					break;
					
				default:
					break;					
				}
			}
						
			// A second pass handles only types whose typeFlags entry has FLAG_TIMED; type 22
			// schedules removal of each active entry in this slot's sceneIndex list, then in its
			// spawnIndex list.
			for( int j = (currentSprite.types.length - 1); j >= 0; j-- )
			{
				GameData.currentLevel = currentSprite;
				GameData.currentSlot = id;
				
				final short type = currentSprite.types[j];
				
				if( (typeFlags[type] & FLAG_TIMED) != 0 )
				{
					switch( type )
					{
						case 22:
						{
							// GameData.currentSprite is saved and restored around each list, so it
							// is unchanged after this case.
							int currentItem = GameData.currentSprite;
							
							EntryList list = ( EntryList )GameData.sceneIndex.get(GameData.currentSlot);

							list.begin();
							
							for( int k = 0; k < list.count; k++ )
							{
								if( list.isActive(k) )
								{
									GameData.currentSprite = list.valueAt(k);
									
									SpriteCommands.scheduleRemoval(self, GameData.currentSprite, true);
								}
							}
							
							list.end();

							GameData.currentSprite = currentItem;
							
							currentItem = GameData.currentSprite;	
							
							list = (EntryList)GameData.spawnIndex.get( GameData.currentSlot );

							list.begin();
							
							for( int k = 0; k < list.count; k++ )
							{
								if( list.isActive(k) )
								{
									GameData.currentSprite = list.valueAt(k);
									
									SpriteCommands.scheduleRemoval(self, GameData.currentSprite, true);
								}
							}
							
							list.end();
							
							GameData.currentSprite = currentItem;
						}	break;

						default:
							break;
					}					
				}
			}		
		}
		
		// The loop bound rereads dirtyIds.size, so ids marked during the pass are handled in this
		// same pass before the clear.
		GameData.currentSlot = savedSlot;
		dirtyIds.clear();

		processing = false;
	}
	
	public void clearDirty()
	{
		dirtyIds.clear();
	}
	
	/**
	 * Bits of the per-type words in typeFlags, tested with &.
	 */
	final static int	FLAG_EFFECT	= 0x01;
	final static int	FLAG_GROUPED	= 0x02;
	final static int	FLAG_INIT	= 0x04;
	final static int	FLAG_TIMED	= 0x08;
	/**
	 * specified types have to be informed when a sprite is removed
	 */
	final static int	FLAG_REMOVE_NOTIFY	= 0x10;	
	final static int	FLAG_CHANNEL	= 0x20;
	final static int	FLAG_INVALIDATE	= 0x40;
	final static int	FLAG_128	= 0x80;
	
	
	/**
	 * One flag word per sprite type, taken from shared game data; each type code in Level.types
	 * indexes it.
	 */
	static final int[] typeFlags = GameData.intArrays[22];
	
	/**
	 * One id group per type code; the constructor fills each entry.
	 */
	public static ObjectGroup[] groups = new ObjectGroup[41];
	
	/**
	 * A positive count for a type makes the next add or remove on its group work on a copy; the
	 * constructor creates the array after reset.
	 */
	public static int[] groupRefCounts;
	
	
	/**
	 * Static, so it is shared by every manager; each constructor replaces it.
	 */
	public static CellIndex cellIndex;

	final
	public void destroySprite( int id )
	{
		Level sprite = getSprite( id );
		
		sprites.removeElement( sprite );
		
		// An empty slot or an id at or past the slots size throws here.
		if( sprite == null )
		{
			throw new IllegalArgumentException( "element does not exist in sprite vector" );
		}
		
		if( sprite.bounds != null )
		{
			if( sprite.bounds.motion != null )
			{
				// Only sprites with a motion can have been put in the active list by addSprite.
				activeIds.removeValue( id );
			}
		}
		
		// Destroying the focus sprite ends view tracking, and setFocus also sets clampEnabled to
		// false.
		if( focus == sprite )
		{
			setFocus( null, false );
		}
		
		slots.setElementAt( null, id );
		// The id becomes available to addSprite again; the lookup cache is not cleared here, which
		// flushRemovals and reset do.
		freeSlots.add( id );
		
		TimerQueue.getInstance().removeById( id );
		
		final short[] types = sprite.types;
		
		if( types != null )
		{
			boolean invalidTile = false;
			boolean removeEventNotified = false;
			
			for( int i = (types.length-1); i >= 0; i-- )
			{
				final short type = types[i];
				
				// A grouped type must already have a group, since addSprite creates it; the same
				// copy rule as in addSprite applies before removing.
				if( (typeFlags[type] & SpriteManager.FLAG_GROUPED) != 0 )
				{
					if( groups[ types[i] ] == null )
					{
						throw new RuntimeException( "Group " + types[i] + " doesn't exist although it should!");
					}
					
					if( groupRefCounts[type] > 0 )
					{
						groups[ type ] = groups[ type ].copy();
						groupRefCounts[type] = 0;
					}

					groups[ types[i] ].removeValue( id );
				}
				
				if( (typeFlags[type] & SpriteManager.FLAG_EFFECT) != 0 )
				{
					LevelBuilder.removeEffects( type, id, sprite );
				}
				
				// ChartScheduler is told once, for the highest-indexed type carrying
				// FLAG_REMOVE_NOTIFY, since the walk runs from the end.
				if( !removeEventNotified 
				&&	((typeFlags[type] & SpriteManager.FLAG_REMOVE_NOTIFY) != 0) )
				{
					ChartScheduler.getInstance().markForRemoval( id );
					removeEventNotified = true;
				}
				
				// the tile is invalidated once, whatever the flag says
				if( !invalidTile )
				{
					if( (typeFlags[type] & SpriteManager.FLAG_INVALIDATE) == 0 ) {}
					TileManager.getInstance().invalidate( id );
					invalidTile = true;
				}
				
				// Types 27 and 28 drop this id from the near and far tables of TimedEventHandler.
				if( (typeFlags[type] & SpriteManager.FLAG_CHANNEL) != 0 )
				{
					if( type == 27 ){
						
						TimedEventHandler.nearSince.remove( id );
					}
							
					if( type == 28 ) {
						
						TimedEventHandler.farSince.remove( id );						
					}
				}
			}
		}
		
		if( sprite.bounds != null )
		{
			// Bounds are released after all the per-type cleanup.
			sprite.bounds.release();
		}
	}
	
	/**
	 * One-entry cache for getSprite; code that changes the slot at cacheIndex must update or clear
	 * it.
	 */
	private int cacheIndex = -1;
	private Level cacheSprite = null;

	/**
	 * Returns the sprite in slot id, or null for an empty slot or an id at or past the slots size;
	 * a repeated lookup of the same id is answered from the cache.
	 */
	final
	public Level getSprite( int id )
	{
		if( id == cacheIndex )
		{
			return cacheSprite;
		}

		if( slots.size() <= id )
		{
			return null;
		}
		
		cacheIndex = id;
		cacheSprite = (Level)( slots.elementAt( id ) );
		return cacheSprite;
	}
	
	final
	public void updateSprites( long time )
	{
		// The count is read once at the start, so ids added during the loop wait for the next
		// call.
		int activeCount = activeIds.size;
		
		for( int j = 0; j < activeCount; j++ )
		{
			if( activeIds.values[j] != -1 )
			{
				Level sprite = getSprite( activeIds.values[j] );
				
				if( sprite == null )
				{
					continue;
				}
				
				Bounds bounds = sprite.bounds;

				bounds.motion.sync();
				
				// A motion whose update returns false leaves the active list; it is synced again
				// either way.
				if( !bounds.motion.update( time ) )
				{
					activeIds.removeValue( activeIds.values[j] );
				}				
				
				bounds.motion.sync();
			}
		}
	}

	/**
	 * Gives the view left edge that keeps the focus inside the window from viewportX+marginX to
	 * that plus extentX, moving only as far as needed. Example with viewportX 0, marginX 100 and
	 * extentX 500: a focus spanning 650 to 700 gives 700-100-500 = 100, and one starting at 50
	 * gives -50, which clamping raises to 0.
	 */
	public final static int getViewX()
	{
		if( focus == null )
		{
			return viewportX;
		}
		
		final GameScreen s = GameScreen.instance;
		
		final Bounds b = focus.bounds;
				
		final int focusLeft = b.getX();
		final int focusRight = ( b.getX() + b.getWidth() );
		final int currentL = viewportX + SpriteManager.marginX;
		final int currentR = viewportX + SpriteManager.marginX + SpriteManager.extentX;

		int newX = viewportX;
		
		if( focusLeft < currentL )
		{
			newX = focusLeft - SpriteManager.marginX;
		}
		else if( focusRight > currentR )
		{
			newX = focusRight - SpriteManager.marginX - SpriteManager.extentX;
		}

		// Bounds to [0, worldWidth-2304000] apply only while clampEnabled is true and the world
		// is at least one screen wide.
		if( SpriteManager.clampEnabled
		&&	(s.worldWidth >= GameLoop.VIEW_WORLD_WIDTH) )
		{
			if( (newX + GameLoop.VIEW_WORLD_WIDTH) > s.worldWidth )
			{
				newX = s.worldWidth - GameLoop.VIEW_WORLD_WIDTH;
			}

			if( newX < 0 )
			{
				newX = 0;
			}
		}
		
		return newX;
	}
	
	
	/**
	 * Same rule as getViewX along y, with marginY, extentY and the world height.
	 */
	public final static int getViewY()
	{
		if( focus == null )
		{
			return viewportY;
		}
		
		final GameScreen s = GameScreen.instance;
		
		final Bounds b = focus.bounds;

		final int focusTop = b.getY();
		final int focusBottom = ( b.getY() + b.getHeight() );		
		final int currentT = viewportY + SpriteManager.marginY;
		final int currentB = viewportY + SpriteManager.marginY + SpriteManager.extentY;

		int newY = viewportY;
		
		if( focusTop < currentT )
		{
			newY = focusTop - SpriteManager.marginY;
		}
		else if( focusBottom > currentB )
		{
			newY = focusBottom - SpriteManager.marginY - SpriteManager.extentY;
		}

		if( SpriteManager.clampEnabled
		&&	(s.worldHeight >= GameLoop.VIEW_WORLD_HEIGHT) )
		{
			if( (newY + GameLoop.VIEW_WORLD_HEIGHT) > s.worldHeight )
			{
				newY = s.worldHeight - GameLoop.VIEW_WORLD_HEIGHT;
			}
		
			if( newY < 0 )
			{
				newY = 0;
			}
		}

		return newY;
	}
	
	/**
	 * updates the view to match the current focus sprite. 
	 */
	public void updateView()
	{
		if( focus != null )
		{
			// The view is recomputed only when the focus has moved; setFocus stores
			// Integer.MAX_VALUE so the first call after it always recomputes.
			if( (lastFocusX != focus.bounds.getX())
			||	(lastFocusY != focus.bounds.getY()) )
			{
				lastFocusX = focus.bounds.getX();
				lastFocusY = focus.bounds.getY();
				
				final int newX = getViewX();
				final int newY = getViewY();

				if( (viewportX != newX)
				||	(viewportY != newY) )
				{
					// Both axes go through setViewport so notifyViewChanged runs once.
					setViewport( newX, newY );
				}
				
				// notifyViewChanged skips the focus, so its bounds are refreshed here, even when
				// the view did not move.
				focus.bounds.refresh( 0, 0 );
			}			
		}
		else
		{
			// With no focus the scroll values are zeroed and the viewport stays where it is.
			setScrollX( 0 );
			setScrollY( 0 );
		}		
	}
	
	final
	public void tickAll( long time ) 
	{
		
		final int size = slots.size();
		
		for( int i = 0; i < size; i++ )
		{
			// Each occupied slot, including the background in slot 0, must implement TimeListener,
			// or the cast throws ClassCastException.
			TimeListener listener = (TimeListener)slots.elementAt( i );
			
			if( listener != null )
			{
				listener.onTick( time );
			}
		}
	}
	
	/**
	 * refreshes bounds to match the new view
	 */
	private void notifyViewChanged()
	{
		final int size = slots.size();
		
		if( background != null )
		{
			background.refresh( 0, 0 );
		}
		
		for( int i = 0; i < size; i++ )
		{
			TimeListener listener = (TimeListener)slots.elementAt( i );
			
			// Sprite bounds are refreshed only while there is a focus; with none, only the
			// background is refreshed.
			if( (listener != null)
			&&	(listener != focus) )
			{
				if( (focus != null)
				&&	(listener instanceof Level) )
				{
					Level s = ( Level )listener;
				
					if( s.bounds != null )
					{
						s.bounds.refresh( 0, 0 );
					}
				}
			}
		}
	}
	
	/**
	 * sets the viewport. 
	 */
	public void setViewport( int x, int y )
	{
		// Refresh is held back so a change on both axes triggers one notifyViewChanged.
		applyViewX( x, false );
		
		applyViewY( y, false );
		
		notifyViewChanged();
	}
	
	
	public void setViewX( int x )
	{
		applyViewX( x, true );
	}
	
	public void setViewY( int y )
	{
		applyViewY( y, true );		
	}
	
	/**
	 * viewVersion grows on each change of either viewport coordinate; setting the same value
	 * changes nothing and sends no refresh.
	 */
	private boolean applyViewX( int x, boolean refresh )
	{
		if( viewportX != x )
		{
			viewportX = x;
			viewVersion++;

			if( refresh )
			{				
				notifyViewChanged();
			}
		}
		
		return false;
	}
	
	private boolean applyViewY( int y, boolean refresh )
	{
		if( viewportY != y )
		{
			viewportY = y;
			viewVersion++;
			
			if( refresh )
			{
				notifyViewChanged();
			}
		}
		
		return false;
	}

	public void onTick( long time )
	{
		// The cell index is updated first, and the groups are compacted only after tickAll and
		// updateSprites have finished looping over them by index.
		cellIndex.update();
		
		tickAll( time );
		updateSprites( time );
		
		freeSlots.compact();
		freeSlots.trim();
		activeIds.compact();
		activeIds.trim();
		
		int len = SpriteManager.groups.length;
		
		for( int i = 0; i < len; i++ )
		{
			if( groups[i] != null )
			{
				groups[i].compact();
				groups[i].trim();
			}
		}
	}
	
	/**
	 * Sprites with bounds in ascending sort-key order, kept by insertSorted; render draws them in
	 * this order.
	 */
	public Vector sprites = new Vector();
	
	/**
	 * Slot ids of sprites whose motion is stepped each tick.
	 */
	private ObjectGroup activeIds = new ObjectGroup();
	/**
	 * Objects by slot id: slot 0 holds the background or null, and freed slots hold null.
	 */
	private Vector slots = new Vector();
	/**
	 * slot ids to be reused
	 */
	private ObjectGroup freeSlots = new ObjectGroup( 256 );
	/**
	 * Static queue for flushRemovals; a first entry of Integer.MAX_VALUE means remove all.
	 */
	public static ObjectGroup removals = new ObjectGroup( 128 );
	private ObjectGroup dirtyIds = new ObjectGroup( 128 );
	
	private int scrollX = 0;
	private int scrollY = 0;
	/**
	 * Viewport, margins, focus and clamp state are static, shared by every instance and read by
	 * the static getViewX and getViewY.
	 */
	public static int viewportX = 0;
	public static int viewportY = 0;
	public static int viewVersion = 0;
	public static int marginX = 0;
	public static int extentX = 0;
	public static int marginY = 0;
	public static int extentY = 0;
	public static Level focus = null;
	private static boolean clampEnabled = true;
	
	private Timer timer;
	public boolean processing = false;
	
	/**
	 * Builds the per-type groups and the shared cell index, then calls reset, which creates the
	 * empty slot 0 that setBackground needs; groupRefCounts is sized to groups afterward.
	 */
	public SpriteManager( int x, int y )
	{
		int len = SpriteManager.groups.length;
		
		for( int i = 0; i < len; i++ )
		{
			groups[i] = new ObjectGroup( 32 );
		}
		
		cellIndex = new CellIndex( );
		
		setTimer( new Timer());
		
		reset();
		
		groupRefCounts = new int[groups.length];
	}
	
	
	private void setTimer(Timer timer)
	{
		this.timer = timer;
	}

	public Timer getTimer()
	{
		return timer;
	}
	
	/**
	 * Linear search of the slots with Vector.indexOf, giving -1 when the sprite has no slot.
	 */
	final
	public int indexOf( Level s )
	{
		return slots.indexOf( s );
	}
	
	
	private ScrollingBackground background = null;

	public void setBackground(ScrollingBackground background)
	{
		if( this.background != null )
		{
			this.background.dispose();
		}
		
		this.background = background;
		
		// The background always occupies slot 0, which reset must have created.
		slots.setElementAt( this.background, 0 );
	}

	public ScrollingBackground getBackground()
	{
		return background;
	}

	public void setScrollX(int i)
	{
		scrollX = i;
	}

	public void setScrollY(int i)
	{
		scrollY = i;
	}

	public int getScrollX()
	{
		return scrollX;
	}

	public int getScrollY()
	{
		return scrollY;
	}
	
	private int lastFocusX;
	private int lastFocusY;

	/**
	 * null stops tracking; clamp sets the shared clampEnabled used by getViewX and getViewY.
	 */
	public void setFocus( Level sprite, boolean clamp )
	{
		focus = sprite;
		clampEnabled = clamp;
		lastFocusX = Integer.MAX_VALUE;
		lastFocusY = Integer.MAX_VALUE;
	}

	public void setClampEnabled(boolean flag)
	{
		clampEnabled = flag;
	}

	public boolean isClampEnabled()
	{
		return clampEnabled;
	}
	
	/**
	 * This manager, passed to SpriteCommands.scheduleRemoval from processDirty.
	 */
	private SpriteManager self = this;
	
	/**
	 * The pair ChartScheduler is checking: the acting sprite and the other one.
	 */
	public int getPrimaryId()
	{
		return GameData.currentSlot;
	}
	
	public int getSecondaryId()
	{
		return GameData.secondSprite;
	}
	
	/**
	 * The moving bounds the view follows, or null with no focus.
	 */
	public Bounds getActiveTracker()
	{
		return ( focus != null ) ? focus.bounds : null;
	}
	
	/**
	 * Reads through getSprite, so the lookup also moves its cache to this id.
	 */
	public final Picture getImage( int id )
	{
		return getSprite( id ).picture;
	}
}
