package utils.json;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;

import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractSerialisableMessage;

/**
 * Writes one JSON value after another: an int byte length, then the value's UTF-8 text.
 * Each value is flushed as soon as it is written.
 */
public class JSONWriter implements AbstractTransactionWriter<JsonElement>
{
	final DataOutputStream out;

	public JSONWriter(OutputStream out)
	{
		this.out = new DataOutputStream(out);
	}

	@Override
	public void write(AbstractSerialisableMessage m) throws IOException
	{
		write(m.toJSONElement());
	}

	@Override
	public synchronized void write(JsonElement m) throws IOException
	{
		byte[] b = m.toString().getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
		out.flush();
	}

	@Override
	public synchronized void flush() throws IOException
	{
		out.flush();
	}

	public void close() throws IOException
	{
		out.close();
	}
}
