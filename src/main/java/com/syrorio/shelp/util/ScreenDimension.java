/*
 * Builds a cached list of every screen with a physical and a logical rectangle, and converts
 * points between desktop coordinates and a space whose top-left corner is 0,0.
 * detectScreenDimensions reads bounds from AWT and doubles the physical rectangle on a macOS
 * Retina screen. On Windows Vista or later it replaces both rectangles with natively measured
 * ones, then shifts all screens so no coordinate is negative and stores that shift in each origin.
 * The result lives in static state guarded by LOCK and is reused for five seconds, so the getters,
 * unions and point conversions all read the same shared array. toMessage and fromMessage carry the
 * numeric fields across a Message in a fixed order.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;
import com.syrorio.utils.nativeutils.NativeUtils;
import com.syrorio.utils.nativeutils.nativecallback.NativeUtilsMonitor;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import valriza.message.Message;

import multirelease.swing.customlaf.LegacySwingUtils;

import utils.ostools.OS;
import utils.ostools.win32.OSWin;
import utils.string.StringUtil;

public class ScreenDimension {

	/**
	 * 1-based position of the screen in AWT device enumeration order, set in addBounds; equals
	 * does not compare it.
	 */
	private int screenNumber;
	/**
	 * Pixel rectangle as the hardware reports it; final and mutated in place, so getPhysicalBounds
	 * hands out a live view into the cached screen.
	 */
	private final Rectangle physicalBounds = new Rectangle();
	/**
	 * Shift removed during normalisation: the most negative physical x and y over all screens, or
	 * 0,0 when none was negative.
	 */
	private final Point origin = new Point();
	/**
	 * Rectangle in the scaled coordinates Java windows use; it is shifted by the logical minimums,
	 * which can differ from the physical ones.
	 */
	private final Rectangle logicalBounds = new Rectangle();
	private String idString;

	/**
	 * Detection gives every screen the same origin, so reading the primary at index 0 is enough;
	 * the shared Point field itself is returned.
	 */
	public static Point getOriginOffset() {
		ScreenDimension[] screenDimensions = detectScreenDimensions();

		if (screenDimensions == null || screenDimensions.length == 0) {
			return null;
		}

		return screenDimensions[0].origin;
	}

	/**
	 * Mutates and returns p, moving it from desktop coordinates into the normalised space;
	 * example: with a left screen at x=-1920 the origin is (-1920,0), so desktop point (0,0)
	 * becomes (1920,0), the primary's shifted corner. With no screens p is left unchanged.
	 */
	public static Point toAbsolute(Point p) {
		Point originOffset = getOriginOffset();

		if (originOffset != null) {
			p.x -= originOffset.x;
			p.y -= originOffset.y;
		}

		return p;
	}

	/**
	 * Inverse of toAbsolute, also in place: adds the origin back, so (1920,0) returns to (0,0) in
	 * that example.
	 */
	public static Point toOffset(Point p) {
		Point originOffset = getOriginOffset();

		if (originOffset != null) {
			p.x += originOffset.x;
			p.y += originOffset.y;
		}

		return p;
	}

	/**
	 * Checks only against the size of the physical union, taking 0,0 as its corner, not against
	 * each screen's rectangle.
	 */
	public static boolean isCoordValidinAbsoluteSpace(Point pnt) {
		Dimension physicalScreenSize = getPhysicalScreenSize();
		return pnt.x >= 0 && pnt.y >= 0 &&
			pnt.x < physicalScreenSize.width &&
			pnt.y < physicalScreenSize.height;
	}

	/**
	 * Physical over logical width in whole percent, truncated by integer division; e.g. 2880 over
	 * 1440 gives 200, 1920 over 1536 gives 125.
	 */
	public int getScalingPercentage() {
		return 100 * physicalBounds.width / logicalBounds.width;
	}

	/**
	 * Order-sensitive element-wise comparison through equals, so screenNumber and origin play no
	 * part; two null arrays count as equal, exactly one null does not.
	 */
	public static boolean areEqual(ScreenDimension[] previousDimension, ScreenDimension[] dimensions) {

		if (dimensions == null || previousDimension == null) {
			if (dimensions == null && previousDimension == null) {
				return true;
			}

			return false;
		}

		if (dimensions.length != previousDimension.length) {
			return false;
		}

		for (int i = 0; i < dimensions.length; i++) {
			if (!dimensions[i].equals(previousDimension[i])) {
				return false;
			}
		}

		return true;
	}

	public Rectangle getPhysicalBounds() {
		return physicalBounds;
	}

	public Rectangle getLogicalBounds() {
		return logicalBounds;
	}

	/**
	 * Used by fromMessage, which fills every field except idString.
	 */
	private ScreenDimension() {
	}

	public ScreenDimension(Rectangle bounds, int screenNumber, String idString) {
		this(bounds.x, bounds.y, bounds.width, bounds.height, screenNumber, idString);
	}

	/**
	 * Both rectangles start identical; detection later replaces or scales the physical one, and
	 * normalisation shifts both.
	 */
	public ScreenDimension(int x, int y, int width, int height, int screenNumber, String idString) {
		this.physicalBounds.x = x;
		this.physicalBounds.y = y;
		this.physicalBounds.width = width;
		this.physicalBounds.height = height;
		this.logicalBounds.x = x;
		this.logicalBounds.y = y;
		this.logicalBounds.width = width;
		this.logicalBounds.height = height;

		this.screenNumber = screenNumber;
		this.idString = idString;
	}

	@Override
	public String toString() {
		return "[" + screenNumber + " P("
			+ physicalBounds.x + ","
			+ physicalBounds.y + ","
			+ physicalBounds.width + ","
			+ physicalBounds.height + ") L("
			+ logicalBounds.x + ","
			+ logicalBounds.y + ","
			+ logicalBounds.width + ","
			+ logicalBounds.height + ") ID("
			+ (idString == null ? "" : idString) + ") "
			+ "SCALE(" + getScalingPercentage() + ")]";
	}

	/**
	 * Every caller gets this same array instance, so changing its elements changes the cached
	 * screens.
	 */
	private static ScreenDimension[] previousDimensions = null;
	private static long previousDimensionCheckTime = 0;
	/**
	 * Serialises cache checks and detection across threads.
	 */
	private static final Object LOCK = new Object();

	public static ScreenDimension[] detectScreenDimensions() {
		return detectScreenDimensions(true);
	}

	/**
	 * Detects all screens, cached for a few seconds. The primary screen is always listed first;
	 * the primaryFirst flag is not used.
	 */
	public static ScreenDimension[] detectScreenDimensions(boolean primaryFirst) {
		// The cache is reused only for under 5000 ms after the last detection; after that the
		// whole list is rebuilt from new objects.
		synchronized (LOCK) {
			if (previousDimensions != null
				&& System.currentTimeMillis() - previousDimensionCheckTime < 5000) {
				return previousDimensions;
			}

			if (CentralDebugging.SCREEN_DPI_TRANSLATION) {
				System.out.println("[ScreenDimension] Detecting screen dimensions");
			}

			GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			ArrayList<ScreenDimension> screenDimensions = new ArrayList<ScreenDimension>();

			// Minimums start at 0, so a layout with only non-negative coordinates produces no
			// shift.
			int minX = 0, minY = 0, minOriginalX = 0, minOriginalY = 0;

			GraphicsDevice primaryMonitor = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

			// first get normal values from Java
			for (GraphicsDevice device : devices) {
				// Collects every device; the primary is inserted at index 0 by addBounds.
				addBounds(primaryMonitor, device, screenDimensions);
			}

			// get native values from Windows
			if (OS.isWindows()) {
				if (OSWin.isWindowsVistaOrAbove()) {

					if (NativeWinUtils.getInstance() != null) {

						NativeUtilsMonitor[] allMonitors = ((NativeWinUtils) NativeUtils.getInstance()).getMonitorSizes();

						if (CentralDebugging.SCREEN_DPI_TRANSLATION) {
							for (int i = 0; i < screenDimensions.size(); i++) {
								System.out.println("++++++++++++++ ScreenDimension " + (i) + " ++++++++++++++");
								System.out.println(screenDimensions.get(i));
							}

							for (int i = 0; i < allMonitors.length; i++) {
								System.out.println("++++++++++++++ Natively Detected Monitor " + (i) + " ++++++++++++++");
								System.out.println("\tAdapter        : " + allMonitors[i].adapter);
								System.out.println("\tAdapter Name   : " + allMonitors[i].adapterName);
								System.out.println("\tMonitor Name   : " + allMonitors[i].monitorName);
								System.out.println("\tBounds         : " + allMonitors[i].bounds);
								System.out.println("\tLogical Bounds : " + allMonitors[i].logicalBounds);
								System.out.println("\tScale          : " + allMonitors[i].scale);
							}
						}

						// Each monitor's logical bounds must be computed before matching, because
						// the match compares them.
						for (NativeUtilsMonitor monitor : allMonitors) {
							monitor.calculateLogicalBounds();
						}

						for (ScreenDimension screenDimension : screenDimensions) {

							if (CentralDebugging.SCREEN_DPI_TRANSLATION) {
								System.out.println("[ScreenDimension] Looking for match of " + screenDimension);
							}

							updateScreenDimensionsWithNativeUtils(allMonitors, screenDimension);

							if (CentralDebugging.SCREEN_DPI_TRANSLATION) {
								System.out.println("[ScreenDimension] Updated to: " + screenDimension);
							}
						}
					}
				}
			}

			// Physical and logical minimums are tracked separately because scaled screens place
			// their logical corners differently.
			for (ScreenDimension dim : screenDimensions) {
				minX = Math.min(minX, dim.physicalBounds.x);
				minY = Math.min(minY, dim.physicalBounds.y);

				minOriginalX = Math.min(minOriginalX, dim.logicalBounds.x);
				minOriginalY = Math.min(minOriginalY, dim.logicalBounds.y);
			}

			if (minX != 0 || minY != 0) {
				// adjust minimums so we start at 0,0

				for (ScreenDimension dim : screenDimensions) {
					// Example: screens at physical x -2560 and 0 give minX -2560; they move to 0
					// and 2560 and each origin becomes (-2560,0).
					dim.physicalBounds.x -= minX;
					dim.physicalBounds.y -= minY;
					dim.logicalBounds.x -= minOriginalX;
					dim.logicalBounds.y -= minOriginalY;
					dim.origin.setLocation(minX, minY);
				}
			}

			previousDimensions = new ScreenDimension[screenDimensions.size()];
			screenDimensions.toArray(previousDimensions);

			previousDimensionCheckTime = System.currentTimeMillis();

			return previousDimensions;
		}
	}

	/**
	 * The first native monitor within 10 pixels on all four values, by logical or physical
	 * rectangle, wins and replaces both rectangles. With no match the physical rectangle is reset
	 * to the logical one, so the scale reads 100, and every native monitor is logged.
	 */
	private static void updateScreenDimensionsWithNativeUtils(NativeUtilsMonitor[] allMonitors, ScreenDimension screenDimension) {
		if (CentralDebugging.SCREEN_DPI_TRANSLATION) {
			System.out.println("[ScreenDimension] Searching for match for " + screenDimension);
		}

		for (NativeUtilsMonitor monitor : allMonitors) {
			if (boundsAreAlmostEqual(monitor.logicalBounds, screenDimension.logicalBounds)
				|| boundsAreAlmostEqual(monitor.bounds, screenDimension.physicalBounds)) {
				if (CentralDebugging.SCREEN_DPI_TRANSLATION) {
					System.out.println("[ScreenDimension] Found match - " + monitor);
				}
				screenDimension.setPhysicalBounds(monitor.bounds);
				screenDimension.getLogicalBounds().setBounds(monitor.logicalBounds);
				return;
			}
		}

		// we couldn't find anything; just set physical to logical

		screenDimension.setPhysicalBounds(screenDimension.logicalBounds);

		System.out.println("[Warning] Unable to find a monitor for " + screenDimension);
		System.out.println("[Warning] Logging all native monitors next:");

		for (NativeUtilsMonitor monitor : allMonitors) {
			System.out.println("\t" + monitor);
		}
	}

	/**
	 * It's possible this could create a false-positive in multi-monitor situations
	 */
	private static boolean boundsAreAlmostEqual(Rectangle bounds1, Rectangle bounds2) {

		// Inclusive: a difference of exactly 10 still matches, 11 does not.
		final int tolerance = 10;

		return Math.abs(bounds1.x - bounds2.x) <= tolerance
			&& Math.abs(bounds1.y - bounds2.y) <= tolerance
			&& Math.abs(bounds1.width - bounds2.width) <= tolerance
			&& Math.abs(bounds1.height - bounds2.height) <= tolerance;
	}

	private void setPhysicalBounds(Rectangle rectangle) {
		physicalBounds.setBounds(rectangle);
	}

	private static void addBounds(GraphicsDevice primaryMonitor, GraphicsDevice monitor, ArrayList<ScreenDimension> screenDimensions) {

		Rectangle bounds = monitor.getDefaultConfiguration().getBounds();

		// The number is the list size before insertion plus 1, so numbering follows device order
		// even though the primary moves to the front; devices A, B (primary), C give [B=2, A=1,
		// C=3].
		ScreenDimension dim = new ScreenDimension(bounds, screenDimensions.size() + 1, monitor.getIDstring());

		if (primaryMonitor.equals(monitor)) {
			screenDimensions.add(0, dim);
		} else {
			screenDimensions.add(dim);
		}

		if (OS.isMacOS()) {
			// handle retina displays here

			try {
				boolean isRetina = LegacySwingUtils.isRetina(monitor);

				// Only the physical rectangle is doubled, so getScalingPercentage then reports
				// 200.
				if (isRetina) {
					dim.physicalBounds.x *= 2;
					dim.physicalBounds.y *= 2;
					dim.physicalBounds.width *= 2;
					dim.physicalBounds.height *= 2;
					// leave logicalBounds untouched
				}

			} catch (HeadlessException ex) {
				// fall back to non-detected Retina support
			}
		}
	}


	/**
	 * Union of all physical rectangles, seeded from the first screen rather than from 0,0; with no
	 * screens the loop never runs and the result is 0,0,0,0.
	 */
	public static Rectangle getPhysicalScreenBounds() {

		ScreenDimension[] screenDimensions = detectScreenDimensions();

		int lx = 0;
		int rx = 0;
		int ly = 0;
		int ry = 0;

		for (int i = 0; i < screenDimensions.length; i++) {
			if (i == 0) {
				lx = screenDimensions[i].physicalBounds.x;
				ly = screenDimensions[i].physicalBounds.y;
				rx = screenDimensions[i].physicalBounds.x + screenDimensions[i].physicalBounds.width;
				ry = screenDimensions[i].physicalBounds.y + screenDimensions[i].physicalBounds.height;
			} else {
				lx = Math.min(lx, screenDimensions[i].physicalBounds.x);
				ly = Math.min(ly, screenDimensions[i].physicalBounds.y);
				rx = Math.max(rx, screenDimensions[i].physicalBounds.x + screenDimensions[i].physicalBounds.width);
				ry = Math.max(ry, screenDimensions[i].physicalBounds.y + screenDimensions[i].physicalBounds.height);
			}
		}

		return new Rectangle(lx, ly, rx - lx, ry - ly);
	}

	/**
	 * Same union as getPhysicalScreenBounds, taken over the logical rectangles.
	 */
	public static Rectangle getLogicalScreenBounds() {

		ScreenDimension[] screenDimensions = detectScreenDimensions();

		int lx = 0;
		int rx = 0;
		int ly = 0;
		int ry = 0;

		for (int i = 0; i < screenDimensions.length; i++) {
			if (i == 0) {
				lx = screenDimensions[i].logicalBounds.x;
				ly = screenDimensions[i].logicalBounds.y;
				rx = screenDimensions[i].logicalBounds.x + screenDimensions[i].logicalBounds.width;
				ry = screenDimensions[i].logicalBounds.y + screenDimensions[i].logicalBounds.height;
			} else {
				lx = Math.min(lx, screenDimensions[i].logicalBounds.x);
				ly = Math.min(ly, screenDimensions[i].logicalBounds.y);
				rx = Math.max(rx, screenDimensions[i].logicalBounds.x + screenDimensions[i].logicalBounds.width);
				ry = Math.max(ry, screenDimensions[i].logicalBounds.y + screenDimensions[i].logicalBounds.height);
			}
		}

		return new Rectangle(lx, ly, rx - lx, ry - ly);
	}

	/**
	 * This request gives real physical screen sizes
	 */
	public static Dimension getPhysicalScreenSize() {
		return getPhysicalScreenBounds().getSize();
	}

	/**
	 * This request gives logical screen sizes (which is what Java tends to work with)
	 */
	public static Dimension getLogicalScreenSize() {
		return getLogicalScreenBounds().getSize();
	}

	/**
	 * Returns the live cached rectangle; an index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Rectangle getPhysicalScreenBoundsFor(int index) {
		ScreenDimension[] dims = detectScreenDimensions();
		return dims[index].getPhysicalBounds();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ScreenDimension) {
			ScreenDimension other = (ScreenDimension) o;
			// Compares both rectangles and idString with a null-tolerant check; screenNumber and
			// origin are left out.
			return physicalBounds.equals(other.physicalBounds)
				&& logicalBounds.equals(other.logicalBounds)
				&& StringUtil.equalSafe(idString, other.idString);
		}
		return false;
	}

	/**
	 * Eleven ints in the exact order fromMessage reads them back; idString is not sent.
	 */
	public Message toMessage() {
		Message m = new Message();
		m.append(screenNumber);
		m.append(physicalBounds.x);
		m.append(physicalBounds.y);
		m.append(physicalBounds.width);
		m.append(physicalBounds.height);
		m.append(logicalBounds.x);
		m.append(logicalBounds.y);
		m.append(logicalBounds.width);
		m.append(logicalBounds.height);
		m.append(origin.x);
		m.append(origin.y);
		return m;
	}

	public static ScreenDimension fromMessage(Message m) {
		ScreenDimension result = new ScreenDimension();

		result.screenNumber = m.getNextInt();
		result.physicalBounds.x = m.getNextInt();
		result.physicalBounds.y = m.getNextInt();
		result.physicalBounds.width = m.getNextInt();
		result.physicalBounds.height = m.getNextInt();
		result.logicalBounds.x = m.getNextInt();
		result.logicalBounds.y = m.getNextInt();
		result.logicalBounds.width = m.getNextInt();
		result.logicalBounds.height = m.getNextInt();
		// Java evaluates arguments left to right, so x is read before y, matching toMessage.
		result.origin.setLocation(m.getNextInt(), m.getNextInt());

		return result;
	}
}
