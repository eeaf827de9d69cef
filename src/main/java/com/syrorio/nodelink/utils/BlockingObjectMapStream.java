/*
 * Keeps one BlockingObjectInputStream per string key, created on first use by put, get, count or
 * drain, so producers and consumers meet by key. When setUseTimeout has set a positive timeout, a
 * lookup may start a background sweep, at most once per check interval. The sweep closes and
 * removes streams idle longer than the timeout unless keepOpen exempted their key, and readers
 * blocked on a removed stream get its IOException.
 */
package com.syrorio.nodelink.utils;

import java.io.IOException;
import java.util.HashMap;

import utils.progtools.clock.TimingClock;

public class BlockingObjectMapStream<T> {
	
	final HashMap<String, BlockingObjectInputStream<T>> map = new HashMap<>();
	final Object map_LOCK = new Object();
	
	long lastMaintain = TimingClock.currentTimeMillis();
	
	long timeoutMs;
	long checkMs;
	
	public void setUseTimeout(int timeout_mins, int check_mins) {
		// For example, (5, 1) gives 300000 ms and 60000 ms; a timeout of zero disables sweeps.
		this.timeoutMs = timeout_mins * 60_000L; // convert to ms
		this.checkMs = check_mins * 60_000L;
	}
	
	final HashMap<String, String> noTimeout = new HashMap<>();
	public void keepOpen(String key) {
		synchronized(map_LOCK) {
			noTimeout.put(key, key);
		}
	}
	


	
	public int size() {
		synchronized(map_LOCK) {
			return map.size();
		}
	}
	
	
	private BlockingObjectInputStream<T> getOrCreateBin(String key) {
		BlockingObjectInputStream<T> bin;
		synchronized (map_LOCK) {
			maintainUnderLock();
			
			bin = map.get(key);
			if (bin == null) {
				bin = new BlockingObjectInputStream<T>();
				map.put(key, bin);
				
			}
		}
		return bin;
	}
	
	public void drain(String key) {
		getOrCreateBin(key).clear();
	}
	
	public int count(String key) {
		return getOrCreateBin(key).size();
	}
	
	/** returns count */
	public int put(String key, T o) {
		BlockingObjectInputStream<T> bin = getOrCreateBin(key);
		
		bin.add(o);
		
		return bin.size();
		
	}
	

	/**
	 * The stream is removed before it is closed, so later calls get a fresh stream while readers
	 * of the old one fail.
	 */
	public void clear(String key) {
		BlockingObjectInputStream<T> bin;
		synchronized (map_LOCK) {
			bin = map.remove(key);
		}
		
		if (bin != null) {
			bin.setClosed(new IOException("Conversation has been cleared"));
		}
	}
	
	
	public T get(String key) throws IOException, InterruptedException {
		return get(key, 0);
	}
	public T get(String key, long timeout) throws IOException, InterruptedException {
		return getOrCreateBin(key).next(timeout);
	}
	
	
	/** must be called while holding map_LOCK */
	private void maintainUnderLock() {
		if (timeoutMs <= 0) return;
		
		long now = TimingClock.currentTimeMillis();
		if (now - lastMaintain > checkMs) {
			lastMaintain = now;
			
			
			// The sweep takes map_LOCK itself, so its work begins only after the caller releases
			// the lock.
			new Maintain().start();
			
		}
	}
	
	
	class Maintain extends Thread {
		public void run() {
			synchronized (map_LOCK) {
				
				String[] keys = map.keySet().toArray(new String[0]);
				for (String key : keys) {
					BlockingObjectInputStream<T> bin = map.get(key);
					if (bin == null) continue;
					
					long age = TimingClock.currentTimeMillis() - bin.getLastUsedSC();
					// Keys passed to keepOpen are never swept, however long they sit idle.
					if (age > timeoutMs && !noTimeout.containsKey(key)) {
						map.remove(key);
						bin.setClosed(new IOException("Unused for " + age));
					}
				}
				
			}
		}
	}
}
