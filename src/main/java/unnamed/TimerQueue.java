/*
 * Runs delayed game actions. Each RegionEntry carries a handler kind, a sprite slot id, that
 * sprite's serial and a time relative to the last tick, and onTick pops every entry whose time has
 * come. An entry runs only if the slot still holds a sprite with the same serial, so entries for
 * freed or reused slots are dropped without running. The handlers spawn and place sprites, step
 * the shared GameData counters and update text on sprite images. They all work through the shared
 * GameData.currentSlot, previousSlot, currentSprite and currentLevel fields, saving and restoring
 * them around each sprite they make current. insert keeps the Stack ordered with the smallest time
 * on top, which is what nextTime and onTick read.
 */
package unnamed;

import java.util.Stack;

/**
 * Holds the RegionEntry timers, keyed by kind, id and serial. Kinds 0 to 15 select the handlers in
 * onTick. Most handlers re-arm their own kind through SpriteCommands.addTimer, which makes
 * repeating chains that stop once their guard fails.
 */
public final class TimerQueue implements
		TimeListener {
	/**
	 * Creates the single instance on the first call. Later calls return that instance and ignore
	 * sm and gs.
	 */
	public static TimerQueue getInstance(
			SpriteManager sm, GameScreen gs) {
		if (instance == null)
			instance   = new TimerQueue(sm, gs);
		return instance;
	}
	/**
	 * Returns null until the two-argument getInstance has run once.
	 */
	public static TimerQueue getInstance() {
		return instance;
	}
	/**
	 * Private, so an instance can only come from getInstance.
	 */
	private TimerQueue(SpriteManager sm, GameScreen gs) {
		spriteManager = sm;
		gameScreen      = gs;
	}
	// Fires every timer due at or before the given time, then shifts the remaining timers back by it
	public void onTick(long time) {
		// The loop ends at the first entry still in the future, because the queue keeps the
		// smallest time on top. An empty queue reports Long.MAX_VALUE, so any smaller tick time
		// ends the loop.
		while (nextTime() <= time) {
			RegionEntry current = (RegionEntry)queue.pop();
			// The sprite is looked up by the entry's slot id, and that id is also what the chosen
			// handler receives.
			Level sprite = spriteManager.getSprite(current.id);
			// A null sprite or a different serial means the slot was freed or reused after the
			// entry was armed, so the entry is discarded. In that case its kind is never checked.
			if (sprite != null && sprite.serial == current.serial) {
				switch (current.kind) {
				case 0:
					spawnBird(current.id);
					break;
				case 1:
					spawnGroundScenery(current.id);
					break;
				case 2:
					spawnFarScenery(current.id);
					break;
				case 3:
					spawnNearScenery(current.id);
					break;
				case 4:
					spawnPlane(current.id);
					break;
				case 5:
					spawnArrowPickup(current.id);
					break;
				case 6:
					spawnGate(current.id);
					break;
				case 7:
					advanceClock(current.id);
					break;
				case 8:
					tickCounters(current.id);
					break;
				case 9:
					spawnFallingFlyer(current.id);
					break;
				case 10:
					spawnRisingFlyer(current.id);
					break;
				case 11:
					blinkStartText(current.id);
					break;
				case 12:
					addScorePoint(current.id);
					break;
				case 13:
					triggerSpawns(current.id);
					break;
				case 14:
					blinkGameOverText(current.id);
					break;
				case 15:
					requestNextScene(current.id);
					break;
				default:
					// Reached only for a kind outside 0 to 15 on a live sprite. The throw leaves
					// the remaining due entries unfired and skips the time shift below.
					throw new RuntimeException("Invalid timer exception - no such timer" + current.kind);
				}
			}
		}
		// Each pending time is shifted back by the elapsed amount, so an entry due at 900 after a
		// tick of 500 is next due at 400.
		for (int i = 0; i < queue.size(); i++)
			((RegionEntry)queue.elementAt(i)).time -= time;
	}
	/**
	 * Every handler saves GameData.currentSlot, makes id current and restores it on exit. A sprite
	 * created inside becomes current with the caller as previousSlot. currentSlot, previousSlot and
	 * currentSprite are then put back, so the following steps address the caller again.
	 */
	private final void spawnBird( int id ) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		// Acts only while counters[0] is 2880. Several other handlers test the same value before
		// spawning or scoring.
		if (GameData.counters[0] == 2880) {
			// The sprite is created at getViewX and getViewY and only then moved relative to the
			// caller.
			int sprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[28], 34, 1, 29, 23, 
					Randoms.getViewX(spriteManager),
					Randoms.getViewY(spriteManager),
					Integer.MAX_VALUE, null, false));
			// The context is saved so the new sprite can be current while previousSlot points at
			// the caller. The position and speed lookups below read the caller through
			// previousSlot.
			int oldSlot = GameData.currentSlot;
			int oldPreviousSlot = GameData.previousSlot;
			int oldSprite = GameData.currentSprite;
			GameData.previousSlot = GameData.currentSlot;
			GameData.currentSlot = sprite;
			GameData.currentSprite = sprite;
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// 172800 is added to the caller's x and 43200 to its y, and the sum is cast to int.
			SpriteCommands.setSpritePosition(GameData.currentLevel,
					(int)(Randoms.getSpriteX(spriteManager, GameData.previousSlot) +
							172800L),
							(int)(Randoms.getSpriteY(spriteManager, GameData.previousSlot) +
									43200L));
			SpriteCommands.startAnimation(spriteManager, GameData.currentLevel, 1, true);
			// With the caller's slotValues at 288000, the speed is -864000 - 288000 = -1152000.
			SpriteCommands.setSpriteVelocityX(GameData.currentLevel, (int)(
					-864000L -
					((Integer)(GameData.slotValues.
							get(GameData.previousSlot))).intValue()));
			// currentLevel is not put back here, because the lookup after the block reloads it.
			GameData.currentSlot = oldSlot;
			GameData.previousSlot = oldPreviousSlot;
			GameData.currentSprite = oldSprite;
		}
		// Inside the block currentLevel pointed at the new sprite. addTimer needs the caller's
		// serial, so currentLevel is looked up again from currentSlot.
		GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
		// Kind 0 is re-armed whether or not the guard above held, so this chain never stops by
		// itself. getRollBlocks(0) * 144000 / 2880 equals getRollBlocks(0) * 50 exactly, since 144000 =
		// 50 * 2880.
		SpriteCommands.addTimer(0, 
				GameData.currentSlot, 
				GameData.currentLevel.serial, 
				Units.roundDiv(Randoms.rollExpandedRange(0, 14400L, 25920L)
						+ Randoms.getRollBlocks(0) * 144000L / 2880L));
		// Puts back the slot that was current when onTick called this handler. Every handler ends
		// the same way.
		GameData.currentSlot = savedId;
	}
	/**
	 * Kind 1 is re-armed only inside the guard, so the chain ends the first time counters[0] is
	 * not 2880. The scenery, arrow pickup and gate spawners follow the same rule.
	 */
	private final void spawnGroundScenery(int id) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		if (GameData.counters[0] == 2880) {
			// createAnimatableSprite returns the new slot. Unlike spawnBird, this handler saves
			// and restores only currentSlot and previousSlot, not currentSprite.
			int sprite = LevelBuilder.createAnimatableSprite(10, 
					Randoms.getViewX(spriteManager),
					Randoms.getViewY(spriteManager),
					Integer.MAX_VALUE, 
					false, 4, true);
			int oldSlot = GameData.currentSlot;
			int oldPreviousSlot = GameData.previousSlot;
			GameData.previousSlot = GameData.currentSlot;
			GameData.currentSlot = sprite;
			// processSprite runs on the new slot while it is current, before its position and
			// speed are set.
			LevelBuilder.processSprite(GameData.currentSlot);
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// x is VIEW_WORLD_WIDTH. y is the view height minus the sprite's height, so the
			// sprite's bottom edge lines up with the view height.
			SpriteCommands.setSpritePosition(GameData.currentLevel, GameLoop.VIEW_WORLD_WIDTH,
					Randoms.getViewHeight(GameScreen.instance) -
					Randoms.getSpriteHeight(spriteManager, GameData.currentSlot));
			// The y part of the offset is negated before it is used as the vertical speed. The far
			// and near scenery, the plane members and triggerSpawns use the same pattern.
			SpriteCommands.setSpriteVelocity(GameData.currentLevel, MathUtil.offsetX(2016000, 518400), -MathUtil.offsetY(2016000, 518400));
			GameData.currentSlot = oldSlot;
			GameData.previousSlot = oldPreviousSlot;
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// Fixed delay of roundDiv(822000). currentLevel was reloaded just before, so the
			// serial is the caller's.
			SpriteCommands.addTimer(1, GameData.currentSlot, GameData.currentLevel.serial, Units.roundDiv(822000L));
		}
		GameData.currentSlot = savedId;
	}
	/**
	 * Same shape as spawnGroundScenery, with 25 as the first argument. Only x is set, to 2880000 -
	 * 288000 = 2592000, so y stays wherever creation and processSprite left it. The speed uses
	 * magnitude 576000, and the chain re-arms after roundDiv(4320000).
	 */
	private final void spawnFarScenery(int id) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		if (GameData.counters[0] == 2880) {
			int sprite = LevelBuilder.createAnimatableSprite(25, 
					Randoms.getViewX(spriteManager),
					Randoms.getViewY(spriteManager),
					Integer.MAX_VALUE, 
					false, 14, true);
			int oldSlot = GameData.currentSlot;
			int oldPreviousSlot = GameData.previousSlot;
			GameData.previousSlot = GameData.currentSlot;
			GameData.currentSlot = sprite;
			LevelBuilder.processSprite(GameData.currentSlot);
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			SpriteCommands.setSpriteX(GameData.currentLevel, 2880000 - 288000);
			SpriteCommands.setSpriteVelocity(GameData.currentLevel, MathUtil.offsetX(576000,518400), -MathUtil.offsetY(576000,518400));
			GameData.currentSlot = oldSlot;
			GameData.previousSlot = oldPreviousSlot;
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			SpriteCommands.addTimer(2, GameData.currentSlot, GameData.currentLevel.serial, Units.roundDiv(4320000L));
		}
		GameData.currentSlot = savedId;
	}
	/**
	 * Guarded by counters[4] being 0. Kind 5 is re-armed only inside the guard.
	 */
	private final void spawnArrowPickup(int id) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		if (GameData.counters[4] == 0) {
			// The sprite is created from shortTables[24] at getViewX and getViewY, then made
			// current along with currentSprite.
			int sprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[24], 19, 14, 53, 70,
					Randoms.getViewX(spriteManager),
					Randoms.getViewY(spriteManager), Integer.MAX_VALUE, null, false));
			int oldSlot = GameData.currentSlot;
			int oldPreviousSlot = GameData.previousSlot;
			int oldSprite = GameData.currentSprite;
			GameData.previousSlot = GameData.currentSlot;
			GameData.currentSlot = sprite;
			GameData.currentSprite = sprite;
			LevelBuilder.processSprite(GameData.currentSlot);
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// Only a vertical speed of 480000 is set here, and x stays at the fixed 345600 set
			// below.
			SpriteCommands.setSpriteVelocityY(GameData.currentLevel, 480000);
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// y is minus the sprite's height, so the bottom edge starts at y 0.
			SpriteCommands.setSpritePosition(GameData.currentLevel, 345600, -Randoms
					.getSpriteHeight(spriteManager, GameData.currentSlot));
			GameData.currentSlot = oldSlot;
			GameData.previousSlot = oldPreviousSlot;
			GameData.currentSprite = oldSprite;
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// The delay is rollExpandedRange(0, 576000, 1440000) plus getRollBlocks(0) * 50, the
			// same blocks term as in spawnBird.
			SpriteCommands.addTimer(5, GameData.currentSlot, 
					GameData.currentLevel.serial,
					Units.roundDiv(Randoms.rollExpandedRange(0, 576000L, 1440000L)
							+ Randoms.getRollBlocks(0) * 144000L / 2880L));
		}
		GameData.currentSlot = savedId;
	}
	/**
	 * Builds a gate group. The gate sprite is placed at the view width with a rolled y. Three
	 * canvas sprites are centred on it horizontally, and one more sprite sits at its exact
	 * position. All five get the same negative x speed, so they keep their offsets. The canvases
	 * and the last sprite are linked to the gate through spriteIndex, sceneIndex and spawnIndex.
	 */
	private final void spawnGate(int id) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		if (GameData.counters[4] == 0) {
			int oldSprite;
			int oldPreviousSlot;
			// The gate sprite is built from shortTables[18], then made current with the caller as
			// previousSlot.
			int sprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[18], 22, 1, 36, 145, 
					Randoms.getViewX(spriteManager),
					Randoms.getViewY(spriteManager), Integer.MAX_VALUE, null, false));
			int oldSlot = GameData.currentSlot;
			oldPreviousSlot = GameData.previousSlot;
			oldSprite = GameData.currentSprite;
			GameData.previousSlot = GameData.currentSlot;
			GameData.currentSlot = sprite;
			GameData.currentSprite = sprite;
			LevelBuilder.processSprite(GameData.currentSlot);
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// The gate gets sort key 0, while the sprite added last gets 20*144*1000 = 2880000.
			SpriteCommands.setSpriteSortKey(spriteManager, GameData.currentLevel, 0);
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// x is the view width. y comes from rollExpandedRange with bounds 115200 and 1152000
			// minus the gate's height, plus getRollBlocks(0).
			SpriteCommands.setSpritePosition(GameData.currentLevel, Randoms.getViewWidth(GameScreen.instance), 
					Randoms.rollExpandedRange(0, 115200L, 1152000L
							- Randoms.getSpriteHeight(spriteManager, GameData.currentSlot)) + Randoms.getRollBlocks(0));
			// counters[1] becomes 20 * 64 * 3 = 3840 and is the speed factor for all five sprites.
			// It is the shared counter that advanceClock also reads.
			GameData.counters[1] = 20 * 64 * 3;
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// The product is computed in long because 864000 * 3840 = 3317760000 exceeds the int
			// range. Dividing by 2880 gives -1152000, which fits the int cast.
			SpriteCommands.setSpriteVelocityX(GameData.currentLevel, (int)(-864000l * GameData.counters[1]/2880l));
			// Each canvas is made current with the gate as previousSlot, so the placement below
			// reads the gate through previousSlot.
			int canvas = LevelBuilder.instance.createCanvasSprite(24, 
					Randoms.getViewX(spriteManager), 
					Randoms.getViewY(spriteManager), Integer.MAX_VALUE, false, true);
			int innerOldSlot = GameData.currentSlot;
			int innerOldPreviousSlot = GameData.previousSlot;
			GameData.previousSlot = GameData.currentSlot;
			GameData.currentSlot = canvas;
			LevelBuilder.processSprite(GameData.currentSlot);
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// x is the gate sprite's x, plus half of its width, minus half of the canvas's width.
			// With widths of 5760 and 2880 this gives x + 2880 - 1440 = x + 1440.
			SpriteCommands.setSpritePosition(GameData.currentLevel, (int)(Randoms
					.getSpriteX(spriteManager, GameData.previousSlot) + 2880L * Randoms.getSpriteWidth(spriteManager, 
					GameData.previousSlot) / 5760L
					- 2880L * Randoms.getSpriteWidth(spriteManager, 
					GameData.currentSlot) / 5760L), 
					Randoms.getSpriteY(spriteManager, GameData.previousSlot));
			// The canvas gets the gate's speed, so it keeps its offset from the gate.
			SpriteCommands.setSpriteVelocityX(GameData.currentLevel, (int)(-864000l * GameData.counters[1]/2880l));
			// Each canvas is linked both ways: its spriteIndex gains the gate sprite, and the
			// gate sprite's sceneIndex gains the canvas. A non-empty list is first replaced in
			// the map by its copy(), and the add goes to the object now stored there.
			if (((EntryList)GameData.spriteIndex.get(GameData.currentSlot)).count > 0)
				GameData.spriteIndex.put(GameData.currentSlot, ((EntryList)GameData.spriteIndex.get(GameData.currentSlot)).copy());
			((EntryList)GameData.spriteIndex.get(GameData.currentSlot)).add( GameData.previousSlot );
			if (((EntryList)GameData.sceneIndex.get(GameData.previousSlot)).count > 0)
				GameData.sceneIndex.put(GameData.previousSlot, ((EntryList)GameData.sceneIndex.get(GameData.previousSlot)).copy());
			((EntryList)GameData.sceneIndex.get(GameData.previousSlot)).add( GameData.currentSlot );
			// Putting currentSlot back to the gate sprite here is what makes it the previousSlot of
			// the next canvas.
			GameData.currentSlot = innerOldSlot;
			GameData.previousSlot = innerOldPreviousSlot;
			// The second canvas uses the same first argument, 24, and the same x formula as the
			// first. Only its y differs.
			canvas = LevelBuilder.instance.createCanvasSprite(24, 
					Randoms.getViewX(spriteManager), 
					Randoms.getViewY(spriteManager), Integer.MAX_VALUE, false, true);
			innerOldSlot = GameData.currentSlot;
			innerOldPreviousSlot = GameData.previousSlot;
			GameData.previousSlot = GameData.currentSlot;
			GameData.currentSlot = canvas;
			LevelBuilder.processSprite(GameData.currentSlot);
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// y lines up the canvas's y + height with the gate sprite's y + height, then subtracts
			// 5760.
			SpriteCommands.setSpritePosition(GameData.currentLevel, (int)(Randoms
					.getSpriteX(spriteManager, GameData.previousSlot) + 2880L * Randoms.getSpriteWidth(spriteManager, 
					GameData.previousSlot) / 5760L
					- 2880L * Randoms.getSpriteWidth(spriteManager, 
					GameData.currentSlot) / 5760L), (int)((long)Randoms
					.getSpriteY(spriteManager, GameData.previousSlot) + Randoms.getSpriteHeight(spriteManager, 
					GameData.previousSlot) - Randoms.getSpriteHeight(spriteManager, 
					GameData.currentSlot) - 5760L));
			SpriteCommands.setSpriteVelocityX(GameData.currentLevel, (int)(-864000l * GameData.counters[1]/2880l));
			if (((EntryList)GameData.spriteIndex.get(GameData.currentSlot)).count > 0)
				GameData.spriteIndex.put(GameData.currentSlot, ((EntryList)GameData.spriteIndex.get(GameData.currentSlot)).copy());
			((EntryList)GameData.spriteIndex.get(GameData.currentSlot)).add( GameData.previousSlot );
			if (((EntryList)GameData.sceneIndex.get(GameData.previousSlot)).count > 0)
				GameData.sceneIndex.put(GameData.previousSlot, ((EntryList)GameData.sceneIndex.get(GameData.previousSlot)).copy());
			((EntryList)GameData.sceneIndex.get(GameData.previousSlot)).add( GameData.currentSlot );
			GameData.currentSlot = innerOldSlot;
			GameData.previousSlot = innerOldPreviousSlot;
			// The third canvas takes 38 where the first two take 24.
			canvas = LevelBuilder.instance.createCanvasSprite(38, 
					Randoms.getViewX(spriteManager), 
					Randoms.getViewY(spriteManager), Integer.MAX_VALUE, false, true);
			innerOldSlot = GameData.currentSlot;
			innerOldPreviousSlot = GameData.previousSlot;
			GameData.previousSlot = GameData.currentSlot;
			GameData.currentSlot = canvas;
			LevelBuilder.processSprite(GameData.currentSlot);
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// Both coordinates use the same halved width or height offsets as the first canvas.
			SpriteCommands.setSpritePosition(GameData.currentLevel, (int)(Randoms
					.getSpriteX(spriteManager, GameData.previousSlot) + 2880L * Randoms.getSpriteWidth(spriteManager, 
					GameData.previousSlot) / 5760L
					- 2880L * Randoms.getSpriteWidth(spriteManager, 
					GameData.currentSlot) / 5760L), (int)(Randoms
					.getSpriteY(spriteManager, GameData.previousSlot) + 2880L * Randoms.getSpriteHeight(spriteManager, 
					GameData.previousSlot) / 5760L
					- 2880L * Randoms.getSpriteHeight(spriteManager, 
					GameData.currentSlot) / 5760L));
			SpriteCommands.setSpriteVelocityX(GameData.currentLevel, (int)(-864000l * GameData.counters[1]/2880l));
			if (((EntryList)GameData.spriteIndex.get(GameData.currentSlot)).count > 0)
				GameData.spriteIndex.put(GameData.currentSlot, ((EntryList)GameData.spriteIndex.get(GameData.currentSlot)).copy());
			((EntryList)GameData.spriteIndex.get(GameData.currentSlot)).add( GameData.previousSlot );
			if (((EntryList)GameData.sceneIndex.get(GameData.previousSlot)).count > 0)
				GameData.sceneIndex.put(GameData.previousSlot, ((EntryList)GameData.sceneIndex.get(GameData.previousSlot)).copy());
			((EntryList)GameData.sceneIndex.get(GameData.previousSlot)).add( GameData.currentSlot );
			GameData.currentSlot = innerOldSlot;
			GameData.previousSlot = innerOldPreviousSlot;
			// The last sprite is built from shortTables[22]. Unlike the canvases, it also saves
			// and sets currentSprite.
			int spawned = spriteManager.addSprite(Level.createGrid(GameData.shortTables[22], 35, 1, 36, 145, 
					Randoms.getViewX(spriteManager),
					Randoms.getViewY(spriteManager), Integer.MAX_VALUE, null, false));
			innerOldSlot = GameData.currentSlot;
			innerOldPreviousSlot = GameData.previousSlot;
			int innerOldSprite = GameData.currentSprite;
			GameData.previousSlot = GameData.currentSlot;
			GameData.currentSlot = spawned;
			GameData.currentSprite = spawned;
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// Sort key 2880000, against the gate's 0. The sprite starts at the gate's own x and y.
			SpriteCommands.setSpriteSortKey(spriteManager, GameData.currentLevel, 20*144*1000);
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			SpriteCommands.setSpritePosition(GameData.currentLevel, Randoms.getSpriteX(spriteManager, 
					GameData.previousSlot) , Randoms.getSpriteY(spriteManager, 
							GameData.previousSlot));
			SpriteCommands.setSpriteVelocityX(GameData.currentLevel, (int)(-864000l * GameData.counters[1]/2880l));
			// The spawned sprite is recorded one way only, in the gate sprite's spawnIndex.
			if (((EntryList)GameData.spawnIndex.get(GameData.previousSlot)).count > 0)
				GameData.spawnIndex.put(GameData.previousSlot, ((EntryList)GameData.spawnIndex.get(GameData.previousSlot)).copy());
			((EntryList)GameData.spawnIndex.get(GameData.previousSlot)).add( GameData.currentSlot );
			GameData.currentSlot = innerOldSlot;
			GameData.previousSlot = innerOldPreviousSlot;
			GameData.currentSprite = innerOldSprite;
			// The inner context is unwound before the outer one, so currentSlot is the triggering
			// sprite again when kind 6 is re-armed.
			GameData.currentSlot = oldSlot;
			GameData.previousSlot = oldPreviousSlot;
			GameData.currentSprite = oldSprite;
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// The delay is rollExpandedRange(0, 57600, 144000) plus getRollBlocks(0) * 50.
			SpriteCommands.addTimer(6, GameData.currentSlot, GameData.currentLevel.serial,
					Units.roundDiv(Randoms.rollExpandedRange(0, 57600L, 144000L)
							+ Randoms.getRollBlocks(0) * 144000L / 2880L));
		}
		GameData.currentSlot = savedId;
	}
	/**
	 * counters[5] steps 0, 2880, 5760, then back to 0, by adding 2880 modulo 8640. Reaching 0 or
	 * 5760 sets the next delay to 86400000 and also arms kind 8 after 1000. Reaching 2880 sets the
	 * delay to 11 * 2880 * 1000 = 31680000.
	 */
	private final void advanceClock(int id) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		if (GameData.counters[0] == 2880) {
			// The modulo keeps counters[5] between 0 and 8639. For example, 2880 becomes 5760, and
			// 5760 becomes (8640) % 8640 = 0.
			GameData.counters[5] = (int)((GameData.counters[5] + 
					2880l)%8640l);
			// counters[6] and counters[7] are set to 2880 on every step, whatever counters[5]
			// becomes.
			GameData.counters[6] = 2880;
			GameData.counters[7] = 2880;
			if (GameData.counters[5] == 0) {
				GameData.counters[1] = 86400*1000;
				GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
				// Kind 8 gets a raw delay of 1000, not passed through roundDiv, and this starts
				// the tickCounters chain.
				SpriteCommands.addTimer(8, GameData.currentSlot, GameData.currentLevel.serial, 
						1000);
			}
			else if (GameData.counters[5] == 2880) {
				GameData.counters[1] = 11*2880*1000;
			}
			else if (GameData.counters[5] == 5760) {
				GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
				SpriteCommands.addTimer(8, GameData.currentSlot, GameData.currentLevel.serial, 
						1000);
				GameData.counters[1] = 86400*1000;
			}
			// If counters[5] is none of the three values, counters[1] still holds whatever was
			// last written there, for instance by spawnGate or triggerSpawns.
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// Kind 7 re-arms on every step inside the guard, with roundDiv(counters[1]) as the
			// delay. Once counters[0] is not 2880, the chain ends.
			SpriteCommands.addTimer(7, 
					GameData.currentSlot, GameData.currentLevel.serial, Units.roundDiv(GameData.counters[1]));
		}
		GameData.currentSlot = savedId;
	}
	/**
	 * counters[8] advances by 2880 modulo 11520 when counters[5] is 5760. It drops by 2880 with
	 * no wrap when counters[5] is 0, so 0 becomes -2880.
	 */
	private final void tickCounters(int id) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		// Runs without the counters[0] guard. When counters[5] is 2880, neither branch changes
		// counters[8].
		if (GameData.counters[5] == 5760)
			GameData.counters[8] = (int)((GameData.counters[8]+2880L)%11520L);
		if (GameData.counters[5] == 0) {
			GameData.counters[8] = (int)(GameData.counters[8]-2880L);
		}
		ObjectGroup tg = SpriteManager.groups[10];
		// groupRefCounts[10] is raised while group 10 is walked and lowered afterwards, and it never goes
		// below 0.
		SpriteManager.groupRefCounts[10]++;
		// Entries of -1 mark empty places in the group and are skipped. currentSprite is set to
		// each member before updateStatus runs.
		for (int i=0;i<tg.size; i++) {
			if (tg.values[i] != -1) {
				GameData.currentSprite = tg.values[i];
				Scheduler.updateStatus(GameData.currentSprite);
			}
		}
		SpriteManager.groupRefCounts[10]--;
		if (SpriteManager.groupRefCounts[10] < 0) SpriteManager.groupRefCounts[10] = 0;
		// Kind 8 re-arms with a raw 200 only while counters[8] is strictly between 0 and 8640.
		// For example, 5760 advancing to 8640, or 2880 dropping to 0, ends the chain.
		if (0L < GameData.counters[8] && GameData.counters[8] < 8640L) {
			// When counters[5] is 2880, counters[8] does not change. A value inside the range
			// therefore keeps re-arming every 200 until counters[5] moves.
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			SpriteCommands.addTimer(8, GameData.currentSlot, GameData.currentLevel.serial, 
					200);
		}
		GameData.currentSlot = savedId;
	}
	/**
	 * Same as spawnFarScenery, except the first argument is 26, x is VIEW_WORLD_WIDTH and the
	 * re-arm delay is roundDiv(5760000). The speed magnitude 576000 is the same.
	 */
	private final void spawnNearScenery(int id) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		if (GameData.counters[0] == 2880) {
			int sprite = LevelBuilder.createAnimatableSprite(26, 
					Randoms.getViewX(spriteManager),
					Randoms.getViewY(spriteManager),
					Integer.MAX_VALUE, 
					false, 14, true);
			int oldSlot = GameData.currentSlot;
			int oldPreviousSlot = GameData.previousSlot;
			GameData.previousSlot = GameData.currentSlot;
			GameData.currentSlot = sprite;
			LevelBuilder.processSprite(GameData.currentSlot);
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			SpriteCommands.setSpriteX(GameData.currentLevel, GameLoop.VIEW_WORLD_WIDTH);
			SpriteCommands.setSpriteVelocity(GameData.currentLevel, MathUtil.offsetX(576000, 518400),-MathUtil.offsetY(576000, 518400));
			GameData.currentSlot = oldSlot;
			GameData.previousSlot = oldPreviousSlot;
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			SpriteCommands.addTimer(3, GameData.currentSlot, GameData.currentLevel.serial, Units.roundDiv(5760000L));
		}
		GameData.currentSlot = savedId;
	}
	/**
	 * Clears id's group list and re-arms kind 4 with the adjusted slotValues delay. It may add one
	 * new member, then repositions every active member.
	 */
	private final void spawnPlane(int id) {
		int savedId = GameData.currentSlot;
		EntryList sublist;
		GameData.currentSlot = id;
		if (GameData.counters[0] == 2880) {
			// levelIndex for this slot goes through the same copy-before-change step as in
			// spawnGate, and then reset is called on it for this round.
			if (((EntryList)GameData.levelIndex.get(GameData.currentSlot)).count > 0)
				GameData.levelIndex.put(GameData.currentSlot, ((EntryList)GameData.levelIndex.get(GameData.currentSlot)).copy());
			((EntryList)GameData.levelIndex.get(GameData.currentSlot)).reset();
			// The delay shrinks by 288000 on each firing while it is above 1440000. For example,
			// 2016000 becomes 1728000, then 1440000, and then stays there because 1440000 is not
			// above the limit.
			if (((Integer)GameData.slotValues.get(GameData
					.currentSlot)).intValue() > 1440000L) 
				GameData.slotValues.put(GameData
						.currentSlot, new Integer(-288000 + ((Integer)GameData.slotValues.get(GameData
								.currentSlot)).intValue()));
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// Kind 4 re-arms before any member is made, using the lowered slotValues as the delay.
			SpriteCommands.addTimer(4, 
					GameData.currentSlot, GameData.currentLevel.serial,
					Units.roundDiv(((Integer)GameData.slotValues.get(GameData
							.currentSlot)).intValue()));
			// The roll is stored as an Integer in spriteIndex under this slot. The four tests
			// below compare it with 0, 2880, 5760 and 8640. Each match builds one sprite from
			// shortTables 9, 11, 13 or 15, and any other value builds none.
			GameData.spriteIndex.put(GameData.currentSlot, 
					new Integer(Randoms
							.rollExpandedUpTo(0,8640L) + Randoms.getRollBlocks(0)));
			if (((Integer)GameData.spriteIndex.get(GameData
					.currentSlot)).intValue() 
					== 0l) { 
				int sprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[9],
						15, 21, 80, 48,
						Randoms.getViewX(spriteManager),
						Randoms.getViewY(spriteManager), Integer.MAX_VALUE, null, false)); 
				int oldSlot = GameData.currentSlot; 
				int oldPreviousSlot = GameData.previousSlot; 
				int oldSprite = GameData.currentSprite;
				GameData.previousSlot = GameData.currentSlot; 
				GameData.currentSlot = sprite; 
				GameData.currentSprite = sprite;
				LevelBuilder.processSprite(GameData.currentSlot);
				// The new sprite is recorded in the caller's levelIndex through previousSlot, so
				// it is in the list walked below.
				if (((EntryList)GameData.levelIndex.get(GameData.previousSlot)).count > 0)
					GameData.levelIndex.put(GameData.previousSlot, ((EntryList)GameData.levelIndex.get(GameData.previousSlot)).copy());
				((EntryList)GameData.levelIndex.get(GameData.previousSlot)).add( GameData.currentSlot );
				GameData.currentSlot = oldSlot; 
				GameData.previousSlot = oldPreviousSlot; 
				GameData.currentSprite = oldSprite; 
			}
			if (((Integer)GameData.spriteIndex.get(GameData
					.currentSlot)).intValue() 
					== 2880l) { 
				int sprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[11],
						17, 21, 80, 48,
						Randoms.getViewX(spriteManager),
						Randoms.getViewY(spriteManager), Integer.MAX_VALUE, null, false)); 
				int oldSlot = GameData.currentSlot; 
				int oldPreviousSlot = GameData.previousSlot; 
				int oldSprite = GameData.currentSprite;
				GameData.previousSlot = GameData.currentSlot; 
				GameData.currentSlot = sprite; 
				GameData.currentSprite = sprite;
				LevelBuilder.processSprite(GameData.currentSlot);
				if (((EntryList)GameData.levelIndex.get(GameData.previousSlot)).count > 0)
					GameData.levelIndex.put(GameData.previousSlot, ((EntryList)GameData.levelIndex.get(GameData.previousSlot)).copy());
				((EntryList)GameData.levelIndex.get(GameData.previousSlot)).add( GameData.currentSlot );
				GameData.currentSlot = oldSlot; 
				GameData.previousSlot = oldPreviousSlot; 
				GameData.currentSprite = oldSprite; 
			}
			if (((Integer)GameData.spriteIndex.get(GameData
					.currentSlot)).intValue() 
					== 5760l) { 
				int sprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[13],
						18, 21, 80, 48,
						Randoms.getViewX(spriteManager),
						Randoms.getViewY(spriteManager), Integer.MAX_VALUE, null, false)); 
				int oldSlot = GameData.currentSlot; 
				int oldPreviousSlot = GameData.previousSlot; 
				int oldSprite = GameData.currentSprite;
				GameData.previousSlot = GameData.currentSlot; 
				GameData.currentSlot = sprite; 
				GameData.currentSprite = sprite;
				LevelBuilder.processSprite(GameData.currentSlot);
				if (((EntryList)GameData.levelIndex.get(GameData.previousSlot)).count > 0)
					GameData.levelIndex.put(GameData.previousSlot, ((EntryList)GameData.levelIndex.get(GameData.previousSlot)).copy());
				((EntryList)GameData.levelIndex.get(GameData.previousSlot)).add( GameData.currentSlot );
				GameData.currentSlot = oldSlot; 
				GameData.previousSlot = oldPreviousSlot; 
				GameData.currentSprite = oldSprite; 
			}
			if (((Integer)GameData.spriteIndex.get(GameData
					.currentSlot)).intValue() 
					== 8640l) { 
				int sprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[15],
						13, 21, 80, 48,
						Randoms.getViewX(spriteManager),
						Randoms.getViewY(spriteManager), Integer.MAX_VALUE, null, false)); 
				int oldSlot = GameData.currentSlot; 
				int oldPreviousSlot = GameData.previousSlot; 
				int oldSprite = GameData.currentSprite;
				GameData.previousSlot = GameData.currentSlot; 
				GameData.currentSlot = sprite; 
				GameData.currentSprite = sprite;
				LevelBuilder.processSprite(GameData.currentSlot);
				if (((EntryList)GameData.levelIndex.get(GameData.previousSlot)).count > 0)
					GameData.levelIndex.put(GameData.previousSlot, ((EntryList)GameData.levelIndex.get(GameData.previousSlot)).copy());
				((EntryList)GameData.levelIndex.get(GameData.previousSlot)).add( GameData.currentSlot );
				GameData.currentSlot = oldSlot; 
				GameData.previousSlot = oldPreviousSlot; 
				GameData.currentSprite = oldSprite; 
			}
			// reposition every active member of this group
			int oldSprite = GameData.currentSprite;
			sublist = ((EntryList)GameData.levelIndex.get(GameData.currentSlot));
			// begin and end bracket the walk, and members are reached only through
			// isActive.
			sublist.begin();
			for (int i = 0; i < sublist.count; i++) 
				if (sublist.isActive(i)) {
					GameData.currentSprite = sublist.valueAt(i);
					GameData.currentLevel = spriteManager.getSprite(GameData.currentSprite);
					// Each active member is moved to the view width in x. Its y is rolled
					// separately with bounds 86400 and 921600 plus getRollBlocks(0), and it gets
					// speed magnitude 864000.
					SpriteCommands.setSpritePosition(GameData.currentLevel, Randoms.getViewWidth(GameScreen.instance),
							Randoms.rollExpandedRange(0, 86400L, 921600L) + Randoms.getRollBlocks(0));
					SpriteCommands.setSpriteVelocity(GameData.currentLevel, MathUtil.offsetX(864000, 518400), 
							-MathUtil.offsetY(864000, 518400));
				}
			sublist.end();
			// currentSprite was moved to each member in turn, so it is put back after the walk.
			GameData.currentSprite = oldSprite;
		}
		GameData.currentSlot = savedId;
	}
	/**
	 * Guarded by counters[4]. It creates one sprite and does not re-arm kind 9.
	 */
	private final void spawnFallingFlyer(int id) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		if (GameData.counters[4] == 0) {
			int sprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[7], 27, 1, 217, 222,
					Randoms.getViewX(spriteManager),
					Randoms.getViewY(spriteManager), Integer.MAX_VALUE, null, false));
			int oldSlot = GameData.currentSlot;
			int oldPreviousSlot = GameData.previousSlot;
			int oldSprite = GameData.currentSprite;
			GameData.previousSlot = GameData.currentSlot;
			GameData.currentSlot = sprite;
			GameData.currentSprite = sprite;
			LevelBuilder.processSprite(GameData.currentSlot);
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// Sort key -1497600, the same value spawnRisingFlyer uses.
			SpriteCommands.setSpriteSortKey(spriteManager, GameData.currentLevel, -1497600);
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			// x is 576000 and y is minus the sprite's height, so its bottom edge starts at y 0.
			SpriteCommands.setSpritePosition(GameData.currentLevel, 576000,-Randoms.getSpriteHeight(spriteManager, 
					GameData.currentSlot));
			// Movement comes from the path in intArrays[2] with the value 230400. No velocity is
			// set here.
			SpriteCommands.setSpritePath(GameData.currentLevel, GameData.intArrays[2], 230400, 
					0, 0, true);
			GameData.currentSlot = oldSlot;
			GameData.previousSlot = oldPreviousSlot;
			GameData.currentSprite = oldSprite;
		}
		GameData.currentSlot = savedId;
	}
	/**
	 * Unlike the other spawn handlers it has no guard, so it builds a sprite on every firing, and
	 * it does not re-arm kind 10. The sprite starts at x 576000 with y equal to the view height
	 * and follows the path in intArrays[1] with the value 86400.
	 */
	private final void spawnRisingFlyer(int id) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		int sprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[5], 28, 1, 61, 61,
				Randoms.getViewX(spriteManager),
				Randoms.getViewY(spriteManager), Integer.MAX_VALUE, null, false));
		int oldSlot = GameData.currentSlot;
		int oldPreviousSlot = GameData.previousSlot;
		int oldSprite = GameData.currentSprite;
		GameData.previousSlot = GameData.currentSlot;
		GameData.currentSlot = sprite;
		GameData.currentSprite = sprite;
		LevelBuilder.processSprite(GameData.currentSlot);
		GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
		SpriteCommands.setSpriteSortKey(spriteManager, GameData.currentLevel, -1497600);
		GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
		SpriteCommands.setSpritePosition(GameData.currentLevel, 576000,
				Randoms.getViewHeight(GameScreen.instance));
		SpriteCommands.setSpritePath(GameData.currentLevel, GameData.intArrays[1], 
				86400, 0, 0, true);
		GameData.currentSlot = oldSlot;
		GameData.previousSlot = oldPreviousSlot;
		GameData.currentSprite = oldSprite;
		GameData.currentSlot = savedId;
	}
	/**
	 * Kind 11 is re-armed first and unconditionally. slotValues of id then flips between 0 and
	 * 2880 by adding 2880 modulo 5760. A result of 0 shows Resources.strings[2]; anything else shows
	 * Resources.strings[3].
	 */
	private final void blinkStartText(int id) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
		SpriteCommands.addTimer(11, GameData.currentSlot, GameData.currentLevel.serial, Units.roundDiv(1440000L));
		// For example, 0 becomes 2880 and shows strings[3]. The next firing turns 2880 back to 0
		// and shows strings[2].
		GameData.slotValues.put(GameData.currentSlot, new Integer((int)((((Integer)GameData.slotValues
				.get(GameData.currentSlot)).intValue() + 
				2880l)%5760l)));
		if ((((Integer)(GameData.slotValues.get(GameData
				.currentSlot))).intValue()) == 0l)
			spriteManager.getImage(GameData.currentSlot)
			.setText(0, Resources.strings[2]);
		else 
			spriteManager.getImage(GameData.currentSlot)
			.setText(0, Resources.strings[3]);
		GameData.currentSlot = savedId;
	}
	/**
	 * While counters[0] is 2880, adds 2880 to the score every raw 500 and writes roundDiv of
	 * GameLoop.score into text 1 of the slot's image. Once the guard fails, the chain ends.
	 */
	private final void addScorePoint(int id) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		if (GameData.counters[0] == 2880) {
			GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
			SpriteCommands.addTimer(12, GameData.currentSlot, GameData.currentLevel.serial, 
					1*500);
			SpriteCommands.setScore(GameLoop.score + 2880);
			spriteManager.getImage(GameData.currentSlot).setText(1,
					Integer.toString(Units.roundDiv(
							GameLoop.score)));
		}
		GameData.currentSlot = savedId;
	}
	/**
	 * Runs only when the animation of id is 10 and counters[0] is 2880. It never re-arms kind 13.
	 */
	private final void triggerSpawns(int id) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		if (Randoms.getSpriteAnimation(spriteManager, GameData.currentSlot) == 10) {
			if (GameData.counters[0] == 2880) {
				// the spawn count is rolled once, before the loop
				for (int j = 0, count = Units.roundDiv((long)Randoms.rollExpandedRange(0, 5760L, 11520L)
						+ Randoms.getRollBlocks(0)); j < count; j++) {
					// Each pass builds one sprite from shortTables[1] and makes it current with
					// the triggering sprite as previousSlot.
					int sprite = spriteManager.addSprite(Level.createGrid(GameData.shortTables[1], 29, 23, 32, 30,
							Randoms.getViewX(spriteManager),
							Randoms.getViewY(spriteManager), 
							Integer.MAX_VALUE, 
							null, false));
					int oldSlot = GameData.currentSlot;
					int oldPreviousSlot = GameData.previousSlot;
					int oldSprite = GameData.currentSprite;
					GameData.previousSlot = GameData.currentSlot;
					GameData.currentSlot = sprite;
					GameData.currentSprite = sprite;
					LevelBuilder.processSprite(GameData.currentSlot);
					GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
					SpriteCommands.setSpriteSortKey(spriteManager, GameData.currentLevel, -1526400);
					// Overwrites the shared counters[1]. A roll of 5760 picks animation 24, 8640
					// picks 25, and any other value picks none.
					GameData.counters[1] = Randoms
							.rollExpandedRange(0, 2880L, 8640L) + Randoms.getRollBlocks(0);
					if (GameData.counters[1] == 5760L) {
						GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
						SpriteCommands.playAnimation(spriteManager, GameData.currentLevel, 24);
					}
					else if (GameData.counters[1] == 8640L) {
						GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
						SpriteCommands.playAnimation(spriteManager, GameData.currentLevel, 25);
					}
					GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
					// x uses bounds running from the caller's x plus 28800 to the caller's x plus
					// its width minus the new sprite's width. y uses bounds 86400 and 480960 minus
					// the new sprite's height. getRollBlocks(0) is added to each.
					SpriteCommands.setSpritePosition(GameData.currentLevel, 
							Randoms.rollExpandedRange(0, Randoms
							.getSpriteX(spriteManager, GameData.previousSlot) + 28800L,
							(long)Randoms.getSpriteX(spriteManager, 
							GameData.previousSlot) 
							+ Randoms
							.getSpriteWidth(spriteManager, GameData.previousSlot) - Randoms
							.getSpriteWidth(spriteManager, GameData.currentSlot)) + Randoms.getRollBlocks(0),
							Randoms.rollExpandedRange(0, 86400L, 480960L
								- Randoms.getSpriteHeight(spriteManager, GameData.currentSlot)) + Randoms.getRollBlocks(0));
					SpriteCommands.setSpriteVelocity(GameData.currentLevel, MathUtil.offsetX(576000, 518400), 
							-MathUtil.offsetY(576000, 518400));
					// The context is restored at the end of each pass, so the next pass again
					// reads the triggering sprite through previousSlot.
					GameData.currentSlot = oldSlot;
					GameData.previousSlot = oldPreviousSlot;
					GameData.currentSprite = oldSprite;
				}
			}
		}
		GameData.currentSlot = savedId;
	}
	/**
	 * Same flip as blinkStartText, but with kind 14 and Resources.strings[10] shown at 0.
	 */
	private final void blinkGameOverText(int id) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		GameData.currentLevel = spriteManager.getSprite(GameData.currentSlot);
		SpriteCommands.addTimer(14, GameData.currentSlot, GameData.currentLevel.serial, 
				Units.roundDiv(1440000L));
		// For example, 2880 turns to 0 and shows strings[10], and 0 turns to 2880 and shows
		// strings[3].
		GameData.slotValues.put(GameData
				.currentSlot, new Integer((int)((((Integer)GameData.slotValues
						.get(GameData.currentSlot)).intValue() + 
						2880l)%5760l)));
		if ((((Integer)(GameData.slotValues.get(GameData
				.currentSlot))).intValue()) == 0l)
			spriteManager.getImage(GameData.currentSlot)
			.setText(0, Resources.strings[10]);
		else 
			spriteManager.getImage(GameData.currentSlot)
			.setText(0, Resources.strings[3]);
		GameData.currentSlot = savedId;
	}
	/**
	 * Requests the scene after GameScreen.instance.sceneMode, with no guard and no re-arm, so each
	 * kind 15 entry acts once.
	 */
	private final void requestNextScene(int id) {
		int savedId = GameData.currentSlot;
		GameData.currentSlot = id;
		GameScreen.instance.requestScene(GameScreen.instance.sceneMode + 1);
		GameData.currentSlot = savedId;
	}
	/**
	 * Keeps the Stack sorted from the largest time at index 0 to the smallest on top. An entry
	 * with the same kind, id and serial is removed first, so arming that timer again replaces the
	 * pending one instead of adding a second.
	 */
	public void insert(RegionEntry re) {
		int queueSize = queue.size();
		int i = 0;
		while (i < queueSize){
			RegionEntry current = (RegionEntry)queue.
			elementAt(i);
			if (current.kind == re.kind &&
					current.id == re.id &&
					current.serial == 
						re.serial) {
				queue.removeElementAt(i);
				// queueSize follows the removal, so the search below stays within the shrunken
				// stack.
				queueSize--;
			}
			i++;
		}
		int index = 0;
		// The new entry goes before the first element whose time is not larger. For times 500,
		// 300, 100 and a new 200, it lands at index 2, giving 500, 300, 200, 100 with 100 on top.
		while (index < queueSize){
			if (re.time >= 
				((RegionEntry)queue.
						elementAt(index)).time) {
				// When times are equal, the new entry sits below the older one, so the older one
				// pops first.
				queue.insertElementAt(re, index);
				return;
			}
			index++;
		}
		// Reached when every element has a larger time or the queue is empty. push puts the entry
		// on top as the next to fire.
		queue.push(re);
	}
	/**
	 * Removes the entries for slot id, whatever their kind or serial.
	 */
	public void removeById(int id) {
		int i = 0;
		while (i < queue.size()) {
			if (((RegionEntry)queue.
				elementAt(i)).id == id) {
				queue.removeElementAt(i);
				// Stepping back after a removal makes the next pass check the element that moved
				// into position i.
				i--;
			}
			i++;
		}
	}
	/**
	 * Drops every pending entry at once without running any handler.
	 */
	public void clear() {
		queue.removeAllElements();
	}
	/* 
	 * Get the next RegionEntry time in queue, or Long.MAX_VALUE when it is empty
	 */
	public long nextTime() {
		if (queue.size() == 0)
			return Long.MAX_VALUE;
		else return ((RegionEntry)queue.peek()).time;
	}
	/**
	 * Only insert adds entries, so the top is always the earliest one due.
	 */
	private Stack queue = new Stack();
	/**
	 * Set once by the two-argument getInstance.
	 */
	private static TimerQueue instance = null;
	/**
	 * Used to look up sprites and images by slot number.
	 */
	private SpriteManager spriteManager;
	private GameScreen gameScreen;
}
