package valriza.ostools;

import java.io.File;

/**
 * The per-user folder an application keeps its files in.
 */
public class SaveDir
{
	/**
	 * Looks up Windows environment variables, natively where the caller can.
	 */
	public interface WindowPathResolver
	{
		String getEnv(String env, boolean getShortPath);
	}

	/**
	 * APPDATA\name\ on Windows (the short form of APPDATA when there is one), ~/Library/Application
	 * Support/name/ on macOS, ~/.name/ elsewhere. The folder is not created.
	 */
	public static String getUserSpecificSaveDirWithSlash(String name, WindowPathResolver resolver)
	{
		String parent;
		if (OSJW.isWindows())
		{
			parent=resolver.getEnv("APPDATA",true);
			if (parent==null || parent.trim().length()==0)
				parent=resolver.getEnv("APPDATA",false);
			if (parent==null || parent.trim().length()==0)
				parent=System.getProperty("user.home");
		}
		else if (OSJW.isMacOS())
			parent=System.getProperty("user.home")+"/Library/Application Support";
		else
		{
			parent=System.getProperty("user.home");
			name="."+name;
		}

		String result=new File(parent.trim(),name).getPath();
		if (!result.endsWith(File.separator))
			result+=File.separator;
		return result;
	}
}
