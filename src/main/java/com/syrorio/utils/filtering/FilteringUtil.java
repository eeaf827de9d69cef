package com.syrorio.utils.filtering;

import com.syrorio.utils.logicalarray.LogicalArray;
import com.syrorio.utils.logicalarray.NonNativeLogicalArray;

/**
 * Tracks the previously seen screen so that a caller can work chunk by chunk over the grab region.
 */
public interface FilteringUtil<T extends LogicalArray<?>>
{
    /**
     * @param scr_width the width of the entire screen. e.g. 1920.
     * @param scr_height the height of the entire screen. e.g. 1080.
     * @param x the top-left x coordinate of the mapped region within the viewspace.
     * @param y the top-left y coordinate of the mapped region within the viewspace.
     * @param canvas_width the width of the mapped region within the viewspace.
     * @param canvas_height the height of the mapped region within the viewspace.
     */
    void chunksBegin(int scr_width,int scr_height,int x,int y,int canvas_width,int canvas_height);
    /**
     * Drops the remembered screen state.
     */
    void clearScreen();
    void releaseMemory();
    boolean workingOK();
    void chunksFinished();
    /**
     * True when the caller must send every chunk rather than only some of them.
     */
    boolean mustSendAllChunks();
    /**
     * Coordinates are relative to the mapped region set by chunksBegin.
     */
    LogicalArray<T> getLogicalArrayForChunk(int x, int y, int w, int h);
    /**
     * Copies the chunk last returned by getLogicalArrayForChunk.
     */
    void setLogicalArrayForPreviousChunk(NonNativeLogicalArray array_to_copy_data_into);
}
