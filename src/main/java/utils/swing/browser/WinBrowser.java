package utils.swing.browser;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

public class WinBrowser {
  /** Open a file/URL in the default browser.
   * @param url the URL to be shown. It can be a file URL.
   */
  public static void openURL(URL url) throws Exception {

    // File URLs are opened by their path rather than by the URL string.
    if (url.getProtocol().equalsIgnoreCase("file")) {
      String file = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
      openLocalFile(new File(file));
    } else {
      String cmd = "rundll32 url.dll,FileProtocolHandler " + url;
      Process process = Runtime.getRuntime().exec(cmd);
      // Drain the process output streams in the background.
      ReadThread thread1 = new ReadThread(process.getInputStream());
      // Both streams need a reader, or the child can stall once a pipe buffer fills. The process
      // is not waited for, so this returns at once.
      ReadThread thread2 = new ReadThread(process.getErrorStream());
      thread1.start();
      thread2.start();
    }
  }

  private static void openLocalFile(File file) throws Exception {
    String cmd = "rundll32 url.dll,FileProtocolHandler " + file;
    Process process = Runtime.getRuntime().exec(cmd);
    // Drain the process output streams in the background.
    ReadThread thread1 = new ReadThread(process.getInputStream());
    ReadThread thread2 = new ReadThread(process.getErrorStream());
    thread1.start();
    thread2.start();
  }
}
