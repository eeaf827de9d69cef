package dortanix.jwutils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dortanix.updater.JWLaunchProperties;
import dortanix.updater.LaunchPropertiesTestSupport;

class JWSystemTest {

  @TempDir
  Path tmp;

  @AfterEach
  void forget() {
    LaunchPropertiesTestSupport.clear();
    JWSystem.FAKE_CONFIG_FOLDER = null;
  }

  private void launchWith(Properties p) throws Exception {
    File launch = new File(tmp.toFile(), "JWLaunchProperties-1.properties");
    try (OutputStream out = new FileOutputStream(launch)) { p.store(out, null); }
    assertTrue(LaunchPropertiesTestSupport.load(launch));
  }

  @Test
  void withoutLauncherTheCurrentFolderStandsInAndPropertiesAreEmpty() {
    LaunchPropertiesTestSupport.clear();
    File cwd = new File(System.getProperty("user.dir"));
    assertEquals(cwd, JWSystem.getAppFolder());
    assertEquals(new File(cwd, "JWAppsSharedConfig"), JWSystem.getAllAppVersionsSharedFolder());
    assertEquals("", JWSystem.getAppLaunchProperty("invite"));
    assertTrue(JWSystem.getAppLaunchProperty("update_url").contains("JWLaunchProperties not set up"));
    assertNull(JWSystem.getMyLogFile());
    assertEquals(0, JWSystem.getSupportedLanguages().length);
    assertEquals("", JWSystem.getAppBundleName());
  }

  @Test
  void foldersAndPropertiesFollowTheLaunchProperties() throws Exception {
    File master = new File(tmp.toFile(), "DortaNix-Remote Access");
    File app = new File(master, "app-00000000042");
    app.mkdirs();
    Properties p = new Properties();
    p.setProperty("app_folder", app.getPath());
    p.setProperty("app_name", "Service");
    p.setProperty("update_url", "http://127.0.0.1:8008/access");
    p.setProperty("supported_langs", "de, en,");
    p.setProperty("log_file", new File(master, "logs/run.log").getPath());
    launchWith(p);

    assertEquals(app, JWSystem.getAppFolder());
    assertEquals(master.getAbsoluteFile(), JWSystem.getMasterFolder());
    assertEquals("Remote Access", JWSystem.getAppBundleName());
    assertEquals("Service", JWSystem.getMyAppName());
    File shared = JWSystem.getAllAppVersionsSharedFolder();
    assertEquals(new File(master.getAbsoluteFile(), "JWAppsSharedConfig"), shared);
    assertTrue(shared.isDirectory());
    assertEquals(new File(master.getAbsoluteFile(), "logs"), JWSystem.getAllAppLoggingFolder());
    assertEquals("run.log", JWSystem.getMyLogFile().getName());
    assertArrayEquals(new String[] { "de", "en" }, JWSystem.getSupportedLanguages());
    assertEquals("", JWSystem.getAppLaunchProperty("width"));

    // an overridden update URL is what the app and later launches see
    assertEquals("http://127.0.0.1:8008/access", JWSystem.getUpdateURL());
    JWSystem.overrideSourceLauncherUpdateURL(new URL("http://localhost:9000/access"));
    assertEquals("http://localhost:9000/access", JWSystem.getAppLaunchProperty("update_url"));
    launchWith(p);
    assertEquals("http://localhost:9000/access", JWSystem.getUpdateURL());

    // the master folder named by the launcher wins; tests may swap the shared folder for a temporary one
    p.setProperty("master_folder", tmp.toString());
    launchWith(p);
    assertEquals(tmp.toFile(), JWSystem.getMasterFolder());
    JWSystem.FAKE_CONFIG_FOLDER = "JWAppsSharedConfig_test" + System.nanoTime();
    File fake = JWSystem.getAllAppVersionsSharedFolder();
    assertEquals(new File(System.getProperty("java.io.tmpdir")), fake.getParentFile());
    assertTrue(fake.isDirectory());
    fake.delete();
  }

  @Test
  void aSavedVirtualAppLauncherCarriesItsLaunchProperties() throws Exception {
    Properties p = new Properties();
    p.setProperty("app_folder", tmp.toString());
    launchWith(p);
    JWLaunchProperties.overrideProperty("bundle_name", "Remote Access");
    Properties options = new Properties();
    options.setProperty("show_no_ui", "true");
    File dir = new File(tmp.toFile(), "Service");
    File launcher = JWSystem.saveLauncherShortcutForVirtualApp(dir, "StartService", "Service App", options, false);
    assertEquals(JWSystem.getLauncherLocationForVirtualApp(dir, "StartService"), launcher);
    assertTrue(launcher.canExecute());
    File[] launchFiles = dir.listFiles((d, n) -> n.startsWith("JWLaunchProperties-"));
    assertEquals(1, launchFiles.length);
    assertTrue(new String(java.nio.file.Files.readAllBytes(launcher.toPath())).contains(launchFiles[0].getAbsolutePath()));
    assertTrue(LaunchPropertiesTestSupport.load(launchFiles[0]));
    assertEquals("Service App", JWLaunchProperties.getProperty("gu_virt_app"));
    assertEquals("true", JWLaunchProperties.getProperty("show_no_ui"));
    assertEquals("", JWLaunchProperties.getProperty("bundle_name"));
  }
}
