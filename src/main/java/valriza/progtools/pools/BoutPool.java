package valriza.progtools.pools;

import java.io.ByteArrayOutputStream;

/** A pool of byte streams pre-sized to defSize; each is reset when handed back */
public class BoutPool extends ObjectPool<ByteArrayOutputStream> {
	final int defSize;

	public BoutPool(int max, int defSize) {
		super(max);
		this.defSize = defSize;
	}

	@Override
	protected ByteArrayOutputStream allocate() {
		return new ByteArrayOutputStream(defSize);
	}

	@Override
	protected void clean(ByteArrayOutputStream o) {
		o.reset();
	}

	public ByteArrayOutputStream getBout() {
		return get();
	}
}
