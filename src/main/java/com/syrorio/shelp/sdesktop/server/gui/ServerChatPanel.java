/*
 * Customer-facing chat panel for a support session, extending ChatPanel with a button row (screen
 * share, save transcript, minimize, close session) and a finished card shown once the session
 * ends. Every button exists twice, in two alternative rows, and a resize listener installs
 * whichever row fits the current width. Screen-sharing toggles run on the controller thread pool
 * and post an icon refresh back to the Swing event thread. The connected flag together with the
 * capture state decides which sharing icon and notice appear. Closing runs on its own thread
 * behind a confirmation dialog, then ends the session through the controller.
 */
package com.syrorio.shelp.sdesktop.server.gui;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.client.controller.ControllerThreadPool;
import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.interfaces.ServerController;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.util.TranscriptSaver;
import com.syrorio.sdesktop.util.ui.ChatPanel;
import com.syrorio.sdesktop.util.ui.FinishedPanel;
import com.syrorio.shelp.common.CommonHelpUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.CustomerSharedIcons;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.utils.nativeutils.NativeScreenUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.SimpleHelpLookAndFeel;
import utils.swing.dialog.jdialog.MessageDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ServerChatPanel extends ChatPanel implements FinishedPanel.FinishListener {

	
	/**
	 * Called from reconnect(), which the finished panel triggers through the FinishListener
	 * interface.
	 */
	private final CommonHelpUtil.RemoteSupportReconnectListener reconnectListener;
	
	private final ServerController controller;

	/**
	 * Two alternative button rows; button_panel holds only one of them at a time.
	 */
	private GbPanel button_panel_text, button_panel_notext;
	public JButton saveNoText, saveText;

	private JButton quitNoText, quitText;
	/**
	 * Width below which ResizeComponentListener swaps in the no-text row; computed in
	 * initGraphics.
	 */
	private int requiredWidthForTextButtons;
	private JPanel button_panel;
	private final ServerUserInterface ui;
	private final boolean hideChat;
	private JButton minimizeNoText;
	private JButton minimizeText;
	private JButton screenShareNoText;
	private JButton screenShareText;
	private FinishedPanel finishedPanel;
	/**
	 * When true, showEndOfSession leaves the entry card as it is instead of switching to the
	 * finished card.
	 */
	private final boolean isAccessSession;

	/**
	 * Set by setTechnicianConnectedStatus and cleared by connectionTerminated, reconnect and
	 * finish; it gates the disabled-sharing notice and whether a quit prompt starts at all.
	 */
	private boolean connected;

	public ServerChatPanel(ServerUserInterface ui, RootPaneContainer rpc, ServerController controller,
			String displayName, boolean hideChat, boolean isAccessSession, CommonHelpUtil.RemoteSupportReconnectListener reconnectListener) {
		super(rpc, displayName, true);
		this.reconnectListener=reconnectListener;
		
		this.isAccessSession = isAccessSession;
		this.controller = controller;
		this.ui = ui;
		this.hideChat = hideChat;
		
		// The listener ignores its argument and re-reads the capture state, so any capture change
		// refreshes icons and notice.
		NativeScreenUtils.getInstance().addCaptureListener(b -> fitGuiToScreenShareStatus());
		
		// Needs the buttons to exist already, so initGraphics must have run before this point.
		initServerChatPanelEventHandling();
	}

	@Override
	protected boolean isCustomerFacing() {
		return true;
	}

	@Override
	public void setAvatar(byte[] avatarBytes, BasicTechUser techUser) {
		super.setAvatar(avatarBytes, techUser);
		// finishedPanel is built in initGraphics; techUser must be non-null here.
		finishedPanel.setTechnicianName(techUser.getName());
	}

	private void showEndOfSession() {
		if (!isAccessSession) {
			// The "FINISHED" card was registered on chatEntryCardPanel in initGraphics.
			chatEntryCardLayout.show(chatEntryCardPanel, "FINISHED");
			chatEntryCardPanel.repaint();
		}
	}

	public void connectionTerminated() {
		connected=false;
		fitGuiToScreenShareStatus();
		// The card switch is posted to the event thread, while the button updates below run on the
		// caller's thread; RequestQuitThread calls this method through invokeLater.
		SwingUtilities.invokeLater(this::showEndOfSession);
		
		// After termination only saving stays possible; closing is disabled on both copies.
		saveNoText.setEnabled(true);
		saveText.setEnabled(true);
		quitNoText.setEnabled(false);
		quitText.setEnabled(false);

		minimizeText.setEnabled(false);
		screenShareText.setEnabled(false);
	}

	@Override
	public void setInputEnabled(boolean b) {
		super.setInputEnabled(b);
		// The save buttons follow the input state in both rows.
		saveNoText.setEnabled(b);
		saveText.setEnabled(b);
	}

	@Override
	protected void sendMessage(String message) {
		if (controller != null) {
			// With no controller the typed message is dropped without notice.
			SessionChatMessage msg = new SessionChatMessage(327681, message,
									displayName);
			controller.broadcastMessage(msg);
		}
	}

	@Override
	protected void initGraphics() {
		super.initGraphics();
		quitNoText = new JButton(Language.get("CLOSE_SESSION")); 
		quitText = new JButton(Language.get("CLOSE_SESSION"));
		SHButtonUI.makeButtonRed(quitText); 
		SHButtonUI.makeButtonRed(quitNoText);

		saveText = new JButton(ImageLoader.getImageIcon(CustomerSharedIcons.CHAT_PANEL_SAVE));
		saveText.setToolTipText(Language.get("SAVE_CHAT_TT"));
		saveNoText = new JButton(ImageLoader.getImageIcon(CustomerSharedIcons.CHAT_PANEL_SAVE));
		saveNoText.setToolTipText(Language.get("SAVE_CHAT_TT"));

		minimizeText = new JButton(ImageLoader.getImageIcon(CustomerSharedIcons.CHAT_PANEL_MINIMIZE)); 
		minimizeNoText = new JButton(ImageLoader.getImageIcon(CustomerSharedIcons.CHAT_PANEL_MINIMIZE));
		minimizeText.setToolTipText(Language.get("MINIMIZE_CHAT")); 
		minimizeNoText.setToolTipText(Language.get("MINIMIZE_CHAT"));
		
		
		screenShareText =  new JButton(ImageLoader.getImageIcon(CustomerSharedIcons.CHAT_PANEL_SCREEN_SHARE_PAUSE));
		screenShareNoText =  new JButton(ImageLoader.getImageIcon(CustomerSharedIcons.CHAT_PANEL_SCREEN_SHARE_PAUSE));
		screenShareText.setToolTipText(Language.get("PAUSE_SS"));
		screenShareNoText.setToolTipText(Language.get("PAUSE_SS"));
		

		// A 1x1 grid makes the single installed row fill the whole panel, so swapping that child
		// swaps the entire row.
		button_panel = new JPanel(new GridLayout(1, 1));
		button_panel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 9, 5));
		button_panel.addComponentListener(new ResizeComponentListener());
		button_panel.setBackground(getEntryPanelBackground());
		button_panel_notext = new GbPanel();
		button_panel_text = new GbPanel();
		// Icon buttons get a fixed scaled width so both rows line up the same.
		SwingUtil.setWidth(SimpleHelpLookAndFeel.scale(26), minimizeText, minimizeNoText,
				screenShareText, screenShareNoText, saveText, saveNoText);

		// Passing this as the FinishListener routes the finished panel's reconnect and finish
		// actions back to this class.
		finishedPanel = new FinishedPanel(this);
		finishedPanel.setBackground(getEntryPanelBackground());
		chatEntryCardPanel.add(finishedPanel.getRootComponent(), "FINISHED");
		if (!hideChat) {
			button_panel_text.setBackground(getEntryPanelBackground());
			button_panel_notext.setBackground(getEntryPanelBackground());
			chatEntryPanel.getRootComponent().add(button_panel, BorderLayout.SOUTH);
			// X counts columns 0 to 3 (screen share, save, minimize, quit); only quit has weightx
			// 1, so it takes up any extra width.
			int X = 0;
			button_panel_text.add(screenShareText, X++, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.VERTICAL, new ScaledInsets(0, 5, 2, 5));
			button_panel_text.add(saveText, X++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
					new ScaledInsets(0, 5, 2, 5));
			button_panel_text.add(minimizeText, X++, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.VERTICAL, new ScaledInsets(0, 5, 2, 5));
			button_panel_text.add(quitText, X++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
									new ScaledInsets(0, 0, 2, 5));
			// Only the three icon buttons plus a scaled margin are counted, not the quit button;
			// at scale 1 with each icon at 26 px, 26+26+26+20 = 98, so the no-text row appears
			// below 98 px.
			requiredWidthForTextButtons = saveText.getPreferredSize().width + screenShareText.getPreferredSize().width +minimizeText.getPreferredSize().width
											+ SimpleHelpLookAndFeel.scale(20);

			int X1 = 0;
			button_panel_notext.add(screenShareNoText, X1++, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.VERTICAL, new ScaledInsets(0, 5, 2, 5));
			button_panel_notext.add(saveNoText, X1++, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.VERTICAL, new ScaledInsets(0, 5, 2, 0));
			button_panel_notext.add(minimizeNoText, X1++, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.VERTICAL, new ScaledInsets(0, 5, 2, 5));
			button_panel_notext.add(quitNoText, X1++, 0, 1, 1, 1, 0, GridBagConstraints.EAST,
					GridBagConstraints.VERTICAL, new ScaledInsets(0, 0, 2, 5));
		} else {
			// With the chat hidden, each row holds just the centred quit button and the threshold
			// is its own width plus the margin.
			chatEntryPanel.getRootComponent().add(button_panel, BorderLayout.SOUTH);
			button_panel_text.add(quitText, 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
					new ScaledInsets(0, 0, 0, 0));
			requiredWidthForTextButtons = quitText.getPreferredSize().width + SimpleHelpLookAndFeel.scale(20);

			button_panel_notext.add(quitNoText, 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
					new ScaledInsets(0, 0, 0, 0));

		}
		// The text row starts installed, matching textVisible = true in ResizeComponentListener.
		button_panel.add(button_panel_text);
		
		
	}

	protected void initServerChatPanelEventHandling() {
		ButtonActionHandler handler = new ButtonActionHandler();
		saveText.addActionListener(handler);
		saveNoText.addActionListener(handler);
		quitNoText.addActionListener(handler);
		quitText.addActionListener(handler);
		minimizeText.addActionListener(handler);
		minimizeNoText.addActionListener(handler);
		
		screenShareText.addActionListener(handler);
		screenShareNoText.addActionListener(handler);
	}

	
	public void setTechnicianConnectedStatus(boolean connected) {
		
		this.connected=connected;
		
		// Only a connect starts sharing; a disconnect here leaves capture as it is and just
		// refreshes the icons.
		if(connected) {
            // starts auto share
			toggleScreenSharing(connected);
        }
        fitGuiToScreenShareStatus();
    }
	
	class ButtonActionHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			// Both copies of each button lead to the same action.
			if (o == screenShareNoText || o == screenShareText) {
				toggleScreenSharing();
			} else if (o == saveText || o == saveNoText) {
				saveTranscript();
			} else if (o == quitText || o == quitNoText) {
				promptToQuit(false, quitText, quitNoText);
			} else if ((o == minimizeNoText || o == minimizeText)) {
				// Minimize only acts on a JFrame host: it resizes it to 350x500 scaled and pins it
				// to the bottom-right corner inside the screen insets. For a 1920x1080 screen with
				// a 40 px bottom inset at scale 1, x = 1920-0-350 = 1570 and y = 1080-40-500 =
				// 540.
				if (rpc != null && rpc instanceof JFrame) {
					JFrame frame = (JFrame) rpc;
					int width = SHLF.scale(350);
					int height = SHLF.scale(500);
					frame.setSize(width, height);
					Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
					Dimension dim = defaultToolkit.getScreenSize();
					Insets screenInsets = defaultToolkit.getScreenInsets(frame.getGraphicsConfiguration());
					int x = dim.width - screenInsets.right - width;
					int y = dim.height - screenInsets.bottom - height;
					frame.setLocation(x, y);
				
				}
			
				
			}
		}
	}
	public void toggleScreenSharing(boolean toDesired) {
	    // Toggles only when the capture state differs from the target, so repeated calls with the
	    // same target do nothing.
	    if(NativeScreenUtils.getInstance().isCaptureReady() != toDesired) {
	        toggleScreenSharing();
	    }
	}
	
    public void toggleScreenSharing() {
        // The state is read before the task is queued and the controller is asked for its
        // opposite.
        final boolean currentState = NativeScreenUtils.getInstance().isCaptureReady();
        System.out.println(
                "[ServerChatPanel] Asked to toggle screen sharing. Current state is " + (currentState ? "ON" : "OFF"));
        // Both sharing buttons stay disabled until the queued refresh runs, so a second click
        // cannot queue a toggle based on the same stale state.
        screenShareNoText.setEnabled(false);
        screenShareText.setEnabled(false);
        ControllerThreadPool.INSTANCE.runImmediately(() -> {
            if (CentralDebugging.DEBUG_CONTROLLER_THREAD_POOL)
                System.out.println("[ControllerThreadPool] RUNNING: ToggleScreenSharing: "
                        + Thread.currentThread().getName() + " / " + Thread.currentThread().getId());
            try {
                 if(controller != null) {
                     controller.setScreenSharingEnabled(!currentState);
                }
            } finally {
                // This runs in finally so the buttons are re-enabled even if the controller
                // throws. The update itself is queued to the Swing event thread.
                SwingUtilities.invokeLater(() -> {
                    fitGuiToScreenShareStatus();
                    screenShareNoText.setEnabled(true);
                    screenShareText.setEnabled(true);
                });
             }
        });
    }
	public void fitGuiToScreenShareStatus() {
		System.out.println("[ServerChatPanel] Updating UI (capture: "+NativeScreenUtils.getInstance().isCaptureReady()+") (connected:"+connected+")");
		// The start icon and disabled notice appear only when capture is off while a technician is
		// connected; when disconnected the pause look is shown whatever the capture state.
		if(!NativeScreenUtils.getInstance().isCaptureReady() && connected) {
			System.out.println("[ServerChatPanel] Updating UI for disabled screen sharing.");
			screenShareText.setToolTipText(Language.get("START_SS"));
			screenShareNoText.setToolTipText(Language.get("START_SS"));
			screenShareText.setIcon(ImageLoader.getImageIcon(CustomerSharedIcons.CHAT_PANEL_SCREEN_SHARE_START));
			screenShareNoText.setIcon(ImageLoader.getImageIcon(CustomerSharedIcons.CHAT_PANEL_SCREEN_SHARE_START));
			showTopNotification(Language.get("SS_DISABLED"));
		} else {
			System.out.println("[ServerChatPanel] Updating UI for enabled screen sharing.");
			screenShareText.setToolTipText(Language.get("PAUSE_SS"));
			screenShareNoText.setToolTipText(Language.get("PAUSE_SS"));
			screenShareText.setIcon(ImageLoader.getImageIcon(CustomerSharedIcons.CHAT_PANEL_SCREEN_SHARE_PAUSE));
			screenShareNoText.setIcon(ImageLoader.getImageIcon(CustomerSharedIcons.CHAT_PANEL_SCREEN_SHARE_PAUSE));
			hideNotificationPanel();
		}
	}

	public void promptToQuit(boolean andCloseFrame, JComponent... requesters) {
		// The thread starts itself from its constructor, and only while connected; otherwise
		// nothing is shown and the requesters stay enabled.
		new RequestQuitThread(andCloseFrame, requesters);
	}

	private class RequestQuitThread extends Thread {
		private final boolean andCloseFrame;
		private final JComponent[] requesters;

		public RequestQuitThread(boolean andCloseFrame, JComponent... requesters) {
			this.andCloseFrame = andCloseFrame;
			this.requesters = requesters;
			
			if (connected) {
				start();
			} else {
				System.out.println("[RequestQuitThread] Created, but we are not connected?");
			}
		}

		@Override
		public void run() {

			// The requesters are disabled on the event thread while the dialog is up, so the same
			// button cannot open a second prompt.
			SwingUtilities.invokeLater(() -> {
				for (JComponent requestor : requesters) {
					requestor.setEnabled(false);
					requestor.repaint();
				}
			});

			System.out.println("[RequestQuitThread] Starting...");

			Frame frame = SwingUtil.getParentFrame(ServerChatPanel.this.getRootComponent());
			MessageDialog dialog = MessageDialog.getDecoratedDialog(
					frame, 420, Language.get("CONFIRM_CLOSE_CUSTOMER"),
					Language.get("CONFIRM_CLOSE_TITLE"),
					Language.get("CLOSE_SESSION"), Language.get("CANCEL"),
					ImageLoader.getImageIcon(ClientBaseIcons.WARNING_DIALOG));

			try {
				dialog.setDialogIconImage(ClientBranding.get().getLogo32(true).getImage());
			} catch (Throwable t) {
				t.printStackTrace();
			}

			dialog.showDialog();

			// The result is read only after showDialog returns.
			if (dialog.isOKResult()) {
				System.out.println("[RequestQuitThread] Connection will be terminated now...");
				// The UI update is posted to the event thread, while disconnectAll runs on this
				// worker thread with the caller's andCloseFrame choice.
				SwingUtilities.invokeLater(ServerChatPanel.this::connectionTerminated);
				controller.disconnectAll(andCloseFrame, true);
			} else {
				System.out.println("[RequestQuitThread] Connection quit was cancelled.");
				// On cancel the requesters are re-enabled so the user can ask again.
				SwingUtilities.invokeLater(() -> {
					for (JComponent requester : requesters) {
						requester.setEnabled(true);
						requester.repaint();
					}
				});
			}
		}
	}

	class ResizeComponentListener extends ComponentAdapter {
		/**
		 * Tracks which row is installed, so rows are swapped only when the width crosses the
		 * threshold rather than on every resize.
		 */
		private boolean textVisible = true;

		@Override
		public void componentResized(ComponentEvent e) {
			Component c = (Component) e.getSource();
			// A width exactly equal to the threshold counts as enough for the text row.
			if (requiredWidthForTextButtons > c.getWidth() && textVisible) {
				textVisible = false;
				button_panel.removeAll();
				button_panel.add(button_panel_notext);
				button_panel.revalidate();
				button_panel.repaint();

			} else if (requiredWidthForTextButtons <= c.getWidth() && !textVisible) {
				textVisible = true;
				button_panel.removeAll();
				button_panel.add(button_panel_text);
				button_panel.revalidate();
				button_panel.repaint();
			}

		}
	}

	@Override
	public void notifyKeyTyped() {
		if (controller != null) {
			controller.notifyThatUserIsTyping(displayName);
		}
	}

	@Override
	public void saveTranscript() {
		TranscriptSaver.saveTranscript(getRootComponent(), super.getChatDocument());
	}

	@Override
	public void reconnect() {
		// connected is cleared before the refresh, so the disabled-sharing notice is hidden before
		// the listener reconnects.
		connected=false;
		fitGuiToScreenShareStatus();
		reconnectListener.reconnect();
	}

	@Override
	public void finish() {
		
		connected=false;
		fitGuiToScreenShareStatus();
		// The host frame is hidden first, then disconnectAll is always called with true for both
		// arguments, unlike the quit path, which passes the caller's andCloseFrame.
		if (rpc != null && rpc instanceof JFrame) {
			((JFrame) rpc).setVisible(false);
		}
		
		controller.disconnectAll(true, true);
	}
}
