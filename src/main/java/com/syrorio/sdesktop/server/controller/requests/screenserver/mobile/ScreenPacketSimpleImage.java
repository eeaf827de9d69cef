/*
 * Screen message that carries an image byte array and its x, y position. toMessage appends these
 * after the inherited fields, and loadFromMessage must read them back in that same order: image,
 * x, y.
 */
package com.syrorio.sdesktop.server.controller.requests.screenserver.mobile;

import valriza.message.Message;

import dortanix.proguard.KeepMethod;

import utils.transaction.messages.TypedSerialisableMessage;

public class ScreenPacketSimpleImage extends TypedSerialisableMessage {

	public byte[] imageData;
	public int x;
	public int y;
	@KeepMethod public ScreenPacketSimpleImage() {}

	@Override
	public Message toMessage() {
		Message m = super.toMessage();

		m.append(imageData);
		m.append(x);
		m.append(y);

		return m;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);

		imageData  = m.getNextByteArray();
		x = m.getNextInt();
		y = m.getNextInt();


	}
}
