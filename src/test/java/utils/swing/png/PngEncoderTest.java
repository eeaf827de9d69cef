package utils.swing.png;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PngEncoderTest {
    @Test
    void encodedRgbAndRgbaPixelsReadBackUnchanged() throws Exception {
        int w = 5, h = 3;
        for (boolean alpha : new boolean[] {false, true}) {
            int n = alpha ? 4 : 3;
            byte[] px = new byte[w * h * n];
            for (int i = 0; i < px.length; i++) {
                px[i] = (byte) (i * 37 + 11);
            }
            PngEncoder encoder = new PngEncoder();
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(encoder.encode(w, h, px, alpha)));
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int o = (y * w + x) * n;
                    int argb = img.getRGB(x, y);
                    assertEquals(px[o] & 0xff, (argb >> 16) & 0xff);
                    assertEquals(px[o + 1] & 0xff, (argb >> 8) & 0xff);
                    assertEquals(px[o + 2] & 0xff, argb & 0xff);
                    assertEquals(alpha ? px[o + 3] & 0xff : 0xff, (argb >>> 24) & 0xff);
                }
            }
        }
    }
}
