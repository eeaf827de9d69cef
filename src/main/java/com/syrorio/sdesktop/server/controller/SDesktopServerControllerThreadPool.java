/*
 * Holds one shared ThreadManager for server-controller work, which is passed to
 * PortRedirectServer, and registers it with ThreadManagerCleaner when the class is initialised.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.client.gui.ThreadManagerCleaner;

import java.util.concurrent.TimeUnit;

import utils.progtools.threads.ThreadManager;

public class SDesktopServerControllerThreadPool
{
    public static final ThreadManager SERVER_CONTROLLER_POOL = new ThreadManager("ServerControllerThreadPool", 10, 30,
            TimeUnit.SECONDS);

    static
    {
        // register the pool with ThreadManagerCleaner
        ThreadManagerCleaner.registerThreadManager(SERVER_CONTROLLER_POOL);
    }
}
