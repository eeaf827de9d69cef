/*
 * Upgrades the application by downloading and running a platform-specific offline installer.
 * upgradeNow builds the installer URL from the update URL and app name, then downloads it into a
 * writable or newly created temporary directory while a background thread removes stale temporary
 * directories. The download is then unpacked (tar on Linux, a mounted DMG on macOS, used as is on
 * Windows) and checked by the listener. Finally it is run with the launch properties and
 * command-line arguments appended. The process can exit after a zero return code, and any
 * exception is printed and hides the progress frame instead of propagating.
 */
package com.dortanix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import valriza.files.FileUtilJW;
import valriza.ostools.OSJW;
import valriza.ostools.RunCommandGetOutputJW;
import valriza.progtools.net.URIUtil;
import valriza.string.StringUtil;
import valriza.updater.GenericUpdateListener;

import dortanix.proguard.KeepMethod;

public class StandaloneUpgrader {

    /**
     * Renders properties as "{key=value, key=value}", with each value shortened by StringUtil.trim
     * to a limit of 120 using "..." as the marker. A null argument gives "{}". Entry order follows
     * the iteration of the set that stringPropertyNames returns.
     */
    @KeepMethod
    static public String toTruncatedString(Properties props) {
        StringBuilder result = new StringBuilder();
        result.append("{");

        // isFirst puts the ", " separator only between entries, never before the first one.
        boolean isFirst = true;
        if(props != null) {
            Set<String> keys = props.stringPropertyNames();
            for (String key : keys) {
                String value = props.getProperty(key);
                if(isFirst) {
                    isFirst = false;
                } else {
                    result.append(", ");
                }
                result.append(key);
                result.append("=");
                if(value == null) {
                    result.append("<null>");
                } else {
                    result.append(StringUtil.trim(value, 120, "..."));
                }
            }
        }
        result.append("}");
        return result.toString();
    }

    /**
     * Same format as the Properties version but without keys, for example a list of "a" and null
     * gives "{a, <null>}". It is used to log the launch command.
     */
    @KeepMethod
    static public String toTruncatedString(ArrayList<String> strings) {
        StringBuilder result = new StringBuilder();
        result.append("{");

        boolean isFirst = true;
        if(strings != null) {
            for (String value : strings) {
                if(isFirst) {
                    isFirst = false;
                } else {
                    result.append(", ");
                }
                if(value == null) {
                    result.append("<null>");
                } else {
                    result.append(StringUtil.trim(value, 120, "..."));
                }
            }
        }
        result.append("}");
        return result.toString();
    }

    public static String getOfflineInstallerURL(String updateURL, String appName) {
        OSJW detect = OSJW.detect();
        StringBuilder builder = new StringBuilder();
        builder.append(updateURL);
        if(!updateURL.endsWith("/")) {
            builder.append("/");
        }
        builder.append(URIUtil.escapeAllReservedPercentEncodingCharacters(appName));
        if(OSJW.isMacOS()) {
            builder.append("-macos");
            // Only non-ARM Macs get "-intel", so ARM gives "Tool-macos-offline.dmg" and Intel
            // gives "Tool-macos-intel-offline.dmg".
            if (!detect.isARMSystem()) {
                builder.append("-intel");
            }
            builder.append("-offline.dmg");
        } else if(OSJW.isLinux()) {
            builder.append("-linux");
            // A 64-bit ARM Linux system gives "-linux64arm-offline.tar", and a 32-bit x86 system
            // gives "-linux32-offline.tar".
            builder.append(detect.is64BitSystem() ? "64" : "32");
            if (OSJW.detect().isARMSystem()) {
                builder.append("arm");
            }
            builder.append("-offline.tar");
        } else {
            // Windows.
            builder.append("-windows");
            builder.append(detect.is64BitSystem() ? "64" : "32");
            builder.append("-offline.exe");
        }
        builder.append("?hostname=");
        String url = URIUtil.extractProtocolDomainPort(updateURL);
        builder.append(URIUtil.urlEncodeSingleURLQueryKeyValue(url));
        // The platform and osid parameters are optional: a null value or any Throwable leaves that
        // parameter out and keeps the URL built so far.
        try {
            String platform = OSJW.detect().getPlatformIdentifier();
            if(platform != null) {
                builder.append("&platform=");
                builder.append(URIUtil.urlEncodeSingleURLQueryKeyValue(platform));
            }
        } catch(Throwable ignored) {}
        try {
            String os = OSJW.detect().getOSIdentifier();
            if(os != null) {
                builder.append("&osid=");
                builder.append(URIUtil.urlEncodeSingleURLQueryKeyValue(os));
            }
        } catch(Throwable ignored) {}
        return builder.toString();
    }

    private static File downloadFile(File downloadDirectory, String fileURL, final FileUtilJW.DownloadProgressListener listener) throws IOException, URISyntaxException {

        // A given directory is dropped when it is missing or not writable, and a fresh temporary
        // directory named with the "genericupdater" prefix is created instead.
        if ((downloadDirectory != null) && (!downloadDirectory.exists() || !Files.isWritable(downloadDirectory.toPath()))) {
            System.out.println("[StandaloneUpgrader] Unable to write to (" + downloadDirectory + ")");
            downloadDirectory = null;
        }
        if (downloadDirectory == null) {
            downloadDirectory = Files.createTempDirectory("genericupdater").toFile();
        }
        final File temporaryDirectory = downloadDirectory;

        System.out.println("[StandaloneUpgrader] Downloading offline installer for " + fileURL);

        URL url = new URL(fileURL);
        // The file name is the last segment of the URL path, so the query string is ignored:
        // ".../Tool-windows64-offline.exe?hostname=x" is saved as "Tool-windows64-offline.exe".
        String filename = Paths.get(url.toURI().getPath()).getFileName().toString();

        File targetExecutable = new File(temporaryDirectory, filename);
        System.out.println("[StandaloneUpgrader] Downloading to " + targetExecutable);

        // Delete old files more than an hour old.
        Thread deleteOldBinariesThread = new Thread(() -> {
                // The cleanup scans the parent of the download directory for "genericupdater"
                // directories whose last change is more than 3,600,000 ms (one hour) ago, and it
                // runs at the same time as the download.
                File tmp = temporaryDirectory.getParentFile();
                File[] files = tmp.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory() && file.getName().startsWith("genericupdater")) {
                            if (System.currentTimeMillis() - file.lastModified() > 60 * 60 * 1000) {
                                System.out.println("[StandaloneUpgrader] Cleaning up " + file);
                                FileUtilJW.deleteDir(file);
                            }
                        }
                    }
                }
        });
        deleteOldBinariesThread.start();

        // The stream is closed in finally, so the file handle is released even when the download
        // throws. The exception itself still reaches the caller.
        BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(targetExecutable));
        try {
            FileUtilJW.downloadFile(url, bout, 0L, listener);
        } finally {
            bout.close();
        }

        try {
            // The wait for the cleanup thread is capped at 5 seconds. After that the method
            // returns while the cleanup may still be running.
            deleteOldBinariesThread.join(5000);
        } catch (InterruptedException ignored) {}

        System.out.println("[StandaloneUpgrader] Download complete");
        return targetExecutable;
    }

    /**
     * Turns the download into something runnable. On Windows the file is returned unchanged. On
     * Linux the tar is unpacked beside itself and the path without ".tar" is returned, for example
     * "Tool-linux64-offline.tar" becomes "Tool-linux64-offline". On macOS the first .app found in
     * the mounted DMG is copied beside the download. The archive is deleted only after it has been
     * unpacked or copied.
     */
    private static File extractDownloadedFileAndEnsureExecutable(File downloadedFile) {
        ArrayList<File> filesToDelete = new ArrayList<>();
        try {
            if (OSJW.isWindows()) {
                // Single EXE offline installer.
                return downloadedFile;
            }
            if (OSJW.isLinux()) {
                // The tar result is only printed, so the returned path is computed whether or not
                // unpacking succeeded.
                RunCommandGetOutputJW.CommandResponse commandResponse = RunCommandGetOutputJW.runCommand(new String[]{"/bin/tar", "xf", downloadedFile.getAbsolutePath(), "-C", downloadedFile.getParentFile().getAbsolutePath()});
                System.out.println(commandResponse);
                filesToDelete.add(downloadedFile);
                return new File(downloadedFile.getParentFile(), downloadedFile.getName().replace(".tar", ""));
            }
            if (OSJW.isMacOS()) {
                // The timestamp in the mount directory name keeps each attach separate from
                // earlier mounts in the same directory.
                File tmp = new File(downloadedFile.getParentFile(), "Mounted-DMG-" + System.currentTimeMillis());
                //noinspection ResultOfMethodCallIgnored
                tmp.mkdir();
                try {
                    RunCommandGetOutputJW.CommandResponse commandResponse = RunCommandGetOutputJW.runCommand(new String[]{"hdiutil", "attach", downloadedFile.getAbsolutePath(), "-mountpoint", tmp.getAbsolutePath()});
                    System.out.println(commandResponse);
                    File[] files = tmp.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.getName().endsWith(".app")) {
                                File newTargetDotApp = new File(downloadedFile.getParentFile(), file.getName());
                                RunCommandGetOutputJW.runCommand(new String[]{"cp", "-R", file.getAbsolutePath(), newTargetDotApp.getAbsolutePath()});
                                filesToDelete.add(downloadedFile);
                                return newTargetDotApp;
                            }
                        }
                    }
                } finally {
                    // This finally runs after the return value is chosen, so the DMG is detached
                    // and its mount directory queued for deletion before the caller receives the
                    // copied app.
                    RunCommandGetOutputJW.runCommand(new String[]{"hdiutil", "detach", tmp.getAbsolutePath()});
                    filesToDelete.add(tmp);
                }
            }
        } finally {
            // Attempt  to clean up.
            try {
                // The outer finally deletes the queued files on every path, including exceptions,
                // and ignores any failure so cleanup cannot break the upgrade.
                for (File f : filesToDelete) {
                    FileUtilJW.robustDelete(f);
                }
            } catch (Throwable ignored) {
                // Clean up may not succeed. Don't crash the calling process caused by this.
            }
        }
        // Reached on macOS when the DMG holds no .app, and on systems detected as none of Windows,
        // Linux or macOS. In both cases the download is returned as it is.
        return downloadedFile;
    }

    /**
     * Only derives the installer URL and delegates. Note that the other overload takes updateURL
     * and downloadDirectory in the opposite order.
     */
    public static void upgradeNow(final File downloadDirectory, final String updateURL, final String appName, final GenericUpdateListener listener, final Properties launchPropertyArguments, final String[] commandLineArguments, final boolean exitIfSuccessful) {
        final String offlineInstallerURL = getOfflineInstallerURL(updateURL, appName);
        upgradeNow(updateURL, downloadDirectory, offlineInstallerURL, listener, launchPropertyArguments, commandLineArguments, exitIfSuccessful);
    }

    /**
     * Recurses depth-first, setting permissions on each node before its
     * children. A failure on one file is logged and does not stop the rest.
     */
    private static void setPermissionsRecursively(File file, Set<PosixFilePermission> permissions) {
        try {
            Files.setPosixFilePermissions(file.toPath(), permissions);
        } catch (IOException e) {
            System.out.println("[StandaloneUpgrader] Unable to set permissions for " + file);
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if(children != null) {
                for (File child : children) {
                    setPermissionsRecursively(child, permissions);
                }
            }
        }
    }

    /**
     * "rwxr-xr-x" gives the owner read, write and execute, and gives group and others read and
     * execute, applied to the whole tree.
     */
    private static void setTo755(File file) {
        Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwxr-xr-x");
        setPermissionsRecursively(file, permissions);
    }

    public static void upgradeNow(String updateURL, File downloadDirectory, String offlineInstallerURL, final GenericUpdateListener listener, Properties launchPropertyArguments, String[] commandLineArguments, boolean exitIfSuccessful) {
        try {
            // The order matters: download, show infinite progress, unpack, then verify. A failure
            // in any step throws to the catch below, so nothing is launched.
            File downloadedFile = downloadFile(downloadDirectory, offlineInstallerURL, listener);

            listener.showInfiniteProgress();

            File targetExecutable = extractDownloadedFileAndEnsureExecutable(downloadedFile);

            listener.verifyDownload(updateURL, targetExecutable);

            if(OSJW.isMacOS()) {
                // The directory actually used for the download (may differ from the requested one).
                setTo755(targetExecutable.getParentFile());
            }

            ArrayList<String> launchCommand = new ArrayList<>();
            if(OSJW.isMacOS()) {
                // On macOS the command runs the osxwrapper executable inside the bundle, not the
                // .app directory itself.
                launchCommand.add(new File(targetExecutable, "Contents/MacOS/osxwrapper").getAbsolutePath());
            } else {
                launchCommand.add(targetExecutable.getAbsolutePath());
            }
            // Each launch property becomes one "JW_" argument, for example key "mode" with value
            // "quiet" gives "JW_mode=quiet". These go before the plain command-line arguments.
            for(String appArgumentKey : launchPropertyArguments.stringPropertyNames()) {
                launchCommand.add("JW_" + appArgumentKey + "=" + launchPropertyArguments.getProperty(appArgumentKey));
            }
            System.out.println("[StandaloneUpgrader] Command line arguments are: " + Arrays.toString(commandLineArguments));
            Collections.addAll(launchCommand, commandLineArguments);

            System.out.println("[StandaloneUpgrader] Arguments for launch are:");
            System.out.println("[StandaloneUpgrader] " + toTruncatedString(launchCommand));
            System.out.println("[StandaloneUpgrader] -------------------------------------");
            System.out.println("[StandaloneUpgrader] Upgrade starting...");
            System.out.println("[StandaloneUpgrader] -------------------------------------\n\n");
            RunCommandGetOutputJW.CommandRequest request = new RunCommandGetOutputJW.CommandRequest(launchCommand.toArray(new String[0]), null, false, true, 600000L);
            request.setGetOutput(false, 10 * 1000L);
            // This thread hides the progress frame about one second later, while runCommand below
            // is already blocked on the installer.
            new Thread(()->{
               try {
                   Thread.sleep(1000);
               } catch (InterruptedException ignored) {
               }
               if(listener != null) {
                   listener.hideProgressFrame();
               }
            }).start();
            RunCommandGetOutputJW.CommandResponse commandResponse = RunCommandGetOutputJW.runCommand(request);
            System.out.println(commandResponse);
            // Only a zero return code counts as success. Then the JVM exits when exitIfSuccessful
            // is set, and otherwise the method returns. A non-zero code is just logged.
            if(commandResponse.returnCode == 0) {
                // All done !
                if(exitIfSuccessful) {
                    // And it's launched a sub process, so this can be exited.
                    System.out.println("[StandaloneUpgrader] Upgrade appears to have worked. It'll launch a sub process, so we can now exit.");
                    System.exit(0);
                } else {
                    System.out.println("[StandaloneUpgrader] Upgrade appears to have worked. Continuing...");
                }
            } else {
                System.out.println("[StandaloneUpgrader] Upgrade appears to have failed. We will continue...");
            }
        } catch(Exception ex) {
            // No exception is rethrown, so the caller keeps running after a failed upgrade. The
            // progress frame is hidden only when a listener exists.
            ex.printStackTrace();
            if(listener != null) {
                listener.hideProgressFrame();
            }
        }
    }
}
