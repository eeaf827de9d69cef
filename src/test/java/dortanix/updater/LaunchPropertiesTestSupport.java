package dortanix.updater;

import java.io.File;

/** Lets tests in other packages hand the process launch properties, or take them away */
public class LaunchPropertiesTestSupport {

  public static boolean load(File launchPropertiesFile) {
    return JWLaunchProperties.loadFrom(new String[] { "-Xmx64m", launchPropertiesFile.getAbsolutePath() });
  }

  public static void clear() {
    JWLaunchProperties.clear();
  }
}
