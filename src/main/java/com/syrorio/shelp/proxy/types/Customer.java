package com.syrorio.shelp.proxy.types;

import java.util.ArrayList;

import valriza.message.Message;

import utils.swing.cui.types.ResultPair;

/**
 * The customer end of a session as the server queues it: a support (SH) customer or an unattended
 * remote access (SG) machine, with the details entered for it.
 */
public class Customer {
	public static final int TYPE_SH = 0;
	public static final int TYPE_SG = 1;

	public int type = TYPE_SH;
	public String name = "";
	public ArrayList<ResultPair> details = new ArrayList<ResultPair>();

	public Customer() {
	}

	public Customer(int type, String name) {
		this.type = type;
		this.name = name;
	}

	public boolean isSH() {
		return type == TYPE_SH;
	}

	public boolean isSG() {
		return type == TYPE_SG;
	}

	public void addDetail(String label, String value) {
		details.add(new ResultPair(label, value));
	}

	public Message toMessage() {
		Message m = new Message();
		m.append(type);
		m.append(name);
		m.append(details.size());
		for (ResultPair rp : details) {
			m.append(rp.getKey());
			m.append(rp.getValue());
		}
		return m;
	}

	public static Customer fromMessage(Message m) {
		int id = 0;
		Customer c = new Customer(m.getAsInt(id++), m.getAsString(id++));
		int count = m.getAsInt(id++);
		for (int i = 0; i < count; i++) {
			c.addDetail(m.getAsString(id++), m.getAsString(id++));
		}
		return c;
	}

	@Override
	public String toString() {
		return (isSG() ? "SG:" : "SH:") + name;
	}
}
