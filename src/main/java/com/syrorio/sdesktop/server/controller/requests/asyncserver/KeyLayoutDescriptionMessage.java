package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Sends the layout name as one string after the type field.
 */
public class KeyLayoutDescriptionMessage extends TypedSerialisableMessage {

	public String  layoutName;


	//<editor-fold defaultstate="collapsed" desc="Constructors" >

	public KeyLayoutDescriptionMessage() {
		super();
	}


	public KeyLayoutDescriptionMessage(int type, String layoutName ) {
		super(type);
		this.layoutName = layoutName;
	}

	//</editor-fold>


	@Override
	public Message toMessage() {
		final Message m = super.toMessage();
		m.append(this.layoutName);
		return m;
	}

	/**
	 * Reads back the single layout string that toMessage writes.
	 */
	@Override
	public void loadFromMessage(final Message m) {
		super.loadFromMessage(m);
		this.layoutName = m.getNextString();
	}

}
