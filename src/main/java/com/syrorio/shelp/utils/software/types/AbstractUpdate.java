/*
 * Common fields of a pending update; toString renders e.g. "Update [true][false] Name (1.2)".
 */
package com.syrorio.shelp.utils.software.types;

public class AbstractUpdate implements Application
{
	public String name;
	
	public boolean restartRequired;
	
	public boolean isRecommended;
	
	public String updateVersion;
	
	public String id;
	
	@Override
	public String toString()
	{
		return "Update [" + isRecommended + "][" + restartRequired + "] " + name + " (" + updateVersion + ")";
	}
}
