package com.syrorio.nodelink;

import java.io.PrintStream;

/**
 * Just prints the message, without a stack trace
 */
public class NoEndpointException extends Exception {
  /**
   * The message always ends with " (no trace)", so logs show the trace was suppressed.
   */
  public NoEndpointException(String s) {
    super(s+" (no trace)");
  }
  public void printStackTrace() {
    System.out.println(""+this);
  }
  public void printStackTrace(PrintStream pout) {
    pout.println(""+this);
  }
}
