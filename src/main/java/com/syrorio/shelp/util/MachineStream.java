package com.syrorio.shelp.util;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.shelp.mdupload.fs.MirrorStreamProvider;

import java.io.InputStream;
import java.io.OutputStream;

import utils.progtools.multiplex.MultiplexingInput;
import utils.progtools.multiplex.MultiplexingOutput;
import utils.progtools.multiplex.fast.FastMxInputStream;

/**
 * A multiplexed stream between two machines: numbered channels in each direction, over a NodeLink
 * or over an already multiplexed stream (the NodeLink is then null).
 */
public class MachineStream implements MirrorStreamProvider {
	public final MultiplexingInput in;
	public final MultiplexingOutput out;
	private final NodeLink nodeLink;

	public MachineStream(NodeLink nodeLink, MultiplexingInput in, MultiplexingOutput out) {
		this.nodeLink = nodeLink;
		this.in = in;
		this.out = out;
	}

	public InputStream getIn(short chan) {
		return in.getInputStream(chan, "MachineStream-" + chan);
	}

	public OutputStream getOut(short chan) {
		return out.getOutputStream(chan);
	}

	public void shutdown(String reason) {
		System.out.println("[MachineStream] Shutting down: " + reason);
		if (in instanceof FastMxInputStream)
			((FastMxInputStream) in).closeAll();
		if (nodeLink != null)
			nodeLink.stop(reason);
	}
}
