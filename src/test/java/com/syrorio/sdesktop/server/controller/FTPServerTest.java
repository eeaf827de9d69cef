package com.syrorio.sdesktop.server.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.sdesktop.util.FTPUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valriza.message.Message;

import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 * The file-transfer server lists a folder of this machine and sends one of its files.
 */
class FTPServerTest
{
	/** A technician-side reader and writer with the server's ends of the same pipes. */
	static class Pipe
	{
		final MessageReader serverIn, techIn;
		final MessageWriter serverOut, techOut;

		Pipe() throws IOException
		{
			PipedInputStream toServer = new PipedInputStream(1 << 20);
			PipedInputStream toTech = new PipedInputStream(1 << 20);
			serverIn = new MessageReader(toServer);
			techOut = new MessageWriter(new PipedOutputStream(toServer));
			techIn = new MessageReader(toTech);
			serverOut = new MessageWriter(new PipedOutputStream(toTech));
		}
	}

	@Test
	void listsFolderAndSendsFile(@TempDir Path dir) throws Exception
	{
		byte[] content = "file transfer test\n".getBytes(StandardCharsets.UTF_8);
		Files.write(dir.resolve("a.txt"), content);
		Files.createDirectory(dir.resolve("sub"));

		Pipe main = new Pipe(), get = new Pipe(), put = new Pipe(), crcServ = new Pipe(), crcClient = new Pipe();
		FTPServer server = new FTPServer(null, null, main.serverIn, main.serverOut, get.serverIn, get.serverOut, put.serverIn, put.serverOut,
				crcServ.serverIn, crcServ.serverOut, crcClient.serverIn, crcClient.serverOut, null, 0);
		try
		{
			Message list = new Message(458755);
			list.append(dir.toString());
			main.techOut.write(list);
			main.techOut.flush();
			Message reply = main.techIn.read();
			assertEquals(458755, reply.getType());
			HashMap<String, Message> entries = new HashMap<>();
			for (int i = 0; i < reply.length(); i++)
			{
				Message e = reply.getAsMessage(i);
				entries.put(e.getAsString(0), e);
			}
			assertEquals(2, entries.size());
			assertEquals((long) content.length, entries.get("a.txt").getAsLong(1));
			assertEquals(false, entries.get("a.txt").getAsBoolean(3));
			assertEquals(true, entries.get("sub").getAsBoolean(3));

			Message request = new Message(458790);
			request.append("/tech/downloads");
			request.append(dir.toString());
			request.append("a.txt");
			get.techOut.write(request);
			get.techOut.flush();
			Message start = get.techIn.read();
			assertEquals(FTPUtil.FILE_START, start.getType());
			assertEquals("a.txt", start.getAsString(3));
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			Message m;
			while ((m = get.techIn.read()).getType() == FTPUtil.FILE_DATA)
				received.write((byte[]) m.get(0));
			assertEquals(FTPUtil.FILE_END, m.getType());
			assertArrayEquals(content, received.toByteArray());
			assertEquals(FTPUtil.NOTIFY_FINISHED, get.techIn.read().getType());
			assertTrue(new File(dir.toFile(), "a.txt").exists());
		}
		finally
		{
			server.die();
		}
	}

	@Test
	void reportsFailedRename(@TempDir Path dir) throws Exception
	{
		Pipe main = new Pipe(), get = new Pipe(), put = new Pipe(), crcServ = new Pipe(), crcClient = new Pipe();
		FTPServer server = new FTPServer(null, null, main.serverIn, main.serverOut, get.serverIn, get.serverOut, put.serverIn, put.serverOut,
				crcServ.serverIn, crcServ.serverOut, crcClient.serverIn, crcClient.serverOut, null, 0);
		try
		{
			Message rename = new Message(458788);
			rename.append(dir.toString());
			rename.append("missing.txt");
			rename.append("b.txt");
			main.techOut.write(rename);
			main.techOut.flush();
			assertEquals(-286392320, main.techIn.read().getType());
		}
		finally
		{
			server.die();
		}
	}
}
