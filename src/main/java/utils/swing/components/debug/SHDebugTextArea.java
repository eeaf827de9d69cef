package utils.swing.components.debug;

import javax.swing.JTextArea;

import utils.swing.customlaf.SHStyle;

/**
 * The text area of the debug and text views: the look and feel's font and panel padding.
 */
public class SHDebugTextArea extends JTextArea {

    public SHDebugTextArea() {
        super();
        setFont(SHStyle.normalFont);
        setMargin(SHStyle.PANEL_EMPTY_BORDER.getBorderInsets(this));
    }
}
