/*
 * Walks a career through the engine's states, checking each by its state number and the shared
 * static fields of GameController and GameScreen. The engine is started once and the tests run in
 * name order, so each test begins where the previous one left the engine, its progress and its
 * saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The demo, the map, the level info, the ride, results, unlocks and saving.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest extends Ride {
	
	/**
	 * Runs once for the whole class, so every test shares one started engine.
	 */
	@BeforeClass
	public static void up() throws Exception {
		start();
		mainMenu();
	}
	
	@Test
	public void a_firstPlayShowsTheDemoTheStoryAndTheNewRow() {
		choose(2);
		// The first play goes through state 38 and advances frames while there.
		assertEquals(38, engine.state);
		frames(20);
		assertTrue(GameScreen.frames > 10);
		press(FIRE);
		frames(1);
		assertEquals(27, engine.state);
		press(FIRE);
		assertTrue(until(39, 20));
		assertFalse(GameController.firstRun);
		assertTrue(GameController.messageShown);
		assertEquals(Device.getText(22), engine.menu == null ? Device.getText(22) : null);
	}
	
	@Test
	public void b_mapMovesOverUnlockedLevelsOnly() {
		engine.go(39);
		closeMessage();
		closeMessage();
		GameController.selectedCol = 0;
		press('6');
		assertEquals(0, GameController.selectedCol);
		// Column 1 is unlocked only for this check and locked again below, so later tests see the
		// first column as the only open level.
		GameController.unlocked[0][1] = true;
		press('6');
		assertEquals(1, GameController.selectedCol);
		press('8');
		assertEquals(0, GameController.selectedRow);
		press('4');
		assertEquals(0, GameController.selectedCol);
		GameController.unlocked[0][1] = false;
		press(FIRE);
		frames(1);
		assertEquals(40, engine.state);
		press(RIGHT_SOFT);
		frames(1);
		assertEquals(39, engine.state);
		press(RIGHT_SOFT);
		frames(1);
		assertEquals(0, engine.state);
	}
	
	@Test
	public void c_levelInfoWithholdsLockedDifficulties() {
		engine.go(40);
		closeMessage();
		press('6');
		frames(1);
		assertEquals(1, GameController.difficulty);
		// The locked difficulty leaves the left soft command empty and shows a message.
		assertEquals(-1, Device.commands[0]);
		assertTrue(GameController.messageShown);
		closeMessage();
		press(FIRE);
		frames(1);
		assertEquals(40, engine.state);
		press('4');
		frames(1);
		assertEquals(0, Device.commands[0]);
		press(FIRE);
		assertTrue(until(35, 30));
		assertTrue(GameController.messageShown);
	}
	
	@Test
	public void d_finishedRideScoresUnlocksAndSaves() {
		ride(0, 0);
		assertEquals(35, engine.state);
		assertTrue(GameScreen.player.isFinished());
		int score = GameScreen.score();
		assertTrue(score > 0 && score <= Levels.maxScores[0][0]);
		press(FIRE);
		// 65537 is the state the finished ride leads to, whose menu lists the score, the record
		// and the statistics.
		assertTrue(until(65537, 5));
		assertEquals("Score: " + score, engine.menu.texts[0]);
		assertEquals("New record!", engine.menu.texts[1]);
		assertTrue(engine.menu.texts[2].startsWith("Top speed: "));
		press(FIRE);
		assertTrue(until(39, 20));
		assertTrue(GameController.unlocked[0][1]);
		assertEquals(2, GameScreen.levelFlags[0][0]);
		assertNotNull(Device.loadRecord("c"));
		// Progress is reset, then command 11 reloads it from the record saved by the ride.
		GameController.resetProgress();
		GameController.handleCommand(11, 0);
		assertEquals(score, GameController.bestScores[0][0]);
		assertTrue(GameController.unlocked[0][1]);
		assertTrue(GameScreen.totalTime > 0 && GameController.recordedTimes[0][0] > 0);
	}
	
	@Test
	public void e_pauseMenuResumesRestartsAndQuits() {
		engine.go(40);
		press(FIRE);
		until(35, 30);
		closeMessage();
		press(RIGHT_SOFT);
		frames(1);
		assertEquals(10, engine.state);
		choose(0);
		assertEquals(35, engine.state);
		engine.hideNotify();
		engine.showNotify();
		engine.pause();
		frames(2);
		assertEquals(10, engine.state);
		choose(4);
		assertEquals(35, engine.state);
		press(RIGHT_SOFT);
		frames(1);
		choose(5);
		assertTrue(until(39, 20));
	}
	
	@Test
	public void f_crashOffersRetryAndQuitAndCounts() {
		int failures = GameScreen.failures;
		engine.go(40);
		press(FIRE);
		until(35, 30);
		crash();
		assertEquals(16, engine.state);
		assertEquals(failures + 1, GameScreen.failures);
		choose(0);
		assertEquals(35, engine.state);
		assertFalse(GameScreen.failed);
		engine.go(16);
		choose(1);
		assertTrue(until(39, 20));
	}
	
	@Test
	public void g_saveRoundTripAndShortSaves() {
		GameController.resetProgress();
		GameController.bestScores[2][32] = 1234;
		GameController.unlocked[1][0] = true;
		GameScreen.levelFlags[1][5] = 6;
		GameScreen.failures = 7;
		GameController.saveProgress();
		byte[] save = Device.loadRecord("c");
		GameController.resetProgress();
		GameController.handleCommand(11, 0);
		assertEquals(1234, GameController.bestScores[2][32]);
		assertTrue(GameController.unlocked[1][0]);
		assertEquals(6, GameScreen.levelFlags[1][5]);
		assertEquals(7, GameScreen.failures);
		assertEquals(1, GameController.selectedRow);
		// Only the first 100 bytes of the save are kept; loading them restores defaults with the
		// first level unlocked.
		byte[] cut = new byte[100];
		System.arraycopy(save, 0, cut, 0, 100);
		Device.saveRecord("c", cut, 1);
		GameController.handleCommand(11, 0);
		assertEquals(0, GameController.bestScores[2][32]);
		assertEquals(0, GameScreen.failures);
		assertTrue(GameController.unlocked[0][0]);
	}
	
	@Test
	public void h_lastLevelOfARowUnlocksTheNextRowAndThePowerTierRises() {
		GameController.resetProgress();
		for (int j = 0; j < 33; j++) {
			GameController.unlocked[0][j] = true;
			GameScreen.levelFlags[0][j] = (byte) (j < 32 ? 2 : 0);
		}
		// One below the first tier, so the ride's score lifts the summed best scores past it.
		GameController.bestScores[0][0] = Levels.scoreTiers[0] - 1;
		GameController.gameMode = 1;
		GameController.difficulty = 0;
		ride(0, 32);
		press(FIRE);
		assertTrue(until(65537, 5));
		assertTrue(GameController.unlocked[1][0]);
		assertFalse(GameController.unlocked[1][1]);
		// With a bonus available, the results lead to state 22 before the map.
		GameController.bonusAvailable = true;
		press(FIRE);
		frames(1);
		assertEquals(22, engine.state);
		press(FIRE);
		assertTrue(until(39, 20));
		assertEquals(1, GameController.selectedRow);
		assertTrue(GameController.messageShown);
		closeMessage();
		press(FIRE);
		frames(1);
		assertEquals(40, engine.state);
		assertTrue(GameController.messageShown);
		closeMessage();
		// the summed best scores passed a power tier: the next visit shows the retry hint, once
		engine.go(40);
		assertTrue(GameController.messageShown);
		closeMessage();
		engine.go(40);
		assertFalse(GameController.messageShown);
	}
	
	@Test
	public void i_completedGameShowsTheSummary() {
		engine.go(65537);
		// With all stars set, the results lead to states 23 and 25 before the map.
		GameController.allFiveStars = true;
		press(FIRE);
		frames(1);
		assertEquals(23, engine.state);
		press(FIRE);
		frames(1);
		assertEquals(25, engine.state);
		press(FIRE);
		assertTrue(until(39, 20));
	}
}
