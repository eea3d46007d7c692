package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/**
 * The rules scene changes rest on: which request wins, the edges and repeats of a held key,
 * and how a layout becomes sprites. Each test holds the loop's lock while it works on the game.
 */
public class SceneRulesTest {

	private static int requested() {
		return ((Integer) Player.field("requestedScene")).intValue();
	}

	/** A second CooldownManager (only one may be published) fed by keys of its own. */
	private static CooldownManager manager(GameLoop keys) {
		CooldownManager published = CooldownManager.instance;
		CooldownManager.instance = null;
		try {
			return new CooldownManager(keys, GameScreen.getInstance().world);
		} finally {
			CooldownManager.instance = published;
		}
	}

	private static GameLoop keys() {
		return new GameLoop(null) {
			public void paint(OrientedGraphics g) {
			}

			protected void tick() {
			}

			public void resume() {
			}

			public void pause() {
			}

			protected void onStart() {
			}
		};
	}

	@Test
	public void aPendingRequestIsReplacedOnlyByScene1AndTakenOnce() throws Exception {
		GameScreen game = Player.start();
		SceneScreen before = game.sceneScreen;
		synchronized (game.lock) {
			game.requestScene(3);
			game.requestScene(2);
			assertEquals(3, requested());
			game.requestScene(1);
			game.requestScene(2);
			assertEquals(1, requested());
		}
		Player.waitFor("scene 1 again", () -> game.sceneScreen != before);
		Player.start();
		SceneScreen after = game.sceneScreen;
		Thread.sleep(300);
		assertSame(after, game.sceneScreen);
		assertEquals(-1, requested());
	}

	@Test
	public void fireActsOnItsPressAndReleaseEdgesOnly() throws Exception {
		GameScreen game = Player.start();
		synchronized (game.lock) {
			GameLoop keys = keys();
			CooldownManager manager = manager(keys);
			Level player = game.world.getSprite(LevelBuilder.createAnimatableSprite(8, 0, 0, 0, false, 0, false));
			GameData.counters[0] = 2880; // a round is on
			try {
				keys.addFlags(GameCanvas.FIRE_PRESSED); // list 7 (scene 1's title) asks for the next scene, list 8 climbs
				manager.onTick(20);
				assertEquals(2, requested());
				assertEquals(-MathUtil.offsetY(2880000, 259200), player.bounds.getAccelY());
				setRequested(game, -1);
				manager.onTick(20); // held: no new press
				assertEquals(-1, requested());
				keys.clearFlags(); // released: list 8 falls
				manager.onTick(20);
				assertEquals(-MathUtil.offsetY(1440000, 777600), player.bounds.getAccelY());
				assertEquals(-1, requested());
				keys.addFlags(GameCanvas.FIRE_PRESSED);
				manager.onTick(20);
				assertEquals(2, requested());
			} finally {
				GameData.counters[0] = 0;
				setRequested(game, -1);
				SpriteCommands.scheduleRemoval(game.world, game.world.indexOf(player), true);
			}
		}
	}

	private static void setRequested(GameScreen game, int scene) throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("requestedScene");
		f.setAccessible(true);
		f.setInt(game, scene);
	}

	/** Repeats are due while blockedMask has the key's bit clear. */
	private static boolean repeats(CooldownManager manager) {
		return (((Integer) Player.field(CooldownManager.class, manager, "blockedMask")).intValue() & GameCanvas.UP_PRESSED) == 0;
	}

	@Test
	public void aHeldKeyRepeatsEveryHundredMillisecondsOnAFixedGrid() throws Exception {
		GameScreen game = Player.start();
		synchronized (game.lock) {
			GameLoop keys = keys();
			CooldownManager manager = manager(keys);
			manager.resetAll();
			keys.addFlags(GameCanvas.UP_PRESSED);
			manager.onTick(0); // held from 0
			assertFalse(repeats(manager));
			manager.onTick(100);
			assertTrue(repeats(manager));
			manager.onTick(50);
			assertFalse(repeats(manager));
			manager.onTick(80); // 230: the repeat of 200, late
			assertTrue(repeats(manager));
			manager.onTick(70); // 300: on the grid, not 100 after 230
			assertTrue(repeats(manager));
			keys.clearFlags(); // a release starts the count again at the next press
			manager.onTick(10);
			keys.addFlags(GameCanvas.UP_PRESSED);
			manager.onTick(10); // held from 320
			manager.onTick(90);
			assertFalse(repeats(manager));
			manager.onTick(10);
			assertTrue(repeats(manager));
		}
	}

	@Test
	public void aLayoutGivesOneSpritePerRecordAndStopsAtAnUnknownKind() throws Exception {
		GameScreen game = Player.start();
		synchronized (game.lock) {
			int[] ids = LevelBuilder.parseSpriteCollection(new short[] { 3,
					2, 31, 10, 20, 5, 1, 1, // canvas: type, x, y, z, adjusted, front
					3, 30, 40, 50, 6, 0, 4, 1, // animatable: type, x, y, z, adjusted, animation, front
					0, 6, 0 }); // controller: type, adjusted
			assertEquals(3, ids.length);
			Level canvas = game.world.getSprite(ids[0]);
			assertTrue(canvas.containsType((short) 31));
			assertTrue(canvas.bounds.isAdjusted());
			assertEquals(5 * 2880, canvas.bounds.getSortKey());
			assertEquals(Resources.strings[1], ((String[]) Player.field(Picture.class, canvas.picture, "texts"))[0]);
			Level animatable = game.world.getSprite(ids[1]);
			assertTrue(animatable.containsType((short) 30));
			assertFalse(animatable.bounds.isAdjusted());
			assertEquals(40 * 2880, animatable.bounds.getX());
			assertEquals(50 * 2880, animatable.bounds.getY());
			assertEquals(4, animatable.sprite.getAnimationIndex());
			assertNull(animatable.picture);
			Level controller = game.world.getSprite(ids[2]);
			assertTrue(controller.containsType((short) 6));
			assertNull(controller.bounds);

			assertEquals(0, LevelBuilder.parseSpriteCollection(new short[] { 1, 0 }).length);
			int controllers = SpriteManager.groups[6].count;
			try {
				LevelBuilder.parseSpriteCollection(new short[] { 2, 0, 6, 0, 1, 6, 0 });
				fail();
			} catch (RuntimeException e) {
				assertEquals("Error: Invalid sprite collection definition", e.getMessage());
			}
			assertEquals(controllers + 1, SpriteManager.groups[6].count); // made before the bad record
		}
	}
}
