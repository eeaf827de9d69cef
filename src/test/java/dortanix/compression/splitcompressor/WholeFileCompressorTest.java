package dortanix.compression.splitcompressor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WholeFileCompressorTest {

	@TempDir
	Path tmp;

	private final Random random = new Random(21);

	private byte[] noise(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private byte[] partFile(File f) throws Exception {
		byte[] b = noise(8000);
		Files.write(f.toPath(), b);
		return b;
	}

	private static byte[] join(byte[]... pieces) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : pieces) out.writeBytes(p);
		return out.toByteArray();
	}

	private static byte[] read(SubstitutionStreamer streamer, File f, long offset) throws Exception {
		try (InputStream in = streamer.getInputStreamFor(f, offset)) {
			return in.readAllBytes();
		}
	}

	/** Compresses the whole files against the candidates, then reads each back whole and from an offset */
	private void compressAndReadBack(File deploy, byte[][] contents, List<File> candidates) throws Exception {
		WholeFileCompressor[] spec = new WholeFileCompressor[contents.length];
		File[] files = new File[contents.length];
		for (int i = 0; i < contents.length; i++) {
			files[i] = new File(deploy, "w" + i + ".dat");
			Files.write(files[i].toPath(), contents[i]);
			spec[i] = new WholeFileCompressor(files[i]);
			spec[i].searchForSubstitutions(new ArrayList<>(candidates));
			spec[i].waitUntilFinished();
			spec[i].deleteMatchedSegments();
			assertTrue(spec[i].totalDeleted > 0, "nothing substituted in " + files[i]);
		}
		WholeFileCompressor.savePackSpecTo(spec, deploy);

		SubstitutionStreamer streamer = new SubstitutionStreamer(deploy);
		for (int i = 0; i < contents.length; i++) {
			assertArrayEquals(contents[i], read(streamer, files[i], 0));
			int offset = contents[i].length / 2 + 7;
			assertArrayEquals(Arrays.copyOfRange(contents[i], offset, contents[i].length), read(streamer, files[i], offset));
		}
	}

	@Test
	void filesBuiltFromPartFilesReadBackIdentical() throws Exception {
		File deploy = tmp.toFile();
		File f1 = new File(deploy, "p1.bin"), f2 = new File(deploy, "p2.bin");
		byte[] p1 = partFile(f1), p2 = partFile(f2);
		byte[][] contents = {
				join(Arrays.copyOfRange(p1, 0, 4000), Arrays.copyOfRange(p2, 0, 4000)),
				join(noise(300), Arrays.copyOfRange(p2, 2000, 8000), noise(300)),
				join(Arrays.copyOfRange(p1, 1000, 7000), noise(50)),
				join(Arrays.copyOfRange(p2, 0, 3000), p1, Arrays.copyOfRange(p2, 5000, 8000)) };
		compressAndReadBack(deploy, contents, List.of(f1, f2));
	}

	@Test
	void missingPartFileSubstitutesZeroRuns() throws Exception {
		File deploy = tmp.toFile();
		byte[][] contents = { join(noise(500), new byte[5000], noise(500)) };
		compressAndReadBack(deploy, contents, List.of(new File(deploy, "missing.bin")));
	}

	@Test
	void bytesAfterZeroRunBetweenPartsReadBackIdentical() throws Exception {
		File deploy = tmp.toFile();
		File f1 = new File(deploy, "p1.bin"), f2 = new File(deploy, "p2.bin");
		byte[] p1 = partFile(f1), p2 = partFile(f2);
		byte[] content = join(Arrays.copyOfRange(p1, 0, 6000), new byte[5000], Arrays.copyOfRange(p2, 0, 6000));
		// the middle offset read by compressAndReadBack lies inside the zero run
		compressAndReadBack(deploy, new byte[][] { content }, List.of(f1, f2, new File(deploy, "missing.bin")));
		int after = 11000 + 123;
		assertArrayEquals(Arrays.copyOfRange(content, after, content.length),
				read(new SubstitutionStreamer(deploy), new File(deploy, "w0.dat"), after));
	}
}
