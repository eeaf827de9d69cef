package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Carries no payload beyond the message type; the type alone is the signal.
 */
public class CommandAlertUser extends TypedSerialisableMessage {

}
