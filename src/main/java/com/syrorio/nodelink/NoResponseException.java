/*
 * Checked exception carrying only a message, passed unchanged to Exception.
 */
package com.syrorio.nodelink;

public class NoResponseException extends Exception {
	public NoResponseException(String s) {
		super(s);
	}
}
