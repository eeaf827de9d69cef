package utils.message;

/**
 * Thrown by ProtectiveDrain.readMessage when the remote side has given up on the exchange and
 * started draining; the caller should stop and call finishWithProtectiveDrain.
 * A Throwable rather than an Exception so that catch (Exception) blocks pass it on.
 */
@SuppressWarnings("serial")
public class ProtectiveDrainNowInstruction extends Throwable
{
	public ProtectiveDrainNowInstruction(String s)
	{
		super(s);
	}
}
