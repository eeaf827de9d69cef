package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Node;

/**
 * Simple container object for data and its destination.
 *
 */
public class DestinedPacket {

	final Node target;
	final byte[] data;
	
	public DestinedPacket(Node node, byte[] dat) {
		target = node;
		data = dat;
	}
	
	public Node getNode() {
		return target;
	}
	
	public byte[] getData() {
		return data;
	}
}
