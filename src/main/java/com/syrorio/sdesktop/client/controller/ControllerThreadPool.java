/*
 * Creates two shared ThreadManager pools, a general controller pool and a larger command pool, and
 * registers both with ThreadManagerCleaner when the class is first loaded.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.client.gui.ThreadManagerCleaner;

import java.util.concurrent.TimeUnit;

import utils.progtools.threads.ThreadManager;

public class ControllerThreadPool {

    public static final ThreadManager INSTANCE = new ThreadManager("ControllerThreadPool", 10, 30, TimeUnit.SECONDS);

    public static final ThreadManager COMMAND_POOL = new ThreadManager("CommandPool", 200, 30, TimeUnit.SECONDS);

    static{
        ThreadManagerCleaner.registerThreadManager(INSTANCE);
        ThreadManagerCleaner.registerThreadManager(COMMAND_POOL);
    }
}
