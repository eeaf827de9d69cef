package com.syrorio.utils.nativeutils.mouse;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Point;

import org.junit.jupiter.api.Test;

/** Needs a display (Xvfb): skipped when headless. */
class NativeMouseControlTest {

	@Test
	void movedPointerIsReadBack() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		assertTrue(NativeMouseControl.isAvailable());
		for (Point p : new Point[] { new Point(37, 81), new Point(200, 150) }) {
			NativeMouseControl.getInstance().setMouseCoords(p.x, p.y);
			Point read = null;
			for (int i = 0; i < 50 && !p.equals(read); i++) {
				Thread.sleep(20);
				read = NativeMouseObservation.getInstance().getPointer();
			}
			assertEquals(p, read);
		}
	}
}
