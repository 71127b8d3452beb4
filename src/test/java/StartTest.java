/*
 * Runs in name order on a freshly started MIDlet, and each test depends on the ones before it. The
 * first must see the first-run screens before anything else changes state, and the rest start from
 * mainMenu. Together they cover language choice, menu items, options that write the settings
 * record, resetting progress, and a suspend and resume that lets the engine's own loop run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// Start-up, the main menu, options and suspending.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Ride {
	
	@BeforeClass
	public static void up() throws Exception {
		start();
	}
	
	@Test
	public void a_startUpAsksTheLanguageOnlyOnTheFirstRun() {
		// Right after start the engine is in state 28; mainMenu is not used here because it would
		// skip the screens under test.
		assertEquals(28, engine.state);
		frames(5);
		press(FIRE);
		assertTrue(until(29, 10));
		assertTrue(until(8, 200));
		// On the language screen (state 8), '8' switches the text to German at once; '2' moves
		// back, so the right soft key confirms English.
		press('8');
		assertEquals("de", Device.getText(126));
		press('2');
		press(RIGHT_SOFT);
		assertEquals(11, engine.state);
		press(FIRE);
		assertTrue(until(33, 50));
		assertTrue(GameScreen.player != null);
		press(FIRE);
		frames(1);
		assertEquals(0, engine.state);
		// Byte 0 of the settings record holds the language, and it is 0 for English.
		assertEquals(0, Device.loadRecord("settings")[0]);
		assertFalse(new GameScreen((DCThrill) Device.midlet).checkCondition(41));
	}
	
	@Test
	public void b_mainMenuShowsItemsAsTheGameEnablesThem() {
		mainMenu();
		MenuComponent m = engine.menu;
		assertEquals("Tips", m.texts[0]);
		assertEquals("Enable links", m.texts[1]);
		assertNull(m.texts[6]);
		assertNull(m.texts[7]);
		choose(5);
		// Item 5 opens state 7, and its first item is plain text.
		assertEquals(7, engine.state);
		assertEquals(MenuComponent.TEXT, engine.menu.kinds[0]);
		press(RIGHT_SOFT);
		assertEquals(0, engine.state);
		choose(8);
		assertEquals(17, engine.state);
		// On a fresh record store the statistics screen (state 17) shows zero totals.
		assertEquals("Total score: 0", engine.menu.texts[0]);
		assertEquals("Longest air time: 0.00 s", engine.menu.texts[8]);
		press(FIRE);
		frames(1);
		assertEquals(0, engine.state);
	}
	
	@Test
	public void c_optionsChangeVolumeLanguageAndProgressAndAreSaved() throws Exception {
		mainMenu();
		choose(4);
		assertEquals(4, engine.state);
		int volume = Device.getSoundVolume();
		engine.menu.select(1);
		// With row 1 selected, '4' lowers the volume by exactly one.
		press('4');
		assertEquals(volume - 1, Device.getSoundVolume());
		// Item 3 opens the language menu (state 9), and item 1 there picks German, which writes 1
		// to settings byte 0.
		choose(3);
		assertEquals(9, engine.state);
		choose(1);
		assertEquals(4, engine.state);
		assertEquals("Optionen", engine.menu.texts[3] == null ? null : Device.getText(11));
		// infoForm is private and static, so it is read by reflection to check that it was rebuilt
		// with the new language's text 10.
		Field infoForm = GameController.class.getDeclaredField("infoForm");
		infoForm.setAccessible(true);
		assertEquals(Device.getText(10), ((MenuComponent) infoForm.get(null)).texts[0]);
		assertEquals(1, Device.loadRecord("settings")[0]);
		// A planted score is cleared by item 4, its confirmation (state 65538) and item 0.
		GameController.bestScores[0][0] = 500;
		choose(4);
		assertEquals(65538, engine.state);
		choose(0);
		assertEquals(4, engine.state);
		assertEquals(0, GameController.bestScores[0][0]);
		// Leaving the options saves the volume in settings byte 1.
		choose(5);
		assertEquals(0, engine.state);
		assertEquals(volume - 1, Device.loadRecord("settings")[1]);
		Device.setSoundVolume(5);
		// Constructing a GameScreen reloads the saved volume, overriding the 5 just set.
		new GameScreen((DCThrill) Device.midlet);
		assertEquals(volume - 1, Device.getSoundVolume());
		// Switches back to English through options and the language menu, so later classes see
		// English texts.
		engine.menu.select(4);
		choose(4);
		choose(3);
		choose(0);
		frames(1);
		assertEquals("en", Device.getText(126));
	}
	
	@Test
	public void d_suspendAndResumeKeepTheMenuWorking() throws Exception {
		mainMenu();
		// Resumes through MicroEmulator, so the engine's own loop runs; sleeps replace frames, and
		// pause hands control back to step-driven tests.
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		host.pauseApp();
		host.startApp();
		Thread.sleep(500);
		engine.menu.select(4);
		engine.keyPressed(FIRE);
		engine.keyReleased(FIRE);
		Thread.sleep(500);
		engine.pause();
		assertEquals(4, engine.state);
	}
}
