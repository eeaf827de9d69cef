package utils.json;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandFailover;

class JSONWriterReaderTest
{
	@Test
	void valuesAndTypedMessagesSurviveWriterToReaderWithoutOverReading() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		JSONWriter out = new JSONWriter(wire);

		CommandFailover typed = new CommandFailover();
		typed.type = 77;
		typed.url = "wss://host.invalid/ä";
		typed.customerID = null;
		out.write(typed);
		JsonElement value = JsonParser.parseString("[1,\"two\",{\"three\":3.5},null]");
		out.write(value);
		wire.write(99);	// raw byte after the JSON values

		InputStream in = new ByteArrayInputStream(wire.toByteArray());
		JSONReader reader = new JSONReader(in);
		JsonElement first = reader.read();
		assertEquals(77, first.getAsJsonObject().get("type").getAsInt());

		CommandFailover back = new CommandFailover();
		back.customerID = "kept";
		back.fromJSON(first);
		assertEquals(77, back.getType());
		assertEquals("wss://host.invalid/ä", back.url);
		assertEquals("kept", back.customerID, "a field absent from the JSON keeps its value");

		assertEquals(value, reader.read());
		// the reader stops at the end of the value, leaving the stream to the next user
		assertEquals(99, in.read());
		assertThrows(EOFException.class, reader::read);
	}
}
