/*
 * Reads and writes big-endian integers of 8, 4, 2 and 1 bytes at an offset in a byte array, most
 * significant byte first. Each reader shifts its total left eight bits and ORs in the next byte
 * masked to 0..255, so a byte's sign bit does not spread into the result.
 */
package utils.stream;

public class ByteArrayUtils {

	public static void writeLong(byte[] dat, int offset, long n) {
		dat[offset] = (byte) (n >>> 56);
		dat[offset + 1] = (byte) (n >>> 48);
		dat[offset + 2] = (byte) (n >>> 40);
		dat[offset + 3] = (byte) (n >>> 32);
		dat[offset + 4] = (byte) (n >>> 24);
		dat[offset + 5] = (byte) (n >>> 16);
		dat[offset + 6] = (byte) (n >>> 8);
		dat[offset + 7] = (byte) (n >>> 0);
	}

	public static long readLong(byte[] dat, int offset) {
		long n = 0;
		for (int i = 0; i < 8; i++)
		 {
			n <<= 8;
			n |= (0xFF & dat[offset + i]);
		}
		return n;
	}

	public static void writeInt(byte[] dat, int offset, int n) {
		dat[offset] = (byte) (n >>> 24);
		dat[offset + 1] = (byte) (n >>> 16);
		dat[offset + 2] = (byte) (n >>> 8);
		dat[offset + 3] = (byte) (n >>> 0);
	}

	public static int readInt(byte[] dat, int offset) {
		int n = 0;
		for (int i = 0; i < 4; i++)
		 {
			n <<= 8;
			n |= (0xFF & dat[offset + i]);
		}
		return n;
	}

	public static void writeShort(byte[] dat, int offset, short n) {
		dat[offset] = (byte) (n >>> 8);
		dat[offset + 1] = (byte) (n >>> 0);
	}

	public static short readShort(byte[] dat, int offset) {
		short n = 0;
		for (int i = 0; i < 2; i++)
		 {
			n <<= 8;
			// The short is widened to int for the shift and OR, then narrowed back. Example: bytes
			// 0xFF, 0xFE give 0xFF, then 0xFF00 (-256), then -256 | 0xFE = -2.
			n |= (0xFF & dat[offset + i]);
		}
		return n;
	}

	public static int readUnsignedByte(byte[] dat, int offset) {
		return 0xff & dat[offset];
	}

	/**
	 * Only the low eight bits are kept, so 256 is stored as 0 and 255 reads back as 255 through
	 * readUnsignedByte.
	 */
	public static void writeUnsignedByte(byte[] dat, int offset, int value0to255) {
		dat[offset] = (byte) value0to255;
	}

}
