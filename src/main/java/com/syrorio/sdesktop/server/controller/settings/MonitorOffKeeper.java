/*
 * Starts and stops the native Windows monitor-off thread as the enable and disable hooks of a
 * FixedTimeSettingsRunner. Both hooks cast the native plugin to NativeWinUtils, so on any other
 * plugin they throw ClassCastException.
 */
package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.shelp.util.FixedTimeSettingsRunner;
import com.syrorio.utils.nativeutils.NativeUtils;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;

public class MonitorOffKeeper extends FixedTimeSettingsRunner {

	public static final MonitorOffKeeper INSTANCE = new MonitorOffKeeper();
	
	public MonitorOffKeeper() {
		super("MonitorOffKeeper");
	}

	@Override
	protected void enableSetting() {
		((NativeWinUtils) NativeUtils.getInstance()).startMonitorOffThread();
	}

	@Override
	protected void disableSetting() {
		((NativeWinUtils) NativeUtils.getInstance()).stopMonitorOffThread();
	}
}
