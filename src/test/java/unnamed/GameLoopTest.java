package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of GameLoop that the start and the screen fit rest on, on the running game: frame timing and flags in
 * runFrame, and layoutViewport. Frames run on this thread while it holds the loop's lock, so the
 * loop thread waits; elapsed times may come out a millisecond or two longer than asked.
 */
public class GameLoopTest {
	private static GameScreen game;
	/** The step and the pending flags each tick of the last frame saw. */
	private static final Vector steps = new Vector(), flags = new Vector();

	@BeforeClass
	public static void startGame() throws Exception {
		game = Player.start();
		game.listeners.addElement(new TimeListener() {
			public void onTick(long step) {
				steps.addElement(new Long(step));
				flags.addElement(new Integer(game.getPendingFlags()));
			}
		});
	}

	private static void set(String name, int value) throws Exception {
		Field f = GameLoop.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(game, value);
	}

	/** Waits for the loop thread to block on the lock this thread holds, then clears the way for frames. */
	private static void holdLoop() throws Exception {
		final Thread loop = (Thread) Player.field(GameLoop.class, game, "thread");
		Player.waitFor("the loop to wait for the lock", new Player.Condition() {
			public boolean holds() {
				LockInfo held = ManagementFactory.getThreadMXBean().getThreadInfo(loop.getId()).getLockInfo();
				return loop.getState() == Thread.State.BLOCKED && held != null
						&& held.getIdentityHashCode() == System.identityHashCode(game.lock);
			}
		});
		steps.removeAllElements();
		game.paused = false;
		game.clearScreens();
		TimerQueue.getInstance().clear();
		game.leftoverTime = 0;
		set("averageStep", 2147483);
		set("sampleCount", 0);
		set("sampleTotal", 0);
		set("sampleMax", 0);
	}

	/** Runs one frame elapsed ms after the last; steps and flags then hold what its ticks saw. */
	private static boolean frame(long elapsed) {
		steps.removeAllElements();
		flags.removeAllElements();
		game.lastFrameTime = System.currentTimeMillis() - elapsed;
		return game.runFrame();
	}

	/** The steps of the last frame, the last one allowed up to 10 ms more than expected (a busy machine). */
	private static void assertSteps(long[] expected) {
		assertEquals(steps.toString(), expected.length, steps.size());
		for (int i = 0; i < expected.length; i++) {
			long step = ((Long) steps.elementAt(i)).longValue();
			if (i < expected.length - 1) assertEquals(steps.toString(), expected[i], step);
			else assertTrue(steps.toString(), step >= expected[i] && step <= expected[i] + 10);
		}
	}

	@Test
	public void framesUnderMinTickWaitAndRemaindersCarryToTheNextFrame() throws Exception {
		synchronized (game.lock) {
			holdLoop();
			long start = System.currentTimeMillis() - 5;
			game.lastFrameTime = start;
			assertFalse(game.runFrame());
			assertEquals(start, game.lastFrameTime);
			assertTrue(steps.isEmpty());

			assertTrue(frame(105));
			assertSteps(new long[] { 100 });
			// the loop calls again at once: the 5 ms carried are under minTick on their own
			assertFalse(frame(0));
			assertTrue(frame(18));
			assertSteps(new long[] { 23 });
		}
	}

	@Test
	public void stepsAreCappedAt100AndStopAtTheNextTimer() throws Exception {
		synchronized (game.lock) {
			holdLoop();
			// timers of sprites that do not exist: they are dropped when due
			TimerQueue.getInstance().insert(new RegionEntry(0, 9998, 0, 60));
			TimerQueue.getInstance().insert(new RegionEntry(0, 9999, 0, 190));
			frame(250);
			assertSteps(new long[] { 60, 100, 30, 60 });
		}
	}

	@Test
	public void spikesAreClampedToTheAverageOfTheSamplesLessTheLargest() throws Exception {
		synchronized (game.lock) {
			holdLoop();
			set("sampleCount", 10);
			set("sampleTotal", 250);
			set("sampleMax", 20);
			frame(50);
			assertSteps(new long[] { 50 });
			assertEquals(25, ((Integer) Player.field(GameLoop.class, game, "averageStep")).intValue());
			frame(110);
			assertSteps(new long[] { 25 });
		}
	}

	@Test
	public void aQuickPressReachesOneTickAndAHeldKeyStaysUntilCleared() throws Exception {
		Display display = Player.display();
		synchronized (game.lock) {
			holdLoop();
			display.keyPressed(Player.UP);
			display.keyReleased(Player.UP);
			display.serviceEvents();
			frame(250);
			assertArrayEquals(steps.toString(), new Object[] { new Integer(GameCanvas.UP_PRESSED), new Integer(0), new Integer(0) },
					flags.toArray());

			display.keyPressed(Player.UP);
			display.serviceEvents();
			frame(250);
			assertEquals(new Integer(GameCanvas.UP_PRESSED), flags.lastElement());
			assertEquals(GameCanvas.UP_PRESSED, game.getPendingFlags());
			game.clearFlags();
			assertEquals(0, game.getPendingFlags());
			display.keyReleased(Player.UP);
			display.serviceEvents();
		}
	}

	@Test
	public void layoutCentresTheViewAndReportsOnlyAChangeOfFit() throws Exception {
		synchronized (game.lock) {
			holdLoop();
			game.layoutViewport(240, 400);
			assertEquals(40, GameScreen.offsetX);
			assertEquals(24, GameScreen.offsetY);
			assertEquals(new Integer(40), Player.field(Display.class, Player.display(), "viewY"));
			assertFalse(game.paused);

			game.layoutViewport(176, 220);
			assertEquals(0, GameScreen.offsetX);
			assertEquals(0, GameScreen.offsetY);
			assertTrue(game.paused);
			game.paused = false;
			game.layoutViewport(170, 200);
			assertFalse(game.paused);

			game.paused = true;
			game.layoutViewport(240, 320);
			assertEquals(24, GameScreen.offsetY);
			assertFalse(game.paused);
		}
	}
}
