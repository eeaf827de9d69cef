package dortanix.failover;

import java.net.HttpURLConnection;
import java.net.URL;

import dortanix.jwutils.JWSystem;

/**
 * Watches the update server: when it stops answering while the failover server answers, the
 * install is pointed at the failover URL.
 */
public class FailoverMonitor {

	public static final long CHECK_INTERVAL_MS = 5 * 60 * 1000;
	private static final int TIMEOUT_MS = 15000;

	private static Thread monitor = null;

	/** Starts the monitor when a failover URL is known; force checks the servers right away */
	public static void checkSetup(boolean force) {
		String failover = SHFailoverUpdater.getFailoverURL();
		if (failover == null) {
			System.out.println("[FailoverMonitor] No failover URL set");
			return;
		}
		synchronized (FailoverMonitor.class) {
			if (monitor == null) {
				monitor = new Thread("FailoverMonitor") {
					@Override
					public void run() {
						while (true) {
							try {
								Thread.sleep(CHECK_INTERVAL_MS);
								checkServers();
							} catch (InterruptedException x) {
								return;
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					}
				};
				monitor.setDaemon(true);
				monitor.start();
				System.out.println("[FailoverMonitor] Monitoring the update server, failover is " + failover);
			}
		}
		if (force) checkServers();
	}

	/** @return true when the update URL was switched to the failover URL */
	static boolean checkServers() {
		String failover = SHFailoverUpdater.getFailoverURL();
		String primary = JWSystem.getUpdateURL();
		if (failover == null || failover.equals(primary)) return false;
		if (isReachable(primary) || !isReachable(failover)) return false;
		System.out.println("[FailoverMonitor] Update server " + primary + " is unreachable, switching to " + failover);
		try {
			JWSystem.overrideSourceLauncherUpdateURL(failover);
			return true;
		} catch (Exception x) {
			x.printStackTrace();
			return false;
		}
	}

	/** Any HTTP answer counts as reachable */
	static boolean isReachable(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			c.setRequestMethod("HEAD");
			c.getResponseCode();
			c.disconnect();
			return true;
		} catch (Exception x) {
			return false;
		}
	}
}
