package com.syrorio.shelp.mdupload.fs;

import valriza.message.Message;

/**
 * A root of a GenericFS (a drive or mounted volume) with its space figures.
 */
public class GVolume {
	public String path;
	public String name;
	public long totalSpace;
	public long freeSpace;

	public GVolume(String path, String name, long totalSpace, long freeSpace) {
		this.path = path;
		this.name = name;
		this.totalSpace = totalSpace;
		this.freeSpace = freeSpace;
	}

	public Message toMessage() {
		Message m = new Message();
		m.append(path);
		m.append(name);
		m.append(totalSpace);
		m.append(freeSpace);
		return m;
	}

	public static GVolume fromMessage(Message m) {
		return new GVolume(m.getNextString(), m.getNextString(), m.getNextLong(), m.getNextLong());
	}
}
