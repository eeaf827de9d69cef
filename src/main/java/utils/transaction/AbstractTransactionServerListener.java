package utils.transaction;

public interface AbstractTransactionServerListener<T>
{
	/**
	 * Called when the given server stops serving this listener.
	 */
	public void serverEnding(TransactionServer mybms, AbstractTransactionListener<T> listener);
}
