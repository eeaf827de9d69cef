/*
 * Orders process statistics by CPU percentage, lowest first, so a sort yields ascending CPU use.
 */
package utils.osstats.sort;

import java.util.Comparator;

import utils.osstats.Stats;

public class ProcessStatComparator implements Comparator<Stats.ProcessStatistic> {

  @Override
  public int compare(Stats.ProcessStatistic ps1, Stats.ProcessStatistic ps2) {
    return Integer.compare(ps1.cpuPercentage, ps2.cpuPercentage);
  }

}
