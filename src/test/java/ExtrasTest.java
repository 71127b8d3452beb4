/*
 * Drives the running game through three extras in name order, and each test starts from the state
 * the one before left behind. The first enables links from the main menu, then checks the parsed
 * entries and paging. The second opens the help panel and switches it off. The third enters a
 * keypad sequence that unlocks levels and forces finishes by holding a key. All three share Ride's
 * single Engine and the saved records, so reordering them changes what each one sees.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The links screen, the help panel and the cheat code.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest extends Ride {
	
	@BeforeClass
	public static void up() throws Exception {
		// start boots the MIDlet only if none is running, so this class may inherit settings from
		// earlier classes; mainMenu steps through whatever start-up screens remain.
		start();
		mainMenu();
	}
	
	@Test
	public void a_linksAreEnabledParsedAndPaged() {
		// Item 1 returns to the menu, empties slot 1, shows "Links" in slot 6 and stores 1 in byte
		// 3 of the settings record.
		choose(1);
		assertEquals(0, engine.state);
		assertNull(engine.menu.texts[1]);
		assertEquals("Links", engine.menu.texts[6]);
		assertEquals(1, Device.loadRecord("settings")[3]);
		choose(6);
		assertEquals(31, engine.state);
		// Six frames let the links screen load and parse its entries before the array is read.
		frames(6);
		String[] l = AdScreen.links;
		assertEquals(4, l.length);
		assertEquals("http://localhost:8080/first?x=1&aid=1102&clk=0&car=local&lng=en", l[0]);
		assertEquals("nolink", l[1]);
		assertEquals("http://localhost:8080/second?aid=7&lng=de&clk=0&car=local", l[2]);
		assertNull(l[3]);
		assertTrue(AdScreen.activePage == AdScreen.pages[0]);
		// Paging wraps: '4' on page 0 goes to page 3, and two '6' presses from page 3 pass page 0
		// and land on page 1.
		press('4');
		frames(1);
		assertTrue(AdScreen.activePage == AdScreen.pages[3]);
		press('6');
		press('6');
		frames(1);
		assertTrue(AdScreen.activePage == AdScreen.pages[1]);
		// Page 1 holds the "nolink" entry, so fire shows noLinkPage, and the right soft key
		// returns to the same page.
		press(FIRE);
		frames(2);
		assertTrue(AdScreen.activePage == AdScreen.noLinkPage);
		press(RIGHT_SOFT);
		frames(2);
		assertTrue(AdScreen.activePage == AdScreen.pages[1]);
		press('6');
		frames(1);
		// Page 2 has a real link, and firing it leaves for the main menu with item 6 still
		// selected.
		press(FIRE);
		frames(2);
		assertEquals(0, engine.state);
		assertEquals(6, engine.menu.selectedIndex);
	}
	
	@Test
	public void b_helpPanelOpensFromTheMenuAndCanBeSwitchedOff() {
		mainMenu();
		assertEquals("Tips", engine.menu.texts[0]);
		choose(0);
		assertEquals(34, engine.state);
		press(FIRE);
		frames(2);
		assertEquals(0, engine.state);
		choose(0);
		// Pressing '8' before closing switches the panel off, so the menu drops its slot 0.
		press('8');
		press(FIRE);
		frames(2);
		assertEquals(0, engine.state);
		assertNull(engine.menu.texts[0]);
	}
	
	@Test
	public void c_cheatUnlocksEverythingStopsSavingAndForcesFinishes() {
		mainMenu();
		// The "c" record is read before the cheat so it can be compared after a forced finish,
		// showing that nothing was saved.
		byte[] before = Device.loadRecord("c");
		int[] code = { '2', '6', '2', '7', '8', '3', '7', '9', '9' };
		for (int i = 0; i < code.length; i++) {
			press(code[i]);
		}
		assertTrue(GameController.unlocked[2][32]);
		// Setting the mode and level, then entering state 40, follows the same path as Ride.ride.
		GameController.gameMode = 1;
		GameController.selectedRow = 1;
		GameController.selectedCol = 4;
		engine.go(40);
		closeMessage();
		press(FIRE);
		assertTrue(until(35, 30));
		closeMessage();
		// Holding '2' for three frames forces a finish at three fifths of the maximum, using
		// integer division: a maximum of 1000 gives 600.
		engine.keyPressed('2');
		frames(3);
		engine.keyReleased('2');
		closeMessage();
		assertEquals(Levels.maxScores[1][4] * 3 / 5, GameController.bestScores[1][4]);
		assertTrue(until(65537, 5));
		// Records are compared as strings and null-safe, so an absent record before must also be
		// absent after.
		assertEquals(before == null ? null : new String(before), Device.loadRecord("c") == null ? null : new String(Device.loadRecord("c")));
		GameController.selectedCol = 5;
		// Entering state 65541 moves on to column 5, where holding '8' forces a finish at the full
		// maximum.
		engine.go(65541);
		assertTrue(until(35, 30));
		closeMessage();
		engine.keyPressed('8');
		frames(3);
		engine.keyReleased('8');
		closeMessage();
		assertEquals(Levels.maxScores[1][5], GameController.bestScores[1][5]);
	}
}
