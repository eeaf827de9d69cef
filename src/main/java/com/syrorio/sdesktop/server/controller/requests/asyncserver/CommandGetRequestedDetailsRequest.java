package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Has no payload; the answer comes back as XML in the matching response.
 */
public class CommandGetRequestedDetailsRequest extends TypedSerialisableMessage {
	public CommandGetRequestedDetailsRequest() {}
}
