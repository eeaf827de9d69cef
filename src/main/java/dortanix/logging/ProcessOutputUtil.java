package dortanix.logging;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes a process's messages and result as <<<<KEY="value">>>> records that a parent process
 * parses back (see SHProcessOutputUtil).
 */
public class ProcessOutputUtil
{
	private final String prefix;
	private final PrintStream printStream;

	public ProcessOutputUtil(String prefix, PrintStream printStream) {
		this.prefix = prefix;
		this.printStream = printStream;
	}

	public String getPrefix() {
		return prefix;
	}

	public PrintStream getPrintStream() {
		return printStream;
	}

	public static String getStacktrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sanitise(sw.toString());
	}

	/** A double quote would end the record early, so it is written as a single quote */
	protected static String sanitise(String s) {
		return s == null ? "null" : s.replace('"', '\'');
	}

	protected void writeRecord(String key, String value) {
		printStream.println("<<<<" + key + "=\"" + sanitise(value) + "\">>>>");
		printStream.flush();
	}

	public void logMessage(String message) {
		writeRecord("LOGINFO", message);
		System.out.println("[" + prefix + "] " + message);
	}

	public void logError(String error) {
		writeRecord("LOGERROR", error);
		System.out.println("[" + prefix + "] ERROR " + error);
	}

	public void logStackTrace(Throwable t) {
		String text = getStacktrace(t).trim();
		writeRecord("STACKTRACE", text);
		System.out.println("[" + prefix + "] " + text);
	}

	/** Writes "time,source,code", the time being when the result was written */
	public void writeProcessResult(String source, int code) {
		writeRecord("PROCESSRESULT", System.currentTimeMillis() + "," + source.replace(',', ' ') + "," + code);
		System.out.println("[" + prefix + "] PROCESSRESULT " + source + " " + code);
	}

	public void close() {
		printStream.flush();
		printStream.close();
	}
}
