package com.syrorio.shelp.common;

import com.syrorio.shelp.image.ClientServerSharedIcons;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import utils.swing.images.ImageLoader;
import utils.swing.images.transofmspecs.TransformedImage;

/**
 * Logos and splash image of a server's branding, loaded from the folder its files were fetched
 * into: logo16.png, logo32.png, logo48.png, logo256.png (with -stripped.png forms without text)
 * and splash.png. Logos that are missing fall back to the built-in ones.
 */
public abstract class AbstractBranding {
	public static final int[] LOGO_SIZES = {16, 32, 48, 256};

	private final Object lock = new Object();
	private final HashMap<String, BufferedImage> images = new HashMap<String, BufferedImage>();
	private long mostRecentLoadedImageLastModified = 0;

	private static String logoName(int size, boolean stripped) {
		return "logo" + size + (stripped ? "-stripped" : "") + ".png";
	}

	/**
	 * Replaces the loaded branding with the images in the folder.
	 */
	public void loadBrandingFrom(File brandingFolder) {
		HashMap<String, BufferedImage> loaded = new HashMap<String, BufferedImage>();
		long newest = 0;
		File[] files = brandingFolder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.isFile() || !f.getName().toLowerCase().endsWith(".png")) continue;
				try {
					BufferedImage image = ImageIO.read(f);
					if (image != null) {
						loaded.put(f.getName().toLowerCase(), image);
						newest = Math.max(newest, f.lastModified());
					}
				} catch (IOException x) {
					System.out.println("[Branding] Unable to load " + f + ": " + x);
				}
			}
		}
		synchronized (lock) {
			images.clear();
			images.putAll(loaded);
			mostRecentLoadedImageLastModified = newest;
		}
		System.out.println("[Branding] Loaded " + loaded.size() + " images from " + brandingFolder);
	}

	public long getMostRecentLoadedImageLastModified() {
		synchronized (lock) {
			return mostRecentLoadedImageLastModified;
		}
	}

	private BufferedImage get(String name) {
		synchronized (lock) {
			return images.get(name);
		}
	}

	private ImageIcon getLogo(int size, boolean stripped, TransformedImage fallback) {
		BufferedImage image = get(logoName(size, stripped));
		if (image == null && stripped) {
			image = get(logoName(size, false));
		}
		if (image != null) {
			return new ImageIcon(image);
		}
		return ImageLoader.getImageIcon(fallback);
	}

	public ImageIcon getLogo16(boolean stripped) {
		return getLogo(16, stripped, ClientServerSharedIcons.SH_BLUE_16);
	}

	public ImageIcon getLogo32(boolean stripped) {
		return getLogo(32, stripped, ClientServerSharedIcons.SH_BLUE_32);
	}

	public ImageIcon getLogo48(boolean stripped) {
		return getLogo(48, stripped, ClientServerSharedIcons.SH_BLUE_48);
	}

	public ImageIcon getLogo256(boolean stripped) {
		return getLogo(256, stripped, ClientServerSharedIcons.SH_BLUE_256);
	}

	/**
	 * @return The server's splash image, or null if it has none.
	 */
	public BufferedImage getSplashImage() {
		return get("splash.png");
	}

	/**
	 * @return The newest modification time of the files in the folder, or 0 if there are none.
	 */
	public static long getMostRecentlyModifiedResource(File folder) {
		long newest = 0;
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) newest = Math.max(newest, f.lastModified());
			}
		}
		return newest;
	}

	/**
	 * @return The folder under brandingFolder that holds the branding of the server at codebase,
	 * named from its host and port, e.g. example.com_443.
	 */
	public static File getBrandingFolderForServer(File brandingFolder, String codebase) {
		String name;
		try {
			URI uri = new URI(codebase.trim());
			String host = uri.getHost() != null ? uri.getHost() : codebase;
			name = host + (uri.getPort() > 0 ? "_" + uri.getPort() : "");
		} catch (Exception x) {
			name = codebase;
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(brandingFolder, name);
	}
}
