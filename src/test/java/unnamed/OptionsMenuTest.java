/*
 * Drives the options menu through the running game. Each choice rebuilds scene 1, which
 * waitForNewMainMenu detects by comparing against the main menu object captured before the choice.
 * SOFT2 and then FIRE on the sound entry toggle the mode between 2 and 1, and the mode reaches
 * Platform. In the dialog SOFT1 goes back to the options menu, and SOFT2 clears the first
 * persistent value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The options menu switches the sound mode and opens the about dialog. */
public class OptionsMenuTest {

	/** Opens the options menu from the main menu and chooses the entry. */
	private static Object chooseInOptionsMenu(String label) throws Exception {
		Player.waitForScreen("mainMenu");
		// Captured before leaving, so a rebuilt menu shows up as a different object.
		Object mainMenu = Player.field("mainMenu");
		Player.choose(Resources.strings[38]);
		Player.tap(Player.FIRE);
		Player.waitForScreen("optionsMenu");
		Player.choose(label);
		return mainMenu;
	}

	private static void waitForNewMainMenu(final Object old) throws Exception {
		Player.waitFor("scene 1 again", new Player.Condition() {
			public boolean holds() {
				// An identity check: the field still holds the old object until scene 1 is made
				// again.
				return Player.field("mainMenu") != old;
			}
		});
		Player.waitForScreen("mainMenu");
	}

	@Test
	public void soundSwitchesAndIsStoredAndTheAboutDialogClosesOrClears() throws Exception {
		Player.start();
		// The game starts afresh in this class's own JVM, so the mode begins at 1.
		assertEquals(1, GameScreen.soundMode);
		Object mainMenu = chooseInOptionsMenu(Resources.strings[83]);
		Player.tap(Player.SOFT2);
		waitForNewMainMenu(mainMenu);
		assertEquals(2, GameScreen.soundMode);
		assertEquals(2, Platform.getSound());
		mainMenu = chooseInOptionsMenu(Resources.strings[83]);
		Player.tap(Player.FIRE);
		waitForNewMainMenu(mainMenu);
		assertEquals(1, GameScreen.soundMode);
		assertEquals(1, Platform.getSound());

		mainMenu = chooseInOptionsMenu(Resources.strings[82]);
		Player.tap(Player.SOFT2);
		Player.waitForScreen("dialogMenu");
		assertEquals(Resources.strings[82], Player.field("dialogText"));
		Player.tap(Player.SOFT1);
		Player.waitForScreen("optionsMenu");
		// Set to a nonzero value so the later 0 proves the dialog's SOFT2 cleared it.
		GameData.persistentValues[0] = 2880;
		Player.tap(Player.FIRE);
		Player.waitForScreen("dialogMenu");
		Player.tap(Player.SOFT2);
		waitForNewMainMenu(mainMenu);
		assertEquals(0, GameData.persistentValues[0]);
	}
}
