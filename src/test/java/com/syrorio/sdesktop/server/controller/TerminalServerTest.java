package com.syrorio.sdesktop.server.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.sdesktop.server.controller.requests.terminal.KillTerminal;
import com.syrorio.sdesktop.server.controller.requests.terminal.NewTerminal;
import com.syrorio.sdesktop.server.controller.requests.terminal.TerminalCommand;
import com.syrorio.sdesktop.server.controller.terminal.process.Shell;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import valriza.message.Message;

/**
 * A terminal the technician opens runs what is typed into it and sends its output back.
 */
class TerminalServerTest
{
	@Test
	void echoComesBack() throws Exception
	{
		SessionChannel channel = new SessionChannel();
		TerminalServer<Message> server = new TerminalServer<Message>(null, null, channel, channel);
		try
		{
			channel.send(new NewTerminal(655369, 3, Shell.SH));
			channel.send(new TerminalCommand(655362, 3, "echo term-$((20+22))\nexit\n".getBytes(StandardCharsets.UTF_8)));

			StringBuilder output = new StringBuilder();
			boolean ended = false;
			long until = System.currentTimeMillis() + 20000;
			while (!ended && System.currentTimeMillis() < until)
			{
				Message m = channel.next(1000);
				if (m == null) continue;
				if (m.getType() == 655363 && m.getAsInt(0) == 3) output.append(new String((byte[]) m.get(1), StandardCharsets.UTF_8));
				if (m.getType() == 655370 && m.getAsInt(0) == 3) ended = true;
			}
			assertTrue(output.toString().contains("term-42"), "output was: " + output);
			assertTrue(ended, "the shell's end was not reported");
		}
		finally
		{
			channel.send(new KillTerminal(655370, 3, null));
			server.die();
			channel.close();
		}
	}
}
