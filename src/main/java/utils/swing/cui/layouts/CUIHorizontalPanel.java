/*
 * Builds a form by placing CUIField rows onto a GridBag panel from top to bottom, tracking the
 * next free row in Y as each field's populate reports how many rows it used. Every added field is
 * registered in allFields, even when it is hidden. Results, validity checks and change listeners
 * are all derived from the AbstractField entries of that list. With aligned left columns, a
 * FixedSizeGbPanel widens every single-cell column-0 component to the widest one seen, so labels
 * line up.
 */
package utils.swing.cui.layouts;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.border.Border;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.contents.IsValidListener;
import utils.swing.layout.GbPanel;

/**
 * Components are laid out on a GbPanel rather than this class being a JComponent itself.
 */
public class CUIHorizontalPanel
{
    /**
     * Either a plain GbPanel or a FixedSizeGbPanel, chosen once at construction.
     */
    private final GbPanel rootComponent;
    /**
     * Null unless a group is open; while it is null, shown fields are populated directly onto the
     * root.
     */
    private Group openGroup = null;
    /**
     * Next free grid row on the root panel, advanced by each populate call's returned row count.
     */
    private int Y = 0;
    private final ArrayList<CUIField> allFields = new ArrayList<>();
    private IsValidListener validListener;
    /**
     * Passed unchanged, together with rowPadding, to each field's populate call.
     */
    private boolean narrowLayout;
    private int rowPadding = 0;
    /**
     * Applied to each shown field before it is placed; it stays null unless assigned.
     */
    private Color labelForeground;

    public CUIHorizontalPanel(ScaledInsets insets, boolean alignLeftColumns)
    {
        if (alignLeftColumns)
        {
            rootComponent = new FixedSizeGbPanel(insets);
        }
        else
        {
            rootComponent = new GbPanel(insets);
        }
    }

    public void setValidListener(IsValidListener listener)
    {
        validListener = listener;
    }

    /**
     * Counts the AbstractField entries first to size the array exactly, then fills it in allFields
     * order. Other CUIField kinds, such as groups, are skipped in both passes so the two counts
     * match. Hidden fields are included because allFields holds them too.
     */
    public ResultPair[] getFilledOutResults(ResourceBundle bundle, boolean forPresentationToUser)
    {
        int sizeOfResults = 0;
        for (CUIField allField : allFields)
        {
            if (allField instanceof AbstractField)
            {
                sizeOfResults++;
            }
        }
        ResultPair[] pairs = new ResultPair[sizeOfResults];
        int currentCount = 0;
        for (CUIField field : allFields)
        {
            if (!(field instanceof AbstractField))
            {
                continue;
            }
            if (forPresentationToUser)
            {
                pairs[currentCount++] = field.getReadableFilledOutData(bundle);
            }
            else
            {
                pairs[currentCount++] = field.getStorableFilledOutData();
            }

        }
        return pairs;
    }

    public GbPanel getRootComponent()
    {
        return rootComponent;
    }

    public void addAll(CUIField[] types)
    {
        for (CUIField type : types)
        {
            this.add(type);
        }
    }

    /**
     * Registration comes before the visibility check, so a field whose showToCustomer is false
     * still counts toward results, validation and change listeners without being placed.
     */
    public void add(CUIField type)
    {
        registerField(type);
        if (type.showToCustomer())
        {
            type.setLabelForeground(labelForeground);
            if (this.openGroup != null)
            {
                openGroup.addType(type);
            }
            else
            {
                // For example, with Y at 3 and a field that spans 2 rows, Y becomes 5 for the next
                // field.
                Y += type.populate(rootComponent, 0, Y, narrowLayout, rowPadding);
            }
        }

    }

    public void registerField(CUIField field)
    {
        allFields.add(field);
    }

    /**
     * The external listener is asked first and can veto; after that, every registered
     * AbstractField must report valid. A form with no fields and no listener is valid.
     */
    public boolean isValid()
    {
        if (this.validListener != null && !validListener.isValid())
        {
            return false;
        }


        return this.getInvalidFieldTypes().size() == 0;
    }

    public ArrayList<AbstractField> getInvalidFieldTypes()
    {
        ArrayList<AbstractField> invalidTypes = new ArrayList<>();

        for (CUIField allField : allFields)
        {
            if (allField instanceof AbstractField)
            {
                AbstractField field = (AbstractField) allField;
                if (!field.isValid())
                {
                    invalidTypes.add(field);
                }
            }

        }
        return invalidTypes;
    }

    /**
     * A CUIField that places its own sub-panel as one row spanning two columns, with a green matte
     * border. Its data and label getters return null or an empty string, and its setters do
     * nothing.
     */
    class Group implements CUIField
    {
        private String title;
        private CUIHorizontalPanel subPanel;

        public void addType(CUIField type)
        {
            subPanel.add(type);
        }

        @Override
        public int populate(GbPanel panel, int X, int Y, boolean narrowLayout, int rowPadding)
        {

            Border border = SHBorderFactory.createMatteBorder(10, 10, 10, 10, Color.green);
            subPanel.getRootComponent().setBorder(border);
            // Spans two grid columns starting at X and reports that it used one row.
            panel.add(subPanel.getRootComponent(), X, Y, 2, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
            return 1;
        }

        @Override
        public String toXML(int tabs)
        {
            return "";
        }

        @Override
        public String getLabel()
        {
            return null;
        }

        @Override
        public ResultPair getReadableFilledOutData(ResourceBundle bundle)
        {
            return null;
        }

        @Override
        public void setLabelForeground(Color labelForeground)
        {

        }

        @Override
        public ResultPair getStorableFilledOutData()
        {
            return null;
        }

        @Override
        public void setStorableFilledOutData(ResultPair storableFilledOutData)
        {

        }

        @Override
        public void setDisplayLabel(String displayLabel)
        {

        }

        @Override
        public String getDisplayLabel()
        {
            return null;
        }

        /**
         * Groups sort by title, and a group sorts before any field that is not a group.
         */
        @Override
        public int compareTo(CUIField o)
        {
            if (o instanceof Group)
            {
                return this.title.compareTo(((Group) o).title);
            }
            return -1;
        }
    }

    /**
     * Keeps every single-cell column-0 component at a shared preferred width equal to the widest
     * one added so far. It can also push that width plus buffer to a dependent panel.
     */
    static class FixedSizeGbPanel extends FixedWidthGbPanel
    {
        private int minWidth = 0;
        private final ArrayList<Component> leftComponents = new ArrayList<Component>();
        private FixedSizeGbPanel dependent;
        private int buffer = 0;

        public FixedSizeGbPanel(ScaledInsets insets)
        {
            super(insets);
        }

        @Override
        public void add(Component c, int x, int y, int w, int h, int weightx, int weighty, int align, int spread)
        {
            super.add(c, x, y, w, h, weightx, weighty, align, spread);
            // Only left-column cells that occupy a single column are equalized; components that
            // span columns are left alone.
            if (x == 0 && w == 1)
            {
                fixSize(c);
            }
        }

        @Override
        public void add(Component c, int x, int y, int w, int h, int weightx, int weighty, int align, int spread, ScaledInsets is)
        {
            super.add(c, x, y, w, h, weightx, weighty, align, spread, is);
            if (x == 0 && w == 1)
            {
                fixSize(c);
            }
        }

        private void fixSize(Component c)
        {
            leftComponents.add(c);
            // The first component only sets the width; each later one can widen it and resizes
            // every earlier component to match.
            if (minWidth == 0)
            {
                minWidth = c.getPreferredSize().width;
            }
            else
            {
                // For example, with widths 80 and then 120, the first stays at 80 until the second
                // arrives, and then both become 120.
                minWidth = Math.max(minWidth, c.getPreferredSize().width);
                setMinWidth(minWidth);
                if (dependent != null)
                {
                    dependent.setMinWidth(minWidth + buffer);
                }
            }
            // The new component itself always gets the shared width, as both its minimum and its
            // preferred size.
            Dimension dim = c.getPreferredSize();
            dim.width = minWidth;
            c.setMinimumSize(dim);
            c.setPreferredSize(dim);
        }

        private void setMinWidth(int minWidth)
        {

            this.minWidth = minWidth;
            for (Component leftComponent : leftComponents)
            {
                // Earlier components get only a new preferred width; their minimum sizes keep the
                // width set when they were added.
                Dimension dim = leftComponent.getPreferredSize();
                dim.width = minWidth;
                leftComponent.setPreferredSize(dim);
            }

        }

    }

    /**
     * Attaches the listener only to fields registered so far; fields added later do not get it
     * from this call.
     */
    public void setChangeListener(AbstractField.ChangeListener changeListener)
    {
        for (CUIField field : allFields)
        {
            if (field instanceof AbstractField)
            {
                AbstractField aField = (AbstractField) field;
                aField.addChangeListener(changeListener);
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions.
     */
    public ArrayList<CUIField> getAllFields()
    {
        return allFields;
    }
}
