package dortanix.logging;

/**
 * A utility class for normalizing the logging of process results
 */
public class SHProcessResult extends ProcessResult
{
	public String source="";
	public long time=0;
	
	/**
	 * Code meaning the process was launched successfully, as tested by isLaunchedOK.
	 */
	public static final int LAUNCHED_OK = 4;
	
	public boolean isLaunchedOK()
	{
		return code==LAUNCHED_OK;
	}
}
