package com.syrorio.sdesktop.util;

import com.syrorio.sdesktop.server.controller.InputServer;
import com.syrorio.sdesktop.server.controller.requests.filetransfer.FTPError;
import com.syrorio.sdesktop.server.controller.requests.filetransfer.FTPNotifyFinished;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import valriza.message.Message;

import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 * The file streams of a file transfer. A file (or every file under a folder) is sent as
 * FILE_START{job, version, target folder, relative name, length, offset, last modified}, then
 * FILE_DATA{bytes} chunks from offset on, then FILE_END{job}, or FILE_CANCELLED{job} when the
 * sender cancels; a folder is FILE_DIR{job, target folder, relative name}. When the whole job is
 * sent a FTPNotifyFinished goes out, or an FTPError when it failed.
 */
public class FTPUtil
{
	public static final int FILE_START = 458760;
	public static final int FILE_DATA = 458761;
	public static final int FILE_END = 458762;
	public static final int FILE_CANCELLED = 458763;
	public static final int FILE_DIR = 458764;
	public static final int NOTIFY_FINISHED = 458792;
	public static final int ERROR = 458802;

	private static final int CHUNK = 32 * 1024;

	/**
	 * Lets a transfer act as the logged-on user for files that need it.
	 */
	public interface FTPUtilImpersonationInterface
	{
		public void setupFor(File file);

		public void revert();

		public boolean impersonationRequiredFor(File target);
	}

	private static volatile boolean slowDown = false;

	/**
	 * While the screen is streamed, transfers pause between chunks so screen updates keep flowing.
	 */
	public static void SLOW_DOWN_FOREVER()
	{
		slowDown = true;
	}

	public static void SPEED_UP_FOREVER()
	{
		slowDown = false;
	}

	/**
	 * Sends target, resuming where the other side's copy left off when its first bytes match.
	 */
	public static void putFile(int jobID, long version, FTPUtilServer utilserver, MessageWriter out, File target, String localdir, boolean[] cancel, FTPUtilImpersonationInterface imp, long maxFileSize) throws IOException
	{
		put(jobID, version, utilserver, out, target, localdir, cancel, imp, maxFileSize);
	}

	/**
	 * Sends target from its first byte.
	 */
	public static void putFileNoRestart(int jobID, long version, FTPUtilServer utilserver, MessageWriter out, File target, String localdir, boolean[] cancel, FTPUtilImpersonationInterface imp, long maxFileSize) throws IOException
	{
		put(jobID, version, null, out, target, localdir, cancel, imp, maxFileSize);
	}

	private static void put(int jobID, long version, FTPUtilServer utilserver, MessageWriter out, File target, String localdir, boolean[] cancel, FTPUtilImpersonationInterface imp, long maxFileSize) throws IOException
	{
		try
		{
			if (!target.exists()) throw new IOException("No such file: " + target);
			if (maxFileSize > 0 && totalSize(target) > maxFileSize) throw new IOException("Transfer is larger than the allowed " + maxFileSize + " bytes");
			if (!putTree(jobID, version, utilserver, out, target, target.getName(), localdir, cancel, imp)) return;
			out.write(new FTPNotifyFinished(NOTIFY_FINISHED, jobID).toMessage());
		}
		catch (IOException x)
		{
			System.out.println("[FTPUtil] Sending " + target + " failed: " + x);
			out.write(new FTPError(ERROR, jobID, x.getMessage()).toMessage());
		}
		finally
		{
			out.flush();
		}
	}

	private static long totalSize(File f)
	{
		if (!f.isDirectory()) return f.length();
		long total = 0;
		File[] children = f.listFiles();
		if (children != null) for (File c : children)
			total += totalSize(c);
		return total;
	}

	/**
	 * False when the transfer was cancelled.
	 */
	private static boolean putTree(int jobID, long version, FTPUtilServer utilserver, MessageWriter out, File f, String name, String localdir, boolean[] cancel, FTPUtilImpersonationInterface imp) throws IOException
	{
		if (f.isDirectory())
		{
			Message dir = new Message(FILE_DIR);
			dir.append(jobID);
			dir.append(localdir);
			dir.append(name);
			out.write(dir);
			File[] children = f.listFiles();
			if (children != null) for (File c : children)
				if (!putTree(jobID, version, utilserver, out, c, name + "/" + c.getName(), localdir, cancel, imp)) return false;
			return true;
		}

		long offset = 0;
		if (utilserver != null)
		{
			File theirs = new File(localdir, name);
			long length = utilserver.remoteLength(theirs.getPath());
			if (length > 0 && length <= f.length() && Arrays.equals(getCRC64(f, length), utilserver.remoteCRC(theirs.getParent(), theirs.getName(), length))) offset = length;
		}

		boolean impersonate = imp != null && imp.impersonationRequiredFor(f);
		if (impersonate) imp.setupFor(f);
		try (InputStream in = new FileInputStream(f))
		{
			Message start = new Message(FILE_START);
			start.append(jobID);
			start.append(version);
			start.append(localdir);
			start.append(name);
			start.append(f.length());
			start.append(offset);
			start.append(f.lastModified());
			out.write(start);

			long skip = offset;
			while (skip > 0)
				skip -= in.skip(skip);
			byte[] buf = new byte[CHUNK];
			int len;
			while ((len = in.read(buf)) != -1)
			{
				if (cancel != null && cancel[0])
				{
					Message cancelled = new Message(FILE_CANCELLED);
					cancelled.append(jobID);
					out.write(cancelled);
					return false;
				}
				Message data = new Message(FILE_DATA);
				data.append(buf, 0, len);
				out.write(data);
				if (slowDown) pause();
			}
			Message end = new Message(FILE_END);
			end.append(jobID);
			out.write(end);
			return true;
		}
		finally
		{
			if (impersonate) imp.revert();
		}
	}

	private static void pause()
	{
		try
		{
			Thread.sleep(5);
		}
		catch (InterruptedException x)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Receives one file or folder sent as putFile sends it and writes it below its target folder
	 * (or into targetDir when given). Each finished file is reported through the input server.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void receiveFile(int jobID, MessageReader in, File targetDir, InputServer inputserver, boolean[] cancel, FTPUtilImpersonationInterface imp) throws IOException
	{
		Message m = in.read();
		if (m.getType() == FILE_DIR)
		{
			m.getNextInt();
			String parent = m.getNextString();
			File dir = new File(targetDir != null ? targetDir.getPath() : parent, m.getNextString());
			if (!dir.isDirectory() && !dir.mkdirs()) System.out.println("[FTPUtil] Unable to create " + dir);
			return;
		}
		if (m.getType() != FILE_START)
		{
			System.out.println("[FTPUtil] Ignoring transfer message " + m.getType());
			return;
		}
		int job = m.getNextInt();
		m.getNextLong();
		String dir = m.getNextString();
		String name = m.getNextString();
		long length = m.getNextLong();
		long offset = m.getNextLong();
		long lastModified = m.getNextLong();
		File target = new File(targetDir != null ? targetDir.getPath() : dir, name);

		boolean impersonate = imp != null && imp.impersonationRequiredFor(target);
		if (impersonate) imp.setupFor(target);
		boolean complete = false;
		try
		{
			if (target.getParentFile() != null) target.getParentFile().mkdirs();
			try (RandomAccessFile file = new RandomAccessFile(target, "rw"))
			{
				file.setLength(Math.min(offset, file.length()));
				file.seek(file.length());
				while (true)
				{
					Message data = in.read();
					if (data.getType() == FILE_DATA)
					{
						if (cancel != null && cancel[0]) continue;
						file.write(data.getNextByteArray());
					}
					else if (data.getType() == FILE_END)
					{
						complete = file.length() == length;
						break;
					}
					else
						break;
				}
			}
			if (complete && lastModified > 0) target.setLastModified(lastModified);
		}
		finally
		{
			if (impersonate) imp.revert();
		}
		if (inputserver != null)
		{
			Message result = complete ? new FTPNotifyFinished(NOTIFY_FINISHED, job).toMessage() : new FTPError(ERROR, job, "Transfer of " + name + " did not complete").toMessage();
			inputserver.sendFTPResponse(result);
		}
	}

	public static void deleteFiles(File f) throws IOException
	{
		File[] children = f.isDirectory() ? f.listFiles() : null;
		if (children != null) for (File c : children)
			deleteFiles(c);
		if (f.exists() && !f.delete()) throw new IOException("Unable to delete " + f);
	}

	private static final long[] CRC_TABLE = new long[256];
	static
	{
		// CRC-64/ECMA-182, reflected
		for (int i = 0; i < 256; i++)
		{
			long crc = i;
			for (int j = 0; j < 8; j++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
			CRC_TABLE[i] = crc;
		}
	}

	/**
	 * CRC-64 of the first length bytes of f (of all of it when shorter), as 8 bytes.
	 */
	public static byte[] getCRC64(File f, long length) throws IOException
	{
		long crc = -1L;
		try (InputStream in = new FileInputStream(f))
		{
			byte[] buf = new byte[CHUNK];
			long left = length;
			int len;
			while (left > 0 && (len = in.read(buf, 0, (int) Math.min(buf.length, left))) != -1)
			{
				for (int i = 0; i < len; i++)
					crc = CRC_TABLE[(int) ((crc ^ buf[i]) & 0xff)] ^ (crc >>> 8);
				left -= len;
			}
		}
		crc = ~crc;
		byte[] out = new byte[8];
		for (int i = 0; i < 8; i++)
			out[i] = (byte) (crc >>> (56 - 8 * i));
		return out;
	}

	/**
	 * File operations done through the input helper, which can act with rights this process lacks.
	 */
	public static class ElevatedFTPClient
	{
		public static boolean isElevatedFTPSupported()
		{
			return MouseMover.getStaticMouseMover() != null;
		}

		public static void renameFile(String from, String to, boolean impersonating) throws MouseMover.MouseMoverFTPFailure
		{
			mover().ftpRename(from, to, impersonating);
		}

		public static void newFolder(String path, boolean impersonating) throws MouseMover.MouseMoverFTPFailure
		{
			mover().ftpNewFolder(path, impersonating);
		}

		public static void deleteFile(String path, boolean impersonating) throws MouseMover.MouseMoverFTPFailure
		{
			mover().ftpDelete(path, impersonating);
		}

		private static MouseMover mover() throws MouseMover.MouseMoverFTPFailure
		{
			MouseMover mover = MouseMover.getStaticMouseMover();
			if (mover == null) throw new MouseMover.MouseMoverFTPFailure("The input helper is not running");
			return mover;
		}
	}
}
