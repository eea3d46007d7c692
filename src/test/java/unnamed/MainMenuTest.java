package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** In scene 1 the main menu moves its selection with up and down and fires the chosen entry. */
public class MainMenuTest {

	private static void waitForSelection(final String label) throws Exception {
		Player.waitFor(label, new Player.Condition() {
			public boolean holds() {
				return label.equals(Player.selected());
			}
		});
	}

	@Test
	public void upAndDownMoveTheSelectionAndTheEntriesOpenTheirScreens() throws Exception {
		Player.start();
		Player.waitForScreen("mainMenu");
		assertEquals(Resources.strings[37], Player.selected());
		// up from the first entry wraps to the last, down from the last back to the first
		Player.tap(Player.UP);
		waitForSelection(Resources.strings[40]);
		Player.tap(Player.DOWN);
		waitForSelection(Resources.strings[37]);

		Player.choose(Resources.strings[38]);
		Player.tap(Player.FIRE);
		Player.waitForScreen("optionsMenu");
		Player.tap(Player.SOFT1);
		Player.waitForScreen("mainMenu");

		Player.choose(Resources.strings[30]);
		Player.tap(Player.SOFT2);
		Player.waitForScreen("highscoreScreen");
		Player.tap(Player.SOFT1);
		Player.waitForScreen("mainMenu");

		Player.choose(Resources.strings[37]);
		Player.tap(Player.SOFT2);
		Player.waitForScene(2);
	}
}
