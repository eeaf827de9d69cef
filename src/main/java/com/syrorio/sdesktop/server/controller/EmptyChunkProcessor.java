package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.server.controller.grab.ChunkIterator;
import com.syrorio.utils.screenutil.ScreenUtil;

import java.awt.Dimension;

/**
 * A chunk processor that throws every chunk away; a grab through it only gets capture going.
 */
public class EmptyChunkProcessor implements ScreenChunkProcessor
{
	@Override
	public int getProcessorID()
	{
		return -1;
	}

	@Override
	public void immediatelyBeforeGrab()
	{
	}

	@Override
	public void beginProcessingPixels(ServerGrabSpec spec)
	{
	}

	@Override
	public void beginFilteringPixels(ServerGrabSpec spec, Dimension dim)
	{
	}

	@Override
	public void endFilteringPixels()
	{
	}

	@Override
	public void processPixels(ScreenUtil scr, ServerGrabSpec spec, int x, int y, Dimension chunkDim, ChunkIterator.ChunkRectangle rect)
	{
	}

	@Override
	public void endProcessingPixels(ServerGrabSpec spec)
	{
	}

	@Override
	public void notifySlowCapture()
	{
	}

	@Override
	public void waitForAllWorkers()
	{
	}
}
