package com.syrorio.shelp.common.types;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * The technician asks the customer's Mac to show the guided setup for the privacy permissions a
 * session needs. It has no payload.
 */
public class MacOSPermissionsRequest extends TypedSerialisableMessage {
	public MacOSPermissionsRequest(int messageType) {
		super(messageType);
	}

	public MacOSPermissionsRequest() {
	}
}
