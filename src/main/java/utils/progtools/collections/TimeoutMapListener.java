package utils.progtools.collections;

public interface TimeoutMapListener<K, V> {
	void objectTimedOut(K key, V val);
}
