package com.syrorio.nodelink;

/**
 * Specifies the calls required to handle flow control.
 * Flow control is really tricky, so they've been separated out here.
 */
public interface NodeLinkFlowController {

	/**
	 * A packet that must be sent next, or 'null' if there is none.
	 */
	public byte[] nextRequiredPacket();

	/**
	 * Blocks the caller until dataLength may be sent under the current rate.
	 */
	@SuppressWarnings("javadoc")
	public void flowControl(int dataLength,boolean allowIncrease);

	/** @param packetsPerSecond The measured read rate, used to decide how fast we can send */
	@SuppressWarnings("javadoc")
	public void readRateMeasured(long packetsPerSecond);
	/**
	 * Takes a raw RTT in ms and returns the value the controller uses, typically smoothed.
	 */
	@SuppressWarnings("javadoc")
	public long rttMeasured(long rtt);
	@SuppressWarnings("javadoc")
	public int  getMaxDataPerWrite();
	/** @param kbPerSec A starting point for our sending rate */
	@SuppressWarnings("javadoc")
	public void setInitialRateKbPerSec(int kbPerSec);
	/** @return The rate of send in kB per second */
	@SuppressWarnings("javadoc")
	public double   getRateKbPerSec();
	
	/**
	 * Called when a gap in the acknowledged stream shows data was lost.
	 */
	public void packetLossDetected(long position,long holeLength);
	
	/** As above but used to warn when we were doing a resend and had a further loss */
	public void packetLossDuringResendDetected(long position,long holeLength);
	
	/**
	 * Called when a write could not go out at once; implementations may treat this as congestion.
	 */
	public void writeWasRestricted();
	public void packetSent(long packet);
	public void ackReceived(long ack);
}
