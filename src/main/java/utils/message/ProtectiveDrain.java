package utils.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import valriza.message.Message;

/**
 * Lock-step message exchange over a pair of streams that both sides keep using afterwards.
 * Each data message travels wrapped; finishWithProtectiveDrain sends one drain marker and
 * discards whatever the remote sent up to its own marker, so both sides leave the streams in step
 * however far through the exchange either of them got.
 */
public class ProtectiveDrain
{
	static final int TYPE_DATA = 0x50440001;
	static final int TYPE_DRAIN = 0x50440002;

	final MessageReader min;
	final MessageWriter mout;
	boolean remoteDrained = false;
	boolean localDrained = false;

	public ProtectiveDrain(InputStream in, OutputStream out)
	{
		this.min = new MessageReader(in);
		this.mout = new MessageWriter(out);
	}

	public void writeMessage(Message m) throws IOException
	{
		if (localDrained) throw new IOException("Protective drain already finished");
		Message wrap = new Message(TYPE_DATA);
		wrap.append(m);
		mout.write(wrap);
	}

	public Message readMessage() throws IOException, ProtectiveDrainNowInstruction
	{
		if (remoteDrained) throw new ProtectiveDrainNowInstruction("Remote side is draining");
		Message m = min.read();
		if (m.getType() == TYPE_DRAIN) {
			remoteDrained = true;
			throw new ProtectiveDrainNowInstruction("Remote side is draining");
		}
		if (m.getType() != TYPE_DATA) throw new IOException("Unexpected message in protective drain " + m.getType());
		return m.getAsMessage(0);
	}

	/**
	 * Sends this side's drain marker and skips remote messages up to the remote's marker.
	 */
	public void finishWithProtectiveDrain() throws IOException
	{
		if (!localDrained) {
			localDrained = true;
			mout.write(new Message(TYPE_DRAIN));
		}
		int skipped = 0;
		while (!remoteDrained) {
			Message m = min.read();
			if (m.getType() == TYPE_DRAIN) remoteDrained = true;
			else skipped++;
		}
		if (skipped > 0) System.out.println("[ProtectiveDrain] Drained " + skipped + " unread messages");
	}
}
