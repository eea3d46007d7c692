package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import platforms.J2ME.Airplanes;

/** J1: the host starts the MIDlet, the game loads and runs; Quit ends it. */
public class StartTest {

	@Test
	public void startsIntoTheMainMenuAndQuitsFromTheHelpDialog() throws Exception {
		final GameScreen game = Player.start();
		assertNotNull(Resources.strings[80]);
		assertNotNull(GameData.levelData[3]);
		assertNotNull(BitmapFont.presets[5]);
		assertNotNull(CooldownManager.getInstance());
		assertNotNull(ChartScheduler.getInstance());
		assertNotNull(TileManager.getInstance());
		assertEquals(0, GameScreen.offsetX);
		assertEquals(24, GameScreen.offsetY);
		assertNotNull(Player.field(GameLoop.class, game, "thread"));

		// the help key of the main menu opens the help dialog, whose second soft key quits
		Player.press(Player.SOFT1);
		assertEquals(Resources.strings[35], Player.field("dialogText"));
		Player.press(Player.SOFT2);
		Player.waitFor("the loop to end", new Player.Condition() {
			public boolean holds() {
				return Player.field(GameLoop.class, game, "thread") == null;
			}
		});
		assertNotNull(RecordStorage.read(GameData.PERSISTENT_RMS_NAME));
		assertTrue(Airplanes.instance != null);
	}
}
