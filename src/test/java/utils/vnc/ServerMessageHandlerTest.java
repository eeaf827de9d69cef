package utils.vnc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.utils.PixelInputStream;

class ServerMessageHandlerTest {

	private static final int W = 16, H = 16;
	private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, WHITE = 0xffffff;

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	/** 32 bpp little endian: blue, green, red, padding */
	private static byte[] pixel(int rgb) {
		return new byte[] { (byte) rgb, (byte) (rgb >> 8), (byte) (rgb >> 16), 0 };
	}

	private void rect(int x, int y, int w, int h, int encoding) throws IOException {
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(w);
		out.writeShort(h);
		out.writeInt(encoding);
	}

	private static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		byte[] buffer = new byte[data.length + 64];
		int n = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
		return java.util.Arrays.copyOf(buffer, n);
	}

	@Test
	void eachDecoderDrawsItsRectangle() throws Exception {
		int[] raw = { 0x112233, 0x445566, 0x778899, 0xaabbcc };

		out.write(0); // framebuffer update
		out.write(0);
		out.writeShort(6);

		rect(0, 0, 2, 2, 0); // raw
		for (int rgb : raw)
			out.write(pixel(rgb));

		rect(4, 0, 4, 4, 4); // CoRRE: blue with a 2x2 red square at (1,1)
		out.writeInt(1);
		out.write(pixel(BLUE));
		out.write(pixel(RED));
		out.write(new byte[] { 1, 1, 2, 2 });

		rect(8, 0, 4, 4, 2); // RRE: green with a white corner
		out.writeInt(1);
		out.write(pixel(GREEN));
		out.write(pixel(WHITE));
		out.writeShort(3);
		out.writeShort(3);
		out.writeShort(1);
		out.writeShort(1);

		rect(0, 8, 2, 2, 1); // CopyRect of the raw square
		out.writeShort(0);
		out.writeShort(0);

		rect(4, 8, 2, 2, 6); // zlib: raw pixels compressed
		ByteArrayOutputStream zlibPixels = new ByteArrayOutputStream();
		for (int i = 3; i >= 0; i--)
			zlibPixels.write(pixel(raw[i]));
		byte[] z = deflate(zlibPixels.toByteArray());
		out.writeInt(z.length);
		out.write(z);

		rect(8, 8, 4, 4, 16); // ZRLE: one solid tile of 3-byte red
		z = deflate(new byte[] { 1, 0, 0, (byte) 0xff });
		out.writeInt(z.length);
		out.write(z);

		PixelFormat format = new PixelFormat();
		format.bitsPerPixel = 32;
		format.depth = 24;
		format.trueColorFlag = 1;
		format.redMax = format.greenMax = format.blueMax = 255;
		int[] pixels = new int[W * H];
		ImageDataInterface image = new ImageDataInterface() {
			public void setRGB(int x, int y, int rgb) { pixels[y * W + x] = rgb; }
			public int getWidth() { return W; }
			public int getHeight() { return H; }
			public int[] getPixels() { return pixels; }
		};
		int[] changes = new int[1];
		ServerMessageHandler handler = new ServerMessageHandler(format,
				new PixelInputStream(format, new ByteArrayInputStream(bytes.toByteArray())), image);
		handler.addImageChangeListener(() -> changes[0]++);
		handler.run(); // returns at the end of the stream

		assertEquals(1, changes[0]);
		assertArrayEquals(raw, new int[] { pixels[0], pixels[1], pixels[W], pixels[W + 1] }, "raw");
		assertArrayEquals(new int[] { BLUE, RED, RED, BLUE, BLUE }, new int[] { pixels[4], pixels[W + 5], pixels[2 * W + 6], pixels[2 * W + 7], pixels[3 * W + 7] }, "CoRRE");
		assertArrayEquals(new int[] { GREEN, GREEN, WHITE }, new int[] { pixels[8], pixels[3 * W + 10], pixels[3 * W + 11] }, "RRE");
		assertArrayEquals(raw, new int[] { pixels[8 * W], pixels[8 * W + 1], pixels[9 * W], pixels[9 * W + 1] }, "CopyRect");
		assertArrayEquals(new int[] { raw[3], raw[2], raw[1], raw[0] }, new int[] { pixels[8 * W + 4], pixels[8 * W + 5], pixels[9 * W + 4], pixels[9 * W + 5] }, "zlib");
		assertArrayEquals(new int[] { RED, RED }, new int[] { pixels[8 * W + 8], pixels[11 * W + 11] }, "ZRLE");
		assertEquals(0, pixels[12 * W + 12]);
	}

	@Test
	void sixteenBitLittleEndianPixelsKeepTheirColours() throws Exception {
		for (int bpp : new int[] { 16, 32 }) {
			bytes.reset();
			out.write(0); // framebuffer update
			out.write(0);
			out.writeShort(1);
			rect(0, 0, 1, 1, 0); // raw
			out.write(new byte[] { 0x1f, 0, 0, 0 }, 0, bpp / 8); // red in the low five bits

			PixelFormat format = new PixelFormat();
			format.bitsPerPixel = (byte) bpp;
			format.depth = 16;
			format.trueColorFlag = 1;
			format.redMax = format.greenMax = format.blueMax = 31;
			int[] pixels = new int[1];
			ImageDataInterface image = new ImageDataInterface() {
				public void setRGB(int x, int y, int rgb) { pixels[0] = rgb; }
				public int getWidth() { return 1; }
				public int getHeight() { return 1; }
				public int[] getPixels() { return pixels; }
			};
			new ServerMessageHandler(format, new PixelInputStream(format, new ByteArrayInputStream(bytes.toByteArray())), image).run();

			assertEquals(0xf80000, pixels[0], bpp + " bpp");
		}
	}
}
