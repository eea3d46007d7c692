package unnamed;

//class to hold methods to build levels
public final class LevelBuilder {
	
	//temporary variables that are used to store data during the creation of a stage without needing extra local/global variables
	private static int tmpA, tmpB, tmpC;
	
	private static GameScreen screen;
	private static SpriteManager spriteManager;
	
	/**
	 * Every construction overwrites the static fields, so the last instance wins. The create
	 * methods read the static spriteManager, so a LevelBuilder must be constructed before any of
	 * them run.
	 */
	public LevelBuilder(GameScreen screen, SpriteManager spriteManager) {
		this.screen = screen;
		this.spriteManager = spriteManager;
		this.instance = this;
	}

	//creates the per-sprite state entries needed by the given variant for the sprite 'id'
	public static final void applyEffects(short variant, int id, Level level) {
		// currentId is switched to 'id' only while the entries are created, and the caller's value
		// is restored after.
		int savedId = Globals.currentId;
		Globals.currentId = id;
		switch(variant) {
			case 3:
				Globals.cooldowns.put(id, new Integer(0));
				break;
			case 9:
				Globals.cooldowns.put(id, new Integer(0));
				break;
			case 10:
				Globals.cooldowns.put(id, new Integer(0));
				break;
			case 6:
				Globals.cooldowns.put(id, new Integer(11520000));
				Globals.effects.put(id, new Integer(0));
				Globals.lifetimes.put(id, new EntryList(GameScreen.instance.spriteManager));
				break;
			case 38:
				Globals.effects.put(id, new EntryList(GameScreen.instance.spriteManager));
				break;
			case 24:
				Globals.effects.put(id, new EntryList(GameScreen.instance.spriteManager));
				break;
			case 22:
				Globals.cooldowns.put(id, new Integer(0));
				Globals.ranges.put(id, new EntryList(GameScreen.instance.spriteManager));
				Globals.holds.put(id, new EntryList(GameScreen.instance.spriteManager));
				break;
			case 26:
				Globals.cooldowns.put(id, new Integer(0));
				break;
			case 21:
				Globals.effects.put(id, new EntryList(GameScreen.instance.spriteManager));
				break;
			case 37:
				Globals.cooldowns.put(id, new Integer(0));
				break;
		}
		Globals.currentId = savedId;
	}
	
	//removes the per-sprite state entries created by applyEffects() for the given variant
	public static final void removeSprites(short variant, int id, Level level) {
		switch(variant) {
			case 3:
				Globals.cooldowns.remove(id);
				break;
			case 9:
				Globals.cooldowns.remove(id);
				break;
			case 10:
				Globals.cooldowns.remove(id);
				break;
			case 6:
				Globals.cooldowns.remove(id);
				Globals.effects.remove(id);
				Globals.lifetimes.remove(id);
				break;
			case 38:
				Globals.effects.remove(id);
				break;
			case 24:
				Globals.effects.remove(id);
				break;
			case 22:
				Globals.cooldowns.remove(id);
				Globals.ranges.remove(id);
				Globals.holds.remove(id);
				break;
			case 26:
				Globals.cooldowns.remove(id);
				break;
			case 21:
				Globals.effects.remove(id);
				break;
			case 37:
				Globals.cooldowns.remove(id);
				break;
		}
	}
	
	public static final void processSprite(int id) {
		SpriteManager spriteManager = GameScreen.instance.spriteManager;
		int oldId = Globals.currentId;
		int oldSpriteId = Globals.spriteId;
		IntList oldCache = Globals.savedIds;
		
		// The shared ids are switched to this sprite only for the duration of the call. They are
		// restored at the end, so nested calls from the stage builders leave the caller's ids
		// intact. currentLevel is not restored and is left on the last level touched.
		Globals.currentId = id;
		Level level = spriteManager.getSprite(id);
		boolean onlyBlockRequired = false;
		// Types are read from last to first, so the setup for the last listed variant runs first.
		for (int i = level.types.length - 1; i >= 0; i--){
			short variant = level.types[i];
			
			//only variants flagged for processing set up an initial state here
			if ((SpriteManager.spriteFlags[variant] & 4) != 0) {
				Globals.currentLevel = level;
				switch(variant) {
					case 5:
						SpriteCommands.updateSpriteState(spriteManager, Globals.currentLevel, -2880000);
						break;
					case 3:
						SpriteCommands.addRegion(0, Globals.currentId, Globals.currentLevel.position, 100);
						break;
					case 11:
						SpriteCommands.startAnimation(spriteManager, Globals.currentLevel, 22, false);
						break;
					case 8:
						SpriteCommands.updateSpriteState(spriteManager, Globals.currentLevel, 288000);
						SpriteCommands.playAnimation(spriteManager, Globals.currentLevel, 3);
						break;
					case 1:
						SpriteCommands.updateSpriteState(spriteManager, Globals.currentLevel, 144000);
						break;
					case 2:
						Globals.cooldowns.put(Globals.currentId, new Integer(864000));
						SpriteCommands.updateSpriteState(spriteManager, Globals.currentLevel, 8 * 3600);
						break;
					case 12:
						spriteManager.getImage(Globals.currentId).setAnimation(0, Globals.spriteParams[15], Globals.spriteParams[16]);
						break;
					case 39:
						SpriteCommands.addRegion(15, Globals.currentId, Globals.currentLevel.position, 1660);
						break;
					case 38:
						spriteManager.getImage(Globals.currentId).setFrame(0, 6, Globals.spriteParams[13]);
						break;
					case 24:
						spriteManager.getImage(Globals.currentId).setFrame(0, 6, Globals.spriteParams[14]);
						break;
					case 26:
						SpriteCommands.updateSpriteState(spriteManager, Globals.currentLevel, -1440000);
						// levelParams[7] is consumed here and reset to 0, so the next call takes
						// the else branch. levelParams[5] values 0, 2880 and 5760 pick animations
						// 16, 17 and 18; any other value plays nothing.
						if (Globals.levelParams[7] == 2880) {
							if (Globals.levelParams[5] == 0) {
								Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
								SpriteCommands.playAnimation(spriteManager, Globals.currentLevel, 16);
							} else if (Globals.levelParams[5] == 2880) {
								Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
								SpriteCommands.playAnimation(spriteManager, Globals.currentLevel, 17);
							} else if (Globals.levelParams[5] == 5760) {
								Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
								SpriteCommands.playAnimation(spriteManager, Globals.currentLevel, 18);
							}
							Globals.levelParams[7] = 0;
						} else {
							// Without the consumed flag, only 2880 and 5760 play an animation (15
							// and 10); 0 plays none.
							if (Globals.levelParams[5] == 2880) {
								Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
								SpriteCommands.playAnimation(spriteManager, Globals.currentLevel, 15);
							} else if (Globals.levelParams[5] == 5760) {
								Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
								SpriteCommands.playAnimation(spriteManager, Globals.currentLevel, 10);
							}
						}
						break;
					case 25:
						SpriteCommands.updateSpriteState(spriteManager, Globals.currentLevel, -1584000);
						// levelParams[6] is consumed the same way and reset to 0 below. Only the
						// 2880 and 5760 cases also add regions to group 6.
						if (Globals.levelParams[6] == 2880) {
							if (Globals.levelParams[5] == 0) {
								Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
								SpriteCommands.playAnimation(spriteManager, Globals.currentLevel, 16);
							} else if (Globals.levelParams[5] == 2880) {
								Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
								SpriteCommands.playAnimation(spriteManager, Globals.currentLevel, 17);
								//add a region to every sprite of group 6
								IntList group = SpriteManager.groups[6];
								// groupDepth[6] is raised while group 6 is walked and clamped at 0
								// after it is lowered. Slots holding -1 are skipped.
								SpriteManager.groupDepth[6]++;
								for (int j = 0; j < group.count; j++) {
									if (group.items[j] != -1) {
										// spriteId and currentId point at each member only while
										// its region is added. currentId is put back per member,
										// and spriteId is restored at the end of processSprite.
										Globals.spriteId = group.items[j];
										int itemId = Globals.currentId;
										Globals.currentId = Globals.spriteId;
										Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
										SpriteCommands.addRegion(9, Globals.currentId, Globals.currentLevel.position, 3500);
										Globals.currentId = itemId;
									}
								}
								SpriteManager.groupDepth[6]--;
								if (SpriteManager.groupDepth[6] < 0) SpriteManager.groupDepth[6] = 0;
							} else if (Globals.levelParams[5] == 5760) {
								Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
								SpriteCommands.playAnimation(spriteManager, Globals.currentLevel, 18);

								//add a region to every sprite of group 6
								IntList group = SpriteManager.groups[6];
								SpriteManager.groupDepth[6]++;
								for (int j = 0; j < group.count; j++) {
									if (group.items[j] != -1) {
										Globals.spriteId = group.items[j];
										int itemId = Globals.currentId;
										Globals.currentId = Globals.spriteId;
										Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
										SpriteCommands.addRegion(10, Globals.currentId, Globals.currentLevel.position, 3500);
										Globals.currentId = itemId;
									}
								}
								SpriteManager.groupDepth[6]--;
								if (SpriteManager.groupDepth[6] < 0) SpriteManager.groupDepth[6] = 0;
							}
							Globals.levelParams[6] = 0;
						} else {
							if (Globals.levelParams[5] == 2880) {
								Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
								SpriteCommands.playAnimation(spriteManager, Globals.currentLevel, 15);
							} else if (Globals.levelParams[5] == 5760) {
								Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
								SpriteCommands.playAnimation(spriteManager, Globals.currentLevel, 10);
							}
						}

						// The group loop above leaves currentLevel on a group member, so it is
						// re-read for this sprite before the region is added.
						Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
						SpriteCommands.addRegion(13, Globals.currentId, Globals.currentLevel.position, 50);
						
						break;
					case 10:
						// The cooldown is set to 2880 only when both calls sum to 0; otherwise any
						// existing value is left as is. The Scheduler update runs either way.
						if (Randoms.rollExpandedUpTo(0, 25920L) + Randoms.getRollBlocks(0) == 0) {
							Globals.cooldowns.put(Globals.currentId, new Integer(2880));
						}
						
						Scheduler.updateStatus(Globals.currentId);
						
						break;
				}
			}
			
			//schedule the sprite with the tile map once
			if (onlyBlockRequired == false) {
				if ((SpriteManager.spriteFlags[variant] & 0x40) == 0) {}

				TileManager.getInstance().scheduleCell(id);
				onlyBlockRequired = true;
				
			}
			
		}
		
		Globals.currentId = oldId;
		Globals.spriteId = oldSpriteId;
		Globals.savedIds = oldCache;
	}
	
	/**
	 * Creates an empty controller sprite and returns its id. Type -2 returns -1 without a message.
	 */
	public static int createController(int type, boolean isVariant) {
		// spriteId is used as scratch and restored, so the caller's value survives. It starts at
		// -1 so that type -2 returns -1.
		int oldId = Globals.spriteId;
		Globals.spriteId = -1;
		switch(type) {
			case -2:
				break;
			case 6:
				Globals.spriteId = spriteManager.addSprite(Level.createEmpty(Globals.spriteTypes[33]));
				break;
			default:
				System.out.println("Invalid controller type selected!");
				return -1;
		}
		int newId = Globals.spriteId;
		Globals.spriteId = oldId;
		return newId;
	}
	//creates a sprite with a plain image and returns its id, or -1 for an unknown type
	public static int createCanvasSprite(int type, int xcoord, int ycoord, int zSort, boolean isVariant, boolean renderFront) {
		int oldId = Globals.spriteId;
		Globals.spriteId = -1;
		switch(type) {
			case -2:
				break;
			case 37:
				Globals.spriteId = spriteManager.addSprite(Level.createPlain(Globals.spriteTypes[2], 576, 91, xcoord, ycoord, zSort, Globals.spriteParams[0], isVariant));
				// renderFront only attaches a label. Image sizes are fixed per type.
				if (renderFront == true) spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[12]);
				break;
			case 24:
				Globals.spriteId = spriteManager.addSprite(Level.createPlain(Globals.spriteTypes[19], 9, 6, xcoord, ycoord, zSort, Globals.spriteParams[3], isVariant));
				if (renderFront == true) spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[13]);
				break;
			case 38:
				Globals.spriteId = spriteManager.addSprite(Level.createPlain(Globals.spriteTypes[20], 10, 70, xcoord, ycoord, zSort, Globals.spriteParams[4], isVariant));
				if (renderFront == true) spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[14]);
				break;
			case 21:
				Globals.spriteId = spriteManager.addSprite(Level.createPlain(Globals.spriteTypes[51], 48, 300, xcoord, ycoord, zSort, Globals.spriteParams[17], isVariant));
				if (renderFront == true) spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[47]);
				break;
			case 12:
				Globals.spriteId = spriteManager.addSprite(Level.createPlain(Globals.spriteTypes[34], 800, 50, xcoord, ycoord, zSort, Globals.spriteParams[7], isVariant));
				if (renderFront == true) spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[26]);
				break;
			case 7:
				Globals.spriteId = spriteManager.addSprite(Level.createPlain(Globals.spriteTypes[32], 576, 48, xcoord, ycoord, zSort, Globals.spriteParams[6], isVariant));
				if (renderFront == true) spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[22]);
				break;
			case 9:
				Globals.spriteId = spriteManager.addSprite(Level.createPlain(Globals.spriteTypes[36], 576, 48, xcoord, ycoord, zSort, Globals.spriteParams[8], isVariant));
				if (renderFront == true) spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[27]);
				break;
			case 32:
				Globals.spriteId = spriteManager.addSprite(Level.createPlain(Globals.spriteTypes[42], 699, 379, xcoord, ycoord, zSort, Globals.spriteParams[11], isVariant));
				if (renderFront == true) spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[41]);
				break;
			case 31:
				Globals.spriteId = spriteManager.addSprite(Level.createPlain(Globals.spriteTypes[44], 237, 56, xcoord, ycoord, zSort, Globals.spriteParams[12], isVariant));
				if (renderFront == true) spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[42]);
				break;
			default:
				System.out.println("Invalid canvas-only sprite type selected!");
				return -1;
		}
		int newId = Globals.spriteId;
		Globals.spriteId = oldId;
		return newId;
	}
	//creates a sprite with a frame grid starting at 'startRow' and returns its id, or -1 for an unknown type
	public static int createAnimatableSprite(int type, int xcoord, int ycoord, int zSort, boolean isVariant, int startRow, boolean renderFront) {
		int oldId = Globals.spriteId;
		Globals.spriteId = -1;
		switch(type) {
			case -2:
				break;
			case 8:
				// Every case passes its own type as the second createGrid argument.
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[35], 8, startRow, 84, 48, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 29:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[0], 29, startRow, 32, 30, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 10:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[26], 10, startRow, 237, 82, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 22:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[17], 22, startRow, 36, 145, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 35:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[21], 35, startRow, 36, 145, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 23:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[48], 23, startRow, 27, 30, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 11:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[3], 11, startRow, 144, 133, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 17:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[10], 17, startRow, 80, 48, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 18:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[12], 18, startRow, 80, 48, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 26:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[16], 26, startRow, 400, 60, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 15:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[8], 15, startRow, 80, 48, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 25:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[25], 25, startRow, 310, 480, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 34:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[27], 34, startRow, 29, 23, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 13:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[14], 13, startRow, 80, 48, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 20:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[49], 20, startRow, 50, 13, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 30:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[43], 30, startRow, 41, 43, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 36:
				// Only types 36 and 16 attach a label for renderFront; every other animatable type
				// ignores the flag.
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[38], 36, startRow, 119, 35, xcoord, ycoord, zSort, Globals.spriteParams[10], isVariant));
				if (renderFront == true) spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[29]);
				break;
			case 27:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[6], 27, startRow, 217, 222, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 28:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[4], 28, startRow, 61, 61, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 16:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[37], 16, startRow, 119, 35, xcoord, ycoord, zSort, Globals.spriteParams[9], isVariant));
				if (renderFront == true) spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[28]);
				break;
			case 33:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[45], 33, startRow, 60, 60, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 39:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[29], 39, startRow, 264, 302, xcoord, ycoord, zSort, null, isVariant));
				break;
			case 19:
				Globals.spriteId = spriteManager.addSprite(Level.createGrid(Globals.spriteTypes[23], 19, startRow, 53, 70, xcoord, ycoord, zSort, null, isVariant));
				break;
			default:
				System.out.println("Invalid animatable sprite type selected!");
				return -1;
		}
		int newId = Globals.spriteId;
		Globals.spriteId = oldId;
		
		return newId;
	}
	
	//creates the sprites described by a collection and returns their ids.
	//[0]: number of sprites, followed by one record per sprite whose first value is its kind (0, 2 or 3)
	public static int[] parseSpriteCollection(short[] collection) {
		// An array shorter than 3 yields no sprites, and its count is never read.
		if (collection.length < 3) return new int[0];
		// The result is sized from [0] and every record fills one slot, so [0] must equal the
		// number of records that follow.
		int[] cache = new int[collection[0]];
		int offset = 1;
		int progress = 0;
		while (offset < collection.length) {
			switch (collection[offset]) {
				case 2://canvas sprite
					// A canvas record is 7 values: kind, type, x, y, z, variant flag, front flag.
					// Positions are scaled by 2880, so 5 becomes 14400. A flag is true only when
					// it is exactly 1.
					cache[progress++] = createCanvasSprite(collection[offset + 1], collection[offset + 2] * 2880, collection[offset + 3] * 2880, collection[offset + 4] * 2880, collection[offset + 5] == 1, collection[offset + 6] == 1);
					offset += 7;
					break;
				case 3://animatable sprite
					// An animatable record is 8 values, with startRow placed before the front
					// flag. startRow is passed unscaled.
					cache[progress++] = createAnimatableSprite(collection[offset + 1], collection[offset + 2] * 2880, collection[offset + 3] * 2880, collection[offset + 4] * 2880, collection[offset + 5] == 1, collection[offset + 6], collection[offset + 7] == 1);
					offset += 8;
					break;
				case 0://controller
					// A controller record is 3 values: kind, type, variant flag.
					cache[progress++] = createController(collection[offset + 1], collection[offset + 2] == 1);
					offset += 3;
					break;
				default:
					// Any other kind aborts the parse. Sprites already created from earlier
					// records stay created.
					throw new RuntimeException("Error: Invalid sprite collection definition");
			}
		}
		return cache;
	}
	
	public static final void buildStageFour() {
		GameScreen screen = GameScreen.instance;
		SpriteManager spriteManager = screen.spriteManager;
		
		if (screen.loadingScreen != null) screen.loadingScreen.setStage(7);

		// No background is loaded for this stage, so the level already held by spriteManager stays
		// in place.
		SpriteCommands.setScaledOrigin(1222, 670);
		refreshView();
		SpriteCommands.setSelectedIndex(-1);
		refreshView();

		SpriteCommands.setSelection(spriteManager, 0);
		refreshView();
		
		SpriteCommands.setScreenMode(spriteManager, 0);
		refreshView();
		
		Resources.preloadImage(Globals.spriteTypes[30], false, false);
		refreshView();
		Resources.preloadImage(Globals.spriteTypes[31], false, false);
		refreshView();
		
		int[] collection = parseSpriteCollection(Globals.spriteLayouts[0]);
		for (int j = 0; j < collection.length; j++) {
			Globals.spriteId = collection[j];
			Globals.currentId = Globals.spriteId;
			switch (j) {
			}
		}
		
		for (int j = 0; j < collection.length; j++) {
			Globals.spriteId = collection[j];
			Globals.currentId = Globals.spriteId;
			
			// Cases refer to a sprite's position in spriteLayouts[0], so reordering that layout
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
					processSprite(Globals.spriteId);
					break;
				case 6:
					processSprite(Globals.spriteId);
					Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
					SpriteCommands.startAnimation(spriteManager, Globals.currentLevel, 1, true);
					// The position math runs in long, and each term is halved on its own so each
					// drops its own remainder. A view width of 640 and an x of 101 give 320 - 50 =
					// 270, not 539 / 2 = 269.
					SpriteCommands.setSpriteFrameFromEnd(Globals.currentLevel, (int) (2880L * Randoms.getViewWidth(GameScreen.instance) / 5760L - 2880L * Randoms.getXc2(spriteManager, Globals.currentId) / 5760L));
					break;
			}
		}
		
		refreshView();
		// The frame start is marked only after the final refresh, once every sprite has been
		// created and processed.
		GameScreen.instance.markFrameStart();
	}
	
	private static void refreshView() {
		GameScreen.instance.flushScreen();
	}
	
	public static final void buildStageThree() {
		GameScreen screen = GameScreen.instance;
		SpriteManager spriteManager = screen.spriteManager;
		
		if (screen.loadingScreen != null) screen.loadingScreen.setStage(8);
		
		//load the stage background
		try {
			// A load failure prints its trace and aborts the build before the view is set up or
			// any sprite is created.
			spriteManager.setLevel(TileMap.create((short) 3, 0, 0, 0, 0, 320, 192, Globals.labels[40], true, false));
		} catch (java.io.IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Cannot load background");
		}
		refreshView();
		
		SpriteCommands.setScaledOrigin(1000, 600);
		refreshView();
		SpriteCommands.setSelectedIndex(-1);
		refreshView();

		SpriteCommands.setSelection(spriteManager, 0);
		refreshView();
		
		SpriteCommands.setScreenMode(spriteManager, 0);
		refreshView();
		
		Resources.preloadImage(Globals.spriteTypes[46], false, false);
		refreshView();
		Resources.preloadImage(Globals.spriteTypes[47], false, false);
		refreshView();
		
		int[] collection = parseSpriteCollection(Globals.spriteLayouts[3]);
		for (int j = 0; j < collection.length; j++) {
			Globals.spriteId = collection[j];
			Globals.currentId = Globals.spriteId;
			
			switch (j) {
				case 0:
					// All labels are applied in this pass, before any sprite is processed in the
					// pass below.
					spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[45]);
					break;
				case 2:
					spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[46]);
					break;
			}
		}
		
		for (int j = 0; j < collection.length; j++) {
			Globals.spriteId = collection[j];
			Globals.currentId = Globals.spriteId;
			
			switch (j) {
				case 0:
					processSprite(Globals.spriteId);
					break;
				case 1:
				case 2:
				case 3:
					processSprite(Globals.spriteId);
					// Item state is set only after processSprite has run for sprites 1 to 3.
					SpriteCommands.setItemState(spriteManager, Globals.currentId, true);
					break;
			}
		}
		
		refreshView();
		GameScreen.instance.markFrameStart();
	}
	
	public static final void buildStageTwo() {
		GameScreen screen = GameScreen.instance;
		SpriteManager spriteManager = screen.spriteManager;
		
		if (screen.loadingScreen != null) screen.loadingScreen.setStage(9);
		
		//load the stage background
		try {
			spriteManager.setLevel(TileMap.create((short) 2, 0, 0, 0, 0, 320, 192, Globals.labels[25], false, true));
		} catch (java.io.IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Cannot load background");
		}
		refreshView();
		
		SpriteCommands.setScaledOrigin(800, 480);
		refreshView();
		SpriteCommands.setSelectedIndex(-1);
		refreshView();

		SpriteCommands.setSelection(spriteManager, 0);
		refreshView();
		
		SpriteCommands.setScreenMode(spriteManager, 0);
		refreshView();
		
		Resources.preloadImage(Globals.spriteTypes[39], false, false);
		refreshView();
		Resources.releaseFont(Globals.spriteTypes[40]);
		refreshView();
		Resources.preloadImage(Globals.spriteTypes[41], false, false);
		refreshView();
		
		int[] collection = parseSpriteCollection(Globals.spriteLayouts[2]);
		for (int j = 0; j < collection.length; j++) {
			Globals.spriteId = collection[j];
			Globals.currentId = Globals.spriteId;
			
			switch (j) {
				case 1:
					spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[35]);
					break;
				case 3:
					spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[36]);
					break;
				case 8:
					spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[37]);
					break;
				case 9:
					spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[38]);
					break;
				case 10:
					spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[39]);
					break;
			}
		}
		
		for (int j = 0; j < collection.length; j++) {
			Globals.spriteId = collection[j];
			Globals.currentId = Globals.spriteId;
			
			switch (j) {
				case 0:
					processSprite(Globals.spriteId);

					//extra sprites of types 25 and 26, some of them started at a later frame
					tmpC = createAnimatableSprite(25, Randoms.getWidthLimit(spriteManager), Randoms.getHeightLimit(spriteManager), 0x7FFFFFFF, false, 14, true);
					processSprite(tmpC);
					
					tmpC = createAnimatableSprite(25, Randoms.getWidthLimit(spriteManager), Randoms.getHeightLimit(spriteManager), 0x7FFFFFFF, false, 14, true);
					// While processSprite and the frame offset run, savedId holds the caller's
					// currentId. Both are put back afterwards. tmpA and tmpB are static and reused
					// by every block, so each block must restore before the next begins.
					tmpA = Globals.currentId;
					tmpB = Globals.savedId;
					Globals.savedId = Globals.currentId;
					Globals.currentId = tmpC;
					processSprite(tmpC);
					Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
					// The type 25 copies are offset by 0, 864000, 1728000 and 2592000, which is 0
					// to 3 times 864000.
					SpriteCommands.setSpriteFrameFromEnd(Globals.currentLevel, 864000);
					Globals.currentId = tmpA;
					Globals.savedId = tmpB;
					
					tmpC = createAnimatableSprite(25, Randoms.getWidthLimit(spriteManager), Randoms.getHeightLimit(spriteManager), 0x7FFFFFFF, false, 14, true);
					tmpA = Globals.currentId;
					tmpB = Globals.savedId;
					Globals.savedId = Globals.currentId;
					Globals.currentId = tmpC;
					processSprite(tmpC);
					Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
					SpriteCommands.setSpriteFrameFromEnd(Globals.currentLevel, 1728000);
					Globals.currentId = tmpA;
					Globals.savedId = tmpB;
					
					tmpC = createAnimatableSprite(25, Randoms.getWidthLimit(spriteManager), Randoms.getHeightLimit(spriteManager), 0x7FFFFFFF, false, 14, true);
					tmpA = Globals.currentId;
					tmpB = Globals.savedId;
					Globals.savedId = Globals.currentId;
					Globals.currentId = tmpC;
					processSprite(tmpC);
					Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
					SpriteCommands.setSpriteFrameFromEnd(Globals.currentLevel, 2592000);
					Globals.currentId = tmpA;
					Globals.savedId = tmpB;
					
					tmpC = createAnimatableSprite(26, Randoms.getWidthLimit(spriteManager), Randoms.getHeightLimit(spriteManager), 0x7FFFFFFF, false, 14, true);
					processSprite(tmpC);
					
					tmpC = createAnimatableSprite(26, Randoms.getWidthLimit(spriteManager), Randoms.getHeightLimit(spriteManager), 0x7FFFFFFF, false, 14, true);
					tmpA = Globals.currentId;
					tmpB = Globals.savedId;
					Globals.savedId = Globals.currentId;
					Globals.currentId = tmpC;
					processSprite(tmpC);
					Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
					// The type 26 copies are offset by 0, 1152000 and 2304000, which is 0 to 2
					// times 1152000.
					SpriteCommands.setSpriteFrameFromEnd(Globals.currentLevel, 1152000);
					Globals.currentId = tmpA;
					Globals.savedId = tmpB;
					
					tmpC = createAnimatableSprite(26, Randoms.getWidthLimit(spriteManager), Randoms.getHeightLimit(spriteManager), 0x7FFFFFFF, false, 14, true);
					tmpA = Globals.currentId;
					tmpB = Globals.savedId;
					Globals.savedId = Globals.currentId;
					Globals.currentId = tmpC;
					processSprite(tmpC);
					Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
					SpriteCommands.setSpriteFrameFromEnd(Globals.currentLevel, 2304000);
					Globals.currentId = tmpA;
					Globals.savedId = tmpB;
					
					break;
				case 1:
				case 2:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					processSprite(Globals.spriteId);
					break;
				case 3:
					processSprite(Globals.spriteId);
					Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
					// The region size is Units.roundDiv of 1440000.
					SpriteCommands.addRegion(11, Globals.currentId, Globals.currentLevel.position, Units.roundDiv(1440000L));
					break;
				case 9:
					processSprite(Globals.spriteId);
					Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
					SpriteCommands.updateSpriteState(spriteManager, Globals.currentLevel, 432000);
					break;
				case 10:
					processSprite(Globals.spriteId);
					Globals.currentLevel = spriteManager.getSprite(Globals.currentId);
					SpriteCommands.updateSpriteState(spriteManager, Globals.currentLevel, 432000);
					// The displayed number is Units.roundDiv of timeParams[0], written as decimal
					// text.
					spriteManager.getImage(Globals.currentId).setText(1, Integer.toString(Units.roundDiv(Globals.timeParams[0])));
					break;
			}
		}
		
		refreshView();
		GameScreen.instance.markFrameStart();
	}
	
	public static final void buildStageOne() {
		GameScreen screen = GameScreen.instance;
		SpriteManager spriteManager = screen.spriteManager;
		
		if (screen.loadingScreen != null) screen.loadingScreen.setStage(6);
		
		//load the stage background
		try {
			spriteManager.setLevel(TileMap.create((short) 1, 0, 0, 0, 0, 320, 192, Globals.labels[20], false, false));
		} catch (java.io.IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Cannot load background");
		}
		refreshView();
		
		SpriteCommands.setScaledOrigin(800, 480);
		refreshView();
		SpriteCommands.setSelectedIndex(-1);
		refreshView();

		SpriteCommands.setSelection(spriteManager, 0);
		refreshView();

		SpriteCommands.setScreenMode(spriteManager, 0);
		refreshView();
		
		int[] collection = parseSpriteCollection(Globals.spriteLayouts[1]);
		for (int j = 0; j < collection.length; j++) {
			Globals.spriteId = collection[j];
			Globals.currentId = Globals.spriteId;
			
			switch (j) {
				case 0:
					spriteManager.getImage(Globals.spriteId).setLabel(Globals.labels[24]);
					break;
			}
		}
		
		for (int j = 0; j < collection.length; j++) {
			Globals.spriteId = collection[j];
			Globals.currentId = Globals.spriteId;
			
			switch (j) {
				case 0:
					processSprite(Globals.spriteId);
					// Text slot 0 is set after processSprite has run for this sprite.
					spriteManager.getImage(Globals.currentId).setText(0, Resources.strings[1]);
					break;
			}
		}
		
		refreshView();
		GameScreen.instance.markFrameStart();
	}
	public static LevelBuilder instance = null;
	
}
