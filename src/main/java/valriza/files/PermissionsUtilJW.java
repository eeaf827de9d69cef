package valriza.files;

import java.io.File;
import java.nio.file.Files;

public class PermissionsUtilJW {
	/** Makes the file, or the folder and everything under it, readable, writable and executable by all users */
	public static void setRecursiveFullPermissions(String path) {
		File f = new File(path);
		boolean ok = f.setReadable(true, false) & f.setWritable(true, false) & f.setExecutable(true, false);
		if (!ok) System.out.println("[PermissionsUtilJW] Unable to set full permissions on " + path);
		File[] children = f.listFiles();
		if (children != null && !Files.isSymbolicLink(f.toPath())) {
			for (File c : children) setRecursiveFullPermissions(c.getPath());
		}
	}
}
