/*
 * A panel that shows a read-only, word-wrapped statement in a vertical scroll pane, an embedded
 * panel below it, and an Accept button that calls the listener's disclaimerAccepted. The panel
 * does not handle Enter itself; the caller's KeyListener is attached to the scroll pane and the
 * text area.
 */
package com.syrorio.shelp.customer.disclaimer;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.customer.DisclaimerListener;
import com.syrorio.shelp.images.ClientSharedIcons;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import utils.swing.components.OnlyVerticalScrollPanel;
import utils.swing.components.debug.SHDebugTextArea;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.images.ImageLoader;

public class DisclaimerPanel extends JPanel implements ActionListener{
	private JButton bok;
	private DisclaimerListener listener;

    /**
     * @param text
     *            The declaration statement to show to the user
     * @param embed
     *            Panel shown below the statement
     * @param keyListener
     *            If pressing enter should accept this disclaimer, then add a
     *            KeyListener that does this.
     */
    public DisclaimerPanel(String text, DisclaimerListener listener, JPanel embed, KeyListener keyListener) {
    	// The listener must be non-null by the time Accept is clicked, as actionPerformed calls it
    	// unchecked.
    	this.listener = listener;
		bok = new JButton(Language.get("ACCEPT"),
				ImageLoader.getImageIcon(ClientSharedIcons.DISCLAIMER_TICK));
		SHButtonUI.makeButtonBlue(bok);
		setLayout(new BorderLayout());
		JTextArea area = new SHDebugTextArea();
		area.setText(text);
		area.setEditable(false);
		area.setWrapStyleWord(true);
		area.setLineWrap(true);
		area.setBorder(null);
		JPanel textAreaWrapper = new JPanel(new GridLayout(1, 1));
		textAreaWrapper.setBorder(SHBorderFactory.createEmptyBorder(5,5,5,5));
		// The wrapper and, below, the viewport take the text area's background, so the padding and
		// any empty space around the text match it.
		textAreaWrapper.setBackground(area.getBackground());
		textAreaWrapper.add(area);
		JScrollPane sp = new JScrollPane(new OnlyVerticalScrollPanel(textAreaWrapper));
		sp.getViewport().setBackground(area.getBackground());
		JPanel stuff = new JPanel();
		stuff.setBorder(SHBorderFactory.createEmptyBorder(0,10,0,10));
		stuff.setLayout(new BorderLayout());
		stuff.add("Center",sp);
		stuff.add("South",embed);
		// Embed must be non-null here. Only its direct children are reset to a fresh JLabel's
		// default font; nested components keep their own.
		for (int i=0; i<embed.getComponentCount(); i++){
			embed.getComponent(i).setFont(
					new JLabel().getFont());
		}
		add("Center",stuff);
		JPanel buttons = new JPanel();
		add("South", buttons);
		buttons.setBorder(SHBorderFactory.createEmptyBorder(10,0,10,0));
		buttons.setLayout(new ScaledFlowLayout(1));
		buttons.add(bok);
		sp.addKeyListener(keyListener);
		area.addKeyListener(keyListener);
		bok.addActionListener(this);
    }
    
	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o==bok){
			listener.disclaimerAccepted();
		}
		
	}

}
