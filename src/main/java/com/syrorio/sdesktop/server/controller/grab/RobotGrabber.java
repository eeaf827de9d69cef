/*
 * Grabber whose own util is whatever the public mscreens field holds when a grab asks for it.
 */
package com.syrorio.sdesktop.server.controller.grab;

import com.syrorio.sdesktop.server.controller.RobotScreenUtil;
import com.syrorio.utils.screenutil.ScreenUtil;

public class RobotGrabber extends PlatformSpecificGrab {
	public RobotScreenUtil mscreens;

	protected ScreenUtil getCurrentScreenUtil() {
		return this.mscreens;
	}
}
