/*
 * Provides FilteringUtil over NativeLogicalArray views tied to an instance number. chunksBegin
 * must be called first: it builds a full-screen array, a sub-array for the grab rectangle and a
 * reusable chunk view. getLogicalArrayForChunk moves that view, and
 * setLogicalArrayForPreviousChunk writes into whichever chunk was returned last, so the two calls
 * must alternate.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.filtering.FilteringUtil;
import com.syrorio.utils.logicalarray.NonNativeLogicalArray;
import com.syrorio.utils.nativeutils.NativeLogicalArray;

public class LocalFilteringUtil implements FilteringUtil<NativeLogicalArray> {

	private static final Object instances_LOCK = new Object();
	private static int instances = -1;

	/**
	 * Hands out instance numbers 0 to 999 in a cycle: the counter starts at -1, so the first call
	 * returns 0, and the call after 999 reaches 1000 and resets to 0.
	 */
	public static int WARNING_NEW_NATIVE_ARRAY() {
		synchronized (instances_LOCK) {
			instances++;
			if (instances >= 1000)
				instances = 0;
			return instances;
		}
	}

	public LocalFilteringUtil(final int instance) {
		MY_INSTANCE = instance;
	}

	final int MY_INSTANCE;

	static boolean tested = false;
	static boolean workingOK = false;
	static final Object tested_LOCK = new Object();

	@Override
	public boolean workingOK() {
		// tested and workingOK are static, so the first instance to run the native check fixes the
		// answer for every later instance.
		synchronized (tested_LOCK) {
			if (!tested) {
				workingOK = new NativeLogicalArray(MY_INSTANCE, 0, 0, 1, 1, 1).workingOk();
				tested = true;
			}
			return workingOK;
		}
	}

	@Override
	public void releaseMemory() {
		new NativeLogicalArray(MY_INSTANCE, 0, 0, 1, 1, 1).releaseMemory();
	}

	boolean new_image = false;
	NativeLogicalArray prevScreenArray, screenGrabArray, screenChunkArray;

	@Override
	public void chunksBegin(final int scr_w, final int scr_h, final int grab_x, final int grab_y, final int grab_w,
			final int grab_h) {
		final int scr_siz = scr_w * scr_h;
		prevScreenArray = new NativeLogicalArray(MY_INSTANCE, scr_w, scr_h, scr_siz, scr_w, 0);
		screenGrabArray = prevScreenArray.getSubArray(grab_x, grab_y, grab_w, grab_h);
		screenChunkArray = screenGrabArray.getSubArray(0, 0, 0, 0);
	}

	@Override
	public boolean mustSendAllChunks() {
		return new_image;
	}

	@Override
	public void chunksFinished() {
		new_image = false;
	}

	@Override
	public void clearScreen() {
		screenGrabArray.blank();
	}

	@Override
	public NativeLogicalArray getLogicalArrayForChunk(final int x, final int y, final int w, final int h) {
		// The previous chunk view is passed back for reuse instead of building a new array per
		// chunk.
		screenChunkArray = screenGrabArray.getSubArray(x, y, w, h, screenChunkArray);
		return screenChunkArray;
	}

	@Override
	public void setLogicalArrayForPreviousChunk(final NonNativeLogicalArray array) {
		// Copies row by row because each row's offset is computed separately for the source and
		// for the chunk view; each row copies the chunk's width.
		final int h = screenChunkArray.getHeight();
		for (int dy = 0; dy < h; dy++) {
			final int sourceOffset = array.getSourceOffset(0, dy);
			final int myOffset = screenChunkArray.getSourceOffset(0, dy);
			screenChunkArray.setScanLine(array.source, sourceOffset, myOffset, screenChunkArray.getWidth());
		}
	}

	/**
	 * Runs the check on instance 255; the answer is cached statically, so it also becomes what
	 * every later workingOK call returns.
	 */
	public static boolean speedTest() {
		return new LocalFilteringUtil(255).workingOK();
	}
}
