/*
 * Maps a CaptureMode onto the native Windows capture mode number, and for the two BitBlt modes
 * onto the CaptureBLT grab flag. On non-Windows systems every call does nothing. forceLegacy pins
 * the mode to WINDOWS_CAPTUREBLT. While the flag is set, setCaptureMode only logs and returns, so
 * later requests are ignored until forceLegacy(false) restores DEFAULT.
 */
package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.sdesktop.common.CaptureMode;
import com.syrorio.utils.nativeutils.windows.NativeWinScreenUtils;

import utils.ostools.OS;

public class CaptureModeSetter {

    public static final CaptureModeSetter INSTANCE = new CaptureModeSetter();

    /**
     * When true, setCaptureMode makes no native calls.
     */
    private boolean forceLegacy = false;

    public void setCaptureMode(CaptureMode mode) {
        if (OS.isWindows()) {
            System.out.println("[AsyncServer] Setting capture mode: " + mode.getIndex() + " (forcelegacy:" + forceLegacy + ")");

            // Checked after the log line, so ignored requests still show up in the log.
            if (forceLegacy) return;

            // WINDOWS_BITBLT and WINDOWS_CAPTUREBLT both use native mode 3 and differ only in the
            // useCaptureBLTGrabs flag; any other mode leaves the native state as it was.
            if (mode == CaptureMode.DEFAULT) ((NativeWinScreenUtils) NativeWinScreenUtils.getInstance()).forceWindowsCaptureMode(0);
            else if (mode == CaptureMode.WINDOWS_BITBLT) {
                ((NativeWinScreenUtils) NativeWinScreenUtils.getInstance()).forceWindowsCaptureMode(3);
                ((NativeWinScreenUtils) NativeWinScreenUtils.getInstance()).useCaptureBLTGrabs(false);
            } else if (mode == CaptureMode.WINDOWS_CAPTUREBLT) {
                ((NativeWinScreenUtils) NativeWinScreenUtils.getInstance()).forceWindowsCaptureMode(3);
                ((NativeWinScreenUtils) NativeWinScreenUtils.getInstance()).useCaptureBLTGrabs(true);
            }
            else if (mode == CaptureMode.WINDOWS_D3D) ((NativeWinScreenUtils) NativeWinScreenUtils.getInstance()).forceWindowsCaptureMode(1);
            else if (mode == CaptureMode.WINDOWS_MAG) ((NativeWinScreenUtils) NativeWinScreenUtils.getInstance()).forceWindowsCaptureMode(2);
            else return;
        }
    }

    /**
     * Order matters here: when turning on, the mode is applied before the flag is set, because a
     * set flag makes setCaptureMode return early; when turning off, the flag is cleared first so
     * DEFAULT can be applied.
     */
    public void forceLegacy(boolean turningOn) {
        if (turningOn) {
            System.out.println("[AsyncServer] Legacy capture on");
            setCaptureMode(CaptureMode.WINDOWS_CAPTUREBLT);
            forceLegacy = true;
        } else {
            forceLegacy = false;
            setCaptureMode(CaptureMode.DEFAULT);
            System.out.println("[AsyncServer] Legacy capture off");
        }
    }
}
