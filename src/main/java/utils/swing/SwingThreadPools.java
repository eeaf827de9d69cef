/*
 * Holds one shared ThreadManager for UI work, created when the class loads, in the thread group of
 * the loading thread.
 */
package utils.swing;

import java.util.concurrent.TimeUnit;

import utils.progtools.threads.ThreadManager;

public class SwingThreadPools
{

   public static final ThreadManager UI_THREAD_POOL = new ThreadManager("SwingThreadPool-UI", 20, 10L,
                                                                                                   TimeUnit.SECONDS).inThreadGroup(Thread.currentThread().getThreadGroup());
}
