package dortanix.allplatformwrapper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import valriza.files.FileUtilJW;

import dortanix.jwutils.LaunchedTestApp;
import dortanix.updater.GUVersionUtil;
import dortanix.updater.LaunchFile;

class AllPlatformWrapperTest {

  @Test
  void theLaunchedAppGetsTheUpdateUrlAndSplash() throws Exception {
    String app = "ApwTest" + System.nanoTime();
    File master = new File(System.getProperty("java.io.tmpdir"), "DortaNix-" + app);
    File folder = new File(master, app + "-00000000001");
    folder.mkdirs();
    LaunchFile.write(folder, app, LaunchedTestApp.class.getName(), new String[0], new String[] { "-cp", System.getProperty("java.class.path") });
    GUVersionUtil.writeAppVersionFile(folder, app, "00000000001");
    APWFoundations.APW_REDIRECT_TO_LOG = true;
    try {
      new AllPlatformWrapper(app, "http://127.0.0.1:8080/access", APWFoundations.INSTALLTYPE_TEMP_USER, true, "c3BsYXNo", false, new Properties(), true, null, false).launchNow();
      File log = new File(master, "logs/" + app + ".log");
      String text = "";
      for (int i = 0; i < 300 && !text.contains("[LaunchedTestApp]"); i++) {
        Thread.sleep(100);
        text = log.isFile() ? Files.readString(log.toPath()) : "";
      }
      assertTrue(text.contains("update_url=http://127.0.0.1:8080/access"), text);
      assertTrue(text.contains("splash_image=c3BsYXNo") && text.contains("can_override_splash=1"), text);
    } finally {
      APWFoundations.APW_REDIRECT_TO_LOG = false;
      FileUtilJW.deleteDir(master);
    }
  }
}
