package com.syrorio;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/** A bundle that holds no translations: every key reads as itself. */
public class TestResourceBundle extends ResourceBundle {
	@Override
	protected Object handleGetObject(String key) {
		return key;
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.emptyEnumeration();
	}
}
