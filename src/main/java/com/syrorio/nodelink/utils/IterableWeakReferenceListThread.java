/*
 * A periodic worker over elements held only through weak references, so entries vanish once their
 * elements are collected. The list itself is the lock. On each run, action snapshots the live
 * elements under that lock, pruning cleared references, then calls process on them through a
 * parallel stream outside the lock. process may therefore run concurrently on different elements
 * while addToList and removeFromList proceed. An exception from one element is printed and does
 * not stop the others.
 */
package com.syrorio.nodelink.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import utils.progtools.clock.TimingClock;
import utils.progtools.threads.KillableRepeatAction;
import utils.progtools.threads.ThreadManager;

public abstract class IterableWeakReferenceListThread<T> extends KillableRepeatAction{
	protected final LinkedList<WeakReference<T>> weakReferenceList = new LinkedList<WeakReference<T>>();
	private final String name;
	private final int logSleep;
	private int lastLogSize = 0;
	private long nextLogTime;
	private final Runnable actionCall = this::processOutsideSyncBlock;

	/**
	 * pollSleep is the repeat period in milliseconds; logSleep is the minimum gap between size log
	 * lines.
	 */
	protected IterableWeakReferenceListThread(String name, int pollSleep, int logSleep, ThreadManager threadManager){
		super(pollSleep, TimeUnit.MILLISECONDS, threadManager);
		this.name = name;
		this.logSleep = logSleep;
		this.nextLogTime = TimingClock.currentTimeMillis()+logSleep;
		System.out.println("["+name+"] Starting...");
		start();
	}

	@Override
	protected void pastDeathAction(){
		super.pastDeathAction();
		System.out.println("["+name+"] Dying...");
	}

	/**
	 * Matches by equals, not identity, and prunes cleared references while scanning. It is called
	 * from inside addToList's synchronized block, which works because Java monitors are
	 * re-entrant.
	 */
	private boolean containsElement(T element){
		synchronized(weakReferenceList){
			Iterator<WeakReference<T>> iterator = weakReferenceList.iterator();
			while(iterator.hasNext()){
				WeakReference<T> nodeRef = iterator.next();
				T node = nodeRef.get();
				if(node == null){
					iterator.remove();
				} else {
					if(node.equals(element)){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * An element equal to one already present is ignored.
	 */
	public void addToList(T element){
		synchronized(weakReferenceList){
			if(!containsElement(element)){
				weakReferenceList.add(new WeakReference<T>(element));
			}
		}
	}

	/**
	 * Removes every entry equal to element as well as every cleared one.
	 */
	public void removeFromList(T element){
		synchronized(weakReferenceList){
			Iterator<WeakReference<T>> it = weakReferenceList.iterator();
			while(it.hasNext()){
				WeakReference<T> nodeRef = it.next();
				T node = nodeRef.get();
				if(node == null || node.equals(element)){
					it.remove();
				}
			}
		}
	}

	private void processSingle(T node){
		try{
			process(node);
		} catch(Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * Logs at most once per logSleep interval, and only when the list size changed since the last
	 * line.
	 */
	private void updateLog(){
		long currTime = TimingClock.currentTimeMillis();
		if(currTime > nextLogTime){
			nextLogTime = currTime+logSleep;
			final int listSize = weakReferenceList.size();
			if(lastLogSize != listSize){
				lastLogSize = listSize;
				System.out.println("["+name+"] Listener size is now "+listSize);
			}
		}
	}

	private void processOutsideSyncBlock(){
		// snapshot the live elements, then process them outside the lock
		ArrayList<T> toProcess = new ArrayList<T>(weakReferenceList.size());

		synchronized(weakReferenceList){
			Iterator<WeakReference<T>> nodeRefIterator = weakReferenceList.iterator();
			while(nodeRefIterator.hasNext()){
				WeakReference<T> nodeRef = nodeRefIterator.next();
				T node = nodeRef.get();
				if(node == null){
					nodeRefIterator.remove();
				} else {
					toProcess.add(node);
				}
			}
		}
		updateLog();
		// parallelStream runs process on the common ForkJoinPool, so process must tolerate
		// concurrent calls.
		toProcess.parallelStream().forEach(this::processSingle);
	}

	@Override
	public void action(){
		actionCall.run();
	}

	protected abstract void process(T node);
}
