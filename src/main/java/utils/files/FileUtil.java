package utils.files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;

import valriza.files.FileUtilJW;

public class FileUtil extends FileUtilJW {

	/** Every character other than a letter, digit, '.', '-' or '_' becomes '_' */
	public static String normaliseAsFilename(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
		}
		return sb.toString();
	}

	public static byte[] downloadFileAsBytes(URL url) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		downloadFile(url, bout);
		return bout.toByteArray();
	}

	/** A new empty directory in the system temp folder, named with the prefix */
	public static File createTempDirectory(String prefix) throws IOException {
		return Files.createTempDirectory(prefix).toFile();
	}

	/** True for a symbolic link (and for a junction or other non-regular entry on Windows) */
	public static boolean isSymlink(File f) throws IOException {
		BasicFileAttributes attrs = Files.readAttributes(f.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		return attrs.isSymbolicLink() || attrs.isOther();
	}
}
