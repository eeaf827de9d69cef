package com.syrorio.shelp.customer;

import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.interfaces.ServerOptions;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.interfaces.ServerUserInterfaceFetcher;
import com.syrorio.sdesktop.server.controller.SDesktopServerController.BadInvitationException;
import com.syrorio.sdesktop.server.controller.SDesktopServerController.IncorrectPasswordException;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.util.ui.FinishedPanel;
import com.syrorio.shelp.common.CommonHelpUIInterface;
import com.syrorio.shelp.common.CommonHelpUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.customer.details.DetailsPanel;
import com.syrorio.shelp.customer.disclaimer.DisclaimerPanel;
import com.syrorio.shelp.customer.ui.ConnectOptionGlassDialog;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.sdesktop.server.gui.ServerChatPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CompletableFuture;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import dortanix.jwutils.JWSystem;

import utils.networking.URLUtil;
import utils.stream.StreamUtils;
import utils.swing.browser.Browser;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.CUIFieldRepository;
import utils.swing.cui.types.ResultPair;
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
	private static final String DISCLAIMER = "disclaimer";
	private static final String DETAILS = "details";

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
	private volatile ServerOptions serverOptions;
	private boolean asked;
	private CUIField[] detailFields;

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
	 * Asks the customer what the connect request needs, before each connect: the connect-option
	 * dialog (unless connectnow or invite is set) and, the first time, the disclaimer and the details
	 * form when the server has them; the details form again with the password field when the queue
	 * refused the password. Blocks until answered, so it must not run on the event thread.
	 */
	public void askCustomer(boolean invitationRefused, boolean passwordRefused) throws Exception {
		ConnectionSettings settings = helpUtil.settings;
		String invite = JWSystem.getAppLaunchProperty("invite");
		boolean inviteSet = invite != null && invite.length() > 0;
		if (invitationRefused || !(passwordRefused || inviteSet || CommonHelpUtil.getBooleanProperty("connectnow", false))) {
			String code = new ConnectOptionGlassDialog(frame, invitationRefused).getInvitationCode();
			settings.invitationID = code != null ? code : "";
		} else if (!passwordRefused && inviteSet) {
			settings.invitationID = invite;
		}
		if (!asked) {
			asked = true;
			String disclaimer = fetch("disclaimer.txt");
			if (disclaimer != null) {
				CompletableFuture<Void> accepted = new CompletableFuture<>();
				ask(DISCLAIMER, new DisclaimerPanel(disclaimer, () -> accepted.complete(null), new JPanel(), null), "disclaimer", accepted);
			}
			try {
				String details = fetch("simplehelpdetails.txt");
				detailFields = details != null ? CUIFieldRepository.fieldsFromXML(details) : new CUIField[0];
				for (CUIField field : detailFields) {
					field.setDisplayLabel(Language.get(field.getLabel()));
				}
			} catch (Exception e) {
				System.out.println("[CustomerWindow] No details to ask for (" + e.getMessage() + ")");
				detailFields = new CUIField[0];
			}
		} else if (!passwordRefused) {
			return;
		}
		if (detailFields.length == 0 && !passwordRefused) {
			return;
		}
		CompletableFuture<Object[]> accepted = new CompletableFuture<>();
		Object[] answer = ask(DETAILS, new DetailsPanel((results, password) -> accepted.complete(new Object[] {results, password}), detailFields,
				passwordRefused, null, settings.queuePassword), "details", accepted);
		Customer customer = new Customer();
		StringBuilder xml = new StringBuilder("<Fields>\n");
		for (ResultPair result : (ResultPair[]) answer[0]) {
			customer.addDetail(result.getKey(), result.getValue());
			if (customer.name.isEmpty() || result.getKey().equalsIgnoreCase(Language.get("NAME"))) {
				customer.name = result.getValue();
			}
			xml.append("\t<Field type=\"textfield\" label=\"").append(CUIFieldRepository.escape(result.getKey())).append("\"><Default>")
					.append(CUIFieldRepository.escape(result.getValue())).append("</Default></Field>\n");
		}
		settings.setCustomer(customer);
		settings.requestedDetails = xml.append("</Fields>").toString();
		settings.queuePassword = (String) answer[1];
	}

	/**
	 * @return A text file from the server's codebase, or null when it has none.
	 */
	private String fetch(String name) {
		try {
			URLConnection connection = URLUtil.getURLConnection(new URL(helpUtil.getCodeBase() + name));
			connection.setUseCaches(false);
			return StreamUtils.readAllAsStringUTF8(connection.getInputStream());
		} catch (Exception e) {
			System.out.println("[CustomerWindow] Unable to fetch " + name + " (" + e.getMessage() + ")");
			return null;
		}
	}

	/**
	 * Shows a form in the window, sized by the launch properties PREFIX_width and PREFIX_height
	 * when they are set, until it is answered; then the window is back to waiting.
	 */
	private <T> T ask(String card, JComponent form, String sizePrefix, CompletableFuture<T> answer) throws Exception {
		Dimension[] size = new Dimension[1];
		SwingUtilities.invokeAndWait(() -> {
			root.add(form, card);
			size[0] = frame.getSize();
			try {
				frame.setSize(Integer.parseInt(JWSystem.getAppLaunchProperty(sizePrefix + "_width")),
						Integer.parseInt(JWSystem.getAppLaunchProperty(sizePrefix + "_height")));
			} catch (NumberFormatException e) {
			}
			show(card);
		});
		T result = answer.get();
		SwingUtilities.invokeLater(() -> {
			root.remove(form);
			frame.setSize(size[0]);
			show(WAITING);
		});
		return result;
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

	/**
	 * Opens the end-of-session URL when the server's options say so for this kind of session.
	 */
	@Override
	public void setFinished() {
		ServerOptions options = serverOptions;
		Customer customer = helpUtil.settings.getCustomer();
		if (options != null && "URL".equals(options.endOfSessionOption) && options.endOfSessionURL != null
				&& (customer != null && customer.isSG() ? options.endOfSessionURLAccess : options.endOfSessionURLSupport)) {
			System.out.println("[CustomerWindow] Opening " + options.endOfSessionURL);
			// on a thread of its own: the dying server's thread that reports the end is interrupted
			new Thread(() -> {
				try {
					Browser.openURL(new URL(options.endOfSessionURL));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}, "CustomerWindow-EndOfSessionURL").start();
		}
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
			chat().setInputEnabled(connected);
			if (connected) {
				technicianLabel.setText(technicianName);
				show(CONNECTED);
			}
		});
	}

	/**
	 * Kept for the end of the session.
	 */
	@Override
	public void setServerOptions(ServerOptions options) {
		serverOptions = options;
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

	/**
	 * A refused invitation or queue password asks the customer again and connects again.
	 */
	@Override
	public void handleError(Throwable error, String title, String message, String details) {
		if (error instanceof BadInvitationException || error instanceof IncorrectPasswordException) {
			System.out.println("[CustomerWindow] Refused: " + error.getClass().getSimpleName());
			try {
				askCustomer(error instanceof BadInvitationException, error instanceof IncorrectPasswordException);
				helpUtil.getReconnectListener().reconnect();
				return;
			} catch (Exception e) {
				error = e;
			}
		}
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
