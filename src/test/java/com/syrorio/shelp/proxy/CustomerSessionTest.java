package com.syrorio.shelp.proxy;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server and the customer app, and waits for the technician to be shown connected. */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CustomerSessionTest {

	@TempDir
	Path tmp;

	@Test
	void messageSessionOverTcp() throws Exception {
		new LiveSession(tmp, false, false).close();
	}

	@Test
	void jsonSessionOverHttp() throws Exception {
		new LiveSession(tmp, true, true).close();
	}
}
