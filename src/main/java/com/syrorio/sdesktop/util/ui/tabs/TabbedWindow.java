/*
 * Main-window frame class whose static block sets the Swing look and feel, font antialiasing and
 * dynamic layout once, when the class is first loaded. Its static helper fills any JFrame's icon
 * list from the branding logos. It receives the OS X full-screen callbacks and does nothing with
 * them.
 */
package com.syrorio.sdesktop.util.ui.tabs;

import com.syrorio.sdesktop.ClientBranding;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JFrame;

import multirelease.ostools.DesktopUtilInterface;

import utils.ostools.OS;
import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.customlaf.SimpleHelpFrame;
import utils.swing.frame.FullFrame;

public class TabbedWindow extends FullFrame implements DesktopUtilInterface.OSXFullScreenListener {

	static {
		// These run once on class load, before any instance is built, so the settings are already
		// global when the first window is laid out.
		SimpleHelpFrame.setLnf();
		AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
		Toolkit.getDefaultToolkit().setDynamicLayout(true);
	}
	
	public static TabbedWindow tabbedWindowInstance = null;
	
	private static boolean osxFullScreenListenerInstalled = false;

	public TabbedWindow() {
	}


	/**
	 * Icons are added largest first, 256 down to 16, and any size whose logo is null is skipped;
	 * stripped selects the logo variant. Any failure is printed and swallowed, so a bad image
	 * cannot stop the window from opening.
	 */
	public static void setImageListUsingReflection(JFrame window, boolean stripped) {
		if (OS.isMacOS()) {
			// icons are not set on macOS
			return;
		}
		
		try {
			ArrayList<Image> iconList = new ArrayList<Image>();
			if (ClientBranding.get().getLogo256(stripped) != null) {
				iconList.add(ClientBranding.get().getLogo256(stripped).getImage());
			}
			if (ClientBranding.get().getLogo48(stripped) != null) {
				iconList.add(ClientBranding.get().getLogo48(stripped).getImage());
			}
			if (ClientBranding.get().getLogo32(stripped) != null) {
				iconList.add(ClientBranding.get().getLogo32(stripped).getImage());
			}
			if (ClientBranding.get().getLogo16(stripped) != null) {
				iconList.add(ClientBranding.get().getLogo16(stripped).getImage());
			}
			window.setIconImages(iconList);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return super.toString();
	}


	@Override
	public void windowEnteredFullScreen(Window window) {	
	}
	@Override
	public void windowExitedFullScreen(Window window) {
	}
}
