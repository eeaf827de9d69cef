package utils.json;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import utils.transaction.AbstractTransactionReader;

/**
 * Reads the values JSONWriter writes. Reads no further than the value it returns, so the stream
 * can be handed on afterwards.
 */
public class JSONReader implements AbstractTransactionReader<JsonElement>
{
	final DataInputStream in;
	long lastReadLength = 0;

	public JSONReader(InputStream in)
	{
		this.in = new DataInputStream(in);
	}

	@Override
	public long getLastReadLength()
	{
		return lastReadLength;
	}

	@Override
	public synchronized JsonElement read() throws IOException
	{
		int len = in.readInt();
		if (len < 0) throw new IOException("Bad message size");
		byte[] b = new byte[len];
		in.readFully(b);
		lastReadLength = 4 + len;
		try {
			return JsonParser.parseString(new String(b, StandardCharsets.UTF_8));
		} catch (JsonParseException x) {
			throw new IOException("Invalid JSON message", x);
		}
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
