package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Runs the game as a player does: MicroEmulator starts the MIDlet platforms.J2ME.Airplanes on a
 * 240x320 screen, and keys go to the game's canvas. Each test class gets its own JVM (see the
 * surefire settings in pom.xml), so every class starts the game afresh.
 */
final class Player {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	private Player() {
	}

	static GameScreen start() throws Exception {
		if (GameScreen.getInstance() == null) {
			launch();
		}
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				return GameScreen.getInstance() != null && GameScreen.getInstance().sceneMode == 1
						&& field("mainMenu") != null
						&& GameScreen.getInstance().getCurrentScreen() == field("mainMenu");
			}
		});
		return GameScreen.getInstance();
	}

	static Display display() {
		return GameScreen.getInstance().display;
	}

	static Object field(String name) {
		return field(GameScreen.class, GameScreen.getInstance(), name);
	}

	static Object field(Class type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases a key, leaving the loop time to see both. */
	static void press(int keyCode) throws InterruptedException {
		hold(keyCode, 120);
	}

	static void hold(int keyCode, long millis) throws InterruptedException {
		display().keyPressed(keyCode);
		Thread.sleep(millis);
		display().keyReleased(keyCode);
		Thread.sleep(120);
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void waitForScene(final int scene) throws Exception {
		waitFor("scene " + scene, new Condition() {
			public boolean holds() {
				GameScreen g = GameScreen.getInstance();
				return g.sceneMode == scene && !((Boolean) field("transitioning")).booleanValue()
						&& g.getCurrentScreen() != g.sceneScreen;
			}
		});
	}

	/** Resizes the screen as MicroEmulator's Resize button does, which calls the canvas's sizeChanged. */
	static void resize(int width, int height) {
		((org.microemu.device.impl.DeviceDisplayImpl) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
				.setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, width, height));
		org.microemu.MIDletBridge.getMIDletAccess(platforms.J2ME.Airplanes.instance).getDisplayAccess().sizeChanged();
	}

	/** A press spaced so the next one is taken too: a screen takes one input each 300 ms (Widget.processInput). */
	static void tap(int keyCode) throws InterruptedException {
		press(keyCode);
		Thread.sleep(200);
	}

	/** Starts the MIDlet and waits only for the game: scene 0 is still to come. */
	static void launch() throws Exception {
		new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
						"--resizableDevice", "240", "320", "platforms.J2ME.Airplanes" });
			}
		}).start();
		waitFor("the game", new Condition() {
			public boolean holds() {
				return GameScreen.getInstance() != null;
			}
		});
	}

	/** The RGB colour on the screen at a point of the 320x192 view, which is drawn turned. */
	static int pixel(int x, int y) {
		javax.microedition.lcdui.Image screen = (javax.microedition.lcdui.Image) field(
				javax.microedition.lcdui.game.GameCanvas.class, display(), "offscreenBuffer");
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, 240 - GameScreen.offsetY - 1 - y, GameScreen.offsetX + x, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Waits until the current screen is the screen GameScreen holds in the named field. */
	static void waitForScreen(final String name) throws Exception {
		waitFor(name, new Condition() {
			public boolean holds() {
				return field(name) != null && GameScreen.getInstance().getCurrentScreen() == field(name);
			}
		});
	}

	/** Moves the selection of the menu on screen down to the entry with the given label. */
	static void choose(String label) throws Exception {
		for (int i = 0; i < 10 && !label.equals(selected()); i++) {
			tap(DOWN);
		}
		org.junit.Assert.assertEquals(label, selected());
	}

	/** The label of the selected entry of the menu on screen. */
	static String selected() {
		return ((ItemList) GameScreen.getInstance().getCurrentScreen()).getSelectedItem().getTitle();
	}

	/**
	 * In scene 2: fire starts the round, the score is set and the player falls into the ground;
	 * returns the high-score table the round's end opens, read after the frame that opened it.
	 */
	static HighscoreScreen playRoundScoring(final GameScreen game, int score) throws Exception {
		tap(FIRE);
		waitFor("the round", new Condition() {
			public boolean holds() {
				return GameData.counters[0] == 2880;
			}
		});
		synchronized (game.lock) {
			GameLoop.setScore(score);
		}
		waitFor("the round to end", new Condition() {
			public boolean holds() {
				return game.getCurrentScreen() instanceof HighscoreScreen;
			}
		});
		synchronized (game.lock) {
			return (HighscoreScreen) game.getCurrentScreen();
		}
	}
}
