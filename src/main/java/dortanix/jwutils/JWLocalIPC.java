/*
 * Gives in-process channels keyed by a short id; the input and output streams for one id wrap a
 * single shared circular buffer, created on first request, so bytes written to the output can be
 * read from the input within this JVM.
 */
package dortanix.jwutils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import valriza.progtools.buffers.CircularByteBuffer;
import valriza.progtools.buffers.CircularByteBufferInputStream;
import valriza.progtools.buffers.CircularByteBufferOutputStream;

/**
 * A fake IPC implementation, which only works within the same JVM
 */
public class JWLocalIPC implements JWGenericIPC {

	final Object LOCK = new Object();
	
	final HashMap<Short,CircularByteBuffer> buffers = new HashMap<Short,CircularByteBuffer>();
	
	private CircularByteBuffer getBuffer(Short id) {
		// The lock makes concurrent first requests for one id get the same buffer, not two
		// separate ones.
		synchronized (LOCK) {
			CircularByteBuffer buf = buffers.get(id);
			if (buf==null) {
				buf = new CircularByteBuffer(1000000, true, true);
				buffers.put(id, buf);
			}
			return buf;
		}
	}

	@Override
	public InputStream getInChannel(short id) {
		CircularByteBuffer buf = getBuffer(id);
		return new CircularByteBufferInputStream(buf);
	}

	@Override
	public OutputStream getOutChannel(short id) {
		CircularByteBuffer buf = getBuffer(id);
		return new CircularByteBufferOutputStream(buf);
	}

	@Override
	public void close() {
		
	}

	
}
