/*
 * Builds the game's stages and the sprites in them, and sets up and tears down each sprite's
 * shared state in GameData. Each buildStage method sets the refresh count, background, world size,
 * view and preloaded resources, flushing the screen after each step. It then turns one
 * GameData.levelData table into sprites through parseSpriteCollection and the three create
 * methods, and finishes by running processSprite on chosen sprites by their position in that
 * table. The methods share global cursors (currentSlot, currentSprite, currentLevel,
 * previousSlot), so each one saves the cursors it changes and puts them back before returning.
 * applyEffects and removeEffects keep the per-sprite GameData entries in step by type.
 */
package unnamed;

//class to hold methods to build levels
public final class LevelBuilder {
	
	//temporary variables that are used to store data during the creation of a stage without needing extra local/global variables
	private static int savedSlot, savedPreviousSlot, extraSpriteId;
	
	/**
	 * Set by the constructor. The three create methods call addSprite through this field, so a
	 * LevelBuilder must be constructed before they run, or the call fails with a
	 * NullPointerException. processSprite and the build methods read
	 * GameScreen.instance.spriteManager instead.
	 */
	private static GameScreen screen;
	private static SpriteManager spriteManager;
	
	/**
	 * The fields written here are static, so each new instance replaces the shared screen,
	 * spriteManager and instance for every caller.
	 */
	public LevelBuilder(GameScreen screen, SpriteManager spriteManager) {
		this.screen = screen;
		this.spriteManager = spriteManager;
		this.instance = this;
	}

	//creates the per-sprite state entries needed by the given type for the sprite 'id'
	public static final void applyEffects(short type, int id, Level level) {
		// currentSlot is switched to 'id' only while the entries are created, and the caller's value
		// is restored after.
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		switch(type) {
			case 3:
				GameData.slotValues.put(id, new Integer(0));
				break;
			case 9:
				GameData.slotValues.put(id, new Integer(0));
				break;
			case 10:
				GameData.slotValues.put(id, new Integer(0));
				break;
			case 6:
				GameData.slotValues.put(id, new Integer(11520000));
				GameData.spriteIndex.put(id, new Integer(0));
				// Each EntryList is built on GameScreen.instance.spriteManager, not on this
				// class's static field.
				GameData.levelIndex.put(id, new EntryList(GameScreen.instance.spriteManager));
				break;
			case 38:
				GameData.spriteIndex.put(id, new EntryList(GameScreen.instance.spriteManager));
				break;
			case 24:
				GameData.spriteIndex.put(id, new EntryList(GameScreen.instance.spriteManager));
				break;
			case 22:
				GameData.slotValues.put(id, new Integer(0));
				GameData.sceneIndex.put(id, new EntryList(GameScreen.instance.spriteManager));
				GameData.spawnIndex.put(id, new EntryList(GameScreen.instance.spriteManager));
				break;
			case 26:
				GameData.slotValues.put(id, new Integer(0));
				break;
			case 21:
				GameData.spriteIndex.put(id, new EntryList(GameScreen.instance.spriteManager));
				break;
			case 37:
				GameData.slotValues.put(id, new Integer(0));
				break;
		}
		GameData.currentSlot = savedId;
	}
	
	//removes the per-sprite state entries created by applyEffects() for the given type
	public static final void removeEffects(short type, int id, Level level) {
		switch(type) {
			case 3:
				GameData.slotValues.remove(id);
				break;
			case 9:
				GameData.slotValues.remove(id);
				break;
			case 10:
				GameData.slotValues.remove(id);
				break;
			case 6:
				GameData.slotValues.remove(id);
				GameData.spriteIndex.remove(id);
				GameData.levelIndex.remove(id);
				break;
			case 38:
				GameData.spriteIndex.remove(id);
				break;
			case 24:
				GameData.spriteIndex.remove(id);
				break;
			case 22:
				GameData.slotValues.remove(id);
				GameData.sceneIndex.remove(id);
				GameData.spawnIndex.remove(id);
				break;
			case 26:
				GameData.slotValues.remove(id);
				break;
			case 21:
				GameData.spriteIndex.remove(id);
				break;
			case 37:
				GameData.slotValues.remove(id);
				break;
		}
	}
	
	/**
	 * Runs the start-up setup of every flagged type on sprite 'id' and then hands the sprite to
	 * the tile map. currentSlot, currentSprite and currentGroup are restored on exit, but
	 * currentLevel is not. After the call, currentLevel may point at this sprite or at a group-6
	 * member, which is why callers fetch the sprite again before they use it.
	 */
	public static final void processSprite(int id) {
		SpriteManager spriteManager = GameScreen.instance.spriteManager;
		int oldId = GameData.currentSlot;
		int oldSpriteId = GameData.currentSprite;
		ObjectGroup oldGroup = GameData.currentGroup;
		
		GameData.currentSlot = id;
		Level level = spriteManager.getSprite(id);
		// Set on the first pass of the loop, whatever that type's flags, so a sprite with at least
		// one type is scheduled exactly once. A sprite with an empty types array is never
		// scheduled.
		boolean cellScheduled = false;
		// Types are read from last to first, so the setup for the last listed type runs first.
		for (int i = level.types.length - 1; i >= 0; i--){
			short type = level.types[i];
			
			//only types flagged for processing set up an initial state here
			if ((SpriteManager.typeFlags[type] & SpriteManager.FLAG_INIT) != 0) {
				// The cases below read GameData.currentLevel instead of 'level', so it is set
				// before the switch, once for each flagged type.
				GameData.currentLevel = level;
				switch(type) {
					case 5:
						SpriteCommands.setSpriteSortKey(spriteManager, GameData.currentLevel, -2880000);
						break;
					case 3:
						// The timer is tied to both this slot and the sprite's serial.
						SpriteCommands.addTimer(0, GameData.currentSlot, GameData.currentLevel.serial, 100);
						break;
					case 11:
						SpriteCommands.startAnimation(spriteManager, GameData.currentLevel, 22, false);
						break;
					case 8:
						SpriteCommands.setSpriteSortKey(spriteManager, GameData.currentLevel, 288000);
						SpriteCommands.playAnimation(spriteManager, GameData.currentLevel, 3);
						break;
					case 1:
						SpriteCommands.setSpriteSortKey(spriteManager, GameData.currentLevel, 144000);
						break;
					case 2:
						// Overwrites whatever slotValues holds for this slot with 864000. The sort
						// key is 8 * 3600 = 28800.
						GameData.slotValues.put(GameData.currentSlot, new Integer(864000));
						SpriteCommands.setSpriteSortKey(spriteManager, GameData.currentLevel, 8 * 3600);
						break;
					case 12:
						// The animation arrays are fixed for type 12 (intArrays 15 and 16). The
						// image is looked up by slot, not through currentLevel.
						spriteManager.getImage(GameData.currentSlot).setAnimation(0, GameData.intArrays[15], GameData.intArrays[16]);
						break;
					case 39:
						SpriteCommands.addTimer(15, GameData.currentSlot, GameData.currentLevel.serial, 1660);
						break;
					case 38:
						// Types 38 and 24 use the same frame call with arguments 0 and 6 and
						// differ only in the intArrays entry (13 and 14).
						spriteManager.getImage(GameData.currentSlot).setFrames(0, 6, GameData.intArrays[13]);
						break;
					case 24:
						spriteManager.getImage(GameData.currentSlot).setFrames(0, 6, GameData.intArrays[14]);
						break;
					case 26:
						SpriteCommands.setSpriteSortKey(spriteManager, GameData.currentLevel, -1440000);
						// counters[7] is consumed here and reset to 0, so the next call takes
						// the else branch. counters[5] values 0, 2880 and 5760 pick animations
						// 16, 17 and 18; any other value plays nothing.
						if (GameData.counters[7] == 2880) {
							if (GameData.counters[5] == 0) {
								GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
								SpriteCommands.playAnimation(spriteManager, GameData.currentLevel, 16);
							} else if (GameData.counters[5] == 2880) {
								GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
								SpriteCommands.playAnimation(spriteManager, GameData.currentLevel, 17);
							} else if (GameData.counters[5] == 5760) {
								GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
								SpriteCommands.playAnimation(spriteManager, GameData.currentLevel, 18);
							}
							GameData.counters[7] = 0;
						} else {
							if (GameData.counters[5] == 2880) {
								GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
								SpriteCommands.playAnimation(spriteManager, GameData.currentLevel, 15);
							} else if (GameData.counters[5] == 5760) {
								GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
								SpriteCommands.playAnimation(spriteManager, GameData.currentLevel, 10);
							}
						}
						break;
					case 25:
						// For example, if counters[6] and counters[5] are both 2880, the first
						// type-25 sprite processed plays 17, adds timer 9 to group 6 and clears
						// counters[6]. Any later type-25 sprite in the same build then takes the
						// else branch and plays 15.
						SpriteCommands.setSpriteSortKey(spriteManager, GameData.currentLevel, -1584000);
						// counters[6] is consumed the same way and reset to 0 below. Only the
						// 2880 and 5760 cases also add timers to group 6.
						if (GameData.counters[6] == 2880) {
							if (GameData.counters[5] == 0) {
								GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
								SpriteCommands.playAnimation(spriteManager, GameData.currentLevel, 16);
							} else if (GameData.counters[5] == 2880) {
								GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
								SpriteCommands.playAnimation(spriteManager, GameData.currentLevel, 17);
								//add a timer to every sprite of group 6
								ObjectGroup group = SpriteManager.groups[6];
								// groupRefCounts[6] is raised while group 6 is walked and clamped at 0
								// after it is lowered. Slots holding -1 are skipped.
								SpriteManager.groupRefCounts[6]++;
								// Iterates only the first group.count values, so entries beyond
								// count are ignored even if they are set.
								for (int j = 0; j < group.count; j++) {
									if (group.values[j] != -1) {
										// currentSprite and currentSlot point at each member only while
										// its timer is added. currentSlot is put back per member,
										// and currentSprite is restored at the end of processSprite.
										GameData.currentSprite = group.values[j];
										int itemId = GameData.currentSlot;
										GameData.currentSlot = GameData.currentSprite;
										GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
										SpriteCommands.addTimer(9, GameData.currentSlot, GameData.currentLevel.serial, 3500);
										GameData.currentSlot = itemId;
									}
								}
								SpriteManager.groupRefCounts[6]--;
								if (SpriteManager.groupRefCounts[6] < 0) SpriteManager.groupRefCounts[6] = 0;
							} else if (GameData.counters[5] == 5760) {
								GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
								SpriteCommands.playAnimation(spriteManager, GameData.currentLevel, 18);

								//add a timer to every sprite of group 6
								ObjectGroup group = SpriteManager.groups[6];
								SpriteManager.groupRefCounts[6]++;
								for (int j = 0; j < group.count; j++) {
									if (group.values[j] != -1) {
										GameData.currentSprite = group.values[j];
										int itemId = GameData.currentSlot;
										GameData.currentSlot = GameData.currentSprite;
										GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
										// Same walk as the 2880 branch, but the timer added has id
										// 10 instead of 9.
										SpriteCommands.addTimer(10, GameData.currentSlot, GameData.currentLevel.serial, 3500);
										GameData.currentSlot = itemId;
									}
								}
								SpriteManager.groupRefCounts[6]--;
								if (SpriteManager.groupRefCounts[6] < 0) SpriteManager.groupRefCounts[6] = 0;
							}
							GameData.counters[6] = 0;
						} else {
							if (GameData.counters[5] == 2880) {
								GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
								SpriteCommands.playAnimation(spriteManager, GameData.currentLevel, 15);
							} else if (GameData.counters[5] == 5760) {
								GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
								SpriteCommands.playAnimation(spriteManager, GameData.currentLevel, 10);
							}
						}

						// The group loop above leaves currentLevel on a group member, so it is
						// re-read for this sprite before the timer is added.
						GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
						// The 50-delay timer 13 is added to every type-25 sprite, whichever
						// counter branch ran.
						SpriteCommands.addTimer(13, GameData.currentSlot, GameData.currentLevel.serial, 50);
						
						break;
					case 10:
						// Only when the two Randoms results add up to exactly 0 is the slot value
						// set to 2880. Otherwise the 0 put by applyEffects for type 10, if it ran,
						// is kept. updateStatus runs in both cases.
						if (Randoms.rollExpandedUpTo(0, 25920L) + Randoms.getRollBlocks(0) == 0) {
							GameData.slotValues.put(GameData.currentSlot, new Integer(2880));
						}
						
						Scheduler.updateStatus(GameData.currentSlot);
						
						break;
				}
			}
			
			//schedule the sprite with the tile map once
			if (cellScheduled == false) {
				if ((SpriteManager.typeFlags[type] & SpriteManager.FLAG_INVALIDATE) == 0) {}

				TileManager.getInstance().scheduleCell(id);
				cellScheduled = true;
				
			}
			
		}
		
		GameData.currentSlot = oldId;
		GameData.currentSprite = oldSpriteId;
		GameData.currentGroup = oldGroup;
	}
	
	/**
	 * Only type 6 makes a sprite, built by Level.createEmpty from shortTables[33]. Type -2 creates
	 * nothing and returns -1. The id comes from addSprite on the static spriteManager.
	 */
	public static int createController(int type, boolean adjusted) {
		// currentSprite is used as scratch and restored, so the caller's value survives. It starts at
		// -1 so that type -2 returns -1.
		int oldId = GameData.currentSprite;
		GameData.currentSprite = -1;
		switch(type) {
			case -2:
				break;
			case 6:
				GameData.currentSprite = spriteManager.addSprite(Level.createEmpty(GameData.shortTables[33]));
				break;
			default:
				System.out.println("Invalid controller type selected!");
				return -1;
		}
		int newId = GameData.currentSprite;
		GameData.currentSprite = oldId;
		return newId;
	}
	//creates a sprite with a plain image and returns its id, or -1 for an unknown type
	public static int createCanvasSprite(int type, int xcoord, int ycoord, int zSort, boolean adjusted, boolean renderFront) {
		int oldId = GameData.currentSprite;
		GameData.currentSprite = -1;
		switch(type) {
			case -2:
				break;
			case 37:
				GameData.currentSprite = spriteManager.addSprite(Level.createPlain(GameData.shortTables[2], 576, 91, xcoord, ycoord, zSort, GameData.intArrays[0], adjusted));
				if (renderFront == true) spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[12]);
				break;
			case 24:
				GameData.currentSprite = spriteManager.addSprite(Level.createPlain(GameData.shortTables[19], 9, 6, xcoord, ycoord, zSort, GameData.intArrays[3], adjusted));
				if (renderFront == true) spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[13]);
				break;
			case 38:
				GameData.currentSprite = spriteManager.addSprite(Level.createPlain(GameData.shortTables[20], 10, 70, xcoord, ycoord, zSort, GameData.intArrays[4], adjusted));
				if (renderFront == true) spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[14]);
				break;
			case 21:
				GameData.currentSprite = spriteManager.addSprite(Level.createPlain(GameData.shortTables[51], 48, 300, xcoord, ycoord, zSort, GameData.intArrays[17], adjusted));
				if (renderFront == true) spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[47]);
				break;
			case 12:
				GameData.currentSprite = spriteManager.addSprite(Level.createPlain(GameData.shortTables[34], 800, 50, xcoord, ycoord, zSort, GameData.intArrays[7], adjusted));
				if (renderFront == true) spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[26]);
				break;
			case 7:
				GameData.currentSprite = spriteManager.addSprite(Level.createPlain(GameData.shortTables[32], 576, 48, xcoord, ycoord, zSort, GameData.intArrays[6], adjusted));
				if (renderFront == true) spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[22]);
				break;
			case 9:
				GameData.currentSprite = spriteManager.addSprite(Level.createPlain(GameData.shortTables[36], 576, 48, xcoord, ycoord, zSort, GameData.intArrays[8], adjusted));
				if (renderFront == true) spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[27]);
				break;
			case 32:
				GameData.currentSprite = spriteManager.addSprite(Level.createPlain(GameData.shortTables[42], 699, 379, xcoord, ycoord, zSort, GameData.intArrays[11], adjusted));
				if (renderFront == true) spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[41]);
				break;
			case 31:
				GameData.currentSprite = spriteManager.addSprite(Level.createPlain(GameData.shortTables[44], 237, 56, xcoord, ycoord, zSort, GameData.intArrays[12], adjusted));
				if (renderFront == true) spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[42]);
				break;
			default:
				System.out.println("Invalid canvas-only sprite type selected!");
				return -1;
		}
		int newId = GameData.currentSprite;
		GameData.currentSprite = oldId;
		return newId;
	}
	//creates a sprite with a frame grid showing animation 'animationId' and returns its id, or -1 for an unknown type
	public static int createAnimatableSprite(int type, int xcoord, int ycoord, int zSort, boolean adjusted, int animationId, boolean renderFront) {
		int oldId = GameData.currentSprite;
		GameData.currentSprite = -1;
		switch(type) {
			case -2:
				break;
			case 8:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[35], 8, animationId, 84, 48, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 29:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[0], 29, animationId, 32, 30, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 10:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[26], 10, animationId, 237, 82, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 22:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[17], 22, animationId, 36, 145, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 35:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[21], 35, animationId, 36, 145, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 23:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[48], 23, animationId, 27, 30, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 11:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[3], 11, animationId, 144, 133, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 17:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[10], 17, animationId, 80, 48, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 18:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[12], 18, animationId, 80, 48, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 26:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[16], 26, animationId, 400, 60, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 15:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[8], 15, animationId, 80, 48, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 25:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[25], 25, animationId, 310, 480, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 34:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[27], 34, animationId, 29, 23, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 13:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[14], 13, animationId, 80, 48, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 20:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[49], 20, animationId, 50, 13, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 30:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[43], 30, animationId, 41, 43, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 36:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[38], 36, animationId, 119, 35, xcoord, ycoord, zSort, GameData.intArrays[10], adjusted));
				if (renderFront == true) spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[29]);
				break;
			case 27:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[6], 27, animationId, 217, 222, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 28:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[4], 28, animationId, 61, 61, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 16:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[37], 16, animationId, 119, 35, xcoord, ycoord, zSort, GameData.intArrays[9], adjusted));
				if (renderFront == true) spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[28]);
				break;
			case 33:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[45], 33, animationId, 60, 60, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 39:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[29], 39, animationId, 264, 302, xcoord, ycoord, zSort, null, adjusted));
				break;
			case 19:
				GameData.currentSprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[23], 19, animationId, 53, 70, xcoord, ycoord, zSort, null, adjusted));
				break;
			default:
				System.out.println("Invalid animatable sprite type selected!");
				return -1;
		}
		int newId = GameData.currentSprite;
		GameData.currentSprite = oldId;
		
		return newId;
	}
	
	//creates the sprites described by a collection and returns their ids.
	//[0]: number of sprites, followed by one record per sprite whose first value is its kind (0, 2 or 3)
	public static int[] parseSpriteCollection(short[] collection) {
		if (collection.length < 3) return new int[0];
		// The result is sized from [0], not from the records found. If there are more records than
		// [0] says, writing past the array throws ArrayIndexOutOfBoundsException. If there are
		// fewer, the trailing ids stay 0, and a negative [0] fails here.
		int[] ids = new int[collection[0]];
		int offset = 1;
		int progress = 0;
		while (offset < collection.length) {
			// A record cut short at the end of the array throws ArrayIndexOutOfBoundsException. A
			// create call that rejects its type stores -1 in ids, and parsing goes on.
			switch (collection[offset]) {
				case 2://canvas sprite
					// A canvas record is 7 values: kind, type, x, y, z, adjusted flag, front flag.
					// Positions are scaled by 2880, so 5 becomes 14400. A flag is true only when
					// it is exactly 1.
					ids[progress++] = createCanvasSprite(collection[offset + 1], collection[offset + 2] * Units.TICKS_PER_UNIT, collection[offset + 3] * Units.TICKS_PER_UNIT, collection[offset + 4] * Units.TICKS_PER_UNIT, collection[offset + 5] == 1, collection[offset + 6] == 1);
					offset += 7;
					break;
				case 3://animatable sprite
					// An animatable record is 8 values, with animationId placed before the front
					// flag. animationId is passed unscaled.
					ids[progress++] = createAnimatableSprite(collection[offset + 1], collection[offset + 2] * Units.TICKS_PER_UNIT, collection[offset + 3] * Units.TICKS_PER_UNIT, collection[offset + 4] * Units.TICKS_PER_UNIT, collection[offset + 5] == 1, collection[offset + 6], collection[offset + 7] == 1);
					offset += 8;
					break;
				case 0://controller
					// A controller record is 3 values: kind, type, adjusted flag.
					ids[progress++] = createController(collection[offset + 1], collection[offset + 2] == 1);
					offset += 3;
					break;
				default:
					throw new RuntimeException("Error: Invalid sprite collection definition");
			}
		}
		return ids;
	}
	
	/**
	 * Builds from levelData[0] with refresh count 7 and a 1222 by 670 world. No background is set
	 * here, unlike the other three stages. The order is: world and view settings, two image
	 * preloads, sprite creation, then processing, with a flush after each step.
	 */
	public static final void buildStageFour() {
		GameScreen screen = GameScreen.instance;
		SpriteManager spriteManager = screen.spriteManager;
		
		if (screen.sceneScreen != null) screen.sceneScreen.setRefreshCount(7);

		SpriteCommands.setWorldSize(1222, 670);
		refreshView();
		SpriteCommands.setSelectedIndex(-1);
		refreshView();

		SpriteCommands.setViewX(spriteManager, 0);
		refreshView();
		
		SpriteCommands.setViewY(spriteManager, 0);
		refreshView();
		
		Resources.preloadImages(GameData.shortTables[30], false, false);
		refreshView();
		Resources.preloadImages(GameData.shortTables[31], false, false);
		refreshView();
		
		// Each build sets currentSprite and currentSlot to the sprite in hand inside its loops and
		// leaves them on the last sprite handled.
		int[] collection = parseSpriteCollection(GameData.levelData[0]);
		for (int j = 0; j < collection.length; j++) {
			GameData.currentSprite = collection[j];
			GameData.currentSlot = GameData.currentSprite;
			switch (j) {
			}
		}
		
		for (int j = 0; j < collection.length; j++) {
			GameData.currentSprite = collection[j];
			GameData.currentSlot = GameData.currentSprite;
			
			// Cases refer to a sprite's position in levelData[0], so reordering that layout
			// moves each treatment to a different sprite.
			switch (j) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 7:
				case 8:
					processSprite(GameData.currentSprite);
					break;
				case 6:
					processSprite(GameData.currentSprite);
					GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
					SpriteCommands.startAnimation(spriteManager, GameData.currentLevel, 1, true);
					// Centres the sprite on the view: each term halves its width in long
					// arithmetic, so 2880 times a large width cannot overflow an int, and each
					// division truncates on its own. With a view width of 800 and a sprite width
					// of 84, this gives 400 - 42 = 358. A view width of 801 still gives 400 for
					// its half.
					SpriteCommands.setSpriteX(GameData.currentLevel, (int) (2880L * Randoms.getViewWidth(GameScreen.instance) / 5760L - 2880L * Randoms.getSpriteWidth(spriteManager, GameData.currentSlot) / 5760L));
					break;
			}
		}
		
		refreshView();
		GameScreen.instance.markFrameStart();
	}
	
	/**
	 * Every setup step in the build methods is followed by this call, so the screen is flushed
	 * between steps.
	 */
	private static void refreshView() {
		GameScreen.instance.flushScreen();
	}
	
	/**
	 * Builds from levelData[3] with refresh count 8 and a 1000 by 600 world. The background comes
	 * from TileMap.create with intTables[40].
	 */
	public static final void buildStageThree() {
		GameScreen screen = GameScreen.instance;
		SpriteManager spriteManager = screen.spriteManager;
		
		if (screen.sceneScreen != null) screen.sceneScreen.setRefreshCount(8);
		
		//load the stage background
		try {
			spriteManager.setBackground(TileMap.create((short) 3, 0, 0, 0, 0, GameLoop.FULL_SIDE, GameLoop.SHORT_SIDE, GameData.intTables[40], true, false));
		} catch (java.io.IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Cannot load background");
		}
		refreshView();
		
		SpriteCommands.setWorldSize(1000, 600);
		refreshView();
		SpriteCommands.setSelectedIndex(-1);
		refreshView();

		SpriteCommands.setViewX(spriteManager, 0);
		refreshView();
		
		SpriteCommands.setViewY(spriteManager, 0);
		refreshView();
		
		Resources.preloadImages(GameData.shortTables[46], false, false);
		refreshView();
		Resources.preloadImages(GameData.shortTables[47], false, false);
		refreshView();
		
		int[] collection = parseSpriteCollection(GameData.levelData[3]);
		for (int j = 0; j < collection.length; j++) {
			GameData.currentSprite = collection[j];
			GameData.currentSlot = GameData.currentSprite;
			
			// Labels are set in a pass of their own, so sprites 0 and 2 carry them before any
			// processSprite call in the next loop.
			switch (j) {
				case 0:
					spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[45]);
					break;
				case 2:
					spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[46]);
					break;
			}
		}
		
		for (int j = 0; j < collection.length; j++) {
			GameData.currentSprite = collection[j];
			GameData.currentSlot = GameData.currentSprite;
			
			// Sprites past index 3 are created but neither processed nor scheduled with the tile
			// map.
			switch (j) {
				case 0:
					processSprite(GameData.currentSprite);
					break;
				case 1:
				case 2:
				case 3:
					processSprite(GameData.currentSprite);
					// Sprites 1 to 3 are scheduled for removal only after processSprite has run.
					SpriteCommands.scheduleRemoval(spriteManager, GameData.currentSlot, true);
					break;
			}
		}
		
		refreshView();
		GameScreen.instance.markFrameStart();
	}
	
	/**
	 * Builds from levelData[2] with refresh count 9 and an 800 by 480 world. A font preload sits
	 * between its two image preloads.
	 */
	public static final void buildStageTwo() {
		GameScreen screen = GameScreen.instance;
		SpriteManager spriteManager = screen.spriteManager;
		
		if (screen.sceneScreen != null) screen.sceneScreen.setRefreshCount(9);
		
		//load the stage background
		try {
			spriteManager.setBackground(TileMap.create((short) 2, 0, 0, 0, 0, GameLoop.FULL_SIDE, GameLoop.SHORT_SIDE, GameData.intTables[25], false, true));
		} catch (java.io.IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Cannot load background");
		}
		refreshView();
		
		SpriteCommands.setWorldSize(800, 480);
		refreshView();
		SpriteCommands.setSelectedIndex(-1);
		refreshView();

		SpriteCommands.setViewX(spriteManager, 0);
		refreshView();
		
		SpriteCommands.setViewY(spriteManager, 0);
		refreshView();
		
		Resources.preloadImages(GameData.shortTables[39], false, false);
		refreshView();
		Resources.preloadFonts(GameData.shortTables[40]);
		refreshView();
		Resources.preloadImages(GameData.shortTables[41], false, false);
		refreshView();
		
		int[] collection = parseSpriteCollection(GameData.levelData[2]);
		for (int j = 0; j < collection.length; j++) {
			GameData.currentSprite = collection[j];
			GameData.currentSlot = GameData.currentSprite;
			
			switch (j) {
				case 1:
					spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[35]);
					break;
				case 3:
					spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[36]);
					break;
				case 8:
					spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[37]);
					break;
				case 9:
					spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[38]);
					break;
				case 10:
					spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[39]);
					break;
			}
		}
		
		for (int j = 0; j < collection.length; j++) {
			GameData.currentSprite = collection[j];
			GameData.currentSlot = GameData.currentSprite;
			
			// Only indexes 0 to 10 get setup. Any further sprite in levelData[2] is left
			// unprocessed.
			switch (j) {
				case 0:
					processSprite(GameData.currentSprite);

					//extra sprites of types 25 and 26, some of them started at a later frame
					extraSpriteId = createAnimatableSprite(25, Randoms.getViewX(spriteManager), Randoms.getViewY(spriteManager), Integer.MAX_VALUE, false, 14, true);
					// This first sprite of each kind is processed without the previousSlot swap
					// that the later blocks use.
					processSprite(extraSpriteId);
					
					// extraSpriteId is overwritten by each block, so after case 0 it holds only
					// the last type-26 sprite.
					extraSpriteId = createAnimatableSprite(25, Randoms.getViewX(spriteManager), Randoms.getViewY(spriteManager), Integer.MAX_VALUE, false, 14, true);
					// While processSprite and the frame offset run, previousSlot holds the caller's
					// currentSlot. Both are put back afterwards. savedSlot and savedPreviousSlot are
					// static and reused by every block, so each block must restore before the next
					// begins.
					savedSlot = GameData.currentSlot;
					savedPreviousSlot = GameData.previousSlot;
					GameData.previousSlot = GameData.currentSlot;
					GameData.currentSlot = extraSpriteId;
					processSprite(extraSpriteId);
					// Fetched again because processSprite may leave currentLevel on another
					// sprite.
					GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
					SpriteCommands.setSpriteX(GameData.currentLevel, 864000);
					GameData.currentSlot = savedSlot;
					GameData.previousSlot = savedPreviousSlot;
					
					extraSpriteId = createAnimatableSprite(25, Randoms.getViewX(spriteManager), Randoms.getViewY(spriteManager), Integer.MAX_VALUE, false, 14, true);
					savedSlot = GameData.currentSlot;
					savedPreviousSlot = GameData.previousSlot;
					GameData.previousSlot = GameData.currentSlot;
					GameData.currentSlot = extraSpriteId;
					processSprite(extraSpriteId);
					GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
					SpriteCommands.setSpriteX(GameData.currentLevel, 1728000);
					GameData.currentSlot = savedSlot;
					GameData.previousSlot = savedPreviousSlot;
					
					extraSpriteId = createAnimatableSprite(25, Randoms.getViewX(spriteManager), Randoms.getViewY(spriteManager), Integer.MAX_VALUE, false, 14, true);
					savedSlot = GameData.currentSlot;
					savedPreviousSlot = GameData.previousSlot;
					GameData.previousSlot = GameData.currentSlot;
					GameData.currentSlot = extraSpriteId;
					processSprite(extraSpriteId);
					GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
					SpriteCommands.setSpriteX(GameData.currentLevel, 2592000);
					GameData.currentSlot = savedSlot;
					GameData.previousSlot = savedPreviousSlot;
					
					extraSpriteId = createAnimatableSprite(26, Randoms.getViewX(spriteManager), Randoms.getViewY(spriteManager), Integer.MAX_VALUE, false, 14, true);
					processSprite(extraSpriteId);
					
					extraSpriteId = createAnimatableSprite(26, Randoms.getViewX(spriteManager), Randoms.getViewY(spriteManager), Integer.MAX_VALUE, false, 14, true);
					savedSlot = GameData.currentSlot;
					savedPreviousSlot = GameData.previousSlot;
					GameData.previousSlot = GameData.currentSlot;
					GameData.currentSlot = extraSpriteId;
					processSprite(extraSpriteId);
					GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
					SpriteCommands.setSpriteX(GameData.currentLevel, 1152000);
					GameData.currentSlot = savedSlot;
					GameData.previousSlot = savedPreviousSlot;
					
					extraSpriteId = createAnimatableSprite(26, Randoms.getViewX(spriteManager), Randoms.getViewY(spriteManager), Integer.MAX_VALUE, false, 14, true);
					savedSlot = GameData.currentSlot;
					savedPreviousSlot = GameData.previousSlot;
					GameData.previousSlot = GameData.currentSlot;
					GameData.currentSlot = extraSpriteId;
					processSprite(extraSpriteId);
					GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
					SpriteCommands.setSpriteX(GameData.currentLevel, 2304000);
					GameData.currentSlot = savedSlot;
					GameData.previousSlot = savedPreviousSlot;
					
					break;
				case 1:
				case 2:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					processSprite(GameData.currentSprite);
					break;
				case 3:
					processSprite(GameData.currentSprite);
					GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
					// The timer's delay is Units.roundDiv of 1440000.
					SpriteCommands.addTimer(11, GameData.currentSlot, GameData.currentLevel.serial, Units.roundDiv(1440000L));
					break;
				case 9:
					processSprite(GameData.currentSprite);
					GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
					// Set after processSprite, so this sort key replaces any key a type setup gave
					// sprites 9 and 10.
					SpriteCommands.setSpriteSortKey(spriteManager, GameData.currentLevel, 432000);
					break;
				case 10:
					processSprite(GameData.currentSprite);
					GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
					SpriteCommands.setSpriteSortKey(spriteManager, GameData.currentLevel, 432000);
					// The displayed number is Units.roundDiv of persistentValues[0], written as decimal
					// text.
					spriteManager.getImage(GameData.currentSlot).setText(1, Integer.toString(Units.roundDiv(GameData.persistentValues[0])));
					break;
			}
		}
		
		refreshView();
		GameScreen.instance.markFrameStart();
	}
	
	/**
	 * Builds from levelData[1] with refresh count 6 and an 800 by 480 world, with no resource
	 * preloads. Only the first sprite gets a label, processing and text.
	 */
	public static final void buildStageOne() {
		GameScreen screen = GameScreen.instance;
		SpriteManager spriteManager = screen.spriteManager;
		
		if (screen.sceneScreen != null) screen.sceneScreen.setRefreshCount(6);
		
		//load the stage background
		try {
			spriteManager.setBackground(TileMap.create((short) 1, 0, 0, 0, 0, GameLoop.FULL_SIDE, GameLoop.SHORT_SIDE, GameData.intTables[20], false, false));
		} catch (java.io.IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Cannot load background");
		}
		refreshView();
		
		SpriteCommands.setWorldSize(800, 480);
		refreshView();
		SpriteCommands.setSelectedIndex(-1);
		refreshView();

		SpriteCommands.setViewX(spriteManager, 0);
		refreshView();

		SpriteCommands.setViewY(spriteManager, 0);
		refreshView();
		
		int[] collection = parseSpriteCollection(GameData.levelData[1]);
		for (int j = 0; j < collection.length; j++) {
			GameData.currentSprite = collection[j];
			GameData.currentSlot = GameData.currentSprite;
			
			switch (j) {
				case 0:
					spriteManager.getImage(GameData.currentSprite).setLabel(GameData.intTables[24]);
					break;
			}
		}
		
		for (int j = 0; j < collection.length; j++) {
			GameData.currentSprite = collection[j];
			GameData.currentSlot = GameData.currentSprite;
			
			switch (j) {
				case 0:
					processSprite(GameData.currentSprite);
					// The text goes on after processSprite, so no type setup run there can replace
					// it.
					spriteManager.getImage(GameData.currentSlot).setText(0, Resources.strings[1]);
					break;
			}
		}
		
		refreshView();
		GameScreen.instance.markFrameStart();
	}
	/**
	 * Holds the most recently constructed LevelBuilder. It stays null until the constructor runs.
	 */
	public static LevelBuilder instance = null;
	
}
