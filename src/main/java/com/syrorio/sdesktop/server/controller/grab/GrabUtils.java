/*
 * Formats a rectangle's position and size as text for the debug log lines.
 */
package com.syrorio.sdesktop.server.controller.grab;

import java.awt.Rectangle;

public class GrabUtils {
	public static String rectToString(Rectangle intersection) {
		return "[" + "x=" + intersection.x + ",y=" + intersection.y + ",width=" + intersection.width + ",height=" + intersection.height + "]";
	}
}
