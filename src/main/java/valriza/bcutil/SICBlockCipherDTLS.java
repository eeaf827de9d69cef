package valriza.bcutil;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Counter (SIC) mode over a block cipher, whole blocks only, whose counter can be read and set,
 * so each datagram can carry the counter it was encrypted from. Encryption and decryption are
 * the same operation.
 */
public class SICBlockCipherDTLS implements BlockCipher {
	private final BlockCipher cipher;
	private final int blockSize;
	private final byte[] iv;
	private final byte[] counter;
	private final byte[] keystream;

	public SICBlockCipherDTLS(BlockCipher cipher) {
		this.cipher = cipher;
		this.blockSize = cipher.getBlockSize();
		this.iv = new byte[blockSize];
		this.counter = new byte[blockSize];
		this.keystream = new byte[blockSize];
	}

	@Override
	public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
		if (!(params instanceof ParametersWithIV)) throw new IllegalArgumentException("SIC mode requires ParametersWithIV");
		ParametersWithIV p = (ParametersWithIV) params;
		byte[] v = p.getIV();
		if (v.length > blockSize) throw new IllegalArgumentException("IV longer than the block size");
		java.util.Arrays.fill(iv, (byte) 0);
		System.arraycopy(v, 0, iv, blockSize - v.length, v.length);
		// the counter is always encrypted, whichever direction this instance works in
		if (p.getParameters() != null) cipher.init(true, p.getParameters());
		reset();
	}

	@Override
	public String getAlgorithmName() {
		return cipher.getAlgorithmName() + "/SIC";
	}

	@Override
	public int getBlockSize() {
		return blockSize;
	}

	@Override
	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws DataLengthException, IllegalStateException {
		if (inOff + blockSize > in.length) throw new DataLengthException("input buffer too short");
		if (outOff + blockSize > out.length) throw new DataLengthException("output buffer too short");
		cipher.processBlock(counter, 0, keystream, 0);
		for (int i = 0; i < blockSize; i++) out[outOff + i] = (byte) (in[inOff + i] ^ keystream[i]);
		for (int i = blockSize - 1; i >= 0; i--) {
			if (++counter[i] != 0) break;
		}
		return blockSize;
	}

	@Override
	public void reset() {
		System.arraycopy(iv, 0, counter, 0, blockSize);
		cipher.reset();
	}

	/** a copy of the counter the next block will use */
	public byte[] getCounter() {
		return counter.clone();
	}

	public void setCounter(byte[] c) {
		if (c.length != blockSize) throw new IllegalArgumentException("Counter must be " + blockSize + " bytes");
		System.arraycopy(c, 0, counter, 0, blockSize);
	}
}
