/*
 * Narrows each capture pass to the screen regions a native layer reports as changed, and falls
 * back to the superclass's full-area path when that is not possible. getDirtyRectangles takes the
 * capture lock and fetches rectangles, then filters them per processor through
 * DirtyRectangleHandler. It clips each rectangle to every screen it overlaps and to the grab area,
 * optionally widens it to chunk boundaries, and returns the collected list. endFiltering releases
 * the lock, so each getDirtyRectangles call must be followed by endFiltering. Subclasses supply
 * the lock, unlock and fetch hooks and set canUseDirtyRectangles.
 */
package com.syrorio.sdesktop.server.controller.grab;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.server.controller.EmptyChunkProcessor;
import com.syrorio.sdesktop.server.controller.ScreenChunkProcessor;
import com.syrorio.sdesktop.server.controller.ServerGrabSpec;
import com.syrorio.shelp.util.ScreenDimension;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;

abstract public class AbstractDirtyRectangleGrabber extends NativeUsingPlatformSpecificGrab {

	/**
	 * Rectangles collected while the processor is an EmptyChunkProcessor, replayed on the next
	 * real pass with an unchanged grab area; while it is non-empty, updateGrabArea skips the
	 * superclass.
	 */
	protected final ArrayList<Rectangle> spinUpDirtyRectangles = new ArrayList<>();
	/**
	 * While false, every getDirtyRectangles call takes the superclass path and endFiltering does
	 * not unlock; subclasses set it during initialisation.
	 */
	protected boolean canUseDirtyRectangles = false;

	@Override
	public boolean needsCaptureUnderperformanceNotifications() {
		return true;
	}

	@Override
	public boolean updateGrabArea(int grab_x, int grab_y, int grab_w, int grab_h) {
		// Pending spin-up rectangles must keep their coordinates valid, so the grab area is not
		// updated and success is reported.
		if (spinUpDirtyRectangles.size() > 0) {
			System.out.println("[ScreenChunkGrabber] Initial D3D capture.");
			return true;
		}
		return super.updateGrabArea(grab_x, grab_y, grab_w, grab_h);
	}

	protected abstract void lockCapture();

	protected abstract void unlockCapture();

	protected abstract Rectangle[] fetchDirtyRectangles();

	/**
	 * Null before the first fetch and after any fetch that yields null, which forces the next call
	 * to do one full grab.
	 */
	private Rectangle[] previousDirtyRectangles = null;

	/**
	 * Reused across calls: cleared at the start of each dirty pass and filled only by
	 * processDirtyRectangle.
	 */
	private final ArrayList<Rectangle> resultDirtyRectangles = new ArrayList<>();

	@Override
	protected Rectangle[] getDirtyRectangles(ServerGrabSpec spec, ScreenChunkProcessor proc, Dimension screen_size) {
		if (canUseDirtyRectangles) {
			resultDirtyRectangles.clear();

			Rectangle[] dirtyRectangles;
			CentralDebugging.timerStart("Capture Lock");
			try {
				// The lock is not released here; it stays held through the rest of this method,
				// including the fallback, until endFiltering runs.
				lockCapture();
			} finally {
				CentralDebugging.timerStop("Capture Lock");
			}
			CentralDebugging.timerStart("Capture dirty fetch");
			try {
				dirtyRectangles = fetchDirtyRectangles();
			} finally {
				CentralDebugging.timerStop("Capture dirty fetch");
			}

			// for multiple clients, track if they've missed any changes.
			if (!(proc instanceof EmptyChunkProcessor)) {
				// A processor id not seen before gets null back, which sends this call down the
				// full-grab path below.
				dirtyRectangles = DirtyRectangleHandler.getDirtyRectangles(proc.getProcessorID(), dirtyRectangles);
			}

			// fall back to a full grab to trigger a recalculate.
			if (dirtyRectangles == null || previousDirtyRectangles == null) {
				previousDirtyRectangles = dirtyRectangles;
				return super.getDirtyRectangles(spec, proc, screen_size);
			}

			previousDirtyRectangles = dirtyRectangles;

			// Spin-up passes add nothing to the result, so an empty array is returned while the
			// rectangles are kept for later.
			if (proc instanceof EmptyChunkProcessor) {
				System.out.println("[ScreenChunkGrabber] Populating spinUpDirtyRectangles");

				// initial case - we will accumulate dirty rectangles
				Collections.addAll(spinUpDirtyRectangles, dirtyRectangles);
			} else {
				Rectangle grabRectangle = spec.getGrabArea();

				// if the rectangle has changed size - force a fetch and avoid the dirty rectangles.
				boolean grabChanged = !grabRectangle.equals(previousGrabRectangle);
				previousGrabRectangle = grabRectangle;

				if (grabChanged) {
					processDirtyRectangle(grabRectangle, grabRectangle, spec, proc, screen_size);
				} else {
					// Spin-up rectangles are replayed before this pass's own rectangles, then
					// cleared so they are sent once.
					if (spinUpDirtyRectangles.size() > 0) {
						System.out.println("[ScreenChunkGrabber] Processing spinUpDirtyRectangles (" + spinUpDirtyRectangles.size() + ")");

						for (Rectangle rectangle : spinUpDirtyRectangles) {
							processDirtyRectangle(rectangle, grabRectangle, spec, proc, screen_size);
						}
						System.out.println("[ScreenChunkGrabber] Done processing spinUpDirtyRectangles");
						spinUpDirtyRectangles.clear();
					}

					if (dirtyRectangles.length > 0) {
						CentralDebugging.timerStart("Cumulative Dirty Rectangle Processing");
						try {
							for (Rectangle rectangle : dirtyRectangles) {
								processDirtyRectangle(rectangle, grabRectangle, spec, proc, screen_size);
							}
						} finally {
							CentralDebugging.timerStop("Cumulative Dirty Rectangle Processing");
						}
					}
				}
			}

			// Empty when no rectangle overlapped a screen and the grab area.
			return resultDirtyRectangles.toArray(new Rectangle[0]);
		}
		else {
			return super.getDirtyRectangles(spec, proc, screen_size);
		}
	}

	@Override
	protected void endFiltering() {
		if (canUseDirtyRectangles) {
			unlockCapture();
		}
	}

	private Rectangle previousGrabRectangle = null;

	/**
	 * Adds one rectangle to resultDirtyRectangles for each detected screen that the dirty
	 * rectangle and the grab area both overlap, so a rectangle spanning two screens yields two
	 * entries.
	 */
	private void processDirtyRectangle(Rectangle unalignedDirtyRectangle, Rectangle expectedGrabRectangle, ServerGrabSpec spec, ScreenChunkProcessor proc, Dimension screen_size) {
		int chunkSize = spec.getChunkSize();

		// it only includes items inside the requested grab area

		for (ScreenDimension screenDimension : ScreenDimension.detectScreenDimensions()) {
			Rectangle bounds = screenDimension.getPhysicalBounds();

			// clip to this screen's physical bounds
			Rectangle alignedDirtyRectangle = bounds.intersection(unalignedDirtyRectangle);
			// Screens the rectangle does not touch contribute nothing.
			if (alignedDirtyRectangle.isEmpty()) {
				continue;
			}

			alignedDirtyRectangle = alignedDirtyRectangle.intersection(expectedGrabRectangle);
			if (alignedDirtyRectangle.isEmpty()) {
				continue;
			}

			if (alignToChunkBoundary) {
				// Edges move outward to multiples of chunkSize: with chunk 64, x=70 y=10 w=100
				// h=20 gives left 64, top 0, right 170→192, bottom 30→64.
				int left = alignedDirtyRectangle.x;
				int top = alignedDirtyRectangle.y;
				int right = alignedDirtyRectangle.x + alignedDirtyRectangle.width;
				int bottom = alignedDirtyRectangle.y + alignedDirtyRectangle.height;

				// lock the grab rectangle to chunk size boundaries
				if (left % chunkSize != 0) {
					left -= (left % chunkSize);
				}
				if (top % chunkSize != 0) {
					top -= (top % chunkSize);
				}
				if (right % chunkSize != 0) {
					right += (chunkSize - (right % chunkSize));
				}
				if (bottom % chunkSize != 0) {
					bottom += (chunkSize - (bottom % chunkSize));
				}

				// check we haven't accidentally overextended the grab region in local-coordinate space.

				// must have expanded to a negative co-ordinate (ie: x -5 with a chunksize of 10)
				left = Math.max(left, 0);
				// Rounding down cannot leave left or top below zero, so these clamps only matter
				// for negative input coordinates.
				top = Math.max(top, 0);

				// Expanded too far (eg, we're at 1920 and c:10 [right was 1915, now 1925])
				right = Math.min(right, screen_size.width);
				// Right and bottom are capped at the screen size, so an edge cell can be narrower
				// than a chunk.
				bottom = Math.min(bottom, screen_size.height);
				alignedDirtyRectangle.setBounds(left, top, right - left, bottom - top);
			}

			if (CentralDebugging.DEBUG_SCR_D3D) {
				System.out.println("[ScreenChunkGrabber] Dirty Rect Processing relative:" + GrabUtils.rectToString(alignedDirtyRectangle) + " (grab is " + GrabUtils.rectToString(expectedGrabRectangle) + ")");
			}

			// Each rectangle is a fresh object from intersection, so the later setBounds does not
			// alter the caller's input.
			resultDirtyRectangles.add(alignedDirtyRectangle);
		}
	}
}
