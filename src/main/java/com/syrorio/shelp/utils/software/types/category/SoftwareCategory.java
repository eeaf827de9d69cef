/*
 * Keeps a flat list of entries of one type along with a running count. The count rises by one per
 * addApplication and returns to 0 on clear. Clearing also empties the child list.
 */
package com.syrorio.shelp.utils.software.types.category;

import com.syrorio.shelp.utils.software.types.Application;

import java.util.ArrayList;

public class SoftwareCategory<T extends Application>
{
	private ArrayList<SoftwareCategory<T>> childCategories   = new ArrayList<>();
	private ArrayList<T>                   applications      = new ArrayList<>();
	private int                            recursiveApplicationCount = 0;
	private Class<T>                       persistentClass;
	
	public SoftwareCategory(Class<T> persistentClass)
	{
		this.persistentClass = persistentClass;
	}
	
	public void addApplication(T app)
	{
		applications.add(app);
		
		recursiveApplicationCount++;
	}
	
	public void clear()
	{
		recursiveApplicationCount = 0;
		
		applications.clear();
		childCategories.clear();
	}
}
