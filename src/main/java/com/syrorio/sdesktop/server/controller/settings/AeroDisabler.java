/*
 * Turns Windows desktop composition off for as long as a helper process runs, on Vista or above.
 * enableSetting copies elev_win.exe from the app folder into the temp directory. It then flags
 * that copy's path with DISABLEDWM under the current user's AppCompatFlags Layers key, launches it
 * with --aeroswitch and relays its output through a ProcessPrinter. disableSetting destroys that
 * process while its printer is still alive. The esh and pp fields link the two calls, so disable
 * only acts on a helper started by an earlier enable.
 */
package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.shelp.util.FixedTimeSettingsRunner;

import java.io.File;

import valriza.progtools.ProcessPrinter;

import dortanix.jwutils.JWSystem;
import dortanix.jwutils.JWWindowsRegistry;

import utils.files.FileUtil;
import utils.ostools.win32.OSWin;

public class AeroDisabler extends FixedTimeSettingsRunner {

	public static final AeroDisabler INSTANCE = new AeroDisabler();
	
	/**
	 * The running helper process; assigned only when exec succeeds, and destroyed by
	 * disableSetting.
	 */
	private Process esh;
	
	/**
	 * Relays the helper's output to System.out; its isAlive result is used as the test for whether
	 * the helper is still running.
	 */
	private ProcessPrinter pp;
	
	public AeroDisabler() {
		super("AeroDisabler");
	}

	@Override
	protected void disableSetting() {
		// Check if we are running Windows Vista or above
		if (!OSWin.isWindowsVistaOrAbove())
			return;
		System.out.println("[AeroDisabler] asked to enable Aero");
		// Nothing is done when no helper was started or it has already exited.
		if (pp != null && pp.isAlive()) {
			try {
				esh.destroy();
			} catch (Exception xx) {
				System.out.println("[AeroDisabler] unable to re-enable Aero");
			}
		}

	}

	@Override
	protected void enableSetting() {
		// Check if we are running Windows Vista or above
		if (!OSWin.isWindowsVistaOrAbove())
			return;
		// Prevents a second helper from being launched while one is still running.
		if (pp != null && pp.isAlive())
			return;
		// run esh
		File elevatesh = new File(JWSystem.getAppFolder(), "elev_win.exe");
		System.out.println("[AeroDisabler] path is " +elevatesh);

		File tmpdir = new File(System.getProperty("java.io.tmpdir"));
		File target = new File(tmpdir, "ShAeroDisabler.exe");
		String targetPath = target.getAbsolutePath();

		System.out.println("[AeroDisabler] target is " +targetPath);

		// A failed copy is only logged and the steps below still run, so a copy left in the temp
		// directory by an earlier run may be the one launched.
		try {
			// Copy the disabler program onto the harddrive
			FileUtil.copy(elevatesh, target);
		} catch (Exception x) {
			System.out.println("[AeroDisabler] Unable to copy exe");
		}

		// On failure the absolute path computed above is kept as the registry value name and
		// launch path.
		try {
			targetPath = target.getAbsoluteFile().getCanonicalPath();
		} catch (Exception x) {
			System.out.println("[AeroDisabler] couldn't get canonical target path");
		}

		// Try and set the registry key
		boolean result = JWWindowsRegistry.regSet("HKCU",
				"Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers",
				targetPath, "DISABLEDWM", "REG_SZ");
		// The registry result is only logged; the launch goes ahead either way.
		System.out.println("[AeroDisabler] Set registry key (" +result +")");

		// Launch the exe
		System.out.println("[AeroDisabler] Running target " +targetPath);
		try {
			esh = Runtime.getRuntime().exec(new String[] {targetPath, "--aeroswitch"});
			System.out.println("[AeroDisabler] Launched command " +targetPath);
			pp = new ProcessPrinter(esh, System.out, System.out);
		} catch (Exception x) {
			System.out.println("[AeroDisabler] Unable to run disabler exe");
		}
		System.out.println("[AeroDisabler] Complete");
	}

	/**
	 * Undoes the setting only when isEnabled() reports it on, and does nothing otherwise.
	 */
	public void restore() {
		if (isEnabled())
			disable();
	}
	
}
