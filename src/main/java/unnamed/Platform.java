package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * What the game asks of the phone: the orientation it draws in, the time scale, the best score of
 * the round (GameLoop.newBestScore) and the settings record, which holds the sound mode.
 */
public final class Platform {
	static final String SETTINGS_RMS_NAME = "SettingsRecord";

	private Platform() {
	}

	/** The layout is written for a 240x320 portrait screen drawn rotated. */
	public static int getOrientation() {
		return 1;
	}

	/** Game time runs at getTimeScale() / 5 of real time. */
	public static int getTimeScale() {
		return 5;
	}

	/** The best score kept: a round's score that passes it is kept in newBestScore for endRound. */
	public static int getBestScore() {
		return GameData.persistentValues[0];
	}

	/** Scheduler.endRound keeps it in GameData.persistentValues[0] when it beats the best. */
	public static void setNewBestScore(int score) {
		GameLoop.newBestScore = score;
	}

	/** Stores the sound mode the game switches to; toggleMode then sets GameScreen.soundMode. */
	public static void setSound(int mode) {
		try {
			store(mode);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The sound mode last stored, read back when the game starts; the default if none is stored. */
	public static int getSound() {
		byte[] data = RecordStorage.read(SETTINGS_RMS_NAME);
		if (data == null) return Units.DEFAULT_MODE;
		try {
			return new DataInputStream(new ByteArrayInputStream(data)).readInt();
		} catch (IOException e) {
			return Units.DEFAULT_MODE;
		}
	}

	public static void save() throws IOException {
		store(GameScreen.soundMode);
	}

	private static void store(int mode) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(mode);
		dos.flush();
		RecordStorage.write(SETTINGS_RMS_NAME, bos.toByteArray());
	}
}
