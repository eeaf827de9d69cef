package com.syrorio.shelp.util;

/**
 * The end of a UDP hole punch that asks the server to forward the link's packets.
 */
public interface SHelpUdpNlNatHPFwdInterface {
	/**
	 * @return The ID of a new forwarding rule on the server.
	 */
	public int createForwardingRule() throws Exception;
}
