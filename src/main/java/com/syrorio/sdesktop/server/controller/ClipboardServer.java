package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.server.controller.requests.clipboard.ClipGetState;
import com.syrorio.sdesktop.server.controller.requests.clipboard.ClipPutState;
import com.syrorio.utils.clipboard.SHClipboardUtil;

import java.io.IOException;

import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractTypedSerialisableMessage;

/**
 * Shares the customer's clipboard: a ClipPutState puts the technician's clipboard on this machine,
 * a ClipGetState is answered with what this machine's clipboard holds, as a ClipPutState of type
 * STATE_REPLY.
 */
public class ClipboardServer<T> extends AbstractServer<T>
{
	public static final int STATE_REPLY = 262164;

	public ClipboardServer(SDesktopServerInstance<T> i, SDesktopServerController controller, AbstractTransactionReader<T> in, AbstractTransactionWriter<T> out)
	{
		super("ClipboardServer", in, out, controller, i);
		start();
	}

	@Override
	protected void handleMessage(AbstractTypedSerialisableMessage request) throws IOException
	{
		if (request instanceof ClipPutState)
		{
			SHClipboardUtil.setLocalState((ClipPutState) request);
		}
		else if (request instanceof ClipGetState)
		{
			ClipPutState state = new ClipPutState();
			SHClipboardUtil.getLocalState(state);
			state.type = STATE_REPLY;
			mout.write(state);
			mout.flush();
		}
		else
			log("[WARNING] Unrecognised clipboard message " + request.getClass().getSimpleName() + " (type:" + request.getType() + ")");
	}
}
