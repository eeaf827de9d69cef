package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Sends a cursor position packed into one int.
 */
public class CommandCursorLocationChange extends TypedSerialisableMessage {
	public int x;

	public int y;

	public CommandCursorLocationChange(int messageType, int x, int y) {
		super(messageType);
		this.x = x;
		this.y = y;
	}

	public CommandCursorLocationChange() {}

	@Override
	public Message toMessage() {
		// x and y, each offset by one, packed into the high and low 16 bits
		int packed = (this.x + 1) << 16 | this.y + 1;
		Message message = super.toMessage();
		message.append(packed);
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		int packed = m.getNextInt();
		// The unsigned shift and mask undo the packing; subtracting one restores values down to
		// -1.
		int msh = 0xffff & (packed >>> 16);
		int lsh = 0xffff & packed;
		this.x = msh - 1;
		this.y = lsh - 1;
	}
}
