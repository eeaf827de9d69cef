/*
 * Converts a ProcessResult to and from a Message of four fields in fixed order: messages, errors,
 * stacktrace and code. fromMessage reads the same positions.
 */
package com.syrorio.sdesktop.util;

import valriza.message.Message;

import dortanix.logging.ProcessResult;

public class ProcessResultMessage {
	public static Message toMessage(ProcessResult pr) {
		Message m = new Message();
		m.append(pr.logMessages.toString());
		m.append(pr.logErrors.toString());
		m.append(pr.stacktrace);
		m.append(pr.code);
		return m;
	}
	public static ProcessResult fromMessage(Message m) {
		ProcessResult pr = new ProcessResult();
		// A null message yields a new result with code 2.
		if(m == null) {
			pr.code = 2;
			return pr;
		}
		pr.logMessages.append(m.get(0));
		pr.logErrors.append(m.get(1));
		pr.stacktrace = (String)m.get(2);
		pr.code = (Integer)m.get(3);
		return pr;
	}
}
