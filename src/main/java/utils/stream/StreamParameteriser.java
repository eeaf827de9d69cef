/*
 * Holds a marker and a payload byte array, kept by reference, plus position counters and flags
 * that start at zero and false.
 */
package utils.stream;

public class StreamParameteriser {

    final byte[] marker;
    final byte[] payload;

    boolean done = false;
    boolean writing = false;
    int absPos = 0;
    int markerPos = 0;
    int payloadPos = 0;

    public StreamParameteriser(byte[] marker, byte[] payload) {
        this.marker = marker;
        this.payload = payload;
    }

}
