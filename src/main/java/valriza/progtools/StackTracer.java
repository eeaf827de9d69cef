/*
 * getStacktrace prints a Throwable's standard trace into an in-memory PrintStream and returns the
 * text. generateStackTraceSummary builds a compact view instead: a header with the simple class
 * name and message, then only the top frame of the throwable and of each cause, with each cause
 * nested two spaces deeper.
 */
package valriza.progtools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Utilities for rendering stack traces as strings, including getting a
 * stack trace of the current location without throwing an error.
 */
public class StackTracer {
	public static String getStacktrace(Throwable t) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		t.printStackTrace(ps);
		return os.toString();
	}
	
	public static String getStacktrace() {
		// The Throwable is created here, so the trace starts with this method and then its caller,
		// under that message.
		return getStacktrace(new Throwable("GENERATED STACKTRACE"));
	}
	
	public static String generateStackTraceSummary(Throwable t) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintStream pp = new PrintStream(bout);
		if(t.getMessage()!=null) {
			pp.println("Error Trace ("+t.getClass().getSimpleName()+" - "+t.getMessage()+"):");
		} else {
			pp.println("Error Trace ("+t.getClass().getSimpleName()+"):");
		}
		StringBuilder indent = new StringBuilder("  ");
		// Walks down the cause chain until getCause returns null.
		while(t!=null) {
			StackTraceElement[] elements = t.getStackTrace();
			if(elements.length>0) {
				StackTraceElement element = elements[0];
				String method = element.getMethodName();
				String clazz = element.getClassName();
				if(clazz.contains(".")) {
					// Keeps only the simple class name, so a.b.Foo becomes Foo.
					clazz = clazz.substring(clazz.lastIndexOf('.')+1);
				}
				// A top frame named invoke or invoke0 is not printed, but the causes below it
				// still are.
				if(!method.equals("invoke0") && !method.equals("invoke")) {
					pp.println(indent+"- "+method+" in "+clazz+":"+element.getLineNumber());
				}
			}
			t = t.getCause();
			
			if(t!=null) {
				if(t.getMessage()!=null) {
					pp.println(indent+"> caused by ("+t.getClass().getSimpleName()+" - "+t.getMessage()+"):");
				} else {
					pp.println(indent+"> caused by ("+t.getClass().getSimpleName()+"):");
				}
				indent.append("  ");
			}
		}
		return bout.toString();
	}
}
