/*
 * Opens Story with SOFT2 and Instructions with FIRE from the main menu and checks the text of each
 * screen. SOFT1 then returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Story and Instructions show their lines wrapped with the bitmap font; a soft key closes them. */
public class StoryTest {

	private static int lines(String screen) {
		String text = (String) Player.field(TextScreen.class, Player.field(screen), "text");
		// Counts wrapped lines as the wrapped height in font preset 0 over its line height. The
		// division is integer, so any part line is dropped.
		return BitmapFont.presets[0].getWrappedHeight(text, 320, 320) / BitmapFont.presets[0].getLineHeight();
	}

	@Test
	public void storyAndInstructionsShowTheirLinesAndCloseOnASoftKey() throws Exception {
		Player.start();
		Player.waitForScreen("mainMenu");
		Player.choose(Resources.strings[39]);
		Player.tap(Player.SOFT2);
		Player.waitForScreen("storyScreen");
		assertEquals(7, lines("storyScreen"));
		Player.tap(Player.SOFT1);
		Player.waitForScreen("mainMenu");

		Player.choose(Resources.strings[40]);
		Player.tap(Player.FIRE);
		Player.waitForScreen("instructionsScreen");
		assertEquals("No instructions, the game is easy...", Player.field(TextScreen.class, Player.field("instructionsScreen"), "text"));
		Player.tap(Player.SOFT1);
		Player.waitForScreen("mainMenu");
	}
}
