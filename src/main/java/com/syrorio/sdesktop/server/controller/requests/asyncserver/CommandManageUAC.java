package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Has no payload; the message type alone is the signal.
 */
public class CommandManageUAC extends TypedSerialisableMessage {

}
