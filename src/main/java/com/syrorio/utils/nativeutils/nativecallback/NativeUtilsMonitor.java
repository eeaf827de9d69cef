package com.syrorio.utils.nativeutils.nativecallback;

import java.awt.Rectangle;

/** One monitor as the native library reports it; scale is a factor (1.5 for 150%). */
public class NativeUtilsMonitor {
	public String adapter;
	public String adapterName;
	public String monitorName;
	public Rectangle bounds;
	public Rectangle logicalBounds;
	public double scale;

	public NativeUtilsMonitor(String adapter, String adapterName, String monitorName, Rectangle bounds, Rectangle logicalBounds, double scale) {
		this.adapter = adapter;
		this.adapterName = adapterName;
		this.monitorName = monitorName;
		this.bounds = bounds;
		this.logicalBounds = logicalBounds;
		this.scale = scale;
	}

	/** Logical bounds are the physical bounds divided by the scale. */
	public void calculateLogicalBounds() {
		double f = scale > 0 ? scale : 1;
		logicalBounds = new Rectangle((int) Math.round(bounds.x / f), (int) Math.round(bounds.y / f),
				(int) Math.round(bounds.width / f), (int) Math.round(bounds.height / f));
	}

	public String toString() {
		return monitorName + " (" + adapterName + ") " + bounds + " logical " + logicalBounds + " scale " + scale;
	}
}
