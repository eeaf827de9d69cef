/*
 * Describes a slice [partIndex, partIndex+length) of one sub file's content that fills part of a
 * segment. unpackTo copies the slice into a ByteArrayStruct at the segment's running offset.
 * writeTo and readFrom serialize the part as its start, its length, an empty flag and, for
 * non-empty sub files, the sub file's path.
 */
package dortanix.compression.splitcompressor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;

import utils.progtools.DataUtil;
import utils.stream.StreamUtils;

public class FilePart implements Comparable<FilePart> {

	SubFile subFile;
	int partIndex;
	int length;
	public FileSegment segment;
	private static long total;

	/**
	 * Parts sort by start, and equal starts sort by length so the shorter part comes first.
	 */
	@Override
	public int compareTo(FilePart o) {
		if (this.partIndex == o.partIndex) {
			return DataUtil.compare(this.length, o.length);
		}
		return DataUtil.compare(this.partIndex, o.partIndex);
	}

	public int getEndIndex() {
		return this.partIndex + this.length;
	}

	/**
	 * Bounds are inclusive: part 10 with length 5 (end 15) contains part 12 with length 3 (end
	 * 15).
	 */
	public boolean contains(FilePart part) {
		return this.partIndex <= part.partIndex && getEndIndex() >= part.getEndIndex();
	}

	@Override
	public String toString() {
		return this.partIndex + " Len=" + this.length;
	}

	public boolean equals(FilePart p) {
		return this.partIndex == p.partIndex && this.length == p.length;
	}

	public void unpackTo(WholeFile wholeFile, ByteArrayStruct bStruct, byte[] entireSubFile, int segmentOffset) {
		// When the slice spans the whole array, that array is inserted as is, without a copy, and
		// partIndex is not used.
		if (this.length == entireSubFile.length) {
			bStruct.insert(entireSubFile, segmentOffset);
		} else {
			System.out.println("\t [FilePart] Unpacking " + this.length + " bytes from " + entireSubFile.length + "@" + this.partIndex);
			byte[] newData = new byte[this.length];
			System.arraycopy(entireSubFile, this.partIndex, newData, 0, this.length);
			bStruct.insert(newData, segmentOffset);
		}
	}

	public void dumpDebug() {
		System.out.println("\t\tFilePart [" + this.subFile.file.getName() + ": @ " + this.partIndex + " len=" + this.length);
	}

	/**
	 * The field order here must match readFrom: int start, int length, boolean empty flag, and
	 * then the sub file only when the flag is false.
	 */
	public void writeTo(BufferedOutputStream bout, File baseDir) throws IOException {
		StreamUtils.writeInt(bout, this.partIndex);
		StreamUtils.writeInt(bout, this.length);
		if (this.subFile instanceof EmptySubFile) {
			StreamUtils.writeBoolean(bout, true);
		} else {
			StreamUtils.writeBoolean(bout, false);
			this.subFile.writeTo(bout, baseDir);
		}
	}

	public void readFrom(BufferedInputStream bin, File baseDir) throws IOException {
		this.partIndex = StreamUtils.readInt(bin);
		this.length = StreamUtils.readInt(bin);
		boolean isEmpty = StreamUtils.readBoolean(bin);
		// A true flag means no path follows in the stream, so an EmptySubFile is used in place of
		// reading one.
		if (isEmpty) {
			this.subFile = new EmptySubFile();
		} else {
			this.subFile = new SubFile();
			this.subFile.readFrom(bin, baseDir);
		}
	}
}
