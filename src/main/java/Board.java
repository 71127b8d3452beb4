/*
 * Drives the career map and the level info under it. Prepare fills the star and label caches over
 * six calls. PressKey and finishTurn turn a held arrow key into repeated commit moves of the
 * cursor shared in GameController.selectedRow and selectedCol, and paint draws the visible cells
 * against that cursor and the eased scroll. The info panel has its own clock (clearSelection,
 * moveTo) for its blinking arrows, handleInfoKey changes the difficulty, and reset records the
 * difficulty and first-finish flag for the ride from GameScreen.levelFlags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The career map of 3 rows of 33 levels, and the level info under it.
public final class Board {
	
	/**
	 * Cell pitch in pixels; each box is drawn 4 pixels smaller, which leaves a gap between levels.
	 */
	private static final int CELL = 30;
	
	// During a ride: the difficulty ridden, and whether the level was never finished at it.
	public int mode;
	public boolean flag;
	
	// Cached stars and labels of the rows, the map's scroll in pixels, the held key and the info's clock.
	private final int[][] stars = new int[3][33];
	private final String[][] labels = new String[3][33];
	private int scroll, held, repeat, infoTicks;
	
	// Caches the map in 6 phases: the stars of a row, then its labels.
	public void prepare(int phase, boolean b) {
		// Phases 0 to 2 fill the stars of that row and phases 3 to 5 fill the labels of row phase
		// - 3, so phase must lie in 0..5.
		for (int j = 0; j < 33; j++) {
			if (phase < 3) {
				stars[phase][j] = GameController.starRating(phase, j);
			} else {
				labels[phase - 3][j] = String.valueOf(j + 1);
			}
		}
	}
	
	// A key pressed (state 0) or released (1) on the map: a held key repeats.
	public void pressKey(int state, int action) {
		// Held keeps the action until release; finishTurn compares it with KEY_NUM4, 6, 2 and 8,
		// so the action arrives as those key chars.
		held = state == 0 ? action : 0;
		// Starting at -400 puts the first repeat 550 ms after the press (400 to reach 0, plus
		// 150), and later repeats every 150 ms.
		repeat = -400;
	}
	
	// Moves the cursor over unlocked levels: 1 left, 2 right, 4 up, 8 down.
	public void commit(int flags) {
		int row = GameController.selectedRow, col = GameController.selectedCol;
		if ((flags & 1) != 0 && col > 0) {
			col--;
		}
		// Right and down move only onto an unlocked target. Up is unchecked, and down only checks
		// column 0 of the new row.
		if ((flags & 2) != 0 && col < 32 && GameController.unlocked[row][col + 1]) {
			col++;
		}
		if ((flags & 4) != 0 && row > 0) {
			row--;
		}
		if ((flags & 8) != 0 && row < 2 && GameController.unlocked[row + 1][0]) {
			row++;
		}
		// The column then steps left until it reaches an unlocked cell, so moving up or down onto
		// a shorter open run lands on its last open level.
		while (!GameController.unlocked[row][col]) {
			col--;
		}
		GameController.selectedRow = row;
		GameController.selectedCol = col;
	}
	
	// Scrolls towards the cursor and repeats a held key.
	public void finishTurn(int dt) {
		int target = targetScroll();
		// Eases a third of the remaining gap each frame; integer division stops the move once the
		// gap is under 3 pixels (a gap of 2 gives 0).
		scroll += (target - scroll) / 3;
		if (held != 0 && (repeat += dt) >= 150) {
			// The overshoot is kept rather than zeroed, so the repeat rate stays steady over
			// uneven frame times.
			repeat -= 150;
			commit(held == Canvas.KEY_NUM4 ? 1 : held == Canvas.KEY_NUM6 ? 2 : held == Canvas.KEY_NUM2 ? 4 : held == Canvas.KEY_NUM8 ? 8 : 0);
		}
	}
	
	private int targetScroll() {
		// Puts the cursor cell's centre at the screen centre, clamped at 0 for the first columns;
		// column 10 on a 176-pixel screen gives 10*30 + 15 - 88 = 227.
		return Math.max(0, GameController.selectedCol * CELL + CELL / 2 - Device.getWidth() / 2);
	}
	
	// True when the cursor's level can be entered.
	public boolean isBusy() {
		return GameController.unlocked[GameController.selectedRow][GameController.selectedCol];
	}
	
	// Centres the map on the cursor.
	public void advance() {
		scroll = targetScroll();
		// Dropping the held key stops a repeat from carrying over until the next press.
		held = 0;
	}
	
	// The map's soft keys: select and back.
	public void hide() {
		Device.setCommand(0, 0);
		Device.setCommand(5, 0);
	}
	
	// Paints the rows, their levels with stars, the locks and the cursor.
	public void paint(Graphics g) {
		int w = Device.getWidth(), h = Device.getHeight();
		GameScreen.paintBackground(g);
		TextStyle s = DCThrill.smallFont;
		// The area above the soft key bar is split into three equal bands, one for each row.
		int rowH = (h - Device.getSoftkeyBarHeight()) / 3;
		for (int i = 0; i < 3; i++) {
			int top = i * rowH;
			s.draw(g, GameController.getRowName(i), 4, top + 2, Graphics.TOP | Graphics.LEFT);
			int y = top + s.height() + 4;
			for (int j = 0; j < 33; j++) {
				int x = j * CELL - scroll + 4;
				// Off-screen cells are skipped; the left test allows one cell of slack.
				if (x < -CELL || x > w) {
					continue;
				}
				boolean open = GameController.unlocked[i][j];
				g.setColor(open ? 0x305080 : 0x404040);
				g.fillRect(x, y, CELL - 4, CELL - 4);
				if (open) {
					// Labels stay null until prepare's phases 3 to 5 have run, and are then drawn
					// as empty.
					s.draw(g, labels[i][j] == null ? "" : labels[i][j], x + CELL / 2 - 2, y + 1, Graphics.TOP | Graphics.HCENTER);
					for (int k = 0; k < stars[i][j]; k++) {
						g.drawImage(Sprites.star, x + 1 + k * 5, y + CELL - 5, Graphics.BOTTOM | Graphics.LEFT);
					}
				} else {
					g.drawImage(Sprites.lock, x + CELL / 2 - 2, y + CELL / 2 - 2, Graphics.VCENTER | Graphics.HCENTER);
				}
				if (i == GameController.selectedRow && j == GameController.selectedCol) {
					g.setColor(0xffff00);
					g.drawRect(x - 2, y - 2, CELL, CELL);
				}
			}
		}
	}
	
	// Back to the difficulty chooser's start.
	public void clearSelection() {
		infoTicks = 0;
	}
	
	// A key on the level info: 4 and 6 change the difficulty 0..2.
	public void handleInfoKey(int state, int key) {
		if (state == 0 && key == Canvas.KEY_NUM4) {
			GameController.difficulty = Math.max(0, GameController.difficulty - 1);
		} else if (state == 0 && key == Canvas.KEY_NUM6) {
			GameController.difficulty = Math.min(2, GameController.difficulty + 1);
		}
	}
	
	// Runs the level info's clock, which blinks its arrows.
	public void moveTo(int dt) {
		infoTicks += dt;
	}
	
	// Paints the level info below text line i of its form: label, best, stars, difficulty and the locked note.
	public void paintLevelHint(Graphics g, int i) {
		int w = Device.getWidth(), h = Device.getHeight(), row = GameController.selectedRow, col = GameController.selectedCol;
		TextStyle t = DCThrill.textFont, s = DCThrill.smallFont;
		// The info starts a third of the way down, below the form's first i text lines.
		int y = h / 3 + i * t.height();
		t.draw(g, GameController.getLevelLabel(row, col), w / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += t.height() + 4;
		s.draw(g, Device.getText(14) + " " + GameController.bestScores[row][col], w / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += s.height() + 4;
		int n = GameController.starRating(row, col);
		for (int k = 0; k < n; k++) {
			// Centres the stars: with n = 3 the left edges sit at -18, -6 and 6 pixels from the
			// middle.
			g.drawImage(Sprites.star, w / 2 + (k * 2 - n) * 6, y, Graphics.TOP | Graphics.LEFT);
		}
		y += 16;
		String name = Device.getText(Levels.difficultyNames[GameController.difficulty]);
		// The arrows show for 300 ms and hide for 300 ms as infoTicks grows; the spaces keep the
		// name roughly in place.
		String arrows = infoTicks / 300 % 2 == 0 ? "< " + name + " >" : "  " + name + "  ";
		t.draw(g, arrows, w / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += t.height() + 4;
		// The locked note shows only when the chosen difficulty is above the unlocked tier.
		if (GameController.difficulty > GameController.unlockedTier) {
			s.draw(g, Device.getText(81), w / 2, y, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	// Before a ride: the difficulty ridden and whether the level was never finished at it.
	public void reset() {
		int d = GameController.difficulty;
		mode = d;
		// Each difficulty has its own bit in levelFlags: 0 uses 2, 1 uses 4 and 2 uses 1. Flag is
		// true when that bit is clear.
		flag = (GameScreen.levelFlags[GameController.selectedRow][GameController.selectedCol] & (d == 0 ? 2 : d == 1 ? 4 : 1)) == 0;
	}
}
