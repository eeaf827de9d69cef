/*
 * Keeps a sliding window of written bytes addressed by absolute stream offset: start is the offset
 * of the first kept byte and start plus size the offset of the next byte written. append and write
 * add at the end, discard drops bytes from the front and advances start by the same amount, and
 * getArrayFrom copies everything from a given offset into a HistoryBlock. The block then hands
 * that copy out in packets of bounded size, tracking the offset of its next unsent byte. Every
 * buffer access runs under LOCK.
 */
package com.syrorio.nodelink.utils;

import java.io.OutputStream;

import valriza.stream.OpenByteArrayOutputStream;

/**
 * This contains a buffer of historic data and an index marker which is the byte offset
 */
public class HistoryBuffer extends OutputStream{
    
    final Object LOCK = new Object();
    public static boolean VERBOSE = false;
    
    /**
     * The address where the buffered data starts
     */
    long start = 0;
    
    /**
     * This is the actual history data
     */
    final OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
    
    /**
     * dat must be non-null; the whole array is appended.
     */
    public void append(byte[] dat){
        synchronized(LOCK){
            bout.write(dat, 0, dat.length);
            if (VERBOSE)
                System.out.println("[HistoryBuffer] Added "+dat.length+" (start="+start+", end="+(start+bout.size())+")");
        }
    }
    
    @Override
    public void write(int b) {
        synchronized(LOCK){
            bout.write(b);
            if (VERBOSE)
                System.out.println("[HistoryBuffer] Added 1 (start="+start+", end="+(start+bout.size())+")");
        }
    }
    
    /**
     * This discards just the first bytes
     * @param nBytes
     * @return bytes discarded
     */
    public int discard(int nBytes){
        synchronized(LOCK){
            byte[] data = this.bout.getByteArray();
            // Clamped to the buffered size. Example: 10 bytes buffered and nBytes 4 shifts the
            // last 6 to the front, leaves size 6 and adds 4 to start; nBytes 50 empties the buffer
            // and returns 10.
            int skip = Math.min(bout.size(), nBytes);
            int len = bout.size()-skip;
            if (skip>0){
                System.arraycopy(data, skip, data, 0, len);
                this.bout.setSize(len);
                this.start += skip;
            }
            return skip;
        }
    }

    /**
     * This will create an array that starts at this location
     * @param point
     */
    public HistoryBlock getArrayFrom(long point){
        synchronized(LOCK){
            System.out.println("[HistoryBuffer] Asked to restart from "+point+" (start="+start+", end="+(start+bout.size())+")");
            // Converts the absolute point into an index in the window. Example: start 1000, 500
            // bytes buffered, point 1200 gives offset 200 and a 300-byte block starting at 1200.
            int offset = (int)(point-(this.start));
            // A point before the retained window, beyond its end, or exactly at its end yields an
            // empty block positioned at point.
            if (offset<0){
                new IndexOutOfBoundsException("Unable to provide history array from point "+point+" since history starts at "+this.start);
                return new HistoryBlock(point, new byte[0]);
            }
            
            int len = this.bout.size()-offset;
            if (len<0){
                new IndexOutOfBoundsException("Unable to provide history array from point "+point+" since history ends at at "+(this.start+this.bout.size()));
                return new HistoryBlock(point, new byte[0]);
            }
            
            if (len==0){
                return new HistoryBlock(point, new byte[0]);
            }
            byte[] data = new byte[len];
            
            byte[] source = this.bout.getByteArray();
            
            System.arraycopy(source, offset, data, 0, len);
            
            System.out.println("[HistoryBuffer] Provided history block from "+point+" to "+(point+data.length)+" (len="+data.length+")");
            return new HistoryBlock(point, data);
        }
    }
    
    /**
     * start advances with every packet, so getStart gives the absolute offset of the next unsent
     * byte.
     */
    public static class HistoryBlock{
        long start;
        final byte[] data;
        int offset = 0;
        public HistoryBlock(long start, byte[] data){
            this.start = start;
            this.data = data;
        }
        public boolean isEmpty(){
            return (offset>=data.length);
        }
        public long getStart(){
            return this.start;
        }
        /**
         * Example with 1000 bytes and size 400: returns 400, 400, then 200, then empty arrays.
         * When the whole array fits in the first call, the array itself is returned without
         * copying.
         */
        public byte[] getNextPacket(int size){
            int len = Math.min(size,this.data.length-offset);
            if (len<=0)
                return new byte[0];
            this.start+=len;
            if (len==this.data.length){
                // not a fragmentation
                this.offset = data.length;
                return this.data;
            }
            byte[] packet = new byte[len];
            System.arraycopy(data, offset, packet, 0, len);
            this.offset+=len;
            return packet;
        }
    }

}
