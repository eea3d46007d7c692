package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A round of scene 2 from the main menu: fire starts it, the score rises and is shown, the
 * player climbs while fire is held and falls after, the ground ends the round, and fire on the
 * game-over sprite plays again.
 */
public class RoundTest {

	static Level player() {
		ObjectGroup g = SpriteManager.groups[8];
		return g.count == 0 ? null : GameScreen.getInstance().world.getSprite(g.values[g.size - 1]);
	}

	static void waitForVelocity(String what, final boolean up) throws Exception {
		Player.waitFor(what, new Player.Condition() {
			public boolean holds() {
				return player() != null && (up ? player().bounds.getVelocityY() < 0 : player().bounds.getVelocityY() > 0);
			}
		});
	}

	@Test
	public void aRoundIsFlownFromTheStartToItsEndAndPlayedAgain() throws Exception {
		final GameScreen game = Player.start();
		Player.tap(Player.FIRE); // Start
		Player.waitForScene(2);
		assertEquals(1, SpriteManager.groups[9].count);
		Player.press(Player.FIRE); // the list-9 sprite starts the round
		Player.waitFor("the round", new Player.Condition() {
			public boolean holds() {
				return GameData.counters[0] == 2880 && SpriteManager.groups[9].count == 0;
			}
		});
		// the player falls, climbs while fire is held and falls again after it
		waitForVelocity("a fall", false);
		Player.display().keyPressed(Player.FIRE);
		waitForVelocity("a climb", true);
		Player.display().keyReleased(Player.FIRE);
		waitForVelocity("a fall", false);
		// the score rises with time and the score text shows it
		Player.waitFor("the score", new Player.Condition() {
			public boolean holds() {
				return GameLoop.score >= 2880;
			}
		});
		synchronized (game.lock) {
			Picture text = game.world.getImage(SpriteManager.groups[16].values[0]);
			assertEquals(Integer.toString(GameLoop.score / 2880), ((String[]) Player.field(Picture.class, text, "texts"))[1]);
		}
		// the ground (group 1) ends the round: the player goes, the game-over sprite comes
		Player.waitFor("the end of the round", new Player.Condition() {
			public boolean holds() {
				synchronized (game.lock) {
					return GameData.counters[4] == 2880 && SpriteManager.groups[8].count == 0;
				}
			}
		});
		assertEquals(0, GameData.counters[0]);
		assertEquals(1, SpriteManager.groups[37].count);
		assertTrue(GameData.persistentValues[0] >= 2880);
		Player.waitFor("the table", new Player.Condition() {
			public boolean holds() {
				return game.getCurrentScreen() instanceof HighscoreScreen;
			}
		});
		for (int i = 0; i < 3; i++) {
			Player.tap(Player.FIRE); // the name's three letters
		}
		Player.tap(Player.SOFT1); // closes the table
		Player.press(Player.FIRE); // fire on the game-over sprite plays again
		Player.waitForScene(2);
		Player.waitFor("scene 2 afresh", new Player.Condition() {
			public boolean holds() {
				return SpriteManager.groups[37].count == 0 && SpriteManager.groups[9].count == 1;
			}
		});
		Player.press(Player.FIRE);
		Player.waitFor("the second round", new Player.Condition() {
			public boolean holds() {
				return GameData.counters[0] == 2880 && player() != null;
			}
		});
	}
}
