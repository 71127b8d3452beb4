/*
 * Pairs a font with extra line spacing and an RGB colour, so that text can be measured and drawn
 * with both set on the Graphics.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A font in a colour, with extra spacing between lines.
public final class TextStyle {
	
	private final Font font;
	private final int spacing;
	private final int colour;
	
	// A style of font with spacing extra pixels a line, drawn in argb (alpha ignored).
	public TextStyle(Font font, int spacing, int argb) throws IOException {
		if (font == null) {
			// A missing font fails at construction time, as a checked exception.
			throw new IOException("no font");
		}
		this.font = font;
		this.spacing = spacing;
		// Graphics.setColor(int) takes RGB, so the alpha byte is masked off.
		this.colour = argb & 0xffffff;
	}
	
	// Height of a line.
	public int height() {
		return font.getHeight() + spacing;
	}
	
	// Width of s.
	public int stringWidth(String s) {
		return font.stringWidth(s);
	}
	
	// Draws s at x, y with a Graphics anchor.
	public void draw(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(colour);
		g.drawString(s, x, y, anchor);
	}
}
