package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** In a playable scene a soft key opens the bottom bar over the paused game. */
public class InGameMenuTest {

	@Test
	public void theBottomBarResumesLoadsHelpsAndRestarts() throws Exception {
		final GameScreen game = Player.start();
		Player.waitForScreen("mainMenu");
		Player.tap(Player.SOFT2);
		Player.waitForScene(2);

		// open: game time stands still and black bands cover the top and bottom of the view
		Player.tap(Player.SOFT1);
		Player.waitForScreen("bottomBar");
		final int time = game.gameTime;
		Thread.sleep(300);
		assertEquals(time, game.gameTime);
		Player.waitFor("the bands", new Player.Condition() {
			public boolean holds() {
				return (Player.pixel(5, 2) | Player.pixel(5, 35) | Player.pixel(5, 157) | Player.pixel(5, 189)) == 0;
			}
		});
		Player.tap(Player.FIRE);
		Player.waitFor("play to go on", new Player.Condition() {
			public boolean holds() {
				return game.getCurrentScreen() == Player.field("sceneOverlay") && game.gameTime != time;
			}
		});

		// Load brings back what the change to scene 2 saved
		GameLoop.setScore(5000);
		GameData.counters[3] = 7;
		final Object overlay = Player.field("sceneOverlay");
		Player.tap(Player.SOFT2);
		Player.waitForScreen("bottomBar");
		Player.choose(Resources.strings[44]);
		Player.tap(Player.FIRE);
		Player.waitFor("scene 2 to load again", new Player.Condition() {
			public boolean holds() {
				return Player.field("sceneOverlay") != overlay;
			}
		});
		Player.waitForScene(2);
		assertEquals(0, GameLoop.score);
		assertEquals(0, GameData.counters[3]);

		// Help, and its Cancel back to the game
		Player.tap(Player.SOFT1);
		Player.waitForScreen("bottomBar");
		Player.choose(Resources.strings[57]);
		Player.tap(Player.FIRE);
		Player.waitForScreen("dialogMenu");
		assertEquals(Resources.strings[35], Player.field("dialogText"));
		Player.tap(Player.SOFT1);
		Player.waitForScreen("sceneOverlay");

		Player.tap(Player.SOFT1);
		Player.waitForScreen("bottomBar");
		Player.choose(Resources.strings[45]);
		Player.tap(Player.FIRE);
		Player.waitForScene(1);
		Player.waitForScreen("mainMenu");
	}
}
