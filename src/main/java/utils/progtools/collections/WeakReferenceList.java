package utils.progtools.collections;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list that holds its elements weakly; elements that have been collected drop out of it.
 */
public class WeakReferenceList<T> {

	private final ArrayList<WeakReference<T>> list = new ArrayList<>();

	public synchronized void add(T element) {
		prune();
		list.add(new WeakReference<>(element));
	}

	/** The number of elements still held, after dropping those collected */
	public synchronized int size() {
		prune();
		return list.size();
	}

	/** The element at index, or null if it was collected since size() was called */
	public synchronized T get(int index) {
		return index < list.size() ? list.get(index).get() : null;
	}

	private void prune() {
		for (Iterator<WeakReference<T>> it = list.iterator(); it.hasNext();) {
			if (it.next().get() == null) it.remove();
		}
	}
}
