package utils.message;

import java.util.ArrayList;

import valriza.stream.OpenByteArrayOutputStream;

import utils.stream.OpenBoutPool;

/**
 * A byte stream pool that remembers every stream it hands out, so that all of them can be
 * returned at once when the job that used them ends.
 */
public class TrackingBoutPool extends OpenBoutPool
{
	final ArrayList<OpenByteArrayOutputStream> allocated = new ArrayList<>();

	public TrackingBoutPool(int max, int defSize)
	{
		super(max, defSize);
	}

	@Override
	public OpenByteArrayOutputStream getBout()
	{
		OpenByteArrayOutputStream bout = super.getBout();
		synchronized (allocated) {
			allocated.add(bout);
		}
		return bout;
	}

	public void deallocateAll()
	{
		OpenByteArrayOutputStream[] tmp;
		synchronized (allocated) {
			tmp = allocated.toArray(new OpenByteArrayOutputStream[0]);
			allocated.clear();
		}
		for (OpenByteArrayOutputStream bout : tmp) done(bout);
	}
}
