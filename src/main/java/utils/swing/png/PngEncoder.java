/*
 * Builds a complete PNG file in memory from raw 8-bit pixel bytes, as an unfiltered,
 * non-interlaced RGB or RGBA image. encode writes the signature and IHDR chunk into the
 * CRC-tracking stream, then deflates every scanline into a separate buffer so the IDAT length is
 * known before its data, then appends IDAT and an empty IEND chunk. The output stream, deflate
 * buffer and Deflater are fields that each call resets and reuses, so one instance can run only
 * one encode at a time.
 */
package utils.swing.png;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import valriza.stream.OpenByteArrayOutputStream;

import utils.files.FileUtil;

public class PngEncoder
    {
    /**
     * Collects every written byte and also feeds it into a running CRC-32. resetCrc restarts the
     * checksum without discarding the collected bytes, which is how each chunk's CRC is limited to
     * its type and data.
     */
    static class CrcOutputStream extends OutputStream
        {
        final OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
        final CRC32 crc = new CRC32();

        public void resetCrc()
            {
            crc.reset();
            }

        @Override
        public void write(final int b)
            {
            bout.write( b );
            crc.update( b );
            }

        public byte[] getByteArray()
            {
            return bout.toByteArray();
            }

        public void reset()
            {
            bout.reset();
            crc.reset();
            }

        /**
         * The length is written as a plain big-endian int before resetCrc is called, so PNG's rule
         * that the length stays outside the chunk checksum holds.
         */
        public void writePngLen(final int len) throws IOException
            {
            writeInt( len );
            }

        public void writePngCrc() throws IOException
            {
            writeInt( (int) crc.getValue() );
            }

        public void writePngType(final int first, final int second, final int third, final int fourth)
            {
            write( first );
            write( second );
            write( third );
            write( fourth );
            }

        /**
         * Writes big-endian, most significant byte first, so 13 becomes 0, 0, 0, 13; each byte
         * also updates the CRC.
         */
        public void writeInt(final int n)
            {
            write( (byte) (n >>> 24) );
            write( (byte) (n >>> 16) );
            write( (byte) (n >>> 8) );
            write( (byte) n );
            }
        }

    public static void main(final String[] args) throws IOException
        {
        final PngEncoder encoder = new PngEncoder();
        final byte[] bytes = FileUtil.readFile( new File( "/Users/someuser/Desktop/source" ) );


        final byte[] encode = encoder.encode( 128, 128, bytes );
        FileUtil.writeFile( new File( "/Users/someuser/Desktop/test.png" ), encode );
        }

    final CrcOutputStream out = new CrcOutputStream();

    final OpenByteArrayOutputStream zipped = new OpenByteArrayOutputStream();
    final java.util.zip.Deflater deflater;

    public PngEncoder()
        {
        // Level 5 with nowrap false produces zlib-wrapped output, which is the format the IDAT
        // chunk carries.
        deflater = new Deflater( 5, false );
        }

    double time = System.currentTimeMillis();

    public byte[] encode(final int width, final int height, final byte[] rgb)
        {
        return encode( width, height, rgb, false );
        }

    /**
     * Expects rgb in row-major order with width*3 bytes per row, or width*4 when includeAlpha is
     * set, and at least height rows; a shorter array makes the row copy throw. Returns the
     * finished file bytes, or null after an IOException.
     */
    public byte[] encode(final int width, final int height, final byte[] rgb, final boolean includeAlpha)
        {
        final int xoffset = 0;
        final int yoffset = 0;
        try
            {
            out.reset();
            out.write( 137 );
            out.write( 80 );
            out.write( 78 );
            out.write( 71 );
            out.write( 13 );
            out.write( 10 );
            out.write( 26 );
            out.write( 10 );

            // IHDR data is 13 bytes: width and height take 4 bytes each, plus five single-byte
            // fields.
            out.writePngLen( 13 );
            out.resetCrc();
            out.writePngType( 73, 72, 68, 82 );  // IHDR
            out.writeInt( width );
            out.writeInt( height );

            out.write( 8 );  // 8 bps
            if( !includeAlpha )
                {
                out.write( 2 );  // 2 = RGB
                }
            else
                {
                out.write( 6 );  // 6 = RGBA
                }
            out.write( 0 );  // compression
            out.write( 0 );  // filter
            out.write( 0 );  // interlace

            out.writePngCrc();

            // Save the zipped data to a separate stream, so that we
            // can write out the length of the compressed data

            zipped.reset();
            // Resetting both the buffer and the Deflater lets every call start a fresh zlib
            // stream.
            deflater.reset();

            final DeflaterOutputStream dout = new DeflaterOutputStream( zipped, deflater );
            final BufferedOutputStream bout = new BufferedOutputStream( dout );

            if( !includeAlpha )
                {
                // NO ALPHA DATA TO COMPRESS

                final int width3 = width * 3;
                final int targetWidth3 = width * 3;

                for( int h = yoffset; h < yoffset + height; h++ )
                    {
                    // Each scanline starts with filter type 0, so the row bytes are stored
                    // unchanged. For width 128 in RGB, row h is copied from offset h*384, giving 1
                    // + 384 bytes per row before compression.
                    bout.write( 0 );  // filter type byte

                    bout.write( rgb, h * width3 + xoffset * 3, targetWidth3 );
                    }
                }
            else
                {
                // ALPHA DATA TO COMPRESS

                final int width4 = width * 4;
                final int targetWidth4 = width * 4;

                for( int h = yoffset; h < yoffset + height; h++ )
                    {
                    bout.write( 0 );  // filter type byte

                    bout.write( rgb, h * width4 + xoffset * 4, targetWidth4 );
                    }
                }

            // Flushing the buffer and then finishing the deflater pushes every pending compressed
            // byte into zipped; reading zipped.size() before this step would give a short IDAT
            // length.
            bout.flush();

            dout.finish();
            dout.close();

            final int zsize = zipped.size();

            out.writePngLen( zsize );
            out.resetCrc();
            out.writePngType( 73, 68, 65, 84 );  // IDAT

            // OutputStream's array write goes through write(int) one byte at a time, so the
            // compressed data also enters the IDAT CRC.
            out.write( zipped.getByteArray(), 0, zsize );
            out.writePngCrc();

            // Write out the end of the PNG file.

            out.writePngLen( 0 );
            out.resetCrc();
            out.writePngType( 73, 69, 78, 68 );  // IEND

            out.writePngCrc();

            return out.getByteArray();
            }
        catch( final IOException e )
            {
            e.printStackTrace();
            return null;
            }
        }
    }
