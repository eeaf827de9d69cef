/*
 * Decodes a rectangle sent as zlib-compressed pixels. The instance keeps its Inflater between
 * calls, so compressed input continues one stream across rectangles and a decoder belongs to one
 * connection. Each call reads a length and that many compressed bytes and inflates them in one
 * call into a reused buffer. It then reads width times height pixels from the buffer, row by row,
 * and stores each one through the image's setRGB.
 */
package utils.vnc.encoders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import utils.stream.StreamUtils;
import utils.vnc.PixelFormat;
import utils.vnc.VNC;
import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.utils.PixelInputStream;

public class ZlibDecoder
{
    private Inflater inflater = new Inflater();
    /**
     * Reused inflation target, grown to four bytes per pixel when a rectangle needs more and never
     * shrunk.
     */
    byte[] buffer;

    public void doDecoding(PixelInputStream in, int xpos, int ypos, int subWidth, int subHeight, ImageDataInterface target, PixelFormat format) throws IOException
    {
        //read in the length of the compressed data
        int length = in.readInt();
        // Both checks come before the buffer is sized or any compressed byte is read, so a bad
        // header ends the call with an IOException.
        if (length < 0)
            throw new IOException("[ZLib] Invalid length of compressed data " + length);
        if (xpos < 0 || ypos < 0 || subWidth < 0 || subHeight < 0
                || (long) xpos + subWidth > target.getWidth() || (long) ypos + subHeight > target.getHeight())
            throw new IOException("[ZLib] Rectangle outside of framebuffer");
        if (buffer == null || buffer.length < subWidth * subHeight * 4)
            buffer = new byte[subWidth * subHeight * 4];

        if (VNC.VNC_DEBUG_ENCODINGS)
            System.out.println("[ZLib] Length of compressed data is " + length);

        byte[] compressedData = StreamUtils.readBytes(in, length);
        inflater.setInput(compressedData);

        try
        {
            if (VNC.VNC_DEBUG_ENCODINGS)
                System.out.println("Uncompressed " + inflater.inflate(buffer) + " [buffersize=" + buffer.length + "]");
            else
                inflater.inflate(buffer);
        }
        catch (DataFormatException e)
        {
            e.printStackTrace();
            throw new IOException(e);
        }

        ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
        PixelInputStream zlibIn = new PixelInputStream(format, bin);

        // Pixels are read from the start of the buffer, one row of the rectangle after another.
        for(int yy = 0; yy < subHeight; yy++)
        {
            for(int xx = 0; xx < subWidth; xx++)
            {
                //read a pixel
                int pixel = zlibIn.readPixel();
                if(xx+xpos < target.getWidth() && yy + ypos < target.getHeight())
                    target.setRGB(xx+xpos, yy+ypos, pixel);
            }
        }
        if(VNC.VNC_DEBUG_ENCODINGS)
            System.out.println("[ZLib] Decompression complete.");
    }
}
