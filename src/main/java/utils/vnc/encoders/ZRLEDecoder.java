/*
 * Decodes a ZRLE rectangle into the image's pixel array. Each call reads a length-prefixed block
 * of compressed bytes and inflates it with an Inflater held by the instance and never reset, so
 * one compression stream runs across calls and each connection needs its own decoder, fed its
 * rectangles in order. The inflated bytes are read as 64x64 tiles, left to right and then top to
 * bottom. Each tile opens with a byte that selects raw, solid, packed palette, plain RLE or
 * palette RLE decoding. Bounds are checked once for the whole rectangle before any pixel is
 * written.
 */
package utils.vnc.encoders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import utils.progtools.streams.BitInputStream;
import utils.stream.StreamUtils;
import utils.vnc.PixelFormat;
import utils.vnc.VNC;
import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.utils.PixelInputStream;

public class ZRLEDecoder
{
    /**
     * Its stream state carries from one rectangle to the next for this instance.
     */
    private Inflater inflater = new Inflater();
    /**
     * Inflation target, reused across calls. It is grown to four bytes per pixel when a rectangle
     * needs more, and grows again whenever an inflate fills it.
     */
    private byte[] buffer;

    /**
     * Timestamp of the last time() call, shared by all instances.
     */
    static long time = 0;

    /**
     * Returns the milliseconds since the previous call, or since the epoch on the first call while
     * time is 0, then records the current time.
     */
    private static long time()
    {
        long newTime = System.currentTimeMillis();
        long diff = newTime - time;
        time = newTime;
        return diff;
    }

    public void doDecoding(PixelInputStream in, int xpos, int ypos, int subWidth,
                           int subHeight, ImageDataInterface image, PixelFormat format) throws IOException
    {
        long start = System.currentTimeMillis();
        time();

        if (VNC.VNC_DEBUG_ENCODINGS)
            System.out.println("[ZRLE] Start Decoding");

        int[] pixels = image.getPixels();

        //the 64x64 tiles on which all data is based
        int noTilesW = (subWidth / 64);
        if (subWidth % 64 != 0) noTilesW++;
        int noTilesH = (subHeight / 64);
        if (subHeight % 64 != 0) noTilesH++;

        //Read in the length of the compressed data
        int length = in.readInt();
        if (length < 0)
            throw new IOException("[ZRLE] Invalid length of compressed data " + length);
        // Together with the length check, this comes before any compressed byte is read, and it
        // keeps every index (y + absY) * imageWidth + absX + x inside the pixel array.
        if (xpos < 0 || ypos < 0 || subWidth < 0 || subHeight < 0
                || (long) xpos + subWidth > image.getWidth() || (long) ypos + subHeight > image.getHeight())
            throw new IOException("[ZRLE] Rectangle outside of framebuffer");
        // A smaller existing buffer is replaced and a larger one is kept.
        if (buffer == null || buffer.length < subWidth * subHeight * 4)
            buffer = new byte[subWidth * subHeight * 4];

        if (VNC.VNC_DEBUG_ENCODINGS)
            System.out.println("[ZRLE] Length of compressed data is " + length);

        // All compressed bytes for the rectangle are read up front, so tile decoding below reads
        // only from memory.
        byte[] compressedData = StreamUtils.readBytes(in, length);

        inflater.setInput(compressedData);

        try
        {
            int total = 0;
            while (true)
            {
                // Each pass inflates into the free tail of the buffer. A pass that leaves room
                // ends the loop. A pass that fills the buffer exactly may have more output
                // waiting, so the buffer grows and inflation resumes at total: a full 16384-byte
                // buffer becomes 32832 bytes.
                total += inflater.inflate(buffer, total, buffer.length - total);
                if (total < buffer.length)
                    break;
                buffer = Arrays.copyOf(buffer, buffer.length * 2 + 64);
            }
            if (VNC.VNC_DEBUG_ENCODINGS)
                System.out.println("Uncompressed " + total + " [buffersize=" + buffer.length + "]");
        }
        catch (DataFormatException e)
        {
            e.printStackTrace();
            throw new IOException(e);
        }

        // Tile data is read strictly in sequence from this stream, so tiles must be visited in
        // exactly the order the loops below use.
        ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
        PixelInputStream zlibIn = new PixelInputStream(format, bin);

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        if (VNC.VNC_DEBUG_ENCODINGS)
            System.out.println("[ZRLE] Tiles (" + noTilesW + "," + noTilesH + ")");

        //for each tile
        for (int j = 0; j < noTilesH; j++)
        {
            int absY = ypos + j * 64;
            for (int i = 0; i < noTilesW; i++)
            {
                int absX = xpos + i * 64;

                //get tile width and height
                int tileWidth = 64;
                // Edge tiles take the remainder, so with subWidth 130 column 2 covers 2 pixels.
                // When the size is a multiple of 64 the test is false and every tile is full.
                if ((i + 1) * 64 > subWidth)
                    tileWidth = subWidth % 64;
                int tileHeight = 64;
                if ((j + 1) * 64 > subHeight)
                    tileHeight = subHeight % 64;

                //get tile encoding
                int encodingForTile = zlibIn.read();

                if (VNC.VNC_DEBUG_ENCODINGS)
                    System.out.println("[ZRLE]\tTile " + i + "," + j + "(" + tileWidth + "x" + tileHeight + ") encoding: " + encodingForTile);

                //switch of encoding
                if (encodingForTile == 0)
                {
                    //RAW
                    for (int y = 0; y < tileHeight; y++)
                    {
                        for (int x = 0; x < tileWidth; x++)
                        {
                            // One pixel is read for each tile position, row by row, before the
                            // position is tested.
                            int rgb = zlibIn.readCPixel();
                            if (absX + x < imageWidth && absY + y < imageHeight)
                            {
                                int target = (y+absY)*imageWidth + absX+x;
                                pixels[target] = rgb;
                            }
                        }
                    }
                }
                else if (encodingForTile == 1)
                {
                    //SOLID COLOR TILE
                    int rgb = zlibIn.readCPixel();
                    for (int y = 0; y < tileHeight; y++)
                    {
                        for (int x = 0; x < tileWidth; x++)
                        {
                            if (absX + x < imageWidth && absY + y < imageHeight)
                            {
                                int target = (y+absY)*imageWidth + absX+x;
                                pixels[target] = rgb;
                            }
                        }
                    }
                }
                else if (encodingForTile <= 16)
                {
                    //PACKED PALETTE TILE
                    //palette
                    int paletteSize = encodingForTile;
                    int[] palette = new int[paletteSize];
                    for (int ii = 0; ii < palette.length; ii++)
                        palette[ii] = zlibIn.readCPixel();

                    //bits per pixel depend on the palette size
                    int bitFieldSize = getBitFieldSize(encodingForTile);
                    
                    BitInputStream bis = new BitInputStream(zlibIn);
                    int paletteIndex = 0;

                    for (int y = 0; y < tileHeight; y++)
                    {
                        for (int x = 0; x < tileWidth; x++)
                        {
                            // An index past the palette is possible when the size is not a power
                            // of two, such as index 3 with 3 colours, and it aborts the rectangle.
                            paletteIndex = bis.readBits(bitFieldSize);
                            if (paletteIndex < 0 || paletteIndex >= palette.length)
                                throw new IOException("[ZRLE] Invalid palette index " + paletteIndex);
                            int target = (y+absY)*imageWidth + absX+x;
                            pixels[target] = palette[paletteIndex];
                        }
                        //each row starts on a byte boundary
                        bis.clearBuffer();
                    }
                }
                else if(encodingForTile <= 127)
                {
                    new Exception(encodingForTile+"").printStackTrace();
                }
                else if (encodingForTile == 128)
                {
                    //PLAIN RLE
                    int runLength = 0;
                    int runColor = 0;
                    for (int y = 0; y < tileHeight; y++)
                    {
                        for (int x = 0; x < tileWidth; x++)
                        {
                            if (runLength > 0)
                            {
                                runLength--;
                                int target = (y+absY)*imageWidth + absX+x;
                                pixels[target] = runColor;
                            }
                            else
                            {
                                runColor = zlibIn.readCPixel();

                                // The run length is one plus the sum of the length bytes, where
                                // each 255 adds 255 and another byte follows: bytes 255, 255, 10
                                // give 255*2 + 10 + 1 = 521 pixels.
                                int nextByte = zlibIn.read();
                                int count255 = 0;
                                while (nextByte == 255)
                                {
                                    count255++;
                                    nextByte = zlibIn.read();
                                }
                                runLength = 255 * count255 + nextByte;
                                runLength++;

                                // Counts the pixel written just below, so runLength is left as the
                                // number of pixels still to repeat.
                                runLength--;
                                int target = (y+absY)*imageWidth + absX+x;
                                pixels[target] = runColor;
                            }
                        }
                    }
                }
                else if (encodingForTile <= 255)
                {
                    //PALETTE RLE
                    //palette
                    int paletteSize = encodingForTile - 128;
                    int[] palette = new int[paletteSize];
                    for (int ii = 0; ii < palette.length; ii++)
                        palette[ii] = zlibIn.readCPixel();

                    int runLength = 0;
                    int runPaletteIndex = 0;
                    for (int y = 0; y < tileHeight; y++)
                    {
                        for (int x = 0; x < tileWidth; x++)
                        {
                            if (runLength > 0)
                            {
                                runLength--;
                                int target = (y+absY)*imageWidth + absX+x;
                                pixels[target] = palette[runPaletteIndex];
                            }
                            else
                            {
                                // A byte of 127 or less is the index of a single pixel. A higher
                                // byte starts a run whose index is the byte minus 128, followed by
                                // length bytes as in plain RLE, so 131 then 4 paints colour 3 over
                                // 5 pixels.
                                runPaletteIndex = zlibIn.read();
                                if (runPaletteIndex <= 127)
                                    runLength = 1;
                                else
                                {
                                    runPaletteIndex -= 128;
                                    int nextByte = zlibIn.read();
                                    int count255 = 0;
                                    while (nextByte == 255)
                                    {
                                        count255++;
                                        nextByte = zlibIn.read();
                                    }
                                    runLength = 255 * count255 + nextByte;
                                    runLength++;
                                }
                                // Both single-pixel and run indexes are checked here, before their
                                // first write.
                                if (runPaletteIndex < 0 || runPaletteIndex >= palette.length)
                                    throw new IOException("[ZRLE] Invalid palette index " + runPaletteIndex);
                                runLength--;
                                int target = (y+absY)*imageWidth + absX+x;
                                pixels[target] = palette[runPaletteIndex];
                            }
                        }
                    }
                }
                else
                {
                    new Exception("[ZRLE] Unknown encoding "+encodingForTile).printStackTrace();
                }
            }
        }

        if (VNC.VNC_DEBUG_ENCODINGS)
        {
            long end = System.currentTimeMillis();
            System.out.println("[ZRLE] Total decompess took ZRLE " + (end - start) + " ms");
        }
    }

    /**
     * Gives 1 bit for 2 colours, 2 bits for 3 or 4, and 4 bits for every other size, which covers
     * 5 to 16 as called above.
     */
    private static int getBitFieldSize(int encodingForTile)
    {
        switch (encodingForTile)
        {
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 2;
            default:
                return 4;
        }
    }
}
