/*
 * Runs the game as a table-driven state machine on a full-screen Canvas. Spec gives each state its
 * kind, feature, next and back states, op and menu title, and items gives a menu's rows. Resolve
 * turns the negative targets into real states by asking GameScreen. Go leaves one state and enters
 * the next. Step, called every frame from run, first plays out any transition, then runs a state's
 * feature as a loading phase, then handles the menu's choice or the game's key result. Key events,
 * paint and step are synchronized so that input, painting and state changes never interleave.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The canvas and its frame loop, running the game's states: custom screens, menus and loaders.
public final class Engine extends Canvas implements Runnable {
	
	public static Engine instance;
	// Set by the game when a frame has to be painted again.
	public static boolean repaintNeeded;
	// Rebuild the current menu on the next frame.
	public boolean refreshRequested;
	
	// Kinds of state.
	private static final int CUSTOM = 0, MENU = 1, LOADER = 2;
	// Targets that are decided when they are taken: [condition ? a : b] and ops, see resolve.
	private static final int LOGO = -10, LOADED = -11, PLAY = -12, STATS = -13, RIDE_END = -14, QUIT = -15, CRASH_QUIT = -16, NEXT_PLAYER = -17,
			EXIT = -18;
	/**
	 * Key codes of the left and right soft keys, which key maps to command slots 0 and 2.
	 */
	private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	
	private final DCThrill host;
	private final GameScreen game;
	int state = -1;
	/**
	 * Period is the frame length in ms; featureSteps and featureStep count the load steps of the
	 * current feature.
	 */
	private int period = 40, featureSteps, featureStep;
	/**
	 * FireNext is set when fire lands on a menu row that cannot be selected; the next step then
	 * takes the state's next.
	 */
	private boolean loading, fireNext;
	MenuComponent menu;
	// The current state's row of spec.
	private int[] current = spec(-1);
	private Thread thread;
	/**
	 * Volatile because pause runs on another thread than the loop that reads it.
	 */
	private volatile boolean running;
	
	// The canvas of host running game, from the splash screen on.
	Engine(DCThrill host, GameScreen game) {
		this.host = host;
		this.game = game;
		instance = this;
		setFullScreenMode(true);
		// Enters splash state 28, whose chain 29 and LOGO leads on to state 8 or 11.
		go(28);
	}
	
	// A state: {kind, feature (-1 none), next, back, op run on next, title text (-1 none), layout}.
	private static int[] spec(int s) {
		// For example, state 45 is a LOADER that runs feature 11 and then goes to LOADED, which
		// resolve turns into 33 or 0.
		switch (s) {
		case 28:
			return new int[] { CUSTOM, 3, 29, -1, 0, -1, 0 };
		case 29:
			return new int[] { CUSTOM, 4, LOGO, -1, 0, -1, 0 };
		case 8:
			return new int[] { MENU, -1, 11, -1, 0, 85, 0 };
		case 9:
			return new int[] { MENU, -1, 4, 4, 0, 85, 0 };
		case 11:
			return new int[] { MENU, -1, 45, -1, 0, 35, 4 };
		case 45:
			return new int[] { LOADER, 11, LOADED, -1, 0, -1, 0 };
		case 33:
		case 34:
		case 31:
			return new int[] { CUSTOM, -1, 0, 0, 0, -1, 0 };
		case 0:
			return new int[] { MENU, -1, -1, -1, 0, -1, 0 };
		case 7:
			return new int[] { MENU, -1, 0, 0, 0, 12, 0 };
		case 17:
			return new int[] { MENU, -1, 0, 0, 0, 13, 0 };
		case 4:
			return new int[] { MENU, -1, 0, 0, 0, 11, 0 };
		case 65538:
			return new int[] { MENU, -1, 4, 4, 0, 36, 4 };
		case 38:
			return new int[] { CUSTOM, -1, 27, -1, 0, -1, 0 };
		case 27:
			return new int[] { MENU, -1, 5, -1, 27, -1, 4 };
		case 5:
			return new int[] { LOADER, 5, 39, -1, 0, -1, 0 };
		case 39:
			return new int[] { CUSTOM, -1, 40, 0, 0, -1, 0 };
		case 40:
			return new int[] { CUSTOM, -1, 65541, 39, 0, -1, 0 };
		case 65541:
			return new int[] { LOADER, 2, 35, -1, 0, -1, 0 };
		case 65537:
			return new int[] { MENU, -1, -1, -1, 0, 90, 0 };
		case 22:
			return new int[] { MENU, -1, 5, -1, 0, -1, 4 };
		case 23:
			return new int[] { MENU, -1, 25, -1, 0, -1, 4 };
		case 25:
			return new int[] { MENU, -1, 5, -1, 0, 13, 0 };
		case 10:
			return new int[] { MENU, -1, -1, -1, 0, 84, 4 };
		case 16:
			return new int[] { MENU, -1, -1, -1, 0, 65, 4 };
		case 21:
			return new int[] { MENU, -1, -1, 0, 0, 9, 4 };
		case 19:
			return new int[] { MENU, -1, 65541, 0, 0, -1, 4 };
		case 20:
			return new int[] { MENU, -1, 19, -1, 19, 73, 0 };
		default:
			return new int[] { CUSTOM, -1, -1, -1, 0, -1, 0 };
		}
	}
	
	// A menu's items: {text, kind (0 item, 1 text line, 2 choice, 3 slider), op, target (-1 the state's next)}.
	private static int[][] items(int s) {
		switch (s) {
		case 0:
			return new int[][] { { 98, 0, 0, 34 }, { 29, 0, 4, 0 }, { 8, 0, 5, PLAY }, { 9, 0, 0, 21 }, { 11, 0, 0, 4 }, { 12, 0, 0, 7 }, { 30, 0, 0, 31 },
					{ 0, 0, 0, -1 }, { 13, 0, 0, 17 }, { 18, 0, 0, EXIT } };
		case 4:
			return new int[][] { { 0, 0, 0, -1 }, { 31, 3, 29, -1 }, { 0, 0, 0, -1 }, { 32, 0, 0, 9 }, { 33, 0, 0, 65538 }, { 4, 0, 0, 0 } };
		case 11:
		case 65538:
			// States 11 and 65538 share two rows and differ only in ops and targets: 11 runs op 33
			// or 34 and goes to 45, while 65538 runs 14 or 0 and returns to 4.
			return new int[][] { { 6, 0, s == 11 ? 33 : 14, s == 11 ? 45 : 4 }, { 7, 0, s == 11 ? 34 : 0, s == 11 ? 45 : 4 } };
		case 7:
			return new int[][] { { 77, 1, 0, -1 } };
		case 27:
			return new int[][] { { 74, 1, 0, -1 } };
		case 22:
			return new int[][] { { 75, 1, 0, -1 } };
		case 23:
			return new int[][] { { 76, 1, 0, -1 } };
		case 10:
			return new int[][] { { 37, 0, 17, 35 }, { 0, 0, 0, -1 }, { 31, 3, 28, -1 }, { 0, 0, 0, -1 }, { 38, 0, 15, 35 }, { 40, 0, 18, QUIT } };
		case 16:
			return new int[][] { { 66, 0, 25, 35 }, { 40, 0, 0, CRASH_QUIT } };
		case 21:
			return new int[][] { { 67, 2, 20, 19 } };
		case 19:
			return new int[][] { { 71, 0, 0, 5 }, { 40, 0, 0, 0 } };
		default:
			return new int[0][];
		}
	}
	
	// Where a target leads: conditions are checked and ops run as the target is taken.
	private int resolve(int t) {
		switch (t) {
		case LOGO:
			return game.checkCondition(41) ? 8 : 11;
		case LOADED:
			return game.checkCondition(42) ? 33 : 0;
		case PLAY:
			return game.checkCondition(47) ? 38 : 5;
		case STATS:
			return game.checkCondition(53) ? 23 : game.checkCondition(52) ? 22 : 5;
		case RIDE_END:
			// Both RIDE_END and CRASH_QUIT can pass through NEXT_PLAYER, which runs action 23 each
			// time it is resolved, so resolving has a side effect.
			return game.checkCondition(49) ? resolve(NEXT_PLAYER) : 65537;
		case QUIT:
			return game.checkCondition(48) ? 35 : 5;
		case CRASH_QUIT:
			return game.checkCondition(48) ? resolve(NEXT_PLAYER) : 5;
		case NEXT_PLAYER:
			game.runAction(23);
			return game.checkCondition(50) ? 20 : 19;
		default:
			return t;
		}
	}
	
	// Goes to state t: skips states the game does not allow, leaves the old one, builds t and starts its feature.
	void go(int t) {
		// The skip loop below resolves again, so a disallowed state whose next is a negative
		// target still leads to a real state.
		t = resolve(t);
		if (t == EXIT) {
			host.exit();
			return;
		}
		// Disallowed states are passed over by following their next; each chain has to reach an
		// allowed state.
		while (!game.isStateAllowed(t)) {
			t = resolve(spec(t)[2]);
		}
		int old = state;
		// Old >= 0 skips clearing a feature on the first go from the constructor, when current is
		// still the default row.
		if (old >= 0 && current[1] >= 0) {
			game.clearFeature(current[1]);
		}
		state = t;
		current = spec(t);
		fireNext = false;
		// Soft keys are cleared before the new state's callbacks run, so any command they set is
		// kept.
		Device.clearCommands();
		menu = current[0] == MENU ? build(t, new MenuComponent()) : null;
		game.onStateChanged(old, t, menu);
		game.onLoadRequested(t, 1);
		int feature = current[1];
		featureSteps = feature >= 0 ? game.getFeatureCode(feature) : 0;
		featureStep = 0;
		// A feature with a positive step count makes the state load first: keys are dropped and a
		// progress bar is painted until it ends.
		loading = featureSteps > 0;
		game.armSkipNextKey();
		int p = GameScreen.getActionValue(t);
		// The frame period comes from GameScreen.getActionValue, and is 40 ms when that is 0 or
		// less.
		period = p > 0 ? p : 40;
		repaintNeeded = true;
	}
	
	private void goNext() {
		// An op of 0 means no action.
		if (current[4] != 0) {
			game.runAction(current[4]);
		}
		go(current[2]);
	}
	
	// Fills m with the current state s's title and items, as the game labels and enables them, and lays it out.
	private MenuComponent build(int s, MenuComponent m) {
		int[][] it = items(s);
		int title = current[5];
		game.setMenuData(s, m, 4, it.length, Graphics.HCENTER);
		for (int i = 0; i < it.length; i++) {
			String label = game.getLabel(s, it[i][0], i);
			if (it[i][1] == 2) {
				// Choice rows always offer texts 68 to 70. The row's op is a base that choose adds
				// the picked index to, so op 20 with option 2 runs action 22.
				String[] options = { Device.getText(68), Device.getText(69), Device.getText(70) };
				game.setItemChoices(s, m, i, label, null, null, options, null, null, it[i][2]);
			} else if (it[i][1] == 3) {
				game.setItemWithIcons(s, m, i, label, null, null, 6, Device.getSoundVolume(), 0);
				// The slider's op goes straight into m.ops; choose runs it on every move (cmd -2).
				m.ops[i] = it[i][2];
			} else {
				game.setItemLabel(s, m, i, it[i][1], label, null, null, it[i][2]);
			}
			// Choose later reads the row's target from menu.itemValues, with -1 meaning the
			// state's next.
			game.setItemValue(s, m, it[i][3], i);
		}
		// The main menu, state 0, gets an image header in place of a text title.
		if (s == 0) {
			GameScreen.setItemImage(m, null, Resources.load(458753, true), 0xffffff);
		} else if (title >= 0) {
			game.setItemText(m, Device.getText(title), null, 0xffffff);
		}
		GameScreen.setLayoutMode(m, current[6]);
		game.updateMenuValue(s, m, 1);
		game.updateMenuValue(s, m, 2);
		game.layoutMenu(m);
		m.open();
		return m;
	}
	
	// One frame of dt milliseconds.
	synchronized void step(int dt) {
		// While a transition runs nothing else happens; the frame only counts down and repaints.
		if (Device.transitionTime > 0) {
			Device.transitionTime -= dt;
			repaintNeeded = true;
			return;
		}
		if (refreshRequested) {
			refreshRequested = false;
			if (menu != null) {
				int selected = menu.selectedIndex;
				// The rebuild reuses the same menu and keeps its highlighted row.
				build(state, menu);
				menu.select(selected);
			}
		}
		if (loading) {
			game.setFeature(current[1], featureStep++);
			if (featureStep >= featureSteps) {
				loading = false;
				// A LOADER state moves on by itself once its steps are done; other states with a
				// feature simply start running.
				if (current[0] == LOADER) {
					go(current[2]);
				}
			}
			repaintNeeded = true;
			return;
		}
		int[] chosen = menu == null ? null : menu.update(dt);
		if (chosen != null) {
			choose(chosen[0], chosen[1]);
			return;
		}
		if (fireNext) {
			goNext();
			return;
		}
		// The game's key result: -2 takes the next state, -3 the back state. In state 35 the
		// results 7, 9 and 10 lead to 10, RIDE_END and 16, and in 65537 the result 1 leads to
		// STATS.
		int r = game.handleKey(state, dt);
		if (r == -2) {
			goNext();
		} else if (r == -3) {
			go(current[3]);
		} else if (state == 35 && (r == 7 || r == 9 || r == 10)) {
			go(r == 7 ? 10 : r == 9 ? RIDE_END : 16);
		} else if (state == 65537 && r == 1) {
			go(STATS);
		}
	}
	
	// Item i was chosen with command cmd (-2: its slider moved): runs its op and goes where it leads.
	private void choose(int i, int cmd) {
		int op = menu.ops[i];
		// A cmd of -2 is a slider moving: only its op runs and the state stays.
		if (cmd == -2) {
			game.runAction(op);
			return;
		}
		if (menu.kinds[i] == MenuComponent.CHOICE) {
			op += menu.settingValues[i];
		}
		game.runAction(op);
		if (menu.kinds[i] == MenuComponent.SLIDER) {
			return;
		}
		int t = menu.itemValues[i];
		// A target of -1 takes the state's own next and runs its op first.
		if (t == -1) {
			goNext();
		} else {
			go(t);
		}
	}
	
	protected synchronized void keyPressed(int keyCode) {
		key(keyCode, 0);
	}
	
	protected synchronized void keyReleased(int keyCode) {
		key(keyCode, 1);
	}
	
	private void key(int keyCode, int type) {
		// Keys are dropped before the first state and while loading.
		if (state < 0 || loading) {
			return;
		}
		repaintNeeded = true;
		int slot = keyCode == LEFT_SOFT ? 0 : keyCode == RIGHT_SOFT ? 2 : -1;
		if (slot >= 0) {
			// Soft keys act on press only; releases are ignored.
			if (type != 0) {
				return;
			}
			if (menu == null) {
				int cmd = Device.commands[slot];
				if (cmd >= 0) {
					game.handleInput(state, cmd, 3);
				}
			} else if (GameScreen.isValidPair(slot, state)) {
				if (state == 7) {
					go(current[3]);
				} else {
					choose(menu.selectedIndex, 0);
				}
			}
			return;
		}
		if (menu != null && type == 0) {
			boolean fire = Device.toKeyChar(keyCode) == Canvas.KEY_NUM5;
			// Fire reaches the menu only in states that GameScreen marks selectable.
			if (!fire || GameScreen.isSelectable(state)) {
				menu.handleKey(keyCode, 0);
			}
			// Fire on a row that cannot be selected, in a state that has a next, moves on during
			// the following step.
			fireNext = fire && !menu.isSelectable(menu.selectedIndex) && current[2] != -1;
		}
		// The game also sees every key the menu handled, releases included.
		game.handleInput(state, keyCode, type);
	}
	
	protected synchronized void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		g.setClip(0, 0, w, h);
		if (Device.transitionTime > 0) {
			g.setColor(Device.transitionColour);
			g.fillRect(0, 0, w, h);
			if (Device.transitionImage != null) {
				g.drawImage(Device.transitionImage, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
			return;
		}
		if (state < 0) {
			return;
		}
		if (loading) {
			// Loading implies featureSteps > 0, so the division is never by zero; after step 1 of
			// 4 it shows 25.
			game.paintProgressBar(g, featureStep * 100 / featureSteps);
			return;
		}
		if (menu != null) {
			int[] sky = Palette.colors[0][0];
			MenuComponent.paintGradient(g, 0, 0, w, h, sky[0], sky[1], 1);
			game.paintWithOverlay(state, g, menu);
		} else {
			game.paintState(state, g);
		}
		// Only slots 0 (left) and 2 (right) carry labels.
		for (int slot = 0; slot <= 2; slot += 2) {
			String label = null;
			if (menu == null && Device.commands[slot] >= 0) {
				label = Device.getText(Device.commandText(Device.commands[slot]));
			} else if (menu != null && GameScreen.isValidPair(slot, state)) {
				// Menu soft key labels come from game.getLabel with group 3, using 4 in state 7
				// and 1 elsewhere.
				label = game.getLabel(3, state == 7 ? 4 : 1, slot);
			}
			if (label != null) {
				int bh = Device.getSoftkeyBarHeight(), lw = DCThrill.smallFont.stringWidth(label) + 8;
				g.setColor(0);
				// Each label sits on a black box 8 pixels wider than its text.
				g.fillRect(slot == 0 ? 0 : w - lw, h - bh, lw, bh);
				DCThrill.smallFont.draw(g, label, slot == 0 ? 4 : w - 4, h - 2, Graphics.BOTTOM | (slot == 0 ? Graphics.LEFT : Graphics.RIGHT));
			}
		}
	}
	
	protected void showNotify() {
		game.setActive(true);
		game.resetState();
		// A new loop thread starts only after pause has cleared running, so only one loop runs at
		// a time.
		if (!running) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}
	
	protected void hideNotify() {
		game.setActive(false);
	}
	
	// Stops the frame loop and the sound until the canvas is shown again.
	public void pause() {
		running = false;
		Device.stopSound();
	}
	
	// The frame loop.
	public void run() {
		long last = System.currentTimeMillis();
		Thread me = Thread.currentThread();
		// A loop left over from before a pause exits once thread points at a newer one, even if
		// running was set again.
		while (running && thread == me) {
			long now = System.currentTimeMillis();
			try {
				// Dt is capped at 100 ms, so a stall does not jump the game forward. An exception
				// in a frame is printed and the loop carries on.
				step((int) Math.min(100, now - last));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			last = now;
			// Custom screens repaint every frame; menus repaint only when something has asked for
			// it.
			if (repaintNeeded || menu == null) {
				repaintNeeded = false;
				repaint();
			}
			try {
				// Sleeps for the rest of the period, and always for at least 5 ms.
				Thread.sleep(Math.max(5, period - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}
	
	// Opens url through the MIDlet; false when it cannot be opened.
	public static boolean openUrl(String url) {
		try {
			instance.host.platformRequest(url);
			return true;
		} catch (Exception e) {
			// Any exception from platformRequest, such as a URL the phone cannot handle, gives
			// false.
			return false;
		}
	}
}
