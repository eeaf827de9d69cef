package valriza.progtools.net;

import java.net.InetAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Host name look-up that cannot hang on a slow name service */
public class SafeHostname {
	public static final long TIMEOUT_MS = 5000;

	/**
	 * This machine's canonical host name; if the look-up fails or takes longer than TIMEOUT_MS,
	 * the HOSTNAME/COMPUTERNAME environment value, else null.
	 */
	public static String getCanonicalHostname() {
		FutureTask<String> task = new FutureTask<String>(() -> InetAddress.getLocalHost().getCanonicalHostName());
		Thread t = new Thread(task, "SafeHostname");
		t.setDaemon(true);
		t.start();
		try {
			return task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException x) {
			System.out.println("[SafeHostname] Host name look-up failed: " + x);
		}
		String env = System.getenv("HOSTNAME");
		if (env == null) env = System.getenv("COMPUTERNAME");
		return env;
	}
}
