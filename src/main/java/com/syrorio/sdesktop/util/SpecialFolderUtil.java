package com.syrorio.sdesktop.util;

import java.io.File;
import java.util.ArrayList;

import utils.swing.components.path.elements.FTPVolume;

/**
 * The user's well-known folders (home, desktop, documents, downloads) offered as shortcuts beside
 * the drives in a file transfer; only folders that exist are listed.
 */
public class SpecialFolderUtil
{
	public static FTPVolume[] getSpecialFTPVolumes()
	{
		File home = new File(System.getProperty("user.home"));
		ArrayList<FTPVolume> result = new ArrayList<>();
		add(result, "Home", home);
		add(result, "Desktop", new File(home, "Desktop"));
		add(result, "Documents", new File(home, "Documents"));
		add(result, "Downloads", new File(home, "Downloads"));
		return result.toArray(new FTPVolume[0]);
	}

	private static void add(ArrayList<FTPVolume> result, String name, File folder)
	{
		if (folder.isDirectory()) result.add(new FTPVolume(name, folder.getAbsolutePath(), FTPVolume.VolumeType.shortcut));
	}
}
