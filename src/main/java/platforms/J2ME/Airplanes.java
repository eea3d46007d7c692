package platforms.J2ME;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.Display;
import unnamed.GameScreen;
import unnamed.Resources;

/**
 * The MIDlet the host starts. The first startApp loads strings, descriptors and fonts, builds the
 * game on its canvas and starts the loop thread; a later startApp resumes what pauseApp paused.
 */
public class Airplanes extends MIDlet {
	public static Airplanes instance;
	private Display canvas;

	public Airplanes() {
		instance = this;
	}

	protected void startApp() {
		if (canvas != null) {
			GameScreen.getInstance().resume();
			return;
		}
		// Strings first: the image loading error paths read them.
		Resources.init();
		BitmapFont.initPresets();
		canvas = new Display();
		// The game exists before the canvas is shown, so its callbacks always find it.
		GameScreen.start(canvas);
		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
		GameScreen.getInstance().startThread();
	}

	protected void pauseApp() {
		GameScreen.getInstance().pause();
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Called by GameLoop.run when the loop has ended and the persistent record is saved. */
	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}

	/** The bytes of a classpath resource such as /data/data.bin; a missing one throws. */
	public static byte[] readBytes(String name) throws IOException {
		InputStream in = Airplanes.class.getResourceAsStream(name);
		if (in == null) throw new IOException("Missing resource " + name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public static byte[] loadResource(String name) throws IOException {
		return readBytes(name);
	}
}
