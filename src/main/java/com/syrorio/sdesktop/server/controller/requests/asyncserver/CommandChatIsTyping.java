package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Tells the other side who is typing in chat; only a display name is sent.
 */
public class CommandChatIsTyping extends TypedSerialisableMessage {
	public String displayName;
	
	public CommandChatIsTyping(int messageType, String displayName) {
		super(messageType);
		this.displayName = displayName;
	}
	
	/**
	 * No-argument constructor, used when the message is rebuilt from its serialised form.
	 */
	public CommandChatIsTyping() {}

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(this.displayName);
		return message;
	}
	

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.displayName = m.getNextString();
	}
}
