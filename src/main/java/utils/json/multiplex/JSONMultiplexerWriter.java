package utils.json.multiplex;

import java.io.IOException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import utils.json.JSONWriter;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractSerialisableMessage;

/**
 * Carries several planes of JSON messages over one JSONWriter; each value is sent as
 * {"plane": n, "data": value}.
 */
public class JSONMultiplexerWriter
{
	final JSONWriter out;

	public JSONMultiplexerWriter(JSONWriter out)
	{
		this.out = out;
	}

	public JSONMultiplexerPlaneWriter getWriter(short plane)
	{
		return new JSONMultiplexerPlaneWriter(plane);
	}

	public class JSONMultiplexerPlaneWriter implements AbstractTransactionWriter<JsonElement>
	{
		final short plane;

		JSONMultiplexerPlaneWriter(short plane)
		{
			this.plane = plane;
		}

		@Override
		public void write(AbstractSerialisableMessage m) throws IOException
		{
			write(m.toJSONElement());
		}

		@Override
		public void write(JsonElement m) throws IOException
		{
			JsonObject wrap = new JsonObject();
			wrap.addProperty("plane", plane);
			wrap.add("data", m);
			out.write(wrap);
		}

		@Override
		public void flush() throws IOException
		{
			out.flush();
		}
	}
}
