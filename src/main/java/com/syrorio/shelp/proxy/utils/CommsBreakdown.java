/*
 * Holds static settings for periodic socket reporting: an interval, a match filter and an output
 * file path. It also records every tracked socket that SocketLeaks reports into one shared list.
 * setBreakdownsEvery stamps the start time and registers a fresh instance as the SocketLeaks
 * listener.
 */
package com.syrorio.shelp.proxy.utils;

import java.util.ArrayList;

import utils.progtools.clock.TimingClock;
import utils.progtools.counter.Counter;
import utils.stream.SocketLeaks;
import utils.stream.SocketLeaksListener;

public class CommsBreakdown implements SocketLeaksListener{
	static long lastBreakdown=0;
	static long breakdownsEvery=-1;
	static String printMatching="";
	static String printToFile="";
	
	public static void setFile(String file){
		if(file==null)
			return;
		printToFile=file;
	}
	public static void setBreakdownsEvery(long ms){
		lastBreakdown=TimingClock.currentTimeMillis();
		breakdownsEvery=ms;
		SocketLeaks.setSocketLeaksListener(new CommsBreakdown());
	}
	public static void debugAllMatching(String s){
		if(s==null)
			printMatching="";
		else 
			printMatching=s;
	}

	final static Object LOCK = new Object();
	
	static Counter<String> events = new Counter<String>();
	
	private static java.util.ArrayList<SocketLeaks.TrackedSocket> socksCreated=new ArrayList<SocketLeaks.TrackedSocket>();
	@Override
	public void socketCreated(SocketLeaks.TrackedSocket tsock) {
		synchronized (LOCK){
			// The contains check keeps a socket reported twice from being listed twice; the check
			// and the add share the lock, so no other thread can add in between.
			if(!socksCreated.contains(tsock)){
				socksCreated.add(tsock);
			}
		}
	}
}
