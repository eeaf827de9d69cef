package com.syrorio.nodelink.utils;

import utils.progtools.clock.TimingClock;

public class SocketRestrictor {

	public static boolean VERBOSE_RESTRICTIONS = true;
	
	final int nMins = 5;
	final int[] delay = new int[] { 
			0,
			0,
			0,
			500,
			1000,
			1000,
			1000,
			5000,
			5000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
			10000,
	};
	long lastPerMins = 0;
	int nPerMins = 0;
	
	public boolean requestCreateOrQuit( String source ) {
		long Tsafe = TimingClock.currentTimeMillis();
		if( Tsafe > lastPerMins + 5*60*1000 ) {
			lastPerMins = Tsafe;
			nPerMins = 0;
		}
		
		nPerMins++;
		if( nPerMins >= delay.length ) {
			if( VERBOSE_RESTRICTIONS )
				System.out.println("[SocketRestrictor] "+source+" too many failed socket attempts, recommending quit");
			return true;
		} 

		long sleep = delay[nPerMins];
		if( sleep == 0 ) {
			if( VERBOSE_RESTRICTIONS )
				System.out.println("[SocketRestrictor] "+source+" allowing new socket creation");
		} else {
			if( VERBOSE_RESTRICTIONS )
				System.out.println("[SocketRestrictor] "+source+" throttling new socket creation, delaying "+(int)(sleep/1000.0) + "s");
		}
		
		try {
			Thread.sleep(sleep);
		} catch( InterruptedException x ) { Thread.currentThread().interrupt(); }
		return false;
	}
	
}
