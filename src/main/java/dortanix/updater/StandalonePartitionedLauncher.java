/*
 * Finds the directory holding the launcher jar from the JVM class path and runs a named class's
 * static main from two sibling jars, through a new URLClassLoader whose parent is the system class
 * loader. When that class cannot be loaded because the running JVM is too old, the recovery path
 * takes over. It first exits with status 55 for a sanity-check launch. Otherwise it picks the
 * launch class for the target and re-forks it on the JRE reported by JREFinder. If that JRE is the
 * one already in use, it rethrows the error.
 */
package dortanix.updater;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import dortanix.legacyutils.JREFinder;
import dortanix.legacyutils.VMStateUtil;

/** Launches a target class from the standalone jars next to jwstandalonelaunch.jar */
public class StandalonePartitionedLauncher {
	
	/**
	 * Returns normally only if the target's main returns; the recovery branch either exits the JVM
	 * or rethrows the class version error.
	 */
	public static void launch(String args[], String targetClass) throws Exception {
		
		File jardir = null;
		final String myjar = "jwstandalonelaunch.jar";
		final String cpath = System.getProperty("java.class.path");
		final String sep = System.getProperty("path.separator");
		// The loop does not break, so if several class path entries end with the jar name, the
		// last one decides the directory.
		for (final String s : cpath.split(sep)) {
			String entry = s.trim();
			if (entry.endsWith(myjar)) {
				// Cutting the jar name off the entry leaves its directory with a trailing
				// separator, e.g. "/opt/app/jwstandalonelaunch.jar" gives "/opt/app/". A bare
				// "jwstandalonelaunch.jar" gives an empty path, which resolves to the working
				// directory.
				jardir = new File(entry.substring(0, entry.length() - myjar.length())).getAbsoluteFile();
			}
		}

		if (jardir == null) {
			throw new Exception("Could not find dir for GU jars");
		}

		// Both jars are expected beside the launcher jar; their URLs form the whole search path of
		// the child loader, after its parent.
		final URL gucp[] = { new File(jardir, "jwstandalone.jar").toURI().toURL(), new File(jardir, "sevenzip.jar").toURI().toURL() };
		
		try {
			// Standalone partitioned setup
			final URLClassLoader cl = new URLClassLoader(gucp, ClassLoader.getSystemClassLoader());
			final Class<?> tcl = cl.loadClass(targetClass);
			final Method main = tcl.getDeclaredMethod("main", String[].class);
			// The args array is wrapped so invoke passes it as the single String[] parameter
			// instead of spreading its elements. Anything main throws arrives wrapped in
			// InvocationTargetException, so the catch below sees only errors raised directly by
			// loading or looking up the class.
			main.invoke(null, new Object[] { args });
		} catch (final UnsupportedClassVersionError cError) {
			System.out.println("[StandalonePartitionedLauncher] Class version error detected (" + cError.getMessage() + "). Handling SH-2096.");
			cError.printStackTrace();
			
			// Check if this is a sanity test
			for(String argument:args) {
				// Any argument containing this marker is treated as a file path; if that file does
				// not exist, isSanityCheck throws FileNotFoundException out of launch.
				if(argument.contains("JWLaunchProperties-")) {
					System.out.println("[StandalonePartitionedLauncher] Analysing "+argument);
					if(isSanityCheck(argument)) {
						System.out.println("[StandalonePartitionedLauncher] This is a sanity test check.");
						System.out.flush();
						// The flush comes before System.exit so the message above is written
						// before the JVM ends with status 55.
						System.exit(55);
					}
				}
			}
			
			// Try to determine the launch method...
			VMStateUtil vmStateUtil;
			// The two known targets are relaunched through their matching launch classes; any
			// other target is relaunched as itself.
			if(targetClass.equals("dortanix.updater.GenericUpdaterJreVerifier")) {
				vmStateUtil = new VMStateUtil("dortanix.updater.GenericUpdaterJreVerifierLaunch",args);
			} else if(targetClass.equals("dortanix.updater.GenericUpdater")) {
				vmStateUtil = new VMStateUtil("dortanix.updater.GenericUpdaterLaunch",args);
			} else{
				System.out.println("[StandalonePartitionedLauncher] Unknown target class: "+targetClass);
				vmStateUtil = new VMStateUtil(targetClass,args);
			}
			
			final File latestJREHome = JREFinder.getLatestJREHome();
			// The comparison side is the directory that directly holds the java executable in use.
			final File existingJREHome = new File(vmStateUtil.getJavaExecutable()).getParentFile();
			
			System.out.println("[StandalonePartitionedLauncher] Latest JRE: "+latestJREHome);
			System.out.println("[StandalonePartitionedLauncher] Existing JRE: "+existingJREHome);
			
			// Canonical files are compared so that symlinks or relative forms of the same
			// directory count as equal.
			if(latestJREHome.getCanonicalFile().equals(existingJREHome.getCanonicalFile())) {
				// Already running on the latest JRE, so there is nothing to switch to
				throw cError;
			} else {
				vmStateUtil.setJavaHome(latestJREHome,getAppNameFromMasterFolder());
				// The forked process's return value becomes this JVM's exit status.
				final int ret = vmStateUtil.fork(true);
				System.exit(ret);
			}
		}
	}
	
	/**
	 * Walks up from the working directory while each parent's name has the tested prefix, then
	 * returns the text after the first '-' in the topmost such folder. With the prefix written P-,
	 * a working directory /x/P-Foo/P-Bar/work returns "Foo". It returns null when the start folder
	 * and its parent both lack the prefix, or when the walk reaches the root.
	 */
	private static String getAppNameFromMasterFolder() {
		File child = new File("").getAbsoluteFile();
		File parent = child.getParentFile();


		// Move up while the parent is still a DortaNix- folder
		while (parent!=null) {
			if(parent.getName().startsWith("DortaNix-")) {
				child = parent;
				parent = child.getParentFile();
				continue;
			} else {
				// Reached when the parent lacks the prefix: the answer comes from the last
				// prefixed folder, or null if the walk never moved and the start folder itself
				// lacks it.
				if(child.getName().startsWith("DortaNix-")) {
					return child.getName().substring(child.getName().indexOf("-")+1);
				} else {
					return null;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Loads the whole file into memory and decodes it as UTF-8 before searching for the marker. A
	 * read error prints its stack trace and returns false. The stream is closed in every case, and
	 * an error from close is ignored.
	 */
	private static boolean isSanityCheck(final String argument) throws FileNotFoundException {
		final File file = new File(argument);

		final BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
		try {
			final byte data[] = readAll(bin);
			final String dataString = new String(data, "UTF-8");
			return (dataString.contains("DORTANIX_SANITYCHECK"));
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				bin.close();
			} catch (final IOException e) {
				;
			}

		}
	}
	
	/**
	 * Reads until the stream reports -1 and returns every byte read, in order. A read of 0 bytes
	 * simply loops again. The caller keeps ownership of the stream and must close it.
	 */
	public static byte[] readAll(final InputStream in) throws IOException {
		final byte buf[] = new byte[65535];
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int n = 0;
		while (n != -1) {
			n = in.read(buf, 0, buf.length);
			if (n > 0) {
				bout.write(buf, 0, n);
			}
		}
		return bout.toByteArray();
	}

}
