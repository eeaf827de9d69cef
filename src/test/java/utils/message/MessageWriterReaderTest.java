package utils.message;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.jupiter.api.Test;

import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandFailover;

import valriza.message.Message;
import valriza.message.MessageUtils;

class MessageWriterReaderTest
{
	@Test
	void messagesAndTypedMessagesSurviveWriterToReader() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		MessageWriter mout = new MessageWriter(new BufferedOutputStream(wire));

		Message plain = new Message(42);
		plain.append("text");
		plain.append(7L);
		Message sub = new Message(43);
		sub.append(new byte[] { 1, 2, 3 });
		plain.append(sub);

		CommandFailover typed = new CommandFailover();
		typed.type = 1234;
		typed.url = "https://example.invalid/";
		typed.customerID = "c-99";

		Message encoded = new Message(44);
		encoded.append(true);

		mout.writeNoFlush(new Message(41));
		assertEquals(0, wire.size(), "writeNoFlush leaves the message buffered");
		mout.write(plain);
		mout.write(typed);
		mout.write(MessageUtils.messageToBytes(encoded));
		// write flushes each message through the buffer
		MessageReader min = new MessageReader(new ByteArrayInputStream(wire.toByteArray()));

		assertEquals(41, min.read().getType());
		Message m = min.read();
		assertEquals(plain, m);
		assertEquals(MessageUtils.messageToBytes(plain).length, min.getLastReadLength());
		assertArrayEquals(new byte[] { 1, 2, 3 }, m.getAsMessage(2).getNextByteArray());

		CommandFailover back = new CommandFailover();
		back.loadFromMessage(min.read());
		assertEquals(1234, back.getType());
		assertEquals("https://example.invalid/", back.url);
		assertEquals("c-99", back.customerID);

		assertEquals(encoded, min.read());
		assertThrows(EOFException.class, min::read);
	}
}
