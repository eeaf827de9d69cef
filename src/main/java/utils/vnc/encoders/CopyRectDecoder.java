/*
 * Handles a CopyRect rectangle by moving an already-drawn area of the image's row-major pixel
 * array. Only the source x and y come from the stream, and both areas must lie inside the image.
 */
package utils.vnc.encoders;

import java.io.IOException;

import utils.vnc.PixelFormat;
import utils.vnc.VNC;
import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.utils.PixelInputStream;

public class CopyRectDecoder
{
    public static void doDecoding(PixelInputStream in, int xpos, int ypos, int width, int height, ImageDataInterface image, PixelFormat format) throws IOException
    {
        if (VNC.VNC_DEBUG_ENCODINGS)
            System.out.println("[CopyRect] Start Decoding");
        //COPY REGION
        int srcX = in.readUnsignedShort();
        int srcY = in.readUnsignedShort();

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        if (!fitsInImage(xpos, ypos, width, height, imageWidth, imageHeight)
                || !fitsInImage(srcX, srcY, width, height, imageWidth, imageHeight))
            throw new IOException("[CopyRect] Rectangle outside of framebuffer");

        //copy rows in an order that keeps overlapping source rows intact
        int[] pixels = image.getPixels();
        // For example, moving rows 10 to 14 down to rows 12 to 16 top down would overwrite row 12
        // before it is read, so that case runs bottom up. Overlap within one row is handled by
        // arraycopy.
        if(ypos <= srcY)
            for(int i = 0; i < height; i++)
                System.arraycopy(pixels, srcX+(i+srcY)*imageWidth, pixels, xpos+(i+ypos)*imageWidth, width);
        else
            for(int i = height-1; i >= 0; i--)
                System.arraycopy(pixels, srcX+(i+srcY)*imageWidth, pixels, xpos+(i+ypos)*imageWidth, width);
    }

    /**
     * Long sums stop a large x plus w from wrapping to a negative int and passing the check.
     */
    private static boolean fitsInImage(int x, int y, int w, int h, int imageWidth, int imageHeight)
    {
        return x >= 0 && y >= 0 && w >= 0 && h >= 0
                && (long) x + w <= imageWidth && (long) y + h <= imageHeight;
    }
}
