/*
 * Supplies a shared zero-filled 1,048,576-byte buffer as content instead of reading a file.
 */
package dortanix.compression.splitcompressor;

public class EmptySubFile extends SubFile {

	private static final byte[] EMPTY = new byte[1048576];

	@Override
	public byte[] readFile() {
		return EMPTY;
	}

	@Override
	public long getFileLength() {
		return EMPTY.length;
	}

}
