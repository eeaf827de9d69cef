package com.syrorio.utils.nativeutils;

import com.syrorio.utils.logicalarray.LogicalArray;

/**
 * A window onto an int array held by the native library ({@link NativeArrayImplementation}); the
 * array is numbered by instance, its rows are sourceWidth apart and the window starts at offset.
 */
public class NativeLogicalArray implements LogicalArray<NativeLogicalArray> {

	private final NativeArrayImplementation impl = NativeArrayImplementation.getInstance();
	private final int instance;
	private int logicalWidth, logicalHeight;
	private final int size, sourceWidth;
	private int offset;

	public NativeLogicalArray(int instance, int logicalWidth, int logicalHeight, int size, int sourceWidth, int offset) {
		this.instance = instance;
		this.logicalWidth = logicalWidth;
		this.logicalHeight = logicalHeight;
		this.size = size;
		this.sourceWidth = sourceWidth;
		this.offset = offset;
		if (impl != null && size > 1) {
			impl.nativeSetup();
			impl.nativeSetSize(sourceWidth, size / Math.max(1, sourceWidth));
		}
	}

	/** False when there is no native library to hold the array. */
	public boolean workingOk() {
		return impl != null;
	}

	private NativeArrayImplementation impl() {
		if (impl == null) throw new UnsupportedOperationException("No native array implementation");
		return impl;
	}

	public void releaseMemory() {
		impl().nativeRelease(instance);
	}

	public void blank() {
		impl().nativeBlank(instance);
	}

	public NativeLogicalArray getSubArray(int x, int y, int w, int h) {
		return new NativeLogicalArray(instance, w, h, size, sourceWidth, getSourceOffset(x, y));
	}

	public NativeLogicalArray getSubArray(int x, int y, int w, int h, NativeLogicalArray into) {
		if (into == null) return getSubArray(x, y, w, h);
		into.logicalWidth = w;
		into.logicalHeight = h;
		into.offset = getSourceOffset(x, y);
		return into;
	}

	public int getSourceOffset(int x, int y) {
		return offset + y * sourceWidth + x;
	}

	@Override
	public int getWidth() {
		return logicalWidth;
	}

	@Override
	public int getHeight() {
		return logicalHeight;
	}

	@Override
	public int getXY(int x, int y) {
		int[] one = new int[1];
		int at = getSourceOffset(x, y);
		impl().nativeGetScanline(at / sourceWidth, one, 0, at % sourceWidth, 1);
		return one[0];
	}

	/** Copies len ints from source[sourceOffset..] into the array at myOffset. */
	public void setScanLine(int[] source, int sourceOffset, int myOffset, int len) {
		impl().nativeSetScanline(myOffset / sourceWidth, source, sourceOffset, myOffset % sourceWidth, len);
	}
}
