/*
 * Decodes an RRE rectangle: a sub-rectangle count, a background pixel, then a pixel plus x, y,
 * width and height for each sub-rectangle, relative to the rectangle. The background is filled
 * first, then the sub-rectangles are painted in the order received, so later ones win where they
 * overlap. Writes go straight into the image's row-major array.
 */
package utils.vnc.encoders;

import java.io.IOException;
import java.util.Arrays;

import utils.vnc.PixelFormat;
import utils.vnc.VNC;
import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.utils.PixelInputStream;

public class RREDecoder
{
    public static void doDecoding(PixelInputStream in, int xpos, int ypos, int width, int height, ImageDataInterface image, PixelFormat format) throws IOException
    {
        if (VNC.VNC_DEBUG_ENCODINGS)
            System.out.println("[RRE] Start Decoding");
        int[] pixels = image.getPixels();
        //RRE ENCODING
        int numberOfSubRectangles = in.readInt();
        if (VNC.VNC_DEBUG_ENCODINGS)
            System.out.println("[RRE] " + numberOfSubRectangles + " Rectangles");
        int backgroundColor = in.readPixel();

       int imageWidth = image.getWidth();
       int imageHeight = image.getHeight();
       if (xpos < 0 || ypos < 0 || width < 0 || height < 0
               || (long) xpos + width > imageWidth || (long) ypos + height > imageHeight)
           throw new IOException("[RRE] Rectangle outside of framebuffer");
            for(int y = 0; y < height; y++)
            {
                int startLine = (y+ypos)*imageWidth + xpos;
                Arrays.fill(pixels, startLine, startLine + width, backgroundColor);
            }

        for (int i = 0; i < numberOfSubRectangles; i++)
        {
            int subRectColor = in.readPixel();
            int x = in.readUnsignedShort();
            int y = in.readUnsignedShort();
            int w = in.readUnsignedShort();
            int h = in.readUnsignedShort();

            if (VNC.VNC_DEBUG_ENCODINGS)
                System.out.println("[RRE] Sub Rectangle (" + x + "," + y + ")->(" + w + "," + h + ")");
            // The fields are unsigned 16-bit, so only the far edges need checking: x 90 with w 20
            // in a 100-wide rectangle gives 110 and is rejected.
            if ((long) x + w > width || (long) y + h > height)
                throw new IOException("[RRE] Sub rectangle outside of rectangle");
            for(int yindex = 0; yindex < h; yindex++)
            {
                int startLine = (y+ypos+yindex)*imageWidth + xpos + x;
                Arrays.fill(pixels, startLine, startLine + w, subRectColor);
            }
        }
    }
}
