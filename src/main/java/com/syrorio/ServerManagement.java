package com.syrorio;

/** Whether this JVM runs the support server rather than an agent (system property server.jvm=true). */
public class ServerManagement {
	public static boolean isServerJVM() {
		return Boolean.getBoolean("server.jvm");
	}
}
