/*
 * Runs a repeating action, started from the constructor, that asks the AsyncServer to autodetect
 * the keyboard mapping, with a 5-second interval on Linux and 1 second elsewhere. On any throwable
 * it prints the stack trace unless the text matches the last error, then calls die().
 */
package com.syrorio.sdesktop.server.controller;

import java.util.concurrent.TimeUnit;

import utils.ostools.OS;
import utils.progtools.threads.KillableRepeatAction;

public class KeyboardMappingThread extends KillableRepeatAction {
	private final AsyncServer aServer;

	public KeyboardMappingThread(final AsyncServer server) {
		super(0, OS.isLinux() ? 5 : 1, TimeUnit.SECONDS, SDesktopServerControllerThreadPool.SERVER_CONTROLLER_POOL);
		aServer = server;
		start();
	}

	String lastError = "";

	@Override
	public void action() {
		try {
			aServer.autodetectKeyboardMapping();
		} catch (final Throwable t) {
			final String out = "" + t;
			if (!out.equals(lastError)) {
				lastError = out;
				t.printStackTrace();
			}
			die();
		}
	}
}
