/*
 * Callback that receives a TransactionServer that is ending, together with a transaction listener.
 */
package utils.transaction;

public interface AbstractTransactionServerListener<T>
{
	public void serverEnding(TransactionServer server, AbstractTransactionListener<T> listener);
}
