package com.syrorio.sdesktop.server.controller.requests;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * The technician side's answer to a tool API request: the request's response ID and the answer,
 * handed by ReverseApiController to the session's ServerUtilityAPI.
 */
public class ServerApiResponse extends TypedSerialisableMessage {
	public long responseID;
	public Message payload;

	public ServerApiResponse() {
		super(1589727282);
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		responseID = m.getNextLong();
		payload = m.getNextMessage();
	}

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(responseID);
		message.append(payload);
		return message;
	}
}
