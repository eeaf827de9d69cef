package bcutil;

import java.io.IOException;

/**
 * Lets a handshake run over a request/response link: BCUtil calls it at each point where one side
 * has written and must now let the other side read.
 */
public interface BCUtilHandshakeMessenger
{
	/** Client: send what has been written and wait for the server's answer. */
	public void clientSendAndReceive() throws IOException;
	/** Server: wait for the client's next message. */
	public void serverReceive() throws IOException;
	/** Server: send what has been written. */
	public void serverRespond() throws IOException;
}
