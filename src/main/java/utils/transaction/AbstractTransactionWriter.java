/*
 * Writes either a serialisable message or a value of type T, and flushes what has been written.
 */
package utils.transaction;

import java.io.IOException;

import utils.transaction.messages.AbstractSerialisableMessage;

public interface AbstractTransactionWriter<T>
{
	public void write(AbstractSerialisableMessage out) throws IOException;
	public void write(T m) throws IOException;
	public void flush() throws IOException;
}
