package com.syrorio.shelp.common.toolapi;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.customer.CustomerUser;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ToolApiProcessorTest {

	private final List<String> calls = new ArrayList<>();

	private ToolAPI recordingApi() {
		return (ToolAPI) Proxy.newProxyInstance(ToolAPI.class.getClassLoader(), new Class[] { ToolAPI.class }, (p, m, args) -> {
			calls.add(m.getName() + (args == null ? "[]" : Arrays.toString(args)));
			if (m.getName().equals("getMachineName")) return "pc-7";
			Class<?> r = m.getReturnType();
			if (r == boolean.class) return false;
			if (r == long.class) return 0L;
			if (r == double.class) return 0.0;
			return null;
		});
	}

	@Test
	void scriptCallsBecomeMarkedOutputThatIsParsedBackIntoApiCalls() throws Exception {
		ToolApiProcessor proc = new ToolApiProcessor(new ToolBoxItem(), recordingApi());
		String script = "echo start\n"
				+ "ServerUtilsLog(\"hello, \\\"world\\\"\")\n"
				+ "echo name=ServerUtilsGetMachineName()\n"
				+ "ServerUtilsSetMachineProperty(@Machine(pc 1), \"colour\", \"blue\")\n"
				+ "echo ServerUtils is not a call\n";
		String processed = proc.preprocessScript(script, "id_bash");

		// Queries are answered while preparing, output calls wait for the run.
		assertEquals(List.of("getMachineName[]"), calls);
		assertTrue(processed.contains("echo name=pc-7\n"), processed);
		assertTrue(processed.contains("echo ServerUtils is not a call"), processed);
		assertFalse(processed.contains("\nServerUtilsLog"), processed);

		Process bash = new ProcessBuilder("bash", "-c", processed).redirectErrorStream(true).start();
		byte[] out = bash.getInputStream().readAllBytes();
		assertTrue(bash.waitFor(30, TimeUnit.SECONDS));
		assertTrue(new String(out, StandardCharsets.UTF_8).startsWith("start\n"));

		// Fed in two pieces that split a marker, as a running tool's output arrives.
		int cut = new String(out, StandardCharsets.UTF_8).indexOf("SCRIPT_API") + 4;
		proc.feed(out, 0, cut);
		proc.feed(out, cut, out.length - cut);

		assertEquals(List.of("getMachineName[]",
				"log[null, hello, \"world\"]",
				"setMachineProperty[@Machine(pc 1), colour, colour, blue]"), calls);
	}

	@Test
	void malformedCallsInOutputAreSkipped() {
		ToolApiProcessor proc = new ToolApiProcessor(new ToolBoxItem(), recordingApi());
		String output = "7134136509669618402123_SCRIPT_APIServerUtilsLog(\"never closed\nSCRIPT_API_9332386195324441315379\n"
				+ "7134136509669618402123_SCRIPT_APIServerUtilsAddMachineTag(\"pc\",\"tag\")SCRIPT_API_9332386195324441315379\n";
		byte[] b = output.getBytes(StandardCharsets.UTF_8);
		proc.feed(b, 0, b.length);
		assertEquals(List.of("addMachineTag[pc, tag]"), calls);
	}

	@Test
	void askUserFormShownAsFrameCanBeSubmitted() throws Exception {
		ToolApiProcessor proc = new ToolApiProcessor(new ToolBoxItem(), recordingApi());
		CompletableFuture<String> processed = CompletableFuture.supplyAsync(() -> {
			try {
				return proc.preprocessScript("echo name=ServerUtilsAskUser(\"Name\",\"text\",\"Bob\")\n", "id_bash");
			} catch (ToolErrorException e) {
				throw new RuntimeException(e);
			}
		});
		String submit = Language.get("SUBMIT");
		assertEquals("clicked " + submit, CustomerUser.act("click", submit), "the form shows a submit button");
		assertEquals("echo name=Bob\n", processed.get(10, TimeUnit.SECONDS));
	}
}
