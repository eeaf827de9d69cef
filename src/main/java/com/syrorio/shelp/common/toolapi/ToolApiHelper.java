package com.syrorio.shelp.common.toolapi;

import java.util.ArrayList;

import utils.string.CharStack;

/**
 * Finds the scripting API calls in a tool script and in a tool's output. A call is written
 * ServerUtils&lt;Name&gt;(arg, ...) where each arg is a "quoted string" (backslash escapes), an
 * entity such as @Machine(name), or a bare word.
 */
public class ToolApiHelper {

	public static final String CALL_PREFIX = "ServerUtils";

	/**
	 * Handles one call found in a script.
	 */
	public interface ScriptProcessor {
		/**
		 * @param processed The script so far, to append to.
		 * @param call The function name followed by its arguments.
		 * @param funcName The function name.
		 * @param skipped The call's text as it stood in the script.
		 */
		void process(StringBuffer processed, ArrayList<String> call, String funcName, String skipped) throws ToolErrorException;
	}

	private interface CharSource {
		boolean isEmpty();
		char pop();
	}

	/**
	 * Copies the script, handing every API call in it to the processor instead of copying it.
	 * Text that only looks like the start of a call is copied as it is.
	 */
	public static StringBuffer processScript(String script, boolean techPresent, ToolAPI api, ScriptProcessor proc) throws ToolErrorException {
		StringBuffer processed = new StringBuffer();
		int pos = 0;
		while (pos < script.length()) {
			int start = script.indexOf(CALL_PREFIX, pos);
			if (start < 0) {
				processed.append(script, pos, script.length());
				break;
			}
			processed.append(script, pos, start);
			final int[] at = new int[]{start + CALL_PREFIX.length()};
			CharSource src = new CharSource() {
				public boolean isEmpty() { return at[0] >= script.length(); }
				public char pop() { return script.charAt(at[0]++); }
			};
			ArrayList<String> call = parseCall(src);
			if (call == null) {
				// Not a call: keep the prefix and look again after it.
				processed.append(CALL_PREFIX);
				pos = start + CALL_PREFIX.length();
				continue;
			}
			String skipped = script.substring(start, at[0]);
			proc.process(processed, call, call.get(0), skipped);
			pos = at[0];
		}
		return processed;
	}

	/**
	 * Pops the call that follows a ServerUtils prefix already popped from the stack.
	 * @return The function name followed by its arguments, or null if no valid call follows.
	 */
	public static ArrayList<String> popNextFunction(final CharStack cs) {
		return parseCall(new CharSource() {
			public boolean isEmpty() { return cs.isEmpty(); }
			public char pop() { return cs.pop(); }
		});
	}

	private static ArrayList<String> parseCall(CharSource src) {
		StringBuilder name = new StringBuilder();
		while (true) {
			if (src.isEmpty()) return null;
			char c = src.pop();
			if (c == '(') break;
			if (!Character.isLetterOrDigit(c) && c != '_') return null;
			name.append(c);
		}
		if (name.length() == 0) return null;

		ArrayList<String> call = new ArrayList<String>();
		call.add(name.toString());
		StringBuilder arg = new StringBuilder();
		// After a closing quote: the text up to the next separator, in case the quote was part
		// of the value (the output side writes values without escaping them).
		StringBuilder afterQuote = null;
		boolean inQuotes = false, quoted = false, any = false;
		int depth = 0;
		while (!src.isEmpty()) {
			char c = src.pop();
			if (afterQuote != null) {
				if (Character.isWhitespace(c)) {
					afterQuote.append(c);
					continue;
				}
				if (c != ',' && c != ')') {
					arg.append('"').append(afterQuote);
					inQuotes = true;
				}
				afterQuote = null;
			}
			if (inQuotes) {
				if (c == '\\' && !src.isEmpty()) {
					arg.append(src.pop());
				} else if (c == '"') {
					inQuotes = false;
					afterQuote = new StringBuilder();
				} else {
					arg.append(c);
				}
				continue;
			}
			if (c == '"' && depth == 0 && !quoted) {
				if (arg.toString().trim().isEmpty()) arg.setLength(0);
				inQuotes = true;
				quoted = true;
				any = true;
			} else if (c == '(') {
				depth++;
				arg.append(c);
			} else if (c == ')' && depth > 0) {
				depth--;
				arg.append(c);
			} else if ((c == ',' || c == ')') && depth == 0) {
				if (any || c == ',' || call.size() > 1) {
					call.add(quoted ? arg.toString() : arg.toString().trim());
				}
				if (c == ')') return call;
				arg.setLength(0);
				quoted = false;
				any = false;
			} else if (c == '\n' || c == '\r') {
				// A call never spans lines outside of its quotes.
				return null;
			} else {
				if (!Character.isWhitespace(c)) any = true;
				if (!quoted) arg.append(c);
			}
		}
		return null;
	}
}
