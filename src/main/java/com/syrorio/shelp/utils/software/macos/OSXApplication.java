/*
 * Holds one macOS app or install-history record; unread fields stay 0.
 */
package com.syrorio.shelp.utils.software.macos;

import com.syrorio.shelp.utils.software.types.AbstractApplication;

public class OSXApplication extends AbstractApplication
{
	public byte is64bit;
	
	public byte obtainedFrom;
	
	public byte type;
	
	public long lastModified;
}
