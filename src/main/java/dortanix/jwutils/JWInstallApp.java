package dortanix.jwutils;

import dortanix.updater.JWLaunchProperties;

/** What the user chose while installing the app */
public class JWInstallApp {

	public static final String PROP_CHOSEN_LANGUAGE = "install_language";

	/** @return the language picked at install, or null when none was */
	public static String getChosenLanguage() {
		String lang = JWLaunchProperties.getProperty(PROP_CHOSEN_LANGUAGE);
		return lang.trim().length() == 0 ? null : lang;
	}
}
