package unnamed;

/**
 * Turns the flag word from the game loop into edge-triggered actions each tick, and tracks per bit
 * how long it has been held. Only one instance may exist, and the constructor publishes it through
 * instance.
 */
public final class CooldownManager implements TimeListener {

	public CooldownManager(GameLoop loop, SpriteManager sprites) {
		super();

		this.sprites = sprites;
		this.loop = loop;
		
		// One slot per bit of the int flag word; -1 means the bit is not held.
		cooldowns = new long[32];
		
		for (int i = 0; i < 32; ++i) {
			cooldowns[i] = -1;
		}
		
		// The check runs after the fields are set, so a rejected second instance is fully built
		// but never published.
		if (instance != null) {
			throw new RuntimeException("Only one instance is allowed");
		}
		instance = this;
	}
	
	public static CooldownManager getInstance() {
		return instance;
	}

	public void onTick(long deltaTime) {
		elapsed += deltaTime;
		
		// This must run before shiftState and the excludeUsed calls below, which all read
		// Units.prevFlags for this tick.
		Units.prevFlags = Units.flags;

		shiftState();
		
		// Cooldowns keep advancing while paused, because this call comes before the pause check.
		updateCooldowns(excludeUsed(currentFlags));
		
		// On the first paused tick the held flags are saved. Every paused tick returns here before
		// any group is handled.
		if (loop.getCurrentScreen() != null && loop.getCurrentScreen().isPaused()) {
			ready = true;
			if (!paused) {
				paused = true;
				saveState();
			}
			return;
		} else if (paused) {
			paused = false;
			restoreState();
		}
		
		
		if (Units.enabled) {
			
			ready = false;

			// The press blocks below all test the same bit in the same tick, so one press runs
			// them in the order 7, 8, 9, 37, 39. The release block for list 8 runs between them.
			if (hasBits(excludeUsed(newlyPressed()), 256)) {
                IntList group = SpriteManager.lists[7];
                // Depth is raised while a list is walked and lowered after, never below zero.
                // Entries of -1 and ids in blocked are skipped.
                SpriteManager.depth[7]++;
                for (int i = 0; i < group.size; i++) {
                    if (group.items[i] != -1) {
                        if (!SpriteManager.blocked.contains(group.items[i])) {
                            // After the loop, currentId is left on the last handled item.
                            GameData.currentId = group.items[i];
                            GameLoop.game.requestScene(GameLoop.game.sceneId+1);
                        }
                    }
                }
                SpriteManager.depth[7]--;
                if (SpriteManager.depth[7] <0) 
                    SpriteManager.depth[7] = 0;
            }

			if (hasBits(excludeUsed(newlyPressed()), 256)) {
                IntList group = SpriteManager.lists[8];
                SpriteManager.depth[8]++;
                for (int i = 0; i < group.size; i++) {
                    if (group.items[i] != -1) {
                        if (!SpriteManager.blocked.contains(group.items[i])) {
                            GameData.currentId = group.items[i];
                            // Both frame ranges for list 8 pass the same pair of values to advance
                            // and retreat, so change the pair together.
                            if (GameData.states[0] == 2880) {
                                GameData.currentSprite = this.sprites.getSprite(GameData.currentId);
                                SpriteCommands.setSpriteFrameRange(GameData.currentSprite,MathUtil.advance(2880000, 259200),-MathUtil.retreat(2880000, 259200));
                            }
                        }
                    }
                }
                SpriteManager.depth[8]--;
                if (SpriteManager.depth[8] <0) 
                    SpriteManager.depth[8] = 0;
            }

			if (hasBits(excludeUsed(newlyReleased()), 256)) {
                IntList group = SpriteManager.lists[8];
                SpriteManager.depth[8]++;
                for (int i = 0; i < group.size; i++) {
                    if (group.items[i] != -1) {
                        if (!SpriteManager.blocked.contains(group.items[i])) {
                            GameData.currentId = group.items[i];
                            if (GameData.states[0] == 2880) {
                                GameData.currentSprite = this.sprites.getSprite(GameData.currentId);
                                SpriteCommands.setSpriteFrameRange(GameData.currentSprite,MathUtil.advance(1440000, 777600),-MathUtil.retreat(1440000, 777600));
                            }
                        }
                    }
                }
                SpriteManager.depth[8]--;
                if (SpriteManager.depth[8] <0) 
                    SpriteManager.depth[8] = 0;
            }

			if (hasBits(excludeUsed(newlyPressed()), 256)) {
                IntList group = SpriteManager.lists[9];
                SpriteManager.depth[9]++;
                for (int i = 0; i < group.size; i++) {
                    if (group.items[i] != -1) {
                        if (!SpriteManager.blocked.contains(group.items[i])) {
                            GameData.currentId = group.items[i];
                            {
                                // This walk over list 6 overwrites itemId, while currentId stays
                                // on the outer item.
                                IntList members = SpriteManager.lists[6];
                                SpriteManager.depth[6]++;
                                for (int j = 0; j < members.size; j++) {
                                    if (members.items[j] != -1) {
                                        GameData.itemId = members.items[j];
                                        Scheduler.planDay(GameData.itemId);
                                    }
                                }
                                SpriteManager.depth[6]--;
                                if (SpriteManager.depth[6] <0) 
                                    SpriteManager.depth[6] = 0;
                            }

                            SpriteCommands.setItemState(this.sprites, GameData.currentId, true);
                        }
                    }
                }
                SpriteManager.depth[9]--;
                if (SpriteManager.depth[9] <0) 
                    SpriteManager.depth[9] = 0;
            }

			if (hasBits(excludeUsed(newlyPressed()), 256)) {
                IntList group = SpriteManager.lists[37];
                SpriteManager.depth[37]++;
                for (int i = 0; i < group.size; i++) {
                    if (group.items[i] != -1) {
                        if (!SpriteManager.blocked.contains(group.items[i])) {
                            GameData.currentId = group.items[i];
                            {
                                IntList members = SpriteManager.lists[6];
                                SpriteManager.depth[6]++;
                                for (int j = 0; j < members.size; j++) {
                                    if (members.items[j] != -1) {
                                        GameData.itemId = members.items[j];
                                        {
                                            // currentId and itemId are saved here and put back
                                            // after each inner loop, because the inner loops reuse
                                            // them for their own items.
                                            int lastId = GameData.currentId;
                                            GameData.currentId = GameData.itemId;
                                            // These three states are cleared once per member of
                                            // list 6, before its sub-lists run.
                                            GameData.states[5] = 0;
                                            GameData.states[6] = 0;
                                            GameData.states[7] = 0;
                                            int lastId2 = GameData.itemId;
                                            {
                                                IntList subGroup = SpriteManager.lists[26];
                                                SpriteManager.depth[26]++;
                                                for (int k = 0; k < subGroup.size; k++) {
                                                    if (subGroup.items[k] != -1) {
                                                        GameData.itemId = subGroup.items[k];
                                                        GameData.currentSprite = this.sprites.getSprite(GameData.itemId);
                                                        SpriteCommands.playAnimation(this.sprites, GameData.currentSprite, 14);
                                                    }
                                                }
                                                GameData.itemId = lastId2;
                                                SpriteManager.depth[26]--;
                                                if (SpriteManager.depth[26] <0) 
                                                    SpriteManager.depth[26] = 0;
                                            }

                                            int lastId3 = GameData.itemId;
                                            {
                                                IntList subGroup = SpriteManager.lists[25];
                                                SpriteManager.depth[25]++;
                                                for (int k = 0; k < subGroup.size; k++) {
                                                    if (subGroup.items[k] != -1) {
                                                        GameData.itemId = subGroup.items[k];
                                                        GameData.currentSprite = this.sprites.getSprite(GameData.itemId);
                                                        SpriteCommands.playAnimation(this.sprites, GameData.currentSprite, 14);
                                                    }
                                                }
                                                GameData.itemId = lastId3;
                                                SpriteManager.depth[25]--;
                                                if (SpriteManager.depth[25] <0) 
                                                    SpriteManager.depth[25] = 0;
                                            }

                                            int lastId4 = GameData.itemId;
                                            {
                                                IntList subGroup = SpriteManager.lists[27];
                                                SpriteManager.depth[27]++;
                                                for (int k = 0; k < subGroup.size; k++) {
                                                    if (subGroup.items[k] != -1) {
                                                        GameData.itemId = subGroup.items[k];
                                                        SpriteCommands.setItemState(this.sprites, GameData.itemId, true);
                                                    }
                                                }
                                                GameData.itemId = lastId4;
                                                SpriteManager.depth[27]--;
                                                if (SpriteManager.depth[27] <0) 
                                                    SpriteManager.depth[27] = 0;
                                            }

                                            int lastId5 = GameData.itemId;
                                            {
                                                IntList subGroup = SpriteManager.lists[28];
                                                SpriteManager.depth[28]++;
                                                for (int k = 0; k < subGroup.size; k++) {
                                                    if (subGroup.items[k] != -1) {
                                                        GameData.itemId = subGroup.items[k];
                                                        SpriteCommands.setItemState(this.sprites, GameData.itemId, true);
                                                    }
                                                }
                                                GameData.itemId = lastId5;
                                                SpriteManager.depth[28]--;
                                                if (SpriteManager.depth[28] <0) 
                                                    SpriteManager.depth[28] = 0;
                                            }

                                            // Restores the outer item id so the rest of the list
                                            // 37 step sees the item it started with.
                                            GameData.currentId = lastId;
                                        }

                                    }
                                }
                                SpriteManager.depth[6]--;
                                if (SpriteManager.depth[6] <0) 
                                    SpriteManager.depth[6] = 0;
                            }

                            // Requests the current scene again, once per handled item in list 37.
                            GameLoop.game.requestScene(GameLoop.game.sceneId);
                        }
                    }
                }
                SpriteManager.depth[37]--;
                if (SpriteManager.depth[37] <0) 
                    SpriteManager.depth[37] = 0;
            }

			if (hasBits(excludeUsed(newlyPressed()), 256)) {
                IntList group = SpriteManager.lists[39];
                SpriteManager.depth[39]++;
                for (int i = 0; i < group.size; i++) {
                    if (group.items[i] != -1) {
                        if (!SpriteManager.blocked.contains(group.items[i])) {
                            GameData.currentId = group.items[i];
                            GameLoop.game.requestScene(GameLoop.game.sceneId+1);
                        }
                    }
                }
                SpriteManager.depth[39]--;
                if (SpriteManager.depth[39] <0) 
                    SpriteManager.depth[39] = 0;
            }

		} else {
			ready = true;
		}

	}
	
	/**
	 * True only when every bit of mask is set; a mask of 0 always gives true.
	 */
	private boolean hasBits(int flags, int mask) {
		return (flags & mask) == mask;
	}
	
	/**
	 * @param flags
	 * @return flags without those still blocked by a cooldown
	 */
	private int maskAvailable(int flags) {
		// As the field comment says, a set bit in availableMask removes that flag.
		return flags & ~availableMask;
	}
	
	/**
	 * @param flags
	 * @return flags without already used (prev)
	 */
	private int excludeUsed(int flags) {
		return flags & ~Units.prevFlags;
	}
	
	/**
	 * @return flags without prev
	 */
	private int newlyPressed() {
		return currentFlags & ~previousFlags;
	}
	
	/**
	 * @return prev without current
	 */
	private int newlyReleased() {
		return previousFlags & ~currentFlags;
	}
	
	/**
	 * @param key single key code
	 * @return cooldown for key
	 */
	private long cooldownFor(int key) {
		// key >> i == 1 holds only when i is the highest set bit, so a key of 0 throws, and with
		// several bits the highest one decides. Example: key 8 matches at i = 3.
		for (int i = 0; i < 32; ++i) {
			if (key >> i == 1) {
				return cooldowns[i];
			}
		}
		throw new RuntimeException("key is in the wrong format (key is " + key + ")");
	}

	private void shiftState() {
		previousFlags = currentFlags;
		currentFlags = loop.getPendingFlags();
	}

	private void resetState() {
		previousFlags = 0;
		currentFlags = 0;
		// -1 sets every bit, so every flag is held back until updateCooldowns clears bits again.
		availableMask = -1;
	}
	
	private void saveState() {
		// The union means a key pressed on the very tick the pause began is also treated as
		// already held.
		savedFlags = previousFlags | currentFlags;
	}
	
	private void restoreState() {
		previousFlags = savedFlags;
	}

	/**
	 * Gives held bits an auto-repeat every HOLD_TICKS. Example: for a bit held from elapsed 0, the
	 * start is stored as 0. At elapsed 100 the bit is cleared in availableMask and the start moves
	 * to 100. At 150 it is set again, and at 200 it is cleared again. Releasing the bit puts its
	 * slot back to -1.
	 */
	private void updateCooldowns(int flags) {
		for (int i = 0; i < 32; ++i) {
			if ((flags >> i) % 2 == 1) {
				if (cooldowns[i] != -1) {
					if (elapsed - cooldowns[i] >= CooldownManager.HOLD_TICKS) {
						availableMask &= ~(1 << i);
						// Adding to the start instead of setting it to elapsed keeps repeats on a
						// fixed grid even when tick lengths vary.
						cooldowns[i] += CooldownManager.HOLD_TICKS;
					} else {
						availableMask |= 1 << i;
					}
				} else {
					cooldowns[i] = elapsed;
				}
			} else {
				cooldowns[i] = -1;
			}
		}		
	}

	public final void resetAll() {
		GameLoop.game.clearFlags();
		resetState();
	}
	
	private boolean paused = false;
	private int currentFlags;
	private int previousFlags;
	private long[] cooldowns;
	private int availableMask; // 1 sets a bit to 0 in flags
	private GameLoop loop;
	private SpriteManager sprites;
	
	private static final int HOLD_TICKS = 100;
	private boolean idle = false;
	private long elapsed = 0;
	private boolean ready = true; // start with ready state
	private int savedFlags;

	public static CooldownManager instance;
}
