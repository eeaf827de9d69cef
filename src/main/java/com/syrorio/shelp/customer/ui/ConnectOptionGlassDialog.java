/*
 * A modal dialog offers two ways to start a remote support session: connect at once, or type a
 * six-character invitation code split across three two-character fields. The constructor builds
 * the layout, sets the first field as the focus target and then shows the dialog. Afterwards the
 * caller reads getInvitationCode, which holds the joined code if the invitation button fired and
 * null otherwise. Key listeners keep that button enabled only while all three fields are full and
 * move focus forward as fields fill. Each field's document upper-cases input, caps it at two
 * characters and passes overflow, such as a pasted code, on to the next field.
 */
package com.syrorio.shelp.customer.ui;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.SimpleHelpFrame;
import utils.swing.customlaf.SimpleHelpLookAndFeel;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class ConnectOptionGlassDialog extends ScaledGlassDialog implements ActionListener, KeyListener
{
	private JButton bdone;
	private JButton connectNowButton;
	
	/**
	 * When true, the invalid-code warning takes the place of the example line; it is read only
	 * while initUI lays out the panel.
	 */
	private boolean incorrectWarning=false;

	private CodeField codePart1;
	private CodeField codePart2;
	private CodeField codePart3;
	
	/**
	 * Stays null until the invitation button fires.
	 */
	private String invitationCode;
	
	public ConnectOptionGlassDialog(RootPaneContainer frame, boolean incorrectWarning)
	{
		super(frame,300,360,true,true,false);
		
		// Must be assigned before initUI, which picks the warning or the example row from it.
		this.incorrectWarning=incorrectWarning;
		
		setModal(true);
		
		initUI();
		
		initFocus();
		
		// The dialog is shown last, so the UI and focus target already exist when it appears.
		setVisible(true);
	}
	
	/**
	 * @return The code entered, such as "A1B2C3", or null when the user chose to connect now.
	 */
	public String getInvitationCode()
	{
		return invitationCode;
	}
	
	private void initFocus()
	{
		setFocusComponent(codePart1);
	}
	
	private void initUI()
	{
		setTitle(Language.get("REMOTE_SUPPORT_SESSION"));
		
		connectNowButton=new JButton(Language.get("CONNECT_WITH_DETAILS"));
		
		RoundBorderPanel topPanel=new RoundBorderPanel();
		GbPanelWrapper panelTop=new GbPanelWrapper(topPanel);
		
		JWrapLabel connectNowDesc=new JWrapLabel("<html><center>"+Language.get("CONNECT_DIALOG_DESC")+"</center></html>");
		
		panelTop.add(connectNowDesc,0,0, 1,1, 1,1, GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new ScaledInsets(5,20,0,20));
		panelTop.add(connectNowButton,0,1, 1,1, 1,1, GridBagConstraints.CENTER,GridBagConstraints.NONE, new ScaledInsets(10,0,5,0));
		connectNowButton.addActionListener(this);
		
		//-----------------BOTTOM COMPONENTS---------------------
		
		RoundBorderPanel bottomPanel=new RoundBorderPanel();
		GbPanelWrapper panel=new GbPanelWrapper(bottomPanel);
		
		JWrapLabel desc=new JWrapLabel("<html><center>"+Language.get("INVITATION_CODE_DIALOG_DESC")+"</center></html>");
		desc.setHorizontalAlignment(SwingConstants.CENTER);
		
		JLabel example=new JLabel(Language.get("EXAMPLE")+": A1 - B2 - C3");
		example.setFont(SHStyle.smallFont);
		example.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		example.setHorizontalAlignment(SwingConstants.CENTER);
		
		
		JLabel warning=new JLabel(Language.get("INVITATION_INVALID_CODE"));
		warning.setForeground(SHStyle.ERROR_TEXT_COLOR);
		warning.setHorizontalAlignment(SwingConstants.CENTER);
		
		// The fields are built last-to-first because each one's document links to the next field's
		// document at construction; the third has no next field.
		codePart3=new CodeField(2, null);
		codePart2=new CodeField(2, codePart3);
		codePart1=new CodeField(2, codePart2);
		
		Font font = codePart1.getFont();
		font=font.deriveFont(SimpleHelpLookAndFeel.scale(24.0f));
		codePart1.setFont(font);
		codePart2.setFont(font);
		codePart3.setFont(font);
		
		codePart1.setHorizontalAlignment(SwingConstants.CENTER);
		codePart2.setHorizontalAlignment(SwingConstants.CENTER);
		codePart3.setHorizontalAlignment(SwingConstants.CENTER);

		JLabel dash1=new JLabel("-");
		dash1.setFont(font);
		JLabel dash2=new JLabel("-");
		dash2.setFont(font);
		
		// Y moves down one row per line; X walks the code row of field, dash, field, dash, field,
		// which is why the full-width rows use a gridwidth of 5.
		int Y=0;
		int X=0;
		panel.add(desc,0,Y++, 5,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(5,20,10,20));
		panel.add(codePart1,X++,Y, 1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(10,30,10,10));
		panel.add(dash1,X++,Y, 1,1, 0,1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(0,0,0,0));
		panel.add(codePart2,X++,Y, 1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(10,10,10,10));
		panel.add(dash2,X++,Y, 1,1, 0,1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(0,0,0,0));
		panel.add(codePart3,X++,Y++, 1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(10,10,10,30));
		if (incorrectWarning)
		{	
			panel.add(warning,0,Y++, 5,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(10,40,10,40));
		}
		else
		{
			panel.add(example,0,Y++, 5,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,40,5,40));
		}
		// initButtonsPanel creates bdone, so it must run before bdone gets its key listener below.
		panel.add(initButtonsPanel(),0,Y++, 5,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		
		codePart1.addKeyListener(this);
		codePart2.addKeyListener(this);
		codePart3.addKeyListener(this);
		bdone.addKeyListener(this);
		connectNowButton.addKeyListener(this);

		JLabel orLabel=new JLabel("-OR-");
		orLabel.setHorizontalAlignment(SwingConstants.CENTER);
		GbPanel mainPanel=new GbPanel();
		mainPanel.add(topPanel, 0,0, 1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0,5,0,5));
		mainPanel.add(orLabel, 0,1, 1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(10,5,0,5));
		mainPanel.add(bottomPanel, 0,2, 1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0,5,5,5));
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add("Center",mainPanel);
	}
	
	private Component initButtonsPanel()
	{
		bdone=new JButton(Language.get("CONNECT_WITH_INVITATION"));
		
		GbPanel buttonsPanel=new GbPanel(new ScaledInsets(0,10,0,10));
		
		int X=0;
		int Y=0;
		
		buttonsPanel.add(bdone,X++,Y, 1,1, 1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE);
		
		buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(5,5,5,5));
		buttonsPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		
		bdone.addActionListener(this);
		
		
		// Starts disabled because all fields are empty; updateEnabled turns it on once every field
		// is full.
		bdone.setEnabled(false);
		
		return buttonsPanel;
	}
	
	private void updateEnabled()
	{
		// Enabled only with exactly two characters in each field, e.g. "A1", "B2", "C" leaves it
		// disabled.
		if (codePart1.getText().length()==2 && codePart2.getText().length()==2 && codePart3.getText().length()==2)
		{
			bdone.setEnabled(true);
		}
		else
		{
			bdone.setEnabled(false);
		}
	}

	public void actionPerformed( final ActionEvent e) 
	{
		Object o=e.getSource();
		
		actionPerformed(o);
	}
	
	public void keyPressed( final KeyEvent e)
	{
		// Enter on a focused button acts as a click; Enter inside a text field does nothing here.
		if (e.getKeyCode()==KeyEvent.VK_ENTER)
		{
			if (bdone.hasFocus())
			{
				actionPerformed(bdone);
			}
			else if (connectNowButton.hasFocus())
			{
				actionPerformed(connectNowButton);
			}
		}
		else if (e.getKeyCode()==KeyEvent.VK_ESCAPE)
		{
		}
	}
	
	/**
	 * Both choices hide the dialog; the invitation path joins the fields, e.g. "A1" + "B2" + "C3"
	 * gives "A1B2C3".
	 */
	private void actionPerformed(Object o)
	{
		if (o==bdone)
		{
			invitationCode=codePart1.getText()+codePart2.getText()+codePart3.getText();
			setVisible(false);
		}
		else if (o==connectNowButton)
		{
			invitationCode=null;
			setVisible(false);
		}
	}
	
	
	
	@Override
	public void keyReleased(KeyEvent e) 
	{
		// Runs on every key release, deletions included, so the button follows the current field
		// contents.
		updateEnabled();
		
		// Only letters and digits move focus; backspace, arrows and other keys leave it where it
		// is.
		if (Character.isDigit(e.getKeyChar()) || Character.isLetter(e.getKeyChar()))
		{
			// Focus goes to the first field with fewer than two characters, or to the invitation
			// button once all three are full; e.g. "A1" and "B" keeps focus in the second field.
			if (codePart1.getText().length()==2)
			{
				if (codePart2.getText().length()==2)
				{
					requestFocus(codePart3);
				}
				else
				{
					requestFocus(codePart2);
				}
			}
			else
			{
				requestFocus(codePart1);
			}
		}
	}
	
	/**
	 * For a full field, focus moves to the next field (selecting its text so typing replaces it)
	 * or, after the third, to the invitation button; otherwise focus stays on the given field.
	 */
	private void requestFocus(Object source)
	{
		if (source.equals(codePart1))
		{
			if (codePart1.getText().length()==2)
			{
				codePart2.requestFocusInWindow();
				codePart2.selectAll();
			}
			else
			{
				codePart1.requestFocusInWindow();
			}
		}
		else if (source.equals(codePart2))
		{
			if (codePart2.getText().length()==2)
			{
				codePart3.requestFocusInWindow();
				codePart3.selectAll();
			}
			else
			{
				codePart2.requestFocusInWindow();
			}
		}
		else if (source.equals(codePart3))
		{
			if (codePart3.getText().length()==2)
			{
				bdone.requestFocusInWindow();
			}
			else
			{
				codePart3.requestFocusInWindow();
			}
		}
	}

	@Override
	public void keyTyped(KeyEvent e) 
	{
		
	}
	
	/**
	 * Standalone launcher: opens a frame, loads translations so the Language.get lookups have
	 * text, then shows the dialog without the warning.
	 */
	public static void main(String args[]) throws IOException
	{
		SimpleHelpFrame frame=new SimpleHelpFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(700,500);
		frame.setVisible(true);
		
		Language.loadTranslations();
		
		new ConnectOptionGlassDialog(frame,false);
	}
	
	/**
	 * Document that upper-cases inserted text, holds at most two characters and forwards the
	 * excess to the next field's document.
	 */
	static class UpperCaseDocument extends PlainDocument
	{
		private Document nextDocument;
		private CodeField codeField;
	    
		public UpperCaseDocument(CodeField codeField, Document nextDocument)
		{
			this.nextDocument=nextDocument;
			this.codeField=codeField;
		}
		
	    public void insertString( int offs, String  str, AttributeSet a ) 
	    		throws BadLocationException 
	    {
	    	if (str == null) 
	    	{
	    		return;
	        }
	    	str = str.toUpperCase();
	    	
	    	int currentLength=getLength();
	    	
	    	// Example: the field holds "A" and "1b2c3" is pasted; it becomes "1B2C3", allowed is
	    	// 1, so "1" stays and "B2C3" goes on, where the next document keeps "B2" and forwards
	    	// "C3". A full field has allowed 0 and forwards everything.
	    	int allowed=2-currentLength;
	    	
	    	String remainder="";
	    	if (str.length()>allowed)
	    	{
	    		remainder=str.substring(allowed);
	    		str=str.substring(0, allowed);
	    	}
	    	
	    	super.insertString(offs,str, a );
	    	
	    	// The remainder is appended at the end of the next document, whatever the caret there;
	    	// in the last field it is dropped.
	    	if (nextDocument!=null)
	    	{
	    		nextDocument.insertString(nextDocument.getLength(), remainder, a);
	    	}
	    }
	}
	
	/**
	 * Text field whose document is chained to the next field's document, so overflow spills
	 * forward.
	 */
	public static class CodeField extends JTextField
	{
		private JTextField next;
	    
		public CodeField(int columns, JTextField next) 
		{
	        super(columns);
	        
	        this.next=next;
	        // The JTextField constructor already called createDefaultModel while next was still
	        // null, so the model is rebuilt here, now linked to the next field.
	        setDocument(createDefaultModel());
		}
	    
	    @Override
	    protected Document createDefaultModel() 
	    {
	    	Document nextDoc=null;
	    	if (next!=null)
	    	{
	    		nextDoc=next.getDocument();
	    	}
	        return new UpperCaseDocument(this, nextDoc);
	    }   
	}
	
}
