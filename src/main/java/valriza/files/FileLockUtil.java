package valriza.files;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.OverlappingFileLockException;

import valriza.ostools.OSJW;

/**
 * Commonly used file-locking utilities for OS level file locking.
 */
public class FileLockUtil {

	public static class LockResult {
		/** The file being locked */
		public File lockFile;
		/** Open file, maybe */
		public RandomAccessFile openRAF;
		/** File lock, probably has value */
		public FileLock lock;
		/**
		 * Local method to initialize values instead as well
		 * @param fileToLock what I want to lock
		 * @throws IOException if the file can't be opened
		 */
		public void init(File fileToLock) throws IOException {
			this.lockFile = fileToLock;
			this.openRAF = new RandomAccessFile(fileToLock,"rw");
			this.lock = null;
			if (!fileToLock.exists()){
				// Zero length applies only when the file did not exist before the RandomAccessFile
				// was opened.
				openRAF.setLength(0);
			}

			// on Linux, also give the lock file full permissions
			FileLockUtil.setReadable(fileToLock);
		}
	}

	/**
	 * Safely try to release a lock, closing the open random access file, 
	 * ignoring exceptions, ignoring null input.
	 * @param lock to release
	 */
	public static void releaseLock(LockResult lock){
		if (lock==null) return;
		if (lock.lock!=null){
			try {
				lock.lock.release();
			} catch (Throwable t) {
				//ignore
			}
		}
		if (lock.openRAF!=null){
			try {
				lock.openRAF.close();
			} catch (Throwable t) {
				//ignore
			}
		}
	}

	/**
	 * Try to get a file lock on a file.  This will timeout and return null if it takes more than the
	 * given timeout milliseconds or if interrupted due to any reason, otherwise the LockResult
	 * object is returned with the file open and locked 
	 * @param fileToLock must not be null
	 * @param timeout in milliseconds
	 * @return Unless timeout occurred or was interrupted, lock which must be later released by caller
	 */
	public static LockResult lockFileOrTimeout(File fileToLock, long timeout){

		GetLockThread lockThread = new GetLockThread(fileToLock);
		// The monitor is taken before start so the thread cannot notify before this thread is
		// waiting, which would make wait run the full timeout.
		synchronized (lockThread){
			lockThread.start();
			try {
				// Returns on notify or after timeout; an interruption also ends the wait and is
				// swallowed.
				lockThread.wait(timeout);
			} catch (InterruptedException x){
			} finally {
				// Set under the monitor so a lock obtained after the timeout is released by the
				// thread instead of being left held.
				lockThread.die();
			}
			// Null on timeout, interruption or failure.
			return lockThread.lockResult;
		}
	}
	private static class GetLockThread extends Thread {
		private File fileToLock;
		private LockResult lockResult;
		private boolean die = false;
		public GetLockThread(File fileToLock){
			this.fileToLock=fileToLock;
		}
		public void die(){
			this.die=true;
		}
		@Override
		public void run(){
			LockResult lock = new LockResult();
			try {
				lock.init(fileToLock);
				// Blocks until the exclusive lock is granted; a caller that gave up is handled
				// through the die flag.
				lock.lock = lock.openRAF.getChannel().lock();
				// Read under the monitor, which the caller holds until it has called die().
				synchronized (this){
					if (die){
						if (lock.lock!=null) FileLockUtil.releaseLock(lock);
						lockResult=null;
					} else {
						lockResult=lock;
					}
					notifyAll();
				}
			} catch (Throwable t) {
				FileLockUtil.releaseLock(lock);
				if ((t instanceof AsynchronousCloseException)
				||  (t instanceof FileLockInterruptionException)
				){
					// expected when the lock attempt is abandoned
				} else {
					t.printStackTrace();
				}
				synchronized (this){
					notifyAll();
				}
			}
		}
	}

	/**
	 * Try to get a shared file lock on a file, blocking until it can be acquired or an exception
	 * occurs, or returning null.
	 * @param fileToLock must not be null
	 * @param clearLockFile whether to clear the lock file's contents before locking
	 * @return lock if successful, null on failure
	 */
	public static LockResult sharedLockFile(File fileToLock, boolean clearLockFile){

		// get a file to lock, creating it if needed
		LockResult lock = new LockResult();
		try {
			lock.init(fileToLock);
			// Truncating happens before the lock is taken, so it can clear contents while another
			// process holds the lock.
			if (clearLockFile) lock.openRAF.setLength(0);
			// actually lock the file
			lock.lock = lock.openRAF.getChannel().lock(0, Long.MAX_VALUE, true);
		} catch (Throwable t){
			if (lock.openRAF!=null) try {
				lock.openRAF.close();
			} catch (IOException ioe){
			//ignore
			}
			t.printStackTrace();
			return null;
		}
		return lock;
	}
	
	/**
	 * Check whether an existing file is currently locked by someone else.
	 * @param fileToLock the file to check
	 * @return true if the lock could not be acquired, false otherwise or on any error
	 */
	public static boolean isFileCurrentlyLocked(File fileToLock) {
		try {
			if (!fileToLock.exists()) return false;
			boolean isRunning = false;
			try(RandomAccessFile raf = new RandomAccessFile(fileToLock, "rw"); ){
	
				FileLock lock = null;
				try {
					// Returns null when another process holds the lock; the exception below means
					// this JVM already holds a lock on it.
					lock = raf.getChannel().tryLock();
					
				} catch (OverlappingFileLockException x){
					// something else has successfully gotten the lock
				}
				if (lock==null){
					// check failed
					isRunning=true;
				} else {
					// The probe lock is released right away, so the check leaves the file
					// unlocked.
					lock.release();
				}
			}
			return isRunning;
		} catch (Throwable x){}
		return false;
	}

	/**
	 * Try to get an exclusive file lock on a file, without blocking.
	 * @param fileToLock must not be null
	 * @return lock if successful, null on failure
	 */
	public static LockResult tryLockFile(File fileToLock){

		LockResult lock = new LockResult();
		try {
			lock.init(fileToLock);
			// actually lock the file
			lock.lock = lock.openRAF.getChannel().tryLock();

			// check whether the tryLock succeeded
			if (lock.lock==null) throw new IOException("Trying to get lock failed");
			
		} catch (Throwable t){
			if (lock.openRAF!=null) try {
				lock.openRAF.close();
			} catch (IOException ioe){
			//ignore
			}
			return null;
		}
		return lock;
		
	}
	
	/**
	 * On Linux, recursively give the lock file full permissions right after it is opened,
	 * so that other users' processes can use it as well.
	 * @param fileToLock the lock file
	 */
	private static void setReadable(File fileToLock){
		if (OSJW.isLinux()){
			try {
				PermissionsUtilJW.setRecursiveFullPermissions(fileToLock.getAbsolutePath());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
}
