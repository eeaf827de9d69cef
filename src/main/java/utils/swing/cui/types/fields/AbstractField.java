package utils.swing.cui.types.fields;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;

import utils.serialize.xml.XML14Util;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.CUIFieldRepository;
import utils.swing.cui.validators.Validator;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

/**
 * Base of the input fields of a form: label, validators, XML and change listening. The
 * constructor builds the component (initComponent) and then adds the validators of the subtype
 * (initValidatorsForSubType), before any subclass field is initialised.
 */
public abstract class AbstractField implements CUIField {

    /**
     * Told whenever the user changes the field's value.
     */
    public interface ChangeListener {
        void changed(AbstractField source);
    }

    /**
     * Hooked to the component's key, action and state events; each one tells the change
     * listeners.
     */
    protected class ProxyChangeListener extends KeyAdapter implements ActionListener, javax.swing.event.ChangeListener {
        @Override
        public void keyReleased(KeyEvent e) {
            fireChanged();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            fireChanged();
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            fireChanged();
        }
    }

    protected final ProxyChangeListener proxyChangeListener = new ProxyChangeListener();
    private final ArrayList<ChangeListener> changeListeners = new ArrayList<>();
    private final ArrayList<Validator> validators = new ArrayList<>();

    protected final String type;
    protected final int subType;
    protected String label;
    private String displayLabel;
    private Color labelForeground;
    private Color background;
    private JLabel labelComponent;
    private boolean rememberLastInput = true;
    private boolean visibleToCustomer = true;

    protected AbstractField(String type, String label, ChangeListener changeListener) {
        this(type, 0, label, changeListener);
    }

    protected AbstractField(String type, int subType, String label, ChangeListener changeListener) {
        this.type = type;
        this.subType = subType;
        this.label = label;
        if (changeListener != null)
            changeListeners.add(changeListener);
        initComponent();
        initValidatorsForSubType();
    }

    protected void initComponent() {
    }

    protected void initValidatorsForSubType() {
    }

    /**
     * The subtype's name as written to XML, or null for none.
     */
    protected String subTypeToName() {
        return null;
    }

    public abstract JComponent getComponent();

    /**
     * Whether populate puts the label in its own column; fields that show their label
     * themselves return false.
     */
    public boolean renderLabel() {
        return label != null && !label.isEmpty();
    }

    public void addChangeListener(ChangeListener listener) {
        if (listener != null && !changeListeners.contains(listener))
            changeListeners.add(listener);
    }

    protected void fireChanged() {
        for (ChangeListener listener : new ArrayList<>(changeListeners))
            listener.changed(this);
    }

    public void addValidator(Validator validator) {
        validators.add(validator);
    }

    public boolean isValid() {
        JComponent component = getComponent();
        for (Validator validator : validators) {
            if (!validator.isValid(component))
                return false;
        }
        return true;
    }

    protected static boolean isValidIndex(int[] validIndices, int index) {
        if (validIndices == null)
            return false;
        for (int valid : validIndices) {
            if (valid == index)
                return true;
        }
        return false;
    }

    public void setRememberLastInput(boolean rememberLastInput) {
        this.rememberLastInput = rememberLastInput;
    }

    @Override
    public boolean rememberLastInputBetweenSessions() {
        return rememberLastInput;
    }

    public void setVisibleToCustomer(boolean visibleToCustomer) {
        this.visibleToCustomer = visibleToCustomer;
    }

    @Override
    public boolean showToCustomer() {
        return visibleToCustomer;
    }

    /**
     * The share of the row's spare width that the field's component takes (its grid weight).
     */
    public void setWidthPercentage(int widthPercentage) {
        this.widthPercentage = widthPercentage;
    }

    public void setBackground(Color backgroundColor) {
        this.background = backgroundColor;
        if (labelComponent != null)
            labelComponent.setBackground(backgroundColor);
    }

    private int widthPercentage = 1;

    @Override
    public int populate(GbPanel panel, int X, int Y, boolean narrowLayout, int rowPadding) {
        ScaledInsets insets = new ScaledInsets(rowPadding, 0, 0, 0);
        JComponent component = getComponent();
        if (!renderLabel()) {
            panel.add(component, X, Y, 2, 1, widthPercentage, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets);
            return 1;
        }
        labelComponent = new JLabel(getDisplayLabel());
        if (labelForeground != null)
            labelComponent.setForeground(labelForeground);
        if (background != null)
            labelComponent.setBackground(background);
        if (narrowLayout) {
            panel.add(labelComponent, X, Y, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets);
            panel.add(component, X, Y + 1, 2, 1, widthPercentage, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            return 2;
        }
        panel.add(labelComponent, X, Y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets);
        panel.add(component, X + 1, Y, 1, 1, widthPercentage, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets);
        return 1;
    }

    /**
     * The field as one element, whose children the subclasses' toXML(StringBuffer,int) write.
     */
    @Override
    public String toXML(int tabs) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(XML14Util.getIndent(tabs)).append("<Field type=\"").append(type).append("\"");
        String subTypeName = subTypeToName();
        if (subTypeName != null)
            buffer.append(" subType=\"").append(subTypeName).append("\"");
        if (label != null)
            buffer.append(" label=\"").append(CUIFieldRepository.escape(label)).append("\"");
        buffer.append(">\n");
        toXML(buffer, tabs + 1);
        buffer.append(XML14Util.getIndent(tabs)).append("</Field>\n");
        return buffer.toString();
    }

    public void toXML(StringBuffer buffer, int tabs) {
        buffer.append(XML14Util.getIndent(tabs)).append("<Remember>").append(rememberLastInput).append("</Remember>\n");
        buffer.append(XML14Util.getIndent(tabs)).append("<Visible>").append(visibleToCustomer).append("</Visible>\n");
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setDisplayLabel(String displayLabel) {
        this.displayLabel = displayLabel;
        if (labelComponent != null)
            labelComponent.setText(getDisplayLabel());
    }

    @Override
    public String getDisplayLabel() {
        return displayLabel != null ? displayLabel : label;
    }

    @Override
    public void setLabelForeground(Color labelForeground) {
        this.labelForeground = labelForeground;
        if (labelComponent != null && labelForeground != null)
            labelComponent.setForeground(labelForeground);
    }

    @Override
    public int compareTo(CUIField o) {
        return CUIFieldRepository.compareLabels(getLabel(), o.getLabel());
    }
}
