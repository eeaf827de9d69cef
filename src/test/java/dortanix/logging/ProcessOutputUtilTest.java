package dortanix.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessOutputUtilTest {

  @TempDir
  Path tmp;

  @Test
  void loggedLinesAreReadBackPerResult() throws Exception {
    File log = new File(tmp.toFile(), "install.log");
    SHProcessOutputUtil out = new SHProcessOutputUtil("Installer", log);
    out.logMessage("Created log file");
    out.logError("Bad \"config\" value");
    out.writeResult(2);
    out.logMessage("Second try");
    out.logStackTrace(new IllegalStateException("boom"));
    out.writeProcessResult("Remote Access Service", 1);
    out.close();

    SHProcessResult[] all = SHProcessOutputUtil.parseFileForAllReturnCodes(log, ">");
    assertEquals(2, all.length);
    assertEquals(2, all[0].code);
    assertFalse(all[0].isOK());
    assertEquals("> Created log file\n", all[0].logMessages.toString());
    assertEquals("Bad 'config' value", all[0].getErrors());
    assertEquals("", all[0].source);
    assertTrue(all[0].time > 0);

    assertTrue(all[1].isOK());
    assertEquals("Remote Access Service", all[1].source);
    assertEquals("> Second try\n", all[1].logMessages.toString());
    assertTrue(all[1].stacktrace.startsWith("java.lang.IllegalStateException: boom"));

    SHProcessResult latest = SHProcessOutputUtil.parseFileForLatestReturnCode(log, ">");
    assertEquals(1, latest.code);
    assertEquals("Remote Access Service", latest.source);
  }

  @Test
  void pollerReturnsOnlyNewResultsOfTheRequestedSources() throws Exception {
    File master = tmp.toFile();
    File logs = new File(master, "logs");
    logs.mkdirs();
    SHProcessOutputUtil before = new SHProcessOutputUtil("Old", new File(logs, "old.log"));
    before.writeProcessResult("Remote Access Service", 2);
    before.close();
    Thread.sleep(5);

    SHLogPoller poller = new SHLogPoller(master);
    poller.addReturnOnErrorCase("Remote Access Configure");
    poller.addReturnOnAnyCase("Remote Access Service");
    assertNull(poller.waitForResult(10), "results from before the poller started are ignored");

    SHProcessOutputUtil configure = new SHProcessOutputUtil("Configure", new File(logs, "configure.log"));
    configure.writeProcessResult("Remote Access Configure", 1);
    configure.close();
    assertNull(poller.waitForResult(10), "a successful configure is not awaited");

    SHProcessOutputUtil service = new SHProcessOutputUtil("Service", new File(logs, "service.log"));
    service.logError("Service did not start");
    service.writeProcessResult("Remote Access Service", 2);
    service.close();
    ProcessResult result = poller.waitForResult(2000);
    assertNotNull(result);
    assertFalse(result.isOK());
    assertEquals("Service did not start", result.getErrors());

    SHLogPoller updater = new SHLogPoller(master);
    updater.addReturnIfAutoupdateFailed();
    java.nio.file.Files.write(new File(logs, "GenericUpdaterErrors.log").toPath(), "2026 [x] Unable to resolve the domain name\n".getBytes());
    ProcessResult failed = updater.waitForResult(2000);
    assertEquals(2, failed.code);
    assertTrue(failed.getErrors().contains("Unable to resolve"));
  }
}
