/*
 * Draws random longs into a table of ten roll slots and reads them back, and offers static
 * pass-through accessors for a GameScreen, a SpriteManager's sprite bounds and its active tracker.
 * Each roll method goes through nextRandomLong, which creates the shared Random on first use. The
 * result stays in the slot for a later getRoll or getRollBlocks with the same slot.
 */
package unnamed;

import java.util.Random;

public final class Randoms {
	/**
	 * Widens the range by 1440 on each side before drawing, so min 0 and max 100 draw from -1440
	 * up to but not including 1540; the slot must be 0 to 9 and the return value is always 0.
	 */
	public static int rollExpandedRange(int slot, long min, long max) {
		rolls[slot] = nextRandomLong(min - 1440L, max + 1440L);
		return 0;
	}

	public static int rollRange(int slot, long min, long max) {
		rolls[slot] = nextRandomLong(min, max);
		return 0;
	}

	/**
	 * Same as rollExpandedRange with min 0: the draw covers -1440 up to, but not including, max +
	 * 1440.
	 */
	public static int rollExpandedUpTo(int slot, long max) {
		rolls[slot] = nextRandomLong(-1440L, max + 1440L);
		return 0;
	}

	public static int rollUpTo(int slot, long max) {
		return rollRange(slot, 0L, max);
	}

	public static long getRoll(int slot) {
		return rolls[slot];
	}

	public static int getRollBlocks(int slot) {
		// The stored roll goes through Units.roundDiv and is then multiplied by
		// Units.TICKS_PER_UNIT, so the result is a whole multiple of TICKS_PER_UNIT.
		return Units.roundDiv(rolls[slot]) * Units.TICKS_PER_UNIT;
	}

	/**
	 * Equal ends return rangeStart, which also keeps the modulo below from dividing by zero; for
	 * rangeEnd above rangeStart the result runs from rangeStart up to but not including rangeEnd,
	 * e.g. start 10, end 13 and a masked int of 7 give 10 + 7 % 3 = 11.
	 */
	public static long nextRandomLong(long rangeStart, long rangeEnd) {
		if (rangeStart == rangeEnd)
			return rangeStart;

		if (random == null)
			random = new Random();

		// The random offset comes from a single int with its sign bit cleared, so it lies in
		// 0..Integer.MAX_VALUE.
		return (rangeStart + (random.nextInt() & Integer.MAX_VALUE) % (rangeEnd - rangeStart));
	}

	public static boolean nextRandomBoolean() {
		if (random == null)
			random = new Random();

		// True exactly when the drawn int is even; Math.abs leaves Integer.MIN_VALUE negative, but
		// its remainder by 2 is still 0, so that case also returns true.
		return Math.abs(random.nextInt()) % 2 == 0;
	}

	public static int getWorldWidth(GameScreen screen) {
		return screen.worldWidth;
	}

	public static int getScene(GameScreen screen) {
		return screen.sceneMode;
	}

	public static int getSpriteSpan(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getSpanX() * Units.TICKS_PER_UNIT;
	}

	public static int getSpriteX(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getX();
	}

	public static int getSpriteY(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getY();
	}

	public static int getSpriteWidth(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getWidth();
	}

	public static int getSpriteHeight(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getHeight();
	}

	public static int getSpriteAnimation(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).sprite.getAnimationIndex();
	}

	public static int getSpriteAuxX(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getAuxX();
	}

	public static int getSpriteScreenX(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getScreenX();
	}

	public static int getSpriteScreenY(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getScreenY();
	}

	public static int getSpriteAccelY(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getAccelY();
	}

	public static int getSpriteAccelX(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getAccelX();
	}

	public static int getSpriteVelocityX(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getVelocityX();
	}

	public static int getSpriteVelocityY(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getVelocityY();
	}

	public static int getSpriteSpeed(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getSpeed();
	}

	public static int getPrimaryId(SpriteManager manager) {
		return manager.getPrimaryId();
	}

	public static int getSecondaryId(SpriteManager manager) {
		return manager.getSecondaryId();
	}

	/**
	 * With no active tracker this returns 0, and getActiveVelocityY does the same.
	 */
	public static int getActiveVelocityX(SpriteManager manager) {
		if (manager.getActiveTracker() != null)
			return manager.getActiveTracker().getVelocityX();
		else
			return 0;
	}

	public static int getActiveVelocityY(SpriteManager manager) {
		if (manager.getActiveTracker() != null)
			return manager.getActiveTracker().getVelocityY();
		else
			return 0;
	}

	public static int getSpriteOriginX(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getOriginX();
	}

	public static int getSpriteOriginY(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getOriginY();
	}

	public static int getSpriteDirection(SpriteManager manager, int spriteId) {
		return manager.getSprite(spriteId).bounds.getDirection();
	}

	static void printDebug(String label, int value) {
		System.out.print(label);
		System.out.print(":");
		System.out.println(value);
	}

	static void printDebug(String label, long value) {
		System.out.print(label);
		System.out.print(":");
		System.out.println(value);
	}

	public static long distanceBetween(SpriteManager spriteManager, int spriteId1, int spriteId2) {
		Bounds boundsA = spriteManager.getSprite(spriteId1).bounds;
		Bounds boundsB = spriteManager.getSprite(spriteId2).bounds;

		int xa = boundsA.getX();
		int xb = boundsB.getX();
		int ya = boundsA.getY();
		int yb = boundsB.getY();
		int deltaX = xb - xa;
		int deltaY = yb - ya;

		// Each square is formed in long so large differences do not overflow int before the sum;
		// deltas of 3 and 4 pass 9 + 16 = 25 to MathUtil.sqrt.
		return MathUtil.sqrt(((long) deltaX * deltaX) + ((long) deltaY * deltaY));
	}

	public static boolean isSpriteEnabled(SpriteManager manager, int spriteId) {
		// An entry without bounds counts as not enabled.
		if (manager.getSprite(spriteId).bounds == null)
			return false;
		else
			return manager.getSprite(spriteId).bounds.isEnabled();
	}

	/**
	 * The view position is static, so the manager argument is not used.
	 */
	public static int getViewX(SpriteManager spriteManager) {
		return SpriteManager.getViewX();
	}

	public static int getViewY(SpriteManager spriteManager) {
		return SpriteManager.getViewY();
	}

	/**
	 * The screen argument is ignored; the width is the fixed GameLoop.VIEW_WORLD_WIDTH, and
	 * getViewHeight likewise returns GameLoop.VIEW_WORLD_HEIGHT.
	 */
	public static int getViewWidth(GameScreen screen) {
		return GameLoop.VIEW_WORLD_WIDTH;
	}

	public static int getViewHeight(GameScreen screen) {
		return GameLoop.VIEW_WORLD_HEIGHT;
	}

	private static Random random = null;
	/**
	 * Written by the roll methods and read by getRoll and getRollBlocks; a slot outside 0 to 9
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static long[] rolls = new long[10];
}
