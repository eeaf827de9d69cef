/*
 * Serialisable message that also exposes an integer type code.
 */
package utils.transaction.messages;

public interface AbstractTypedSerialisableMessage extends AbstractSerialisableMessage
{
	public int getType();
}
