package dortanix.logging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.files.FileUtil;

/**
 * Polls the result logs under a master folder for the first result, written after the poller
 * started, that matches one of the requested cases.
 */
public class SHLogPoller extends LogPoller {

	public static final String UPDATER_ERROR_LOG = "GenericUpdaterErrors.log";
	/** Some file systems keep modification times to the second only */
	private static final long MTIME_GRANULARITY_MS = 1000;

	private final ArrayList<String> errorSources = new ArrayList<String>();
	private final ArrayList<String> anySources = new ArrayList<String>();
	private boolean returnIfAutoupdateFailed = false;

	public SHLogPoller(File master) {
		super(master);
	}

	/** Return a failure once the updater logs an update failure */
	public void addReturnIfAutoupdateFailed() {
		returnIfAutoupdateFailed = true;
	}

	/** Return once the given source logs a result other than success */
	public void addReturnOnErrorCase(String source) {
		errorSources.add(source);
	}

	/** Return once the given source logs any result */
	public void addReturnOnAnyCase(String source) {
		anySources.add(source);
	}

	/** @return the matching result, or null when none came within the timeout */
	public ProcessResult waitForResult(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			ProcessResult result = poll();
			if (result != null) return result;
			if (System.currentTimeMillis() >= end) return null;
			Thread.sleep(Math.min(1000, Math.max(1, end - System.currentTimeMillis())));
		}
	}

	ProcessResult poll() {
		File logs = new File(master, "logs");
		if (returnIfAutoupdateFailed) {
			File updaterLog = new File(logs, UPDATER_ERROR_LOG);
			if (updaterLog.exists() && updaterLog.lastModified() + MTIME_GRANULARITY_MS > after) {
				ProcessResult failed = new ProcessResult();
				failed.code = 2;
				try {
					String[] lines = FileUtil.readFileAsStringISO88591(updaterLog).trim().split("\n");
					failed.logErrors.append(lines[lines.length - 1].trim());
				} catch (IOException x) {
					failed.logErrors.append("Update failed");
				}
				System.out.println("[SHLogPoller] Autoupdate failed: " + failed.getErrors());
				return failed;
			}
		}
		for (File dir : new File[] { logs, master }) {
			File[] files = dir.listFiles();
			if (files == null) continue;
			for (File f : files) {
				if (!f.isFile() || !f.getName().endsWith(".log") || f.lastModified() + MTIME_GRANULARITY_MS <= after) continue;
				SHProcessResult[] results;
				try {
					results = SHProcessOutputUtil.parseFileForAllReturnCodes(f, f.getName());
				} catch (IOException x) {
					continue;
				}
				for (SHProcessResult r : results) {
					if (r.time < after) continue;
					boolean match = anySources.contains(r.source) || (errorSources.contains(r.source) && !r.isOK());
					if (match) {
						System.out.println("[SHLogPoller] Result from " + r.source + " in " + f + ": " + r.code);
						return r;
					}
				}
			}
		}
		return null;
	}
}
