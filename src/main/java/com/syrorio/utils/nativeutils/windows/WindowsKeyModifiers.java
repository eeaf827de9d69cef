/*
 * Adapts Windows key input for the shared KeyModifierHandling logic. It rewrites one keycode,
 * turns a native modifier bitmask into Java modifiers, and reports a fixed native code for each
 * modifier key.
 */
package com.syrorio.utils.nativeutils.windows;

import com.syrorio.utils.nativeutils.JavaOnlyPlugin;
import com.syrorio.utils.nativeutils.KeyModifierHandling;
import com.syrorio.utils.nativeutils.NativePluginLoader;

public class WindowsKeyModifiers extends KeyModifierHandling implements JavaOnlyPlugin {

    public WindowsKeyModifiers() {
        NativePluginLoader.throwIfNotWindows();
    }

    @Override
    public int transformKeycode(int c, boolean isMapped) {
        // Only keycode 157 is rewritten, to 524; isMapped is ignored and every other code passes
        // through unchanged.
        if (c == 157)
            return 524;

        return c;
    }

    @Override
    public int mapToJavaModifiers(int iModifiers) {
        int modifiers = 0;

        // Shift
        boolean shift = (iModifiers & 1) == 1;
        if (shift) {
            modifiers = setShiftDown(modifiers);
        }

        // Ctrl
        boolean ctrl = (iModifiers & 2) == 2;

        // Alt
        boolean alt = (iModifiers & 4) == 4;

        // Alt + Ctrl = AltGr
        if (ctrl && alt) {
            // Ctrl and Alt together become AltGraph alone, so a mask of 6 yields only AltGraph,
            // while 3 yields Shift plus Control.
            modifiers = setAltGraphDown(modifiers);
        } else {
            if (ctrl) {
                modifiers = setControlDown(modifiers);
            }
            if (alt) {
                modifiers = setAltDown(modifiers);
            }
        }

        return modifiers;
    }

    @Override
    public int getNativeShift()    { return 16; }
    @Override
    public int getNativeControl()  { return 17; }
    @Override
    public int getNativeMeta()     { return -1; }
    @Override
    public int getNativeAlt()      { return 18; }
    @Override
    public int getNativeAltGr()    { return 165; }
    @Override
    public int getNativeWindows()  { return 91; }
}
