package com.syrorio.shelp.util;

import java.util.Properties;

import valriza.message.Message;

/**
 * Properties sent as a Message: either one Properties element, or key and value strings in turn.
 */
public class PropertiesToMessage {
	public static Properties toProperties(Message m) {
		Properties props = new Properties();
		if (m == null) {
			return props;
		}
		if (m.length() == 1 && m.get(0) instanceof Properties) {
			props.putAll((Properties) m.get(0));
			return props;
		}
		for (int i = 0; i + 1 < m.length(); i += 2) {
			String key = m.getAsString(i);
			String value = m.getAsString(i + 1);
			if (key != null && value != null) {
				props.setProperty(key, value);
			}
		}
		return props;
	}
}
