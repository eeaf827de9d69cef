/*
 * Keeps, for each processor id, the rectangles that changed since that processor last asked, so
 * several clients each see every change. Each call returns that caller's pending rectangles plus
 * the new ones, then appends the new ones to every other id's list. An id seen for the first time
 * gets null.
 */
package com.syrorio.sdesktop.server.controller.grab;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

public class DirtyRectangleHandler {

	/**
	 * Indexed by processor id; slots for ids not yet seen can hold null.
	 */
	private static final Vector<ArrayList<Rectangle>> requestorToRectangleArray = new Vector<>();

	public static Rectangle[] getDirtyRectangles(int id, Rectangle[] newRectangles) {

		if (newRectangles == null) {
			return null;
		}

		synchronized (requestorToRectangleArray) {
			// one screen capture processor only... shortcut and save all that work
			if ((id == 0) && (requestorToRectangleArray.size() <= 1)) {
				return newRectangles;
			}

			boolean returnNull = false;

			// dirty rectangles to return
			Rectangle[] work = newRectangles;

			// A new id missed all earlier changes, so null is returned and the caller does a full
			// grab; setSize fills skipped slots with null.
			if (requestorToRectangleArray.size() <= id) {
				// new id - we've missed everything
				returnNull = true;
				requestorToRectangleArray.setSize(id + 1);
				requestorToRectangleArray.set(id, new ArrayList<>());
			} else {
				ArrayList<Rectangle> pending = requestorToRectangleArray.get(id);
				// Pending rectangles and new ones are returned together, then pending is emptied
				// for the next call.
				if (pending.size() > 0) {
					// hand back the running set since last iteration
					Collections.addAll(pending, newRectangles);
					work = pending.toArray(new Rectangle[0]);
					pending.clear();
				}
			}

			// Every other id gets the new rectangles; a null slot is replaced with a copy of them.
			for (int i = 0; i < requestorToRectangleArray.size(); i++) {
				if (i != id) {
					ArrayList<Rectangle> rects = requestorToRectangleArray.get(i);
					if (rects == null) {
						requestorToRectangleArray.set(i, new ArrayList<>(Arrays.asList(newRectangles)));
					} else {
						Collections.addAll(rects, newRectangles);
					}

				}
			}

			if (returnNull) {
				return null;
			}

			return work;
		}
	}
}
