/*
 * Removes and later restores the desktop wallpaper on Windows, macOS and Linux, as a settings
 * runner with one shared instance. enableSetting takes the wallpaper away after saving the current
 * one, and disableSetting puts the saved one back; both pick a platform branch by OS and log
 * failures instead of throwing them. Windows keeps the saved path in the registry next to the live
 * value, macOS keeps it in a per-user binary file under the shared folder, and Linux keeps it in a
 * text file in the working directory, captured only under Gnome. A saved copy is written only when
 * none is pending and is cleared once restored, so repeated removals keep the first original.
 */
package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.RemoteClientManagement;
import com.syrorio.shelp.util.FixedTimeSettingsRunner;
import com.syrorio.shelp.util.WReg;
import com.syrorio.shelp.util.WSessionInfo;
import com.syrorio.utils.nativeutils.NativePlugin;
import com.syrorio.utils.nativeutils.NativeUtils;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import valriza.progtools.ProcessPrinter;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.ostools.OS;
import utils.stream.StreamUtils;

/**
 * Disables background wallpaper
 */
public class WallpaperDisabler extends FixedTimeSettingsRunner
{
	/**
	 * The constructor is private, so this is the only instance and all callers share it.
	 */
	public static final WallpaperDisabler INSTANCE = new WallpaperDisabler();

	private WallpaperDisabler()
	{
		super("WallpaperDisabler");
	}//end constructor


	private static String[] getOSXDisplayWallpapers() throws IOException, InterruptedException
	{
		// Asks System Events for the picture of every desktop, in desktop order, as a single
		// comma-separated line.
		Process exec = Runtime.getRuntime().exec(new String[]{"osascript",	"-e",
			"tell application \"System Events\" to get picture of every desktop"										});
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// ProcessPrinter is given bout for both output and error, so the script's output and any
		// error text end up in one buffer.
		new ProcessPrinter(exec, bout, bout);
		int returnCode = exec.waitFor();
		// A non-zero exit yields null, which setOSXDisplayWallpapers treats as nothing to restore
		// and disableMacOS treats as nothing to record.
		if (returnCode != 0) { return null; }
		String result = bout.toString();
		// Each entry may carry a "file " prefix; for example the output "file A, file B" becomes
		// ["A", "B"]. A path that itself contains a comma would be split into two entries.
		String[] desktopStrings = result.split(",");
		ArrayList<String> wallpapers = new ArrayList<>();
		for (String desktopString : desktopStrings)
		{
			desktopString = desktopString.trim();
			if (desktopString.startsWith("file "))
			{
				desktopString = desktopString.substring("file ".length());
			}
			wallpapers.add(desktopString);
		}
		System.out.println("[WallpaperDisabler] Picked up " + wallpapers.size() + " wallpapers.");
		return wallpapers.toArray(new String[]{});
	}


	private static void setOSXDisplayWallpapers(String[] wallpapers) throws IOException
	{
		// Null comes from a failed capture; an empty array runs osascript with no scripts.
		if (wallpapers == null) { return; }
		System.out.println("[WallpaperDisabler] Setting OSX display wallpapers (" + wallpapers.length + ")");
		ArrayList<String> command = new ArrayList<>();
		command.add("osascript");
		// One -e script per saved entry, numbered from 1, so wallpapers[0] goes to desktop 1; the
		// order must match the order getOSXDisplayWallpapers read them in.
		for (int i = 0; i < wallpapers.length; ++i)
		{
			command.add("-e");
			command.add("tell application \"System Events\" to set picture of desktop " +
				(i + 1) + " to \"" + escapeAppleScriptString(wallpapers[i]) + "\"");
		}
		String[] commandString = new String[command.size()];
		command.toArray(commandString);
		Process exec = Runtime.getRuntime().exec(commandString);
		// The process is not waited on, so the exit status of these scripts is never checked.
		new ProcessPrinter(exec, System.out, System.out);
	}


	// escapes a value for use inside a double-quoted AppleScript string literal
	private static String escapeAppleScriptString(String value)
	{
		if (value == null) { return null; }
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again; for example a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}


	private static boolean isGnome() throws IOException, InterruptedException
	{
		// pidof exits with 0 only when a process of that name is running, so the exit code answers
		// whether that desktop's session manager is present.
		Process exec = Runtime.getRuntime().exec(new String[]{"pidof", "gnome-session"});
		new ProcessPrinter(exec, System.out, System.err);
		return exec.waitFor() == 0;
	}//end isGnome


	private static boolean isKDE() throws IOException, InterruptedException
	{
		Process exec = Runtime.getRuntime().exec(new String[]{"pidof", "ksmserver"});
		new ProcessPrinter(exec, System.out, System.err);
		return exec.waitFor() == 0;
	}//end isKDE


	private static boolean isXFCE() throws IOException, InterruptedException
	{
		Process exec = Runtime.getRuntime().exec(new String[]{"pidof", "xfce-mcs-manage"});
		new ProcessPrinter(exec, System.out, System.err);
		return exec.waitFor() == 0;
	}//end isXFCE

	/**
	 * Restores the wallpaper: this calls the enable* branches, which put back what enableSetting
	 * saved. Any exception is only logged, so a failed restore leaves the saved copy for a later
	 * try.
	 */
	@Override
	protected void disableSetting()
	{
		try
		{
			if (OS.isWindows()) { enableWindows(); }
			else if (OS.isMacOS()) { enableMacOS(); }
			else if (OS.isLinux()) { enableLinux(); }
		}
		catch (Exception ex)
		{
			if (CentralDebugging.WALLPAPER_DISABLING)
			{
				ex.printStackTrace();
			}
			System.out.println("[WallpaperDisabler] unable to enable wallpaper: " + ex);
		}
	}//end disableSetting


	private void enableLinux() throws Exception
	{
		// Relative path, so the file written by disableLinux is found only when the working
		// directory is the same.
		File oldLinuxBackgroundFile = new File("oldLinuxBackground.txt");
		if (oldLinuxBackgroundFile.exists())
		{
			String oldLocation;
			try (FileInputStream fin = new FileInputStream(oldLinuxBackgroundFile))
			{
				oldLocation = StreamUtils.readAllAsStringASCII(fin);
			}
			// The saved value is applied only under Gnome; under any other desktop the file is
			// kept untouched.
			if (oldLocation != null && oldLocation.trim().length() > 0 && isGnome())
			{
				System.out.println("[WallpaperDisabler] Detected Gnome. Setting wallpaper.");
				// Gnome
				try
				{
					Process exec = Runtime.getRuntime().exec(new String[]{"gsettings", "set", "org.gnome.desktop.background", "picture-uri", oldLocation});
					new ProcessPrinter(exec, System.out, System.err);
					int ret = exec.waitFor();
					// Throwing here moves control to the gconftool fallbacks below: gconftool-2
					// first, then gconftool-1.
					if (ret != 0) { throw new Exception("GSettings failed. Trying alternative."); }
				}
				catch (Throwable t)
				{
					System.out.println("[WallpaperDisabler] Unable to use gsettings to set background. Trying alternative. (" + t.getMessage() + ")");
					Process exec = Runtime.getRuntime().exec(new String[]{"gconftool-2", "-type", "string", "-set", "/desktop/gnome/background/picture_filename", oldLocation.trim()});
					new ProcessPrinter(exec, System.out, System.err);
					int ret = exec.waitFor();
					if (ret != 0)
					{
						exec = Runtime.getRuntime().exec(new String[]{"gconftool-1", "-type", "string", "-set", "/desktop/gnome/background/picture_filename", oldLocation.trim()});
						new ProcessPrinter(exec, System.out, System.err);
						ret = exec.waitFor();
						// This exception leaves the method before the delete below, so the saved
						// file stays for a later attempt.
						if (ret != 0) { throw new Exception("Unable to set Linux background."); }
					}
				}
				//noinspection ResultOfMethodCallIgnored
				oldLinuxBackgroundFile.delete();
			}
		}
	}


	/**
	 * Returns the per-user settings file inside the branding folder, named bg_ followed by the
	 * user name made filename-safe. A file left at the older location directly in the shared
	 * folder is moved into branding first. The returned File may not exist.
	 */
	private File getMacOSWallpaperSettingsFilename()
	{
		// move to branding folder
		File branding = new File(JWSystem.getAllAppVersionsSharedFolder(), "branding");
		//noinspection ResultOfMethodCallIgnored
		branding.mkdirs();

		String localUsername = System.getProperty("user.name");
		String normalisedUsername = FileUtil.normaliseAsFilename(localUsername);
		File legacy = new File(JWSystem.getAllAppVersionsSharedFolder(), "bg_" + normalisedUsername);
		File newFile = new File(branding, legacy.getName());

		if (newFile.exists())
		{
			return newFile;
		}
		else if (legacy.exists())
		{
			//noinspection ResultOfMethodCallIgnored
			legacy.renameTo(newFile);
		}

		return newFile;
	}


	private void enableMacOS() throws Exception
	{
		// This file is created by disableMacOS; if it is missing, the FileInputStream below throws
		// and the restore is only logged.
		File backgroundSettings = getMacOSWallpaperSettingsFilename();

		InputStream fin = new BufferedInputStream(new FileInputStream(backgroundSettings));
		String[] wallpapers;
		try
		{
			// Layout written by disableMacOS: an int count, then that many UTF-8 strings, each
			// read with a 2048 limit.
			int count = StreamUtils.readInt(fin);
			wallpapers = new String[count];
			for (int i = 0; i < count; ++i)
			{
				wallpapers[i] = StreamUtils.readNStringUTF8(fin, 2048);
			}
		}
		finally
		{
			FileUtil.robustClose(fin);
		}
		//noinspection ResultOfMethodCallIgnored
		backgroundSettings.delete();
		setOSXDisplayWallpapers(wallpapers);
	}

	/**
	 * Only the Windows native plugin can supply the SID; any other plugin gives an empty string,
	 * which callers treat as unknown.
	 */
	private String getMySessionUserSid()
	{
		NativePlugin nativePlugin = NativeUtils.getInstance();
		if (nativePlugin instanceof NativeWinUtils)
		{
			return ((NativeWinUtils) nativePlugin).getMySessionUserSid();
		}
		else return "";
	}

	private void enableWindows()
	{
		String ssid = "";
		try
		{
			ssid = getMySessionUserSid();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		System.out.println("[WallpaperDisabler] SSID is " + ssid);
		String wallpaperPath;
		// With a SID the user's hive is addressed under HKU; without one, HKCU is used unless
		// running as a simple gateway, where HKCU would not identify the desktop user, so nothing
		// is done.
		if (ssid.length() > 0)
		{
			wallpaperPath = "HKU\\" + ssid + "\\Control Panel\\Desktop";
		}
		else
		{
			if (RemoteClientManagement.isSimpleGateway())
			{
				System.out.println("[WallpaperDisabler] no sid to identify proper wallpaper, unable to identify user to switch wallpaper in non-user (SG) session");
				return;
			}
			else
			{
				wallpaperPath = "HKCU\\Control Panel\\Desktop";
			}
		}

		String wpath = WReg.get(wallpaperPath, "WallpaperShOrigSetting", "REG_SZ");

		// An empty WallpaperShOrigSetting means nothing was saved, so there is nothing to restore.
		if (wpath.length() == 0)
		{
			System.out.println("[WallpaperDisabler] wallpaper already enabled");
			return;
		}

		String currentSettings = WReg.get(wallpaperPath, "Wallpaper", "REG_SZ");

		// A non-empty live Wallpaper means it was set to something else after removal; the saved
		// path is dropped so that the newer choice is not overwritten.
		if (!currentSettings.equals(""))
		{
			System.out.println("[WallpaperDisabler] Wallpaper altered in the interim, unable to re-enable, deleting old settings");
			WReg.deleteValue(wallpaperPath, "WallpaperShOrigSetting");
			return;
		}

		// Live value restored before the saved copy is deleted; if the delete fails, the next
		// removal still sees a saved value and returns early.
		WReg.set(wallpaperPath, "Wallpaper", wpath, "REG_SZ");
		WReg.deleteValue(wallpaperPath, "WallpaperShOrigSetting");

		String tileWallpaperValue = WReg.get(wallpaperPath, "TileWallpaper", "REG_SZ");
		String styleValue = WReg.get(wallpaperPath, "WallpaperStyle", "REG_SZ");
		// Passes the restored path so the running desktop is told to reload it.
		pickupWallpaper(styleValue, wpath, tileWallpaperValue);
	}


	/**
	 * Removes the wallpaper: this calls the disable* branches, each of which first saves what is
	 * needed for disableSetting to restore.
	 */
	@Override
	protected void enableSetting()
	{
		try
		{
			if (OS.isWindows()) { disableWindows(); }
			else if (OS.isMacOS()) { disableMacOS(); }
			else if (OS.isLinux()) { disableLinux(); }
		}
		catch (Exception x)
		{
			if (CentralDebugging.WALLPAPER_DISABLING)
			{
				x.printStackTrace();
			}
			System.out.println("[WallpaperDisabler] unable to disable wallpaper: " + x);
		}
	}//end enableSetting


	private void disableWindows()
	{
		String ssid = "";
		try
		{
			ssid = getMySessionUserSid();
		}
		catch (Throwable t)
		{
			t.printStackTrace();

			// If the native SID lookup throws, cached session info is cleared and fetched again by
			// the slower route; the time it takes, in milliseconds, is logged.
			long T = System.currentTimeMillis();
			WSessionInfo.clearStaticWSessionInfo();
			WSessionInfo session = WSessionInfo.getStaticWSessionInfo_Slow();
			T = System.currentTimeMillis() - T;
			System.out.println("[WallpaperDisabler] Took " + T + " to get session info");
			if (session != null && session.getSessionSid() != null) { ssid = session.getSessionSid(); }
		}

		System.out.println("[WallpaperDisabler] SSID is " + ssid);
		String wallpaperPath;
		if (ssid.length() > 0)
		{
			wallpaperPath = "HKU\\" + ssid + "\\Control Panel\\Desktop";
		}
		else
		{
			if (RemoteClientManagement.isSimpleGateway())
			{
				System.out.println("[WallpaperDisabler] no sid to identify proper wallpaper, unable to identify user to switch wallpaper in non-user (SG) session");
				return;
			}
			else
			{
				wallpaperPath = "HKCU\\Control Panel\\Desktop";
			}
		}
		System.out.println("[WallpaperDisabler] Wallpaperpath is " + wallpaperPath);
		String setAlready = WReg.get(wallpaperPath, "WallpaperShOrigSetting", "REG_SZ");

		if (CentralDebugging.WALLPAPER_DISABLING) { System.out.println("[WallpaperDisabler] Currently stored wallpaper is " + setAlready); }

		// A saved value already present means the wallpaper was removed earlier; saving again
		// would replace the original with the empty value set below.
		if (setAlready.trim().length() > 0)
		{
			System.out.println("[WallpaperDisabler] Wallpaper already disabled");
			return;
		}

		String wpath = WReg.get(wallpaperPath, "Wallpaper", "REG_SZ");
		System.out.println("[WallpaperDisabler] Windows wallpaper path is currently " + wpath);
		// The current path is saved before Wallpaper is blanked, so enableWindows can put it back.
		WReg.set(wallpaperPath, "WallpaperShOrigSetting", wpath, "REG_SZ");
		WReg.set(wallpaperPath, "Wallpaper", "", "REG_SZ");

		String tileWallpaperValue = WReg.get(wallpaperPath, "TileWallpaper", "REG_SZ");
		String styleValue = WReg.get(wallpaperPath, "WallpaperStyle", "REG_SZ");
		// An empty path is passed so the desktop reloads with no picture.
		pickupWallpaper(styleValue, "", tileWallpaperValue);
	}


	/**
	 * The current per-display wallpapers are saved before every desktop is set to a plain image,
	 * unless a saved copy not yet restored is there. If they cannot be read, the settings file is
	 * still created but left empty, and enableMacOS will then fail when it reads the count.
	 */
	private void disableMacOS() throws Exception
	{
		File targetFile = getBackgroundImageFile();

		File backgroundSettings = getMacOSWallpaperSettingsFilename();

		OutputStream fout = null;
		// length() is 0 both when the file is missing and when it is empty, so a capture happens
		// in either case; a non-empty file is a pending capture and is kept.
		if (backgroundSettings.length() == 0)
		{
			try
			{
				fout = new BufferedOutputStream(new FileOutputStream(backgroundSettings));

				String[] existingDisplayWallpapers = getOSXDisplayWallpapers();
				if (existingDisplayWallpapers != null)
				{
					StreamUtils.writeInt(fout, existingDisplayWallpapers.length);
					for (String existingDisplayWallpaper : existingDisplayWallpapers)
					{
						StreamUtils.writeStringUTF8(fout, existingDisplayWallpaper);
					}
				}
			}
			finally
			{
				FileUtil.robustClose(fout);
			}
		}

		// Every desktop gets the same plain image; if System Events fails, the same script is sent
		// to Finder instead.
		Process exec = Runtime.getRuntime().exec(new String[]{"osascript", "-e",
			"tell application \"System Events\" to set picture of every desktop to \"" + targetFile.getAbsolutePath() + "\""});
		new ProcessPrinter(exec, System.out, System.out);
		int returnCode = exec.waitFor();
		if (returnCode != 0)
		{
			// fall back to Finder
			exec = Runtime.getRuntime().exec(new String[]{"osascript", "-e",
				"tell application \"Finder\" to set picture of every desktop to \"" + targetFile.getAbsolutePath() + "\""});
			new ProcessPrinter(exec, System.out, System.out);
			returnCode = exec.waitFor();
		}
	}


	/**
	 * Prefers a stock solid-colour macOS picture. Otherwise it uses a grey 128x128 PNG, which is
	 * generated once in the shared folder under DortaNix, or in the working directory when not
	 * running under DortaNix.
	 */
	private File getBackgroundImageFile()
	{
		File desktopPicturesDir = new File("/Library/Desktop Pictures");
		// The second system location is tried only when the first folder does not exist.
		if (!desktopPicturesDir.exists()) {	desktopPicturesDir = new File("/System/Library/Desktop Pictures");	}
		if (desktopPicturesDir.exists())
		{
			File image = new File(desktopPicturesDir, "Solid Colors/Solid Aqua Dark Blue.png");
			if (image.exists()) { return image; }
			image = new File(desktopPicturesDir, "Solid Colors/Space Gray.png");
			if (image.exists()) { return image; }
		}

		File targetFile;
		if (JWLaunchProperties.isDortaNixSetup())
		{
			File sharedDir = JWSystem.getAllAppVersionsSharedFolder();
			targetFile = new File(sharedDir, "simplehelp_grey_tile.png");
		}
		else
		{
			targetFile = new File("simplehelp_grey_tile.png");
		}

		// The generated image is reused once it exists; set755 failures are only printed.
		if (!targetFile.exists())
		{
			createTemporaryImage(targetFile);
			try
			{
				JWGenericOS.set755(targetFile, false);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return targetFile;
	}//end getBackgroundImageFile


	/**
	 * Only Gnome has its picture read; under KDE or XFCE the desktop is only logged, oldBackground
	 * stays null and nothing is saved. The wallpaper itself is not changed here.
	 */
	private void disableLinux() throws Exception
	{
		String oldBackground = null;
		File oldLinuxBackgroundFile = new File("oldLinuxBackground.txt");

		if (isGnome())
		{
			System.out.println("[WallpaperDisabler] Detected Gnome");
			// Gnome
			try
			{
				Process exec = Runtime.getRuntime().exec(new String[]{"gsettings", "get", "org.gnome.desktop.background", "picture-uri"});
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				new ProcessPrinter(exec, bout, System.err);
				int ret = exec.waitFor();

				// Throwing here moves control to the gconftool-2, then gconftool-1 fallbacks,
				// mirroring enableLinux.
				if (ret != 0) { throw new Exception("GSettings failed. Trying alternative."); }
				oldBackground = new String(bout.toByteArray(), StandardCharsets.US_ASCII);
			}
			catch (Throwable t)
			{
				System.out.println("[WallpaperDisabler] Unable to use gsettings to set background. Trying alternative. (" + t.getMessage() + ")");
				Process exec = Runtime.getRuntime().exec("gconftool-2 -type string -get /desktop/gnome/background/picture_filename");
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				new ProcessPrinter(exec, bout, System.err);
				int ret = exec.waitFor();

				if (ret != 0)
				{
					exec = Runtime.getRuntime().exec("gconftool-1 -type string -get /desktop/gnome/background/picture_filename");
					bout = new ByteArrayOutputStream();
					new ProcessPrinter(exec, bout, System.err);
					ret = exec.waitFor();
					if (ret != 0) { throw new Exception("Unable to detect Linux background."); }
				}
				oldBackground = new String(bout.toByteArray(), StandardCharsets.US_ASCII);
			}
		}
		else if (isKDE())
		{
			System.out.println("[WallpaperDisabler] Detected KDE");
		}
		else if (isXFCE())
		{
			System.out.println("[WallpaperDisabler] Detected XFCE");
		}

		if (oldBackground != null)
		{
			// An existing file is a pending capture from an earlier removal and is kept, so the
			// first original survives repeated removals.
			if (!oldLinuxBackgroundFile.exists())
			{
				try (OutputStream fout = new BufferedOutputStream(new FileOutputStream(oldLinuxBackgroundFile)))
				{
					fout.write(oldBackground.getBytes(StandardCharsets.US_ASCII));
				}
			}
		}
	}//end disableLinux


	private static void pickupWallpaper(String style, String wpath, String tileWallpaper)
	{
		System.out.println("[WallpaperDisabler] WallpaperDisabler path is " + wpath);
		System.out.println("[WallpaperDisabler] WallpaperDisabler style is " + style);
		System.out.println("[WallpaperDisabler] WallpaperDisabler tile is " + tileWallpaper);

		// The style is written under the .DEFAULT hive whichever user hive the caller used.
		String wallpaperPath = "HKU\\.DEFAULT\\Control Panel\\Desktop";
		WReg.set(wallpaperPath, "WallpaperStyle", style, "REG_SZ");

		// A blank style is still written above but stops the native refresh, since it cannot be
		// parsed as a number.
		if (style.trim().length() == 0)
		{
			System.out.println("[WallpaperDisabler] Blank (missing) wallpaper style - not adjusting wallpaper");
			return;
		}
		// A non-numeric style makes parseInt throw, and so does a non-Windows plugin at the cast;
		// both are caught and only printed, with the registry already updated. A style of "10"
		// passes 10.
		try
		{
			((NativeWinUtils)NativeUtils.getInstance()).pickupWallpaperChange(Integer.parseInt(style), wpath);
		}
		catch (Throwable t) { t.printStackTrace(); }
	}//end pickupWallpaper


	private static void createTemporaryImage(File output)
	{
		// A plain 128x128 fill in one grey-blue colour, RGB (120, 133, 151).
		BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);

		Graphics2D g2d = image.createGraphics();
		g2d.setColor(new Color(120, 133, 151));
		g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
		g2d.dispose();

		try
		{
			ImageIO.write(image, "png", output);
		}
		catch (IOException e)
		{
			// On failure the file may not exist, and getBackgroundImageFile still returns it.
			System.out.println("[WallpaperDisabler] Unable to generate temporary gray image");
			e.printStackTrace();
		}
	}//end createTemporaryImage


	/**
	 * Runs the inherited disable() only while the setting reports itself enabled, so restoring
	 * when nothing was removed does nothing.
	 */
	public void restore()
	{
		if (isEnabled()) { disable(); }
	}



}//end WallpaperDisabler
