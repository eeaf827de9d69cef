/*
 * Terminates Windows processes, either by pid or every process whose executable sits under a given
 * folder. killProcess tries taskkill and then always tries WMIC's terminate call as well, whatever
 * the first outcome. The folder sweep walks every Win32_Process row through WmiOp, skips excluded
 * pids, compares ExecutablePath with the trimmed folder and calls killProcess for each match.
 */
package valriza.osutils;

import java.io.OutputStream;
import java.util.Properties;

import valriza.ostools.RunCommandGetOutputJW;
import valriza.progtools.PropsPrintingUtil;
import valriza.winutils.WmiOp;
import valriza.winutils.WmicUtil;

public class WindowsOSUtils implements OSUtilsImplementation {
	
	@Override
	public String killProcess(final String pid) {
		//try 1, taskkill
		try {
			// Output and any failure are discarded; the WMIC attempt below runs whether or not
			// this one worked.
			RunCommandGetOutputJW.runCommandGetOutput("taskkill.exe","/F","/PID",pid);
		} catch (Throwable x) {
			
		}
		
		//try 2, WMIC
		try {
			final Process p = WmicUtil.launchWmicCommand("/interactive:off process where ProcessId=\"" + pid + "\" call terminate");
			//answer any confirmation prompts with yes
			OutputStream out = p.getOutputStream();
			out.write("yyyyyyyy\r\nyyyyyy\r\n".getBytes());
			out.flush();
			// Closing stdin signals the end of input, so the child is not left waiting for more;
			// its output streams are then closed unread before waiting for it to exit.
			out.close();
			p.getInputStream().close();
			p.getErrorStream().close();
			p.waitFor();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Null is returned even if both attempts failed.
		return null;
	}
	
	/**
	 * Convenience form for a single excluded pid; null means nothing is excluded.
	 */
	public void killProcessLaunchedFrom(String path,String exclude) {
		if(exclude==null) {
			killProcessLaunchedFrom(path,(String[])null);
		} else {
			killProcessLaunchedFrom(path,new String[] { exclude });
		}
	}
	
	public void killProcessLaunchedFrom(String opath,String[] excludes) {
		// Trimmed once and captured by the lambda, so every row is compared against the same
		// folder.
		final String tpath = opath.trim();
		WmiOp.queryAndProcessWMI(
			"SELECT * from Win32_Process",
			(Properties row) -> {
				if(row==null) return;
				PropsPrintingUtil.printPropertiesLined(row);
				String executablePath = row.getProperty("ExecutablePath");
				String pid = row.getProperty("ProcessId");
				if(executablePath==null) return;
				if(pid==null) return;
				System.out.println("[WindowsStats] Process "+pid+" launched from ["+executablePath+"] vs ["+tpath+"]");
				// Exclusions are matched against the pid text, ignoring case.
				if(excludes != null && contains(excludes,pid)) {
					// do not kill
					System.out.println("[WindowsStats] EXCLUDING "+pid);
				} else {
					// Case-insensitive prefix match that stops at a path separator, so C:\app
					// does not match processes under C:\app2.
					if(isLaunchedFrom(executablePath,tpath)) {
						System.out.println("[WindowsStats] KILLING "+pid);
						killProcess(pid);
					}
				}
			}
		);
	}
	
	/**
	 * Example: folder C:\Tools matches c:\tools\run.exe, because the next character is a
	 * backslash, and C:\Tools itself, but not C:\ToolsX\run.exe. A folder ending in a separator
	 * matches any path with that prefix. A path shorter than the folder fails regionMatches.
	 */
	private boolean isLaunchedFrom(String exePath,String folder) {
		if(!exePath.regionMatches(true,0,folder,0,folder.length())) return false;
		if(exePath.length()==folder.length() || folder.endsWith("\\") || folder.endsWith("/")) return true;
		char next = exePath.charAt(folder.length());
		return next=='\\' || next=='/';
	}
	
	private boolean contains(String[] array,String elem) {
		for(String test : array) {
			if(test.equalsIgnoreCase(elem)) return true;
		}
		return false;
	}
}
