/*
 * Fetches a plain-text file list from a URL and turns each nonblank line into a FileInfo.
 * getFileContentsFromServerAsString reads the whole response as ISO-8859-1 with caching off,
 * parseVersionFileContent splits it on newlines, and FileInfo.fromString parses each line. I/O
 * errors are logged with the URL and then rethrown to the caller.
 */
package com.syrorio.sdesktop;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import utils.networking.URLUtil;
import utils.stream.StreamUtils;

public class VersionFiles {

    /**
     * One list entry: a mode, a file name, the expected size in bytes and an MD5 string.
     */
    public static class FileInfo {
        public String mode;
        public String filename;
        public long requiredFileSize;
        public String md5;

        public FileInfo(String mode, String filename, long requiredFileSize, String md5) {
            this.mode = mode;
            this.filename = filename;
            this.requiredFileSize = requiredFileSize;
            this.md5 = md5;
        }

        /**
         * Produces the '|' separated form that fromString reads back.
         */
        @Override
        public String toString() {
            return (this.mode + "|" + this.filename + "|" + this.requiredFileSize + "|" + this.md5);
        }

        /**
         * A line such as 'a|logo.png|2048|abc' gives size 2048; a line without '|', such as
         * 'a:logo.png', gets size 0 and md5 "0". Fields are trimmed; too few fields raise
         * ArrayIndexOutOfBoundsException and a non-numeric size raises NumberFormatException.
         */
        public static FileInfo fromString(String string) {
            // accepts both the '|' separated and the ':' separated format
            if (string.indexOf('|') != -1) {
                String[] fileInfo = string.split("\\|");
                return new FileInfo(fileInfo[0].trim(), fileInfo[1].trim(), Long.parseLong(fileInfo[2].trim()), fileInfo[3].trim());
            } else {
                String[] fileInfo = string.split(":");
                return new FileInfo(fileInfo[0].trim(), fileInfo[1].trim(), 0, "0");
            }
        }
    }

    private static String getFileContentsFromServerAsString(String url) throws IOException {
        try {
            URL urlobj = new URL(url);
            URLConnection urlobjc = URLUtil.getURLConnection(urlobj);
            urlobjc.setUseCaches(false);
            urlobjc.setDoOutput(false);
            InputStream urlin = urlobjc.getInputStream();
            try {
                return StreamUtils.readAllAsStringISO88591(urlin);
            } finally {
                urlin.close();
            }
        }catch(IOException ex){
            System.out.println("[Version] Unable to load "+url+" ("+ex.getMessage()+")");
            throw ex;
        }
    }

    public static FileInfo[] parseVersionFiles(String sourceURL) throws IOException {
        return parseVersionFileContent(getFileContentsFromServerAsString(sourceURL));
    }

    private static FileInfo[] parseVersionFileContent(String sourceContent) {
        ArrayList<FileInfo> result = new ArrayList<>();

        // Trimming first drops leading and trailing blank lines; a '\r' left by CRLF endings is
        // removed when fromString trims the last field.
        String[] files = sourceContent.trim().split("\n");
        for (String file : files) {
            if (file.trim().isEmpty()) {
                continue;
            }
            result.add(FileInfo.fromString(file));
        }

        return result.toArray(new FileInfo[0]);
    }

}
