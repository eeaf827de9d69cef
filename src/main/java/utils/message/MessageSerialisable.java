package utils.message;

import valriza.message.Message;

/**
 * An object that can be written to and loaded from a Message.
 */
public interface MessageSerialisable
{
	public Message toMessage();
	public void loadFromMessage(Message m);
}
