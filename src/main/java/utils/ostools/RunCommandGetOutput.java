package utils.ostools;

import java.io.IOException;
import java.util.ArrayList;

import valriza.ostools.RunCommandGetOutputJW;

/**
 * The utils front of RunCommandGetOutputJW: adds single-string command lines, a throwing form and
 * the bare return code.
 */
public class RunCommandGetOutput extends RunCommandGetOutputJW
{
	protected RunCommandGetOutput()
	{
	}

	/**
	 * The command line is split on whitespace; double quotes keep a part with spaces together.
	 */
	public static String[] runCommandGetOutput(String commandLine)
	{
		return runCommandGetOutput(splitCommandLine(commandLine));
	}

	/**
	 * {stdout, stderr}; throws when the command cannot be started or runs over the timeout.
	 */
	public static String[] runCommandGetOutputThrowErrors(String commandLine, long timeout) throws IOException
	{
		String[] command = splitCommandLine(commandLine);
		CommandResponse response = runCommand(new CommandRequest(command, null, true, true, timeout));
		if (response == null)
			throw new IOException("Unable to run " + commandLine);
		if (!response.returned())
			throw new IOException("No return from " + commandLine + " within " + timeout + "ms");
		return new String[] { response.stdout, response.stderr };
	}

	/**
	 * -1 when the command could not be started.
	 */
	public static int getReturnCode(String[] command)
	{
		CommandResponse response = runCommand(command);
		if (response == null)
			return -1;
		return response.returnCode;
	}

	static String[] splitCommandLine(String commandLine)
	{
		ArrayList<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		for (char c : commandLine.toCharArray())
		{
			if (c == '"')
			{
				quoted = !quoted;
				any = true;
			}
			else if (Character.isWhitespace(c) && !quoted)
			{
				if (any)
					parts.add(part.toString());
				part.setLength(0);
				any = false;
			}
			else
			{
				part.append(c);
				any = true;
			}
		}
		if (any)
			parts.add(part.toString());
		return parts.toArray(new String[0]);
	}
}
