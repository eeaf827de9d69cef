/*
 * Output produced by one terminal, together with its current working directory. data is serialised
 * before cwd and read back in that order.
 */
package com.syrorio.sdesktop.server.controller.requests.terminal.output;

import com.syrorio.sdesktop.server.controller.requests.terminal.AbstractTerminalMessage;

import valriza.message.Message;

import dortanix.proguard.KeepMethod;

import utils.progtools.arrays.ArrayUtils;

public class TerminalOutput extends AbstractTerminalMessage {

	private byte[] data;
	private String cwd;

	@KeepMethod
	public TerminalOutput(){}

	@KeepMethod
	public TerminalOutput(int type, int terminalNumber, byte[] data, int off, int len, String cwd) {
		super(type, terminalNumber);

		// Stores only the range of the given buffer described by off and len, so a caller can pass
		// a larger read buffer with an offset and count.
		this.data = ArrayUtils.subArray(data, off, len);
		this.cwd = cwd;
	}

	public Message toMessage() {
		Message m = super.toMessage();

		m.append(data);
		m.append(cwd);

		return m;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);

		data = m.getNextByteArray();
		cwd = m.getNextString();
	}
}
