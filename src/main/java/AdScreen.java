/*
 * Builds and holds the links screen as shared static state: build stores the links and select
 * command, loads both arrow images, makes one page per link through page, and adds the fixed error
 * and no-link pages. The page helper turns each layout row into a menu with a header, an optional
 * image row and a body row. Build must run before pages, the arrows or the page count are read,
 * because nothing else sets them here.
 */
import javax.microedition.lcdui.Image;

// The links screen: one page a link, paged with the arrows, and the error and no-link pages.
public final class AdScreen {
	
	public static String[] links = new String[0];
	public static String currentLink;
	public static MenuComponent[] pages;
	public static MenuComponent errorPage, noLinkPage, activePage;
	public static Image leftArrow, rightArrow;
	public static int animTime, currentIndex, activeIndex, savedIndex, pageCount, selectCommand;
	// The layout resource's rows by column: title text, image id, body text, colour.
	public static int[][] layoutData;
	
	// Builds a page for each link from the layout rows (reused in turn); a page with a link offers selectCommand.
	public static void build(int[] images, int[] colours, int[] titles, int[] bodies, String[] links, int selectCommand, int backCommand) {
		AdScreen.links = links;
		AdScreen.selectCommand = selectCommand;
		leftArrow = Resources.load(458781, true);
		rightArrow = Resources.load(458782, true);
		pageCount = links.length;
		pages = new MenuComponent[pageCount];
		// The arrow width plus 5 pixels is taken off both sides only when there is more than one
		// link to page through; a single link gets the full screen width.
		int margin = pageCount > 1 ? rightArrow.getWidth() + 5 : 0;
		for (int i = 0; i < pageCount; i++) {
			// Layout rows are reused in turn: with 3 titles, link 4 uses row 1 (4 % 3). Math.max
			// keeps the modulo legal when titles is empty; row is then false and the page uses
			// texts 30 and 87, no image and white. Images, bodies and colours must be at least as
			// long as titles.
			int r = i % Math.max(1, titles.length);
			boolean row = r < titles.length;
			pages[i] = page(row ? titles[r] : 30, row ? Resources.load(images[r], true) : null, row ? bodies[r] : 87, row ? colours[r] : 0xffffff,
					links[i] != null ? selectCommand : -1, backCommand, margin);
		}
		errorPage = page(30, null, 82, 0xffffff, -1, backCommand, 0);
		noLinkPage = page(30, null, 83, 0xffffff, -1, backCommand, 0);
	}
	
	private static MenuComponent page(int title, Image image, int body, int colour, int select, int back, int margin) {
		MenuComponent m = new MenuComponent();
		m.setItems(4, 2, 1);
		m.setHeader(Device.getText(title), null, colour);
		if (image != null) {
			m.setItem(0, 1, " ", new Image[] { image }, 0);
		}
		m.setItem(1, 1, Device.getText(body), null, 0);
		// The select slot holds -1 for pages built without a link, so those pages offer only back.
		m.commands = new int[] { select, back };
		// The height stops above the soft key bar.
		m.setBounds(0, 0, Device.getWidth() - 2 * margin, Device.getHeight() - Device.getSoftkeyBarHeight());
		return m;
	}
}
