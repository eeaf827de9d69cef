/*
 * Holds three shared PriorityFilter instances, labelled low, medium and high priority, for reuse
 * as chunk filters.
 */
package com.syrorio.sdesktop;

import utils.stream.streamenc.ChunkFilter;
import utils.stream.streamenc.PriorityFilter;

public class ChunkFilterUtil {

    public static ChunkFilter low_priority = new PriorityFilter(1,1,1,1);
    public static ChunkFilter med_priority = new PriorityFilter(1,8,1,8);
    public static ChunkFilter high_priority = new PriorityFilter(1,10,1,10);

}
