package dortanix.hidden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import valriza.ostools.OSJW;

class JWNativeAPITest {

	/** On Linux the native setup registers the kernel release, which the OS identifier then names */
	@Test
	void linuxSetupPutsKernelVersionInOSIdentifier() {
		assumeTrue(OSJW.isLinux());
		String release = System.getProperty("os.version");
		try {
			System.setProperty("os.version", "6.8.12-45-generic");
			JWNativeAPI.loadLibraryFrom(new File("."));
			assertEquals("l6-8-12", OSJW.detect().getOSIdentifier());
			assertEquals(ProcessHandle.current().pid(), JWNativeAPI.getInstance().getProcessID());
		} finally {
			System.setProperty("os.version", release);
		}
	}
}
