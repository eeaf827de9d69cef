/*
 * Decrypts a stream of length-prefixed frames, where each frame is a 4-byte big-endian length
 * followed by that many encrypted bytes passed to Rijndael.decryptCTR. Both read methods draw from
 * an internal buffer and call readBuffer only when available() is zero. readBuffer keeps its
 * progress in fields, so a frame cut short by a zero-byte read resumes on the next call. Mark and
 * reset do nothing.
 */
package valriza.encryption.aes;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class RijndaelDecryptionStream extends FilterInputStream {

	private int END_OF_STREAM=-1;
	
	private byte[] buffer = new byte[4096];
	/**
	 * Starting at buffer.length makes available() zero, so the first read loads a frame.
	 */
	private int pointer = buffer.length;
	private Rijndael cipher;
	private InputStream in;
	private boolean stream_closed = false;

	public RijndaelDecryptionStream(InputStream in, byte[] key) {
		super(in);
		this.in = in;
		cipher = new Rijndael();
		cipher.init(key);
	}

	public RijndaelDecryptionStream(InputStream in, String key) {
		super(in);
		this.in = in;
		cipher = new Rijndael();
		cipher.init(key);
	}

	public void reset() {}
	public void mark(int readlimit) {}
	public boolean markSupported() {
		return false;
	}
	public long skip(long n) throws IOException {
		if (n<=0) return 0;
		byte[] b = new byte[(int)Math.min(n, 4096)];
		// Reads at most 4096 bytes however large n is, and returns 0 at end of stream.
		int r = read(b);
		return r<0 ? 0 : r;
	}
	public int available() {
		return buffer.length-pointer;
	}
	public int read() throws IOException {
		while (available()==0){
			readBuffer();
			if (stream_closed) return END_OF_STREAM;
		}
		return buffer[pointer++] & 0xff;
	}
	public int read(byte[] b) throws IOException {
		return read(b,0,b.length);
	}
	public int read(byte[] b, int off, int len) throws IOException {
		if (available()==0) readBuffer();
		if (available()==0){
			if (stream_closed) return END_OF_STREAM;
			// Zero rather than end of stream means a frame is only partly received, and a later
			// call continues it.
			return 0;
		}
		int max = Math.min(len, available());
		System.arraycopy(buffer, pointer, b, off, max);
		pointer+=max;
		return max;
	}

	int sizpos=0;
	byte sizb[] = new byte[4];
	int size = 0;

	int datapos=0;
	byte datab[] = null;
	
	// Reads one block: a 4-byte big-endian length followed by that many encrypted bytes,
	// and places the decrypted bytes at the end of the buffer.
	private void readBuffer() throws IOException {
		if (stream_closed) return;
		if (available()!=0) return;
		int n = 0;
		while (sizpos<sizb.length){
			n = in.read(sizb, sizpos, sizb.length-sizpos);
			if (n==-1){
				if (stream_closed) return;
				stream_closed = true;
				continue;
			}
			if (n==0) return;
			sizpos+=n;
		}
		size=0;
		// Example: the bytes 00 00 01 00 give a size of 256.
		for (int i=0; i<4; i++) size = (size<<8) + (sizb[i] & 0xff);
		if (size<0) throw new IOException("Invalid block length " + size);
		// Allocated only at the start of a frame; for a size of 10000 it grows 4096, 8192, then
		// 10000, so its final length equals size.
		if (datab==null || datapos==0) datab = new byte[Math.min(size, buffer.length)];
		n = 0;
		while (datapos<size){
			if (datapos==datab.length) datab = Arrays.copyOf(datab, (int)Math.min((long)size, 2L*datab.length));
			n = in.read(datab, datapos, datab.length-datapos);
			if (n==-1){
				if (stream_closed) return;
				stream_closed = true;
				continue;
			}
			if (n==0) return;
			datapos+=n;
		}
		byte decoded[] = cipher.decryptCTR(datab,0);
		int dsiz = decoded.length;
		if (dsiz>buffer.length) buffer = new byte[dsiz];
		// Decoded bytes sit at the end of the buffer, so available() equals dsiz.
		System.arraycopy(decoded, 0, buffer, buffer.length-dsiz, dsiz);
		pointer = buffer.length-dsiz;
		sizpos=0;
		datapos=0;
	}

}
