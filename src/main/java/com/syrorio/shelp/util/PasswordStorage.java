package com.syrorio.shelp.util;

/**
 * The machine password a technician must give before a session starts, as the service that
 * runs this session holds it.
 */
public class PasswordStorage {
	/** Whether a session may only start with the password. */
	public static volatile boolean REQUIRED = false;
	/** The password hash to compare, or null when none is set. */
	public static volatile String PASSWORD = null;
}
