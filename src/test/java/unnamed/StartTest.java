package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import platforms.J2ME.Airplanes;

/** The host starts the MIDlet, the game loads, scene 0 is drawn, the main menu follows; Quit saves and ends it. */
public class StartTest {

	/** Colours in the 192x320 view (x 24 to 216 on the 240x320 screen). */
	private static int viewColours() {
		Image buffer = (Image) Player.field(GameCanvas.class, Player.display(), "offscreenBuffer");
		int[] rgb = new int[192 * 320];
		buffer.getRGB(rgb, 0, 192, 24, 0, 192, 320);
		Hashtable colours = new Hashtable();
		for (int i = 0; i < rgb.length; i++) {
			colours.put(new Integer(rgb[i]), "");
		}
		return colours.size();
	}

	@Test
	public void startsIntoTheMainMenuAndQuitsFromTheHelpDialog() throws Exception {
		new Thread(new Runnable() {
			public void run() {
				try {
					Player.start();
				} catch (Exception e) {
				}
			}
		}).start();
		Player.waitFor("scene 0 drawn", new Player.Condition() {
			public boolean holds() {
				GameScreen g = GameScreen.getInstance();
				return g != null && g.sceneMode == 0 && g.tickCount > 2 && viewColours() > 2;
			}
		});
		final GameScreen game = Player.start();
		assertNotNull(Resources.strings[80]);
		assertNotNull(GameData.levelData[3]);
		assertNotNull(BitmapFont.presets[5]);
		assertNotNull(CooldownManager.getInstance());
		assertNotNull(ChartScheduler.getInstance());
		assertNotNull(TileManager.getInstance());
		assertEquals(0, GameScreen.offsetX);
		assertEquals(24, GameScreen.offsetY);

		// the help key of the main menu opens the help dialog, whose second soft key quits
		RecordStorage.delete(GameData.PERSISTENT_RMS_NAME);
		Player.press(Player.SOFT1);
		assertEquals(Resources.strings[35], Player.field("dialogText"));
		Player.press(Player.SOFT2);
		Player.waitFor("the loop to end", new Player.Condition() {
			public boolean holds() {
				return Player.field(GameLoop.class, game, "thread") == null;
			}
		});
		assertNotNull(RecordStorage.read(GameData.PERSISTENT_RMS_NAME));
		assertNull(MIDletBridge.getMIDletContext(Airplanes.instance));
	}
}
