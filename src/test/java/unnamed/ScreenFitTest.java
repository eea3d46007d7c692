package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: a screen too small pauses the game until it fits again; hiding the canvas pauses too. */
public class ScreenFitTest {

	private static boolean paused() {
		return ((Boolean) Player.field(GameLoop.class, GameScreen.getInstance(), "paused")).booleanValue();
	}

	@Test
	public void aSmallScreenOrAHiddenCanvasPausesUntilItFitsOrShows() throws Exception {
		Player.start();
		final Display display = Player.display();
		display.sizeChanged(176, 220);
		assertTrue(paused());
		assertEquals(0, GameScreen.offsetY);
		display.sizeChanged(240, 320);
		assertFalse(paused());
		assertEquals(24, GameScreen.offsetY);

		Player.display().hideNotify();
		assertTrue(paused());
		Player.display().showNotify();
		assertFalse(paused());
	}
}
