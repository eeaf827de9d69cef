package com.syrorio.utils.ui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import javax.imageio.ImageIO;

/** The splash image of this install (splash.png in the working folder), scaled and kept per size. */
public class CachedSplashLoader {
	static final String SPLASH_FILE = "splash.png";
	private static final HashMap<String, BufferedImage> cache = new HashMap<String, BufferedImage>();

	/** The splash scaled to fit w x h, or null when there is none. */
	public static synchronized BufferedImage getSplashFromCache(int w, int h) {
		String key = w + "x" + h;
		if (cache.containsKey(key)) return cache.get(key);
		BufferedImage scaled = null;
		try {
			File f = new File(SPLASH_FILE);
			BufferedImage img = f.isFile() ? ImageIO.read(f) : null;
			if (img != null) {
				double s = Math.min(w / (double) img.getWidth(), h / (double) img.getHeight());
				int sw = Math.max(1, (int) (img.getWidth() * s)), sh = Math.max(1, (int) (img.getHeight() * s));
				scaled = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = scaled.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(img, 0, 0, sw, sh, null);
				g.dispose();
			}
		} catch (Exception x) {
			System.out.println("[CachedSplashLoader] Unable to load splash: " + x);
		}
		cache.put(key, scaled);
		return scaled;
	}
}
