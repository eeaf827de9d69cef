/*
 * Keeps a running double total for each key in a HashMap and can list the keys sorted by key text
 * or by total. Sorting copies the map into the pairs list, and getSortedKeys and toString read
 * that list. Both therefore show the state as of the last sortByKey or sortByValue call, and they
 * are empty before the first one.
 */
package utils.progtools.counter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Counts the number of times something happens
 */
public class Counter<K> {
	final HashMap<K, Double> map = new HashMap<K, Double>();
	private ArrayList<Pair> pairs = new ArrayList<Pair>();
	private boolean sort_by_value = false;
	private int padding = -1;

	public void setKeyPadding(int n) {
		padding = n;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		ArrayList<K> keys = getSortedKeys();
		for (K key : keys) {
			int lineStart = sb.length();
			sb.append("key=[").append(key).append("]");
			// The default padding of -1 never runs this loop. With padding 12, "key=[ab]" (8
			// chars) gets four spaces.
			while (sb.length() - lineStart < padding) {
				sb.append(' ');
			}
			sb.append(" value=[").append(get(key)).append("]\n");

		}
		return sb.toString();
	}

	public Double get(K key) {
		return map.get(key);
	}

	public int getInt(K key) {
		return (int) map.get(key).doubleValue();
	}

	/**
	 * Any exception, such as the NullPointerException from a missing key, yields def.
	 */
	public int getInt(K key, int def) {
		try {
			return (int) map.get(key).doubleValue();
		} catch (Exception x) {
			return def;
		}
	}

	public void add(K key, double val) {
		map.merge(key, val, Double::sum);
	}

	private void getPairList() {
		pairs = new ArrayList<Pair>();
		for (K key : map.keySet()) {
			Pair pair = new Pair();
			pair.key = key;
			pair.value = map.get(key);
			pairs.add(pair);
		}
	}

	public Counter<K> sortByKey(boolean ascending) {
		getPairList();
		sort_by_value = false;
		Collections.sort(pairs, new Pair());
		if (!ascending) {
			Collections.reverse(pairs);
		}
		return this;
	}

	public Counter<K> sortByValue(boolean ascending) {
		getPairList();
		sort_by_value = true;
		Collections.sort(pairs, new Pair());
		if (ascending) {
			Collections.reverse(pairs);
		}
		return this;
	}

	public ArrayList<K> getSortedKeys() {
		ArrayList<K> keys = new ArrayList<K>();
		for (Pair pair : pairs) {
			keys.add(pair.key);
		}
		return keys;
	}

	class Pair implements Comparator<Pair> {

		K key;
		Double value;

		@Override
		public int compare(Pair p1, Pair p2) {
			if (sort_by_value) {
				// The pair with the larger total sorts first, so the base order is descending, and
				// sortByValue reverses it when ascending is true. Keys compare by their
				// String.valueOf text, so "10" sorts before "9".
				double d = p2.value - p1.value;
				if (d < 0) {
					return -1;
				} else if (d == 0) {
					return 0;
				} else {
					return 1;
				}
			} else {
				return (String.valueOf(p1.key)).compareTo((String.valueOf(p2.key)));
			}
		}

	}

}
