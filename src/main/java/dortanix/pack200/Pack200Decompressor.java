package dortanix.pack200;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.pack200.Pack200CompressorInputStream;

/**
 * Unpacks Pack200 files (".p2") back into jars. Java 17 has no Pack200, so commons-compress does
 * the work.
 */
public class Pack200Decompressor {

	public static Pack200Decompressor initDecompressor() {
		return new Pack200Decompressor();
	}

	/**
	 * Unpacks the given .p2 file, or every .p2 file under the given folder, to a .jar of the same
	 * name beside it; the .p2 is deleted afterwards unless keepPacked is set.
	 */
	public void decompressDirectory(File target, boolean keepPacked) throws IOException {
		if (target.isDirectory()) {
			File[] children = target.listFiles();
			if (children == null) return;
			for (File child : children) {
				if (child.isDirectory() || child.getName().endsWith(".p2")) decompressDirectory(child, keepPacked);
			}
			return;
		}
		String name = target.getName();
		String base = name.endsWith(".p2") ? name.substring(0, name.length() - 3) : name;
		File jar = new File(target.getParentFile(), base + ".jar");
		System.out.println("[Pack200Decompressor] Unpacking " + target + " to " + jar);
		try (InputStream in = new Pack200CompressorInputStream(target);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(jar))) {
			in.transferTo(out);
		}
		if (!keepPacked) target.delete();
	}
}
