package utils.swing.browser;

import java.net.URL;

import utils.ostools.RunCommandGetOutput;

/** Class to invoke browse for the Apple Mac OS X. The browser is called
 * by the <code>open</code> shell command. */
public class MacBrowser {

  /** This method uses the open shell command to call a browser.
   * @param url is an URI.
   * @throws Exception is thrown if the OS call failed. */
  private static boolean openMacOpenURL(URL url) throws Exception {
      // Runs open only when which finds it. The exit code of open itself is ignored, so true means
      // it was launched, not that it succeeded.
      int returnCode = RunCommandGetOutput.getReturnCode(new String[] {"which", "open"});
      if (returnCode == 0) {
          returnCode = RunCommandGetOutput.getReturnCode(new String[] {"open", url.toString()});
          return true;
      }
      return false;
  }

  public static void openURL(URL url) throws Exception {
      try {
          if (openMacOpenURL(url)) {
              return;
          }
      } catch (Throwable t) {
      }
      // Every failure, including any exception, ends here with one generic message.
      throw new Exception("[MacBrowser] Unable to open URL in browser...");
  }
}
