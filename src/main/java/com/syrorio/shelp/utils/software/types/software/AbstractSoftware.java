/*
 * Base for a platform collector. It owns the apps and updates categories and registers both in
 * allCategories, where subclasses add their own. The installed and history refresh methods stamp
 * collectionTime with the current epoch milliseconds. Subclasses call them before collecting, so
 * the stamp marks the start of the latest refresh. The base updateAvailableUpdates does nothing,
 * so refreshing updates leaves collectionTime unchanged.
 */
package com.syrorio.shelp.utils.software.types.software;

import com.syrorio.shelp.utils.software.types.AbstractApplication;
import com.syrorio.shelp.utils.software.types.AbstractUpdate;
import com.syrorio.shelp.utils.software.types.Application;
import com.syrorio.shelp.utils.software.types.category.SoftwareCategory;

import java.util.ArrayList;

public abstract class AbstractSoftware<T extends AbstractApplication, U extends AbstractUpdate> implements Software<T, U>
{
	protected final SoftwareCategory<T>                              apps;
	protected final SoftwareCategory<U>                              updates;
	protected final ArrayList<SoftwareCategory<? extends Application>> allCategories = new ArrayList<>();
	protected long                                                   collectionTime;
	
	public AbstractSoftware(Class<T> tClass, Class<U> uClass)
	{
		apps = new SoftwareCategory<T>(tClass);
		updates = new SoftwareCategory<U>(uClass);
		
		allCategories.add(apps);
		allCategories.add(updates);
	}
	
	@Override
	public void updateAvailableUpdates()
	{
	
	}
	
	@Override
	public void updateCurrentlyInstalledApps()
	{
		collectionTime = System.currentTimeMillis();
	}
	
	@Override
	public void updatePreviouslyInstalledApps()
	{
		collectionTime = System.currentTimeMillis();
	}
	
	/**
	 * Appends to updates without clearing, so duplicates are kept.
	 */
	public void addUpdate(U app)
	{
		updates.addApplication(app);
	}
}
