/*
 * The three refresh operations a platform collector provides, for installed apps, install history
 * and pending updates.
 */
package com.syrorio.shelp.utils.software.types.software;

import com.syrorio.shelp.utils.software.types.AbstractApplication;
import com.syrorio.shelp.utils.software.types.AbstractUpdate;

public interface Software<T extends AbstractApplication, U extends AbstractUpdate>
{
	void updateCurrentlyInstalledApps();
	
	void updatePreviouslyInstalledApps();
	
	void updateAvailableUpdates();
}
