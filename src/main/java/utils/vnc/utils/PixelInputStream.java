/*
 * Reads raw pixel bytes from a VNC stream and decodes each pixel into a packed 0xRRGGBB int,
 * following the session's PixelFormat. readPixel chooses a decoding from bits-per-pixel and depth.
 * readCPixel handles the compact three-byte form used when true colour with 8-bit channels is in
 * effect. The bytesToPixel overloads and shortToPixel do the byte-order handling and the 5-bit
 * channel unpacking. The two scratch buffers are reused on every read, so calls on one instance
 * must not overlap.
 */
package utils.vnc.utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import utils.vnc.PixelFormat;

public class PixelInputStream extends DataInputStream {
    /**
     * Fixed at construction; every decode reads its endianness, depth and channel maxima.
     */
    private PixelFormat format;
    /**
     * Scratch buffers reused by each read instead of allocating a new array per pixel.
     */
    byte[] threeBuffer = new byte[3];
    byte[] fourBuffer = new byte[4];
    
    public PixelInputStream(PixelFormat format, InputStream in)
    {
        // Buffering lets the many one- to four-byte reads per pixel avoid going to the underlying
        // stream each time.
        super(new BufferedInputStream(in));
        this.format = format;
    }
    
    /**
     * Reads three bytes only when true colour is on and every channel max is 255; otherwise,
     * including colour-map formats with flag 0, it returns the full-size pixel from readPixel.
     */
    public int readCPixel() throws IOException
    {
        if (format.getTrueColorFlag() == 0)
        {
            return readPixel();
        }
        else if (format.getRedMax() == 0xff && format.getGreenMax() == 0xff && format.getBlueMax() == 0xff)
        {
            readFully(threeBuffer);
            return bytesToPixel(threeBuffer[0], threeBuffer[1], threeBuffer[2]);
        }
        else
        {
            return readPixel();
        }
    }
    
    /**
     * Drops one of the four bytes: big-endian takes b2,b3,b4 as R,G,B, and little-endian takes
     * b3,b2,b1. For example, big-endian 00 12 34 56 and little-endian 56 34 12 00 both give
     * 0x123456. Masking with 0xff undoes the sign extension of byte arguments.
     */
    public int bytesToPixel(int b1, int b2, int b3, int b4)
    {
        int rgb;
        if (format.isBigEndian())
        {
             rgb = ((b2 & 0xff) << 16) |
                   ((b3 & 0xff) << 8) |
                   (b4 & 0xff);
        }
        else
        {
             rgb = ((b3 & 0xff) << 16) |
                   ((b2 & 0xff) << 8) |
                   (b1 & 0xff);
        }
        return rgb;
    }
    
    /**
     * Big-endian keeps b1,b2,b3 as R,G,B; little-endian reverses them, so little-endian 56 34 12
     * gives 0x123456.
     */
    public int bytesToPixel(int b1, int b2, int b3)
    {
        int rgb;
        if (format.isBigEndian())
        {
             rgb = ((b1 & 0xff) << 16) |
                   ((b2 & 0xff) << 8) |
                   (b3 & 0xff);
        }
        else
        {
             rgb = ((b3 & 0xff) << 16) |
                   ((b2 & 0xff) << 8) |
                   (b1 & 0xff);
        }
        return rgb;
    }
    
    /**
     * Unpacks 5-bit fields from the short's low 15 bits and scales each by 8 into 0..248: bits
     * 0-4, 5-9 and 10-14 become r, g and b. For big-endian formats the bytes are swapped first.
     * The result then passes through the three-argument bytesToPixel, so for little-endian formats
     * r lands in the low byte; for example, little-endian 0x001f gives r=248 and the pixel
     * 0x0000f8.
     */
    public int shortToPixel(short s)
    {
        if (format.isBigEndian())
        {
            s = Short.reverseBytes(s);
        }
        int r = 8 * (s & 0x1f);
        int g = 8 * ((s>>5) & 0x1f);
        int b = 8 * ((s>>10) & 0x1f);
        
        return bytesToPixel(r,g,b);
    }
    
    long total = 0;
    long count = 0;
    
    /**
     * Decodes one pixel by bits-per-pixel and depth. Any unsupported combination prints a message
     * and returns 0 without reading from the stream.
     */
    public int readPixel() throws IOException
    {
        int rgb = 0;
        switch (format.getBitsPerPixel())
        {
        case 16:
        {
            // The short is read big-endian by DataInputStream and swapped for little-endian formats.
            if (format.getDepth() == 16)
            {
                int s1 = readUnsignedShort();
                if (!format.isBigEndian())
                {
                    s1 = Short.reverseBytes((short)s1) & 0xffff;
                }
                
                // Same 5-5-5 split as shortToPixel, but r goes straight to the high byte: 0x001f
                // gives 0xf80000.
                int r = 8 * (s1 & 0x1f);
                int g = 8 * ((s1>>5) & 0x1f);
                int b = 8 * ((s1>>10) & 0x1f);
                
                    rgb =
                     ((r & 0xff) << 16) |
                     ((g & 0xff) << 8) |
                     (b & 0xff);
        
            }
            else
            {
                System.out.println("Unsupported color depth (" + format.getDepth() + ") for bpp of " + format.getBitsPerPixel());
            }
            break;
        }
        case 24:
        {
            if (format.getDepth() == 24)
            {
                readFully(threeBuffer);
                rgb = bytesToPixel(threeBuffer[0], threeBuffer[1], threeBuffer[2]);
            }
            else if (format.getDepth() == 16)
            {
                // Read big-endian with no byte swap for either endianness; the third byte of the
                // pixel is padding.
                int s1 = readUnsignedShort();
                // skip the padding byte
                readUnsignedByte();
                
                int r = 8 * (s1 & 0x1f);
                int g = 8 * ((s1>>5) & 0x1f);
                int b = 8 * ((s1>>10) & 0x1f);
                
                rgb =
                    ((r & 0xff) << 16) |
                    ((g & 0xff) << 8) |
                    (b & 0xff);
            }
            else
            {
                System.out.println("Unsupported color depth (" + format.getDepth() + ") for bpp of " + format.getBitsPerPixel());
            }
            break;
        }
        case 32:
        {
            if (format.getDepth() == 32 || format.getDepth() == 24)
            {
                // Channel order is left to the four-argument bytesToPixel, which discards one
                // padding byte.
                readFully(fourBuffer);
                rgb = bytesToPixel(fourBuffer[0], fourBuffer[1], fourBuffer[2], fourBuffer[3]);
            }
            else if (format.getDepth() == 16)
            {
                // Both halves are read: big-endian uses the second short as is, and little-endian
                // uses the first with its bytes swapped. For example, little-endian bytes 1f 00 00
                // 00 give s1=0x1f00, which swaps to 0x001f and yields 0xf80000.
                int s1 = readUnsignedShort();
                int s2 = readUnsignedShort();
                int s = format.isBigEndian() ? s2 : (Short.reverseBytes((short)s1) & 0xffff);
                rgb =
                    ((8 * (s & 0x1f)) << 16) |
                    ((8 * ((s>>5) & 0x1f)) << 8) |
                    (8 * ((s>>10) & 0x1f));
            }
            else
            {
                System.out.println("Unsupported color depth (" + format.getDepth() + ") for bpp of " + format.getBitsPerPixel());
            }
            break;
        }
        default:
        {
            System.out.println("Unsupported color depth (" + format.getDepth() + ") for bpp of " + format.getBitsPerPixel());
            break;
        }
        }

        return rgb;
    }
    
}
