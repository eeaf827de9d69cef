package com.syrorio.nodelink;

/**
 * Named data carried after the main data of a packet.
 */
public class OutOfBandData {
	public boolean ignoreMain;
	public byte[] maindata;
	public String[] names;
	public byte[][] datas;
}
