/*
 * A pending Windows update with severity and reboot data.
 */
package com.syrorio.shelp.utils.software.windows;

import com.syrorio.shelp.utils.software.types.AbstractUpdate;

public class WindowsUpdate extends AbstractUpdate
{
	public String severity;
	
	private int rebootBehaviour;

	public String description;
	
	/**
	 * Any nonzero reboot value sets restartRequired; 0 clears it.
	 */
	public void setRebootBehaviour(int reboot)
	{
		rebootBehaviour = reboot;
		
		restartRequired = (reboot != 0);
	}
	
	@Override
	public String toString()
	{
		return super.toString() + " [" + severity + "]";
	}
}
