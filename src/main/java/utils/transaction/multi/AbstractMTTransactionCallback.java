/*
 * Receives the outcome of one asynchronous transaction: either the reply message or an error line
 * and trace.
 */
package utils.transaction.multi;

public interface AbstractMTTransactionCallback<T>
{
	public void mtTransactionResponseReceived(T message);
	public void mtTransactionError(String error, String trace);
}
