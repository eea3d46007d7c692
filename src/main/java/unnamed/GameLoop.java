/*
 * Drives a game from its own thread: run waits for the display and for resizing to settle, lays
 * out the viewport, then loops servicing display events and, unless paused, running frames under a
 * shared lock. Each frame scales elapsed wall time into game time and splits it into ticks of at
 * most 100 ms that stop at the next queued timer. Each tick notifies the time listeners, then the
 * subclass tick, then the current screen widget, and the frame ends by painting. Screens sit on a
 * stack; the top one receives the input flags and may freeze game time while visible. Static
 * helpers read length-prefixed arrays from a stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import platforms.J2ME.Airplanes;

public abstract class GameLoop implements Runnable {
	/**
	 * Bits currently held; only applyRemoveFlags clears them individually.
	 */
	private int flags = 0;
	/**
	 * Bits added since the last clear, which removeFlags leaves alone, so a mask added and removed
	 * between two ticks is still reported once by getPendingFlags.
	 */
	private int pendingFlags = 0;
	public static final int LONG_SIDE = 320;
	public static final int SHORT_SIDE = 192;
	public static final int VIEW_WORLD_WIDTH = 2304000;
	public static final int VIEW_WORLD_HEIGHT = 1382400;
	public static final int ROTATED_SIDE = 240;
	public static final int FULL_SIDE = 320;
	public static final int SLEEP_THRESHOLD = 150;
	public static final int ORIENT_0 = 0;
	public static final int ORIENT_90 = 1;
	public static final int ORIENT_180 = 2;
	/**
	 * Compared against 0 and 1 in layoutViewport and drawRotateMessage; any other value takes the
	 * last layout branch.
	 */
	public static int orientation = Platform.getOrientation();
	public static final int ORIENT_ALT_90 = 1;
	protected OrientedGraphics graphics = null;
	private long lastResizeTime;
	private boolean resizeReady = false;
	protected boolean needsRepaint = true;
	protected long lastFrameTime;
	private boolean stopRequested;
	private Thread thread = null;
	protected Vector listeners;
	protected Display display;
	public static int score;
	public static int newBestScore;
	public int gameTime = 0;
	public static final int MAX_STEP = 100;
	protected boolean paused;
	private Widget currentScreen;
	private Stack screenStack;
	private int sampleCount;
	private int sampleTotal;
	private int sampleMax = 0;
	/**
	 * Starts large enough that the spike clamp (dt above about 8.6 million) cannot fire until the
	 * first real average replaces it.
	 */
	private int averageStep = 2147483;
	/**
	 * Until this reaches 2, ticks advance no time and the game itself is not painted.
	 */
	protected int tickCount = 0;
	/**
	 * Scaled time shorter than minTick, carried into the next frame's dt.
	 */
	protected int leftoverTime = 0;
	protected int minTick = 20;
	private boolean screenFits = true;
	private final int lowPriority = 13;
	private final int highPriority = 14;
	private static final short TABLE_REF = -1;
	public static final int FLAG_BIT16 = 65536;
	public static final int FLAG_BIT17 = 131072;
	public static final int FLAG_BIT18 = 262144;
	public static final int FLAG_BIT19 = 524288;
	public static final int FLAG_BIT20 = 1048576;
	public static final int FLAG_BIT21 = 2097152;
	public static final int FLAG_BIT22 = 4194304;
	public static final int FLAG_BIT23 = 8388608;
	public static final int FLAG_BIT24 = 16777216;
	public static final int FLAG_BIT25 = 33554432;
	public static final int FLAG_BIT26 = 67108864;
	public static final int FLAG_BIT27 = 134217728;
	public static final int SOFT1_PRESSED = 268435456;
	public static final int SOFT2_PRESSED = 536870912;

	protected GameLoop(Display display) {
		this.display = display;
		listeners = (new Vector());
		screenStack = new Stack();
		currentScreen = null;
		paused = false;
		stopRequested = false;
	}

	public final void markFrameStart() {
		lastFrameTime = System.currentTimeMillis();
	}

	public final void setCanvas(Display display) {
		this.display = display;
	}

	private final boolean tickScreen(long deltaTime) {
		boolean busy = false;
		if (currentScreen != null) {
			currentScreen.processInput(getPendingFlags());
			currentScreen.update(deltaTime);
			if (currentScreen.isMarked()) clearPendingFlags();
			if (currentScreen.isVisible()) busy = true;
		}
		if (paused) busy = true;
		return busy;
	}

	protected boolean runFrame() {
		long now = System.currentTimeMillis();
		// With a time scale of 5, 40 ms elapsed plus 8 left over gives dt = 48.
		long dt = (now - lastFrameTime) * Platform.getTimeScale() / 5L + leftoverTime;
		boolean forceTick = false;
		// lastFrameTime is not updated here, so short gaps keep accumulating until they reach
		// minTick.
		if (dt < minTick) return false;
		leftoverTime = 0;
		// A busy screen (visible, or the game paused) throws away this frame's time, and
		// forceTick forces one zero-length tick.
		if (tickScreen(dt)) {
			dt = 0L;
			forceTick = true;
		}
		// Only nonzero steps are counted, while every step, including zeros, is added to the
		// total.
		if (dt != 0L) sampleCount++;
		sampleTotal += dt;
		if (dt > sampleMax) {
			sampleMax = (int) dt;
		}
		// A spike over four times the recent average is replaced by that average.
		if (dt > averageStep * 4) {
			dt = averageStep;
		}
		if (sampleCount > 10) {
			// Averages the window without its largest sample: 10 steps of 20 plus one of 40 give
			// (240 - 40) / 10 = 20.
			averageStep = (sampleTotal - sampleMax) / (sampleCount - 1);
			sampleTotal = 0;
			sampleCount = 0;
			sampleMax = 0;
		}
		long step = dt < MAX_STEP ? dt : MAX_STEP;
		long next = TimerQueue.getInstance().nextTime();
		// A step never passes the next queued timer. forceTick makes the tick run even if that
		// shortens the step to zero or below minTick.
		if (step >= next) {
			step = next;
			forceTick = true;
		}
		dt -= step;
		long lastSleep = System.currentTimeMillis();
		lastFrameTime = now;
		// Advance the simulation in steps of at most 100 ms, stopping early at the next timer
		while (step > 0L || tickCount < 2 || forceTick) {
			if (tickCount < 2) {
				step = 0L;
			} else if (step < minTick && !forceTick) {
				// The remainder is kept for the next frame rather than run as a short tick.
				leftoverTime = (int) step;
				break;
			}
			forceTick = false;
			tickCount++;
			gameTime += step;
			int size = listeners.size();
			for (int i = 0; i < size; i++) {
				((TimeListener) listeners.elementAt(i)).onTick(step);
			}
			tick();
			// The screen updates after every tick with the time still left; if it becomes busy,
			// that remaining time is dropped.
			if (tickScreen(dt)) dt = 0L;
			step = dt < MAX_STEP ? dt : MAX_STEP;
			next = TimerQueue.getInstance().nextTime();
			if (step >= next) {
				step = next;
				forceTick = true;
			}
			dt -= step;
			// Pending bits last for exactly one tick.
			clearPendingFlags();
			// Once more than 150 ms have been spent ticking without a pause, sleeping 1 ms lets
			// other threads run.
			if (System.currentTimeMillis() - lastSleep <= SLEEP_THRESHOLD) continue;
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			lastSleep = System.currentTimeMillis();
		}
		// The game paints first and the current screen paints over it.
		if (needsRepaint) display.refresh();
		if (tickCount >= 2) paint(graphics);
		if (null != currentScreen) currentScreen.paint(graphics);
		return true;
	}

	private void clearPendingFlags() {
		if (pendingFlags != 0) pendingFlags = 0;
	}

	public abstract void paint(OrientedGraphics orientedGraphics);

	protected abstract void tick();

	public final void startThread() {
		// run sets thread back to null on exit, so the loop can be started again later.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Blanks the whole display, shows string 80 centred, flushes it at once, then restores the
	 * clip and color the caller had.
	 */
	private void drawRotateMessage() {
		OrientedGraphics g = graphics;
		int h = g.getClipHeightOriented();
		int w = g.getClipWidthOriented();
		int x = g.getClipLeft();
		int y = g.getClipTop();
		int origColor = g.getColor();
		// The clip is widened to the full display so the fill also covers the area outside the
		// viewport.
		g.graphics.setClip(0, 0, display.getWidth(), display.getHeight());
		g.setColor(0);
		g.graphics.fillRect(0, 0, display.getWidth(), display.getHeight());
		if (orientation == 0) BitmapFont.presets[0].drawWrapped(graphics, Resources.strings[80], 0, 0, display.getWidth(), display.getHeight(), BitmapFont.POS_CENTER, true);
		else BitmapFont.presets[0].drawWrapped(graphics, Resources.strings[80], 0, display.getWidth() / 2, display.getHeight(), display.getWidth(), BitmapFont.POS_CENTER, true);
		display.flushGraphics();
		g.setClipRotated(x, y, w, h);
		g.setColor(origColor);
	}

	public void onSurfaceChanged(int w, int h) {
		// A size change arriving before resizeReady still pushes back the idle wait in waitForResizeIdle.
		lastResizeTime = System.currentTimeMillis();
		// Before waitForResizeIdle finishes, sizes are ignored here; run lays out from the
		// display's size instead.
		if (resizeReady) {
			layoutViewport(w, h);
			needsRepaint = true;
		}
	}

	protected final void layoutViewport(int w, int h) {
		boolean wasFitting = screenFits;
		// The 320 by 192 play area fits only if h is at least 320 and w at least 192.
		screenFits = h >= FULL_SIDE && w >= SHORT_SIDE;
		// Centres the play area: w = 240 and h = 400 give offsetX 40 and offsetY 24.
		GameScreen.offsetX = (h - FULL_SIDE) / 2;
		GameScreen.offsetY = (w - SHORT_SIDE) / 2;
		if (!screenFits) {
			GameScreen.offsetX = 0;
			GameScreen.offsetY = 0;
		}
		// The else belongs to the inner if, so pause or resume is called only when the fit
		// changes.
		if (wasFitting != screenFits) if (screenFits) resume();
		else pause();
		if (orientation == 0) {
			GameScreen.rotatedX = GameScreen.offsetX;
			GameScreen.rotatedY = GameScreen.offsetY;
			display.setViewport(GameScreen.offsetX, GameScreen.offsetY, FULL_SIDE, SHORT_SIDE);
		} else if (orientation == 1) {
			GameScreen.rotatedX = -GameScreen.offsetY;
			GameScreen.rotatedY = GameScreen.offsetX;
			// The left edge is mirrored against the 240-wide side: offsetY 24 gives 240 - 24 - 192
			// = 24.
			display.setViewport(ROTATED_SIDE - GameScreen.offsetY - SHORT_SIDE, GameScreen.offsetX, SHORT_SIDE, FULL_SIDE);
		} else {
			GameScreen.rotatedX = GameScreen.offsetY;
			GameScreen.rotatedY = -GameScreen.offsetX;
			display.setViewport(GameScreen.offsetY, FULL_SIDE - GameScreen.offsetX - FULL_SIDE, SHORT_SIDE, FULL_SIDE);
		}
		display.refresh();
	}

	public abstract void resume();

	public abstract void pause();

	/**
	 * runFrame runs while holding this lock, and the paused wait on it times out after 500 ms if
	 * nothing notifies it.
	 */
	protected Object lock = new Object();

	public final void run() {
		stopRequested = false;
		lastFrameTime = System.currentTimeMillis();
		long prevTime = System.currentTimeMillis();
		// Starting above 100 makes the first frame yield at once.
		long accumulator = 1000L;
		waitForCanvas();
		layoutViewport(display.getWidth(), display.getHeight());
		display.refresh();
		display.flushGraphics();
		onStart();
		SpriteCommands.setScene(0);
		while (!stopRequested) {
			accumulator += System.currentTimeMillis() - prevTime;
			prevTime = System.currentTimeMillis();
			display.serviceEvents();
			if (paused) {
				// The rotate message is drawn only when the pause comes from the play area not
				// fitting.
				if (!screenFits && display.isReady()) drawRotateMessage();
				synchronized (lock) {
					try {
						lock.wait(500L);
					} catch (InterruptedException e) {
					}
				}
			} else {
				if (display.isReady()) {
					accumulator = updateTiming(accumulator);
				}
			}
		}
		// Runs only after requestStop, once the loop has seen the flag.
		GameData.savePersistent();
		Airplanes.instance.quit();
		thread = null;
	}

	/**
	 * Flushes only when runFrame reports a frame was run, and yields roughly every 100 ms of wall
	 * time.
	 */
	private long updateTiming(long accumulator) {
		boolean drawn;
		synchronized (lock) {
			drawn = runFrame();
		}
		if (drawn) {
			if (needsRepaint) {
				display.refresh();
				display.flushGraphics();
				needsRepaint = false;
			} else {
				display.flushGraphics();
			}
		}
		if (accumulator > 100L) {
			Thread.yield();
			accumulator = 0L;
		}
		return accumulator;
	}

	protected abstract void onStart();

	/**
	 * Polls every 100 ms and throws a RuntimeException once the display has not become ready
	 * within 2 seconds.
	 */
	private void waitForCanvas() {
		long startWait = System.currentTimeMillis();
		while (!display.isReady()) {
			display.serviceEvents();
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
			if (System.currentTimeMillis() - startWait >= 2000L) {
				throw new RuntimeException();
			}
		}
		waitForResizeIdle();
	}

	private void waitForResizeIdle() {
		long startWait = System.currentTimeMillis();
		long now = startWait;
		// Waits until no size change for 120 ms, but gives up after 600 ms.
		while (now - lastResizeTime < 120L && now - startWait < 600L) {
			try {
				Thread.sleep(30L);
			} catch (Exception e) {
			}
			now = System.currentTimeMillis();
		}
		// Set even when the 600 ms limit was hit, so later size changes lay out at once.
		resizeReady = true;
	}

	public static final void setScore(int value) {
		score = value;
		// Platform.setNewBestScore is called each time the score exceeds the best Platform
		// reports.
		if (score > Platform.getBestScore()) Platform.setNewBestScore(score);
	}

	public final int getScorePoints() {
		return Units.roundDiv(score);
	}

	protected final void requestStop() {
		stopRequested = true;
	}

	public final Widget getCurrentScreen() {
		return currentScreen;
	}

	public final void clearFlags() {
		flags = 0;
		pendingFlags = 0;
	}

	public final void addFlags(int mask) {
		applyAddFlags(mask);
	}

	public final void removeFlags(int mask) {
		applyRemoveFlags(mask);
	}

	public void applyAddFlags(int mask) {
		flags |= mask;
		pendingFlags |= mask;
	}

	public void applyRemoveFlags(int mask) {
		flags &= ~mask;
	}

	public final int getPendingFlags() {
		return flags | pendingFlags;
	}

	/**
	 * A null screen is not pushed but still becomes current, so currentScreen can differ from the
	 * stack top.
	 */
	public final void pushScreen(Widget screen) {
		if (screen != null) screenStack.push(screen);
		currentScreen = screen;
		clearFlags();
	}

	/**
	 * Unlike pushScreen, this keeps the flags, and it resets all cooldowns when a CooldownManager
	 * exists.
	 */
	public final void popScreen() {
		if (screenStack.empty()) return;
		screenStack.pop();
		if (screenStack.size() > 0) currentScreen = (Widget) screenStack.peek();
		else currentScreen = null;
		if (CooldownManager.getInstance() != null) CooldownManager.getInstance().resetAll();
	}

	public final void clearScreens() {
		screenStack.removeAllElements();
		currentScreen = null;
		clearFlags();
	}

	// A length of -1 is followed by an index into the shared table instead of inline data
	public static final byte[] readByteArray(DataInputStream is, byte[][] refTable) throws IOException {
		// The length is a signed 16-bit value, so inline arrays hold at most 32767 elements;
		// negative values other than -1 make array creation throw.
		short length = is.readShort();
		if (length == TABLE_REF) {
			short refId = is.readShort();
			// The table entry is returned as is, so every reference shares the same array.
			return refTable[refId];
		}
		byte[] array = new byte[length];
		int j = 0;
		while (j < length) {
			array[j] = is.readByte();
			j++;
		}
		return array;
	}

	public static final short[] readShortArray(DataInputStream is, short[][] refTable) throws IOException {
		short length = is.readShort();
		if (length == TABLE_REF) {
			short refId = is.readShort();
			return refTable[refId];
		}
		short[] array = new short[length];
		int j = 0;
		while (j < length) {
			array[j] = is.readShort();
			j++;
		}
		return array;
	}

	public static final short[][] readShort2DArray(DataInputStream is, short[][][] refTable) throws IOException {
		short length = is.readShort();
		if (length == TABLE_REF) {
			short refId = is.readShort();
			return refTable[refId];
		}
		short[][] array = new short[length][];
		int j = 0;
		while (j < length) {
			// Rows are read with a null table, so a -1 length inside a row throws
			// NullPointerException; only the outer level may refer to the table.
			array[j] = readShortArray(is, null);
			j++;
		}
		return array;
	}

	public static final short[][][] readShort3DArray(DataInputStream is, short[][][][] refTable) throws IOException {
		short length = is.readShort();
		if (length == TABLE_REF) {
			short refId = is.readShort();
			return refTable[refId];
		}
		short[][][] array = new short[length][][];
		int j = 0;
		while (j < length) {
			// Each element is a full two-dimensional block with its own length prefix.
			array[j] = readShort2DArray(is, null);
			j++;
		}
		return array;
	}

	public static final int[] readIntArray(DataInputStream is, int[][] refTable) throws IOException {
		short length = is.readShort();
		if (length == TABLE_REF) {
			short refId = is.readShort();
			return refTable[refId];
		}
		int[] array = new int[length];
		int j = 0;
		while (j < length) {
			// Elements are four-byte big-endian ints, as DataInputStream reads them.
			array[j] = is.readInt();
			j++;
		}
		return array;
	}

	public static final int[][] readInt2DArray(DataInputStream is, int[][][] refTable) throws IOException {
		short length = is.readShort();
		if (length == TABLE_REF) {
			short refId = is.readShort();
			return refTable[refId];
		}
		int[][] array = new int[length][];
		int j = 0;
		while (j < length) {
			array[j] = readIntArray(is, null);
			j++;
		}
		return array;
	}

	public static final int[][][] readInt3DArray(DataInputStream is, int[][][][] refTable) throws IOException {
		short length = is.readShort();
		if (length == TABLE_REF) {
			short refId = is.readShort();
			return refTable[refId];
		}
		int[][][] array = new int[length][][];
		int j = 0;
		while (j < length) {
			// Inner levels repeat the same inline layout with no table lookups.
			array[j] = readInt2DArray(is, null);
			j++;
		}
		return array;
	}
}
