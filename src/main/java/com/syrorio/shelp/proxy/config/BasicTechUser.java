package com.syrorio.shelp.proxy.config;

import valriza.message.Message;

import utils.transaction.messages.AbstractSerialisableMessage;

/**
 * The technician details a session shows the customer: login, display name and the ID that keys
 * the technician's avatar.
 */
public class BasicTechUser implements AbstractSerialisableMessage {
	public int uniqueID = -1;
	public String username = "";
	public String displayName = "";

	public BasicTechUser() {
	}

	public BasicTechUser(int uniqueID, String username, String displayName) {
		this.uniqueID = uniqueID;
		this.username = username;
		this.displayName = displayName;
	}

	public static BasicTechUser fromMessage(Message m) {
		BasicTechUser user = new BasicTechUser();
		user.loadFromMessage(m);
		return user;
	}

	@Override
	public Message toMessage() {
		Message m = new Message();
		m.append(uniqueID);
		m.append(username);
		m.append(displayName);
		return m;
	}

	@Override
	public void loadFromMessage(Message m) {
		uniqueID = m.getAsInt(0);
		username = m.getAsString(1);
		displayName = m.getAsString(2);
	}

	/**
	 * @return The display name, or the login when there is none.
	 */
	public String getName() {
		if (displayName != null && displayName.length() > 0) {
			return displayName;
		}
		return username;
	}

	@Override
	public String toString() {
		return getName() + " (" + username + ", " + uniqueID + ")";
	}
}
