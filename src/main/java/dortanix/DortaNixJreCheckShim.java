package dortanix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.security.Security;

import valriza.files.AtomicRenamer;
import valriza.ostools.OSJW;

import dortanix.hidden.JWNativeAPI;
import dortanix.jwutils.JWJreVerifierApp;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.network.JWNet;
import dortanix.updater.GenericUpdater;
import dortanix.updater.JWLaunchProperties;

/**
 * Checks whether the JRE we have is okay for this app. If not, it attempts a direct JRE update
 * and exits with the "JRE not supported" code.
 */
public class DortaNixJreCheckShim {


	public static final String JRE_CHECK_NOTE = "JWAppNote-DortaNixJreCompatibilityApp";
	
	/**
	 * Entry point: it always ends in System.exit, either with the app verifier's own code or
	 * through rejectJRE. Network, DNS and native library setup come first so that a JRE update can
	 * run.
	 */
	public static void main(String[] args) {
		
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true"); // Java 7 quirk
		
		// handle timeouts
        System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
        // Both values are milliseconds, so connects and reads give up after 30 seconds.
        System.setProperty("sun.net.client.defaultReadTimeout", "30000");

        // set up DNS caching
        try {
			// Successful lookups are cached for 30 seconds and failed ones for 10. Throwable is
			// caught so that a refusal does not stop the check.
			Security.setProperty("networkaddress.cache.ttl", "30");
			Security.setProperty("networkaddress.cache.negative.ttl", "10");
		} catch (Throwable t) {
			// no permission to setup DNS caching
		}        
        
		
		try { // relax the HTTP agent restrictions
			JWNet.tryForceHttpAgentUnrestrictive();
		} catch (Throwable t) {
			// not permitted, carry on
		}

		// set up native JW API so the JRE update can run
        System.out.println("[JreShim] Fetching OSJW archives");
        try {
        	// Native libraries come from the app folder once set up, otherwise from the working
        	// directory.
        	if (JWLaunchProperties.isDortaNixSetup()) {
        		System.out.println("[JreShim] Loading native libraries from " + JWSystem.getAppFolder());
        		JWNativeAPI.loadLibraryFrom(JWSystem.getAppFolder());
        	} else {
        		// we must be in a project dev environment
        		System.out.println("[JreShim] Loading native libraries from " + new File(".").getAbsolutePath());
        		JWNativeAPI.loadLibraryFrom(new File("."));        		
        	}
        }catch (Throwable t) {
        	// Setup failures here and below are only printed, and the check carries on.
        	t.printStackTrace();
        }
        
        // fetch the OS archive
        try {
        	GenericUpdater.fetchOsArchive(new File(".").getCanonicalFile());
        } catch (Throwable t) {
        	t.printStackTrace();
        }
        
        // remove existing "cacerts"
        try {
            File master = JWSystem.getMasterFolder();
        	File [] files = master.listFiles();
        	if (files != null) {
	        	for (File file : files) {
	        		// Only folders whose names start with this prefix lose their cacerts. The
	        		// delete result is printed but not acted on.
	        		if (file.getName().startsWith("DortaNix-DortaNix") /*update variant*/) {
	        			File cacerts = new File(file, "cacerts");
	        			if (cacerts.exists()) {
	                        System.out.println("[JreShim] Clearing previous cacerts: "+ cacerts + " (result: "+ (cacerts.delete()) +")");
	        			}
	        		}
	        	}
        	}
        } catch (Throwable t) {
        	t.printStackTrace();
        }
        

        // detect old broken edge-case
        
        System.out.println("[JreShim] Checking that JRE archive includes a native launcher");
        
        if (OSJW.isWindows()) {        	
        	File nativeLauncher = JWSystem.getNativeJavaLauncher();
        	System.out.println("[JreShim] Windows detected. Launcher exists? "+ (nativeLauncher != null && nativeLauncher.exists()));
        	// On Windows, a null or missing native launcher rejects the JRE.
        	if (nativeLauncher == null || !nativeLauncher.exists()) {
        		rejectJRE();
        	}
        	
        	try {
        		File jreFolder = JWSystem.getMyJreHome();
        		// A JRE home whose name contains either of these distribution names is rejected.
        		if (jreFolder != null && (
        					  jreFolder.getName().contains("Windows64JRE-00042108830")
        				|| jreFolder.getName().contains("Windows32JRE-00042108806")
        				)
        			) {
	            	System.out.println("[JreShim] Old broken distribution detected.");
	            	rejectJRE();
        		}
        		
        	} catch (Throwable t) {
        		t.printStackTrace();
        	}
        }
        
        System.out.println("[JreShim] Checking for app JRE verifier class");
        
        // the app's note file names its JRE verifier class
        try {
        // The note file is read from the working directory. Its whole content, decoded as UTF-8
        // and not trimmed, is used as the class name.
        final File file = new File(JRE_CHECK_NOTE);
		if (!file.exists()) {
        	// no verifier class specified
            System.out.println("[JreShim] No app-specified JRE check found, refusing the JRE update");
            rejectJRE();
        } else {
    		final FileInputStream fin = new FileInputStream(file);
    		try {
    		    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
    		
    		    final byte[] buf = new byte[50000];
    		    int n = 0;
    		    // Reads until end of stream; a read of zero bytes writes nothing and keeps
    		    // looping.
    		    while (n != -1) {
    		        n = fin.read(buf);
    		        if (n > 0) bout.write(buf, 0, n);
    		    }
    		    fin.close();
    		    
    		    final String mainClass = bout.toString("UTF8");
                System.out.println("[JreShim] App-specified JRE check found - "+ mainClass);
    
    		    // The class needs a public static main(String[]) returning an Integer. A void main
    		    // returns null, and unboxing it throws, which lands in the catch below and rejects
    		    // the JRE.
    		    final Class cl = Class.forName(mainClass);
    		    final Method method = cl.getMethod("main", String[].class);	    
    		    // yippee, run the check
                int retcode = (Integer)method.invoke(null, new Object[]{args});
                System.out.println("[JreShim] App-specified JRE check returned "+ retcode);
                // Not-supported codes reject the JRE; any other code becomes this process's exit
                // code.
                if (JWJreVerifierApp.isExitCodeNotSupported(retcode)) {
                	rejectJRE();
                    
                } else {
                	// app is happy with it, get out of the way
                	System.exit(retcode);
                }
    		} finally {
    			// Covers paths that threw before the close above; a second close is harmless and
    			// its errors are swallowed.
    			try { fin.close(); } catch (Exception x) { /* No worries */ }
    		}
        }
        } catch (Exception x) {
        	x.printStackTrace();
        	System.out.println("[JreShim] Error in app-specified JRE check "+ x +", refusing the JRE update");
        	rejectJRE();
        }
	}


	/**
	 * Tries a direct JRE update, ignoring its failures, then exits with the not-supported code.
	 */
	private static void rejectJRE() {
		try {
			doDirectJreUpdate();
		} catch (Throwable t) {
			t.printStackTrace();
		}
        JWJreVerifierApp.exitJvm_JreIsNotSupported();
    }


	/**
	 * Applies the rename instructions held in a freshly created AtomicRenamer, then exits with the
	 * not-supported code. Failures are printed, not thrown.
	 */
	public static void doDirectJreUpdate() {
		System.out.println("[JreShim] Attempting to update JRE directly.");

		 try {
	    	// start from a fresh set of rename instructions
	    	File atomicUpdateInstructions = new File("jrechuckshim-atomicupdate");
	    	if (atomicUpdateInstructions.exists()) atomicUpdateInstructions.delete();
	    	GenericUpdater.atomicUpdate = new AtomicRenamer(atomicUpdateInstructions);
	    	// apply the renames now
	    	GenericUpdater.atomicUpdate.performAtomicMultiRenameNow();
	    	
			JWJreVerifierApp.exitJvm_JreIsNotSupported();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
