/*
 * Typed message that carries only its integer type: toMessage builds a Message from that type, and
 * loadFromMessage reads it back; the no-argument constructor leaves the type at 0.
 */
package utils.transaction.messages;

import valriza.message.Message;

public class TypedSerialisableMessage implements AbstractTypedSerialisableMessage
{
	public int type;
	public TypedSerialisableMessage(int t) { type=t; }
	public TypedSerialisableMessage() {}
	
	@Override public int getType()             { return type; 		}
	@Override public Message toMessage(){ return new Message(type); }

	@Override
	public void loadFromMessage(Message m) { type=m.getType(); }
}
