/*
 * Gives every test the same Engine: start boots the MIDlet headless once and pauses its own frame
 * loop, so afterwards game time only advances through step(40) calls made here. Key helpers call
 * keyPressed and keyReleased directly and then step. State numbers are polled in bounded loops, so
 * a wrong path ends in a failed assertion instead of a hang.
 */
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator (a JVM a test class), stops its frame loop and drives it by keys and frames.
public abstract class Ride {
	
	/**
	 * Soft keys use negative codes, while FIRE and other keypad keys are character codes.
	 */
	static final int FIRE = '5', LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static Engine engine;
	
	// Starts the MIDlet with the JAD's app properties.
	static void start() throws Exception {
		// Later test classes in the same JVM reuse the running MIDlet and its in-memory record
		// store.
		if (Engine.instance == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "DCThrill", "--propertiesjad", "DCThrill.jad" });
			// Waits up to 100 × 50 ms, that is 5 s, for the MIDlet to set Engine.instance, then
			// another 500 ms.
			for (int i = 0; i < 100 && Engine.instance == null; i++) {
				Thread.sleep(50);
			}
			Thread.sleep(500);
		}
		engine = Engine.instance;
		engine.pause();
		Thread.sleep(100);
	}
	
	// Runs n frames of 40 ms.
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			engine.step(40);
		}
	}
	
	// Runs frames until the engine is in state s, at most n of them; returns whether it got there.
	static boolean until(int s, int n) {
		// The state is checked before each step, so this returns true after zero frames if already
		// there.
		for (int i = 0; i < n && engine.state != s; i++) {
			engine.step(40);
		}
		return engine.state == s;
	}
	
	// Presses and releases a key, then runs a frame.
	static void press(int keyCode) {
		engine.keyPressed(keyCode);
		engine.keyReleased(keyCode);
		frames(1);
	}
	
	// Through start-up (English, sound on, help panel closed) to the main menu.
	static void mainMenu() {
		// Gives each known start-up state its key and forces any other state to 0 with go, for at
		// most 3000 passes; callers see no result, so they check the state themselves.
		for (int i = 0; i < 3000 && engine.state != 0; i++) {
			int s = engine.state;
			if (s == 8) {
				press(RIGHT_SOFT);
			} else if (s == 28 || s == 11 || s == 33) {
				press(FIRE);
			} else if (s == 29 || s == 45) {
				frames(1);
			} else {
				engine.go(0);
			}
		}
	}
	
	// Chooses item i of the current menu with fire.
	static void choose(int i) {
		engine.menu.select(i);
		press(FIRE);
		frames(1);
	}
	
	// Closes GameController's message boxes, if any open.
	static void closeMessage() {
		// Three one-frame rounds catch messages that open one after another, and each open message
		// gets three frames before fire.
		for (int i = 0; i < 3; i++) {
			frames(1);
			if (GameController.messageShown) {
				frames(3);
				press(FIRE);
			}
		}
	}
	
	// Rides level (row, col) of the career from its level info: 6 held on the ground and let go in the air, messages closed.
	static void ride(int row, int col) {
		GameController.selectedRow = row;
		GameController.selectedCol = col;
		engine.go(40);
		closeMessage();
		press(FIRE);
		// The result is ignored because the loop below only runs while the state is 35.
		until(35, 30);
		// Holds '6' on the ground and releases it in the air for at most 5000 frames, that is 200
		// s of game time, stopping once GameScreen.mode is 2.
		for (int i = 0; i < 5000 && engine.state == 35 && GameScreen.mode != 2; i++) {
			if (GameController.messageShown) {
				closeMessage();
			}
			if (GameScreen.inAir()) {
				engine.keyReleased('6');
			} else {
				engine.keyPressed('6');
			}
			engine.step(40);
		}
		// Releasing after the loop keeps a held '6' from reaching the next screen.
		engine.keyReleased('6');
		closeMessage();
	}
	
	// Holds 6 until the ride ends, messages closed: with nothing letting go in the air, a crash.
	static void crash() {
		for (int i = 0; i < 3000 && engine.state == 35; i++) {
			closeMessage();
			engine.keyPressed('6');
			engine.step(40);
		}
		engine.keyReleased('6');
	}
}
