package utils.osstats.sort;

import java.util.Comparator;

import utils.osstats.Stats;

/**
 * Orders processes by CPU percentage, lowest first.
 */
public class ProcessStatComparator implements Comparator<Stats.ProcessStatistic> {

  @Override
  public int compare(Stats.ProcessStatistic ds1, Stats.ProcessStatistic ds2) {
    return Integer.compare(ds1.cpuPercentage, ds2.cpuPercentage);
  }

}
