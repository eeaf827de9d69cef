package utils.progtools.collections;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import utils.progtools.clock.TimingClock;
import utils.progtools.threads.ThreadManager;

/**
 * A map whose entries each expire a given time after they were put. Expired entries are no longer
 * returned, and a sweep every cleanup period removes them and tells each one's listener.
 */
public class TimeoutMap<K, V> {

	private static final ThreadManager SWEEPER = new ThreadManager("TimeoutMap", 1);
	public static final long DEFAULT_CLEANUP_MS = 1000;

	private static class Entry<K, V> {
		final V value;
		long expiresAt;
		final TimeoutMapListener<K, V> listener;

		Entry(V value, long expiresAt, TimeoutMapListener<K, V> listener) {
			this.value = value;
			this.expiresAt = expiresAt;
			this.listener = listener;
		}
	}

	protected final String name;
	private final HashMap<K, Entry<K, V>> map = new HashMap<>();

	public TimeoutMap(String name) {
		this(name, DEFAULT_CLEANUP_MS);
	}

	public TimeoutMap(String name, long cleanupMS) {
		this.name = name;
		// The sweep holds the map weakly and stops once the map is collected.
		final WeakReference<TimeoutMap<K, V>> ref = new WeakReference<>(this);
		final AtomicReference<ScheduledFuture<?>> sweep = new AtomicReference<>();
		sweep.set(SWEEPER.runRepeatedly(() -> {
			TimeoutMap<K, V> m = ref.get();
			if (m != null) m.cleanup();
			else if (sweep.get() != null) sweep.get().cancel(false);
		}, cleanupMS, TimeUnit.MILLISECONDS));
	}

	public void put(K key, V value, long timeoutMS) {
		put(key, value, timeoutMS, null);
	}

	/** Replaces any entry for key; the new one expires timeoutMS from now */
	public void put(K key, V value, long timeoutMS, TimeoutMapListener<K, V> listener) {
		synchronized (map) {
			map.put(key, new Entry<>(value, TimingClock.currentTimeMillis() + timeoutMS, listener));
		}
	}

	public V get(K key) {
		synchronized (map) {
			Entry<K, V> e = live(key);
			return e == null ? null : e.value;
		}
	}

	/** Gets the value and, when there is one, makes it expire timeoutMS from now */
	public V get(K key, long timeoutMS) {
		synchronized (map) {
			Entry<K, V> e = live(key);
			if (e == null) return null;
			e.expiresAt = TimingClock.currentTimeMillis() + timeoutMS;
			return e.value;
		}
	}

	private Entry<K, V> live(K key) {
		Entry<K, V> e = map.get(key);
		return e == null || e.expiresAt <= TimingClock.currentTimeMillis() ? null : e;
	}

	/** Removes the entry without telling its listener */
	public V remove(K key) {
		synchronized (map) {
			Entry<K, V> e = map.remove(key);
			return e == null ? null : e.value;
		}
	}

	/** The number of entries not yet expired */
	public int size() {
		long now = TimingClock.currentTimeMillis();
		int n = 0;
		synchronized (map) {
			for (Entry<K, V> e : map.values()) if (e.expiresAt > now) n++;
		}
		return n;
	}

	/** Removes the expired entries, then tells their listeners */
	protected void cleanup() {
		long now = TimingClock.currentTimeMillis();
		ArrayList<Map.Entry<K, Entry<K, V>>> expired = new ArrayList<>();
		synchronized (map) {
			for (Iterator<Map.Entry<K, Entry<K, V>>> it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry<K, Entry<K, V>> e = it.next();
				if (e.getValue().expiresAt <= now) {
					expired.add(e);
					it.remove();
				}
			}
		}
		for (Map.Entry<K, Entry<K, V>> e : expired) {
			TimeoutMapListener<K, V> l = e.getValue().listener;
			if (l == null) continue;
			try {
				l.objectTimedOut(e.getKey(), e.getValue().value);
			} catch (Throwable t) {
				System.out.println("[TimeoutMap] " + name + " listener failed: " + t);
			}
		}
	}

	/** A set whose items each expire a given time after they were added */
	public static class TimeoutSet<T> extends TimeoutMap<T, T> {

		public TimeoutSet(String name, long cleanupMS) {
			super(name, cleanupMS);
		}

		public void add(T item, long timeoutMS) {
			put(item, item, timeoutMS);
		}

		public boolean contains(T item) {
			return get(item) != null;
		}
	}
}
