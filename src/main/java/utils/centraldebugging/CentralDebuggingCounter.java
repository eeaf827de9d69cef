/*
 * Accumulates numeric samples into a running total and count and into three time-window buckets,
 * then formats them as one status line. Each addToCounter call feeds every bucket as well as the
 * running figures. toString prints the total, the overall average and each bucket's last completed
 * window; reset clears only the running total and count.
 */
package utils.centraldebugging;

public class CentralDebuggingCounter {
    /**
     * Durations are in milliseconds and print as "10s", "1m" and "5m".
     */
    private final CounterAverageBucket[] buckets = {new CounterAverageBucket(10000L), new CounterAverageBucket(60000L), new CounterAverageBucket(300000L)};
    private double total;
    private long count;
    private double max;

    /**
     * Right-aligns by padding on the left: "42" at width 6 gives four spaces then "42"; longer
     * values are appended unpadded.
     */
    private void appendAndPad(StringBuilder builder, String newValue, int minWidth) {
        int toPad = minWidth - newValue.length();
        while (toPad > 0) {
            builder.append(" ");
            toPad--;
        }
        builder.append(newValue);
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        // With no samples the average stays NaN, and the cast to long turns it into 0, so an empty
        // counter prints "avg:0".
        double average = Double.NaN;
        if (this.count > 0) {
            average = this.total / this.count;
        }
        appendAndPad(builder, Long.toString((long) this.total), 6);
        appendAndPad(builder, " avg:" + ((long) average), 10);
        CounterAverageBucket[] counterAverageBucketArr = this.buckets;
        int length = counterAverageBucketArr.length;
        for (int i = 0; i < length; i++) {
            CounterAverageBucket bucket = counterAverageBucketArr[i];
            // The two appends above leave the builder non-empty, so each bucket is preceded by ",
            // ".
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(bucket);
        }
        return builder.toString();
    }

    public void addToCounter(double value) {
        for (CounterAverageBucket bucket : this.buckets) {
            bucket.addToCounter(value);
        }
        this.total += value;
        this.count++;
        // max keeps the largest value the running total has reached; reset leaves it unchanged.
        if (this.max < this.total) {
            this.max = this.total;
        }
    }

    public void reset() {
        this.total = 0.0d;
        this.count = 0L;
    }

    static class CounterAverageBucket {
        private double total;
        private long count;
        private long startTime = -1;
        private final long bucketDuration;
        private double lastTotal;
        private long lastCount;

        public CounterAverageBucket(long bucketDuration) {
            this.bucketDuration = bucketDuration;
        }

        private String getDurationString() {
            // Durations under a minute print in seconds, others in whole minutes: 10000 gives
            // "10s", 300000 gives "5m".
            if (this.bucketDuration < 60000L) {
                return (this.bucketDuration / 1000) + "s";
            }
            return (this.bucketDuration / 60000L) + "m";
        }

        public String toString() {
            // Shows the previous window's average and sample count; lastTotal 50 over 4 samples
            // prints "(10s avg:12/4)" since the int cast truncates 12.5. Before any window closes
            // it prints "avg:-".
            if (this.lastCount > 0) {
                int lastAverage = (int) (this.lastTotal / this.lastCount);
                return "(" + getDurationString() + " avg:" + lastAverage + "/" + this.lastCount + ")";
            }
            return "(" + getDurationString() + " avg:-)";
        }

        public void addToCounter(double value) {
            this.total += value;
            this.count++;
            // The first sample starts the window instead of construction time.
            if (this.startTime == -1) {
                this.startTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.startTime > this.bucketDuration) {
                this.lastTotal = this.total;
                this.lastCount = this.count;
                this.total = 0.0d;
                this.count = 0L;
                this.startTime = System.currentTimeMillis();
            }
        }
    }
}
