package com.syrorio.utils;

/** Screen sharing could not be started. */
public class ScreenShareCantStartException extends RuntimeException {
	public ScreenShareCantStartException(String msg) {
		super(msg);
	}
}
