package dortanix.jwutils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstracts an IPC connection as numbered input and output streams.
 */
public interface JWGenericIPC {
    public InputStream getInChannel(short channel);

    public OutputStream getOutChannel(short channel);

    public void close();

}
