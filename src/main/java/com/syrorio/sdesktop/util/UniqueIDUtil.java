package com.syrorio.sdesktop.util;

import java.util.UUID;
import java.util.prefs.Preferences;

/**
 * A random id for this machine and user, made once and kept in the user's preferences.
 */
public class UniqueIDUtil
{
	private static final String KEY = "machine_unique_id";
	private static String id;

	public static synchronized String generateOrLoadUniqueID()
	{
		if (id != null) return id;
		Preferences prefs = Preferences.userNodeForPackage(UniqueIDUtil.class);
		id = prefs.get(KEY, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.put(KEY, id);
			try
			{
				prefs.flush();
			}
			catch (Exception x)
			{
				System.out.println("[UniqueIDUtil] Unable to store the machine id: " + x);
			}
		}
		return id;
	}
}
