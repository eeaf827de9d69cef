/*
 * Downloads branding resources from a server codebase into a per-server folder under the shared
 * app folder, then loads them into the single ClientBranding instance. startBrandingDownload runs
 * the fetch on a background thread: it reads the file list through VersionFiles, downloads each
 * file whose local size differs from the listed size, then reloads from the cache folder.
 * waitForBrandingToComplete joins that thread for up to ten seconds and, on success, sets the flag
 * that makes later calls to both methods return at once. The static lastModified value lets
 * loadBrandingFromCacheDir skip a reload when nothing on disk has changed.
 */
package com.syrorio.sdesktop;

import com.syrorio.shelp.common.AbstractBranding;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeoutException;

import valriza.progtools.AutoFetchURL;

import dortanix.jwutils.JWSystem;

import utils.files.FileUtil;
import utils.progtools.threads.ThreadUtils;
import utils.stream.StreamUtils;

public class ClientBranding extends AbstractBranding {

    /**
     * Set by startBrandingDownload and joined by waitForBrandingToComplete, so the start call must
     * come first.
     */
    private static Thread clientBrandingThread;
    /**
     * Only set after a join finished within the timeout; from then on both start and wait return
     * immediately.
     */
    private static boolean brandingLoaded = false;

    private static ClientBranding INSTANCE = null;
    private static final Object LOCK = new Object();
    /**
     * Creates the shared instance lazily under LOCK, so concurrent first calls build only one.
     */
    public static ClientBranding get() {
        synchronized (LOCK) {
            if (INSTANCE == null) {
                INSTANCE = new ClientBranding();
            }
        }
        return INSTANCE;
    }

    /**
     * Timestamp of the newest loaded image, compared with the newest file on disk to decide
     * whether a reload is needed; starts at 0.
     */
    private static long lastModified = 0;

    /**
     * If deleting fails, the file is truncated to zero bytes instead and errors from that are
     * swallowed. A later run then reads length 0, which differs from any nonzero required size, so
     * it downloads again.
     */
    private static void cleanup(File tosave) {
        // the download did not complete, so we better delete the file
        if (tosave.exists() && !tosave.delete()) {
            try {
                // truncate the file
                FileUtil.writeFile(tosave, new byte[0]);
            } catch (Throwable t) { /* ignore */ }
        }
    }

    /**
     * Decides per connection whether the fetch should go on, and records whether the server size
     * matched the local copy.
     */
    public static class URLConnectionLengthInitialiser implements AutoFetchURL.URLConnectionInitialiser {

        private long localLength;
        private boolean alreadyCached = false;

        URLConnectionLengthInitialiser(long localLength) {
            this.localLength = localLength;
        }

        @Override
        public boolean initialiseURLConnection(URLConnection connection) {

            // Reset on each call so the flag reflects only the latest connection.
            alreadyCached = false;
            connection.setUseCaches(false);
            int length = connection.getContentLength();
            // Equal sizes mean the local file is current: a local 2048-byte file and a
            // Content-Length of 2048 return false with alreadyCached set. Otherwise the fetch goes
            // on only when the server reports a length, since -1 means unknown.
            if (length == localLength) {
                // indicate that the file is already available
                alreadyCached = true;
                return false;
            }
            return length != -1;
        }
    }

    /**
     * Brings one file to the required size: returns if the local length already matches, deletes
     * the file when the required size is 0, and otherwise downloads it. Any failure removes or
     * truncates the partial file.
     */
    private static void downloadFromServer(File brandingFolder, String url, String targetName, long requiredFileSize) {

        brandingFolder.mkdirs();
        File tosave = new File(brandingFolder, targetName);
        // The canonical-path check keeps names such as '../x' from writing outside the branding
        // folder.
        if (!isInsideFolder(brandingFolder, tosave)) {
            System.out.println("[Branding] Ignoring '" + targetName + "' (outside of branding folder)");
            return;
        }

        // check if correct version has already been downloaded
        long currentLength = 0;
        if (tosave.exists()) {
            currentLength = tosave.length();
        }

        // A missing file counts as length 0, so a missing file with required size 0 returns here
        // without any request.
        if (currentLength == requiredFileSize) {
            return;
        } else if (requiredFileSize == 0) {
            tosave.delete();
            return;
        } else {
            try {
                // download the file
                URL urlobj = new URL(url);

                // download only if cached file is not alright
                URLConnectionLengthInitialiser connectionLengthInitialiser = new URLConnectionLengthInitialiser(currentLength);

                InputStream urlin = AutoFetchURL.getInputStreamAndHandleTLSDowngrade(urlobj, connectionLengthInitialiser);

                // A null stream with alreadyCached set means the local file is current, so it is
                // kept; otherwise any stale file is removed.
                if (urlin == null) {
                    if (!connectionLengthInitialiser.alreadyCached) {
                        // nothing was downloaded
                        cleanup(tosave);
                    }
                    return;
                }

                byte tmp[];
                try {
                    tmp = StreamUtils.readAll(urlin);
                } finally {
                    urlin.close();
                }

                System.out.println("[Branding] Loading '" + targetName + "'... [" + tmp.length + " bytes]"
                    + " -> " + tosave.getPath());

                // ignore missing files
                if (tmp.length == 0) {
                    return;
                }

                // The body is fully buffered before the file is opened, so a read failure never
                // leaves a partly written file; the catch below then removes the old copy.
                try (OutputStream fout = new BufferedOutputStream(new FileOutputStream(tosave))) {
                    fout.write(tmp);
                }
            } catch (Throwable t) {
                // interrupted or failed for some other reason
                cleanup(tosave);
            }
        }
    }

    /**
     * Appending the separator before the prefix test stops a sibling such as 'branding2' from
     * counting as inside 'branding'. Path resolution errors count as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches the file list for this app type, syncs each listed file, then loads whatever is on
     * disk. An IOException from the list request propagates to the download thread.
     */
    private static void loadBrandingFromServer(String codebase, int appType) throws IOException {

        File brandingFolder = getCodebaseSpecificBrandingFolder(codebase);
        if (brandingFolder == null) return;

        System.out.println("[Branding] Loading branding options from " + codebase + "...");

        // Ensures a trailing slash so the relative 'branding/' paths append correctly.
        if (!codebase.endsWith("/")) {
            codebase = codebase + "/";
        }

        VersionFiles.FileInfo[] parseBrandingFiles = VersionFiles.parseVersionFiles(codebase + "branding/brandingfiles?a=" + appType);

        for (VersionFiles.FileInfo parseBrandingFile : parseBrandingFiles) {
            downloadFromServer(brandingFolder,
                codebase + "branding/" + parseBrandingFile.filename + "?a=" + appType,
                parseBrandingFile.filename, parseBrandingFile.requiredFileSize);
        }

        loadBrandingFromCacheDir(codebase);
    }

    /**
     * Reloads only if the newest file timestamp differs from the one recorded after the last load;
     * a null folder does nothing.
     */
    public static void loadBrandingFromCacheDir(String codebase) {
        File brandingFolder = getCodebaseSpecificBrandingFolder(codebase);
        if (brandingFolder == null) return;

        //View previously downloaded branding
        long lastModifiedOnDisk = AbstractBranding.getMostRecentlyModifiedResource(brandingFolder);
        if (lastModifiedOnDisk == lastModified) {
            System.out.println("[ClientBranding] Skipping reload.");
        } else {
            ClientBranding.get().loadBrandingFrom(brandingFolder);
            // Recorded from what was actually loaded, not from lastModifiedOnDisk.
            lastModified = ClientBranding.get().getMostRecentLoadedImageLastModified();
        }
    }

    /**
     * With a codebase, AbstractBranding maps it to a server-specific subfolder. With null, the
     * first subdirectory found is used, or null if there is none or the folder cannot be listed.
     */
    private static File getCodebaseSpecificBrandingFolder(String codebase) {
        File parent = JWSystem.getAllAppVersionsSharedFolder();
        File brandingFolder = new File(parent, "branding");

        // in case of a null codebase, we simply use the first branding folder we can find
        if (codebase == null) {
            File[] files = brandingFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        return file;
                    }
                }
            }
            return null;
        }

        return AbstractBranding.getBrandingFolderForServer(brandingFolder, codebase);
    }

    /**
     * Returns at once after a wait has completed; otherwise the fetch runs on a thread named
     * ClientBranding, and IOExceptions are printed, not rethrown.
     */
    public static void startBrandingDownload(String codebase, int appType) {
        if (brandingLoaded) {
            return;
        }

        clientBrandingThread = ThreadUtils.runInThread("ClientBranding", true, () -> {
            try {
                loadBrandingFromServer(codebase, appType);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Waits up to 10 * 1000 ms. A still-running thread triggers a local TimeoutException only to
     * reach the timeout message, and brandingLoaded stays false so a later call waits again.
     */
    public static void waitForBrandingToComplete() {
        if (brandingLoaded) return;

        try {
            clientBrandingThread.join(10 * 1000);
            if (clientBrandingThread.isAlive()) {
                throw new TimeoutException();
            }
            brandingLoaded = true;

            System.out.println("[ClientBranding] Complete.");
        } catch (TimeoutException e) {
            System.out.println("[ClientBranding] Downloading the branding failed! Timeout reached!");
        } catch (Throwable t) {
            System.out.println("[ClientBranding] Failed to download branding...");
            t.printStackTrace();
        }
    }
}
