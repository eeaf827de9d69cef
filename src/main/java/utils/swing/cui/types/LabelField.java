package utils.swing.cui.types;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.ResourceBundle;

import org.w3c.dom.Element;

import utils.serialize.xml.XML14Util;
import utils.swing.components.JWrapLabel;
import utils.swing.layout.GbPanel;

/**
 * A line of text in a form, across both columns; it takes no input and gives no result.
 */
public class LabelField implements CUIField {

    private final String label;
    private String displayLabel;
    private Color labelForeground;

    public LabelField(String label) {
        this.label = label;
    }

    public static LabelField fromXML(Element element) {
        return new LabelField(element.getAttribute("label"));
    }

    @Override
    public int populate(GbPanel panel, int X, int Y, boolean narrowLayout, int rowPadding) {
        JWrapLabel text = new JWrapLabel(getDisplayLabel());
        if (labelForeground != null)
            text.setForeground(labelForeground);
        panel.add(text, X, Y, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        return 1;
    }

    @Override
    public String toXML(int tabs) {
        return XML14Util.getIndent(tabs) + "<Field type=\"label\" label=\"" + CUIFieldRepository.escape(label) + "\" />\n";
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setDisplayLabel(String displayLabel) {
        this.displayLabel = displayLabel;
    }

    @Override
    public String getDisplayLabel() {
        return displayLabel != null ? displayLabel : label;
    }

    @Override
    public void setLabelForeground(Color labelForeground) {
        this.labelForeground = labelForeground;
    }

    @Override
    public ResultPair getReadableFilledOutData(ResourceBundle bundle) {
        return null;
    }

    @Override
    public ResultPair getStorableFilledOutData() {
        return null;
    }

    @Override
    public void setStorableFilledOutData(ResultPair storableFilledOutData) {
    }

    @Override
    public int compareTo(CUIField o) {
        return CUIFieldRepository.compareLabels(getLabel(), o.getLabel());
    }
}
