/*
 * Builds a multi-line text input whose visible component is a scroll pane around a single-cell
 * panel that holds a MessageTextArea with a small padding border. The filled-out value, both
 * readable and storable, is the label paired with the area's current text, and a stored pair is
 * restored by setting that text. fromXML reads the label, Default, Example, Required, Remember,
 * Visible and RowCount settings from an XML element. toXML appends Default, Example, Required and
 * RowCount after the base output, so a saved field can be read back by fromXML. Keys typed in the
 * area are forwarded to proxyChangeListener.
 */
package utils.swing.cui.types.fields;

import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Element;

import utils.serialize.xml.XML14Util;
import utils.swing.components.messagefields.MessageTextArea;
import utils.swing.cui.types.CUIFieldRepository;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.RequiredValidator;
import utils.swing.customlaf.SHBorderFactory;

public class TextAreaField extends AbstractField
{
	private         MessageTextArea      textArea;
	private         JScrollPane          pane;
	private         String               exampleValue;
	private         String               defaultValue;
	private boolean isRequired      = false;
	
	@Override
    public ResultPair    getReadableFilledOutData(ResourceBundle bundle)
    {
		return new ResultPair(label,textArea.getText());
    }
	
	@Override
    public ResultPair    getStorableFilledOutData()
    {
		return new ResultPair(label,textArea.getText());
	}
	
	@Override
    public void setStorableFilledOutData(ResultPair data)
    {
		textArea.setText(data.getValue());
	}
	

	
	private boolean  rememberLastInput     = true;
	
	@Override
    public void      setRememberLastInput(boolean rememberLastInput)
	{
		this.rememberLastInput = rememberLastInput;
	}
	
	@Override
    protected void   initComponent()
    {
	    // Created here rather than at declaration because the constructor uses textArea right
	    // after the super call returns.
	    textArea = new MessageTextArea(null,null);
	    textArea.setTabSize(3);
	    // GridLayout(1,1) stretches the text area to fill the whole padded panel inside the scroll
	    // pane.
	    JPanel wrapperPanel = new JPanel(new GridLayout(1,1));
	    // Matching the area's background makes the 3-pixel padding look like part of the text area
	    // rather than a frame around it.
	    wrapperPanel.setBackground(textArea.getBackground());
	    wrapperPanel.setBorder(SHBorderFactory.createEmptyBorder(3,3,3,3));
	    wrapperPanel.add(textArea);
	    pane        = new JScrollPane(wrapperPanel);
    }

	private int           rowCount = 5;
	
	
	/**
	 * Stores the count so toXML writes it, and applies it to the live text area at once.
	 */
	public void      setRowCount(int count)
	{
		this.rowCount = count;
		textArea.setRows(rowCount);
	}
	
	@Override
    public JComponent   getComponent()
	{
	    return pane;
    }

	public JTextArea getTextArea()
    {
        return textArea;
    }

    public void setExampleValue(String exampleValue)
    {
        this.exampleValue = exampleValue;
        textArea.setMessageText(exampleValue);
    }
    
    /**
     * A null default clears the area through MessageTextArea.clear instead of setting text.
     */
    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
        if (defaultValue!=null)
            textArea.setText(defaultValue);
        else
            textArea.clear();
    }

	public static CUIField fromXML(Element element,ChangeListener cl)
    {
        String  label                   = element.getAttribute("label");
        
        TextAreaField    type                    = new TextAreaField(label,cl);
        
        // The default is applied before the example text, and both accept null when the child
        // element is absent.
        type.setDefaultValue(   XML14Util.getChildText( element,"Default",    null        ));
        type.setExampleValue(   XML14Util.getChildText( element,"Example",    null        ));
        // Only the presence of a Required child counts, so a Required element containing any text,
        // even "false", marks the field required.
        if (XML14Util.getChildText( element,"Required",null)!=null)
        {
            type.setRequired(true);
        }
        type.setRememberLastInput(XML14Util.getElementAsBoolean( element,"Remember",true  ));
        type.setVisibleToCustomer(XML14Util.getElementAsBoolean( element,"Visible",true  ));
        
        String    rowString        = XML14Util.getChildText( element,"RowCount",  null        );
        // An empty or missing RowCount keeps the default of 5, and a non-numeric value makes
        // Integer.parseInt throw NumberFormatException out of fromXML.
        if (rowString!=null&&rowString.length()>0)
        {
            type.setRowCount(Integer.parseInt(rowString));
        }
        
        return type;
    }
    

	public TextAreaField(String label,ChangeListener cl)
    {
        super("textarea",label,cl);
        
        // Relies on textArea already existing when the super constructor returns; initComponent is
        // the only place that assigns it.
        textArea .addKeyListener            (proxyChangeListener                );
        textArea.setRows(rowCount);

    }

    /**
     * Passing false only clears the flag and adds no validator. Each true call adds another
     * RequiredValidator.
     */
    public void setRequired(boolean isRequired) 
    {
        this.isRequired = isRequired;
        if (isRequired)
        {
            this.addValidator(new RequiredValidator(isRequired));
        }
    }
    
    @Override
    public void  toXML(StringBuffer buffer,int tabs)
    {
        super.toXML(buffer,tabs);
        
        // Null default and example values are left out entirely, which matches fromXML treating an
        // absent child as null.
        if (defaultValue!=null)
        {
            buffer.append(XML14Util.getIndent(tabs)).append("<Default>").append(CUIFieldRepository.escape(defaultValue)     ).append("</Default>\n");
        }

        if (exampleValue!=null)
        {
            buffer.append(XML14Util.getIndent(tabs)).append("<Example>").append(CUIFieldRepository.escape(exampleValue)     ).append("</Example>\n");
        }
        
        if (isRequired)
        {
            buffer.append(XML14Util.getIndent(tabs)).append("<Required>").append(true                ).append("</Required>\n");
        }
        
        
        // RowCount is always written, even when it is still the default 5.
        buffer.append(XML14Util.getIndent(tabs)).append("<RowCount>").append(rowCount                ).append("</RowCount>\n");

    }

}
