/*
 * Handles one message and returns a reply of the same type, or throws.
 */
package utils.transaction;

public interface AbstractTransactionListener<T>
{
	public T doTransaction(T m) throws Exception;
}
