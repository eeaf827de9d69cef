package utils.progtools.mutex;

/**
 * The nodelink semaphore under the wait/signal names: doWait takes permits, blocking until they
 * are free, and doSignal gives them back.
 */
public class UnqueuedSemaphore extends com.syrorio.nodelink.utils.UnqueuedSemaphore {

	public UnqueuedSemaphore(int initial) {
		super(initial);
	}

	public void doWait(int count) {
		acquire(count);
	}

	public void doSignal(int count) {
		release(count);
	}
}
