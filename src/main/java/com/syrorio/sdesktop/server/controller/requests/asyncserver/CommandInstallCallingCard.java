package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Installs a calling card by name with three option flags.
 */
public class CommandInstallCallingCard extends TypedSerialisableMessage {
	public String callingCardName;
	public boolean installDesktop;
	public boolean installMenu;
	public boolean automaticallyLogin;

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		// The name comes first, then desktop, menu and auto-login flags; the reader relies on this
		// order.
		message.append(this.callingCardName);
		message.append(this.installDesktop);
		message.append(this.installMenu);
		message.append(this.automaticallyLogin);
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.callingCardName = m.getNextString();
		this.installDesktop = m.getNextBoolean();
		this.installMenu = m.getNextBoolean();
		this.automaticallyLogin = m.getNextBoolean();
	}
}
