/*
 * Discards a stream's bytes until end or error on a daemon thread, which won't keep the JVM
 * running.
 */
package utils.swing.browser;

import java.io.InputStream;

public class ReadThread extends Thread {
  final InputStream in;

  public ReadThread(InputStream in) {
    this.in = in;
    setDaemon(true);
  }

  public void run() {
    try {
      while(in.read() != -1) {}
    } catch (Exception e) {
    }

  }
}
