package com.syrorio.sdesktop.server.controller.terminal.process;

import java.io.File;

import utils.ostools.OS;

/**
 * The shells a technician can open a terminal with; the index is the number sent in NewTerminal.
 */
public enum Shell
{
	DEFAULT(0), CMD(1), POWERSHELL(2), BASH(3), SH(4);

	public final int index;

	Shell(int index)
	{
		this.index = index;
	}

	/**
	 * DEFAULT for an index no shell has.
	 */
	public static Shell fromIndex(int index)
	{
		for (Shell shell : values())
			if (shell.index == index) return shell;
		return DEFAULT;
	}

	/**
	 * The command line that starts this shell here; the system's own shell for DEFAULT and for a
	 * shell this OS does not have.
	 */
	public String[] getCommand()
	{
		if (OS.isWindows())
		{
			if (this == POWERSHELL) return new String[] { "powershell.exe", "-NoLogo", "-NoProfile", "-Command", "-" };
			return new String[] { "cmd.exe", "/Q" };
		}
		if (this == BASH && new File("/bin/bash").exists()) return new String[] { "/bin/bash" };
		if (this == DEFAULT)
		{
			String shell = System.getenv("SHELL");
			if (shell != null && new File(shell).canExecute()) return new String[] { shell };
		}
		return new String[] { "/bin/sh" };
	}
}
