package utils.swing.icons;

import javax.swing.JLabel;

/**
 * A label showing a circular progress icon; the icon repaints the label as it turns.
 */
public class CircularProgressLabel extends JLabel {

    public CircularProgressLabel(InfiniteCircularProgressIcon icon) {
        super(icon);
        icon.setUpdateComponent(this);
    }
}
