/*
 * Orders disk space statistics by name, using String's natural, case-sensitive ordering.
 */
package utils.osstats.sort;

import java.util.Comparator;

import utils.osstats.Stats;

public class DiskSpaceComparator implements Comparator<Stats.DiskSpaceStatistic> {

  @Override
  public int compare(Stats.DiskSpaceStatistic ds1, Stats.DiskSpaceStatistic ds2) {
    return ds1.name.compareTo(ds2.name);
  }

}
