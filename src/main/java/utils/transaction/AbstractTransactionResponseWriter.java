/*
 * Declares no methods; AbstractTransactionAsyncListener receives one as its reply target.
 */
package utils.transaction;

public interface AbstractTransactionResponseWriter<T>
{
}
