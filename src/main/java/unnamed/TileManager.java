/*
 * Tracks, for each sprite slot, which edges of the fixed view area and of the world its bounds
 * cross or lie wholly past. On each tick it schedules removal of sprites in chosen groups when a
 * particular "past" bit has just appeared. computeFlags builds a 16-bit edge mask and compares it
 * with the mask applied on the previous tick to find the bits that are new. It caches both in the
 * static computedFlags table, so a slot visited from several groups is measured only once per
 * tick. At the end of onTick every cached mask is copied into appliedFlags and the cache is
 * cleared, which makes it the next tick's baseline. Slots passed to scheduleCell give no change
 * bits to onTick until flushPending measures them with applyNow; that records a baseline and, when
 * the slot has no applied mask, reports no change.
 */
package unnamed;

/**
 * Receives ticks through onTick. The last instance constructed is the one getInstance returns.
 */
public final class TileManager implements TimeListener {

    private SpriteManager spriteManager;
    private GameScreen screen;

    /**
     * Holds the packed mask of each slot as of the end of an earlier onTick. Only its low 16 bits
     * are read, as the previous full mask that change bits are measured against. Slots not
     * measured on a tick keep their older entry.
     */
    private CellIndex appliedFlags;
    /**
     * Slots waiting for flushPending. The stored value is only this manager, and only the keys are
     * read. While a slot is here, computeFlags without applyNow returns 0 for it and caches
     * nothing.
     */
    private CellIndex pendingCells;

    /**
     * World bits, from the bounds' world position: 0x4000/0x400 left, 0x1000/0x100 top,
     * 0x2000/0x200 right, 0x8000/0x800 bottom. View bits, from their position relative to the view:
     * 0x40/0x4, 0x10/0x1, 0x20/0x2, 0x80/0x8 in the same order. In each pair the higher bit means
     * the bounds cross that edge and the lower bit means they lie wholly past it. The right and
     * bottom edges are the view's size for the world bits and the world's size for the view bits
     * (computeFlags). All fit in 16 bits, so computeFlags can pack change bits above them.
     */
    private final int WORLD_CROSSES_BOTTOM = 0x8000;
    
    private final int WORLD_CROSSES_LEFT = 0x4000;
    private final int WORLD_CROSSES_RIGHT = 0x2000;
    private final int WORLD_CROSSES_TOP = 0x1000;
    private final int WORLD_PAST_BOTTOM = 0x800;
    private final int WORLD_PAST_LEFT = 0x400;
    
    private final int WORLD_PAST_RIGHT = 0x200;
    private final int WORLD_PAST_TOP = 0x100;
    private final int VIEW_CROSSES_BOTTOM = 0x80;
    private final int VIEW_CROSSES_LEFT = 0x40;
    private final int VIEW_CROSSES_RIGHT = 0x20;
    private final int VIEW_CROSSES_TOP = 0x10;
    private final int VIEW_PAST_BOTTOM = 0x08;
    private final int VIEW_PAST_LEFT = 0x04;
    private final int VIEW_PAST_RIGHT = 0x02;
    private final int VIEW_PAST_TOP = 0x01;

    /**
     * Starts with empty applied and pending tables and publishes itself for getInstance. The
     * static computedFlags table is not replaced here, only by reset, and it is emptied by onTick.
     */
    public TileManager(GameScreen screen, SpriteManager spriteManager) {
        
        this.spriteManager = spriteManager;
        this.screen = screen;
        
        this.appliedFlags = new CellIndex();
        this.pendingCells = new CellIndex();
        
        instance = this;
    }

    /**
     * Returns the manager most recently built by the constructor, or null if none has been built
     * yet.
     */
    public static TileManager getInstance() {
        return instance;
    }

    /**
     * Drops every applied, cached and pending mask. With no baseline left, each slot's next
     * measurement in onTick reports all of its set bits as new, so any slot already past a checked
     * edge is scheduled for removal on that tick.
     */
    public final void reset() {
        
        appliedFlags = new CellIndex();
        computedFlags = new CellIndex();
        pendingCells = new CellIndex();
    }

    /**
     * Walks the listed groups in a fixed order and measures each live slot. It schedules removal
     * when the returned change bits include the edge bits checked for that group, then promotes
     * this tick's masks to appliedFlags. The rules by group are: 1 and 2 right or left, 19 bottom,
     * 20 right, 22, 25, 26 and 29 left, 27 right or bottom, 28 top or right.
     */
    public void onTick(long time) {
        
    	// currentGroup and currentSlot are static fields in GameData that this loop overwrites as
    	// it goes. When onTick returns normally, currentGroup is left at group 29.
    	GameData.currentGroup = SpriteManager.groups[1];

    	
        // Groups with count == 0 are skipped, and slots holding -1 are empty.
        if (GameData.currentGroup.count != 0) {
            // size bounds the scan over the whole slot array, and count only decides whether to
            // scan at all.
            for (int i = 0; i < GameData.currentGroup.size; i++) {
                if (GameData.currentGroup.values[i] != -1) {
                    GameData.currentSlot = GameData.currentGroup.values[i];

                    // Slots whose sprite is gone are skipped, and any applied mask they have stays
                    // until invalidate or reset removes it.
                    if (spriteManager.getSprite(GameData.currentSlot) != null) {
                        int flags;
                        
                        // Any exception from computeFlags becomes a RuntimeException. Its message
                        // names the slot and lists each entry of the sprite's types, each prefixed
                        // by a comma.
                        try{
                        	flags = computeFlags(GameData.currentSlot, false);
                        } catch (Exception e) {
                        	String s = "";
                        	for (int g = 0; g < spriteManager.getSprite(GameData.currentSlot).types.length; g++)
                        	{
                        		s += ", " + spriteManager.getSprite(GameData.currentSlot).types[g]; 
                        	}
                        	throw new RuntimeException("Position issue - " + GameData.currentSlot + " groups - " + s);
                        }

                        // The result holds change bits only. A sprite that was already past the
                        // right edge at its baseline does not report it again, so removal is
                        // scheduled on the tick the bit first appears, or on the next measurement
                        // after invalidate or reset.
                        if ((flags & WORLD_PAST_RIGHT) != 0) {
                            // currentSlot is reloaded after the call so the next bit test targets
                            // this group's cell, whatever the call left in GameData.currentSlot.
                            SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
                            GameData.currentSlot = GameData.currentGroup.values[i];
                        }

                        if ((flags & WORLD_PAST_LEFT) != 0) {
                            SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
                            GameData.currentSlot = GameData.currentGroup.values[i];
                        }
                    }
                }
            }
        }
    	
    	

    	// Group 2 follows the same right-or-left rule as group 1.
    	GameData.currentGroup = SpriteManager.groups[2];

    	
        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; i++) {
                if (GameData.currentGroup.values[i] != -1) {
                    GameData.currentSlot = GameData.currentGroup.values[i];

                    if (spriteManager.getSprite(GameData.currentSlot) != null) {
                        int flags;
                        
                        try{
                        	flags = computeFlags(GameData.currentSlot, false);
                        } catch (Exception e) {
                        	String s = "";
                        	for (int g = 0; g < spriteManager.getSprite(GameData.currentSlot).types.length; g++)
                        	{
                        		s += ", " + spriteManager.getSprite(GameData.currentSlot).types[g]; 
                        	}
                        	throw new RuntimeException("Position issue - " + GameData.currentSlot + " groups - " + s);
                        }

                        if ((flags & WORLD_PAST_RIGHT) != 0) {
                            SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
                            GameData.currentSlot = GameData.currentGroup.values[i];
                        }

                        if ((flags & WORLD_PAST_LEFT) != 0) {
                            SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
                            GameData.currentSlot = GameData.currentGroup.values[i];
                        }
                    }
                }
            }
        }
        
        

    	// Group 19 is removed only when it newly lies past the bottom edge.
    	GameData.currentGroup = SpriteManager.groups[19];

    	
        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; i++) {
                if (GameData.currentGroup.values[i] != -1) {
                    GameData.currentSlot = GameData.currentGroup.values[i];

                    if (spriteManager.getSprite(GameData.currentSlot) != null) {
                        int flags;
                        
                        try{
                        	flags = computeFlags(GameData.currentSlot, false);
                        } catch (Exception e) {
                        	String s = "";
                        	for (int g = 0; g < spriteManager.getSprite(GameData.currentSlot).types.length; g++)
                        	{
                        		s += ", " + spriteManager.getSprite(GameData.currentSlot).types[g]; 
                        	}
                        	throw new RuntimeException("Position issue - " + GameData.currentSlot + " groups - " + s);
                        }

                        if ((flags & WORLD_PAST_BOTTOM) != 0) {
                            SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
                            GameData.currentSlot = GameData.currentGroup.values[i];
                        }

                    }
                }
            }
        }

    	
        // Group 20 checks the right edge only.
        GameData.currentGroup = SpriteManager.groups[20];

    	
        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; i++) {
                if (GameData.currentGroup.values[i] != -1) {
                    GameData.currentSlot = GameData.currentGroup.values[i];

                    if (spriteManager.getSprite(GameData.currentSlot) != null) {
                        int flags;
                        
                        try{
                        	flags = computeFlags(GameData.currentSlot, false);
                        } catch (Exception e) {
                        	String s = "";
                        	for (int g = 0; g < spriteManager.getSprite(GameData.currentSlot).types.length; g++)
                        	{
                        		s += ", " + spriteManager.getSprite(GameData.currentSlot).types[g]; 
                        	}
                        	throw new RuntimeException("Position issue - " + GameData.currentSlot + " groups - " + s);
                        }

                        if ((flags & WORLD_PAST_RIGHT) != 0) {
                            SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
                            GameData.currentSlot = GameData.currentGroup.values[i];
                        }

                    }
                }
            }
        }
        
        // Group 22 checks the left edge only. Groups 25, 26 and 29 below use the same rule.
        GameData.currentGroup = SpriteManager.groups[22];

    	
        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; i++) {
                if (GameData.currentGroup.values[i] != -1) {
                    GameData.currentSlot = GameData.currentGroup.values[i];

                    if (spriteManager.getSprite(GameData.currentSlot) != null) {
                        int flags;
                        
                        try{
                        	flags = computeFlags(GameData.currentSlot, false);
                        } catch (Exception e) {
                        	String s = "";
                        	for (int g = 0; g < spriteManager.getSprite(GameData.currentSlot).types.length; g++)
                        	{
                        		s += ", " + spriteManager.getSprite(GameData.currentSlot).types[g]; 
                        	}
                        	throw new RuntimeException("Position issue - " + GameData.currentSlot + " groups - " + s);
                        }

                        if ((flags & WORLD_PAST_LEFT) != 0) {
                            SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
                            GameData.currentSlot = GameData.currentGroup.values[i];
                        }

                    }
                }
            }
        }

    	
        GameData.currentGroup = SpriteManager.groups[25];

    	
        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; i++) {
                if (GameData.currentGroup.values[i] != -1) {
                    GameData.currentSlot = GameData.currentGroup.values[i];

                    if (spriteManager.getSprite(GameData.currentSlot) != null) {
                        int flags;
                        
                        try{
                        	flags = computeFlags(GameData.currentSlot, false);
                        } catch (Exception e) {
                        	String s = "";
                        	for (int g = 0; g < spriteManager.getSprite(GameData.currentSlot).types.length; g++)
                        	{
                        		s += ", " + spriteManager.getSprite(GameData.currentSlot).types[g]; 
                        	}
                        	throw new RuntimeException("Position issue - " + GameData.currentSlot + " groups - " + s);
                        }

                        if ((flags & WORLD_PAST_LEFT) != 0) {
                            SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
                            GameData.currentSlot = GameData.currentGroup.values[i];
                        }

                    }
                }
            }
        }

    	
        GameData.currentGroup = SpriteManager.groups[26];

    	
        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; i++) {
                if (GameData.currentGroup.values[i] != -1) {
                    GameData.currentSlot = GameData.currentGroup.values[i];

                    if (spriteManager.getSprite(GameData.currentSlot) != null) {
                        int flags;
                        
                        try{
                        	flags = computeFlags(GameData.currentSlot, false);
                        } catch (Exception e) {
                        	String s = "";
                        	for (int g = 0; g < spriteManager.getSprite(GameData.currentSlot).types.length; g++)
                        	{
                        		s += ", " + spriteManager.getSprite(GameData.currentSlot).types[g]; 
                        	}
                        	throw new RuntimeException("Position issue - " + GameData.currentSlot + " groups - " + s);
                        }

                        if ((flags & WORLD_PAST_LEFT) != 0) {
                            SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
                            GameData.currentSlot = GameData.currentGroup.values[i];
                        }

                    }
                }
            }
        }
        
        // Group 27 checks the right edge and then the bottom edge, reloading the slot between the
        // two checks.
        GameData.currentGroup = SpriteManager.groups[27];

    	
        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; i++) {
                if (GameData.currentGroup.values[i] != -1) {
                    GameData.currentSlot = GameData.currentGroup.values[i];

                    if (spriteManager.getSprite(GameData.currentSlot) != null) {
                        int flags;
                        
                        try{
                        	flags = computeFlags(GameData.currentSlot, false);
                        } catch (Exception e) {
                        	String s = "";
                        	for (int g = 0; g < spriteManager.getSprite(GameData.currentSlot).types.length; g++)
                        	{
                        		s += ", " + spriteManager.getSprite(GameData.currentSlot).types[g]; 
                        	}
                        	throw new RuntimeException("Position issue - " + GameData.currentSlot + " groups - " + s);
                        }

                        if ((flags & WORLD_PAST_RIGHT) != 0) {
                            SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
                            GameData.currentSlot = GameData.currentGroup.values[i];
                        }

                        if ((flags & WORLD_PAST_BOTTOM) != 0) {
                            SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
                            GameData.currentSlot = GameData.currentGroup.values[i];
                        }

                    }
                }
            }
        }
        
        // Group 28 checks the top edge and then the right edge. It is the only group tested
        // against the top edge.
        GameData.currentGroup = SpriteManager.groups[28];

    	
        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; i++) {
                if (GameData.currentGroup.values[i] != -1) {
                    GameData.currentSlot = GameData.currentGroup.values[i];

                    if (spriteManager.getSprite(GameData.currentSlot) != null) {
                        int flags;
                        
                        try{
                        	flags = computeFlags(GameData.currentSlot, false);
                        } catch (Exception e) {
                        	String s = "";
                        	for (int g = 0; g < spriteManager.getSprite(GameData.currentSlot).types.length; g++)
                        	{
                        		s += ", " + spriteManager.getSprite(GameData.currentSlot).types[g]; 
                        	}
                        	throw new RuntimeException("Position issue - " + GameData.currentSlot + " groups - " + s);
                        }

                        if ((flags & WORLD_PAST_TOP) != 0) {
                            SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
                            GameData.currentSlot = GameData.currentGroup.values[i];
                        }
                        
                        if ((flags & WORLD_PAST_RIGHT) != 0) {
                            SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
                            GameData.currentSlot = GameData.currentGroup.values[i];
                        }

                    }
                }
            }
        }

        GameData.currentGroup = SpriteManager.groups[29];

    	
        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; i++) {
                if (GameData.currentGroup.values[i] != -1) {
                    GameData.currentSlot = GameData.currentGroup.values[i];

                    if (spriteManager.getSprite(GameData.currentSlot) != null) {
                        int flags;
                        
                        try{
                        	flags = computeFlags(GameData.currentSlot, false);
                        } catch (Exception e) {
                        	String s = "";
                        	for (int g = 0; g < spriteManager.getSprite(GameData.currentSlot).types.length; g++)
                        	{
                        		s += ", " + spriteManager.getSprite(GameData.currentSlot).types[g]; 
                        	}
                        	throw new RuntimeException("Position issue - " + GameData.currentSlot + " groups - " + s);
                        }

                        if ((flags & WORLD_PAST_LEFT) != 0) {
                            SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
                            GameData.currentSlot = GameData.currentGroup.values[i];
                        }

                    }
                }
            }
        }

    	
        // Copies every mask measured since the last clear, including those from flushPending, into
        // the baseline.
        final CellIndex.IntHashtableEnumerator enumerator = computedFlags.keys();
        
        while (enumerator.hasMoreElements()) {
            final int cell = enumerator.nextKey();
            appliedFlags.put(cell, computedFlags.get(cell));
        }
        
        // Clearing the cache makes the next tick read the bounds afresh. Without it, computeFlags
        // would keep returning this tick's change bits.
        computedFlags.clear();
    }

    /**
     * Measures each pending slot with applyNow. A slot with no applied mask gets zero change bits,
     * and the result sits in computedFlags until the end of the next onTick copies it to
     * appliedFlags. A slot already measured since the last clear keeps its cached value.
     */
    public void flushPending() {
    	
    	final CellIndex.IntHashtableEnumerator enumerator = pendingCells.keys();
    	
        while (enumerator.hasMoreElements()) {
            computeFlags(enumerator.nextKey(), true);
        }
        
        // Emptied after the loop, so later ticks measure these slots normally until scheduleCell
        // queues them again.
        pendingCells.clear();
    }

    /**
     * Queues a slot only if its sprite exists and has bounds, so computeFlags can later read them.
     */
    public void scheduleCell(final int cell) {
    	
        Level sprite = spriteManager.getSprite(cell);
        
        if (sprite != null && sprite.bounds != null) {
            pendingCells.put(cell, this);
        }
    }

    /**
     * Drops only the baseline. The next measurement without applyNow reports every set bit as new,
     * while one with applyNow reports none.
     */
    public void invalidate(final int cell) {
    	
        appliedFlags.remove(cell);
    }

    /**
     * Returns the change bits: the bits set now that were absent from the slot's applied mask. The
     * stored value packs the full mask in the low 16 bits and the change bits in the 16 above
     * them.
     */
    private int computeFlags(final int cell, final boolean applyNow) {
    	
        if (pendingCells.containsKey(cell) && !applyNow) {
            return 0;
        } else {
        	
            // A slot already measured since the last clear returns the change bits from the high
            // half without reading its bounds again.
            final Integer f = (Integer) computedFlags.get(cell);
            
            if (f != null) {
                return f.intValue() >>> 16;
            }

            int flags = 0;
            // The world position is tested against GameLoop's view size, and the screen position
            // against the world size from GameScreen.instance.
            final Bounds bounds = spriteManager.getSprite(cell).bounds;

            final int screenX = bounds.getScreenX();
            final int screenY = bounds.getScreenY();
            final int worldX = bounds.getX();
            final int worldY = bounds.getY();
            final int width = bounds.getWidth();
            final int height = bounds.getHeight();

            final int worldWidth = GameScreen.instance.worldWidth;
            final int worldHeight = GameScreen.instance.worldHeight;

            // For the left and top edges, a negative start means the bounds cross the edge, and a
            // negative far side means they lie past it. Example: worldX -20 with width 16 gives
            // -4, so 0x4400 is set; with width 24 the far side is 4 and only 0x4000 is set.
            if (worldX < 0) {
            	
                flags |= WORLD_CROSSES_LEFT;
                
                if (worldX + width < 0) {
                    flags |= WORLD_PAST_LEFT;
                }
            }

            if (worldY < 0) {
            	
                flags |= WORLD_CROSSES_TOP;
                
                if (worldY + height < 0) {
                    flags |= WORLD_PAST_TOP;
                }
            }

            // The right and bottom tests use >=. Example with limit L: worldX L-10 and width 10
            // reach L and set only WORLD_CROSSES_RIGHT, while worldX L sets both right bits.
            if (worldX + width >= GameLoop.VIEW_WORLD_WIDTH) {
            	
                flags |= WORLD_CROSSES_RIGHT;
                
                if (worldX >= GameLoop.VIEW_WORLD_WIDTH) {
                    flags |= WORLD_PAST_RIGHT;
                }
            }

            if (worldY + height >= GameLoop.VIEW_WORLD_HEIGHT) {
            	
                flags |= WORLD_CROSSES_BOTTOM;
                
                if (worldY >= GameLoop.VIEW_WORLD_HEIGHT) {
                    flags |= WORLD_PAST_BOTTOM;
                }
            }

            // The same scheme is applied to the world size from GameScreen.instance, not to this
            // manager's screen field.
            if (screenX < 0) {
            	
                flags |= VIEW_CROSSES_LEFT;
                
                if (screenX + width < 0) {
                    flags |= VIEW_PAST_LEFT;
                }
            }

            if (screenY < 0) {
            	
                flags |= VIEW_CROSSES_TOP;
                
                if (screenY + height < 0) {
                    flags |= VIEW_PAST_TOP;
                }
            }

            if (screenX + width >= worldWidth) {
            	
                flags |= VIEW_CROSSES_RIGHT;
                
                if (screenX >= worldWidth) {
                    flags |= VIEW_PAST_RIGHT;
                }
            }

            if (screenY + height >= worldHeight) {
            	
                flags |= VIEW_CROSSES_BOTTOM;
                
                if (screenY >= worldHeight) {
                    flags |= VIEW_PAST_BOTTOM;
                }
            }

            // The change bits start as the full mask and are narrowed to what the baseline lacks.
            int newFlags = flags;

            final Integer prevFlagsO = (Integer) appliedFlags.get(cell);

            if (prevFlagsO != null) {
            	
                // The applied value is packed, so only its low half, the previous full mask, is
                // used. Example: a previous mask of 0x4040 and a current one of 0x4444 give
                // 0x0404, so WORLD_PAST_LEFT is reported as new.
                final int prevFlags = (prevFlagsO.intValue() & 0xffff);
                newFlags &= ~prevFlags;
                
            } else if (applyNow) {
                newFlags = 0;
            }

            // newFlags is a subset of the 16-bit mask, so shifting it up by 16 keeps the two
            // halves apart. onTick copies this packed form into appliedFlags unchanged.
            computedFlags.put(cell, new Integer(flags | (newFlags << 16)));
            return newFlags;
        }
    }

    /**
     * Static, so every TileManager shares it and building a new manager leaves it in place. It
     * holds the packed masks measured since the last clear.
     */
    private static CellIndex computedFlags = new CellIndex();
    public static final Object LOCK = new Object();
    private static TileManager instance;
}
