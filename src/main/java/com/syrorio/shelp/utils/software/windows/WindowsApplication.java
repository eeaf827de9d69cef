package com.syrorio.shelp.utils.software.windows;

import com.syrorio.shelp.utils.software.types.AbstractApplication;

public class WindowsApplication extends AbstractApplication
{
	public long   installDate;
	
	public String url;
	
	/**
	 * Stays -1 until a ResultCode has been read.
	 */
	//0 – NotStarted, 1 – InProgress, 2 – Succeeded, 3 – SucceededWithErrors, 4 – Failed, 5 – Aborted
	public byte   statusCode = -1;
}
