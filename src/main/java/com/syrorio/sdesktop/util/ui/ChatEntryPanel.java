package com.syrorio.sdesktop.util.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import utils.swing.SwingUtil;
import utils.swing.components.ShPopupMenuButton;
import utils.swing.components.messagefields.MessageTextPane;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.SimpleHelpLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * The panel containing the message send/notify buttons and the chat_ent text pane
 */
public class ChatEntryPanel extends KeyAdapter implements ActionListener
{
  private JPanel mainContentPanel;

  private GbPanel chatEntryPanel;
  
  protected MessageTextPane chat_ent = null;
  
  /**
   * Current height of chat_ent
   */
  private int chat_ent_height = 0;
  
  /**
   * Stored as a variable here, should not change in the execution of this app
   */
  private int maxHeight = 0;
  
  
  private JButton notifyButton;

  private ShPopupMenuButton linksButton;
  
  private JButton sendButton;

  /**
   * True if a special notify button should be shown and false otherwise
   */
  private boolean showNotifyButton;
  
  private ChatEntryListener listener;
  
  /**
   * A flag that indicates links for upgrading a mobile customer to remote support
   * or access should be enabled; default false.
   */
  private boolean showUpgradeLinks = false;
  
  private JScrollPane scrollPane;
  
  /**
   * Sets the height of chat_ent.  
   * 
   * This method causes the panels to be revalidated
   * 
   * @param chatEntHeight
   */
  public void setChatEntHeight(int chatEntHeight) {
    // Skipping an unchanged height avoids a revalidate loop, since the resize listener calls back
    // here after each layout.
    if(chat_ent_height==chatEntHeight) return;
    
    // set new height
    this.chat_ent_height = chatEntHeight;
    
    // The send button follows the entry height so the two stay level in their shared row.
    SwingUtil.setHeight(sendButton, chat_ent_height);
    
    // tell chat panel it needs to adjust
    chatEntryPanel.revalidate();
    chatEntryPanel.repaint();
    
    // tell scroll pane it needs to adjust
    scrollPane.revalidate();
    scrollPane.repaint();
  }
  
  /**
   * @param showNotifyButton true if a special notify button should be show and false otherwise
   * @param listener listens for notifications about the sending of various messages
   */
  public ChatEntryPanel(boolean showNotifyButton, ChatEntryListener listener) {
    this.listener = listener;
    this.showNotifyButton = showNotifyButton;
    
    initGraphics();
  }
  
  public void setBackground(Color background) {
    chatEntryPanel.setBackground(background);
  }
  
  /**
   * Builds the components of this panel and registers its listeners
   */
  public void initGraphics() {
    sendButton = new JButton(Language.get("INVITE_SEND"));
    sendButton.setEnabled(false);
    
    SHButtonUI.makeButtonSegmentedRight(sendButton);
    
    if(showNotifyButton) {
      linksButton = new ShPopupMenuButton("", ImageLoader.getImageIcon(ClientSharedIcons.CHAT_PANEL_LINKS), true) {
        /**
         * We create the popup menu on the fly so that this class automatically
         * reflects state changes in ChatEntryPanel.listener
         */
        @Override
        public JPopupMenu getPopupMenu() {
          JPopupMenu popup = new JPopupMenu();
          // The menu is built again on each open, so showUpgradeLinks and isMobileCustomer are
          // read at click time, not at construction.
          if(showUpgradeLinks) {
            popup.add(new JMenuItem(new AbstractAction(Language.get("SEND_UPGRADE_REMOTE_SUPPORT"), ImageLoader.getImageIcon(ClientSharedIcons.CHAT_PANEL_SUPPORT)) {
              @Override
              public void actionPerformed(ActionEvent e) {
                // The text sent is the localised description, then ": ", then a fixed link key.
                listener.invokeSendLinkID(Language.get("CHAT_LINK_DESC_SUPPORT") + ": " + "CHATLINK_REMOTE_SUPPORT");
              }
            }));
            
            popup.add(new JMenuItem(new AbstractAction(Language.get("SEND_UPGRADE_REMOTE_ACCESS"), ImageLoader.getImageIcon(ClientSharedIcons.CHAT_PANEL_ACCESS)) {
              @Override
              public void actionPerformed(ActionEvent e) {
                listener.invokeSendLinkID(Language.get("CHAT_LINK_DESC_ACCESS") + ": " + "CHATLINK_REMOTE_ACCESS");
              }
            }));
          }

          /*
           * Mobile customers can be prompted to enable screen recording
           */
          if(listener.isMobileCustomer()) {
            popup.add(new JMenuItem(new AbstractAction(Language.get("PROMPT_SCREEN_RECORDING"), ImageLoader.getImageIcon(ClientSharedIcons.CHAT_PANEL_RECORD)) {
              @Override
              public void actionPerformed(ActionEvent e) {
                listener.invokeScreenRecordingMessage();
              }
            }));
          }
          
          popup.add(new JMenuItem(new AbstractAction(Language.get("SEND_NOTIFY_REMOTE_USER"), ImageLoader.getImageIcon(ClientSharedIcons.CHAT_PANEL_NOTIFY)) {  
            @Override
            public void actionPerformed(ActionEvent e) {
              listener.invokeNotifyMessage();
            }
          }));
          return popup;
        }
      };
    }
    
    // The cap is set before the scroll pane that reads it is created; above this height, chat_ent
    // scrolls instead of growing.
    maxHeight = SimpleHelpLookAndFeel.scale(72);

    chat_ent = new MessageTextPane(Language.get("TYPE_MESSAGE_2") + "...", null);
    chat_ent.setBackground(UIManager.getColor("TextArea.background"));
    
    if(showNotifyButton) {
      chat_ent.setBorder(SHBorderFactory.createEmptyBorder(4,4,4,4));
    } else {
      chat_ent.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR), SHBorderFactory.createEmptyBorder(4,4,4,4)));
    }
    
    // Adjust the paragraph spacing and indents of the entry field
    MutableAttributeSet set = new SimpleAttributeSet(chat_ent.getParagraphAttributes());
    StyleConstants.setSpaceAbove(set, 4);
    StyleConstants.setSpaceBelow(set, 4);
    StyleConstants.setLeftIndent(set, 2);
    StyleConstants.setRightIndent(set, 2);
    StyleConstants.setLineSpacing(set, 0.1f);
    chat_ent.setParagraphAttributes(set, true);
      
    // Layout can change the pane's height without a key press, for example when text wraps after
    // the panel is resized, so resizes also feed setChatEntHeight.
    chat_ent.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        setChatEntHeight(e.getComponent().getHeight());
      }
    });
    
    // Use a custom class to set the preferred/min height on the JScrollPane to chat_ent_height, capped at maxHeight
    scrollPane = new JScrollPane(chat_ent) {

      @Override
      public Dimension getPreferredSize() {
        return adjustHeight(super.getPreferredSize());
      }
      
      @Override
      public Dimension getMinimumSize() {
        return adjustHeight(super.getMinimumSize());
      }
      
      /**
       * Sets the height of the dimension passed in to chat_ent_height, capped at maxHeight
       * @param dim
       * @return the adjusted dimension
       */
      private Dimension adjustHeight(Dimension dim) {
        // The height ignores what the scroll pane itself asks for. Until chat_ent_height is set it
        // is 0, and above 72 scaled pixels it stays at maxHeight.
        dim.height = Math.min(chat_ent_height, maxHeight);
        return dim;
      }
      
    };
    
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(SHBorderFactory.createEmptyBorder());
    
    chatEntryPanel = new GbPanel();
    // With the notify option the links button takes the send button's place and sendButton is
    // never added, so Enter is the only way to send.
    if(showNotifyButton) {
      chatEntryPanel.add(scrollPane, 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new ScaledInsets(0,0,0,0));
      chatEntryPanel.add(linksButton, 1, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new ScaledInsets(4,4,4,4));
    } else {
      chatEntryPanel.add(scrollPane, 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new ScaledInsets(8,8,8,0));
      chatEntryPanel.add(sendButton, 1, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new ScaledInsets(8,0,8,8));
    }
    
    chat_ent.addKeyListener(this);
    sendButton.addActionListener(this);
    if(showNotifyButton) {
    }
    
    // disable by default
    setEnabled(false);
    
    mainContentPanel = new JPanel(new BorderLayout());
    mainContentPanel.add(chatEntryPanel, BorderLayout.CENTER);
  }
  
  public JPanel getRootComponent() {
    return mainContentPanel;
  }
  
  long lastKeyNotificationTimeSent = 0; //in milliseconds
  
  @Override
  public void keyPressed(KeyEvent e) {
    int keycode = e.getKeyCode();
    if (keycode == KeyEvent.VK_ENTER) {
      // Consuming Enter stops the text pane from inserting a newline; empty text sends nothing.
      e.consume();
      if (chat_ent.getText().length() > 0) {
        listener.invokeSendMessage();
      }
    } else {
      
      // getText is read during keyPressed, before the key's character is inserted, so the send
      // button's state set here trails the keystroke by one key; keyReleased brings it up to date.
      if (chat_ent.getText().length() > 0) {
        sendButton.setEnabled(true);
      } else {
        sendButton.setEnabled(false);
      }
      
      //send notification if haven't sent one in the last second
      if(System.currentTimeMillis() - lastKeyNotificationTimeSent > 1000) {
        lastKeyNotificationTimeSent = System.currentTimeMillis();
        listener.notifyKeyTyped();
      }
    }
  }
  
  @Override
  public void keyReleased(KeyEvent e) {
    // On release the new character is in place, so the preferred height reflects the text that was
    // just typed.
    setChatEntHeight(chat_ent.getPreferredSize().height);
    sendButton.setEnabled(chat_ent.getText().length() > 0);
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == sendButton) {
      listener.invokeSendMessage();
    } else if (e.getSource() == notifyButton) {
      listener.invokeNotifyMessage();
    }
  }
  
  /**
   * Enables/disables the entry field and the notify and links buttons
   * @param enabled
   */
  public void setEnabled(boolean enabled) {
    // The send button is left out; its state follows the text in the key handlers and removeEnteredText.
    chat_ent.setEnabled(enabled);
    if(notifyButton!=null) notifyButton.setEnabled(enabled);
    if(linksButton!=null) linksButton.setEnabled(enabled);
  }
  
  /**
   * Removes the text from chat_ent, resets its height, disables the send
   * button, and gives focus to chat_ent.
   * @return the text that was entered
   */
  public String removeEnteredText() {
    // clear text
    String message = chat_ent.getText();
    chat_ent.clear();
    // After clearing, the height drops back to that of an empty field; setChatEntHeight returns
    // early when nothing changed.
    setChatEntHeight(chat_ent.getPreferredSize().height);
    
    // return disabled state
    sendButton.setEnabled(false);

    // move focus to text entry area
    chat_ent.requestFocusInWindow();
    
    return message;
  }
  
  /**
   * A listener that gets notified of message transmissions
   */
  public interface ChatEntryListener
  {
    /**
     * The user wants to invoke an attention message
     */
    public void invokeNotifyMessage();
    
    /**
     * The user wants to invoke an screen recording message
     */
    public void invokeScreenRecordingMessage();
    
    /**
     * The user wants to invoke a send message
     */
    public void invokeSendMessage();
    
    public void invokeSendLinkID(String linkID);
    
    /**
     * Notifies that a key is being typed
     */
    public void notifyKeyTyped();
    
    /**
     * @return True if the remote customer is a mobile customer and false otherwise
     */
    public boolean isMobileCustomer();
    
  }

  /**
   * Sets the enabled/disable state of the entry field only
   * @param enabled
   */
  public void setInputEnabled(boolean enabled) {
    chat_ent.setEnabled(enabled);
  }
  
  
}
