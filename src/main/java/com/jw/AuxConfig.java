/*
 * Picks the auxiliary archive name for the current OS and architecture, and uses that same name
 * both to start its background download and to wait for it through AsyncAuxDownloader. When no
 * downloader exists for the name during the wait, the exception is printed and the wait returns.
 */
package com.jw;

import dortanix.AsyncAuxDownloader;

import utils.ostools.OS;

public class AuxConfig {

    private static String getAuxDownloadName() {
        // Any os.arch containing "64" counts as 64-bit, so "amd64", "x86_64" and "aarch64" are all
        // 64-bit, while "x86" is not.
        boolean is64Bit = System.getProperty("os.arch").contains("64");
        if (OS.isMacOS()) {
            // On macOS the aarch64 check comes first, so ARM Macs get "macutilsarm" rather than
            // "macutils64".
            boolean isArm = System.getProperty("os.arch").contains("aarch64");
            if (isArm) {
                return "macutilsarm";
            }
            if (is64Bit) {
                return "macutils64";
            }
            return "macutils32";
        } else if (OS.isWindows()) {
            if(is64Bit) {
                return "winutils64";
            }
            return "winutils32";
        } else {
            // The ARM JRE check comes before the Linux check, so any ARM JRE outside macOS and
            // Windows gets a "linarm" name. Other systems get null.
            if (OS.detect().isARMJRE()) {
                if (!is64Bit) {
                    return "linarmutils32";
                } else {
                    return "linarmutils64";
                }
            } else if (OS.isLinux()) {
                if(is64Bit) {
                    return "linutils64";
                }
                return "linutils32";
            }
        }
        return null;
    }

    public static void initAuxDownload() {
        AsyncAuxDownloader.startAuxiliaryArchiveFetch(getAuxDownloadName(), null);
    }

    public static void blockUntilAuxDownloaded() {
        try {
            AsyncAuxDownloader.blockUntilDownloaderFinishes(getAuxDownloadName());
        } catch(AsyncAuxDownloader.NoSuchDownloaderException e) {
            e.printStackTrace();
        }
    }
}
