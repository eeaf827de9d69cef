package com.syrorio.sdesktop.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.sdesktop.server.controller.requests.ServerRequestHandler;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.AsyncCommand;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandConsoleRequest;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandConsoleResponse;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandDoCAD;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandSendStats;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandStopSendStats;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandTerminateProcess;
import com.syrorio.sdesktop.server.controller.requests.inputserver.StatsResponse;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valriza.message.Message;

import utils.osstats.Stats;
import utils.transaction.messages.AbstractTypedSerialisableMessage;

/**
 * The session-command channel answering what the technician asks with what this machine has.
 */
class AsyncServerTest
{
	private final SessionChannel channel = new SessionChannel();
	private AsyncServer<Message> server;

	@BeforeEach
	void start()
	{
		server = new AsyncServer<Message>(null, null, null, channel, channel, false, false, true, null);
	}

	@AfterEach
	void stop()
	{
		server.die();
		channel.close();
	}

	private void ask(String conv, AbstractTypedSerialisableMessage command)
	{
		channel.send(new AsyncCommand(AsyncServer.ASYNC_REQUEST, conv, command));
	}

	/** The inner message of the next answer in the conversation. */
	private Message answer(String conv) throws InterruptedException
	{
		long until = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < until)
		{
			Message m = channel.next(1000);
			if (m == null) continue;
			assertEquals(AsyncServer.ASYNC_RESPONSE, m.getType());
			if (conv.equals(m.getAsString(0))) return m.getAsMessage(1);
		}
		return null;
	}

	@Test
	void processListConsoleAndKill() throws Exception
	{
		CommandSendStats stats = new CommandSendStats();
		stats.type = -1061158906;
		stats.fast = true;
		ask("stats", stats);
		Message m = answer("stats");
		assertNotNull(m, "no stats answer");
		StatsResponse response = (StatsResponse) ServerRequestHandler.deserialise(m);
		String me = Long.toString(ProcessHandle.current().pid());
		assertTrue(Arrays.stream(response.stats.getProcessStatistics()).anyMatch(p -> me.equals(p.id)), "this JVM is not in the process list");
		CommandStopSendStats stop = new CommandStopSendStats();
		stop.type = -1061158905;
		ask("stop", stop);

		CommandConsoleRequest console = new CommandConsoleRequest();
		console.type = -1061158910;
		console.cmd = "echo async-$((6*7))";
		ask("console", console);
		m = answer("console");
		assertNotNull(m, "no console answer");
		CommandConsoleResponse output = new CommandConsoleResponse();
		output.loadFromMessage(m);
		assertEquals("async-42", output.output.trim());

		Process victim = new ProcessBuilder("sleep", "60").start();
		CommandTerminateProcess kill = new CommandTerminateProcess();
		kill.type = -1061158904;
		kill.pid = Long.toString(victim.pid());
		ask("kill", kill);
		m = answer("kill");
		assertNotNull(m, "no kill answer");
		assertEquals(kill.pid, m.getAsString(0), "kill failed: " + m);
		assertTrue(victim.waitFor(10, TimeUnit.SECONDS));
		assertFalse(victim.isAlive());
	}

	/** The reply AsyncServer gives to a Ctrl-Alt-Del request, as the technician reads it back. */
	@Test
	void cadReplyKeepsItsResult()
	{
		CommandDoCAD reply = new CommandDoCAD(-1061158876);
		reply.success = true;
		assertEquals(Boolean.TRUE, ((CommandDoCAD) ServerRequestHandler.deserialise(reply.toMessage())).success);
	}
}
