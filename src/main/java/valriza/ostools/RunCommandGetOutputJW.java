package valriza.ostools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a command through ProcessBuilder and collects its exit code, stdout and stderr.
 * Stdin is closed at once, so commands that wait on input (wmic) still finish.
 */
public class RunCommandGetOutputJW
{
	/** Time the output readers get to finish once the process has returned. */
	public static final long DEFAULT_OUTPUT_WAIT = 10000L;

	public static class CommandRequest
	{
		public final String[] command;
		public final File directory;
		public boolean getOutput;
		public final boolean waitForReturn;
		/** Longest wait for the process in ms, 0 waits without limit; the process is destroyed when it runs over. */
		public final long timeout;
		public long outputWait = DEFAULT_OUTPUT_WAIT;

		public CommandRequest(String[] command, File directory, boolean getOutput, boolean waitForReturn, long timeout)
		{
			this.command=command;
			this.directory=directory;
			this.getOutput=getOutput;
			this.waitForReturn=waitForReturn;
			this.timeout=timeout;
		}

		/**
		 * Without output the streams go to the null device, so a child that hands them on to a
		 * long-lived process cannot hold this call up.
		 */
		public void setGetOutput(boolean getOutput, long outputWait)
		{
			this.getOutput=getOutput;
			this.outputWait=outputWait;
		}
	}

	public static class CommandResponse
	{
		/** -1 until the process has returned. */
		public int returnCode=-1;
		public String stdout;
		public String stderr;
		/** Why the command did not finish (timed out or interrupted); null when it returned. */
		public Exception error;
		private boolean returned;

		public boolean returned()
		{
			return returned;
		}

		@Override
		public String toString()
		{
			return "CommandResponse[returned="+returned+", returnCode="+returnCode+", stdout="+stdout+", stderr="+stderr+"]";
		}
	}

	protected RunCommandGetOutputJW()
	{
	}

	public static CommandResponse runCommand(String... command)
	{
		return runCommand(command,null,true,true);
	}

	public static CommandResponse runCommand(String[] command, File directory, boolean getOutput, boolean waitForReturn)
	{
		return runCommand(new CommandRequest(command,directory,getOutput,waitForReturn,0L));
	}

	/**
	 * Null when the process could not be started.
	 */
	public static CommandResponse runCommand(CommandRequest request)
	{
		ProcessBuilder builder=new ProcessBuilder(request.command);
		if (request.directory!=null)
			builder.directory(request.directory);
		if (!request.getOutput)
		{
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			builder.redirectError(ProcessBuilder.Redirect.DISCARD);
		}

		Process process;
		try
		{
			process=builder.start();
		}
		catch (IOException x)
		{
			System.out.println("[RunCommandGetOutput] Unable to run "+Arrays.toString(request.command)+": "+x);
			return null;
		}

		CommandResponse response=new CommandResponse();
		try
		{
			process.getOutputStream().close();
		}
		catch (IOException ignored)
		{
		}

		Charset charset=nativeCharset();
		OutputReader out=null;
		OutputReader err=null;
		if (request.getOutput)
		{
			out=new OutputReader(process.getInputStream());
			err=new OutputReader(process.getErrorStream());
		}

		if (request.waitForReturn)
		{
			try
			{
				if (request.timeout>0)
				{
					response.returned=process.waitFor(request.timeout,TimeUnit.MILLISECONDS);
					if (!response.returned)
					{
						System.out.println("[RunCommandGetOutput] "+request.command[0]+" ran over "+request.timeout+"ms, destroying it");
						process.destroy();
						response.error=new TimeoutException(request.command[0]+" ran over "+request.timeout+"ms");
					}
				}
				else
				{
					process.waitFor();
					response.returned=true;
				}
				if (response.returned)
					response.returnCode=process.exitValue();
			}
			catch (InterruptedException x)
			{
				process.destroy();
				response.error=x;
				Thread.currentThread().interrupt();
			}

			if (out!=null)
			{
				response.stdout=out.finish(request.outputWait,charset);
				response.stderr=err.finish(request.outputWait,charset);
			}
		}
		return response;
	}

	/**
	 * {stdout, stderr}, or null when the process could not be started or did not return.
	 */
	public static String[] runCommandGetOutput(String... command)
	{
		CommandResponse response=runCommand(command);
		if (response==null || !response.returned())
			return null;
		return new String[] { response.stdout, response.stderr };
	}

	private static Charset nativeCharset()
	{
		try
		{
			String name=System.getProperty("native.encoding");
			if (name!=null)
				return Charset.forName(name);
		}
		catch (Exception ignored)
		{
		}
		return Charset.defaultCharset();
	}

	/** Drains one stream on its own thread, so a full stderr pipe cannot block stdout. */
	private static class OutputReader extends Thread
	{
		private final InputStream in;
		private final ByteArrayOutputStream bout=new ByteArrayOutputStream();

		OutputReader(InputStream in)
		{
			super("RunCommandGetOutput reader");
			this.in=in;
			setDaemon(true);
			start();
		}

		@Override
		public void run()
		{
			byte[] buf=new byte[8192];
			try
			{
				int n;
				while ((n=in.read(buf))!=-1)
				{
					synchronized (bout)
					{
						bout.write(buf,0,n);
					}
				}
			}
			catch (IOException ignored)
			{
				// stream closed under us
			}
			finally
			{
				try
				{
					in.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}

		String finish(long wait, Charset charset)
		{
			try
			{
				join(Math.max(0,wait));
			}
			catch (InterruptedException x)
			{
				Thread.currentThread().interrupt();
			}
			synchronized (bout)
			{
				return new String(bout.toByteArray(),charset);
			}
		}
	}
}
