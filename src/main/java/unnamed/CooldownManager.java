/*
 * Reads a 32-bit key state from GameLoop on every tick and turns fire-key edges into actions on
 * SpriteManager groups. Each onTick moves the pending flags into currentFlags and updates the
 * per-bit auto-repeat slots. It then either freezes while the loop's current screen is visible or,
 * when Units.inputEnabled is set, runs one block per group in fixed source order. The blocks share
 * GameData.currentSlot, currentSprite and currentLevel as scratch values and raise and lower
 * SpriteManager.groupRefCounts around each walk. A second construction throws while instance is
 * set, and getInstance returns the stored object.
 */
package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public final class CooldownManager implements TimeListener {

	/**
	 * Every cooldown slot starts at -1, which updateCooldowns reads as "bit not held", so the
	 * first tick a bit is seen only records a start time.
	 */
	public CooldownManager(GameLoop loop, SpriteManager sprites) {
		super();

		this.sprites = sprites;
		this.loop = loop;
		
		cooldowns = new long[32];
		
		for (int i = 0; i < 32; ++i) {
			cooldowns[i] = -1;
		}
		
		// The singleton check runs after the fields are filled, so a rejected second object has
		// its fields set but is never stored in instance.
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
		
		// Units.prevFlags is copied from Units.flags before anything else, so every excludeUsed
		// call in this tick strips the bits that Units.flags held at its start.
		Units.prevFlags = Units.flags;

		shiftState();
		
		// Cooldowns are updated before the screen check, so auto-repeat timing keeps running while
		// a screen is visible; bits present in Units.prevFlags reach updateCooldowns as not held,
		// which puts their slot back to -1.
		updateCooldowns(excludeUsed(currentFlags));
		
		// On the first tick a screen is visible, paused guards a single saveState, and the method
		// returns before any group action. On the first tick without it, previousFlags becomes
		// savedFlags, so fire held across the screen is not new: with FIRE in both savedFlags and
		// currentFlags, currentFlags & ~previousFlags has no FIRE.
		if (loop.getCurrentScreen() != null && loop.getCurrentScreen().isVisible()) {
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
		
		
		// ready is false only while input is handled here; it is true when a screen is visible or
		// input is off. Each block below recomputes its edge from the flags and Units.prevFlags,
		// rather than reusing a stored result.
		if (Units.inputEnabled) {
			
			ready = false;

			// For each live item of group 7, a scene one past GameScreen.instance.sceneMode is
			// requested, reading sceneMode again for each item, so two items give two requests.
			if (hasBits(excludeUsed(newlyPressed()), GameCanvas.FIRE_PRESSED)) {
                ObjectGroup group = SpriteManager.groups[7];
                // Depth is raised while a list is walked and lowered after, never below zero.
                // Entries of -1 and ids in SpriteManager.removals are skipped.
                SpriteManager.groupRefCounts[7]++;
                for (int i = 0; i < group.size; i++) {
                    if (group.values[i] != -1) {
                        if (!SpriteManager.removals.contains(group.values[i])) {
                            // After the loop, currentSlot is left on the last handled item.
                            GameData.currentSlot = group.values[i];
                            GameScreen.instance.requestScene(GameScreen.instance.sceneMode+1);
                        }
                    }
                }
                SpriteManager.groupRefCounts[7]--;
                if (SpriteManager.groupRefCounts[7] <0) 
                    SpriteManager.groupRefCounts[7] = 0;
            }

			if (hasBits(excludeUsed(newlyPressed()), GameCanvas.FIRE_PRESSED)) {
                ObjectGroup group = SpriteManager.groups[8];
                SpriteManager.groupRefCounts[8]++;
                for (int i = 0; i < group.size; i++) {
                    if (group.values[i] != -1) {
                        if (!SpriteManager.removals.contains(group.values[i])) {
                            GameData.currentSlot = group.values[i];
                            // The acceleration is applied only while GameData.counters[0] is
                            // exactly 2880, and the Y part is negated before being passed to
                            // setSpriteAccel.
                            if (GameData.counters[0] == 2880) {
                                GameData.currentLevel = this.sprites.getSprite(GameData.currentSlot);
                                SpriteCommands.setSpriteAccel(GameData.currentLevel,MathUtil.offsetX(2880000, 259200),-MathUtil.offsetY(2880000, 259200));
                            }
                        }
                    }
                }
                SpriteManager.groupRefCounts[8]--;
                if (SpriteManager.groupRefCounts[8] <0) 
                    SpriteManager.groupRefCounts[8] = 0;
            }

			// Walks the same group 8 as the press block, so each of its items gets one
			// acceleration when fire goes down and another, from different offsets, when fire
			// comes up.
			if (hasBits(excludeUsed(newlyReleased()), GameCanvas.FIRE_PRESSED)) {
                ObjectGroup group = SpriteManager.groups[8];
                SpriteManager.groupRefCounts[8]++;
                for (int i = 0; i < group.size; i++) {
                    if (group.values[i] != -1) {
                        if (!SpriteManager.removals.contains(group.values[i])) {
                            GameData.currentSlot = group.values[i];
                            if (GameData.counters[0] == 2880) {
                                GameData.currentLevel = this.sprites.getSprite(GameData.currentSlot);
                                SpriteCommands.setSpriteAccel(GameData.currentLevel,MathUtil.offsetX(1440000, 777600),-MathUtil.offsetY(1440000, 777600));
                            }
                        }
                    }
                }
                SpriteManager.groupRefCounts[8]--;
                if (SpriteManager.groupRefCounts[8] <0) 
                    SpriteManager.groupRefCounts[8] = 0;
            }

			// For each live item of group 9, every member of group 6 gets Scheduler.startRound,
			// and then the group 9 item itself is scheduled for removal.
			if (hasBits(excludeUsed(newlyPressed()), GameCanvas.FIRE_PRESSED)) {
                ObjectGroup group = SpriteManager.groups[9];
                SpriteManager.groupRefCounts[9]++;
                for (int i = 0; i < group.size; i++) {
                    if (group.values[i] != -1) {
                        if (!SpriteManager.removals.contains(group.values[i])) {
                            GameData.currentSlot = group.values[i];
                            {
                                // This walk over list 6 overwrites currentSprite, while currentSlot stays
                                // on the outer item.
                                ObjectGroup members = SpriteManager.groups[6];
                                SpriteManager.groupRefCounts[6]++;
                                // Members of group 6 are skipped only when they are -1; unlike the
                                // outer walk, they are not checked against SpriteManager.removals.
                                for (int j = 0; j < members.size; j++) {
                                    if (members.values[j] != -1) {
                                        GameData.currentSprite = members.values[j];
                                        Scheduler.startRound(GameData.currentSprite);
                                    }
                                }
                                SpriteManager.groupRefCounts[6]--;
                                if (SpriteManager.groupRefCounts[6] <0) 
                                    SpriteManager.groupRefCounts[6] = 0;
                            }

                            // Uses currentSlot, which the group 6 walk leaves on the group 9 item,
                            // so the outer item is the one removed.
                            SpriteCommands.scheduleRemoval(this.sprites, GameData.currentSlot, true);
                        }
                    }
                }
                SpriteManager.groupRefCounts[9]--;
                if (SpriteManager.groupRefCounts[9] <0) 
                    SpriteManager.groupRefCounts[9] = 0;
            }

			// Each live item of group 37 runs a reset for every member of group 6: counters 5 to 7
			// are zeroed, group 26 and 25 members play animation 14, and group 27 and 28 members
			// are scheduled for removal.
			if (hasBits(excludeUsed(newlyPressed()), GameCanvas.FIRE_PRESSED)) {
                ObjectGroup group = SpriteManager.groups[37];
                SpriteManager.groupRefCounts[37]++;
                for (int i = 0; i < group.size; i++) {
                    if (group.values[i] != -1) {
                        if (!SpriteManager.removals.contains(group.values[i])) {
                            GameData.currentSlot = group.values[i];
                            {
                                ObjectGroup members = SpriteManager.groups[6];
                                SpriteManager.groupRefCounts[6]++;
                                for (int j = 0; j < members.size; j++) {
                                    if (members.values[j] != -1) {
                                        GameData.currentSprite = members.values[j];
                                        {
                                            // currentSlot and currentSprite are saved here and put back
                                            // after each inner loop, because the inner loops reuse
                                            // them for their own items.
                                            int lastId = GameData.currentSlot;
                                            // While this member's reset runs, currentSlot holds
                                            // the group 6 member rather than the group 37 item.
                                            GameData.currentSlot = GameData.currentSprite;
                                            // These three counters are zeroed once per group 6
                                            // member, before the sub-walks run.
                                            GameData.counters[5] = 0;
                                            GameData.counters[6] = 0;
                                            GameData.counters[7] = 0;
                                            int lastId2 = GameData.currentSprite;
                                            {
                                                ObjectGroup subGroup = SpriteManager.groups[26];
                                                SpriteManager.groupRefCounts[26]++;
                                                for (int k = 0; k < subGroup.size; k++) {
                                                    if (subGroup.values[k] != -1) {
                                                        GameData.currentSprite = subGroup.values[k];
                                                        // The sprite object is looked up from its id into
                                                        // currentLevel first, because playAnimation takes
                                                        // the object, not the id.
                                                        GameData.currentLevel = this.sprites.getSprite(GameData.currentSprite);
                                                        SpriteCommands.playAnimation(this.sprites, GameData.currentLevel, 14);
                                                    }
                                                }
                                                GameData.currentSprite = lastId2;
                                                SpriteManager.groupRefCounts[26]--;
                                                if (SpriteManager.groupRefCounts[26] <0) 
                                                    SpriteManager.groupRefCounts[26] = 0;
                                            }

                                            int lastId3 = GameData.currentSprite;
                                            {
                                                ObjectGroup subGroup = SpriteManager.groups[25];
                                                SpriteManager.groupRefCounts[25]++;
                                                for (int k = 0; k < subGroup.size; k++) {
                                                    if (subGroup.values[k] != -1) {
                                                        GameData.currentSprite = subGroup.values[k];
                                                        GameData.currentLevel = this.sprites.getSprite(GameData.currentSprite);
                                                        SpriteCommands.playAnimation(this.sprites, GameData.currentLevel, 14);
                                                    }
                                                }
                                                GameData.currentSprite = lastId3;
                                                SpriteManager.groupRefCounts[25]--;
                                                if (SpriteManager.groupRefCounts[25] <0) 
                                                    SpriteManager.groupRefCounts[25] = 0;
                                            }

                                            int lastId4 = GameData.currentSprite;
                                            {
                                                ObjectGroup subGroup = SpriteManager.groups[27];
                                                SpriteManager.groupRefCounts[27]++;
                                                for (int k = 0; k < subGroup.size; k++) {
                                                    if (subGroup.values[k] != -1) {
                                                        GameData.currentSprite = subGroup.values[k];
                                                        // Group 27 and 28 members are removed with no check
                                                        // against SpriteManager.removals, so an id already
                                                        // in it is scheduled again.
                                                        SpriteCommands.scheduleRemoval(this.sprites, GameData.currentSprite, true);
                                                    }
                                                }
                                                GameData.currentSprite = lastId4;
                                                SpriteManager.groupRefCounts[27]--;
                                                if (SpriteManager.groupRefCounts[27] <0) 
                                                    SpriteManager.groupRefCounts[27] = 0;
                                            }

                                            int lastId5 = GameData.currentSprite;
                                            {
                                                ObjectGroup subGroup = SpriteManager.groups[28];
                                                SpriteManager.groupRefCounts[28]++;
                                                for (int k = 0; k < subGroup.size; k++) {
                                                    if (subGroup.values[k] != -1) {
                                                        GameData.currentSprite = subGroup.values[k];
                                                        SpriteCommands.scheduleRemoval(this.sprites, GameData.currentSprite, true);
                                                    }
                                                }
                                                GameData.currentSprite = lastId5;
                                                SpriteManager.groupRefCounts[28]--;
                                                if (SpriteManager.groupRefCounts[28] <0) 
                                                    SpriteManager.groupRefCounts[28] = 0;
                                            }

                                            GameData.currentSlot = lastId;
                                        }

                                    }
                                }
                                SpriteManager.groupRefCounts[6]--;
                                if (SpriteManager.groupRefCounts[6] <0) 
                                    SpriteManager.groupRefCounts[6] = 0;
                            }

                            // Requests sceneMode itself rather than sceneMode+1, once per group 37
                            // item, after its group 6 walk.
                            GameScreen.instance.requestScene(GameScreen.instance.sceneMode);
                        }
                    }
                }
                SpriteManager.groupRefCounts[37]--;
                if (SpriteManager.groupRefCounts[37] <0) 
                    SpriteManager.groupRefCounts[37] = 0;
            }

			// Same steps as the group 7 block: each live item of group 39 sets currentSlot and
			// requests the next scene.
			if (hasBits(excludeUsed(newlyPressed()), GameCanvas.FIRE_PRESSED)) {
                ObjectGroup group = SpriteManager.groups[39];
                SpriteManager.groupRefCounts[39]++;
                for (int i = 0; i < group.size; i++) {
                    if (group.values[i] != -1) {
                        if (!SpriteManager.removals.contains(group.values[i])) {
                            GameData.currentSlot = group.values[i];
                            GameScreen.instance.requestScene(GameScreen.instance.sceneMode+1);
                        }
                    }
                }
                SpriteManager.groupRefCounts[39]--;
                if (SpriteManager.groupRefCounts[39] <0) 
                    SpriteManager.groupRefCounts[39] = 0;
            }

		} else {
			ready = true;
		}

	}
	
	private boolean hasBits(int flags, int mask) {
		// True only when every bit of mask is set; a mask of 0 gives true for any flags.
		return (flags & mask) == mask;
	}
	
	/**
	 * @param flags
	 * @return flags without those still blocked by a cooldown
	 */
	private int maskAvailable(int flags) {
		// As the field comment says, a set bit in blockedMask removes that flag.
		return flags & ~blockedMask;
	}
	
	/**
	 * @param flags
	 * @return flags without already used (prev)
	 */
	private int excludeUsed(int flags) {
		// Example: flags 0b0110 with Units.prevFlags 0b0100 gives 0b0010.
		return flags & ~Units.prevFlags;
	}
	
	/**
	 * @return flags without prev
	 */
	private int newlyPressed() {
		// previousFlags is last tick's currentFlags after shiftState, so a held bit counts on its
		// first tick only: 0b0011 now and 0b0001 before gives 0b0010.
		return currentFlags & ~previousFlags;
	}
	
	/**
	 * @return prev without current
	 */
	private int newlyReleased() {
		// Example: previousFlags 0b0011 and currentFlags 0b0001 gives 0b0010, seen on the first
		// tick after release only.
		return previousFlags & ~currentFlags;
	}
	
	/**
	 * @param key single key code
	 * @return cooldown for key
	 */
	private long cooldownFor(int key) {
		// Returns at the i where key >> i equals 1, which is the highest set bit: 32 gives slot 5,
		// and 48 (bits 4 and 5) also gives slot 5. Zero or any negative key never yields 1 and
		// reaches the throw.
		for (int i = 0; i < 32; ++i) {
			if (key >> i == 1) {
				return cooldowns[i];
			}
		}
		throw new RuntimeException("key is in the wrong format (key is " + key + ")");
	}

	private void shiftState() {
		previousFlags = currentFlags;
		// The old currentFlags becomes previousFlags, which is the pair newlyPressed and
		// newlyReleased compare.
		currentFlags = loop.getPendingFlags();
	}

	private void resetState() {
		previousFlags = 0;
		currentFlags = 0;
		// With blockedMask at -1, maskAvailable returns 0 for every flag until updateCooldowns
		// clears a bit, which happens only when a held bit's slot is REPEAT_MS or more behind
		// elapsed.
		blockedMask = -1;
	}
	
	private void saveState() {
		// Both states are merged, so any bit down on either of the last two ticks counts as
		// already held once the screen closes.
		savedFlags = previousFlags | currentFlags;
	}
	
	private void restoreState() {
		// Only previousFlags is replaced; currentFlags keeps the value read by this tick's
		// shiftState.
		previousFlags = savedFlags;
	}

	/**
	 * Gives held bits an auto-repeat every REPEAT_MS. Example: for a bit held from elapsed 0, the
	 * start is stored as 0. At elapsed 100 the bit is cleared in blockedMask and the start moves
	 * to 100. At 150 it is set again, and at 200 it is cleared again. Releasing the bit puts its
	 * slot back to -1.
	 */
	private void updateCooldowns(int flags) {
		for (int i = 0; i < 32; ++i) {
			if ((flags >> i) % 2 == 1) {
				if (cooldowns[i] != -1) {
					if (elapsed - cooldowns[i] >= CooldownManager.REPEAT_MS) {
						blockedMask &= ~(1 << i);
						// The start moves by exactly REPEAT_MS, not to elapsed, so a long tick
						// leaves repeats owed: with start 0 and elapsed 350 the bit clears and the
						// start becomes 100, and at elapsed 360 it clears again with the start at
						// 200.
						cooldowns[i] += CooldownManager.REPEAT_MS;
					} else {
						blockedMask |= 1 << i;
					}
				} else {
					// On this first held tick the start is recorded and blockedMask is left
					// unchanged for this bit.
					cooldowns[i] = elapsed;
				}
			} else {
				// Releasing only resets the slot; the bit's state in blockedMask stays as it was.
				cooldowns[i] = -1;
			}
		}		
	}

	public final void resetAll() {
		// Clears GameScreen's flags as well as this object's flags, and leaves every bit blocked
		// through resetState.
		GameScreen.instance.clearFlags();
		resetState();
	}
	
	/**
	 * Set while a screen is visible, so saveState runs only on the first such tick and
	 * restoreState only on the first tick after.
	 */
	private boolean paused = false;
	private int currentFlags;
	private int previousFlags;
	private long[] cooldowns;
	private int blockedMask; // 1 clears that bit in flags
	private GameLoop loop;
	private SpriteManager sprites;
	
	/**
	 * Both the repeat interval and the step by which a held bit's start advances.
	 */
	private static final int REPEAT_MS = 100;
	private boolean idle = false;
	private long elapsed = 0;
	private boolean ready = true; // start with ready state
	/**
	 * previousFlags | currentFlags at the moment a screen appeared, written back to previousFlags
	 * when it goes away.
	 */
	private int savedFlags;

	public static CooldownManager instance;
}
