/*
 * Wraps a byte array, such as a document to print, in a typed message, written and read back as
 * one field after the base fields.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandPrintPDF extends TypedSerialisableMessage
{
	public byte[] data;


	public CommandPrintPDF() { }

	public CommandPrintPDF(int type, byte[] data)
	{
		super(type);

		this.data = data;
	}


	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		m.append(data);
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		data = m.getNextByteArray();
	}
}
