/*
 * Combines JSON and message serialisation into one type and adds no members.
 */
package utils.transaction.messages;

import utils.json.JSONSerialisable;
import utils.message.MessageSerialisable;

public interface AbstractSerialisableMessage extends JSONSerialisable, MessageSerialisable
{
	
}
