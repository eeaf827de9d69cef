package dortanix.jwutils;

import java.io.File;
import java.nio.file.Files;

import dortanix.jwutils.service.JWServiceApp;
import dortanix.updater.JWLaunchProperties;

/**
 * An app the launcher starts in the tests: prints its launch properties; with install_service set
 * it installs its service, checks it runs and removes it; run as that service it holds its lock.
 */
public class LaunchedTestApp {

  public static void main(String[] args) throws Exception {
    System.out.println("[LaunchedTestApp] " + JWLaunchProperties.getAsProperties());
    if (JWLaunchProperties.getProperty("gu_virt_app").length() > 0) {
      new JWServiceApp().serviceStarted();
      Thread.sleep(60000);
    } else if (JWLaunchProperties.getBooleanProperty("install_service", false)) {
      File script = new File("/etc/init.d/svctest");
      JWService.installService("Test Service", false);
      boolean running = false;
      for (int i = 0; i < 200 && !(running = JWService.isServiceRunning()); i++) Thread.sleep(100);
      System.out.println("[LaunchedTestApp] running=" + running + " script=" + script.canExecute() + " link=" + Files.isSymbolicLink(new File("/etc/rc2.d/S99svctest").toPath()));
      JWService.removeService();
      for (int i = 0; i < 200 && (running = JWService.isServiceRunning()); i++) Thread.sleep(100);
      System.out.println("[LaunchedTestApp] removed=" + !(running || script.exists() || new File("/etc/rc2.d/S99svctest").exists()));
    }
    System.exit(0);
  }
}
