package utils.swing.components;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button that opens the popup menu getPopupMenu builds, below the button or above it.
 */
public class ShPopupMenuButton extends JButton {

    private final boolean above;
    private JPopupMenu popupMenu;

    /**
     * @param above whether the menu opens above the button rather than below
     */
    public ShPopupMenuButton(String text, Icon icon, boolean above) {
        super(text, icon);
        this.above = above;
        addActionListener(e -> showPopup());
    }

    public void setPopupMenu(JPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    /**
     * Called each time the button is pressed; subclasses may build the menu afresh.
     */
    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    protected void showPopup() {
        JPopupMenu menu = getPopupMenu();
        if (menu == null || menu.getComponentCount() == 0)
            return;
        int y = above ? -menu.getPreferredSize().height : getHeight();
        menu.show(this, 0, y);
    }
}
