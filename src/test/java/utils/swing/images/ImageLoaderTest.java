package utils.swing.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

import utils.swing.customlaf.SHLF;
import utils.swing.images.transofmspecs.ImageSpec;

class ImageLoaderTest {

    @Test
    void iconHasTheSpecsScaledSize() {
        ImageSpec spec = new ImageSpec("images/svg/general/ok.svg", 24);
        ImageIcon icon = ImageLoader.getImageIcon(spec);
        assertEquals(SHLF.scale(24), icon.getIconWidth());
        assertEquals(SHLF.scale(24), icon.getIconHeight());
        assertEquals(SHLF.scale(ImageSpec.DEFAULT_SIZE), ImageLoader.getImageIcon(new ImageSpec("images/svg/general/ok.svg")).getIconWidth());

        ImageSpec logo = new ImageSpec(spec, 40);
        logo.setHeightScale();
        assertEquals(SHLF.scale(40), ImageLoader.getAsImage(logo).getHeight());
    }

    @Test
    void imageStringRoundTrips() {
        ImageSpec spec = new ImageSpec("images/svg/general/ok.svg", 24);
        String s = spec.getImageString(true);
        assertEquals("/images/svg/general/ok.svg?size=24", s);
        ImageSpec back = ImageSpec.fromMessageString(s);
        assertEquals(spec.getCacheKey(), back.getCacheKey());
        assertEquals("images/svg/general/ok.svg", ImageSpec.fromMessageString("images/svg/general/ok.svg").getPath());
        assertNull(ImageSpec.fromMessageString(null));
    }
}
