package com.syrorio.sdesktop.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The control line a session keeps to the support server, over which both sides agree on
 * replacing the session's transport.
 */
public class TransportCommsLine
{
	public InputStream in;
	public OutputStream out;
}
