package com.syrorio.sdesktop.server.controller;

/**
 * Server controller with a helper to fetch the first server instance. */
public class SDesktopServerControllerTesting extends SDesktopServerController {

   
   /**
    * Returns the first registered instance, or null when there are none. The instances lock is
    * held for the whole check-and-get.
    */
   public SDesktopServerInstance getFirstServerInstance()
   {
      synchronized(instances_lock)
      {
         if (instances.size()>0)
            return instances.get(0);
         else
            return null;
      }
   }
}
