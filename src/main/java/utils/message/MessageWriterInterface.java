package utils.message;

import java.io.IOException;

import valriza.message.Message;

public interface MessageWriterInterface
{
	public void write(Message m) throws IOException;
	/**
	 * Writes without flushing, for when another message follows straight away.
	 */
	public void writeNoFlush(Message m) throws IOException;
}
