/*
 * Sets up everything on the first startApp. Device.midlet is set first, since Device reads app
 * properties through it; then the three text styles are made, and then the Engine, whose
 * constructor enters the splash state. Later starts only show the engine again. PauseApp and
 * destroyApp stop the engine's loop, and exit pairs destroyApp with notifyDestroyed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

// The MIDlet: makes the fonts and the engine, and hands pause, resume and exit to it.
public final class DCThrill extends MIDlet {
	
	// Small texts, the game screens' numbers and the menus' text.
	public static TextStyle smallFont, textFont, textStyle;
	private Engine engine;
	
	// First start: fonts, then the engine with the game; later starts show the engine again, restarting it in place while it is still current.
	protected void startApp() {
		if (engine == null) {
			Device.midlet = this;
			try {
				smallFont = new TextStyle(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, 0xffffffff);
				textFont = new TextStyle(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, 0xffffffff);
				textStyle = new TextStyle(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 2, 0xffffffff);
			} catch (IOException e) {
				// StartApp cannot declare IOException, so it is rethrown unchecked, keeping only
				// the message.
				throw new RuntimeException(e.getMessage());
			}
			// Menus get their text style before the Engine and its first state exist.
			MenuComponent.textStyle = textStyle;
			engine = new Engine(this, new GameScreen(this));
		}
		Display display = Display.getDisplay(this);
		// Setting an already current canvas would not notify it again, so showNotify is called
		// directly; this restarts the frame loop that pauseApp stopped.
		if (display.getCurrent() == engine) {
			engine.showNotify();
		} else {
			display.setCurrent(engine);
		}
	}
	
	// The phone interrupts: the engine stops.
	protected void pauseApp() {
		engine.pause();
	}
	
	// The MIDlet ends.
	protected void destroyApp(boolean unconditional) {
		if (engine != null) {
			engine.pause();
		}
	}
	
	// Switches to language index of Device.getLanguages(); -1 keeps the current language.
	public void setLanguage(int index) {
		String[][] l = Device.getLanguages();
		// An index out of range, including -1, leaves the language unchanged.
		if (index >= 0 && index < l.length) {
			Device.selectLanguage(l[index][1]);
		}
	}
	
	// Ends the game.
	void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
