/*
 * Subclass of AtomicFileOutputStreamJW whose static prepareForReading turns any IOException into a
 * FileNotFoundException.
 */
package dortanix.jwutils.files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import valriza.files.AtomicFileOutputStreamJW;

public class JWAtomicFileStream extends AtomicFileOutputStreamJW {
	public JWAtomicFileStream(File f) throws IOException {
		super(f);
	}
	
	public static void prepareForReading(File f) throws FileNotFoundException {
		try {
			AtomicFileOutputStreamJW.prepareForReading(f);
		} catch(IOException x) {
			// Keeps the original IOException as the cause, so callers that catch
			// FileNotFoundException can still see why it failed.
			FileNotFoundException fnf = new FileNotFoundException("Failed to prepare file for reading");
			fnf.initCause(x);
			throw fnf; 
		}
	}
}
