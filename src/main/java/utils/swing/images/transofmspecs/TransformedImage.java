package utils.swing.images.transofmspecs;

/**
 * An image from a resource path, for the light or the dark theme, drawn at a given size.
 */
public abstract class TransformedImage {

    /**
     * Size in unscaled pixels; 0 means the image's own size.
     */
    public abstract int getSize();

    /**
     * The resource path for the theme in force.
     */
    public abstract String getPath();

    /**
     * Whether the size is the height (width following the aspect ratio) rather than the box the
     * image is fitted in.
     */
    public abstract boolean isHeightScale();

    public abstract void setHeightScale();

    /**
     * The path and size as one string, which fromMessageString reads back; with a leading slash
     * it can be appended to a server address.
     */
    public abstract String getImageString(boolean leadingSlash);

    /**
     * Identifies what is drawn, for caching.
     */
    public String getCacheKey() {
        return getPath() + "#" + getSize() + (isHeightScale() ? "h" : "");
    }
}
