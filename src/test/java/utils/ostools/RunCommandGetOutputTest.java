package utils.ostools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class RunCommandGetOutputTest {

  @Test
  void returnsStdoutStderrAndExitCode() {
    RunCommandGetOutput.CommandResponse r = RunCommandGetOutput.runCommand("/bin/sh", "-c", "echo out; echo err >&2; exit 3");
    assertTrue(r.returned());
    assertEquals(3, r.returnCode);
    assertEquals("out\n", r.stdout);
    assertEquals("err\n", r.stderr);

    assertEquals(3, RunCommandGetOutput.getReturnCode(new String[] { "/bin/sh", "-c", "exit 3" }));
    // a quoted part of a command line stays one argument
    assertArrayEquals(new String[] { "a  b\n", "" }, RunCommandGetOutput.runCommandGetOutput("/bin/sh -c \"echo 'a  b'\""));
  }

  @Test
  void failuresAndTimeouts() {
    assertNull(RunCommandGetOutput.runCommand("/no/such/command"));
    assertNull(RunCommandGetOutput.runCommandGetOutput(new String[] { "/no/such/command" }));
    assertEquals(-1, RunCommandGetOutput.getReturnCode(new String[] { "/no/such/command" }));

    long start = System.currentTimeMillis();
    assertThrows(IOException.class, () -> RunCommandGetOutput.runCommandGetOutputThrowErrors("sleep 20", 300L));
    assertTrue(System.currentTimeMillis() - start < 10000, "timeout not kept");
  }
}
