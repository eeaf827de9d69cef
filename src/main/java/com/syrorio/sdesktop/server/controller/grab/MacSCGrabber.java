/*
 * macOS grabber that passes the lock, fetch and unlock hooks to the native Mac screen utilities.
 * The constructor throws on any other system, and dirty rectangles are used only on macOS 14 or
 * later.
 */
package com.syrorio.sdesktop.server.controller.grab;

import com.syrorio.utils.nativeutils.NativePluginLoader;
import com.syrorio.utils.nativeutils.macos.NativeMacScreenUtils;

import java.awt.Rectangle;

import utils.ostools.osx.OSMac;

public class MacSCGrabber extends AbstractDirtyRectangleGrabber {

	private NativeMacScreenUtils macGrabber;

	public MacSCGrabber() {
		if (!OSMac.isMacOS()) {
			throw new RuntimeException("This needs macOS to work");
		}
	}

	@Override
	public void initialisePlugin(NativePluginLoader.InitialisationContext context) {
		super.initialisePlugin(context);
		// The cast depends on the superclass having set currentScreenUtil to a
		// NativeMacScreenUtils; anything else throws ClassCastException here.
		macGrabber = (NativeMacScreenUtils) currentScreenUtil;

		// Below version 14 the hooks do nothing and the superclass full-grab path is used.
		this.canUseDirtyRectangles = OSMac.isMacOSVersionOrLater(14, 0);

		if (this.canUseDirtyRectangles) {
			System.out.println("[MacSCGrabber] SK capture is supported");
		} else {
			System.out.println("[MacSCGrabber] SK capture is not supported");
		}
	}

	@Override
	protected void unlockCapture() {
		if (canUseDirtyRectangles) {
			macGrabber.unlockCapture();
		}
	}

	@Override
	protected Rectangle[] fetchDirtyRectangles() {
		// Returning null sends getDirtyRectangles down its full-grab path.
		if (canUseDirtyRectangles) {
			return macGrabber.fetchDirtyRectangles();
		}
		return null; // shouldn't be getting called
	}

	@Override
	protected void lockCapture() {
		if (canUseDirtyRectangles) {
			macGrabber.lockCapture();
		}
	}
}
