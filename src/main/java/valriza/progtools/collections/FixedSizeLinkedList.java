package valriza.progtools.collections;

import java.util.LinkedList;

/** Queue holding at most max items: put adds at the end and drops the oldest when full */
public class FixedSizeLinkedList<T> {
	private final LinkedList<T> list = new LinkedList<T>();
	private final int max;

	public FixedSizeLinkedList(int max) {
		this.max = max;
	}

	public void put(T t) {
		list.addLast(t);
		while (list.size() > max) list.removeFirst();
	}

	/** removes and returns the oldest item; NoSuchElementException when empty */
	public T pop() {
		return list.removeFirst();
	}

	/** the oldest item, or null when empty */
	public T peek() {
		return list.peekFirst();
	}

	/** the newest item, or null when empty */
	public T peekLast() {
		return list.peekLast();
	}

	public T get(int i) {
		return list.get(i);
	}

	public int size() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	/** the backing list, oldest first */
	public LinkedList<T> getList() {
		return list;
	}
}
