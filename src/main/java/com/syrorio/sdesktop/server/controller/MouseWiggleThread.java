/*
 * Keeps at most one repeating action, which asks the input server to wiggle the mouse every 30 ms.
 * It runs only while the active flag and the permission flag are both set and a display is
 * available. setActive and setPermitted each re-check these conditions under a shared lock, then
 * start or kill the single instance.
 */
package com.syrorio.sdesktop.server.controller;

import java.awt.GraphicsEnvironment;

import utils.progtools.threads.KillableRepeatAction;

public class MouseWiggleThread extends KillableRepeatAction
  {
    /**
     * Guards creation and teardown of INSTANCE and access to its doNext flag.
     */
    private static final Object LOCK = new Object();
    private static InputServer inputServer;
    private static MouseWiggleThread INSTANCE;
    private static boolean on = false;
    private static boolean permitted = false;
    
    public static boolean isPermitted()
      {
      return permitted;
      }
    
    public static void setPermitted(boolean on)
      {
      permitted = on;
      setOn();
      }
    
    public static void wiggleNotRequired()
      {
      synchronized(LOCK)
        {
        if (INSTANCE!=null)
          INSTANCE.doNext = false;
        }
      }
    
    public static void setActive(boolean active)
      {
      on = active;
      setOn();
      }
    
    
    public static void setInputServer(InputServer _is)
      {
      inputServer = _is;
      }
    
    /**
     * An existing instance is kept rather than restarted. Clearing either flag kills it and drops
     * it, so a later enable creates a fresh one.
     */
    private static void setOn()
      {
      synchronized(LOCK)
        {
        final boolean supportsWiggle = GraphicsEnvironment.isHeadless()==false;
        System.out.println("[MouseWiggleThread] Permitted:"+permitted+" On:"+on+" Supported:"+supportsWiggle);
        if (on && permitted && supportsWiggle)
          {
          if (INSTANCE==null)
            {
            System.out.println("[MouseWiggleThread] Starting...");
            INSTANCE = new MouseWiggleThread();
            }
          }
        else
          {
          if (INSTANCE!=null)
            {
            System.out.println("[MouseWiggleThread] Stopping...");
            INSTANCE.die();
            INSTANCE = null;
            }
          }
        }  
      }
    
    
    /**
     * Cleared by wiggleNotRequired to skip a single tick; action sets it back to true afterwards.
     */
    private boolean doNext = true;
    
    public MouseWiggleThread()
      {
      super(/*ms*/ 30, SDesktopServerControllerThreadPool.SERVER_CONTROLLER_POOL);
      start();
      }
    
    @Override
    public void action()
      {
      if (doNext && inputServer!=null)
        inputServer.wiggleMouse();
      
      doNext =true;
      }
    
    
  }
