/*
 * Sends a log entry to the runnable that the OnDemandThreadPool reports for the current thread, if
 * that runnable implements ToolRunLogger. Otherwise the entry is printed to stdout as a failed
 * log.
 */
package com.syrorio.sgateway.mdupload;

import utils.progtools.OnDemandThreadPool;

public class ToolRunLogging {
    public static void log(String entry){
        Runnable runnable = OnDemandThreadPool.getMyRunnable();
        
        if ( runnable instanceof ToolRunLogger){
            ((ToolRunLogger)runnable).log(entry);
        }else{
            System.out.println("[ToolRunLogging] FAILED TO LOG "+entry);
            System.out.println("[ToolRunLogging] Runnable is "+runnable);
        }
    }
    
    
    public interface ToolRunLogger{
        public void log(String entry);
    }
}
