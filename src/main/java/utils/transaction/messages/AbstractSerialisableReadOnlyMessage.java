/*
 * Serialisable message whose default toMessage always throws UnsupportedOperationException, so it
 * can only be loaded.
 */
package utils.transaction.messages;

import valriza.message.Message;

public interface AbstractSerialisableReadOnlyMessage extends AbstractSerialisableMessage
{
	@Override
	public default Message toMessage()   { throw new UnsupportedOperationException(); }
}
