package com.syrorio.shelp.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The customer app's screens before it connects (connect-option dialog, disclaimer, details form),
 * driven as a user would through CustomerUser, against the stand-in server.
 */
@Timeout(value = 150, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CustomerScreensTest {

	@TempDir
	Path tmp;

	StandInSupportServer server;
	Process customer;
	BufferedReader lines;
	PrintStream user;

	void startServer(String queuePassword) throws Exception {
		server = new StandInSupportServer(StandInSupportServer.freePort(), false, false, queuePassword, null, "Tess Tech", tmp.toFile());
		server.start();
	}

	void startCustomer(String... properties) throws Exception {
		customer = LiveSession.startCustomer(tmp, server, "com.syrorio.shelp.customer.CustomerUser", properties);
		lines = new BufferedReader(new InputStreamReader(customer.getInputStream()));
		user = new PrintStream(customer.getOutputStream(), true);
	}

	/** Has the user do one thing; returns the user's answer. */
	String user(String command) throws Exception {
		user.println(command);
		for (String line; (line = lines.readLine()) != null;) {
			if (line.contains("[CustomerUser] ")) return line.substring(line.indexOf("[CustomerUser] ") + 15);
		}
		fail("the customer app ended");
		return null;
	}

	void waitFor(String text) throws Exception {
		for (String line; (line = lines.readLine()) != null;) {
			if (line.contains(text)) return;
		}
		fail("the customer app ended before " + text);
	}

	@AfterEach
	void stop() throws Exception {
		customer.destroyForcibly();
		server.stop();
	}

	@Test
	void invitationCodeRefusedThenAccepted() throws Exception {
		startServer(null);
		server.invitationCode = "A1B2C3";
		startCustomer();
		assertEquals("typed A1|B2|C4", user("type A1|B2|C4"));
		assertEquals("clicked Connect with Code", user("click Connect with Code"));
		assertEquals("label That code is not valid", user("label That code is not valid"));
		assertEquals("typed A1|B2|C3", user("type A1|B2|C3"));
		assertEquals("clicked Connect with Code", user("click Connect with Code"));
		waitFor("[CustomerWindow] Showing connected");
		assertTrue(server.sessions.get(server.sessions.size() - 1).connected);
	}

	@Test
	void disclaimerAndDetailsThenQueuePassword() throws Exception {
		File details = tmp.resolve("details.xml").toFile();
		Files.writeString(details.toPath(), "<Fields><Field type=\"textfield\" label=\"Name\"><Required>true</Required></Field>"
				+ "<Field type=\"textfield\" label=\"Problem\" /></Fields>");
		File disclaimer = tmp.resolve("disclaimer.txt").toFile();
		Files.writeString(disclaimer.toPath(), "The technician will see your screen.");
		startServer("secret");
		server.served.put("/simplehelpdetails.txt", details);
		server.served.put("/disclaimer.txt", disclaimer);
		startCustomer("connectnow", "true");
		assertEquals("clicked Accept", user("click Accept"));
		assertEquals("typed |Printer jam", user("type |Printer jam"));
		assertEquals("disabled", user("state Continue"));
		assertEquals("typed Ann Smith|Printer jam", user("type Ann Smith|Printer jam"));
		assertEquals("clicked Continue", user("click Continue"));
		// the queue asks for a password: the form comes back with the password field
		waitFor("[CustomerWindow] Refused: IncorrectPasswordException");
		assertEquals("typed Ann Smith|Printer jam|wrong", user("type Ann Smith|Printer jam|wrong"));
		assertEquals("clicked Continue", user("click Continue"));
		waitFor("[CustomerWindow] Refused: IncorrectPasswordException");
		assertEquals("typed Ann Smith|Printer jam|secret", user("type Ann Smith|Printer jam|secret"));
		assertEquals("clicked Continue", user("click Continue"));
		waitFor("[CustomerWindow] Showing connected");
		StandInSupportServer.Session session = server.sessions.get(server.sessions.size() - 1);
		assertEquals("Ann Smith", session.customer.name);
		assertEquals("Requested details:\n  Name: Ann Smith\n  Problem: Printer jam", server.command("details"));
	}

	@Test
	void chatReplyOnlyWhileTechnicianConnected() throws Exception {
		startServer(null);
		startCustomer("connectnow", "true");
		waitFor("[CustomerWindow] Showing connected");
		assertEquals("typed Hello from the customer", user("type Hello from the customer"));
		assertEquals("clicked Send", user("click Send"));
		assertTrue(server.command("chat read").contains("Hello from the customer"));
		server.command("end");
		waitFor("[CustomerWindow] Showing finished");
		assertEquals("0", user("fields"));
	}

	@Test
	void acceptPromptAccepted() throws Exception {
		startServer(null);
		server.acceptPrompt = true;
		startCustomer("connectnow", "true");
		assertEquals("clicked Accept", user("click Accept"));
		waitFor("[CustomerWindow] Showing connected");
	}

	@Test
	void acceptPromptDeclined() throws Exception {
		startServer(null);
		server.acceptPrompt = true;
		startCustomer("connectnow", "true");
		assertEquals("clicked Cancel", user("click Cancel"));
		waitFor("[CustomerWindow] Error");
		assertFalse(server.sessions.get(0).connected);
	}

	/** A browser command that writes the URL it is given to a file, then exits with the code given; returns the file */
	Path opener(String name, String urlArgument, int exit) throws Exception {
		Path bin = Files.createDirectories(tmp.resolve("bin"));
		Path opened = tmp.resolve(name + ".opened");
		Files.writeString(bin.resolve(name), "#!/bin/sh\necho " + urlArgument + " > " + opened + "\nexit " + exit + "\n");
		bin.resolve(name).toFile().setExecutable(true);
		return opened;
	}

	/** A failing xdg-open hands the URL on to the next opener; a working one alone gets it */
	@ParameterizedTest
	@ValueSource(ints = { 0, 3 })
	void endOfSessionUrlOpened(int xdgOpenExit) throws Exception {
		Path xdgOpened = opener("xdg-open", "\"$1\"", xdgOpenExit);
		Path gioOpened = opener("gio", "\"$2\"", 0);
		startServer(null);
		server.endOfSessionURL = "http://127.0.0.1:9/thanks";
		startCustomer("connectnow", "true");
		waitFor("[CustomerWindow] Showing connected");
		server.command("end");
		waitFor("[LinuxBrowser] Opened URL with " + (xdgOpenExit == 0 ? "xdg-open" : "gio"));
		assertEquals("http://127.0.0.1:9/thanks", Files.readString(xdgOpened).trim());
		assertEquals(xdgOpenExit != 0, Files.exists(gioOpened));
		if (xdgOpenExit != 0) assertEquals("http://127.0.0.1:9/thanks", Files.readString(gioOpened).trim());
	}
}
