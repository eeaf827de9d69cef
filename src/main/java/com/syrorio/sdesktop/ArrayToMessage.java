/*
 * Packs a long array into a GZIP-compressed byte block and unpacks it again. The uncompressed
 * layout is the element count written by StreamUtils.writeInt, then each element written by
 * StreamUtils.writeLong, and fromCompressed reads them back in that order.
 */
package com.syrorio.sdesktop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import utils.progtools.compression.GZIPer;
import utils.stream.StreamUtils;

public class ArrayToMessage {

    public static byte[] toCompressed(long[] array){
        try{
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            StreamUtils.writeInt(bout, array.length);
            for(long l : array){
                StreamUtils.writeLong(bout, l);
            }
            return GZIPer.s_compress(bout.toByteArray());
        }catch(IOException x){
            // Any IOException yields null rather than an exception, so callers must check for
            // null.
            return null;
        }
    }

    public static long[] fromCompressed(byte[] dat){
        try{
            ByteArrayInputStream bin = new ByteArrayInputStream(GZIPer.s_decompress(dat));
            int N = StreamUtils.readInt(bin);
            long tmp[] = new long[N];
            for(int i=0; i<N; i++){
                tmp[i]=StreamUtils.readLong(bin);
            }
            return tmp;
        }catch(IOException x){
            // A corrupt or truncated block also ends here with null instead of a partial array.
            return null;
        }
    }
}
