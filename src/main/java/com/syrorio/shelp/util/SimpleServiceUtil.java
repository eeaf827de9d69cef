/*
 * Launches Windows programs by registering a temporary service. It writes a KEY:value service
 * file, then runs SimpleService.exe -install on that file through elev_win.exe, passing optional
 * run-as credentials. Both binaries are copied into a fresh SimpleService temp directory under
 * ALLUSERSPROFILE (or java.io.tmpdir) plus SimpleHelp. That directory is held by a file lock and
 * opened up with icacls. The directory and its lock are static state guarded by PATH_LOCK and
 * reused while both binaries remain present. Each launch schedules its service file for deletion
 * 30 seconds later. When the last pending deletion runs, the shared cache is cleared, so the next
 * call copies the binaries again.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import valriza.files.FileLockUtil;
import valriza.progtools.ProcessPrinter;
import valriza.vm.VMFork;

import dortanix.hidden.JWWindowsNativeAPI;

import utils.files.FileUtil;
import utils.ostools.win32.OSWin;
import utils.progtools.threads.ThreadManager;

/**
 * This provides access to the "simpleservice" utility
 *
 */
public class SimpleServiceUtil {

	/**
	 * ELEVATE_SH_DIRECTORY = Location for elevated exe that runs SimpleService.
	 * ELEVATESH_LOCK = File lock on the lock file inside that directory, so that it is not deleted by another instance.
	 */
	private final static Object PATH_LOCK = new Object();
	/**
	 * Shared by all instances; read and written only while PATH_LOCK is held.
	 */
	private static File ELEVATE_SH_DIRECTORY = null;
	private static FileLockUtil.LockResult ELEVATESH_LOCK = null;
	/**
	 * Number of launches whose delayed cleanup has not run yet; it is only changed under
	 * PATH_LOCK.
	 */
	private static int PENDING_LAUNCHES = 0;
	/**
	 * Runs the delayed cleanup tasks scheduled by waitAndDelete.
	 */
	public static final ThreadManager threadManager = new ThreadManager("SimpleServiceUtil", 5, 2, TimeUnit.SECONDS);

    private final File serviceDir;
	/**
	 * The targeted username to run a process as
	 */
    private final String password, username;
	/**
	 * Rebuilt before every launch, because the shared directory may have been cleared and
	 * recreated since construction.
	 */
	private String[] elevationArgs;

	public SimpleServiceUtil(File serviceDirectory) {
		this(serviceDirectory, null, null);
	}

	public SimpleServiceUtil(File serviceDirectory, String username, String password) {
		elevationArgs = new String[0];

        this.serviceDir = serviceDirectory;

        System.out.println("[SimpleServiceUtil] Native libs dir is " + this.serviceDir);

		this.username = username;
		this.password = password;

        // Primes the shared directory; setElevationArgs asks again and gets the cached copy if it
        // is still valid.
        getAllAccessibleNativeUtilsDir(serviceDir);

		setElevationArgs();
	}

	private void setElevationArgs() {
        File elevateSHDir = getAllAccessibleNativeUtilsDir(serviceDir);

		// Credentials are used only when both are given. Then the argument list is the elevator
		// path, --runas, quoted user, quoted password and the elevator path again; otherwise it is
		// just the elevator path twice.
		if(username != null && password != null) {
			elevationArgs = new String[] {
                    new File(elevateSHDir, "elev_win.exe").getAbsolutePath(), "--runas", escape(username), escape(password), new File(elevateSHDir, "elev_win.exe").getAbsolutePath()
		    };
		} else {
			elevationArgs = new String[] {
                    new File(elevateSHDir, "elev_win.exe").getAbsolutePath(), new File(elevateSHDir, "elev_win.exe").getAbsolutePath()
		    };
		}
	}

	/**
	 * Quotes a value for a Windows command line. Backslashes are kept as-is unless they precede a
	 * quote or the end of the value, where they must be doubled. For example, a\"b has one
	 * backslash before the quote, which becomes three backslashes plus the quote, giving "a\\\"b".
	 */
	public static String escape(String value) {
		StringBuilder result = new StringBuilder();
		int slashCount = 0;

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			if (c == '"') {
				if (slashCount == 0) {
					// A quote with no preceding backslashes just gets one escaping backslash.
					result.append("\\");
				} else {
					// Need to double the slashes and add an escape for the quote

					for (int ii = 0; ii < slashCount; ii++) {
						if (ii == 0) {
							result.append("\\"); // Add escape
						}
						result.append("\\");
						result.append("\\");
					}
				}
				result.append("\"");
				slashCount = 0;
			} else if (c == '\\') {
				// Backslashes are counted rather than copied, since how they are written depends
				// on the next character.
				slashCount++;
			} else {

				for (int ii = 0; ii < slashCount; ii++) {
					result.append("\\");
				}

				result.append(c);
				slashCount = 0;
			}
		}

		// Trailing backslashes are doubled so they do not escape the closing quote that is added
		// next. For example, x\ becomes "x\\".
		if (slashCount > 0) {

			for (int i = 0; i < slashCount; i++) {
				result.append("\\"); // Add escape
				result.append("\\"); // Add escape
			}
		}
		return "\"" + result + "\"";
	}

	public Process launchVmForkViaService(File simpleserviceDir, File workingDirectory, VMFork fork) {
		try {
			if(workingDirectory == null) {
				workingDirectory = new File(".");
			}
			String workingDir = workingDirectory.getCanonicalPath( );
			// A working directory starting with \\ is a UNC network path, so a fresh local temp
			// directory is used instead.
			if ( workingDir.startsWith("\\\\")) {
				System.out.println("[SimpleHelpService] Found UNC path again: "+workingDir);
				File temp = FileUtil.createTempDirectory("mousemover");
				workingDir = temp.getCanonicalPath();
			}
			System.out.println("[SimpleHelpService] Using a working directory of "+workingDir);

            // Replaces the caller's directory with the shared copy, or with the caller's own
            // directory if the copy could not be made.
            simpleserviceDir = getAllAccessibleNativeUtilsDir(simpleserviceDir);
            setElevationArgs();

            File serviceFile = File.createTempFile("MMoveLauncher", ".service", simpleserviceDir);

			byte[] config;
			// Random suffix from 0 to 99,999,999, so that launches in parallel register distinct
			// service names.
			String serviceName = "ShTemporaryService" + ( (long) (Math.random() * 100000000));
			System.out.println("[SimpleServiceUtil] Writing service file " + serviceFile);

			String runInSessionSuffix = "";

			if (!OSWin.isWindowsPreXp()) {
				// Flag to runs SimpleService to have it target the current user session.
				int sessionID = JWWindowsNativeAPI.getInstance().getTsMySessionId();
				int consoleID = JWWindowsNativeAPI.getInstance().getTsConsoleSessionId();

				// Only a process outside the console session adds the flag. For example, session 2
				// with console 1 gives --slConnectToSessionID2.
				if (sessionID != consoleID) {
					runInSessionSuffix = "--slConnectToSessionID" + sessionID;
				}
			}

			// Which variation of the command to use depends on the windows version.
			// Pre-XP runs the fork directly, later versions launch it through session_win.exe.
			String cmdline;
			if (OSWin.isWindowsPreXp()) {
				cmdline = fork.forkAsCommandString(new String[0]);
			} else {
				// session_win.exe is taken from the constructor's directory, not from the shared
				// copy used for the other binaries.
				cmdline = "\"" + serviceDir + "\\session_win.exe\" " + runInSessionSuffix + " " + fork.forkAsCommandString(new String[0]);
			}
			// runOnce=true, autorestart=false, no DOCAD entry.
			config = getServiceConfiguration(serviceName, serviceName, serviceName, workingDir, cmdline, false, !OSWin.isWindows7OrAbove(), true, null);
			System.out.println("[SimpleServiceUtil] Service File Configuration:\n" + new String(config, Charset.defaultCharset()));
			FileUtil.writeFile(serviceFile, config);

			//Gather commands
			ArrayList<String> commands = new ArrayList<String>();
			// The elevator arguments come first, so SimpleService.exe and its -install arguments
			// are appended as the program the elevator runs.
			Collections.addAll(commands, elevationArgs);

			if (simpleserviceDir != null) {
				File simpleServiceBinary = new File(simpleserviceDir, "SimpleService.exe");
				boolean exists = simpleServiceBinary.exists();
				if (exists) {
					System.out.println("[SimpleServiceUtil] Launching using SimpleService (exists: true)");
					commands.add(simpleServiceBinary.getAbsolutePath());
				} else {
					System.out.println("[SimpleServiceUtil] WARNING: Unable to launch using (" + simpleServiceBinary.getAbsolutePath() + ") as the file does not exist, even though it did a moment ago?");
					commands.add("SimpleService.exe");
				}
			} else {
				commands.add("SimpleService.exe");
			}
			commands.add("-install");
			commands.add(serviceFile.getAbsoluteFile().getCanonicalPath());
			String[] cmds = commands.toArray(new String[0]);

			System.out.println("[SimpleServiceUtil] Forking with elevation.");
            if (CentralDebugging.SIMPLE_SERVICE_VERBOSE) {
				System.out.println("[SimpleServiceUtil] Dir: " + simpleserviceDir);
				System.out.println("[SimpleServiceUtil] " + Arrays.toString(cmds));
			}
			// Deletion is scheduled before exec, so the 30-second window starts now and the file
			// is removed even if exec throws.
			waitAndDelete(serviceFile);

			// Runs in the shared directory. An IOException at any step is printed and the method
			// returns null.
			return Runtime.getRuntime().exec(cmds, null, simpleserviceDir);
		} catch (IOException x) {
			x.printStackTrace();
			return null;
		}
	}

    /**
     * Writes one KEY:value line per field. A null Boolean leaves its line out, while true and
     * false become yes and no; for example, runOnce true gives RUNONCE:yes.
     */
    public byte[] getServiceConfiguration(String serviceName, String displayName, String description, String workingDir, String cmdLine,
                                                Boolean autoRestart, Boolean interactive, Boolean runOnce, Boolean doCad) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream pout = new PrintStream(new BufferedOutputStream(bout));
        pout.println("NAME:" + serviceName);
        pout.println("DISPLAYNAME:" + displayName);
        pout.println("DESCRIPTION:" + description);
        pout.println("WORKINGDIR:" + workingDir);
        pout.println("CMDLINE:" + cmdLine);

        if(autoRestart != null) {
            pout.println("AUTORESTART:".concat(autoRestart ? "yes" : "no"));
        }
        if(interactive != null) {
            pout.println("INTERACTIVE:".concat(interactive ? "yes" : "no"));
        }
        if(runOnce != null) {
            pout.println("RUNONCE:".concat(runOnce ? "yes" : "no"));
        }
        if(doCad != null) {
            pout.println("DOCAD:".concat(doCad ? "yes" : "no"));
        }

        // Closing flushes the buffered stream into bout; without it, toByteArray could return
        // partial or empty content.
        pout.close();

        return bout.toByteArray();
    }

	/**
	 * Registers a run-once service with an empty CMDLINE and DOCAD:yes, going through the same
	 * elevation path as launchVmForkViaService.
	 */
	public Process doCadViaService() {
		try {
		    File simpleserviceDir = getAllAccessibleNativeUtilsDir(this.serviceDir);
		    setElevationArgs();

			File serviceFile = File.createTempFile("CadLauncher", ".service", simpleserviceDir);
			System.out.println("[SimpleServiceUtil] Writing service file " + serviceFile);

            String serviceName = "ShTemporaryService" + ( (long) (Math.random() * 100000000));
            byte[] serviceConfiguration = getServiceConfiguration(serviceName, serviceName, serviceName, new File(".").getAbsoluteFile().getCanonicalPath(), "", false, !OSWin.isWindows7OrAbove(), true, true);

            FileUtil.writeFile(serviceFile, serviceConfiguration);

			System.out.println("[SimpleServiceUtil] Setting temp directory readable now.");

			System.out.println("[SimpleServiceUtil] Finished writing to service file " + serviceFile);

			// Gather all commands to run. If elevationArgs contains a command, name the binary to run.
			ArrayList<String> commands = new ArrayList<String>();
			Collections.addAll(commands, elevationArgs);
			if (elevationArgs.length == 0) {
				commands.add(simpleserviceDir + "SimpleService.exe");
			} else {
				commands.add("SimpleService.exe");
			}
			commands.add("-install");
			commands.add(serviceFile.getAbsoluteFile().getCanonicalPath());
			String[] cmds = new String[commands.size()];
			commands.toArray(cmds);

			// Use elevator to run the simpleservice for installation
			System.out.println("[SimpleServiceUtil] Notifying via elevated system");
			waitAndDelete(serviceFile);

			System.out.println("[SimpleServiceUtil] Launching " + Arrays.toString(cmds) + " in " + simpleserviceDir);
			return Runtime.getRuntime().exec(cmds, null, simpleserviceDir);
		} catch (Throwable x) {
			x.printStackTrace();
			return null;
		}
	}

	/**
	 * Wait a short time delay before deleting the temporary file
	 *  - allows the elevator program to do work with it.
	 *
	 */
	private void waitAndDelete(File serviceFile) {
		// After 30 seconds the last pending launch also clears the shared directory and its lock,
		// so a later call copies the utilities again.
		synchronized (PATH_LOCK) {
			// Counted under the lock before scheduling, so another launch's cleanup cannot bring
			// the count to zero while this file is still needed.
			PENDING_LAUNCHES++;
		}
		threadManager.runAfterSecondsDelay(() -> {
			try {
				synchronized (PATH_LOCK) {
					// Only the last outstanding cleanup clears the cache and releases the lock.
					if (--PENDING_LAUNCHES == 0) {
						clearElevateSHCache(true);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			// The file deletion runs outside PATH_LOCK and happens even if clearing the cache
			// failed.
			FileUtil.deleteDir(serviceFile);
		}, 30);
	}

	/**
	 * Delete any ElevateSH directories within the temp directory.
	 * - Directories whose lock file is held by another process are skipped.
	 * @param releaseLock - Boolean flag, when true, releases any lock on a cached file.
	 */
	@SuppressWarnings("resource")
	public static void clearElevateSHCache(boolean releaseLock) {
		synchronized (PATH_LOCK) {
			// Releasing our own lock first stops our own directory from looking in use to this
			// scan.
			if (releaseLock && ELEVATESH_LOCK != null) {
				FileLockUtil.releaseLock(ELEVATESH_LOCK);
				ELEVATESH_LOCK = null;
			}

			try {
				// First remove the ElevateSH directory that I own
				if (ELEVATE_SH_DIRECTORY != null) {
					// Our own directory is deleted whatever its lock state is.
					FileUtil.robustDelete(ELEVATE_SH_DIRECTORY);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				// Next remove any SimpleHelp / ElevateSH directories in the temp directory that are not in use.
				File tempDirectory = CacheDirUtil.getAllAccessibleTempDir_Legacy();
				if (tempDirectory != null && tempDirectory.exists()) {
					File[] children = tempDirectory.listFiles();
					if (children != null) {
						for (File child : children) {
							// A directory counts as in use when its lock file exists and cannot be
							// locked right now. A successful trial lock is released immediately,
							// and the directory is then deleted.
							if (child.getName().startsWith("SimpleHelp") || child.getName().startsWith("ElevateSH")) {
								File lock = new File(child, "lock");
								if (lock.exists()) {
									FileLockUtil.LockResult lockResult = FileLockUtil.tryLockFile(lock);
									if (lockResult == null) {
										System.out.println("[SimpleServiceUtil] Directory " + child + " is in use.");
										continue;
									} else {
										FileLockUtil.releaseLock(lockResult);
									}
								}
								System.out.println("[SimpleServiceUtil] Directory " + child + " is not in use.");
								FileUtil.deleteDir(child);
							}
						}
					}
					// The temp directory is listed again after the deletions and removed as well
					// if nothing is left.
					children = tempDirectory.listFiles();
					if (children != null && children.length == 0) {
						FileUtil.robustDelete(tempDirectory);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			// Always reset, so the next getAllAccessibleNativeUtilsDir call builds a fresh
			// directory.
			ELEVATE_SH_DIRECTORY = null;
		}
	}

	/**
	 * Confirm that this cached directory exists and has the required files to work.
	 */
	private static boolean isValidElevateSHDirectory(File dir) {
		synchronized (PATH_LOCK) {
			if (dir == null || !dir.exists()) {
				System.out.println("[SimpleServiceUtil] Utilities directory does not exist.");
				return false;
			}

			File simpleService = new File(dir, "SimpleService.exe");
			File elev_win = new File(dir, "elev_win.exe");

			// A zero-length binary counts as missing, which also rejects a half-finished copy.
			if (!simpleService.exists() || !elev_win.exists() || simpleService.length() == 0 || elev_win.length() == 0) {
				System.out.println("[SimpleServiceUtil] Binaries are missing (" + simpleService.exists() + "," + elev_win.exists() + ")");
				return false;
			}
		}
		return true;
	}

	/**
	 * On Windows, runs icacls on the directory: grants Users read/execute, then resets the ACLs.
	 */
	private static void ensureAdministratorsCanRead(File file) {
		if (OSWin.isWindows()) {
			Process exec;
			try {
				// Grants Users read and execute on the directory, inherited by subfolders and
				// files (OI, CI) and applied recursively (/t). The second command then resets the
				// ACLs to their inherited defaults.
				exec = Runtime.getRuntime().exec("icacls \"" + file.getAbsolutePath() + "\" /t /grant Users:(OI)(CI)(RX)");
				new ProcessPrinter(exec, System.out, System.err);
				exec.waitFor();

				exec = Runtime.getRuntime().exec("icacls \"" + file.getAbsolutePath() + "\" /t /reset");
				new ProcessPrinter(exec, System.out, System.err);
				exec.waitFor();
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static File getAllAccessibleNativeUtilsDir(File sourceNativeLibsDir) {
		synchronized (PATH_LOCK) {
			// A cached directory that still holds both non-empty binaries is reused without
			// copying again.
			if(isValidElevateSHDirectory(ELEVATE_SH_DIRECTORY)) {
				return ELEVATE_SH_DIRECTORY;
			}

			try {
                File simpleHelpDirectory;
                if (OSWin.isWindows()) {
                    String programData = WEnv.getEnv("ALLUSERSPROFILE");

                    if (programData == null) {
                        simpleHelpDirectory = new File(System.getProperty("java.io.tmpdir"));
                    } else {
                        simpleHelpDirectory = new File(programData);
                    }
                } else {
                    simpleHelpDirectory = new File(System.getProperty("java.io.tmpdir"));
                }

                simpleHelpDirectory = new File(simpleHelpDirectory, "SimpleHelp");

                if (!simpleHelpDirectory.exists()) {
                    simpleHelpDirectory.mkdir();
                } else {
                    // An existing folder is passed to FileUtil.cleanDirectory with the
                    // SimpleService prefix and 2 * 60 * 1000 = 120,000 ms.
                    FileUtil.cleanDirectory(simpleHelpDirectory, "SimpleService", 2 * 60 * 1000);
                }

				// createTempDirectory adds a unique suffix, so separate processes get separate
				// directories under the same SimpleHelp folder.
				File simpleServiceDirectory = Files.createTempDirectory(simpleHelpDirectory.toPath(), "SimpleService").toFile();

				File lockFile = new File(simpleServiceDirectory, "lock");
				// If the lock file already exists, the method only warns and goes on to lock it.
				if (!lockFile.createNewFile()) {
					System.out.println("[SimpleServiceUtil] WARNING: Unable to create lock file " + lockFile);
				}
				// Any lock held on an earlier directory is dropped before the new one is taken.
				if (ELEVATESH_LOCK != null) {
					FileLockUtil.releaseLock(ELEVATESH_LOCK);
					ELEVATESH_LOCK = null;
				}
				// Waits up to 2000 ms for the lock.
				ELEVATESH_LOCK = FileLockUtil.lockFileOrTimeout(lockFile, 2000);

				System.out.println("[SimpleServiceUtil] Moving ElevateSH to readable directory: " + simpleServiceDirectory.getAbsolutePath());
				FileUtil.copy(new File(sourceNativeLibsDir, "SimpleService.exe"), new File(simpleServiceDirectory, "SimpleService.exe"));
				FileUtil.copy(new File(sourceNativeLibsDir, "elev_win.exe"), new File(simpleServiceDirectory, "elev_win.exe"));

				System.out.println("[SimpleServiceUtil] Setting temp directory readable now.");
				ensureAdministratorsCanRead(simpleServiceDirectory);

				// Published only after the copies and the permission change complete. If anything
				// throws before that, the source directory is returned and the cached directory is
				// left unchanged, although a new lock may already be held.
				ELEVATE_SH_DIRECTORY = simpleServiceDirectory;
			} catch (Throwable t) {
				System.out.println("[SimpleServiceUtil] Unable to create all-accessible dir (" + t + "), returning " + sourceNativeLibsDir);
				return sourceNativeLibsDir;
			}

			return ELEVATE_SH_DIRECTORY;
		}
	}
}
