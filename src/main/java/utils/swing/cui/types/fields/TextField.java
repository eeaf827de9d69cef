/*
 * Builds a single-line text input whose integer subtype, 0 to 8, selects the Swing component (a
 * password field for 7, a message text field otherwise) and which validators and key filters guard
 * its content. Subtype names and numbers convert both ways through nameToSubType and
 * subTypeToName, so fromXML and toXML can round-trip the subType attribute. fromXML creates the
 * field, then applies remember, visibility, default, example, required and size settings, and it
 * reapplies the default after size constraints because those can swap in a new document. The
 * nested RestrictedKeyListener classes consume typed characters their allow test rejects, so the
 * character never reaches the field.
 */
package utils.swing.cui.types.fields;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

import utils.serialize.xml.XML14Util;
import utils.swing.components.documents.MaxLengthTextDocument;
import utils.swing.components.messagefields.MessageComponent;
import utils.swing.components.messagefields.MessagePasswordTextField;
import utils.swing.components.messagefields.MessageTextField;
import utils.swing.cui.types.CUIFieldRepository;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.CUIPopulateDialog;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.RequiredValidator;
import utils.swing.cui.validators.TextFieldIntegerRangeValidator;
import utils.swing.cui.validators.TextFieldLengthValidator;
import utils.swing.cui.validators.TextFieldRegexContentValidator;

public class TextField extends AbstractField implements ActionListener
{
    protected JTextField    textField;
    protected JPanel        combined;
    
	private String          defaultValue            = null;
	private String          exampleValue            = null;
	
    /**
     * -1 means no bound. toXML writes SizeConstraints only when at least one bound is not -1.
     */
    private int             min                     = -1;
    private int             max                     = -1;
    private CUIPopulateDialog populateDialog;

    private  boolean      isRequired    = false;
    
    /**
     * Fills the field from the populate dialog. No dialog, or a null result, leaves the text
     * unchanged and sends no change event.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        String result = populateDialog == null ? null : populateDialog.launchDialog();
        if (result!=null)
        {
            textField.setText(result);
            // setText produces no key events, so the event is forwarded by hand to make listeners
            // see the populated value as a change.
            proxyChangeListener.actionPerformed(e);
        }
    }

    @Override
    public void  toXML(StringBuffer buffer,int tabs)
    {
        super.toXML(buffer,tabs);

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

        if (min!=-1||max!=-1)
            buffer.append(XML14Util.getIndent(tabs)).append("<SizeConstraints max=\"").append(max                ).append("\" min=\"").append(min                  ).append("\" />\n");

    }
    
        
    public static CUIField fromXML(Element element,ChangeListener cl)
    {
        String  label                   = element.getAttribute("label");

        int     subType             = 0;
        // DOM getAttribute returns an empty string for a missing attribute, so the length check
        // covers absence. Unknown names map to subtype 0.
        if (element.getAttribute("subType")!=null&&element.getAttribute("subType").length()>0)
            subType = nameToSubType( element.getAttribute("subType") );
        
        TextField    type               = new TextField( label, cl, subType );

        type.setRememberLastInput(      XML14Util.getElementAsBoolean( element,"Remember",true  ));
        type.setVisibleToCustomer(      XML14Util.getElementAsBoolean( element,"Visible",true  ));

        type.setDefaultValue(   XML14Util.getChildText( element,"Default",    null        ));
        type.setExampleValue(   XML14Util.getChildText( element,"Example",    null        ));
        
        if (XML14Util.getChildText( element,"Required",null)!=null)
        {
            type.setRequired(true);
        }

        Element sizeConstraintsElement = XML14Util.getChildByName( element,"SizeConstraints" );
        if (sizeConstraintsElement!=null)
        {
            String minString = sizeConstraintsElement.getAttribute("min");
            String maxString = sizeConstraintsElement.getAttribute("max");
            int min;
            // A missing attribute gives an empty string, which fails to parse, so the bound falls
            // back to -1, meaning unbounded.
            try             { min = Integer.parseInt(minString);  }
            catch (Throwable t)             { t.printStackTrace(); min = -1;     }
            int max;
            try             { max = Integer.parseInt(maxString);  }
            catch (Throwable t)             { t.printStackTrace(); max = -1;     }
            // The arguments go in the order max, min, matching setLengthConstraints.
            type.setLengthConstraints(max,min);
            // When max is not -1, setLengthConstraints installs a new empty document and drops the
            // text the earlier setDefaultValue call put there, so the default is set again.
            type.setDefaultValue(type.defaultValue);
        }
        
        return type;
    }
    
    public TextField(String label,ChangeListener listener)
    {
        this(label,listener,0);
    }
    
    public TextField(String label,ChangeListener listener,int subType)
    {
        this("textfield",subType,label,listener);
    }


    
   
    @Override
    public ResultPair    getReadableFilledOutData(ResourceBundle bundle)
    {
		return new ResultPair(label,textField.getText());
    }
    
	@Override
    public void     setStorableFilledOutData(ResultPair data)
    {
		if (textField instanceof MessageTextField)
		    textField.setText(data.getValue());
		else
		    textField.setText(data.getValue());
	}

	@Override
    public ResultPair    getStorableFilledOutData()
    {
		return new ResultPair(label,textField.getText());
	}

    
    /**
     * Both "alphanumberic" and "alphanumeric" map to 4, and subTypeToName always emits
     * "alphanumeric", so saving normalises the spelling. Null and unrecognised names give 0.
     */
    protected static int nameToSubType(String subTypeName)
    {
        if (subTypeName==null)
            return 0;
        if (subTypeName.equals("integer"))
            return 1;
        if (subTypeName.equals("float"))
            return 2;
        if (subTypeName.equals("letter"))
            return 3;
        if (subTypeName.equals("alphanumberic")||subTypeName.equals("alphanumeric"))
            return 4;
        if (subTypeName.equals("email"))
            return 5;
        if (subTypeName.equals("url"))
            return 6;
        if (subTypeName.equals("password"))
            return 7;
        if (subTypeName.equals("port"))
            return 8;
        return 0;
    }

  
    @Override
    protected String    subTypeToName()
    {
        // Subtype 0 and any value outside 0 to 8 give null, meaning no subType name.
        switch  (subType)
        {
        case    0:             return null;
        case    1:             return "integer";
        case    2:             return "float";
        case    3:             return "letter";
        case    4:             return "alphanumeric";
        case    5:             return "email";
        case    6:             return "url";
        case    7:             return "password";
        case    8:             return "port";
        }
        return null;
    }

    protected TextField(String type,int subType,String label,ChangeListener listener)
    {
        super(type,subType,label,listener);

        // textField already exists here because initComponent assigned it, choosing the password
        // field when subtype is 7.
        textField.addKeyListener(proxyChangeListener);
    }
    
 
    
    @Override
    protected void initValidatorsForSubType()
    {
        // Validators check the whole text, while the key filters only block single typed
        // characters. Text set through setText or pasted is not filtered, so the regex still has
        // to catch it.
        switch  (subType)
        {
        case    0:
            break;
        case    1:
            this.addValidator(new TextFieldRegexContentValidator("^[-]?[\\d]+$"));
            // The filter lets "-" through at any position, so input such as "1-2" passes the
            // keyboard and is rejected only by the regex.
            textField.addKeyListener(new CharacterRestrictedKeyListener("-0123456789"));
            break;
        case    2:
            // The pattern allows an optional minus, digits, at most one extra dot or digit, then
            // at least one digit. For example "-3.14" and ".5" match, but "3." fails because a
            // digit must come last.
            this.addValidator(new TextFieldRegexContentValidator("^[-]?[\\d]*[\\d\\.]??[\\d]+$"));
            textField.addKeyListener(NumberRestrictedKeyListener.INSTANCE);
            break;
        case    3:
            // \p{L} accepts letters of any script, the same set Character.isLetter passes in the
            // key filter.
            this.addValidator(new TextFieldRegexContentValidator("^[\\p{L}]+$"));
            textField.addKeyListener(LetterRestrictedKeyListener.INSTANCE);
            break;
        case    4:
            this.addValidator(new TextFieldRegexContentValidator("^[\\d\\p{L}]+$"));
            textField.addKeyListener(AlphaNumericRestrictedKeyListener.INSTANCE);
            break;
        case    5:
            // Email and URL subtypes get only a pattern check and no key filter, since their valid
            // characters vary by position.
            this.addValidator(new TextFieldRegexContentValidator("^[a-zA-Z\\d\\._%+-]+@[a-zA-Z\\d.-]+\\.[a-zA-Z]+$"));
            break;
        case    6:
            this.addValidator(new TextFieldRegexContentValidator("^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]$"));
            break;
        case    7:
            break;
        case    8:
            this.addValidator(new TextFieldRegexContentValidator("^[-]?[\\d]+$"));
            // The pattern still accepts a leading minus, but the digit-only key filter blocks
            // typing one, and the range validator holds the value between 0 and 65535.
            this.addValidator(new TextFieldIntegerRangeValidator(0,65535));
            textField.addKeyListener(DigitRestrictedKeyListener.INSTANCE);
            break;
        }
    }

    
    
    @Override
    protected void      initComponent()
    {
        // subtype 7 is the password subtype
        if (subType==7)
        {
            textField = new MessagePasswordTextField(null,null);
        }
        else
        {
            textField = new MessageTextField(null,null);
        }

    }

	@Override
    public JComponent   getComponent()
	{
        // combined is never assigned in this class. When it is non-null it is returned instead of
        // the bare text field.
        if (combined!=null)
        {
            return combined;
        }

        return textField;
    }

    public void setExampleValue(String exampleValue)
    {
        this.exampleValue = exampleValue;
        ((MessageComponent)textField).setMessageText(exampleValue);
    }
    
    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
        // Each message field type is cleared through its own clear method when the default is
        // null. Any other JTextField is set to an empty string.
        if (textField instanceof MessageTextField)
        {
            if (defaultValue!=null)
                textField.setText(defaultValue);
            else
                ((MessageTextField)textField).clear();
        }
        else
            if (textField instanceof MessagePasswordTextField)
            {
                if (defaultValue!=null)
                    textField.setText(defaultValue);
                else
                    ((MessagePasswordTextField)textField).clear();
                
            }
            else
                if (defaultValue!=null)
                    textField.setText(defaultValue);
                else
                    textField.setText("");
    }
    
    
    
    /**
     * Subclasses decide per character, and consuming the keyTyped event keeps Swing from inserting
     * the rejected character.
     */
    static abstract class RestrictedKeyListener extends KeyAdapter
    {
        public abstract boolean allow(char c);
        public void keyTyped(KeyEvent event)
        { 
            char typedChar = event.getKeyChar();
            if (!allow(typedChar))
            {
                event.consume();
            }
        }
    }

    static class AlphaNumericRestrictedKeyListener extends RestrictedKeyListener
    {
        /**
         * The listener keeps no state, so one shared instance serves every field.
         */
        final static AlphaNumericRestrictedKeyListener   INSTANCE   = new AlphaNumericRestrictedKeyListener();
        
        @Override
        public boolean allow(char c)
        {
            return Character.isDigit(c)||Character.isLetter(c);
        }
    }


    static class DigitRestrictedKeyListener extends RestrictedKeyListener
    {
        final static DigitRestrictedKeyListener   INSTANCE   = new DigitRestrictedKeyListener();
        
        @Override
        public boolean allow(char c)
        {
            return Character.isDigit(c);
        }
    }

    static class NumberRestrictedKeyListener extends CharacterRestrictedKeyListener
    {
    	/**
    	 * The separators come from the default locale when this class is first loaded, so a later
    	 * change of default locale has no effect on this instance.
    	 */
    	final static NumberRestrictedKeyListener   INSTANCE   = new NumberRestrictedKeyListener();

    	public NumberRestrictedKeyListener()
    	{
    		super( getAllNumberFormatChars() );
    	}
    	
    	private static String getAllNumberFormatChars() 
    	{
        	 final DecimalFormatSymbols FORMAT_SYMBOLS  = new DecimalFormatSymbols(Locale.getDefault());
        	 
    		 // In a US English locale, for example, this yields ".,-", the decimal point, grouping
    		 // comma and minus sign.
    		 return String.valueOf(FORMAT_SYMBOLS.getDecimalSeparator())+ FORMAT_SYMBOLS.getGroupingSeparator() + FORMAT_SYMBOLS.getMinusSign();
		}

		@Override
        public boolean allow(char c)
        {
            // Checks the locale's separator and sign characters first, then falls back to any
            // digit.
            if (super.allow(c))
                return true;
            return Character.isDigit(c);
        }
    }
    
    static class LetterRestrictedKeyListener extends RestrictedKeyListener
    {
        final static LetterRestrictedKeyListener   INSTANCE   = new LetterRestrictedKeyListener();
        
        @Override
        public boolean allow(char c)
        {
            return Character.isLetter(c);
        }
    }

    static class CharacterRestrictedKeyListener extends RestrictedKeyListener
    {
        private final String  validCharString;

        public CharacterRestrictedKeyListener(String restrictedSet)
        {
            validCharString = restrictedSet;
        }

        @Override
        public boolean allow(char c)
        {
            // A character is allowed only if it occurs in the given set, so an empty set rejects
            // every typed character.
            return (validCharString.indexOf(c)!=-1);
        }
    }


	/**
	 * Each call adds another TextFieldLengthValidator. A max of -1 leaves the existing document in
	 * place.
	 */
	public void setLengthConstraints(int maxCharacters,int minCharacters) 
	{
		this.max = maxCharacters;
		this.min = minCharacters;

        super.addValidator(new TextFieldLengthValidator(maxCharacters,minCharacters));
        if (maxCharacters!=-1)
            textField.setDocument(new MaxLengthTextDocument(maxCharacters));
	}
	
	
	
	public void setRequired(boolean isRequired) 
    {
        this.isRequired = isRequired;
        // Passing false only clears the flag and adds no validator. Each true call adds another
        // RequiredValidator.
        if (isRequired)
        {
            this.addValidator(new RequiredValidator(isRequired));
        }
    }
	
}
