/*
 * An ObjectPool of OpenByteArrayOutputStream buffers. New buffers are created with the configured
 * default size, and clean resets a buffer's contents. getBout takes a buffer through the pool's
 * get.
 */
package utils.stream;

import valriza.progtools.pools.ObjectPool;
import valriza.stream.OpenByteArrayOutputStream;

public class OpenBoutPool
		extends
			ObjectPool<OpenByteArrayOutputStream>
{

	final int defSize;

	public OpenBoutPool(int max, int defSize)
	{
		super(max);
		this.defSize = defSize;
	}

	@Override
	protected OpenByteArrayOutputStream allocate()
	{
		return new OpenByteArrayOutputStream(defSize);
	}

	@Override
	protected void clean(OpenByteArrayOutputStream o)
	{
		o.reset();
	}

	public OpenByteArrayOutputStream getBout()
	{
		return get();
	}

}
