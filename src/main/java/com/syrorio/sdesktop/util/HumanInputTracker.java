package com.syrorio.sdesktop.util;

/**
 * Marks a session server that sees, or is told about, the input a person gives this machine; the
 * input server hands itself to the screen server as one.
 */
public interface HumanInputTracker
{

}
