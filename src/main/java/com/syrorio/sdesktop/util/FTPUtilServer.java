package com.syrorio.sdesktop.util;

import java.io.File;
import java.io.IOException;

import valriza.message.Message;

import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 * The two check channels of a file transfer, used to resume a copy. On the serving pair it answers
 * the other side's questions about this machine's files (SIZE: length of a path, CRC: CRC-64 of
 * the first bytes of a file, laid out as FTPServer's own CRC request); on the client pair it asks
 * the same of the other side.
 */
public class FTPUtilServer
{
	public static final int SIZE = 458791;
	public static final int CRC = 458771;

	private final MessageReader clientIn;
	private final MessageWriter clientOut;

	public FTPUtilServer(final MessageReader servIn, final MessageWriter servOut, MessageReader clientIn, MessageWriter clientOut)
	{
		this.clientIn = clientIn;
		this.clientOut = clientOut;
		Thread server = new Thread(() ->
		{
			try
			{
				while (true)
				{
					Message request = servIn.read();
					servOut.write(answer(request));
					servOut.flush();
				}
			}
			catch (IOException x)
			{
				System.out.println("[FTPUtilServer] Check channel closed (" + x + ")");
			}
		}, "FTPUtilServer");
		server.setDaemon(true);
		server.start();
	}

	static Message answer(Message request) throws IOException
	{
		Message reply = new Message(request.getType());
		if (request.getType() == SIZE)
		{
			File f = new File(request.getNextString());
			reply.append(f.isFile() ? f.length() : -1L);
		}
		else if (request.getType() == CRC)
		{
			File f = new File(request.getNextString(), request.getNextString());
			long start = request.getNextLong();
			long length = request.getNextLong();
			reply.append(start == 0 ? FTPUtil.getCRC64(f, length) : new byte[0]);
		}
		return reply;
	}

	/**
	 * Length of the file at path on the other side, -1 when it has none.
	 */
	public synchronized long remoteLength(String path) throws IOException
	{
		Message request = new Message(SIZE);
		request.append(path);
		clientOut.write(request);
		clientOut.flush();
		return clientIn.read().getNextLong();
	}

	/**
	 * CRC-64 of the first length bytes of the other side's file.
	 */
	public synchronized byte[] remoteCRC(String dir, String file, long length) throws IOException
	{
		Message request = new Message(CRC);
		request.append(dir);
		request.append(file);
		request.append(0L);
		request.append(length);
		clientOut.write(request);
		clientOut.flush();
		return clientIn.read().getNextByteArray();
	}
}
