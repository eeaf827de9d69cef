package com.syrorio.sgateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The configuration a remote access service is installed with, as the server sends it: a set
 * of properties, in XML or plain form.
 */
public class SimpleGatewayConfig {
	private final Properties properties = new Properties();

	public SimpleGatewayConfig(byte[] configBytes) throws IOException {
		if (configBytes == null || configBytes.length == 0) {
			return;
		}
		String start = new String(configBytes, 0, Math.min(configBytes.length, 64), "UTF-8").trim();
		if (start.startsWith("<")) {
			properties.loadFromXML(new ByteArrayInputStream(configBytes));
		} else {
			properties.load(new ByteArrayInputStream(configBytes));
		}
	}

	/**
	 * @param asXml True for the XML form, else the plain properties form.
	 */
	public byte[] save(boolean asXml) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		if (asXml) {
			properties.storeToXML(bout, null, "UTF-8");
		} else {
			properties.store(bout, null);
		}
		return bout.toByteArray();
	}
}
