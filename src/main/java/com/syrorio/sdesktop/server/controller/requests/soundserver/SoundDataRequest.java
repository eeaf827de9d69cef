/*
 * Sound message whose only payload is one raw byte array, written after the inherited typed fields
 * and read back after them.
 */
package com.syrorio.sdesktop.server.controller.requests.soundserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class SoundDataRequest extends TypedSerialisableMessage {

	public byte [] data;
	
	public Message toMessage() {
		Message message = super.toMessage();
		
		message.append(data);
		
		return message;
	}
	
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		
		data = m.getNextByteArray();
	}
}
