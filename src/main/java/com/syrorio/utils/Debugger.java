package com.syrorio.utils;

/** Reports errors that are handled but should be seen in the log. */
public class Debugger {
	public static void error(String what, Throwable t) {
		System.out.println("[Debugger] ERROR: " + what + (t == null ? "" : " (" + t + ")"));
		if (t != null) t.printStackTrace();
	}
}
