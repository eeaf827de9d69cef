package utils.progtools.buffers;

import java.nio.Buffer;

public class BufferUtils {

	/** flip through Buffer, so code built on a newer JDK still runs where ByteBuffer.flip returns Buffer */
	public static void flip(Buffer buffer) {
		buffer.flip();
	}
}
