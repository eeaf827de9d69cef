package utils.progtools.collections;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map that holds its values weakly; an entry whose value has been collected drops out, and its
 * key with it.
 */
public class WeakReferenceMap<K, V> {

	private final HashMap<K, WeakReference<V>> map = new HashMap<>();

	public synchronized V put(K key, V value) {
		WeakReference<V> old = map.put(key, new WeakReference<>(value));
		return old == null ? null : old.get();
	}

	public synchronized V get(K key) {
		WeakReference<V> ref = map.get(key);
		V v = ref == null ? null : ref.get();
		if (ref != null && v == null) map.remove(key);
		return v;
	}

	public synchronized V remove(K key) {
		WeakReference<V> old = map.remove(key);
		return old == null ? null : old.get();
	}

	/** A copy of the keys whose values are still held */
	public synchronized Set<K> keySet() {
		for (Iterator<Map.Entry<K, WeakReference<V>>> it = map.entrySet().iterator(); it.hasNext();) {
			if (it.next().getValue().get() == null) it.remove();
		}
		return new java.util.HashSet<>(map.keySet());
	}
}
