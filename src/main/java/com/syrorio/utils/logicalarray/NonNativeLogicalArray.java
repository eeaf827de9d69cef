/*
 * Presents a rectangular window of a flat int array as a 2D grid, where cell (x, y) lives at
 * totalOffset + y*sourceWidth + x. Sub-arrays from getSubArray share the same backing array and
 * only recompute the offset. toStream writes the header fields and then the whole backing array,
 * run-length encoded. fromStream reads that layout back into the static bufferArray and reuses it
 * whenever it is long enough, so arrays it returned earlier can see their cells overwritten by a
 * later call.
 */
package com.syrorio.utils.logicalarray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.stream.StreamUtils;

public class NonNativeLogicalArray implements LogicalArray<NonNativeLogicalArray> {

	private int logicalWidth, logicalHeight;
	public int source[];
	private int sourceWidth; // not necessarily a multiple of the logical width
	/**
	 * Index in source of logical cell (0, 0).
	 */
	private int totalOffset;

	public void setSource(int[] source){
		this.source = source;
	}

	protected NonNativeLogicalArray() {}

	public NonNativeLogicalArray(int logicalWidth, int logicalHeight, int source[], int sourceWidth, int sourceX, int sourceY) {
		// Flattens the corner into one offset: with sourceWidth 10, (3, 2) gives 3 + 2*10 = 23.
		this(logicalWidth, logicalHeight, source, sourceWidth, sourceX + sourceY*sourceWidth);
	}

	public NonNativeLogicalArray(int logicalWidth, int logicalHeight, int source[], int sourceWidth, int totalOffset) {
		this.logicalWidth = logicalWidth;
		this.logicalHeight = logicalHeight;
		this.source = source;
		this.sourceWidth = sourceWidth;
		this.totalOffset = totalOffset;
	}

	/**
	 * sourceX and sourceY are in the parent's logical coordinates, so offsets stack: a parent at
	 * offset 23 with width 10 and a corner of (1, 1) gives 23 + 10 + 1 = 34.
	 */
	private NonNativeLogicalArray(int logicalWidth, int logicalHeight, NonNativeLogicalArray la, int sourceX, int sourceY) {
		this.logicalWidth = logicalWidth;
		this.logicalHeight = logicalHeight;
		this.source = la.source;
		this.sourceWidth = la.sourceWidth;
		this.totalOffset = la.getSourceOffset(sourceX, sourceY);
	}

	public NonNativeLogicalArray getSubArray(int sourceX, int sourceY, int logicalWidth, int logicalHeight) {
		return new NonNativeLogicalArray(logicalWidth, logicalHeight, this, sourceX, sourceY);
	}

	/**
	 * Overwrites every field of into and returns it, so one view object can be reused instead of
	 * allocating a new one.
	 */
	public NonNativeLogicalArray getSubArray(int sourceX, int sourceY, int logicalWidth, int logicalHeight, NonNativeLogicalArray into) {
		into.logicalWidth = logicalWidth;
		into.logicalHeight = logicalHeight;
		into.source = source;
		into.sourceWidth = sourceWidth;
		into.totalOffset = getSourceOffset(sourceX, sourceY);
		return into;
	}

	@Override
	public int getWidth() {
		return logicalWidth;
	}

	@Override
	public int getHeight() {
		return logicalHeight;
	}

	public int getYOffset(int y) {
		int off = totalOffset;
		off += y * sourceWidth;
		return off;
	}

	public int getSourceOffset(int logicalX, int logicalY) {
		return getYOffset(logicalY) + logicalX;
	}

	@Override
	public int getXY(int logicalX, int logicalY) {
		// Nothing checks the logical size: an x past the width reads later cells of the same
		// source row, and an index outside source throws ArrayIndexOutOfBoundsException.
		return source[getSourceOffset(logicalX, logicalY)];
	}

	/**
	 * Copies logicalWidth ints (this array's width) from row myY here into row logicalY of the
	 * target; the target's width is never consulted.
	 */
	public void arraycopyScanline(int myY, NonNativeLogicalArray logicalArray, int logicalY) {
		int myOffset = getSourceOffset(0, myY);
		int logicalOffset = logicalArray.getSourceOffset(0, logicalY);
		System.arraycopy(source, myOffset, logicalArray.source, logicalOffset, logicalWidth);
	}

	public void toStream(OutputStream out) throws IOException {
		StreamUtils.writeInt(out, this.logicalWidth);
		StreamUtils.writeInt(out, this.logicalHeight);
		StreamUtils.writeInt(out, this.sourceWidth);
		StreamUtils.writeInt(out, this.totalOffset);

		// The full backing length is written, not just the cells inside the window.
		StreamUtils.writeInt(out, source.length);

		// Run-length encoded: 1 marks a run (count, value), so literal 1s are written as 2
		if (source.length > 0) {
			// Example: {5,5,5,7,1} is written as 1,3,5 (a run of three 5s), then 7, then 2.
			int currentInt = source[0];
			if (currentInt == 1) currentInt=2;

			int currentCount = 1;
			for (int i = 1; i < source.length; i++) {
				int newInt = source[i];
				if (newInt == 1) newInt=2;
				if (newInt != currentInt) {
					// A lone value costs one int, while a run of two or more costs three.
					if (currentCount == 1) {
						StreamUtils.writeInt(out, currentInt);
					} else {
						StreamUtils.writeInt(out, 1);
						StreamUtils.writeInt(out, currentCount);
						StreamUtils.writeInt(out, currentInt);
					}
					currentCount = 1;
					currentInt = newInt;
				} else {
					currentCount++;
				}
			}
			// Flushes the last pending value or run, which the loop itself never writes.
			if (currentCount == 1) {
				StreamUtils.writeInt(out, currentInt);
			} else {
				StreamUtils.writeInt(out, 1);
				StreamUtils.writeInt(out, currentCount);
				StreamUtils.writeInt(out, currentInt);
			}
		}
	}

	static int bufferArray[] = null;
	public static NonNativeLogicalArray fromStream(InputStream in) throws IOException {
		int logicalWidth = StreamUtils.readInt(in);
		int logicalHeight = StreamUtils.readInt(in);
		int sourceWidth = StreamUtils.readInt(in);
		int totalOffset = StreamUtils.readInt(in);

		int length = StreamUtils.readInt(in);
		if (length < 0) {
			throw new IOException("Invalid array length: " + length);
		}
		if (bufferArray == null || bufferArray.length < length) {
			bufferArray = new int[length];
		}

		for (int i = 0; i < length; ) {
			int newInt = StreamUtils.readInt(in);
			if (newInt != 1) {
				bufferArray[i++] = newInt;
			} else {
				int count = StreamUtils.readInt(in);
				// Keeps every run inside length; a count of 0 still consumes its value int but
				// writes no cells.
				if (count < 0 || count > length - i) {
					throw new IOException("Invalid run length: " + count);
				}
				newInt = StreamUtils.readInt(in);
				for (int change = 0; change < count; change++) {
					bufferArray[i++] = newInt;
				}
			}
		}

		// The result's source is the shared buffer, which may be longer than length.
		return new NonNativeLogicalArray(logicalWidth, logicalHeight, bufferArray, sourceWidth, totalOffset);
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// Rows end with a newline and cells are comma-separated: a 2x2 view of 1,2,3,4 prints 1,2
		// and 3,4 on separate lines.
		for (int y=0;y<this.getHeight();y++){
			for (int x=0;x<this.getWidth();x++){
				sb.append(this.getXY(x, y));
				if (x<this.getWidth()-1) sb.append(',');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

}
