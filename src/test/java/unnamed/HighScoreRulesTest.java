package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/** The rules the high-score table rests on: where a score goes, letter and cursor wrapping, the stored table. */
public class HighScoreRulesTest {

	/** A table as it opens with nothing stored. */
	private static HighscoreScreen fresh() throws Exception {
		Player.start();
		RecordStorage.delete("HighscoresRecord");
		RecordStorage.delete("LastNameRecord");
		return new HighscoreScreen(0, 0, 320, 192, GameScreen.getInstance(), BitmapFont.presets[0]);
	}

	@Test
	public void aScoreGoesBelowEqualOnesShiftsTheRestDownAndPadsAllToItsWidth() throws Exception {
		HighscoreScreen table = fresh();
		table.insertScore(10); // beats none
		assertEquals("JJJ", table.names[9]);
		table.insertScore(100);
		assertArrayEquals(new String[] { "0200", "0100", "0100", "0090", "0080", "0070", "0060", "0050", "0030", "0020" }, table.scores);
		assertArrayEquals(new String[] { "AAA", "BBB", "AAA", "CCC", "DDD", "EEE", "FFF", "GGG", "HHH", "III" }, table.names);

		table = fresh();
		table.insertScore(12345);
		assertEquals("12345", table.scores[0]);
		assertEquals("00200", table.scores[1]);
		assertEquals("00020", table.scores[9]);
	}

	@Test
	public void lettersWrapThroughSpaceAndTheCursorWrapsAtBothEnds() throws Exception {
		HighscoreScreen table = fresh();
		table.insertScore(500); // edits "AAA" in the first row
		table.handleKeys(GameCanvas.UP_PRESSED);
		table.handleKeys(GameCanvas.UP_PRESSED);
		assertEquals("ZAA", table.names[0]);
		table.handleKeys(GameCanvas.LEFT_PRESSED); // left from the first letter goes to the last
		table.handleKeys(GameCanvas.DOWN_PRESSED);
		assertEquals("ZAB", table.names[0]);
		table.handleKeys(GameCanvas.RIGHT_PRESSED); // right from the last letter goes to the first
		table.handleKeys(GameCanvas.DOWN_PRESSED);
		assertEquals(" AB", table.names[0]);
		table.handleKeys(GameCanvas.DOWN_PRESSED);
		assertEquals("AAB", table.names[0]);
	}

	@Test
	public void aMissingRecordGivesTheDefaultsAndAStoredTableIsReadBackWithItsMarks() throws Exception {
		HighscoreScreen table = fresh();
		assertArrayEquals(new String[] { "0200", "0100", "0090", "0080", "0070", "0060", "0050", "0030", "0020", "0010" }, table.scores);
		assertEquals("JJJ", table.names[9]);
		GameScreen.getInstance().resumeSaved = true; // a score made after Load is marked
		table.insertScore(250);
		GameScreen.getInstance().resumeSaved = false;
		for (int i = 0; i < 3; i++) {
			table.handleKeys(GameCanvas.FIRE_PRESSED); // on the last letter it saves
		}
		HighscoreScreen back = new HighscoreScreen(0, 0, 320, 192, GameScreen.getInstance(), BitmapFont.presets[0]);
		assertArrayEquals(table.names, back.names);
		assertArrayEquals(table.scores, back.scores);
		assertTrue(back.highlighted[0]);
		assertFalse(back.highlighted[1]);
	}
}
