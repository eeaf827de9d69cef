/*
 * Frames payloads for UDP: wrap writes MAGIC as a short, the length as an int and then the bytes
 * into an unaddressed packet; unwrap checks both header fields and returns exactly the length
 * given in the header.
 */
package utils.udp.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;

import valriza.stream.OpenByteArrayOutputStream;

import utils.stream.StreamUtils;

public class UDPWrapUtil {
	public DatagramPacket wrap(byte[] b) throws IOException {
		return wrap(b, 0, b.length);
	}
	
	
	
	public DatagramPacket wrap(byte[] b, int off, int len) throws IOException {
		final OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
		bout.reset();
		
		StreamUtils.writeShort(bout, UDPWrapUtil.MAGIC);
		StreamUtils.writeInt(bout, len);
		bout.write(b, off, len);
		return new DatagramPacket(bout.getByteArray(), 0, bout.size());
	}
	
	static final short MAGIC = (short) 0xE001;
	
	public byte[] unwrap(final DatagramPacket packet) throws IOException {
		// Only the received bytes are read, starting at the packet's offset.
		final ByteArrayInputStream bin = new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength());
		
		// Reads only the received bytes, starting at the packet offset.
		short MAGIC = StreamUtils.readShort(bin);
		if (MAGIC != UDPWrapUtil.MAGIC)
			throw new IOException("Not a valid UDPWrapUtil packet");
		
		int LEN = StreamUtils.readInt(bin);
		// Lengths below 0 or above 100000 are rejected before any payload is read.
		if (LEN < 0 || LEN > 100000)
			throw new IOException("Invalid UDPWrapUtil packet length");

		return StreamUtils.readBytes(bin, LEN);
	}
	
	
}
