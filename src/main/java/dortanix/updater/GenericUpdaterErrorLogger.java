/*
 * Turns an IOException into a readable reason and appends a timestamped line to
 * logs/GenericUpdaterErrors.log under a master folder. logUpdateSuccess deletes that log instead.
 * Both the append and the delete run while holding JWAppsSharedConfig/gu.lock through
 * FileLockUtil, so callers sharing that master folder take turns on the log. Failures inside the
 * logger are printed and never thrown to the caller.
 */
package dortanix.updater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateExpiredException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLHandshakeException;

import valriza.files.FileLockUtil;
import valriza.files.FileUtilJW;
import valriza.progtools.HTTPResponseCodeException;

public class GenericUpdaterErrorLogger {

	public static final String LOG_FILE_NAME="GenericUpdaterErrors.log";
	public static final String LOCK_FILE_NAME="gu.lock";

	/**
	 * Returns null for any exception type not matched below, and logUpdateFailure then falls back
	 * to its own generic connection message.
	 */
	public static String getFailureReason(IOException e) {

		if(e instanceof HTTPResponseCodeException) {
			return "The server responded with an unexpected error code. "+e.getMessage();
		} else if(e instanceof UnknownHostException) {
			return "Unable to resolve the domain name '"+e.getMessage()+"'.";
		} else if (e instanceof ConnectException) {
			return "A connection couldn't be established to the server. The reason is '"+e.getMessage()+"'.";
		} else if(e instanceof SSLHandshakeException) {
			String message=e.getMessage();

			// Search our entire cause stack to see if any of them is CertificateExpiredException:
			boolean isExpired = false;
	        // Walks the getCause chain from the handshake exception itself until a null cause, so
	        // an expired certificate is found even when it is wrapped several levels deep.
	        Throwable tmp=e;
	        while(tmp!=null) {
	        	if(tmp instanceof CertificateExpiredException) {
	        		isExpired = true;
	        		break;
	        	}
	        	tmp=tmp.getCause();
	        }

			if (isExpired) {
				return "A connection using SSL failed. The server's certificate has expired.";
			} else if(message!=null&&(message.contains("SunCertPathBuilderException") || message.contains("PKIX path building failed") || message.contains("CertPathValidatorException"))) {
				return "A connection using SSL failed due to an issue with the server's certificate.";
			}
			return "A connection using SSL failed. The reason is '"+message+"'.";
		} else if(e instanceof NoRouteToHostException) {
			return "A connection couldn't be established to the server. The reason is '"+e.getMessage()+"'.";
		}
		return null;
	}

	public static void logUpdateFailure(File master,IOException e,URL url) {
		// A new formatter is built on each call, giving a timestamp with hyphen-separated fields
		// down to milliseconds.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
		StringBuilder error=new StringBuilder();
		error.append(sdf.format(new Date()));
		// The line reads: timestamp, two spaces, [url], two spaces, [exception simple name], then
		// the reason after a double space.
		error.append("  [").append(url).append("]  [").append(e.getClass().getSimpleName()).append("] ");
		String reason = getFailureReason(e);
		if(reason==null) reason="A connection couldn't be established to the server. The reason is '"+e.getMessage()+"'.";

		error.append(" ").append(reason);
		System.out.println("[GenericUpdater] Logging reason for update failure: "+error.toString());
		File lockFile = new File(new File(master,"JWAppsSharedConfig"),LOCK_FILE_NAME);
		// Waits up to 2000 for the shared lock; if the result is null the log is still written,
		// and only a non-null result is released.
		FileLockUtil.LockResult lockResult = FileLockUtil.lockFileOrTimeout(lockFile, 2000);
		try {
			File logs=new File(master,"logs");
			File target=new File(logs,GenericUpdaterErrorLogger.LOG_FILE_NAME);
			// Truncate the file if it is larger than 10KB
			try {
				// When the file is over 10240 bytes, only the first 1024 bytes are cut on each
				// call. For example, a 12000-byte file is rewritten from offset 1024 with 10976
				// bytes, so a much larger file shrinks over several calls. A missing file has
				// length 0 and is skipped.
				if(target.length()>10240) {
					// Write the file afresh, dropping the first 1024 bytes
					byte[] bytes = FileUtilJW.readFile(target);
					FileUtilJW.writeFile(target, bytes, 1024, (int)(target.length()-1024));
				}
			} catch (Throwable ee) {
				System.out.println("[GenericUpdater] Unable to truncate "+GenericUpdaterErrorLogger.LOG_FILE_NAME+"!");
				ee.printStackTrace();
				try { target.delete(); } catch (Throwable eee) { }
			}
			try {
				error.append("\n");
				// Opened in append mode; if the logs folder does not exist the stream cannot be
				// created, and that exception is only printed.
				BufferedOutputStream bout=new BufferedOutputStream(new FileOutputStream(target,true));
				try {
					bout.write(error.toString().getBytes("UTF-8"));
				} finally {
					FileUtilJW.robustClose(bout);
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		} finally {
			// Released in finally so the lock is freed even when building or writing the log
			// throws.
			if (lockResult != null) FileLockUtil.releaseLock(lockResult);
		}
	}

	public static void logUpdateSuccess(File master) {
		File logs=new File(master,"logs");
		File target=new File(logs,GenericUpdaterErrorLogger.LOG_FILE_NAME);
		// The existence check comes before taking the lock, so a clean run never waits on gu.lock.
		if(!target.exists()) return; // Nothing to do!
		// We have to delete the previous error log
		System.out.println("[GenericUpdater] Deleting previous Generic Updater Errors...");
		File lockFile = new File(new File(master,"JWAppsSharedConfig"),LOCK_FILE_NAME);
		FileLockUtil.LockResult lockResult = FileLockUtil.lockFileOrTimeout(lockFile, 2000);
		try {
			target.delete();
		} finally {
			if (lockResult != null) FileLockUtil.releaseLock(lockResult);
		}
	}
	
}
