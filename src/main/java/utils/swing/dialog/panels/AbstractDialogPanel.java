package utils.swing.dialog.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthComponent;
import utils.swing.dialog.contents.FixedWidthLabel;

/**
 * A panel that can be passed to AbstractDialog to present. It lays out an
 * optional icon, an optional title, the main content and rows of buttons on
 * the left and right.
 *
 */
public class AbstractDialogPanel extends KeyAdapter implements DelegateHandler {

    // Should the root panel have a border
    private boolean showBorder = true;

    // Keep track of the width we're working at
    private int panelWidth = 0;

    // Holds the left and right button panels
    private ColorPropagatingPanel buttonsPanel;

    // Component that we should focus on
    protected JComponent defaultFocusComponent;

    // The top level panel
    protected final JPanel rootComponent = new JPanel(new BorderLayout());

    // The class to call back to to close the dialog and get the user's response
    protected DialogHandler dialogHandler;

    // Optional nice image we can add at the top left
    protected MinimumHeightIcon icon = null;

    // message title (if required - can be null to hide the title completely)
    protected FixedWidthLabel title = null;

    // The main contents - must be a JComponent so we can add it to a panel
    protected FixedWidthComponent content = null;

    // Buttons on the right: each new button is inserted at the front of the
    // list. The button panels are only created when the dialog is prepared, so
    // buttons can be added at any point before that
    protected final ArrayList<JComponent> rightButtons = new ArrayList<JComponent>();

    // Buttons on the left
    protected final ArrayList<JComponent> leftButtons = new ArrayList<JComponent>();

    // Background colour for the dialog and buttons. Null to use the default
    private Color backgroundColour = null;

    // The button to be invoked when 'enter' is pressed
    private JButton defaultButton;

    // Holds the title, content and buttons
    private JPanel rightPanel;

    // Panels for the left and right buttons
    private ColorPropagatingGBPanel leftButtonPanel;
    private ColorPropagatingGBPanel rightButtonPanel;

    /**
     * Set an icon to display at the top left of this dialog
     *
     * @param icon
     */
    public void setIcon(Icon icon) {
        if (icon != null) {
            // A null icon is ignored and keeps any earlier icon rather than clearing it.
            this.icon = new MinimumHeightIcon(icon);
        }
    }

    /**
     * Title to show above the content
     *
     * @param title
     * @param bold
     */
    public void setTitle(String title, boolean bold) {
        // A null title is ignored, leaving any previous title in place.
        if (title != null) {
            if (bold) {
                this.title = new FixedWidthLabel("<html><B>" + title + "</B></html>");
            } else {
                // not bold, perhaps html formatting is desired by using <code> etc
                this.title = new FixedWidthLabel("<html>" + title + "</html>");
            }
        }
    }

    // Close the dialog - for use by buttons that don't specifically require
    // any special handling
    protected final ActionListener genericCloseDialogListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (dialogHandler != null) {
                // The event source is cast to JComponent, so this listener should only be attached
                // to Swing components.
                dialogHandler.closeDialog((JComponent) e.getSource());
            }
        }
    };

    /**
     * Set a component to use as the main contents for this dialog. It's
     * dimensions will be set based on how wide we decide to draw the dialog
     *
     * @param content
     */
    public void setContent(FixedWidthComponent content) {
        this.content = content;
        // If no handler is set yet, setDialogHandler passes it on to the content later.
        if (content != null && dialogHandler != null) {
            content.setDialogHandler(dialogHandler);
        }
    }

    // Return the right button we created for convenience
    public JButton addRightButton(String text, boolean isDefaultAction, ActionListener listener) {
        JButton button = createButton(text, isDefaultAction, listener);
        // Each later button goes to index 0, so on screen the newest button is leftmost and the
        // first added ends up rightmost.
        if (rightButtons.size() == 0) {
            rightButtons.add(button);
        } else {
            rightButtons.add(0, button);
        }

        return button;
    }

    /**
     * Create a button and apply styling if it's the default action
     */
    protected JButton createButton(String text, boolean isDefaultAction, ActionListener listener) {
        JButton button = new JButton(text);
        if (listener != null) {
            button.addActionListener(listener);
        } else {
            // Buttons with no listener just close the dialog and report themselves as the
            // requestor.
            button.addActionListener(genericCloseDialogListener);
        }
        // Every button forwards Enter and Escape so the keys work while a button has focus.
        button.addKeyListener(this);
        if (isDefaultAction) {
            SHButtonUI.makeButtonBlue(button);
            // If several buttons are marked default, the last one created wins.
            defaultButton = button;
        }

        return button;
    }

    /*
     * The big deal: initialise the appearance of the panel
     */
    public void prepareToShow(int width) {
        // A second call reuses the panels built the first time instead of adding them again.
        boolean isReinit = (rightPanel != null);
        this.panelWidth = width;

        // add the padding around things
        if (showBorder) {
            rootComponent.setBorder(SHBorderFactory.createEmptyBorder(20, 20, 20, 20));
        }

        // The width left for content is what remains after padding, e.g. 400 minus 20 + 20 leaves
        // 360 before the icon is taken off.
        width -= (rootComponent.getInsets().left + rootComponent.getInsets().right);

        if (this.icon != null) {
            icon.setVerticalAlignment(JLabel.TOP);
            icon.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 20));
            // The icon's width and its 20 pixel right padding also come out of the content width.
            width -= (this.icon.getPreferredSize().width + this.icon.getInsets().left + this.icon.getInsets().right);
            rootComponent.add(this.icon, BorderLayout.WEST);
        }

        if (rightPanel == null) {
            rightPanel = new JPanel(new BorderLayout());
            rootComponent.add(rightPanel, BorderLayout.CENTER);
        }

        // Optionally add the (usually bold, optionally html) message label
        if (this.title != null) {
            title.setVerticalAlignment(JLabel.TOP);
            title.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 10, 0));
            title.setPreferredWidth(width);
            rightPanel.add(title, BorderLayout.NORTH);
        }

        // Main content
        if (this.content instanceof JComponent) {
            rightPanel.add((JComponent) this.content, BorderLayout.CENTER);
            this.content.setPreferredWidth(width);
        }

        // Last but not least - the buttons
        if (leftButtons.size() > 0 || rightButtons.size() > 0) {
            // The button panels are built once; buttons added after the first show never appear.
            if (buttonsPanel == null) {
                buttonsPanel = new ColorPropagatingPanel(new BorderLayout());
                rightPanel.add(buttonsPanel, BorderLayout.SOUTH);
            }

            // Add left buttons
            if (leftButtons.size() > 0 && leftButtonPanel == null) {
                leftButtonPanel = new ColorPropagatingGBPanel();
                buttonsPanel.add(leftButtonPanel, BorderLayout.WEST);
                for (JComponent leftButton : leftButtons) {
                    leftButtonPanel.add(leftButton, leftButtonPanel.getComponentCount(), 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 10));
                }
            }

            // Add right buttons
            if (rightButtons.size() > 0 && rightButtonPanel == null) {
                rightButtonPanel = new ColorPropagatingGBPanel();
                buttonsPanel.add(rightButtonPanel, BorderLayout.EAST);
                for (JComponent rightButton : rightButtons) {
                    rightButtonPanel.add(rightButton, rightButtonPanel.getComponentCount(), 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 10, 0, 0));
                }
            }

            // Padding above the buttons, or all around them if the root panel has
            // no border
            if (showBorder) {
                buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 0, 0));
            } else {
                buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(20, 20, 20, 20));
            }

            if (this.icon != null) {
                // Stretches the icon column to cover the button row too, so the buttons sit under
                // the text, not beside the icon.
                this.icon.setMinimumSize(null);
                this.icon.setMinimumSize(new Dimension(width, this.icon.getPreferredSize().height + buttonsPanel.getPreferredSize().height));
            }
        }

        // Set the colours if we're not using the default
        if (backgroundColour != null) {
            rootComponent.setBackground(backgroundColour);
            if (buttonsPanel != null) {
                buttonsPanel.setBackground(backgroundColour);
            }
        }

        // The focus target is chosen only on first preparation and only if none was set already.
        if (!isReinit && getFocusComponent() == null) {
            // Search for suitable focus components
            this.defaultFocusComponent = findFocusComponent(rootComponent);
            if (defaultFocusComponent == null) {
                // No suitable text field so focus the default button
                this.defaultFocusComponent = defaultButton;
            }
        }
    }

    // Look for a component that's a suitable text control, recursing children
    protected JComponent findFocusComponent(JComponent parent) {
        for (Component component : parent.getComponents()) {
            if (component instanceof JTextComponent) {
                JTextComponent jtc = (JTextComponent) component;
                // Only visible, editable text fields take focus; read-only ones are passed over.
                if (jtc.isVisible() && jtc.isEditable()) {
                    return (JTextComponent) component;
                }
            }
            if (component instanceof JComponent) {
                JComponent ret = findFocusComponent((JComponent) component);
                if (ret != null) {
                    return ret;
                }
            }
        }

        return null;
    }

    /**
     * A label whose preferred height is never less than its minimum height, so
     * the icon column can be stretched to cover the buttons.
     */
    static class MinimumHeightIcon extends JLabel {
        public MinimumHeightIcon(Icon icon) {
            super(icon);
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension minSize = getMinimumSize();
            Dimension size = super.getPreferredSize();
            // Lets setMinimumSize raise the preferred height, which BorderLayout honours for the
            // west column.
            size.height = Math.max(size.height, minSize.height);
            return size;
        }
    }

    /**
     * Get the root component of this Panel
     *
     * @return the root panel
     */
    public JPanel getRootComponent() {
        return rootComponent;
    }

    /**
     * KeyAdapter to let Enter press OK and ESC cancel the dialog
     */
    @Override
    public void keyReleased(KeyEvent e) {
        // Keys are ignored until the panel has been given a dialog.
        if (dialogHandler != null) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                dialogHandler.okPressed();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dialogHandler.cancelPressed();
            }
        }
    }

    /**
     * Set interface to the class that opened this dialog so we can close it when
     * required
     */
    @Override
    public void setDialogHandler(DialogHandler handler) {
        this.dialogHandler = handler;

        // Propagate the handler to the content
        if (content != null) {
            // Content set before the handler arrives gets it here.
            content.setDialogHandler(this.dialogHandler);
        }
    }

    // Press the default button - the one that gets invoked when enter is pressed
    public void invokeDefaultButton() {
        if (defaultButton != null) {
            // doClick fires the button's own listeners, just as a mouse click would.
            defaultButton.doClick();
        }
    }

    /**
     * Get which component should be focused by default
     *
     * @return the component to focus, or null
     */
    public JComponent getFocusComponent() {
        return this.defaultFocusComponent;
    }
}
