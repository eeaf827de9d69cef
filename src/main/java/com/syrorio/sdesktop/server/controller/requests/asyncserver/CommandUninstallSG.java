package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * A request with no body; only the base type field is sent.
 */
public class CommandUninstallSG extends TypedSerialisableMessage {

}
