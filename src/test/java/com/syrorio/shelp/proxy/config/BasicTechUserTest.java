package com.syrorio.shelp.proxy.config;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.shelp.proxy.types.Customer;

import org.junit.jupiter.api.Test;

import valriza.message.Message;
import valriza.message.MessageUtils;

class BasicTechUserTest {

	private static Message wire(Message m) {
		return MessageUtils.bytesToMessage(MessageUtils.messageToBytes(m));
	}

	@Test
	void techUserSurvivesTheWireNestedAsTheSessionSendsIt() {
		Message outer = new Message(5);
		outer.append("chat line");
		outer.append(new BasicTechUser(42, "jdoe", "Jane Doe").toMessage());
		Message read = wire(outer);
		read.getNextString();
		BasicTechUser user = BasicTechUser.fromMessage(read.getNextMessage());
		assertEquals(42, user.uniqueID);
		assertEquals("jdoe", user.username);
		assertEquals("Jane Doe", user.getName());

		BasicTechUser noDisplayName = BasicTechUser.fromMessage(wire(new BasicTechUser(7, "ops", "").toMessage()));
		assertEquals("ops", noDisplayName.getName());
	}

	@Test
	void customerKeepsTypeAndDetails() {
		Customer c = new Customer(Customer.TYPE_SG, "server-room");
		c.addDetail("Name", "Pat");
		c.addDetail("Phone", "");
		Customer back = Customer.fromMessage(wire(c.toMessage()));
		assertTrue(back.isSG());
		assertFalse(back.isSH());
		assertEquals("server-room", back.name);
		assertEquals(2, back.details.size());
		assertEquals("Pat", back.details.get(0).getValue());
		assertEquals("Phone", back.details.get(1).getKey());
		assertTrue(Customer.fromMessage(wire(new Customer().toMessage())).isSH());
	}
}
