package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * A request with no body; only the type field from the base class goes on the wire.
 */
public class CommandSysinfoRequest extends TypedSerialisableMessage {

}
