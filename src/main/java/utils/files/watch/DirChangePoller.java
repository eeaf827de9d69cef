package utils.files.watch;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import utils.progtools.threads.KillableRepeatAction;
import utils.progtools.threads.ThreadManager;

/**
 * Polls the most recently watched directories, and the file system roots when asked to, and
 * tells the listeners when a listing changes.
 */
public class DirChangePoller extends KillableRepeatAction {

	private static final ThreadManager POLLERS = new ThreadManager("DirChangePoller", 2);
	static final int POLL_MS = 2000;
	static final int MAX_WATCHED = 8;

	private final boolean watchRoots;
	private final ArrayList<DirChangeListener> listeners = new ArrayList<>();
	/** directory to its listing signature, oldest watched first */
	private final LinkedHashMap<File, Long> watched = new LinkedHashMap<>();
	private File[] lastRoots;

	public DirChangePoller(boolean watchRoots) {
		super(POLL_MS, TimeUnit.MILLISECONDS, POLLERS);
		this.watchRoots = watchRoots;
		start();
	}

	protected File[] getRoots() {
		return File.listRoots();
	}

	public void addListener(DirChangeListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	/** Watches dir from its listing now; the oldest directory is dropped beyond MAX_WATCHED */
	public void watch(File dir) {
		long sig = signature(dir);
		synchronized (watched) {
			watched.remove(dir);
			watched.put(dir, sig);
			Iterator<File> it = watched.keySet().iterator();
			while (watched.size() > MAX_WATCHED) {
				it.next();
				it.remove();
			}
		}
	}

	private static long signature(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return -1;
		Arrays.sort(files);
		long sig = files.length;
		for (File f : files) {
			sig = sig * 31 + f.getName().hashCode();
			sig = sig * 31 + f.lastModified();
			sig = sig * 31 + f.length();
		}
		return sig;
	}

	private ArrayList<DirChangeListener> getListeners() {
		synchronized (listeners) {
			return new ArrayList<>(listeners);
		}
	}

	@Override
	public void action() {
		if (watchRoots) {
			File[] roots = getRoots();
			if (roots != null) {
				if (lastRoots != null && !Arrays.equals(lastRoots, roots)) {
					for (DirChangeListener l : getListeners()) l.rootsChanged(roots);
				}
				lastRoots = roots;
			}
		}
		ArrayList<File> dirs;
		synchronized (watched) {
			dirs = new ArrayList<>(watched.keySet());
		}
		for (File dir : dirs) {
			long sig = signature(dir);
			Long old;
			synchronized (watched) {
				old = watched.get(dir);
				if (old == null) continue;
				watched.put(dir, sig);
			}
			if (old != sig) {
				for (DirChangeListener l : getListeners()) l.dirChanged(dir);
			}
		}
	}
}
