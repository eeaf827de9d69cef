/*
 * Static helpers for file I/O: downloading a URL into a caller's stream with an optional byte cap
 * and progress callback, writing and reading whole files as bytes or ISO-8859-1/UTF-8 text,
 * copying single files and directory trees, and recursive listing, deleting and age-based cleanup.
 * The downloadFile and writeFile overloads fill in defaults and delegate to their fullest form.
 * Input streams and most output streams are closed through robustClose, which swallows close
 * failures. No state is shared between calls.
 */
package valriza.files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.Consumer;

import valriza.networking.URLUtilJW;
import valriza.stream.StreamPiper;
import valriza.stream.StreamUtils;

public class FileUtilJW {

	/**
	 * Callback for downloadFile: it first receives 0.0, then a running fraction only if the server
	 * reported a positive content length.
	 */
	public interface DownloadProgressListener {
		/**
		 * @param progress on a scale of 0-1, approximately indicating how much of the
		 *                 file has been downloaded.
		 */
		void downloadProgressed(double progress);
	}

	/** Set the file's length to zero bytes, don't delete it */
	public static void clearFile(File targetFile) {
		// Opening a RandomAccessFile in "rw" mode would create a missing file, so this check keeps
		// clearFile from creating one; I/O failures are printed, not thrown.
		if (targetFile.exists()) {
			try (final RandomAccessFile raf = new RandomAccessFile(targetFile, "rw");) {
				raf.setLength(0);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * A maxSize of -1 means no cap, because the cap only applies when maxSize is greater than 0.
	 */
	public static long downloadFile(final URL url, final OutputStream out) throws IOException {
		return downloadFile(url, out, -1);
	}

	public static long downloadFile(final URL url, final OutputStream out, long maxSize) throws IOException {
		return downloadFile(url, out, maxSize, null);
	}

	public static long downloadFile(final URL url, final OutputStream out, long maxSize,
			DownloadProgressListener listener) throws IOException {
		return downloadFile(url, out, maxSize, listener, null);
	}

	/**
	 * Opens the connection, streams it in 16 KiB chunks into out, and returns the number of bytes
	 * written; out is left open for the caller.
	 */
	public static long downloadFile(final URL url, final OutputStream out, long maxSize,
			DownloadProgressListener listener, final Consumer<URLConnection> connectionConfigurer) throws IOException {
		long size = 0;
		final URLConnection conn = URLUtilJW.getURLConnection(url);
		// The configurer runs before getInputStream because request settings can no longer be
		// changed once the connection is opened.
		if (connectionConfigurer != null) {
			connectionConfigurer.accept(conn);
		}
		final InputStream in = new BufferedInputStream(conn.getInputStream(), 16384);
		long totalToDownload = -1;
		if (listener != null) {
			// getContentLength yields -1 when the length is unknown, and then only the initial 0.0
			// is reported.
			totalToDownload = conn.getContentLength();
			listener.downloadProgressed(0.0);
		}
		try {
			final byte[] dat = new byte[16384];
			int n = 0;
			while (n != -1) {
				n = in.read(dat);
				if (n > 0) {
					// Trims the last chunk to the cap: with maxSize 20000, size 16384 and n 16384,
					// n becomes 3616, size reaches 20000 and the method returns before the
					// progress update.
					if (maxSize > 0 && (size + n) > maxSize) {
						n = (int) (maxSize - size);
					}
					size += n;
					out.write(dat, 0, n);
					if (maxSize > 0 && size >= maxSize) {
						return size;
					}
					if (listener != null && totalToDownload > 0) {
						listener.downloadProgressed(((double) size) / totalToDownload);
					}
				}
			}
		} finally {
			// Only the input is closed here; out belongs to the caller.
			robustClose(in);
		}
		return size;
	}

	public static void writeFileAsStringISO88591(File path, String dat) throws IOException {
		writeFile(path, dat.getBytes(StandardCharsets.ISO_8859_1));
	}

	public static void writeFileAsStringUTF8(File file, String dat) throws IOException {
		writeFile(file, dat.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeFile(File targetFile, byte[] dat) throws IOException {
		writeFile(targetFile, dat, 0, dat.length);
	}

	public static void writeFile(File targetFile, byte[] dat, int offset, int len) throws IOException {
		writeFile(targetFile, dat, offset, len, false);
	}

	/**
	 * Creates any missing parent directories first, then writes the range through a buffer over
	 * either an AtomicFileOutputStreamJW or a plain FileOutputStream.
	 */
	public static void writeFile(File targetFile, byte[] dat, int offset, int len, boolean atomic) throws IOException {
		final File parent = targetFile.getParentFile();
		if (parent != null)
			parent.mkdirs();
		BufferedOutputStream fout;
		if (atomic) {
			fout = new BufferedOutputStream(new AtomicFileOutputStreamJW(targetFile));
		} else {
			fout = new BufferedOutputStream(new FileOutputStream(targetFile));
		}
		try {
			fout.write(dat, offset, len);
		} catch (final Throwable e) {
			robustClose(fout);
			throw e;
		}
		// Closing the buffered stream flushes it. A failure in that flush or commit is thrown to
		// the caller, so the call only returns once the bytes reached the file.
		fout.close();
	}

	public static byte[] readFile(String path) throws IOException {
		final FileInputStream fin = new FileInputStream(path);
		final BufferedInputStream bin = new BufferedInputStream(fin);
		try {
			return StreamUtils.readAll(bin);
		} finally {
			robustClose(bin);
		}
	}

	/**
	 * Loads the whole file into memory through StreamUtils.readAll.
	 */
	public static byte[] readFile(File file) throws IOException {
		final FileInputStream fin = new FileInputStream(file);
		final BufferedInputStream bin = new BufferedInputStream(fin);
		try {
			return StreamUtils.readAll(bin);
		} finally {
			robustClose(bin);
		}
	}

	public static String readFileAsStringISO88591(final File path) throws IOException {
		final BufferedInputStream bin = new BufferedInputStream(new FileInputStream(path));
		try {
			return StreamUtils.readAllAsStringISO88591(bin);
		} finally {
			robustClose(bin);
		}
	}

	/** Reads the file as ISO-8859-1 text without wrapping it in a buffered stream */
	public static String readFileAsString_NoBuffer(File path) throws IOException {
		final FileInputStream fin = new FileInputStream(path);
		try {
			return StreamUtils.readAllAsStringISO88591(fin);
		} finally {
			robustClose(fin);
		}
	}

	public static String readFileAsStringUTF8(final File path) throws IOException {
		final FileInputStream fin = new FileInputStream(path);
		final BufferedInputStream bin = new BufferedInputStream(fin);
		try {
			return StreamUtils.readAllAsStringUTF8(bin);
		} finally {
			robustClose(bin);
		}
	}

	/**
	 * Recurses through directories, creating each destination directory and copying files by name;
	 * a listFiles result of null leaves that destination directory empty.
	 */
	public static void copyFileOrDir(final File src, final File dest) throws IOException {
		if (!src.isDirectory()) {
			copy(src, dest);
		} else {
			// A regular file sitting at the destination is deleted so that a directory can be
			// created in its place.
			if (dest.exists() && dest.isFile()) {
				dest.delete();
			}
			dest.mkdirs();
			final File[] files = src.listFiles();
			if (files != null) {
				for (final File file : files) {
					final File ndest = new File(dest, file.getName());
					copyFileOrDir(file, ndest);
				}
			}
		}
	}

	public static void copy(final File sourceFile, final File targetFile) throws IOException {
		copy(sourceFile, targetFile, false);
	}

	public static void copy(final File sourceFile, final File targetFile, boolean forceSync) throws IOException {
		// getAbsoluteFile gives a bare relative name such as "out.txt" a parent to create.
		if (!targetFile.getAbsoluteFile().getParentFile().exists()) {
			targetFile.getAbsoluteFile().getParentFile().mkdirs();
		}
		InputStream fin = null;
		OutputStream fout = null;
		try {
			// A 1000-byte source gets a 1000-byte buffer; an empty or missing source gives length
			// 0, which is then raised to 1 so the pipe never receives a zero-length buffer.
			int bufferSize = 300000; // Note if the file is smaller than this size, it will use the file size
			if (sourceFile.exists()) {
				bufferSize = (int) Math.min(bufferSize, sourceFile.length());
			}
			if (bufferSize == 0) {
				bufferSize = 1;
			}
			fin = new BufferedInputStream(new FileInputStream(sourceFile));
			final FileOutputStream ffout = new FileOutputStream(targetFile);
			fout = new BufferedOutputStream(ffout);
			StreamPiper.pipe(fin, fout, bufferSize, true, false, false);
			// Flushes the buffered bytes first, then force(true) writes both file content and
			// metadata through to storage.
			if (forceSync) {
				fout.flush();
				ffout.getChannel().force(true);
			}
		} catch (final IOException e) {
			if (e instanceof FileNotFoundException) {
				// Such a failure returns without copying anything and without setting the
				// timestamp below.
				if (e.getMessage().toLowerCase().contains("symbolic links")) {
					return; // Silently skip failures caused by symbolic links
				}
			}
			throw e;
		} finally {
			robustClose(fin);
			robustClose(fout);
		}
		// The timestamp is set after both streams are closed, so later writes from the close
		// cannot change it again.
		targetFile.setLastModified(sourceFile.lastModified());
	}

	public static void robustClose(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (final Throwable e) {
		}
	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory; every error is
	 * swallowed and nothing is reported.
	 */
	public static void robustDelete(File f) {
		try {
			if (f != null && f.exists()) {
				if (f.isDirectory()) {
					final File[] files = f.listFiles();
					if (files != null) {
						for (final File file : files) {
							robustDelete(file);
						}
					}
				}
				try {
					f.delete();
				} catch (final Throwable e) {
				}
			}
		} catch (final Throwable e) {
		}
	}

	public static void robustClose(OutputStream out) {
		try {
			if (out != null) {
				out.close();
			}
		} catch (final Throwable e) {
		}
	}

	/**
	 * Tries a direct delete first, which succeeds for files and empty directories; otherwise
	 * recurses into children, then deletes the element, printing to stderr and returning false on
	 * failure.
	 */
	public static boolean deleteDir(File element) {
		boolean success = true;
		if (element == null) {
			return success;
		}
		try {
			element.delete();
		} catch (final Exception e) {
		}
		if (!element.exists()) {
			return success;
		}
		if (element.isDirectory()) {
			final File[] files = element.listFiles();
			if (files != null) {
				for (final File sub : files) {
					// Because of the short-circuit, once one child fails the remaining siblings
					// are no longer visited.
					success = success && deleteDir(sub);
				}
			}
			if (!element.delete()) {
				System.err.println("[FileUtilJW] Unable to delete directory: " + element);
				return false;
			}
		} else {
			if (!element.delete()) {
				System.err.println("[FileUtilJW] Unable to delete file: " + element);
				return false;
			}
		}
		return success;
	}

	/**
	 * Tries the given amount of times before throwing an exception as a last
	 * resort, sleeping briefly between attempts.
	 */
	public static FileOutputStream repeatAttemptOpenFromForWriting(final File file, final int attempts,
			final int maxSleep) throws FileNotFoundException {
		// With attempts 3 and maxSleep 100, the first two failures are each printed and followed
		// by a 100 to 150 ms sleep, and the third failure is thrown; attempts of 0 or less returns
		// null.
		int attemptCount = 0;
		while (attemptCount < attempts) {
			++attemptCount;
			try {
				return new FileOutputStream(file);
			} catch (final FileNotFoundException ex) {
				if (attemptCount == attempts) {
					throw ex;
				}
				System.out.println("[" + attemptCount + "/" + attempts + "] [W] Open failed (" + ex.getMessage() + ")");
				try {
					// The random part adds up to 50 ms; Math.max clamps a negative maxSleep so the
					// sleep length is never negative.
					Thread.sleep(Math.max(0, (long) (maxSleep + Math.random() * 50)));
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
				// Let it retry
			}
		}
		return null;
	}

	public static File getAncestorFolderByName(File child, final String name) {
		// The starting file itself counts as a match; null is returned when no ancestor has the
		// name.
		while (child != null && !child.getName().equals(name)) {
			child = child.getParentFile();
		}
		return child;
	}

	public static boolean containsChild(File parentDirectory, String childName) {
		final File[] files = parentDirectory.listFiles();
		if (files == null) {
			return false;
		}
		for (final File f : files) {
			if (f.getName().equals(childName)) {
				return true;
			}
		}
		return false;
	}

	public static File[] deepList(File dir) {
		return deepList(dir, -1);
	}

	/**
	 * A threshold of -1 disables the time filter; only non-directory entries are returned, and
	 * directories are walked but never listed.
	 */
	public static File[] deepList(File dir, long lastModifiedFilesNewerThan) {
		ArrayList<File> list = new ArrayList<File>();
		deepList(dir, list, lastModifiedFilesNewerThan);
		return list.toArray(new File[0]);
	}

	private static void deepList(File file, ArrayList<File> list, long lastModifiedFilesNewerThan) {
		if (!file.isDirectory()) {
			// The comparison is strict, so a file modified exactly at the threshold is left out.
			if (lastModifiedFilesNewerThan == -1 || file.lastModified() > lastModifiedFilesNewerThan) {
				list.add(file);
			}
		} else {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deepList(child, list, lastModifiedFilesNewerThan);
				}
			}
		}
	}

	/**
	 * Remove all files in a directory with a given prefix and more than a given age
	 * (delete permanently). Useful for cleaning up temp directories.
	 *
	 * @param maxAgeMS       remove files with age older than this
	 * @param filenamePrefix optional prefix to filter removed filenames
	 */
	public static void cleanDirectory(File dir, String filenamePrefix, long maxAgeMS) {
		if (!dir.exists()) {
			return;
		}
		// With maxAgeMS 3600000, entries last modified more than an hour ago qualify; only direct
		// children are tested, but a matching directory is removed with all its contents.
		long maxAgeTimestamp = System.currentTimeMillis() - maxAgeMS;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if ((filenamePrefix == null ? true : file.getName().startsWith(filenamePrefix))
						&& file.lastModified() < maxAgeTimestamp) {
					robustDelete(file);
				}
			}
		}
	}
}
