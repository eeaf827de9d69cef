package com.syrorio.nodelink;

/**
 * Given packets that arrive for a conversation nobody has open.
 */
public interface OrphanPacketListener {
	public void processOrphanPacket(byte[] data, int conversation, Node fromNode, Node receivedBy);
	/** The shortest time in ms between two checks for orphans. */
	public long getMaxRegularityInMs();
}
