package dortanix.updater;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JWLaunchPropertiesTest {

  @TempDir
  Path tmp;

  @AfterEach
  void forget() {
    JWLaunchProperties.clear();
  }

  @Test
  void propertiesAreReadFromTheLaunchFileArgumentAndOverridden() throws Exception {
    File other = new File(tmp.toFile(), "settings.properties");
    Properties decoy = new Properties();
    decoy.setProperty("update_url", "http://wrong");
    try (OutputStream out = new FileOutputStream(other)) { decoy.store(out, null); }

    File launch = new File(tmp.toFile(), "JWLaunchProperties-123.properties");
    Properties p = new Properties();
    p.setProperty("update_url", "http://127.0.0.1:8008/access");
    p.setProperty("show_no_ui", "yes");
    p.setProperty("JWAutomation.ReportPort", "");
    try (OutputStream out = new FileOutputStream(launch)) { p.store(out, null); }

    String missing = new File(tmp.toFile(), "JWLaunchProperties-gone").getPath();
    assertTrue(JWLaunchProperties.loadFrom(new String[] { "-cp", other.getPath(), missing, "main.Class", launch.getPath() }));
    assertTrue(JWLaunchProperties.isDortaNixSetup());
    assertEquals("http://127.0.0.1:8008/access", JWLaunchProperties.getProperty("update_url"));
    assertTrue(JWLaunchProperties.getBooleanProperty("show_no_ui", false));
    assertTrue(JWLaunchProperties.getBooleanProperty("JWAutomation.ReportPort", true), "empty gives the default");
    assertEquals("", JWLaunchProperties.getProperty("not_there"));
    assertNull(JWLaunchProperties.getPropertyPossiblyNull("not_there"));

    // a dynamic value wins over the static one until the static one is overridden again
    JWLaunchProperties.overrideDynamicProperty("update_url", "http://localhost:1/dyn");
    assertEquals("http://localhost:1/dyn", JWLaunchProperties.getProperty("update_url"));
    assertEquals("http://localhost:1/dyn", JWLaunchProperties.getAsProperties().getProperty("update_url"));
    JWLaunchProperties.overrideProperty("update_url", "http://localhost:2/static");
    assertEquals("http://localhost:2/static", JWLaunchProperties.getProperty("update_url"));

    // a child's launch file carries this process's properties only when asked to
    Properties extra = new Properties();
    extra.setProperty("sg_silent_install", "true");
    File inherited = JWLaunchProperties.createLaunchArguments(tmp.toFile(), true, extra);
    File fresh = JWLaunchProperties.createLaunchArguments(tmp.toFile(), false, extra);
    assertTrue(inherited.getName().contains("JWLaunchProperties-"));
    assertTrue(JWLaunchProperties.loadFrom(new String[] { inherited.getPath() }));
    assertEquals("http://localhost:2/static", JWLaunchProperties.getProperty("update_url"));
    assertEquals("true", JWLaunchProperties.getProperty("sg_silent_install"));
    assertTrue(JWLaunchProperties.loadFrom(new String[] { fresh.getPath() }));
    assertEquals("", JWLaunchProperties.getProperty("update_url"));
    assertEquals("true", JWLaunchProperties.getProperty("sg_silent_install"));
  }

  @Test
  void withoutLaunchFileNothingIsSetUpUntilTestPropertiesAre() {
    assertFalse(JWLaunchProperties.loadFrom(new String[] { "-cp", "a.jar", "main.Class" }));
    assertFalse(JWLaunchProperties.isDortaNixSetup());
    assertEquals("", JWLaunchProperties.getProperty("update_url"));
    assertTrue(JWLaunchProperties.getAsProperties().isEmpty());
    assertThrows(IllegalStateException.class, () -> JWLaunchProperties.overrideProperty("a", "b"));

    JWLaunchProperties.setUpTestProperties().addStaticProperty("JWAutomation.ReportPort", "4242");
    assertTrue(JWLaunchProperties.isDortaNixSetup());
    assertEquals("4242", JWLaunchProperties.getProperty("JWAutomation.ReportPort"));
  }
}
