/*
 * Opens local folders and web addresses with the operating system's own handlers. Each method
 * tries the Desktop API or an OS command and prints any failure instead of throwing. openURL falls
 * back to the per-OS helper classes when the Desktop API is unavailable or its call fails.
 */
package utils.swing.browser;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

/** Browser Utilities to open files and urls in the default OS browser and file explorer. */
public class Browser {
    public static void openFileExplorer(File dir) {
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().open(dir);
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
    }

    public static void openFileExplorerAndSelectFile(File file) {
        try {
            if (OS.isMacOS()) {
                RunCommandGetOutput.runCommand(new String[] { "open", "-R", file.getAbsolutePath() }, null, false, false);
            } else if (OS.isWindows()) {
                // Explorer selects the file named after /select, and the quotes keep a path with
                // spaces whole.
                RunCommandGetOutput.runCommand(new String[] { "explorer.exe", "/select,\""+file.getAbsolutePath()+"\"" }, null, false, false);
            } else {
                openFileExplorer(file.getParentFile());
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }


    public static void openURL(URL url) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(url.toURI());
                // Returning here skips the per-OS fallback, which runs only when the Desktop check
                // fails or browse throws.
                return;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            if (OS.isWindows()) {
                WinBrowser.openURL(url);
            } else if (OS.isMacOS()) {
                MacBrowser.openURL(url);
            } else if (OS.isLinux()) {
                LinuxBrowser.openURL(url);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
