package com.syrorio.shelp.mdupload.fs;

import valriza.message.Message;

/**
 * A file or folder of a GenericFS, as it travels between the two ends.
 */
public class GFile {
	public String path;
	public String name;
	public boolean dir;
	public long lastmodified;
	public long length;
	public boolean hidden;

	public GFile(String path, String name, boolean dir, long lastmodified, long length, boolean hidden) {
		this.path = path;
		this.name = name;
		this.dir = dir;
		this.lastmodified = lastmodified;
		this.length = length;
		this.hidden = hidden;
	}

	public String path() {
		return path;
	}

	public Message toMessage(GenericFS fs) {
		Message m = new Message();
		m.append(path);
		m.append(name);
		m.append(dir);
		m.append(lastmodified);
		m.append(length);
		m.append(hidden);
		return m;
	}

	public static GFile fromMessage(Message m) {
		return new GFile(m.getNextString(), m.getNextString(), m.getNextBoolean(), m.getNextLong(),
			m.getNextLong(), m.getNextBoolean());
	}

	public String toString() {
		return path + (dir ? " (dir)" : " (" + length + " bytes)");
	}
}
