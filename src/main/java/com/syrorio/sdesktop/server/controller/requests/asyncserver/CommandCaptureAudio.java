package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

/**
 * Sends a bitrate after the inherited on flag.
 */
public class CommandCaptureAudio extends CommandBooleanRequest {
	public int bitrate;

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		// Must stay after the on flag, matching the read order in loadFromMessage.
		message.append(this.bitrate);
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.bitrate = m.getNextInt();
	}
}
