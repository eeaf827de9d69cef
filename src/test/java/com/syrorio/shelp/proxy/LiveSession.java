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

/** A stand-in server here and the customer app started as the launcher does, connected to it. */
class LiveSession implements AutoCloseable {
	final StandInSupportServer server;
	final Process customer;
	final StandInSupportServer.Session session;

	LiveSession(Path tmp, boolean json, boolean refuseTcp) throws Exception {
		server = new StandInSupportServer(StandInSupportServer.freePort(), json, refuseTcp, null, null, "Tess Tech", tmp.toFile());
		server.start();
		customer = startCustomer(tmp, server, "com.syrorio.shelp.customer.CustomerStandalone", "connectnow", "true");
		BufferedReader lines = new BufferedReader(new InputStreamReader(customer.getInputStream()));
		StringBuilder output = new StringBuilder();
		String line;
		while ((line = lines.readLine()) != null && !line.contains("[CustomerWindow] Showing connected")) {
			output.append(line).append('\n');
		}
		if (line == null) close();
		assertNotNull(line, "the customer app ended before the technician connected:\n" + output);
		// the rest of the app's output is drained so that it never blocks
		StandInSupportServer.daemon("CustomerOutput", () -> {
			try {
				while (lines.readLine() != null) {
				}
			} catch (Exception x) {
			}
		});
		synchronized (server.sessions) {
			assertEquals(1, server.sessions.size());
			session = server.sessions.get(0);
		}
		assertTrue(session.connected);
	}

	/**
	 * The customer app (or a main that runs it) started as the launcher does, with these launch
	 * properties too; the folder bin in tmp comes first on its PATH.
	 */
	static Process startCustomer(Path tmp, StandInSupportServer server, String mainClass, String... properties) throws Exception {
		File translations = new File(tmp.toFile(), "app/translations");
		translations.mkdirs();
		try (InputStream in = LiveSession.class.getResourceAsStream("/translations/en.txt")) {
			Files.copy(in, new File(translations, "en.txt").toPath());
		}
		Properties launch = new Properties();
		launch.setProperty("update_url", "http://127.0.0.1:" + server.port);
		launch.setProperty("app_folder", translations.getParent());
		for (int i = 0; i < properties.length; i += 2) {
			launch.setProperty(properties[i], properties[i + 1]);
		}
		File file = new File(tmp.toFile(), "JWLaunchProperties-customer.properties");
		try (OutputStream out = new FileOutputStream(file)) {
			launch.store(out, null);
		}
		ProcessBuilder app = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				mainClass, file.getPath()).redirectErrorStream(true);
		app.environment().put("PATH", tmp.resolve("bin") + File.pathSeparator + System.getenv("PATH"));
		return app.start();
	}

	@Override
	public void close() throws Exception {
		customer.destroyForcibly();
		server.stop();
	}
}
