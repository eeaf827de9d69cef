/*
 * Walks the chunk-sized cells covering a source rectangle, left to right and then top to bottom,
 * after clipping the source to the grab area. The outer bounds are widened to chunk multiples,
 * with the right and bottom edges capped at the screen size. Each call returns one cell, and null
 * once the walk is finished.
 */
package com.syrorio.sdesktop.server.controller.grab;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.server.controller.ServerGrabSpec;

import java.awt.Dimension;
import java.awt.Rectangle;

public class ChunkIterator {
	public static class ChunkRectangle extends Rectangle {
		/**
		 * Null when the cell lies wholly inside the dirty source; otherwise holds the overlapping
		 * part.
		 */
		public Rectangle dirtySubRectangle;

		public ChunkRectangle(int x, int y, int w, int h) {
			super(x, y, w, h);
		}
	}

	private final int chunkSize;
	private final Rectangle dirtySource;
	boolean done = false;
	private int x = 0;
	private int y = 0;
	private int outerX;
	private int outerY;
	private int outerR;
	private int outerB;

	public ChunkIterator(Rectangle source, int chunkSize, Dimension screenSize, ServerGrabSpec spec) {
		this.chunkSize = chunkSize;

		if (source == null) {
			this.dirtySource = null;
			done = true;
			return;
		}
		if (spec != null) {
			source = source.intersection(spec.getGrabArea());
		}
		this.dirtySource = source;

		if (dirtySource.isEmpty()) {
			done = true;
			return;
		}

		if (CentralDebugging.DEBUG_SCR_D3D) {
			System.out.println("[ChunkIterator] source:" + GrabUtils.rectToString(source) + " chunkSize:" + chunkSize);
		}

		// With chunk 64 and source x=100 w=50, outerX becomes 64 and outerR becomes 150→192,
		// unless 150 is the screen width.
		outerX = source.x;
		if (outerX % chunkSize > 0) {
			outerX -= (outerX % chunkSize);
		}
		outerY = source.y;
		if (outerY % chunkSize > 0) {
			outerY -= (outerY % chunkSize);
		}
		outerR = source.x + source.width;
		if (outerR != screenSize.width) { // if we're on the border, and it's an odd size, adjusting r makes it functionally useless
			if (outerR % chunkSize > 0) {
				outerR = Math.min(screenSize.width, outerR + (chunkSize - (outerR % chunkSize)));
			}
		}
		outerB = source.y + source.height;
		if (outerB != screenSize.height) {
			if (outerB % chunkSize > 0) {
				outerB = Math.min(screenSize.height, outerB + (chunkSize - (outerB % chunkSize)));
			}
		}
		x = outerX;
		y = outerY;
	}

	public ChunkRectangle nextRectangle() {
		if (done) {
			return null;
		}
		// Past the right edge the walk wraps to the next chunk row.
		if (x >= outerR) {
			x = outerX;
			y += chunkSize;
		}
		if (y >= outerB) {
			done = true;
			return null;
		}
		// Cells at the right or bottom border are clipped, e.g. outerR 1000 at x=960 gives width
		// 40.
		ChunkRectangle rect = new ChunkRectangle(x, y, Math.min(chunkSize, outerR - x), Math.min(chunkSize, outerB - y));
		if (!dirtySource.contains(rect)) {
			rect.dirtySubRectangle = dirtySource.intersection(rect);
		}

		x += chunkSize;
		return rect;
	}
}
