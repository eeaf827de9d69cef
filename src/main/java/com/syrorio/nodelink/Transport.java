package com.syrorio.nodelink;

/**
 * Declares what a packet transport provides: sending byte packets to a node over an endpoint,
 * either synchronously or not, accepting on an endpoint, closing all connections, dropping packets
 * on demand, and moving or copying per-node transport data between peers.
 */
public interface Transport {
	public void sendPacketTo(Node destination, Endpoint by, byte[] data, boolean synchronous) throws Exception;
	public void sendPacketTo(Node from, Node to, Endpoint by, byte[] data, boolean synchronous) throws Exception;
	public void ensureAcceptingOn(Endpoint endpoint) throws Exception;
	public void cleanupAllConnections() throws Exception;
	public String getHumanReadableTransportSpecificConnectionInfoFor(Node node);
	public void dropAllPackets();
	public void stopDroppingAllPackets();
	public void setMyNode(Node me, Endpoint endpoint);
	public void swapTargetsWith(Node me, Transport transport, Endpoint endpoint, Node them);
	public void copyTransportData(Node target, Node newPeer, Endpoint endpoint);
	public boolean isProxiedConnection(Endpoint endpoint);
	public boolean isReliable();
}
