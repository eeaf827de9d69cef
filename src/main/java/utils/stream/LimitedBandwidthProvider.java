/*
 * Supplies the bandwidth percentage that LimitedBandwidthOutputStream rereads each time more than
 * 100 ms of write time has built up.
 */
package utils.stream;

public interface LimitedBandwidthProvider
{

	public int getPercentBwUsage();

}
