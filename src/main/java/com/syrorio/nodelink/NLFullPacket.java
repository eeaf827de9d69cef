/*
 * Mutable holder pairing packet bytes with a sender string and out-of-band data.
 */
package com.syrorio.nodelink;

public class NLFullPacket {

	public byte[] data;
	public String senderNode;
	public OutOfBandData oob;
	
}
