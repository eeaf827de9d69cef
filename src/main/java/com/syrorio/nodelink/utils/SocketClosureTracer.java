package com.syrorio.nodelink.utils;

import utils.progtools.clock.TimingClock;

public class SocketClosureTracer {

	public static boolean TRACE_SOCKET_CLOSURES = false;
	public final long MIN_ALIVE_TIME_TO_TRACE = 5*30*1000;
	String name;
	final long creationTime = TimingClock.currentTimeMillis();
	
	public void setName(String name) {this.name = name;}
	
	public void closed() {
		if( TRACE_SOCKET_CLOSURES ) {
			long delta = TimingClock.currentTimeMillis() - creationTime;
			if( delta > MIN_ALIVE_TIME_TO_TRACE )
				new Exception("SocketClosureTrace: "+name+" CLOSED after "+delta/1000+"s").printStackTrace();
		}
	}
}
