// A panel of tips, switched on by the app property DC-HelpPanel, whose bits check(n) reads.
public final class HelpPanel {
	
	// On while the property's bit 0 is set and the user did not switch it off; hidden while not open.
	public boolean enabled, hidden = true;
	public MenuComponent menu;
	/**
	 * Bits of the property's integer value.
	 */
	private final int flags;
	private boolean open;
	
	// Reads the panel's bits from the property's number.
	HelpPanel(String property) {
		int f = 0;
		try {
			// A missing or non-numeric property gives 0, so every bit, the panel's switch
			// included, is off; "3" sets bits 0 and 1.
			f = property == null ? 0 : Integer.parseInt(property.trim());
		} catch (NumberFormatException e) {
			f = 0;
		}
		flags = f;
		enabled = check(0);
	}
	
	// True when bit n of the property is set.
	public boolean check(int n) {
		return (flags >> n & 1) != 0;
	}
	
	// The panel's title, null when it is off.
	public String getTitle() {
		return enabled ? Device.getText(98) : null;
	}
	
	// Shows the tips with the items close and switch off.
	public void open() {
		menu = new MenuComponent();
		menu.setItems(4, 5, 1);
		menu.setHeader(getTitle(), null, 0xffffff);
		// Rows 0 to 2 are text lines; only rows 3 and 4, close and switch off, can be chosen.
		menu.setItem(0, 1, Device.getText(99), null, 0);
		menu.setItem(1, 1, Device.getText(100), null, 0);
		menu.setItem(2, 1, Device.getText(101), null, 0);
		menu.setItem(3, 0, Device.getText(1), null, 0);
		menu.setItem(4, 0, Device.getText(102), null, 0);
		menu.commands = new int[] { 1, 5 };
		menu.setLayout(0);
		menu.setBounds(0, 0, Device.getWidth(), Device.getHeight() - Device.getSoftkeyBarHeight());
		menu.open();
		hidden = false;
		open = true;
	}
	
	// 0 while open; on closing 4 if the panel is still on, 2 if the user switched it off.
	public int update(int ticks) {
		if (open) {
			// the panel may have been opened before its screen came, which cleared the soft keys
			Device.setCommand(1, 0);
			Device.setCommand(5, 0);
		}
		// Returns 0 while not open, without touching the menu.
		int[] r = open ? menu.update(ticks) : null;
		if (r == null) {
			return 0;
		}
		// Choosing row 4 with command 1 switches the panel off; any other result only closes it.
		if (r[0] == 4 && r[1] == 1) {
			enabled = false;
		}
		open = false;
		hidden = true;
		// The result tells the caller whether the panel is still on after it closes.
		return enabled ? 4 : 2;
	}
}
