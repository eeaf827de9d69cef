package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.server.controller.requests.terminal.KillTerminal;
import com.syrorio.sdesktop.server.controller.requests.terminal.NewTerminal;
import com.syrorio.sdesktop.server.controller.requests.terminal.TerminalCommand;
import com.syrorio.sdesktop.server.controller.requests.terminal.TerminalWinSize;
import com.syrorio.sdesktop.server.controller.requests.terminal.output.TerminalOutput;
import com.syrorio.sdesktop.server.controller.terminal.process.Shell;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractTypedSerialisableMessage;

/**
 * Runs the technician's terminals: NewTerminal starts a shell process, TerminalCommand feeds its
 * input, everything it prints comes back as TerminalOutput, KillTerminal ends it. A shell that
 * exits is reported with a KillTerminal of its number.
 */
public class TerminalServer<T> extends AbstractServer<T>
{
	private static final int TERMINAL_OUTPUT = 655363;
	private static final int KILL_TERMINAL = 655370;

	private final HashMap<Integer, Process> terminals = new HashMap<>();
	private int cols = 80, rows = 24;

	public TerminalServer(SDesktopServerInstance<T> i, SDesktopServerController controller, AbstractTransactionReader<T> in, AbstractTransactionWriter<T> out)
	{
		super("TerminalServer", in, out, controller, i);
		start();
	}

	@Override
	protected void handleMessage(AbstractTypedSerialisableMessage request) throws IOException
	{
		if (request instanceof NewTerminal)
		{
			NewTerminal n = (NewTerminal) request;
			startTerminal(n.terminalNumber, n.getShell());
		}
		else if (request instanceof TerminalCommand)
		{
			TerminalCommand c = (TerminalCommand) request;
			Process p = getTerminal(c.terminalNumber);
			byte[] data = c.getData();
			if (p == null || data == null) return;
			OutputStream stdin = p.getOutputStream();
			stdin.write(data);
			stdin.flush();
		}
		else if (request instanceof TerminalWinSize)
		{
			// Shells run on pipes, not a pseudo-terminal, so the size only reaches the next shell
			// started, through COLUMNS and LINES.
			TerminalWinSize w = (TerminalWinSize) request;
			cols = w.cols;
			rows = w.rows;
		}
		else if (request instanceof KillTerminal)
		{
			Process p;
			synchronized (terminals)
			{
				p = terminals.remove(((KillTerminal) request).terminalNumber);
			}
			if (p != null) p.destroy();
		}
		else
			log("[WARNING] Unrecognised terminal message " + request.getClass().getSimpleName() + " (type:" + request.getType() + ")");
	}

	private Process getTerminal(int n)
	{
		synchronized (terminals)
		{
			return terminals.get(n);
		}
	}

	private void startTerminal(final int n, Shell shell) throws IOException
	{
		final File cwd = new File(System.getProperty("user.home"));
		ProcessBuilder builder = new ProcessBuilder(shell.getCommand());
		builder.directory(cwd);
		builder.redirectErrorStream(true);
		builder.environment().put("COLUMNS", Integer.toString(cols));
		builder.environment().put("LINES", Integer.toString(rows));
		final Process process = builder.start();
		Process old;
		synchronized (terminals)
		{
			old = terminals.put(n, process);
		}
		if (old != null) old.destroy();
		log("Started terminal " + n + " (" + shell + ")");

		Thread reader = new Thread(() ->
		{
			byte[] buf = new byte[8192];
			try (InputStream in = process.getInputStream())
			{
				int len;
				while ((len = in.read(buf)) != -1)
					send(new TerminalOutput(TERMINAL_OUTPUT, n, buf, 0, len, cwd.getAbsolutePath()));
			}
			catch (IOException x)
			{
			}
			boolean current;
			synchronized (terminals)
			{
				current = terminals.get(n) == process;
				if (current) terminals.remove(n);
			}
			if (current && !isDead())
			{
				try
				{
					send(new KillTerminal(KILL_TERMINAL, n, null));
				}
				catch (IOException x)
				{
				}
			}
		}, "Terminal-" + n);
		reader.setDaemon(true);
		reader.start();
	}

	private void send(AbstractTypedSerialisableMessage m) throws IOException
	{
		synchronized (this)
		{
			mout.write(m);
			mout.flush();
		}
	}

	@Override
	protected void cleanup()
	{
		synchronized (terminals)
		{
			for (Process p : terminals.values())
				p.destroy();
			terminals.clear();
		}
	}
}
