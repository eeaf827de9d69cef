package com.syrorio.utils;

/** Screen sharing that was running can no longer go on. */
public class ScreenShareCantContinueException extends RuntimeException {
	public ScreenShareCantContinueException(String msg) {
		super(msg);
	}
}
