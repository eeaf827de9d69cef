/*
 * Writes files and directory trees into zip archives, naming each entry by its path relative to a
 * base directory, with forward slashes. zipSingleFile creates a sibling "<name>.zip" through
 * createZip and fills it through appendAllToZip. The public appendAllToZip overloads canonicalize
 * the base path and allocate one 50000-byte buffer, which the private recursion reuses for every
 * file.
 */
package valriza.files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utilities for dealing with Zip files.
 */
public class ZipUtils {

	/**
	 * Mutable global flag shared by all callers; when true, each entry path is printed as it is
	 * added.
	 */
	public static boolean VERBOSE = false;

	public static final Predicate<File> ACCEPT_ALL_PATHS = f -> true;

	public static void zipSingleFile(File orig, boolean andDelete) throws IOException {
		if (!orig.exists()) {
			return;
		}
		final File zip = new File(orig.getParentFile(), orig.getName() + ".zip");
		final ZipOutputStream zout = ZipUtils.createZip(zip);
		try {
			// Canonicalizing makes the parent path match the canonical prefix that appendAllToZip
			// strips from each entry.
			orig = orig.getCanonicalFile();
			ZipUtils.appendAllToZip(zout, orig.getParentFile(), orig);
		} finally {
			FileUtilJW.robustClose(zout);
		}
		if (andDelete) {
			orig.delete();
		}
	}

	public static ZipOutputStream createZip(final File f) throws IOException {
		return new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
	}

	public static void appendAllToZip(final ZipOutputStream zout, final File parent, final File append)
			throws IOException {
		appendAllToZip(zout, parent, append, null);
	}

	public static void appendAllToZip(final ZipOutputStream zout, final File parent, final File append,
			final String[] ignoreList) throws IOException {
		appendAllToZip(zout, parent.getCanonicalPath(), append, new byte[50000], ignoreList);
	}

	private static void appendAllToZip(final ZipOutputStream zout, final String ppath, final File append,
			final byte[] buf, final String[] ignoreList) throws IOException {
		// Names are compared against the simple file name at any depth, so a matching directory
		// skips its whole subtree.
		if (ignoreList != null) {
			for (final String ignoreName : ignoreList) {
				if (ignoreName.equals(append.getName())) {
					return;
				}
			}
		}
		// Directories get no entries of their own, so empty directories are absent from the
		// archive.
		if (append.isDirectory()) {
			final File[] files = append.listFiles();
			if (files != null) {
				for (final File file : files) {
					appendAllToZip(zout, ppath, file, buf, ignoreList);
				}
			}
		} else {
			final String bigpath = append.getCanonicalPath();
			// Relies on the canonical path starting with ppath: base "/home/u" and file
			// "/home/u/docs/a.txt" give "/docs/a.txt", then "docs/a.txt" after the slash is
			// removed.
			String cutpath = bigpath.substring(ppath.length()).replace('\\', '/');
			if (cutpath.startsWith("/")) {
				cutpath = cutpath.substring(1);
			}
			if (VERBOSE) {
				System.out.println("[ZipFileUtils] Adding " + cutpath);
			}
			final ZipEntry zipEntry = new ZipEntry(cutpath);
			zout.putNextEntry(zipEntry);
			final InputStream in = new BufferedInputStream(new FileInputStream(append));
			try {
				int n = 0;
				while (n != -1) {
					n = in.read(buf);
					if (n > 0) {
						zout.write(buf, 0, n);
					}
				}
				zout.closeEntry();
			} finally {
				// The input is closed whether or not a read or write throws.
				in.close();
			}
		}
	}

}
