package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of a round's motion and pixel collisions: Component (through Bounds) and BitMask. */
public class MotionRulesTest {

	private static void step(Bounds b, int ticks) {
		for (int i = 0; i < ticks; i++) {
			b.onTick(250);
		}
	}

	private static void assertAt(Bounds b, int x, int y) {
		assertEquals(x, b.getX());
		assertEquals(y, b.getY());
	}

	@Test
	public void velocityAndAccelerationIntegrateAndPathsEndLoopRestartOrReverse() {
		Bounds b = new Bounds(10, 10, null, false);
		b.setVelocity(300, 0);
		b.setAccel(0, 1000);
		for (int i = 0; i < 10; i++) {
			b.onTick(100);
		}
		assertAt(b, 300, 500);
		assertEquals(1000, b.getVelocityY());

		// each record [x, y, vx, vy, event] is reached with its own vector; the first one's leads
		// from the last record back to the first
		int[] path = { 0, 0, -2000, -1000, 7, 1000, 0, 1000, 0, 8, 1000, 500, 0, 1000, 9 };
		Bounds[] modes = new Bounds[4];
		for (int mode = 0; mode < 4; mode++) {
			modes[mode] = new Bounds(10, 10, null, false);
			modes[mode].setPosition(500, 500);
			modes[mode].setPath(path, 1000000, 0, mode, true); // shifted to start where it is
			step(modes[mode], 4);
			assertAt(modes[mode], 1500, 500);
			step(modes[mode], 2);
		}
		assertAt(modes[0], 1500, 1000); // the end: it stops there
		step(modes[0], 4);
		assertAt(modes[0], 1500, 1000);
		assertEquals(0, modes[0].getVelocityX());
		step(modes[1], 2); // loop: back to the first point
		assertAt(modes[1], 500, 500);
		step(modes[1], 4);
		assertAt(modes[1], 1500, 500);
		assertAt(modes[2], 500, 500); // restart: at once at the first point
		step(modes[3], 2); // reverse: back the way it came, then forward again
		assertAt(modes[3], 1500, 500);
		step(modes[3], 4);
		assertAt(modes[3], 500, 500);
		step(modes[3], 4);
		assertAt(modes[3], 1500, 500);

		modes[2].setVelocity(100, 0); // a velocity drops the path
		step(modes[2], 4);
		assertAt(modes[2], 600, 500);
	}

	@Test
	public void aPhaseFoldsAroundHalfAStepAndValuesShowTwoDecimals() {
		Bounds b = new Bounds(10, 10, null, false);
		b.setPosition(2500, 0); // 1000 of 2880 in its step
		b.computePhase();
		assertEquals(-2500, b.phaseX);
		assertEquals("1.05", Units.toDisplayString(3024));
		assertEquals("-0.50", Units.toDisplayString(-1440));
		assertEquals("-1.50", Units.toDisplayString(-4320));
	}

	private static BitMask mask(int width, int height, int rotation, int[] set) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < set.length; i += 2) {
			pixels[set[i + 1] * width + set[i]] = 0xFF000000;
		}
		return new BitMask(pixels, width, height, rotation);
	}

	@Test
	public void masksMeetOnlyWhereBothHaveAPixelUnderEveryTransform() {
		BitMask dot = mask(1, 1, 0, new int[] { 0, 0 });
		// the top-right pixel of a 3x2 image, as MIDP's transforms 0..7 place it
		int[][] expected = { { 2, 0 }, { 2, 1 }, { 0, 0 }, { 0, 1 }, { 0, 2 }, { 1, 2 }, { 0, 0 }, { 1, 0 } };
		for (int t = 0; t < 8; t++) {
			BitMask m = mask(3, 2, t, new int[] { 2, 0 });
			assertEquals(t < 4 ? 3 : 2, m.width);
			for (int x = 0; x < m.width; x++) {
				for (int y = 0; y < m.height; y++) {
					assertEquals("transform " + t + " at " + x + "," + y,
							x == expected[t][0] && y == expected[t][1], m.intersects(dot, x, y));
				}
			}
		}
		// across a word: pixel 35 of a 40-pixel row meets pixel 5 of a row placed at 30
		BitMask row = mask(40, 1, 0, new int[] { 35, 0 });
		assertTrue(row.intersects(mask(10, 1, 0, new int[] { 5, 0 }), 30, 0));
		assertFalse(row.intersects(mask(10, 1, 0, new int[] { 4, 0 }), 30, 0));
		// words that line up: pixel 0 of a row placed at 32 lies on 32, not on 64
		assertFalse(mask(96, 1, 0, new int[] { 64, 0 }).intersects(mask(40, 1, 0, new int[] { 0, 0 }), 32, 0));
		// the other mask may sit above; one placed just beside does not touch
		BitMask corner = mask(2, 2, 0, new int[] { 0, 0 });
		assertTrue(corner.intersects(mask(2, 2, 0, new int[] { 0, 1 }), 0, -1));
		assertFalse(corner.intersects(mask(2, 2, 0, new int[] { 0, 0, 1, 0, 0, 1, 1, 1 }), 2, 0));
	}
}
