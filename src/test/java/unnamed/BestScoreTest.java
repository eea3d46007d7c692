package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The best score is kept in PersistentVariablesRecord, shown in scene 2, cleared by About's Quit. */
public class BestScoreTest {

	/** The number stage two's sprite 10 (the one labelled by intTables[39]) shows. */
	private static String shownBest() {
		java.util.Vector sprites = GameScreen.getInstance().world.sprites;
		for (int i = 0; i < sprites.size(); i++) {
			Picture p = ((Level) sprites.elementAt(i)).picture;
			if (p != null && Player.field(Picture.class, p, "label") == GameData.intTables[39]) {
				return ((String[]) Player.field(Picture.class, p, "texts"))[1];
			}
		}
		return null;
	}

	/** What the next start loads; -1 when nothing is. */
	private static int stored() {
		synchronized (GameScreen.getInstance().lock) {
			int kept = GameData.persistentValues[0];
			GameData.persistentValues[0] = -1;
			GameData.loadPersistent();
			int loaded = GameData.persistentValues[0];
			GameData.persistentValues[0] = kept;
			return loaded;
		}
	}

	@Test
	public void theBestIsSavedAtASceneChangeShownInSceneTwoAndClearedByAboutsQuit() throws Exception {
		final GameScreen game = Player.start();
		Player.tap(Player.FIRE); // Start
		Player.waitForScene(2);
		assertEquals("0", shownBest());
		Player.playRoundScoring(game, 3 * 2880);
		final int best = GameData.persistentValues[0];
		assertTrue(best >= 3 * 2880);
		Player.tap(Player.SOFT1); // closes the table
		Player.tap(Player.FIRE); // the game-over sprite plays again
		Player.waitFor("scene 2 again", new Player.Condition() {
			public boolean holds() {
				return SpriteManager.groups[37].count == 0 && !((Boolean) Player.field("transitioning")).booleanValue();
			}
		});
		assertEquals(Integer.toString(Units.roundDiv(best)), shownBest());
		assertEquals(best, stored());

		Player.tap(Player.SOFT1); // the bottom bar: Restart goes to scene 1
		Player.tap(Player.DOWN);
		Player.tap(Player.DOWN);
		Player.tap(Player.FIRE);
		Player.start(); // waits for the main menu
		Player.tap(Player.DOWN); // options, then About
		Player.tap(Player.FIRE);
		Player.tap(Player.DOWN);
		Player.tap(Player.FIRE);
		Player.tap(Player.SOFT2); // Quit
		Player.start();
		assertEquals(0, GameData.persistentValues[0]);
		assertEquals(0, stored());
	}

	@Test
	public void aRecordWithAnotherSignatureIsDropped() throws Exception {
		Player.start();
		String signature = Units.signature;
		Units.signature = "another game";
		GameData.savePersistent();
		Units.signature = signature;
		assertEquals(-1, stored());
		assertNull(RecordStorage.read(GameData.PERSISTENT_RMS_NAME));
	}
}
