/*
 * Adds charset-specific string, double, line and file helpers on top of the inherited stream
 * utilities, each delegating to an inherited primitive or to StreamPiper.
 */
package utils.stream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import valriza.stream.StreamPiper;

public class StreamUtils extends valriza.stream.StreamUtils {

    public static String readLine(InputStream in, String encoding) throws IOException {

        ByteArrayOutputStream bout = readLineToBout(in);

        // A null encoding decodes with the platform default charset; an unknown name throws
        // UnsupportedEncodingException, which is an IOException.
        if (encoding == null) {
            return bout.toString();
        } else {
            return bout.toString(encoding);
        }
    }

    public static void writeStringISO88591(OutputStream out, String n) throws IOException {
        writeString(out, n, StandardCharsets.ISO_8859_1);
    }

    public static void writeStringASCII(OutputStream out, String n) throws IOException {
        writeString(out, n, StandardCharsets.US_ASCII);
    }

    public static void writeDouble(OutputStream out, double n) throws IOException {
        // Writes the raw IEEE 754 bit pattern through the inherited long writer.
        writeLong(out, Double.doubleToLongBits(n));
    }

    public static String readNStringISO88591(InputStream in, int maxLengthBytes) throws IOException {
        return readNString(in, maxLengthBytes, StandardCharsets.ISO_8859_1);
    }

    public static String readNStringASCII(InputStream in, int maxLengthBytes) throws IOException {
        return readNString(in, maxLengthBytes, StandardCharsets.US_ASCII);
    }

    public static void readAllToFile(InputStream inputStream, File targetFile) throws IOException {
        // Files.newOutputStream with no options creates or truncates the file; only the file
        // stream is closed afterwards, never inputStream.
        try (BufferedOutputStream bout = new BufferedOutputStream(Files.newOutputStream(targetFile.toPath()))) {
            StreamPiper.pipe(inputStream, bout);
        }
    }

}
