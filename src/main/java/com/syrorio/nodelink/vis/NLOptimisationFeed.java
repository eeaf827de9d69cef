package com.syrorio.nodelink.vis;

/**
 *
 * A means to provide information about amount of optimisation 
 * resends (and checksums) that the data transfer protocol
 * has to do.
 *
 */
public interface NLOptimisationFeed {

	/** stream is waiting for resent data */
	public void waitingForResend();

	/** stream is receiving fresh data */
	public void receivingFreshData();
}
