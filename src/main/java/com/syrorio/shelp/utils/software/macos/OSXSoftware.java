/*
 * Gathers macOS software data by running system_profiler with XML output and parsing the result
 * into OSXApplication records. The applications report fills the inherited apps category, the
 * install-history report fills the separate history category, and pending updates come from
 * OSUpdateUtil. Both reports share one layout: a top-level array whose first dict holds an _items
 * array with one dict per entry. Each update method calls the base version first, and both report
 * methods clear their own category before refilling it.
 */
package com.syrorio.shelp.utils.software.macos;

import com.syrorio.shelp.utils.software.OSUpdateUtil;
import com.syrorio.shelp.utils.software.types.category.SoftwareCategory;
import com.syrorio.shelp.utils.software.types.software.AbstractSoftware;

import java.util.Date;

import utils.ostools.RunCommandGetOutput;
import utils.serialize.plist.plist.PListArray;
import utils.serialize.plist.plist.PListDict;
import utils.serialize.plist.plist.PListException;
import utils.serialize.plist.plist.PListObject;
import utils.serialize.plist.plist.PListParser;
import utils.string.StringUtil;

public class OSXSoftware extends AbstractSoftware<OSXApplication, OSXUpdate>
{
	/**
	 * Only updatePreviouslyInstalledApps clears and fills this category.
	 */
	private final SoftwareCategory<OSXApplication> history = new SoftwareCategory<>(OSXApplication.class);
	
	public OSXSoftware()
	{
		super(OSXApplication.class, OSXUpdate.class);
		
		// The install history is kept apart from the installed apps, so neither collection
		// clears the other.
		allCategories.add(history);
	}
	
	@Override
	public void updatePreviouslyInstalledApps()
	{
		super.updatePreviouslyInstalledApps();
		
		history.clear();
		
		// The report text is the first element of the array the command helper returns.
		String output = RunCommandGetOutput.runCommandGetOutput(new String[]{"system_profiler", "SPInstallHistoryDataType", "-xml"})[0];
		
		try
		{
			PListObject<?> readValue = PListParser.parse(output);
			
			// The root is cast to an array. A PListException from parsing or from the top-level
			// lookups abandons the whole report and keeps the entries added before it.
			PListArray array    = (PListArray) (readValue);
			PListDict  arrayDic = array.getPListDict(0);
			PListArray items    = arrayDic.getPListArray("_items");
			
			for (int i = 0; i < items.size(); i++)
			{
				OSXApplication entry  = new OSXApplication();
				PListDict      inner  = items.getPListDict(i);
				
				// A PListException here drops only the current entry, and the loop moves on to the
				// next.
				try
				{
					entry.applicationName = inner.getString("_name", null);
					
					Date last = inner.getDate("install_date", null);
					
					if (last != null)
					{
						entry.lastModified = last.getTime();
					}
					
					entry.appVersion = inner.getString("install_version", null);
					
					String string = inner.getString("package_source", null);
					
					if (string != null)
					{
						// These codes match toObtainedFrom: 1 for Apple-supplied packages and 3
						// for other sources, the same code identified_developer maps to. Any other
						// source leaves 0.
						if (string.equalsIgnoreCase("package_source_apple"))
						{
							entry.obtainedFrom = 1;
						}
						else if (string.equalsIgnoreCase("package_source_other"))
						{
							entry.obtainedFrom = 3;
						}
					}
					
					history.addApplication(entry);
				}
				catch (PListException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (PListException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void updateAvailableUpdates()
	{
		super.updateAvailableUpdates();
		
		OSXUpdate[] osxUpdates = OSUpdateUtil.getOSXUpdates();
		
		for (OSXUpdate up : osxUpdates)
		{
			updates.addApplication(up);
		}
	}
	
	@Override
	public void updateCurrentlyInstalledApps()
	{
		super.updateCurrentlyInstalledApps();
		
		String output = RunCommandGetOutput.runCommandGetOutput(new String[]{"system_profiler", "SPApplicationsDataType", "-xml"})[0];
		
		// The category is cleared only after the command has returned, so the previous list stays
		// in place while system_profiler runs.
		apps.clear();
		
		try
		{
			PListObject<?> readValue = PListParser.parse(output);
			
			PListArray array    = (PListArray) (readValue);
			PListDict  arrayDic = array.getPListDict(0);
			PListArray items    = arrayDic.getPListArray("_items");
			
			for (int i = 0; i < items.size(); i++)
			{
				OSXApplication entry  = new OSXApplication();
				PListDict      inner  = items.getPListDict(i);
				
				try
				{
					entry.applicationName = inner.getString("_name", null);
					entry.path = inner.getString("path", null);
					entry.appVersion = inner.getString("version", null);
					
					// is64bit becomes 1 when StringUtil.stringIsTrue accepts the value, 2 when it
					// does not, and stays 0 when the key is absent.
					String bit64 = inner.getString("has64BitIntelCode", null);
					
					if (bit64 != null)
					{
						if (StringUtil.stringIsTrue(bit64))
						{
							entry.is64bit = 1;
						}
						else
						{
							entry.is64bit = 2;
						}
					}
					
					Date last = inner.getDate("lastModified", null);
					
					if (last != null)
					{
						entry.lastModified = last.getTime();
					}
					
					String obtainedFrom = inner.getString("obtained_from", null);
					
					if (obtainedFrom != null)
					{
						entry.obtainedFrom = toObtainedFrom(obtainedFrom);
						
						if (entry.obtainedFrom == 1)
						{
							entry.vendor = "Apple";
						}
					}
					
					// runtime_environment takes precedence over arch_kind. When neither key is
					// present, type stays 0.
					if (inner.has("runtime_environment"))
					{
						entry.type = toKind(inner.getString("runtime_environment", null));
					}
					else if (inner.has("arch_kind"))
					{
						entry.type = toKind(inner.getString("arch_kind", null));
					}
					
					// Only apps with code 3 take their vendor from the first signed_by entry,
					// using the text after its first colon, trimmed. For example, "Developer ID
					// Application: Example Ltd" gives "Example Ltd". A signer without a colon
					// leaves vendor unset.
					if (entry.obtainedFrom == 3)
					{
						PListArray signed = inner.getPListArray("signed_by");
						
						if (signed != null)
						{
							String signer = signed.get(0).getString(null);
							
							if (signer != null)
							{
								int ind = signer.indexOf(':');
								
								if (ind != -1)
								{
									entry.vendor = signer.substring(ind + 1).trim();
								}
							}
						}
					}
					
					apps.addApplication(entry);
				}
				catch (PListException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (PListException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches are exact and case-sensitive. For example, "Apple" returns 0, not 1.
	 */
	private static byte toObtainedFrom(String string)
	{
		if (string.equals("identified_developer"))
		{
			return 3;
		}
		
		if (string.equals("apple"))
		{
			return 1;
		}
		
		if (string.equals("mac_app_store"))
		{
			return 2;
		}
		
		return 0;
	}
	
	/**
	 * A value beginning arch_x returns 2 and one beginning arch_arm returns 3. Any other text,
	 * such as a runtime name, returns 1.
	 */
	private static byte toKind(String string)
	{
		if (string.startsWith("arch_x"))
		{
			return 2;
		}
		
		if (string.startsWith("arch_arm"))
		{
			return 3;
		}
		
		return 1;
	}
}
