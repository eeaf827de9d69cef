/*
 * Builds readable diagnostic text about the running JVM, memory, operating system, user,
 * environment and locale, one labelled line per item. Each section method reads system properties
 * or Runtime values and pads its labels through padString, so the values line up in one column.
 * The methods share no state and can be called in any order, and getFullInfo joins all the
 * sections for main to print.
 */
package utils.ostools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.TimeZone;

public class SystemInfo
{
    /**
     * Right-pads s with spaces to at least 18 characters so the values start in the same column;
     * longer labels come back unchanged, e.g. "OS: " (4 chars) gains 14 spaces.
     */
    private static String padString(String s)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(s);
        while (sb.length() < 18) sb.append(' ');

        return sb.toString();
    }

    public static String getJVMInfo()
    {
        String buffer = padString("Java Version: ") + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + " - " + System.getProperty("java.runtime.version") + ")" + "\n";
        buffer += padString("JavaVM: ") + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version") + " (" + System.getProperty("java.vm.vendor") + ")" + "\n";

        return buffer;
    }

    /**
     * Reports the encoding name that a writer takes from the platform default, which may be
     * spelled differently from Charset.defaultCharset(); any failure leaves the "-" placeholder.
     */
    private static String getDefaultCharSet()
    {
        String enc = "-";
        try
        {
            OutputStreamWriter writer = new OutputStreamWriter(new ByteArrayOutputStream());
            enc = writer.getEncoding();
            writer.close();
            return enc;
        }
        catch (Throwable e)
        {
        }

        return enc;
    }

    public static String getEnvironmentInfo()
    {
        StringBuilder buffer = new StringBuilder();

        // The absolute form of "." ends in a "." segment, so taking its parent yields the working
        // directory itself.
        buffer.append(padString("Current Dir: ")).append(new File(".").getAbsoluteFile().getParentFile().getAbsolutePath()).append("\n");
        buffer.append(padString("Classpath: ")).append(System.getProperty("java.class.path")).append("\n");
        // Optional properties such as the extension dirs and the headless flag are listed only
        // when set, so no null line appears.
        if (System.getProperty("java.ext.dirs") != null) buffer.append(padString("Ext Dirs: ")).append(System.getProperty("java.ext.dirs")).append("\n");
        buffer.append(padString("Temp Dir: ")).append(System.getProperty("java.io.tmpdir")).append("\n");
        buffer.append(padString("File Encoding: ")).append(System.getProperty("file.encoding")).append("\n");
        buffer.append(padString("Charset: ")).append(Charset.defaultCharset()).append(" (").append(getDefaultCharSet()).append(")\n");
        if (System.getProperty("java.awt.headless") != null) buffer.append(padString("Headless AWT: ")).append(System.getProperty("java.awt.headless")).append("\n");
        try
        {
            // Only the first separator character is reported, as its numeric code: 13 for a \r\n
            // separator, 10 for \n.
            buffer.append(padString("Line Separator: ")).append((int)System.lineSeparator().charAt(0)).append(" (ASCII value)\n");
        }
        catch (Exception e)
        {
            // A failure still produces a Line Separator line, with the exception text in place of
            // the value.
            buffer.append(padString("Line Separator: ")).append("(error - ").append(e).append(")\n");
        }

        return buffer.toString();
    }

    public static String getOSInfo()
    {
        final Runtime runtime = Runtime.getRuntime();
        StringBuilder buffer = new StringBuilder();

        String osname = System.getProperty("os.name");
        // Any Throwable from the detailed name lookup is ignored, which leaves osname at the raw
        // os.name property.
        try
        {
            osname = OS.detect().getName(OS.OSNameFormat.FULL);
        }
        catch (Throwable e)
        {
        }

        buffer.append(padString("OS: ")).append(osname).append(" ").append(System.getProperty("os.version")).append(" (").append(System.getProperty("os.arch")).append(") (").append(runtime.availableProcessors()).append(" cores)\n");

        return buffer.toString();
    }

    public static String getUserInfo()
    {
        String buffer = padString("User: ") + System.getProperty("user.name") + "\n";
        buffer += padString("User Home: ") + System.getProperty("user.home") + "\n";
        buffer += padString("User Dir: ") + System.getProperty("user.dir") + "\n";

        return buffer;
    }

    public static String getMemoryInfo()
    {
        final Runtime runtime = Runtime.getRuntime();

        return padString("Memory: ") + "Max=" + runtime.maxMemory() + ", Total=" + runtime.totalMemory() + ", Free=" + runtime.freeMemory() + "\n";
    }

    public static String getLocaleInfo()
    {
        // Unset country or language properties appear as the text null through string
        // concatenation.
        return padString("Language: ") + System.getProperty("user.country") + " (" + System.getProperty("user.language") + ", " + Locale.getDefault() + ", " + TimeZone.getDefault().getDisplayName() + ")\n";
    }

    public static String getFullInfo()
    {
        // Sections are joined in a fixed order, and each already ends with a newline, so no
        // separator is added.
        String buffer = getJVMInfo();
        buffer += getMemoryInfo();
        buffer += getOSInfo();
        buffer += getUserInfo();
        buffer += getEnvironmentInfo();
        buffer += getLocaleInfo();

        return buffer;
    }

    public static void main(String[] args)
    {
        System.out.println(getFullInfo());
    }
}
