/*
 * Loads numbered PNG images from the root of the application's resources, optionally keeping them
 * in a shared table, and derives rotated or resized copies that are never kept.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Loads the game's images by id from /<id>.png.
public final class Resources {
	
	// Images kept by load(id, true) until Device.releaseResources().
	static final Hashtable cache = new Hashtable();
	
	// The image with this id, kept for later calls when cache is set; a missing one is a 1x1 image.
	public static Image load(int id, boolean cache) {
		Integer key = new Integer(id);
		// The table is read even when cache is false, so an image kept earlier is returned either
		// way.
		Image img = (Image) Resources.cache.get(key);
		if (img == null) {
			try {
				img = Image.createImage("/" + id + ".png");
			} catch (IOException e) {
				img = Image.createImage(1, 1);
			}
			if (cache) {
				Resources.cache.put(key, img);
			}
		}
		return img;
	}
	
	// The image with this id, turned by a Sprite transform and scaled by scale16_16 (65536 keeps the size).
	public static Image loadImage(int id, int transform, int scale16_16) {
		Image img = load(id, false);
		if (transform != 0) {
			img = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), transform);
		}
		if (scale16_16 == 65536) {
			return img;
		}
		int w = img.getWidth(), h = img.getHeight();
		// 16.16 fixed point: 32768 turns a 40 by 20 image into 20 by 10, and neither size drops
		// below 1.
		int sw = Math.max(1, (int) ((long) w * scale16_16 >> 16)), sh = Math.max(1, (int) ((long) h * scale16_16 >> 16));
		int[] src = new int[w * h], dst = new int[sw * sh];
		img.getRGB(src, 0, w, 0, 0, w, h);
		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				// Nearest-neighbour sampling: each target pixel copies the source pixel at the
				// same proportional position.
				dst[y * sw + x] = src[(y * h / sh) * w + x * w / sw];
			}
		}
		return Image.createRGBImage(dst, sw, sh, true);
	}
}
