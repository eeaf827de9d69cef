/*
 * Decompresses legacy LZMA files. It first tries a native unlzma binary found through bash's
 * which, and falls back to the pure-Java LZMAInputStream when that binary is absent or fails. The
 * binary's path is looked up once, when the class loads, and cached in a static field, and every
 * buffered stream and pipe uses the same 100000-byte buffer.
 */
package dortanix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import valriza.files.FileUtilJW;
import valriza.ostools.OSJW;
import valriza.ostools.RunCommandGetOutputJW;
import valriza.stream.StreamPiper;

import org.tukaani.xz.LZMAInputStream;

/**
 * LZMA decompression helpers
 */
public class XZUtil
{
    public final static int EXTRACT_BUFFER_SIZE = 100000;

    /**
     * NB Always returns null on Windows
     */
    public static String detectPathOfUnixUtil(final String util)
    {
        if (!OSJW.isWindows())
        {
            // which prints the full path and exits with 0 when the util is found; any other exit
            // code gives null, and trim drops the trailing newline.
            RunCommandGetOutputJW.CommandResponse commandResponse = valriza.ostools.RunCommandGetOutputJW.runCommand(new String[]{"/bin/bash", "-c", "which " + util});
            if (commandResponse.returnCode == 0)
                return commandResponse.stdout.trim();
        }
        return null;
    }


    /**
     * Path of the native unlzma tool, or null if it was not found.
     */
    static final String unLzmaBinary = detectPathOfUnixUtil("unlzma");

    private static File nativeUnLZMA1(final File src, final File dst) throws IOException
    {
        if (unLzmaBinary != null)
        {
            // unlzma writes its output next to the input, minus the suffix, so the source is first
            // copied to a name ending in -1.lzma and the original is left untouched, e.g.
            // /tmp/a.bin is copied to /tmp/a.bin-1.lzma.
            final File realSrc = new File(src.getAbsolutePath() + "-1.lzma");
            FileUtilJW.copy(src, realSrc);
            final String[] command = {unLzmaBinary, realSrc.getAbsolutePath()};
            final RunCommandGetOutputJW.CommandResponse commandResponse = RunCommandGetOutputJW.runCommand(command);
            realSrc.delete();
            if (commandResponse.returnCode == 0)
            {
                // Cuts at the last dot to get the name unlzma wrote, e.g. /tmp/a.bin-1.lzma gives
                // /tmp/a.bin-1, which is then renamed onto dst.
                final File realDst = new File(realSrc.getAbsolutePath().substring(0, realSrc.getAbsolutePath().lastIndexOf('.')));
                if (!realDst.renameTo(dst)) throw new IOException("Could not rename to: " + dst);
                return dst;
            }
        }
        return null;
    }

    public static BufferedOutputStream makeBuffered(final OutputStream os)
    {
        return new BufferedOutputStream(os, EXTRACT_BUFFER_SIZE);
    }

    public static BufferedInputStream makeBuffered(final InputStream is)
    {
        return new BufferedInputStream(is, EXTRACT_BUFFER_SIZE);
    }

    public static File decompressLZMA1(final File source, final File dest) throws IOException
    {
        // try the native tool first
        try
        {
            // Null means either no native binary or a nonzero exit, and a failed copy or rename is
            // caught below, so in all of these cases the Java decoder runs instead.
            File nativeRet = nativeUnLZMA1(source, dest);
            if (nativeRet != null) return nativeRet;
        }
        catch (IOException x)
        {
            // ignore and try fallback
        }
        final FileInputStream fin = new FileInputStream(source);
        try
        {
            // Setup all important bits
            BufferedOutputStream bout = makeBuffered(new FileOutputStream(dest));
            InputStream lzin = decompressorInputStreamLZMA1(fin);
            // Move around bits
            try
            {
                StreamPiper.pipe(lzin, bout, EXTRACT_BUFFER_SIZE, false, false, false);
            }
            finally
            {
                bout.close();
            }
        }
        finally
        {
            if (fin != null) fin.close();
        }
        return dest;
    }

    public static InputStream decompressorInputStreamLZMA1(final InputStream source) throws IOException
    {
        return makeBuffered(new LZMAInputStream(source));
    }
}
