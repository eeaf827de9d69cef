/*
 * Feeds pooled byte streams into an InBuffer without copying. getUpdatedBuffer makes the given
 * stream's own backing array the current buffer, and preBufferChange hands the stream held before
 * back to the pool.
 */
package utils.progtools.multiplex.fast;

import valriza.stream.OpenByteArrayOutputStream;
import valriza.sync.InBuffer;

import utils.stream.OpenBoutPool;

/**
 * special purpose buffer to avoid copying data manually
 */
public class FastBoutBuffer extends InBuffer<OpenByteArrayOutputStream> {
	final OpenBoutPool datapool;

	OpenByteArrayOutputStream datasource;

	int datalen = 0;

	public FastBoutBuffer(int max_buffer, OpenBoutPool pool) {
		super(max_buffer);
		this.datapool = pool;
	}

	@Override
	protected int getDatLen(OpenByteArrayOutputStream dat) {
		return dat.size();
	}

	@Override
	protected int getBufLen() {
		return datalen;
	}

	@Override
	protected void preBufferChange() {
		if (datasource != null)
			datapool.done(datasource);
	}

	@Override
	protected byte[] getUpdatedBuffer(OpenByteArrayOutputStream first) {
		datasource = first;
		// The length comes from size() because the backing array can be longer than the bytes
		// actually written.
		datalen = datasource.size();
		return datasource.getByteArray();
	}

}
