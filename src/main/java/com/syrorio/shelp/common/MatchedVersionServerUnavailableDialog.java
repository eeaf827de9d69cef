/*
 * Shows a modal warning that the update server cannot be reached, offering Retry or a second card
 * where the user enters another server address and an optional HTTP proxy. The constructor builds
 * the UI through initUI, which calls initGraphics and initProxy, and then shows the dialog.
 * Because it is modal, the constructor does not return until the dialog is hidden. Retry, Connect,
 * Enter and Escape each end by hiding it, and isExit records the outcome for the caller to read
 * afterwards. Connect overrides the launcher's update URL with the typed address plus the
 * subclass's getUpdateURLSuffix, then registers any proxy given.
 */
package com.syrorio.shelp.common;

import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.util.RequestFocusListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.swing.SwingUtil;
import utils.swing.components.JFixedWidthPasswordField;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.SimpleHelpLookAndFeel;
import utils.swing.icons.SafeDialogIcon;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public abstract class MatchedVersionServerUnavailableDialog extends JDialog implements ActionListener, KeyListener {

	/**
	 * Holds two cards named "1" (the warning and its buttons) and "2" (the connection and proxy
	 * tabs); the Configure button switches between them by name.
	 */
	private JPanel rootComponent;
	private GbPanel firstPanel;
	private JButton configureButton;
	private JButton retryButton;
	
	private JPanel configurePanel = new JPanel();
	private JTextField connectField = new JTextField();
	private JTextField proxyHostnameField = new JTextField();
	private JTextField proxyPortField = (JTextField) new TextField(null, null, 1).getComponent();
	private JTextField proxyUsernameField = new JTextField();
	private JTextField proxyPasswordField = new JFixedWidthPasswordField();

	private JButton okButton;
	
	/**
	 * Starts true so that closing the window or pressing Escape reports an exit; Retry and a
	 * successful Connect set it false before hiding the dialog.
	 */
	private boolean isExit = true;
	
	/**
	 * Appended after a slash to the address typed in the Connect field. It is called from
	 * actionPerformed while this constructor is still blocked in setVisible, so a subclass
	 * implementation cannot rely on its own instance fields being initialised.
	 */
	public abstract String getUpdateURLSuffix();
	
	private static String getTrimmedUpdateURL() {
		String updateURL;
		if (JWLaunchProperties.isDortaNixSetup()) {
			updateURL = JWSystem.getUpdateURL();
			int doubleSlash = updateURL.indexOf("://");
			int nextSlash = updateURL.indexOf('/',doubleSlash+3);
			if (nextSlash!=-1) {
				updateURL = updateURL.substring(0,nextSlash);
			}
		} else {
			updateURL = "support-server.example";
		}
		return updateURL;
	}
	
	public MatchedVersionServerUnavailableDialog() {
		super((JFrame)null);
		// Modal, so the setVisible(true) at the end blocks until one of the handlers hides the
		// dialog; callers read isExit after construction.
		setModal(true);
		initUI();
		setResizable(false);
		setTitle(Language.get("UPDATE_URL_DIALOG_TITLE"));
		SafeDialogIcon.setDialogIcon(this, ImageLoader.getAsImage(Icons.WARNING_DIALOG_SMALL));
		// Packs to preferred size, then widens by a scaled 100 pixels and centres on screen
		// because the parent is null.
		pack();
		Rectangle bounds = getBounds();
		setSize(bounds.width+SHLF.scale(100), bounds.height);
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	private void initUI() {
		String updateURL = getTrimmedUpdateURL();
		
		rootComponent = new JPanel(new CardLayout());
		
		firstPanel = new GbPanel();
		firstPanel.setBorder(SHBorderFactory.createEmptyBorder(20, 20, 20, 20));
		
		JLabel icon = new JLabel(ImageLoader.getImageIcon(ClientBaseIcons.WARNING_DIALOG));
		
		JLabel title = new JWrapLabel("<html>"+Language.get("SH_UNAVAILABLE"));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setFont(SHStyle.largeFont);
		
		JLabel msg = new JWrapLabel("<html><center>"+Language.get("SH_UNAVAILABLE_MSG"));
		msg.setHorizontalAlignment(SwingConstants.CENTER);
		
		JLabel serverURL = new JLabel(updateURL);
		serverURL.setFont(SHStyle.mediumFont);
		serverURL.setHorizontalAlignment(SwingConstants.CENTER);
		serverURL.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		configureButton = new JButton(Language.get("SG_CONFIGURE_SERVICE_SHORT"));
		// Only shows the configuration card; nothing is applied until Connect is used.
		configureButton.addActionListener((ActionEvent e) -> {
			((CardLayout)rootComponent.getLayout()).show(rootComponent, "2");
		});
		
		retryButton = new JButton(Language.get("RETRY"));
		// Retry keeps the current update URL and just closes the dialog with isExit false.
		retryButton.addActionListener((ActionEvent e) -> {
			isExit = false;
			setVisible(false);
		});
		SHButtonUI.makeButtonBlue(retryButton);
		
		JPanel buttons = new JPanel(new BorderLayout());
		buttons.add(configureButton,BorderLayout.WEST);
		buttons.add(retryButton,BorderLayout.EAST);
		SwingUtil.setSizesToWidest(retryButton,configureButton);
		
		// Y advances one grid row per component, so the five items stack in a single column
		// spanning two cells.
		int Y = 0;
		firstPanel.add(icon, 0,Y++, 2,1, 0,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(10,0,0,0));
		firstPanel.add(title, 0,Y++, 2,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(20,0,0,0));
		firstPanel.add(serverURL, 0,Y++, 2,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(10,0,0,0));
		firstPanel.add(msg, 0,Y++, 2,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(20,0,0,0));
		firstPanel.add(buttons, 0,Y++, 2,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(30,10,10,10));
		
		rootComponent.add(firstPanel,"1");
		
		// This panel replaces the one created by the field initializer; the tabbed pane becomes
		// its only child.
		configurePanel = new JPanel(new GridLayout(1, 1));
		
		connectField.setText(updateURL);
		// The prefilled address is fully selected so typing replaces it.
		connectField.select(0, connectField.getText().length());
		
		GbPanel mainPanel = new GbPanel();
		initGraphics(mainPanel);
		
		GbPanel proxyPanel = new GbPanel(new ScaledInsets(5, 5, 5, 5));
		initProxy(proxyPanel);
		
		JTabbedPane pane = new JTabbedPane();
		pane.addTab(Language.get("UPDATE_URL_DIALOG_CONNECTION"), mainPanel);
		pane.addTab(Language.get("PROXY"), proxyPanel);
		
		connectField.addAncestorListener(new RequestFocusListener());
		configurePanel.add(pane);
		rootComponent.add(configurePanel,"2");
		getContentPane().add(rootComponent);
		// Key events on the dialog and on connectField both reach keyReleased, which keeps
		// Connect's enabled state current and handles Enter and Escape.
		addKeyListener(this);
	}
	
	/**
	 * Connect is enabled only while the address field is non-empty. This reads okButton, so it may
	 * only run after initGraphics has created it.
	 */
	private void updateEnabled() {
		if (connectField.getText().length()>0) {
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}
	}
	
	private void initGraphics(GbPanel mainPanel) {
		okButton = new JButton(Language.get("CONNECT"));
		SHButtonUI.makeButtonBlue(okButton);
		okButton.addActionListener(this);
		connectField.setFont(SHStyle.mediumFont);
		connectField.addKeyListener(this);
		JLabel exampleLabel = new JLabel(Language.get("EXAMPLE")+": 192.168.2.1 / 8888, www.domain.com:8888");
		exampleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		exampleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		JLabel description2 = new JWrapLabel("<html><center>"+Language.get("SH_URL")+"</html>");
		description2.setHorizontalAlignment(SwingConstants.CENTER);
		
		// The field is made a scaled 8 pixels taller than preferred, then matched in height with
		// the Connect button, which is styled as a right-hand segment joined to the field.
		SwingUtil.setHeight(connectField,connectField.getPreferredSize().height+SHLF.scale(8));
		SwingUtil.setHeightToTallest(connectField,okButton);
		
		SHButtonUI.makeButtonSegmentedRight(okButton);
		
		// Row 0 holds the description across both columns, row 1 the field and Connect, and row 2
		// the example text. Row 3 is an empty panel with both weights 1 that absorbs spare space
		// and keeps the other rows at the top.
		mainPanel.add(description2, 0,0, 2,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(20,20,0,20));
		mainPanel.add(connectField, 0,1, 1,1, 1,0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(10,20,0,0));
		mainPanel.add(okButton, 1,1, 1,1, 0,0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(10,0,0,20));
		mainPanel.add(exampleLabel, 0,2, 2,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(10,20,0,20));
		mainPanel.add(new JPanel(), 0,3, 2,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		// Sets Connect's initial state from the prefilled address.
		updateEnabled();
	}
	
	private void initProxy(GbPanel proxyPanel) {
		proxyPanel.setBorder(SHBorderFactory.createEmptyBorder(20, 20, 20, 20));
		JLabel hostLabel = new JLabel(Language.get("PROXY"));
		hostLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		JLabel portLabel = new JLabel(Language.get("PORT"));
		portLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		JLabel username = new JLabel(Language.get("USERNAME"));
		username.setHorizontalAlignment(SwingConstants.RIGHT);
		JLabel password = new JLabel(Language.get("PASSWORD"));
		password.setHorizontalAlignment(SwingConstants.RIGHT);
		
		JLabel desc = new JLabel(Language.get("SH_PROXY"));
		// Fixes the port field at a scaled 50 pixels and the credential fields at 150, giving the
		// password field the username field's height so the rows line up.
		SwingUtil.setWidth(proxyPortField, SimpleHelpLookAndFeel.scale(50));
		SwingUtil.setWidth(proxyUsernameField, SimpleHelpLookAndFeel.scale(150));
		SwingUtil.setSize(proxyPasswordField, SimpleHelpLookAndFeel.scale(150),proxyUsernameField.getPreferredSize().height);
		
		int Y = 0;
		// The description spans all four columns, and the next row places hostname and port side
		// by side. Username and password then take a row each, and a weighted empty panel fills
		// the rest.
		proxyPanel.add(desc, 0,Y++, 4,1, 0,0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(0,5,10,5));
		proxyPanel.add(hostLabel, 0,Y, 1,1, 0,0, GridBagConstraints.EAST, GridBagConstraints.BOTH);
		proxyPanel.add(proxyHostnameField, 1,Y, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		proxyPanel.add(portLabel, 2,Y, 1,1, 0,0, GridBagConstraints.EAST, GridBagConstraints.BOTH);
		proxyPanel.add(proxyPortField, 3,Y++, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		proxyPanel.add(username, 0,Y, 1,1, 0,0, GridBagConstraints.EAST, GridBagConstraints.BOTH);
		proxyPanel.add(proxyUsernameField, 1,Y++, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		proxyPanel.add(password, 0,Y, 1,1, 0,0, GridBagConstraints.EAST, GridBagConstraints.BOTH);
		proxyPanel.add(proxyPasswordField, 1,Y++, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		proxyPanel.add(new JPanel(), 1,Y, 1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// isExit is cleared first and restored only if the URL cannot be built or applied; in that
		// case the method returns early and the dialog stays open. The event parameter is null
		// when called from keyReleased, so it must not be read.
		isExit = false;
		try {
			String url = connectField.getText();
			if (url.endsWith("/")) {
				url = url.substring(0,url.length()-1);
			}
			url = url+"/"+getUpdateURLSuffix();
			JWSystem.overrideSourceLauncherUpdateURL(new URL(url));
		} catch (Exception ex) {
			ex.printStackTrace();
			isExit = true;
			return;
		}
		
		String proxyHost = proxyHostnameField.getText();
		String proxyPort = proxyPortField.getText();
		String proxyUsername = proxyUsernameField.getText();
		String proxyPassword = proxyPasswordField.getText();
		// A proxy is registered only when a host is given. Failures here are only logged, because
		// the update URL is already overridden and the dialog still closes with isExit false.
		if (proxyHost!=null && proxyHost.length()>0) {
			int proxyPortInt = 80;
			try {
				// An empty or non-numeric port leaves the default 80.
				proxyPortInt = Integer.parseInt(proxyPort);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				InetSocketAddress address = new InetSocketAddress(proxyHost,proxyPortInt);
				Proxy httpProxy = new Proxy(Proxy.Type.HTTP,address);
				// Credentials are passed only when a username is entered; a password without a
				// username is ignored.
				if (proxyUsername!=null && proxyUsername.length()>0) {
					JWSystem.addAppSpecificProxy(httpProxy, proxyUsername, proxyPassword);
				} else {
					JWSystem.addAppSpecificProxy(httpProxy);
				}
			} catch (Throwable t) {
				System.out.println("[MatchedVersionServerUnavailableDialog] Unable to set app specific proxy.");
				t.printStackTrace();
			}
		}
		
		setVisible(false);
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Refreshes Connect's state first so that Enter sees the text as it is after the key just
		// released.
		updateEnabled();
		// Enter connects only while Connect is enabled.
		if (e.getKeyCode()==KeyEvent.VK_ENTER && okButton.isEnabled()) {
			actionPerformed(null);
		} else if (e.getKeyCode()==KeyEvent.VK_ESCAPE) {
			// Escape hides the dialog without changing isExit, so it reports an exit unless a
			// handler had cleared the flag.
			setVisible(false);
		}
		
	}

	@Override
	public void keyTyped(KeyEvent e) {}
	
	/**
	 * Meaningful once the constructor has returned: true means the user closed or escaped the
	 * dialog, or the typed address could not be applied.
	 */
	public boolean isExit() {
		return isExit;
	}

}
