/*
 * Windows 8 and later grabber built on the util set up by the superclass initialisation. When D3D
 * dependencies load, locking and dirty rectangles come from that util; otherwise the lock hooks do
 * nothing, dirty rectangles are off and fetchDirtyRectangles returns null.
 */
package com.syrorio.sdesktop.server.controller.grab;

import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.utils.nativeutils.NativePluginLoader;
import com.syrorio.utils.nativeutils.NativeScreenUtils;
import com.syrorio.utils.nativeutils.windows.NativeWinScreenUtils;
import com.syrorio.utils.screenutil.ScreenUtil;

import java.awt.Rectangle;

import utils.ostools.win32.OSWin;

public class Win8AboveSCGrabber extends AbstractDirtyRectangleGrabber {

	private boolean d3dSupported;
	private NativeWinScreenUtils wngrab;
	private boolean currentStateAmDoingMMoveGrabs = false;


	/**
	 * Throws on Windows versions below 8.
	 */
	public Win8AboveSCGrabber() {
		if (!OSWin.isWindows8OrAbove())
			throw new RuntimeException("This needs Windows 8 and above to work");
	}

	@Override
	public void initialisePlugin(NativePluginLoader.InitialisationContext context) {
		super.initialisePlugin(context);

		// Assumes super.initialisePlugin left a NativeWinScreenUtils in currentScreenUtil; any
		// other type makes this cast throw.
		this.wngrab = (NativeWinScreenUtils) this.currentScreenUtil;

		this.d3dSupported = this.wngrab.loadD3DDepdencies();
		this.canUseDirtyRectangles = this.d3dSupported;
		

        if (d3dSupported)
           System.out.println("[Win8AboveSCGrabber] D3D capture is supported");
        else
           System.out.println("[Win8AboveSCGrabber] D3D capture is not supported");
	}

	protected void unlockCapture() {
		if (this.d3dSupported)
			this.wngrab.unlockD3DCapture();
	}

	protected Rectangle[] fetchDirtyRectangles() {

		if (this.d3dSupported)
			return this.wngrab.fetchDirtyRectangles();
		
		return null;
	}

	protected void lockCapture() {
		if (this.d3dSupported)
			this.wngrab.lockD3DCapture();
	}
	
	/**
	 * The flag starts false and nothing in this class sets it, so NativeScreenUtils.getInstance()
	 * is returned.
	 */
	protected ScreenUtil getCurrentScreenUtil() {
		return this.currentStateAmDoingMMoveGrabs ? MouseMover.getStaticMouseMover() : NativeScreenUtils.getInstance();
	}
}
