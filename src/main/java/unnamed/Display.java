package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game's full-screen canvas. Keys are queued as flag bits (the GameCanvas key-state bits of
 * their game actions, and GameLoop.SOFT1_PRESSED/SOFT2_PRESSED for the two soft keys) and reach the game on its
 * loop thread in serviceEvents. All drawing goes through the shared OrientedGraphics.
 */
public final class Display extends GameCanvas {
	/** Queued key events: a press is its mask, a release the complement of its mask. */
	private final Vector events = new Vector();
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;

	public Display() {
		super(false);
		setFullScreenMode(true);
	}

	public boolean isReady() {
		return isShown();
	}

	public void serviceEvents() {
		// Applied in arrival order, so a press and release between two frames still reaches one
		// tick through the pending flags.
		while (!events.isEmpty()) {
			int event = ((Integer) events.elementAt(0)).intValue();
			events.removeElementAt(0);
			if (event > 0) GameScreen.instance.addFlags(event);
			else GameScreen.instance.removeFlags(~event);
		}
	}

	public void setViewport(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Points the shared OrientedGraphics at the current buffer (a size change makes a new one),
	 * blacks out the screen around the viewport and clips drawing to it.
	 */
	public void refresh() {
		Graphics g = getOrientedGraphics().graphics;
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), viewY);
		g.fillRect(0, viewY + viewHeight, getWidth(), getHeight() - viewY - viewHeight);
		g.fillRect(0, viewY, viewX, viewHeight);
		g.fillRect(viewX + viewWidth, viewY, getWidth() - viewX - viewWidth, viewHeight);
		g.setClip(viewX, viewY, viewWidth, viewHeight);
	}

	public OrientedGraphics getOrientedGraphics() {
		return OrientedGraphics.useShared(getGraphics());
	}

	protected void keyPressed(int keyCode) {
		int mask = toFlag(keyCode);
		if (mask != 0) events.addElement(new Integer(mask));
	}

	protected void keyReleased(int keyCode) {
		int mask = toFlag(keyCode);
		if (mask != 0) events.addElement(new Integer(~mask));
	}

	/** MicroEmulator's soft key codes are -6 and -7. */
	private int toFlag(int keyCode) {
		if (keyCode == -6) return GameLoop.SOFT1_PRESSED;
		if (keyCode == -7) return GameLoop.SOFT2_PRESSED;
		int action = getGameAction(keyCode);
		if (action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE) return 1 << action;
		return 0;
	}

	protected void sizeChanged(int w, int h) {
		GameScreen.instance.onSurfaceChanged(w, h);
	}

	/** The first show (at start) only arms onShow; a later show resumes the game. */
	protected void showNotify() {
		GameScreen.instance.onShow();
	}

	protected void hideNotify() {
		GameScreen.instance.onHide();
	}
}
