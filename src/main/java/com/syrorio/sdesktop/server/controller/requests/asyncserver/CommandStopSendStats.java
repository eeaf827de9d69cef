package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * stop sending statistics to this server
 *
 */
public class CommandStopSendStats extends TypedSerialisableMessage {

}
