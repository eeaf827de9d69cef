/*
 * Shows the user a popup about a technician's request on its own thread and hands the answer to
 * other threads. run displays the window and blocks until the user answers or the popup times out,
 * then records ALLOWED or DENIED under LOCK. getResult waits on that lock for up to ten seconds.
 * While the popup is showing, getStatus returns the window; afterwards it returns null.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.shelp.util.PopupNotificationWindow;
import com.syrorio.utils.ui.CachedSplashLoader;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import utils.progtools.clock.NanoTime;
import utils.swing.customlaf.SimpleHelpLookAndFeel;

public class RequestPopupHandler extends Thread
  {
  public static enum RequestStatus { ALLOWED, DENIED, WAITING }

  private final String technicianUsername;
  private final long timeout;
  private final ImageIcon avatarIcon;
  private final String message;
  
  /**
   * Set while run shows the window and cleared in its finally block.
   */
  private PopupNotificationWindow.ClosablePopupNotificationWindow popupStatus;
  private RequestStatus requestStatus = RequestStatus.WAITING;
  private final Object LOCK = new Object();

  public RequestPopupHandler(String technicianUsername, long timeout, ImageIcon avatarIcon, String message)
    {
    this.technicianUsername = technicianUsername;
    this.timeout = timeout;
    this.avatarIcon = avatarIcon;
    this.message = message;
    }


  public void run()
    {
    System.out.println("[SDesktopServerController] Technician name is "+technicianUsername+" Timeout:"+timeout+" Avatar:"+(avatarIcon!=null));

    PopupNotificationWindow.ClosablePopupNotificationWindow popup = new PopupNotificationWindow.ClosablePopupNotificationWindow();
    this.popupStatus = popup;   
    try
      {
      ImageIcon imageIcon = null;
     
      try
        {
        // A failure to load the header image is only printed, and the header icon stays null so
        // the popup still appears.
        BufferedImage icon = CachedSplashLoader.getSplashFromCache(
                SimpleHelpLookAndFeel.scale(96), SimpleHelpLookAndFeel.scale(96));
        if (icon!=null)
          imageIcon = new ImageIcon(icon);
        }
      catch (Throwable t)
        {
        t.printStackTrace();
        }
      
      boolean ok = popup.showMessage(imageIcon, //header icon
            avatarIcon, //avatar image
            message, timeout);
      setResult(ok ?  RequestStatus.ALLOWED : RequestStatus.DENIED);
      }
    catch (PopupNotificationWindow.NotificationTimedOut nto)
      {
      // A timeout counts as ALLOWED only when the timeout given was positive; a zero or negative
      // timeout gives DENIED.
      setResult(timeout>0?  RequestStatus.ALLOWED : RequestStatus.DENIED);
      }
    finally
      {
      this.popupStatus = null;
      }
    }

    private void setResult(RequestStatus requestStatus)
      {
      synchronized (LOCK)
        {
        this.requestStatus = requestStatus;
        LOCK.notifyAll();
        }
      }

    public RequestStatus getResult()
      {
      synchronized (LOCK)
        {
        
        
        // Waits at most about 10 s in 1 s slices and rechecks the status after each wake.
        // Interrupts are ignored and the wait goes on. If run has not recorded an answer in that
        // time, WAITING is returned, meaning no answer yet, and the caller may ask again.
        final long start = NanoTime.getTimestamp();
        while (NanoTime.getMSSince(start) < 10000)
          {
          if (this.requestStatus != RequestStatus.WAITING)
            return this.requestStatus;

          try 
            {
            LOCK.wait(1000);
            }
          catch (InterruptedException ite)
            {
            //Continue
            }
          }
        
        return RequestStatus.WAITING;
        
        }
      }

    public PopupNotificationWindow.ClosablePopupNotificationWindow getStatus()
      {
      return this.popupStatus;
      }
  }
