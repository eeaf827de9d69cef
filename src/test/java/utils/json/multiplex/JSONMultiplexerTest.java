package utils.json.multiplex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandFailover;

import utils.json.JSONReader;
import utils.json.JSONWriter;
import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;

class JSONMultiplexerTest
{
	@Test
	void eachPlaneGetsItsOwnValuesInOrderThenTheEndOfStream() throws Exception
	{
		PipedInputStream pin = new PipedInputStream(1 << 16);
		PipedOutputStream pout = new PipedOutputStream(pin);
		JSONMultiplexerWriter mxout = new JSONMultiplexerWriter(new JSONWriter(pout));
		AbstractTransactionWriter<JsonElement> w0 = mxout.getWriter((short) 0);
		AbstractTransactionWriter<JsonElement> w5 = mxout.getWriter((short) 5);

		CommandFailover typed = new CommandFailover();
		typed.type = 3;
		typed.url = "u";
		w5.write(typed);
		w0.write(new JsonPrimitive("a"));
		w5.write(new JsonPrimitive(2));
		w0.write(new JsonPrimitive("b"));
		w0.flush();

		JSONMultiplexerReader mxin = new JSONMultiplexerReader(new JSONReader(pin), "test-demux");
		AbstractTransactionReader<JsonElement> r0 = mxin.getReader((short) 0, "zero");
		assertEquals("a", r0.read().getAsString());
		assertEquals("b", r0.read().getAsString());

		// plane 5's values arrived before anyone asked for the plane and waited for it
		AbstractTransactionReader<JsonElement> r5 = mxin.getReader((short) 5, "five");
		CommandFailover back = new CommandFailover();
		back.fromJSON(r5.read());
		assertEquals(3, back.getType());
		assertEquals("u", back.url);
		assertEquals(2, r5.read().getAsInt());

		pout.close();
		assertThrows(IOException.class, r0::read);
		assertThrows(IOException.class, r5::read);
		assertThrows(IOException.class, () -> mxin.getReader((short) 9, "late").read());
	}
}
