package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import dortanix.proguard.KeepMethod;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Has no payload; the constructors are kept by annotation so the shrinker does not strip them.
 */
public class CommandCheckMacOSPermissionsRequest extends TypedSerialisableMessage {
	@KeepMethod
	public CommandCheckMacOSPermissionsRequest(int messageType) {
		super(messageType);
	}
	
	@KeepMethod
	public CommandCheckMacOSPermissionsRequest(){}
	
	
}
