/*
 * Builds a menu from per-item parallel arrays filled by setItems and the set*Item calls, lays it
 * out with measure into itemBounds and wrapped lines, and paints it with a header, a highlight,
 * choice text, slider marks and a scroll bar. setItems must come first because it reallocates
 * every array; setBounds then measures and scrolls the selection into view. Keys move the
 * selection, cycle choices or move sliders, and leave an {item, command} pair in a pending result
 * that update hands out once. A style must be available through setStyles or the static textStyle
 * before any text is measured.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The list, form and message widget: a header, items of several kinds, word-wrapped text and scrolling.
public final class MenuComponent {
	
	// Item kinds: a plain item, a text line, a choice of options, a slider of marks.
	static final int ITEM = 0, TEXT = 1, CHOICE = 2, SLIDER = 3;
	/**
	 * Margin in pixels around the header and to the left of every item, and extra space below the
	 * last item.
	 */
	private static final int PAD = 6;
	
	// The style that menus write with unless setStyles says otherwise.
	public static TextStyle textStyle;
	
	// Per item: where choosing leads (-1 the state's next), the slider or choice value, the width it needs.
	public int[] itemValues, settingValues, itemWidths;
	// Per item: x, y, width and height, four ints an item.
	public int[] itemBounds;
	/**
	 * An item's indicator is painted at the item's left edge, and the header indicator at the
	 * header's top left corner.
	 */
	public Indicator[] itemIndicators, checkedIndicators;
	public Indicator headerIndicator;
	public boolean hasHeaderIndicator, titleHidden = true, hasScrollBar;
	/**
	 * open starts from defaultIndex; selectedIndex then follows the keys.
	 */
	public int selectedIndex, defaultIndex, itemCount, layoutStyle;
	public int titleWidth, titleMargin, contentWidth, itemAreaWidth;
	
	// Per item: kind, the op it runs, its text, options and icons.
	int[] kinds, ops;
	String[] texts;
	String[][] choices;
	Image[][] icons;
	// Soft key commands while open: left (also fire), right; null for none.
	int[] commands;
	
	private int spacing, align;
	private String title;
	private Image titleImage;
	private TextStyle titleStyle, itemStyle, selectedStyle;
	/**
	 * scroll is the pixel offset of the item area, and contentHeight is the header, the items and
	 * PAD stacked, as measured.
	 */
	private int x, y, w, h, scroll, contentHeight;
	/**
	 * The wrapped lines of each item's text, rebuilt by every measure.
	 */
	private String[][] lines;
	/**
	 * The pending choice, set by handleKey and cleared by update, open and close.
	 */
	private int[] result;
	
	// Makes room for count items, spacing pixels apart, with a Graphics anchor flag for the text (1 centred).
	public void setItems(int spacing, int count, int align) {
		this.spacing = spacing;
		this.align = align;
		itemCount = count;
		// Every array is new, so any earlier setItem data is dropped and items must be set again
		// after this call.
		itemValues = new int[count];
		settingValues = new int[count];
		itemWidths = new int[count];
		itemBounds = new int[count * 4];
		itemIndicators = new Indicator[count];
		checkedIndicators = new Indicator[count];
		kinds = new int[count];
		ops = new int[count];
		texts = new String[count];
		choices = new String[count][];
		icons = new Image[count][];
		lines = new String[count][];
		for (int i = 0; i < count; i++) {
			// -1 is the default destination of every item.
			itemValues[i] = -1;
		}
		selectedIndex = defaultIndex = 0;
	}
	
	// Sets item i: kind 0 a plain item, 1 a text line; op is run when it is chosen.
	public void setItem(int i, int kind, String text, Image[] icons, int op) {
		// Any kind other than 1 is stored as a plain item.
		kinds[i] = kind == 1 ? TEXT : ITEM;
		texts[i] = text;
		this.icons[i] = icons;
		ops[i] = op;
	}
	
	// Sets item i to a caption with options that left and right cycle; choosing runs op plus the option's index.
	public void setChoiceItem(int i, String caption, Image[] icons, String[] options, Image[] icons3, int op) {
		setItem(i, 0, caption, icons, op);
		kinds[i] = CHOICE;
		choices[i] = options;
		// Reserves the width of the caption with the longest option, so the line does not grow as
		// the options cycle. It needs a style to be set, because style(i) falls back to the static
		// textStyle.
		itemWidths[i] = Math.max(itemWidths[i], style(i).stringWidth(caption + ": < " + longest(options) + " >"));
	}
	
	// Sets item i to a slider of marks marks at value selected; every change runs op.
	public void setIconItem(int i, String caption, Image[] icons, int marks, int selected, int direction) {
		setItem(i, 0, caption, icons, 0);
		kinds[i] = SLIDER;
		// The slider's mark count is kept as the length of an empty options array; its value lives
		// in settingValues.
		choices[i] = new String[marks];
		settingValues[i] = selected;
	}
	
	// The header: a text or an image; the header's style gives the text its colour.
	public void setHeader(String text, Image image, int colour) {
		title = text;
		titleImage = image;
		// The header counts as hidden only when both the text and the image are null.
		titleHidden = text == null && image == null;
	}
	
	// Layouts 4 and 5 are boxes sized to their content, the others fill their bounds.
	public void setLayout(int mode) {
		layoutStyle = mode;
	}
	
	// Styles of the header, the items and the highlighted item; null keeps the default.
	public void setStyles(TextStyle header, TextStyle items, TextStyle selected) {
		titleStyle = header;
		itemStyle = items;
		selectedStyle = selected;
	}
	
	// Places the menu and lays its text out.
	public void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		// Measuring comes first, because scrollTo reads itemBounds and the new height.
		measureHeight(w, h);
		scrollTo(selectedIndex);
	}
	
	// Lays out at width w and height h, filling itemBounds and the widths; wrap breaks long texts.
	public void measure(int w, int h, boolean wrap) {
		contentWidth = w;
		itemAreaWidth = w - 2 * PAD;
		titleMargin = 2 * PAD;
		titleWidth = titleImage != null ? titleImage.getWidth() : title != null ? header().stringWidth(title) : 0;
		int top = headerHeight();
		int yy = top;
		for (int i = 0; i < itemCount; i++) {
			// Without wrap the width is unbounded, so lines break only at newline characters.
			lines[i] = texts[i] == null ? new String[0] : layout(style(i), texts[i], wrap ? itemAreaWidth : Integer.MAX_VALUE);
			// A slider asks for 10 pixels a mark, so 8 marks need at least 80 pixels.
			int width = kinds[i] == SLIDER ? choices[i].length * 10 : 0;
			for (int j = 0; j < lines[i].length; j++) {
				width = Math.max(width, style(i).stringWidth(lines[i][j]));
			}
			// The width is capped at the item area. For example, a 300-pixel text in a 228-pixel
			// area gets 228.
			width = Math.min(itemAreaWidth, Math.max(width, itemWidths[i]));
			// An item with null text takes no height and is skipped when painting. Otherwise, 2
			// lines of a 14-pixel style with spacing 4 give 32, plus 10 for a slider and the first
			// icon's height.
			int height = texts[i] == null ? 0 : lines[i].length * style(i).height() + (kinds[i] == SLIDER ? 10 : 0) + spacing;
			if (texts[i] != null && icons[i] != null) {
				height += icons[i][0].getHeight();
			}
			itemBounds[i * 4] = PAD;
			// Items stack downwards from just below the header, each starting where the previous
			// one ended.
			itemBounds[i * 4 + 1] = yy;
			itemBounds[i * 4 + 2] = width;
			itemBounds[i * 4 + 3] = height;
			yy += height;
		}
		contentHeight = yy + PAD;
		// The scroll bar appears only when the content is taller than the height passed in.
		hasScrollBar = contentHeight > h;
	}
	
	// The height the menu needs at width w, at most h.
	public int measureHeight(int w, int h) {
		measure(w, h, true);
		return Math.min(contentHeight, h);
	}
	
	// Shows the menu from its default item and offers its soft key commands.
	public void open() {
		result = null;
		scroll = 0;
		select(defaultIndex);
		// When the default item is hidden or is a text line, the selection moves to the next
		// selectable item below. If there is none, the selection stays where it was.
		if (!isSelectable(selectedIndex)) {
			move(1);
		}
		if (commands != null) {
			Device.clearCommands();
			for (int i = 0; i < commands.length; i++) {
				// Negative entries are left out, so a slot can be empty.
				if (commands[i] >= 0) {
					Device.setCommand(commands[i], 0);
				}
			}
		}
	}
	
	// Forgets any choice that was not yet taken.
	public void close() {
		result = null;
	}
	
	// Highlights item i.
	public void select(int i) {
		// An out-of-range index is ignored and leaves the selection and scroll unchanged.
		if (i >= 0 && i < itemCount) {
			selectedIndex = i;
			scrollTo(i);
		}
	}
	
	// {item, command} once the user chose (command -2: a slider moved), else null.
	public int[] update(int ticks) {
		int[] r = result;
		// Cleared on read, so each choice is reported exactly once.
		result = null;
		return r;
	}
	
	// A key: event 0 a press of keyCode, 3 a soft key command keyCode.
	public void handleKey(int keyCode, int event) {
		if (event == 3) {
			// A soft key command is reported for the current item even when that item cannot be
			// chosen.
			result = new int[] { selectedIndex, keyCode };
			return;
		}
		if (event != 0) {
			return;
		}
		int key = Device.toKeyChar(keyCode);
		boolean selectable = isSelectable(selectedIndex);
		if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8) {
			if (!move(key == Canvas.KEY_NUM2 ? -1 : 1)) {
				// When no selectable item lies that way, the view scrolls by one line instead,
				// kept between 0 and contentHeight - h. Content shorter than the view stays at 0.
				scroll = Math.max(0, Math.min(contentHeight - h, scroll + (key == Canvas.KEY_NUM2 ? -1 : 1) * style(0).height()));
			}
		} else if ((key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) && selectable && kinds[selectedIndex] == CHOICE) {
			int n = choices[selectedIndex].length;
			// Adding n - 1 instead of subtracting 1 keeps the sum non-negative before %: with 3
			// options, left from 0 gives (0 + 2) % 3 = 2, and right from 2 wraps to 0.
			settingValues[selectedIndex] = (settingValues[selectedIndex] + (key == Canvas.KEY_NUM4 ? n - 1 : 1)) % n;
		} else if ((key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) && selectable && kinds[selectedIndex] == SLIDER) {
			// Sliders stop at both ends instead of wrapping, and report -2 only when the value
			// actually changed.
			int v = Math.max(0, Math.min(choices[selectedIndex].length - 1, settingValues[selectedIndex] + (key == Canvas.KEY_NUM4 ? -1 : 1)));
			if (v != settingValues[selectedIndex]) {
				settingValues[selectedIndex] = v;
				result = new int[] { selectedIndex, -2 };
			}
		} else if (key == Canvas.KEY_NUM5 && (selectable || commands != null)) {
			// With commands, fire acts as the left soft command and does nothing when that slot is
			// negative; without commands it reports command 0.
			int cmd = commands == null ? 0 : commands[0];
			if (cmd >= 0) {
				result = new int[] { selectedIndex, cmd };
			}
		}
	}
	
	// True when item i is shown and can be chosen.
	boolean isSelectable(int i) {
		return i >= 0 && i < itemCount && texts[i] != null && kinds[i] != TEXT;
	}
	
	private boolean move(int d) {
		// Walks from the selection in direction d, skipping hidden and text items. It returns
		// false at either end without wrapping.
		for (int i = selectedIndex + d; i >= 0 && i < itemCount; i += d) {
			if (isSelectable(i)) {
				select(i);
				return true;
			}
		}
		return false;
	}
	
	private void scrollTo(int i) {
		// Does nothing before setBounds has given a height, or for an item with zero height.
		if (h > 0 && i < itemCount && itemBounds[i * 4 + 3] > 0) {
			int top = itemBounds[i * 4 + 1], bottom = top + itemBounds[i * 4 + 3];
			if (top - headerHeight() < scroll) {
				// An item above the view is brought to just below the header. One below the view
				// is brought up until its bottom plus PAD meets the view's bottom. For example,
				// with h 100, an item at 150 of height 30 and scroll 0, scroll becomes 186 - 100 =
				// 86.
				scroll = Math.max(0, top - headerHeight());
			} else if (bottom + PAD > scroll + h) {
				scroll = bottom + PAD - h;
			}
		}
	}
	
	// Paints the menu at its bounds.
	public void paint(Graphics g) {
		paint(g, 0, 0);
	}
	
	// Paints the menu moved by dx, dy.
	public void paint(Graphics g, int dx, int dy) {
		int px = x + dx, py = y + dy;
		// The caller's clip is saved, because clipRect only narrows it; it is restored at the end.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.setColor(0x102040);
		g.fillRect(px, py, w, h);
		// The boxed layouts get a one-pixel white border inside their bounds.
		if (layoutStyle == 4 || layoutStyle == 5) {
			g.setColor(0xffffff);
			g.drawRect(px, py, w - 1, h - 1);
		}
		g.clipRect(px, py, w, h);
		int hh = headerHeight();
		if (titleImage != null) {
			g.drawImage(titleImage, px + w / 2, py + PAD, Graphics.TOP | Graphics.HCENTER);
		} else if (title != null) {
			header().draw(g, title, px + w / 2, py + PAD, Graphics.TOP | Graphics.HCENTER);
		}
		if (headerIndicator != null) {
			headerIndicator.paint(g, px + PAD, py + PAD);
		}
		// Items are clipped to the area below the header, so scrolled items never paint over it.
		g.clipRect(px, py + hh, w, h - hh);
		for (int i = 0; i < itemCount; i++) {
			if (texts[i] == null) {
				continue;
			}
			// The item's stored y is shifted up by scroll to get its place on screen.
			int ix = px + itemBounds[i * 4], iy = py + itemBounds[i * 4 + 1] - scroll, ih = itemBounds[i * 4 + 3];
			boolean sel = i == selectedIndex && isSelectable(i);
			if (sel) {
				g.setColor(0x3060a0);
				g.fillRect(px + 2, iy, w - 4, ih);
			}
			TextStyle s = sel && selectedStyle != null ? selectedStyle : style(i);
			// With the HCENTER bit in align, lines centre on the menu's middle; otherwise they
			// start at the item's left.
			int tx = (align & Graphics.HCENTER) != 0 ? px + w / 2 : ix;
			int anchor = Graphics.TOP | ((align & Graphics.HCENTER) != 0 ? Graphics.HCENTER : Graphics.LEFT);
			if (icons[i] != null) {
				g.drawImage(icons[i][0], px + w / 2, iy, Graphics.TOP | Graphics.HCENTER);
				iy += icons[i][0].getHeight();
			}
			for (int j = 0; j < lines[i].length; j++) {
				String line = lines[i][j];
				if (kinds[i] == CHOICE) {
					// Each line of a choice item gets its current option appended.
					line = line + ": < " + choices[i][settingValues[i]] + " >";
				}
				s.draw(g, line, tx, iy + spacing / 2 + j * s.height(), anchor);
			}
			if (itemIndicators[i] != null) {
				itemIndicators[i].paint(g, px + 2, iy);
			}
			if (kinds[i] == SLIDER) {
				// Marks are up to 10 pixels wide and narrower when they do not fit. Marks up to
				// and including the value are filled, the rest are outlined.
				int n = choices[i].length, mw = Math.min(10, (w - 2 * PAD) / n);
				int mx = px + (w - n * mw) / 2, my = iy + spacing / 2 + lines[i].length * s.height();
				for (int k = 0; k < n; k++) {
					g.setColor(0xffffff);
					if (k <= settingValues[i]) {
						g.fillRect(mx + k * mw, my, mw - 2, 8);
					} else {
						g.drawRect(mx + k * mw, my, mw - 3, 7);
					}
				}
			}
		}
		if (hasScrollBar) {
			g.setColor(0xffffff);
			// The bar's length is the visible share of the content, at least 8 pixels. For
			// example, h 100 and contentHeight 400 give 25; at scroll 300 it sits at (100 - 25) *
			// 300 / 300 = 75.
			int bh = Math.max(8, h * h / contentHeight);
			g.fillRect(px + w - 4, py + (h - bh) * scroll / Math.max(1, contentHeight - h), 3, bh);
		}
		g.setClip(cx, cy, cw, ch);
	}
	
	private int headerHeight() {
		if (titleImage != null) {
			// The header's height is its image or text height plus PAD above and below; with no
			// header it is PAD alone.
			return titleImage.getHeight() + 2 * PAD;
		}
		return title != null ? header().height() + 2 * PAD : PAD;
	}
	
	private TextStyle header() {
		return titleStyle != null ? titleStyle : textStyle;
	}
	
	private TextStyle style(int i) {
		return itemStyle != null ? itemStyle : textStyle;
	}
	
	private static String longest(String[] s) {
		String l = "";
		for (int i = 0; i < s.length; i++) {
			// Compares by character count, and the strict > keeps the first of equally long
			// options. An empty array yields "".
			l = s[i].length() > l.length() ? s[i] : l;
		}
		return l;
	}
	
	// Breaks text from index start into lines of at most width pixels in textStyle, at most maxLines (0: any number).
	public static String[] layoutText(String text, int width, int start, int maxLines, boolean wrap) {
		// Always measures with the static textStyle, and only the first maxLines lines are kept.
		String[] all = layout(textStyle, text.substring(start), wrap ? width : Integer.MAX_VALUE);
		if (maxLines <= 0 || all.length <= maxLines) {
			return all;
		}
		String[] some = new String[maxLines];
		System.arraycopy(all, 0, some, 0, maxLines);
		return some;
	}
	
	private static String[] layout(TextStyle s, String text, int width) {
		Vector out = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = start, lastSpace = -1;
			// Extends the line while the text fits the width. The end == start clause always takes
			// at least one character, so a single character wider than the line still forms a line
			// and the loop moves on.
			while (end < text.length() && text.charAt(end) != '\n' && (s.stringWidth(text.substring(start, end + 1)) <= width || end == start)) {
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				end++;
			}
			// When the line overflowed mid-text, it is cut back to the last space after its start.
			// For example, "aa bb cc" that fits only 6 characters becomes "aa bb" and then "cc".
			if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
				end = lastSpace;
			}
			out.addElement(text.substring(start, end));
			// The space or newline at a break is consumed, so the next line does not start with
			// it.
			start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
		}
		String[] r = new String[out.size()];
		out.copyInto(r);
		return r;
	}
	
	// Fills a rectangle with a gradient from c1 to c2, downwards when dir is 1, else rightwards.
	public static void paintGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int dir) {
		// A zero size runs no bands, so nothing is divided by zero.
		int n = dir == 1 ? h : w;
		for (int i = 0; i < n; i += 4) {
			// Each channel is interpolated linearly: at i = 50 of 100, the colour is the average
			// of c1 and c2. The colour steps once per 4-pixel band.
			int r = ((c1 >> 16 & 255) * (n - i) + (c2 >> 16 & 255) * i) / n;
			int gr = ((c1 >> 8 & 255) * (n - i) + (c2 >> 8 & 255) * i) / n;
			int b = ((c1 & 255) * (n - i) + (c2 & 255) * i) / n;
			g.setColor(r, gr, b);
			if (dir == 1) {
				g.fillRect(x, y + i, w, 4);
			} else {
				g.fillRect(x + i, y, 4, h);
			}
		}
	}
}
