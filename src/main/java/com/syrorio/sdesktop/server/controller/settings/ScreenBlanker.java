/*
 * Hides the local screen behind a generated bitmap and restores it. On Windows 7 or above with a
 * mouse mover, setBlankScreen copies the helper executable and native library into a folder under
 * Program Files. It then hands blanking to the mouse mover in support sessions, or runs the helper
 * itself through elev_win.exe via setBlankScreenElevated. Otherwise it uses the native
 * blank-screen thread. getBMP builds the bitmap from the text given to setMessage and the branding
 * splash image, and the bitmap is deleted when blanking is turned off.
 */
package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.util.BlankDisplayBMPGenerator;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.shelp.RemoteClientManagement;
import com.syrorio.shelp.util.FixedTimeSettingsRunner;
import com.syrorio.utils.nativeutils.NativeUtils;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.ImageIcon;

import valriza.progtools.ProcessPrinter;

import dortanix.jwutils.JWSystem;
import dortanix.jwutils.JWWindowsOS;
import dortanix.jwutils.JWWindowsRegistry;
import dortanix.jwutils.JWWorkingDirectory;

import utils.files.FileUtil;
import utils.ostools.OS;
import utils.ostools.win32.OSWin;
import utils.progtools.threads.ThreadUtils;

public class ScreenBlanker extends FixedTimeSettingsRunner {

	public static final ScreenBlanker INSTANCE = new ScreenBlanker();
	
	/**
	 * Text drawn onto the blank bitmap; call setMessage before enabling, since getBMP reads these
	 * fields when it draws.
	 */
	private String title, message;
	
	/**
	 * What setBlankScreen last applied, set whether or not the launch worked.
	 */
	private boolean isBlanked = false;
	
	/**
	 * Last bitmap made by getBMP; deleted, along with its folder if that ends up empty, when
	 * blanking is turned off.
	 */
	private File blankImageFile = null;
	
	/**
	 * Static so that a later static setBlankScreenElevated call can stop the helper an earlier
	 * call started; pp's isAlive result tells whether that helper still runs.
	 */
	private static Process esh;
	private static ProcessPrinter pp;
	
	public ScreenBlanker() {
		super("ScreenBlanker", 10000);
	}

	@Override
	protected void enableSetting() {
		setBlankScreen(true);
	}

	@Override
	protected void disableSetting() {
		setBlankScreen(false);
	}

	/**
	 * Makes a new bitmap in a working directory with the "blank-" prefix, passing a one-day span
	 * (1000*60*60*24 = 86,400,000 ms). Errors are logged, and whatever tempFile holds is returned:
	 * null if file creation failed, or the file itself if only drawing failed.
	 */
	private File getBMP() {
		File tempFile = null;
		try {
			File workingFile =
					JWWorkingDirectory.getWorkingDirectory("blank-", true, 1000L * 60 * 60 * 24);
			tempFile = File.createTempFile("blankscreen", ".bmp", workingFile);
			
			// The mouse mover, when present, is given the file path through setCleanupFile.
			if (MouseMover.getStaticMouseMover() != null)
				MouseMover.getStaticMouseMover().setCleanupFile(tempFile.getAbsolutePath());
			
			BufferedImage image = ClientBranding.get().getSplashImage();
			ImageIcon imageIcon = null;
			if (image != null)
				imageIcon = new ImageIcon(image);

			// The splash icon is null when branding has no image; the background is a dark grey of
			// 48,48,48.
			BlankDisplayBMPGenerator.generateBitmapImage(tempFile, title, message, imageIcon, new Color(48, 48, 48));
		} catch (Throwable t) {
			System.out.println("[ScreenBlanker] Could not generate bmp for blank screen");
			t.printStackTrace();
		}
		// On failure tempFile may be null, and the direct path then passes a null bitmap path.
		blankImageFile = tempFile;
		return tempFile;
	}

	public void setBlankScreen(boolean state) {
		MouseMover mouseMover = MouseMover.getStaticMouseMover();
		System.out.println("[ScreenBlanker] Setting blanking to ("+state+") ("+mouseMover+")");

		// The registry value is only written when turning blanking on and is not changed back when
		// turning it off; its result is only logged.
		if (state) {
			boolean result = JWWindowsRegistry.regSet("HKLM",
					"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Policies\\System",
					"EnableSecureUIAPaths", "1", "REG_DWORD");
			System.out.println("[ScreenBlanker] Set EnableSecureUIAPaths to 1 ("+result+")");
		}

		if (mouseMover != null && OSWin.isWindows7OrAbove()) {
			if (state) {
				File elevWin = new File(JWSystem.getAppFolder(), "elev_win.exe");

				File source = null;
				File sourceDLL = null;
				// Prefers the 64-bit helper and library on 64-bit systems; if that executable is
				// missing, or the system is 32-bit, the 32-bit pair is used, and only the
				// executable's existence is checked.
				if (OS.detect().is64BitSystem()) {
					source = new File(JWSystem.getAppFolder(), "simplehelper64.exe");
					sourceDLL = new File(JWSystem.getAppFolder(), "utils_wnative_intel-64.dll");
				}
				if (source == null || !source.exists()) {
					source = new File(JWSystem.getAppFolder(), "simplehelper.exe");
					sourceDLL = new File(JWSystem.getAppFolder(), "utils_wnative_intel-32.dll");
				}

				// Get secure launcher path
				File programFiles =
						new File(((NativeWinUtils) NativeUtils.getInstance()).getWindowsEnv("PROGRAMFILES"));
				File sh = new File(programFiles, "SimpleHelpUtilities");
				// The mkdirs result is not checked; a failed copy surfaces in the exists check
				// below.
				if (!sh.exists())
					sh.mkdirs();
				File secureLauncher = new File(sh, source.getName());
				File secureDLL = new File(sh, sourceDLL.getName());

				// Copy the executable files to the secure locations
				try {
					// A copy failure is logged and the code goes on to the fallback check.
					FileUtil.copy(source, secureLauncher);
					FileUtil.copy(sourceDLL, secureDLL);
					
					// Set the right permissions
					JWWindowsOS.set755(secureLauncher, false);
					JWWindowsOS.set755(secureDLL, false);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Select backup exe to work if secure launcher doesn't exist!
				if (!secureLauncher.exists() || !secureDLL.exists()) {
					// When either copied file is missing, the helper runs from the app folder
					// instead.
					secureLauncher = source;
				}

				if (RemoteClientManagement.isSimpleHelp()) {
					// Blank using hook in the mousemover
					System.out.println("[ScreenBlanker] Support session, delegating to mousemover");
					// getBMP runs once for each enable on either branch, replacing blankImageFile
					// with the new bitmap.
					mouseMover.blankingOn(elevWin, secureLauncher, getBMP());
				} else {
					// Blank using hook here
					System.out.println("[ScreenBlanker] Access session, running directly");
					File bmp = getBMP();
					// A failed bitmap becomes a null path, which setBlankScreenElevated passes on
					// as an empty argument.
					setBlankScreenElevated(true, elevWin, secureLauncher, bmp == null ? null : bmp.getAbsolutePath());
				}
				isBlanked = true;
			} else {
				if (RemoteClientManagement.isSimpleHelp()) {
					// Unblank using hook in the mouse mover
					System.out.println("[ScreenBlanker] Support session, delegating to mousemover");
					mouseMover.blankingOff();
				} else {
					// Unblank using hook here
					System.out.println("[ScreenBlanker] Access session, running directly");
					setBlankScreenElevated(false, null, null, null);
				}
				isBlanked = false;
			}
		} else {
			// Use native methods!
			if (state) {
				((NativeWinUtils) NativeUtils.getInstance()).startBlankScreenThread(getBMP());
				isBlanked = true;
			} else {
				((NativeWinUtils) NativeUtils.getInstance()).stopBlankScreenThread();
				isBlanked = false;
			}
		}
		
		
		// Cleanup only happens when turning off: the bitmap is deleted, then its folder if it is
		// now empty; listFiles returns null when the folder cannot be read, and the folder is then
		// kept.
		try {
			if (!state) {
				if (blankImageFile != null) {
					File parent = blankImageFile.getParentFile();
					
					FileUtil.robustDelete(blankImageFile);
					
					File[] files = parent.listFiles();
					if (files != null && files.length == 0) {
						FileUtil.robustDelete(parent);
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void setMessage(String title, String message) {
		this.title = title;
		this.message = message;
	}

	public boolean isBlanked() {
		return isBlanked;
	}
	
	/**
	 * Starting does nothing if a helper from an earlier call is still alive. Otherwise it runs
	 * elev_win with --waitforreturncode, then the helper path, --blank and the bitmap path.
	 * Stopping writes "Kill" to the helper's standard input, then destroys the process.
	 */
	public static void setBlankScreenElevated(boolean state, File elev_win, File blanker, String bmpPath) {
        if (state) {
            if (pp != null && pp.isAlive())
                return;
            // run esh
            System.out.println("[ScreenBlanker] Path to launcher source is " +blanker
            		+" ("+blanker.exists()+")");
            try {
        		String[] runParameters;
                // A null bitmap path becomes an empty string, so --blank is always followed by an
                // argument.
                if (bmpPath == null) {
                    runParameters = new String[] { elev_win.getAbsolutePath(),
                    		"--waitforreturncode", blanker.getAbsolutePath(), "--blank", "" };
                } else {
                	runParameters = new String[] {
                			elev_win.getAbsolutePath(), "--waitforreturncode",
                    		blanker.getAbsolutePath(), "--blank", bmpPath };
                }
            	System.out.println("[ScreenBlanker] Running " +Arrays.toString(runParameters));
                esh = Runtime.getRuntime().exec(runParameters);
                System.out.println("[ScreenBlanker] Launched!");
                pp = new ProcessPrinter(esh, System.out, System.out);
            } catch (Exception x) {
                System.out.println("[ScreenBlanker] Unable to run simplehelper");
                x.printStackTrace();
            }
            System.out.println("[ScreenBlanker] Complete");
        } else {
            // Stopping only acts on a helper launched here that is still alive; one that has
            // already exited gets nothing sent.
            if (pp != null && pp.isAlive()) {
                System.out.println("[ScreenBlanker] Waiting message to terminate");
                try {
                    // The helper is sent Kill on its standard input before the forced destroy
                    // below; a write failure is logged and the destroy still happens.
                    esh.getOutputStream().write("Kill".getBytes());
                    esh.getOutputStream().flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Kill with a delay
                System.out.println("[ScreenBlanker] Waiting");
                ThreadUtils.delayCurrentThreadAndThenRun(1000L, () -> {
                	System.out.println("[ScreenBlanker] Destroying");
                });
                try {
                    esh.destroy();
                } catch (Exception xx) {
                    System.out.println("[ScreenBlanker] unable to disable screen blanking");
                }

            }
        }
    }


}
