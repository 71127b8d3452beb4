/*
 * Wraps the MIDP platform in static helpers for the game. Most of them need DCThrill to have set
 * midlet, and the screen size and key mapping need Engine.instance. Texts are read lazily from a
 * per-language resource the first time getText or getCurrentLanguage runs, and a later language
 * switch asks the engine to rebuild its menu. Soft key state lives in commands, which setCommand
 * fills and Engine reads and paints. The transition fields are counted down and drawn by Engine.
 * Sound uses one Player at a time and stays silent for good after the first failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The device layer: screen, texts, languages, app properties, records, resources, sound, keys and soft keys.
public final class Device {
	
	// The running MIDlet, set by DCThrill before anything else is asked.
	static MIDlet midlet;
	
	// App property names by number; the numbers are what the game asks for.
	private static final String[] propertyNames = { null, null, "DC-Carrier", null, null, "DC-Links", null, "DC-Language", null, null, null, null, null, null,
			null, null, "DC-Cheat" };
	
	// Language codes; each has a text file /lang_<code>.txt with one line a text id.
	private static final String[] languageCodes = { "en", "de" };
	private static String[][] languages;
	private static String[] texts;
	/**
	 * Stays -1 until the first selectLanguage call.
	 */
	private static int currentLanguage = -1;
	
	// Soft key commands of the game screens: slot 0 left, slot 2 right, -1 none.
	static int[] commands = { -1, -1, -1 };
	
	// A plain screen shown before the next one: milliseconds left, colour and optional image.
	static int transitionTime, transitionColour;
	static Image transitionImage;
	
	private static HelpPanel helpPanel;
	private static Player player;
	/**
	 * Starts at 3 on the 0..5 scale.
	 */
	private static int volume = 3;
	private static boolean noSound;
	
	// Screen width.
	public static int getWidth() {
		return Engine.instance.getWidth();
	}
	
	// Screen height.
	public static int getHeight() {
		return Engine.instance.getHeight();
	}
	
	// Height of the soft key bar at the bottom of the screen.
	public static int getSoftkeyBarHeight() {
		// The small font's height plus 4 pixels of padding.
		return DCThrill.smallFont.height() + 4;
	}
	
	// Text of the current language by id; an unknown id gives an empty text.
	public static String getText(int id) {
		if (texts == null) {
			selectLanguage(null);
		}
		// ReadTexts always returns 127 entries, so ids 0..126 find a text and any other id gives
		// an empty one.
		return id >= 0 && id < texts.length ? texts[id] : "";
	}
	
	// Replaces %0, %1... in text with the given values.
	public static String formatText(String text, String[] values) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only single-digit placeholders exist: "%12" is value 1 followed by "2". A trailing %
			// or a digit with no value is copied as is. "Score %0" with {"5"} gives "Score 5".
			if (c == '%' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)) && text.charAt(i + 1) - '0' < values.length) {
				out.append(values[text.charAt(++i) - '0']);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
	
	// The shipped languages as {name, code} rows.
	public static String[][] getLanguages() {
		if (languages == null) {
			languages = new String[languageCodes.length][];
			for (int i = 0; i < languageCodes.length; i++) {
				String[] t = readTexts(languageCodes[i]);
				languages[i] = new String[] { t[125], languageCodes[i] };
			}
		}
		return languages;
	}
	
	// Index of the current language in getLanguages().
	public static int getCurrentLanguage() {
		if (texts == null) {
			selectLanguage(null);
		}
		return currentLanguage;
	}
	
	// Loads the texts of a language code; null picks the app property, then the phone's locale, then the first.
	public static void selectLanguage(String code) {
		if (code == null) {
			code = getProperty(7);
		}
		if (code == null) {
			code = System.getProperty("microedition.locale");
		}
		int index = 0;
		for (int i = 0; i < languageCodes.length; i++) {
			// Prefix match, so a locale such as "de-DE" selects "de". The last match wins; no code
			// or no match keeps index 0.
			if (code != null && code.startsWith(languageCodes[i])) {
				index = i;
			}
		}
		// Changed is false on the first load, so the startup choice never asks for a menu rebuild.
		boolean changed = texts != null && index != currentLanguage;
		texts = readTexts(languageCodes[index]);
		currentLanguage = index;
		if (changed && Engine.instance != null) {
			Engine.instance.refreshRequested = true;
		}
	}
	
	private static String[] readTexts(String code) {
		String all;
		try {
			all = new String(loadFile("/lang_" + code + ".txt"), "UTF-8");
		} catch (IOException e) {
			all = "";
		}
		// Always 127 entries: a missing file gives all empty strings, and lines past the end of
		// the file are empty too.
		String[] t = new String[127];
		int start = 0;
		for (int i = 0; i < t.length; i++) {
			int end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			t[i] = start < end ? all.substring(start, end) : "";
			// Start is clamped to the text length, so lines past the end read as empty instead of
			// failing.
			start = Math.min(end + 1, all.length());
		}
		return t;
	}
	
	// App property by number, null when the JAD does not set it.
	public static String getProperty(int n) {
		String name = n < propertyNames.length ? propertyNames[n] : null;
		String value = name == null || midlet == null ? null : midlet.getAppProperty(name);
		// Blank values count as unset; other values come back trimmed.
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}
	
	// Reads the first record of a record store, null when there is none.
	public static byte[] loadRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				// Only record id 1 is read; RMS record ids start at 1.
				return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	// Writes data as record recordId of a record store, adding the record when it is missing.
	public static void saveRecord(String name, byte[] data, int recordId) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				// When the store has fewer records than recordId, addRecord appends the data under
				// the next free id.
				if (rs.getNumRecords() < recordId) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(recordId, data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// a record that cannot be written is lost
		}
	}
	
	// Bytes of the data resource with this id.
	public static byte[] loadResource(int id) {
		try {
			return loadFile("/" + id + ".bin");
		} catch (IOException e) {
			// A missing resource gives a one-byte zero array, so callers never receive null.
			return new byte[1];
		}
	}
	
	static byte[] loadFile(String name) throws IOException {
		InputStream in = Device.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// The loop ends when read returns -1 at the end of the stream, or 0.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
	
	// Plays the MIDI sound with this id, loops -1 for ever; a missing player is silence.
	public static void playSound(int id, int loops) {
		stopSound();
		// StopSound runs first, so a muted call still ends the sound that was playing.
		if (volume == 0 || noSound) {
			return;
		}
		try {
			// Any failure, including a missing stream or a player that does not reach STARTED,
			// ends in the catch below.
			player = Manager.createPlayer(Device.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null) {
				// Volume 0..5 maps to levels 0..100 in steps of 20.
				vc.setLevel(volume * 20);
			}
			player.start();
			if (player.getState() != Player.STARTED) {
				throw new IllegalStateException("no sound");
			}
		} catch (Throwable e) {
			// no sound on this phone: stay silent from now on
			player = null;
			noSound = true;
		}
	}
	
	// Stops the sound that plays.
	public static void stopSound() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
				// nothing more to stop
			}
			player = null;
		}
	}
	
	// Sound volume 0..5.
	public static int getSoundVolume() {
		return volume;
	}
	
	// Sets the sound volume, kept within 0..5.
	public static void setSoundVolume(int v) {
		volume = Math.max(0, Math.min(5, v));
		if (volume == 0) {
			stopSound();
		}
	}
	
	// Digits as Canvas.KEY_NUM0..KEY_NUM9; arrows and fire as KEY_NUM2, 8, 4, 6, 5; anything else 0.
	public static int toKeyChar(int keyCode) {
		// Digit codes are returned unchanged, because KEY_NUM0..KEY_NUM9 are their own character
		// codes.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return keyCode;
		}
		int action;
		try {
			action = Engine.instance.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
		case Canvas.UP:
			return Canvas.KEY_NUM2;
		case Canvas.DOWN:
			return Canvas.KEY_NUM8;
		case Canvas.LEFT:
			return Canvas.KEY_NUM4;
		case Canvas.RIGHT:
			return Canvas.KEY_NUM6;
		case Canvas.FIRE:
			return Canvas.KEY_NUM5;
		default:
			return 0;
		}
	}
	
	// The soft key slot of a command: 0 left, 2 right.
	public static int getPointerZone(int cmd) {
		// Only back (5) and menu (9) go to the right slot; every other command, unknown ones
		// included, goes to the left.
		return cmd == 5 || cmd == 9 ? 2 : 0;
	}
	
	// Removes the game screen's soft key commands.
	public static void clearCommands() {
		commands[0] = -1;
		commands[2] = -1;
	}
	
	// Offers a command on its soft key: 0 select, 1 ok, 14 continue, 34 open on the left; 5 back, 9 menu on the right.
	public static void setCommand(int id, int x) {
		// A later command for the same slot replaces the earlier one.
		commands[getPointerZone(id)] = id;
	}
	
	// Text id of a command's label.
	static int commandText(int cmd) {
		switch (cmd) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 14:
			return 3;
		case 34:
			return 34;
		case 5:
			return 4;
		default:
			// Any other command, such as menu (9), gets text 5.
			return 5;
		}
	}
	
	// The help panel, made once from its app property.
	public static HelpPanel getHelpPanel() {
		if (helpPanel == null) {
			// The property is read once; the panel is kept for later calls.
			helpPanel = new HelpPanel(midlet == null ? null : midlet.getAppProperty("DC-HelpPanel"));
		}
		return helpPanel;
	}
	
	// Drops the cached images.
	public static void releaseResources() {
		Resources.cache.clear();
	}
	
	// The next screen appears after a plain colour screen of ms milliseconds, with img centred on it if given.
	public static void startTransition(int id, int ms, Image img, int colour) {
		transitionTime = ms;
		transitionImage = img;
		transitionColour = colour;
	}
}
