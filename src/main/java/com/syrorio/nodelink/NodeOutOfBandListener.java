package com.syrorio.nodelink;

public interface NodeOutOfBandListener {
	public void outOfBandData(String name, byte[] data);
}
