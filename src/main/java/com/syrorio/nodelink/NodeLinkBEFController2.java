package com.syrorio.nodelink;

import utils.progtools.clock.TimingClock;
import utils.stream.ByteArrayUtils;

/**
 * Rate control in packets per T window of msT ms; after a full window it sends at double rate for
 * a short burst.
 */
public class NodeLinkBEFController2 implements NodeLinkFlowController {
	static int ADJUST_EVERY_MS = 1000; // 1 second
	double packetsPerT = 4;
	
	long msT = 40;                                          // Try and break data into this many ms chunks
	/**
	 * 1000/40 gives 25 windows per second.
	 */
	final long TperSec = 1000/msT;
	         long nextT = 0;                                // Time to re-evaluate rate parameters
	         int packetsInCurrentT = 0;                     // Packets sent in current T
	final    int typicalPacketSizeB = 512;                  // B per packet
	         int burstForMs = 125;/* =1/8 sec*/             // Burst for this many ms
	final    byte[] burstPacket = new byte[380];

	public NodeLinkBEFController2() {
		// This is the BEF packet type to burst for some time in a row
		ByteArrayUtils.writeShort(burstPacket,0,(short)0x4446 /*="DF"*/ );
	}
	
	public byte[] nextRequiredPacket() {
		// This is a very dumb rate control algorithm
		ByteArrayUtils.writeInt(burstPacket,2,(int)(burstForMs*0.8));
		
		// Same buffer every call; the length field is rewritten each time, so callers should not
		// keep it.
		if(burstFor > 0) return burstPacket;
		return null;
	}
	
	/** Positive while we're bursting */
	int burstFor = 0;
	
	/**
	 * Also advances the window state, so call it only under LOCK.
	 */
	private boolean maySend() {
		long Tnow = TimingClock.currentTimeMillis();
		
		double windowPacketsPerT = packetsPerT;
		if(burstFor > 0) windowPacketsPerT *= 2;
		
		if(Tnow > nextT) {
		 // With burstForMs 125 and msT 40 this is 3 windows; normalT is 875/40, so 21.
		 int burstT = (int)(burstForMs/msT);
		 int normalT = (int) ( (ADJUST_EVERY_MS - burstForMs)/msT );
			// ------------------------------------------
  		//  Move to T++
  		//  TODO : If bandwidth/speed needs adjusting, should do that here
  		//         Ideally will align with RTT and bucket sizes
  		// ------------------------------------------
  		if(packetsInCurrentT >= packetsPerT && burstFor <= -normalT) {
  			//  Was at maximum in last bucket
  			//  Should burst now
  			burstFor = burstT;
  			System.out.println("[NL BEF] Bursting now for "+burstT+" ("+(burstT*msT)+")");
  		} else {
  			//  Not started bursting this T, decrease booster
  			burstFor--;
  			if(burstFor == 0) System.out.println("[NL BEF] Burst done");
  		}
  		nextT = Tnow + msT;
  		packetsInCurrentT = 0;
		}
		
		// Uses <=, so one packet beyond the window allowance still gets through.
		return packetsInCurrentT <= windowPacketsPerT;
	}
	
	/**
	 * Holds LOCK while sleeping, so other callers of LOCK wait until this send is allowed.
	 */
	public void flowControl(int dataLength, boolean allowIncrease) {
		synchronized(LOCK) {
			while(!maySend()) {
				try { Thread.sleep(2); } catch(InterruptedException e) { Thread.currentThread().interrupt(); return; }
			}
			
			packetsInCurrentT++;
		}
	}
	

	public void readRateMeasured(long packetsPerSecond) {
		// Change our flow control rate to match this read rate
		double kbps = packetsPerSecond;
		kbps *= typicalPacketSizeB;
		kbps /= 1024;
		
		System.out.println("[NL BEF] Send rate is "+packetsPerSecond+" packets/s, approx "+(int)(kbps)+" k/s");
		
		synchronized(LOCK) {
			// Example: 500 packets/s over 25 windows gives 20 per window, aiming for 15.
			double maxMeasuredPerT = ((double)packetsPerSecond) / TperSec;    // Max packets possible in a T
			double desiredMeasuredPerT = maxMeasuredPerT * 0.75; // Be a bit more conservative
			// Aim for 75% of the measured rate, so we run well under it
			
			boolean increase = (maxMeasuredPerT > packetsPerT);
			// TODO : Flow actual should tend towards measured - if it's a long time
			//        in future, might need more packets per T
			//        Here just assuming 'rate is rate, all good to same time'
			if(increase) packetsPerT = Math.min(
					packetsPerT*1.7,
					((packetsPerT * (1 - 0.7)) + (desiredMeasuredPerT * 0.7)));
			else         packetsPerT = ((packetsPerT * 0.7) + (desiredMeasuredPerT * 0.3));
			
			// Keep the rate between 1 packet per T and the maximum
				int maxPacketsPerT = kbPerSec_to_PacketsPerT(20*1000);
				// Clamping comes after the smoothing so neither step can leave the rate below 1 or
				// above the cap.
				if(packetsPerT < 1) packetsPerT = 1;
				if(packetsPerT > maxPacketsPerT) packetsPerT = maxPacketsPerT;
				System.out.println("[NL BEF] New send rate is "+
						((int)(TperSec * packetsPerT))+" packets/s"+
						" (max "+((int)(TperSec * maxMeasuredPerT))+")"+
						", approx "+((int)packetsPerT_to_KBperSec(packetsPerT))+" k/s"+
						" (max "+((int)packetsPerT_to_KBperSec(maxMeasuredPerT))+" k/s"+")");
			
		}
	}
	double packetsPerT_to_KBperSec(double pPerT) {
		return ((pPerT * TperSec * typicalPacketSizeB) /1024);
	}
	int kbPerSec_to_PacketsPerT(int kbPerSec) {
		// Integer maths: 20000 kB/s gives 20000*1024/512/25 = 1600 packets per window; zero or
		// negative gives 1.
		if(kbPerSec > 0) return (int)(kbPerSec*1024/typicalPacketSizeB/TperSec);
		return 1;
	}
	
	final Object LOCK = new Object();
	
	long    lastRTTraw;
	double  lastRTTsmooth;
	
	public long  rttMeasured(long rtt) {
		synchronized(LOCK) {
			if(rtt < 0) {
				System.out.println("[NL BEF] System clock changed produced erroneous RTT, ignoring");
				// Out of range samples leave the smoothed value untouched and report 30000 ms.
				return 30000 /*ms*/;
			}
			if(rtt > 30000) {
				System.out.println("[NL BEF] System clock changed produced erroneous RTT, ignoring");
				return 30000 /*ms*/;
			}
			
			lastRTTraw = rtt;
			// Starts from 0, so early samples pull the average up slowly; a steady 100 ms reaches
			// 10 after one sample.
			lastRTTsmooth = lastRTTsmooth*0.9         +         lastRTTraw*0.1;
			
			// Determine burstForMs in terms of the smoothed rtt
			burstForMs = (int) bounded( Math.max(20,msT) , lastRTTsmooth/5 , 150 );
			// Should be a multiple of 'msT' so just round up
			if(burstForMs % ((int)msT) > 0) burstForMs = (burstForMs - (burstForMs % ((int)msT))) + ((int)msT);
		}
		
		return (long) lastRTTsmooth;
	}
	private double bounded(double min,double val,double max) {
		return Math.max(min,Math.min(max,val));
	}
	
	public int  getMaxDataPerWrite() { return 999999; }
	public void setInitialRateKbPerSec(int kbPerSec) {
		// Only change if larger than current
		if(kbPerSec > 0) {
			int calculatedPacketsPerT = kbPerSec_to_PacketsPerT(kbPerSec);
			// Only raises the rate, never lowers it.
			if(calculatedPacketsPerT > packetsPerT)
				packetsPerT = calculatedPacketsPerT;
		}
	}
	public double getRateKbPerSec() { return packetsPerT_to_KBperSec(packetsPerT); }
	public void packetLossDetected(long atPoint, long holeSize) {}
	public void packetLossDuringResendDetected(long atPoint, long holeSize) {}
	public void writeWasRestricted() {}
	public void packetSent(long packet) {}
	public void ackReceived(long ack) {}

}
