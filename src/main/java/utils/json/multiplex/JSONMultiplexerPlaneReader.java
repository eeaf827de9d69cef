package utils.json.multiplex;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayDeque;

import com.google.gson.JsonElement;

import utils.transaction.AbstractTransactionReader;

/**
 * One plane of a JSONMultiplexerReader: read returns the plane's values in arrival order.
 */
public class JSONMultiplexerPlaneReader implements AbstractTransactionReader<JsonElement>
{
	final ArrayDeque<JsonElement> queue = new ArrayDeque<>();
	final ArrayDeque<Long> lengths = new ArrayDeque<>();
	String name;
	boolean closed = false;
	IOException failure;
	long lastReadLength = 0;

	JSONMultiplexerPlaneReader(String name)
	{
		this.name = name;
	}

	synchronized void setName(String name)
	{
		this.name = name;
	}

	synchronized void add(JsonElement m, long length)
	{
		if (closed) return;
		queue.addLast(m);
		lengths.addLast(length);
		notifyAll();
	}

	synchronized void setClosed(IOException failure)
	{
		if (this.failure == null) this.failure = failure;
		closed = true;
		notifyAll();
	}

	@Override
	public synchronized long getLastReadLength()
	{
		return lastReadLength;
	}

	/**
	 * Values that arrived before the stream ended are still returned; after that read throws.
	 */
	@Override
	public synchronized JsonElement read() throws IOException
	{
		while (queue.isEmpty()) {
			if (closed) {
				if (failure != null) throw new IOException("[" + name + "] " + failure.getMessage(), failure);
				throw new EOFException("[" + name + "] closed");
			}
			try {
				wait();
			} catch (InterruptedException x) {
				throw new IOException("[" + name + "] interrupted");
			}
		}
		lastReadLength = lengths.removeFirst();
		return queue.removeFirst();
	}

	@Override
	public synchronized void close()
	{
		closed = true;
		queue.clear();
		lengths.clear();
		notifyAll();
	}
}
