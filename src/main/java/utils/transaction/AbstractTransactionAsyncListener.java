/*
 * Adds an asynchronous variant that answers through a supplied response writer.
 */
package utils.transaction;

public interface AbstractTransactionAsyncListener<T> extends AbstractTransactionListener<T>
{
	public void doAsyncTransaction(T m, AbstractTransactionResponseWriter<T> responseWriter);
}
