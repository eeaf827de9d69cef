/*
 * A pending macOS update; toString appends the size, e.g. "... 2048B".
 */
package com.syrorio.shelp.utils.software.macos;

import com.syrorio.shelp.utils.software.types.AbstractUpdate;

public class OSXUpdate extends AbstractUpdate
{
	public long sizeBytes;
	
	@Override
	public String toString()
	{
		return super.toString() + " " + sizeBytes + "B";
	}
}
