package com.syrorio.nodelink;

/**
 * The address of a node over one kind of link; it makes the transport that reaches it.
 */
public interface Endpoint {
	public Transport newTransport(Node n);
}
