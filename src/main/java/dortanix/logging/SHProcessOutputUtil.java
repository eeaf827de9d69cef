/*
 * Writes process status to a stream as markers of the form <<<<KEY="value">>>> and echoes each to
 * the console, and parses such text back into SHProcessResult objects. Parsing walks the text with
 * a CharStack: skip to the next <<<< marker, take the key up to '=', then the value between double
 * quotes. PROCESSRESULT values carry time, source and code, while LOGINFO, LOGERROR and STACKTRACE
 * fill messages, errors and trace. One parser folds everything into a single result; the other
 * starts a new result after each PROCESSRESULT that parses.
 */
package dortanix.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import utils.files.FileUtil;
import utils.string.CharStack;

/**
 * A utility class for normalizing the logging of process results
 */
public class SHProcessOutputUtil extends ProcessOutputUtil
{

	public SHProcessOutputUtil(String prefix, PrintStream outputStream) {
		super(prefix,outputStream);
	} 
	/**
	 * FileOutputStream opens the target without append, so an existing file is truncated.
	 */
	public SHProcessOutputUtil(String prefix, File targetFile) throws FileNotFoundException {
		this(prefix,new PrintStream( new FileOutputStream( targetFile )) );
	}

	/**
	 * Writes a general success indicator to the output
	 */
	public void writeSuccess(boolean success) {
		getPrintStream().println("<<<<SUCCESS=\""+success+"\">>>>");
		// Flushing at once lets a reader of the file see the marker before the process ends.
		getPrintStream().flush();
		System.out.println("["+getPrefix()+"] SUCCESS="+success);
	}

	/**
	 * Writes a return code to the output
	 */
	public void writeResult(int returnCode) {
		this.writeProcessResult("", returnCode);
	}


	@Override
	public void logStackTrace(Throwable t) {
		String text = getStacktrace(t).trim();
		getPrintStream().println("<<<<STACKTRACE=\""+text+"\">>>>");
		getPrintStream().flush();
		System.out.println("["+getPrefix()+"] "+text);
	}

	/**
	 * Reads the whole file as ISO-8859-1, so each byte maps to one char before parsing.
	 */
	public static SHProcessResult parseFileForLatestReturnCode( File f, String msgPrefix ) throws IOException
	{
		String contents = FileUtil.readFileAsStringISO88591(f);
		return parseOutputForLatestReturnCode(contents,msgPrefix);
	}
	public static SHProcessResult[] parseFileForAllReturnCodes(File f, String msgPrefix) throws IOException
	{
		String contents = FileUtil.readFileAsStringISO88591(f);
		return parseOutputForAllReturnCodes(contents,msgPrefix);
	}
	/**
	 * Parses the log output ignoring all but the latest result code. Older result codes are wiped out
	 */
	public static SHProcessResult parseOutputForLatestReturnCode(String output, String msgPrefix) {
		System.out.println("[ProcessOutputParserUtil] Parsing process output...");
		SHProcessResult result = new SHProcessResult();

		CharStack stack = new CharStack(output);
		while (!stack.isEmpty()) {
			stack.popUntil("<<<<", false);
			String key = stack.popUntil('=', true);

			stack.popUntil('"', false);
			String value = stack.popUntil('"', true);

			// When no quoted value is found, the value is null and that key is ignored.
			if (value != null) {
				if (key.equals("PROCESSRESULT")) {
					try {
						value = value.trim();
						String values[] = value.split(",");
						// Expects time,source,code: "1234,job,4" gives time 1234, source job and
						// code 4, which isLaunchedOK reports as launched. A later PROCESSRESULT
						// overwrites an earlier one, while log lines keep accumulating.
						result.time = Long.parseLong(values[0]);
						result.source = values[1];
						result.code = Integer.parseInt(values[2]);
					} catch (Throwable t) {
						result.time = 0;
						result.source = "";
						result.code = 0;
					}
				} 
				else if (key.equals("LOGINFO")) {
					// Info lines get msgPrefix and a space in front; error lines are stored
					// without it.
					result.logMessages.append(msgPrefix).append(" ").append(value.trim()).append("\n");
				} else if (key.equals("LOGERROR")) {
					result.logErrors.append(value.trim()).append("\n");
				} else if (key.equals("STACKTRACE")) {
					result.stacktrace = value.trim();
				}
			}
		}

		return result;
	}
	

	/**Parses the log output preserving all result codes By reading the order in which return codes were 
	 * logged, the program can map log messages to individual result codes in the case of multiple
	 * result codes within the log file
	 */
	public static SHProcessResult[] parseOutputForAllReturnCodes(String output, String msgPrefix) {
		System.out.println("[ProcessOutputParserUtil] Parsing process output for every return code...");
		ArrayList<SHProcessResult> results = new ArrayList<SHProcessResult>();

		CharStack stack = new CharStack(output);
		SHProcessResult result = null;	
		while (!stack.isEmpty()) {
			stack.popUntil("<<<<", false);
			String key = stack.popUntil('=', true);

			stack.popUntil('"', false);
			String value = stack.popUntil('"', true);

			if (value != null) {

				// Any entry with a value opens a result if none is open, so messages after the
				// last PROCESSRESULT form a final result with default time, source and code.
				if (result == null) {
					result = new SHProcessResult();
					results.add(result);
				}

				if (key.equals("PROCESSRESULT")) {
					try {
						value = value.trim();
						String values[] = value.split(",");
						result.time = Long.parseLong(values[0]);
						result.source = values[1];
						result.code = Integer.parseInt(values[2]);
						// Closing the result here makes the next entry start a new one: LOGINFO a,
						// PROCESSRESULT 1,x,0, LOGINFO b yields two results, a with code 0 and b
						// with defaults. A failed parse leaves the result open, so following
						// entries merge into it.
						result = null;
					} catch (Throwable t) {
						result.time = 0;
						result.source = "";
						result.code = 0;
					}
				} 
				else if (key.equals("LOGINFO")) {
					result.logMessages.append(msgPrefix).append(" ").append(value.trim()).append("\n");
				} else if (key.equals("LOGERROR")) {
					result.logErrors.append(value.trim()).append("\n");
				} else if (key.equals("STACKTRACE")) {
					result.stacktrace = value.trim();
				}
			}
		}

		return results.toArray(new SHProcessResult[] { });
	}
}
