/*
 * Wraps each overridden Counter method in a lock on LOCK, so adds, lookups, sorting and listing
 * from different threads run one at a time. The sort methods return this typed as MTCounter, so
 * chained calls stay on this class. setKeyPadding is not overridden.
 */
package utils.progtools.counter;

import java.util.ArrayList;

/**
 * MT safe version of Counter
 */
public class MTCounter<K> extends Counter<K> {

	final Object LOCK = new Object();

	@Override
	public String toString() {
		synchronized (LOCK) {
			return super.toString();
		}
	}

	@Override
	public Double get(K key) {
		synchronized (LOCK) {
			return super.get(key);
		}
	}

	@Override
	public int getInt(K key) {
		synchronized (LOCK) {
			return super.getInt(key);
		}
	}

	@Override
	public int getInt(K key, int def) {
		synchronized (LOCK) {
			return super.getInt(key, def);
		}
	}

	@Override
	public void add(K key, double val) {
		synchronized (LOCK) {
			super.add(key, val);
		}
	}

	@Override
	public MTCounter<K> sortByKey(boolean ascending) {
		synchronized (LOCK) {
			super.sortByKey(ascending);
			return this;
		}
	}

	@Override
	public MTCounter<K> sortByValue(boolean ascending) {
		synchronized (LOCK) {
			super.sortByValue(ascending);
			return this;
		}
	}

	@Override
	public ArrayList<K> getSortedKeys() {
		synchronized (LOCK) {
			return super.getSortedKeys();
		}
	}

}
