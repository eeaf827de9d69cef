package com.syrorio.nodelink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * An IOException whose printStackTrace prints a trimmed trace, full only the first time.
 */
public class ConnectionTrace extends IOException
{
    final boolean graceful;
    
    boolean printed = false;
    
    public ConnectionTrace(boolean graceful, String s)
    {
        super(s);
        this.graceful = graceful;
    }
    
    public void printShort( PrintStream pout )
    {
        printed = true;
        
        pout.println("NL Connection Trace (" + getMessage() + ")");
    }

    @Override
    public void printStackTrace(PrintStream pout) 
    {
        // After the first print, whether short or full, later prints show just the top frame.
        boolean full = !printed;
        printed = true;
        
        //We're going to build up what we want to write in this buffer
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        
        PrintStream pp = new PrintStream(bout);
        
        pp.println("NL Connection Trace (" + getMessage() + "):");
        StackTraceElement[] elems = getStackTrace();
        for(StackTraceElement elem : elems )
        {
            //Try to find the outermost point we're interested in
            //(i.e. ANYTHING after this is of no concern)
            String method = elem.getMethodName();
            // Frames from invoke0 or invoke outward are cut off as of no interest.
            if( method.equals("invoke0") || method.equals("invoke") )
                break;
            else
                pp.println("-- " + method + " " + elem.getFileName() + ":" + elem.getLineNumber() + " (" + elem.getClassName() + ")");
            
            if(!full)
                break;
        }
        
        // Writing the buffer in a single println keeps the trace lines together on the shared
        // stream.
        pout.println( bout );
    }

    @Override
    public void printStackTrace()
    {
        printStackTrace( System.out ); 
    }

    public static void main(String[] args)
    {
        ConnectionTrace trace = new ConnectionTrace(true, "test");
        trace.printStackTrace();
    }
}
