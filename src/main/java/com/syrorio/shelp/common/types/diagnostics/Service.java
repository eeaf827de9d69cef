package com.syrorio.shelp.common.types.diagnostics;

import valriza.message.Message;

/**
 * One OS service as a machine's diagnostics list it.
 */
public class Service {
	public String name;
	public String displayName;
	public boolean running;
	public String startType;

	public Service(String name, String displayName, boolean running, String startType) {
		this.name = name;
		this.displayName = displayName;
		this.running = running;
		this.startType = startType;
	}

	public Message toMessage() {
		Message m = new Message();
		m.append(name);
		m.append(displayName);
		m.append(running);
		m.append(startType);
		return m;
	}
}
