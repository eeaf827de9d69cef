/*
 * Default Windows plugin settings: one library name pattern with two placeholders, an empty
 * variant for every architecture, and the text used when loading fails.
 */
package com.syrorio.utils.nativeutils.windows;

import com.syrorio.utils.nativeutils.NativePlugin;

public interface WinNativePlugin extends NativePlugin {
    default PluginLibrary[] getNeededLibNames() {
        return new PluginLibrary[]{new PluginLibrary("utils_wnative_%s%s.dll")};
    }
    default String getVariant(String arch) {
        return "";
    }
    default String getLoadingErrorMessage() {
        return "Could not load the necessary libraries, screen sharing and control functionalities will not work";
    }
}
