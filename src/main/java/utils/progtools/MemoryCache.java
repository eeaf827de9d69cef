package utils.progtools;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache bounded by the bytes its entries are said to take: the least recently used entries are
 * dropped until a new one fits.
 */
public class MemoryCache<K, V> {

	private static class Entry<V> {
		final V value;
		final long size;

		Entry(V value, long size) {
			this.value = value;
			this.size = size;
		}
	}

	private final long maxSizeInBytes;
	private long sizeInBytes = 0;
	private final LinkedHashMap<K, Entry<V>> map = new LinkedHashMap<>(16, 0.75f, true);

	public MemoryCache(long maxSizeInBytes) {
		this.maxSizeInBytes = maxSizeInBytes;
	}

	public long getMaxSizeInBytes() {
		return maxSizeInBytes;
	}

	public synchronized V getFromCache(K key) {
		Entry<V> e = map.get(key);
		return e == null ? null : e.value;
	}

	/** An entry larger than the whole cache is not kept */
	public synchronized void addToCache(K key, V value, long sizeInBytes) {
		Entry<V> old = map.remove(key);
		if (old != null) this.sizeInBytes -= old.size;
		if (sizeInBytes > maxSizeInBytes) return;
		Iterator<Map.Entry<K, Entry<V>>> it = map.entrySet().iterator();
		while (this.sizeInBytes + sizeInBytes > maxSizeInBytes && it.hasNext()) {
			this.sizeInBytes -= it.next().getValue().size;
			it.remove();
		}
		map.put(key, new Entry<>(value, sizeInBytes));
		this.sizeInBytes += sizeInBytes;
	}

	public synchronized void clear() {
		map.clear();
		sizeInBytes = 0;
	}
}
