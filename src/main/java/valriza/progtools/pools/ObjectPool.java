package valriza.progtools.pools;

import java.util.ArrayDeque;

/** Reuses objects: get() hands out a pooled one or allocates; done() cleans it and keeps up to max */
public abstract class ObjectPool<T> {
	private final ArrayDeque<T> free = new ArrayDeque<T>();
	private final int max;

	public ObjectPool(int max) {
		this.max = max;
	}

	protected abstract T allocate();

	/** makes a returned object ready for reuse */
	protected abstract void clean(T o);

	public T get() {
		synchronized (free) {
			T o = free.pollLast();
			if (o != null) return o;
		}
		return allocate();
	}

	public void done(T o) {
		clean(o);
		synchronized (free) {
			if (free.size() < max) free.addLast(o);
		}
	}
}
