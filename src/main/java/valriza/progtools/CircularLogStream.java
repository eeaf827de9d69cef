/*
 * Log output stream that writes a file straight through until it passes initialB bytes. It then
 * appends a banner and turns the rest into a ring running from that point (chop) up to initialB +
 * circleB. Each ring write longer than one byte is preceded by a sequence tag, and each wrap seeks
 * back to chop and bumps the tag, so a reader can find the newest section. Opening in rw mode does
 * not truncate the file, so bytes beyond the write pointer stay in place.
 */
package valriza.progtools;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class CircularLogStream extends OutputStream {
	RandomAccessFile raf;
	long initialB;
	long circleB;
	/**
	 * Zero until the initial section fills; after that, the file offset where the ring starts.
	 */
	long chop = 0;
	int seq = 1;
	/**
	 * This runs before the flip initializer below, while flip is still false, so the first tag is
	 * ##1##; later wraps give --2--, ##3## and so on.
	 */
	byte[] seqdat = makeSeqDat();
	//alternate between two incremental seq styles, always will be different vs when reset
	boolean flip = true;
	private byte[] makeSeqDat() {
		flip = !flip;
		if(flip) return ("##"+seq+"## | ").getBytes();
		else return ("--"+seq+"-- | ").getBytes();
	}
	
	public CircularLogStream(File file,long initialB,long circleB) throws IOException {
		raf = new RandomAccessFile(file,"rw");
		this.initialB = initialB;
		this.circleB = circleB;
	}
	public void setInitialSize(long bytes) {
		this.initialB = bytes;
	}
	public void setCircularSize(long bytes) {
		this.circleB = bytes;
	}
	
	@Override
	public void close() throws IOException {
		raf.close();
	}
	
	final byte[] one = new byte[1];
	public void write(byte b) throws IOException {
		one[0] = b;
		write(one);
	}
	
	@Override
	public void write(int b) throws IOException {
		write((byte)b);
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		write(b,0,b.length);
	}
	@Override
	public void write(byte[] b,int off,int len) throws IOException {
		// Example with initialB 1000: a write ending at offset 1010 passes the limit, the banner
		// goes right after it, and chop becomes the offset past the banner.
		if(chop==0) {
			raf.write(b,off,len);
			long ptr = raf.getFilePointer();
			if(ptr > initialB) {
				String msg = "\n\n--- [CircularLogStream] End of log start, remaining log will be circular, sections denoted with '.##.' and '.--.'\n\n";
				raf.write(msg.getBytes());
				chop = raf.getFilePointer();
			}
		} else {
			//so long as len wasn't just to write a single newline or similar
			if(len>1) {
				raf.write(seqdat);
			}
			raf.write(b,off,len);
			long ptr = raf.getFilePointer();
			// The check comes after the write, so a single write can run past initialB + circleB
			// before the wrap.
			if(ptr > initialB + circleB) {
				//wrap back to the start of the circular section
				raf.seek(chop);
				seq++;
				seqdat = makeSeqDat();
			}
		}
	}
}
