package com.syrorio.sdesktop.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.interfaces.ServerOptions;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.interfaces.ServerUserInterfaceFetcher;
import com.syrorio.sdesktop.server.controller.requests.ServerRequestHandler;
import com.syrorio.shelp.proxy.config.BasicTechUser;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import valriza.message.Message;

/**
 * A chat message from the technician reaches the customer's chat window; the customer's reply goes
 * back out on the chat channel.
 */
class ChatServerTest
{
	@Test
	void chatBothWays() throws Exception
	{
		LinkedBlockingQueue<SessionChatMessage> shown = new LinkedBlockingQueue<>();
		ServerUserInterface ui = new ServerUserInterface()
		{
			public boolean isHeadless() { return true; }
			public void setWaiting() {}
			public void setConnected() {}
			public void setFinished() {}
			public void setTechnicianConnectedStatus(boolean connected, BasicTechUser user, String host, long connectionTime) {}
			public void setServerOptions(ServerOptions options) {}
			public void receiveMessage(SessionChatMessage message) { shown.add(message); }
			public void updateIsTyping(String displayName) {}
			public void setAvatar(byte[] avatarBytes, BasicTechUser techUser) {}
			public void handleError(Throwable error, String title, String message, String details) {}
		};
		SDesktopServerController controller = new SDesktopServerController();
		controller.setGUI(new ServerUserInterfaceFetcher()
		{
			public ServerUserInterface getGUI() { return ui; }
			public ServerUserInterface getGUI_NoBlock() { return ui; }
		});
		SessionChannel channel = new SessionChannel();
		ChatServer<Message> server = new ChatServer<Message>(null, controller, channel, channel, "support.example");
		try
		{
			SessionChatMessage fromTech = new SessionChatMessage(327681, "Hello, can you see my cursor?", null);
			fromTech.chatSource = SessionChatMessage.ChatSource.TECHNICIAN;
			fromTech.customerName = "Tech";
			channel.send(fromTech);
			SessionChatMessage got = shown.poll(10, TimeUnit.SECONDS);
			assertNotNull(got, "chat message never reached the window");
			assertEquals("Hello, can you see my cursor?", got.getMessage());
			assertEquals("support.example", got.hostname);

			SessionChatMessage reply = new SessionChatMessage(327681, "Yes", "Customer");
			reply.hostname = "me";
			server.broadcastMessage(reply.toMessage());
			Message out = channel.next(10000);
			assertNotNull(out, "reply not sent");
			SessionChatMessage sent = (SessionChatMessage) ServerRequestHandler.deserialise(out);
			assertEquals("Yes", sent.getMessage());
			assertEquals("Customer", sent.getSendersName());
		}
		finally
		{
			server.die();
			channel.close();
		}
	}
}
