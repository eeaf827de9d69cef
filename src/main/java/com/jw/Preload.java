/*
 * Warms up runtime subsystems in a fixed order when constructed. Each step has its own catch, so a
 * failure is printed and the next step still runs. The app bundle name selects the mode: only the
 * technician mode applies theme and scaling settings and preloads the technician UI. Hardware
 * details load on a separate thread, while the auxiliary download blocks the constructor until it
 * finishes.
 */
package com.jw;

import bcutil.BCUtil;

import build.BuildConstants;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.server.controller.LocalFilteringUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.LocalProperties;
import com.syrorio.shelp.util.BasicInfoCache;
import com.syrorio.shelp.util.security.SecurityUtil;

import java.net.ServerSocket;
import java.security.SecureRandom;

import dortanix.jwutils.JWSystem;

import utils.encryption.entropy.TimedEntropyWrap;
import utils.ostools.OS;
import utils.progtools.threads.ThreadUtils;
import utils.swing.customlaf.ScalingUtil;
import utils.swing.customlaf.SimpleHelpFrame;
import utils.switches.oem.OEMSwitches;

public class Preload {

    public Preload() {
        // To set up SecureRandom (if possible).
        try {
            // Both the JDK and BC random sources are used once to force their setup now, and any
            // failure is ignored.
            new SecureRandom().nextInt();
        } catch(Throwable ignored) { }
        try {
            BCUtil.getSecureRandom().nextInt();
        } catch(Throwable ignored) { }

        // Check what mode we are.
        boolean remoteAccess = false;
        if(JWSystem.getAppBundleName().equals(BuildConstants.BUNDLE_SG_SERVICE)) {
            System.out.println("[Preload] Preloading for Remote Access");
            remoteAccess = true;
        } else {
            System.out.println("[Preload] Preloading for Technician");

            // Set theme from local properties.
            try {
                OEMSwitches.DARK_THEME = LocalProperties.isDarkMode();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            // Set custom scaling if necessary.
            try {
                int scalingPercentage = LocalProperties.getScalingPercentageOverride();
                // Only a positive override forces scaling, so 0 or a negative value keeps the
                // default.
                if (scalingPercentage > 0) {
                    ScalingUtil.forceScalingPercentage(scalingPercentage);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        // Ensure Sockets loaded.
        System.out.println("[Preload] Sockets...");
        try {
            // Port 0 binds any free port. The socket is closed straight away, because it exists
            // only to load the networking classes.
            new ServerSocket(0).close();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // Basic UI bits.
        System.out.println("[Preload] UI...");
        try {
            // Creating a JLabel by reflection loads the Swing classes ahead of first use.
            Class.forName("javax.swing.JLabel").getDeclaredConstructor().newInstance();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // LNF
        System.out.println("[Preload] LNF...");
        try {
            SimpleHelpFrame.setLnf();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // Preload hardware details.
        ThreadUtils.runInThread("BasicInfo-Preload", true, () -> {
            try {
                System.out.println("[Preload] Hardware details...");
                BasicInfoCache.reloadBasicInfo();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        });

        System.out.println("[Preload] Native array tests...");
        try {
            AuxConfig.initAuxDownload();
            // The wait ends before the native filtering instance is created and checked, so the
            // downloaded archive is in place first.
            AuxConfig.blockUntilAuxDownloaded();

            int myNativeInstance = LocalFilteringUtil.WARNING_NEW_NATIVE_ARRAY();
            LocalFilteringUtil nuf = new LocalFilteringUtil(myNativeInstance);
            nuf.workingOK();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // Translations.
        System.out.println("[Preload] Translations...");
        try {
            Language.loadTranslations();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // Pre-load Branding.
        System.out.println("[Preload] Branding...");
        try {
            ClientBranding.loadBrandingFromCacheDir(null);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        if(!remoteAccess) {
            System.out.println("[Preload] Tech UI...");
            try {
                // The technician UI is reached by class name, and its static preload method is
                // invoked with a null receiver. A missing class or method is caught like any other
                // failure.
                Class.forName("com.syrorio.shelp.tech.TechHelpUi").getDeclaredMethod("preload").invoke(null);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        // Warm up TimedEntropyWrap.
        try {
            // The last three steps print the exception text as well as its stack trace.
            TimedEntropyWrap.startup();
        } catch (Throwable ex) {
            ex.printStackTrace();
            System.out.println("[Preload] " + ex);
        }

        // Initialise public key.
        try {
            SecurityUtil.getMyPublicKeySync();
        } catch (Throwable ex) {
            ex.printStackTrace();
            System.out.println("[Preload] " + ex);
        }

        // Pre-load OS detection.
        try {
            OS.detect();
        } catch (Throwable ex) {
            ex.printStackTrace();
            System.out.println("[Preload] " + ex);
        }

        System.out.println("[Preload] Done");
    }

}
