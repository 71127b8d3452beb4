/*
 * Keeps an image strip cut into square frames and paints the frame chosen by setState, either from
 * the given corner or centred on it using the half-size offsets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A strip of square frames side by side, one of them shown at a time.
public final class Indicator {
	
	private final Image strip;
	private final boolean centred;
	private final int size;
	private int state;
	
	// Frames of strip, painted centred on the point or from its top left corner.
	public Indicator(Image strip, boolean centred) {
		this.strip = strip;
		this.centred = centred;
		// When the strip is wider than tall, frames are as wide as the strip is tall: a 96 by 32
		// strip gives 32-pixel frames, so max() is 3.
		this.size = Math.min(strip.getWidth(), strip.getHeight());
	}
	
	// Shows frame i.
	public void setState(int i) {
		// The value is clamped, so with 3 frames 5 shows frame 2 and -1 shows frame 0.
		state = Math.max(0, Math.min(max() - 1, i));
	}
	
	// Number of frames.
	public int max() {
		return Math.max(1, strip.getWidth() / size);
	}
	
	// Width of a frame.
	public int getWidth() {
		return size;
	}
	
	// Height of a frame.
	public int getHeight() {
		return strip.getHeight();
	}
	
	// Half the frame's width.
	public int offsetX() {
		return size >> 1;
	}
	
	// Half the frame's height.
	public int offsetY() {
		return getHeight() >> 1;
	}
	
	// Paints the current frame at x, y.
	public void paint(Graphics g, int x, int y) {
		if (centred) {
			x -= offsetX();
			y -= offsetY();
		}
		g.drawRegion(strip, state * size, 0, size, getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
