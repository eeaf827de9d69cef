/*
 * Declares JNI routines for a row-based int buffer and obtains the platform instance by passing
 * the Windows, Mac and Linux constructors to NativePluginLoader.
 */
package com.syrorio.utils.nativeutils;

import com.syrorio.utils.nativeutils.linux.NativeLinArrayImplementation;
import com.syrorio.utils.nativeutils.macos.NativeMacArrayImplementation;
import com.syrorio.utils.nativeutils.windows.NativeWinArrayImplementation;

import java.util.function.Supplier;

public abstract class NativeArrayImplementation implements NativePlugin {

    public static NativeArrayImplementation getInstance(){
        return NativePluginLoader.getInstance(NativeArrayImplementation.class,
                new Supplier[]{NativeWinArrayImplementation::new, NativeMacArrayImplementation::new,
                NativeLinArrayImplementation::new});
    }

    /**
     * Manual check: calls nativeSetup on the Mac implementation between two printed markers, so a
     * failure shows up between HERE and DONE.
     */
    public static void main(String argz[]){
        System.out.println("HERE:");
        NativeMacArrayImplementation.getInstance().nativeSetup();
        System.out.println("DONE");
    }

    /**
     * Each native method needs its platform library loaded first; otherwise the JVM throws
     * UnsatisfiedLinkError at the call.
     */
    public native void nativeSetSize(int w, int h);

    public native void nativeBlank(int instance);

    public native void nativeRelease(int instance);

    public native void nativeSetup();

    public native void nativeGetScanline(int scanline, int dest[],
                                         int offset, int x, int w);

    public native void nativeSetScanline(int scanline, int source[],
                                         int offset, int x, int w);

}
