/*
 * Builds the end-of-session panel: a title label, a wrapped message naming the technician, and a
 * row of three buttons (save transcript, reconnect, close). Each button click is forwarded to the
 * FinishListener passed to the constructor. The constructor sets the border and then calls
 * initGraphics, which creates every component, so setTechnicianName works only after construction;
 * until it is called, the second label has no text.
 */
package com.syrorio.sdesktop.util.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingConstants;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class FinishedPanel implements ActionListener
{
  
  private GbPanel rootComponent = new GbPanel();
  
  private JButton closeButton;
  
  private JButton saveButton;
  
  private JButton reconnectButton;
  
  private JWrapLabel finishedLabel1;
  
  private JWrapLabel finishedLabel2;

  private String technicianName;
  
  private FinishListener listener;
  
  public Component getRootComponent() {
    return rootComponent;
  }
  
  /**
   * The listener is stored before initGraphics runs and is used without a null check, so each
   * button click calls it directly.
   */
  public FinishedPanel(FinishListener listener) {
    this.listener = listener;
    
    rootComponent.setBorder(SHBorderFactory.createEmptyBorder(10,10,10,10));
    
    initGraphics();
  }
  
  public void setTechnicianName(String name) {
    this.technicianName = name;
    // The "<html>" prefix makes the label render the localized text as HTML; the technician name
    // is passed to Language.get as an argument for the message.
    finishedLabel2.setText("<html>" + Language.get("NO_LONGER_CONNECTED_SG", technicianName));
  }
  
  public void initGraphics() {
    closeButton = new JButton(Language.get("CLOSE"), ImageLoader.getImageIcon(ClientSharedIcons.CHAT_PANEL_TERMINATE));
    saveButton = new JButton(Language.get("CHAT_TRANSCRIPT"), ImageLoader.getImageIcon(ClientSharedIcons.SAVE_CHAT));
    reconnectButton = new JButton(Language.get("DISCONNECTED_RECONNECT"), ImageLoader.getImageIcon(ClientSharedIcons.RECONNECT_SUPPORT));
    
    closeButton.addActionListener(this);
    saveButton.addActionListener(this);
    reconnectButton.addActionListener(this);
    
    // This runs after all three buttons have their text and icons, since the common width is taken
    // from the widest of them.
    SwingUtil.setSizesToWidest(closeButton, saveButton, reconnectButton);
    
    finishedLabel1 = new JWrapLabel(Language.get("MOBILE_FINISHED_TITLE"));
    finishedLabel1.setFont(SHStyle.mediumFont);
    finishedLabel1.setHorizontalAlignment(SwingConstants.CENTER);
    
    
    finishedLabel2 = new JWrapLabel();
    finishedLabel2.setFont(SHStyle.smallFont);
    finishedLabel2.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    finishedLabel2.setHorizontalAlignment(SwingConstants.CENTER);
    
    SHButtonUI.makeButtonBlue(closeButton);
    
    // Y advances once per label row, so the buttons share row 2, while X moves them across columns
    // 0, 1 and 2; both labels span all three columns.
    int X = 0;
    int Y = 0;
    rootComponent.add(finishedLabel1, 0, Y++, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(2,0,5,0));
    rootComponent.add(finishedLabel2, 0, Y++, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0,0,10,0));
    // A vertical weight of 1 on the button row gives it any extra height.
    rootComponent.add(saveButton,   X++, Y,   1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0,0,0,5));
    rootComponent.add(reconnectButton, X++, Y,   1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
    rootComponent.add(closeButton,  X++, Y,   1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    // The source is compared by identity; events from any other source are ignored.
    if(e.getSource()==closeButton) {
      listener.finish();
    } else if(e.getSource()==saveButton) {
      listener.saveTranscript();
    } else if(e.getSource()==reconnectButton) {
      listener.reconnect();
    }
  }
  
  public void setBackground(Color color) {
    rootComponent.setBackground(color);
  }
  
  /**
   * Listener to notify of main events on this panel
   */
  public interface FinishListener
  {
    public void saveTranscript();
    
    public void reconnect();
    
    public void finish();
  }
  
}
