package com.syrorio.nodelink.vis;

/**
 *
 * A mechanism for obtaining low level feedback about data transfer.
 * 
 */
public interface NLInfoFeed {

    	/** how much data was queued for (re)transmission, 
	 * 	but not yet acknowledged (MAY include some resent data)
         */
	void updateBytesWrittenButUnacked(double write_but_unacked);

	/** how much data was queued for (re)transmission,
	       but has not been sent continuously (had resend requests)
         */
        void updateBytesWrittenButNotContinuouslyValid(double write_but_not_continously_valid);

	/** how much data was queued for (re)transmission,
	       but not yet accepted by the target system
         */
        void updateHoleyBufferSize(double outoforder_acked);

	/** round trip time */
        void updateRTT(double rtt);

	/** transfer rate */
        void updateFlowRate(double flows);

	/** marker in log */
	void addMarker(double mark);

        /** latency increases */
        void updateLatencyIncreases(double increase);

        /** latency decreases */
        void updateLatencyDecreases(double decrease);
}
