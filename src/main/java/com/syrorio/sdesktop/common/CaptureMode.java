package com.syrorio.sdesktop.common;

/**
 * How the screen is captured on Windows; the index is the number the technician sends.
 */
public enum CaptureMode
{
	DEFAULT(0), WINDOWS_BITBLT(1), WINDOWS_CAPTUREBLT(2), WINDOWS_D3D(3), WINDOWS_MAG(4);

	private final int index;

	CaptureMode(int index)
	{
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * DEFAULT for an index no mode has.
	 */
	public static CaptureMode fromIndex(int index)
	{
		for (CaptureMode mode : values())
			if (mode.index == index) return mode;
		return DEFAULT;
	}
}
