/*
 * Points to a file on disk that is stored in a stream as a path relative to a base folder. writeTo
 * writes that relative path, and readFrom reads it back, rejects unsafe forms and resolves it
 * under baseDir.
 */
package dortanix.compression.splitcompressor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import utils.files.FileUtil;
import utils.stream.StreamUtils;

public class SubFile {
	File file;
	final ArrayList<FilePart> fileParts = new ArrayList<>();

	@Override
	public String toString() {
		return "SubFile:" + this.file.getName();
	}

	public void writeTo(BufferedOutputStream bout, File baseDir) throws IOException {
		StreamUtils.writeStringUTF8(bout, WholeFile.getChildPath(baseDir, this.file));
	}

	public void readFrom(BufferedInputStream bin, File baseDir) throws IOException {
		String s = StreamUtils.readNStringUTF8(bin, 2048);
		checkChildPath(s);
		this.file = new File(baseDir, s);
	}

	/**
	 * Rejects strings that cannot be parsed as a path, absolute or rooted paths, and paths whose
	 * normalized form starts with "..". For example, "a/../../b" normalizes to "../b" and is
	 * rejected, while "a/../b" becomes "b" and is accepted.
	 */
	private static void checkChildPath(String s) throws IOException {
		Path p;
		try {
			p = Paths.get(s);
		} catch (InvalidPathException e) {
			throw new IOException("Invalid sub file path: " + s, e);
		}
		Path normalized = p.normalize();
		if (p.isAbsolute() || p.getRoot() != null || (normalized.getNameCount() > 0 && normalized.getName(0).toString().equals(".."))) {
			throw new IOException("Sub file path is outside the base folder: " + s);
		}
	}

	public byte[] readFile() throws IOException {
		return FileUtil.readFile(this.file);
	}

	/**
	 * File.length gives 0 when the file does not exist.
	 */
	public long getFileLength() {
		return this.file.length();

	}

}
