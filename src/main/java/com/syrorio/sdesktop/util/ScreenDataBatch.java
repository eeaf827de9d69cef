package com.syrorio.sdesktop.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import valriza.message.Message;

/**
 * The screen blocks of one capture pass, sent as one compressed message. Pixel workers add blocks
 * at the same time; getBatchMessage packs them:
 * Message(196617){ int compression type, Message of the block headers, int[] data length of each
 * header (0 for a cached block), byte[] all block data, compressed }.
 */
public class ScreenDataBatch
{
	public enum CompressionType
	{
		NONE((byte) 0), DEFLATE((byte) 1);

		public final byte index;

		CompressionType(byte index)
		{
			this.index = index;
		}

		/**
		 * DEFLATE for an index no type has.
		 */
		public static CompressionType getCompressionType(byte index)
		{
			for (CompressionType type : values())
				if (type.index == index) return type;
			return DEFLATE;
		}

		@Override
		public String toString()
		{
			return name() + "(" + index + ")";
		}
	}

	public static int DEFLATER_COMPRESSION_EFFORT_LEVEL = Deflater.BEST_SPEED;

	/**
	 * The level the session asks for when it prefers zstd; no zstd codec is in this build, so
	 * batches are compressed with DEFLATE at DEFLATER_COMPRESSION_EFFORT_LEVEL.
	 */
	public static int ZSTD_COMPRESSION_LEVEL = 3;

	public static CompressionType desiredCompression = CompressionType.DEFLATE;

	private static final byte[] EMPTY = new byte[0];

	private Message headers = new Message();
	private int[] lengths = new int[64];
	private int count = 0;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private int compressedSize = 0;

	/**
	 * The placeholder a batched block's header carries where its data would be.
	 */
	public byte[] getEmpty()
	{
		return EMPTY;
	}

	public synchronized boolean isEmpty()
	{
		return count == 0;
	}

	public synchronized void addBlock(Message header, byte[] bytes, int off, int len)
	{
		add(header, len);
		data.write(bytes, off, len);
	}

	/**
	 * A block the client holds already, named by its header alone.
	 */
	public synchronized void addCachedBlock(Message header) throws IOException
	{
		add(header, 0);
	}

	private void add(Message header, int len)
	{
		headers.append(header);
		if (count == lengths.length)
		{
			int[] bigger = new int[count * 2];
			System.arraycopy(lengths, 0, bigger, 0, count);
			lengths = bigger;
		}
		lengths[count++] = len;
	}

	public synchronized Message getBatchMessage() throws IOException
	{
		CompressionType compression = desiredCompression;
		byte[] raw = data.toByteArray();
		byte[] packed;
		if (compression == CompressionType.NONE) packed = raw;
		else
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 2 + 64);
			Deflater deflater = new Deflater(DEFLATER_COMPRESSION_EFFORT_LEVEL);
			try (DeflaterOutputStream dout = new DeflaterOutputStream(out, deflater))
			{
				dout.write(raw);
			}
			finally
			{
				deflater.end();
			}
			packed = out.toByteArray();
		}
		compressedSize = packed.length;

		int[] blockLengths = new int[count];
		System.arraycopy(lengths, 0, blockLengths, 0, count);

		Message m = new Message(196617);
		m.append((int) compression.index);
		m.append(headers);
		m.append(blockLengths);
		m.append(packed);
		return m;
	}

	/**
	 * Size of the block data as last packed by getBatchMessage.
	 */
	public synchronized int compressedSize()
	{
		return compressedSize;
	}

	public synchronized void reset()
	{
		headers = new Message();
		count = 0;
		data.reset();
	}
}
