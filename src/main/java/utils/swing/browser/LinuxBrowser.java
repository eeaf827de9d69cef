package utils.swing.browser;

import java.net.URL;

/**
 * Opens a URL on Linux with the desktop's opener, trying the common ones in turn.
 */
public class LinuxBrowser {

    private static final String[] OPENERS = {"xdg-open", "gio", "gnome-open", "kde-open", "sensible-browser", "x-www-browser"};

    public static void openURL(URL url) throws Exception {
        for (String opener : OPENERS) {
            try {
                String[] cmd = opener.equals("gio") ? new String[] {"gio", "open", url.toString()} : new String[] {opener, url.toString()};
                Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (!p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS) || p.exitValue() == 0) {
                    System.out.println("[LinuxBrowser] Opened URL with " + opener);
                    return;
                }
            } catch (java.io.IOException notInstalled) {
                // try the next opener
            }
        }
        throw new Exception("[LinuxBrowser] Unable to open URL in browser...");
    }
}
