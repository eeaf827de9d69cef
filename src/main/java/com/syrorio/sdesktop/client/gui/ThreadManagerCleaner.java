package com.syrorio.sdesktop.client.gui;

import java.util.ArrayList;

import utils.progtools.threads.ThreadManager;

/**
 * Keeps the app's thread pools and shuts them all down when the JVM exits.
 */
public class ThreadManagerCleaner
{
	private static final ArrayList<ThreadManager> managers = new ArrayList<>();

	static
	{
		Runtime.getRuntime().addShutdownHook(new Thread(ThreadManagerCleaner::cleanUp, "ThreadManagerCleaner"));
	}

	public static void registerThreadManager(ThreadManager manager)
	{
		synchronized (managers)
		{
			managers.add(manager);
		}
	}

	private static void cleanUp()
	{
		synchronized (managers)
		{
			for (ThreadManager manager : managers)
			{
				try
				{
					manager.shutdownNow();
				}
				catch (Throwable t)
				{
					System.out.println("[ThreadManagerCleaner] Unable to stop " + manager + ": " + t);
				}
			}
			managers.clear();
		}
	}
}
