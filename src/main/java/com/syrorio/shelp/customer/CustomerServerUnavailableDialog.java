package com.syrorio.shelp.customer;

import com.syrorio.shelp.common.MatchedVersionServerUnavailableDialog;

import dortanix.jwutils.JWSystem;

/**
 * The customer app's server-unavailable prompt. A server address the user enters keeps the path
 * of the current update URL.
 */
public class CustomerServerUnavailableDialog extends MatchedVersionServerUnavailableDialog {

	/**
	 * @return The path of the update URL after host:port, without the leading slash, or "" when
	 * there is none.
	 */
	@Override
	public String getUpdateURLSuffix() {
		String updateURL = JWSystem.getUpdateURL();
		int doubleSlash = updateURL.indexOf("://");
		if (doubleSlash == -1) {
			return "";
		}
		int nextSlash = updateURL.indexOf('/', doubleSlash + 3);
		return nextSlash == -1 ? "" : updateURL.substring(nextSlash + 1);
	}
}
