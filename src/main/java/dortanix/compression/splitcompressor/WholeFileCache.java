/*
 * Keeps whole file contents in memory keyed by File, for callers who pair each openFile with a
 * releaseFile. openFile reads a file from disk only when it is not yet cached, and it raises a use
 * counter; releaseFile lowers that counter. A background task runs every 5 seconds and drops
 * entries whose counter is zero and that have been idle for over 5000 ms. The task, openFile and
 * releaseFile all lock this instance, so the map and the byte total stay consistent.
 */
package dortanix.compression.splitcompressor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import utils.files.FileUtil;
import utils.progtools.threads.ThreadManager;

/*
Reference counted in-memory cache of whole file contents.
Unused entries are removed periodically.
*/
public class WholeFileCache {

	static class CachedFile{
		
		byte[] data;
		int counter;
		/**
		 * Time of the last increment or decrement; the cleanup task measures idleness from this
		 * value.
		 */
		long lastSet;
		
		public void increment(){
			this.counter++;
			this.lastSet = System.currentTimeMillis();
		}
		
		public void decrement(){
			// The counter never goes below zero, so extra releases are ignored.
			if (this.counter>0){
				this.counter--;
				this.lastSet = System.currentTimeMillis();
			}
		}
	}
	
	private HashMap<File, CachedFile> wholeFileCache = new HashMap<>();
	/**
	 * Sum of the lengths of all cached arrays; it rises on a load and falls on eviction.
	 */
	private long totalCacheBytes = 0;
	
	private ThreadManager cleanupManager = new ThreadManager("WholeFileCache", 1);
	public WholeFileCache(){
		cleanupManager.runRepeatedly(() -> {
			synchronized(this){
				System.out.println("[WholeFileCache] Size is "+wholeFileCache.size()+" (totalCacheBytes:"+totalCacheBytes+")");

				Set<File> files = wholeFileCache.keySet();
				Iterator<File> iterator = files.iterator();
				while (iterator.hasNext()){
					File file = iterator.next();
					CachedFile cachedFile = wholeFileCache.get(file);

					if (cachedFile==null
							|| (cachedFile.counter==0 && System.currentTimeMillis()-cachedFile.lastSet>5000)){
						// Removing through the iterator avoids a ConcurrentModificationException
						// on the key set.
						iterator.remove();
						if (cachedFile!=null && cachedFile.data!=null){
							totalCacheBytes-=cachedFile.data.length;
							// Callers that already received the array keep their own reference;
							// only the cache lets go of it.
							cachedFile.data = null;
						}
						System.out.println("[WholeFileCache] Removing cache for "+getFileName(file)+" (total:"+totalCacheBytes+")");
					}
				}
			}
		}, 5, TimeUnit.SECONDS);
	}
	
	public void destroy(){
		cleanupManager.shutdownNow();
	}
	
	/*
	Fetches the file data, reading the file only once while it is cached.
	*/
	public byte[] openFile(File file) throws IOException{
		synchronized(this){
			CachedFile cachedFile = wholeFileCache.get(file);
			if (cachedFile==null){
				cachedFile = new CachedFile();
				// The entry is put in the map before reading; if the read fails it is removed
				// from the map again.
				wholeFileCache.put(file, cachedFile);

				try{
					// cache
					cachedFile.data = FileUtil.readFile(file);
					totalCacheBytes+=cachedFile.data.length;
				}catch(Throwable t){
					wholeFileCache.remove(file);
					System.out.println("[WholeFileCache] Error while reading: "+file+" ("+file.length()+")");
					throw t;
				}
			}
			// This runs for cache hits too, so every openFile call needs its own releaseFile
			// before the entry can be evicted.
			cachedFile.increment();

			System.out.println("[WholeFileCache] ∧"+cachedFile.counter+" "+getFileName(file)+" / "+cachedFile.data.length+" bytes (total:"+totalCacheBytes+")");
			return cachedFile.data;
		}
	}
	
	public void releaseFile(File file){
		synchronized(this){
			CachedFile cachedFile = wholeFileCache.get(file);
			if (cachedFile!=null){
				cachedFile.decrement();
				
				System.out.println("[WholeFileCache] ∨"+cachedFile.counter+" "+getFileName(file));
			}
		}
	}

	/**
	 * Keeps only the last two path components; for example, /a/b/c.txt gives b/c.txt with a slash
	 * separator.
	 */
	private static String getFileName(File file){
		String path = file.getAbsolutePath();
		String[] split = path.split(Pattern.quote(File.separator));
		
		if (split.length<2){
			return path;
		}
		
		return split[split.length-2]+File.separator+split[split.length-1];
	}
}
