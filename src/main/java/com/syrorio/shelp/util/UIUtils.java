package com.syrorio.shelp.util;

import com.syrorio.shelp.common.Language;

import javax.swing.UIManager;

/**
 * Swing set up that needs the translations.
 */
public class UIUtils {
	private static final String[][] OPTION_PANE_KEYS = {
		{"OptionPane.okButtonText", "OK"},
		{"OptionPane.cancelButtonText", "CANCEL"},
		{"OptionPane.yesButtonText", "YES"},
		{"OptionPane.noButtonText", "NO"},
	};

	/**
	 * Puts the translated button texts into the option panes, where translations have them.
	 */
	public static void initJOptionPaneTranslations() {
		for (String[] pair : OPTION_PANE_KEYS) {
			if (Language.exists(pair[1])) {
				UIManager.put(pair[0], Language.get(pair[1]));
			}
		}
	}
}
