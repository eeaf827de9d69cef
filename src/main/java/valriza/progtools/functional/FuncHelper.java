package valriza.progtools.functional;

import java.util.function.Function;

public class FuncHelper {

    /*
     * Find out if the RuntimeException t (or any of its root causes) should be thrown in the specified exception
     * class T (and thus avoid having to catch definite/Throwable = any bug in any operation)
     */
    public static <T extends Throwable> T rootCauseOf(RuntimeException t, Class<T> tClass) {
        // get to extremities of exception tree
        Throwable cause = t;
        // Unwraps only while the current link is a RuntimeException, so it stops at the first
        // checked exception or Error.
        while ((cause instanceof RuntimeException) && (cause.getCause() != null)) {
            cause = cause.getCause();
        }
        // Matches only tClass or a subtype of it, so the cast always yields an actual T.
        if (tClass.isAssignableFrom(cause.getClass())) {
            return (T) cause;
        } else {
            return null;
        }
    }

    /*
     * Find out if the RuntimeException t (or any of its root causes) should be thrown in the specified exception
     * class T (and thus avoid having to catch definite/Throwable = any bug in any operation)
     */
    public static <T extends Throwable> void resolveException(RuntimeException t, Class<T> tClass) throws T {
        Throwable cause = rootCauseOf(t, tClass);
        if (cause == null) {
            // When no cause matches, the original wrapper is rethrown unchanged.
            throw t;
        } else {
            throw (T) cause;
        }
    }

    /*
     * Unwrap RuntimeExceptions and throw them as T's if they relate to that class of throwable
     */
    public static <T extends Throwable> void unwrapRuntimeEx(Callback callback, Class<T> tClass) throws T {
        try {
            callback.call();
        } catch (RuntimeException t) {
            resolveException(t, tClass);
        }
    }

    public static <T,R,E extends Throwable> R unwrapRuntimeEx(Function<T,R> f, T in, Class<E> tClass) throws E {
        try {
            return f.apply(in);
        } catch (RuntimeException t) {
            resolveException(t, tClass);
        }
        // Never reached after an exception, because resolveException always throws.
        return null;
    }
}
