package com.syrorio.nodelink;

/**
 * Declares one method for giving a socket a name meant for people to read.
 */
public interface TraceableSocket {
	public void setHumanReadableName(String name);
}
