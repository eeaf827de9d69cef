/*
 * Decides once per process whether traffic must use HTTPS, caching the answer in loaded and
 * required. Server JVMs take a build constant, and other bundles follow the scheme of their own
 * update URL. The access app stores the decision in a marker file in the folder shared by all app
 * versions, so every installed version agrees.
 */
package com.syrorio.sgateway;

import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.shelp.licence.OemBranding;
import com.jw.SHJWUtil;

import java.io.File;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSystem;

import utils.files.FileUtil;

public class SGHttpsUtil {

	static boolean loaded = false;
	static boolean required;
	
	public static String getRequiredHttpProtocol() {
		if (mustUseHttps()) {
			return "https";
		} else {
			return "http";
		}
	}
	
	public static boolean mustUseHttps() {
		if (loaded) { 
			return required;
		}
		try {
			if (ServerManagement.isServerJVM()) {
				required = CentralDebugging.PX_PEER_CONNECTION_HTTPS;
				loaded = true;
				return required;
			}

			// This branch sets no cache, so the update URL protocol is checked again on every
			// call.
			if (!JWSystem.getAppBundleName().toLowerCase().equals(OemBranding.OEM_ACCESS_APP_NAME)) {
				//other bundles follow the protocol of their own update URL
				return SHJWUtil.getUpdateURLProtocol().equalsIgnoreCase("https");
			}
			
			File shared = JWSystem.getAllAppVersionsSharedFolder();
			File mustUseHttps = new File(shared, "mustUseHttps");
			
			if (!mustUseHttps.exists()) {
				String url = JWSystem.getUpdateURL();
				if (url.toLowerCase().trim().startsWith("https")) {
					System.out.println("[Https] Update URL is HTTPS, mandating HTTPS for all comms");
					FileUtil.writeFileAsStringISO88591(mustUseHttps, "true");
				} else {
					System.out.println("[Https] Update URL is not HTTPS, mandating HTTP for all comms");
					FileUtil.writeFileAsStringISO88591(mustUseHttps, "false");
				}
				JWGenericOS.set755(mustUseHttps, false);
			}
			required = FileUtil.readFileAsStringISO88591(mustUseHttps).trim().equalsIgnoreCase("true");
			System.out.println("[Https] HTTPS is "+(required? "required":"not required"));
			loaded = true;
			return required;
		} catch (Throwable t) {
			t.printStackTrace();
			// Errors fall back to plain http and are not cached, so the next call tries again.
			return false;
		}
	}

}
