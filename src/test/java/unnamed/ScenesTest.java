package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** From the start a player reaches every scene, each built from its layout and drawn. */
public class ScenesTest {

	private static GameScreen game;

	/** Waits for the scene to be built: the loading bar full (setRefreshCount counted every refresh). */
	private static void reached(int scene) throws Exception {
		Player.waitForScene(scene);
		game = GameScreen.getInstance();
		assertEquals(100, Player.field(SceneScreen.class, game.sceneScreen, "value"));
	}

	/** Waits for the view point to show the colour at the middle of the image. */
	private static void shows(String image, int x, int y) throws Exception {
		Image img = Image.createImage(image);
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, img.getWidth() / 2, img.getHeight() / 2, 1, 1);
		Player.waitFor(image + " at " + x + "," + y, () -> Player.pixel(x, y) == (rgb[0] & 0xFFFFFF));
	}

	/** The text in the slot of the first sprite of the type. getSprite is not for two threads. */
	private static String text(int type, int slot) {
		synchronized (game.lock) {
			for (int id = 1; id < 100; id++) { // slot 0 holds the background
				if (game.world.getSprite(id) != null && game.world.getSprite(id).containsType((short) type)) {
					return ((String[]) Player.field(Picture.class, game.world.getImage(id), "texts"))[slot];
				}
			}
			return null;
		}
	}

	@Test
	public void fromTheStartAPlayerReachesEveryScene() throws Exception {
		Player.launch();
		reached(0);
		shows("/images/39.png", 160, 100); // the splash, centred; scene 0 keeps no background

		reached(1); // by itself: the splash's kind-15 timer
		assertTrue(game.world.getBackground() instanceof TileMap);
		shows("/images/51.png", 5, 185);
		assertEquals(Resources.strings[1], text(7, 0));

		GameData.persistentValues[0] = 5 * 2880;
		Player.press(Player.FIRE); // the main menu's Start
		reached(2);
		assertTrue(game.world.getBackground() instanceof TileMap);
		assertEquals("5", text(36, 1)); // layout sprite 10 shows the best score

		// Fire on list 9 starts the round; without fire the player falls, and the round ends.
		Player.press(Player.FIRE);
		Player.waitFor("the game-over sprite", () -> SpriteManager.groups[37].size > 0);
		Thread.sleep(300);
		if (game.getCurrentScreen() instanceof HighscoreScreen) Player.tap(Player.SOFT1);
		SceneScreen before = game.sceneScreen;
		Player.press(Player.FIRE); // list 37: the same scene again
		Player.waitFor("scene 2 again", () -> game.sceneScreen != before);
		reached(2);
		assertEquals(1, SpriteManager.groups[9].size);

		// The heart a gate or an arrow hit sends off (ChartScheduler) is on list 39: fire on it.
		synchronized (game.lock) {
			LevelBuilder.createAnimatableSprite(23, 1000000, 600000, Integer.MAX_VALUE, false, 1, true);
		}
		Player.press(Player.FIRE);
		reached(3);
		assertTrue(game.world.getBackground() instanceof TileMap);
		shows("/images/53.png", 5, 185);

		Player.press(Player.FIRE); // list 7: scene 4, which returns to scene 1
		reached(1);
	}
}
