/*
 * Holds everything a worker needs for one chunk: the screen utility it fetches pixels from, the
 * grab spec, the absolute position, the screen size, the chunk rectangle, the filter and the
 * sender. The constructor leaves sendAsPngs and screenAsRGBBytes false and batch null until a
 * caller assigns them.
 */
package com.syrorio.sdesktop.server.controller.screenserver.pixelprocessors;

import com.syrorio.sdesktop.server.controller.ServerGrabSpec;
import com.syrorio.sdesktop.server.controller.grab.ChunkIterator;
import com.syrorio.sdesktop.server.controller.screenserver.ScreenChunkSenderInterface;
import com.syrorio.sdesktop.util.ScreenDataBatch;
import com.syrorio.utils.filtering.FilteringUtil;
import com.syrorio.utils.screenutil.ScreenUtil;

import java.awt.Dimension;

public class PixelProcessJob
  {
  /**
   * Only this field is final; the others can be replaced after construction.
   */
  public final ScreenUtil currentScreenUtil;
  public ServerGrabSpec spec;
  /**
   * The worker combines these with the spec's chunk size to look up the stored hash for change
   * detection.
   */
  public int abs_x, abs_y;
  public Dimension screenSize;
  public ChunkIterator.ChunkRectangle chunk;
  public ScreenChunkSenderInterface screenChunkSenderInterface;
  public FilteringUtil<?> filter;
  public boolean sendAsPngs;
  /**
   * Both flags stay false unless set after construction.
   */
  public boolean screenAsRGBBytes;
  public ScreenDataBatch batch;

  public PixelProcessJob(ScreenUtil currentScreenUtil, ServerGrabSpec spec,
                         int abs_x, int abs_y, Dimension screenSize, ChunkIterator.ChunkRectangle chunk,
                         FilteringUtil<?> filter,
                         ScreenChunkSenderInterface screenChunkSenderInterface)
    {
    this.currentScreenUtil = currentScreenUtil;
    this.spec = spec;
    this.screenChunkSenderInterface = screenChunkSenderInterface;
    this.abs_x = abs_x;
    this.abs_y = abs_y;
    this.screenSize = screenSize;
    this.chunk = chunk;
    this.filter = filter;
    }

  }
