/*
 * Runs a daemon thread that takes pixel jobs from the shared PixelProcessWorkers and processes
 * each one. For each chunk it fetches the pixels, hashes them and decides whether to send the
 * chunk. A chunk is sent when its hash changed at that position, when the filter asks for all
 * chunks, or when the screen cache is disabled. In simulation a ticker decides instead. Subclasses
 * encode and send through sendPixels, and the filter then stores the chunk as the previous data.
 */
package com.syrorio.sdesktop.server.controller.screenserver.pixelprocessors;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.server.controller.ServerGrabSpec;
import com.syrorio.sdesktop.server.controller.grab.ChunkHashSet;
import com.syrorio.sdesktop.server.controller.grab.ChunkIterator;
import com.syrorio.sdesktop.server.controller.settings.ScreenCache;
import com.syrorio.shelp.util.FnvHash2D;
import com.syrorio.utils.filtering.FilteringUtil;
import com.syrorio.utils.logicalarray.LogicalArray;
import com.syrorio.utils.logicalarray.NonNativeLogicalArray;
import com.syrorio.utils.nativeutils.NativeScreenUtils;

import java.awt.Dimension;
import java.io.IOException;
import java.util.Random;

import utils.progtools.Ticker;

/**
 * This is the base class for different image encoding / processing strategies
 */
public abstract class AbstractPixelProcessWorker extends Thread
  {
  /** The ID of this thread */
  protected final int ID;
  /** The pixel process workers handing out jobs */
  private final PixelProcessWorkers workers;

  /** Am I in simulation mode? */
  protected boolean amSimulating;
  /** Simulation ticker */
  protected Ticker simulationTicker;
  /** Simulation random */
  final Random simulateRandom = new Random(0);
  /** Simulated screen data */
  protected NonNativeLogicalArray simulatedScreenData;

  /**
   * Volatile so that a cleanup call from another thread is seen by the run loop. The flag is only
   * checked between jobs.
   */
  protected volatile boolean terminated = false;
  
  /**
   * The thread starts at the end of construction, so it begins taking jobs right away. As a daemon
   * thread it does not keep the JVM alive.
   */
  public AbstractPixelProcessWorker(int ID, PixelProcessWorkers workers)
    {
    super("PixelProcessWorker");
    this.ID = ID;
    this.workers = workers;
    this.setDaemon(true);
    this.start();
    }

  @Override
  public void run()
    {
    while (!this.terminated)
      {
      // A null job goes straight back to the termination check, and releaseJob is not called for
      // it.
      PixelProcessJob job = workers.getJob();

      if (job != null)
        {
        try
          {
          CentralDebugging.timerStart("Screen Filtering");
          try
            {
            handleJob(job);
            }
          finally
            {
            CentralDebugging.timerStop("Screen Filtering");
            }
          }
        catch (Throwable t)
          {
          // Errors thrown after cleanup are not printed.
          if (!this.terminated)
            t.printStackTrace();
          }
        finally
          {

          // Runs for every non-null job, even if handleJob threw.
          workers.releaseJob();
          }
        }
      }
    }

  /** FNV hash generator */
  private final FnvHash2D fnvHashGenerator = new FnvHash2D();
  /** Chunk hash set */
  private final ChunkHashSet chunkHashSet = new ChunkHashSet();

  /** The image data buffer, strictly 1 per thread */
  private NativeScreenUtils.MutableIntegerArray chunkData = new NativeScreenUtils.MutableIntegerArray();

  /* Enable for debugging only! */
  public static final boolean DEBUG_FAKE_CACHE_MISS = CentralDebugging.SCR_CACHING_SKIP;
  /**
   * Prints a banner at class load when fake cache misses are enabled.
   */
  static
    {
    if (DEBUG_FAKE_CACHE_MISS)
      {
      System.out.println("*****");
      System.out.println("***** DEBUG_FAKE_CACHE_MISS=yes");
      System.out.println("*****");
      }
    };
  /**
   * When fake cache misses are enabled, this value replaces the real hash and goes up by one per
   * chunk, so each chunk gets a value this worker has not used before.
   */
  public long fakeHash = 1;

  /** Handle a single job */
  private void handleJob(PixelProcessJob job) throws IOException
    {
    boolean send_chunk;

    ChunkIterator.ChunkRectangle chunk = job.chunk;
    NonNativeLogicalArray newChunk;

    /* Fetch the chunk */
    CentralDebugging.timerStart("Fetch Lines");
    try
      {
      // Fetches into this worker's own reused buffer, which is why the buffer must not be shared
      // between threads.
      newChunk = job.currentScreenUtil.fetchArray(chunk.x, chunk.y, chunk.width, chunk.height, this.chunkData);
      }
    finally
      {
      CentralDebugging.timerStop("Fetch Lines");
      }

    ServerGrabSpec spec = job.spec;
    int abs_x = job.abs_x;
    int abs_y = job.abs_y;
    Dimension screenSize = job.screenSize;
    FilteringUtil<?> filter = job.filter;
    int chunkSize = spec.getChunkSize();

    // Sending is also forced when the screen cache is disabled or the hash stored for this chunk's
    // absolute position and chunk size has changed.
    boolean new_image = filter.mustSendAllChunks();

    /* Compute the hash */
    CentralDebugging.timerStart("Calculating hash");
    Long newHash;

    try
      {
      newHash = fnvHashGenerator.hashCached(newChunk);
      if (DEBUG_FAKE_CACHE_MISS)
        newHash = fakeHash++;
      }
    finally
      {
      CentralDebugging.timerStop("Calculating hash");
      }

    /* Determine if we must send this chunk */
    send_chunk = this.chunkHashSet.hashChanged(abs_x, abs_y, chunkSize, newHash) ||
                                new_image || !ScreenCache.INSTANCE.isEnabled();

    // Counts every chunk that is examined, whether or not it is sent.
    CentralDebugging.counterAdd("Screen Filtering Chunks Total", 1);

    /* If we're simulating, check the bucket */
    if (this.simulationTicker != null)
      {
      // The ticker's answer replaces the earlier decision. The claim is chunkSize squared, so a
      // chunkSize of 64 claims 4096 pixels even for a smaller edge chunk.
      int pixels = chunkSize * chunkSize;
      send_chunk = this.simulationTicker.tryClaim(pixels);
      }

    // Forcing all chunks overrides the decision, and forcing no chunks overrides both.
    if (send_chunk || CentralDebugging.SCR_FORCE_SEND_ALL_CHUNKS)
      if (!CentralDebugging.SCR_FORCE_SEND_NO_CHUNKS)
        {
        // The previous data for this chunk is read before sending, using the new chunk's size.
        LogicalArray<?> existingChunkDataLogicalArray =
                filter.getLogicalArrayForChunk(chunk.x, chunk.y, newChunk.getWidth(), newChunk.getHeight());

        CentralDebugging.counterAdd("Screen Filtering Chunks Changed", 1);

        CentralDebugging.timerStart("Cumulative Pixel Processing");
        try
          {
          sendPixels(spec, newChunk,
                     newHash,
                     existingChunkDataLogicalArray,
                     abs_x, abs_y, screenSize, chunk, job);
          }
        finally
          {
          CentralDebugging.timerStop("Cumulative Pixel Processing");
          }

        CentralDebugging.timerStart("Screen Filter Updating");
        try
          {
          // This runs only after sendPixels returns, so sendPixels still sees the old data. If
          // sendPixels throws, the filter keeps the old data.
          filter.setLogicalArrayForPreviousChunk(newChunk);
          }
        finally
          {
          CentralDebugging.timerStop("Screen Filter Updating");
          }
        }
    }

  /** Each subclass implements the pixel processing suitable */
  protected abstract void sendPixels(ServerGrabSpec spec, final NonNativeLogicalArray newScreen,
                                     final Long newHash,
                                     final LogicalArray existingChunkDataLogicalArray,
                                     int abs_x, int abs_y, Dimension screenSize, final ChunkIterator.ChunkRectangle chunk,
                                     PixelProcessJob job) throws IOException;

  public void setSimulating(boolean amSimulating, Ticker simulationTicker, NonNativeLogicalArray simulatedScreenData)
    {
    // handleJob uses the ticker whenever it is non-null, whatever the amSimulating flag says.
    this.amSimulating = amSimulating;
    this.simulationTicker = simulationTicker;
    this.simulatedScreenData = simulatedScreenData;
    }

  public boolean amSimulating()
    {
    return amSimulating;
    }

  public NonNativeLogicalArray getSimulatedScreenData(int width, int height)
    {
    // Picks a random window inside the simulated data. nextInt needs a positive bound, so the data
    // must be strictly larger than the requested size in both dimensions. For example, a 100x80
    // source with a 64x64 request gives x in 0..35 and y in 0..15. The seed of 0 gives the same
    // sequence on every run.
    int wscope = simulatedScreenData.getWidth() - width;
    int hscope = simulatedScreenData.getHeight() - height;
    int x = simulateRandom.nextInt(wscope);
    int y = simulateRandom.nextInt(hscope);
    return simulatedScreenData.getSubArray(x, y, width, height);
    }

  /** Clears cached data; this base class keeps none */
  public void clearCache()
    {
    }

  /** Stops the job loop of this thread */
  public void cleanup()
    {
    this.terminated = true;
    }

  }
