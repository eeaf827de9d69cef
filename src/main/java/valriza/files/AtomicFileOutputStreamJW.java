package valriza.files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream implementation for safe file writes.
 * All writes go into an interim file next to the destination, and once the stream
 * is closed all data is copied to the final location.
 * <p>
 * This class will ensure that the final file is saved completely intact when the stream is
 * closed, or left untouched when not.
 */
public class AtomicFileOutputStreamJW extends OutputStream {
	
	/** This is the destination file */
	protected File file_final;
	
	/** This is the current write location */
	protected File file_interim;
	/** If the stream was closed, but the copy didn't successfully happen for some reason,
	 * keep this file around so we can know upon start-up that an unfinished copy is available
	 * or in other words that a healthy new version of the destination file is ready.
	 */
	protected File file_complete;
	
	/** This is the current output stream to the interim file. */
	protected FileOutputStream fout_interim;
	
	/**
	 * Both suffixes are appended to the destination path, so the interim and complete files sit in
	 * the same directory as the destination.
	 */
	protected static final String INTERIM = ".afos_interim";
	protected static final String COMPLETE = ".afos_complete";

	/**
	 * Create a new atomic output stream which will guarantee all writes to
	 * the destination file happen at once.  Generally clients should call
	 * closeAndDiscardWrites() in finally block.
	 * @param file Destination file
	 * @throws FileNotFoundException when the interim file can't be created, i.e. paths or files in the way 
	 */
	public AtomicFileOutputStreamJW(File file) throws FileNotFoundException {
		file_final = file;
		file_interim = new File(file+INTERIM);
		file_complete = new File(file+COMPLETE);
		fout_interim = new FileOutputStream(file_interim);
	}
	
	
	/**
	 * Since AtomicFileOutputStreamJW writes are cached in a temporary file and possibly
	 * encounter failures during the final copy back to the destination causing it to be
	 * buffered to disk with a particular name, this method should be called before attempting
	 * to read from a file to ensure the correct destination data is ready/read.
	 * <p>
	 * If there is no unfinished write, this call does nothing.
	 * If there is an unfinished write, it will attempt to copy it back to the final location
	 * then delete the temporary file.
	 * <p>
	 * It is safe to call this on a file even if there are no unfinished operations pending.
	 * 
	 * @param f The file to possibly complete writing upon
	 * @throws FileNotFoundException When the unfinished copy could not finish and the
	 * destination file doesn't exist 
	 */
	public static void prepareForReading(File f) throws FileNotFoundException {
		// Uses the absolute path, while the constructor uses the File as given; both must resolve
		// to the same name for a leftover to be found.
		File complete = new File(f.getAbsolutePath()+COMPLETE);
		if (complete.exists()){
			boolean copied = false;
			try {
				System.out.println("[AFOS] Completing unfinished write to " + f + " before opening for reading");
				FileUtilJW.copy(complete, f);
				copied = true;
			} catch (Exception x){
				// a failed copy is only reported; the leftover file is kept for a later attempt
				System.out.println("[AFOS] Unable to complete unfinished write to " + f + " - " + x);
			}
			try {
				// Deleted only once the copy succeeded, so a failed completion is retried
				// on a later call.
				if (copied) complete.delete();
			} catch (Exception x){ }
		}
		// Thrown both when nothing was pending and no file exists, and when completion failed and
		// left no destination.
		if (!f.exists()) throw new FileNotFoundException("File " + f + " not found");
	}
	
	
	private void closeStreams() throws IOException {
		if (fout_interim==null) return;
		try {
			fout_interim.flush();
		} finally {
			fout_interim.close();
			fout_interim=null;
		}
	}
	
	/**
	 * A finally block should call this method if anything in the write sequence throws
	 * an exception or is otherwise canceled.  There is no need to call this method after
	 * successfully calling close().
	 * @throws IOException If flushing or closing the interim stream fails.
	 */
	public void closeAndDiscardWrites() throws IOException {
		closeStreams();
		FileUtilJW.robustDelete(file_interim);
		FileUtilJW.robustDelete(file_complete);
	}

	/**
	 * Successful completion of writes should call this method to actually copy the data
	 * to its permanent destination.
	 * <p>
	 * If the data writes complete successfully but the final copy to the destination fails,
	 * the data is left in the complete file so that prepareForReading(File) can finish
	 * the copy later.
	 * @throws IOException If the write to the interim file failed, or there is otherwise
	 * an underlying IO problem.  This method will not catch exceptions occurring while
	 * copying the interim version to the destination path.
	 */
	@Override
	public void close() throws IOException {
		closeStreams();
		boolean renamedOK = false;
		try {
			// The rename to the complete name marks the data as finished, so prepareForReading can
			// finish the copy if the copy below fails.
			renamedOK = file_interim.renameTo(file_complete);
		} catch (Throwable t){
			//exception should hint at a more serious failure anyway in the next step
		}
		File source;
		// If the rename failed the data is still under the interim name and is copied from there.
		if (renamedOK) source=file_complete; else source=file_interim;
		// If this copy throws, the deletes below are skipped and the complete file stays for
		// prepareForReading.
		FileUtilJW.copy(source, file_final);
		FileUtilJW.robustDelete(file_interim);
		FileUtilJW.robustDelete(file_complete);
	}

	/**
	 * The underlying output stream is flushed.
	 */
	@Override
	public void flush() throws IOException {
		if (fout_interim==null) throw new IOException("AFOS Closed");
		fout_interim.flush();
	}

	/** {@inheritDoc} */
	@Override
	public void write(byte[] b) throws IOException {
		if (fout_interim==null) throw new IOException("AFOS Closed");
		fout_interim.write(b);
	}

	/** {@inheritDoc} */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (fout_interim==null) throw new IOException("AFOS Closed");
		fout_interim.write(b, off, len);
	}

	/** {@inheritDoc} */
	@Override
	public void write(int b) throws IOException {
		if (fout_interim==null) throw new IOException("AFOS Closed");
		fout_interim.write(b);
	}
	
}
