/*
 * Exception for failed scripting or tool API calls that carries an internal message, a numeric
 * code and optional metadata. The second constructor reads these from fields 0, 1 and 2 of a
 * failure message and falls back to defaults when a field, or the message itself, is missing.
 */
package com.syrorio.sgateway;

import valriza.message.Message;

public class ScriptingApiError extends Exception {

	private final String internalMessage;
	private final int errorCode;
	private final String errorMetadata;
	
	public ScriptingApiError(String internalMessage, int errorCode, String errorMetadata) {
		// The code appears only when positive and the metadata only when non-null: ("busy", 7,
		// null) gives "busy (code: 7)".
		super(internalMessage+(errorCode>0? " (code: "+errorCode+")":"")+(errorMetadata!=null? "(additional: "+errorMetadata+")":""));
		this.internalMessage = internalMessage;
		this.errorCode = errorCode;
		this.errorMetadata = errorMetadata;
	}

	public ScriptingApiError(String generalErrorMessage, Message sapiFailMessage) {
		this(getInternalMessage(generalErrorMessage, sapiFailMessage), getErrorCode(sapiFailMessage), getErrorMetadata(sapiFailMessage));
	}

	private static String getErrorMetadata(Message sapiFailMessage) {
		try {
			if (sapiFailMessage.length()<=2) {
				return null;
			} else {
				return sapiFailMessage.getAsString(2);
			}
		} catch (Throwable t) {
			return null;
		}
	}

	private static int getErrorCode(Message sapiFailMessage) {
		try {
			return sapiFailMessage.getAsInt(1);
		} catch (Throwable t) {
			// Fallback code used when field 1 cannot be read, including when the message is null.
			return 1511325702;
		}
	}

	private static String getInternalMessage(String def, Message sapiFailMessage) {
		try {
			return sapiFailMessage.getAsString(0);
		} catch (Throwable t) {
			return def;
		}
	}

	

	
}
