package utils.swing.simplelist;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Thin wrapper over one ReentrantReadWriteLock; each get must be paired with its release on the
 * same thread, or the lock stays held.
 */
public class SimpleLock 
{
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public void getReadLock() 	{ lock.readLock().lock(); 	}
	public void releaseReadLock() 	{ lock.readLock().unlock(); }

	public void getReadWriteLock() {lock.writeLock().lock();}
	public void releaseReadWriteLock() {lock.writeLock().unlock();}

	
	// takes the write lock, then downgrades to the read lock before releasing both
	public static void main(String[] args) {
		SimpleLock lock=new SimpleLock();
		lock.getReadWriteLock();
		lock.getReadLock();
		lock.releaseReadWriteLock();
		lock.releaseReadLock();
	}
}
