/*
 * Holds a log file and a cutoff time, first set to construction time, which returnResultsAfter can
 * move, logging each change.
 */
package dortanix.logging;

import java.io.File;

public class LogPoller {

	final File master;
	long after=0;
	public LogPoller(File master) {
		this.master=master;
		System.out.println("[LogPoller] Set up for "+master);
		returnResultsAfter(System.currentTimeMillis());
		System.out.println("[LogPoller] Returning results after "+after);
	}
	
	public void returnResultsAfter(long time)
	{
		after=time;
		System.out.println("[LogPoller] Returning results after "+after);
	}

}
