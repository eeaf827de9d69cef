/*
 * Functional interface for an action taking no arguments and returning nothing.
 */
package valriza.progtools.functional;

@FunctionalInterface
public interface Callback {
    void call();
}
