/*
 * Throttles output by passing each chunk through unchanged and pausing after some of them.
 */
package utils.stream.streamenc;

import java.io.IOException;
import java.io.OutputStream;

public class PriorityFilter implements UnpairedChunkFilter {

    long read_wt;
    long write_wt;
    int read_freq;
    int write_freq;

    public PriorityFilter(long read_wt, int read_freq, long write_wt, int write_freq) {
        this.read_wt = read_wt;
        this.write_wt = write_wt;
        this.read_freq = read_freq;
        this.write_freq = write_freq;
    }

    int n = 0;

    @Override
    public void writeChunk(byte[] dat, OutputStream out) throws IOException {
        out.write(dat);

        // Pause once every write_freq chunks; a wait of -1 only yields
        n--;
        // n starts at 0, so the first chunk pauses; with write_freq 3, pauses follow chunks 1, 4
        // and 7. A write_freq of zero or less pauses after every chunk.
        if (n <= 0) {
            n = write_freq;

            if (write_wt == -1) {
                Thread.yield();
            } else {

                try {
                    Thread.sleep(write_wt);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Restores the interrupt flag that sleep cleared; other failures, such as a
                    // negative wait other than -1, are only printed.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

}
