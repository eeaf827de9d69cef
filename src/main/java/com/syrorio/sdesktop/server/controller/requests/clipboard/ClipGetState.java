package com.syrorio.sdesktop.server.controller.requests.clipboard;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Client's clipboard state, determines what formats should be sent from server.
 */
public class ClipGetState extends TypedSerialisableMessage
{

}
