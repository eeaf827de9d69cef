/*
 * Kills a process by running kill -9 on the given pid, returning null on success or the command's
 * stderr when the exit code is non-zero.
 */
package valriza.osutils;

import valriza.ostools.RunCommandGetOutputJW;

public class MacOSUtils implements OSUtilsImplementation {
	@Override
	public String killProcess(final String pid) {
		RunCommandGetOutputJW.CommandResponse resp = RunCommandGetOutputJW.runCommand("kill","-9",""+pid);
		if(resp!=null) {
			if(resp.returnCode==0) return null;
			else return resp.stderr;
		} else {
			// A null response from the command runner is also reported as success.
			return null;
		}
	}
}
