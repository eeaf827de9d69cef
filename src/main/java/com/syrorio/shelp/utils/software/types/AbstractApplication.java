/*
 * Common string fields of a program entry; each may be null.
 */
package com.syrorio.shelp.utils.software.types;

public class AbstractApplication implements Application
{
	public String path;
	
	public String appVersion;
	
	public String applicationName;
	
	public String vendor;
	
	public String description;
}
