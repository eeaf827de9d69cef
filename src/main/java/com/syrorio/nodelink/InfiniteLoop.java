/*
 * Two static flags, a counter, and two methods with empty bodies.
 */
package com.syrorio.nodelink;

public class InfiniteLoop {

	public static boolean BROKEN = false;
	public static boolean PREVENTED = false;
	
	long numbarro = 0;
	
	public void reset() {
	}
	
	public void LOOP() {
	}
	
}
