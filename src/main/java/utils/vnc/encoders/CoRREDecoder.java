package utils.vnc.encoders;

import java.io.IOException;
import java.util.Arrays;

import utils.vnc.PixelFormat;
import utils.vnc.VNC;
import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.utils.PixelInputStream;

/**
 * Compact RRE: as RRE, but each sub rectangle gives x, y, width and height in one byte each.
 */
public class CoRREDecoder
{
    public static void doDecoding(PixelInputStream in, int xpos, int ypos, int width, int height, ImageDataInterface image, PixelFormat format) throws IOException
    {
        if (VNC.VNC_DEBUG_ENCODINGS)
            System.out.println("[CoRRE] Start Decoding");
        int[] pixels = image.getPixels();
        int numberOfSubRectangles = in.readInt();
        int backgroundColor = in.readPixel();

        int imageWidth = image.getWidth();
        if (xpos < 0 || ypos < 0 || width < 0 || height < 0
                || (long) xpos + width > imageWidth || (long) ypos + height > image.getHeight())
            throw new IOException("[CoRRE] Rectangle outside of framebuffer");
        for (int y = 0; y < height; y++)
        {
            int startLine = (y + ypos) * imageWidth + xpos;
            Arrays.fill(pixels, startLine, startLine + width, backgroundColor);
        }

        for (int i = 0; i < numberOfSubRectangles; i++)
        {
            int subRectColor = in.readPixel();
            int x = in.readUnsignedByte();
            int y = in.readUnsignedByte();
            int w = in.readUnsignedByte();
            int h = in.readUnsignedByte();

            if (VNC.VNC_DEBUG_ENCODINGS)
                System.out.println("[CoRRE] Sub Rectangle (" + x + "," + y + ")->(" + w + "," + h + ")");
            if (x + w > width || y + h > height)
                throw new IOException("[CoRRE] Sub rectangle outside of rectangle");
            for (int yindex = 0; yindex < h; yindex++)
            {
                int startLine = (y + ypos + yindex) * imageWidth + xpos + x;
                Arrays.fill(pixels, startLine, startLine + w, subRectColor);
            }
        }
    }
}
