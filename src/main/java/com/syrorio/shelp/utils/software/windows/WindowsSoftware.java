/*
 * Collects Windows software data from several sources. Uninstall registry keys and a WMI hotfix
 * query feed updateCurrentlyInstalledApps, the Windows Update COM session's history feeds
 * updatePreviouslyInstalledApps, and OSUpdateUtil supplies pending updates. Registry entries and
 * history records both go into the inherited apps category, while hotfixes go into their own
 * category, registered in allCategories by the constructor. Each update method calls the base
 * version first.
 */
package com.syrorio.shelp.utils.software.windows;

import com.syrorio.shelp.utils.software.OSUpdateUtil;
import com.syrorio.shelp.utils.software.types.category.SoftwareCategory;
import com.syrorio.shelp.utils.software.types.software.AbstractSoftware;
import com.syrorio.utils.com.Dispatch;
import com.syrorio.utils.com.nativecallback.Variant;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valriza.winutils.WMIProvider;
import valriza.winutils.WMIRegistry;
import valriza.winutils.WmiOp;

public class WindowsSoftware extends AbstractSoftware<WindowsApplication, WindowsUpdate>
{
	private final SoftwareCategory<WindowsHotFix>                hotfixes    = new SoftwareCategory<>(WindowsHotFix.class);
	
	public                            WindowsSoftware()
	{
		super(WindowsApplication.class, WindowsUpdate.class);
		
		allCategories.add(hotfixes);
	}
	
	@Override
	public void updateAvailableUpdates()
	{
		super.updateAvailableUpdates();
		
		// Each returned update is appended to the updates category.
		WindowsUpdate[] windowsUpdates = OSUpdateUtil.getWindowsUpdates(false);
		
		for (WindowsUpdate up : windowsUpdates)
		{
			updates.addApplication(up);
		}
	}
	
	@Override
	public void updateCurrentlyInstalledApps()
	{
		super.updateCurrentlyInstalledApps();
		
		// The pattern needs three digit runs separated by single non-digits, and matches()
		// requires it to cover the whole string. "3/14/2021" therefore matches, but a value with a
		// trailing time part does not and leaves installedOn at 0.
		Pattern         genericDateFormat = Pattern.compile("(\\d+)\\D(\\d+)\\D(\\d+)");
		// InstallDate is read as yyyyMMdd, so "20230115" yields 15 January 2023; an
		// unparsable value is logged and leaves 0.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		
		// Both the native and the Wow6432Node uninstall trees under HKLM are scanned. A program
		// listed in both trees yields two entries.
		String[] keyParents        = {
				"Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
				"Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall", };
		
		for (String keyParent : keyParents)
		{
			WMIProvider wmi = WMIRegistry.getProvider();
			
			String[] children = wmi.regGetChildren("HKLM", keyParent);
			
			for (String child : children)
			{
				WindowsApplication app  = new WindowsApplication();
				String appName = WMIRegistry.getProvider().regGet("HKLM", keyParent + "\\" + child, "DisplayName");

				// Subkeys with no DisplayName, or with only whitespace, are skipped entirely.
				if (appName == null || appName.trim().length() == 0)
				{
					continue;
				}

				app.applicationName = appName;
				app.appVersion = wmi.regGet("HKLM", keyParent + "\\" + child, "DisplayVersion");
				app.path = wmi.regGet("HKLM", keyParent + "\\" + child, "InstallLocation");
				app.vendor = wmi.regGet("HKLM", keyParent + "\\" + child, "Publisher");
				
				String date = wmi.regGet("HKLM", keyParent + "\\" + child, "InstallDate");
				
				try
				{
					// Starting from 0 means a missing or empty InstallDate also leaves 0.
					app.installDate = 0;
					
					if (date != null && date.length() > 0)
					{
						app.installDate = sdf.parse(date).getTime();
					}
				}
				catch (Exception ex)
				{
					app.installDate = 0;
					
					ex.printStackTrace();
				}
				
				apps.addApplication(app);
			}
		}
		
		// The callback runs once per result row and builds one hotfix. That hotfix is added even
		// when InstalledOn is missing or unmatched.
		WmiOp.queryAndProcessWMI("SELECT HotFixID,InstalledOn,Description,Caption from Win32_QuickFixEngineering",
		                         prop ->
		   {
			   WindowsHotFix fix = new WindowsHotFix();
			   fix.hotFixID = prop.getProperty("HotFixID");
			   fix.description = prop.getProperty("Description");
			   fix.caption = prop.getProperty("Caption");
			   String installedOn = prop.getProperty("InstalledOn");

		       if (installedOn != null)
		       {
			       try
			       {
				       Matcher matcher = genericDateFormat.matcher(installedOn);

				       if (matcher.matches())
				       {
					       // For "3/14/2021" the groups are 3, 14 and 2021. Because 3 is not above
					       // 2000, the else branch sets year 2021, month index 2 and day 14.
					       int first  = Integer.parseInt(matcher.group(1));
					       int second = Integer.parseInt(matcher.group(2));
					       int third  = Integer.parseInt(matcher.group(3));

					       // year first, otherwise month first and year last
					       if (first > 2000)
					       {
						       // Calendar months are zero-based, hence the -1. Only year, month
						       // and day are set, so the hour, minute and second keep the values
						       // of the current moment.
						       Calendar instance = Calendar.getInstance();
						       instance.set(Calendar.YEAR, first);
						       instance.set(Calendar.MONTH, second - 1);
						       instance.set(Calendar.DAY_OF_MONTH, third);

						       fix.installedOn = instance.getTimeInMillis();
					       }
					       else
					       {
						       Calendar instance = Calendar.getInstance();

						       instance.set(Calendar.YEAR, third);
						       instance.set(Calendar.MONTH, first - 1);
						       instance.set(Calendar.DAY_OF_MONTH, second);

						       fix.installedOn = instance.getTimeInMillis();
					       }
				       }
			       }
			       catch (Throwable t)
			       {
				       // This also catches NumberFormatException from digit runs too long for an
				       // int. The hotfix is still added, with installedOn left at 0.
				       t.printStackTrace();
			       }
		       }

		       hotfixes.addApplication(fix);
		   });
	}
	
	@Override
	public void updatePreviouslyInstalledApps()
	{
		super.updatePreviouslyInstalledApps();
		
		// The finally block releases this session even if an invoke throws. A failure inside
		// cleanup is only printed.
		Dispatch dispatch = new Dispatch("Microsoft.Update.Session");
		
		try
		{
			Variant         v           = dispatch.invoke("CreateUpdateSearcher", 3);
			Dispatch        updSearcher = v.variantToDispatch();
			
			v = updSearcher.invoke("GetTotalHistoryCount", 3);
			
			int totalHistoryCount = v.getAsInteger();
			
			int currentIndex = 0;
			
			while (currentIndex < totalHistoryCount)
			{
				// History is fetched in pages of at most 1000. With 2500 entries the pages start
				// at 0, 1000 and 2000, with sizes 1000, 1000 and 500.
				int itemCount = Math.min(1000, totalHistoryCount - currentIndex);
				
				v = updSearcher.invoke("QueryHistory", 3, currentIndex, itemCount);
				
				currentIndex += itemCount;
				
				Dispatch QueryHistoryResult = v.variantToDispatch();
				
				// The inner loop follows the count the result reports, not itemCount.
				int returnedCount = QueryHistoryResult.get("Count").getAsInteger();
				
				for (int i = 0; i < returnedCount; i++)
				{
					Dispatch current = QueryHistoryResult.invoke("Item", 3, i).variantToDispatch();
					
					WindowsApplication entry = new WindowsApplication();
					
					entry.applicationName = current.get("Title").getAsString();
					entry.installDate = convertWindowsTimeToMilliseconds(current.get("Date").getAsDate());
					entry.description = current.get("Description").getAsString();
					entry.url = current.get("SupportUrl").getAsString();
					
					// ResultCode is narrowed to a byte; its values are listed on
					// WindowsApplication.statusCode.
					entry.statusCode = (byte) current.get("ResultCode").getAsInteger();
					
					current.get("ClientApplicationID").getAsString();
					
					apps.addApplication(entry);
				}
			}
		}
		finally
		{
			try
			{
				dispatch.cleanup();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Counts whole days from the COM date epoch (30 December 1899); the time of day is not carried over.
	 */
	private static long convertWindowsTimeToMilliseconds(long comTime)
	{
		Calendar cal = Calendar.getInstance();
		cal.set(1899, Calendar.DECEMBER, 30);
		// Adding DAY_OF_YEAR rolls over into months and years. A comTime of 2 moves the calendar
		// from 30 December 1899 to 1 January 1900.
		cal.add(Calendar.DAY_OF_YEAR, (int) comTime);
		return cal.getTimeInMillis();
	}
}
