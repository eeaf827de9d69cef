/*
 * Keeps a whole-screen int buffer in Java memory and hands out views onto it for the chunks of a
 * grabbed region. chunksBegin must run first. It reallocates the buffer when it is absent or the
 * screen size changed, raising the flag that mustSendAllChunks reports until chunksFinished clears
 * it. It also builds the screen, grab-area and chunk views over that buffer.
 * getLogicalArrayForChunk then moves the chunk view, and setLogicalArrayForPreviousChunk copies
 * rows between that view and a caller's array.
 */
package com.syrorio.utils.filtering;

import com.syrorio.utils.logicalarray.LogicalArray;
import com.syrorio.utils.logicalarray.NonNativeLogicalArray;

public class NonNativeFilteringUtil implements FilteringUtil<NonNativeLogicalArray>
{
    private boolean new_image=false;
    private int[] prev_image;
    NonNativeLogicalArray screenDataArray;
    NonNativeLogicalArray screenGrabAreaArray;
    NonNativeLogicalArray screenChunkArray;

    @Override
    public void chunksBegin(int scr_w,int scr_h,int grab_x,int grab_y,int grab_w,int grab_h)
    {
        int scr_siz = scr_w*scr_h;

        // Null means first use or a call after clearScreen or releaseMemory; after this block the
        // length already matches, so the next check does nothing.
        if (prev_image==null)
        {
            prev_image = new int[scr_siz];
            new_image=true;
        }

        // A length mismatch means the screen size changed, e.g. 1920x1080 (2073600 ints) followed
        // by 1280x720 (921600 ints).
        if (prev_image.length!=scr_siz)
        {
            prev_image = new int[scr_siz];
            new_image=true;
        }

        screenDataArray  = new NonNativeLogicalArray(scr_w,scr_h,null,scr_w,0);
        screenGrabAreaArray = screenDataArray.getSubArray(grab_x, grab_y, grab_w, grab_h);
        screenGrabAreaArray.setSource(prev_image);
        screenDataArray.setSource(prev_image);
        // Starts as an empty view so a chunk view exists before any getLogicalArrayForChunk call,
        // which passes it back into getSubArray each time.
        screenChunkArray = screenGrabAreaArray.getSubArray(0, 0, 0, 0);
    }

    @Override
    public boolean mustSendAllChunks()
    {
        return new_image;
    }

    @Override
    public void chunksFinished()
    {
        new_image=false;
    }

    @Override
    public boolean workingOK()
    {
        return true;
    }

    @Override
    public void clearScreen()
    {
        prev_image = null;
    }

    @Override
    public void releaseMemory()
    {
        prev_image = null;
    }

    @Override
    public LogicalArray<NonNativeLogicalArray> getLogicalArrayForChunk(int x,int y,int w,int h)
    {
        screenChunkArray = screenGrabAreaArray.getSubArray(x,y,w,h, screenChunkArray);
        return screenChunkArray;
    }

    /**
     *
     * @param array_to_copy_data_into
     * Copies the array obtained in {@link #getLogicalArrayForChunk(int, int, int, int)} into the
     * provided array.
     */
    @Override
    public void setLogicalArrayForPreviousChunk(NonNativeLogicalArray array_to_copy_data_into)
    {
        // Rows are paired by the same index dy, so the given array must cover at least the chunk's
        // height from row 0.
        int h = screenChunkArray.getHeight();
        for(int dy=0;dy<h;dy++)
            array_to_copy_data_into.arraycopyScanline(dy, screenChunkArray, dy);
    }
}
