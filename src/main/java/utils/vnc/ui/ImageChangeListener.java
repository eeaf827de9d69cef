package utils.vnc.ui;

/**
 * Told once per framebuffer update, after all its rectangles are drawn.
 */
public interface ImageChangeListener {

    public void imageChanged();
}
