/*
 * Receives each newly tracked socket from SocketLeaks, called while its lock is held.
 */
package utils.stream;

public interface SocketLeaksListener {

    void socketCreated(SocketLeaks.TrackedSocket tsock);

}
