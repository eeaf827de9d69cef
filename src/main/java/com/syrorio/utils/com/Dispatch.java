package com.syrorio.utils.com;

import com.syrorio.utils.com.nativecallback.Variant;
import com.syrorio.utils.nativeutils.NativeUtils;

/**
 * A Windows COM object reached through IDispatch, by the native library of {@link NativeUtils}.
 * Flags of invoke are the DISPATCH_* values (1 method, 2 property get, 3 either).
 */
public class Dispatch {
	/** The native IDispatch pointer; 0 once cleaned up. */
	private long handle;

	public Dispatch(String progId) {
		if (NativeUtils.getInstance() == null) throw new UnsupportedOperationException("COM needs the Windows native library");
		handle = nativeCreate(progId);
		if (handle == 0) throw new IllegalStateException("Unable to create COM object " + progId);
	}

	/** Wraps a pointer the native side hands back inside a {@link Variant}. */
	public Dispatch(long handle) {
		this.handle = handle;
	}

	public Variant invoke(String name, int flags, Object... args) {
		if (handle == 0) throw new IllegalStateException("COM object released");
		return nativeInvoke(handle, name, flags, args);
	}

	public Variant get(String property) {
		return invoke(property, 2);
	}

	public void cleanup() {
		if (handle != 0) nativeRelease(handle);
		handle = 0;
	}

	private static native long nativeCreate(String progId);
	private static native Variant nativeInvoke(long handle, String name, int flags, Object[] args);
	private static native void nativeRelease(long handle);
}
