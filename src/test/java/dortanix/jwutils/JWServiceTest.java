package dortanix.jwutils;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dortanix.updater.GUVersionUtil;
import dortanix.updater.GenericUpdater;
import dortanix.updater.LaunchFile;

class JWServiceTest {

  @TempDir
  Path tmp;

  /** Private tmpfs over the init scripts, rc links and /run, so the machine's own stay untouched */
  private static final String MOUNTS = "mount -t tmpfs none /run && mount -t tmpfs none /etc/init.d && for d in /etc/rc?.d; do mount -t tmpfs none $d || exit 1; done";

  @Test
  void aLaunchedAppInstallsRunsAndRemovesItsService() throws Exception {
    assumeTrue(new ProcessBuilder("unshare", "-m", "sh", "-c", MOUNTS).start().waitFor() == 0, "needs a private mount namespace");
    File master = new File(tmp.toFile(), "DortaNix-SvcTest");
    File folder = new File(master, "SvcTest-00000000001");
    folder.mkdirs();
    LaunchFile.write(folder, "SvcTest", LaunchedTestApp.class.getName(), new String[0], new String[] { "-cp", System.getProperty("java.class.path") });
    GUVersionUtil.writeAppVersionFile(folder, "SvcTest", "00000000001");
    Properties p = new Properties();
    p.setProperty("app_name", "SvcTest");
    p.setProperty("master_folder", master.getPath());
    p.setProperty("install_service", "true");
    File launch = new File(tmp.toFile(), "JWLaunchProperties-svc.properties");
    try (OutputStream out = new FileOutputStream(launch)) { p.store(out, null); }

    File output = new File(tmp.toFile(), "out.txt");
    String java = GenericUpdater.getJavaExecutable(new File(System.getProperty("java.home"))).getPath();
    Process launcher = new ProcessBuilder("unshare", "-m", "sh", "-c", MOUNTS + " && exec \"$@\"", "sh", java, "-cp", System.getProperty("java.class.path"), GenericUpdater.class.getName(), launch.getPath())
        .redirectErrorStream(true).redirectOutput(output).start();
    boolean ended = launcher.waitFor(120, TimeUnit.SECONDS);
    launcher.destroyForcibly();
    String text = Files.readString(output.toPath());
    assertTrue(ended, text);
    assertTrue(text.contains("[LaunchedTestApp] running=true script=true link=true"), text);
    assertTrue(text.contains("[LaunchedTestApp] removed=true"), text);
  }
}
