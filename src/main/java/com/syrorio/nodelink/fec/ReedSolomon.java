package com.syrorio.nodelink.fec;

/**
 * Systematic Reed-Solomon erasure coding over GF(2^8): dataShardCount data shards are followed by
 * parityShardCount parity shards, and any dataShardCount of them rebuild the rest.
 */
public class ReedSolomon
{
	static final byte[] LOG = new byte[256];
	static final byte[] EXP = new byte[510];
	static final byte[][] MUL = new byte[256][256];

	static
	{
		// generator polynomial x^8 + x^4 + x^3 + x^2 + 1
		int x = 1;
		for (int i = 0; i < 255; i++)
		{
			EXP[i] = (byte)x;
			EXP[i + 255] = (byte)x;
			LOG[x] = (byte)i;
			x <<= 1;
			if (x >= 256) x ^= 0x11d;
		}
		for (int a = 1; a < 256; a++)
			for (int b = 1; b < 256; b++)
				MUL[a][b] = EXP[(LOG[a] & 0xff) + (LOG[b] & 0xff)];
	}

	static byte mul(byte a, byte b)
	{
		return MUL[a & 0xff][b & 0xff];
	}

	static byte inverse(byte a)
	{
		if (a == 0) throw new ArithmeticException("No inverse of zero");
		return EXP[255 - (LOG[a & 0xff] & 0xff)];
	}

	static byte pow(int a, int n)
	{
		if (n == 0) return 1;
		if (a == 0) return 0;
		return EXP[((LOG[a] & 0xff) * n) % 255];
	}

	private final int dataShardCount;
	private final int parityShardCount;
	private final int totalShardCount;
	private final byte[][] matrix;
	private final byte[][] parityRows;
	private final CodingLoop codingLoop;

	private ReedSolomon(int dataShardCount, int parityShardCount, byte[][] matrix, CodingLoop codingLoop)
	{
		this.dataShardCount = dataShardCount;
		this.parityShardCount = parityShardCount;
		this.totalShardCount = dataShardCount + parityShardCount;
		this.matrix = matrix;
		this.codingLoop = codingLoop;
		parityRows = new byte[parityShardCount][];
		for (int i = 0; i < parityShardCount; i++)
			parityRows[i] = matrix[dataShardCount + i];
	}

	public static ReedSolomon create(int dataShardCount, int parityShardCount)
	{
		if (dataShardCount <= 0 || parityShardCount < 0 || dataShardCount + parityShardCount > 256)
			throw new IllegalArgumentException("Invalid shard counts " + dataShardCount + "/" + parityShardCount);
		int total = dataShardCount + parityShardCount;
		// Vandermonde rows times the inverse of its top square give a matrix whose top is the identity
		byte[][] vm = new byte[total][dataShardCount];
		for (int r = 0; r < total; r++)
			for (int c = 0; c < dataShardCount; c++)
				vm[r][c] = pow(r, c);
		byte[][] top = new byte[dataShardCount][];
		for (int r = 0; r < dataShardCount; r++)
			top[r] = vm[r].clone();
		return new ReedSolomon(dataShardCount, parityShardCount, times(vm, invert(top)), new TableCodingLoop());
	}

	/** A coder of the same shape that shares no mutable state with the given one. */
	public static ReedSolomon createClone(ReedSolomon rs)
	{
		byte[][] m = new byte[rs.matrix.length][];
		for (int i = 0; i < m.length; i++)
			m[i] = rs.matrix[i].clone();
		return new ReedSolomon(rs.dataShardCount, rs.parityShardCount, m, new TableCodingLoop());
	}

	public int getDataShardCount()
	{
		return dataShardCount;
	}

	public int getParityShardCount()
	{
		return parityShardCount;
	}

	/** Fills the parity shards from the data shards, over [offset, offset+byteCount). */
	public void encodeParity(byte[][] shards, int offset, int byteCount)
	{
		checkShards(shards, offset, byteCount);
		byte[][] outputs = new byte[parityShardCount][];
		System.arraycopy(shards, dataShardCount, outputs, 0, parityShardCount);
		codingLoop.codeSomeShards(parityRows, shards, dataShardCount, outputs, parityShardCount, offset, byteCount);
	}

	/**
	 * Rebuilds the shards not marked present. Needs at least dataShardCount present shards.
	 */
	public void decodeMissing(byte[][] shards, boolean[] shardPresent, int offset, int byteCount)
	{
		checkShards(shards, offset, byteCount);
		if (shardPresent.length != totalShardCount)
			throw new IllegalArgumentException("shardPresent length " + shardPresent.length + " != " + totalShardCount);
		int present = 0;
		for (boolean b : shardPresent)
			if (b) present++;
		if (present == totalShardCount) return;
		if (present < dataShardCount)
			throw new IllegalArgumentException("Not enough shards present: " + present + " of " + dataShardCount + " needed");

		// rows of the first dataShardCount present shards, inverted, give the data back
		byte[][] sub = new byte[dataShardCount][];
		byte[][] subShards = new byte[dataShardCount][];
		int row = 0;
		for (int i = 0; i < totalShardCount && row < dataShardCount; i++)
		{
			if (shardPresent[i])
			{
				sub[row] = matrix[i].clone();
				subShards[row] = shards[i];
				row++;
			}
		}
		byte[][] decode = invert(sub);

		byte[][] rows = new byte[parityShardCount][];
		byte[][] outputs = new byte[parityShardCount][];
		int n = 0;
		for (int i = 0; i < dataShardCount; i++)
		{
			if (!shardPresent[i])
			{
				rows[n] = decode[i];
				outputs[n] = shards[i];
				n++;
			}
		}
		codingLoop.codeSomeShards(rows, subShards, dataShardCount, outputs, n, offset, byteCount);

		// missing parity is encoded again from the now complete data
		n = 0;
		for (int i = dataShardCount; i < totalShardCount; i++)
		{
			if (!shardPresent[i])
			{
				rows[n] = matrix[i];
				outputs[n] = shards[i];
				n++;
			}
		}
		codingLoop.codeSomeShards(rows, shards, dataShardCount, outputs, n, offset, byteCount);
	}

	private void checkShards(byte[][] shards, int offset, int byteCount)
	{
		if (shards.length != totalShardCount)
			throw new IllegalArgumentException("Wrong number of shards: " + shards.length + " != " + totalShardCount);
		for (byte[] s : shards)
		{
			if (s == null || s.length < offset + byteCount)
				throw new IllegalArgumentException("Shard missing or too short");
		}
	}

	static byte[][] times(byte[][] a, byte[][] b)
	{
		byte[][] r = new byte[a.length][b[0].length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < b[0].length; j++)
			{
				byte v = 0;
				for (int k = 0; k < b.length; k++)
					v ^= mul(a[i][k], b[k][j]);
				r[i][j] = v;
			}
		return r;
	}

	/** Gauss-Jordan inverse of a square matrix; the argument is used up. */
	static byte[][] invert(byte[][] m)
	{
		int n = m.length;
		byte[][] inv = new byte[n][n];
		for (int i = 0; i < n; i++)
			inv[i][i] = 1;
		for (int c = 0; c < n; c++)
		{
			int p = c;
			while (p < n && m[p][c] == 0) p++;
			if (p == n) throw new IllegalArgumentException("Matrix is singular");
			byte[] t = m[p]; m[p] = m[c]; m[c] = t;
			t = inv[p]; inv[p] = inv[c]; inv[c] = t;
			byte s = inverse(m[c][c]);
			for (int j = 0; j < n; j++)
			{
				m[c][j] = mul(m[c][j], s);
				inv[c][j] = mul(inv[c][j], s);
			}
			for (int r = 0; r < n; r++)
			{
				if (r != c && m[r][c] != 0)
				{
					byte f = m[r][c];
					for (int j = 0; j < n; j++)
					{
						m[r][j] ^= mul(f, m[c][j]);
						inv[r][j] ^= mul(f, inv[c][j]);
					}
				}
			}
		}
		return inv;
	}

	static class TableCodingLoop extends CodingLoopBase
	{
		@Override
		public void codeSomeShards(byte[][] matrixRows, byte[][] inputs, int inputCount, byte[][] outputs, int outputCount, int offset, int byteCount)
		{
			int end = offset + byteCount;
			for (int r = 0; r < outputCount; r++)
			{
				byte[] out = outputs[r];
				byte[] row = matrixRows[r];
				byte[] first = MUL[row[0] & 0xff];
				byte[] in = inputs[0];
				for (int i = offset; i < end; i++)
					out[i] = first[in[i] & 0xff];
				for (int c = 1; c < inputCount; c++)
				{
					byte[] mt = MUL[row[c] & 0xff];
					in = inputs[c];
					for (int i = offset; i < end; i++)
						out[i] ^= mt[in[i] & 0xff];
				}
			}
		}
	}
}
