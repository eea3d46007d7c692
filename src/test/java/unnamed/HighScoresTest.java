package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A round that beats a score opens the table for a name; table and name are kept; reset. */
public class HighScoresTest {

	@Test
	public void aBeatingScoreTakesANameThatIsKeptAndTheListKeyResetsTheTable() throws Exception {
		final GameScreen game = Player.start();
		Player.tap(Player.FIRE); // Start
		Player.waitForScene(2);
		HighscoreScreen table = Player.playRoundScoring(game, 150 * 2880);
		assertEquals("BBB", table.names[2]);
		// down: A to B; right; up twice: A, space, Z; fire on the middle letter moves on, on the last saves
		int[] keys = { Player.DOWN, Player.RIGHT, Player.UP, Player.UP, Player.FIRE, Player.FIRE };
		for (int i = 0; i < keys.length; i++) {
			Player.tap(keys[i]);
		}
		assertSame(table, game.getCurrentScreen());
		assertEquals("BZA", table.names[1]);

		// the next start reads table and name back; the name starts the next entry
		HighscoreScreen next = new HighscoreScreen(0, 0, 320, 192, game, BitmapFont.presets[0]);
		assertArrayEquals(table.names, next.names);
		assertArrayEquals(table.scores, next.scores);
		next.insertScore(300);
		assertEquals("BZA", next.names[0]);

		Player.tap(Player.SOFT2); // the list key opens the reset menu
		assertTrue(game.getCurrentScreen() instanceof ItemList);
		Player.tap(Player.SOFT2); // reset
		assertSame(table, game.getCurrentScreen());
		assertEquals("BBB", table.names[1]);
		assertEquals("BBB", new HighscoreScreen(0, 0, 320, 192, game, BitmapFont.presets[0]).names[1]);
	}
}
