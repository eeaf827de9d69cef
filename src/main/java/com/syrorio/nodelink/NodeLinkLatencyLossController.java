package com.syrorio.nodelink;

/**
 * Byte-per-10ms rate control that backs off on loss or rising latency and climbs while the rate is
 * saturated.
 */
public class NodeLinkLatencyLossController implements NodeLinkFlowController {
	
	// Locks for blocking on flow control / multi-threaded access to parameters
	final Object LOCK      = new Object();
	/**
	 * Separate from LOCK so a sender waiting for window budget does not block ACK and RTT updates.
	 */
	final Object flow_LOCK = new Object();
	
	// Flags for degree of efficiency vs aggressiveness
	boolean MINIMISE_CHOPPINESS_DUE_TO_WRITE_RESTRICTIONS = true;
	boolean MINIMISE_LATENCY_DUE_TO_BUFFER_BLOAT          = true;
	
	// No extra packets are required by this controller
	public byte[] nextRequiredPacket() { return null; }

	
  ////////////////////////////////////////////////////////////////
  //  Constructors / resets
  ////////////////////////////////////////////////////////////////
	public NodeLinkLatencyLossController() {
		// Climb rate setup reads the rate, so bytesPerT must be set first.
		resetBytesPerTRate();
		resetClimbRate();
	}
	
	boolean fixedFlowRate = false;
	public    int  bytesPerT      ;
  final     int  bytesPerTMax = 50000; // ~5MB/s
  final     long T = 10; // ms
	/** Reset bytesPerT to a default value */
	private void resetBytesPerTRate() {
		if(! fixedFlowRate ) bytesPerT     = 500; // 500b/10ms ~50kb/sec
  }
	
	public int getMaxDataPerWrite() {
	  synchronized(LOCK) {
	    return Math.max(200,bytesPerT);
	  }
	}
	
	public void setInitialRateKbPerSec(int kbPerSec) {}
	public double getRateKbPerSec() {
	  // 100 windows of 10 ms per second; 500 bytes per T is about 48.8 kB/s.
	  double rate = (100);
	  rate *= bytesPerT;
	  rate /= 1024;
	  return rate;
	}
	
	// Packets per T before planing
	int increaseWhenMaxedForMax = 18;
	int increaseWhenMaxedForMin = 3;
	int increaseWhenMaxedFor;
	// Whether current bytesPerT is maxing
	boolean maxed   = false;
	int     maxedFor = 0;
	private void recalculateMaxFlowDetection() {
    double rate = getRateKbPerSec();
    // Example: at 48.8 kB/s, 1.5*ln(48.8)-3 is about 2.8, so 2.
    increaseWhenMaxedFor = (int)Math.max(
                                   0,
                               1.5*Math.log(             (   rate   )      )        -3
    );
    
    // No RTT yet gives a fixed count of 3.
    if(lastRTT==0) {
      increaseWhenMaxedFor = 3;
    } else {
      // As RTT gets lower, ACK's arrive faster and noise and bursts tend to bite more
      if(     lastRTTsmooth <  50)     increaseWhenMaxedFor += 4;
      else if(lastRTTsmooth < 100)     increaseWhenMaxedFor += 3;
      else if(lastRTTsmooth < 200)     increaseWhenMaxedFor += 2;
      else if(lastRTTsmooth > 500)     increaseWhenMaxedFor /= 2;
      
      // Lower bound scales inversely with the RTT
      int rttMin = (int)(100/Math.max(lastRTT,Math.max(5,lastRTTsmooth)));
      // rttMin is 0 for any RTT over 100 ms, so the bound only matters on very fast links.
      increaseWhenMaxedFor = Math.max(rttMin/*minimum*/,increaseWhenMaxedFor/*replacement*/);
    }
    
    if(NodeLink.VERBOSE_FLOW_RATE)
      System.out.println("[NLFC] Rate "+rate+"k/sec, "+
                         "Will plane at "+increaseWhenMaxedFor+" RTTs"+", "+
                         "><="+lastRTTsmooth);
	}
	
	final double backoffFactor         = 0.7;
	final int    backedOffForSoReset = 3;
	int          backedOffFor        = 0;
	double   increaseFactor;
	int           increasesPerBackoff   ; // Number of increases needed to recover from one backoff
	int           increasesPerBackoffMax;
	int           increasedForSoReset   ; // When increased this many times, reset climb rate
	int           increasedFor = 0;
	private void resetClimbRate() {
	  recalculateMaxFlowDetection();
		increasesPerBackoff    = 1;
		increasesPerBackoffMax = 6;
		recalculateClimbFactor();
	}
	private void slowClimbRate() {
		if(increasesPerBackoff<increasesPerBackoffMax)
			increasesPerBackoff += 1;
		recalculateClimbFactor();
	}
	private void recalculateClimbFactor() {
		 // Growth per increase, spread so that increasesPerBackoff increases undo one backoff (1/0.7 - 1)
		 increaseFactor =                             (0.4285714285714286/increasesPerBackoff);
		 // With 1 increase per backoff this gives 3; with 6 it gives 8.
		 increasedForSoReset =                        (int)Math.max(Math.ceil(increasesPerBackoff)+2,Math.ceil(increasesPerBackoff*1.3));
		 
		 recalculateRttSamplesForLatencyCeiling();
	}
  
	
	// What ratio of latency growth to cause rate drop
	final double badRttGradient = 1.035;
	final double goodRttGradient = 0.98;
	int latencyDecreases    = 0;
	int latencyIncreases    = 0;
	final int latencyValidSample  = 7;
	final int latencyActNowSample = 9;
	int        rttSamples                = 0;
	int        rttSamplesPerRttAverageConstant;
	int        rttSamplesPerRttAverageMax = 16;
	double     prevRttAverage = -1;
	double     currentRttTotal;
	double	   currentRttCount;
	double     logBase2Factor = Math.log(2.0);
	public void recalculateRttSamplesForLatencyCeiling() {
    rttSamplesPerRttAverageConstant = 6;
  }
	// END: Latency samples
	
	// Don't reduce packets while we're waiting for backoffs to be ACK'd
	//   or increase while there's a possibility we're bursting internally
	long nextReductionAt = 0;
	long nextIncreaseAt  = 0;
	long latestAckReceived;
	long latestPacketSent;
	
	boolean waitedThisT = false;
	long currentT       = 0;
	int  bytesInCurrentT   = 0;
	long lastRTT = 0;
	double lastRTTsmooth = 0;
	
  int  nlinfoGetLatencyIncreases() { return latencyIncreases; }
  int  nlinfoGetLatencyDecreases() { return latencyDecreases; }
  
  public long rttMeasured(long rtt) {
    synchronized(LOCK) {
      // ------------------------------------------------------------
      if(rtt < 0) {
        System.out.println("[NLFC] System clock changed produced erroneous RTT, ignoring");
        return 30000 /*ms*/;
      }
      if(rtt > 30000) {
        System.out.println("[NLFC] System clock changed produced erroneous RTT, ignoring");
        return 30000 /*ms*/;
      }
      
      lastRTT      = rtt;
      lastRTTsmooth = (lastRTTsmooth*0.9)   +   (lastRTT*0.1);
      
      rtt = (long)lastRTTsmooth;
      lastRTT = (long)lastRTTsmooth;
      
      // ------------------------------------------------------------
      if(MINIMISE_LATENCY_DUE_TO_BUFFER_BLOAT) {
        currentRttTotal += rtt;
        currentRttCount++;
        rttSamples++;
        // Averages once enough samples have been collected.
        boolean validRttSample =  (rttSamples >= rttSamplesPerRttAverageConstant);
          
        if(validRttSample) {
          // Reset and get average for last rttSamplesPerRttAverageConstant
          rttSamples = 0;
          double currentRttAverage  = (currentRttTotal/currentRttCount);
              currentRttTotal         = 0;
              currentRttCount         = 0;
              // ------------------------------------------------------------
                if(prevRttAverage!=-1) {
                	// Once a run reaches 7 it keeps counting every sample to 9 without re-checking
                	// the ratio.
                	if(latencyIncreases >= latencyValidSample)       latencyIncreases++;
              		else if(latencyDecreases >= latencyValidSample)  latencyDecreases++;
              		else if((currentRttAverage/prevRttAverage) > badRttGradient) {
              			    latencyDecreases = 0;
              			    latencyIncreases++; } // slow down
              		else if((currentRttAverage/prevRttAverage) < goodRttGradient) {
              				latencyIncreases = 0;
              				latencyDecreases++; } // speed up
                }
              // ------------------------------------------------------------
                if(latencyIncreases >= latencyActNowSample) {
              		latencyIncreases = 0;
                  if(NodeLink.VERBOSE_FLOW_RATE) System.out.println("[NLFC] Latency increasing ("+prevRttAverage+"->"+currentRttAverage+")"+", dropping flow rate");
                  // Forced, so the backoff applies even if earlier reductions are not yet ACK'd.
                  congestionOrBloatDetected("Rampant Latency",true);
                }
                if(latencyDecreases >= latencyActNowSample) {
              		latencyDecreases = 0;
                }
              // ------------------------------------------------------------
          prevRttAverage = currentRttAverage;
        }
      }
    }
    return (long)lastRTTsmooth;
  }
	
	public void ackReceived(long ack) {
		synchronized(LOCK) {
			latestAckReceived = Math.max(latestAckReceived,ack);
		}
	}
	
	public void packetSent(long packet) {
		synchronized(LOCK) {
			latestPacketSent = Math.max(latestPacketSent,packet);
		}
	}
	
	long prevT = 0;
	
	public void flowControl(int size,boolean allowIncrease) {
		synchronized(LOCK) {
			long newT = System.currentTimeMillis()/T;
			long delta = newT - prevT;
			// More than 35 windows, about 350 ms, without sends clears the saturation count.
			if(delta > 35) {
			  // "maxedFor" piece is temporal and for trying
			  if(NodeLink.VERBOSE_FLOW_RATE) System.out.println("[NLFC] Break in data "+delta+" reset max");
			  maxedFor = 0;
			}
			
			if(allowIncrease) // only sometimes - as causing increase makes us 'maxed' for a while
			if(latestAckReceived>nextIncreaseAt) {
				if(maxed) {
					    maxedFor++;
						if(maxedFor>=increaseWhenMaxedFor) {
						    increasedFor++;
						    backedOffFor = 0;
							  
							  if(increasedFor>=increasedForSoReset) {
							    increasedFor = 0;
							    if(NodeLink.VERBOSE_FLOW_RATE) System.out.println("[NLFC] Increased a lot - unsteady so resetting climb rate");
							    resetClimbRate();
							  }
							  
							  long oldBytesPerT = bytesPerT;
							  if(! fixedFlowRate ) {
							    if(bytesPerT< bytesPerTMax)
							    bytesPerT = (int)( bytesPerT*(1+increaseFactor) );
							    // Small rates would not change after int truncation, so grow by at
							    // least one byte.
							    if(bytesPerT==oldBytesPerT) bytesPerT++;
							  }
							  
							  recalculateRttSamplesForLatencyCeiling();
							  recalculateMaxFlowDetection();
									if(NodeLink.INFO_FEED!=null) NodeLink.INFO_FEED.addMarker(5.0);
									if(NodeLink.VERBOSE_FLOW_RATE) {
										double ifac = ((int)(increaseFactor*100));ifac/=100;
										double rtt = ((int)(lastRTTsmooth*100)); rtt/=100;
										System.out.println("[NLFC] BytesPerT (^="+increaseWhenMaxedFor+" *="+(1+ifac)+" ...="+increasesPerBackoff+" !="+increasedForSoReset+" ><="+rtt+") ++> "+bytesPerT+" ("+(bytesPerT*100L/1024L)+"k/sec)");
									}
						  maxedFor = 0;
						}
				}
				// Assume saturated until a window passes with no waiting.
				maxed=true;
				nextIncreaseAt = latestPacketSent; // next increase once what has been sent so far is ACK'd
			}
			bytesInCurrentT += size;
		}
		
		//  Make sure we're only flowing up to bytesPerT in an interval
		//  - synchronised here, independant of write() so that we don't need
		//    to block the write() calling thread
		synchronized(flow_LOCK) {
			// Each new 10 ms window refunds one window of budget; carried over bytes stay owed.
			while(bytesInCurrentT > bytesPerT) {
		  		try { Thread.sleep(2); } catch(InterruptedException e) { Thread.currentThread().interrupt(); break; }
		  		synchronized(LOCK) {
		  			long thisT = System.currentTimeMillis()/T;
			  		if(thisT != currentT) {
			  			currentT = thisT;
			  			bytesInCurrentT -= bytesPerT;
			  			
			  			// *Didn't* wait but really requested and may want to grow now
			  			if(! waitedThisT) { maxed=false; }
			  			waitedThisT = false;
			  		} else {
			  			waitedThisT = true;
			  		}
		  		}
		  	}
		}
		
		prevT = System.currentTimeMillis()/T;
	}
	
	public void writeWasRestricted() {
		synchronized(LOCK) {
			if(MINIMISE_CHOPPINESS_DUE_TO_WRITE_RESTRICTIONS) congestionOrBloatDetected("Write Restricted",false);
		}
	}
	

	public void packetLossDuringResendDetected(long atPoint,long holeSize) {
	  packetLossDetected(atPoint,holeSize);
	}

  long backoffIfPacketLossWithin = 0;
  long lastLossPoint = -1;
  long nextBackoffAt = 0;
  long timeUntilBackoff  = 0;
  int  lossCount = 0;
	public void packetLossDetected(long atPoint,long holeSize) {
		synchronized(LOCK) {
      if(NodeLink.VERBOSE_FLOW_RATE) System.out.println("[NLFC] Restart from "+atPoint+" (hole="+holeSize+"b)");
		long T = System.currentTimeMillis();

			boolean congested = false;
			String subReason = "";
			if(lastRTTsmooth > 350) {}
			
			// When connection's saturated we frequently see a few losses till the
	    // buffer reduces and stuff starts getting acked
			if(T < backoffIfPacketLossWithin) {
				// A second loss within 50 smoothed RTTs of the last counts as frequent.
				congested = true; subReason = "(frequent)";
				lossCount++;
			}
			
			backoffIfPacketLossWithin =  T + (long)( lastRTTsmooth * 50 );
			
			lossCount = 0;
			lastLossPoint = atPoint;
      congestionOrBloatDetected("Packet Loss ("+subReason+") @"+atPoint+" ("+holeSize+"b)",true);
      
			// Since our current flow rate was causing packet loss, don't attempt growing it for a bit
			// TODO: Risks delaying too long if RTT bloated
			T = System.currentTimeMillis();
			timeUntilBackoff = Math.max(200 /*ms*/,(long)(lastRTTsmooth*2));
			nextBackoffAt =  T + timeUntilBackoff;
			
			// System clock changed - reset backoff point
			if(Math.abs(T - nextBackoffAt) > timeUntilBackoff) {
				nextBackoffAt = 0;
				if(NodeLink.VERBOSE_FLOW_RATE) System.out.println("[NLFC] System clock change produced resetting backoff point");
			}
		}
	}

	private void congestionOrBloatDetected(String reason,boolean force) {
		// Set next reduction for latest packet sent, not acknowledged
		synchronized(LOCK) {
			maxedFor    = 0;
			// Unforced backoffs wait until all data sent at the last backoff is ACK'd.
			if(force || (latestAckReceived>nextReductionAt)) {
				backedOffFor++;
				increasedFor = 
				0;
				if(!fixedFlowRate) {
				// Example: 500 becomes 350; never below 10 bytes per window.
				bytesPerT = (int)(bytesPerT * backoffFactor);
        if(bytesPerT < 10) bytesPerT = 10;
				}
				recalculateRttSamplesForLatencyCeiling();
				recalculateMaxFlowDetection();
				if(NodeLink.VERBOSE_FLOW_RATE)
					System.out.println("[NLFC] BytesPerT --> ("+reason+") "+bytesPerT+" ("+(bytesPerT*100L/1024L)+"k/sec)");
				if(NodeLink.VERBOSE_FLOW_RATE)
					System.out.println("[NLFC]   Latest ACK: "+latestAckReceived+" > "+nextReductionAt);
				if(backedOffFor>=backedOffForSoReset) {
				    if(NodeLink.VERBOSE_FLOW_RATE) System.out.println("[NLFC] Backed off a lot - unsteady so resetting climb rate");
				  resetClimbRate();
				} else {
					slowClimbRate();
				}
				nextReductionAt = latestPacketSent;
			}
		}
	}

	////////////////////////////////////////////////////////////////

	public void readRateMeasured(long packetsPerT) {
	}


	
}
