/*
 * Callbacks a grab pass makes on a chunk consumer. Processing and filtering each have begin and
 * end calls around the per-chunk processPixels, which receives the screen source, the chunk
 * origin, its size and its rectangle. immediatelyBeforeGrab, notifySlowCapture and
 * waitForAllWorkers are hooks around the grab.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.server.controller.grab.ChunkIterator;
import com.syrorio.utils.screenutil.ScreenUtil;

import java.awt.Dimension;
import java.io.IOException;

public interface ScreenChunkProcessor 
{

	public int getProcessorID();
	
	public void immediatelyBeforeGrab();
	
	public void beginProcessingPixels(ServerGrabSpec spec) throws IOException;
	
	public void beginFilteringPixels(ServerGrabSpec spec, Dimension dim);

	public void endFilteringPixels();
	
	public void processPixels(ScreenUtil scr, 
			ServerGrabSpec spec, int x, int y, Dimension chunkDim,  ChunkIterator.ChunkRectangle rect) 
	throws IOException;
	
	public void endProcessingPixels(ServerGrabSpec spec) throws IOException;

	public void notifySlowCapture();
	
	public void waitForAllWorkers();
	
}
