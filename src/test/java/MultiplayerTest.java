/*
 * Plays one three-player round on a single level. Player 1 finishes it through Ride.ride, player 2
 * crashes and retries from the crash menu, and player 3 quits mid-ride from the soft-key menu. The
 * ranking is then parsed and checked for order. The test also checks that multiplayer results
 * leave career best scores and unlocks unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Players take turns on one level and see a ranking.
public class MultiplayerTest extends Ride {
	
	@BeforeClass
	public static void up() throws Exception {
		start();
		mainMenu();
	}
	
	@Test
	public void threePlayersFinishCrashAndQuitThenSeeTheRanking() {
		choose(3);
		assertEquals(21, engine.state);
		// On state 21, '6' then fire sets gameMode 3 and opens the turn screen (state 19) for
		// player 1.
		press('6');
		press(FIRE);
		frames(1);
		assertEquals(3, GameController.gameMode);
		assertEquals(19, engine.state);
		assertEquals("Player 1: ready", engine.menu.texts[0]);
		press(FIRE);
		assertTrue(until(39, 20));
		closeMessage();
		press(FIRE);
		frames(1);
		assertEquals(40, engine.state);
		closeMessage();
		ride(0, 0);
		assertTrue(until(19, 100));
		assertEquals("Player 2: ready", engine.menu.texts[0]);
		press(FIRE);
		assertTrue(until(35, 30));
		// The crash ends in state 16, and item 1 there goes back to a turn screen.
		crash();
		assertEquals(16, engine.state);
		choose(1);
		assertEquals(19, engine.state);
		press(FIRE);
		assertTrue(until(35, 30));
		closeMessage();
		engine.keyPressed('6');
		// Holding '6' for 25 frames gives player 3 a positive score before quitting through item 5
		// of the right soft key menu.
		frames(25);
		engine.keyReleased('6');
		press(RIGHT_SOFT);
		frames(1);
		choose(5);
		assertTrue(until(20, 10));
		int[] ranked = new int[3];
		for (int i = 0; i < 3; i++) {
			String line = engine.menu.texts[i];
			// Each line reads "Player N: score", and the number after ": " is parsed.
			ranked[i] = Integer.parseInt(line.substring(line.indexOf(": ") + 2));
		}
		assertTrue(engine.menu.texts[0].startsWith("Player 1: "));
		assertTrue(ranked[0] >= ranked[1] && ranked[1] >= ranked[2] && ranked[2] > 0);
		// Scoring in multiplayer must not touch the career table or unlock level (0, 1).
		assertEquals(0, GameController.bestScores[0][0]);
		assertFalse(GameController.unlocked[0][1]);
		// Fire on the ranking starts a new round at player 1, and item 1 leaves it for the main
		// menu.
		press(FIRE);
		frames(1);
		assertEquals(19, engine.state);
		assertEquals("Player 1: ready", engine.menu.texts[0]);
		choose(1);
		assertEquals(0, engine.state);
	}
}
