package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Has no payload; the message type alone requests the disconnect.
 */
public class CommandDisconnectVNC extends TypedSerialisableMessage {

}
