package valriza.encryption.aes;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import valriza.stream.OpenByteArrayOutputStream;

/**
 * Partner of RijndaelDecryptionStream: buffers what is written and, on flush, close or a full
 * buffer, writes it as one block: a 4-byte big-endian length then Rijndael.encryptCTR output.
 */
public class RijndaelEncryptionStream extends FilterOutputStream {
	private static final int MAX_BLOCK = 4096;

	private final Rijndael cipher = new Rijndael();
	private final OpenByteArrayOutputStream pending = new OpenByteArrayOutputStream(MAX_BLOCK);

	public RijndaelEncryptionStream(OutputStream out, byte[] key) {
		super(out);
		cipher.init(key);
	}

	public RijndaelEncryptionStream(OutputStream out, String key) {
		super(out);
		cipher.init(key);
	}

	@Override
	public synchronized void write(int b) throws IOException {
		pending.write(b);
		if (pending.size() >= MAX_BLOCK) writeBlock();
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = Math.min(len, MAX_BLOCK - pending.size());
			pending.write(b, off, n);
			off += n;
			len -= n;
			if (pending.size() >= MAX_BLOCK) writeBlock();
		}
	}

	private void writeBlock() throws IOException {
		if (pending.size() == 0) return;
		byte[] enc = cipher.encryptCTR(pending.getByteArray(), 0, pending.size());
		pending.reset();
		int n = enc.length;
		out.write(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
		out.write(enc);
	}

	@Override
	public synchronized void flush() throws IOException {
		writeBlock();
		out.flush();
	}
}
