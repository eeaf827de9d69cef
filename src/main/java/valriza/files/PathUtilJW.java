package valriza.files;

import java.io.File;

public class PathUtilJW {
	/** Turns '/' and '\' separators into this OS's separator */
	public static String makePathNative(String path) {
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}
}
