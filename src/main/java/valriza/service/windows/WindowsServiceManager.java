package valriza.service.windows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;

import valriza.ostools.RunCommandGetOutputJW;
import valriza.ostools.RunCommandGetOutputJW.CommandResponse;

/**
 * Installs and removes Windows services through the SimpleService utility, which reads a
 * ".service" file of KEY:value lines (the format SimpleServiceUtil writes).
 */
public class WindowsServiceManager {

	private final File simpleServiceExe;

	public WindowsServiceManager(File simpleServiceExe) {
		this.simpleServiceExe = simpleServiceExe;
	}

	/**
	 * @param livenessFile a file the service touches while it runs, or null
	 */
	public void writeDotServiceFile(File dotServiceFile, String serviceName, String displayName, File workingDir, String commandLine, File stopWorkingDir, String stopCommandLine, boolean interactive, boolean runOnce, File livenessFile) throws IOException {
		dotServiceFile.getAbsoluteFile().getParentFile().mkdirs();
		try (PrintStream pout = new PrintStream(new FileOutputStream(dotServiceFile), false, Charset.defaultCharset().name())) {
			pout.println("NAME:" + serviceName);
			pout.println("DISPLAYNAME:" + displayName);
			pout.println("DESCRIPTION:" + displayName);
			pout.println("WORKINGDIR:" + workingDir.getAbsolutePath());
			pout.println("CMDLINE:" + quote(commandLine));
			if (stopCommandLine != null && stopCommandLine.length() > 0) {
				pout.println("STOPWORKINGDIR:" + stopWorkingDir.getAbsolutePath());
				pout.println("STOPCMDLINE:" + quote(stopCommandLine));
			}
			pout.println("AUTORESTART:yes");
			pout.println("INTERACTIVE:" + (interactive ? "yes" : "no"));
			pout.println("RUNONCE:" + (runOnce ? "yes" : "no"));
			if (livenessFile != null) pout.println("LIVENESSFILE:" + livenessFile.getAbsolutePath());
		}
		System.out.println("[WindowsServiceManager] Wrote " + dotServiceFile);
	}

	public void installService(File dotServiceFile) throws IOException {
		run("-install", dotServiceFile);
	}

	public void removeService(File dotServiceFile) throws IOException {
		run("-remove", dotServiceFile);
	}

	private void run(String action, File dotServiceFile) throws IOException {
		String[] command = { simpleServiceExe.getAbsolutePath(), action, dotServiceFile.getAbsolutePath() };
		CommandResponse response = RunCommandGetOutputJW.runCommand(command, simpleServiceExe.getAbsoluteFile().getParentFile(), true, true);
		if (response == null) throw new IOException("Unable to run " + simpleServiceExe);
		System.out.println("[WindowsServiceManager] SimpleService " + action + " returned " + response.returnCode + " " + response.stdout);
		if (response.returnCode != 0) throw new IOException("SimpleService " + action + " failed (" + response.returnCode + ")");
	}

	private static String quote(String path) {
		return path.startsWith("\"") ? path : "\"" + path + "\"";
	}
}
