package com.syrorio.sdesktop.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.syrorio.sdesktop.server.controller.requests.ServerRequestHandler;
import com.syrorio.sdesktop.server.controller.requests.clipboard.ClipGetState;
import com.syrorio.sdesktop.server.controller.requests.clipboard.ClipPutState;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Test;

import valriza.message.Message;

/**
 * The technician's clipboard text lands on this machine's clipboard and is read back from it.
 */
class ClipboardServerTest
{
	@Test
	void textSetAndReadBack() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display for the system clipboard");
		SessionChannel channel = new SessionChannel();
		ClipboardServer<Message> server = new ClipboardServer<Message>(null, null, channel, channel);
		try
		{
			String text = "clipboard " + System.nanoTime();
			ClipPutState put = new ClipPutState();
			put.type = 262163;
			put.text = text;
			channel.send(put);
			ClipGetState get = new ClipGetState();
			get.type = 262162;
			channel.send(get);

			Message m = channel.next(10000);
			assertNotNull(m, "no clipboard state sent back");
			ClipPutState state = (ClipPutState) ServerRequestHandler.deserialise(m);
			assertEquals(text, state.text);
		}
		finally
		{
			server.die();
			channel.close();
		}
	}
}
