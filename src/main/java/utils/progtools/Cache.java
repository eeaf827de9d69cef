package utils.progtools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most maxSize entries that drops the least recently used one when full.
 */
public class Cache<K, V> {

	private final String name;
	private final LinkedHashMap<K, V> map;
	private final boolean threadSafe;

	public Cache(String name, int maxSize) {
		this(name, maxSize, true);
	}

	/** threadSafe false skips locking, for a cache used by a single thread */
	public Cache(String name, final int maxSize, boolean threadSafe) {
		this.name = name;
		this.threadSafe = threadSafe;
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxSize;
			}
		};
	}

	private Object lock() {
		return threadSafe ? map : new Object();
	}

	public V get(K key) {
		synchronized (lock()) {
			return map.get(key);
		}
	}

	public boolean containsKey(K key) {
		synchronized (lock()) {
			return map.containsKey(key);
		}
	}

	public void add(K key, V value) {
		synchronized (lock()) {
			map.put(key, value);
		}
	}

	public void clear() {
		synchronized (lock()) {
			map.clear();
		}
	}

	/** The values held, least recently used first */
	public ArrayList<V> getAllCacheObjects() {
		synchronized (lock()) {
			return new ArrayList<>(map.values());
		}
	}

	@Override
	public String toString() {
		return "Cache[" + name + "]";
	}
}
