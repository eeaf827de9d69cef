package valriza.winutils;

import java.io.File;
import java.io.IOException;

import valriza.ostools.RunCommandGetOutputJW;

/**
 * Runs the wmic command-line tool.
 */
public class WmicUtil
{
	/**
	 * The wmic in the system folder when it is there, else the one on the path.
	 */
	private static String getWmicPath()
	{
		String windir=System.getenv("WINDIR");
		if (windir!=null)
		{
			File wmic=new File(windir,"System32\\wbem\\WMIC.exe");
			if (wmic.exists())
				return wmic.getAbsolutePath();
		}
		return "wmic";
	}

	/**
	 * Starts wmic with the given arguments (split on whitespace); the caller owns the process and its
	 * streams.
	 */
	public static Process launchWmicCommand(String arguments) throws IOException
	{
		String[] args=arguments.trim().split("\\s+");
		String[] command=new String[args.length+1];
		command[0]=getWmicPath();
		System.arraycopy(args,0,command,1,args.length);
		return new ProcessBuilder(command).start();
	}

	/**
	 * {stdout, stderr}; both empty when wmic cannot be run.
	 */
	public static String[] launchWmicCommandGetOutput(String[] arguments)
	{
		String[] command=new String[arguments.length+1];
		command[0]=getWmicPath();
		System.arraycopy(arguments,0,command,1,arguments.length);
		String[] output=RunCommandGetOutputJW.runCommandGetOutput(command);
		if (output==null)
		{
			System.out.println("[WmicUtil] Unable to run wmic");
			return new String[] { "", "" };
		}
		return output;
	}
}
