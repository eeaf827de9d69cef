/*
 * Packs a byte range behind a one-byte header, 9 for gzip and 8 for raw bytes. gzip is kept only
 * when its output, header included, is no longer than the input. decompress reads the header and
 * reverses whichever form was chosen, returning null on an unknown header or a gzip error. Output
 * buffers are borrowed from a shared BoutPool and handed back in finally blocks, so the result is
 * copied out with toByteArray before each return.
 */
package valriza.progtools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import valriza.progtools.pools.BoutPool;

public class BestCaseCompressor {
	/**
	 * When true, sizes and compression ratios are printed to stdout.
	 */
	public static boolean DEBUG = false;
	final static BoutPool bpool = new BoutPool(10,100000);
	/**
	 * Always produces the raw form, which is len+1 bytes long.
	 */
	public static byte[] packageUncompressed(final byte[] dat,int off,int len) {
		ByteArrayOutputStream bout = bpool.getBout();
		try {
			bout.write(8);
			bout.write(dat,off,len);
			return bout.toByteArray();
		} finally {
			bpool.done(bout);
		}
	}
	public static byte[] compress(final byte[] dat) {
		return compress(dat,0,dat.length);
	}
	public static byte[] compress(final byte[] dat,int off,int len) {
		ByteArrayOutputStream bout = bpool.getBout();
		try {
			bout.write(9);
			int blen;
			// Inputs of 23 bytes or fewer get blen = len+1, which always exceeds len and forces
			// the raw branch below; for example, len 10 gives blen 11.
			if(len<=23) {
				//too short to be worth zipping
				blen = len+1;
			} else {
				GZIPOutputStream gout = new GZIPOutputStream(bout);
				gout.write(dat,off,len);
				// Closing gout also closes bout, but closing a ByteArrayOutputStream has no
				// effect, so its size can still be read and its bytes copied.
				gout.close();//finishes the gzip stream
				// blen counts the header byte, so a 100-byte input that gzips to 99 bytes gives
				// blen 100 and stays compressed, while 100 gzip bytes give 101 and fall back to
				// raw.
				blen = bout.size();
			}
			if(blen > len) {
				//compression lost out
				bout.reset();
				// The reset drops both the 9 header and the gzip bytes, so the 8 header lands at
				// offset zero.
				bout.write(8);
				bout.write(dat,off,len);
				if(DEBUG) System.out.println("[BestCaseCompressor] wrote uncompressed "+bout.size());
			} else {
				if(DEBUG) {
					// Percentage with two decimals: 250 of 1000 bytes gives 0.25, then 2500 after
					// truncation, then 25.0.
					double df = bout.size();
					df /= len;
					df *= 10000;
					df = (int)df;
					df /= 100;
					System.out.println("[BestCaseCompressor] wrote compressed "+bout.size()+" ("+df+"%)");
				}
			}
			return bout.toByteArray();
		} catch(IOException x) {
			x.printStackTrace();
			return null;
		} finally {
			bpool.done(bout);
		}
	}

	public static byte[] decompress(byte[] dat) {
		try {
			// Only IOException is caught, so an unknown header or a bad gzip body comes back as
			// null.
			if(dat[0]==8) {
				// The raw form is everything after the header byte.
				byte[] tmp = new byte[dat.length-1];
				System.arraycopy(dat,1,tmp,0,dat.length-1);
				if(DEBUG) System.out.println("[BestCaseCompressor] returned uncompressed "+tmp.length);
				return tmp;
			} else if(dat[0]==9) {
				ByteArrayInputStream bin = new ByteArrayInputStream(dat,1,dat.length-1);
				GZIPInputStream gin = new GZIPInputStream(bin);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] buf = new byte[50000];
				int n = 0;
				try {
					// Reads until read returns -1; a zero-length read simply loops again.
					while(n != -1) {
						n = gin.read(buf);
						if(n>0) bout.write(buf,0,n);
					}
				} finally {
					gin.close();
				}
				byte[] ret = bout.toByteArray();
				if(DEBUG) System.out.println("[BestCaseCompressor] returned decompressed "+ret.length);
				return ret;
			} else {
				// Any header other than 8 or 9 is rejected and reported as null below.
				throw new IOException("Invalid data");
			}
		} catch(IOException x) {
			x.printStackTrace();
			return null;
		}
	}
}
