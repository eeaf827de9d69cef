package valriza.vm;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dortanix.legacyutils.VMStateUtil;

/**
 * Starts another JVM running className with this JVM's executable, VM arguments and classpath,
 * optionally behind a command prefix (e.g. an elevation launcher).
 */
public class VMFork extends VMStateUtil {
	private final String className;
	private final String[] appArguments;
	private final ArrayList<String> addedVMArguments = new ArrayList<String>();
	private File workingDir;

	public VMFork(String className, String[] appArguments) {
		super(className, appArguments);
		this.className = className;
		this.appArguments = appArguments == null ? new String[0] : appArguments;
	}

	public void setBaseClasspath(String[] paths) {
		setClasspath(String.join(File.pathSeparator, paths));
	}

	public void setWorkingDir(File dir) {
		workingDir = dir;
		setWorkingDirectory(dir);
	}

	@Override
	public void addVMArgument(String arg) {
		super.addVMArgument(arg);
		addedVMArguments.add(arg);
	}

	private List<String> getCommandLine(String[] prefix) {
		ArrayList<String> cmd = new ArrayList<String>();
		if (prefix != null) cmd.addAll(Arrays.asList(prefix));
		cmd.add(getJavaExecutable());
		// same VM arguments as VMStateUtil passes on: this JVM's, minus the hook options
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (!arg.equals("abort") && !arg.equals("exit") && !arg.equals("vfprintf")) cmd.add(arg);
		}
		if (!cmd.contains("-Djdk.attach.allowAttachSelf=true")) cmd.add("-Djdk.attach.allowAttachSelf=true");
		cmd.addAll(addedVMArguments);
		cmd.add("-cp");
		cmd.add(getClasspath());
		cmd.add(className);
		cmd.addAll(Arrays.asList(appArguments));
		return cmd;
	}

	public Process fork(String[] prefix) throws IOException {
		List<String> cmd = getCommandLine(prefix);
		System.out.println("[VMFork] " + cmd);
		return Runtime.getRuntime().exec(cmd.toArray(new String[0]), null, workingDir);
	}

	/** the command line as one string, each part in double quotes where it holds a space */
	public String forkAsCommandString(String[] prefix) {
		StringBuilder sb = new StringBuilder();
		for (String s : getCommandLine(prefix)) {
			if (sb.length() > 0) sb.append(' ');
			if (s.indexOf(' ') >= 0 && !s.startsWith("\"")) sb.append('"').append(s).append('"');
			else sb.append(s);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "VMFork" + getCommandLine(null) + (workingDir != null ? " in " + workingDir : "");
	}
}
