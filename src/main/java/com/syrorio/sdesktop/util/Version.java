package com.syrorio.sdesktop.util;

import com.syrorio.BuildDateUtil;

/**
 * The version this agent tells the other side in a file transfer, so each end knows the protocol
 * build the other speaks.
 */
public class Version
{
	public static long getEncodedCurrentVersion()
	{
		return BuildDateUtil.getPatchMagicBuildDate();
	}
}
