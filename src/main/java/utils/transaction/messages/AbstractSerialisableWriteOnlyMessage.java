/*
 * Serialisable message whose default loadFromMessage ignores its input and changes nothing.
 */
package utils.transaction.messages;

import valriza.message.Message;

public interface AbstractSerialisableWriteOnlyMessage extends AbstractSerialisableMessage
{
	@Override
	public default void loadFromMessage(Message m)  {  }
}
