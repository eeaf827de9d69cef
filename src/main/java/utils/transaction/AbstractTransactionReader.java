/*
 * Reads messages of type T one at a time, reports the last read length and closes.
 */
package utils.transaction;

import java.io.IOException;

public interface AbstractTransactionReader<T>
{
	public long getLastReadLength();
	public T read() throws IOException;
	public void close() throws Exception;
}
