/*
 * Bounded producer/consumer byte buffer. Writers append to curData under LOCK and block while the
 * new bytes would push it past max_buf. Readers block in drain until data arrives, take everything
 * at once and wake blocked writers. fetchBytes(max) hands out at most max bytes and parks the rest
 * in preCleared for the next such call. After setClosed or close, a waiting reader or writer and
 * any new write throw an IOException wrapping the stored error. waitUntilCleared lets a thread
 * wait, up to a timeout, until the amount buffered at call time has been fetched.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is an API replication of ByteArrayOutputStream which
 * will prevent the OS from growing too large and push back writes
 * if too much data is in there 
 * AND 
 * which has an additional "pre-cleared" data field in case the
 * user requests a "fetchBytes(max)"
 */
public class ContinuousByteOutputStream extends OutputStream {
    
    /**
     * Guards curData, preCleared and the two waiting flags; readers and writers both wait and
     * notify on this monitor.
     */
    final Object LOCK = new Object();
    
    final ByteArrayOutputStream curData = new ByteArrayOutputStream();
    
    /**
     * Bytes already taken out of curData but not yet handed out by fetchBytes(max); null means
     * nothing is parked.
     */
    byte[] preCleared = null;
    /**
     * These flags let each side skip notifyAll when nobody is waiting on the other side.
     */
    boolean waitingForData = false;
    boolean waitingForSpace = false;
    IOException fatalerror = null;
    
    /**
     * A write blocks only while the buffer is non-empty, so a single write larger than this cap
     * still goes through on an empty buffer; a negative value disables blocking entirely.
     */
    int max_buf = 400000;
    
    @Override
    public String toString(){
        return curData.size()+" / "+preCleared;
    }
    
    public ContinuousByteOutputStream(){
        
    }
    
    public ContinuousByteOutputStream(int max_buffer){
        this.max_buf = max_buffer;
    }
    
    /**
     * Counts curData only; bytes parked in preCleared are not included.
     */
    public int size(){
        return curData.size();
    }
    
    /**
     * Serves parked bytes first and drains curData (possibly blocking) only when nothing is
     * parked. Example: 10 parked bytes, max 4 returns 4 and keeps 6; a following call with max 8
     * returns those 6 without touching curData.
     */
    public byte[] fetchBytes(int max) throws IOException, InterruptedException{
        synchronized(LOCK){
            if (preCleared==null)
                preCleared = drain(false);
            byte[] tmp;
            if (max>=preCleared.length){
                tmp = preCleared;
                preCleared = null;
            } else {
                tmp = new byte[max];
                byte[] ncache = new byte[preCleared.length-max];
                System.arraycopy(preCleared, 0, tmp, 0, max);
                System.arraycopy(preCleared, max, ncache, 0, preCleared.length-max);
                preCleared = ncache;
            }
            notifyListeners(tmp.length);
            return tmp;
        }
    }
    
    /**
     * Drains curData directly and ignores preCleared, so bytes parked by fetchBytes(max) are not
     * part of this result.
     */
    public byte[] fetchBytes() throws IOException, InterruptedException{
        return drain(true);
    }

    private byte[] drain(boolean notify) throws IOException, InterruptedException{
        synchronized(LOCK){
            InfiniteLoop il = new InfiniteLoop();
            // Re-tested after each wake-up because notifyAll also fires on close and when writers
            // are notified of free space.
            while (curData.size()==0){
                il.LOOP();
                // Checked before waiting so a closed, empty stream throws instead of waiting
                // forever; checked again after waking in case the wake-up came from setClosed.
                throwIoException();
                //wait for data 
                waitingForData = true;
                LOCK.wait();
                waitingForData = false;
                throwIoException();
            }
            if (InfiniteLoop.BROKEN)
                System.out.println("CBOS - data is ready");
            // Copying and then resetting empties the whole buffer in one step, which frees space
            // for blocked writers.
            byte[] tmp = curData.toByteArray();
            curData.reset();
            if (waitingForSpace)
                LOCK.notifyAll();
            if (notify)
                notifyListeners(tmp.length);
            return tmp;
        }
    }
    
    
    /**
     * Counts down the amount waitUntilCleared is waiting for. Example: notifyAfter 100, a fetch of
     * 60 leaves 40, a fetch of 50 reaches -10 and wakes the waiters on notifyMe.
     */
    private void notifyListeners(int read){
        if (notifyAfter>0){
            notifyAfter-=read;
            if (notifyAfter<=0){
                synchronized(notifyMe){
                    notifyMe.notifyAll();
                }
            }
        }
    }
    
    /**
     * The error is stored before notifyAll, so every woken waiter sees it on its post-wait check.
     */
    public void setClosed(IOException err){
        this.fatalerror = err;
        synchronized(LOCK){
            LOCK.notifyAll();
        }
    }
    
    /**
     * A new IOException is built on each call so its stack shows the caller, with the stored error
     * as cause.
     */
    private void throwIoException() throws IOException{
        if (fatalerror!=null) throw new IOException(fatalerror.getMessage(), fatalerror);
    }
    
    @Override
    public void close(){
        setClosed(new IOException("stream closed"));
    }

    @Override
    public void flush() {
        //intentionally a no-op
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len==0)
            return;
        if (len>max_buf){

        }
        synchronized(LOCK){
            throwIoException();
            InfiniteLoop il = new InfiniteLoop();
            //make sure there is space for it
            while (len+size()>max_buf && size()!=0 && max_buf>=0){
                il.LOOP();
                waitingForSpace = true;
                // An interrupt is swallowed and the loop simply re-tests the space condition.
                try{LOCK.wait();}catch (InterruptedException e) {}
                waitingForSpace = false;
                throwIoException();
            }
            curData.write(b, off, len);
            // Wakes readers blocked in drain only when one is known to be waiting.
            if (waitingForData)
                LOCK.notifyAll();
        }
    }

    @Override
    public void write(int b) throws IOException {
        synchronized(LOCK){
            throwIoException();
            InfiniteLoop il = new InfiniteLoop();
            //make sure there is space for it
            while (1+size()>max_buf && size()!=0 && max_buf>=0){
                il.LOOP();
                waitingForSpace = true;
                try{LOCK.wait();}catch (InterruptedException e) {}
                waitingForSpace = false;
                throwIoException();
            }
            curData.write(b);
            if (waitingForData)
                LOCK.notifyAll();
        }
    }
    
    long notifyAfter = 0;
    final Object notifyMe = new Object();

    /**
     * Takes preCleared's length when bytes are parked, otherwise curData's size, not the sum of
     * both. Returns at once when nothing is buffered; a timeout of 0 waits with no limit, as
     * Object.wait(0) does.
     */
    public void waitUntilCleared(int timeout) throws InterruptedException{
        synchronized(LOCK){
            int bufferedData = curData.size();
            if (preCleared!=null)
                bufferedData = preCleared.length;
            this.notifyAfter = bufferedData;
        }
        synchronized(notifyMe){
            if (this.notifyAfter>0)
                notifyMe.wait(timeout);
        }
    }

}
