/*
 * One row of the hotfix query; installedOn stays 0 when no date is parsed.
 */
package com.syrorio.shelp.utils.software.windows;

import com.syrorio.shelp.utils.software.types.Application;

public class WindowsHotFix implements Application
{
	public String hotFixID;
	
	public String description;
	
	public long installedOn;
	
	public String caption;
}
