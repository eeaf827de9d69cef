package valriza.progtools.functional;

/*
 * A version of Callback that takes an exception in the signature, to reduce some of the noise
 */

@FunctionalInterface
public interface CallBackWithException extends Callback {
    /**
     * Checked exceptions and errors from actualCall reach callers wrapped in a RuntimeException.
     */
    @Override
    default void call() {
        try {
            actualCall();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public abstract void actualCall() throws Throwable;
}
