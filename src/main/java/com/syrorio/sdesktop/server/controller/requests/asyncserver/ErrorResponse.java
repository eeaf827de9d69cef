package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;
import valriza.progtools.StackTracer;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Error with required message, and optional stacktrace
 *
 */
public class ErrorResponse extends TypedSerialisableMessage {

	/** the complete stacktrace (might not be available) */
	public String stacktrace;

	/** the human-informative message */
	public String message;


	public ErrorResponse() {}
	
	public ErrorResponse(int type, String message) {
		super(type);
		this.message = message;
	}


	/**
	 * Both message and stacktrace come from the throwable, and the message may be null.
	 */
	public ErrorResponse(int type, Throwable t) {
		super(type);
		this.message = t.getMessage();
		this.stacktrace = StackTracer.getStacktrace(t);
	}


	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(this.message);
		// The stacktrace is optional and is left out when null, so its absence means none was
		// known.
		if(stacktrace != null) {
			m.append(this.stacktrace);
		}
		return m;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.message = m.getNextString();
		// Reads a stacktrace only when one is present, which matches the optional write above.
		if(m.hasNext())
			this.stacktrace = m.getNextString();
	}

}
