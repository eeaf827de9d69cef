package com.syrorio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Translations read from a properties file (UTF-8). A key with no string gives the key itself
 * rather than an exception. A substitution bundle, when set, is asked first.
 */
public class SafeResourceBundle extends ResourceBundle {

	private final Properties props = new Properties();
	private volatile SafeResourceBundle substitution;

	public SafeResourceBundle(InputStream in) throws IOException {
		props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	private SafeResourceBundle() {
	}

	public static SafeResourceBundle getEmptyBundle() {
		return new SafeResourceBundle();
	}

	public void setSubstitutionBundle(SafeResourceBundle bundle) {
		substitution = bundle;
	}

	@Override
	protected Object handleGetObject(String key) {
		SafeResourceBundle sub = substitution;
		if (sub != null) {
			String s = sub.props.getProperty(key);
			if (s != null) return s;
		}
		String s = props.getProperty(key);
		return s != null ? s : key;
	}

	/** The string for key with {0}, {1}... replaced by the arguments. */
	public String getString(String key, Object... args) {
		String s = getString(key);
		for (int i = 0; i < args.length; i++) {
			s = s.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return s;
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.enumeration(props.stringPropertyNames());
	}
}
