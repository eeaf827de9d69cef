package com.syrorio.shelp.common.toolapi;

/**
 * A tool run could not go on: its script could not be prepared, its input was cancelled, or an
 * API call it made failed.
 */
public class ToolErrorException extends Exception {
	public ToolErrorException(String message) {
		super(message);
	}

	public ToolErrorException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
