/*
 * Reaches scene 2 once for the whole class, then checks each rule by calling the systems' onTick
 * methods by hand with chosen times. It reads the score, the groups, the removals and the sprite
 * table. Positions are given in blocks times 2880, and score counts 2880 per shown point, so 28800
 * is the +10 of a gate or a hit. plane, remove and fireTimer build, drop and arm what a test
 * needs. Every test shares the game and its statics, so the tests put back the score, counters and
 * view settings they change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a round rests on, in scene 2 before the round starts: TimerQueue, ChartScheduler,
 * TileManager and SpriteManager. Each test works under the loop's lock, so no frame runs
 * between its steps.
 */
public class WorldRulesTest {
	/**
	 * Set once before all tests and shared by each of them.
	 */
	private static GameScreen game;

	/**
	 * FIRE on the main menu leads to scene 2, and the wait returns only once that scene is built.
	 */
	@BeforeClass
	public static void toSceneTwo() throws Exception {
		game = Player.start();
		Player.tap(Player.FIRE);
		Player.waitForScene(2);
	}

	/**
	 * Takes block coordinates: plane(300, 100) adds a sprite at 864000, 288000 and returns the id
	 * that addSprite gives it.
	 */
	private static int plane(int x, int y) {
		return game.world.addSprite(Level.createGrid(GameData.shortTables[9], 15, 21, 80, 48, x * 2880, y * 2880,
				Integer.MAX_VALUE, null, false));
	}

	private static void remove(int... ids) {
		for (int i = 0; i < ids.length; i++) {
			game.world.scheduleRemoval(ids[i]);
		}
		// All ids are scheduled first and then dropped in one flush.
		game.world.flushRemovals();
	}

	/** Fires the controller's timer of this kind now, as a round arms it. */
	private static void fireTimer(int kind) {
		int controller = SpriteManager.groups[6].values[0];
		// A time of 0 with the controller's current serial makes the entry due at once, so the
		// onTick(0) that follows fires it.
		TimerQueue.getInstance().insert(new RegionEntry(kind, controller, game.world.getSprite(controller).serial, 0));
		TimerQueue.getInstance().onTick(0);
		// Drops whatever the firing queued, so later ticks in the test do not see it.
		game.pendingEntries.removeAllElements();
	}

	@Test
	public void timersFireInTimeOrderOnceEachAndOnlyWhileTheirSpriteAndGuardHold() {
		synchronized (game.lock) {
			TimerQueue q = TimerQueue.getInstance();
			q.clear();
			game.pendingEntries.removeAllElements();
			q.insert(new RegionEntry(0, 30000, 1, 30)); // no sprite has id 30000: dropped when due
			q.insert(new RegionEntry(0, 30000, 2, 10));
			q.insert(new RegionEntry(0, 30000, 3, 20));
			// nextTime gives the time until the earliest entry, here the one at 10.
			assertEquals(10, q.nextTime());
			q.onTick(10);
			assertEquals(10, q.nextTime());
			// Tick times add up: 10 then 15 reach 25, which fires the entry at 20 and leaves 30 -
			// 25 = 5.
			q.onTick(15);
			assertEquals(5, q.nextTime());
			q.clear();
			q.insert(new RegionEntry(1, 30000, 1, 50));
			q.insert(new RegionEntry(1, 30000, 1, 20)); // the same timer armed again moves
			q.insert(new RegionEntry(1, 30000, 2, 40));
			q.onTick(20);
			// The 20 entry fired; the next one is 40, 20 away. If the entry at 50 had been kept
			// beside the moved one, the next tick would leave it 10 away rather than an empty
			// queue.
			assertEquals(20, q.nextTime());
			q.onTick(20);
			assertEquals(Long.MAX_VALUE, q.nextTime());

			// kind 12 on the score text: a point each 500 ms while counters[0] is 2880
			int id = SpriteManager.groups[16].values[0];
			Level text = game.world.getSprite(id);
			GameLoop.setScore(0);
			GameData.counters[0] = 2880;
			q.insert(new RegionEntry(12, id, text.serial + 1, 0)); // another sprite's serial
			q.onTick(0);
			// The serial does not match, so the entry fires no action.
			assertEquals(0, GameLoop.score);
			GameData.counters[0] = 0;
			q.insert(new RegionEntry(12, id, text.serial, 0));
			q.onTick(0);
			assertEquals(0, GameLoop.score);
			// With counters[0] at 0 the guard fails: no point and no re-arm.
			assertEquals(0, game.pendingEntries.size());
			GameData.counters[0] = 2880;
			q.insert(new RegionEntry(12, id, text.serial, 0));
			q.onTick(0);
			assertEquals(2880, GameLoop.score);
			assertEquals("1", ((String[]) Player.field(Picture.class, text.picture, "texts"))[1]);
			RegionEntry again = (RegionEntry) game.pendingEntries.elementAt(0);
			// The guard holds: one point (2880, shown as "1"), and the same timer is queued again
			// 500 later in pendingEntries, not in the queue itself.
			assertEquals("12 " + id + " " + text.serial + " 500", again.kind + " " + again.id + " " + again.serial + " " + again.time);
			GameData.counters[0] = 0;
			GameLoop.setScore(0);
			game.pendingEntries.removeAllElements();
		}
	}

	@Test
	public void aPairActsOnceWhenContactStartsOrEndsAndARemovedSpriteTakesItsPairsAlong() {
		synchronized (game.lock) {
			ChartScheduler pairs = ChartScheduler.getInstance();
			TimerQueue.getInstance().clear();
			fireTimer(6); // a gate
			ObjectGroup zones = SpriteManager.groups[38];
			// The newest zone is the last in group 38, and the first entry of its spriteIndex list
			// is its gate.
			int zone = zones.values[zones.size - 1];
			int gate = ((EntryList) GameData.spriteIndex.get(zone)).valueAt(0);
			SpriteCommands.setSpritePosition(game.world.getSprite(zone), 400 * 2880, 200 * 2880);
			Bounds player = RoundTest.player().bounds;
			int score = GameLoop.score;
			int hearts = SpriteManager.groups[39].count;

			player.setPosition(150 * 2880, 200 * 2880);
			// The first tick outside sets the pair's state before the player moves in.
			pairs.onTick(0);
			player.setPosition(380 * 2880, 200 * 2880); // into the zone
			pairs.onTick(0);
			pairs.onTick(0);
			// Entering and staying in the zone scores nothing.
			assertEquals(score, GameLoop.score);
			player.setPosition(150 * 2880, 200 * 2880); // through it: +10 and a heart, once
			pairs.onTick(0);
			pairs.onTick(0);
			// The second tick after leaving adds nothing, so the exit acts once.
			assertEquals(score + 28800, GameLoop.score);
			assertEquals(hearts + 1, SpriteManager.groups[39].count);

			player.setPosition(380 * 2880, 200 * 2880);
			pairs.onTick(0);
			pairs.onTick(0);
			game.world.scheduleRemoval(zone); // gone while the player is in it
			game.world.flushRemovals();
			// The id just freed is handed out again at once.
			assertEquals(zone, LevelBuilder.createCanvasSprite(38, 600 * 2880, 200 * 2880, Integer.MAX_VALUE, false, true));
			((EntryList) GameData.spriteIndex.get(zone)).add(gate);
			pairs.onTick(0); // the new zone in its id never touched the player
			// No exit fired, so removing the zone also dropped its pair's state.
			assertEquals(score + 28800, GameLoop.score);
			GameLoop.setScore(0);
		}
	}

	@Test
	public void aPickupOfTheKindFiveTimerFallsAndTheArrowItGivesTheFlyerScoresOnAPlane() {
		synchronized (game.lock) {
			SpriteManager world = game.world;
			ChartScheduler pairs = ChartScheduler.getInstance();
			TimerQueue.getInstance().clear();
			fireTimer(5);
			ObjectGroup pickups = SpriteManager.groups[19];
			// Kind 5 puts a pickup at the end of group 19.
			int pickup = pickups.values[pickups.size - 1];
			Bounds b = world.getSprite(pickup).bounds;
			assertTrue(b.getY() < 0); // just above the view
			int y = b.getY();
			b.onTick(1000);
			// One tick of 1000 moves it down 480000 units, about 167 blocks.
			assertEquals(y + 480000, b.getY()); // it falls

			Bounds player = RoundTest.player().bounds;
			// Group 20 may not exist before the first arrow.
			int arrows = SpriteManager.groups[20] == null ? 0 : SpriteManager.groups[20].count;
			b.setPosition(player.getX(), player.getY());
			pairs.onTick(0);
			assertEquals(arrows + 1, SpriteManager.groups[20].count); // touched: an arrow flies right
			// The touch only schedules the pickup's removal; nothing is flushed yet.
			assertTrue(SpriteManager.removals.contains(pickup));
			int arrow = SpriteManager.groups[20].values[SpriteManager.groups[20].size - 1];
			Bounds a = world.getSprite(arrow).bounds;
			assertTrue(a.getVelocityX() > 0);
			// The plane is placed at the arrow's position rounded down to whole blocks, so the two
			// overlap.
			int target = plane(a.getX() / 2880, a.getY() / 2880);
			int score = GameLoop.score;
			pairs.onTick(0);
			assertEquals(score + 28800, GameLoop.score); // the hit scores 10
			assertTrue(SpriteManager.removals.contains(target) && SpriteManager.removals.contains(arrow));

			fireTimer(5);
			pickup = pickups.values[pickups.size - 1];
			TileManager edges = TileManager.getInstance();
			edges.flushPending();
			// flushPending takes the new pickup in before the first edge tick.
			edges.onTick(0);
			// A tick of 4000 carries it well past the bottom of the view.
			world.getSprite(pickup).bounds.onTick(4000); // one that no flyer meets falls on
			edges.onTick(0);
			assertTrue(SpriteManager.removals.contains(pickup)); // and leaves at the bottom
			world.flushRemovals();
			GameLoop.setScore(0);
		}
	}

	@Test
	public void aDirtyPairGivesEveryCheckOfATickTheSameStep() throws Exception {
		synchronized (game.lock) {
			// computeState is private and static, so it is invoked by reflection with a null
			// target.
			java.lang.reflect.Method compute = ChartScheduler.class.getDeclaredMethod("computeState", SpriteManager.class,
					int.class, int.class, boolean.class, boolean.class);
			compute.setAccessible(true);
			int first = plane(300, 100), second = plane(500, 300);
			((CellIndex) Player.field(ChartScheduler.class, null, "states")).put((second << 1) + (first << 17),
					ChartScheduler.STATE_ENTERED); // they met last tick
			game.world.getSprite(first).dirty = true;
			for (int check = 0; check < 2; check++) {
				// The boxes are far apart and the stored state is ENTERED, so each check of the
				// same tick must read EXITED; the first call must not change what the second sees.
				assertEquals(ChartScheduler.STATE_EXITED, compute.invoke(null, game.world, first, second, false, false));
			}
			remove(first, second);
		}
	}

	@Test
	public void aHomingZoneSteersItsEntriesAtThePlaneInItAndLeavesOneOnItsMarkStill() {
		synchronized (game.lock) {
			SpriteManager world = game.world;
			int target = plane(500, 300);
			Bounds p = world.getSprite(target).bounds;
			// The kind-21 zone is placed at the target plane's position.
			int zone = LevelBuilder.createCanvasSprite(21, p.getX(), p.getY(), Integer.MAX_VALUE, false, true);
			int[] movers = { plane(600, 100), plane(600, 100) };
			Bounds near = world.getSprite(movers[0]).bounds, far = world.getSprite(movers[1]).bounds;
			// The right edge of near touches the target's left edge, and its bottom lies on the
			// target's middle.
			near.setPosition(p.getX() - near.getWidth(), p.getY() + p.getHeight() / 2 - near.getHeight());
			// far is offset 100 blocks left and 100 up from near, equal in both axes.
			far.setPosition(near.getX() - 100 * 2880, near.getY() - 100 * 2880);
			for (int i = 0; i < 2; i++) {
				SpriteManager.groups[2].removeValue(movers[i]); // entries, not planes of the zone's pairs
				((EntryList) GameData.spriteIndex.get(zone)).add(movers[i]);
			}
			// One pair tick steers each entry of the zone.
			ChartScheduler.getInstance().onTick(0);
			assertEquals(0, near.getVelocityX());
			// near is already on its mark, so it gets no velocity.
			assertEquals(0, near.getVelocityY());
			// Equal offsets give equal positive x and y velocities.
			assertTrue(far.getVelocityX() > 0 && far.getVelocityX() == far.getVelocityY());
			remove(target, zone, movers[0], movers[1]);
		}
	}

	@Test
	public void aFocusNearTheWorldsEdgeKeepsTheViewInsideWhenClamped() {
		synchronized (game.lock) {
			// These statics are changed below and restored in finally.
			int width = game.worldWidth, margin = SpriteManager.marginX, extent = SpriteManager.extentX;
			// The plane sits at block 1590, just inside the 1600-block world set below.
			int focus = plane(1590, 100);
			try {
				game.worldWidth = 2 * 2304000; // 1600 blocks
				SpriteManager.marginX = 100 * 2880;
				SpriteManager.extentX = 500 * 2880;
				game.world.setFocus(game.world.getSprite(focus), true);
				// Clamped, the view x stops at 2304000, half of worldWidth, instead of following
				// the focus.
				assertEquals(2304000, SpriteManager.getViewX());
				game.world.setFocus(game.world.getSprite(focus), false);
				// Unclamped, the view follows the focus past that bound.
				assertTrue(SpriteManager.getViewX() > 2304000);
			} finally {
				game.world.setFocus(null, false);
				game.worldWidth = width;
				SpriteManager.marginX = margin;
				SpriteManager.extentX = extent;
				remove(focus);
			}
		}
	}

	@Test
	public void anEdgeActsOnceWhenFirstCrossedAndAScheduledSpriteStartsFromWhereItIs() {
		synchronized (game.lock) {
			TileManager edges = TileManager.getInstance();
			int scheduled = plane(800, 100); // wholly right of the world, as planes come
			// Scheduling it is what keeps the first edge tick from removing it.
			LevelBuilder.processSprite(scheduled);
			int stray = plane(800, 300);
			edges.flushPending();
			// flushPending brings both new sprites in before the tick.
			edges.onTick(0);
			assertFalse(SpriteManager.removals.contains(scheduled));
			assertTrue(SpriteManager.removals.contains(stray)); // never scheduled: all its bits are new
			Bounds b = game.world.getSprite(scheduled).bounds;
			b.setPosition(-40 * 2880, 100 * 2880); // across the left edge
			edges.onTick(0);
			// A sprite only partly across the left edge is kept.
			assertFalse(SpriteManager.removals.contains(scheduled));
			b.setPosition(-81 * 2880, 100 * 2880); // wholly left
			edges.onTick(0);
			// Once it is wholly past the edge, the edge acts.
			assertTrue(SpriteManager.removals.contains(scheduled));
			SpriteManager.removals.removeValue(scheduled);
			edges.onTick(0);
			// The same crossing does not act a second time.
			assertFalse(SpriteManager.removals.contains(scheduled));
			remove(scheduled);
		}
	}

	@Test
	public void removalFreesTheIdWithItsGroupsTimersAndZonesAndTheDrawListStaysSorted() {
		synchronized (game.lock) {
			SpriteManager world = game.world;
			TimerQueue q = TimerQueue.getInstance();
			q.clear();
			// The sprite is built from shortTables[7] into group 27.
			int flyer = world.addSprite(Level.createGrid(GameData.shortTables[7], 27, 1, 217, 222, 300 * 2880,
					300 * 2880, Integer.MAX_VALUE, null, false));
			int other = plane(300, 100);
			assertTrue(SpriteManager.groups[27].contains(flyer));
			assertTrue(SpriteManager.groups[2].contains(other) && SpriteManager.groups[0].contains(other));
			// Links both sprites, to show later that reused ids do not revive the links.
			EntryList links = new EntryList(world);
			links.add(flyer);
			links.add(other);
			// A timer for flyer, which removal must take along.
			q.insert(new RegionEntry(12, flyer, world.getSprite(flyer).serial, 100));
			// Runs every TimedEventHandler listener once so that flyer is recorded in nearSince.
			for (int i = 0; i < game.listeners.size(); i++) {
				if (game.listeners.elementAt(i) instanceof TimedEventHandler) {
					((TimedEventHandler) game.listeners.elementAt(i)).onTick(0);
				}
			}
			assertTrue(TimedEventHandler.nearSince.containsKey(flyer)); // in list 27's zone

			world.scheduleRemoval(flyer);
			world.scheduleRemoval(other);
			world.flushRemovals();
			assertNull(world.getSprite(flyer));
			assertNull(world.getSprite(other)); // looked up while free
			assertFalse(SpriteManager.groups[27].contains(flyer));
			assertFalse(SpriteManager.groups[2].contains(other) || SpriteManager.groups[0].contains(other));
			// The queue is empty: flyer's timer went with it.
			assertEquals(Long.MAX_VALUE, q.nextTime());
			assertFalse(TimedEventHandler.nearSince.containsKey(flyer));
			int[] again = { plane(300, 100), plane(300, 200), plane(300, 300) };
			// Freed ids come back last-freed first: other, then flyer.
			assertEquals(other, again[0]); // the last freed id first, found again at once
			assertEquals(300 * 2880, world.getSprite(other).bounds.getX());
			assertEquals(flyer, again[1]);
			links.begin();
			assertEquals(0, links.count); // their ids live again, but not as the sprites linked
			links.end();

			// Sort keys of 100, -100 and 100 force a reorder and a tie.
			SpriteCommands.setSpriteSortKey(world, world.getSprite(again[0]), 100);
			SpriteCommands.setSpriteSortKey(world, world.getSprite(again[1]), -100);
			SpriteCommands.setSpriteSortKey(world, world.getSprite(again[2]), 100);
			for (int i = 1; i < world.sprites.size(); i++) {
				assertTrue(((Level) world.sprites.elementAt(i - 1)).bounds.getSortKey() <= ((Level) world.sprites
						.elementAt(i)).bounds.getSortKey());
			}
			// With equal keys, the sprite whose key was set first stays ahead.
			assertTrue(world.sprites.indexOf(world.getSprite(again[0])) < world.sprites.indexOf(world.getSprite(again[2])));
			remove(again);
		}
	}
}
