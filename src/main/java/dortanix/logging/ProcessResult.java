package dortanix.logging;

/**
 * What a process reported through its result log: messages, errors, the last stack trace and the
 * result code (1 success, 2 failure).
 */
public class ProcessResult
{
	public static final int CODE_SUCCESS = 1;

	public StringBuilder logMessages = new StringBuilder();
	public StringBuilder logErrors = new StringBuilder();
	public String stacktrace = "";
	public int code = 0;

	public boolean isOK()
	{
		return code == CODE_SUCCESS;
	}

	/** The logged errors followed by the stack trace, if any */
	public String getErrors()
	{
		String errors = logErrors.toString().trim();
		if (stacktrace != null && stacktrace.length() > 0) errors = (errors + "\n" + stacktrace).trim();
		return errors;
	}

	@Override
	public String toString()
	{
		return "ProcessResult[code=" + code + ", errors=" + getErrors() + "]";
	}
}
