/*
 * Resizes the running game and changes what the host shows, then checks the pause flag, the
 * vertical offset and what is drawn. A 176x220 screen pauses at once with offsetY 0, and the test
 * waits until only the rotate message is lit inside black edges. A 240x320 screen resumes with
 * offsetY 24. Hiding and showing the canvas are waited for. The MIDlet's pauseApp and startApp
 * change the flag before they return.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import platforms.J2ME.Airplanes;

/** A screen too small pauses the game and shows the rotate message until it fits again; hiding the canvas or pausing the MIDlet pauses too. */
public class ScreenFitTest {

	private static boolean paused() {
		return GameScreen.getInstance().paused;
	}

	/** Non-black pixels of the canvas: none on the screen's edges, some (the message) inside. */
	private static boolean onlyTheMessageShows() {
		// Reads the canvas's own back buffer by reflection, so the check sees what was last drawn
		// and not what the emulator shows.
		Image buffer = (Image) Player.field(GameCanvas.class, Player.display(), "offscreenBuffer");
		int w = buffer.getWidth(), h = buffer.getHeight();
		int[] rgb = new int[w * h];
		buffer.getRGB(rgb, 0, w, 0, 0, w, h);
		int inside = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Alpha is masked off, so only RGB 0 counts as background.
				if ((rgb[y * w + x] & 0xFFFFFF) == 0) continue;
				// One lit pixel on the border fails the check at once.
				if (x == 0 || y == 0 || x == w - 1 || y == h - 1) return false;
				inside++;
			}
		}
		// An all-black buffer also gives false, so the wait goes on until the message is drawn.
		return inside > 0;
	}

	@Test
	public void aSmallScreenOrAHiddenCanvasPausesUntilItFitsOrShows() throws Exception {
		Player.start();
		Player.resize(176, 220);
		assertTrue(paused());
		assertEquals(0, GameScreen.offsetY);
		Player.waitFor("the rotate message on a black screen", new Player.Condition() {
			public boolean holds() {
				return onlyTheMessageShows();
			}
		});
		Player.resize(240, 320);
		assertFalse(paused());
		assertEquals(24, GameScreen.offsetY);

		final javax.microedition.lcdui.Display host = javax.microedition.lcdui.Display.getDisplay(Airplanes.instance);
		// Making a Form current on the MIDlet's Display takes the canvas off screen.
		host.setCurrent(new Form(""));
		Player.waitFor("the hidden canvas to pause the game", new Player.Condition() {
			public boolean holds() {
				return paused();
			}
		});
		host.setCurrent(Player.display());
		Player.waitFor("the shown canvas to resume the game", new Player.Condition() {
			public boolean holds() {
				return !paused();
			}
		});

		MIDletBridge.getMIDletAccess(Airplanes.instance).pauseApp();
		assertTrue(paused());
		MIDletBridge.getMIDletAccess(Airplanes.instance).startApp();
		assertFalse(paused());
	}
}
