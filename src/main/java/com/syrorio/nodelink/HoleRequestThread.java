package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.IterableWeakReferenceListThread;

import java.io.IOException;

import utils.progtools.threads.ThreadManager;

/**
 * One shared thread asks every registered HoleyBigBuffer for its holes; the list holds weak
 * references.
 */
public class HoleRequestThread extends IterableWeakReferenceListThread<HoleyBigBuffer>
{
    private static final Object LOCK = new Object();
    private static HoleRequestThread INSTANCE;
    
    private static final ThreadManager threadManager = new ThreadManager("HoleRequestThread", 1);
    
    /**
     * Lazily creates the single instance; the lock stops two callers each making one.
     */
    public static HoleRequestThread startup()
    {
        synchronized(LOCK)
        {
            if(INSTANCE == null)
            {
                INSTANCE = new HoleRequestThread();
            }
        }
        
        return INSTANCE;
    }
    
    private HoleRequestThread()
    {
        // Interval and timeout values go to the base class.
        super("HoleRequestThread", 250, 120000, threadManager);
    }
    
    
    public static void register(HoleyBigBuffer holeyBigBuffer)
    {
        // Ensures INSTANCE exists before it is used.
        HoleRequestThread.startup();
        
        INSTANCE.addToList(holeyBigBuffer);
    }

    @Override
    protected void process(HoleyBigBuffer bigbuffer) 
    {
        try
        {
            bigbuffer.requestAllHoles();
        }
        catch(IOException x)
        {
            // A buffer whose request fails is dropped and never polled again.
            removeFromList(bigbuffer);
        }
    }
}
