/*
 * Holds global static switches and a length value, all read and set as plain fields.
 */
package com.syrorio.nodelink;

public class Robustness {
	public static boolean BADLY_FORMED_PACKETS = false;	
	public static int BADLY_FORMED_PACKETS_LENGTH = 32;
	public static boolean BROKEN_UNDERLYING_CONNECTION = false;
	public static boolean ALL_HTTP_CONNECTIONS_FAIL = false;
}
