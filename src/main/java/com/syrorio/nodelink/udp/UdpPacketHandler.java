package com.syrorio.nodelink.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/** Given UDP packets on a nodelink port that are not nodelink traffic. */
public interface UdpPacketHandler {
	public void incomingPacket(DatagramSocket sock, DatagramPacket packet) throws Exception;
}
