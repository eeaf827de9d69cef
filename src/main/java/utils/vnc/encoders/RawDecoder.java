package utils.vnc.encoders;

import java.io.IOException;

import utils.vnc.PixelFormat;
import utils.vnc.VNC;
import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.utils.PixelInputStream;

public class RawDecoder
{
    /**
     * Raw encoding: width * height pixels, row by row.
     */
    public static void doRawDecoding(PixelInputStream in, int xpos, int ypos, int width, int height, ImageDataInterface image, PixelFormat format) throws IOException
    {
        if (VNC.VNC_DEBUG_ENCODINGS)
            System.out.println("[Raw] Start Decoding");
        int imageWidth = image.getWidth();
        if (xpos < 0 || ypos < 0 || width < 0 || height < 0
                || (long) xpos + width > imageWidth || (long) ypos + height > image.getHeight())
            throw new IOException("[Raw] Rectangle outside of framebuffer");

        int[] pixels = image.getPixels();
        for (int y = 0; y < height; y++)
        {
            int startLine = (y + ypos) * imageWidth + xpos;
            for (int x = 0; x < width; x++)
                pixels[startLine + x] = in.readPixel();
        }
    }
}
