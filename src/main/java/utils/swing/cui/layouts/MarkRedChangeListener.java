/*
 * On any field change, resets the border of every text component in the panel to the look-and-feel
 * text field border. It then gives the red border to those whose field currently reports invalid.
 * Because the full invalid set is recomputed on every change, a field that has become valid loses
 * its red border the next time any field changes.
 */
package utils.swing.cui.layouts;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.SHStyle;

public class MarkRedChangeListener implements AbstractField.ChangeListener
{
    private final CUIHorizontalPanel cuiPanel;

    public MarkRedChangeListener(CUIHorizontalPanel cuiPanel)
    {
        this.cuiPanel = cuiPanel;
    }

    @Override
    public void changed(AbstractField source)
    {
        ArrayList<CUIField> allFields = cuiPanel.getAllFields();
        ArrayList<AbstractField> invalidFields = cuiPanel.getInvalidFieldTypes();
        // first turn everything normal
        for (CUIField field : allFields)
        {
            if (field instanceof AbstractField)
            {
                AbstractField aField = (AbstractField) field;
                JComponent component = aField.getComponent();
                if (component instanceof JTextComponent)
                {
                    JTextComponent textC = (JTextComponent) component;
                    textC.setBorder(UIManager.getBorder("TextField.border"));
                    textC.repaint();
                }
            }
        }

        // Runs after the reset so that invalid fields end up red; fields whose component is not a
        // text component are never marked.
        for (AbstractField field : invalidFields)
        {
            JComponent component = field.getComponent();
            if (component instanceof JTextComponent)
            {
                JTextComponent textC = (JTextComponent) component;
                textC.setBorder(SHStyle.TEXTFIELDBORDER_RED);
                textC.repaint();
            }
        }
    }

}
