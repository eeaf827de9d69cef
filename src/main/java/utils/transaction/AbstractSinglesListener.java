/*
 * Callback that takes one message of type T and returns nothing.
 */
package utils.transaction;

public interface AbstractSinglesListener<T>
{
	public void doMessage(T m);
}
