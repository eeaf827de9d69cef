/*
 * Static helpers, modelled on option panes, that show glass dialogs over a root pane container.
 * Each one returns early when the container is a hidden window. Otherwise it builds an
 * OKCancelDialogPanel holding a message and, for input and options, a field, then calls
 * showDialog. The input and option helpers then read the panel's OK state and the field to produce
 * their result.
 */
package utils.swing.dialog.glassdialog;

import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.LabelField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.panels.OKCancelDialogPanel;

public class SHGlassOptionPane
{
    /**
     * Shows the same dialog as showMessageDialog, with the given button text.
     */
    public static void showErrorDialog(RootPaneContainer rpc, String message, String title, Icon image, String okButtonText)
    {
         showMessageDialog(rpc,message,title,image,okButtonText);
    }
    public static void showMessageDialog(RootPaneContainer rootp, String message, String title, Icon icon)
    {
        // The OK button text comes from the look and feel's option pane default.
        showMessageDialog(rootp,message,title,icon,UIManager.getString("OptionPane.okButtonText"));
    }
    public static void showMessageDialog(RootPaneContainer rootp, String message, String title, Icon icon, String okText)
    {
        if ( !rpcVisible(rootp) )
            return;
        // A null cancel text is passed, so only the OK text is supplied.
        MessageGlassDialog decoratedDialog = MessageGlassDialog.getDecoratedDialog(rootp,
            message,
            title,
            okText,
            null,
            icon);
        decoratedDialog.showDialog();
    }
    /**
     * Returns the entered text after OK, or null on cancel or when the container is a hidden
     * window.
     */
    public static String showInputDialog(RootPaneContainer rootp, String message, String title, Icon icon, String okstring, String defaultstr)
    {
        if ( !rpcVisible(rootp) )
            return null;

        // Required, with the supplied default as its starting value.
        TextField textField = new TextField(null,null);
        textField.setDefaultValue(defaultstr);
        textField.setRequired(true);
        CUIField[] field = new CUIField[]{new LabelField(message),textField};

        FixedWidthCUIPanel cuiPanel = new FixedWidthCUIPanel();
        cuiPanel.setFields(field);

        OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(okstring, UIManager.getString("OptionPane.cancelButtonText"))
        {
            // Names the text field as the panel's focus component.
            public JComponent getFocusComponent()
            {
                return textField.getComponent();
            }
        };

        dialogPanel.setContent(cuiPanel);
        dialogPanel.setIcon(icon);
        AbstractGlassDialog dialog = new AbstractGlassDialog(rootp,450,dialogPanel);
        dialog.setTitle(title);
        dialog.setShowDecoration(true);
        // Enter and Escape, on key release, act like the OK and Cancel buttons.
        textField.getComponent().addKeyListener(new KeyAdapter()
        {
            public void keyReleased(KeyEvent e)
            {
                if ( e.getKeyCode() == KeyEvent.VK_ENTER )
                    dialog.okPressed();
                else if ( e.getKeyCode() == KeyEvent.VK_ESCAPE )
                    dialog.cancelPressed();
            }
        });
        dialog.showDialog();

        if ( dialogPanel.isOK() )
        {
            ResultPair[] results = cuiPanel.getResults(null,true);
            // Index 0 is the text field, because getResults skips the LabelField, which is not an
            // AbstractField.
            return results[0].getValue();
        }
        else
            return null;
    }

    /**
     * Only windows can be hidden here; any other container counts as visible.
     */
    private static boolean rpcVisible( RootPaneContainer rpc )
    {
        if ( rpc instanceof Window )
            return ((Window)rpc).isVisible();
        else
            return true;
    }

    /**
     * Returns the chosen option index after OK, or -1 on cancel or a hidden window. A negative
     * default leaves the combo box's own initial selection.
     */
    public static int showOptionDialog(RootPaneContainer rootp, String message, String title, Icon icon, String[] options, int defaultOption, String okString)
    {
        if ( !rpcVisible(rootp) )
            return -1;

        LabelField label = new LabelField(message);
        ComboBoxField comboBoxField = new ComboBoxField(null, null, options);
        if ( defaultOption >= 0 )
            comboBoxField.setSelectedIndex(defaultOption);
        CUIField[] field = new CUIField[]{label, comboBoxField};

        FixedWidthCUIPanel cuiPanel = new FixedWidthCUIPanel();
        cuiPanel.setFields(field);

        OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(okString, UIManager.getString("OptionPane.cancelButtonText"));

        dialogPanel.setContent(cuiPanel);
        dialogPanel.setIcon(icon);
        AbstractGlassDialog dialog = new AbstractGlassDialog(rootp,450,dialogPanel);
        dialog.setTitle(title);
        dialog.setShowDecoration(true);
        dialog.showDialog();

        if ( dialogPanel.isOK() )
        {
            return comboBoxField.getSelectedIndex();
        }
        else
            return -1;
    }
}
