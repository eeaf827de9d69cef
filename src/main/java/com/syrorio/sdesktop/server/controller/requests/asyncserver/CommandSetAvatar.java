/*
 * Carries an image and a tech user, with the image bytes going first and the user following as a
 * nested message, and loadFromMessage reads them back in that order.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import com.syrorio.shelp.proxy.config.BasicTechUser;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandSetAvatar extends TypedSerialisableMessage
{
	public BasicTechUser techUser;
	public byte[] image;


	@Override
	public Message toMessage()
	{
		Message message = super.toMessage();
		message.append(this.image);
		// techUser must be set before toMessage is called.
		message.append(this.techUser.toMessage());

		return message;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);

		this.image = m.getNextByteArray();
		this.techUser = BasicTechUser.fromMessage(m.getNextMessage());
	}
}
