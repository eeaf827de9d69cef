package com.syrorio.sdesktop.server.controller.requests.soundserver;

import utils.transaction.messages.TypedSerialisableMessage;

/** Indicates that the preceding sound data has been accepted. */

public class SoundDataAcceptedRequest extends TypedSerialisableMessage {
}
