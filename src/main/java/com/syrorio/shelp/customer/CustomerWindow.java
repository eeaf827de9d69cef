package com.syrorio.shelp.customer;

import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.interfaces.ServerOptions;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.interfaces.ServerUserInterfaceFetcher;
import com.syrorio.sdesktop.util.ui.FinishedPanel;
import com.syrorio.shelp.common.CommonHelpUIInterface;
import com.syrorio.shelp.common.CommonHelpUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.sdesktop.server.gui.ServerChatPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.jdialog.MessageDialog;
import utils.swing.images.ImageLoader;

/**
 * The customer's session window, in the main frame's content pane: waiting for a technician,
 * connected (the technician's name and the chat), or finished.
 */
public class CustomerWindow implements CommonHelpUIInterface, ServerUserInterfaceFetcher {
	private static final String WAITING = "waiting";
	private static final String CONNECTED = "connected";
	private static final String FINISHED = "finished";

	private final JFrame frame;
	private final CommonHelpUtil helpUtil;

	private final CardLayout cards = new CardLayout();
	private final JPanel root = new JPanel(cards);
	private final JPanel connectedPanel = new JPanel(new BorderLayout());
	private JLabel technicianLabel;
	private ServerChatPanel chatPanel;
	private FinishedPanel finishedPanel;

	private volatile String shownCard = WAITING;
	private volatile String technicianName;
	private volatile boolean technicianConnected;

	public CustomerWindow(JFrame frame, CommonHelpUtil helpUtil) {
		this.frame = frame;
		this.helpUtil = helpUtil;
		SwingUtilities.invokeLater(this::initGraphics);
	}

	private void initGraphics() {
		JLabel waitingLabel = new JLabel("Waiting for a technician...", SwingConstants.CENTER);
		waitingLabel.setFont(SHStyle.mediumFont);
		root.add(waitingLabel, WAITING);

		technicianLabel = new JLabel(" ", SwingConstants.CENTER);
		technicianLabel.setFont(SHStyle.mediumFont);
		technicianLabel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
		connectedPanel.add(technicianLabel, BorderLayout.NORTH);
		root.add(connectedPanel, CONNECTED);

		Container content = frame.getContentPane();
		content.removeAll();
		content.add(root);
		content.revalidate();
		cards.show(root, shownCard);
	}

	/**
	 * The chat panel is made on first use, when the session's customer is known.
	 */
	private ServerChatPanel chat() {
		if (chatPanel == null) {
			Customer customer = helpUtil.settings.getCustomer();
			String displayName = customer != null && customer.name.length() > 0 ? customer.name : System.getProperty("user.name");
			chatPanel = new ServerChatPanel(this, frame, helpUtil.controller, displayName, !helpUtil.settings.chat,
					customer != null && customer.isSG(), helpUtil.getReconnectListener());
			connectedPanel.add(chatPanel.getRootComponent(), BorderLayout.CENTER);
		}
		return chatPanel;
	}

	private void show(String card) {
		shownCard = card;
		System.out.println("[CustomerWindow] Showing " + card);
		cards.show(root, card);
		root.revalidate();
		root.repaint();
	}

	@Override
	public boolean isHeadless() {
		return false;
	}

	@Override
	public void setWaiting() {
		SwingUtilities.invokeLater(() -> show(WAITING));
	}

	@Override
	public void setConnected() {
		SwingUtilities.invokeLater(() -> show(CONNECTED));
	}

	@Override
	public void setFinished() {
		SwingUtilities.invokeLater(() -> {
			if (finishedPanel == null) {
				finishedPanel = new FinishedPanel(chat());
				root.add(finishedPanel.getRootComponent(), FINISHED);
			}
			if (technicianName != null) {
				finishedPanel.setTechnicianName(technicianName);
			}
			show(FINISHED);
		});
	}

	@Override
	public void setTechnicianConnectedStatus(boolean connected, BasicTechUser user, String host, long connectionTime) {
		System.out.println("[CustomerWindow] Technician " + user + " " + (connected ? "connected" : "disconnected") + " from " + host);
		technicianConnected = connected;
		if (connected && user != null) {
			technicianName = user.getName();
		}
		SwingUtilities.invokeLater(() -> {
			chat().setTechnicianConnectedStatus(connected);
			if (connected) {
				technicianLabel.setText(technicianName);
				show(CONNECTED);
			}
		});
	}

	/**
	 * Nothing in the customer window uses the server's options.
	 */
	@Override
	public void setServerOptions(ServerOptions options) {
	}

	@Override
	public void receiveMessage(SessionChatMessage message) {
		SwingUtilities.invokeLater(() -> chat().addMessage(message));
	}

	@Override
	public void updateIsTyping(String displayName) {
		SwingUtilities.invokeLater(() -> chat().updateIsTyping(displayName + " ..."));
	}

	@Override
	public void setAvatar(byte[] avatarBytes, BasicTechUser techUser) {
		SwingUtilities.invokeLater(() -> chat().setAvatar(avatarBytes, techUser));
	}

	@Override
	public void handleError(Throwable error, String title, String message, String details) {
		System.out.println("[CustomerWindow] Error: " + title + " " + message + " " + details);
		if (error != null) {
			error.printStackTrace();
		}
		String text = message != null ? message : details != null ? details : String.valueOf(error);
		SwingUtilities.invokeLater(() -> MessageDialog.getDecoratedDialog(frame, 420, text, title != null ? title : "Error",
				Language.get("CLOSE"), null, ImageLoader.getImageIcon(ClientBaseIcons.WARNING_DIALOG)).showDialog());
	}

	/**
	 * While a technician is connected the customer is asked whether to end the session; if so it
	 * is ended through the controller and the app exits.
	 */
	@Override
	public boolean handleWindowClose() {
		if (!technicianConnected) {
			return false;
		}
		SwingUtilities.invokeLater(() -> chat().promptToQuit(true));
		return true;
	}

	@Override
	public ServerUserInterface getGUI() {
		return this;
	}

	@Override
	public ServerUserInterface getGUI_NoBlock() {
		return this;
	}
}
