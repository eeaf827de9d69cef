/*
 * Captures a rectangle of the desktop into a reused int array, building it from one Robot per
 * graphics device. updateGrabArea first calls recalculateScreens. That method rebuilds the device
 * and Robot arrays when the device count changes, and refreshes each device's bounds and their
 * union at most every five seconds. updateGrabArea then shifts the request by the origin offset,
 * captures each device's overlap, copies the rows into place and hands the array to updateArray.
 * getPhysicalScreenSize reports the size of that union.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.utils.screenutil.IntArrayScreenUtil;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

/** Grabs screen pixels across all graphics devices using one java.awt.Robot per device.
 */
public class RobotScreenUtil extends IntArrayScreenUtil
  {
  /**
   * Time in milliseconds of the last bounds refresh; a value of 0 forces a refresh on the next
   * call.
   */
  private long lastRecalculated = 0;
  private GraphicsDevice[] devs;
  private Rectangle[] mine;
  private Robot[] robots;
  private Rectangle max;
  /**
   * Origin offset added to requested coordinates; both stay 0 until an offset is reported.
   */
  private int xoff, yoff;
  /**
   * Output buffer reused between grabs as long as the requested area keeps the same pixel count.
   */
  public int[] cached;
  int[] subcached;
  
  private void recalculateScreens()
    {
    final GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
    // Only the number of devices is compared, so the same count with different devices keeps the
    // old arrays.
    if (devs == null /*initialisation*/ || devices.length != devs.length) //graphics devices changed?
      {
      if (CentralDebugging.SCR_GRAB_VERBOSE) System.out.println("**Expensive** Graphics devices have changed, recalculating screens");
      
      final GraphicsDevice[] olddevs = devs; 
      devs = devices;
      mine = new Rectangle[devs.length]; //invalid if rearranged screens!
      final Robot[] oldrobots = robots;
      robots = new Robot[devs.length];
      for (int i = 0; i < devs.length; i++)
        {
        boolean found = false;
        
        // Reuses the old Robot of a device whose ID string matches. If creating a new Robot fails,
        // the slot stays null and that device's capture later fails on its own.
        if (olddevs != null) //try to match them together with fewest re-instantiations of Robot
          {
          final String newID = devs[i].getIDstring(); 
          oldLoop: for (int k = 0; k < olddevs.length; k++)
            {
            try 
              {
              String oldID = olddevs[k].getIDstring();
              if (newID.equals(oldID))
                {
                robots[i] = oldrobots[k];
                found = true;
                break oldLoop;
                }
              }
            catch (Exception ex){}
            }
          }
        
        if (!found)
          try
            {
            robots[i] = new Robot(devs[i]);
            }
          catch (Exception e)
            {
            e.printStackTrace();
            }
        }
      lastRecalculated = 0;
      }
    // Example: screens of 1920x1080 at (0,0) and (1920,0) give max = (0,0,3840,1080). Bounds are
    // fetched by index, so device i is paired with screen index i.
    if (System.currentTimeMillis() - lastRecalculated > 5000)
      {
      if (CentralDebugging.SCR_GRAB_VERBOSE) System.out.println("Recalculating screen size(s)");
      for (int i = 0; i < devs.length; i++)
        {
        Rectangle bounds = ScreenDimension.getPhysicalScreenBoundsFor(i);
        mine[i] = bounds;
        if (i == 0) max = bounds;
        else max = max.union(bounds);
        }
      Point originOffset = ScreenDimension.getOriginOffset();
      if (originOffset != null) { this.xoff = originOffset.x; this.yoff = originOffset.y; }
      lastRecalculated = System.currentTimeMillis();
      }
    }
  
  private int[] getNonNativePixels_superSlow(int i, Rectangle grabby)
    {
    // The cast expects an int-backed raster. The returned array holds grabby.width × grabby.height
    // pixels, row by row.
    BufferedImage screenCapture = robots[i].createScreenCapture(grabby); 
    return ((DataBufferInt) screenCapture.getRaster().getDataBuffer()).getData();
    }
  
  @Override
  public boolean updateGrabArea(int grab_x, int grab_y, int grab_w, int grab_h)
    {
    Rectangle r = new Rectangle(grab_x, grab_y, grab_w, grab_h);
    
    // A new array starts zeroed, but a reused one is not cleared, so pixels that no device covers
    // keep their values from the previous grab.
    if (cached == null || cached.length != r.width * r.height)
      {
      cached = new int[r.width * r.height];
      if (CentralDebugging.SCR_GRAB_VERBOSE) System.out.println("**Expensive** Creating new cached int array (wrong size)");
      }
    int[] data = cached;
    
    try
      {
      recalculateScreens();
      r = new Rectangle(r.x + xoff, r.y + yoff, r.width, r.height); //Transform from 0,0 -> (ScreenWidth, ScreenHeight) to 0,0 -> max(screendevs.x+=screendevs.width)
      
      for (int i = 0; i < mine.length; i++)
        {
        // Example: r = (1800,0,300,100) and a device at (1920,0,1920,1080) give grabby =
        // (1920,0,180,100).
        if (mine[i].intersects(r))
          {
          if (CentralDebugging.SCR_GRAB_VERBOSE) System.out.println("Requested rectable " + r + " intersects with GD " + i + " rectangle " + mine[i]);
          Rectangle grabby = mine[i].intersection(r);
          Rectangle altgrabby = (Rectangle) grabby.clone();

          if (CentralDebugging.SCR_GRAB_VERBOSE) System.out.println("Grabbing " + grabby + " from GD " + i + " ()");

          try
            {
            int[] dat = null;
            CentralDebugging.timerStart("Grab screen pixels");
            try
              {
              if (subcached == null || subcached.length < grabby.width * grabby.height)
                {
                subcached = null;
                subcached = new int[grabby.width * grabby.height];
                }

                {
                try
                  {
                  if (CentralDebugging.SCR_GRAB_VERBOSE) System.out.println("Grabbing non native pixels from GD (null) " + i + " (slower)");
                  subcached = null;
                  dat = getNonNativePixels_superSlow(i, grabby);
                  if (CentralDebugging.SCR_GRAB_VERBOSE) System.out.println("Got " + Arrays.toString(dat));
                  }
                catch (java.lang.NegativeArraySizeException e)
                  {
                  // If the capture in desktop coordinates throws this exception, it is retried
                  // with the rectangle made relative to the device's own origin.
                  if (CentralDebugging.SCR_GRAB_VERBOSE) System.out.println("NegativeArraySizeException, rebasing X, Y");
                  //Try + non-rebased coordinates
                  altgrabby.x = altgrabby.x - mine[i].x;
                  altgrabby.y = altgrabby.y - mine[i].y;

                  if (dat == null)
                    {
                    if (CentralDebugging.SCR_GRAB_VERBOSE) System.out.println("Post rebase, Grabbing non native pixels from GD (exception) " + i);
                    subcached = null;
                    dat = getNonNativePixels_superSlow(i, altgrabby);
                    if (CentralDebugging.SCR_GRAB_VERBOSE) System.out.println("Post rebase, Got " + Arrays.toString(dat));
                    }
                  }
                }
              }
            finally
              {
              CentralDebugging.timerStop("Grab screen pixels");
              }

            CentralDebugging.timerStart("Copy screen data from grab to master array");
            try
              {
              int yy = 0;
              for (; yy < grabby.height; yy++)
                {
                // In the example above, row yy of the 180-pixel-wide grab goes to data index
                // yy*300 + 120, because colOffset is 1920 - 1800.
                final int lineOffset = ((grabby.y - r.y + yy) * r.width);
                final int glineOffset = yy * grabby.width;
                final int colOffset = grabby.x - r.x;
                System.arraycopy(dat, glineOffset,
                        data, lineOffset + colOffset,
                        grabby.width);
                }
              }
            finally
              {
              CentralDebugging.timerStop("Copy screen data from grab to master array");
              }
            }
          catch (OutOfMemoryError e)
            {
            if (CentralDebugging.SCR_GRAB_VERBOSE)
              {
              System.out.println("**Important** Disabling robot peers "
                      + "(out of memory in main block of getRGBPixels)");
              e.printStackTrace();
              }
            }
          catch (Throwable e)
            {
            StringBuilder sb = new StringBuilder();
            sb.append("Error grabbing screen data (").append(e).append(") from display ").append(i).append("...\n");
            sb.append("\tRectangle requested: ").append(r).append("\n");
            sb.append("\tRectangle available: ").append(mine[i]).append("\n");
            sb.append("\tIntersecting rectangle requested: ").append(grabby).append("\n");
            sb.append("\tGraphics Device Configuration: ").append(devs[i]).append("\n");
            System.out.println(sb.toString());
            e.printStackTrace();
            }
          }
        }
      }
    catch (Throwable e)
      {
      e.printStackTrace();
      }
      
    // The array is handed on and true is returned even when some or all devices failed.
    super.updateArray(grab_w, grab_h, data);
    return true;
    }
  
  public Dimension getPhysicalScreenSize()
    {
    recalculateScreens();
    // Width and height of the bounding box of all screens, including any gaps between them.
    return new Dimension(max.width, max.height);
    }
  
  
  }
