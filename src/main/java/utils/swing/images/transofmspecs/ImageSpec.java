package utils.swing.images.transofmspecs;

import utils.switches.oem.OEMSwitches;

/**
 * An image resource (SVG or bitmap) with an optional dark-theme variant and a size.
 */
public class ImageSpec extends TransformedImage {

    /**
     * Size used when none is given; icons are square at this many unscaled pixels.
     */
    public static final int DEFAULT_SIZE = 16;
    private static final String SIZE_PARAM = "?size=";

    private final String path;
    private final String darkPath;
    private final int size;
    private boolean heightScale;

    public ImageSpec(String path) {
        this(path, null, defaultSize(path));
    }

    public ImageSpec(String path, int size) {
        this(path, null, size);
    }

    public ImageSpec(String path, String darkPath) {
        this(path, darkPath, defaultSize(path));
    }

    public ImageSpec(String path, String darkPath, int size) {
        this.path = path;
        this.darkPath = darkPath;
        this.size = size;
    }

    /**
     * The same image and dark variant as the base, at another size.
     */
    public ImageSpec(ImageSpec base, int size) {
        this(base.path, base.darkPath, size);
        this.heightScale = base.heightScale;
    }

    /**
     * Bitmaps keep their own size unless one is given.
     */
    private static int defaultSize(String path) {
        return isSVG(path) ? DEFAULT_SIZE : 0;
    }

    public static boolean isSVG(String path) {
        return path != null && path.toLowerCase().endsWith(".svg");
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public String getPath() {
        if (darkPath != null && OEMSwitches.DARK_THEME)
            return darkPath;
        return path;
    }

    public String getLightPath() {
        return path;
    }

    public String getDarkPath() {
        return darkPath;
    }

    @Override
    public boolean isHeightScale() {
        return heightScale;
    }

    @Override
    public void setHeightScale() {
        heightScale = true;
    }

    @Override
    public String getImageString(boolean leadingSlash) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        return (leadingSlash ? "/" : "") + p + (size != defaultSize(path) ? SIZE_PARAM + size : "");
    }

    /**
     * Reads a string written by getImageString; null or empty gives null.
     */
    public static ImageSpec fromMessageString(String s) {
        if (s == null || s.isEmpty())
            return null;
        if (s.startsWith("/"))
            s = s.substring(1);
        int q = s.indexOf(SIZE_PARAM);
        if (q < 0)
            return new ImageSpec(s);
        int size;
        try {
            size = Integer.parseInt(s.substring(q + SIZE_PARAM.length()));
        } catch (NumberFormatException ex) {
            System.out.println("[ImageSpec] Bad size in " + s);
            return new ImageSpec(s.substring(0, q));
        }
        return new ImageSpec(s.substring(0, q), size);
    }

    @Override
    public String toString() {
        return getImageString(false);
    }
}
