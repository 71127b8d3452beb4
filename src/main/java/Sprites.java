/*
 * Fetches the map's two images, without keeping them, into static fields; load must run before
 * they are read.
 */
import javax.microedition.lcdui.Image;

// Images of the map and the level info.
public final class Sprites {
	
	public static Image star, lock;
	
	// Loads the images.
	public static void load() {
		star = Resources.load(458784, false);
		lock = Resources.load(458785, false);
	}
}
