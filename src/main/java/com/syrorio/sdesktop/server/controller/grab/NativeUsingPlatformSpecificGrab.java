/*
 * Sets up native screen capture: initialisation stores the screen util from getCurrentScreenUtil
 * and throws a RuntimeException if there is none or if the local filtering speed test fails.
 */
package com.syrorio.sdesktop.server.controller.grab;

import com.syrorio.sdesktop.server.controller.LocalFilteringUtil;
import com.syrorio.utils.nativeutils.NativePluginLoader;
import com.syrorio.utils.nativeutils.NativeScreenUtils;
import com.syrorio.utils.screenutil.ScreenUtil;

public class NativeUsingPlatformSpecificGrab extends PlatformSpecificGrab {

	@Override
	public void initialisePlugin(NativePluginLoader.InitialisationContext context) {
		// Subclasses rely on this field being set before their own setup runs.
		this.currentScreenUtil = getCurrentScreenUtil();
		if (currentScreenUtil == null) {
			throw new RuntimeException("A native screen capture library is required");
		}
		if (!LocalFilteringUtil.speedTest()) {
			throw new RuntimeException("Local filtering utility speed test failed");
		}

		System.out.println("[NativeUsingPlatformSpecificGrab] Using native screen capture");
	}

	@Override
	protected ScreenUtil getCurrentScreenUtil() {
		return NativeScreenUtils.getInstance();
	}
}
