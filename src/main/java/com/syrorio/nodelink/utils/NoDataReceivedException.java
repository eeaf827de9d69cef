package com.syrorio.nodelink.utils;

/**
 * This exception is thrown when no data has been received within a timeout
 */
public class NoDataReceivedException extends Exception {
	/**
	 * The timeout is given in milliseconds.
	 */
	public NoDataReceivedException(long timeoutMS){
		super("No data received for "+timeoutMS+"ms");
	}
}
