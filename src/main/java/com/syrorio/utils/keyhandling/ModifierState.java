/*
 * Tracks which modifier keys are held, one flag per key. It starts from a Java modifier mask or a
 * copy of another state. updateState then flips single flags as key events arrive, taking Java VK
 * codes or native codes that the shared KeyModifierHandling instance recognises. toString gives a
 * compact letter code.
 */
package com.syrorio.utils.keyhandling;

import com.syrorio.utils.nativeutils.KeyModifierBase;
import com.syrorio.utils.nativeutils.KeyModifierHandling;

import java.awt.event.KeyEvent;

public class ModifierState
{
    private static final KeyModifierHandling modifierHandling=KeyModifierHandling.getInstance();
    public boolean controlDown;
    public boolean altDown;
    public boolean shiftDown;
    public boolean altGrDown;
    public boolean windowsKeyDown;
    public boolean metaKeyDown; // this is different to windows key, its the 'mac' command key

    public ModifierState(int modifiers)
    {
        altDown= KeyModifierBase.isAltDown(modifiers);
        shiftDown= KeyModifierBase.isShiftDown(modifiers);
        controlDown= KeyModifierBase.isControlDown(modifiers);
        altGrDown= KeyModifierBase.isAltGraphDown(modifiers);
        // The mask has one meta test, so it sets both the Windows and command flags here, while
        // updateState tracks them separately.
        metaKeyDown=windowsKeyDown= KeyModifierBase.isMetaDown(modifiers);
    }

    public ModifierState(ModifierState other)
    {
        altDown=other.altDown;
        controlDown=other.controlDown;
        shiftDown=other.shiftDown;
        altGrDown=other.altGrDown;
        windowsKeyDown=other.windowsKeyDown;
        metaKeyDown=other.metaKeyDown; // mac command
    }

    public void updateState(int keyCode,boolean on,boolean isNative)
    {
        // Only the first matching branch runs, and keys that are not modifiers leave every flag
        // unchanged.
        if (!isNative)
        {
            if (keyCode==KeyEvent.VK_WINDOWS)
                windowsKeyDown=on;
            else if (keyCode==KeyEvent.VK_CONTROL)
                controlDown=on;
            else if (keyCode==KeyEvent.VK_SHIFT)
                shiftDown=on;
            else if (keyCode==KeyEvent.VK_META)
                metaKeyDown=on;
            else if (keyCode==KeyEvent.VK_ALT)
                altDown=on;
            else if (keyCode==KeyEvent.VK_ALT_GRAPH)
                altGrDown=on;
        }
        else
        {
            // The native tests run in turn, so a code matching several of them sets only the first
            // flag.
            if (modifierHandling.isNativeWindows(keyCode))
                windowsKeyDown=on;
            else if (modifierHandling.isNativeControl(keyCode))
                controlDown=on;
            else if (modifierHandling.isNativeShift(keyCode))
                shiftDown=on;
            else if (modifierHandling.isNativeMeta(keyCode))
                metaKeyDown=on;
            else if (modifierHandling.isNativeAlt(keyCode))
                altDown=on;
            else if (modifierHandling.isNativeAltGr(keyCode))
                altGrDown=on;
        }
    }

    @Override
    public String toString()
    {
        // Letters follow the fixed order c, g, a, s, m, w; e.g. Control+Shift gives "cs", a meta
        // mask gives "mw", and no modifier gives "-".
        StringBuilder builder= new StringBuilder();
        if (controlDown) builder.append("c");
        if (altGrDown) builder.append("g");
        if (altDown) builder.append("a");
        if (shiftDown) builder.append("s");
        if (metaKeyDown) builder.append("m");
        if (windowsKeyDown) builder.append("w");
        if (builder.length()==0) builder.append("-");
        return builder.toString();
    }
}
