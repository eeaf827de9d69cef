/*
 * Keeps one logical byte sequence as an ordered list of chunks, so new data can be spliced in at
 * any byte offset without rebuilding the whole sequence. The content is the chunks joined in list
 * order, which is also the order writeToFile writes them.
 */
package dortanix.compression.splitcompressor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import utils.files.AtomicFileOutputStream;

public class ByteArrayStruct {

	final LinkedList<byte[]> arrayList = new LinkedList<>();

	public void writeToFile(File file) throws IOException {
		AtomicFileOutputStream fout = new AtomicFileOutputStream(file);
		try (BufferedOutputStream bout = new BufferedOutputStream(fout)) {
			for (byte[] bArray : arrayList) {
				bout.write(bArray);
			}
		}
	}

	public long getLength() {
		long size = 0;
		for (byte[] bArray : arrayList) {
			size += bArray.length;
		}
		return size;
	}

	/**
	 * Walks the chunks while tracking each one's starting offset, and the first chunk whose range
	 * [start, start+length) holds offset receives the data. For example, with chunks of 4 and 6
	 * bytes, offset 6 falls in the second chunk (4..9), which is split 2 bytes in. An offset equal
	 * to a chunk's start inserts before that chunk, and one at or past the total length appends.
	 */
	public void insert(byte[] newData, int offset) {
		getLength();

		int currentIndex = 0;
		for (int i = 0; i < arrayList.size(); i++) {
			byte[] arr = arrayList.get(i);
			if (offset >= currentIndex && offset < currentIndex + arr.length) {
				if (offset == currentIndex) {
					// Add to front
					arrayList.add(i, newData);
				} else {
					// Split into two
					int inArrayOffset = offset - currentIndex;
					byte[] part1 = new byte[inArrayOffset];
					byte[] part2 = newData;
					byte[] part3 = new byte[arr.length - inArrayOffset];

					System.arraycopy(arr, 0, part1, 0, inArrayOffset);
					System.arraycopy(arr, inArrayOffset, part3, 0, arr.length - inArrayOffset);
					// The order matters: set puts the tail in the chunk's place, then each add at
					// i shifts entries right, so the list reads part1, newData, part3.
					arrayList.set(i, part3);
					arrayList.add(i, part2);
					arrayList.add(i, part1);
				}
				return;
			}
			currentIndex += arr.length;
		}
		arrayList.add(newData);
	}

}
