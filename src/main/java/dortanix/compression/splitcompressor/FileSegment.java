/*
 * Represents the range [start, start+segmentLength) of a whole file, rebuilt from an ordered list
 * of FileParts. unpackParts loads each part's sub file through a static cache shared by every
 * segment, then inserts the part's bytes into a ByteArrayStruct. writeTo and readFrom serialize a
 * header followed by each part in the same order.
 */
package dortanix.compression.splitcompressor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.files.FileUtil;
import utils.progtools.Cache;
import utils.progtools.DataUtil;
import utils.stream.StreamUtils;

public class FileSegment implements Comparable<FileSegment> {

	final ArrayList<FilePart> parts = new ArrayList<>();
	int wholeFileSegmendStartIndex;
	int segmentLength;
	public final WholeFile wholeFile;
	public boolean deleted = false;
	/**
	 * A value of -1 means unset, and toString leaves the size out in that case.
	 */
	public long wholeFileSizeBeforeUnpack = -1;

	public FileSegment(WholeFile file) {
		this.wholeFile = file;
	}

	@Override
	public String toString() {
		if (this.wholeFileSizeBeforeUnpack == -1) {
			return "Segment @ " + this.wholeFileSegmendStartIndex + " len=" + this.segmentLength;
		} else {
			return "Segment @ " + this.wholeFileSegmendStartIndex + " len=" + this.segmentLength + " wholefileSize=" + this.wholeFileSizeBeforeUnpack;
		}
	}

	@Override
	public int compareTo(FileSegment o) {
		return DataUtil.compare(this.wholeFileSegmendStartIndex, o.wholeFileSegmendStartIndex);
	}

	private static Cache<File, byte[]> fileCache = new Cache<>("FileCache", 1);

	private byte[] read(File f) throws IOException {
		byte[] data = fileCache.get(f);
		if (data == null) {
			data = FileUtil.readFile(f);
			fileCache.add(f, data);
		}
		return data;
	}

	/**
	 * This leaves the shared cache null, so it must come only after every call to read has
	 * finished.
	 */
	public static void clearCachedFile() {
		fileCache.clear();
		fileCache = null;
	}

	public void unpackParts(ByteArrayStruct bStruct) throws IOException {
		int segmentOffset = this.wholeFileSegmendStartIndex;
		// Parts are taken from last to first, and each is inserted at an offset that then grows by
		// its length. For example, with a start of 100 and parts [A len 10, B len 20], B is
		// inserted at 100 and A at 120, so A ends up right after B.
		for (int i = this.parts.size() - 1; i >= 0; i--) {
			FilePart part = this.parts.get(i);
			byte[] data = read(part.subFile.file);
			System.out.println("\t[FileSegment] Source is " + part.subFile.file.getName());
			part.unpackTo(this.wholeFile, bStruct, data, segmentOffset);
			segmentOffset += part.length;
		}
		System.gc();
	}

	static long totalReads = 0;

	public void dumpDebug() {
		System.out.println("\tFileSegment: @ " + this.wholeFileSegmendStartIndex + " len=" + this.segmentLength);
		for (FilePart part : this.parts) {
			part.dumpDebug();
		}
	}

	/**
	 * Layout: int start, int length, long size before unpack, int part count, then each part.
	 * readFrom reads the fields in exactly this order.
	 */
	public void writeTo(BufferedOutputStream bout, File baseDir) throws IOException {
		StreamUtils.writeInt(bout, this.wholeFileSegmendStartIndex);
		StreamUtils.writeInt(bout, this.segmentLength);
		StreamUtils.writeLong(bout, this.wholeFileSizeBeforeUnpack);
		StreamUtils.writeInt(bout, this.parts.size());
		for (FilePart part : this.parts) {
			part.writeTo(bout, baseDir);
		}
	}

	/**
	 * Parts are appended to the existing list, and each one is linked back to this segment before
	 * it reads its own fields.
	 */
	public void readFrom(BufferedInputStream bin, File baseDir) throws IOException {
		this.wholeFileSegmendStartIndex = StreamUtils.readInt(bin);
		this.segmentLength = StreamUtils.readInt(bin);
		this.wholeFileSizeBeforeUnpack = StreamUtils.readLong(bin);
		int count = StreamUtils.readInt(bin);
		for (int i = 0; i < count; i++) {
			FilePart part = new FilePart();
			part.segment = this;
			part.readFrom(bin, baseDir);
			this.parts.add(part);
		}
	}

	/**
	 * Ends are computed as long so that adding a start and a length cannot overflow int. Both
	 * bounds are inclusive.
	 */
	public boolean contains(FileSegment segment) {
		long start1 = this.wholeFileSegmendStartIndex;
		long start2 = segment.wholeFileSegmendStartIndex;
		long end1 = this.wholeFileSegmendStartIndex + this.segmentLength;
		long end2 = segment.wholeFileSegmendStartIndex + segment.segmentLength;
		return start1 <= start2 && end1 >= end2;
	}

}
