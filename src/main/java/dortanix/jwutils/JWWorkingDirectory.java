package dortanix.jwutils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import valriza.files.FileUtilJW;

/**
 * Picks a writable place for per-run temporary directories, trying the shared "working" folder,
 * then "./unrestricted", then the system temp directory.
 */
public class JWWorkingDirectory {
	public static void cleanWorkingDirectory(File workingDirectory, String prefix, long maxAgeMS) {
		// A missing directory is not created here; there is simply nothing to clean.
		if(!workingDirectory.exists())
			return;
		// Deletion runs on its own thread so the caller is not held up; nothing waits for it or
		// reports its failures.
		Thread deleteOldBinariesThread = new Thread(() -> FileUtilJW.cleanDirectory(workingDirectory, prefix, maxAgeMS));
		deleteOldBinariesThread.start();
	}
	
	/**
	 * 
	 * First checks if shared folder contains "working" subdirectory; if not attempts to create it.
	 * If that attempt fails, or if the directory is not writeable, also checks if current directory
	 * contains "unrestricted" subdirectory; if not attempts to create it. If that fails too, the
	 * system temp directory is used.
	 * 
	 * Then, if cleanUp is set, calls cleanWorkingDirectory(), and finally creates a new temporary
	 * directory prefixed by directoryName and returns a reference to it.
	 * 
	 */
	
	public static File getWorkingDirectory(String directoryName) throws IOException {
		// No cleanup is done, so the max age of 0 is never used.
		return getWorkingDirectory(directoryName, false, 0L);
	}

	public static File getWorkingDirectory(String directoryName, boolean cleanUp, long maxAgeMS) throws IOException {
		File sharedFolder = JWSystem.getAllAppVersionsSharedFolder();
		
		File candidateTempDirectory = null;
		
		try {
			candidateTempDirectory = new File(sharedFolder, "working");
			// Permissions are widened only when this call created the folder; an existing folder
			// keeps its permissions.
			if(!candidateTempDirectory.exists() && candidateTempDirectory.mkdirs())
				JWGenericOS.set777(candidateTempDirectory, false);
			// A folder that is missing or not writable is dropped so the next fallback is tried.
			if(!candidateTempDirectory.exists() || !Files.isWritable(candidateTempDirectory.toPath())) {
				System.out.println("[JWSystem] The directory ("+candidateTempDirectory+") is not writeable...");
				candidateTempDirectory = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if(candidateTempDirectory == null) {
				// Resolved against the process's current directory, not the shared folder.
				candidateTempDirectory = new File(".", "unrestricted");
				if(!candidateTempDirectory.exists() && candidateTempDirectory.mkdirs())
					JWGenericOS.set777(candidateTempDirectory, false);
				if(!candidateTempDirectory.exists() || !Files.isWritable(candidateTempDirectory.toPath())) {
					System.out.println("[JWSystem] The directory ("+candidateTempDirectory+") is not writeable...");
					candidateTempDirectory = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// try to use default system temp directory
		
		if(candidateTempDirectory == null)
			candidateTempDirectory = new File(System.getProperty("java.io.tmpdir"));
		
		// lastly, check what we can/should clean up
		
		if(cleanUp) {
			try {
				// Cleans the chosen folder, matching entries by the same prefix used
				// for the new temp directory; for the system temp fallback that is
				// the temp directory itself.
				cleanWorkingDirectory(candidateTempDirectory, directoryName, maxAgeMS);
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
		
		
		System.out.println("[JWSystem] Creating a temporary location in "+candidateTempDirectory);

		try {
			// Files.createTempDirectory appends a random suffix to the prefix, so repeated calls
			// never reuse a directory.
			return Files.createTempDirectory(candidateTempDirectory.toPath(), directoryName).toFile();
		} catch(Throwable t) {
			t.printStackTrace();
			// try once more, in the default temp directory instead
			System.out.println("[JWSystem] Creating a temporary location in "+candidateTempDirectory);
			// Falls back to the system default temp directory; a failure here is thrown to the
			// caller.
			return Files.createTempDirectory(directoryName).toFile();
		}		
	}
}
