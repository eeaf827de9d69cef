/*
 * Sends server API requests from a tool API over the session's message stream, each wrapped with
 * its response ID ahead of the request. Replies of the matching type are passed back to the same
 * delegate.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.sgateway.ServerToolAPI;
import com.syrorio.sgateway.ServerUtilityAPI;
import com.syrorio.shelp.common.toolapi.ToolAPI;

import java.io.IOException;

import valriza.message.Message;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.transaction.messages.AbstractTypedSerialisableMessage;

public class ReverseApiController extends AbstractServer<Message> {
	
	
	public ReverseApiController(SDesktopServerInstance<Message> i, SDesktopServerController controller,
			MessageReader min, MessageWriter mout) {
		super("ReverseApiController", min, mout, controller, i);
		// delegate is already set at this point, because field initialisers run after super
		// returns and before the rest of the constructor body.
		this.start();
	}

	@Override
	public void handleMessage(AbstractTypedSerialisableMessage m) {
		final int type = m.getType();
		// Messages of any other type are ignored.
		if (type == 1589727282) {
			this.delegate.serverApiResponse(m.toMessage());
		}
	}
	
	private final ServerUtilityAPI delegate = new ServerUtilityAPI() {
		public void serverApiRequest(String udpOrHttpServerURL, Message msg, long responseID) {
			Message wrap = new Message(1589727285);
			wrap.append(responseID);
			wrap.append(msg);
			// A failed write is only printed, so the request is dropped without the caller being
			// told.
			try {
				mout.write(wrap);
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
	};
	
	public ToolAPI getToolAPI() {
		return new ServerToolAPI("Session", "in-session", delegate, null);
	}
	

}
