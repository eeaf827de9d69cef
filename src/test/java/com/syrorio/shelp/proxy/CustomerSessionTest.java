package com.syrorio.shelp.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server here and the customer app as the launcher does, and waits for the technician to be shown connected. */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CustomerSessionTest {

	@TempDir
	Path tmp;

	/** Starts the customer app against the server; returns it once its window shows the technician connected. */
	Process startCustomer(StandInSupportServer server) throws Exception {
		File translations = new File(tmp.toFile(), "app/translations");
		translations.mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/translations/en.txt")) {
			Files.copy(in, new File(translations, "en.txt").toPath());
		}
		Properties launch = new Properties();
		launch.setProperty("update_url", "http://127.0.0.1:" + server.port);
		launch.setProperty("app_folder", translations.getParent());
		File file = new File(tmp.toFile(), "JWLaunchProperties-customer.properties");
		try (OutputStream out = new FileOutputStream(file)) {
			launch.store(out, null);
		}
		Process customer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"com.syrorio.shelp.customer.CustomerStandalone", file.getPath()).redirectErrorStream(true).start();
		BufferedReader lines = new BufferedReader(new InputStreamReader(customer.getInputStream()));
		StringBuilder output = new StringBuilder();
		String line;
		while ((line = lines.readLine()) != null && !line.contains("[CustomerWindow] Showing connected")) {
			output.append(line).append('\n');
		}
		assertNotNull(line, "the customer app ended before the technician connected:\n" + output);
		return customer;
	}

	void connects(boolean json, boolean refuseTcp) throws Exception {
		StandInSupportServer server = new StandInSupportServer(StandInSupportServer.freePort(), json, refuseTcp, null, null, "Tess Tech", tmp.toFile());
		server.start();
		Process customer = null;
		try {
			customer = startCustomer(server);
			synchronized (server.sessions) {
				assertEquals(1, server.sessions.size());
				assertTrue(server.sessions.get(0).isConnected());
			}
		} finally {
			if (customer != null) customer.destroyForcibly();
			server.stop();
		}
	}

	@Test
	void messageSessionOverTcp() throws Exception {
		connects(false, false);
	}

	@Test
	void jsonSessionOverHttp() throws Exception {
		connects(true, true);
	}
}
