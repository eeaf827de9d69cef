package valriza.ostools;

/**
 * Reads a Windows environment variable through cmd.exe, for when the native library is missing.
 */
public class SlowWEnv
{
	/**
	 * Falls back to this process's environment when cmd.exe gives nothing.
	 */
	public static String getEnv(String name)
	{
		String[] output=RunCommandGetOutputJW.runCommandGetOutput("cmd.exe","/c","echo %"+name+"%");
		if (output!=null && output[0]!=null)
		{
			String value=output[0].trim();
			// cmd echoes the reference unchanged when the variable is unset
			if (value.length()>0 && !value.equals("%"+name+"%"))
				return value;
		}
		return System.getenv(name);
	}
}
