package com.syrorio.shelp.util;

import java.io.File;

import valriza.vm.VMFork;

import dortanix.jwutils.JWSystem;

/**
 * utility class for forking and elevating the simple help process (either SH as applet, or desktop)
 */
public class ShFork {

	/**
	 * Forks the technician JVM
	 */
	public static Process forkTechnicianSessionJVM(String className, String[] args) throws Exception {
		VMFork fork = new VMFork(className, args);
		return fork.fork();
	}

	/**
	 * Forks and optionally elevates the customer JVM.
	 */
	public static Process forkCustomerSessionJVM(boolean elevate, String className, String[] args, boolean isSimpleHelp) throws Exception {
		VMFork fork = new VMFork(className, args);

		if (isSimpleHelp) {
			//SH from applet, must set classpath by hand
			System.out.println("[ShFork] SH applet, setting classpath appropriately");
			String classPath = System.getProperty("java.class.path");
			String pathSeparator = File.pathSeparator;
			// split takes a regex. The platform path separator (";" or ":") has no special meaning
			// there.
			String[] jarPaths = classPath.split(pathSeparator);
			fork.setBaseClasspath(jarPaths);
			fork.setWorkingDir(new File("."));
		}
		else {
			fork.setWorkingDir(new File("."));
		}

		System.out.println(fork);

		Process p;

		// With elevation, the fork is started through elev_win.exe from the app folder, passed as
		// a command prefix.
		if (elevate) {

			//path to elevation application
			File elevatepath = new File(JWSystem.getAppFolder(), "elev_win.exe");

			p = fork.fork(new String[]{elevatepath.getCanonicalPath()});
		} else {
			p = fork.fork();
		}
		return p;
	}
}
