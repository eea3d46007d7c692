package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu switches the sound mode and opens the about dialog. */
public class PauseMenuTest {

	/** Opens the pause menu from the main menu and chooses the entry. */
	private static Object choose(String label) throws Exception {
		Player.waitForScreen("optionsMenu");
		Object menu = Player.field("optionsMenu");
		Player.choose(Resources.strings[38]);
		Player.tap(Player.FIRE);
		Player.waitForScreen("pauseMenu");
		Player.choose(label);
		return menu;
	}

	private static void waitForNewMainMenu(final Object old) throws Exception {
		Player.waitFor("scene 1 again", new Player.Condition() {
			public boolean holds() {
				return Player.field("optionsMenu") != old;
			}
		});
		Player.waitForScreen("optionsMenu");
	}

	@Test
	public void soundSwitchesAndIsStoredAndTheAboutDialogClosesOrClears() throws Exception {
		Player.start();
		assertEquals(1, GameScreen.soundMode);
		Object menu = choose(Resources.strings[83]);
		Player.tap(Player.SOFT2);
		waitForNewMainMenu(menu);
		assertEquals(2, GameScreen.soundMode);
		assertEquals(2, Platform.getSound());
		menu = choose(Resources.strings[83]);
		Player.tap(Player.FIRE);
		waitForNewMainMenu(menu);
		assertEquals(1, GameScreen.soundMode);
		assertEquals(1, Platform.getSound());

		menu = choose(Resources.strings[82]);
		Player.tap(Player.SOFT2);
		Player.waitForScreen("dialogMenu");
		assertEquals(Resources.strings[82], Player.field("dialogText"));
		Player.tap(Player.SOFT1);
		Player.waitForScreen("pauseMenu");
		GameData.persistentValues[0] = 2880;
		Player.tap(Player.FIRE);
		Player.waitForScreen("dialogMenu");
		Player.tap(Player.SOFT2);
		waitForNewMainMenu(menu);
		assertEquals(0, GameData.persistentValues[0]);
	}
}
