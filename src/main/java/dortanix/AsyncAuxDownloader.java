package dortanix;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

import dortanix.jwutils.JWSystem;
import dortanix.updater.Unarchiver;
import dortanix.updater.UnarchiverListener;

/**
 * Fetches an auxiliary archive (e.g. "linutils64") from the update server in the background and
 * extracts it into the app folder; callers can block until a fetch has finished.
 */
public class AsyncAuxDownloader {

	public static class NoSuchDownloaderException extends Exception {
		public NoSuchDownloaderException(String name) {
			super("No auxiliary download started for " + name);
		}
	}

	private static final HashMap<String, Thread> downloaders = new HashMap<String, Thread>();

	public static synchronized void startAuxiliaryArchiveFetch(final String name, final UnarchiverListener listener) {
		if (downloaders.containsKey(name)) return;
		Thread t = new Thread("AsyncAuxDownloader-" + name) {
			@Override
			public void run() {
				try {
					String base = JWSystem.getUpdateURL();
					if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
					URL url = new URL(base + "/" + name);
					File target = JWSystem.getAppFolder();
					System.out.println("[AsyncAuxDownloader] Fetching " + url + " into " + target);
					Unarchiver unarchiver = new Unarchiver(null, null);
					unarchiver.setUnarchiverListener(listener);
					unarchiver.downloadAndExtract(url, target, null, null);
					System.out.println("[AsyncAuxDownloader] Fetched " + name);
				} catch (Throwable x) {
					System.out.println("[AsyncAuxDownloader] Unable to fetch " + name);
					x.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		downloaders.put(name, t);
		t.start();
	}

	public static void blockUntilDownloaderFinishes(String name) throws NoSuchDownloaderException {
		Thread t;
		synchronized (AsyncAuxDownloader.class) {
			t = downloaders.get(name);
		}
		if (t == null) throw new NoSuchDownloaderException(name);
		try {
			t.join();
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
	}
}
