/*
 * Daemon thread that polls every 250 ms. Once stopMeIn has armed a deadline and that deadline has
 * passed, it calls nl.stop and ends. dontStopMe disarms it, and calling stopMeIn again replaces
 * the deadline. Because checks happen only at polls, a stop can land up to about 250 ms after the
 * deadline. The thread starts from its constructor.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.NodeLink;

/**
 * This is a helper thread that stops a nodelink after a delay
 * if we ask it to
 */
public class NodelinkStopper extends Thread{
    
    final NodeLink nl;
    final Object LOCK = new Object();
    boolean wakeMe = false;
    long wakeMeAt = 0;
    boolean stop = false;
    
    public NodelinkStopper(NodeLink nl){
        this.nl = nl;
        setName("NodelinkStopper");
        setDaemon(true);
        setPriority(Thread.MAX_PRIORITY);
        start();
    }
    
    public void stopMeIn(long ms){
        synchronized(LOCK){
            wakeMe = true;
            wakeMeAt = System.currentTimeMillis()+ms;
        }
    }

    
    public void dontStopMe(){
        synchronized(LOCK){
            wakeMe = false;
        }
    }
    
    public void run(){
        InfiniteLoop il = new InfiniteLoop();
        while (!stop){
            il.LOOP();
            try {
                Thread.sleep(250);
                // The continue statements skip the return, so the thread exits only after stopping
                // the link; an exception, including an interrupted sleep, is printed and polling
                // goes on.
                synchronized(LOCK){
                    if (!wakeMe)
                        continue;
                    if (System.currentTimeMillis()<=wakeMeAt)
                        continue;
                    //else time to kill
                    System.out.println("STOPPING "+nl);
                    nl.stop("timed stop from nl stopper");
                } return;
            } catch (Throwable t){
                t.printStackTrace();
            }
        }
    }

}
