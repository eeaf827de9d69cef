/*
 * Blocks or unblocks local keyboard and mouse input as the enable and disable hooks of a
 * FixedTimeSettingsRunner. Both hooks go through setBlockControl, which acts only when the native
 * plugin is the Windows implementation. In any other case it logs a message and changes nothing.
 */
package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.shelp.util.FixedTimeSettingsRunner;
import com.syrorio.utils.nativeutils.NativePlugin;
import com.syrorio.utils.nativeutils.NativeUtils;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;

public class ControlBlocker extends FixedTimeSettingsRunner {

    public static final ControlBlocker INSTANCE = new ControlBlocker();

    public ControlBlocker() {
        super("ControlBlocker");
    }

    @Override
    protected void enableSetting() {
        setBlockControl(true);
    }

    @Override
    protected void disableSetting() {
        setBlockControl(false);
    }

    /**
     * The keyboard hook and the mouse hook are always switched together to the same state; a null
     * plugin also fails the instanceof check and takes the else branch.
     */
    public void setBlockControl(boolean state) {
        NativePlugin nativePlugin = NativeUtils.getInstance();
        if (nativePlugin instanceof NativeWinUtils) {
            NativeWinUtils winUtils = (NativeWinUtils) nativePlugin;
            System.out.println("[ControlBlocker] Setting block keyboard control to " + state);
            winUtils.setBlockInputHookEnabled(state);
            System.out.println("[ControlBlocker] Setting block mouse control to " + state);
            winUtils.setMouseHookEnabled(state);
            System.out.println("[ControlBlocker] Input blocking enabled.");
        } else {
            System.out.println("[ControlBlocker] NativeUtils have not been initialised. Cannot block control.");
        }
    }
}
