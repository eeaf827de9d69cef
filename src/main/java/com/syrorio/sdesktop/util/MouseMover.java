package com.syrorio.sdesktop.util;

import com.syrorio.utils.logicalarray.NonNativeLogicalArray;
import com.syrorio.utils.nativeutils.NativeScreenUtils;
import com.syrorio.utils.nativeutils.NativeUtils;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;
import com.syrorio.utils.screenutil.ScreenUtil;

import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import utils.ostools.OS;

/**
 * The Windows input helper: moves and clicks the pointer, sends Ctrl-Alt-Del, blanks the screen,
 * switches the graphics driver, grabs the screen and does file operations, through the native
 * Windows utilities. It exists only on Windows with the native utilities loaded; elsewhere
 * getStaticMouseMover is null and callers use their own fallbacks. What it changes is recorded
 * (files to delete, numlock to restore) and put back when it is killed.
 */
public class MouseMover implements RestrictedMouseMover, ScreenUtil
{
	public static class MouseMoverFTPFailure extends Exception
	{
		public MouseMoverFTPFailure(String message)
		{
			super(message);
		}
	}

	private static final Object LOCK = new Object();
	private static MouseMover instance;
	private static boolean tried = false;

	public static MouseMover getStaticMouseMover()
	{
		synchronized (LOCK)
		{
			if (!tried)
			{
				tried = true;
				try
				{
					if (OS.isWindows() && NativeUtils.getInstance() instanceof NativeWinUtils) instance = new MouseMover((NativeWinUtils) NativeUtils.getInstance());
				}
				catch (Throwable t)
				{
					System.out.println("[MouseMover] Unable to start: " + t);
				}
			}
			return instance;
		}
	}

	public static RestrictedMouseMover getPossiblyRestrictedMouseMover()
	{
		return getStaticMouseMover();
	}

	/**
	 * Runs a command line in a folder, elevated (with the user's consent) when asked and on Windows.
	 */
	public static void runCommand(String command, String directory, boolean elevate, boolean viaMouseMover)
	{
		ArrayList<String> cmd = new ArrayList<>();
		if (OS.isWindows())
		{
			if (elevate)
			{
				cmd.add("powershell.exe");
				cmd.add("-NoProfile");
				cmd.add("-Command");
				cmd.add("Start-Process -Verb RunAs -FilePath cmd.exe -ArgumentList '/c " + command.replace("'", "''") + "'"
						+ (directory != null ? " -WorkingDirectory '" + directory.replace("'", "''") + "'" : ""));
			}
			else
			{
				cmd.add("cmd.exe");
				cmd.add("/c");
				cmd.add(command);
			}
		}
		else
		{
			cmd.add("/bin/sh");
			cmd.add("-c");
			cmd.add(command);
		}
		try
		{
			ProcessBuilder builder = new ProcessBuilder(cmd);
			if (directory != null && new File(directory).isDirectory()) builder.directory(new File(directory));
			builder.redirectErrorStream(true);
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			builder.start();
		}
		catch (IOException x)
		{
			System.out.println("[MouseMover] Unable to run " + command + ": " + x);
		}
	}

	/**
	 * Puts back what the helper changed and stops it; waits up to five seconds for a blanked
	 * screen to clear.
	 */
	public static void killAllMouseMoversWith5SecondPossibleWait()
	{
		MouseMover mover;
		synchronized (LOCK)
		{
			mover = instance;
			instance = null;
		}
		if (mover != null) mover.cleanUp(5000);
	}

	private final NativeWinUtils nutils;
	private final Robot robot;
	private final ArrayList<String> cleanupFiles = new ArrayList<>();
	private final LinkedHashMap<String, String> cleanupState = new LinkedHashMap<>();
	private boolean blanked = false;
	private long doubleClickTime = 500;
	private final DoubleClickSimulator clicks = new DoubleClickSimulator();

	private MouseMover(NativeWinUtils nutils) throws Exception
	{
		this.nutils = nutils;
		this.robot = new Robot();
		System.out.println("[MouseMover] Started");
	}

	private void cleanUp(long waitMs)
	{
		if (blanked)
		{
			blankingOff();
			long until = System.currentTimeMillis() + waitMs;
			while (blanked && System.currentTimeMillis() < until)
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException x)
				{
					break;
				}
		}
		synchronized (cleanupState)
		{
			String numlock = cleanupState.get("numlock");
			if (numlock != null) setNumLock(Boolean.parseBoolean(numlock));
			cleanupState.clear();
		}
		synchronized (cleanupFiles)
		{
			for (String path : cleanupFiles)
			{
				try
				{
					FTPUtil.deleteFiles(new File(path));
				}
				catch (IOException x)
				{
					System.out.println("[MouseMover] " + x.getMessage());
				}
			}
			cleanupFiles.clear();
		}
		System.out.println("[MouseMover] Stopped");
	}

	/**
	 * A file or folder deleted when the helper stops.
	 */
	public void setCleanupFile(String path)
	{
		synchronized (cleanupFiles)
		{
			cleanupFiles.add(path);
		}
	}

	/**
	 * A setting put back to previousValue when the helper stops ("numlock": true or false).
	 */
	@Override
	public void setCleanupState(String key, String previousValue)
	{
		synchronized (cleanupState)
		{
			cleanupState.put(key, previousValue);
		}
	}

	@Override
	public void setNumLockOn()
	{
		setNumLock(true);
	}

	@Override
	public void setNumLockOff()
	{
		setNumLock(false);
	}

	private void setNumLock(boolean on)
	{
		Toolkit.getDefaultToolkit().setLockingKeyState(KeyEvent.VK_NUM_LOCK, on);
	}

	public void setDoubleClickTime(long doubleClickTime)
	{
		this.doubleClickTime = doubleClickTime;
	}

	public void setMouse(int x, int y)
	{
		robot.mouseMove(x, y);
	}

	public void mouseDownSimulate(int buttons, int nativebuttons, boolean isDoubleClick)
	{
		clicks.mouseDown(doubleClickTime, buttons, nativebuttons, isDoubleClick);
	}

	public void mouseUpSimulate(int buttons, int nativebuttons)
	{
		clicks.mouseUp(buttons, nativebuttons);
	}

	public void ctrlAltDel()
	{
		nutils.doCtrlAltDel();
	}

	public void gdriverOff()
	{
		nutils.disableHardwareAcceleration();
	}

	public void gdriverOn()
	{
		nutils.restoreHardwareAcceleration();
	}

	/**
	 * Shows the bitmap over every screen and keeps the desktop from the customer's eyes. The
	 * helper executables are used by the out-of-process blanker; in process the native hook does
	 * the work.
	 */
	public void blankingOn(File elevWin, File secureLauncher, File bmp)
	{
		System.out.println("[MouseMover] Blanking on (" + bmp + ")");
		nutils.startBlankScreenThread(bmp);
		blanked = true;
	}

	public void blankingOff()
	{
		System.out.println("[MouseMover] Blanking off");
		nutils.stopBlankScreenThread();
		blanked = false;
	}

	public void ftpRename(String from, String to, boolean impersonating) throws MouseMoverFTPFailure
	{
		try
		{
			Files.move(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException x)
		{
			throw new MouseMoverFTPFailure("Unable to rename " + from + ": " + x.getMessage());
		}
	}

	public void ftpNewFolder(String path, boolean impersonating) throws MouseMoverFTPFailure
	{
		File f = new File(path);
		if (!f.isDirectory() && !f.mkdirs()) throw new MouseMoverFTPFailure("Unable to create " + path);
	}

	public void ftpDelete(String path, boolean impersonating) throws MouseMoverFTPFailure
	{
		try
		{
			FTPUtil.deleteFiles(new File(path));
		}
		catch (IOException x)
		{
			throw new MouseMoverFTPFailure(x.getMessage());
		}
	}

	private ScreenUtil screen()
	{
		return NativeScreenUtils.getInstance();
	}

	@Override
	public boolean updateGrabArea(int grab_x, int grab_y, int grab_w, int grab_h)
	{
		return screen().updateGrabArea(grab_x, grab_y, grab_w, grab_h);
	}

	@Override
	public NonNativeLogicalArray fetchArray(int grab_x, int grab_y, int grab_w, int grab_h, NativeScreenUtils.MutableIntegerArray chunk)
	{
		return screen().fetchArray(grab_x, grab_y, grab_w, grab_h, chunk);
	}

	@Override
	public Dimension getPhysicalScreenSize()
	{
		return screen().getPhysicalScreenSize();
	}

	@Override
	public void startCapture()
	{
		screen().startCapture();
	}

	@Override
	public void stopCapture()
	{
		screen().stopCapture();
	}

	@Override
	public String toString()
	{
		return "MouseMover(in-process)";
	}
}
