/*
 * Finds the protocol of the update URL once and caches it, defaulting to "http" when the URL is
 * absent or has no protocol.
 */
package com.jw;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.progtools.net.URLParser;
import utils.switches.Switches;

public class SHJWUtil {

    /**
     * checkedURL is set before the lookup, so detection runs at most once. Later calls return the
     * cached value even when the first call fell back to the default.
     */
    private static boolean checkedURL = false;
    private static String protocol = "http";

    public static String getUpdateURLProtocol() {
        // While the switch is on, no detection runs and the current value is returned: "http"
        // unless an earlier call replaced it.
        if(checkedURL || Switches.SHFTP_forceHttpShServerUrl) {
            return protocol;
        }
        checkedURL = true;

        String url = JWSystem.getUpdateURL();
        if(!JWLaunchProperties.isDortaNixSetup() || url == null) {
            System.out.println("[SHJWUtil] ---- [Warning] ----   No DortaNix update URL found. Assuming default.");
            return protocol;
        }

        URLParser parser = new URLParser(url);
        String newProtocol = parser.getProtocol(false);
        // A URL with no parsable protocol keeps the current "http" value.
        if(newProtocol == null) {
            System.out.println("[SHJWUtil] Defaulting to update URL protocol: " + protocol);
            return protocol;
        }

        protocol = newProtocol;
        System.out.println("[SHJWUtil] Detected update URL protocol: " + protocol);
        return protocol;
    }

}
